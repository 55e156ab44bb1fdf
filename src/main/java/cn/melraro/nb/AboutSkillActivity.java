/*
 * Skill introduction screen with back, add and start buttons. It is laid out and sized like the
 * help screen. Back finishes it. Add and start both open AddSkillActivity with no extras and then
 * remove this screen through Tools.activityhelper.
 */
package cn.melraro.nb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.melraro.lib.utlis.Tools;

import roboguice.inject.InjectView;

public class AboutSkillActivity extends BaseActivity implements View.OnClickListener {
	@InjectView(R.id.left_button) Button mLeft;
	@InjectView(R.id.right_button) Button mRight;
	@InjectView(R.id.button1) Button mStart;
	@InjectView(R.id.imageView1) ImageView mIv; 
	@InjectView(R.id.linearlayout1) View mll;
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_aboutskill);
		mRight.setOnClickListener(this);
		mLeft.setOnClickListener(this);
		mRight.setText("添加");
		mStart.setOnClickListener(this);
		
		Tools.ui.fitViewByWidth(getApplicationContext(), mIv, 640, 2164, 640);
		Tools.ui.fitViewByWidth(getApplicationContext(), mll, 640, 170, 640);
		Tools.ui.fitViewByWidth(getApplicationContext(), mStart, 543, 83, 640);
	}
	
	@Override
	public void onClick(View v) {
		if(v == mLeft) {
			finish();
		} 
		// This is a plain if rather than else-if, but v matches at most one button, so only one
		// branch runs per click.
		if(v == mRight || v==mStart)	{
			Intent tent = new Intent();
			tent.setClass(this, AddSkillActivity.class);
			startActivity(tent);					
			Tools.activityhelper.remove(this);
		}
	}
}
