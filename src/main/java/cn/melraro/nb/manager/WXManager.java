/*
 * Runs WeChat sign-in, account binding and sharing for the app through one lazily created shared
 * instance. Sign-in happens in stages: loginByWx asks WeChat for an authorization code,
 * getAccesstoken trades the stored code for a token, getuserinfo fetches the profile with that
 * token, and LoginByWeiXinOrWeiXinBinding posts the profile to the app server. The two fetch
 * stages record progress in mCurrentBindState and send an ACTION_STATE broadcast, so listening
 * screens can trigger the next stage. A successful login saves credentials and may ask for an
 * invitation number, then test and complete choose the next screen or load friends before opening
 * the main tabs. The share methods build SendMessageToWX requests with an 80-pixel square JPEG
 * thumbnail.
 */
package cn.melraro.nb.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.BaseActivity;
import cn.melraro.nb.MainTabActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.WelcomeActivity;
import cn.melraro.nb.activityv2.CategoryInWxActivity;
import cn.melraro.nb.activityv2.CityActivity;
import cn.melraro.nb.activityv2.PoiRegisterXiaoquInWXActivity;
import cn.melraro.nb.activityv2.SuperMarketSelectInWXCoversation;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.Friend;
import cn.melraro.nb.data.School;
import cn.melraro.nb.data.User;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.utils.T;
import cn.melraro.nb.wxapi.WXEntryActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.List;

public class WXManager {

	/**
	 * Extra key for the readable message in sendBoradcast; the fetch stages send an empty string
	 * on success and a prompt text on failure.
	 */
	public final static String ACTION_STATE_MESSAGE = "cn.melraro.nb.ACTION_STATE_MESSAGE";
	/**
	 * Serves both as the broadcast action and as the extra key for the int type: the fetch stages
	 * send -1, and a finished binding sends 0.
	 */
	public final static String ACTION_STATE = "cn.melraro.nb.ACTION_STATE";

	/**
	 * Set by the first getInstance call and then reused, together with the Context it captured.
	 */
	private static WXManager wxFragment = null;
	/**
	 * Created by regToWx; the share methods call regToWx again if it is null.
	 */
	private IWXAPI api;
	/**
	 * Last successful login response, stored by setLogin only in login mode, never in bind mode.
	 */
	private Api.Login_api login;
	
	/**
	 * 绑定、登陆、更新信息时，请求的url
	 */
	private String mUrlAccesstoken = "https://api.weixin.qq.com/sns/oauth2/access_token";
	private String mUrlUserinfo = "https://api.weixin.qq.com/sns/userinfo";
	/**
	 * Relative server paths passed to RestClient.get, while the two WeChat URLs above go through
	 * RestClient.testGet.
	 */
	private String mUrlLoginByWeiXin = "/qinqin/LoginByWeiXin";
	private String mUrlWeiXinBinding = "/qinqin/WeiXinBinding";
	private String mUrlUpdateWeiXinUserInfo = "/qinqin/UpdateWeiXinUserInfo";
	
	/**
	 * Context from the first getInstance call; navigation, preferences and toasts use it later, so
	 * complete and loadFriends add FLAG_ACTIVITY_NEW_TASK when it is not a BaseActivity.
	 */
	private Context mContext;
	/**
	 * When true, the server call goes to the binding path and setLogin reports a binding instead
	 * of signing in; setLogin resets it to false.
	 */
	private boolean toBind = false;
	/**
	 * Time in milliseconds of the last accepted login or bind request. Example: a call at 5000 is
	 * sent, one at 5800 is dropped, one at 6001 is sent.
	 */
	long timemill = 0L;
	private EnumBindState mCurrentBindState;
	private Api.access_token mAccess_token;
	private Api.userinfo mUserinfo;
	/**
	 * Invitation dialog and its content view, each built once and reused.
	 */
	private AlertDialog mDialogForSearch;
	private View mViewForSearchDialog;
	private LayoutInflater mInflater;
	/**
	 * 获取access_token
	 * https://api.weixin.qq.com/sns/oauth2/access_token?appid=APPID&secret=SECRET
	 * &code=CODE&grant_type=authorization_code
	 */
	public void getAccesstoken(final Context context) {
		// The authorization code is read from Var.WXLogin.code, so that field has to be filled
		// before this call.
		RequestParams params = new RequestParams();
		params.put("appid", Config.APP_ID);
		params.put("secret", Config.App_Secret);
		params.put("code", Var.WXLogin.code);
		params.put("grant_type", "authorization_code");
		RestClient.testGet(context, mUrlAccesstoken, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, String content) {
						Trace.sysout(T.T_weixin, content);
						if (!TextUtils.isEmpty(content)) {
							Api.access_token resulet = Api
									.get_access_token(content);
							// A response counts only if it parses and carries a non-empty
							// access_token; the empty-message broadcast marks success.
							if (resulet != null
									&& !TextUtils.isEmpty(resulet.access_token)) {
								setmAccess_token(resulet);
								setCurrentBindState(EnumBindState.return_access_token);
								sendBoradcast(context, -1, "");
							} else {
								setCurrentBindState(EnumBindState.return_fail);
								sendBoradcast(context, -1, "获取access_token出错，请重试");
							}
						} else {
							setCurrentBindState(EnumBindState.return_fail);
							sendBoradcast(context, -1, "获取access_token出错，请重试");
						}
					}

					@Override
					public void onFailure(Throwable arg0, String content) {
						setCurrentBindState(EnumBindState.return_fail);
						// The failure prompt embeds the raw response content in parentheses.
						sendBoradcast(context, -1, "获取授权码出错(" + content + ")，请重试");
					}
				});
	}

	/**
	 * 获取userinfo
	 * https://api.weixin.qq.com/sns/userinfo?access_token=ACCESS_TOKEN&
	 * openid=OPENID
	 */
	public void getuserinfo(final Context context) {
		RequestParams params = new RequestParams();
		// Needs a token stored by a successful getAccesstoken; before that, getmAccess_token()
		// returns null.
		params.put("access_token", getmAccess_token().access_token);
		params.put("openid", getmAccess_token().openid);
		RestClient.testGet(context, mUrlUserinfo, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, String content) {
						Trace.sysout(T.T_weixin, content);
						// Default prompt, used when the body is empty or does not parse.
						String mMsg = "获取userinfo出错，请重试";
						if (!TextUtils.isEmpty(content)) {
							Api.userinfo result = Api.get_userinfo(content);
							// The profile is accepted only with both nickname and avatar URL,
							// because the login request later sends both.
							if (result != null
									&& !TextUtils.isEmpty(result.nickname)
									&& !TextUtils.isEmpty(result.headimgurl)) {
								setmUserinfo(result);
								setCurrentBindState(EnumBindState.return_userinfo);
								sendBoradcast(context, -1, "");
							} else {

								// Picks the most specific prompt. Example: nickname empty and
								// headimgurl set skips the both-empty branch and asks the user to
								// go back and fill in a nickname.
								if (result == null) {
									// 解析失败时保留默认提示
								} else if (TextUtils.isEmpty(result.nickname)
										&& TextUtils.isEmpty(result.headimgurl)) {
									mMsg = "请返回微信填写您昵称与头像";
								} else if (TextUtils.isEmpty(result.nickname)) {
									mMsg = "请返回微信填写您昵称";
								} else if (TextUtils.isEmpty(result.headimgurl)) {
									mMsg = "请返回微信填写您头像";
								}
								setCurrentBindState(EnumBindState.return_fail);
								sendBoradcast(context, -1, mMsg);
							}
						} else {
							setCurrentBindState(EnumBindState.return_fail);
							sendBoradcast(context, -1, mMsg);
						}

					}

					@Override
					public void onFailure(Throwable arg0, String content) {
						setCurrentBindState(EnumBindState.return_fail);
						sendBoradcast(context, -1, "获取userinfo出错，请重试");
					}
				});
	}

	/**
	 * 登陆或绑定
	 */
	public void LoginByWeiXinOrWeiXinBinding(final Context context,
			final AsyncHttpResponseHandler asyncHttpResponseHandler) {
		// Requests less than 1000 ms after the last accepted one are ignored, which stops double
		// taps from sending duplicate logins.
		long mNewTime = System.currentTimeMillis();

		RequestParams params;
		if (mNewTime - timemill > 1000) {
			params = new RequestParams();
			// All fields come from the profile stored by getuserinfo, so that stage must have
			// succeeded.
			params.put("openid", getmUserinfo().openid);
			params.put("nickname", getmUserinfo().nickname);
			params.put("sex", getmUserinfo().sex + "");
			params.put("city", getmUserinfo().city);
			params.put("country", getmUserinfo().country);
			params.put("headimgurl", getmUserinfo().headimgurl);
			params.put("privilege", getmUserinfo().getPrivilegeString());
			params.put("unionid", getmUserinfo().unionid);
			String mUrl = mUrlLoginByWeiXin;
			// Bind mode switches the endpoint; the parameters are the same for both.
			if (isToBind()) {
				mUrl = mUrlWeiXinBinding;
			}

			RestClient.get(context,mUrl,
					params, new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, String content) {
							Trace.sysout(TAG, content);
							if (!TextUtils.isEmpty(content)) {
								Api.Login_api result = Api.get_login_api(content);
								// Anything but result 1, including an unparseable body, only shows
								// a toast and leaves state unchanged.
								if (result == null
										|| result.result != 1) {

									Toast.makeText(context, "微信授权出错，请重试", 0)
											.show();
								} else {
									// Only a login rewrites the stored account and preferences; a
									// binding leaves the current account in place.
									if (!isToBind()) {
										updateLoginInState(mContext, result);
									}
									// setLogin receives the context as an activity only when it is
									// a BaseActivity, and null otherwise; that value then reaches
									// test and complete.
									setLogin(result, context instanceof BaseActivity ? (BaseActivity) context : null);
									
								}
							} else {
								Toast.makeText(context, "微信授权出错，请重试", 0).show();
							}

						}

						@Override
						public void onFailure(Throwable arg0, String content) {
							Toast.makeText(context, "网络请求出错，请重试", 0).show();
						}
					});
			// The timestamp moves only when a request was actually sent, so dropped calls do not
			// extend the 1000 ms window.
			timemill = mNewTime;
		}

	}

	/**
	 * 更新用户新信息
	 */
	public void UpdateWeiXinUserInfo(Context context,
			RequestParams params, AsyncHttpResponseHandler asyncHttpResponseHandler) {
		// Adds shop ids, categories and school to the caller's parameters, or to fresh ones when
		// none are given; the caller's handler gets the raw response.
		if (params == null) {
			params = new RequestParams();
		}
		String mShops = Var.opt(Var.register.shopids, "").toString();
		params.put("shopids", mShops);
		params.put("cats", Var.register.getCats(context).toString());
		Object mObject = Var.get(Var.register.school);
		String mSchool = "";
		String mSchoolid = "";
		// A stored School object supplies both name and id; otherwise the typed school name is
		// sent with an empty schoolId.
		if (mObject instanceof School) {
			School mSchool_School = (School) mObject;
			mSchool = mSchool_School.getName();
			mSchoolid = String.valueOf(mSchool_School.getId());
		} else {
			mSchool = Var.opt(Var.register.schoolName, "").toString();
		}
		params.put("school", mSchool);
		params.put("schoolId", mSchoolid);
		RestClient.get(context,mUrlUpdateWeiXinUserInfo, params,
				asyncHttpResponseHandler);

	}

	/**
	 * Later calls ignore their context argument and return the instance bound to the first one.
	 */
	public static WXManager getInstance(Context context) {
		if (wxFragment == null) {
			wxFragment = new WXManager(context);
		}
		return wxFragment;
	}

	private WXManager(Context context) {
		mContext = context;
		// api is still null while the constructor runs, so each new instance registers once.
		if (api == null) {
			regToWx(context);
		}
	}

	/**
	 * Creates the WeChat API object and registers the app id with it; every send goes through this
	 * object.
	 */
	public void regToWx(Context context) {
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		api = WXAPIFactory.createWXAPI(context, Config.APP_ID, true);

		// 将应用的appId注册到微信
		api.registerApp(Config.APP_ID);
	}

	/**
	 * 发起微信授权登录
	 */
	public void loginByWx() {
		// The scope asks for profile access, which getuserinfo depends on; the result comes back
		// asynchronously and nothing here waits for it.
		final SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "wechat_sdk_demo_test";
		api.sendReq(req);
	}

	/**
	 * 文本消息类型
	 * 
	 * @param activity
	 * @param text
	 * @param shareType
	 *            分享方式 朋友:weixin_session 朋友圈：weixin_timeline
	 */
	public String setText(Activity activity, String text, String shareType,
			String pTransaction) {
		// 微信消息
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		// The description repeats the text, so both fields carry the same content.
		msg.description = text;
		// 发送消息
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		
		// A shareType other than the two known values leaves req.scene unchanged.
		if (shareType.equals("weixin_timeline")) {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		} else if (shareType.equals("weixin_session")) {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		}
		// Uses the caller's transaction id or the current time, and returns it so the caller can
		// match the later response.
		String transaction = pTransaction;
		if (TextUtils.isEmpty(transaction)) {
			transaction = String.valueOf(System.currentTimeMillis());
		}
		req.transaction = transaction;
		req.message = msg;
		// Runs before each send in the share methods.
		handler();
		api.sendReq(req);
		return transaction;
	}
	/**
	 * 图片消息类型
	 * 
	 * @param context
	 * @param imagePath
	 * @param shareType
	 *            weixin_session：朋友 weixin_timeline：朋友圈
	 */
	public boolean setImageV2(Activity context, String imagePath,
			String shareType, String title, String description,
			String pTransaction) {

		// Same as setImage but with caller-supplied title and description.
		WXImageObject imageObject = new WXImageObject();

		imageObject.setImagePath(imagePath);
		WXMediaMessage mediaMessage = new WXMediaMessage();
		mediaMessage.mediaObject = imageObject;
		// If the file cannot be decoded, bmp is null and getBitmapBytes returns null, so the image
		// is sent by path with no thumbnail.
		Bitmap bmp = BitmapFactory.decodeFile(imagePath);
		mediaMessage.title = title;
		mediaMessage.description = description;
		mediaMessage.thumbData = getBitmapBytes(bmp, false);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		String transaction = pTransaction;
		if (TextUtils.isEmpty(transaction)) {
			transaction = String.valueOf(System.currentTimeMillis());
		}
		req.transaction = transaction;
		req.message = mediaMessage;
		if (shareType.equals("weixin_timeline")) {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		} else if (shareType.equals("weixin_session")) {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		}
		// Registers again with the given activity if the API object is missing.
		if (api == null) {
			regToWx(context);
		}
		handler();
		return api.sendReq(req);
	}
	/**
	 * 图片消息类型
	 * 
	 * @param context
	 * @param imagePath
	 * @param shareType
	 *            weixin_session：朋友 weixin_timeline：朋友圈
	 */
	public boolean setImage(Activity context, String imagePath,
			String shareType, String pTransaction) {

		// Shares a local image file with an empty title and description.
		WXImageObject imageObject = new WXImageObject();

		imageObject.setImagePath(imagePath);
		WXMediaMessage mediaMessage = new WXMediaMessage();
		mediaMessage.mediaObject = imageObject;
		Bitmap bmp = BitmapFactory.decodeFile(imagePath);
		mediaMessage.title = "";
		mediaMessage.description = "";
		mediaMessage.thumbData = getBitmapBytes(bmp, false);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		String transaction = pTransaction;
		if (TextUtils.isEmpty(transaction)) {
			transaction = String.valueOf(System.currentTimeMillis());
		}
		req.transaction = transaction;
		req.message = mediaMessage;
		if (shareType.equals("weixin_timeline")) {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		} else if (shareType.equals("weixin_session")) {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		}
		if (api == null) {
			regToWx(context);
		}
		handler();
		return api.sendReq(req);
	}

	/**
	 * 分享网页
	 * 
	 * @param mBitmap
	 *            缩略图
	 * @param text
	 * @param shareType
	 *            weixin_session：朋友 weixin_timeline：朋友圈
	 */
	public boolean setWebpage(Activity context, Bitmap mBitmap, String title,
			String text, String shareType, String url, String pTransction) {
		// Unlike the other share methods, the transaction id is passed through as given, with no
		// timestamp fallback.
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = text;
		msg.thumbData = getBitmapBytes(mBitmap, false);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = pTransction;// 字符串，用于唯一标示一个请求。
		req.message = msg;
		if (shareType.equals("weixin_timeline")) {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		} else if (shareType.equals("weixin_session")) {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		}
		if (api == null) {
			regToWx(context);
		}
		handler();
		return api.sendReq(req);
	}

	/**
	 * Calls WXEntryActivity.ticker with the stored context just before each share request.
	 */
	private void handler() {
		WXEntryActivity.ticker(mContext);
	}

	/**
	 * Crops the top-left square of side min(width, height) and scales it into an 80x80 RGB_565
	 * bitmap compressed as JPEG at quality 100. A null or recycled source gives null. When
	 * paramBoolean is true, the source is recycled after drawing.
	 */
	private static byte[] getBitmapBytes(Bitmap bitmap, boolean paramBoolean) {

		int leng = 80;
		Bitmap localBitmap = Bitmap.createBitmap(leng, leng,
				Bitmap.Config.RGB_565);
		Canvas localCanvas = new Canvas(localBitmap);
		int i;
		int j;
		if (null != bitmap && !bitmap.isRecycled()) {

			// Example: a 300x200 source gives i = j = 200, so the region (0,0)-(200,200) is drawn
			// into the 80x80 target.
			if (bitmap.getHeight() > bitmap.getWidth()) {
				i = bitmap.getWidth();
				j = bitmap.getWidth();
			} else {
				i = bitmap.getHeight();
				j = bitmap.getHeight();
			}
		} else {
			return null;
		}
		while (true) {
			localCanvas.drawBitmap(bitmap, new Rect(0, 0, i, j), new Rect(0, 0,
					leng, leng), null);
			// Recycling is for callers that own a throwaway bitmap, as respImage does with the
			// file it decoded itself.
			if (paramBoolean) {
				bitmap.recycle();
			}
			ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
			localBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
					localByteArrayOutputStream);
			// The scratch bitmap is freed once its bytes are in the stream.
			localBitmap.recycle();
			byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
			try {
				localByteArrayOutputStream.close();
				return arrayOfByte;
			} catch (Exception e) {
				i = bitmap.getHeight();
				j = bitmap.getHeight();
			}

		}
	}

	/**
	 * 向微信返回图片消息
	 * 
	 * @param context
	 * @param imagePath
	 */
	public void respImage(Activity context, String imagePath) {

		// 初始化一个WXImageObject对象
		WXImageObject imageObject = new WXImageObject();

		// 设置图片的路径
		imageObject.setImagePath(imagePath);
		// Answers a request that came from WeChat (GetMessageFromWX) with an image, instead of
		// starting a new share.
		WXMediaMessage mediaMessage = new WXMediaMessage();
		mediaMessage.mediaObject = imageObject;
		Bitmap bmp = BitmapFactory.decodeFile(imagePath);
		mediaMessage.description = "";
		// The decoded bitmap is used only for the thumbnail, so it is recycled after drawing.
		mediaMessage.thumbData = getBitmapBytes(bmp, true);

		GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp();
		// getTransaction returns an empty string, so this response carries an empty transaction.
		resp.transaction = getTransaction();
		resp.message = mediaMessage;

		if (api == null) {
			regToWx(context);
		}
		api.sendResp(resp);
	}

	private String getTransaction() {
		return "";
	}

	/**
	 * @param type 消息类型
	 * @return 消息的唯一标识
	 */
	@SuppressWarnings("unused")
	private String buildTransaction(final String type) {
		// Example: type "img" at time 1000 gives "img1000"; a null type gives just "1000".
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	public Api.Login_api getLogin() {
		return login;
	}

	public void setLogin(Api.Login_api login,BaseActivity baseActivity) {
		// Bind mode sets the state, broadcasts type 0 with the server message and clears the flag;
		// the response is not stored as a login.
		if (isToBind()) {
			setCurrentBindState(EnumBindState.return_WeiXinBinding);
			sendBoradcast(mContext, 0, login.msg);
			setToBind(false);
		} else {
			// Login mode stores the response and merges the returned user into the current one.
			this.login = login;
			final User user = login.user;
			final User mUser =User.getCurrentUser(mContext);
			User.updateCurrentUser(mContext,mUser, user);
			// When the server requires an invitation, SHOW_Invitation is set to -1 and the dialog
			// opens; any exception while building or showing it falls through to test, so
			// navigation still happens.
			if (login.invitation_required == 1) {
				try {
					Config.getEditor(mContext, null).putInt("SHOW_Invitation", -1).commit();
					getmDialogForSearch(baseActivity,user).show();
				} catch (Exception e) {
					test(baseActivity, user);
				}
			}else{
				test(baseActivity, user);
			}
		}
	}
	public void complete(final User user,Intent intent,BaseActivity baseActivity){
		// Checks run in order: no school opens the community registration screen, no saved
		// categories opens the category screen, otherwise WelcomeActivity goes straight to the
		// main tabs and other callers load friends, which opens the main tabs afterward.
		String favcats = Var.register.getCats(mContext);
		
		// mContext may not be an activity, and starting an activity from a non-activity context
		// needs a new task.
		if (!(mContext instanceof BaseActivity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		if (user.getSchoolId() <= 0) {
			intent.setClass(mContext, PoiRegisterXiaoquInWXActivity.class);
			mContext.startActivity(intent);
			
		} else if (TextUtils.isEmpty(favcats)) {
			intent.setClass(mContext, CategoryInWxActivity.class);
			mContext.startActivity(intent);
			
		} else {
			if (baseActivity instanceof WelcomeActivity) {
				intent.setClass(mContext, MainTabActivity.class);
				mContext.startActivity(intent);
			}else {
				loadFriends();
			}
		}
	}
	private static String TAG = T.T_weixin;

	private User updateLoginInState(Context context,
			Api.Login_api login) {
		User user;
		// For result 1, clearOldData runs first because it empties the whole preferences file; the
		// categories, system config, token, user name and XMPP host are written after it.
		if (login.result == 1) {
			clearOldData(context);
			Var.register.saveCats(context, login.favcats);
			Api.SystemConfig.SystemSetting systemConfig = login.systemConfig;
			if (systemConfig != null) {
				Api.SystemConfig mConfig = new Api.SystemConfig();
				mConfig.systemConfig = systemConfig;
				Config.saveSystemConfig(context, mConfig);
			}
			String token = login.access_token;
			user = login.user;
			final User mUser = User.getCurrentUser(context);
			User.updateCurrentUser(context, mUser, user);
			SharedPreferences.Editor editor = Config.getEditor(context, null);
			editor.putString("access_token", token);
			editor.putString("user_name", user.getUserName());
			editor.putString("XMPP_HOST", login.xmpp_host);
			editor.commit();
		} else {
			user = User.getCurrentUser(context);
		}
		return user;
	}

	private void clearOldData(Context context) {

		User.deleteUserInfo(context);
		// Clears every key in the default preferences file, SHOW_Invitation included.
		Config.getEditor(context, null).clear().commit();
	}
	public void loadFriends() {
		String url = "/qinqin/friendGetList";
		RequestParams params = new RequestParams();
		// friendResponseHandler handles the reply and opens the main tabs.
		RestClient.get(mContext,url, params, friendResponseHandler);
	}

	AsyncHttpResponseHandler friendResponseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(final String response) {
			Trace.sysout(response);
			Api.MyFriends_api result = Api.get_my_friends_api(response);
			// The list is saved only for result 1 with a non-null user list.
			if (result.result == 1) {
				if (result.users != null) {
					User user;
					Friend friend;
					List<User> users = result.users;
					int size = users.size();
					// Each returned user becomes a Friend with status 1, an empty application text
					// and the current time.
					for (int i = 0; i < size; i++) {
						user = users.get(i);
						friend = new Friend();
						friend.addTime = new java.util.Date();
						friend.setUserName(user.getUserName());
						friend.status = 1;
						friend.applicationContent = "";
						friend.setUser(user);
						Friend.addFriend(mContext, friend);
					}
				}
			}
			// The main tabs open after any successful reply, whether or not friends were saved.
			Intent intent = new Intent();
			if (!(mContext instanceof BaseActivity)) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			intent.setClass(mContext, MainTabActivity.class);
			mContext.startActivity(intent);
		}

		@Override
		public void onFailure(Throwable arg0) {
			// A failure only shows a toast and opens no screen.
			Toast.makeText(mContext, "无法连接，请检查手机网络", 0).show();
		}
	};

	
	/**
	 * Plain broadcast through the given context; receivers read the two extras keyed by the
	 * ACTION_ constants.
	 */
	public void sendBoradcast(Context context, int wx_usertype, String message) {
		Intent intent_wx = new Intent();
		intent_wx.setAction(ACTION_STATE);
		intent_wx.putExtra(ACTION_STATE, wx_usertype);
		intent_wx.putExtra(ACTION_STATE_MESSAGE, message);
		context.sendBroadcast(intent_wx);
	}

	public EnumBindState getCurrentBindState() {
		return mCurrentBindState;
	}

	public void setCurrentBindState(EnumBindState mCurrentBindState) {
		this.mCurrentBindState = mCurrentBindState;
	}

	public boolean isToBind() {
		return toBind;
	}

	public void setToBind(boolean toBind) {
		this.toBind = toBind;
	}

	public Api.access_token getmAccess_token() {
		return mAccess_token;
	}

	public void setmAccess_token(Api.access_token mAccess_token) {
		this.mAccess_token = mAccess_token;
	}

	public Api.userinfo getmUserinfo() {
		return mUserinfo;
	}

	public void setmUserinfo(Api.userinfo mUserinfo) {
		this.mUserinfo = mUserinfo;
	}

	private AlertDialog getmDialogForSearch(final BaseActivity activity,final User user) {
		// Built once and bound to the first activity passed; later calls reuse that dialog. It
		// cannot be cancelled, so one of its buttons has to be used.
		if (mDialogForSearch == null) {
			mDialogForSearch = new AlertDialog.Builder(activity)
			.setCancelable(false)
			.setTitle("请输入邀请人邻宝号")
			.setView(
					getmViewForSearchDialog())
			.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog,
						int whichButton) {
					try {
						// Setting the base Dialog's mShowing to false makes the automatic dismiss
						// after a button click do nothing, so the dialog stays open while the
						// number is checked.
						Field field = dialog.getClass().getSuperclass()
								.getDeclaredField("mShowing");
						field.setAccessible(true);
						// 将mShowing变量设为false，表示对话框已关闭
						field.set(dialog, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
					EditText input = (EditText) mViewForSearchDialog
							.findViewById(R.id.editText1);
					Editable editable = input.getText();
					// Empty input only shows a toast and leaves the dialog open.
					if (editable != null
							&& editable.toString().length() > 0) {

						String str = input.getText() == null ? ""
								: input.getText().toString();
						
						// Kept in mCurrentSearchWord so the field is filled again when the view is
						// rebuilt.
						mCurrentSearchWord = str;
						getInvitation(activity,user, mCurrentSearchWord);

					} else {
						Toast.makeText(mContext, "亲，邀请人邻宝号必填",
								0).show();
					}

				}

			})
			.setNegativeButton("跳过",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Asks for confirmation before skipping the invitation step.
							Dialog settingAlertDialog = new AlertDialog.Builder(activity).setTitle("提示")
									.setCancelable(false)
									.setMessage("确认跳过？")
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											// SHOW_Invitation values: -1 when the dialog was
											// shown, 0 when skipped, 1 after an accepted
											// invitation.
											Config.getEditor(mContext,null).putInt("SHOW_Invitation", 0).commit();
											// mShowing is set back to true before dismiss(),
											// because dismiss does nothing while it is false.
											if (mDialogForSearch.getWindow().getDecorView().isShown()) {
												try {
													Field field = mDialogForSearch.getClass().getSuperclass().getDeclaredField("mShowing");
													field.setAccessible(true);
													field.set(mDialogForSearch, true);
													mDialogForSearch.dismiss();
												} catch (Exception e) {
												}
											}
											test(activity,user);
										}

									}).setNegativeButton("返回填写", new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int which) {
											// Going back to the form reshows the invitation dialog
											// if it is hidden.
											if (!mDialogForSearch.getWindow().getDecorView().isShown()) {
												mDialogForSearch.show();
											}
										}
									}).create();
							settingAlertDialog.show();
						}
					}).create();}
		return mDialogForSearch;
	}

	private void getInvitation(final BaseActivity activity,final User user, String invitationid) {
		// Sends the typed number to the server. Result 1 closes the dialog and continues to test;
		// any other result shows the server message and keeps the dialog open.
		RequestParams params = new RequestParams();
		params.put("numberAccount", invitationid);
		RestClient.get(mContext,mUrl_yaoqingma, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						Trace.sysout(content);
						if (!TextUtils.isEmpty(content)) {
							Api.api_basic mApi = Api.get_api_basic(content);

							if (mApi.result == 1) {
								Config.getEditor(mContext,null).putInt("SHOW_Invitation", 1).commit();
								try {
									Field field = mDialogForSearch.getClass()
											.getSuperclass()
											.getDeclaredField("mShowing");
									field.setAccessible(true);
									// 将mShowing变量设为true，使对话框可以被关闭
									field.set(mDialogForSearch, true);
									mDialogForSearch.dismiss();
								}catch (Exception e) {
								}
								test(activity,user);
								Toast.makeText(mContext, mApi.msg, 0).show();

							} else {
								Toast.makeText(
										mContext,
										mApi.msg, 0).show();
							}
						} else {
							Toast.makeText(mContext,
									"请求失败", 0)
											.show();
						}

					}

					@Override
					public void onFinish() {
						
					}
				});
	}
	private void test(final BaseActivity activity,final User user) {
		// Chooses the next screen: a caller that is the community registration screen moves on to
		// SuperMarketSelectInWXCoversation, a user without a school goes to registration, and
		// everyone else goes through complete.
		Intent intent = new Intent();
		
		if (activity instanceof PoiRegisterXiaoquInWXActivity) {
			intent.setClass(mContext, SuperMarketSelectInWXCoversation.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		} else {
			
			if (user.getSchoolId() <= 0) {
			intent.setClass(mContext, PoiRegisterXiaoquInWXActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}else{
			complete(user,intent,activity);
		}
			
		}
	}
	private View getmViewForSearchDialog() {
		// The view is inflated only once, but each call rebinds the city label, its click handler
		// and the saved input text.
		mInflater = LayoutInflater.from(mContext);
		if (mViewForSearchDialog == null) {
			mViewForSearchDialog = mInflater.inflate(
					R.layout.alert_dialog_yaoqingma, null);
		}
		final EditText input = (EditText) mViewForSearchDialog
				.findViewById(R.id.editText1);

		TextView cityText = (TextView) mViewForSearchDialog
				.findViewById(R.id.textView2);
		// The stored city is shown, with a fixed default when none is set.
		Object mObj = Var.opt(Var.register.city, "深圳");
		cityText.setText(mObj.toString());
		cityText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, CityActivity.class);
				mContext.startActivity(intent);
				mCurrentSearchWord = input.getText() == null ? "" : input
						.getText().toString();
			}
		});
		input.setText(mCurrentSearchWord);
		return mViewForSearchDialog;
	}

	/**
	 * Shared by the dialog view builder and the positive button.
	 */
	private String mCurrentSearchWord = "";
	private String mUrl_yaoqingma = "/qinqin/inviterRecordAdd";
	/**
	 * Values stored in mCurrentBindState. The fetch stages set return_access_token,
	 * return_userinfo or return_fail, and a finished binding sets return_WeiXinBinding.
	 */
	public enum EnumBindState {
		return_fail, return_request_code, return_access_token, return_userinfo, return_LoginByWeiXin, return_WeiXinBinding, return_UpdateWeiXinUserInfo
	}
}
