package cn.melraro.nb;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import cn.melraro.lib.utlis.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 裁剪图片. Shows the picture of the intent's data with a frame of the ratio wratio:hratio that
 * can be moved (drag inside) and resized (drag the lower right corner). 确定 writes the framed
 * part, scaled down to at most maxwidth by maxheight, as JPEG to the Uri in "out" and returns OK.
 */
public class CropPhotoActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "CropPhotoActivity";
	/** Pictures are decoded to at most this many pixels on their long side. */
	private static final int MAX_DECODE_SIDE = 1600;

	private Bitmap mBitmap;
	private CropView mCropView;
	private Uri mOut;
	private int mMaxWidth;
	private int mMaxHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cropphoto);
		Intent intent = getIntent();
		float wratio = intent.getFloatExtra("wratio", 1.0f);
		float hratio = intent.getFloatExtra("hratio", 1.0f);
		mMaxWidth = intent.getIntExtra("maxwidth", 640);
		mMaxHeight = intent.getIntExtra("maxheight", 640);
		mOut = intent.getParcelableExtra("out");

		mBitmap = decode(intent.getData());
		if (mBitmap == null) {
			Toast.makeText(this, "无法读取图片", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		mCropView = new CropView(this, mBitmap, wratio <= 0 ? 1 : wratio, hratio <= 0 ? 1 : hratio);
		((FrameLayout) findViewById(R.id.crop_container)).addView(mCropView,
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
		findViewById(R.id.crop_cancel).setOnClickListener(this);
		findViewById(R.id.crop_ok).setOnClickListener(this);
	}

	@Override
	protected void setActionBarCustormView() {
		super.setActionBarCustormView();
		setActionBarCustomTitle("裁剪图片");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.crop_ok) {
			if (save()) {
				Intent data = new Intent();
				data.setData(mOut);
				setResult(RESULT_OK, data);
			} else {
				Toast.makeText(this, "保存图片失败", Toast.LENGTH_SHORT).show();
				setResult(RESULT_CANCELED);
			}
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}
		mBitmap = null;
	}

	private InputStream open(Uri uri) throws IOException {
		if ("file".equals(uri.getScheme())) {
			return new FileInputStream(uri.getPath());
		}
		return getContentResolver().openInputStream(uri);
	}

	private Bitmap decode(Uri uri) {
		if (uri == null) {
			return null;
		}
		InputStream in = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			in = open(uri);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			int sample = 1;
			while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_DECODE_SIDE) {
				sample *= 2;
			}
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			in = open(uri);
			return BitmapFactory.decodeStream(in, null, opts);
		} catch (Exception e) {
			Trace.logE(TAG, "decode " + uri + ": " + e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private boolean save() {
		if (mOut == null) {
			return false;
		}
		Rect r = mCropView.getCropInBitmap();
		if (r.width() <= 0 || r.height() <= 0) {
			return false;
		}
		Bitmap cropped = Bitmap.createBitmap(mBitmap, r.left, r.top, r.width(), r.height());
		float scale = Math.min(1f, Math.min((float) mMaxWidth / r.width(), (float) mMaxHeight / r.height()));
		if (scale < 1f) {
			Bitmap scaled = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(r.width() * scale)),
					Math.max(1, Math.round(r.height() * scale)), true);
			if (scaled != cropped && cropped != mBitmap) {
				cropped.recycle();
			}
			cropped = scaled;
		}
		OutputStream out = null;
		try {
			if ("file".equals(mOut.getScheme())) {
				File file = new File(mOut.getPath());
				if (file.getParentFile() != null) {
					file.getParentFile().mkdirs();
				}
				out = new FileOutputStream(file);
			} else {
				out = getContentResolver().openOutputStream(mOut);
			}
			return cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (Exception e) {
			Trace.logE(TAG, "save " + mOut + ": " + e);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if (cropped != mBitmap) {
				cropped.recycle();
			}
		}
	}

	/**
	 * The picture fitted into the view, darkened outside the crop frame.
	 */
	static class CropView extends View {
		private final Bitmap mBitmap;
		private final float mRatio; // width / height of the frame
		private final RectF mImageRect = new RectF();
		private final RectF mFrame = new RectF();
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		private final Paint mShade = new Paint();
		private final Paint mBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final float mHandle;
		private final float mMinSize;
		private boolean mResizing;
		private boolean mMoving;
		private float mLastX, mLastY;

		CropView(Context context, Bitmap bitmap, float wratio, float hratio) {
			super(context);
			mBitmap = bitmap;
			mRatio = wratio / hratio;
			float density = getResources().getDisplayMetrics().density;
			mHandle = 24 * density;
			mMinSize = 40 * density;
			mShade.setColor(0x99000000);
			mBorder.setColor(0xFFFFFFFF);
			mBorder.setStyle(Paint.Style.STROKE);
			mBorder.setStrokeWidth(2 * density);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			float scale = Math.min((float) w / mBitmap.getWidth(), (float) h / mBitmap.getHeight());
			float iw = mBitmap.getWidth() * scale;
			float ih = mBitmap.getHeight() * scale;
			mImageRect.set((w - iw) / 2, (h - ih) / 2, (w + iw) / 2, (h + ih) / 2);
			// the largest frame of the ratio that fits, centred
			float fw = iw;
			float fh = fw / mRatio;
			if (fh > ih) {
				fh = ih;
				fw = fh * mRatio;
			}
			mFrame.set(mImageRect.centerX() - fw / 2, mImageRect.centerY() - fh / 2,
					mImageRect.centerX() + fw / 2, mImageRect.centerY() + fh / 2);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawBitmap(mBitmap, null, mImageRect, mPaint);
			canvas.drawRect(0, 0, getWidth(), mFrame.top, mShade);
			canvas.drawRect(0, mFrame.bottom, getWidth(), getHeight(), mShade);
			canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mShade);
			canvas.drawRect(mFrame.right, mFrame.top, getWidth(), mFrame.bottom, mShade);
			canvas.drawRect(mFrame, mBorder);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mResizing = Math.abs(x - mFrame.right) < mHandle && Math.abs(y - mFrame.bottom) < mHandle;
				mMoving = !mResizing && mFrame.contains(x, y);
				mLastX = x;
				mLastY = y;
				return true;
			case MotionEvent.ACTION_MOVE:
				float dx = x - mLastX;
				float dy = y - mLastY;
				mLastX = x;
				mLastY = y;
				if (mResizing) {
					resize(dx, dy);
				} else if (mMoving) {
					move(dx, dy);
				}
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mResizing = false;
				mMoving = false;
				return true;
			}
			return super.onTouchEvent(event);
		}

		private void move(float dx, float dy) {
			dx = Math.max(mImageRect.left - mFrame.left, Math.min(dx, mImageRect.right - mFrame.right));
			dy = Math.max(mImageRect.top - mFrame.top, Math.min(dy, mImageRect.bottom - mFrame.bottom));
			mFrame.offset(dx, dy);
		}

		private void resize(float dx, float dy) {
			float w = mFrame.width() + Math.max(dx, dy * mRatio);
			w = Math.max(w, mMinSize);
			w = Math.min(w, mImageRect.right - mFrame.left);
			float h = w / mRatio;
			if (mFrame.top + h > mImageRect.bottom) {
				h = mImageRect.bottom - mFrame.top;
				w = h * mRatio;
			}
			mFrame.right = mFrame.left + w;
			mFrame.bottom = mFrame.top + h;
		}

		/**
		 * The frame in the bitmap's pixels.
		 */
		Rect getCropInBitmap() {
			if (mImageRect.width() <= 0) {
				// not laid out: the largest centred frame of the ratio
				int bw = mBitmap.getWidth();
				int bh = mBitmap.getHeight();
				int fw = bw;
				int fh = Math.round(fw / mRatio);
				if (fh > bh) {
					fh = bh;
					fw = Math.round(fh * mRatio);
				}
				return new Rect((bw - fw) / 2, (bh - fh) / 2, (bw - fw) / 2 + fw, (bh - fh) / 2 + fh);
			}
			float scale = mBitmap.getWidth() / mImageRect.width();
			int left = Math.round((mFrame.left - mImageRect.left) * scale);
			int top = Math.round((mFrame.top - mImageRect.top) * scale);
			int right = Math.round((mFrame.right - mImageRect.left) * scale);
			int bottom = Math.round((mFrame.bottom - mImageRect.top) * scale);
			return new Rect(Math.max(0, left), Math.max(0, top), Math.min(mBitmap.getWidth(), right),
					Math.min(mBitmap.getHeight(), bottom));
		}
	}
}
