/*
 * Builds a user's profile screen on top of ProfileFragment. Once the activity exists it styles the
 * head view and calls initProfileView, which first runs the shared superclass setup. It then fills
 * a row of photos and a numbered list of questions from mProfileUser, and labels the send button
 * by isFriend. Each photo and question view registers this fragment as its click listener and
 * stores its target in its tag. onClick reads that tag back to open the image viewer or the
 * question's discussion, and uses mSendView to start a chat or send a friend request.
 */
package cn.melraro.nb.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melraro.lib.utlis.Tools;
import cn.melraro.nb.ChatUiActivity;
import cn.melraro.nb.ImageViewActivity;
import cn.melraro.nb.NewTalkerGroupActivity2;
import cn.melraro.nb.R;
import cn.melraro.nb.data.NewQuestion;
import cn.melraro.nb.data.Photo;
import cn.melraro.nb.http.RestClient;

import com.loopj.android.image.SmartImageView;

import java.util.List;

import roboguice.inject.InjectView;

/**
 * 女性个人资料页面
 */
public class FemaleProfileFragment extends ProfileFragment {

	@InjectView(R.id.profile_gallery)
	LinearLayout mGallery;

	@InjectView(R.id.female_profile_gallery_title)
	TextView mGalleryTitleView;

	@InjectView(R.id.profile_questions_panel)
	LinearLayout mQuestionsView;

	@InjectView(R.id.female_profile_question_title)
	TextView mQuestionTitleView;

	@InjectView(R.id.female_profile_question_line)
	View mQuestionLineView;

	@InjectView(R.id.female_profile_gallery_line)
	View mGalleryLineView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * initProfileView runs here rather than in onCreate because it writes to views that exist only
	 * after onCreateView has inflated the layout.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mHeadView.setRoundBackground(R.drawable.bg_male_photo);
		mHeadView.setOffset(6);
		initProfileView();
	}

	/**
	 * When mProfileUser is null the whole body is skipped and the layout stays as inflated. On
	 * one's own profile the question divider is hidden; for other users the question title keeps
	 * the layout's text.
	 */
	protected void initProfileView() {
		if (mProfileUser != null) {
			super.initProfileView();

			addImageView();

			if (isMe()) {
				mQuestionTitleView.setText("我的提问");
				mGalleryTitleView.setText("我的相册");
				mQuestionLineView.setVisibility(View.GONE);
			} else {
				mGalleryTitleView.setText("她的相册");
			}

			addQuestionView();
			// onClick checks the same isFriend flag, so the label always matches what a tap will
			// do.
			if (isFriend) {
				mSendView.setText("发消息");
			} else {
				mSendView.setText("加好友");
			}

			mRight.setOnClickListener(this);
			mLeft.setOnClickListener(this);
		}
	}

	/**
	 * With a null or empty list only the title is hidden. Otherwise the panel is cleared first so
	 * a repeated call doesn't append duplicate rows.
	 */
	private void addQuestionView() {
		List<NewQuestion> questions = mProfileUser.getQuestions();
		if (questions == null || questions.size() == 0) {
			mQuestionTitleView.setVisibility(View.GONE);
			return;
		}
		mQuestionTitleView.setVisibility(View.VISIBLE);
		mQuestionsView.removeAllViews();
		for (int i = 0; i < questions.size(); i++) {
			NewQuestion question = questions.get(i);
			LinearLayout view = (LinearLayout) LayoutInflater.from(getActivity())
					.inflate(R.layout.profile_question_item, null);
			TextView index = (TextView) view.findViewById(R.id.textView1);
			// Rows are numbered from 1: three questions show 1, 2 and 3.
			index.setText(String.valueOf(i + 1));
			TextView content = (TextView) view.findViewById(R.id.textView5);
			content.setText(question.getQuestion());
			TextView time = (TextView) view.findViewById(R.id.textView6);
			// getAddTime() must not be null. The "kk" pattern is a 24-hour clock, so
			// 14:05 on 3 March shows as "03-03 14:05".
			time.setText(DateFormat.format("MM-dd kk:mm", question.getAddTime().getTime()).toString());
			SmartImageView iv = (SmartImageView) view.findViewById(R.id.imageView2);
			String iconUrl = question.getQuestionImage();
			// A null or empty image URL hides the thumbnail instead of loading it.
			if (iconUrl != null && !iconUrl.equals("")) {
				iv.setImageUrl(question.getQuestionImage());
			} else {
				iv.setVisibility(View.GONE);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.topMargin = getResources().getDimensionPixelOffset(R.dimen.padding_6);
			mQuestionsView.addView(view, params);
			view.setOnClickListener(this);
			// The NewQuestion tag is what onClick uses to recognise a question row and pass it on.
			view.setTag(question);
		}
	}

	/**
	 * Each photo is wrapped in a white LinearLayout with 4 px padding, so the white shows as a
	 * frame around the cropped image.
	 */
	private void addImageView() {
		List<Photo> photos = mProfileUser.getPhotos();
		if (photos == null || photos.size() == 0) {
			mGalleryTitleView.setVisibility(View.GONE);
			mGalleryLineView.setVisibility(View.GONE);
			return;
		}
		mGalleryTitleView.setVisibility(View.VISIBLE);
		mGallery.removeAllViews();

		for (int i = 0; i < photos.size(); i++) {
			LinearLayout photoBorder = new LinearLayout(getActivity());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Only the second photo onward gets a left margin, so the first sits flush with the
			// row's edge.
			if (i != 0) {
				params.leftMargin = getResources().getDimensionPixelOffset(R.dimen.padding_8);
			}
			params.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.padding_8);
			photoBorder.setLayoutParams(params);
			photoBorder.setBackgroundColor(Color.WHITE);
			photoBorder.setPadding(4, 4, 4, 4);
			Tools.ui.fitViewByWidth(getActivity(), photoBorder, 184.0, 184.0, 640.0);

			SmartImageView image = new SmartImageView(getActivity());
			String path = RestClient.getOriginationUrl(getActivity(), photos.get(i).getPhotoName(), null);
			path = RestClient.getImgUrl(path, 2, 80, 200, 200, getActivity());
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			LinearLayout.LayoutParams paramsI = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			image.setLayoutParams(paramsI);
			image.setImageUrl(path);
			image.setOnClickListener(this);
			// The tag holds the final sized URL, which onClick hands to ImageViewActivity as the
			// image to show.
			image.setTag(path);
			photoBorder.addView(image);
			mGallery.addView(photoBorder);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_female_profile, container, false);
	}

	public void onStop() {
		super.onStop();
	}

	/**
	 * The superclass handles the click first, then this method dispatches on the view's identity,
	 * type and tag.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.equals(mSendView)) {
			if (isFriend) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), ChatUiActivity.class);
				intent.putExtra("用户参数", mProfileUser);
				getActivity().startActivity(intent);
			} else {
				// The button is disabled and relabelled before addFriends runs, so a second tap
				// can't send another request.
				mSendView.setText("等待验证");
				mSendView.setEnabled(false);
				mSendView.setTextColor(Color.BLACK);
				addFriends();
			}
		} else if (v instanceof ImageView) {
			String url = (String) v.getTag();
			if (url != null && !url.equals("")) {
				Intent intent = new Intent();
				intent.putExtra("imgkey", url);
				intent.setClass(getActivity(), ImageViewActivity.class);
				getActivity().startActivity(intent);
			}
		} else if (v instanceof LinearLayout && v.getTag() instanceof NewQuestion) {
			NewQuestion q = (NewQuestion) v.getTag();
			// The profile user is attached as the question's asker before the question is passed
			// to NewTalkerGroupActivity2.
			q.setQuestionUser(mProfileUser);
			Intent tent = new Intent();
			tent.setClass(getActivity(), NewTalkerGroupActivity2.class);
			tent.putExtra("参数", q);
			startActivity(tent);
		}
	}
}
