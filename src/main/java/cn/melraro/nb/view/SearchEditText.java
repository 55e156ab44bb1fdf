/*
 * EditText with a search background whose onDraw paints a search icon bitmap, decoded once in
 * init, at a fixed offset on top of the normal text drawing.
 */
package cn.melraro.nb.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

import cn.melraro.nb.R;

public class SearchEditText extends EditText {

	private Bitmap mSearchIcon;
	private Paint paint;

	public SearchEditText(Context context) {
		super(context);
		init();
	}

	public SearchEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	void init() {
		setBackgroundResource(R.drawable.search);
		mSearchIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.search_icon);
		paint = new Paint();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		            //设置抗锯齿
		paint.setAntiAlias(true);                                
		   //防抖动
		paint.setDither(true);                                   
		     //线性映射
		paint.setFilterBitmap(true);
		// Drawn after super.onDraw, so the icon sits over the text at 20 pixels from the left and
		// 10 from the top.
		canvas.drawBitmap(mSearchIcon, 20, 10, paint);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}
	
	
}
