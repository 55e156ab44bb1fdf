/*
 * Shows a user's profile by hosting a ProfileFragment in a layout chosen by the user's sex, then
 * handing that user to the fragment.
 */
package cn.melraro.nb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.melraro.nb.data.User;
import cn.melraro.nb.fragment.ProfileFragment;

public class UserProfileActivity extends BaseActivity implements
		View.OnClickListener {

	private ProfileFragment mFragment;
	private User mProfileUser;
	public static String FRIEND_PARAM = "add_friend";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent params = getIntent();
		// The intent must carry the User under "USER". A sex of 0 selects the female layout and
		// fragment id; any other value selects the male ones.
		mProfileUser = (User) params.getSerializableExtra("USER");
		if (mProfileUser.getSex() == 0) {
			setContentView(R.layout.activity_female_userprofile);
			mFragment = (ProfileFragment) getSupportFragmentManager()
					.findFragmentById(R.id.fragment_female_profile);
		} else {
			setContentView(R.layout.activity_male_userprofile);
			mFragment = (ProfileFragment) getSupportFragmentManager()
					.findFragmentById(R.id.fragment_male_profile);
		}

		// The fragment comes from the inflated layout, so setContentView has to run before
		// findFragmentById can find it.
		mFragment.setProfileUser(mProfileUser);
		
		mFragment.setFromTab(false);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

	}

}
