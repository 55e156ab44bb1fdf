package cn.melraro.nb.draft;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * A queued post: its key (user name + "_" + time), the request parameters as RequestParams'
 * "k=v&k=v" text with URL-encoded values, the time it was made, and its upload status (0 failed,
 * 1 sent, 2 sending). Kept as a draft file by DraftManager until it is sent.
 */
public class RequestParamsToFile implements Serializable {
	private static final long serialVersionUID = 3470317829312508251L;

	private String key;
	private String params = "";
	private long time = System.currentTimeMillis();
	private int status = 2;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public long getTime() {
		return time;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * The decoded value of the parameter named key, or null when the post has none.
	 */
	public String getValueByKey(String key) {
		if (params == null) {
			return null;
		}
		String[] pairs = params.split("&");
		for (String pair : pairs) {
			int index = pair.indexOf("=");
			if (index > 0 && pair.substring(0, index).equals(key)) {
				String value = pair.substring(index + 1);
				try {
					return URLDecoder.decode(value, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					return value;
				}
			}
		}
		return null;
	}
}
