/*
 * Feeds a ViewPager with one page per recommended user. Each page is a user card showing sex and
 * age, signature, distance from a stored location, round head picture, and the first question or
 * skill with its image, counts and age. The card is wrapped in a pull-to-refresh scroll view, and
 * pulling any page refreshes the owning HomeFragment. Cards are rebuilt from scratch on every
 * instantiation, and every page is discarded whenever the data changes. Taps open the profile,
 * question, skill or full-size image screens.
 */
package cn.melraro.nb.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melraro.lib.imgcache.ICallback;
import cn.melraro.lib.imgcache.ImageCallback;
import cn.melraro.lib.utlis.TimeUtils;
import cn.melraro.lib.view.pullrefreshscrollview.PullRefreshScrollView;
import cn.melraro.nb.ImageViewActivity;
import cn.melraro.nb.NewNewSkillDetailActivity;
import cn.melraro.nb.NewTalkerGroupActivity2;
import cn.melraro.nb.NewUserProfileActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.data.ImgDataTools;
import cn.melraro.nb.data.NewQuestion;
import cn.melraro.nb.data.Skill;
import cn.melraro.nb.data.User;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.fragment.HomeFragment;
import cn.melraro.nb.fragment.LocationFragment;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.view.RoundImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class HomeAdapter extends PagerAdapter {

	/**
	 * setDatas replaces this reference without copying it. A null list is tolerated because
	 * getCount then reports 0.
	 */
	protected List<User> mCommendUsers = new ArrayList<User>();

	protected LayoutInflater mInflater;

	protected HashMap<Integer, View> mCacheMap = new HashMap<Integer, View>();

	protected ImageCallback mImageLoader;

	protected FragmentActivity activity;

	protected double mLat;
	protected double mLng;

	/**
	 * Shared by all adapter instances and decoded only by the first constructor that finds it
	 * null. It is set as the round background behind every head picture.
	 */
	static Bitmap roundBitmap;

	public HomeAdapter(FragmentActivity activity, HomeFragment fragment) {
		mInflater = LayoutInflater.from(activity);
		this.activity = activity;
		mFragment = fragment;
		mImageLoader = ImgDataTools.createImgCallBack(activity);
		if (roundBitmap == null) {
			roundBitmap = BitmapFactory.decodeResource(
					this.activity.getResources(), R.drawable.bg_home_head);
		}
	}

	/**
	 * Both coordinates stay 0 until this is called. Nothing is refreshed here, so only pages
	 * generated afterwards measure distance from the new point.
	 */
	public void setLocation(double lat, double lng) {
		this.mLat = lat;
		this.mLng = lng;
	}

	public void setDatas(List<User> datas) {

		mCommendUsers = datas;

		this.notifyDataSetChanged();
	}

	public User getUserByPostion(int position) {
		return mCommendUsers.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * POSITION_NONE makes the ViewPager destroy and re-instantiate every page on
	 * notifyDataSetChanged, so setDatas rebuilds all live pages from the new list.
	 */
	@Override
	public int getItemPosition(Object object) {

		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		return mCommendUsers == null ? 0 : mCommendUsers.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/**
	 * The returned page view is also the key object: isViewFromObject matches it by identity, and
	 * destroyItem removes it.
	 */
	@Override
	public Object instantiateItem(View container, int position) {

		View item = generateItemView(position);

		((ViewPager) container).addView(item);

		return item;

	}

	/**
	 * position must be a valid index into mCommendUsers. The returned view is the scroll wrapper,
	 * not the inflated card.
	 */
	public View generateItemView(int position) {
		User user = mCommendUsers.get(position);

		View cell = mInflater.inflate(R.layout.home_item, null);

		TextView sex = (TextView) cell.findViewById(R.id.home_item_age);

		String birthdayString = user.getBirthDay();
		StringBuilder sb = new StringBuilder();
		// Sex 0 gives the female sign and 1 the male sign, each with its own background; any other
		// value adds no sign. For example, sex 1 with an age of 25 shows "♂ 25", while an
		// unmatched sex shows " 25".
		if (user.getSex() == 0) {
			sb.append("♀");
			sex.setBackgroundResource(R.drawable.bg_dash_female);
		} else if (user.getSex() == 1) {
			sb.append("♂");
			sex.setBackgroundResource(R.drawable.bg_dash_male);
		}

		if (!TextUtils.isEmpty(birthdayString)) {
			sb.append(" ")
					.append(TimeUtils.getAge(TimeUtils
							.StringToDate(birthdayString)));
		}
		sex.setText(sb.toString());

		TextView resume = (TextView) cell.findViewById(R.id.home_item_info);
		String rsumeString = user.getResume();
		// A null or empty signature is replaced by a fixed placeholder text.
		if (rsumeString == null || rsumeString.equals("")) {
			resume.setText("正在构思一个伟大的签名");
		} else {
			resume.setText(user.getResume());
		}

		TextView nickname = (TextView) cell.findViewById(R.id.home_item_nickname);
		nickname.setText(user.getNickName());

		TextView subject = (TextView) cell.findViewById(R.id.home_item_subject);
		subject.setText(user.getSpecialty());

		// 距离
		TextView distance = (TextView) cell.findViewById(R.id.home_item_distance);
		// The raw double is printed unrounded with a "km" suffix.
		double dis = LocationFragment.getDistance(user.getLat(), user.getLng(), mLat, mLng);
		distance.setText(dis + "km");

		RoundImageView profile = (RoundImageView) cell
				.findViewById(R.id.home_item_head_image);
		profile.setRoundBackground(roundBitmap);
		profile.setOffset(10);
		String photo = user.getHeadPic();
		// A null or empty head picture skips loading, so the round view keeps only its background.
		if (photo != null && !photo.equals("")) {
			photo = RestClient.getImgUrl(photo, -1, -1, -1, -1, activity);
			ICallback cb = new ProfileImageCallback(profile);
			mImageLoader.loadImage(photo, cb);
		}
		profile.setOnClickListener(new OnUserInfoClickListener(user));
		// 内容
		TextView title = (TextView) cell.findViewById(R.id.home_item_title);
		TextView content = (TextView) cell.findViewById(R.id.home_item_content);
		ImageView img = (ImageView) cell.findViewById(R.id.home_item_image);
		// 浏览
		TextView visitor = (TextView) cell.findViewById(R.id.home_item_visitor);
		// 回复
		TextView reply = (TextView) cell.findViewById(R.id.home_item_reply);
		LinearLayout to_talker_panel = (LinearLayout) cell
				.findViewById(R.id.home_content_panel);
		LinearLayout to_time_panel = (LinearLayout) cell
				.findViewById(R.id.home_item_time_panel);
		int visitorCnt = 0;
		int replyCnt = 0;
		String contentString = "";
		String imageString = "";
		Date sendTime = null;
		// Only the first question feeds the content area, or the first skill when there are no
		// questions; questions win when both exist. The chosen item is given its user before being
		// passed to the click listeners.
		if (user.getQuestions() != null && user.getQuestions().size() > 0) {
			NewQuestion q = (NewQuestion) user.getQuestions().get(0);

			visitorCnt = q.visitCnt;
			replyCnt = q.answerCnt;
			imageString = q.questionImage;
			contentString = q.question;
			title.setVisibility(View.GONE);
			// Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the dimension is applied as raw pixels.
			// Questions hide the title and use ts_3; skills show their name as the title and use
			// ts_4.
			content.setTextSize(0, activity.getResources().getDimensionPixelSize(R.dimen.ts_3));

			q.setQuestionUser(user);
			to_talker_panel.setOnClickListener(new OnQuestionClickListener(q));
			to_time_panel.setOnClickListener(new OnQuestionClickListener(q));
			sendTime = q.addTime;
		} else if (user.getSkills() != null && user.getSkills().size() > 0) {
			Skill s = (Skill) user.getSkills().get(0);
			visitorCnt = s.visitorCnt;
			replyCnt = s.interestCnt;
			imageString = s.getSkillImage();
			contentString = s.getSkillDesc();
			title.setVisibility(View.VISIBLE);
			title.setText(s.getSkillName());
			content.setTextSize(0, activity.getResources().getDimensionPixelSize(R.dimen.ts_4));
			s.setSkillUser(user);
			to_talker_panel.setOnClickListener(new OnSkillClickListener(s));
			to_time_panel.setOnClickListener(new OnSkillClickListener(s));
			sendTime = s.getAddTime();
		}

		// The listener keeps the raw image key for the full-screen viewer, while the thumbnail is
		// loaded from the URL built by getImgUrl2.
		if (imageString != null && !imageString.equals("")) {
			img.setOnClickListener(new OnImageViewClickListener(imageString));
			img.setVisibility(View.VISIBLE);
			imageString = RestClient.getImgUrl2(imageString, -1, -1, 100, 100,
					activity);
			mImageLoader.loadImage(imageString, img, null);
		} else {
			img.setVisibility(View.GONE);
		}

		// a user with neither question nor skill has no time to show
		String timesString = sendTime == null ? "" : TimeUtils.calTimeBefore(sendTime.getTime());
		TextView qTime = (TextView) cell.findViewById(R.id.home_item_time);
		qTime.setText(timesString);

		// Custom emotion markup is converted to spans. With no question or skill, the content is
		// the empty string and the counts below stay 0.
		SpannableStringBuilder ssb = EmotionProvider.convetCustomFormatToHtml(
				contentString, activity);
		content.setText(ssb);

		visitor.setText(visitorCnt + "浏览");
		reply.setText(replyCnt + "回复");

		PullRefreshScrollView scrollView = (PullRefreshScrollView) mInflater
				.inflate(R.layout.home_viewpager, null);
		FrameLayout.LayoutParams layoutparam = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

		layoutparam.gravity = Gravity.CENTER;
		// The card is centred horizontally at its natural height inside the refreshable container.
		scrollView.setContentView(cell, layoutparam);
		// The header shows white status text, and the footer loading view has its text hidden.
		scrollView.getmHeadLoadingView().setOpeTextColor(Color.WHITE);
		scrollView.setOnRefereshListener(new HomeScrollViewListener(scrollView));
		scrollView.getmFootLoadingView().noTxt();
		return scrollView;
	}

	class ProfileImageCallback implements ICallback {

		RoundImageView profileView;

		ProfileImageCallback(RoundImageView profileView) {
			this.profileView = profileView;
		}

		@Override
		public void onPreExecute() {
		}

		@Override
		public void onProgressUpdate(Integer... values) {
		}

		@Override
		public void onCancelled() {
		}

		@Override
		public void onPostExecute(Bitmap result) {
			if (profileView != null)
				profileView.setImageBitmap(result);
		}

	}

	/**
	 * Opens ImageViewActivity, passing the unconverted image key under "imgkey".
	 */
	class OnImageViewClickListener implements View.OnClickListener {

		String key;

		OnImageViewClickListener(String key) {
			this.key = key;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(activity, ImageViewActivity.class);
			intent.putExtra("imgkey", key);
			activity.startActivity(intent);
		}

	}

	/**
	 * Opens the user's profile, passing the User under the extra key exactly as written.
	 */
	class OnUserInfoClickListener implements View.OnClickListener {

		User user;

		OnUserInfoClickListener(User user) {
			this.user = user;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(activity, NewUserProfileActivity.class);
			intent.putExtra("用户 ", user);
			activity.startActivity(intent);
		}

	}

	/**
	 * Opens the talker group screen for the question, which already carries its user.
	 */
	class OnQuestionClickListener implements View.OnClickListener {

		NewQuestion question;

		OnQuestionClickListener(NewQuestion question) {
			this.question = question;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(activity, NewTalkerGroupActivity2.class);
			intent.putExtra("参数", question);
			activity.startActivity(intent);
		}

	}

	/**
	 * Opens the skill detail screen under its PARAM key, with the skill's user attached.
	 */
	class OnSkillClickListener implements View.OnClickListener {

		Skill skill;

		OnSkillClickListener(Skill s) {
			this.skill = s;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(activity, NewNewSkillDetailActivity.class);
			intent.putExtra(NewNewSkillDetailActivity.PARAM, skill);
			activity.startActivity(intent);
		}

	}

	/**
	 * One value shared by all pages, so whichever page was refreshed last sets the time shown by
	 * the next refreshed header.
	 */
	private String mLastRefreshTime = "";
	HomeFragment mFragment;

	/**
	 * Bound to one page's scroll view so that only the pulled page's header is closed and stamped.
	 */
	class HomeScrollViewListener implements PullRefreshScrollView.OnRefereshListener {
		PullRefreshScrollView scrollView;

		public HomeScrollViewListener(PullRefreshScrollView scrollView) {
			this.scrollView = scrollView;
		}

		@Override
		public void onReferesh() {

			// 设置刷新开始和结束
			mFragment.refresh();
			scrollView.refreshOver();
			mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa",
					System.currentTimeMillis()).toString();
			scrollView.getmHeadLoadingView().setOpeTime(mLastRefreshTime);
		}

	}

}
