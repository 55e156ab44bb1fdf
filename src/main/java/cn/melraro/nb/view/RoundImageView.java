package cn.melraro.nb.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 圆形头像: the image is centre-cropped into a circle. An optional round background (a frame)
 * fills the whole view and the circle sits inside it, inset by the offset (in dp).
 */
public class RoundImageView extends ImageView {

	/**
	 * Loads that will set a picture on this view; the ones still running are cancelled when the
	 * view leaves its window.
	 */
	@SuppressWarnings("rawtypes")
	public List<AsyncTask> taskList = new ArrayList<AsyncTask>();

	private Drawable mRoundBackground;
	private int mOffset = 0;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Matrix mMatrix = new Matrix();

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setRoundBackground(int resId) {
		mRoundBackground = resId == 0 ? null : getResources().getDrawable(resId);
		invalidate();
	}

	public void setRoundBackground(Bitmap bitmap) {
		mRoundBackground = bitmap == null ? null : new BitmapDrawable(getResources(), bitmap);
		invalidate();
	}

	/**
	 * Space between the edge of the round background and the picture, in dp.
	 */
	public void setOffset(int offset) {
		mOffset = (int) (offset * getResources().getDisplayMetrics().density + 0.5f);
		invalidate();
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected void onDetachedFromWindow() {
		for (AsyncTask task : taskList) {
			if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
				task.cancel(true);
			}
		}
		taskList.clear();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		if (w == 0 || h == 0) {
			return;
		}
		if (mRoundBackground != null) {
			mRoundBackground.setBounds(0, 0, w, h);
			mRoundBackground.draw(canvas);
		}
		Bitmap bitmap = getBitmap(getDrawable());
		if (bitmap == null) {
			return;
		}
		float inset = mOffset + Math.max(getPaddingLeft(), getPaddingTop());
		float radius = Math.min(w, h) / 2f - inset;
		if (radius <= 0) {
			return;
		}
		float cx = w / 2f;
		float cy = h / 2f;
		// centre crop the bitmap into the circle's square
		float size = radius * 2;
		float scale = Math.max(size / bitmap.getWidth(), size / bitmap.getHeight());
		mMatrix.reset();
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(mMatrix);
		mPaint.setShader(shader);
		canvas.drawCircle(cx, cy, radius, mPaint);
	}

	private Bitmap getBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			Bitmap b = ((BitmapDrawable) drawable).getBitmap();
			if (b == null || b.isRecycled()) {
				return null;
			}
			return b;
		}
		int dw = drawable.getIntrinsicWidth();
		int dh = drawable.getIntrinsicHeight();
		if (dw <= 0 || dh <= 0) {
			dw = Math.max(getWidth(), 1);
			dh = Math.max(getHeight(), 1);
		}
		Bitmap b = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		drawable.setBounds(0, 0, dw, dh);
		drawable.draw(c);
		return b;
	}
}
