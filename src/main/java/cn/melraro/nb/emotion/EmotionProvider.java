package cn.melraro.nb.emotion;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The emotion set and its conversions. Texts are edited and shown in the custom format, one
 * "[...]" token per emotion: "[1f604]" for a unicode emoji, "[微笑]" for a custom one. Messages
 * carry unicode emoji as characters and custom ones as their tokens. Pictures are assets:
 * emoji/&lt;decimal code point&gt;.png and cemoji/&lt;id&gt;.png.
 */
public class EmotionProvider {
	// 自定义表情（表情面板第一页）
	private static final String[] CEMOJI_NAMES = { "微笑", "大笑", "色", "害羞", "调皮",
			"得意", "偷笑", "可爱", "亲亲", "鼓掌", "好棒", "惊讶", "疑问", "嘘", "晕", "睡",
			"流汗", "尴尬", "委屈", "可怜", "难过", "大哭", "发怒", "敲打", "再见",
			"依依不舍" };
	// 只在文字中出现的自定义表情（点评的评分星）
	private static final String[] CEMOJI_HIDDEN = { "正星", "反星" };
	private static final int CEMOJI_FIRST_ID = 100;
	// unicode 表情：U+1F600 到 U+1F64F
	private static final int EMOJI_FIRST = 0x1f600;
	private static final int EMOJI_LAST = 0x1f64f;

	private static final Pattern TOKEN = Pattern.compile("\\[(.*?)\\]");

	private static EmotionProvider sInstance;

	private List<Emoji> mEmotionList = new ArrayList<Emoji>();
	private List<Emoji> mCEmotionList = new ArrayList<Emoji>();
	// custom format -> emotion, for every emotion including the hidden ones
	private Map<String, Emoji> mByFormat = new HashMap<String, Emoji>();

	private EmotionProvider() {
		for (int i = 0; i < CEMOJI_NAMES.length + CEMOJI_HIDDEN.length; i++) {
			CEmoji c = new CEmoji();
			c.unicode = String.valueOf(CEMOJI_FIRST_ID + i);
			c.name = i < CEMOJI_NAMES.length ? CEMOJI_NAMES[i] : CEMOJI_HIDDEN[i
					- CEMOJI_NAMES.length];
			if (i < CEMOJI_NAMES.length) {
				mCEmotionList.add(c);
			}
			mByFormat.put(c.getCustomFormat(), c);
		}
		for (int cp = EMOJI_FIRST; cp <= EMOJI_LAST; cp++) {
			Emoji e = new Emoji();
			e.unicode = Integer.toHexString(cp);
			mEmotionList.add(e);
			mByFormat.put(e.getCustomFormat(), e);
		}
	}

	public static synchronized EmotionProvider getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EmotionProvider();
		}
		return sInstance;
	}

	public List<Emoji> getEmotionList() {
		return mEmotionList;
	}

	public List<Emoji> getCEmotionList() {
		return mCEmotionList;
	}

	/**
	 * Unicode emoji of the set become their custom format: "早😄" gives "早[1f604]". Other text is
	 * kept.
	 */
	public String parseEmoji(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < text.length()) {
			int cp = text.codePointAt(i);
			if (cp >= EMOJI_FIRST && cp <= EMOJI_LAST) {
				sb.append("[").append(Integer.toHexString(cp)).append("]");
			} else {
				sb.appendCodePoint(cp);
			}
			i += Character.charCount(cp);
		}
		return sb.toString();
	}

	/**
	 * The text to send: unicode emoji tokens become their characters, custom tokens stay.
	 */
	public static String convertCustomFormatToMsg(String text, Context context) {
		if (text == null) {
			return null;
		}
		EmotionProvider provider = getInstance(context);
		Matcher m = TOKEN.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Emoji e = provider.mByFormat.get(m.group());
			String replacement = e == null ? m.group() : e.convertToUnicode();
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public static SpannableStringBuilder convetCustomFormatToHtml(String text, Context context) {
		return convetCustomFormatToHtml(text, context, defaultSize(context));
	}

	/**
	 * The text in custom format with each known token drawn as its picture, size pixels square.
	 * The tokens stay in the text, so an EditText holding it still converts to a message.
	 */
	public static SpannableStringBuilder convetCustomFormatToHtml(String text, Context context,
			int size) {
		EmotionProvider provider = getInstance(context);
		String src = text == null ? "" : provider.parseEmoji(text);
		SpannableStringBuilder ssb = new SpannableStringBuilder(src);
		Matcher m = TOKEN.matcher(src);
		while (m.find()) {
			Emoji e = provider.mByFormat.get(m.group());
			if (e != null) {
				Drawable d = loadAsset(context, e.getLocalAssetsPath());
				if (d != null) {
					d.setBounds(0, 0, size, size);
					ssb.setSpan(new ImageSpan(d), m.start(), m.end(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		return ssb;
	}

	public static Spanned toHtml(String text, Context context) {
		return toHtml(text, context, null, defaultSize(context));
	}

	/**
	 * HTML text (&lt;br/&gt;, &lt;font&gt;, links) with its emotions as pictures, size pixels
	 * square; a size of 0 or less takes the line height of textView.
	 */
	public static Spanned toHtml(String text, final Context context, TextView textView, int size) {
		EmotionProvider provider = getInstance(context);
		String src = text == null ? "" : provider.parseEmoji(text);
		Matcher m = TOKEN.matcher(src);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Emoji e = provider.mByFormat.get(m.group());
			String replacement = e == null ? m.group() : "<img src='" + e.getLocalAssetsPath()
					+ "'/>";
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		if (size <= 0 && textView != null) {
			size = textView.getLineHeight();
		}
		final int bound = size > 0 ? size : defaultSize(context);
		return Html.fromHtml(sb.toString(), new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				Drawable d = loadAsset(context, source);
				if (d != null) {
					d.setBounds(0, 0, bound, bound);
				}
				return d;
			}
		}, null);
	}

	/**
	 * The panel cell picture of an emotion; the delete cell shows the delete icon, an empty cell
	 * (null) nothing.
	 */
	public static Drawable getDrawable(Context context, Emoji emoji) {
		if (emoji == null) {
			return null;
		}
		if (emoji instanceof DeleteEmotion) {
			return context.getResources().getDrawable(((DeleteEmotion) emoji).unicode);
		}
		return loadAsset(context, emoji.getLocalAssetsPath());
	}

	private static Drawable loadAsset(Context context, String path) {
		try {
			InputStream is = context.getAssets().open(path);
			Drawable d = Drawable.createFromStream(is, path);
			is.close();
			return d;
		} catch (Exception e) {
			return null;
		}
	}

	// 20dp
	private static int defaultSize(Context context) {
		return (int) (20 * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
