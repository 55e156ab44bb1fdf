/*
 * Shows the identity verification status of a user passed in the intent and offers a button
 * leading to SchoolVerifyActivity. When the passed user equals the base class's mUser, onCreate
 * goes straight to SchoolVerifyActivity with need_return set and passes this activity to
 * Tools.activityhelper.remove.
 */
package cn.melraro.nb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.Tools;
import cn.melraro.nb.data.User;

import java.io.Serializable;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_verify_info)
public class VerifyInfoActivity extends BaseActivity implements
		View.OnClickListener, View.OnCreateContextMenuListener {
	public static final String PARAM = "user";

	@InjectView(R.id.verify_image)
	ImageView mImageView;

	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;

	@InjectView(R.id.verify_tips)
	TextView mVerifyTips;

	@InjectView(R.id.verify_done)
	Button mDoneBtn;

	String mPath = "";
	String mKey = "";
	int mSex = -1;
	User mTargetUser;
	String mNickname;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent got = getIntent();
		Serializable objs = got.getSerializableExtra(VerifyInfoActivity.PARAM);
		// A missing extra leaves mTargetUser null, and a non-User extra shows a toast. In both
		// cases the views are still set up, without the tip text.
		if (objs != null) {
			if (objs instanceof User) {
				mTargetUser = (User) objs;
				if (mTargetUser.equals(mUser)) {
					Intent tent = new Intent();
					tent.setClass(this, SchoolVerifyActivity.class);
					tent.putExtra("need_return", true);
					startActivity(tent);
					Tools.activityhelper.remove(this);
				}
			} else {
				Toast.makeText(getApplicationContext(), "请确保参数是User对象",
						Toast.LENGTH_SHORT).show();
			}
		}
		// initViews runs in every branch, including after SchoolVerifyActivity has been started
		// for the user's own entry.
		initViews();
	}

	private void initViews() {
		mImageView.setOnClickListener(this);
		mProgress.setVisibility(View.GONE);

		mDoneBtn.setOnClickListener(this);
		if (mTargetUser != null) {
			mVerifyTips.setText("TA已获得小区真实身份认证,确认为"
					+ mTargetUser.getSchool() + "的居民");

		}
		Tools.ui.fitViewByWidth(VerifyInfoActivity.this, mImageView, 500,
				168, 640);
	}

	/**
	 * Only the done button reacts here, even though the image also has this listener.
	 */
	@Override
	public void onClick(View v) {
		if (v.equals(mDoneBtn)) {
			Intent tent = new Intent();
			tent.setClass(this, SchoolVerifyActivity.class);
			tent.putExtra("need_return", true);
			startActivity(tent);
		}
	}
}
