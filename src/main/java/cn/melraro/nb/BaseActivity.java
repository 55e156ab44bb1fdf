/*
 * Base screen class that the app's activities extend to share one setup: it themes the window,
 * locks portrait, loads the logged-in user, configures chat credentials, seeds coordinates from
 * the application's location client and prepares common image-loading options. On every resume it
 * inspects the clipboard for a web link and, when the link is new, asks the server for its title
 * and offers to forward it through SnsUploadActivity. The link, its title, picture and the import
 * flag live in static fields, so all instances of this class and its subclasses see the same
 * values, and the link and flag are also kept in Config preferences. While a user is logged in,
 * onStart binds MainService and onStop unbinds it. onDestroy undoes the list registration,
 * requests, location updates and receiver started elsewhere.
 */
package cn.melraro.nb;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.chat.ServiceManager;
import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.activityv2.IVerify;
import cn.melraro.nb.activityv2.RoboSherlockActivity;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.User;
import cn.melraro.nb.guard.service.MainService;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.manager.VariableManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;

import org.OpenUDID.OpenUDID_manager;

public class BaseActivity extends RoboSherlockActivity implements IVerify {
	protected User mUser = null;
	protected ImageLoader mImageLoader = ImageLoader.getInstance();
	/**
	 * Static, so this and the clipboard-import state below are shared by every instance of this
	 * class and its subclasses for the life of the process.
	 */
	protected static String clipdata = "";
	protected ClipboardManager mClipboard;
	protected static String mUrlTitle = "";
	protected static String mPicUrl = "";
	/**
	 * Last clipboard link handled; checkClip compares against it so the same link is not offered
	 * twice, and onCreate reloads it from preferences while it is still empty.
	 */
	protected static String mUrlOutSide = "";
	private static boolean isNeedImport = false;

	/**
	 * When false, checkClip does nothing on resume.
	 */
	protected static boolean isCheckClip = true;

	/**
	 * Seeded from the last known fix in onCreate; they stay 0.0 when none is known.
	 */
	protected double mLat, mLng;
	private LocReceiver mReceiver;
	/**
	 * Set by setmLocation from broadcasts, or lazily by getmLocation from the client's last known
	 * fix.
	 */
	private BDLocation mLocation;

	/**
	 * Taken from the application object when it is a HuotuApplication; the client is shared, so
	 * stopping it here stops it for other screens too.
	 */
	protected LocationClient mLocationClient;

	protected VariableManager mVarManager;
	protected NotificationManager mNotificationManager;
	protected ActionBar mActionBar;
	protected AssetManager mAssetManager;
	protected DisplayImageOptions.Builder mImageLoaderOptionsBuilder;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate so the window and action bar are built
		// with it.
		setTheme(R.style.Theme_DEMO);
		super.onCreate(savedInstanceState);
		mVarManager = VariableManager.getInstance(this.getApplicationContext());
		// Added to a shared activity list; onDestroy removes it again.
		Tools.activityhelper.add(this);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (getApplication() instanceof HuotuApplication) {
			mLocationClient = ((HuotuApplication) getApplication()).mLocationClient;
		}
		initActionBar();
		mAssetManager = getResources().getAssets();

		mUser = User.getCurrentUser(this);

		// The device id is synced only when it is not initialized yet, so later activities skip
		// this.
		if (!OpenUDID_manager.isInitialized()) {
			OpenUDID_manager.sync(this
					.getApplicationContext());
		}
		// Chat host, port and credentials are set only for a logged-in user; mServiceManager stays
		// null otherwise.
		if (mUser != null) {
			mServiceManager = ServiceManager.getInstance(this.getApplication());
			String account = mUser.getXmppAccount();
			String pwd = mUser.getXmppPwd();
			mServiceManager.setXmppConfig(Config.getXmppHost(this),
					Config.getXmppPort(this));
			mServiceManager.setChatUser(account, pwd);
		}

		LocationClient mLocClient = ((HuotuApplication) getApplication()).mLocationClient;
		// Coordinates start from the client's last known fix, if any, so values exist before any
		// location broadcast arrives.
		BDLocation bdLoc = mLocClient.getLastKnownLocation();
		if (bdLoc != null) {
			Trace.sysout("init location: " + bdLoc.getLatitude() + "  "
					+ bdLoc.getLongitude());
			mLat = bdLoc.getLatitude();
			mLng = bdLoc.getLongitude();
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

		// While the static link is still empty, it and the import flag are loaded from
		// preferences; once set, later activities keep the in-memory values.
		if (mUrlOutSide .equals("")) {
			setNeedImport(Config.getIsNeedImportInprefer(this));
			mUrlOutSide = Config.getUrlImportInPrefer(this);
		}
		mActionBar = getSupportActionBar();
		// 设置图片加载时的界面
		mImageLoaderOptionsBuilder = new DisplayImageOptions.Builder();
		mImageLoaderOptionsBuilder
			.showImageOnLoading(R.drawable.ic_chat_content_loadingpic)
			// 设置图片Uri为空或是错误的时候显示的图片
			.showImageForEmptyUri(R.drawable.ic_logo)
			// 设置图片加载/解码过程中错误时候显示的图片
			.showImageOnFail(R.drawable.ic_logo)
			// 设置下载的图片是否缓存在内存中
			.cacheInMemory(true)
			// 设置下载的图片是否缓存在SD卡中
			.cacheOnDisk(true)
			// 设置是否考虑JPEG图像EXIF参数（旋转，翻转）
			.considerExifParams(true)
			.displayer(new FadeInBitmapDisplayer(100, true, true, false))
			;
	}
	@Override
	public void onBackPressed() {
		// Halts pending image loads before the screen is left.
		mImageLoader.stop();
		super.onBackPressed();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Hides the stock home, title and up views and swaps in the custom layout; the custom view
		// exists only from here on, so setActionBarCustomTitle does nothing before the menu is
		// created.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setCustomView(R.layout.actionbar_custom_area);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		setActionBarCustormView();

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Makes the custom area's click zone close the screen and sets a fixed default title;
	 * subclasses can override this to change either.
	 */
	protected void setActionBarCustormView() {
		View actionBarCustomView = getSupportActionBar().getCustomView();
		if (actionBarCustomView != null) {
			actionBarCustomView.findViewById(R.id.click_area).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			setActionBarCustomTitle("邻宝");
		}
	}

	/**
	 * Does nothing when no custom view is set; expects the layout to contain title_area as a
	 * TextView.
	 */
	protected void setActionBarCustomTitle(String title) {
		View actionBarCustomView = getSupportActionBar().getCustomView();
		if (actionBarCustomView != null) {
			TextView titleTV = ((TextView) actionBarCustomView.findViewById(R.id.title_area));
			titleTV.setText(title);
			titleTV.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home button closes the screen; the item still reaches super afterwards.
		case android.R.id.home:
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only active after registerLocationReceiver; intents with another action or with no location
	 * extra are ignored.
	 */
	class LocReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}

			String action = intent.getAction();
			Trace.sysout(action);

			if ("com.huotu.talker.locationreceived".equals(action)) {
				Parcelable p = intent.getParcelableExtra("com.huotu.talker.locationreceived_bundle");
				BDLocation bdloc = (BDLocation) p;
				if (bdloc != null) {
					setmLocation(bdloc);
				}
			}
		}
	};

	/**
	 * Falls back to the client's last known fix when no broadcast has delivered one; that fix is
	 * cached, so later calls return it until setmLocation replaces it.
	 */
	public BDLocation getmLocation() {
		if (mLocation == null) {
			mLocation = mLocationClient.getLastKnownLocation();
		}
		return mLocation;
	}

	/**
	 * Every stored location is passed on to onBDLocationChanged, where subclasses hook in.
	 */
	public void setmLocation(BDLocation mLocation) {
		this.mLocation = mLocation;
		onBDLocationChanged(mLocation);
	}

	protected void initActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_home);

		// The home icon gets an eighth of the default action bar height as left padding, e.g. 96
		// px gives 12 px.
		int resPadding = getResources().getDimensionPixelOffset(R.dimen.abs__action_bar_default_height);

		ImageView view = (ImageView) findViewById(android.R.id.home);
		view.setPadding(resPadding / 8, 0, 0, 0);
	}

	/**
	 * Loads an asset icon named after the name's hash code, e.g. "a" hashes to 97 and maps to
	 * ic_name/97.png; negative hashes keep their minus sign. Any failure, such as a missing file,
	 * yields null.
	 */
	public static Drawable drawableForAddressName(Context context, String filename) {
		AssetManager aManager = context.getResources().getAssets();

		Drawable abd = null;
		try {
			String addrIcon = "ic_name/" + filename.hashCode() + ".png";

			InputStream ims = aManager.open(addrIcon);
			abd = Drawable.createFromStream(ims, addrIcon);
			ims.close();
		} catch (Exception e) {
		}

		return abd;
	}

	/**
	 * Same lookup as drawableForAddressName, but through the asset manager cached in onCreate, so
	 * it works only after onCreate.
	 */
	public Drawable getDrawableForAddressName(String filename) {

		Drawable abd = null;
		try {
			String addrIcon = "ic_name/" + filename.hashCode() + ".png";

			InputStream ims = mAssetManager.open(addrIcon);
			abd = Drawable.createFromStream(ims, addrIcon);
			ims.close();
		} catch (Exception e) {
		}

		return abd;
	}

	/**
	 * Reads the last known fix from the application's client on every call, without the caching of
	 * getmLocation; may return null.
	 */
	public BDLocation getLoc() {
		LocationClient mLocClient = ((HuotuApplication) getApplicationContext()).mLocationClient;
		BDLocation bd = mLocClient.getLastKnownLocation();

		if (bd != null) {
			Trace.sysout("init location: " + bd.getLatitude() + "  " + bd.getLongitude());
		}

		return bd;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Tools.activityhelper.remove(this);

		// Cancels outstanding REST requests made with the application context, as
		// getTitlefromService does.
		RestClient.cancel(this.getApplicationContext(), true);

		if (mLocationClient.isStarted()) {
			mLocationClient.stop();
		}

		// unregisterReceiver throws when registerLocationReceiver was never called, so the error
		// is swallowed.
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on each resume because the login state may have changed while another screen
		// was in front; checkClip depends on it.
		mUser = User.getCurrentUser(this);
		// Analytics session tracking, paired with MobclickAgent.onPause in onPause.
		MobclickAgent.onResume(this);
		checkClip();
	}

	/**
	 * Offers a clipboard link for import only for a logged-in user and only when the first clip
	 * item contains "http". A new link is stored in memory and preferences, flagged and sent for a
	 * title lookup; the same link again, or other text, clears the flag. Example: copying a link
	 * shows the prompt on the next resume, and resuming again with it still copied just clears the
	 * flag.
	 */
	private void checkClip() {
		if (isCheckClip) {
			if (mUser != null) {
				if (mClipboard.getPrimaryClip() != null) {
					// Only the first clip item is read; an item with no text counts as an empty
					// string.
					CharSequence clipText = mClipboard.getPrimaryClip().getItemAt(0)
							.getText();
					String str = clipText != null ? clipText.toString() : "";
					if (str.contains("http")) {
						if (!str.equals(mUrlOutSide)) {
							mUrlOutSide = str;
							Config.setUrlImportInPrefer(this.getApplicationContext(), str);
							setNeedImport(true);
							try {
								getTitlefromService(str);
							} catch (Exception e) {
								// If starting the request throws, the import flag is dropped
								// again.
								setNeedImport(false);
								e.printStackTrace();
							}
						} else {
							setNeedImport(false);
						}
					} else {
						setNeedImport(false);
					}
				}
			}
		}
	}

	/**
	 * Handles the title lookup reply: it stores the returned title and picture URL in the shared
	 * static fields, and only when result is 1 asks whether to forward the article.
	 */
	AsyncHttpResponseHandler getTitleHandler = new AsyncHttpResponseHandler() {
		public void onSuccess(String json) {

			Api.getTitle_api t = Api.getTitle_api(json);
			Toast.makeText(getApplicationContext(), t.title, Toast.LENGTH_LONG)
					.show();
			mUrlTitle = t.title;
			mPicUrl = t.picurl;
			if (t.result == 1) {
				Toast.makeText(getApplicationContext(), t.msg,
						Toast.LENGTH_LONG).show();
				AlertDialog.Builder buider = new AlertDialog.Builder(
						BaseActivity.this);
				buider.setTitle("请问是不是有一篇文章要转发？");
				buider.setMessage(mUrlTitle);
				buider.setCancelable(false);
				buider.setPositiveButton("是的", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							Intent tent = new Intent();
							// The import type is saved in preferences before SnsUploadActivity
							// starts; the intent itself carries no extra.
							Config.getEditor(getApplicationContext(), null)
									.putString("类型", SnsUploadActivity.Type.IMPORT.toString())
									.commit();
							tent.setClass(getApplicationContext(),
									SnsUploadActivity.class);
							startActivity(tent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				buider.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Declining clears the flag and persists it with the current link, so that
						// link is not offered again, even after preferences are reloaded.
						BaseActivity.setNeedImport(false);
						Config.setIsNeedImportInPrefer(getApplicationContext(), isNeedImport());
						Config.setUrlImportInPrefer(getApplicationContext(), mUrlOutSide);
					}
				});
				buider.create().show();
			} else {
				// Any other result only shows an error toast; the title and picture fields were
				// already overwritten above.
				try {
					Toast.makeText(getApplicationContext(), "服务器解析文章标题出错了",
							Toast.LENGTH_LONG).show();
				} catch (Exception e) {
				}
			}
		}
	};

	public void getTitlefromService(String importurl) {
		// GET on a relative path with the link as importurl; the reply goes to getTitleHandler.
		String url = "/qinqin/getTitle";
		RequestParams p = new RequestParams();
		p.put("importurl", importurl);
		RestClient.get(this.getApplicationContext(), url, p,
				getTitleHandler);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	// 跳转到学币规则说明
	protected void gotoDesForCoinSys(Context paContext, Class<?> cls, String title) {
		// Both extras are fixed strings, so every caller gets the same help page and title.
		Intent tent = new Intent();
		tent.setClass(paContext, cls);
		tent.putExtra("url", "http://help.example/coinHelper/");
		tent.putExtra("title", "有关学币");
		this.startActivity(tent);
	}

	// 跳转到成长体系规则说明
	protected void gotoDesForScoreSys(Context paContext, Class<?> cls, String title) {
		Intent tent = new Intent();
		tent.setClass(paContext, cls);
		tent.putExtra("url", "http://help.example/scoreHelper/");
		tent.putExtra("title", "成长体系体说明");
		this.startActivity(tent);
	}
	// 跳转到认证成长体系规则说明
	protected void gotoAuthDes(Context paContext, Class<?> cls, String title) {
		// Puts the same help page and title as gotoDesForScoreSys.
		Intent tent = new Intent();
		tent.setClass(paContext, cls);
		tent.putExtra("url", "http://help.example/scoreHelper/");
		tent.putExtra("title", "成长体系体说明");
		this.startActivity(tent);
	}
	/**
	 * Subclasses that want location broadcasts call this; onDestroy unregisters the receiver.
	 */
	protected void registerLocationReceiver() {
		mReceiver = new LocReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.huotu.talker.locationreceived");
		registerReceiver(mReceiver, intentFilter);
	}

	/**
	 * Stops the shared location client once a fix carries an address; a subclass overriding this
	 * takes over that decision.
	 */
	protected void onBDLocationChanged(BDLocation l) {
		if (l.hasAddr()) {
			mLocationClient.stop();
		}
	}

	@Override
	public User user() {
		return mUser;
	}

	/**
	 * Returns true only for a logged-in user whose freshly loaded auth state is not 0, 9 or -1.
	 * State 0 prompts to start verification, 9 says it is pending and -1 says it failed and offers
	 * a retry; these three show a dialog and return false. For example auth 1 or 2 returns true
	 * with no dialog, and no user returns false with no dialog.
	 */
	protected boolean handleAuth() {
		boolean result = false;
		if (mUser != null) {
			mUser = User.getCurrentUser(getApplicationContext());
			int auth = mUser.getAuth();
			if (auth == 0) {
				AlertDialog alertDialog = new AlertDialog.Builder(this)
						.setTitle("认证提示")
						.setMessage("请先认证社区身份。")
						.setPositiveButton("去认证",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										Intent intent = new Intent();
										// Both verification prompts open SchoolVerifyActivity with
										// need_return set to true.
										intent.setClass(getApplicationContext(), SchoolVerifyActivity.class);
										intent.putExtra("need_return", true);
										startActivity(intent);
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton){
										//取消
									}
								}).create();
				alertDialog.show();
				//去认证
			} else if (auth == 9) {
				AlertDialog alertDialog = new AlertDialog.Builder(this)
						.setTitle("提示")
						.setMessage("您的认证还未通过")
						.setPositiveButton("知道了",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// 取消
									}
								}).create();
				alertDialog.show();
				//已提交
			} else if (auth == -1) {
				AlertDialog alertDialog = new AlertDialog.Builder(this)
						.setTitle("提示")
						.setMessage("您的认证未通过")
						.setPositiveButton("重新去认证",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										Intent intent = new Intent();
										intent.setClass(
												getApplicationContext(),
												SchoolVerifyActivity.class);
										intent.putExtra(
												"need_return",
												true);
										startActivity(intent);
									}
								}).create();
				alertDialog.show();
				//重新去认证
			} else if (auth == 1) {
				result = true;
				//authd
			} else {
				result = true;
				//authd
			}
		}
		return result;
	}

	/**
	 * Instance getter over the static flag, so every screen reads the same value.
	 */
	public boolean isNeedImport() {
		return isNeedImport;
	}
	public static void setNeedImport(boolean isNeedImport) {
		BaseActivity.isNeedImport = isNeedImport;
	}

	protected ServiceManager mServiceManager;

	private static String TAG = "ChatLog_";

	/**
	 * Records whether onStart called bindService, so onStop unbinds only then.
	 */
	private boolean mMainServiceBound = false;

	/**
	 * The same connection object goes to bindService and unbindService, as Android needs it to
	 * unbind.
	 */
	private final ServiceConnection mMainServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className,
				final IBinder service) {
			Log.v(TAG, "onServiceConnected");
			Trace.sysout(TAG + "BaseActivity: ChatService connected");

			MainService.LocalBinder binder = (MainService.LocalBinder) service;
			binder.getService();
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
		}
	};

	/**
	 * Unbinds only when onStart could have bound. unbindService throws if the connection is not
	 * bound, hence the catch.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (mMainServiceBound) {
			mMainServiceBound = false;

			Log.v(TAG + getClass().getSimpleName(), "onStop unbindService:MainService");
			Trace.sysout(TAG + getClass().getSimpleName() + "onStop unbindService:MainService");

			try {
				unbindService(mMainServiceConnection);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Binding depends on a user being loaded by the time onStart runs.
		if (mUser != null) {
			Log.v(TAG + getClass().getSimpleName(),
					"onStart bindService:MainService");
			Trace.sysout(TAG + getClass().getSimpleName()
					+ "onStart bindService:MainService");
			Intent mainIntent = new Intent(
					"cn.melraro.nb.action.CONNECT");
			// The intent is limited to this app's package; the same intent is also handed to
			// MainService.startMainService.
			mainIntent.setPackage(getPackageName());
			bindService(mainIntent, mMainServiceConnection,
					Context.BIND_AUTO_CREATE);
			mMainServiceBound = true;
			MainService.startMainService(getApplicationContext(), mainIntent, "");
		}
	}

}
