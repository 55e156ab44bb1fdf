/*
 * Offers a list of suggested search keywords and opens SearchResultActivity with either the tapped
 * keyword or the typed text. Keywords are cached in shared preferences as one "|"-joined string
 * under SEARCH_CACHE. onCreate loads that cache first, then requests /qinqin/searchKeywordGet. A
 * successful, non-empty reply replaces the array, the cache and the list adapter together.
 */
package cn.melraro.nb;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.adapter.SearchSchoolAdapter;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.http.RestClient;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import roboguice.inject.InjectView;

public class SearchActivity extends BaseActivity implements View.OnClickListener {

	@InjectView(R.id.left_button)
	Button mLeft;
	@InjectView(R.id.title)
	TextView mTitle;
	@InjectView(R.id.right_button)
	Button mRight;

	@InjectView(R.id.search_edit)
	EditText mSearchEdit;

	@InjectView(R.id.search_icon)
	ImageView mSearchIcon;

	@InjectView(R.id.search_tips)
	TextView mSearchTips;

	/**
	 * The last keyword sent to SearchResultActivity.
	 */
	String mKey = "";
	SearchSchoolAdapter<String> mSearchAdapter;
	@InjectView(R.id.status_list)
	ListView mListView;
	/**
	 * Starts as an empty array so the adapter and updateSearchTips work before the cache or the
	 * server supplies keys.
	 */
	String[] mSearchKeys = new String[0];
	public static final String SEARCH_CACHE = "search_cache";
	public static final String default_keys = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		mRight.setText("确定");
		mRight.setOnClickListener(this);
		mLeft.setOnClickListener(this);
		mSearchIcon.setOnClickListener(this);
		mTitle.setText("搜索");
		// Runs before the adapter is built, so cached keywords appear at once while the network
		// refresh is still pending.
		initSearchKeys();

		mSearchAdapter = new SearchSchoolAdapter<String>(this,
				R.layout.talker_dropdown_item_line, mSearchKeys);
		mListView.setAdapter(mSearchAdapter);
		mListView.setOnItemClickListener(onSearchItemClickListener);
	}

	AdapterView.OnItemClickListener onSearchItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

			// pos indexes mSearchKeys directly, which holds because every adapter is built from
			// this same array.
			mKey = mSearchKeys[pos];
			Intent intent = new Intent();
			intent.setClass(SearchActivity.this, SearchResultActivity.class);
			intent.putExtra("key", mKey);
			startActivity(intent);

		}

	};

	private void initSearchKeys() {

		String src = Config.getSharedPreferences(this, null).getString(
				SEARCH_CACHE, default_keys);
		if (!TextUtils.isEmpty(src)) {
			// The pipe is escaped because split takes a regular expression; for example "a|b|c"
			// becomes three keywords.
			mSearchKeys = src.split("\\|");
		}

		updateSearchTips();
		requestSearchKeys();
	}

	private void saveSearchKeys() {
		// Joins with a separator only between items, so {"a","b"} is stored as "a|b"; an empty
		// array leaves the stored cache unchanged.
		if (mSearchKeys != null && mSearchKeys.length > 0) {
			StringBuffer keySrc = new StringBuffer();
			for (int i = 0; i < mSearchKeys.length; i++) {
				String key = mSearchKeys[i];
				keySrc.append(key);
				if (i != mSearchKeys.length - 1) {
					keySrc.append("|");
				}
			}
			Config.getEditor(this, null).putString(SEARCH_CACHE, keySrc.toString())
					.commit();
		}
	}

	private void updateSearchTips() {
		if (mSearchKeys == null || mSearchKeys.length == 0) {
			mSearchTips.setVisibility(View.GONE);
		} else {
			mSearchTips.setVisibility(View.VISIBLE);
		}
	}

	private void requestSearchKeys() {
		String path = "/qinqin/searchKeywordGet";
		RequestParams params = new RequestParams();
		RestClient.get(getApplicationContext(), path, params, responseHandler);
	}

	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		public void onSuccess(String response) {

			Trace.sysout(response);
			Api.SearchKeys_api item = Api.get_15_1(response);
			// Only result 1 with at least one keyword replaces the list; any other reply keeps the
			// cached keywords on screen.
			if (item.result == 1) {
				if (item.keywords != null && item.keywords.size() != 0) {
					mSearchKeys = new String[item.keywords.size()];
					for (int i = 0; i < item.keywords.size(); i++) {
						Api.SearchKeys_api.Keyword key = item.keywords.get(i);
						mSearchKeys[i] = key.keyword;
					}
					updateSearchTips();
					saveSearchKeys();
					// A new adapter is needed because mSearchKeys now points to a new array, not
					// the one the old adapter was built on.
					mSearchAdapter = new SearchSchoolAdapter<String>(SearchActivity.this,
							R.layout.talker_dropdown_item_line, mSearchKeys);
					mListView.setAdapter(mSearchAdapter);
				}

			}

		}
	};

	@Override
	public void onClick(View v) {
		if (v.equals(mLeft)) {
			finish();
		} else if (v.equals(mRight) || v.equals(mSearchIcon)) {
			// The typed text is trimmed and then sent even when it is empty.
			mKey = mSearchEdit.getText().toString().trim();
			Intent intent = new Intent();
			intent.setClass(SearchActivity.this, SearchResultActivity.class);
			intent.putExtra("key", mKey);
			startActivity(intent);
		}
	}
}
