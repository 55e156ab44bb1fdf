/*
 * Measures text with one shared Paint. init records the line height from font metrics (bottom
 * minus top) and the pixel width of the first character of the sample text at the current size;
 * stringWidth and getStringWidth measure whole strings and truncate the width to int.
 */
package cn.melraro.nb.data;

import android.graphics.Paint;
import android.graphics.Rect;

/**
 * 得到字符的宽度和高度
 * 
 * 
 */
public class FontUtil {
	/** 默认字体大小 **/
	public final static float DEFAULT_FONT_SIZE = 14f;
	/** 默认字符串 **/
	private final static String DEFAUT_FONT_TEXT = "嘀";
	private Paint paint = new Paint();
	private float text_size = DEFAULT_FONT_SIZE; // 字体大小
	private String text_content; // 字符
	private int fontHeight;
	private int fontWidth;

	public int getFontHeight() {
		return fontHeight;
	}

	public int getFontWidth() {
		return fontWidth;
	}

	/**
	 * Leaves text_content null and skips init, so font width and height stay 0.
	 */
	public FontUtil() {
	};

	public FontUtil(float _textSize) {
		this.text_size = _textSize;
		this.text_content = DEFAUT_FONT_TEXT;
		init();

	}

	public void setTextSize(float textSize) {
		this.text_size = textSize;
		init();
	}

	@Deprecated
	public void setTextContent(String textContent) {
		// init is not re-run here, so the cached width reflects the new text only after the next
		// setTextSize.
		this.text_content = textContent;
	}

	private void init() {
		paint.setTextSize(text_size);

		Rect rect = new Rect();

		this.paint.getTextBounds(text_content, 0, 1, rect);

		Paint.FontMetricsInt fm = paint.getFontMetricsInt();

		this.fontHeight = fm.bottom - fm.top;

		this.fontWidth = rect.right - rect.left;

	}

	/**
	 * 得到某字符串的宽度
	 * 
	 * @param str
	 */
	public int stringWidth(String str) {
		// 设置字体大小
		paint.setTextSize(text_size);
		return (int) paint.measureText(str);
	}

	/**
	 * 得到某字符串的宽度
	 * 
	 * @param textSize
	 * @param content
	 */
	public int getStringWidth(float textSize, String content) {
		// This changes the shared paint's size; stringWidth sets it back to text_size before
		// measuring.
		paint.setTextSize(textSize);
		return (int) paint.measureText(content);
	}

	public int getStringHeight(int textSize) {
		paint.setTextSize(textSize);
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		// Also overwrites the cached fontHeight with the height at this size.
		return this.fontHeight = fm.bottom - fm.top;
	}
}
