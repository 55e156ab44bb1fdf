package cn.melraro.nb.emotion;

import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.StyleSpan;

/**
 * The style of a list row's "name：" header: the given Typeface style in the header colour.
 */
public class MyStyleSpan extends StyleSpan {

	public MyStyleSpan(Context context, int style) {
		super(style);
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		ds.setColor(Color.parseColor("#4663A4"));
	}
}
