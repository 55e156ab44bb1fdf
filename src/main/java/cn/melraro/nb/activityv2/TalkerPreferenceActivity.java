/*
 * Shows a preference screen, setting the light Sherlock theme with a dark action bar before the
 * parent's onCreate runs.
 */
package cn.melraro.nb.activityv2;

import android.os.Bundle;

import cn.melraro.nb.R;

public class TalkerPreferenceActivity extends RoboSherlockPreferenceActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		super.onCreate(savedInstanceState);
	}
}
