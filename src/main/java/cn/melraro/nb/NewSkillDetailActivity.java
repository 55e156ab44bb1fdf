/*
 * Shows the people who have viewed one skill, in a paged pull-to-refresh list, and lets the
 * skill's owner open an editor for it. The skill comes in through the launching Intent, and its id
 * and owner name are sent to the server. Each response is parsed on the HTTP callback and then
 * handed to a Handler, which merges the visitors into mList and refreshes the adapter. The
 * sortTime of the last loaded item is the cursor for the next page, and refresh() clears that
 * cursor. An edit saved in AddSkillActivity is passed back to this activity's own caller.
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
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.ImgDataTools;
import cn.melraro.nb.data.NewQuestion;
import cn.melraro.nb.data.Skill;
import cn.melraro.nb.data.SkillVisitor;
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

public class NewSkillDetailActivity extends BaseActivity implements XListView.IXListViewListener, View.OnClickListener {
	/**
	 * Intent extra key under which callers must put a Skill object; any other type or a missing
	 * extra leaves mSkill null.
	 */
	public static String PARAM = "skill";
	private static final String TAG = "SkillDetailActivity";
	@InjectView(R.id.left_button)
	Button mLeft;
	@InjectView(R.id.title)
	TextView mTitle;
	@InjectView(R.id.right_button)
	Button mRight;
	
	@InjectView(R.id.listView1)
	XListView mListView;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;
	private EmotionProvider mEmojiResProvider;
	private ImageCallback mImageCallback;
	private thisAdapter mAdapter;
	private Api.skillVisitorGetList mApi;
	private Skill mSkill;
	/**
	 * Endpoint for the visitor list; mPageSize is both the page size sent to it and the threshold
	 * for deciding whether another page exists.
	 */
	private String mUrl = "/qinqin/skillVisitorGetList";
	private int mPageSize = 10;
	/**
	 * Paging cursor: empty means first page; onLoad sets it to the last item's sortTime, and
	 * refresh() resets it.
	 */
	private String mSortTime = "";
	/**
	 * Tells the Handler whether to replace mList (true, after refresh) or append to it (false,
	 * after loading more).
	 */
	private boolean mRefresh = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newskilldetail);
		mImageCallback = ImgDataTools.createImgCallBack(this);
		Intent i = getIntent();
		Serializable s = i.getSerializableExtra(NewSkillDetailActivity.PARAM);
		if (s != null) {
			if (s instanceof Skill) {
				mSkill = (Skill) s;
			} else {
				Toast.makeText(getApplicationContext(), "请确保参数是Skill对象", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getApplicationContext(), "传入参数为null，请传入Skill对象", Toast.LENGTH_SHORT).show();
		}
		mEmojiResProvider = EmotionProvider.getInstance(getApplicationContext());
		// UI setup runs before the first request, so the list listener and button state are ready
		// when the first page arrives; the first call has an empty cursor and fetches page one.
		uiLogic();
		getData(null, null);
	}
	
	/**
	 * Treats the skill as the current user's own when it has no owner or its owner equals mUser;
	 * this decides whether the edit button is shown.
	 */
	private boolean isMe() {
		return mSkill.getSkillUser() == null || mSkill.getSkillUser().equals(mUser);
	}
	
	@Override
	public void onClick(View v) {
		if (v == mLeft) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (v == mRight) {
			Intent i = new Intent();
			i.setClass(this, AddSkillActivity.class);
			i.putExtra(AddSkillActivity.PARAM, mSkill);
			startActivityForResult(i, 1201);
		}
	}
	
	private void uiLogic() {
		mTitle.setText("技能浏览者");
		mLeft.setOnClickListener(this);
		// Non-owners get no edit button; the listener is still attached but a GONE view receives
		// no clicks.
		if (isMe()) {
			mRight.setText("编辑");
		} else {
			mRight.setVisibility(View.GONE);
		}
		mRight.setOnClickListener(this);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
	}
	
	/**
	 * Sets append mode and reuses the current cursor, so the request returns the page after the
	 * last loaded item.
	 */
	public void more(int page) {
		mRefresh = false;
		getData(null, null);
	}
	
	public void refresh() {
		mRefresh = true;
		mSortTime = "";
		getData(null, null);
	}
	
	/**
	 * Builds the query from state rather than from the sortTime argument: sortTime is sent only
	 * when mSortTime is non-empty, and pageSize falls back to mPageSize (10) when the argument is
	 * empty, as on every call in this class.
	 */
	public void getData(String sortTime, String pageSize) {
		mProgress.setVisibility(View.VISIBLE);
		RequestParams p = new RequestParams();
		if (!TextUtils.isEmpty(mSortTime)) {
			p.put("sortTime", mSortTime);
		}
		p.put("userName", mSkill.getSkillUser().getUserName());
		if (!TextUtils.isEmpty(pageSize)) {
			p.put("pageSize", pageSize);
		} else {
			p.put("pageSize", String.valueOf(mPageSize));
		}
		if (mSkill != null) {
			p.put("skillId", String.valueOf(mSkill.getId()));
		} else {
			Toast.makeText(getApplicationContext(), "mSkill对象为空", Toast.LENGTH_SHORT).show();
		}
		RestClient.get(getApplicationContext(), mUrl, p, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				Trace.sysout(content);
				if (!TextUtils.isEmpty(content)) {
					// The parsed response is kept in mApi so the Handler can read it on the main
					// thread; result 1 means success, any other value shows the server message
					// instead.
					mApi = Api.get_3_7(content);
					if (mApi.result == 1) {
						mHandler.sendEmptyMessage(after_getData);
						List<SkillVisitor> list = mApi.skillVisitors;
					} else {
						Toast.makeText(getApplicationContext(), mApi.msg, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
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
	
	/**
	 * Cleared as soon as a page comes back with fewer than mPageSize items; onLoadMore then stops
	 * asking the server.
	 */
	private boolean mHasNextPage = true;
	protected static final int after_getData = 101;
	private List<SkillVisitor> mList = new ArrayList<SkillVisitor>();
	@Override
	public void onRefresh() {
		refresh();
	}
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			int what = msg.what;
			switch (what) {
			case after_getData:
				if (mApi != null) {
					// On refresh the old rows are dropped before the new first page is added;
					// otherwise the page is appended.
					if (mRefresh) {
						mList.clear();
					}
					mList.addAll(mApi.skillVisitors);
					// A short page ends paging: with mPageSize 10, a reply of 7 visitors gives 7
					// >= 10, false, so no further requests are made.
					mHasNextPage = mApi.skillVisitors.size() >= mPageSize;
					// The adapter is created lazily on the first successful page, so getLoc() is
					// read only once data exists.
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
	@Override
	public void onLoadMore() {
		if (mHasNextPage) {
			more(-1);
		} else {
			onLoad();
		}
	}
	private String mLastRefreshTime = "";
	/**
	 * Finishes a load: stops both list animations, stamps the refresh time in the form MM/dd/yy
	 * h:mmaa, and moves the cursor to the last item's sortTime for the next more() call.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa", System.currentTimeMillis()).toString();
		mListView.setRefreshTime(mLastRefreshTime);
		mProgress.setVisibility(View.GONE);
		if (mList.size() > 0) {
			mSortTime = String.valueOf(mList.get(mList.size() - 1).getSortTime());
		}
		// Changes the footer text when paging has ended; a later page that fills mPageSize sets
		// mHasNextPage back to true but does not reset this text.
		if (!mHasNextPage) {
			mListView.setLoadMoreText("没有更多了");
		}
	}
	/**
	 * Adapter over mList that shows each visitor's user card: avatar, sex and age, last login,
	 * distance, school, first question and skills.
	 */
	class thisAdapter extends BaseAdapter {
		private LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
		/**
		 * Location is read once when the adapter is built and used for every row's distance
		 * afterwards.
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
			View view = null;
			Object item = getItem(position);
			// A null element fails this check, and the method then returns null for that row.
			if (item instanceof SkillVisitor) {
				ViewHolder holder = null;
				// Reuses a recycled row only when its tag is a ViewHolder; in any other case a new
				// row is inflated and bound.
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
						convertView = mInflater.inflate(R.layout.nearby_item, null);
						init(convertView, holder);
						convertView.setTag(holder);
					}
				}
				if (holder != null) {
					SkillVisitor sv = (SkillVisitor) getItem(position);
					convertView.setTag(sv);
					if (sv != null) {
						handleItem(holder, sv);
					}
				}
				view = convertView;
			}
			return view;
		}
		private static final String header = "头";
		private void handleItem(final ViewHolder holder, SkillVisitor sv) {
			final User user = sv.getUser();
			// Panels are hidden first because rows are recycled; each one is shown again only when
			// this visitor has data for it.
			holder.mInfopanel.setVisibility(View.GONE);
			holder.mInfopanel_h1.setVisibility(View.GONE);
			if (user != null) {
				holder.mTitleView.setUser(user, NewSkillDetailActivity.this);
				String birthDay = user.getBirthDay();
				StringBuilder sb2 = new StringBuilder();
				// Sex code 0 gives the female symbol and background, 1 the male ones; any other
				// value adds no symbol and leaves the previous background.
				if (user.getSex() == 0) {
					sb2.append("♀");
					holder.mSex.setBackgroundResource(R.drawable.bg_dash_female);
				} else if (user.getSex() == 1) {
					sb2.append("♂");
					holder.mSex.setBackgroundResource(R.drawable.bg_dash_male);
				}
				// Age is appended only when a birthday string is present, e.g. code 1 and a
				// birthday give the male symbol, a space, then the age.
				if (!TextUtils.isEmpty(birthDay)) {
					sb2.append(" ").append(TimeUtils.getAge(TimeUtils.StringToDate(birthDay)));
				}
				holder.mSex.setText(sb2.toString());
				String headPic = user.getHeadPic();
				headPic = RestClient.getImgUrl(headPic, -1, -1, -1, -1, getApplicationContext());
				// The image loads asynchronously through the holder captured here, and a recycled
				// or missing bitmap is ignored.
				mImageCallback.loadImage(headPic, new ICallback() {
					@Override
					public void onProgressUpdate(Integer... values) {
					}
					
					@Override
					public void onPreExecute() {
					}
					
					@Override
					public void onPostExecute(Bitmap bitmap) {
						if (bitmap != null && !bitmap.isRecycled()) {
							holder.mAvatar.setImageBitmap(bitmap);
						}
					}
					
					@Override
					public void onCancelled() {
					}
				});
				holder.mTime.setText(TimeUtils.calTimeBefore(user.getLastLoginTime().getTime()));
				double distance = 0;
				// The current user is shown at 0 km; other users are measured from their stored
				// lat/lng to the location captured by the adapter.
				if (user.equals(mUser)) {
					distance = 0;
				} else {
					distance = LocationFragment.getDistance(user.getLat(), user.getLng(), mLocaction.getLatitude(), mLocaction.getLongitude());
				}
				holder.mDistance.setText(String.valueOf(distance) + "km");
				holder.mXuexiao.setText(user.getSchool() + "/" + user.getSpecialty());
				List<NewQuestion> ques = user.getQuestions();
				// Only the first question is shown; the image icon is visible only when that
				// question has a non-empty image value.
				if (ques != null && ques.size() > 0) {//问题
					NewQuestion nq = ques.get(0);
					String content = nq.getQuestion();
					holder.mInfopanel.setVisibility(View.VISIBLE);
					holder.mInfopanel_h1.setVisibility(View.VISIBLE);
					holder.mInfo.setText(content);
					holder.mInfo_header.setVisibility(View.VISIBLE);
					if (!TextUtils.isEmpty(nq.getQuestionImage()) && !TextUtils.isEmpty(nq.getQuestionImage())) {
						holder.mImg.setVisibility(View.VISIBLE);
					} else {
						holder.mImg.setVisibility(View.GONE);
					}
				} else {
					holder.mInfopanel.setVisibility(View.GONE);
					holder.mInfopanel_h1.setVisibility(View.GONE);
				}
				List<Skill> skills = user.getSkills();
				if (skills != null && skills.size() > 0) {//技能
					StringBuilder sb = new StringBuilder("");
					if (skills != null && skills.size() > 0) {
						// Each skill name gets a star prefix, e.g. skills A and B give "☆A☆B", so
						// the text is never empty when the list has entries.
						for (int i = 0; i < skills.size(); i++) {
							Skill s = skills.get(i);
							sb.append("☆");
							sb.append(s.getSkillName());
						}
					}
					String ss = sb.toString();
					if (!TextUtils.isEmpty(ss)) {
						holder.mSkill_infopanel.setVisibility(View.VISIBLE);
						holder.mSkillInfopanel_h1.setVisibility(View.VISIBLE);
						holder.mSkill.setText(ss);
					}
				} else {
					holder.mSkill_infopanel.setVisibility(View.GONE);
					holder.mSkillInfopanel_h1.setVisibility(View.GONE);
				}
				
				// Tapping the row opens the visitor's profile with the User under the extra key
				// written below.
				holder.mItem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent tent = new Intent();
						tent.putExtra("用户 ", user);
						tent.setClass(NewSkillDetailActivity.this, NewUserProfileActivity.class);
						startActivity(tent);
					}
				});
			} else {
				Toast.makeText(getApplicationContext(), "出错了+_+", Toast.LENGTH_SHORT).show();
			}
		}
		/**
		 * Looks up every row view once and stores it in the holder so binding does not search the
		 * layout again.
		 */
		private void init(View convertView, ViewHolder holder) {
			holder.mTitleView = (TitleView) convertView.findViewById(R.id.titleview);
			holder.mItem = (LinearLayout) convertView.findViewById(R.id._goto);
			holder.mInfo_header = (TextView) convertView.findViewById(R.id.info_header);
			holder.mInfo = (TextView) convertView.findViewById(R.id.info);
			holder.mSkill = (TextView) convertView.findViewById(R.id.skill);
			holder.mSex = ((TextView) convertView.findViewById(R.id.sex));
			holder.mXuexiao = (TextView) convertView.findViewById(R.id.xuexiao);
			holder.mTime = (TextView) convertView.findViewById(R.id.time);
			holder.mAvatar = (RoundImageView) convertView.findViewById(R.id.avatar);
			holder.mAvatar.setRoundBackground(R.drawable.bg_male_photo);
			holder.mAvatar.setOffset(6);
			holder.mDistance = ((TextView) convertView.findViewById(R.id.distance));
			holder.mImg = (ImageView) convertView.findViewById(R.id.imageView1);
			holder.mInfopanel = convertView.findViewById(R.id.infopanel);
			holder.mSkill_infopanel = convertView.findViewById(R.id.skillpanel);
			holder.mInfopanel_h1 = convertView.findViewById(R.id.infopanel_h1);
			holder.mSkillInfopanel_h1 = convertView.findViewById(R.id.skill_infopanel_h1);
		}
	}
	/**
	 * Cached child views of one nearby_item row, filled by init and reused while the row's tag
	 * stays this holder.
	 */
	static class ViewHolder {
		RoundImageView mAvatar;
		TextView mTime, mInfo, mXuexiao, mDistance, mInfo_header, mSex;
		ImageView mImg;
		LinearLayout mItem;
		public View mSkillInfopanel_h1;
		View mInfopanel_h1;
		View mInfopanel;
		public View mSkill_infopanel;
		public TitleView mTitleView;
		public TextView mSkill;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return is handled; any other result is only logged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1201:
				// A returned skill means the edit was saved, so the same Intent is passed on as
				// this activity's result and the screen closes.
				Serializable serializable = data.getSerializableExtra("skill");
				if (serializable != null) {
					setResult(RESULT_OK, data);
					finish();
				} else {
					Toast.makeText(getApplicationContext(), "从AddSill activty页面返回对象为空", Toast.LENGTH_SHORT).show();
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
	protected static final int dimess_input = 10;
	protected static final int _0x01 = 1000;
	/**
	 * Sends a skillVisitorAdd request with the skill id, the owner's user name and the visit type,
	 * with the reply going to the caller's handler; the progress bar is shown here and is not
	 * hidden by this method.
	 */
	private void ToBoy(final int visitType, AsyncHttpResponseHandler handler) {
		mProgress.setVisibility(View.VISIBLE);
		String url = "/qinqin/skillVisitorAdd";
		RequestParams p = new RequestParams();
		p.put("skillId", String.valueOf(mSkill.getId()));
		p.put("skillUserName", mSkill.getSkillUser().getUserName());
		p.put("visitType", String.valueOf(visitType));
		RestClient.get(this, url, p, handler);
	}
}
