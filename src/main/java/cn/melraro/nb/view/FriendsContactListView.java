package cn.melraro.nb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * Contact list with an alphabet index bar down its right edge (the sections of a SectionIndexer
 * adapter such as ContactListAdapter). Touching a letter jumps to its section; the letter is shown
 * large in the middle while the finger is down. The bar stands in for the system fast scroller
 * and is hidden in search mode.
 */
public class FriendsContactListView extends ListView {

	private boolean mIndexEnabled = false;
	private boolean mInSearchMode = false;
	private boolean mIndexing = false;
	private int mCurrentSection = -1;

	private final float mDensity;
	private final float mScaledDensity;
	private final RectF mIndexRect = new RectF();
	private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mIndexPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPreviewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPreviewTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public FriendsContactListView(Context context) {
		this(context, null);
	}

	public FriendsContactListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = context.getResources().getDisplayMetrics().density;
		mScaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		mBarPaint.setColor(0x40000000);
		mIndexPaint.setColor(0xFF666666);
		mIndexPaint.setTextSize(12 * mScaledDensity);
		mPreviewPaint.setColor(0x99000000);
		mPreviewTextPaint.setColor(0xFFFFFFFF);
		mPreviewTextPaint.setTextSize(40 * mScaledDensity);
	}

	public FriendsContactListView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}

	@Override
	public void setFastScrollEnabled(boolean enabled) {
		mIndexEnabled = enabled;
		invalidate();
	}

	public void setInSearchMode(boolean inSearchMode) {
		mInSearchMode = inSearchMode;
		mIndexing = false;
		invalidate();
	}

	private SectionIndexer getIndexer() {
		ListAdapter adapter = getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
	}

	private Object[] getSections() {
		SectionIndexer indexer = getIndexer();
		return indexer == null ? null : indexer.getSections();
	}

	private boolean showIndex() {
		Object[] sections = getSections();
		return mIndexEnabled && !mInSearchMode && sections != null && sections.length > 0;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float width = 20 * mDensity;
		float margin = 4 * mDensity;
		mIndexRect.set(w - margin - width, margin, w - margin, h - margin);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (!showIndex()) {
			return;
		}
		Object[] sections = getSections();
		if (mIndexing) {
			canvas.drawRoundRect(mIndexRect, 5 * mDensity, 5 * mDensity, mBarPaint);
		}
		float sectionHeight = mIndexRect.height() / sections.length;
		float paddingTop = (sectionHeight - (mIndexPaint.descent() - mIndexPaint.ascent())) / 2;
		for (int i = 0; i < sections.length; i++) {
			String s = String.valueOf(sections[i]);
			float paddingLeft = (mIndexRect.width() - mIndexPaint.measureText(s)) / 2;
			canvas.drawText(s, mIndexRect.left + paddingLeft,
					mIndexRect.top + sectionHeight * i + paddingTop - mIndexPaint.ascent(), mIndexPaint);
		}
		// the touched letter, large in the middle of the list
		if (mIndexing && mCurrentSection >= 0 && mCurrentSection < sections.length) {
			String s = String.valueOf(sections[mCurrentSection]);
			float size = 70 * mDensity;
			RectF preview = new RectF((getWidth() - size) / 2, (getHeight() - size) / 2,
					(getWidth() + size) / 2, (getHeight() + size) / 2);
			canvas.drawRoundRect(preview, 5 * mDensity, 5 * mDensity, mPreviewPaint);
			float textHeight = mPreviewTextPaint.descent() - mPreviewTextPaint.ascent();
			canvas.drawText(s, preview.left + (size - mPreviewTextPaint.measureText(s)) / 2,
					preview.top + (size - textHeight) / 2 - mPreviewTextPaint.ascent(), mPreviewTextPaint);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (showIndex() && ev.getAction() == MotionEvent.ACTION_DOWN && contains(ev.getX(), ev.getY())) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (showIndex()) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (contains(ev.getX(), ev.getY())) {
					mIndexing = true;
					jumpTo(ev.getY());
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mIndexing) {
					jumpTo(ev.getY());
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mIndexing) {
					mIndexing = false;
					mCurrentSection = -1;
					invalidate();
					return true;
				}
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	private boolean contains(float x, float y) {
		return x >= mIndexRect.left && y >= mIndexRect.top && y <= mIndexRect.bottom;
	}

	private void jumpTo(float y) {
		Object[] sections = getSections();
		int section;
		if (y < mIndexRect.top) {
			section = 0;
		} else if (y >= mIndexRect.bottom) {
			section = sections.length - 1;
		} else {
			section = (int) ((y - mIndexRect.top) / (mIndexRect.height() / sections.length));
		}
		mCurrentSection = section;
		int position = getIndexer().getPositionForSection(section);
		if (position >= 0) {
			setSelection(position + getHeaderViewsCount());
		}
		invalidate();
	}
}
