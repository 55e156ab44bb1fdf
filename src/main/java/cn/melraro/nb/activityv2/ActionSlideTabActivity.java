package cn.melraro.nb.activityv2;

import android.os.Bundle;

import cn.melraro.nb.BaseActivity;

/**
 * A developer's test screen that WelcomeActivity can open; it shows only the action bar.
 */
public class ActionSlideTabActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("ActionSlideTab");
	}
}
