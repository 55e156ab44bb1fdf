/*
 * Lists contacts with check boxes so the hosting MucSelectCoversation can collect members for a
 * group chat. The host owns all selection state: a map of chosen friends keyed by user name, and a
 * list of names that are already members and cannot be unticked. onCreate picks the source from
 * the KEY_TYPE argument, and onActivityCreated either loads local friends on a background task or
 * fetches users near the current user's school from the server. Both paths append to mContactList
 * and rebuild thisAdapter, which draws each row from the host's selection and fills profile tags
 * using the static career map loaded in onCreate.
 */
package cn.melraro.nb.fragment2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.contact.ContactItemInterface;
import cn.melraro.lib.contact.ContactListAdapter;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.MucSelectCoversation;
import cn.melraro.nb.R;
import cn.melraro.nb.activityv2.RoboSherlockFragment;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Friend;
import cn.melraro.nb.data.User;
import cn.melraro.nb.datav2.Utils;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.view.FriendsContactListView;

import com.actionbarsherlock.widget.SearchView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

public class MucSelectFriendsFragment extends RoboSherlockFragment implements
		SearchView.OnQueryTextListener, View.OnClickListener {

	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;
	/**
	 * These key and request-code constants are public, so callers can build the arguments and
	 * result codes that go with this fragment.
	 */
	public static final String REQUEST_CODE = "REQUEST_CODE";
	public static final String KEY_TYPE = "key_type"; // 传递参数的类型
	public static final String KEY_ROOM = "key_room";// muc 房间名字
	public static final String KEY_APPENDED_MEMBERS = "names"; // 群负的名字

	// 这些好友就是已经在群组中，在次不加进来了
	public static final String ALLREADY_SELECTED = "ALLREADY_SELECTED";

	public enum GroupChatUserType {
		FREINDS, NEIGHBORSFRAGMENT
	};

	public static final int CREATE_AND_ADD_FRIEND_TO_COVERSATION = 300;
	public static final int REQUEST_CODE_ADD_FRIEND_TO_COVERSATION = 100;
	@InjectView(R.id.friends_contact_list)
	FriendsContactListView mListView;
	private List<String> mAllReadySelectedList;

	private final static String[] COLUMNS = { "_id", "suggest_text_1" };
	/**
	 * Static and filled by Utils.getzhiye in onCreate; dealWithTags looks up a row's job icon in
	 * map by the user's career name.
	 */
	private static Map<String, String> map = new HashMap<String, String>();
	private static List<String> mArray = new ArrayList<String>();

	private thisAdapter mAdapter;
	private List<ContactItemInterface> mFilterList = new ArrayList<ContactItemInterface>();
	private List<ContactItemInterface> mContactList = new ArrayList<ContactItemInterface>();
	private int LAYOUT_frienditem = R.layout.select_friends_contact_item;
	/**
	 * Sent as sortTime in getData; it stays 0 here.
	 */
	private long mSortTime = 0;
	/**
	 * 权重
	 */
	private String mWeight = "1000";
	private Api.data_getNeighbors mApi;
	private String mUrl = "/qinqin/userGetByNearSchool";
	private static final String FRIEND_TO_UI = "friend";

	/**
	 * Replaced in onCreate by the ts_2 dimension in pixels and used as the job icon size.
	 */
	private int mIconSize = 18;
	public thisAdapter getAdapter() {
		return mAdapter;
	}

	public void setAdapter(thisAdapter mAdapter) {
		this.mAdapter = mAdapter;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs on every creation, and because map and mArray are static, what it fills is shared
		// by all instances.
		Utils.getzhiye(getActivity(), map, mArray);
		mIconSize = getResources().getDimensionPixelOffset(R.dimen.ts_2);
		Bundle args = getArguments();
		// The argument must name a GroupChatUserType constant exactly, because valueOf throws
		// IllegalArgumentException otherwise; when it is missing, FREINDS is used.
		String typeStr = args.getString(KEY_TYPE,GroupChatUserType.FREINDS.toString());
		Trace.sysout (typeStr);
		this.mType = GroupChatUserType.valueOf(typeStr);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_mul_select_friends,
				container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	private GroupChatUserType mType = GroupChatUserType.FREINDS;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mListView.setFastScrollEnabled(true);
		mListView.setOnItemClickListener(onItemClickListener);

		mFilterList = new ArrayList<ContactItemInterface>();

		// Both branches load asynchronously and later replace the list adapter.
		switch (mType) {
		case FREINDS:
			dealWithMyFriends();
			break;
		case NEIGHBORSFRAGMENT:
			dealWithMyNeiboors();
			break;

		default:
			break;
		}
	}

	private void dealWithMyNeiboors() {
		getData(null, null);
	}

	/**
	 * The query sends the current user's school id, mSortTime, mWeight and a limit of 10000.
	 */
	public void getData(final String sortTime, String pageSize) {
		RequestParams rqparam = new RequestParams();
		rqparam.put("schoolid", Integer.toString(mUser.getMySchool().getId()));
		rqparam.put("sortTime", String.valueOf(mSortTime));
		rqparam.put("weight", mWeight);
		rqparam.put("limit", "10000");

		RestClient.get(getActivity(), mUrl, rqparam,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						Trace.sysout(content);
						// The fragment may be detached when the reply arrives; returning avoids
						// using a null context for the Toast and the adapter.
						if (getActivity() == null) {
							return;
						}

						if (TextUtils.isEmpty(content)) {
							Toast.makeText(getActivity(), "请求失败",
									Toast.LENGTH_SHORT).show();
							return;
						}

						mApi = Api.getgetNeighbors (content);

						// Any result other than 1 shows the server's msg and leaves the list
						// untouched.
						if (mApi.result != 1) {
							Toast.makeText(getActivity(), mApi.msg,
									Toast.LENGTH_SHORT).show();
							return;
						} else {
							List<Friend> list = userToFriends();
							// New users are appended to mContactList rather than replacing it, so
							// each response adds to the list.
							mContactList.addAll(list);
							setAdapter(new thisAdapter(getActivity(),
									LAYOUT_frienditem, mContactList));
							mListView.setAdapter(getAdapter());
							getAdapter().notifyDataSetChanged();
						}
					}

					@Override
					public void onFinish() {
					}

				});
	}

	/**
	 * Wraps each returned User in a Friend, skipping null entries and the one equal to the current
	 * user, e.g. 5 users including yourself give 4 friends.
	 */
	private List<Friend> userToFriends() {
		List<User> users = mApi.users;
		List<Friend> friends = new ArrayList<Friend>(users.size());
		for (int i = 0; i < users.size(); i++) {
			Friend friend = new Friend();
			User user = users.get(i);
			if (user == null || user.equals(mUser))
				continue;
			friend.setUser(user);
			friend.setUserName(user.getUserName());
			friends.add(friend);
		}
		return friends;
	}

	private void dealWithMyFriends() {
		// Reading friends runs on a background thread, and the adapter is built back on the UI
		// thread in onPostExecute, which also hides the progress bar.
		AsyncTask<String, Integer, List<Friend>> task = new AsyncTask<String, Integer, List<Friend>>() {

			protected void onPreExecute() {
				mProgress.setVisibility(View.VISIBLE);
			}

			@Override
			protected List<Friend> doInBackground(String... params) {
				List<Friend> list = Friend.getMyFriends(getActivity());
				return list;
			}

			@Override
			protected void onPostExecute(List<Friend> result) {
				mContactList.addAll(result);
				setAdapter(new thisAdapter(getActivity(), LAYOUT_frienditem,
						mContactList));
				mListView.setAdapter(getAdapter());
				getAdapter().notifyDataSetChanged();
				mProgress.setVisibility(View.GONE);
			}

		};
		task.execute("");
		return;
	}

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// The position indexes mContactList directly, which works because the adapter is built
			// over that same list.
			Friend friend = (Friend) mContactList.get(position);

			CheckBox ck = (CheckBox) v.findViewById(R.id.contactitem_select_cb);
			String userName = friend.getUser().getUserName();

			// 不在不能选择名单里面，才能创建选择
			if (!getSelectedList().contains(userName)) {
				boolean isChecked = ck.isChecked();
				if (!isChecked) {
					// The host map is keyed by user name, so adding the same user twice keeps one
					// entry.
					getMap().put(userName, friend);
					ck.setChecked(true);
				} else {
					getMap().remove(userName);
					ck.setChecked(false);
				}
			}

		}
	};

	@Override
	public boolean onQueryTextSubmit(String query) {
		Toast.makeText(getActivity(), "You searched for: " + query,
				Toast.LENGTH_LONG).show();
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	public class thisAdapter extends ContactListAdapter {
		private Context context;

		public thisAdapter(Context _context, int _resource,
				List<ContactItemInterface> _items) {
			super(_context, _resource, _items);
			context = _context;
		}

		/**
		 * 根据一个新的友好状态，更新界面
		 * 
		 * @param newAnswer
		 */
		public void updateUIByFriend(Friend newAnswer) {
			// indexOf uses equals; the row is redrawn only when it is on screen, e.g. index 12
			// with first visible position 10 redraws child 2. Off-screen rows give a null child
			// and are skipped.
			int i = mContactList.indexOf(newAnswer);
			int index = i;
			int visiblePosition = mListView.getFirstVisiblePosition();
			View convertView = mListView.getChildAt(index - visiblePosition);

			if (convertView != null) {
				populateDataForRow(convertView, newAnswer, i);
			}
		}

		@Override
		public int getCount() {
			return super.getCount();
		}

		@Override
		public void populateDataForRow(View parentView,
				ContactItemInterface item, int position) {
			Friend friend = (Friend) item;
			ImageView headView = (ImageView) parentView
					.findViewById(R.id.friends_contact_head_image);
			User user = friend.getUser();

			String headPic = user.getHeadPic();
			// The URL is built first, but the raw headPic decides whether to load it.
			headPic = RestClient.getImgUrl(headPic, -1, -1, -1, -1, context);
			if (!TextUtils.isEmpty(user.getHeadPic())) {

				mImageLoader.displayImage(headPic, headView);
			} else {
				// Rows are recycled, so a pending load is cancelled and the old picture cleared to
				// stop a previous user's face showing.
				mImageLoader.cancelDisplayTask(headView);
				headView.setImageDrawable(null);
			}

			TextView nicknameView = (TextView) parentView
					.findViewById(R.id.friends_contact_nick_name);
			nicknameView.setText(item.getItemForIndex());

			CheckBox ck = (CheckBox) parentView
					.findViewById(R.id.contactitem_select_cb);

			String userName = user.getUserName();
			// Locked members are drawn ticked and disabled. The others are enabled and ticked only
			// when the host map holds their name, which resets the state of recycled rows.
			if (getSelectedList().contains(userName)) {
				ck.setChecked(true);
				ck.setEnabled(false);
				parentView.setClickable(false);
				parentView.setEnabled(false);
			} else {
				ck.setEnabled(true);
				parentView.setEnabled(true);
				if (getMap().containsKey(userName)) {
					ck.setChecked(true);
				} else {
					ck.setChecked(false);
				}
			}

			dealWithTags(user, parentView);
		}

		/**
		 * Reads the Friend from the check box tag and adds or removes that user in the host map
		 * when the box changes.
		 */
		CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (buttonView instanceof CheckBox) {

					Object object = buttonView.getTag();
					if (object instanceof Friend) {
						Friend friend = (Friend) object;
						String userName = friend.getUser().getUserName();
						if (isChecked) {
							getMap().put(userName, friend);
							Bundle b = new Bundle();
							b.putSerializable(FRIEND_TO_UI, friend);

						} else {
							getMap().remove(userName);

						}
					}
				}
			}
		};

		private void dealWithTags(final User auser, View convertView) {
			LinearLayout mRPanel = (LinearLayout) convertView
					.findViewById(R.id.rpanle);
			TextView mResume = (TextView) convertView
					.findViewById(R.id.resume);
			TextView mHomeland = (TextView) convertView
					.findViewById(R.id.tv_nbhomeland);

			TextView mDorm = (TextView) convertView
					.findViewById(R.id.tv_nbschoolname);
			ImageView mAuth = (ImageView) convertView.findViewById(R.id.tv_auth);
			TextView mSex = (TextView) convertView.findViewById(R.id.sex);
			TextView mJob = (TextView) convertView.findViewById(R.id.tv_nbduty);

			if (auser != null) {
				// Sex 0 and 1 pick a background; any other value leaves the view's background as
				// it was.
				if (auser.getSex() == 0) {
					mSex.setBackgroundResource(R.drawable.bg_dash_female);
				} else if (auser.getSex() == 1) {
					mSex.setBackgroundResource(R.drawable.bg_dash_male);
				}
				if (getActivity() != null) {
					// The old icon is cleared first, so a recycled row does not keep it if the
					// lookup fails.
					mJob.setCompoundDrawables(null, null, null, null);
					Drawable left = Utils.getDrawable(getActivity(),
							map.get(auser.getCareeName()), mIconSize);
					mJob.setCompoundDrawables(left, null, null, null);
				}

				String resume = auser.getResume();
				if (TextUtils.isEmpty(resume)) {
					// The resume panel is hidden when the resume is null or empty.
					mRPanel.setVisibility(View.GONE);
				} else {
					mResume.setText(resume);
					mRPanel.setVisibility(View.VISIBLE);
				}

				// Only User.Auth._1 gets the authed icon.
				if (auser.getAuth() == User.Auth._1) {
					mAuth.setImageResource(R.drawable.ic_authed);
				} else {
					mAuth.setImageResource(R.drawable.ic_auth);
				}

				mHomeland.setText(auser.getHomeLand());

				// With a dorm the text is school plus "/" plus dorm, e.g. "North" and "B2" give
				// "North/B2"; otherwise it is only the school.
				String dorm = auser.getDorm();
				if (!TextUtils.isEmpty(dorm)) {
					final String text = auser.getSchool() + "/" + dorm;
					mDorm.setText(text);
				} else {
					final String text = auser.getSchool();
					mDorm.setText(text);
				}
				
				mJob.setText(auser.getWork());
				RestClient.getImgUrl(auser.getHeadPic(), -1,
						-1, -1, -1, getActivity());

			}

		}

		@Override
		public TextView getSectionTextView(View rowView) {
			TextView sectionView = (TextView) rowView
					.findViewById(R.id.sectionTextView);
			return sectionView;
		}
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Collects the user names of the friends in the host's selected map, in the map's iteration
	 * order.
	 */
	protected List<String> getNameListFromMap() {
		List<String> names = new ArrayList<String>();
		Iterator<String> it = ((MucSelectCoversation) getActivity())
				.getSelectedUser().keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			Friend friend = ((MucSelectCoversation) getActivity())
					.getSelectedUser().get(key);
			names.add(friend.getUser().getUserName());
		}
		return names;
	}

	/**
	 * The getters below cast getActivity() to MucSelectCoversation, so this fragment works only
	 * inside that activity and while attached.
	 */
	private Map<String,Friend> getSelectedMap(){
		return ((MucSelectCoversation) getActivity())
		.getSelectedUser();
	}

	protected List<String> getSelectedList(){
		return ((MucSelectCoversation) getActivity())
		.getSelectedUserCantCancell();
	}
	
	private Map<String,Friend> getMap(){
		return ((MucSelectCoversation) getActivity())
		.getSelectedUser();
	}

}
