package cn.melraro.nb.datav2;

import android.text.TextUtils;

public class TxtMediaBody extends MediaBody {
	public TxtMediaBody() {
		super();
		setType(IMediaBody.TYPE_TEXT);
	}
	private String text;
	/**
	 * @return the text
	 */
	public String getText() {
		// With no text set, falls back to the raw source and caches it in text.
		if(TextUtils.isEmpty(text)){
			text = getSouce();
		}
		return text;
	}
	/**
	 * @param text the text to set
	 */
	public void setText(String text) {
		this.text = text;
	}
	
}
