/*
 * Shows one remote user's topic page built from a Skill and a User passed as Serializable intent
 * extras, and lets the viewer open chat, the question thread, the profile or a full-size image, or
 * skip the entry. onCreate reads both extras, wires every clickable view to the single onClick,
 * and calls showView and sends a visit record with visitType 0 only when both extras are present.
 * showView branches on the user's sex code: 1 fills the panel from mSkill, 0 from the user's first
 * NewQuestion. The skip button sends another visit record through ToBoy or ToGirl with
 * noSeeHandler, which closes the screen when that request succeeds.
 */
package cn.melraro.nb;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.TimeUtils;
import cn.melraro.nb.data.NewQuestion;
import cn.melraro.nb.data.Skill;
import cn.melraro.nb.data.User;
import cn.melraro.nb.fragment.LocationFragment;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.view.RoundImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;

import roboguice.inject.InjectView;

//远方话题主页，没人时显示"空空如也"页面

public class GuestSkillDetailActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Intent extra keys: callers put the Skill under SKILL and the User under USER.
	 */
	public final static String SKILL = "技能";
	public final static String USER = "用户";
	private User mCurrentUser;
	private Skill mSkill;// 远方话题对象

	@InjectView(R.id.header)
	View mHeader;
	@InjectView(R.id.left_button)
	Button mLeft;
	@InjectView(R.id.right_button)
	Button mRight;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;

	@InjectView(R.id.home_root)
	LinearLayout mHomeRoot;

	@InjectView(R.id.home_no_people)
	LinearLayout mNoPeople;
	@InjectView(R.id.home_head_image)
	RoundImageView mHeadView;
	@InjectView(R.id.home_nickname)
	TextView mNameView;
	@InjectView(R.id.home_info)
	TextView mResumeView;

	@InjectView(R.id.home_school_info)
	TextView mSchoolView;
	@InjectView(R.id.home_age)
	TextView mAgeView;
	@InjectView(R.id.home_time)
	TextView mTimeView;

	@InjectView(R.id.home_content_panel)
	LinearLayout mContentPanel;
	@InjectView(R.id.home_title)
	TextView mTitleView;
	@InjectView(R.id.home_title_panel)
	LinearLayout mTitlePanel;

	@InjectView(R.id.home_content)
	TextView mContentView;
	@InjectView(R.id.home_image)
	ImageView mImageView;
	@InjectView(R.id.home_image_panel)
	FrameLayout mImagePanel;

	@InjectView(R.id.home_info_panel)
	LinearLayout mInfoPanel;

	@InjectView(R.id.home_nearby)
	Button mNearbyView;

	@InjectView(R.id.home_ask)
	RelativeLayout mOkView;
	@InjectView(R.id.home_ask_view)
	TextView mOkTextView;

	@InjectView(R.id.home_next)
	RelativeLayout mNextView;
	@InjectView(R.id.home_next_view)
	TextView mNextTextView;

	@InjectView(R.id.home_loading)
	LinearLayout mLoadingView;
	@InjectView(R.id.imageView100)
	View mShade;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guest_skill_detail);

		Intent intent = getIntent();

		// A missing or wrong-type extra only shows a toast; the field stays null and the screen
		// stays open, so later code has to cope with a null mSkill or mCurrentUser.
		Serializable s = intent.getSerializableExtra(SKILL);
		if (s != null) {
			if (s instanceof Skill) {
				mSkill = (Skill) s;
			} else {
				Toast.makeText(getApplicationContext(), "请确保参数是Skill对象", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getApplicationContext(), "传入参数为null，请传入Skill对象", Toast.LENGTH_SHORT).show();
		}

		s = intent.getSerializableExtra(USER);
		if (s != null) {
			if (s instanceof User) {
				mCurrentUser = (User) s;
			} else {
				Toast.makeText(getApplicationContext(), "请确保参数是User对象", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getApplicationContext(), "传入用户参数为null，请传入User对象", Toast.LENGTH_SHORT).show();
		}

		// 对左右按钮的初始化设定
		mRight.setOnClickListener(this);
		// The right header button is hidden and its click branch does nothing.
		mRight.setVisibility(View.GONE);
		mLeft.setOnClickListener(this);
		// 对各个子视图的点击事件设定监听接口
		mOkView.setOnClickListener(this);
		mNextView.setOnClickListener(this);
		mNearbyView.setOnClickListener(this);
		mContentPanel.setOnClickListener(this);
		mInfoPanel.setOnClickListener(this);
		mImageView.setOnClickListener(this);

		// 对主页上的头像进行圆角处理和颜色框设定
		mHeadView.setRoundBackground(R.drawable.bg_female_photo);
		mHeadView.setOffset(4);

		// Rendering needs both extras; if either is missing, the layout stays as inflated and no
		// visit is recorded.
		if (mCurrentUser != null && mSkill != null) {
			showView(); // 展示界面

			// 浏览远方话题或者问题，进行统计
			String url = "/qinqin/skillVisitorAdd";
			RequestParams params = new RequestParams();
			// The skill id is taken from the user's first skill rather than from mSkill, so
			// getSkills() must be non-empty here; visitType 0 is the same value the skip button
			// sends.
			params.put("skillId", String.valueOf(((Skill) mCurrentUser.getSkills().get(0)).getId()));
			params.put("skillUserName", mCurrentUser.getUserName());
			params.put("visitType", String.valueOf(0));
			// The response is not used; onSuccess only calls through to the default handler.
			RestClient.get(GuestSkillDetailActivity.this, url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, String content) {
					super.onSuccess(statusCode, content);
				}
			});
		}
	}

	/**
	 * With a null user, the empty layout replaces the home root. Otherwise the panel is styled by
	 * sex code, and then header, info and content are filled. All filling after the button styling
	 * runs in one try block, so an exception, such as an empty question list or a null last-login
	 * time, stops the remaining steps after printing the stack trace.
	 */
	private void showView() {
		if (mCurrentUser == null) { // 此时显示的是“空空如也”界面
			mHomeRoot.setVisibility(View.GONE);
			mNoPeople.setVisibility(View.VISIBLE);

		} else { // 显示每个用户的详细主页
			mNoPeople.setVisibility(View.GONE);
			mHomeRoot.setVisibility(View.VISIBLE);

			// Sex code 1 gets the skill styling: a visible title, the consult label with ic_ask
			// drawn at 76x62 px, and a padding_9 top margin on the info panel. Any other code gets
			// the question styling: ic_help at 62x62 and a padding_8 margin.
			if (mCurrentUser.getSex() == 1) {
				mContentPanel.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_home_skill));// 设置相应的背景资源
				mShade.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_shade_pic1));// 设置相应的背景资源
				mTitlePanel.setVisibility(View.VISIBLE);
				// 设置”处理“按钮
				mOkTextView.setText("咨询");
				Drawable drawable = getResources().getDrawable(R.drawable.ic_ask);
				// setCompoundDrawables draws the drawable at its current bounds, so the bounds
				// must be set first or the icon would have zero size.
				drawable.setBounds(0, 0, 76, 62);
				mOkTextView.setCompoundDrawables(drawable, null, null, null);
				mOkTextView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.dimen_2dp));

				LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams) mInfoPanel
						.getLayoutParams();
				// getLayoutParams is null only for a view without a parent; the cast relies on
				// mInfoPanel sitting inside a LinearLayout.
				if (layoutParams != null) {
					layoutParams.topMargin = getResources().getDimensionPixelOffset(R.dimen.padding_9);
					mInfoPanel.setLayoutParams(layoutParams);
				}
			} else {
				mContentPanel.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_home_question));// 设置相应的背景资源
				mShade.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_shade_pic2));// 设置相应的背景资源
				mTitlePanel.setVisibility(View.GONE);

				mOkTextView.setText("帮助");
				Drawable drawable = getResources().getDrawable(R.drawable.ic_help);
				drawable.setBounds(0, 0, 62, 62);
				mOkTextView.setCompoundDrawables(drawable, null, null, null);
				mOkTextView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.padding_8));

				LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams) mInfoPanel
						.getLayoutParams();
				if (layoutParams != null) {
					layoutParams.topMargin = getResources().getDimensionPixelOffset(R.dimen.padding_8);
					mInfoPanel.setLayoutParams(layoutParams);
				}
			}
			try {
				// 设置”忽略“图标
				Drawable drawable_next = getResources().getDrawable(R.drawable.ic_ignore);
				drawable_next.setBounds(0, 0, 60, 62);
				mNextTextView.setCompoundDrawables(drawable_next, null, null, null);
				mNextTextView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.padding_8));

				// 主页头像
				String avatar = mCurrentUser.getHeadPic();
				// A null or empty avatar leaves the round view as inflated. Otherwise
				// RestClient.getImgUrl builds the URL, and the image is cached in memory and on
				// disk, with bg_loading shown while it loads.
				if (avatar != null && !avatar.equals("")) {
					avatar = RestClient.getImgUrl(avatar, -1, -1, -1, -1, this);
					DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
							.cacheOnDisk(true).showImageOnLoading(R.drawable.bg_loading).build();
					mImageLoader.displayImage(avatar, mHeadView, options);
				}

				// 主页昵称
				mNameView.setText(mCurrentUser.getNickName());

				// 主页其他信息
				String resume = mCurrentUser.getResume();
				// An empty resume leaves the layout's default text in place.
				if (resume != null && !resume.equals(""))
					mResumeView.setText(mCurrentUser.getResume());

				// 主页学校及学业信息
				String school = mCurrentUser.getSchool();
				// With a school, the line reads the school, two spaces, then the specialty;
				// without one, it falls back to the post field.
				if (school != null && !school.equals("")) {
					mSchoolView.setText(mCurrentUser.getSchool() + "  " + mCurrentUser.getSpecialty());
				} else {
					mSchoolView.setText(mCurrentUser.getPost());
				}

				// 年龄，性别信息
				String birth = mCurrentUser.getBirthDay();
				// For example, sex code 1 with a birth date giving age 25 produces "♂ 25". A sex
				// code other than 0 or 1 gets no symbol and no dashed background, and an empty
				// birth date leaves only the symbol.
				StringBuilder sb = new StringBuilder();
				if (mCurrentUser.getSex() == 0) {
					sb.append("♀");
					mAgeView.setBackgroundResource(R.drawable.bg_dash_female);
				} else if (mCurrentUser.getSex() == 1) {
					sb.append("♂");
					mAgeView.setBackgroundResource(R.drawable.bg_dash_male);
				}
				if (!TextUtils.isEmpty(birth)) {
					sb.append(" ").append(TimeUtils.getAge(TimeUtils.StringToDate(birth)));
				}
				mAgeView.setText(sb.toString());

				// 主页时间信息
				double distance = LocationFragment.getDistance(mLat, mLng, mCurrentUser.getLat(), mCurrentUser.getLng());
				String da = TimeUtils.calTimeBefore(mCurrentUser.getLastLoginTime().getTime());
				mTimeView.setText(da + "/" + distance + "km");

				// Sex code 1 shows the skill image at host plus image name, or hides the image
				// panel when the skill has no image, then sets the skill name and description.
				if (mCurrentUser.getSex() == 1) { // 是男生，加载的是话题
					Skill skill = mSkill;
					String skillImage = skill.getSkillImage();
					if (skillImage != null && !skillImage.equals("")) {
						String imgUrl = skill.getSkillImageHost() + skill.getSkillImage();
						DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
								.cacheOnDisk(true).showImageOnLoading(R.drawable.bg_loading).build();
						mImageLoader.displayImage(imgUrl, mImageView, options);
					} else {
						mImagePanel.setVisibility(View.GONE);
					}
					mTitleView.setText(skill.getSkillName());
					mContentView.setText(skill.getSkillDesc());

				} else if (mCurrentUser.getSex() == 0) { // 是女生，加载的是问题
					// Sex code 0 reads only the first question, so getQuestions() must be
					// non-empty or the try block stops here. No title is set because the title
					// panel was hidden above.
					NewQuestion nq = (NewQuestion) mCurrentUser.getQuestions().get(0);
					String qImage = nq.questionImage;
					if (qImage != null && !qImage.equals("")) {
						String listPic = nq.questionImage + nq.questionImageHost;
						DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
								.cacheOnDisk(true).showImageOnLoading(R.drawable.bg_loading).build();
						mImageLoader.displayImage(listPic, mImageView, options);
					} else {
						mImagePanel.setVisibility(View.GONE);
					}

					mContentView.setText(nq.getQuestion());
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * One dispatcher serves every registered view; the image, ok, skip and content branches read
	 * mCurrentUser, so they rely on onCreate having received a User.
	 */
	@Override
	public void onClick(View v) {
		if (v == mImageView) {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), ImageViewActivity.class);
			// key stays empty when there is no image, and then nothing opens; otherwise the image
			// viewer receives it under the imgkey extra.
			String key = "";
			if (mCurrentUser.getSex() == 1) { // 是男生，加载的是话题
				Skill skill = mSkill;
				String skillImage = skill.getSkillImage();
				if (skillImage != null && !skillImage.equals(""))
					key = skill.getSkillImage();
			} else if (mCurrentUser.getSex() == 0) { // 是女生，加载的是问题
				NewQuestion nq = (NewQuestion) mCurrentUser.getQuestions().get(0);
				String qImage = nq.questionImage;
				if (qImage != null && !qImage.equals(""))
					key = nq.questionImageHost;
			}
			if (!TextUtils.isEmpty(key)) {
				intent.putExtra("imgkey", key);
				startActivity(intent);
			}
		} else if (v == mRight) {

		} else if (v == mLeft) {
			finish();
		} else if (v == mOkView) {
			// Sex code 1 opens chat with the user; any other code opens the first question's
			// thread, after attaching the user to the question object that is passed along.
			if (mCurrentUser.getSex() == 1) {
				Intent intent = new Intent();
				intent.setClass(this, ChatUiActivity.class);
				intent.putExtra("用户参数", mCurrentUser);
				startActivity(intent);
			} else {
				Intent intent = new Intent();
				intent.setClass(this, NewTalkerGroupActivity2.class);
				NewQuestion q = (NewQuestion) mCurrentUser.getQuestions().get(0);
				q.setQuestionUser(mCurrentUser);
				intent.putExtra("参数", q);
				startActivity(intent);
			}

		} else if (v == mNextView) {
			// Skip records a visit with visitType 0 and closes the screen only if the request
			// succeeds; noSeeHandler hides the progress bar in onFinish either way.
			if (mCurrentUser.getSex() == 1) {
				ToBoy(0, noSeeHandler);
			} else {
				ToGirl(0, noSeeHandler);
			}
		} else if (v.equals(mNearbyView)) {
			Intent intent = new Intent();
			intent.setClass(this, MainTabActivity.class);
			// Opens MainTabActivity on tab index 1.
			intent.putExtra("tab", 1);
			startActivity(intent);
		} else if (v.equals(mContentPanel)) {
			// Only a question panel opens a detail screen; for sex code 1 the click does nothing.
			if (mCurrentUser.getSex() != 1) {// 是女生的问题，则进入问题详情
				Intent intent = new Intent();
				intent.setClass(this, NewTalkerGroupActivity2.class);
				NewQuestion q = (NewQuestion) mCurrentUser.getQuestions().get(0);
				q.setQuestionUser(mCurrentUser);
				intent.putExtra("参数", q);
				startActivity(intent);
			}
		} else if (v.equals(mInfoPanel)) {
			Intent intent = new Intent();
			intent.putExtra("用户 ", mCurrentUser);
			intent.setClass(this, NewUserProfileActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Shows the progress bar, then records a visit for the user's first question; the caller's
	 * handler must hide the bar again, as noSeeHandler does in onFinish.
	 */
	private void ToGirl(int visitType, AsyncHttpResponseHandler handler) {
		mProgress.setVisibility(View.VISIBLE);
		String url = "/qinqin/questionVisitorAdd";
		RequestParams params = new RequestParams();
		params.put("questionId", String.valueOf(((NewQuestion) mCurrentUser.getQuestions().get(0)).getId()));
		params.put("questionUserName", mCurrentUser.getUserName());
		params.put("visitType", String.valueOf(visitType));
		RestClient.get(GuestSkillDetailActivity.this, url, params, handler);
	}

	/**
	 * Same as ToGirl but for the user's first skill, so getSkills() must be non-empty.
	 */
	private void ToBoy(int visitType, AsyncHttpResponseHandler handler) {
		mProgress.setVisibility(View.VISIBLE);
		String url = "/qinqin/skillVisitorAdd";
		RequestParams params = new RequestParams();
		params.put("skillId", String.valueOf(((Skill) mCurrentUser.getSkills().get(0)).getId()));
		params.put("skillUserName", mCurrentUser.getUserName());
		params.put("visitType", String.valueOf(visitType));
		RestClient.get(GuestSkillDetailActivity.this, url, params, handler);
	}

	AsyncHttpResponseHandler okHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, String content) {
			Intent intent = new Intent();
			intent.setClass(GuestSkillDetailActivity.this, ChatUiActivity.class);
			intent.putExtra("用户参数", mCurrentUser);
			startActivity(intent);
		}

		@Override
		public void onFinish() {
			mProgress.setVisibility(View.GONE);
		}
	};

	/**
	 * Used by the skip button: success closes this screen, and finish of any outcome hides the
	 * progress bar shown by ToBoy or ToGirl.
	 */
	AsyncHttpResponseHandler noSeeHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, String content) {
			GuestSkillDetailActivity.this.finish();
		}

		@Override
		public void onFinish() {
			mProgress.setVisibility(View.GONE);
		}
	};
}
