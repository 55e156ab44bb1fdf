/*
 * Runs the "me" tab: it shows the signed-in user's profile summary and sends taps on its rows to
 * other screens. The user comes from the "USER" argument in onCreate and is drawn in
 * onActivityCreated. On every resume the user is fetched again, saved as the current user and
 * redrawn, and the new-friend and favourite badges are refreshed from push counts. A broadcast
 * receiver is held from onCreateView to onDestroyView, and it fetches the user again when the
 * WeChat login or bind flow dismisses its progress.
 */
package cn.melraro.nb.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.AboutHelpActivity;
import cn.melraro.nb.AboutSkillActivity;
import cn.melraro.nb.ActFlashPlay;
import cn.melraro.nb.BaseActivity;
import cn.melraro.nb.EditProfileActivity;
import cn.melraro.nb.FindFriendActivity;
import cn.melraro.nb.FriendsContactActivity;
import cn.melraro.nb.MainTabActivity;
import cn.melraro.nb.MyFavActivity;
import cn.melraro.nb.MyRequest2Activity;
import cn.melraro.nb.MyRequest830Activity;
import cn.melraro.nb.MySkillsActivity;
import cn.melraro.nb.NewFriendsActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.SysActivity;
import cn.melraro.nb.WebViewActivity;
import cn.melraro.nb.activityv2.FavDiscountActivity;
import cn.melraro.nb.activityv2.RoboSherlockFragment;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.User;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.manager.WXManager;
import cn.melraro.nb.push.PushMessage;
import cn.melraro.nb.wxapi.LoginByWxStateReceiver;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import roboguice.inject.InjectView;

public class MyselfFragment extends RoboSherlockFragment implements
		View.OnClickListener {
	@InjectView(R.id.name)
	TextView mName;

	@InjectView(R.id.tuokehao)
	TextView mTakerHao;

	@InjectView(R.id.ll_bingwx)
	LinearLayout mBindWx;
	
	@InjectView(R.id.alreadyhelped)
	LinearLayout mAlreadyhelped;
	
	@InjectView(R.id.addressname)
	ImageView mAddressName;

	@InjectView(R.id.avatarpreview)
	ImageView mHeadView;

	@InjectView(R.id.my_scorecoins)
	TextView mCoins;

	@InjectView(R.id.daoshi)
	View mDaoshi;

	@InjectView(R.id.sex)
	TextView mSex;

	@InjectView(R.id.myquestionorrequest)
	LinearLayout mQuestionCenter;

	@InjectView(R.id.questiontips)
	View mTipsForQuestion;
	@InjectView(R.id.myskillorrequest)
	LinearLayout mCenter;

	@InjectView(R.id.skilltips)
	View mTips;
	
	@InjectView(R.id.infotips)
	View mInfotips;

	@InjectView(R.id.centerdes)
	TextView mCenterdes;

	@InjectView(R.id.centerdesquestion)
	TextView mCenterdesQuestion;

	@InjectView(R.id.myyaoqing)
	LinearLayout mInvite;
	
	@InjectView(R.id.settips)
	View mSetTips;
	
	@InjectView(R.id.my_score)
	TextView mScoreView;

	@InjectView(R.id.my_coin)
	TextView mCoinView;

	@InjectView(R.id.userinfo)
	LinearLayout mUserinfo;

	@InjectView(R.id.myfavatoe)
	LinearLayout mMyFav;
	
	@InjectView(R.id.friends_my)
	LinearLayout mMyFriends;
	
	@InjectView(R.id.friends_new)
	LinearLayout mNewFriends;
	
	@InjectView(R.id.newfriend_unread_tv)
	TextView mUnreadTv;
	
	@InjectView(R.id.friends_find)
	LinearLayout mFindFriends;
	
	@InjectView(R.id.auth)
	ImageView mAuthIcon;
	
	@InjectView(R.id.auth_tips)
	TextView mAuthTips;

	@InjectView(R.id.myfavatoetips)
	View mMyFavTips;

	@InjectView(R.id.sysset)
	LinearLayout mSysset;

	@InjectView(R.id.ll_myfav)
	LinearLayout mFav;

	/**
	 * This starts as the "USER" argument and is replaced after each successful fetch. The skill
	 * and question rows only get click listeners inside initProfileView once it is non-null, so
	 * their onClick branches can read it.
	 */
	protected User mProfileUser;
	/**
	 * This is set in onCreate only when an activity is attached, and the bind-row click uses it.
	 */
	private WXManager mWxManager;

	/**
	 * When the WeChat flow reports dismiss, the user is fetched again so the bind row reflects the
	 * new openid; show does nothing.
	 */
	private LoginByWxStateReceiver mStateReceiver = new LoginByWxStateReceiver(
			new LoginByWxStateReceiver.progressState() {

				@Override
				public void show() {
					
				}

				@Override
				public void dismiss() {
					requestUserInfo();
				}
				
			});

	/**
	 * This runs from onActivityCreated and again after each fetch, so every toggle sets both of
	 * its states. Visibility goes to shown or gone, and each listener is either set or cleared.
	 */
	protected void initProfileView() {
		if (mProfileUser != null) {
			String openid = mProfileUser.getWeixin_openid();
			// An empty openid means WeChat is not bound, so the bind row is shown and made
			// clickable; otherwise it is hidden and its listener removed.
			if (TextUtils.isEmpty(openid)) {
				mBindWx.setVisibility(View.VISIBLE);
				mBindWx.setOnClickListener(this);
			} else {
				mBindWx.setVisibility(View.GONE);
				mBindWx.setOnClickListener(null);
			}

			// The level text is written only when the level name is non-empty, so an earlier value
			// stays otherwise.
			if (!TextUtils.isEmpty(mProfileUser.getLevelName())) {
				mScoreView.setText(mProfileUser.getLevelName());
			}
			
			if (getActivity() != null) {
				mAddressName.setImageDrawable(BaseActivity.drawableForAddressName(getActivity(),
						mProfileUser.getLevelName()));
			}
			
			if (mProfileUser.getAuth() == User.Auth._1) {
				mAuthIcon.setImageResource(R.drawable.ic_authed);
				mAuthTips.setText("认证用户");
			} else {
				mAuthIcon.setImageResource(R.drawable.ic_auth);
				mAuthTips.setText("未认证");
			}

			// Users of type 2 get the extra entry, which opens WebViewActivity with a fixed url
			// and title. Other types have it hidden.
			if (mProfileUser.getUserType() == 2) {
				mDaoshi.setVisibility(View.VISIBLE);
				mDaoshi.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (getActivity() != null) {
							Intent tent = new Intent();
							tent.setClass(getActivity(),
									WebViewActivity.class);
							tent.putExtra("url",
									"http://mobile-web.app.example/teacherHelper/");
							tent.putExtra("title", "导师说明");
							startActivity(tent);
						}
					}
				});
			} else {
				mDaoshi.setVisibility(View.GONE);
			}

			mCoins.setText(String.valueOf(mProfileUser.getScore()));

			String nianji = mProfileUser.getEntranceYear();
			StringBuilder sexBuilder = new StringBuilder();
			// Sex 0 and 1 pick the female or male background; any other value leaves the
			// background unchanged.
			if (mProfileUser.getSex() == 0) {
				sexBuilder.append("♀");
				mSex.setBackgroundResource(R.drawable.bg_dash_female);

			} else if (mProfileUser.getSex() == 1) {
				sexBuilder.append("♂");
				mSex.setBackgroundResource(R.drawable.bg_dash_male);
			}
			TextUtils.isEmpty(nianji);
			mName.setText(mProfileUser.getNickName());

			// A null question list is shown as a count of 0. For example, three questions give
			// "我的提问：3".
			String gettext = "我的提问：";
			if (mProfileUser.getQuestions() != null) {
				gettext += mProfileUser.getQuestions().size();
			} else {
				gettext += "0";
			}
			mCenterdesQuestion.setText(gettext);

			String text = "我的技能：";
			if (mProfileUser.getSkills() != null) {
				text += mProfileUser.getSkills().size();
			} else {
				text += "0";
			}
			mCenterdes.setText(text);
			mQuestionCenter.setOnClickListener(this);
			mCenter.setOnClickListener(this);

			String headPic = mProfileUser.getHeadPic();
			// The avatar is loaded only for a non-empty picture name, turned into a full URL by
			// RestClient.getImgUrl with every size argument set to -1.
			if (headPic != null && !headPic.equals("")) {
				headPic = RestClient.getImgUrl(headPic, -1,-1,-1,-1, getActivity());
				mImageLoader.displayImage(headPic, mHeadView);
			}

			mTakerHao.setText("邻宝号：" + mProfileUser.getNumberAccount());
			
			// The info tip stays visible unless the auth value is 1 or 9.
			if (mProfileUser.getAuth() != 1
					&& mProfileUser.getAuth() != 9) {
				mInfotips.setVisibility(View.VISIBLE);
			} else {
				mInfotips.setVisibility(View.GONE);
			}
			// A coin value of 0 leaves the coin view's existing text unchanged.
			if (mProfileUser.getCoin() != 0) {
				mCoinView.setText(mProfileUser.getCoin()+"");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The receiver is registered each time a view is created and unregistered in
		// onDestroyView, which keeps the two calls paired.
		getSherlockActivity().registerReceiver(mStateReceiver, LoginByWxStateReceiver.getIntentFilter());
		return inflater.inflate(R.layout.fragment_myselft, container, false);
	}

	@Override
	public void onDestroyView() {
		getSherlockActivity().unregisterReceiver(mStateReceiver);
		super.onDestroyView();
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mUserinfo.setOnClickListener(this);
		mSysset.setOnClickListener(this);

		mAlreadyhelped.setOnClickListener(this);
		mMyFav.setOnClickListener(this);
		mMyFriends.setOnClickListener(this);
		mNewFriends.setOnClickListener(this);
		mFindFriends.setOnClickListener(this);
		mInvite.setOnClickListener(this);
		mFav.setOnClickListener(this);

		// The bind row is first decided from mUser when the view is created; initProfileView later
		// decides it again from mProfileUser.
		String openid = mUser.getWeixin_openid();
		if (TextUtils.isEmpty(openid)) {
			mBindWx.setVisibility(View.VISIBLE);
			mBindWx.setOnClickListener(this);
		} else {
			mBindWx.setVisibility(View.GONE);
			mBindWx.setOnClickListener(null);
		}
	}
	/**
	 * This reads mProfileUser without a null check; its only caller runs it right after storing a
	 * fetched user. The question tip is only ever hidden here, while the skill tip is set both
	 * ways.
	 */
	private void skillOrQuestionTips() {
		
			// 一个都没有 更新提示
			if (mProfileUser.getQuestions() != null
					&& mProfileUser.getQuestions().size() != 0) {
				mTipsForQuestion.setVisibility(View.GONE);
			}
			if (mProfileUser.getSkills() != null
					&& mProfileUser.getSkills().size() != 0) {
				mTips.setVisibility(View.GONE);
			} else {
				mTips.setVisibility(View.VISIBLE);
			}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getSherlockActivity()!=null){
			mWxManager = WXManager.getInstance(getSherlockActivity());
		}
		
		Bundle bundle = getArguments();
		if (bundle != null) {
			// An existing user is kept, so the argument only fills an empty field.
			if (mProfileUser == null) {
				mProfileUser = (User) bundle.getSerializable("USER");
			}
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if(getSherlockActivity()!=null){
			setActionBarCustormView();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * The shared custom action bar is reused with the title "我" and both side panels hidden.
	 * Nothing changes when no custom view is set.
	 */
	private void setActionBarCustormView() {
		View view=getSherlockActivity().getSupportActionBar().getCustomView();
		if (view != null) {
			View rightpanel = view.findViewById(R.id.right_panel);
			View leftpanel = view.findViewById(R.id.left_panel);
			TextView title = (TextView) view.findViewById(R.id.title_area2);
			title.setText("我");
			rightpanel.setVisibility(View.GONE);
			leftpanel.setVisibility(View.GONE);
		}
	}
	
	public void notifyNewFriends() {
		int friendCount = PushMessage.getFriendMessageCount(getActivity()); 
		// The null check covers calls made before the views are injected. A count of 0 makes the
		// badge INVISIBLE, so it still keeps its space in the layout.
		if (mUnreadTv != null) {
			if (friendCount > 0) {
				mUnreadTv.setVisibility(View.VISIBLE);
				mUnreadTv.setText(String.valueOf(friendCount));
			} else {
				mUnreadTv.setVisibility(View.INVISIBLE);
			}
		}
		
	}
	@Override
	public void onResume() {
		super.onResume();
		
		// Each resume fetches the user again and recomputes both badges, which picks up changes
		// made on screens opened from this tab.
		requestUserInfo();

		notifyFav();
		notifyNewFriends();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initProfileView();
		// The "beforeFirstClick" preference is cleared before the host updates its tabs; the cast
		// requires the host to be MainTabActivity.
		Config.getEditor(getActivity(), null).putBoolean("beforeFirstClick", false).commit();
		((MainTabActivity) getActivity()).updateTabStatus();
	}

	@Override
	public void onClick(View v) {
		// Clicks that arrive after the fragment has detached are ignored, since every branch needs
		// the activity.
		if (getActivity() == null) {
			return;
		}
		if (v == mBindWx) {
			// The WeChat manager is flagged for binding before the login flow starts.
			mWxManager.setToBind(true);
			mWxManager.loginByWx();
		} else if (v == mFav) {
			Intent intent = new Intent();
			intent.setClass(getSherlockActivity(), FavDiscountActivity.class);
			startActivity(intent);
		} else if (v == mInvite) {

			 Intent intent=new Intent();
			 // The invite page URL is built from the REST base URL with the stored access token as
			 // a query parameter.
			 String importUrl = RestClient.BASE_URL+"/qinqin/invitePage?access_token="+Config.getAccessToken(getActivity());
			 intent.putExtra("importUrl", importUrl);
			 intent.setClass(getActivity(),
			 ActFlashPlay.class);
			 startActivity(intent);

		} else if (v == mMyFav) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), MyFavActivity.class);
			startActivity(intent);
			// Opening favourites clears any pending favourite-update count, so notifyFav hides the
			// tip on the next resume.
			int count = PushMessage.getFavUpdateCount(getActivity());
			if (count > 0) {
				PushMessage.resetFavUpdateCount(getActivity());
			}
			
		} else if (v == mAlreadyhelped) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), MyRequest2Activity.class);
			startActivity(intent);
		} else if (v==mSysset) {
			Intent tent = new Intent();
			tent.setClass(getActivity(), SysActivity.class);
			startActivity(tent);
		}
		else if (v == mCenter) {
			Intent tent = new Intent();
			// A non-empty skill list opens the skill manager; otherwise an introduction screen
			// opens instead. The question row below follows the same rule.
			if (mProfileUser.getSkills() != null
					&& mProfileUser.getSkills().size() != 0) {
				tent.setClass(getActivity(), MySkillsActivity.class);
			} else {
				tent.setClass(getActivity(), AboutSkillActivity.class);
			}
			startActivity(tent);
		} else if (v == mQuestionCenter) {
			Intent tent = new Intent();
			if (mProfileUser.getQuestions() != null
					&& mProfileUser.getQuestions().size() != 0) {
				tent.setClass(getActivity(), MyRequest830Activity.class);
			} else {
				tent.setClass(getActivity(), AboutHelpActivity.class);
			}
			startActivity(tent);
		} else if (v == mUserinfo) {
			Intent tent = new Intent();
			tent.setClass(getSherlockActivity(), EditProfileActivity.class);
			startActivity(tent);
		} else if (v.equals(mFindFriends)) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), FindFriendActivity.class);
			getActivity().startActivity(intent);
		} else if (v.equals(mMyFriends)) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), FriendsContactActivity.class);
			getActivity().startActivity(intent);
		} else if (v.equals(mNewFriends)) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), NewFriendsActivity.class);
			getActivity().startActivity(intent);
		} 
	}

	public void notifyFav() {
		// The tip is made INVISIBLE rather than gone when there are no updates, so the row layout
		// stays the same.
		if (mMyFavTips != null) {
			int timelineCount = PushMessage.getFavUpdateCount(getActivity()); 
			if (timelineCount > 0) {
				mMyFavTips.setBackgroundResource(R.drawable.friendactivity_newnotice);
				mMyFavTips.setVisibility(View.VISIBLE);
			} else {
				mMyFavTips.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * 重新获取用户信息
	 */
	protected void requestUserInfo() {
		// Without a profile user there is no user name to query, so no request is sent.
		if (mProfileUser != null) {
			String url = "/qinqin/userGet";
			RequestParams params = new RequestParams();
			params.put("userName", mProfileUser.getUserName());
			Trace.sysout("userName: " + mProfileUser.getUserName());
			RestClient.get(getActivity(), url, params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String json) {
							Trace.sysout(json);
							// The response may arrive after the fragment has detached, so nothing
							// is touched without an activity.
							if(getActivity()!=null){
								Context mApp = getActivity().getApplicationContext();
								Api.userGet api = Api.userGet_api(mApp, json);
								// Only a result of 1 counts as success. The fetched user then
								// replaces the field, is saved as the current user, and is drawn
								// again along with the tips.
								if (api.result == 1) {
									mProfileUser = api.user;
									User.updateCurrentUser(getActivity(), null, mProfileUser);
									initProfileView();
									skillOrQuestionTips();
								}
							}
						}

						@Override
						public void onFinish() {
						}
					});
		}
	}

}
