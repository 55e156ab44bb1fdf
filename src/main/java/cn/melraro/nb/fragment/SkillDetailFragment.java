/*
 * Shows one skill and its owner in a centred dialog built from the fragment arguments "skill" and
 * "user". onCreateDialog reads both, reports a visit to the server, and fills the title,
 * description and optional image. All clicks go through onClick: the back button or the background
 * dismisses, other text views save the owner as a local Friend and open the chat screen, and the
 * image opens a viewer using the URL stored in its tag. doLike shows a one-time tip guarded by a
 * shared-preference flag and otherwise calls requestLike, whose reply reveals the tips view and
 * relabels the right button.
 */
package cn.melraro.nb.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import cn.melraro.nb.ChatUiActivity;
import cn.melraro.nb.ImageViewActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.Friend;
import cn.melraro.nb.data.ImgDataTools;
import cn.melraro.nb.data.Skill;
import cn.melraro.nb.data.User;
import cn.melraro.nb.http.RestClient;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Date;

import roboguice.fragment.RoboDialogFragment;

public class SkillDetailFragment extends RoboDialogFragment implements
		View.OnClickListener {
	/**
	 * Assigned in onCreateDialog; onClick compares clicked views against mBack and mRoot by
	 * identity.
	 */
	TextView mDone;
	TextView mBack;
	TextView mTipsView;
	LinearLayout mRoot;

	/**
	 * Filled from the arguments in onCreateDialog; every request and click handler reads them, so
	 * they are only usable after the dialog is created.
	 */
	private Skill mSkill;
	private User mSkillUser;
	protected ImageCallback mImageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Sends a GET with the skill id as text and the owner's user name; the handler is null, so the
	 * reply is ignored.
	 */
	private void requestSkillVisitor() {
		String _url = "/qinqin/skillVisitorAdd";
		RequestParams rqparam = new RequestParams();
		rqparam.put("skillId", mSkill.getId() + "");
		rqparam.put("skillUserName", mSkillUser.getUserName());
		RestClient.get(getActivity(), _url, rqparam, null);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Bundle bundle = getArguments();

		// The arguments must be set and must hold a Serializable Skill under "skill" and a User
		// under "user".
		mSkill = (Skill) bundle.getSerializable("skill");
		mSkillUser = (User) bundle.getSerializable("user");

		// Runs only after both fields are assigned, because the request reads them.
		requestSkillVisitor();
		mImageLoader = ImgDataTools.createImgCallBack(getActivity());

		Dialog dlg = new Dialog(getActivity(), R.style.PauseDialog);
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.fragment_skill_detail, null);

		mRoot = (LinearLayout) layout.findViewById(R.id.skill_detail_root);
		mRoot.setOnClickListener(this);

		TextView skillView = (TextView) layout
				.findViewById(R.id.skill_detail_title);
		skillView.setText(mSkill.getSkillName());

		TextView skillContentView = (TextView) layout
				.findViewById(R.id.skill_detail_content);
		skillContentView.setText(mSkill.getSkillDesc());

		ImageView skillImage = (ImageView) layout
				.findViewById(R.id.skill_detail_image);

		// The image shows only for a non-null, non-empty name; the URL is plain concatenation,
		// e.g. host "img/" and name "a.jpg" give "img/a.jpg", and the tag keeps it for onClick.
		if (mSkill.getSkillImage() != null && mSkill.getSkillImage().equals("") == false) {
			String url = mSkill.getSkillImageHost() + mSkill.getSkillImage();
			Trace.sysout("完整profile url: " + url);
			mImageLoader.setLoadingImage(R.drawable.bg_loading);
			mImageLoader.loadImage(url, skillImage, null);
			skillImage.setTag(url);
			skillImage.setOnClickListener(this);
		} else {
			// A hidden image gets no click listener, so the image branch of onClick is never
			// reached.
			skillImage.setVisibility(View.GONE);
		}

		mTipsView = (TextView) layout.findViewById(R.id.skill_tips);

		mDone = (TextView) layout.findViewById(R.id.dialog_right_btn);
		mBack = (TextView) layout.findViewById(R.id.dialog_left_btn);

		mBack.setOnClickListener(this);
		mDone.setOnClickListener(this);

		Window w = dlg.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		// Centre gravity is written to the window attributes and applied through
		// onWindowAttributesChanged.
		lp.gravity = Gravity.CENTER;

		dlg.onWindowAttributesChanged(lp);

		// Touching outside cancels the dialog; a click on mRoot dismisses it too.
		dlg.setCanceledOnTouchOutside(true);
		dlg.setContentView(layout);
		return dlg;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void doLike() {
		SharedPreferences spf = Config.getSharedPreferences(getActivity(),
				null);
		// The flag defaults to true when it was never stored. It is written false before the tip
		// appears, so the first call only shows the tip and later calls go to requestLike.
		boolean isFirstUnlike = spf.getBoolean("FIRST_LIKE",
				true);
		if (isFirstUnlike) {
			Editor editor = Config.getEditor(getActivity(), null);
			editor.putBoolean("FIRST_LIKE", false).commit();
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.like_skill_tips);
			builder.setTitle(R.string.tips);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.show();

		} else {
			requestLike();
		}
	}

	/**
	 * On success the tips view is shown and mDone is relabelled; there is no failure callback, so
	 * the button stays as it was on error.
	 */
	private void requestLike() {
		String _url = "/qinqin/friendAddBySkill";
		RequestParams rqparam = new RequestParams();
		rqparam.put("skillUserName", mSkillUser.getUserName());
		rqparam.put("skillId", mSkill.getId() + "");
		rqparam.put("skillName", mSkill.getSkillName());

		RestClient.get(getActivity(), _url, rqparam,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						Trace.sysout(content);
						mTipsView.setVisibility(View.VISIBLE);
						mDone.setText("等待验证...");

					}
				});
	}

	@Override
	public void onClick(View v) {
		// Order matters: mBack is a TextView and must be matched before the instanceof TextView
		// test, and mRoot is a LinearLayout. ImageView is not a TextView subclass, so the image
		// reaches the last branch, while mDone falls into the second.
		if (v.equals(mBack) || v.equals(mRoot)) {
			dismiss();
		} else if (v instanceof TextView) {
			// Saves the owner locally with the current time, status 7 and empty application
			// content before the chat screen opens.
			Friend f = new Friend();
			f.addTime = new Date();
			f.setUserName(mSkillUser.getUserName());
			f.status = 7;
			f.applicationContent = "";

			f.setUser(mSkillUser);

			Friend.updateFriend(getActivity(), f);

			Intent i = new Intent();
			i.setClass(getActivity(), ChatUiActivity.class);
			// The owner is passed to ChatUiActivity as a Serializable extra.
			i.putExtra("\u7528\u6237\u53c2\u6570", mSkillUser);
			getActivity().startActivity(i);

		} else if (v instanceof ImageView) {
			String imgKey = (String) v.getTag();
			Intent intent = new Intent();
			intent.putExtra("imgkey", imgKey);
			intent.setClass(getActivity(), ImageViewActivity.class);
			getActivity().startActivity(intent);
		}
	}
}
