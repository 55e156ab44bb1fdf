/*
 * Shows a fixed list of users handed over in the launching intent under PARAM, with no paging or
 * refresh. onCreate reads that list and binds the inner adapter. For each row the adapter inflates
 * one item layout, caches its child views in a ViewHolder stored as the view's tag, and fills them
 * from the User: a sex and age badge, the avatar, the first question and the skills. Tapping a row
 * opens that user's profile. mList and mInflater are set in onCreate before the adapter exists,
 * and the adapter reads both on every bind.
 */
package cn.melraro.nb;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.TimeUtils;
import cn.melraro.lib.view.XListView;
import cn.melraro.nb.data.NewQuestion;
import cn.melraro.nb.data.Skill;
import cn.melraro.nb.data.User;
import cn.melraro.nb.fragment.LocationFragment;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.view.TitleView;

import com.baidu.location.BDLocation;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_find_list)
public class FindListActivity extends BaseActivity implements
		View.OnClickListener {
	public static final String PARAM = "uses";

	public static final int FIND_ACCOUNT = 0;
	public static final int FIND_NICKNAME = 1;

	/**
	 * Starts as an empty list, so it stays empty if the intent extra fails to cast. If the extra
	 * is absent it becomes null, which getCount treats as zero rows.
	 */
	private List<User> mList = new ArrayList<User>();
	private LayoutInflater mInflater;

	@InjectView(R.id.listView1)
	XListView mListView;
	private thisAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = LayoutInflater.from(this);
		try {
			// The generic cast is unchecked. A non-List extra throws ClassCastException, which is
			// caught here and leaves the initial empty list in place.
			mList = (List<User>) getIntent().getSerializableExtra(PARAM);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mAdapter = new thisAdapter();
		// Both pull gestures are switched off because every row already arrives in the intent and
		// nothing here loads more.
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
	}

	class thisAdapter extends BaseAdapter {
		/**
		 * The location is read once, when the adapter is built in onCreate. It may be null, and
		 * handleItem retries getLoc in that case.
		 */
		private BDLocation mLocaction = getLoc();

		public thisAdapter() {
		}

		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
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
			View v = null;
			final Object object = getItem(position);
			// Rows are built only for User entries.
			if (object instanceof User) {
				ViewHolder holder = null;
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.who_looks_item,
							null);
					init(convertView, holder);
					convertView.setTag(holder);
				} else {
					// A recycled view whose tag is not a ViewHolder is thrown away and a fresh
					// item layout is inflated.
					Object t = convertView.getTag();
					if (t instanceof ViewHolder) {
						holder = (ViewHolder) t;
					} else {
						holder = new ViewHolder();
						convertView = mInflater.inflate(R.layout.who_looks_item,
								null);
						init(convertView, holder);
						convertView.setTag(holder);
					}
				}
				if (holder != null) {
					User user = (User) object;

					handleItem(holder, user);
				}
				v = convertView;
			}

			return v;
		}

		private void handleItem(ViewHolder holder, User item) {
			// Both question panels are hidden first, so a recycled row never keeps the previous
			// user's question before the check below runs.
			holder.mInfopanel.setVisibility(View.GONE);
			holder.mInfopanel_h1.setVisibility(View.GONE);
			if (item != null) {
				// 设置user信息

				String headpic;
				holder.mTitleView.setUser(item, FindListActivity.this);

				// 生日
				String birth = item.getBirthDay();

				// 设置性别
				StringBuilder sb = new StringBuilder();
				// Sex 0 gives the female symbol and background, and 1 gives the male ones. Any
				// other value adds no symbol and keeps the recycled row's background. With sex 1
				// and a birthday that yields age 23, the text is "♂ 23".
				if (item.getSex() == 0) {
					sb.append("♀");
					holder.mSex.setBackgroundResource(R.drawable.bg_dash_female);
				} else if (item.getSex() == 1) {
					sb.append("♂");
					holder.mSex.setBackgroundResource(R.drawable.bg_dash_male);
				}
				if (!TextUtils.isEmpty(birth))
					sb.append(" ").append(TimeUtils.getAge(TimeUtils.StringToDate(birth)));
				holder.mSex.setText(sb.toString());

				headpic = item.getHeadPic();

				headpic = RestClient.getImgUrl(headpic, -1, -1, -1, -1,
						getApplication());
				// The old bitmap is cleared before the asynchronous load starts, so a recycled row
				// does not show the previous user's avatar while the new one downloads.
				holder.mAvatar.setImageBitmap(null);// 先清除原有图像
				// mImageLoader and its options builder are inherited from BaseActivity.
				FindListActivity.this.mImageLoader.displayImage(headpic, holder.mAvatar,
						FindListActivity.this.mImageLoaderOptionsBuilder
								.build());

				// 距离
				double distance = 0;
				// The signed-in user's own row (mUser from BaseActivity) keeps distance 0.
				if (item.equals(mUser))
					;
				else if (null != mLocaction) {
					distance = LocationFragment.getDistance(item.getLat(),
							item.getLng(), mLocaction.getLatitude(),
							mLocaction.getLongitude());
				} else {
					// With no location yet, this row shows 0 and later rows use the refreshed
					// location if getLoc now returns one.
					mLocaction = getLoc();
				}
				holder.mDistance.setText(String.valueOf(distance) + "km");
				// The distance text is written but the view is hidden.
				holder.mDistance.setVisibility(View.GONE);
				// 学校
				holder.mXuexiao.setText(item.getSchool());

				// 问题
				List<NewQuestion> ques = item.getQuestions();
				String question;
				boolean hasImg = false;
				// Only the first question is shown. The image indicator appears when that question
				// has a non-empty image value.
				if (ques != null && ques.size() > 0) {
					NewQuestion q = ques.get(0);
					question = q.getQuestion();
					holder.mInfopanel.setVisibility(View.VISIBLE);
					holder.mInfopanel_h1.setVisibility(View.VISIBLE);
					holder.mInfo.setText(question);
					holder.mInfo_header.setVisibility(View.VISIBLE);
					if (!TextUtils.isEmpty(q.getQuestionImage())
							&& !TextUtils.isEmpty(q.getQuestionImage())) {
						hasImg = true;
					}
					if (hasImg) {
						holder.mImg.setVisibility(View.VISIBLE);

					} else {
						holder.mImg.setVisibility(View.GONE);
					}
				} else {
					holder.mInfopanel.setVisibility(View.GONE);
					holder.mInfopanel_h1.setVisibility(View.GONE);
				}
				// 技能
				List<Skill> sl = item.getSkills();
				String skillStr = null;
				StringBuilder sbb = new StringBuilder("");
				// Every skill name is prefixed with a star, so skills "A" and "B" give "☆A☆B". A
				// null or empty list leaves skillStr null, and both skill panels are hidden.
				if (sl != null && sl.size() > 0) {
					for (int i = 0; i < sl.size(); i++) {
						Skill s = sl.get(i);
						sbb.append("☆").append(
								s.getSkillName());
					}
					skillStr = sbb.toString();
				}
				if (!TextUtils.isEmpty(skillStr)) {
					holder.mSkill_infopanel.setVisibility(View.VISIBLE);
					holder.mSkillInfopanel_h1.setVisibility(View.VISIBLE);
					holder.mSkill.setText(skillStr);
				} else {
					holder.mSkill_infopanel.setVisibility(View.GONE);
					holder.mSkillInfopanel_h1.setVisibility(View.GONE);
				}
				// A new listener is set on every bind, so a recycled row opens the user it
				// currently shows.
				holder.mItem.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						Intent tent = new Intent();
						// The User is passed under this exact key, so NewUserProfileActivity must
						// read the same string.
						tent.putExtra("用户 " , item);

						tent.setClass(FindListActivity.this,
								NewUserProfileActivity.class);
						startActivity(tent);
					}
				});

			} else {
				// A null entry only shows a toast; the row keeps its hidden panels.
				Toast.makeText(FindListActivity.this, "出错了+_+", Toast.LENGTH_SHORT).show();
			}

		}

		/**
		 * Looks up every child view once per inflation, so later binds reuse the references stored
		 * in the holder.
		 */
		private void init(View v, ViewHolder holder) {
			holder.mTitleView = (TitleView) v.findViewById(R.id.titleview);
			holder.mItem = (LinearLayout) v.findViewById(R.id._goto);
			holder.mInfo_header = (TextView) v.findViewById(R.id.info_header);
			holder.mInfo = (TextView) v.findViewById(R.id.info);
			holder.mSkill = (TextView) v.findViewById(R.id.skill);
			holder.mSex = (TextView) v.findViewById(R.id.sex);
			holder.mXuexiao = (TextView) v.findViewById(R.id.xuexiao);
			holder.mTime = (TextView) v.findViewById(R.id.time);
			holder.mAvatar = (ImageView) v.findViewById(R.id.avatar);
			holder.mDistance = (TextView) v.findViewById(R.id.distance);
			holder.mImg = (ImageView) v.findViewById(R.id.imageView1);
			holder.mInfopanel = v.findViewById(R.id.infopanel);
			holder.mSkill_infopanel = v.findViewById(R.id.skillpanel);
			holder.mInfopanel_h1 = v.findViewById(R.id.infopanel_h1);
			holder.mSkillInfopanel_h1 = v.findViewById(R.id.skill_infopanel_h1);
		}

	}

	/**
	 * Holds the child views of one inflated row, filled by init and read by handleItem.
	 */
	static class ViewHolder {
		ImageView mAvatar;
		TextView mSex;
		// 问题
		TextView mInfo_header;
		TextView mInfo;
		ImageView mImg;

		TextView mDistance;

		TextView mXuexiao;

		public TextView mSkill;
		LinearLayout mItem;

		TextView mTime;

		View mInfopanel;
		public View mSkill_infopanel;

		TitleView mTitleView;

		View mInfopanel_h1;

		public View mSkillInfopanel_h1;

	}
}
