/*
 * Shows the user's friends from Friend.getMyFriends in an indexed list that can be filtered from
 * the search box. Tapping a row opens the friend's profile, and a long press opens a context menu
 * that deletes the friend. Each text change cancels any running SearchListTask and starts a new
 * one. That task copies contactList on the UI thread, matches in the background, then installs a
 * fresh adapter over either the matches or the full contactList. The long-click listener records
 * the pressed position, and onContextItemSelected reads it to find the friend.
 */
package cn.melraro.nb;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.melraro.lib.contact.ContactItemInterface;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.adapter.FriendsContactAdapter;
import cn.melraro.nb.data.Friend;
import cn.melraro.nb.data.User;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.view.FriendsContactListView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_friends_contact)
public class FriendsContactActivity extends BaseActivity implements
		TextWatcher, View.OnClickListener {

	private static final String TAG = "FriendsContactActivity";
	@InjectView(R.id.friends_contact_list)
	FriendsContactListView mListView;

	@InjectView(R.id.friends_contact_search_edit)
	EditText mSearchEdit;

	@InjectView(R.id.contacts)
	LinearLayout mAddContacts;

	FriendsContactAdapter adapter;

	List<ContactItemInterface> contactList = new ArrayList<ContactItemInterface>();

	List<ContactItemInterface> filterList;

	private String searchString;

	private SearchListTask curSearchTask = null;
	private Object searchLock = new Object();
	/**
	 * Position of the last long-pressed row, written by itemLongClickListener and read when a
	 * context menu item is chosen; it starts at 0.
	 */
	private int mSelectedIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		filterList = new ArrayList<ContactItemInterface>();
		List<Friend> myfriend = Friend.getMyFriends(this);
		// The link to the phone contacts screen stays visible only while there are no saved
		// friends; with one or more it is hidden.
		if (myfriend.size() > 0) {
			mAddContacts.setVisibility(View.GONE);
		}
		// The adapter shares this list object, so removing from it and calling
		// notifyDataSetChanged updates the unfiltered view.
		contactList.addAll(myfriend);
		adapter = new FriendsContactAdapter(this,
				R.layout.friends_contact_item, contactList);
		mListView.setFastScrollEnabled(true);
		mListView.setAdapter(adapter);
		mListView.setSelector(new ColorDrawable(0));
		mSearchEdit.addTextChangedListener(this);
		mListView.setOnItemClickListener(onItemClickListener);
		mListView.setOnCreateContextMenuListener(onCreateContextMenuListener);
		mListView.setOnItemLongClickListener(itemLongClickListener);
		mAddContacts.setOnClickListener(this);
	}

	View.OnCreateContextMenuListener onCreateContextMenuListener = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			menu.setHeaderTitle("邻宝");
			menu.add(0, 0, 0, "删除好友");
		}
	};

	AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			mSelectedIndex = position;
			// Returning false leaves the long click unconsumed, so the list goes on to show the
			// context menu built by onCreateContextMenuListener.
			return false;
		}
	};

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		// The item id is not checked, so any chosen menu item deletes. The position resolves
		// through the adapter the list holds now, so in search mode it indexes the filtered
		// matches.
		Friend curFriend = (Friend) (mListView.getItemAtPosition(mSelectedIndex));
		deleteFriend(curFriend);
		return true;
	}

	private void deleteFriend(final Friend friend) {
		// Removes the friend from contactList, saves status 2 through Friend.updateFriend, then
		// sends a GET to friendDel with the user name. The reply is only traced, and nothing
		// reverts the local change if the request fails.
		contactList.remove(friend);
		adapter.notifyDataSetChanged();
		friend.status = 2;
		Friend.updateFriend(this, friend);
		// 删除服务器端的friend
		String URL = "/qinqin/friendDel";
		RequestParams rqst = new RequestParams();
		rqst.put("userName", friend.getUser().getUserName());
		RestClient.get(getApplicationContext(), URL, rqst,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String arg0) {
						Trace.sysout(arg0);
					}
				});
	}

	String test_name[] = { "Lizbeth", "Zachery", "Vada", "Essie", "Gracia",
			"Roselia", "Venice", "Lanita", "Chana", "Stella", "Pete",
			"Dwain", "Terisa", "Delisa", "Zada", "Rosalie", "Gladis" };

	String test_name_cn[] = { "张三", "爸爸", "包子", "王五", "红姐", "小刚", "赵六",
			"孙七", "小芳", "大哥", "大姐", "大舅", "周八", "吴九", "管理处", "郑十", "钱一" };

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			// getItemAtPosition goes through the current adapter, so a tap during search opens the
			// matched friend, not the one at that index of contactList.
			Friend friend = (Friend) arg0.getItemAtPosition(position);
			Intent intent = new Intent();
			intent.putExtra("用户 ", friend.getUser());
			intent.setClass(FriendsContactActivity.this,
					NewUserProfileActivity.class);
			startActivity(intent);
		}
	};

	private void test() {
		// Appends one Friend per entry of test_name_cn, each wrapping a User that has only a
		// nickname.
		int len = test_name_cn.length;
		for (int i = 0; i < len; i++) {
			Friend friend = new Friend();
			User user = new User();
			user.setNickName(test_name_cn[i]);
			friend.setUser(user);
			contactList.add(friend);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Runs in the background over a copy of contactList and collects matches into its own list,
	 * which onPostExecute installs as filterList, so it only holds the latest query's matches.
	 */
	private class SearchListTask extends AsyncTask<String, Void, String> {
		/**
		 * Set in doInBackground and read in onPostExecute to choose which list the new adapter
		 * shows.
		 */
		boolean inSearchMode = false;
		List<ContactItemInterface> source;
		List<ContactItemInterface> results = new ArrayList<ContactItemInterface>();

		@Override
		protected void onPreExecute() {
			// The copy is taken on the UI thread before background work starts, so doInBackground
			// never iterates contactList while a deletion changes it.
			source = new ArrayList<ContactItemInterface>(contactList);
		}

		@Override
		protected String doInBackground(String... params) {
			String searchString;
			results.clear();
			searchString = params[0];
			// An empty query leaves results empty and makes onPostExecute restore the full
			// contactList.
			inSearchMode = (searchString.length() > 0);
			if (inSearchMode) {
				for (ContactItemInterface car : source) {
					// Substring test of the upper-cased query against each item's index key: "li"
					// becomes "LI" and matches any key containing "LI".
					if (car.getKeyForIndex().indexOf(
							searchString.toUpperCase()) > -1) {
						results.add(car);
					}
				}
			} else {
				return null;
			}
			return null;
		}

		// update UI with filtered search data
		@Override
		protected void onPostExecute(String arg) {
			// A task stopped with cancel(true) gets onCancelled instead of this method, so an
			// outdated query never replaces the list.
			synchronized (searchLock) {
				if (inSearchMode) {
					// filterList is swapped for this task's own results list rather than refilled,
					// and each search builds a new adapter.
					filterList = results;
					adapter = new FriendsContactAdapter(
							FriendsContactActivity.this,
							R.layout.friends_contact_item, filterList);
					adapter.setInSearchMode(true);
					mListView.setInSearchMode(true);
					mListView.setAdapter(adapter);
				} else {
					adapter = new FriendsContactAdapter(
							FriendsContactActivity.this,
							R.layout.friends_contact_item, contactList);
					adapter.setInSearchMode(false);
					mListView.setInSearchMode(false);
					mListView.setAdapter(adapter);
				}
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// After trimming, a query of only spaces counts as empty and brings back the full list.
		searchString = mSearchEdit.getText().toString().trim();
		if (curSearchTask != null
				&& curSearchTask.getStatus() != AsyncTask.Status.FINISHED) {
			try {
				// cancel(true) may interrupt doInBackground; either way that task's onPostExecute
				// is skipped.
				curSearchTask.cancel(true);
			} catch (Exception e) {
				Log.i(TAG, "Fail to cancel running search task");
			}
		}
		curSearchTask = new SearchListTask();
		curSearchTask.execute(searchString);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onClick(View v) {
		// Only the contacts link is handled; clicks on other views do nothing.
		if (v == mAddContacts) {
			// 打开手机通信录
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), ContactsActivity.class);
			startActivity(intent);
		}
	}

}
