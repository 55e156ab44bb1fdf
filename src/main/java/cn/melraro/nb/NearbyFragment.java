/*
 * Shows a paged list of nearby users fetched from the server, with pull-to-refresh and load-more.
 * getData builds the request from the paging fields, the sex filter and the last known location,
 * then calls RestClient. A successful response is posted to mHandler with a refresh flag; the
 * handler clears or extends mList, recomputes mHasNextPage and notifies the adapter. onLoad resets
 * the list's refresh and load-more indicators after each attempt. The adapter binds each User to a
 * recycled row and defers avatar loading while the list scrolls, using mBusy and the avatar view's
 * tag, which onScrollStateChanged picks up once scrolling stops.
 */
package cn.melraro.nb;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.imgcache.ICallback;
import cn.melraro.lib.imgcache.ImageCallback;
import cn.melraro.lib.utlis.TimeUtils;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.XListView;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.ImgDataTools;
import cn.melraro.nb.data.NewQuestion;
import cn.melraro.nb.data.Skill;
import cn.melraro.nb.data.User;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.fragment.LocationFragment;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.view.RoundImageView;
import cn.melraro.nb.view.TitleView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * Serves as the list's refresh and load-more listener and its scroll listener, so one object
 * drives paging, list updates and deferred avatar loading.
 */
public class NearbyFragment extends LocationFragment implements
		XListView.IXListViewListener, AbsListView.OnScrollListener {

	@InjectView(R.id.resizeLayout)
	View mRoot;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;
	@InjectView(R.id.listView1)
	XListView mListView;
	private EmotionProvider mEmojiResProvider;
	private LayoutInflater mInflater;
	private User mUser;
	/**
	 * Formatted time of the last finished load, shown in the list header; empty until onLoad first
	 * runs.
	 */
	private String mLastRefreshTime = "";
	protected static final int _0x01 = 1000;
	/**
	 * Message code that mHandler handles; any other code is ignored.
	 */
	protected static final int after_getData = 101;
	/**
	 * Stays true until a page returns fewer than mPageSize users; for example, 7 users with a page
	 * size of 10 sets it to false.
	 */
	private boolean mHasNextPage = true;
	private thisAdapter mAdapter;
	private String mUrl = "/qinqin/commendNearUser";
	private List<User> mList = new ArrayList<User>();
	private int mPageSize = 10;
	private Api.commendNearUser mApi;
	/**
	 * One-based page counter: onLoadMore raises it, refresh resets it to 1, and a failed load-more
	 * lowers it again.
	 */
	private int mPageNo = 1;
	/**
	 * Sent as the "sex" request parameter; onCreate sets it to 0.
	 */
	private int mSex = 0;
	private ImageCallback mImageCallback;
	/**
	 * getData copies this into a final local, so the response tells the handler to clear the list
	 * only for the request that was started as a refresh.
	 */
	private boolean mRefresh = false;
	public static String PARAM = "question";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_nearby, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These helpers come from the activity and are created before any view exists; the adapter
		// is built later in uiLogic.
		mImageCallback = ImgDataTools.createImgCallBack(getActivity());
		mEmojiResProvider = EmotionProvider.getInstance(getActivity());
		mInflater = LayoutInflater.from(getActivity());
		mUser = User.getCurrentUser(getActivity());
		mSex = 0;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		uiLogic();
		// Fetches the first page only when the list is empty, so if the same fragment instance
		// recreates its view, the rows it already holds are kept rather than fetched again.
		if (mList.size() <= 0) {
			getData(null, null);
		}
	}

	/**
	 * Reads the last known location from the application's LocationClient, which requires the
	 * application context to be a HuotuApplication. It may return null; callers handle that case.
	 */
	public BDLocation getLoc() {
		LocationClient mLocClient = ((HuotuApplication) getActivity()
				.getApplicationContext()).mLocationClient;
		BDLocation location = mLocClient.getLastKnownLocation();
		if (location != null) {
			Trace.sysout("init location: " + location.getLatitude() + "  "
					+ location.getLongitude());
		}
		return location;
	}

	/**
	 * This must run before any response arrives, because mHandler calls
	 * mAdapter.notifyDataSetChanged().
	 */
	private void uiLogic() {
		mAdapter = new thisAdapter();
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
	}

	/**
	 * Clears mRefresh so the response for this page is appended to the list instead of replacing
	 * it.
	 */
	public void more(int pageNo) {
		mRefresh = false;
		getData(String.valueOf(pageNo), null);
	}

	/**
	 * Resets the paging state and the footer text before asking for page 1; mRefresh makes the
	 * handler clear the old rows first.
	 */
	public void refresh() {
		mRefresh = true;
		mPageNo = 1;
		mHasNextPage = true;
		mListView.setLoadMoreText("查看更多");
		getData(null, null);
	}

	/**
	 * A null or empty argument falls back to the field value. For example, more(3) sends pageNo
	 * "3" and pageSize "10".
	 */
	public void getData(String pageNo, String pageSize) {
		mProgress.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		if (!TextUtils.isEmpty(pageSize)) {
			params.put("pageSize", pageSize);
		} else {
			params.put("pageSize", String.valueOf(mPageSize));
		}
		if (!TextUtils.isEmpty(pageNo)) {
			params.put("pageNo", pageNo);
		} else {
			params.put("pageNo", String.valueOf(mPageNo));
		}

		params.put("sex", String.valueOf(mSex));
		// Without a location the request is still sent, just without lat and lng, and the user
		// sees a toast.
		BDLocation loc = getLoc();
		if (loc != null) {
			params.put("lat", String.valueOf(loc.getLatitude()));
			params.put("lng", String.valueOf(loc.getLongitude()));
		} else {
			Toast.makeText(getActivity(), "无法获取您的位置，请检查位置设置", Toast.LENGTH_SHORT)
					.show();
		}

		// Captured at send time because mRefresh and mPageNo can change before the async response
		// returns; loadMore is true only for an explicit page that is not a refresh.
		final boolean refresh = mRefresh;
		final boolean loadMore = !TextUtils.isEmpty(pageNo) && !refresh;
		RestClient.get(getActivity(), mUrl, params,
				new AsyncHttpResponseHandler() {
					private boolean mLoaded = false;

					@Override
					public void onSuccess(String response) {
						Trace.sysout(response);
						if (!TextUtils.isEmpty(response)) {
							// Only result 1 counts as success; only then is mLoaded set and the
							// parsed data handed to the main-thread handler, with arg1 set to 1
							// for a refresh and 0 otherwise.
							mApi = Api.get_8_3(response);
							if (mApi.result == 1) {
								mLoaded = true;
								mHandler.obtainMessage(after_getData,
										refresh ? 1 : 0, 0, mApi).sendToTarget();
								List<User> users = mApi.users;
							} else {
								Toast.makeText(getActivity(), mApi.msg,
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(getActivity(), "请求失败",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFinish() {
						mProgress.setVisibility(View.GONE);
						if (!mLoaded) {
							if (loadMore && mPageNo > 1) {
								mPageNo--;
							}
							onLoad();
						}
					}
				});
	}

	/**
	 * Runs on the main thread after a successful response. It reads the response and the refresh
	 * flag carried by the message. A refresh clears the list before appending. A page
	 * load only appends.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case after_getData:
				Api.commendNearUser api = (Api.commendNearUser) msg.obj;
				if (api != null) {
					if (msg.arg1 == 1) {
						mList.clear();
					}
					mList.addAll(api.users);
					// A full page keeps paging open: 10 of 10 stays true, and the next request may
					// return 0 users, which then sets it false.
					mHasNextPage = api.users.size() >= mPageSize;
					mAdapter.notifyDataSetChanged();
					onLoad();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onRefresh() {
		refresh();
	}

	@Override
	public void onLoadMore() {
		if (mHasNextPage) {
			mPageNo++;
			more(mPageNo);
		} else {
			onLoad();
		}

	}

	/**
	 * Stops both list indicators, stamps the refresh time, hides the progress bar and, once no
	 * pages remain, switches the footer text; refresh() sets that text back.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa",
				System.currentTimeMillis()).toString();
		mListView.setRefreshTime(mLastRefreshTime);
		mProgress.setVisibility(View.GONE);
		if (mList.size() > 0) {
			int i = mList.size() - 1;
		}
		if (!mHasNextPage) {
			mListView.setLoadMoreText("没有更多了");
		}

	}

	/**
	 * Reads mList directly, so every change to the list must be followed by notifyDataSetChanged
	 * on the main thread. The header view is inflated once and shared.
	 */
	class thisAdapter extends BaseAdapter {
		private View mHeader;

		public thisAdapter() {
			mHeader = mInflater.inflate(R.layout.newrequest_detail, null);
		}

		String url = "/qinqin/answerGradeUpdate";
		private int height;
		/**
		 * These initializers run when uiLogic creates the adapter. The location may be null then
		 * and is fetched again lazily in handleItem.
		 */
		private int width = getActivity().getResources().getDisplayMetrics().widthPixels;
		private BDLocation mLocaction;
		{
			mLocaction = getLoc();
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * User items get a recycled row; a NewQuestion item returns the shared header. Any other
		 * type returns null.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			Object object = getItem(position);
			if (object instanceof NewQuestion) {
				view = mHeader;
			} else if (object instanceof User) {
				ViewHolder m = null;
				if (convertView == null) {
					m = new ViewHolder();
					convertView = mInflater.inflate(R.layout.who_looks_item,
							null);

					init(convertView, m);
					convertView.setTag(m);
				} else {
					// A recycled view is reused only if its tag is a ViewHolder; otherwise a fresh
					// row is inflated.
					Object tag = convertView.getTag();
					if (tag instanceof ViewHolder) {
						m = (ViewHolder) tag;
					} else {
						m = new ViewHolder();
						convertView = mInflater.inflate(
								R.layout.who_looks_item, null);

						init(convertView, m);

						convertView.setTag(m);
					}
				}

				if (m != null) {
					User q = (User) object;
					handleItem(m, q);
				}
				view = convertView;
			}
			return view;
		}

		/**
		 * Hides both info panels first, so a recycled row does not keep the previous user's
		 * question.
		 */
		private void handleItem(ViewHolder m, final User user) {
			m.mInfopanel.setVisibility(View.GONE);
			m.mInfopanel_h1.setVisibility(View.GONE);
			if (user != null) {
				if (getActivity() != null) {
					m.mTitleView.setUser(user, getActivity());
				}
				String nianji = user.getEntranceYear();// 入学年份

				StringBuilder sexBuilder = new StringBuilder();
				// Sex 0 gets the female symbol and background and 1 the male ones; any other value
				// adds no symbol and leaves the background the recycled row already had.
				if (user.getSex() == 0) {
					sexBuilder.append("♀");
					m.mSex.setBackgroundResource(R.drawable.bg_dash_female);
				} else if (user.getSex() == 1) {
					sexBuilder.append("♂");
					m.mSex.setBackgroundResource(R.drawable.bg_dash_male);
				}
				if (!TextUtils.isEmpty(nianji)) {
					// Keeps the year from its third character on, so "2013" becomes "13" followed
					// by 级; the year must have at least two characters, or substring throws.
					sexBuilder.append("").append(nianji.substring(2)).append("级");
				}
				m.mSex.setText(sexBuilder.toString());

				String headPic = user.getHeadPic();
				headPic = RestClient.getImgUrl(headPic, -1, -1, -1, -1,
						getActivity().getApplicationContext());
				// While the list is idle the avatar loads at once and the tag is cleared. While
				// scrolling, the URL is stored in the tag, and onScrollStateChanged loads it when
				// scrolling stops.
				if (!mBusy) {
					m.mAvatar.setImageBitmap(null);

					final ViewHolder t = m;
					AsyncTask at = mImageCallback.loadImage(headPic,
							new ICallback() {

								@Override
								public void onProgressUpdate(Integer... values) {

								}

								@Override
								public void onPreExecute() {

								}

								@Override
								public void onPostExecute(Bitmap bitmap) {
									if (bitmap != null
											&& !bitmap.isRecycled()) {
										t.mAvatar.setImageBitmap(bitmap);
									}
								}

								@Override
								public void onCancelled() {

								}
							});
					// Registers the task with the avatar view itself.
					t.mAvatar.taskList.add(at);
					t.mAvatar.setTag(null);
				} else {
					m.mAvatar.setImageBitmap(null);
					m.mAvatar.setTag(headPic);
				}

				m.mTime.setText(TimeUtils.calTimeBeforeInNearby(user
						.getLastLoginTime().getTime()));
				// Distance stays 0 for the current user and when no location is known; in that
				// case the lookup is retried so later rows can use it.
				double distance = 0;
				if (user.equals(mUser)) {
					distance = 0;
				} else if (mLocaction != null) {
					distance = getDistance(user.getLat(), user.getLng(),
							mLocaction.getLatitude(), mLocaction.getLongitude());
				} else {
					mLocaction = getLoc();
				}
				// Prints the raw double followed by "km", with no rounding.
				m.mDistance.setText(new StringBuilder(String.valueOf(distance))
						.append("km").toString());

				m.mXuexiao.setText(new StringBuilder(String.valueOf(user
						.getSchool())).append("/")
						.append(user.getSpecialty()).toString());

				// Only the user's first question is shown.
				List<NewQuestion> ques = user.getQuestions();
				if (ques != null && ques.size() > 0) {
					NewQuestion nq = ques.get(0);
					String content = nq.getQuestion();
					m.mInfopanel.setVisibility(View.VISIBLE);
					m.mInfopanel_h1.setVisibility(View.VISIBLE);
					m.mInfo.setText(content);
					m.mInfo_header.setVisibility(View.VISIBLE);
					if (!TextUtils.isEmpty(nq.getQuestionImage())
							&& !TextUtils.isEmpty(nq.getQuestionImage())) {
						m.mImg.setVisibility(View.VISIBLE);

					} else {
						m.mImg.setVisibility(View.GONE);
					}
				} else {
					m.mInfopanel.setVisibility(View.GONE);
					m.mInfopanel_h1.setVisibility(View.GONE);
				}

				// Joins the skill names, each prefixed with a star; for example, names A and B
				// give "☆A☆B".
				List<Skill> skills = user.getSkills();
				if (skills != null && skills.size() > 0) {
					StringBuilder sb = new StringBuilder("");
					if (skills != null && skills.size() > 0) {
						for (int i = 0; i < skills.size(); i++) {
							Skill s = skills.get(i);
							sb.append("☆");
							sb.append(s.getSkillName());
						}
					}
					String ss = sb.toString();
					if (!TextUtils.isEmpty(ss)) {
						m.mSkill_infopanel.setVisibility(View.VISIBLE);
						m.mSkillInfopanel_h1.setVisibility(View.VISIBLE);
						m.mSkill.setText(ss);
					}
				} else {
					m.mSkill_infopanel.setVisibility(View.GONE);
					m.mSkillInfopanel_h1.setVisibility(View.GONE);
				}
				// Opens the profile screen for the user bound to this row, passing the User as an
				// intent extra.
				m.mItem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent tent = new Intent();
						tent.putExtra("用户 ", user);
						tent.setClass(getActivity(),
								NewUserProfileActivity.class);
						startActivity(tent);
					}
				});
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						"出错了+_+", Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Looks up the child views once per inflated row and sets up the avatar's round background
		 * and offset.
		 */
		private void init(View convertView, ViewHolder m) {
			m.mTitleView = (TitleView) convertView.findViewById(R.id.titleview);
			m.mItem = (LinearLayout) convertView.findViewById(R.id._goto);
			m.mInfo_header = (android.widget.TextView) convertView
					.findViewById(R.id.info_header);

			m.mInfo = (TextView) convertView.findViewById(R.id.info);
			m.mSkill = (TextView) convertView.findViewById(R.id.skill);

			m.mSex = (TextView) convertView.findViewById(R.id.sex);
			m.mXuexiao = (TextView) convertView.findViewById(R.id.xuexiao);
			m.mTime = (TextView) convertView.findViewById(R.id.time);
			m.mAvatar = (RoundImageView) convertView.findViewById(R.id.avatar);
			m.mAvatar.setRoundBackground(R.drawable.bg_male_photo);
			m.mAvatar.setOffset(6);
			m.mDistance = (TextView) convertView.findViewById(R.id.distance);
			m.mImg = (ImageView) convertView.findViewById(R.id.imageView1);

			m.mInfopanel = convertView.findViewById(R.id.infopanel);
			m.mSkill_infopanel = convertView.findViewById(R.id.skillpanel);
			m.mInfopanel_h1 = convertView.findViewById(R.id.infopanel_h1);
			m.mSkillInfopanel_h1 = convertView
					.findViewById(R.id.skill_infopanel_h1);
		}

	}

	/**
	 * Caches a row's child views in its tag, so rebinding a row skips findViewById.
	 */
	static class ViewHolder {
		TitleView mTitleView;
		TextView mInfo_header;
		TextView mInfo;
		public TextView mSkill;
		TextView mSex;
		TextView mXuexiao;
		TextView mTime;
		TextView mDistance;
		ImageView mImg;
		RoundImageView mAvatar;
		LinearLayout mItem;
		public View mSkillInfopanel_h1;
		View mInfopanel_h1;
		public View mSkill_infopanel;
		View mInfopanel;
	}

	/**
	 * On every scroll callback, passes each user's avatar URL with null to
	 * callbackcancelPotentialWork, so the work grows with the number of loaded users.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		for (int i = 0; i < mList.size(); i++) {
			User user = mList.get(i);
			String headPic = user.getHeadPic();
			ImageCallback.callbackcancelPotentialWork(RestClient.getImgUrl(
					headPic, -1, -1, -1, -1, getActivity()
							.getApplicationContext()), null);
		}
	}

	/**
	 * Fling and touch scrolling set mBusy. Going idle clears it and loads the deferred avatars,
	 * but only for the rows that are visible now.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			mBusy = false;
			int start = view.getFirstVisiblePosition();
			int count = view.getChildCount();
			// load the avatars that were deferred while the list was scrolling
			for (int i = 0; i < count; i++) {
				// Rows without an avatar view, such as the header, are skipped.
				final RoundImageView t = (RoundImageView) view.getChildAt(i)
						.findViewById(R.id.avatar);
				if (t == null)
					continue;
				Object tag = t.getTag();

				if (tag != null) {
					final String headPic = tag.toString();
					mImageCallback.loadImage(headPic, new ICallback() {
						@Override
						public void onPreExecute() {
						}

						@Override
						public void onPostExecute(Bitmap bitmap) {
							if (bitmap != null && !bitmap.isRecycled()) {
								t.setImageBitmap(bitmap);
							}
						}

						@Override
						public void onProgressUpdate(Integer... values) {
						}

						@Override
						public void onCancelled() {
						}
					});
					// Clearing the tag marks the avatar as no longer pending, so a later idle
					// event does not load it again.
					t.setTag(null);
				}
			}
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			mBusy = true;
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			mBusy = true;
			break;
		}
	}

	/**
	 * True while the list scrolls; handleItem reads it to defer avatar loading.
	 */
	private boolean mBusy = false;
}
