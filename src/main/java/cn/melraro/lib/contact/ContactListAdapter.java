package cn.melraro.lib.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of an indexed list, in the order given (sorted by key). The first row of each key shows
 * the key in its section header; in search mode no headers are shown. Subclasses fill the rows.
 */
public abstract class ContactListAdapter extends ArrayAdapter<ContactItemInterface> implements
		SectionIndexer {

	private final int resource;
	private boolean inSearchMode = false;

	public ContactListAdapter(Context context, int resource, List<ContactItemInterface> items) {
		super(context, resource, items);
		this.resource = resource;
	}

	public boolean isInSearchMode() {
		return inSearchMode;
	}

	public void setInSearchMode(boolean inSearchMode) {
		this.inSearchMode = inSearchMode;
	}

	/** Fills one row with the item. */
	public abstract void populateDataForRow(View parentView, ContactItemInterface item,
			int position);

	/** The section header of a row, or null if the row has none. */
	public TextView getSectionTextView(View rowView) {
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		ContactItemInterface item = getItem(position);
		showSectionViewIfFirstItem(row, item, position);
		populateDataForRow(row, item, position);
		return row;
	}

	private void showSectionViewIfFirstItem(View row, ContactItemInterface item, int position) {
		TextView sectionView = getSectionTextView(row);
		if (sectionView == null) return;
		if (inSearchMode) {
			sectionView.setVisibility(View.GONE);
			return;
		}
		String key = keyOf(item);
		boolean first = position == 0 || !key.equals(keyOf(getItem(position - 1)));
		if (first) {
			sectionView.setText(key);
			sectionView.setVisibility(View.VISIBLE);
		} else {
			sectionView.setVisibility(View.GONE);
		}
	}

	private static String keyOf(ContactItemInterface item) {
		String key = item == null ? null : item.getKeyForIndex();
		return key == null ? "" : key;
	}

	// SectionIndexer: sections are the distinct keys in list order, for the index bar.

	@Override
	public Object[] getSections() {
		List<String> sections = new ArrayList<String>();
		for (int i = 0; i < getCount(); i++) {
			String key = keyOf(getItem(i));
			if (sections.isEmpty() || !sections.get(sections.size() - 1).equals(key)) {
				sections.add(key);
			}
		}
		return sections.toArray();
	}

	@Override
	public int getPositionForSection(int section) {
		Object[] sections = getSections();
		if (section < 0 || section >= sections.length) return -1;
		for (int i = 0; i < getCount(); i++) {
			if (keyOf(getItem(i)).equals(sections[section])) return i;
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		if (position < 0 || position >= getCount()) return 0;
		Object[] sections = getSections();
		String key = keyOf(getItem(position));
		for (int i = 0; i < sections.length; i++) {
			if (sections[i].equals(key)) return i;
		}
		return 0;
	}
}
