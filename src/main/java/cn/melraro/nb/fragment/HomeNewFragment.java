/*
 * Shows recommended nearby people one at a time, as question cards in mode 0 or skill cards in
 * mode 1, fetched from the server for the device's last location. onCreate reads the mode from the
 * arguments, and onActivityCreated reads the "home_first" preference. On first use an intro panel
 * waits for its button, which starts the load; otherwise the first setLocation call starts it.
 * responseHandler stores the parsed list, and showView renders mCurrentUser into two
 * ViewSwitchers. Skipping or finishing a chat posts a visit record, and its handler calls
 * showNextUser, which advances the index or fetches a new batch. The radio buttons switch mode and
 * reload.
 */
package cn.melraro.nb.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import cn.melraro.lib.utlis.TimeUtils;
import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.AboutHelpActivity;
import cn.melraro.nb.AboutSkillActivity;
import cn.melraro.nb.ChatUiActivity;
import cn.melraro.nb.ImageViewActivity;
import cn.melraro.nb.MainTabActivity;
import cn.melraro.nb.MyRequest830Activity;
import cn.melraro.nb.MySkillsActivity;
import cn.melraro.nb.NewNewSkillDetailActivity;
import cn.melraro.nb.NewTalkerGroupActivity2;
import cn.melraro.nb.NewUserProfileActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Api.Commend_api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.NewQuestion;
import cn.melraro.nb.data.Skill;
import cn.melraro.nb.data.User;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.view.RoundImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import roboguice.inject.InjectView;

/**
 * A single onClick serves the header button, the two action buttons, the two add buttons and the
 * current card panels, telling them apart by view identity.
 */
public class HomeNewFragment extends LocationFragment implements OnClickListener {
	
	public static String PARAM_FACE = "anotherface";
	public static String PARAM_URL = "url";
	public static String PARAM_URL_PARAMS = "url_params";
	/**
	 * MALE_CHAT is the request code for the chat activity; onActivityResult matches it to record a
	 * finished chat and move on.
	 */
	public static int MALE_CHAT=0;
	public static int FEMALE_HELP=1;
	protected static final int trigger = 1000;
	
    /**
     * These hold the panels most recently built by showView; onClick compares against them, so
     * only the panels currently on screen count as card or profile taps.
     */
    LinearLayout mContentPanel;
	LinearLayout mInfoPanel;

	
	@InjectView(R.id.home_next_view)
	TextView mNextTextView;
	@InjectView(R.id.home_ask_view)
	TextView mOkTextView;
	@InjectView(R.id.home_content_switcher)
	ViewSwitcher mContentSwitcher;
	@InjectView(R.id.home_info_switcher)
	ViewSwitcher mInfoSwitcher;
	@InjectView(R.id.tips)
	TextView mNotifyTips;
	@InjectView(R.id.home_opt_panel)
	LinearLayout mOptPanel;

	@InjectView(R.id.home_next)
	RelativeLayout mNextView;
	@InjectView(R.id.home_ask)
	RelativeLayout mOkView;
	@InjectView(R.id.home_get_help)
	RadioButton mGetHelp;
	@InjectView(R.id.home_find_help)
	RadioButton mFindHelp;
	@InjectView(R.id.right_button)
	ImageButton mRight;
	@InjectView(R.id.root)
	View mRoot;
	@InjectView(R.id.header)
	View mHeader;
	@InjectView(R.id.home_no_people)
	LinearLayout mNoPeople;
	@InjectView(R.id.home_no_tips)
	TextView mNoTipsView;
	@InjectView(R.id.home_root)
	LinearLayout mHomeRoot;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;
	
	
	
	protected User mUser;
	/**
	 * 0 is question mode and 1 is skill mode; it picks the request endpoint, the card layout, the
	 * action button and the visit endpoint.
	 */
	protected int mSex = 0;
	protected int mSortType = 1;
	protected int mPageNo = 1;
	/**
	 * Sent as pageSize with every request and also used by showNextUser as the point at which a
	 * new batch is fetched.
	 */
	protected int mPageSize = 20;
	/**
	 * Position of the shown user in mCommendApi.users; reset to 0 on each successful response and
	 * by refresh.
	 */
	protected int mCurrentIndex = 0;
	protected int mCurrentSize = 0;
	/**
	 * Guards setLocation so that location updates start the first load at most once; the intro
	 * button also sets it so no second load follows.
	 */
	protected boolean mInit = false;
	/**
	 * The user on screen; every action reads the first entry of its question or skill list.
	 */
	private User mCurrentUser;
	/**
	 * The last parsed response, kept so onActivityCreated can re-render it without a new request.
	 */
	private Commend_api mCommendApi;
	/**
	 * Placeholder head image shown until the image loader finishes; decoded in onActivityCreated.
	 */
	private Bitmap mDefaultBitmap = null;
	private LayoutInflater mInflater;
	private PopupWindow mPw;
	private LinearLayout mMenuLayout;
	private LinearLayout mGroup;
	public static final String PARAM_SEX = "sex";
	@InjectView(R.id.home_commend_people)
	LinearLayout mCommendPeople;
	@InjectView(R.id.home_commend_btn)
	Button mCommendBtn;
	/**
	 * Mirrors the "home_first" preference; while true the intro panel shows and mode switches only
	 * retitle it instead of loading.
	 */
	protected boolean isFirst = true;
	@InjectView(R.id.home_add_help)
	Button mAddHelpBtn;
	@InjectView(R.id.home_add_skill)
	Button mAddSkillBtn;
	@InjectView(R.id.home_commend_title)
	TextView mCommendTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		  mUser = User.getCurrentUser(getActivity());
		mInflater = LayoutInflater.from(getActivity());
		mSex = getArguments().getInt(PARAM_SEX, -1);
		if(mSex==-1){
			//没有传递进来时，默认为0
			mSex=0;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mUser = User.getCurrentUser(getActivity());
		mFindHelp.setChecked(true);
		mRight.setOnClickListener(this);
		mFindHelp.setOnCheckedChangeListener(onCheckedChangeListener);
		mGetHelp.setOnCheckedChangeListener(onCheckedChangeListener);
		mOkView.setOnClickListener(this);
		mNextView.setOnClickListener(this);
		mHomeRoot.setEnabled(false);
		mAddSkillBtn.setOnClickListener(this);
		mAddHelpBtn.setOnClickListener(this);
		mCommendBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isFirst = false;
				mInit = true;
				Editor edit = Config.getEditor(getActivity(), null);
				edit.putBoolean("home_first", false).commit();
				mProgress.setVisibility(View.VISIBLE);
				requestData();
			}
		});
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home_new, container,
				false);
		return view;
	}

	/**
	 * The menu is built once and reused; mUser is re-read on every call because both menu handlers
	 * read the field when clicked, not when built.
	 */
	public void showPopupWindow() {
		mUser = User.getCurrentUser(getActivity());
		if (mMenuLayout == null || mPw == null || mGroup == null) {
			mMenuLayout = (LinearLayout) mInflater.inflate(
					R.layout.homenew_menu, null);
			mGroup = (LinearLayout) mMenuLayout.findViewById(R.id.panel);
			mGroup.findViewById(R.id.button1).setOnClickListener(
					new OnClickListener() {
						public void onClick(View v) {
							Intent tent = new Intent();
							// Users who already have questions go to their list; others go to the
							// introduction screen. The skill button below follows the same rule.
							if (mUser.getQuestions() != null
									&& mUser.getQuestions().size() != 0) {
								tent.setClass(getActivity(),
										MyRequest830Activity.class);
							} else {
								tent.setClass(getActivity(),
										AboutHelpActivity.class);
							}
							startActivity(tent);
							mPw.dismiss();
						}
					});
			mGroup.findViewById(R.id.button2).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent tent = new Intent();
							if (mUser.getSkills() != null
									&& mUser.getSkills().size() != 0) {
								tent.setClass(getActivity(),
										MySkillsActivity.class);
							} else {
								tent.setClass(getActivity(),
										AboutSkillActivity.class);
							}
							startActivity(tent);
							mPw.dismiss();
						}
					});

			mPw = new PopupWindow(getActivity());
			// A background drawable lets the outside-touch setting below dismiss the popup when
			// the user taps elsewhere.
			mPw.setBackgroundDrawable(new BitmapDrawable());
			int width = getActivity().getWindowManager().getDefaultDisplay()
					.getWidth();
			// The menu is two fifths of the screen width, e.g. 1080 px gives 432 px.
			mPw.setWidth(width * 2 / 5);
			int height = getResources().getDimensionPixelOffset(R.dimen._100);
			mPw.setHeight(height);
			mPw.setOutsideTouchable(true);// 在menu之外的地方控制
			mPw.setFocusable(true);

			mPw.setContentView(mMenuLayout);
		}
		mPw.showAsDropDown(mRight);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(getActivity() instanceof MainTabActivity){
			((MainTabActivity)getActivity()).updateTabStatus();
		}
		SharedPreferences sp = Config.getSharedPreferences(getActivity(), null);
		isFirst = sp.getBoolean("home_first", true);
		if(mCommendApi!=null){
			showView(mCommendApi);
		}else{
			if (isFirst) {
				mCommendPeople.setVisibility(View.VISIBLE);
				showCommends();
			} else {
				mProgress.setVisibility(View.VISIBLE);
			}
		}
		mDefaultBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.bg_male_photo);
	}
	/**
	 * Only retitles the intro panel for the current mode; any mode other than 0 or 1 leaves the
	 * title as it is.
	 */
	private void showCommends() {
		if(mSex==0){//求帮助
			mCommendTitle.setText(R.string.home_help_title);
		}else if(mSex==1){//找帮助
			mCommendTitle.setText(R.string.home_skill_title);
		}
	}
	/**
	 * Both branches reply to the same responseHandler; a mode other than 0 or 1 sends no request.
	 */
	private void requestData() {
		if (mSex == 0) {
			requestQuestion();
		} else if (mSex == 1) {
			requestSkill();
		}
	}
	 
	/**
	 * Shared by the question and skill requests. A result other than 1 means no data, which hides
	 * the card area and shows the empty state. Success clears both switchers and resets the index,
	 * so showView starts fresh with the first user of the new batch.
	 */
	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String json) {
			Trace.sysout(json);
			mProgress.setVisibility(View.GONE);
			mCommendApi = Api.get_commend_api(json);
			if (mCommendApi.result != 1) {//没数据
				showNoPeopleTips();
				mOptPanel.setVisibility(View.GONE);
				mHomeRoot.setVisibility(View.GONE);
				mNoPeople.setVisibility(View.VISIBLE);
			} else {
				mContentSwitcher.removeAllViews();
				mInfoSwitcher.removeAllViews();
				mCurrentSize = mCommendApi.users.size();
				mCurrentIndex = 0;
				showView(mCommendApi);
			}
		}

		@Override
		public void onFailure(Throwable e) {
			mProgress.setVisibility(View.GONE);
			showNoPeopleTips();
			mOptPanel.setVisibility(View.GONE);
			mHomeRoot.setVisibility(View.GONE);
			mNoPeople.setVisibility(View.VISIBLE);
			// The toast is skipped when the fragment has already left its activity, since there is
			// no context to show it with.
			if (getActivity() != null) {
				Toast.makeText(getActivity(), "请求失败", Toast.LENGTH_SHORT).show();
			}
		}
	};

	private void requestQuestion() {
		// mLat and mLng come from LocationFragment and are sent as strings with the page size;
		// requestSkill differs only in its endpoint.
		Trace.sysout("request data x,y: " + mLat + "," + mLng);
		String url = "/qinqin/commendQuestion";
		RequestParams params = new RequestParams();
		params.put("lat", new StringBuilder().append(mLat).toString());
		params.put("lng", new StringBuilder().append(mLng).toString());
		params.put("pageSize", new StringBuilder().append(mPageSize).toString());
		RestClient.get(getActivity(), url, params, responseHandler);
	}

	private void requestSkill() {
		Trace.sysout("request data x,y: " + mLat + "," + mLng);
		String url = "/qinqin/commendSkill";
		RequestParams params = new RequestParams();
		params.put("lat", new StringBuilder().append(mLat).toString());
		params.put("lng", new StringBuilder().append(mLng).toString());
		params.put("pageSize", new StringBuilder().append(mPageSize).toString());
		RestClient.get(getActivity(), url, params, responseHandler);
	}

	@Override
	public void setLocation(double lat, double lng) {
		super.setLocation(lat, lng);
		if(!mInit){
			if(!isFirst){
				requestData();
				mInit = true;
			}
		}
	}

	/**
	 * Builds the profile strip: head image, nickname, résumé, school with specialty or else the
	 * post, a sex symbol with age, and a line with last-login time and distance. The placeholder
	 * bitmap is set first, so the panel never shows an empty head while the loader fetches.
	 */
	private LinearLayout getInfoView(final User user) {
		LinearLayout mInfoPanel = (LinearLayout) LayoutInflater.from(
				getActivity()).inflate(R.layout.home_info_panel, null);
		RoundImageView mHeadView = (RoundImageView) mInfoPanel
				.findViewById(R.id.home_head_image);
		TextView mNameView = (TextView) mInfoPanel
				.findViewById(R.id.home_nickname);
		TextView mResumeView = (TextView) mInfoPanel
				.findViewById(R.id.home_info);

		TextView mSchoolView = (TextView) mInfoPanel
				.findViewById(R.id.home_school_info);
		TextView mAgeView = (TextView) mInfoPanel.findViewById(R.id.home_age);

		TextView mTimeView = (TextView) mInfoPanel.findViewById(R.id.home_time);
		String headPic = user.getHeadPic();
		mHeadView.setRoundBackground(R.drawable.bg_female_photo);
		mHeadView.setOffset(4);
		mHeadView.setImageBitmap(mDefaultBitmap);
		if (headPic != null && !headPic.equals("")) {
			headPic = RestClient.getImgUrl(headPic, -1, -1, -1, -1,
					getActivity());
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true).showImageOnLoading(R.drawable.ic_louding).build();
			 mImageLoader.displayImage(headPic, mHeadView,options);
		}
		mNameView.setText(user.getNickName());

		String resume = user.getResume();
		if (resume != null && !resume.equals("")) {
			mResumeView.setText((user.getResume()));
		}
		String school = user.getSchool();
		if (school != null && !school.equals("")) {
			mSchoolView.setText(new StringBuilder().append(user.getSchool())
					.append("  ").append(user.getSpecialty()).toString());
		} else {
			mSchoolView.setText(user.getPost());
		}
		String birthDay = user.getBirthDay();
		StringBuilder sb2 = new StringBuilder();
		// Sex 0 gets the female symbol and background, 1 the male ones, and any other value
		// neither; the age is appended only when a birthday exists.
		if (user.getSex() == 0) {
			sb2.append("♀");
			mAgeView.setBackgroundResource(R.drawable.bg_dash_female);
		} else if (user.getSex() == 1) {
			sb2.append("♂");
			mAgeView.setBackgroundResource(R.drawable.bg_dash_male);
		}
		if (!TextUtils.isEmpty(birthDay)) {
			sb2.append(" ").append(
					TimeUtils.getAge(TimeUtils.StringToDate(birthDay)));
		}
		mAgeView.setText(sb2.toString());
		// Distance runs from this device's current position to the user's stored position and is
		// appended as a raw double before "km".
		double distance = LocationFragment.getDistance(mLat, mLng, user.getLat(),
				user.getLng());
		// getLastLoginTime() must not be null here, or this throws inside showView's try and that
		// user is skipped.
		String timeStr = TimeUtils.calTimeBefore(user.getLastLoginTime()
				.getTime());
		mTimeView.setText(new StringBuilder().append(timeStr).append("/")
				.append(distance).append("km").toString());
		return mInfoPanel;
	}

	/**
	 * Builds the card for the current mode; skill mode uses the user's first skill, and question
	 * mode the first question of mCurrentUser, which showView sets to the same user just before
	 * this call.
	 */
	private LinearLayout getContentView(User user) {
		LinearLayout mContentPanel = (LinearLayout) LayoutInflater.from(
				getActivity()).inflate(R.layout.home_content_panel, null);
		View mShade  = mContentPanel.findViewById(R.id.imageView100);
		LinearLayout mTitlePanel = (LinearLayout) mContentPanel
				.findViewById(R.id.home_title_panel);
		FrameLayout mImagePanel = (FrameLayout) mContentPanel
				.findViewById(R.id.home_image_panel);
		TextView mContentView = (TextView) mContentPanel
				.findViewById(R.id.home_content);
		TextView mTitleView = (TextView) mContentPanel
				.findViewById(R.id.home_title);
		ImageView mImageView = (ImageView) mContentPanel
				.findViewById(R.id.home_image);
		if (mSex == 1) {
			mContentPanel.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bg_home_skill));
			mShade.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.ic_shade_pic1));
			mTitlePanel.setVisibility(View.VISIBLE);
			// Fits the panel to the screen from design sizes on a 640-wide base: 590 by 374 with
			// an image, refitted to 590 by 250 in the no-image branch.
			Tools.ui.fitViewByWidth(getActivity(), mContentPanel, 590, 374, 640);
			// A user with no skills makes get(0) throw; showView catches that and moves on to the
			// next user.
			final Skill skill = user.getSkills().get(0);
			String skillImg = skill.getSkillImage();
			if (skillImg != null && !skillImg.equals("")) {
				mImagePanel.setVisibility(View.VISIBLE);
				// The full image URL is the host string followed by the image path, with no
				// separator added.
				final String url = new StringBuilder().append(
						skill.getSkillImageHost()).append(skill.getSkillImage())
						.toString();
				DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).showImageOnLoading(R.drawable.bg_loading).build();
				 mImageLoader.displayImage(url, mImageView,options);
				// Tapping the image opens the full-size viewer with the same URL under the
				// "imgkey" extra.
				mImageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(getActivity(), ImageViewActivity.class);
						intent.putExtra("imgkey", url);
						startActivity(intent);
					}
				});
			} else {
				Tools.ui.fitViewByWidth(getActivity(), mContentPanel, 590, 250, 640);
				mImagePanel.setVisibility(View.GONE);
			}
			mTitleView.setText(skill.getSkillName());
			SpannableStringBuilder ssb = EmotionProvider.convetCustomFormatToHtml(
					skill.getSkillDesc(), getActivity());
			mContentView.setText(ssb);
		} else {
			mContentPanel.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bg_home_question));
			mShade.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.ic_shade_pic2));
			mTitlePanel.setVisibility(View.GONE);
			// Question cards use their own design sizes: 592 by 442 with an image, or 592 by 300
			// without one.
			Tools.ui.fitViewByWidth(getActivity(), mContentPanel, 592, 442, 640);
			NewQuestion nq = mCurrentUser.getQuestions().get(0);
			String questionImg = nq.questionImage;
			if (questionImg != null && !questionImg.equals("")) {
				final String url = new StringBuilder()
						.append(nq.questionImageHost).append(nq.questionImage)
						.toString();
				mImagePanel.setVisibility(View.VISIBLE);
				DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).showImageOnLoading(R.drawable.bg_loading).build();
				 mImageLoader.displayImage(url, mImageView,options);
				mImageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(getActivity(), ImageViewActivity.class);
						intent.putExtra("imgkey", url);
						startActivity(intent);
					}
				});
			} else {
				Tools.ui.fitViewByWidth(getActivity(), mContentPanel, 592, 300 , 640);
				mImagePanel.setVisibility(View.GONE);
			}
			
			SpannableStringBuilder ssb = EmotionProvider.convetCustomFormatToHtml(
					nq.getQuestion(), getActivity());
			mContentView.setText(ssb);

		}
		return mContentPanel;
	}

	/**
	 * The message ends with a clickable marker plus ">" that leads to the nearby tab. indexOf
	 * finds the four-character marker, and the span runs five characters so the arrow is clickable
	 * too. LinkMovementMethod is needed for the span to receive taps.
	 */
	private void showNoPeopleTips(){
		SpannableString spStr=null;
		if(mSex==0){
			spStr = new SpannableString(
				"你可以去附近看查看全部问答，或找回之前浏览过的问答" +"   " + "看看附近"+ ">");
		}else{
			spStr = new SpannableString(
					"你可以去附近看查看全部技能，或找回之前浏览过的技能" +"   " + "看看附近"+ ">");
		}
		ClickableSpan clickSpan = new MyURLSpan();
		int index = spStr.toString().indexOf("看看附近");
		spStr.setSpan(clickSpan, index, index+5,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		mNoTipsView.setText(spStr);
		mNoTipsView.setMovementMethod(LinkMovementMethod.getInstance());
	}
	private void showView(Commend_api api) {
		// An index at or past the end of the list, e.g. index 12 in a 12-user batch, shows the
		// empty state and clears both switchers.
		if (api.users == null || api.users.size() == 0 || api.users.size() <= mCurrentIndex) {
			showNoPeopleTips();
			mCommendPeople.setVisibility(View.GONE);
			mOptPanel.setVisibility(View.GONE);
			mHomeRoot.setVisibility(View.GONE);
			mNoPeople.setVisibility(View.VISIBLE);
			mContentSwitcher.removeAllViews();
			mInfoSwitcher.removeAllViews();
			return;
		}
		mCommendPeople.setVisibility(View.GONE);
		mOptPanel.setVisibility(View.VISIBLE);
		mNoPeople.setVisibility(View.GONE);
		mHomeRoot.setVisibility(View.VISIBLE);
		mCurrentUser = api.users.get(mCurrentIndex);
		// Skill mode labels the action button to consult and uses a wider icon and a larger top
		// margin; question mode labels it to help.
		if(mSex == 1){
			mOkTextView.setText("咨询");
			Drawable ic = getResources().getDrawable(R.drawable.ic_ask);
			// Icon sizes are design pixels on a 640-wide base, scaled to the device.
			int ic_w = Tools.ui.fitPixels(getActivity(), 76, 640);
			int ic_h = Tools.ui.fitPixels(getActivity(), 62, 640);
			ic.setBounds(0, 0, ic_w,ic_h );
			mOkTextView.setCompoundDrawables(ic, null, null, null);
			mOkTextView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.dimen_2dp));
			LinearLayout.LayoutParams params= (LinearLayout.LayoutParams) mInfoSwitcher.getLayoutParams();
			if(params!=null){
				params.topMargin = getResources().getDimensionPixelOffset(R.dimen.padding_9);
				mInfoSwitcher.setLayoutParams(params);
			}
		}else{
			mOkTextView.setText("帮助");
			Drawable ic = getResources().getDrawable(R.drawable.ic_help);
			int ic_w = Tools.ui.fitPixels(getActivity(), 62, 640);
			int ic_h = Tools.ui.fitPixels(getActivity(), 62, 640);
			ic.setBounds(0, 0, ic_w, ic_h);
			mOkTextView.setCompoundDrawables(ic, null, null, null);
			mOkTextView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.padding_8));
			LinearLayout.LayoutParams params= (LinearLayout.LayoutParams) mInfoSwitcher.getLayoutParams();
			if(params!=null){
				params.topMargin = getResources().getDimensionPixelOffset(R.dimen.padding_8);
				mInfoSwitcher.setLayoutParams(params);
			}
		}
		
			
		try {
			
			// Each switcher keeps at most two children: the oldest is dropped before the new panel
			// is added, so showNext flips from the previous card to the new one. On the very first
			// render only one child exists and no flip occurs.
			if (mContentSwitcher.getChildCount() == 2) {
				mContentSwitcher.removeViewAt(0);
				mInfoSwitcher.removeViewAt(0);
			}
			
			mContentPanel = getContentView(mCurrentUser);
			mContentSwitcher.addView(mContentPanel);
			mContentPanel.setOnClickListener(this);
			mInfoPanel = getInfoView(mCurrentUser);
			mInfoSwitcher.addView(mInfoPanel);
			mInfoPanel.setOnClickListener(this);
			if (mContentSwitcher.getChildCount() == 2) {
				mContentSwitcher.showNext();
				mInfoSwitcher.showNext();
			} 
			Drawable ic_next = getResources().getDrawable(R.drawable.ic_ignore);
			int ic_w = Tools.ui.fitPixels(getActivity(), 60, 640);
			int ic_h = Tools.ui.fitPixels(getActivity(), 62, 640);
			ic_next.setBounds(0, 0, ic_w,ic_h );
			mNextTextView.setCompoundDrawables(ic_next, null, null, null);
			mNextTextView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.padding_8));
		
		} catch (Exception e) {
			e.printStackTrace();
			showNextUser();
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
	 * Resets paging and the index and shows the spinner; the reply arrives asynchronously, so the
	 * index is reset again by responseHandler.
	 */
	protected void refresh() {
		mPageNo = 1;
		requestData();
		mCurrentIndex = 0;
		mProgress.setVisibility(View.VISIBLE);
	}
	@Override
	public void onClick(View v) {
		if (v == mRight) {
			showPopupWindow();
		}else if (v == mOkView){
			// Skill mode opens chat for a result so a finished chat can be recorded; question mode
			// opens the question screen with the owner attached to the question.
			if(mSex == 1){//发消息询问
				Intent intent = new Intent();
				intent.setClass(getActivity(), ChatUiActivity.class);
				intent.putExtra("用户参数", mCurrentUser);
				startActivityForResult(intent,MALE_CHAT);
			}else{
				Intent intent = new Intent();
				intent.setClass(getActivity(), NewTalkerGroupActivity2.class);
				NewQuestion question = mCurrentUser.getQuestions().get(0);
				question.setQuestionUser(mCurrentUser);
				intent.putExtra("参数", question);
				startActivity(intent);
			}
		}else if (v == mNextView){
			// Skipping posts a visit of type 0 and advances only after the server replies with
			// success.
			if(mSex==1){
				ToBoy(0, noSeeHandler);
			}else{
				ToGirl(0, noSeeHandler);
			}
		}else if(v.equals(mContentPanel)){
			if (mSex == 1) {
				Skill skill = mCurrentUser.getSkills().get(0);
				Intent intent = new Intent();
				intent.setClass(getActivity(), NewNewSkillDetailActivity.class);
				skill.setSkillUser(mCurrentUser);
				intent.putExtra(NewNewSkillDetailActivity.PARAM, skill);
				getActivity().startActivity(intent);
			}else{
				Intent intent = new Intent();
				intent.setClass(getActivity(), NewTalkerGroupActivity2.class);
				NewQuestion question = mCurrentUser.getQuestions().get(0);
				question.setQuestionUser(mCurrentUser);
				intent.putExtra("参数", question);
				startActivity(intent);
			}
			 
		}else if(v.equals(mInfoPanel)){
			Intent intent = new Intent();
			intent.putExtra("用户 ", mCurrentUser);
			intent.setClass(getActivity(), NewUserProfileActivity.class);
			getActivity().startActivity(intent);
		}else if(v.equals(mAddHelpBtn)){
			Intent tent = new Intent();
			if (mUser.getQuestions() != null
					&& mUser.getQuestions().size() != 0) {
				tent.setClass(getActivity(),
						MyRequest830Activity.class);
			} else {
				tent.setClass(getActivity(),
						AboutHelpActivity.class);
			}
			startActivity(tent);
		}else if(v.equals(mAddSkillBtn)){
			Intent tent = new Intent();
			if (mUser.getSkills() != null
					&& mUser.getSkills().size() != 0) {
				tent.setClass(getActivity(),
						MySkillsActivity.class);
			} else {
				tent.setClass(getActivity(),
						AboutSkillActivity.class);
			}
			startActivity(tent);
		}
	}

	/**
	 * Only a chat returning RESULT_OK records a type 1 visit; a cancelled chat leaves the same
	 * user on screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MALE_CHAT && resultCode == Activity.RESULT_OK) {
			ToBoy(1, okHandler);
		}
	}


	/**
	 * Records a visit on the shown user's first question; ToBoy below does the same for the first
	 * skill. visitType 0 comes from skipping and 1 from a finished chat. Both show the spinner,
	 * which the handler hides in onFinish.
	 */
	private void ToGirl(int visitType, AsyncHttpResponseHandler handler) {
		mProgress.setVisibility(View.VISIBLE);
		String url = "/qinqin/questionVisitorAdd";
		RequestParams params = new RequestParams();
		params.put("questionId", String.valueOf(mCurrentUser.getQuestions().get(0).getId()));//问题ID
		params.put("questionUserName", mCurrentUser.getUserName());
		params.put("visitType", String.valueOf(visitType));
		RestClient.get(getActivity(), url, params, handler);
	}

	private void ToBoy(int visitType, AsyncHttpResponseHandler handler) {
		mProgress.setVisibility(View.VISIBLE);
		String url = "/qinqin/skillVisitorAdd";
		RequestParams params = new RequestParams();
		params.put("skillId", String.valueOf(mCurrentUser.getSkills().get(0).getId()));//技能ID
		params.put("skillUserName", mCurrentUser.getUserName());
		params.put("visitType", String.valueOf(visitType));
		RestClient.get(getActivity(), url, params, handler);
	}

	/**
	 * okHandler and noSeeHandler behave the same: success advances to the next user, and onFinish
	 * hides the spinner whether the call succeeded or failed, so a failed call leaves the current
	 * user shown.
	 */
	AsyncHttpResponseHandler okHandler = new AsyncHttpResponseHandler() {
		public void onSuccess(int arg0, String arg1) {
			showNextUser();
		};

		public void onFinish() {
			mProgress.setVisibility(View.GONE);
		};
	};
	AsyncHttpResponseHandler noSeeHandler = new AsyncHttpResponseHandler() {
		public void onSuccess(int arg0, String arg1) {
			showNextUser();
		};

		public void onFinish() {
			mProgress.setVisibility(View.GONE);
		};
	};

	/**
	 * With the default page size of 20, index 20 triggers a new fetch whose success resets the
	 * index to 0; a shorter batch runs out earlier and showView shows the empty state.
	 */
	private void showNextUser() {
		mCurrentIndex++;
		if (mCurrentIndex >= mPageSize) {
			mProgress.setVisibility(View.VISIBLE);
			requestData();
		} else {
			showView(mCommendApi);
		}
	}

	/**
	 * Only the button that becomes checked acts, and only when the mode really changes. Selecting
	 * find-help sets mode 0 and sort 2, get-help sets mode 1 and sort 1; then the list reloads, or
	 * only the intro title changes during first use.
	 */
	OnCheckedChangeListener onCheckedChangeListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if(buttonView.equals(mFindHelp)){
				if(isChecked){
					if (mSex == 1) {
						mSex = 0;
						mSortType = 2;
						if(!isFirst){
							refresh();
						}else{
							showCommends();
						}
					}
			
				}
			}else if(buttonView.equals(mGetHelp)){
				if(isChecked){
					if (mSex == 0) {
						mSex = 1;
						mSortType=1;
						if(!isFirst){
							refresh();
						}else{
							showCommends();
						}
					}
				}
			}
		}
	};
	
    /**
     * 带红点重写
     * 
     * @param text
     */
	@SuppressWarnings("deprecation")
	public void setRight(final String text) {
		mNotifyTips.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(text)) {
				MainTabActivity.initHW(getActivity(), mNotifyTips,true);
				mNotifyTips.setText(text);
			} else {
				MainTabActivity.initHW(getActivity(), mNotifyTips,false);
				mNotifyTips.setText("");
			}
	}

	/**
	 * Hides the badge that setRight made visible.
	 */
	public void dismisRight() {
    	mNotifyTips.setVisibility(View.GONE);
	}
    /**
     * Draws the link in a fixed opaque colour without underline; a tap opens MainTabActivity with
     * the "tab" extra set to 1.
     */
    private class MyURLSpan extends ClickableSpan{
    	MyURLSpan(){
    	}
		@Override  
	    public void updateDrawState(TextPaint ds) {  
	        ds.setColor(0xff4663a4);
	        ds.setUnderlineText(false);  
	    }  
	 
	    @Override  
	    public void onClick(View widget) {  
	    	Intent intent = new Intent();
	    	intent.setClass(getActivity(), MainTabActivity.class);
	    	intent.putExtra("tab", 1);
	    	startActivity(intent);
	    }
	 }
}
