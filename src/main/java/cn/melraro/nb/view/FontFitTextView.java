/*
 * TextView that splits its text into at most two lines by measured width and draws them itself.
 * wrapText runs on every text or size change with a width one sample character narrower, and fills
 * mTextArray. onDraw fills the colour from setBackgroundColor, then draws each line in white,
 * vertically centred and starting at the x that centres the first line.
 */
package cn.melraro.nb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FontFitTextView extends TextView{
	
	private int mColor;

	List<String> mTextArray;
	public FontFitTextView(Context context) {
		super(context);
	}

	public FontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	 public void setBackgroundColor(int color) {  
	    this.mColor = color;
	 } 
	 
	private void wrapText(String text, int width) {
		mTextArray = new ArrayList<String>();
		float mTextWidth = 0;
		
		Paint mPaint = this.getPaint(); 
		if(text == null || width <= 0 || mPaint == null){
			mTextArray.add(text);
			return;
		}
		mTextWidth = mPaint.measureText(text);
		// Text that fits stays on one line. Otherwise characters are added until their summed
		// width reaches the limit, and the character that crosses it stays on that line: a width
		// of 100 with 30-pixel characters breaks after 4 characters (120).
		if (mTextWidth > width) {
			int tmpLength = 0;
			String tmpString;
			StringBuilder result = new StringBuilder("");
			for (int i = 0; i < text.length(); ++i) {
				tmpString = text.substring(i, i + 1);
				result.append(tmpString);
				// Because tmpLength is an int, the compound assignment drops the fraction of the
				// running sum at each step, so the total can fall a little below the real width.
				tmpLength += mPaint.measureText(tmpString);
				if (tmpLength >= width) {
					mTextArray.add(result.toString());
					tmpLength = 0;
					result = new StringBuilder("");
					// After a second full line, the rest of the text is dropped.
					if(mTextArray.size()==2)
						return;
				}
			}
			String last = result.toString();
			if(!last.equals("")){
				mTextArray.add(last);
			}
		} else
			mTextArray.add(text);
	}

	private int getFontHeight(Paint mPaint) {
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		return (int) Math.ceil(fm.descent - fm.top) + 2;
	}

	private int getStringWidth(Paint mPaint, String text) {
		return (int) mPaint.measureText(text);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint mPaint = this.getPaint();
		Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
		canvas.drawColor(mColor);
		if(mTextArray.size()==0)
			return;
		int fheight = getFontHeight(mPaint);
		float y = (this.getHeight()-mTextArray.size()*getFontHeight(mPaint))/2;
		float x = (this.getWidth() - getStringWidth(mPaint, mTextArray.get(0))) / 2;
		float baseline = y - fontMetrics.top;
		int size = mTextArray.size();
		for (int i=0;i<size;i++) {
			mPaint.setColor(0xFFFFFFFF);
			String str = mTextArray.get(i);
			float x2 = x;
			canvas.drawText(str, x2, fheight * i + baseline, mPaint);
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		 int marginW = (int) this.getPaint().measureText("单");
		 wrapText(text.toString(), this.getWidth()-marginW);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		String text = getText().toString();
		if (text != null) {
			 int marginW = (int) this.getPaint().measureText("单");
			wrapText(text, w-marginW);
		}
	}
}
