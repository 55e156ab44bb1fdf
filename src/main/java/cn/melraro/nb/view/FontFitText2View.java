/*
 * Custom TextView that chooses its own font size and line breaks and paints the text itself. On
 * each text or size change, wrapText gets a size and a line list from getPerfectFontSizeAndLines
 * and stores them in tli. onDraw then caps that size at maxTextSize and draws the lines in white
 * over the colour kept by setBackgroundColor. A wrap must therefore have run before the first
 * draw.
 */
package cn.melraro.nb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.melraro.nb.R;
import cn.melraro.nb.data.FontUtil;

import java.util.ArrayList;

public class FontFitText2View extends TextView{
	
	private int mColor;

	class TextLineInfo{
		float textSize = -1;
		ArrayList<String> lines = new ArrayList<String>();
	}
	private TextLineInfo tli;
	
	int maxTextSize=-1;
	public FontFitText2View(Context context) {
		super(context);
		
		maxTextSize = getResources().getDimensionPixelOffset(R.dimen.textsize_18sp);
	}

	public FontFitText2View(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		maxTextSize = getResources().getDimensionPixelOffset(R.dimen.textsize_18sp);
		
	}

	@Override
	 public void setBackgroundColor(int color) {  
	    this.mColor = color;
	 } 
	 
	private void wrapText(String text, int width) {
		
		
		Paint mPaint = this.getPaint(); 
		if(text == null || width <= 0 || mPaint == null){
			tli = new TextLineInfo();
			tli.lines.add(text);
			return;
		}
		// The width serves as both the height limit and the width limit, so the text is fitted
		// into a square box.
		tli = getPerfectFontSizeAndLines(width, width, text);

	}

	private int getFontHeight(Paint mPaint) {
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		// Line height is the distance from top to descent, rounded up, plus 2 pixels of spacing;
		// for example, top -28.3 and descent 7.1 give 36 + 2 = 38.
		return (int) Math.ceil(fm.descent - fm.top) + 2;
	}

	private int getStringWidth(Paint mPaint, String text) {
		return (int) mPaint.measureText(text);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint mPaint = this.getPaint();
		if(tli.textSize!=-1){
			if(tli.textSize>maxTextSize)
				mPaint.setTextSize(maxTextSize);
			else
				mPaint.setTextSize(tli.textSize);
		}
		Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
		canvas.drawColor(mColor);
		if(tli.lines.size()==0)
			return;
		int fheight = getFontHeight(mPaint);
		// Centres the block vertically: a height of 100 with 2 lines of 30 gives y = 20. Every
		// line then starts at the x that centres the first line.
		float y = (this.getHeight()-tli.lines.size()*getFontHeight(mPaint))/2;
		float x = (this.getWidth() - getStringWidth(mPaint, tli.lines.get(0))) / 2;
		float baseline = y - fontMetrics.top;
		int size = tli.lines.size();
		for (int i=0;i<size;i++) {
			mPaint.setColor(0xFFFFFFFF);
			String str = tli.lines.get(i);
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
	
	public TextLineInfo getPerfectFontSizeAndLines(float perfectH, float perfectW, String str) {
		FontUtil textUtil = new FontUtil();
		TextLineInfo tlI = new TextLineInfo();
		// Starts at 70 and steps down by 3 until one line fits the height and the estimated line
		// count fits too. A width of 700 in a 300 box gives 2 whole lines plus a remainder, so 3
		// lines; at a line height of 40 that is 120, which fits.
		int fontsize = 70;
		for (;;) {
			int h = textUtil.getStringHeight(fontsize);
			if (h > perfectH) {
				fontsize -= 3;
				continue;
			}
			int maxWidth = textUtil.getStringWidth(fontsize, str);
			int lineCount = (int) (maxWidth / perfectW);
			if (maxWidth - lineCount*perfectW > 0)
				lineCount++;
			if ((h * lineCount) > perfectH) {
				fontsize -= 3;
				continue;
			} else {
				break;
			}
		}
		tlI.textSize = fontsize;
		int maxstrlen = str.length();
		int istart = 0;
		int wcount = 0;
		for (int i = 0; i < maxstrlen; i++) {
			char c = str.charAt(i);
			String c2 = String.valueOf(c);
			int w = textUtil.getStringWidth(fontsize, c2);
			if (c == '\n') {
				tlI.lines.add(str.substring(istart, i));
				istart = i + 1;
				wcount = 0;
				continue;
			}
			wcount += w;
			if (wcount > perfectW) {
				tlI.lines.add(str.substring(istart, i));
				istart = i;
				// A character that overflows ends the line before it, and i-- measures it again as
				// the first character of the next line.
				i--;
				wcount = 0;
			} else if (i == maxstrlen - 1) {
				tlI.lines.add(str.substring(istart, maxstrlen));
			}
		}
		return tlI;
	}

}
