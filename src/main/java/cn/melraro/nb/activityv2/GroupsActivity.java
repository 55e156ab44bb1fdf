package cn.melraro.nb.activityv2;

import android.os.Bundle;

import cn.melraro.nb.BaseActivity;
import cn.melraro.nb.GroupsFragment;

/**
 * Hosts GroupsFragment as a screen of its own.
 */
public class GroupsActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, new GroupsFragment()).commit();
	}
}
