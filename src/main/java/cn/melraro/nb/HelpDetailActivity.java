/*
 * Shows a paged, pull-to-refresh list of users tied to one question passed in through the intent,
 * fetched from the questionVisitorGetList endpoint. onCreate reads the question, wires the list
 * and requests the first page. The HTTP success callback stores the parsed response in mApi and
 * posts after_getData to mHandler. The handler merges the users into mList, decides mHasNextPage,
 * attaches the adapter and calls onLoad, which saves the response's sortTime as the cursor for the
 * next request. mApi, mRefresh, mSortTime and mHasNextPage are shared between these callbacks, and
 * thisAdapter renders each User in mList as a row.
 */
package cn.melraro.nb;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import cn.melraro.lib.view.XListView.IXListViewListener;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Btn;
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
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * 求学详情页面
 */
public class HelpDetailActivity extends BaseActivity implements
		IXListViewListener, OnClickListener {
	private static final String TAG = "HelpDetailActivity";

	/**
	 * Intent extra key under which callers pass the NewQuestion; initData reads it.
	 */
	public static String PARAM = "question";

	/**
	 * Holds the last parsed response. It is written in onSuccess before the message is posted,
	 * then read by mHandler and onLoad.
	 */
	private Api.questionVisitorGetList mApi;
	private String mUrl = "/qinqin/questionVisitorGetList";

	/**
	 * Used as the pageSize parameter when getData gets no explicit size, and as the full-page
	 * threshold for mHasNextPage.
	 */
	private int mPageSize = 10;

	/**
	 * Paging cursor. While it is empty, the sortTime parameter is left out and the server returns
	 * the first page. onLoad sets it from the last response, and refresh clears it.
	 */
	private String mSortTime = "";

	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;
	@InjectView(R.id.listView1)
	XListView mListView;

	@InjectView(R.id.left_button)
	View mLeft;

	@InjectView(R.id.right_button)
	View mRight;

	/**
	 * When true, mHandler clears mList before appending, so a refresh replaces the rows instead of
	 * adding to them.
	 */
	private boolean mRefresh = false;

	private String mLastRefreshTime = "";

	/**
	 * Recomputed from each response's user count. When false, onLoadMore skips the request.
	 */
	private boolean mHasNextPage = true;

	private ImageCallback mImageCallback;

	private NewQuestion mQuestion;

	/**
	 * Backing data for thisAdapter. It is only changed inside mHandler, which runs on the main
	 * looper.
	 */
	private List<User> mList = new ArrayList<User>();

	private thisAdapter mAdapter;

	protected static final int _0x01 = 1000;
	protected static final int dimess_input = 10;
	protected static final int after_getData = 101;

	private EmotionProvider mEmojiResProvider;

	/**
	 * Order matters: mImageCallback must exist before rows load avatars, and initData must run
	 * before getData so the question id goes into the first request.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_helpdetail);
		mImageCallback = ImgDataTools.createImgCallBack(this);
		initData();
		mEmojiResProvider = EmotionProvider.getInstance(getApplicationContext());
		uiLogic();
		getData(null, null);
	}

	/**
	 * Only the left title button is handled. It closes the page with RESULT_CANCELED.
	 */
	@Override
	public void onClick(View v) {
		if (v == mLeft) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * If the extra is missing or of another type, mQuestion stays null and only a toast is shown.
	 * getData then sends no questionId or questionUserName.
	 */
	private void initData() {
		Intent intent = getIntent();
		Serializable s = intent.getSerializableExtra(PARAM);
		if (s != null) {
			if (s instanceof NewQuestion) {
				mQuestion = (NewQuestion) s;
			} else {
				Toast.makeText(getApplicationContext(), "请确保参数是Skill对象",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getApplicationContext(), "传入参数为null，请传入Skill对象",
					Toast.LENGTH_SHORT).show();
		}
	}

	private void uiLogic() {
		mLeft.setOnClickListener(this);
		mRight.setVisibility(View.GONE);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);

		// Opens a profile only when the clicked row view's own tag is a User.
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2,
					long arg3) {
				if (view != null) {
					Object ob = view.getTag();
					if (ob != null & ob instanceof User) {
						Intent tent = new Intent();
						// The extra key includes a trailing space. handleItem's row click uses the
						// same key.
						tent.putExtra("用户 ", (User) ob);
						tent.setClass(HelpDetailActivity.this,
								NewUserProfileActivity.class);
						startActivity(tent);
					}
				}
			}

		});

	}

	/**
	 * The page argument is not read. The next page is selected by mSortTime, which onLoad set from
	 * the previous response.
	 */
	public void more(int page) {
		mRefresh = false;
		getData(null, null);
	}

	/**
	 * Clears the cursor and the end-of-list state, so the request fetches the first page and the
	 * handler replaces the list.
	 */
	public void refresh() {
		mRefresh = true;
		mSortTime = "";
		mHasNextPage = true;
		mListView.setLoadMoreText("查看更多");
		getData(null, null);
	}

	/**
	 * The cursor comes from the mSortTime field. A non-empty pageSize argument overrides
	 * mPageSize, so getData(null, null) sends pageSize=10.
	 */
	public void getData(String sortTime, String pageSize) {
		mProgress.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		if (!TextUtils.isEmpty(mSortTime)) {
			params.put("sortTime", mSortTime);
		}
		if (!TextUtils.isEmpty(pageSize)) {
			params.put("pageSize", pageSize);
		} else {
			params.put("pageSize", String.valueOf(mPageSize));
		}
		if (mQuestion != null) {
			params.put("questionId", String.valueOf(mQuestion.getId()));
			User u = mQuestion.getQuestionUser();
			if (u != null) {
				params.put("questionUserName", u.getUserName());
			}
		} else {
			Toast.makeText(getApplicationContext(), "mSkill对象为空",
					Toast.LENGTH_SHORT).show();
		}
		// Whether the request succeeds or fails, onFinish hides the progress bar and stops both
		// list indicators.
		RestClient.get(getApplicationContext(), mUrl, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						Trace.sysout(response);
						if (!TextUtils.isEmpty(response)) {
							// The list update is posted to mHandler rather than done here. It only
							// runs when result is 1; any other result shows the server's msg.
							mApi = Api.get_5_15(response);
							if (mApi.result == 1) {// 成功
								mHandler.sendEmptyMessage(after_getData);
								List<User> list = mApi.users;
							} else {// 失败
								Toast.makeText(getApplicationContext(),
										mApi.msg, Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(getApplicationContext(), "请求失败",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFinish() {
						mProgress.setVisibility(View.GONE);
						mListView.stopRefresh();
						mListView.stopLoadMore();
					}

				});
	}

	@Override
	public void onRefresh() {
		refresh();
	}

	@Override
	public void onLoadMore() {
		if (mHasNextPage) {
			more(-1);
		} else {
			onLoad();
		}
	}

	/**
	 * Applies a successful response on the main thread. It clears the list for a refresh, appends
	 * the new users and updates the paging state.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int i = msg.what;
			switch (i) {
			case after_getData:
				if (mApi != null) {
					if (mRefresh) {
						mList.clear();
					}
					if (mApi.users != null && mApi.users.size() > 0) {
						mList.addAll(mApi.users);
					}
					// With mPageSize 10, a response of 10 users keeps paging open. A response of 7
					// users, or a null list, ends it.
					mHasNextPage = mApi.users != null
							&& mApi.users.size() >= mPageSize;
					// The adapter is created lazily on the first successful response, so the list
					// has no adapter before data arrives.
					if (mAdapter == null) {
						mAdapter = new thisAdapter();
						mListView.setAdapter(mAdapter);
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

	/**
	 * Besides stopping the indicators, this moves the cursor to mApi.sortTime. If no response has
	 * been parsed yet, the cursor stays unchanged.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		// The pattern gives month/day/two-digit year followed by a 12-hour time with an AM/PM
		// marker.
		mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa",
				System.currentTimeMillis()).toString();
		mListView.setRefreshTime(mLastRefreshTime);
		mProgress.setVisibility(View.GONE);
		if (mApi != null) {
			mSortTime = String.valueOf(mApi.sortTime);
		}
		if (!mHasNextPage) {
			mListView.setLoadMoreText("没有更多了");
		}
	}

	/**
	 * Returns the shared header view for NewQuestion items and an inflated nearby_item row for
	 * each User.
	 */
	class thisAdapter extends BaseAdapter {
		/**
		 * The location is captured when the adapter is built. If it is null, handleItem calls
		 * getLoc again for each row until one is returned.
		 */
		private BDLocation mLocaction = getLoc();
		private LayoutInflater mInflater;
		private LinearLayout mHeader;
		private static final String header = "头";
		/**
		 * Dispatches on the Btn tag's id. Id 1 opens AddRequestActivity with the current question,
		 * 3 opens it without one, and 2 opens EditProfileActivity; other ids do nothing.
		 */
		private View.OnClickListener mOnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				if (v instanceof Button) {
					Object o = v.getTag();
					if (o != null && o instanceof Btn) {
						Btn b = (Btn) o;
						switch (b.getId()) {
						case 3:
							Intent tent3 = new Intent();
							tent3.setClass(HelpDetailActivity.this,
									AddRequestActivity.class);
							startActivity(tent3);
							break;
						case 1:
							Intent tent0 = new Intent();
							tent0.putExtra(AddRequestActivity.PARAM, mQuestion);
							tent0.setClass(HelpDetailActivity.this,
									AddRequestActivity.class);
							startActivity(tent0);
							break;
						case 2:
							Intent tent = new Intent();
							tent.setClass(HelpDetailActivity.this,
									EditProfileActivity.class);
							startActivity(tent);
							break;
						default:
							break;
						}
					}
				}
			}
		};

		/**
		 * help_header is inflated once, and that single view instance is returned for every
		 * NewQuestion position.
		 */
		public thisAdapter() {
			mInflater = LayoutInflater.from(getApplicationContext());
			mHeader = (LinearLayout) mInflater.inflate(R.layout.help_header,
					null);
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
			// Every item reports id 0.
			return 0;
		}

		/**
		 * A recycled view is reused only when its tag is a ViewHolder. Any other view is discarded
		 * and a fresh row is inflated and tagged.
		 */
		public View getView(int position, View convert, ViewGroup parent) {
			View ret = null;
			Object o = getItem(position);
			if (o instanceof NewQuestion) {
				ret = mHeader;
			} else if (o instanceof User) {
				ViewHolder vh = null;
				if (convert == null) {
					vh = new ViewHolder();
					convert = mInflater.inflate(R.layout.nearby_item, null);
					init(convert, vh);
					convert.setTag(vh);
				} else {
					Object ob = convert.getTag();
					if (ob instanceof ViewHolder) {
						vh = (ViewHolder) ob;
					} else {
						vh = new ViewHolder();
						convert = mInflater
								.inflate(R.layout.nearby_item, null);
						init(convert, vh);
						convert.setTag(vh);
					}
				}
				if (vh != null) {
					final User user = (User) o;
					handleItem(vh, user);
				}
				ret = convert;
			}
			return ret;
		}

		/**
		 * The info panels are hidden first so a recycled row does not keep the previous user's
		 * question.
		 */
		private void handleItem(final ViewHolder vh, final User user) {
			vh.mInfopanel.setVisibility(View.GONE);
			vh.mInfopanel_h1.setVisibility(View.GONE);
			if (user != null) {
				vh.mTitleView.setUser(user, HelpDetailActivity.this);
				String birthDay = user.getBirthDay();
				StringBuilder sb2 = new StringBuilder();
				// Sex 0 and 1 choose a symbol and background. If a birthday is present, a space
				// and the computed age follow, giving text like "♂ " plus the age.
				if (user.getSex() == 0) {// 女生
					sb2.append("♀");
					vh.mSex.setBackgroundResource(R.drawable.bg_dash_female);
				} else if (user.getSex() == 1) {// 男生
					sb2.append("♂");
					vh.mSex.setBackgroundResource(R.drawable.bg_dash_male);
				}
				if (!TextUtils.isEmpty(birthDay)) {
					sb2.append(" ").append(
							TimeUtils.getAge(TimeUtils.StringToDate(birthDay)));
				}
				vh.mSex.setText(sb2.toString());
				String headPic = user.getHeadPic();
				headPic = RestClient.getImgUrl(headPic, -1, -1, -1, -1,
						getApplicationContext());
				final String avatarUrl = headPic;
				vh.mAvatar.setImageDrawable(null);
				// The URL is stored as the avatar's tag. onPostExecute sets the bitmap only if the
				// tag still matches, so a late load cannot overwrite a row recycled for another
				// user.
				vh.mAvatar.setTag(avatarUrl);
				mImageCallback.loadImage(headPic, new ICallback() {

					@Override
					public void onProgressUpdate(Integer... progress) {
					}

					@Override
					public void onPreExecute() {
					}

					@Override
					public void onPostExecute(Bitmap result) {
						if (result != null && !result.isRecycled()
								&& TextUtils.equals(avatarUrl,
										(String) vh.mAvatar.getTag())) {
							vh.mAvatar.setImageBitmap(result);
						}
					}

					@Override
					public void onCancelled() {
					}
				});
				// The visitor update time is dereferenced without a check, so it must be non-null
				// for every user.
				vh.mTime.setText(TimeUtils.calTimeBefore(user
						.getVisitorUpdateTime().getTime()));
				// Distance is 0 for the user equal to mUser. Otherwise it is computed from the
				// user's lat/lng and mLocaction, and stays 0 while no location is available.
				double distance = 0;
				if (user.equals(mUser)) {
					distance = 0;
				} else {
					if (mLocaction == null) {
						mLocaction = getLoc();
					}
					if (mLocaction != null) {
						distance = LocationFragment
								.getDistance(user.getLat(), user.getLng(),
										mLocaction.getLatitude(),
										mLocaction.getLongitude());
					}
				}
				// The raw double is printed followed by "km".
				vh.mDistance.setText(String.valueOf(distance) + "km");
				vh.mXuexiao.setText(user.getSchool() + "/"
						+ user.getSpecialty());
				// Only the first question is shown. The image view appears only when that question
				// has a non-empty image string.
				List<NewQuestion> ques = user.getQuestions();
				if (ques != null && ques.size() > 0) {
					NewQuestion nq = ques.get(0);
					String content = nq.getQuestion();
					vh.mInfopanel.setVisibility(View.VISIBLE);
					vh.mInfopanel_h1.setVisibility(View.VISIBLE);
					vh.mInfo.setText(content);
					vh.mInfo_header.setVisibility(View.VISIBLE);
					if (!TextUtils.isEmpty(nq.getQuestionImage())) {
						vh.mImg.setVisibility(View.VISIBLE);
					} else {
						vh.mImg.setVisibility(View.GONE);
					}
				} else {
					vh.mInfopanel.setVisibility(View.GONE);
					vh.mInfopanel_h1.setVisibility(View.GONE);
				}
				// Each skill name is prefixed with ☆, so two skills A and B display as "☆A☆B".
				List<Skill> skills = user.getSkills();
				if (skills != null && skills.size() > 0) {
					StringBuilder sb = new StringBuilder("");
					if (skills != null && skills.size() > 0) {
						for (int i = 0; i < skills.size(); i++) {
							Skill s = skills.get(i);
							sb.append("☆").append(s.getSkillName());
						}
					}
					String ss = sb.toString();
					if (!TextUtils.isEmpty(ss)) {
						vh.mSkill_infopanel.setVisibility(View.VISIBLE);
						vh.mSkillInfopanel_h1.setVisibility(View.VISIBLE);
						vh.mSkill.setText(ss);
					}
				} else {
					vh.mSkill_infopanel.setVisibility(View.GONE);
					vh.mSkillInfopanel_h1.setVisibility(View.GONE);
				}
				// The click listener is replaced on every bind, so it always opens the profile of
				// the user currently shown in this row.
				vh.mItem.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent tent = new Intent();
						tent.putExtra("用户 ", user);
						tent.setClass(HelpDetailActivity.this,
								NewUserProfileActivity.class);
						startActivity(tent);
					}
				});
			} else {
				Toast.makeText(HelpDetailActivity.this, "出错了+_+",
						Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Looks up each row view once, then sets the avatar's round background and an offset of 6.
		 */
		private void init(View convertView, ViewHolder vh) {
			vh.mTitleView = (TitleView) convertView
					.findViewById(R.id.titleview);
			vh.mItem = (LinearLayout) convertView.findViewById(R.id._goto);
			vh.mInfo_header = (TextView) convertView
					.findViewById(R.id.info_header);
			vh.mInfo = (TextView) convertView.findViewById(R.id.info);
			vh.mSkill = (TextView) convertView.findViewById(R.id.skill);
			vh.mSex = (TextView) convertView.findViewById(R.id.sex);
			vh.mXuexiao = (TextView) convertView.findViewById(R.id.xuexiao);
			vh.mTime = (TextView) convertView.findViewById(R.id.time);
			vh.mAvatar = (RoundImageView) convertView.findViewById(R.id.avatar);
			vh.mAvatar.setRoundBackground(R.drawable.bg_male_photo);
			vh.mAvatar.setOffset(6);
			vh.mDistance = (TextView) convertView.findViewById(R.id.distance);
			vh.mImg = (ImageView) convertView.findViewById(R.id.imageView1);
			vh.mInfopanel = (View) convertView.findViewById(R.id.infopanel);
			vh.mSkill_infopanel = (View) convertView
					.findViewById(R.id.skillpanel);
			vh.mInfopanel_h1 = (View) convertView
					.findViewById(R.id.infopanel_h1);
			vh.mSkillInfopanel_h1 = (View) convertView
					.findViewById(R.id.skill_infopanel_h1);
		}
	}

	/**
	 * Caches a row's child views so rebinding a recycled row needs no further findViewById calls.
	 */
	static class ViewHolder {
		TitleView mTitleView;
		LinearLayout mItem;
		TextView mInfo_header;
		TextView mInfo;
		ImageView mImg;
		TextView mSkill;
		TextView mTime;
		TextView mSex;
		TextView mXuexiao;
		TextView mDistance;
		RoundImageView mAvatar;

		public View mSkillInfopanel_h1;

		public View mSkill_infopanel;

		View mInfopanel_h1;

		View mInfopanel;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * With RESULT_OK and request code 10, a non-null "skill" extra is forwarded as this page's
	 * result and the page finishes. Every other outcome is logged or ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 10:// 从AddSill activty页面返回摧毁本页面
				Serializable skill = data.getSerializableExtra("skill");
				if (skill != null) {
					setResult(RESULT_OK, data);
					finish();
				} else {
					Toast.makeText(getApplicationContext(), "从AddSill activty页面返回对象为空",
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:

				break;
			}

		} else {
			Trace.sysout("requestCode = " + requestCode);
			Trace.sysout("resultCode = " + resultCode);
			Trace.sysout("data = " + data);
		}
	}

}
