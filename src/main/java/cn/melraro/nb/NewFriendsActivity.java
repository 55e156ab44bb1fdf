/*
 * Shows the current user's new-friend requests and suggestions in a list and lets the user accept
 * or send requests. On creation a background task reads the locally stored friends, and its
 * completion installs the adapter. It then asks the server for the new-friend list, which, when it
 * succeeds, is written back to local storage and replaces the displayed list. It also loads saved
 * phone contacts so that rows from the address book can show the matching contact's name. Clicks
 * on a row open that user's profile, and clicks on its button change the friend's status locally
 * and notify the server.
 */
package cn.melraro.nb;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.melraro.lib.imgcache.ICallback;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.Friend;
import cn.melraro.nb.data.User;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.push.PushMessage;
import cn.melraro.nb.view.RoundImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_new_friends)
public class NewFriendsActivity extends BaseActivity implements View.OnClickListener{

	@InjectView(R.id.new_friends_list)
	ListView mListView;

	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;

	/**
	 * Rows are read from this list by the adapter, and it is replaced first by the locally stored
	 * friends and then by the server's list; null means nothing has loaded yet.
	 */
	List<Friend> mFriends;

	FriendListAdapter adapter;
	String mName;
	/**
	 * Maps phone number to saved contact; a LinkedHashMap keeps insertion order, and a repeated
	 * number keeps only the last contact read.
	 */
	private Map<String, ContactsActivity.Contact> mIndexMaps = new LinkedHashMap<String, ContactsActivity.Contact>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same drawable is shown while loading, for an empty URI and on failure, so a row
		// never shows a blank avatar.
		mOptionsForHeader = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.mini_avatar_shadow)
				.showImageForEmptyUri(R.drawable.mini_avatar_shadow)
				.showImageOnFail(R.drawable.mini_avatar_shadow).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).build();


		// Reads the stored friends off the main thread; the progress bar is visible from
		// onPreExecute until onPostExecute finishes the setup.
		AsyncTask<String, Integer, List<Friend>> asyncTast = new AsyncTask<String, Integer, List<Friend>>() {

			protected void onPreExecute() {
				mProgress.setVisibility(View.VISIBLE);
			}

			@Override
			protected List<Friend> doInBackground(String... params) {

				List<Friend> friends = Friend
						.getAllFriends(NewFriendsActivity.this);

				return friends;
			}

			@Override
			protected void onPostExecute(List<Friend> result) {
				mFriends = result;
				// The adapter must exist before findFriends, because the response handler calls
				// adapter.notifyDataSetChanged on success.
				adapter = new FriendListAdapter(NewFriendsActivity.this);
				mListView.setAdapter(adapter);

				findFriends();
				PushMessage.resetFriendMessageCount(NewFriendsActivity.this);
				mProgress.setVisibility(View.GONE);
				try {
					Context context = getApplicationContext();
					SharedPreferences prefs = Config.getSharedPreferences(context, "CONTACTS_FILE");
					String val = prefs.getString("CONTACTS", "");
					if (!TextUtils.isEmpty(val)) {
						// The stored string is URL-decoded with the platform default charset
						// before being parsed as a JSON array; any decoding or parsing exception
						// is printed and leaves whatever entries were already added.
						val = URLDecoder.decode(val, Charset.defaultCharset().displayName());
						JSONArray ja = new JSONArray(val);
						int len = ja.length();
						for (int i = 0; i < len; i++) {
							JSONObject jo = ja.optJSONObject(i);
							if (jo != null) {
								String pn = jo.optString("phoneName", "");
								String pnum = jo.optString("phoneNum", "");
								// Entries missing either a phone name or a phone number are
								// skipped, so every map value has both fields set.
								if (!TextUtils.isEmpty(pnum) && !TextUtils.isEmpty(pn)) {
									ContactsActivity.Contact c = new ContactsActivity.Contact();
									c.phoneName = pn;
									c.phoneNum = pnum;
									mIndexMaps.put(pnum, c);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		asyncTast.execute("");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	DisplayImageOptions mOptionsForHeader;

	@Override
	public void onClick(View v) {
		// The button is checked before the LinearLayout because getView attaches this listener to
		// both the row and its button, and each carries the Friend as its tag.
		if (v instanceof Button) {
			Object tag = v.getTag();
			if (tag instanceof Friend) {
				Friend friend = (Friend) tag;
				switch (friend.status) {
					// Status 0 becomes 1 and statuses 2 and 5 become 3, and the new label and
					// disabled state match what getView shows for the new status, so a later
					// redraw looks the same.
					case 0: {
						friend.status = 1;
						v.setEnabled(false);
						((Button) v).setText("已添加");
					}
					break;
					case 2:
					case 5: {
						friend.status = 3;
						v.setEnabled(false);
						((Button) v).setText("等待验证");
					}
					break;
				}

				// The changed status is saved locally before the server is told, so the list stays
				// consistent if the request fails.
				Friend.updateFriend(this, friend);
				updateFriendStatus(friend);
			}
		} else if(v instanceof LinearLayout){
			Object tag = v.getTag();
			if (tag instanceof Friend){
				Friend friend = (Friend) tag;
				Intent intent = new  Intent();
				intent.putExtra("用户 ",friend.getUser());
				intent.setClass(this, NewUserProfileActivity.class);
				startActivity(intent);
			}
		}
	}

	/**
	 * Sends only the friend's user name to the server; the reply is logged and not otherwise used.
	 */
	private void updateFriendStatus(Friend friend) {
		String url = "/qinqin/friendUpdateStatus";
		RequestParams params = new RequestParams();
		params.put("userName", friend.getUser().getUserName());

		RestClient.get(getApplicationContext(), url, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String json) {
						Trace.sysout(json);

					}
				});
	}

	/**
	 * 查找新的朋友
	 */
	private void findFriends() {
		String url = "/qinqin/friendGetNewList";
		RequestParams params = new RequestParams();

		RestClient.get(getApplicationContext(), url, params,
				responseHandler);
	}


	/**
	 * Handles the new-friend list response: only a result of 1 stores the friends locally,
	 * replaces mFriends and redraws the list; any other result leaves the locally loaded list in
	 * place.
	 */
	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String json) {
			Trace.sysout(json);
			Api.NewFriends_api api = Api.get_new_friends_api(json);
			if (api.result == 1) {
				updateLocalFriends(api.friends);
				mFriends = api.friends;
				adapter.notifyDataSetChanged();
			}
		}
	};


	/**
	 * Saves each friend one at a time on a background thread; a null list does nothing and the
	 * task's true or false result is not read.
	 */
	private void updateLocalFriends(final List<Friend> friends) {
		try {
			AsyncTask at = new AsyncTask() {

				@Override
				protected Object doInBackground(Object... params) {
					if (friends != null) {

						int size = friends.size();
						for (int i = 0; i < size; i++) {
							Friend friend = friends.get(i);
							Friend.updateFriend(NewFriendsActivity.this, friend);
						}
						return true;
					}
					return false;
				}
			};

			at.execute("");
		} catch (Exception e) {

		}
	}

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
		}
	};

	class FriendListAdapter extends BaseAdapter {
		Context context;

		public FriendListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// Returns zero while mFriends is null, so the list can be attached before any data
			// arrives.
			return (mFriends != null) ? mFriends.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Always null, so code that needs a row's Friend reads it from the view's tag or from
			// mFriends.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Friend friend = mFriends.get(position);
			View view = LayoutInflater.from(context).inflate(
					R.layout.newfriends_list_item, null);
			view.setOnClickListener(NewFriendsActivity.this);
			view.setTag(friend);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.headImage = (ImageView) view.findViewById(R.id.new_friends_head_image);
			viewHolder.nameView = (TextView) view.findViewById(R.id.new_friends_nickname);
			viewHolder.contentView = (TextView) view.findViewById(R.id.new_friends_content);
			viewHolder.des = (TextView) view.findViewById(R.id.new_friend_des);
			viewHolder.friendView = (Button) view.findViewById(R.id.new_friend_add);
			String headPic = RestClient.getImgUrl(friend.getUser().getHeadPic(), -1, -1, -1, -1,
					getApplicationContext());
			// The image loader is called only for a non-empty URL; otherwise the row keeps the
			// avatar from its layout.
			if (headPic != null && !headPic.equals("")) {
				mImageLoader.displayImage(headPic,
						viewHolder.headImage, mOptionsForHeader);
			}
			viewHolder.nameView.setText(friend.getUser().getNickName());
			if (!TextUtils.isEmpty(friend.applicationContent)){
				viewHolder.contentView.setText(friend.applicationContent);
			}else{
				viewHolder.contentView.setVisibility(View.GONE);
			}

			viewHolder.friendView.setOnClickListener(NewFriendsActivity.this);
			viewHolder.friendView.setTag(friend);
			// Statuses 0, 2 and 5 leave the button enabled for the user to act on; statuses 1, 3,
			// 4 and 6 show a final or waiting label with the button disabled.
			switch (friend.status) {
				case 0:
					viewHolder.friendView.setText("通过验证");
					viewHolder.friendView.setEnabled(true);
					break;
				case 1:
				case 4:
				case 6:
					viewHolder.friendView.setText("已添加");
					viewHolder.friendView.setEnabled(false);
					break;
				case 2:
				case 5:
					viewHolder.friendView.setText("加为好友");
					viewHolder.friendView.setEnabled(true);
					break;
				case 3:
					viewHolder.friendView.setText("等待验证");
					viewHolder.friendView.setEnabled(false);
					break;
			}

			int source = friend.getSource();
			switch (source){
				case 0:
					viewHolder.des.setText("通过技能添加");
					break;
				case 1:
					viewHolder.des.setText("通过账号搜索添加");
					break;
				// For address-book friends, the user's phone is looked up in mIndexMaps; for
				// example, a phone that matches a saved contact's phoneNum shows the prefix
				// followed by that contact's phoneName, and any miss uses the generic address-book
				// text.
				case 2: {
					String des = "";
					User u = friend.getUser();
					if (u != null) {
						String phone = u.getPhone();
						if (!TextUtils.isEmpty(phone)) {
							ContactsActivity.Contact c = mIndexMaps.get(phone);
							if (c != null) {
								des = "通讯录好友：" + c.phoneName;
							}
						}
					}
					// This also covers rows drawn before the contacts map has been filled in
					// onPostExecute.
					if (TextUtils.isEmpty(des)) {
						des = "通讯录好友推荐";
					}
					viewHolder.des.setText(des);
				}
					break;
				case 3:
					viewHolder.des.setText("通过问答添加");
					break;
				case 4:
					viewHolder.des.setText("通过个人主页添加");
					break;
			}
			return view;
		}

		/**
		 * Holds the row's child views found in getView; a new holder is built for each inflated
		 * row.
		 */
		class ViewHolder {
			ImageView headImage;
			TextView nameView;
			TextView contentView;
			public TextView des;
			Button friendView;
		}
	}

	/**
	 * Bridges an image-cache callback to a round image view; only the finished bitmap is handled,
	 * and it is skipped when no view was given.
	 */
	class ProfilePhotoCallback implements ICallback {
		RoundImageView photoView;

		ProfilePhotoCallback(RoundImageView view) {
			photoView = view;
		}

		@Override
		public void onPreExecute() {
		}

		@Override
		public void onProgressUpdate(Integer... values) {
		}

		@Override
		public void onCancelled() {
		}

		@Override
		public void onPostExecute(Bitmap bitmap) {
			if (photoView != null) {
				photoView.setImageBitmap(bitmap);
			}
		}

	}

}
