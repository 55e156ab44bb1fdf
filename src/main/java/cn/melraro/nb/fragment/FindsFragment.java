/*
 * Drives a discovery tab with entries for neighbours, a neighbour circle, groups, an invite link,
 * a QR scanner and a test request. Each time the fragment resumes, notifyNewFriends refreshes two
 * badges from PushMessage counters. onClick dispatches on view identity, and the three community
 * entries first pass Var.canGoto with mUser. The invite entry fetches a link from the server and
 * opens it in CSUrlActivity. The test entry calls a scan endpoint and shows the server's message
 * as a toast.
 */
package cn.melraro.nb.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.CSUrlActivity;
import cn.melraro.nb.HuotuApplication;
import cn.melraro.nb.MainTabActivity;
import cn.melraro.nb.NewUserProfileActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.activityv2.GroupsActivity;
import cn.melraro.nb.activityv2.NeighborsActivity;
import cn.melraro.nb.activityv2.NeighborscircleActivity;
import cn.melraro.nb.activityv2.RoboSherlockFragment;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.User;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.datav2.Utils;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.push.PushMessage;
import cn.melraro.nb.scan.CaptureActivity;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

public class FindsFragment extends RoboSherlockFragment implements View.OnClickListener {

	@InjectView(R.id.resizeLayout)
	View mRoot;

	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;

	@InjectView(R.id.neighbors)
	LinearLayout mNeighbors;

	@InjectView(R.id.neighborscircle)
	LinearLayout mNeighborscircles;

	@InjectView(R.id.groups)
	LinearLayout mGroups;

	@InjectView(R.id.ll_inviate)
	LinearLayout mInvite;

	@InjectView(R.id.ll_erweima)
	LinearLayout mErweima;

	@InjectView(R.id.button2)
	Button mVeryTest;

	@InjectView(R.id.neighborstips)
	TextView mNeighborstips;

	@InjectView(R.id.nextdoortips)
	TextView mNextdoortips;

	private Api.WeiXinInvit mApi;

	private LayoutInflater mInflater;

	private EmotionProvider mEmojiResProvider;

	public static String PARAM = "question";

	private ProgressDialog mProgressDialog;

	/**
	 * map and mArray are static, so every instance and every recreation shares them; onCreate
	 * passes these same collections to Utils.getzhiye each time.
	 */
	private static Map<String, String> map = new HashMap<String, String>();

	private static List<String> mArray = new ArrayList<String>();

	/**
	 * The default of 18 is replaced in onCreate by the ts_2 dimension in pixels.
	 */
	private int mIconSize = 18;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_finds, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.getzhiye(getActivity(), map, mArray);
		mIconSize = getResources().getDimensionPixelOffset(R.dimen.ts_2);
		mEmojiResProvider = EmotionProvider.getInstance(getActivity());
		mInflater = LayoutInflater.from(getActivity());
	}

	public void onResume() {
		super.onResume();
		notifyNewFriends();
	}

	/**
	 * A zero or negative neighbour count hides its badge while keeping its space; a positive count
	 * shows it as a number.
	 */
	public void notifyNewFriends() {
		int newNeiborsCnt = PushMessage.getNewNeiborsCount(getSherlockActivity());
		if (newNeiborsCnt <= 0) {
			mNeighborstips.setVisibility(View.INVISIBLE);
		} else if (newNeiborsCnt > 0) {
			MainTabActivity.initHW(getSherlockActivity(), mNeighborstips, true);
			mNeighborstips.setBackgroundResource(R.drawable.chat_tips);
			mNeighborstips.setVisibility(View.VISIBLE);
			mNeighborstips.setText(String.valueOf(newNeiborsCnt));
		}
		// mNextdoortips is shared by two counters. The reply count goes first and sets reply, so a
		// zero or negative timeline count below hides the badge only when no reply number is
		// showing.
		int timelineReplyCount = PushMessage.getTimelineMessageCount(getSherlockActivity(), 0);
		boolean reply = false;
		if (timelineReplyCount == 0) {
			Trace.sysout("set to invisible because timelineReplyCount->" + timelineReplyCount);
			mNextdoortips.setVisibility(View.INVISIBLE);
		} else if (timelineReplyCount > 0) {
			reply = true;
			MainTabActivity.initHW(getSherlockActivity(), mNextdoortips, true);
			mNextdoortips.setBackgroundResource(R.drawable.chat_tips);
			mNextdoortips.setVisibility(View.VISIBLE);
			mNextdoortips.setText(String.valueOf(timelineReplyCount));
		} else {
			mNextdoortips.setVisibility(View.GONE);
		}
		int timelineCount = PushMessage.getTimelineCount(getSherlockActivity(), 0);
		if (timelineCount == 0) {
			if (!reply) {
				Trace.sysout("set to invisible because timelineCount->" + timelineCount);
				mNextdoortips.setVisibility(View.INVISIBLE);
			}
		} else if (timelineCount > 0) {
			// A positive timeline count shows the badge without writing a number. With 3 replies
			// and 5 new posts it still reads 3; with no replies it keeps whatever text it last
			// had.
			MainTabActivity.initHW(getSherlockActivity(), mNextdoortips, false);
			mNextdoortips.setBackgroundResource(R.drawable.chat_tips);
			mNextdoortips.setVisibility(View.VISIBLE);
		} else {
			if (!reply) {
				Trace.sysout("set to invisible because timelineCount->" + timelineCount);
				mNextdoortips.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mNeighbors.setOnClickListener(this);
		mNeighborscircles.setOnClickListener(this);
		mGroups.setOnClickListener(this);
		mErweima.setOnClickListener(this);
		// The QR scanner entry is shown only when the user type equals 4.
		if (mUser.getUserType()==4) {
			mErweima.setVisibility(View.VISIBLE);
		}else{
			mErweima.setVisibility(View.GONE);
		}
		mVeryTest.setOnClickListener(this);
		mInvite.setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		uiLogic();
	}

	protected static final int _0x01 = 1000;

	/**
	 * Returns the last fix held by the application's LocationClient, or null when there is none.
	 * The cast requires the application context to be a HuotuApplication.
	 */
	public BDLocation getLoc() {
		LocationClient mLocClient = ((HuotuApplication) getActivity().getApplicationContext()).mLocationClient;
		BDLocation location = mLocClient.getLastKnownLocation();
		if (location != null) {
			Trace.sysout("init location: " + location.getLatitude() + "  " + location.getLongitude());
		}
		return location;
	}

	private void uiLogic() {

	}

	/**
	 * Safe to call before any dialog exists or after it has closed.
	 */
	protected void dismissProgressDialog() {
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The title is set only while the fragment is attached, since the action bar is reached
		// through getSherlockActivity.
		if (getSherlockActivity() != null) {
			setActionBarCustormView();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Does nothing when the action bar has no custom view; otherwise it sets the title and hides
	 * both side panels.
	 */
	private void setActionBarCustormView() {

		View view = getSherlockActivity().getSupportActionBar().getCustomView();
		if (view != null) {
			TextView text = ((TextView) view.findViewById(R.id.title_area2));
			text.setText("发现");
			View rightpanel = view.findViewById(R.id.right_panel);
			View leftpanel = view.findViewById(R.id.left_panel);

			rightpanel.setVisibility(View.GONE);
			leftpanel.setVisibility(View.GONE);
		}
	}

	protected static final int after_getData = 101;

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case after_getData:
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Opens NewUserProfileActivity with the given user as an intent extra.
	 */
	protected void handleClick(User auser) {
		Intent tent = new Intent();
		tent.putExtra("用户 ", auser);
		tent.setClass(getActivity(), NewUserProfileActivity.class);
		startActivity(tent);
	}

	private String mUrlInvite = "/qinqin/WeiXinInvit";

	/**
	 * Sends a GET with mode 1. A result of 1 shows the server's msg, and any other result shows a
	 * generic error. Only onSuccess is overridden, so a failed request produces no toast.
	 */
	private void verifyTest() {
		String url = "/qinqin/getProductFromScan";
		RequestParams params = new RequestParams();
		params.put("mode", "1");
		RestClient.get(getActivity(), url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String json) {
				Trace.sysout(json);
				Api.api_basic data_scan = Api.get_api_basic(json);
				if (data_scan.result == 1) {
					Toast.makeText(FindsFragment.this.getActivity(), data_scan.msg, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(FindsFragment.this.getActivity(), "通讯错误请重试", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * The progress bar is shown in onStart and hidden in onFinish, which the handler calls after
	 * both success and failure.
	 */
	public void getData() {
		RequestParams params = new RequestParams();
		RestClient.get(getActivity(), mUrlInvite, params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				mProgress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSuccess(String response) {
				Trace.sysout(response);
				// An empty body shows a failure toast. A result of 1 parses sharemsg as a URI, and
				// any other result shows the server's msg.
				if (!TextUtils.isEmpty(response)) {
					mApi = Api.get_WeiXinInvitt(response);
					if (mApi.result == 1) {
						Uri uri = Uri.parse(mApi.sharemsg);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// setClass makes the intent explicit, so CSUrlActivity receives the link
						// regardless of the VIEW action and categories set above.
						intent.setClass(getSherlockActivity(), CSUrlActivity.class);
						getSherlockActivity().startActivity(intent);
					} else {
						Toast.makeText(getActivity(), mApi.msg, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getActivity(), "请求失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFinish() {
				mProgress.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Invite, QR and test are handled directly. Views other than the three community entries keep
	 * can true but match no branch, so nothing happens for them.
	 */
	@Override
	public void onClick(View v) {
		if (v == mInvite) {
			getData();
		} else if (v == mErweima) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), CaptureActivity.class);
			startActivity(intent);
		} else if (v == mVeryTest) {
			verifyTest();
		} else {
			boolean can = true;
			if (v == mNeighbors || v == mNeighborscircles || v == mGroups) {
				can = Var.canGoto(getActivity(), mUser);
			}
			if (can) {
				if (v == mNeighbors) {
					Intent tent = new Intent();
					tent.setClass(getActivity(), NeighborsActivity.class);
					startActivity(tent);
				} else if (v == mNeighborscircles) {
					Intent tent = new Intent();
					tent.setClass(getActivity(), NeighborscircleActivity.class);
					startActivity(tent);
				} else if (v == mGroups) {
					Intent tent = new Intent();
					tent.setClass(getActivity(), GroupsActivity.class);
					startActivity(tent);
				}
			}
		}
	}
}
