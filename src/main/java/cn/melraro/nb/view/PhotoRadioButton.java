/*
 * Radio button drawn entirely as a photo: onDraw skips the standard drawing and scales the bitmap
 * into the view rectangle kept by onSizeChanged. While unchecked, it covers the photo with the
 * colour from setCheckedColor.
 */
package cn.melraro.nb.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * 带照片的选择框
 * 
 */
public class PhotoRadioButton extends RadioButton {

	private Paint mPaint;
	private Rect mRect;
	private Bitmap mPhoto;
	private int mColor;

	public PhotoRadioButton(Context context) {
		super(context);
		init();
	}

	public PhotoRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mPaint = new Paint();
	}

	public void setButtonPhoto(Bitmap bitmap) {
		this.mPhoto = bitmap;
		
	}

	/**
	 * 设置未选中状态的色彩
	 */
	public void setCheckedColor(int color) {
		this.mColor = color;
	}

	@Override
	protected void onDraw(Canvas canvas) {
	
		if (mPhoto != null) {
			canvas.drawBitmap(mPhoto, null, mRect, mPaint);
		}
		// The overlay is drawn after the photo, so an opaque colour hides the photo completely
		// until the button is checked.
		if(!isChecked()){
			canvas.drawColor(mColor);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mRect = new Rect(0, 0, w, h);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}

}
