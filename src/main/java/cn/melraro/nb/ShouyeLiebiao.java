/*
 * Shows a paged list of nearby users fetched from a server, with pull-to-refresh and load-more on
 * an XListView. When the view is created, the adapter is attached and the first page is fetched if
 * the list is still empty. getData sends page size, page number and the last known location. On
 * success it stores the parsed reply in mApi and posts after_getData to mHandler, which appends
 * the users (clearing first on refresh), notifies the adapter and stops the list indicators.
 * mPageNo, mHasNextPage and mRefresh are shared between the list callbacks, the request callback
 * and the handler.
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
import android.view.ViewGroup;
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

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class ShouyeLiebiao extends LocationFragment implements
		XListView.IXListViewListener, View.OnClickListener {
	@InjectView(R.id.listView1)
	XListView mListView;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;

	/**
	 * Formatted time of the last finished load, shown in the list's refresh header.
	 */
	private String mLastRefreshTime = "";
	/**
	 * Cleared when a page returns fewer users than mPageSize, and set again by refresh(); it gates
	 * onLoadMore.
	 */
	private boolean mHasNextPage = true;

	private ImageCallback mImageCallback;
	private EmotionProvider mEmojiResProvider;
	private LayoutInflater mInflater;
	protected static final int _0x01 = 1000;
	protected static final int after_getData = 101;// 获得离我最近人员
	/**
	 * True only for a pull-to-refresh request, so the handler replaces the list instead of
	 * appending. The first load in onViewCreated leaves it false, which is harmless because the
	 * list is empty then.
	 */
	private boolean mRefresh = false;
	private int mPageSize = 10;
	/**
	 * One-based page counter: raised before each load-more, reset to 1 on refresh, and lowered
	 * again when a load-more request fails.
	 */
	private int mPageNo = 1;
	private String mUrl = "/qinqin/commendNearUser";
	private List<User> mList = new ArrayList<User>();
	private User mUser;
	private thisAdapter mAdapter;
	/**
	 * Latest parsed reply, written by the request callback and read by mHandler.
	 */
	private Api.commendNearUser mApi;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_nearby, container, false);
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageCallback = ImgDataTools.createImgCallBack(getActivity());
		mEmojiResProvider = EmotionProvider.getInstance(getActivity());
		mInflater = LayoutInflater.from(getActivity());
		mUser = User.getCurrentUser(getActivity());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		uiLogic();
		// The fragment keeps mList when only its view is recreated, so data is fetched only when
		// nothing is cached.
		if (mList.size() <= 0) {
			getData(null, null);
		}
	}

	private void uiLogic() {
		mAdapter = new thisAdapter();
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Reads the last fix held by the application's shared LocationClient. The result can be null,
	 * for example before any fix exists, and callers must handle that.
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

	@Override
	public void onClick(View v) {

	}



	public void more(int pageNo) {
		mRefresh = false;
		getData(String.valueOf(pageNo), null);
	}

	/**
	 * The footer text may have been replaced by onLoad with the "no more" text, so it is restored
	 * here along with the paging state.
	 */
	public void refresh() {
		mRefresh = true;
		mPageNo = 1;
		mHasNextPage = true;
		mListView.setLoadMoreText("查看更多");// 刷新后要重置
		getData(null, null);
	}

	/**
	 * A null or empty argument falls back to the matching field. For example, getData(null, null)
	 * with mPageNo 1 sends pageSize=10 and pageNo=1.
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

		BDLocation loc = getLoc();
		if (loc != null) {
			params.put("lat", String.valueOf(loc.getLatitude()));
			params.put("lng", String.valueOf(loc.getLongitude()));
		} else {
			Toast.makeText(getActivity(), "无法获取您的位置，请检查位置设置", Toast.LENGTH_SHORT)
					.show();
		}

		RestClient.get(getActivity(), mUrl, params,
				new AsyncHttpResponseHandler() {
					// A new handler object is made for each request, so this flag always starts
					// false per request.
					private boolean mLoaded = false;

					@Override
					public void onSuccess(String content) {
						Trace.sysout(content);
						if (!TextUtils.isEmpty(content)) {
							mApi = Api.get_8_3(content);
							if (mApi.result == 1) {
								mLoaded = true;
								mHandler.sendEmptyMessage(after_getData);
								List<User> list = mApi.users;
								// Example: with mPageSize 10, a reply of 7 users, an empty list or
								// no list marks the last page. The flag is set after the message
								// is posted, and it is read when onLoad runs from the handler.
								if (list == null
										|| (list != null && list.size() == 0)
										|| (list != null && list.size() < mPageSize)) {
									mHasNextPage = false;
								}
							} else {
								Toast.makeText(getActivity(),
										mApi.msg, Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(getActivity(), "请求失败",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFinish() {
						mProgress.setVisibility(View.GONE);
						// On any failure the spinner is still cleared through onLoad. For a failed
						// load-more, the page number is lowered so the next attempt asks for the
						// same page. For example, page 3 fails, mPageNo goes back to 2, and the
						// next load-more raises it to 3 again.
						if (!mLoaded) {
							if (!mRefresh && mPageNo > 1) {
								mPageNo--;
							}
							onLoad();
						}
					}
				});
	}

	/**
	 * Applies a successful reply on this handler's looper. Refresh clears the old rows before the
	 * new ones are appended.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case after_getData:
				if (mApi != null) {
					if (mRefresh) {
						mList.clear();
					}
					List<User> list = mApi.users;
					if (list != null) {
						mList.addAll(list);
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

	@Override
	public void onRefresh() {
		refresh();
	}

	@Override
	public void onLoadMore() {
		// When no page is left, only the footer state is closed, and no request is sent.
		if (mHasNextPage) {
			mPageNo++;
			more(mPageNo);
		} else {
			onLoad();
		}
	}

	/**
	 * Ends both the refresh and load-more animations whichever one is active, stamps the time, and
	 * swaps the footer text once the last page has been reached.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa",
				System.currentTimeMillis()).toString();
		mListView.setRefreshTime(mLastRefreshTime);
		mProgress.setVisibility(View.GONE);
		if (!mHasNextPage) {
			mListView.setLoadMoreText("没有更多了");
		}
	}// end onLoad

	/**
	 * Caches the row's child views, found once in init, so recycled rows skip the lookups.
	 */
	static class ViewHolder {
		public View mSkillInfopanel_h1;
		public View mSkill_infopanel;
		public TextView mSkill;
		LinearLayout mItem;
		TextView mName;
		TextView mInfo;
		TextView mInfo_header;
		TextView mDistance;
		RoundImageView mAvatar;
		TextView mXuexiao;
		TextView mTime;
		TextView mSex;
		ImageView mImg;
		View mInfopanel;
		View mInfopanel_h1;
	}

	class thisAdapter extends BaseAdapter {
		private View mHeader;
		String url = "/qinqin/answerGradeUpdate";
		
		/**
		 * Captured once when the adapter is built. If it is null, distances show 0 and the lookup
		 * is retried as rows are drawn.
		 */
		private BDLocation mLocaction = getLoc();

		public thisAdapter() {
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View view = null;
			Object object = getItem(position);
			if (object instanceof User) {
				// A recycled view is reused only if its tag is a ViewHolder. Otherwise a fresh row
				// is inflated and tagged.
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.nearby_item, null);
					init(convertView, holder);
					convertView.setTag(holder);
				} else {
					Object tag = convertView.getTag();
					if (tag instanceof ViewHolder) {
						holder = (ViewHolder) tag;
					} else {
						holder = new ViewHolder();
						convertView = mInflater.inflate(R.layout.nearby_item,
								null);
						init(convertView, holder);
						convertView.setTag(holder);
					}
				}
				view = convertView;
			}
			// holder stays null, and the returned view stays null, for items that are not User.
			if (holder != null) {
				User user = (User) object;
				handleItem(holder, user);
			}
			return view;
		}

		private void handleItem(final ViewHolder holder, final User user) {
			// Rows are recycled, so the question panel is hidden first and shown again only when
			// the user has a question.
			holder.mInfopanel.setVisibility(View.GONE);
			holder.mInfopanel_h1.setVisibility(View.GONE);

			if (user != null) {
				String birthDay = user.getBirthDay();
				StringBuilder tempBuilder = new StringBuilder();
				// Sex 0 gives the female symbol and background, and 1 gives the male ones. Other
				// values add no symbol. Example: sex 1 with a birthday that gives age 22 yields "♂
				// 22".
				if (user.getSex() == 0) {
					tempBuilder.append("♀");
					holder.mSex.setBackgroundResource(R.drawable.bg_dash_female);
				} else if (user.getSex() == 1) {
					tempBuilder.append("♂");
					holder.mSex.setBackgroundResource(R.drawable.bg_dash_male);
				}
				if (!TextUtils.isEmpty(birthDay)) {
					tempBuilder.append(" ").append(
							TimeUtils.getAge(TimeUtils.StringToDate(birthDay)));
				}

				holder.mSex.setText(tempBuilder.toString());
				String headPic = user.getHeadPic();
				headPic = RestClient.getImgUrl(headPic, -1, -1, -1, -1,
						getActivity().getApplicationContext());
				final String avatarUrl = headPic;
				// The tag marks which URL this row is waiting for. Clearing the drawable stops the
				// previous user's avatar from showing while the new one loads.
				holder.mAvatar.setTag(avatarUrl);
				holder.mAvatar.setImageDrawable(null);
				mImageCallback.loadImage(headPic, new ICallback() {
					@Override
					public void onProgressUpdate(Integer... values) {
					}

					@Override
					public void onPreExecute() {
					}

					@Override
					public void onPostExecute(Bitmap result) {
						// The reference comparison with the same avatarUrl object drops a bitmap
						// that arrives after the row has been reused for another user.
						if (result != null && !result.isRecycled()
								&& holder.mAvatar.getTag() == avatarUrl) {
							holder.mAvatar.setImageBitmap(result);
						}
					}

					@Override
					public void onCancelled() {
					}
				});// end mImageCallback

				holder.mName.setText(user.getNickName());
				
				holder.mTime.setText(TimeUtils.calTimeBefore(user
						.getLastLoginTime().getTime()));
				
				double dis = 0;
				// The signed-in user is shown at distance 0. Example: a distance of 1.5 is shown
				// as "1.5km".
				if (user.equals(mUser)) {
					dis = 0;
				} else {
					if (mLocaction != null) {
						dis = getDistance(user.getLat(), user.getLng(),
								mLocaction.getLatitude(), mLocaction.getLongitude());
					} else {
						mLocaction = getLoc();
					}
				}
				holder.mDistance.setText(String.valueOf(dis) + "km");
				holder.mXuexiao
						.setText(user.getSchool() + "/" + user.getSpecialty());

				List<NewQuestion> ques = user.getQuestions();
				if (ques != null && ques.size() > 0) {
					// Only the first question is shown. The image view appears when that question
					// has an image value.
					NewQuestion nq = ques.get(0);
					String content = nq.getQuestion();
					holder.mInfopanel.setVisibility(View.VISIBLE);
					holder.mInfopanel_h1.setVisibility(View.VISIBLE);

					holder.mInfo.setText(content);
					holder.mInfo_header.setVisibility(View.VISIBLE);

					if (!TextUtils.isEmpty(nq.getQuestionImage())
							&& !TextUtils.isEmpty(nq.getQuestionImage())) {
						holder.mImg.setVisibility(View.VISIBLE);
					} else {
						holder.mImg.setVisibility(View.GONE);
					}
				} else {
					holder.mInfopanel.setVisibility(View.GONE);
					holder.mInfopanel_h1.setVisibility(View.GONE);
				}
				
				// Each skill name gets a star prefix. For example, "Guitar" and "Chess" become
				// "☆Guitar☆Chess". The skill panels are not reset at the top of handleItem, so the
				// else branch must hide them for users without skills.
				List<Skill> skills = user.getSkills();
				if (skills != null && skills.size() > 0) {
					StringBuilder skillBuilder = new StringBuilder("");
					if (skills != null && skills.size() > 0) {
						for (int i = 0; i < skills.size(); i++) {
							Skill skill = skills.get(i);
							skillBuilder
									.append("\u2606").append(skill.getSkillName());
						}
					}
					String skillText = skillBuilder.toString();
					if (!TextUtils.isEmpty(skillText)) {
						holder.mSkill_infopanel.setVisibility(View.VISIBLE);
						holder.mSkillInfopanel_h1.setVisibility(View.VISIBLE);
						holder.mSkill.setText(skillText);
					}
				} else {
					holder.mSkill_infopanel.setVisibility(View.GONE);
					holder.mSkillInfopanel_h1.setVisibility(View.GONE);
				}

				holder.mItem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent tent = new Intent();
						// The profile screen must read the user with this exact key, including its
						// trailing space.
						tent.putExtra("用户 ", user);
						tent.setClass(getActivity(),NewUserProfileActivity.class);
						startActivity(tent);
					}
				});
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						"出错了+_+", Toast.LENGTH_SHORT).show();
			}
		}

		private void init(View convertView, ViewHolder holder) {
			holder.mItem = (LinearLayout) convertView.findViewById(R.id._goto);
			holder.mName = (TextView) convertView.findViewById(R.id.name);
			holder.mInfo_header = (TextView) convertView
					.findViewById(R.id.info_header);
			holder.mInfo = (TextView) convertView.findViewById(R.id.info);
			holder.mSkill = (TextView) convertView.findViewById(R.id.skill);
			holder.mSex = (TextView) convertView.findViewById(R.id.sex);
			holder.mXuexiao = (TextView) convertView.findViewById(R.id.xuexiao);
			holder.mTime = (TextView) convertView.findViewById(R.id.time);
			holder.mAvatar = (RoundImageView) convertView
					.findViewById(R.id.avatar);
			// Every avatar gets the same round background and an offset of 6, set once when the
			// row is created.
			holder.mAvatar.setRoundBackground(R.drawable.bg_male_photo);
			holder.mAvatar.setOffset(6);
			holder.mDistance = (TextView) convertView
					.findViewById(R.id.distance);
			holder.mImg = (ImageView) convertView.findViewById(R.id.imageView1);
			holder.mInfopanel = convertView.findViewById(R.id.infopanel);
			holder.mSkill_infopanel = convertView.findViewById(R.id.skillpanel);
			holder.mInfopanel_h1 = convertView.findViewById(R.id.infopanel_h1);
			holder.mSkillInfopanel_h1 = convertView
					.findViewById(R.id.skill_infopanel_h1);
		}
	}
	
}
