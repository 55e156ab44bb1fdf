/*
 * A ScrollView that adds pull-to-refresh through an attached header view, plus scroll-stop and
 * near-bottom callbacks. On ACTION_MOVE at the top, finger travel divided by 1.8 grows the header,
 * and its state flips between 0 and 1 around half of the 200-pixel bottom height. On ACTION_UP,
 * state 1 beyond that half starts a refresh and collapses the header; otherwise the header
 * collapses or the handler polls the scroll position every 100 ms. When two polls see the same
 * scroll Y, it reports onScrollStop and, within 150 px of the end, onLoadMore. setHeaderView must
 * be called for the pull logic to act.
 */
package cn.melraro.nb.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class XScrollView extends ScrollView {

	/**
	 * Damps the pull: a 90-pixel finger move grows the header by 50 pixels.
	 */
	private static final float OFFSET_RADIO = 1.8f;

	private XListViewHeader mListViewHeader;

	private boolean mPullRefreshing = false;

	private float mLastTouchY = -1;

	/**
	 * Full header height; half of it, 100 pixels, is the threshold for refreshing.
	 */
	private int mHeaderViewBottomHeight = 200;
	
	private boolean mEnablePullRefresh = false;
	
	/**
	 * Cleared on release and in resetHeaderHeight, so the first move of a new gesture gives a
	 * delta of 0 instead of a jump.
	 */
	private boolean setLastTouchYOnce = false;

	private IXScrollViewListener mIXScrollViewListener;

	/**
	 * Scroll Y seen at the previous poll; it starts at 0.
	 */
	private int lastY = 0;
	/**
	 * Only serves as the message code that marks scroll-stop polls.
	 */
	private int touchEventId = -9983761;

	public IXScrollViewListener getIXScrollViewListener() {
		return mIXScrollViewListener;
	}

	public void setIXScrollViewListener(IXScrollViewListener mIXScrollViewListener) {
		this.mIXScrollViewListener = mIXScrollViewListener;
	}

	public XScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEnablePullRefresh(boolean enable) {
		mEnablePullRefresh = enable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {// 松手
			setLastTouchYOnce = false;

			if (mEnablePullRefresh) {
				// A refresh needs state 1 and more than 100 visible pixels.
				if (mListViewHeader != null && mListViewHeader.getState() == 1
						&& mListViewHeader.getVisiableHeight() > mHeaderViewBottomHeight / 2) {
					mPullRefreshing = true;
					mListViewHeader.setState(2);
					if (mIXScrollViewListener != null) {
						mIXScrollViewListener.onPullRefresh();
					}
					resetHeaderHeight();
				} else {
					if (mListViewHeader != null && mListViewHeader.getState() == 0
							&& mListViewHeader.getVisiableHeight() > 0) {
						resetHeaderHeight();
					} else {
						handler.sendMessageDelayed(handler.obtainMessage(touchEventId, XScrollView.this), 100);
					}
				}
			} else {
				handler.sendMessageDelayed(handler.obtainMessage(touchEventId, XScrollView.this), 100);
			}
		} 
		else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			if (getScrollY() == 0 && mEnablePullRefresh) {
				
				if(setLastTouchYOnce == false){
					mLastTouchY = ev.getRawY();
					setLastTouchYOnce = true;
				}
				
				final float deltaY = ev.getRawY() - mLastTouchY;
				mLastTouchY = ev.getRawY();
				
				// The header grows only if it is already showing or the finger moves down, no
				// refresh is running, and it is within 200 pixels or shrinking. It can overshoot
				// 200 by one step.
				if (mListViewHeader != null && (mListViewHeader.getVisiableHeight() > 0 || deltaY > 0) && !mPullRefreshing
						&& (mListViewHeader.getVisiableHeight() <= mHeaderViewBottomHeight || deltaY < 0)) {
					updateHeaderHeight(deltaY / OFFSET_RADIO);
				}
			}
			else if(mEnablePullRefresh&&mListViewHeader != null && mListViewHeader.getVisiableHeight() > 0 && !mPullRefreshing ){
				// With the header 150 pixels tall and scrollY 60, 60 > 50 gives state 0.
				if(getScrollY() > mListViewHeader.getVisiableHeight()-100)
					mListViewHeader.setState(0);
				else
					mListViewHeader.setState(1);
			}
		}

		return super.onTouchEvent(ev);
	}

	private void updateHeaderHeight(float delta) {
		// The cast truncates toward zero, so a delta of 0.9 adds nothing.
		mListViewHeader.setVisiableHeight((int) delta + mListViewHeader.getVisiableHeight());

		// For example, 120 visible pixels is above 100, which gives state 1.
		if (mListViewHeader.getVisiableHeight() > mHeaderViewBottomHeight / 2) {
			mListViewHeader.setState(1);
		} else {
			mListViewHeader.setState(0);
		}
	}

	private void resetHeaderHeight() {
		setLastTouchYOnce = false;
		
		int height = mListViewHeader.getVisiableHeight();

		if (height == 0) // not visible.
			return;

		int finalHeight = 0; // default: scroll back to dismiss header.
		// is refreshing, just scroll back to show half the header height.
		if (mPullRefreshing && height > mHeaderViewBottomHeight / 2) {
			finalHeight = mHeaderViewBottomHeight / 2;
		}
		mListViewHeader.setVisiableHeight(finalHeight);

		scrollTo(0, 0);
		// trigger computeScroll
		invalidate();
	}

	public void stopRefresh() {
		if (mPullRefreshing == true) {
			mPullRefreshing = false;
		}
		resetHeaderHeight();
	}

	public void setHeaderView(XListViewHeader headerView) {
		mListViewHeader = headerView;
	}

	// Callbacks for scroll stop, pull refresh and load more.
	public interface IXScrollViewListener {
		public void onScrollStop();

		public void onPullRefresh();

		public void onLoadMore();
    }

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			View scroller = (View) msg.obj;
			if (msg.what == touchEventId) {
				// An unchanged position across two polls taken 100 ms apart counts as stopped.
				if (lastY == scroller.getScrollY()) {
					if (mIXScrollViewListener != null) {
						mIXScrollViewListener.onScrollStop();
					}

					// Content height minus the bottom of the viewport: content 2000, scroll 1200
					// and height 700 give 100, which triggers onLoadMore.
					int distanceToEnd = ((ScrollView) scroller).getChildAt(0).getMeasuredHeight()-(((ScrollView) scroller).getScrollY()+((ScrollView) scroller).getHeight());
					if(distanceToEnd <=150){
						if (mIXScrollViewListener != null) {
							mIXScrollViewListener.onLoadMore();
						}
					}
				} else {
					// Still moving, so poll again and record the current position.
					handler.sendMessageDelayed(handler.obtainMessage(touchEventId, scroller), 100);
					lastY = scroller.getScrollY();
				}
			}

		}
	};

}
