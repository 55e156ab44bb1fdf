package cn.melraro.lib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * An ImageView whose picture is fitted to the view and can be zoomed with two fingers (from 1x up
 * to the max zoom) and dragged while zoomed. A tap without movement is a click.
 */
public class TouchImageView extends ImageView {

	private final Matrix mMatrix = new Matrix();
	private final float[] mValues = new float[9];
	private final PointF mLast = new PointF();
	private final PointF mStart = new PointF();
	private ScaleGestureDetector mScaleDetector;
	private float mMinScale = 1f;
	private float mMaxScale = 3f;
	private float mSaveScale = 1f;
	private boolean mDragging = false;
	private int mTouchSlop;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		super.setClickable(true);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(mMatrix);
	}

	/**
	 * The largest zoom, as a multiple of the fitted size.
	 */
	public void setMaxZoom(float max) {
		mMaxScale = max;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fitImage();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/**
	 * Scales the picture to fit the view and centres it, back at 1x zoom.
	 */
	private void fitImage() {
		if (mMatrix == null) return;
		Drawable d = getDrawable();
		int vw = getWidth();
		int vh = getHeight();
		mMatrix.reset();
		mSaveScale = 1f;
		if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			float dw = d.getIntrinsicWidth();
			float dh = d.getIntrinsicHeight();
			float scale = Math.min(vw / dw, vh / dh);
			mMatrix.setScale(scale, scale);
			mMatrix.postTranslate((vw - dw * scale) / 2f, (vh - dh * scale) / 2f);
		}
		setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		PointF curr = new PointF(event.getX(), event.getY());
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLast.set(curr);
			mStart.set(curr);
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(curr.x - mStart.x) > mTouchSlop || Math.abs(curr.y - mStart.y) > mTouchSlop) {
				mDragging = true;
			}
			if (!mScaleDetector.isInProgress() && mSaveScale > 1f) {
				mMatrix.postTranslate(curr.x - mLast.x, curr.y - mLast.y);
				fixTranslation();
			}
			mLast.set(curr);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mDragging = true;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			int keep = event.getActionIndex() == 0 ? 1 : 0;
			mLast.set(event.getX(keep), event.getY(keep));
			break;
		case MotionEvent.ACTION_UP:
			if (!mDragging) {
				performClick();
			}
			break;
		default:
			break;
		}
		setImageMatrix(mMatrix);
		return true;
	}

	/**
	 * Keeps the zoomed picture covering the view where it is larger than the view, and centred
	 * where it is smaller.
	 */
	private void fixTranslation() {
		Drawable d = getDrawable();
		if (d == null) return;
		mMatrix.getValues(mValues);
		float scale = mValues[Matrix.MSCALE_X];
		float imgW = d.getIntrinsicWidth() * scale;
		float imgH = d.getIntrinsicHeight() * scale;
		float tx = mValues[Matrix.MTRANS_X];
		float ty = mValues[Matrix.MTRANS_Y];
		float dx = fix(tx, getWidth(), imgW);
		float dy = fix(ty, getHeight(), imgH);
		if (dx != 0 || dy != 0) {
			mMatrix.postTranslate(dx, dy);
		}
	}

	private static float fix(float trans, float viewSize, float contentSize) {
		if (contentSize <= viewSize) {
			return (viewSize - contentSize) / 2f - trans;
		}
		if (trans > 0) return -trans;
		if (trans < viewSize - contentSize) return viewSize - contentSize - trans;
		return 0;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float factor = detector.getScaleFactor();
			float origScale = mSaveScale;
			mSaveScale *= factor;
			if (mSaveScale > mMaxScale) {
				mSaveScale = mMaxScale;
				factor = mMaxScale / origScale;
			} else if (mSaveScale < mMinScale) {
				mSaveScale = mMinScale;
				factor = mMinScale / origScale;
			}
			mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
			fixTranslation();
			return true;
		}
	}
}
