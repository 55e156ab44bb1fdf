package cn.melraro.lib.contact;

/**
 * An item of an indexed list: its text, and the key (e.g. the pinyin initial) it is grouped and
 * sorted under.
 */
public interface ContactItemInterface {

	/** The text the row shows and the search matches. */
	public String getItemForIndex();

	/** The section the item belongs to, e.g. "A". */
	public String getKeyForIndex();
}
