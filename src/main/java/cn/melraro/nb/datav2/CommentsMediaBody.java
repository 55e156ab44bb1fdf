package cn.melraro.nb.datav2;

import android.text.TextUtils;

/**
 * Push notice (type 11) sent by the system push account as a chat message: ticker, title and
 * text for the notification, and param to fetch the notice's content with.
 */
public class CommentsMediaBody extends MediaBody {
	private String ticker;
	private String title;
	private String text;
	private String param;

	public CommentsMediaBody() {
		super();
		setType(IMediaBody.TYPE_COMMENTS);
	}

	public String getTicker() {
		return ticker;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Falls back to the raw source when the body carried no text, as TipsMediaBody does.
	 */
	public String getText() {
		if (TextUtils.isEmpty(text)) {
			text = getSouce();
		}
		return text;
	}

	public String getParam() {
		return param;
	}
}
