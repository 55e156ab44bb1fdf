/*
 * Shows a paged, pull-to-refresh list of the chat rooms of the current user's school and lets the
 * user enter one as a group chat. getData sends the cursor pair mSortTime and mWeight to the
 * server, stores the parsed reply in mApi and posts after_getData to mHandler. mHandler appends to
 * or replaces mList, redraws GroupsAdapter and calls onLoad, which moves the cursor forward using
 * the reply and the last room in the list. The adapter puts a fixed header row before the rooms.
 * Tapping a room runs an auth check, then handleClick, which joins the room through the server if
 * the user is not yet a member and then opens ChatUiActivity.
 */
package cn.melraro.nb;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.XListView;
import cn.melraro.lib.view.XListView.IXListViewListener;
import cn.melraro.nb.activityv2.RoboSherlockFragment;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.User;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.groupchat.GroupChatApi;
import cn.melraro.nb.groupchat.GroupChatApi.Member;
import cn.melraro.nb.groupchat.GroupChatApi.Member.IResult;
import cn.melraro.nb.groupchat.GroupChatApi.Room;
import cn.melraro.nb.http.RestClient;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class GroupsFragment extends RoboSherlockFragment implements
		IXListViewListener {
	public static String PARAM = "question";
	/**
	 * Text shown as the list's last-refresh time; onLoad sets it.
	 */
	private String mLastRefreshTime = "";
	/**
	 * Cleared when a page comes back null or empty. While false, onLoadMore sends no request and
	 * the footer reads "没有更多了". Only refresh sets it back to true.
	 */
	private boolean mHasNextPage = true;

	@InjectView(R.id.listView1)
	XListView mListView;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;
	// 根view
	@InjectView(R.id.resizeLayout)
	View mRoot;

	private String mUrl = "/qinqin/roomsGetBySchool";
	private List<Room> mList = new ArrayList<Room>();

	private ProgressDialog mProgressDialog;

	/**
	 * True for a pull-to-refresh request, which tells mHandler to clear mList before adding the
	 * new rooms. more sets it back to false so that later pages are appended.
	 */
	private boolean mRefresh = false;
	/**
	 * Paging cursor sent as "sortTime". It is 0 on the first page and after refresh; otherwise it
	 * holds the sortTime of the last reply, copied in onLoad.
	 */
	private long mSortTime = 0;
	/**
	 * Second cursor value, sent as "weight". It starts as _0x01 in text form ("1000"); after each
	 * load it becomes the weight of the last room in mList.
	 */
	private String mWeight = GroupsFragment._0x01 + "";
	protected static final int _0x01 = 1000;

	/**
	 * Ids of the rooms the user belongs to. A row shows its tv_yijiaru label only when its room id
	 * is in this list.
	 */
	private List<Integer> mIAmIn = new ArrayList<Integer>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_nearby, container, false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (getSherlockActivity() != null) {
			setActionBarCustormView();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	private void setActionBarCustormView() {
		View view = getSherlockActivity().getSupportActionBar().getCustomView();
		if (view != null) {
			View banner = view.findViewById(R.id.right_panel);
			banner.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These three fields are set here, before any view exists, because the adapter built in
		// uiLogic needs mInflater and getData needs mUser.
		mEmojiResProvider = EmotionProvider.getInstance(getActivity());
		mInflater = LayoutInflater.from(getActivity());
		mUser = User.getCurrentUser(getActivity());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Read here so that the rows drawn by the adapter can mark the rooms the user has already
		// joined.
		mIAmIn = Member.getRoomsContainUser(getSherlockActivity(), mUser);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter must exist before getData runs, because mHandler calls
		// mAdapter.notifyDataSetChanged when the reply arrives. Fetching only when the list is
		// empty keeps the rooms already loaded when the fragment's view is rebuilt.
		uiLogic();

		if (mList.size() <= 0) {
			getData(null, null);
		}
	}

	/**
	 * Returns the last known location of the application's LocationClient, or null if it has none.
	 * The position is only logged here.
	 */
	public BDLocation getLoc() {
		LocationClient mLocClient = ((HuotuApplication) getActivity()
				.getApplicationContext()).mLocationClient;
		BDLocation loc = mLocClient.getLastKnownLocation();
		if (loc != null) {
			Trace.sysout("init location: " + loc.getLatitude() + "  "
					+ loc.getLongitude());
		}
		return loc;
	}

	private void uiLogic() {
		mAdapter = new GroupsAdapter();
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setAdapter(mAdapter);
	}

	protected static final int after_getData = 101;

	/**
	 * pageNo is not read. The page is chosen by the mSortTime and mWeight cursor that the previous
	 * onLoad left behind.
	 */
	public void more(int pageNo) {
		mRefresh = false;
		getData(null, null);

	}

	/**
	 * Resets the cursor to the first page and restores the footer text, so a list that had reached
	 * its end can page again.
	 */
	public void refresh() {
		mRefresh = true;
		mSortTime = 0;
		mWeight = GroupsFragment._0x01 + "";
		mHasNextPage = true;
		mListView.setLoadMoreText("查看更多");
		getData(null, null);
	}

	private User mUser;

	private Api.data_getRooms mApi;

	private EmotionProvider mEmojiResProvider;

	private LayoutInflater mInflater;

	/**
	 * Both arguments are unused; the request is built from mUser's school id and the current
	 * cursor fields. The progress bar is hidden in onFinish, which runs whether the request
	 * succeeded or failed.
	 */
	public void getData(String sortTime, String pageSize) {
		mProgress.setVisibility(View.VISIBLE);
		RequestParams rp = new RequestParams();
		rp.put("schoolid", Integer.toString(mUser.getMySchool().getId()));
		rp.put("sortTime", String.valueOf(mSortTime));
		rp.put("weight", mWeight);
		RestClient.get(getActivity(), mUrl, rp,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						Trace.sysout(content);
						if (!TextUtils.isEmpty(content)) {
							mApi = Api.getRoomsbySchool(content);
							if (mApi.result == 1) {
								// mHandler does the list update. The empty-page check below sets
								// mHasNextPage, which onLoad reads to choose the footer text.
								mHandler.sendEmptyMessage(after_getData);
								List<Room> reply = mApi.rooms;
								// A null or empty room list marks the end of paging. The rooms of
								// a non-empty page are still added by the handler.
								if (reply == null
										|| (reply != null && reply.size() == 0)) {
									mHasNextPage = false;
								}
							} else {
								Toast.makeText(getActivity(), mApi.msg,
										Toast.LENGTH_SHORT).show();
							}

						} else {
							Toast.makeText(getActivity(), "请求失败",
									Toast.LENGTH_SHORT).show();
						}
					}

					public void onFinish() {
						mProgress.setVisibility(View.GONE);
					}

				});
	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case after_getData:
				// mApi holds the latest reply. On refresh the old rooms are dropped first, so a
				// refresh that returns 3 rooms leaves mList with exactly those 3.
				if (mApi != null) {
					if (mRefresh) {
						mList.clear();
					}
					if (mApi.rooms != null) {
						mList.addAll(mApi.rooms);
					}
					mAdapter.notifyDataSetChanged();
					onLoad();
				}
				break;

			default:
				break;
			}
		};
	};
	private GroupsAdapter mAdapter;
	@Override
	public void onRefresh() {
		refresh();
	}

	@Override
	public void onLoadMore() {
		if (mHasNextPage) {
			Trace.sysout("onloadMore: " + mSortTime);
			more(-1);
		} else {
			onLoad();
		}
	}

	/**
	 * Stops both the header and footer spinners and moves the cursor forward. For example, if the
	 * reply's sortTime is 5000 and the last room in mList has weight 740, the next call to more
	 * sends sortTime=5000 and weight=740. If mList is empty, the cursor stays as it was.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa",
				System.currentTimeMillis()).toString();
		mListView.setRefreshTime(mLastRefreshTime);
		mProgress.setVisibility(View.GONE);
		if (mList.size() > 0) {
			int size = mList.size() - 1;
			mSortTime = mApi.sortTime;
			mWeight = String.valueOf(mList.get(size).getWeight());
		}
		if (!mHasNextPage) {
			mListView.setLoadMoreText("没有更多了");
		}
	}

	/**
	 * Shows one header row followed by one row per room in mList.
	 */
	class GroupsAdapter extends BaseAdapter {

		String url = "/qinqin/answerGradeUpdate";
		private View mHeader;
		public GroupsAdapter() {
			mHeader = mInflater.inflate(R.layout.groups_header, null);
			initHeader();
		}

		private void initHeader() {
			LinearLayout viewGroupChat = (LinearLayout) mHeader.findViewById(R.id.groupchat);
			viewGroupChat.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent msgIntent = new Intent();
					if (getActivity() != null) {
						msgIntent.setClass(getActivity(),MucSelectCoversation.class);
						getActivity().startActivity(msgIntent);
					}
				}
			});
		}

		@Override
		public int getCount() {
			// One extra row for the header. With 3 rooms the count is 4; position 0 is the header
			// and position 2 maps to mList.get(1).
			return mList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// The String at position 0 only marks the header row for getView; its text is never
			// drawn.
			return position == 0 ? "创建群组" : mList.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Object item = getItem(position);
			View view = null;
			// The header is always the same view instance. It carries no ViewHolder tag, so when
			// it comes back as convertView it fails the instanceof check below, and a fresh room
			// row is inflated.
			if (item instanceof String) {
				view = mHeader;
			} else if (item instanceof Room) {
				ViewHolder holder = null;
				if (convertView == null) {
					holder = new ViewHolder();
					view = mInflater.inflate(R.layout.groups_item, null);
					init(view, holder);
					view.setTag(holder);
				} else {
					Object obj = convertView.getTag();
					holder = null;

					if (obj instanceof ViewHolder) {
						holder = (ViewHolder) obj;
						view = convertView;
					} else {
						holder = new ViewHolder();
						view = mInflater.inflate(R.layout.groups_item, null);
						init(view, holder);
						view.setTag(holder);
					}
				}
				if (holder != null) {
					Room room = (Room) item;
					handleItem(holder, room);
				}
			}
			return view;
		}

		/**
		 * Fills one row from room and sets the click listener again each time, because a recycled
		 * row would otherwise keep the listener of the room it showed before.
		 */
		private void handleItem(ViewHolder holder, final Room room) {

			holder.mGroupname.setText(room.getRoomName());
			holder.mGroupDesc.setText(room.getRoomDesc());
			if (mIAmIn.contains(room.getId())) {
				holder.mYijiaru.setVisibility(View.VISIBLE);
			} else {
				holder.mYijiaru.setVisibility(View.GONE);
			}
			// For rooms whose creator id equals this value, the school name is shown before the
			// member counts, e.g. "SchoolName  12/50"; all other rooms show just "12/50".
			if(room.getCreator()==1888888888){
				holder.mGroupMembers.setText(room.getSchoolName()+"  "+room.getMembersNUM()+"/"+room.getMemberCnt());
			}else{
				holder.mGroupMembers.setText(room.getMembersNUM()+"/"+room.getMemberCnt());
			}
			String url = RestClient.getImgUrl(room.getRoombg(), -1, -1, -1,
					-1, getActivity());
			mImageLoader.displayImage(url, holder.mGourpbg);
			holder.mgroupitemview.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// The cast expects the host activity to be a BaseActivity. The room is
						// entered only when handleAuth returns true.
						boolean authed = ((BaseActivity) getActivity())
								.handleAuth();
						if (authed) {
							handleClick(room);
						}

					} catch (Exception e) {
					}
				}
			});

		}

		private void init(View view, ViewHolder holder) {
			holder.mYijiaru = (TextView) view.findViewById(R.id.tv_yijiaru);
			holder.mGroupname = (TextView) view.findViewById(R.id.tv_groupname);
			holder.mgroupitemview = (LinearLayout) view
					.findViewById(R.id.view_groupitem);
			holder.mGroupDesc = (TextView) view.findViewById(R.id.tv_roomdesc);
			holder.mGourpbg = (ImageView) view.findViewById(R.id.image_gourpbg);
			holder.mGroupMembers = (TextView) view.findViewById(R.id.tv_schoolmembers);
		}

	}

	/**
	 * Caches a room row's child views so that a recycled row skips the findViewById lookups done
	 * in init.
	 */
	static class ViewHolder {
		TextView mGroupMembers;
		TextView mYijiaru;
		TextView mGroupname;
		TextView mGroupDesc;
		LinearLayout mgroupitemview;
		ImageView mGourpbg;
	}

	/**
	 * Does nothing if no dialog was shown or it is already closed, so both the direct path and the
	 * async callbacks can call it.
	 */
	protected void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * A local membership check decides the fast path: a member goes straight to ChatUiActivity.
	 * Otherwise isInRoomAsync checks again, and if the user is still not a member, roomMemberAdd
	 * adds only the current user before the chat opens. The dialog is cancelable, so the user can
	 * close it while waiting.
	 */
	protected void handleClick(final Room room) {
		mProgressDialog = ProgressDialog.show(getActivity(), "",
				"正在进入[" + room.getRoomName() + "]", true, true);
		Toast.makeText(getActivity().getApplicationContext(), "hit", 5);
		if (Member.isInRoom(getActivity(), room.getId(), mUser.getUserName())) {
			dismissProgressDialog();
			// The room is passed to the chat screen as a User: its name, account and background
			// image fill the nickname, XMPP account and head picture.
			User userChat = new User();
			userChat.setNickName(room.getRoomName());
			userChat.setXmppAccount(room.getRoomAccount());
			userChat.setHeadPic(room.getRoombg());
			Intent intent = new Intent();
			intent.setClass(getActivity(), ChatUiActivity.class);
			intent.putExtra("用户参数", userChat);
			intent.putExtra("chat_type", "group");
			getActivity().startActivity(intent);
		} else {
			Member.isInRoomAsync(getActivity(), room, mUser.getUserName(),
					true, new IResult() {

						@Override
						public void onResult(boolean contains, final Room room) {

							if (contains) {
								// The confirmed room is saved locally before the chat opens.
								Room.updateRoomWithOnConflict(getActivity(),
										room, 5);
								dismissProgressDialog();
								gotoChat(room);
							} else {
								List<String> tmp = new ArrayList<String>();
								tmp.add(mUser.getUserName());
								GroupChatApi.roomMemberAdd(
										getActivity().getApplicationContext(),
										room.getRoomAccount(), tmp,
										new AsyncHttpResponseHandler() {
											@Override
											public void onSuccess(String content) {
												Trace.sysout(content);
												// Only result 1 opens the chat. Any other reply
												// shows the server's msg and leaves the user outside
												// the room.
												if (!TextUtils
														.isEmpty(content)) {
													Api.roomMemberAdd mApi = Api
															.get_22_2(content);
													if (mApi.result == 1) {
														gotoChat(room);
													} else {
														Toast.makeText(
																getActivity()
																		.getApplicationContext(),
																mApi.msg,
																Toast.LENGTH_SHORT)
																.show();
													}
												} else {
													Toast.makeText(
															getActivity()
																	.getApplicationContext(),
															"请求失败",
															Toast.LENGTH_SHORT)
															.show();
												}
											}

											// Closes the dialog when the join request ends,
											// whether it succeeded or failed.
											public void onFinish() {
												dismissProgressDialog();
											}
										});
							}

						}

						protected void gotoChat(Room room) {
							try {
								User userChat = new User();
								userChat.setNickName(room.getRoomName());
								userChat.setXmppAccount(room.getRoomAccount());
								userChat.setHeadPic(room.getRoombg());
								Intent intent = new Intent();
								// If the fragment is no longer attached, the chat is started from
								// the application context, which Android allows only with
								// FLAG_ACTIVITY_NEW_TASK.
								if (getSherlockActivity() != null) {
									intent.setClass(getSherlockActivity(),
											ChatUiActivity.class);
									intent.putExtra("用户参数", userChat);
									intent.putExtra("chat_type", "group");
									getSherlockActivity().startActivity(intent);
								} else {
									intent.setClass(
											HuotuApplication.getContext(),
											ChatUiActivity.class);
									intent.putExtra("用户参数", userChat);
									intent.putExtra("chat_type", "group");
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									HuotuApplication.getContext()
											.startActivity(intent);
								}

							} catch (Exception e) {
							}
						}
					});
		}
	}
}
