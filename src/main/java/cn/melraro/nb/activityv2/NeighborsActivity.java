package cn.melraro.nb.activityv2;

import android.os.Bundle;

import cn.melraro.nb.BaseActivity;
import cn.melraro.nb.NeighborsFragment;

/**
 * Hosts NeighborsFragment as a screen of its own.
 */
public class NeighborsActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, new NeighborsFragment()).commit();
	}
}
