/*
 * Shows a paged feed of users and their questions for the selected school, in one of three modes
 * held in mType: GET_HELP (isHighquality 0), GET_SKILL (isHighquality 1) or GET_TAG (by tag). The
 * school list comes from DynamicConfig, either cached or fetched, and the title opens a popup of
 * schools; picking one restarts the feed. requestData picks the endpoint for the mode. Each reply
 * then passes through a handler from currentHandler, which drops replies made stale by a later
 * refresh or mode switch, before responseHandler merges the users and showView renders them.
 * Paging uses lastAddTime, taken from the last user shown, as the cursor, and each mode's first
 * page is cached in shared preferences only while the first school of the list is selected.
 */
package cn.melraro.nb.fragment;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.TimeUtils;
import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.XListView;
import cn.melraro.nb.AboutHelpActivity;
import cn.melraro.nb.CategoryActivity;
import cn.melraro.nb.MainTabActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.SearchActivity;
import cn.melraro.nb.adapter.HomeAdapter;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.DynamicConfig;
import cn.melraro.nb.data.NewQuestion;
import cn.melraro.nb.data.School;
import cn.melraro.nb.data.User;
import cn.melraro.nb.emotion.ListPanel;
import cn.melraro.nb.http.RestClient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import roboguice.inject.InjectView;

public class HomeFragment extends LocationFragment implements View.OnClickListener,
		cn.melraro.nb.emotion.ListPanel.IListPanel {
	/**
	 * Mode values stored in mType; the *_CACHE strings below are the shared-preference keys under
	 * which each mode's first page is cached.
	 */
	public static final int GET_HELP = 1;
	public static final int GET_SKILL = 0;
	public static final int GET_TAG = 2;
	public static final String HELP_CACHE = "help_cache";
	public static final String SKILL_CACHE = "skill_cache";
	public static final String TAG_CACHE = "tag_cache";
	public static String PARAM_URL = "url";
	public static String PARAM_URL_PARAMS = "url_params";
	public static final String PARAM_SEX = "sex";

	public static int GRID = 0, LIST = 1;

	protected static final int DEFAULT_LIMIT = 1000;
	protected static final int trigger = 1000;
	@InjectView(R.id.left_button)
	Button mLeft;
	@InjectView(R.id.zuixin)
	View mZuixin;// 最新

	@InjectView(R.id.jinghua)
	View mJinghua;// 精华

	@InjectView(R.id.kecheng)
	View mKecheng;// 课程
	@InjectView(R.id.search)
	View mSearch;
	@InjectView(R.id.left_button_0)
	ImageButton mLeft0;// 分类

	@InjectView(R.id.kecheng_hint)
	TextView mKechengHint;// 课程标签

	@InjectView(R.id.right_button)
	ImageButton mRight;

	@InjectView(R.id.title)
	TextView mTitle;

	@InjectView(R.id.root)
	View mRoot;

	@InjectView(R.id.categorypanel)
	View mMenuPanel;

	@InjectView(R.id.home_listpanel)
	ListPanel mListPanel;

	@InjectView(R.id.parent)
	LinearLayout mParent;
	@InjectView(R.id.helpview)
	View mHelpView;

	@InjectView(R.id.header)
	View mHeader;

	@InjectView(R.id.titlepanel)
	FrameLayout mTitlePanel;

	XListView mListView;

	@InjectView(R.id.xlistview_header_content)
	
	View mLoadingHead;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;

	protected int mLoadedImageCount = 0;
	private String mCurrentLeftText;
	/**
	 * Tag sent by requestQuestionByTag in GET_TAG mode; nothing in this class changes it.
	 */
	private String mCurrentTag = "课程";
	/**
	 * Current feed mode, one of GET_SKILL, GET_HELP or GET_TAG; onCreate sets it to GET_HELP (1),
	 * and currentHandler compares it with the mode a request was sent for.
	 */
	protected int mType = 0;

	/**
	 * Taken from each successful reply and passed to the list panel; refresh resets it to true.
	 */
	private boolean mHasNextPage = true;
	/**
	 * True when the next reply should replace mCommendUsers and be written to the cache, false
	 * when it should be appended as a further page.
	 */
	boolean mRefresh = false;

	HomeAdapter adapter = null;

	private PopupWindow mPw;
	private LinearLayout mMenuLayout;
	/**
	 * When null, initTitleMenu selects the first school of mSchoolList and persists it through
	 * Config.
	 */
	private School mCurrentSchool;

	List<School> mSchoolList;
	private XListView mGroup;

	/**
	 * Popup width and maximum height in pixels, derived from the display size in onCreate.
	 */
	private int mMenuWidth;
	private int mMenuMaxHeight;

	private DynamicConfig mDynamicConfig;

	private LayoutInflater mInflater;



	/**
	 * Parsed school-list reply; if it or mSchoolList is null, makeSureSchoolList fetches the list
	 * again.
	 */
	Api.schoolGetList mApi;



	protected User mUser;

	/**
	 * Users shown in the feed; the first question of the last user supplies the paging cursor in
	 * showView.
	 */
	List<User> mCommendUsers = new ArrayList<User>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Width is two fifths of the display and the height cap is 618/1000 of it, e.g. 720×1280
		// gives 288 px and 791 px (1280×618/1000 = 791.04, truncated by integer division).
		mMenuWidth = getActivity().getWindowManager().getDefaultDisplay()
				.getWidth() * 2 / 5;
		mMenuMaxHeight = getActivity().getWindowManager().getDefaultDisplay()
				.getHeight() * 618 / 1000;
		
		mUser = User.getCurrentUser(getActivity());
		mType = 1;
		mInflater = LayoutInflater.from(getActivity());
		mDynamicConfig = DynamicConfig.getInstance(getActivity());
		// Both values are read from the same DynamicConfig entry and may be null on first run,
		// which makeSureSchoolList later handles.
		mSchoolList = mDynamicConfig
				.get("学校菜单列表");
		mApi = (Api.schoolGetList) mDynamicConfig
				.getDataFromJason("学校菜单列表");

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Starts a network fetch only if the cached school list is missing; the bindings below do
		// not wait for it.
		makeSureSchoolList();

		// Registers this fragment as the panel's callback; the list view itself belongs to the
		// panel.
		mListPanel.setmIListPanel(this);
		mListView = mListPanel.getmListView();
		if (mType != GET_SKILL) {
		}

		mRight.setOnClickListener(this);
		mLeft.setOnClickListener(this);
		if (!TextUtils.isEmpty(mCurrentLeftText)) {
			mLeft.setText(mCurrentLeftText);
		}

		mZuixin.setOnClickListener(this);
		mJinghua.setOnClickListener(this);
		mKecheng.setOnClickListener(this);
		mSearch.setOnClickListener(this);
		mLeft0.setOnClickListener(this);

		initTitleMenu();

	}

	/**
	 * Shows the current school's short name, falling back to its full name, or hides the title
	 * while no school list is loaded. With more than one school the title opens the school popup;
	 * with one, its compound drawables are cleared and it gets no click listener. The school-list
	 * callbacks call it again once a list arrives.
	 */
	protected void initTitleMenu() {

		if (mSchoolList != null) {

			mTitle.setVisibility(View.VISIBLE);

			if (mSchoolList.size() > 1) {
				mTitle.setOnClickListener(this);
			} else {
				mTitle.setCompoundDrawables(null, null, null, null);
			}

			if (mCurrentSchool == null) {
				mCurrentSchool = mSchoolList.get(0);
				if (getActivity() != null) {
					Config.setCurrentSchool(getActivity(), mCurrentSchool);
				}
			}
			String show = mCurrentSchool.shortName;
			if (TextUtils.isEmpty(show)) {
				show = mCurrentSchool.getName();
			}
			mTitle.setText(show);

			// give the title panel the same width as the school menu
			mTitlePanel.postDelayed(new Runnable() {

				@Override
				public void run() {
					ViewGroup.LayoutParams lp = mTitlePanel.getLayoutParams();
					lp.height = mTitlePanel.getHeight();
					lp.width = mMenuWidth;
					mTitlePanel.setLayoutParams(lp);

				}
			}, 20);

		} else {
			mTitle.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Re-read each time the view is rebuilt, so a list saved by an earlier callback is seen
		// before makeSureSchoolList checks it.
		mApi = (Api.schoolGetList) mDynamicConfig
				.getDataFromJason("学校菜单列表");
		makeSureSchoolList();

		mUser = User.getCurrentUser(getActivity());
		return inflater.inflate(R.layout.fragment_home, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Fills the feed on first show from the in-memory users first, then this mode's cache, and
		// only then from the network.
		super.onActivityCreated(savedInstanceState);
		if (getActivity() instanceof MainTabActivity) {
			((MainTabActivity) getActivity()).updateTabStatus();
		}

		if (mCommendUsers.size() == 0) {
			mCommendUsers = initCommendDataFromCache();
			if (mCommendUsers.size() == 0) {
				// Without a school list, the feed request waits for the school-list reply so that
				// it carries the id initTitleMenu selects instead of an empty schoolId.
				if (mSchoolList == null || mApi == null) {
					mDynamicConfig
							.getMenuSchoolList(new AsyncHttpResponseHandler() {

								@Override
								public void onSuccess(String arg1) {

									Trace.sysout(arg1);
									FragmentActivity activity = getActivity();
									if (!TextUtils.isEmpty(arg1)
											&& activity != null) {
										mApi = Api.get_8_11(arg1);
										// Result 1 saves the raw reply under the school-list key
										// and goes on to the feed; -1 and any other code both show
										// the server's msg.
										if (mApi.result == 1) {

											mDynamicConfig
													.save(arg1,
															"学校菜单列表");

											mSchoolList = mApi.schoolList;
											initTitleMenu();
											requestData();
										} else if (mApi.result == -1) {
											Toast.makeText(activity, mApi.msg,
													Toast.LENGTH_SHORT).show();
										} else {
											Toast.makeText(activity, mApi.msg,
													Toast.LENGTH_SHORT).show();
										}
									} else {
										if (activity != null)
											Toast.makeText(activity, "请求失败",
													Toast.LENGTH_SHORT).show();
									}
								}

								@Override
								public void onFinish() {
								}
							});

				} else {
					requestData();
				}

				// The spinner stays until responseHandler, or a stale-reply branch of
				// currentHandler, hides it.
				mProgress.setVisibility(View.VISIBLE);

			} else {
				showView();
			}
		} else {
			showView();
		}

	}

	/**
	 * GET_HELP asks for isHighquality 0, GET_SKILL for 1, and GET_TAG uses the tag endpoint; any
	 * other mType sends nothing.
	 */
	private void requestData() {

		if (mType == GET_HELP) {
			requestQuestion(0);
		} else if (mType == GET_SKILL) {
			requestQuestion(1);
		} else if (mType == GET_TAG) {
			requestQuestionByTag(mCurrentTag, mCurrentSchool);
		}

	}

	private void requestQuestionByTag(String tag, School schoolId) {
		Trace.sysout("request data x,y: " + mLat + "," + mLng);
		String url = "/qinqin/questionGetByTag";
		RequestParams params = new RequestParams();
		params.put("lat", mLat + "");
		params.put("lng", mLng + "");

		params.put("tag", tag);
		// A missing school is sent as an empty schoolId rather than left out.
		params.put("schoolId", (schoolId == null) ? "" : (schoolId.getId())
				+ "");
		// The tag endpoint always receives the cursor as epoch milliseconds, or an empty string
		// for the first page.
		if (lastAddTime != null) {

			params.put("addTime", lastAddTime.getTime() + "");
		} else {
			params.put("addTime", "");
		}

		RestClient.get(getActivity(), url, params, currentHandler());

	}

	private void requestQuestion(int quality) {
		Trace.sysout("request data x,y: " + mLat + "," + mLng);
		String url = "/qinqin/commendQuestionByTimeV2";
		RequestParams params = new RequestParams();
		params.put("lat", mLat + "");
		params.put("lng", mLng + "");

		params.put("isHighquality", quality + "");

		params.put("schoolId", (mCurrentSchool == null) ? "" : (mCurrentSchool
				.getId()) + "");

		// The cursor format depends on quality: text from TimeUtils.dateToString for 1, epoch
		// milliseconds for 0, e.g. a Date 1000 ms after the epoch is sent as "1000".
		if (lastAddTime != null) {

			if (quality == 1) {
				params.put("addTime", TimeUtils.dateToString(lastAddTime) + "");
			} else if (quality == 0) {
				params.put("addTime", lastAddTime.getTime() + "");
			}

		} else {
			params.put("addTime", "");
		}

		RestClient.get(getActivity(), url, params, currentHandler());

	}

	/**
	 * Uses responseHandler directly, so unlike the other requests its reply is not checked against
	 * mRequestSeq or mType.
	 */
	private void requestSkill() {
		Trace.sysout("request data x,y: " + mLat + "," + mLng);
		String url = "/qinqin/commendSkillByTime";
		RequestParams params = new RequestParams();
		params.put("lat", mLat + "");
		params.put("lng", mLng + "");
		if (lastAddTime != null) {
			params.put("addTime", TimeUtils.dateToString(lastAddTime) + "");
		} else {
			params.put("addTime", "");
		}
		RestClient.get(getActivity(), url, params, responseHandler);

	}

	/**
	 * Handles no message codes; every message falls through the empty switch.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {

			}
		}

	};

	/**
	 * Shared reply logic that the feed requests reach through currentHandler. It always hides the
	 * loading indicators and re-enables pull-to-refresh; only result 1 changes the data.
	 */
	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String json) {
			Trace.sysout(json);
			mProgress.setVisibility(View.GONE);

			mLoadingHead.setVisibility(View.GONE);
			mListView.setPullRefreshEnable(true);

			Api.Commend_api api = Api.get_commend_api(json);
			if (api != null && api.result == 1) {
				mHasNextPage = api.nextPage;
				if (api.users != null) {
					// A load-more reply is appended to the current list.
					if (!mRefresh) {
						mCommendUsers.addAll(api.users);
					} else {
						// A refresh reply replaces the list with the reply's own list and caches
						// it as this mode's first page.
						mCommendUsers = api.users;
						saveCommendData();
					}
					showView();
				}
				// Retries the school-list fetch if it is still missing after a feed reply.
				makeSureSchoolList();

			}

		}

		@Override
		public void onFailure(Throwable e) {
			mListView.setPullRefreshEnable(true);
			mLoadingHead.setVisibility(View.GONE);
			mProgress.setVisibility(View.GONE);
			if (getActivity() != null)
				Toast.makeText(getActivity(), "请求数据出错", Toast.LENGTH_SHORT)
						.show();
		}
	};

	/**
	 * Paging cursor: null means the first page; showView sets it and refresh clears it.
	 */
	Date lastAddTime = null;
	int counter = 0;

	/**
	 * Only refresh increments it, so load-more replies share the sequence number of the refresh
	 * before them.
	 */
	int mRequestSeq = 0;

	/**
	 * Captures mRequestSeq and mType when the request is sent. On reply, both matching forwards to
	 * responseHandler. A matching sequence with a different mode only clears the loading
	 * indicators. An older sequence is ignored entirely, e.g. a reply sent at seq 3 arriving after
	 * a refresh raised it to 4 changes nothing.
	 */
	private AsyncHttpResponseHandler currentHandler() {
		final int seq = mRequestSeq;
		final int type = mType;
		return new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String json) {
				if (seq == mRequestSeq && type == mType) {
					responseHandler.onSuccess(json);
				} else if (seq == mRequestSeq) {
					mProgress.setVisibility(View.GONE);
					mLoadingHead.setVisibility(View.GONE);
					mListView.setPullRefreshEnable(true);
				}
			}

			@Override
			public void onFailure(Throwable e) {
				if (seq == mRequestSeq && type == mType) {
					responseHandler.onFailure(e);
				} else if (seq == mRequestSeq) {
					mProgress.setVisibility(View.GONE);
					mLoadingHead.setVisibility(View.GONE);
					mListView.setPullRefreshEnable(true);
				}
			}
		};
	}

	/**
	 * Forwards the new coordinates to the superclass and, when one exists, to the feed adapter.
	 */
	@Override
	public void setLocation(double lat, double lng) {

		super.setLocation(lat, lng);

		if (adapter != null) {
			adapter.setLocation(lat, lng);
		}

	}

	/**
	 * Gives the panel the other mode: GET_HELP while in skill mode and GET_SKILL while in help
	 * mode; GET_TAG leaves the tips unchanged.
	 */
	private void updateListHeadTips() {

		if (mListPanel != null) {
			if (mType == GET_SKILL) {
				mListPanel.updateTips(GET_HELP);
			} else if (mType == GET_HELP) {
				mListPanel.updateTips(GET_SKILL);
			}
		}

	}

	/**
	 * Passes the list to the panel with a pair of mode values that differs per mode, then moves
	 * the cursor to the first question of the last user. In GET_HELP the cursor is that question's
	 * replyDateTime turned into a Date; in GET_SKILL and GET_TAG it is its addTime. With an empty
	 * list get(-1) throws, the catch swallows it and lastAddTime keeps its value.
	 */
	private void showView() {

		try {
			if (mType == GET_SKILL) {
				mListPanel.setData(mCommendUsers, mRefresh, mHasNextPage,
						GET_HELP, GET_SKILL);
			} else if (mType == GET_HELP) {
				mListPanel.setData(mCommendUsers, mRefresh, mHasNextPage,
						GET_SKILL, GET_SKILL);
			} else if (mType == GET_TAG) {
				mListPanel.setData(mCommendUsers, mRefresh, mHasNextPage,
						GET_TAG, GET_SKILL);
			}
			User user = mCommendUsers.get(mCommendUsers.size() - 1);
			if (mType == GET_HELP) {
				if (user.getQuestions() != null
						&& user.getQuestions().size() > 0)
					lastAddTime = new Date(((NewQuestion) user.getQuestions()
							.get(0)).replyDateTime);
			} else if (mType == GET_SKILL) {
				if (user.getQuestions() != null
						&& user.getQuestions().size() > 0)
					lastAddTime = ((NewQuestion) user.getQuestions().get(0)).addTime;
			}

			if (mType == GET_TAG) {

				if (user.getQuestions() != null
						&& user.getQuestions().size() > 0)
					lastAddTime = ((NewQuestion) user.getQuestions().get(0)).addTime;
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Reads this mode's cached page only when the selected school is the first of the list,
	 * matching where saveCommendData writes. Any exception, including one from parsing a missing
	 * entry, falls through to an empty list.
	 */
	private List<User> initCommendDataFromCache() {

		try {
			if (mCurrentSchool != null && mSchoolList != null
					&& mCurrentSchool.getId() == mSchoolList.get(0).getId()) {

				String json = "";
				if (mType == GET_HELP) {
					json = Config.getSharedPreferences(getActivity(), "cache")
							.getString(HELP_CACHE, "");
				} else if (mType == GET_SKILL) {
					json = Config.getSharedPreferences(getActivity(), "cache")
							.getString(SKILL_CACHE, "");
				} else if (mType == GET_TAG) {
					json = Config.getSharedPreferences(getActivity(), "cache")
							.getString(TAG_CACHE, "");
				}
				Api.Commend_api api = Api.get_commend_api(json);
				return api.users;

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<User>();

	}

	/**
	 * Stores the current users as a Commend_api with result 1 and dates formatted "yyyy-MM-dd
	 * HH:mm:ss", in the shape initCommendDataFromCache reads with Api.get_commend_api. Like the
	 * read side, it writes only while the first school is selected.
	 */
	private void saveCommendData() {

		try {
			Api.Commend_api api;
			api = new Api.Commend_api();
			api.nextPage = mHasNextPage;
			api.result = 1;
			api.msg = "";
			api.users = mCommendUsers;
			Gson gson = new GsonBuilder().setDateFormat(
					"yyyy-MM-dd HH:mm:ss").create();
			String json = gson.toJson(api);

			if (mCurrentSchool != null && mSchoolList != null
					&& mCurrentSchool.getId() == mSchoolList.get(0).getId()) {

				if (mType == GET_HELP) {
					Config.getEditor(getActivity(), "cache")
							.putString(HELP_CACHE, json).commit();
				} else if (mType == GET_SKILL) {
					Config.getEditor(getActivity(), "cache")
							.putString(SKILL_CACHE, json).commit();
				} else if (mType == GET_TAG) {
					Config.getEditor(getActivity(), "cache")
							.putString(TAG_CACHE, json).commit();
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Fetches and stores the school list when mSchoolList or mApi is missing. Unlike the
	 * onActivityCreated path it does not request the feed; on Wi‑Fi it also starts
	 * downloadSchoolBg for the listed schools.
	 */
	protected void makeSureSchoolList() {

		if (mSchoolList == null || mApi == null) {
			mDynamicConfig.getMenuSchoolList(new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(String arg1) {

					Trace.sysout(arg1);
					FragmentActivity activity = getActivity();
					if (!TextUtils.isEmpty(arg1) && activity != null) {
						mApi = Api.get_8_11(arg1);
						if (mApi.result == 1) {

							mDynamicConfig.save(arg1,
									"学校菜单列表");

							mSchoolList = mApi.schoolList;
							initTitleMenu();
							if (activity != null
									&& Tools.os.isWifiActive(activity)) {
								mDynamicConfig.downloadSchoolBg(mSchoolList);
							}
						} else if (mApi.result == -1) {
							Toast.makeText(activity, mApi.msg,
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(activity, mApi.msg,
									Toast.LENGTH_SHORT).show();
						}
					} else {
						// The activity may be null here, and Toast.makeText then throws; the empty
						// catch keeps the callback from failing.
						try {
							Toast.makeText(activity, "请求失败",
									Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
						}

					}

				}

				@Override
				public void onFinish() {

				}
			});
		}

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Jumps to the top and disables pull-to-refresh until a reply handler re-enables it, so the
	 * user cannot start a second refresh meanwhile.
	 */
	public void refreshList() {

		mListView.setSelection(0);
		mListView.setPullRefreshEnable(false);
		refresh();
		// The loading header is shown shortly afterwards and hidden again by whichever handler
		// branch ends the request.
		mListView.postDelayed(new Runnable() {

			@Override
			public void run() {
				mLoadingHead.setVisibility(View.VISIBLE);
			}
		}, 10);

	}

	/**
	 * Resets paging: it drops the adapter, clears the cursor, marks the next reply as a
	 * replacement and increments mRequestSeq so currentHandler ignores replies to earlier
	 * requests.
	 */
	public void refresh() {
		adapter = null;
		mRefresh = true;
		mHasNextPage = true;
		lastAddTime = null;
		mRequestSeq++;

		mCurrentIndex = 0;
		requestData();
	}

	/**
	 * Holds the two views of one school menu row.
	 */
	static class ViewHolder {
		public LinearLayout mLike;
		public TextView mLikeList;
	}

	/**
	 * Backs the school popup with mSchoolList; getView returns null for items that are not a
	 * School, and it reuses a recycled row only when the row's tag is a ViewHolder.
	 */
	class thisAdapter extends BaseAdapter {
		public thisAdapter() {

		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = null;
			Object object = getItem(position);
			if (object instanceof School) {
				ViewHolder m = null;
				if (convertView == null) {
					m = new ViewHolder();
					convertView = mInflater.inflate(
							R.layout.home_middle_menu_item, null);
					init(convertView, m);

					convertView.setTag(m);

				} else {
					Object tag = convertView.getTag();
					if (tag instanceof ViewHolder) {
						m = (ViewHolder) tag;
					} else {
						m = new ViewHolder();
						convertView = mInflater.inflate(
								R.layout.home_middle_menu_item, null);
						init(convertView, m);
						convertView.setTag(m);
					}
				}

				if (m != null) {
					final School q = (School) getItem(position);

					handleItem(m, q);
				}

				view = convertView;
			}

			return view;
		}

		/**
		 * A row click makes that school current, persists it, restarts the feed, closes the popup
		 * and shows the school's short or full name in the title.
		 */
		private void handleItem(ViewHolder m, final School q) {

			if (q == null || q == null) {
				return;
			}
			String show = q.shortName;
			if (TextUtils.isEmpty(show)) {
				show = q.getName();
			}
			m.mLikeList.setText(show);

			m.mLikeList.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					mProgress.setVisibility(View.VISIBLE);
					mCurrentSchool = q;
					if(getActivity()!=null){
						Config.setCurrentSchool(getActivity(), mCurrentSchool);
					}
					refresh();
					mPw.dismiss();
					String show = mCurrentSchool.shortName;
					if (TextUtils.isEmpty(show)) {
						show = mCurrentSchool.getName();
					}
					mTitle.setText(show);
				}
			});

		}

		private void init(View convertView, ViewHolder m) {
			m.mLikeList = (TextView) convertView.findViewById(R.id.button1);
			m.mLike = (LinearLayout) convertView.findViewById(R.id.container);

		}

		@Override
		public int getCount() {
			return mSchoolList.size();
		}

		/**
		 * Taken from the fragment's activity when the adapter is built in showPopupWindow.
		 */
		private LayoutInflater mInflater = LayoutInflater.from(HomeFragment.this.getActivity());

		public Object getItem(int position) {
			return mSchoolList.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

	}

	/**
	 * Builds the popup on first use and reuses it afterwards, so its height is based on the school
	 * count at that first build.
	 */
	public void showPopupWindow() {

		mUser = User.getCurrentUser(getActivity());

		if (mMenuLayout == null || mPw == null || mGroup == null) {

			mMenuLayout = (LinearLayout) mInflater.inflate(
					R.layout.home_middle_menu, null);

			mGroup = (XListView) mMenuLayout.findViewById(R.id.listView1);
			mGroup.setPullLoadEnable(false);

			mGroup.setPullRefreshEnable(false);
			thisAdapter adapter = new thisAdapter();

			mGroup.setAdapter(adapter);
			mPw = new PopupWindow(mGroup, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			mPw.setBackgroundDrawable(new BitmapDrawable());
			mPw.setWidth(mMenuWidth);
			int i = getResources().getDimensionPixelOffset(
					R.dimen.scholle_menu_item_height);

			// Height cap example: 20 rows of 48 px need 960 px, more than a 791 px cap, so the
			// popup is capped; 10 rows (480 px) wrap their content.
			if (mSchoolList.size() * i > mMenuMaxHeight) {

				mPw.setHeight(mMenuMaxHeight);
			} else {
				mPw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			}

			mPw.setOutsideTouchable(true);
			mPw.setFocusable(true);
			mPw.setContentView(mMenuLayout);

		}

		mPw.showAsDropDown(mTitlePanel);

	}

	@Override
	public void onClick(View v) {

		if (v == mLeft0) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), CategoryActivity.class);
			startActivity(intent);
		}

		if (v == mLeft) {
			int visible = mMenuPanel.getVisibility();
			if (visible == View.VISIBLE) {
				dismissMenu(mLeft);
			} else if (visible == View.GONE) {
				showMenu(mLeft);
			}

		} else if (v == mTitle) {
			showPopupWindow();

		} else if (v == mRight) {

			Intent tent = new Intent();
			// The target depends on the current user's questions: with none it opens
			// AboutHelpActivity, otherwise CategoryActivity with ispublic true.
			if (mUser.getQuestions() == null
					|| mUser.getQuestions().size() == 0) {
				tent.setClass(getActivity(), AboutHelpActivity.class);

			} else {
				tent.setClass(getActivity(), CategoryActivity.class);
				tent.putExtra("ispublic", true);

			}

			startActivity(tent);

		} else if (v == mZuixin) {
			// A mode switch loads that mode's cache; fewer than two cached users triggers a
			// refresh with the spinner, while showView renders whatever the cache had. Tapping the
			// current mode only closes the menu.
			if (mType != GET_HELP) {
				mType = GET_HELP;
				mCommendUsers = initCommendDataFromCache();
				if (mCommendUsers.size() < 2) {
					mProgress.setVisibility(View.VISIBLE);
					refresh();
				}
				showView();
			}
			dismissMenu(mZuixin);
		} else if (v == mJinghua) {
			if (mType != GET_SKILL) {
				mType = GET_SKILL;
				mCommendUsers = initCommendDataFromCache();
				if (mCommendUsers.size() < 2) {
					mProgress.setVisibility(View.VISIBLE);
					refresh();
				}
				showView();
			}
			dismissMenu(mJinghua);
		} else if (v == mKecheng) {// 课程

			if (mType != GET_TAG) {
				mType = GET_TAG;
				mCommendUsers = initCommendDataFromCache();
				if (mCommendUsers.size() < 2) {
					mProgress.setVisibility(View.VISIBLE);
					refresh();
				}
				showView();
			}

			dismissMenu(mKecheng);

		} else if (v == mSearch) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), SearchActivity.class);
			if (getActivity() != null)
				getActivity().startActivity(intent);
			dismissMenu(null);
		}

	}

	/**
	 * Only the panel's visibility changes; whichItem is not read.
	 */
	protected void showMenu(View whichItem) {
		mMenuPanel.setVisibility(View.VISIBLE);

	}

	protected void dismissMenu(View whichItem) {
		mMenuPanel.setVisibility(View.GONE);
	}

	/**
	 * Pull-to-refresh restarts from the first page with a new request sequence.
	 */
	@Override
	public void onRefresh() {
		refresh();
	}

	@Override
	public void onLoadMore() {
		more();
	}

	/**
	 * Keeps the cursor and mRequestSeq, so the reply is appended as the next page.
	 */
	public void more() {
		mRefresh = false;
		requestData();
	}

	/**
	 * Last position seen by onPageChangeListener; refresh resets it to 0.
	 */
	protected int mCurrentIndex;

	ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		public void onPageScrollStateChanged(int arg0) {

		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		// Prefetches the next page when the pager moves forward onto the second-to-last position.
		// With 10 pages, moving from 7 to 8 requests more; moving back from 9 to 8 does not.
		public void onPageSelected(int position) {

			int size = adapter.getCount();
			if (position == size - 2 && position > mCurrentIndex) {
				Trace.sysout("request pre data");
				mRefresh = false;
				requestData();
			}
			mCurrentIndex = position;
		}
	};

	/**
	 * Ignores every checked change.
	 */
	RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup arg0, int arg1) {

		}

	};

}
