package cn.melraro.nb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Row of tabs over a ViewPager with an indicator line under the current tab. The tabs are the
 * views given to addTab, or else one text tab per page (the adapter's page title). Tapping a tab
 * shows its page and tells the OnClickTabListener; the strip is the pager's page listener.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	public interface OnClickTabListener {
		void onClickTab(View tab, int index);
	}

	private static final int INDICATOR_COLOR = 0xFFFF7E00;
	private static final int UNDERLINE_COLOR = 0x1A000000;
	private static final int TEXT_COLOR = 0xFF666666;
	private static final int TEXT_COLOR_SELECTED = 0xFFFF7E00;

	private final LinearLayout mTabsContainer;
	private ViewPager mPager;
	private OnClickTabListener mOnClickTabListener;
	private boolean mCustomTabs = false;

	private int mCurrentPosition = 0;
	private float mCurrentPositionOffset = 0f;

	private final Paint mRectPaint;
	private final int mIndicatorHeight;
	private final int mUnderlineHeight;
	private final int mTabPadding;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFillViewport(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);

		mTabsContainer = new LinearLayout(context);
		mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		mTabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mTabsContainer);

		float density = getResources().getDisplayMetrics().density;
		mIndicatorHeight = (int) (3 * density + 0.5f);
		mUnderlineHeight = (int) (1 * density + 0.5f);
		mTabPadding = (int) (12 * density + 0.5f);

		mRectPaint = new Paint();
		mRectPaint.setAntiAlias(true);
		mRectPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Uses the given views as the tabs, in order.
	 */
	public void addTab(List<View> tabs) {
		mCustomTabs = true;
		for (int i = 0; i < tabs.size(); i++) {
			addTab(i, tabs.get(i));
		}
		updateTabStyles();
	}

	public int getTabCount() {
		return mTabsContainer.getChildCount();
	}

	public void setOnClickTabListener(OnClickTabListener listener) {
		mOnClickTabListener = listener;
	}

	public void setViewPager(ViewPager pager) {
		mPager = pager;
		if (pager.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		pager.setOnPageChangeListener(new PageListener());
		if (!mCustomTabs) {
			mTabsContainer.removeAllViews();
			PagerAdapter adapter = pager.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				CharSequence title = adapter.getPageTitle(i);
				TextView tab = new TextView(getContext());
				tab.setText(title == null ? "" : title);
				tab.setGravity(Gravity.CENTER);
				tab.setSingleLine();
				tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				addTab(i, tab);
			}
		}
		mCurrentPosition = pager.getCurrentItem();
		updateTabStyles();
		invalidate();
	}

	private void addTab(final int position, View tab) {
		tab.setFocusable(true);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPager != null && position < mPager.getAdapter().getCount()) {
					mPager.setCurrentItem(position);
				}
				if (mOnClickTabListener != null) {
					mOnClickTabListener.onClickTab(v, position);
				}
			}
		});
		tab.setPadding(mTabPadding, 0, mTabPadding, 0);
		mTabsContainer.addView(tab, position, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
	}

	private void updateTabStyles() {
		for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
			View v = mTabsContainer.getChildAt(i);
			v.setSelected(i == mCurrentPosition);
			if (!mCustomTabs && v instanceof TextView) {
				((TextView) v).setTextColor(i == mCurrentPosition ? TEXT_COLOR_SELECTED : TEXT_COLOR);
			}
		}
	}

	private void scrollToChild(int position, int offset) {
		if (position >= mTabsContainer.getChildCount()) {
			return;
		}
		int newScrollX = mTabsContainer.getChildAt(position).getLeft() + offset;
		scrollTo(newScrollX, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = mTabsContainer.getChildCount();
		if (isInEditMode() || count == 0) {
			return;
		}
		final int height = getHeight();

		mRectPaint.setColor(UNDERLINE_COLOR);
		canvas.drawRect(0, height - mUnderlineHeight, mTabsContainer.getWidth(), height, mRectPaint);

		if (mCurrentPosition >= count) {
			return;
		}
		View currentTab = mTabsContainer.getChildAt(mCurrentPosition);
		float lineLeft = currentTab.getLeft();
		float lineRight = currentTab.getRight();
		// slide the indicator between the current and the next tab while scrolling
		if (mCurrentPositionOffset > 0f && mCurrentPosition < count - 1) {
			View nextTab = mTabsContainer.getChildAt(mCurrentPosition + 1);
			lineLeft = (mCurrentPositionOffset * nextTab.getLeft() + (1f - mCurrentPositionOffset) * lineLeft);
			lineRight = (mCurrentPositionOffset * nextTab.getRight() + (1f - mCurrentPositionOffset) * lineRight);
		}
		mRectPaint.setColor(INDICATOR_COLOR);
		canvas.drawRect(lineLeft, height - mIndicatorHeight, lineRight, height, mRectPaint);
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			mCurrentPosition = position;
			mCurrentPositionOffset = positionOffset;
			if (position < mTabsContainer.getChildCount()) {
				scrollToChild(position, (int) (positionOffset * mTabsContainer.getChildAt(position).getWidth()));
			}
			invalidate();
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE && mPager != null) {
				scrollToChild(mPager.getCurrentItem(), 0);
			}
		}

		@Override
		public void onPageSelected(int position) {
			mCurrentPosition = position;
			mCurrentPositionOffset = 0f;
			updateTabStyles();
			invalidate();
		}
	}
}
