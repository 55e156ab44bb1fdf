/*
 * Shows the rules screen, where the back button closes it and both the right button, relabelled
 * here, and the start button open AddRequestActivity.
 */
package cn.melraro.nb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.melraro.lib.utlis.Tools;

import roboguice.inject.InjectView;

public class RuleActivity extends BaseActivity implements View.OnClickListener{
	@InjectView(R.id.left_button)
	Button mLeft;
	@InjectView(R.id.linearlayout1)
	View mll;
	@InjectView(R.id. imageView1)
	ImageView mIv;
	@InjectView(R.id.right_button)
	Button mRight;
	@InjectView(R.id.button1)
	Button mStart;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rule);
		mRight.setOnClickListener(this);
		mLeft.setOnClickListener(this);
		mRight.setText("提问");
		mStart.setOnClickListener(this);
		
	}
	@Override
	public void onClick(View v) {
		if(v==mLeft)
		{
			finish();
		}
		else if (v==mRight || v==mStart)
		{
			Intent tent = new Intent();
			tent.setClass(this, AddRequestActivity.class);
			startActivity(tent);
			// After the request screen starts, this activity is passed to the helper's remove
			// instead of being finished here.
			Tools.activityhelper.remove(this);
		}
	}

}
