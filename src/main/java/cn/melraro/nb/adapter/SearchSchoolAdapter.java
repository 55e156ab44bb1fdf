package cn.melraro.nb.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drop-down list of names (schools, subjects, tags, search keys) shown by each item's toString().
 * Typing filters it to the items whose text contains what was typed, anywhere in it.
 */
public class SearchSchoolAdapter<T> extends ArrayAdapter<T> {
	private final List<T> mAll;
	private Filter mFilter;

	public SearchSchoolAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, new ArrayList<T>(objects));
		mAll = new ArrayList<T>(objects);
	}

	public SearchSchoolAdapter(Context context, int resource, T[] objects) {
		this(context, resource, Arrays.asList(objects));
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					List<T> found = new ArrayList<T>();
					String key = constraint == null ? "" : constraint.toString().trim();
					for (T item : mAll) {
						if (key.length() == 0 || String.valueOf(item).contains(key)) {
							found.add(item);
						}
					}
					FilterResults results = new FilterResults();
					results.values = found;
					results.count = found.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					setNotifyOnChange(false);
					clear();
					addAll((List<T>) results.values);
					notifyDataSetChanged();
				}

				@Override
				public CharSequence convertResultToString(Object resultValue) {
					return String.valueOf(resultValue);
				}
			};
		}
		return mFilter;
	}
}
