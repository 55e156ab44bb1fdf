/*
 * Shows a user's profile in RoboGuice-injected views and lets the viewer open the avatar, settings
 * or profile editing, or add the user as a friend. The user comes from the "USER" argument in
 * onActivityCreated or from setProfileUser. requestUserInfo then fetches fresh data through
 * /qinqin/userGet. responseHandler stores the reply in mProfileUser and isFriend and redraws with
 * initProfileView. bPause, set in onPause, makes replies that arrive afterwards be ignored until
 * onResume reloads on the "flag_for_user_info_update" preference.
 */
package cn.melraro.nb.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.melraro.lib.imgcache.ICallback;
import cn.melraro.lib.imgcache.ImageCallback;
import cn.melraro.lib.utlis.TimeUtils;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.CoverViewPagerActivity;
import cn.melraro.nb.EditProfileActivity;
import cn.melraro.nb.ImageViewActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.SysActivity;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.ImgDataTools;
import cn.melraro.nb.data.User;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.view.RoundImageView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import roboguice.inject.InjectView;

public class ProfileFragment extends LocationFragment implements View.OnClickListener{

	/**
	 * These fields are filled by RoboGuice view injection from the fragment's layout.
	 */
	@InjectView(R.id.title) TextView mTitle;

	@InjectView(R.id.left_button) Button mLeft;
	@InjectView(R.id.right_button) Button mRight;
	@InjectView(R.id.profile_nickname) TextView mNicknameView;
	@InjectView(R.id.profile_school) TextView mSchoolView;
	@InjectView(R.id.profile_personal_info) TextView mInfoView;
	@InjectView(R.id.profile_head_image) RoundImageView mHeadView;
	@InjectView(R.id.profile_age) TextView mAgeView;
	@InjectView(R.id.profile_astro) TextView mAstroView;
	@InjectView(R.id.profile_subject) TextView mSubjectView;
	@InjectView(R.id.profile_add_friends) Button mSendView;
	@InjectView(R.id.profile_card) ImageView mCardView;
	@InjectView(R.id.progressBar1) protected ProgressBar mProgress;

	/**
	 * Created in onActivityCreated; initProfileView uses it to load the avatar into mHeadView.
	 */
	protected ImageCallback mImageLoader;
	protected User mProfileUser;
	/**
	 * Taken from the userGet reply together with the user.
	 */
	protected boolean isFriend = false;

	private int mWidth = 60;

	/**
	 * When true, the left and right buttons get settings and edit labels; when false, the right
	 * button is hidden and the left button finishes the activity.
	 */
	protected boolean isFromTab = true;
	/**
	 * Set in onPause and cleared only when onResume reloads, so while it is true every userGet
	 * reply is dropped.
	 */
	private boolean bPause;



	/**
	 * Shared by every requestUserInfo call. A result of 1 replaces mProfileUser with the server's
	 * user and redraws; any other result or a failure changes nothing.
	 */
	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String result) {
			Trace.sysout(result);
			if(!bPause){
				Api.userGet api = Api.userGet_api(getActivity(), result);
				if(api.result == 1){
					mProfileUser = api.user;
					isFriend = api.isFriend;
					initProfileView();
				}
			}
		}
		@Override
		public void onFailure(Throwable error) {}
	};

	/**
	 * Only onPostExecute does work: it puts the loaded bitmap into the round head view.
	 */
	ICallback mImageCallBack = new ICallback(){

		@Override
		public void onPreExecute() {
		}

		@Override
		public void onProgressUpdate(Integer... progress) {
		}

		@Override
		public void onCancelled() {
		}

		@Override
		public void onPostExecute(Bitmap result) {
			mHeadView.setImageBitmap(result);
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * With no fragment arguments, onActivityCreated requests data for this user, so it must be set
	 * before then.
	 */
	public void setProfileUser(User u){
		mProfileUser = u;
	}

	public void setFromTab(boolean value){
		isFromTab = value;
	}

	/**
	 * Opens a file from the app's assets and returns null when it can't be opened.
	 */
	public Drawable getBG(String path) {
		Drawable drawable = null;
		try {
			InputStream is = getActivity().getAssets().open(path);
			drawable = new BitmapDrawable(getResources(), is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return drawable;
	}

	@Override
	public void onPause(){
		super.onPause();
		bPause = true;
	}



	@Override
	public void onResume(){
		// Reloads only when "flag_for_user_info_update" is true. After a reload the flag is stored
		// as false, so later resumes reload only when it is set again.
		boolean need = Config.getSharedPreferences(getActivity(),null).getBoolean("flag_for_user_info_update", false);
		if(need){
			// bPause is cleared only here, so after a resume without the flag, later replies are
			// still ignored.
			bPause = false;
			requestUserInfo();
			Config.getEditor(getActivity(), null).putBoolean("flag_for_user_info_update", false).commit();
		}
		super.onResume();
	}

	/**
	 * Needs a non-null mProfileUser; the reply is handled by responseHandler.
	 */
	protected void requestUserInfo(){
		String url = "/qinqin/userGet";
		RequestParams params = new RequestParams();
		params.put("userName", mProfileUser.getUserName());

		Trace.sysout("userName: "+mProfileUser.getUserName());
		RestClient.get(getActivity(), url, params, responseHandler);
	}

	/**
	 * Sends a friend request for the shown user; the reply is only logged and the views are not
	 * changed.
	 */
	protected void addFriends(){
		String url = "/qinqin/friendAddByCommon";
		RequestParams params = new RequestParams();
		params.put("userName", mProfileUser.getUserName());

		RestClient.get(getActivity(), url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String result) {
				Trace.sysout(result);
			}
		});
	}

	/**
	 * Compares the stored "user_name" preference with the profile's user name, and returns true
	 * when no profile user is set.
	 */
	public boolean isMe(){
		if(mProfileUser != null){
			String id = Config.getSharedPreferences(getActivity(),null).getString("user_name", "");
			return id.equals(mProfileUser.getUserName());
		}
		return true;
	}

	/**
	 * Does nothing without a user. If the birthday doesn't parse, the age and star-sign views keep
	 * their old text. With an empty school, the post goes into the school view and the subject is
	 * left unchanged. An empty resume hides the info view, and nothing here shows it again.
	 */
	protected void initProfileView(){
		if(mProfileUser != null){
			mSendView.setOnClickListener(this);
			Date birthday = TimeUtils.StringToDate(mProfileUser.getBirthDay());
			if(birthday != null){
				String astro = TimeUtils.dateToConstellation(birthday);
				int age = TimeUtils.getAge(birthday);
				mAgeView.setText(age+"");
				mAstroView.setText(astro);
			}

			mNicknameView.setText(mProfileUser.getNickName());
			mTitle.setText(mProfileUser.getNickName());
			String sc = mProfileUser.getSchool();
			if(sc != null && !sc.equals("")){
				mSchoolView.setText(mProfileUser.getSchool());
				mSubjectView.setText(mProfileUser.getSpecialty());
			}else{
				mSchoolView.setText(mProfileUser.getPost());
			}
			String info = mProfileUser.getResume();
			if(info != null && !info.equals(""))
				mInfoView.setText(mProfileUser.getResume());
			else
				mInfoView.setVisibility(View.GONE);

			String url = mProfileUser.getHeadPic();
			// The converted URL, not the raw head-pic key, is what gets tested and loaded.
			url = RestClient.getImgUrl(url, -1, -1, -1, -1, getActivity());
			if(url != null && !url.equals("")){
				// Avatar taps are enabled only when there is an image URL; onClick then passes the
				// raw key to the viewer.
				mHeadView.setOnClickListener(this);
				mImageLoader.loadImage(url, mImageCallBack);
			}
			if(isMe()){
				mSendView.setVisibility(View.GONE);
			}


			if(isFromTab){
				mLeft.setText(R.string.sys);
				mRight.setText(R.string.edit);
			}else{
				mRight.setVisibility(View.GONE);
			}

			String tag = mProfileUser.getBgImage();
			if (!TextUtils.isEmpty(tag)) {
				// The background tag is mapped to an asset path and loaded through getBG; a failed
				// open gives null, which clears the card image.
				Drawable background = getBG(CoverViewPagerActivity.getPathById(tag));
				mCardView.setImageDrawable(background);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		// The user is stored as a Serializable under "USER".
		outState.putSerializable("USER", mProfileUser);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		if(args != null){
			boolean need = args.getBoolean("NEED_REFRESH",false);
			if(mProfileUser == null||need){
				mProfileUser = (User) args.getSerializable("USER");
				requestUserInfo();
			}
		}else if(args == null){
			requestUserInfo();
		}

		mImageLoader = ImgDataTools.createImgCallBack(getActivity());
		mWidth = RestClient.getBasicAvatarWidth(getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		if(v.equals(mHeadView)){
			String url = mProfileUser.getHeadPic();
			if(url != null && !url.equals("")){
				Intent intent = new Intent();
				intent.putExtra("imgkey", url);
				intent.setClass(getActivity(), ImageViewActivity.class);
				getActivity().startActivity(intent);
			}
		}
		else if(v == mLeft){
			if(isFromTab){
				Intent i = new Intent();
				i.setClass(getActivity(), SysActivity.class);
				startActivity(i);
			}else{
				getActivity().finish();
			}
		}else if(v == mRight){
			Intent i = new Intent();
			i.setClass(getActivity(), EditProfileActivity.class);
			startActivity(i);
		}
	}
}
