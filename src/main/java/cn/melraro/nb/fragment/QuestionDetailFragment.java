/*
 * A dialog fragment that shows the question belonging to the User passed as the "USER" argument.
 * onCreateDialog fills in the question text, loads the optional question image and wires the two
 * buttons. Back dismisses the dialog. Done dismisses it and opens SbhelpActivity with the same
 * user, and tapping the image opens the full-screen viewer.
 */
package cn.melraro.nb.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melraro.lib.imgcache.ImageCallback;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.ImageViewActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.SbhelpActivity;
import cn.melraro.nb.data.ImgDataTools;
import cn.melraro.nb.data.NewQuestion;
import cn.melraro.nb.data.User;
import cn.melraro.nb.http.RestClient;

import roboguice.fragment.RoboDialogFragment;

public class QuestionDetailFragment extends RoboDialogFragment implements View.OnClickListener {

	protected ImageCallback mImageLoader;
	private NewQuestion mQuestion;
	private User user;
	
	TextView mBack;
	TextView mDone;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override 
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The arguments must hold a User under "USER" whose getQuestion is non-null, or the lines
		// below fail.
		user = (User) getArguments().getSerializable("USER");
		mQuestion = user.getQuestion();
		mImageLoader = ImgDataTools.createImgCallBack(getActivity());
		Dialog dlg = new Dialog(getActivity(), R.style.PauseDialog);
		LinearLayout view = (LinearLayout) ((LayoutInflater) getActivity().getSystemService("layout_inflater"))
				.inflate(R.layout.fragment_question_detail, null);

		TextView questionContentView = (TextView)view.findViewById(R.id.question_detail_content);
		questionContentView.setText(mQuestion.getQuestion());

		ImageView questionImage = (ImageView)view.findViewById(R.id.quesiton_detail_image);
		if(mQuestion.getQuestionImage() != null && !mQuestion.getQuestionImage().equals("")){
			String url = mQuestion.getQuestionImage();
			Trace.sysout("profile url: " + url);

			// The loading drawable is shown until the image arrives.
			mImageLoader.setLoadingImage(R.drawable.bg_loading);
			mImageLoader.loadImage(RestClient.getOriginationUrl(getActivity(), url, null), 
					questionImage, null);

			// The raw key, not the built URL, is kept in the tag and later passed to the image
			// viewer.
			questionImage.setTag(url);
			questionImage.setOnClickListener(this);
		}else{
			questionImage.setVisibility(View.GONE);
		}

		mDone = (TextView) view.findViewById(R.id.dialog_right_btn);
		mBack = (TextView) view.findViewById(R.id.dialog_left_btn);
		mBack.setOnClickListener(this);
		mDone.setOnClickListener(this);

		// Centres the dialog by changing its window attributes and applying them through
		// onWindowAttributesChanged.
		Window w = dlg.getWindow();
		android.view.WindowManager.LayoutParams lp = w.getAttributes();
		lp.gravity = Gravity.CENTER;
		dlg.onWindowAttributesChanged(lp);
		// A touch outside the dialog dismisses it, just as the back button does.
		dlg.setCanceledOnTouchOutside(true);
		dlg.setContentView(view);
		return dlg;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		if(v.equals(mBack)){
			dismiss();
		}else if(v.equals(mDone)){
			dismiss();
			Intent i = new Intent();
			i.setClass(getActivity(), SbhelpActivity.class);
			i.putExtra(SbhelpActivity.PARAM, user);
			getActivity().startActivity(i);
		}else if(v instanceof ImageView){
			String url = (String) v.getTag();
			Intent intent = new Intent();
			intent.putExtra("imgkey", url);
			intent.setClass(getActivity(), ImageViewActivity.class);
			getActivity().startActivity(intent);
		}
	}
}
