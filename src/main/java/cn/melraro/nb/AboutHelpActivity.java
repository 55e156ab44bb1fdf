/*
 * Help screen with a back button, a right button labelled for asking, and a start button. onCreate
 * sets the layout, wires all three buttons to one click handler and resizes the image, panel and
 * start button through Tools.ui. Back finishes the screen. The other two buttons open
 * CategoryActivity with ispublic set to true and then drop this screen through
 * Tools.activityhelper.
 */
package cn.melraro.nb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.melraro.lib.utlis.Tools;

import roboguice.inject.InjectView;

public class AboutHelpActivity extends BaseActivity implements View.OnClickListener {
	@InjectView(R.id.left_button) Button mLeft;
	@InjectView(R.id.right_button) Button mRight;
	@InjectView(R.id.button1) Button mStart;
	@InjectView(R.id.imageView1) ImageView mIv; 
	@InjectView(R.id.linearlayout1) View mll;
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_abouthelp);
		mRight.setOnClickListener(this);
		mLeft.setOnClickListener(this);
		mRight.setText("提问");
		mStart.setOnClickListener(this);
		
		Tools.ui.fitViewByWidth(getApplicationContext(), mIv, 640, 2667, 640);
		Tools.ui.fitViewByWidth(getApplicationContext(), mll, 640, 170, 640);
		Tools.ui.fitViewByWidth(getApplicationContext(), mStart, 543, 83, 640);
	}
	
	@Override
	public void onClick(View v) {
		if(v == mLeft) {
			finish();
		} else if(v == mRight || v==mStart)	{
			Intent tent = new Intent();
			tent.setClass(this, CategoryActivity.class);
			tent.putExtra("ispublic", true);
			startActivity(tent);					
			// 关闭当前页面
			Tools.activityhelper.remove(this);
		}
	}
}
