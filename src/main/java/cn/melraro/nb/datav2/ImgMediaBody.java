package cn.melraro.nb.datav2;

import android.text.TextUtils;

public class ImgMediaBody extends MediaBody {
	public ImgMediaBody() {
		super();
		setType(IMediaBody.TYPE_IMG);
	}
	private String url;
	/**
	 * @return the url
	 */
	public String getUrl() {
		// With no url set, falls back to the raw source and caches it in url.
		if(TextUtils.isEmpty(url)){
			url = getSouce();
		}
		return url;
	}
	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	
}
