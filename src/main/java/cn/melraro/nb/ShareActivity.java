/*
 * Shows a fixed share screen: it sizes the share image by screen width, sets the title, hides the
 * right button and finishes when the left button is tapped.
 */
package cn.melraro.nb;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melraro.lib.utlis.Tools;

import roboguice.inject.InjectView;

public class ShareActivity extends BaseActivity implements View.OnClickListener {
	@InjectView(R.id.title)
	TextView mTitle;
	@InjectView(R.id.left_button)
	View mLeft;
	@InjectView(R.id.right_button)
	View mRight;
	@InjectView(R.id.imageView1)
	ImageView mIcShare;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		Tools.ui.fitViewByWidth(getApplicationContext(), mIcShare, 600.0, 600.0, 640.0);
		mLeft.setOnClickListener(this);
		mRight.setVisibility(View.GONE);
		mTitle.setText("与死党一起玩邻宝");
	}
	@Override
	public void onClick(View v) {
		// Only the left button has a listener, so it is the only view checked.
		if(v==mLeft){
			finish();;
		}
	}
}
