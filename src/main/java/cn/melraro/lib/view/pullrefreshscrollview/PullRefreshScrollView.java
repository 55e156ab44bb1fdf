package cn.melraro.lib.view.pullrefreshscrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A ScrollView around one content view (setContentView) with a pull-to-refresh header above it
 * and a load-more footer below it. Pulling down at the top past the header's height and
 * releasing calls onReferesh, until refreshOver(); reaching the bottom or tapping the footer calls
 * onReqMore, until getMoreOver(). Each needs its listener set.
 */
public class PullRefreshScrollView extends ScrollView {

	public interface OnRefereshListener {
		void onReferesh();
	}

	public interface OnReqMoreListener {
		void onReqMore();
	}

	private static final float OFFSET_RADIO = 2f;

	private LinearLayout mContainer;
	private FrameLayout mContentFrame;
	private HeadLoadingView mHeadLoadingView;
	private FootLoadingView mFootLoadingView;
	private OnRefereshListener mRefereshListener;
	private OnReqMoreListener mReqMoreListener;
	private boolean mRefreshing = false;
	private boolean mLoadingMore = false;
	private float mLastY = -1;

	public PullRefreshScrollView(Context context) {
		super(context);
		init(context);
	}

	public PullRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullRefreshScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setFillViewport(true);
		setVerticalScrollBarEnabled(false);
		mContainer = new LinearLayout(context);
		mContainer.setOrientation(LinearLayout.VERTICAL);

		mHeadLoadingView = new HeadLoadingView(context);
		mContainer.addView(mHeadLoadingView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0));

		mContentFrame = new FrameLayout(context);
		mContainer.addView(mContentFrame, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mFootLoadingView = new FootLoadingView(context);
		mContainer.addView(mFootLoadingView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mFootLoadingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});

		super.addView(mContainer, -1, new ScrollView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public HeadLoadingView getmHeadLoadingView() {
		return mHeadLoadingView;
	}

	public FootLoadingView getmFootLoadingView() {
		return mFootLoadingView;
	}

	public void setContentView(View content) {
		mContentFrame.removeAllViews();
		mContentFrame.addView(content);
	}

	public void setContentView(View content, ViewGroup.LayoutParams params) {
		mContentFrame.removeAllViews();
		mContentFrame.addView(content, params);
	}

	public void setOnRefereshListener(OnRefereshListener listener) {
		mRefereshListener = listener;
	}

	public void setOnReqMoreListener(OnReqMoreListener listener) {
		mReqMoreListener = listener;
	}

	/**
	 * Ends the refresh: the header slides away and returns to its normal state.
	 */
	public void refreshOver() {
		mRefreshing = false;
		mHeadLoadingView.animateTo(0, new OnAnimationOverListener() {
			@Override
			public void onOver() {
				mHeadLoadingView.normal();
			}
		});
	}

	/**
	 * Ends loading more: the footer returns to its normal state.
	 */
	public void getMoreOver() {
		mLoadingMore = false;
		mFootLoadingView.normal();
	}

	private void startRefresh() {
		mRefreshing = true;
		mHeadLoadingView.refreshing();
		mHeadLoadingView.animateTo(mHeadLoadingView.getContentHeight(), null);
		if (mRefereshListener != null) {
			mRefereshListener.onReferesh();
		}
	}

	private void startLoadMore() {
		if (mReqMoreListener == null || mLoadingMore || mFootLoadingView.isNoTxt()) return;
		mLoadingMore = true;
		mFootLoadingView.refreshing();
		mReqMoreListener.onReqMore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			int visible = mHeadLoadingView.getVisibleHeight();
			if (mRefereshListener != null && !mRefreshing && getScrollY() == 0
					&& (deltaY > 0 || visible > 0)) {
				int height = visible + (int) (deltaY / OFFSET_RADIO);
				mHeadLoadingView.setVisibleHeight(height);
				if (height > mHeadLoadingView.getContentHeight()) {
					mHeadLoadingView.releaseToRefresh();
				} else {
					mHeadLoadingView.pullToRefresh();
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			if (!mRefreshing && mHeadLoadingView.getVisibleHeight() > 0) {
				if (mRefereshListener != null
						&& mHeadLoadingView.getVisibleHeight() > mHeadLoadingView.getContentHeight()) {
					startRefresh();
				} else {
					mHeadLoadingView.animateTo(0, new OnAnimationOverListener() {
						@Override
						public void onOver() {
							mHeadLoadingView.normal();
						}
					});
				}
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Scrolled to the bottom: load more.
		if (t > oldt && t + getHeight() >= mContainer.getHeight()) {
			startLoadMore();
		}
	}
}
