package cn.melraro.nb.custominterface;

import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clickable nickname inside a text: coloured, not underlined, and a tap goes to the listener.
 */
public class NoLineClickSpan extends ClickableSpan {
	private onNickClickListener mListener;

	public NoLineClickSpan(Context context, onNickClickListener listener) {
		mListener = listener;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(Color.parseColor("#4663A4"));
		ds.setUnderlineText(false);
	}

	@Override
	public void onClick(View widget) {
		if (mListener != null) {
			mListener.onNickClick();
		}
	}

	public interface onNickClickListener {
		public void onNickClick();
	}
}
