/*
 * Routes an incoming link Intent to an in-app screen or a share. onCreate reads the data URI's
 * scheme and sends it to one of four places: the old-format handler, the new-format handler, a web
 * view (common request parameters are appended first for matching hosts), or a hybrid page for
 * fragment links. The handlers branch on the URI host: they start another activity directly, fetch
 * a question or user from the server first, or build a share through the WXManager singleton,
 * loading images through mImageCallback when one is needed. mGotoStatus is set before
 * requestUserInfo so that its asynchronous callback knows which page to open, and many exits pass
 * through afterIntent.
 */
package cn.melraro.nb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.melraro.lib.imgcache.ICallback;
import cn.melraro.lib.imgcache.ImageCallback;
import cn.melraro.lib.utlis.EncryUtil;
import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.activityv2.DiscountDetailActivity;
import cn.melraro.nb.activityv2.ShopDianpingActivity;
import cn.melraro.nb.activityv2.UpdateHomeLandActivity;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.ImgDataTools;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.manager.WXManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.umeng.update.UpdateStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import roboguice.inject.InjectView;

public class CSUrlActivity extends BaseActivity {
	private static final String TAG = CSUrlActivity.class.getSimpleName();

	/**
	 * Selects the page that requestUserInfo's success callback opens. handleProtocalV1 sets it
	 * before the request starts, so the value must be in place before the response arrives. Only
	 * GOTO_CHAT and GOTO_USER are compared later.
	 */
	int mGotoStatus = 0;
	public static int GOTO_CHAT = 0;
	public static int GOTO_USER = 1;
	public static int GOTO_QUESTION = 2;

	@InjectView(R.id.progressBar1)
	ProgressBar mProgess;

	/**
	 * Message code that the request callbacks send to mHandler on failure. Handling it hides the
	 * progress bar and closes the activity through afterIntent.
	 */
	private static final int error = 0x190;
	/**
	 * Created once in onCreate and shared by every share branch that needs a bitmap. Its loadImage
	 * calls deliver the result to an ICallback's onPostExecute.
	 */
	private ImageCallback mImageCallback;

	/**
	 * Dispatches on the URI scheme alone: "talker" uses the old format, "qinlin" the new one,
	 * "http" opens a web view, and "inapp" opens a hybrid page. Any other non-empty scheme does
	 * nothing here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_csurl);
		mImageCallback = ImgDataTools.createImgCallBack(this);
		// Without a signed-in user (mUser null), the link is not read at all. GuideActivity is
		// opened and this activity finishes.
		if (null == mUser) {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), GuideActivity.class);
			startActivity(intent);
			finish();

		} else {
			Uri uri = getIntent().getData();
			String scheme = uri.getScheme();
			if (!TextUtils.isEmpty(scheme)) {
				if (scheme.equals("talker"))
					handleProtocalV1(uri);
				else if (scheme.equals("qinlin")) {
					handleProtocalV2(uri);
				} else if (scheme.equals("http")) {
					String host = uri.getHost();
					// Matches hosts that have a label before "talkapp" and at least one label
					// between it and the final "example". Because find() is not anchored at the
					// start, extra leading labels still match, while a host that begins directly
					// with "talkapp" does not.
					String regex = "(.*?)(\\.)(talkapp)(\\.)(.*?)(\\.)(example)$";
					Pattern p = Pattern.compile(regex);
					Matcher m = p.matcher(host);
					// 自家服务器的地址追加公共参数
					if (m.find() || host.equals("203.0.113.142")) {
						String url = uri.toString();
						RequestParams params = new RequestParams();
						RestClient.appendBisicParams(params,
								getApplicationContext());
						// The loopj helper serialises params and appends them after "?" when the
						// URL has no query, or after "&" when it already has one. The result is
						// parsed back into uri, which is then passed to goWebBrowser.
						String _url = AsyncHttpClient.getUrlWithQueryString(
								url, params);
						uri = Uri.parse(_url);
					}
					Trace.sysout("http远程地址处理后:" + uri.toString());
					goWebBrowser(uri);
				} else if (scheme.equals("inapp")) {
					String fragment = uri.getEncodedFragment();
					String url = uri.toString();
					RequestParams params = new RequestParams();
					RestClient.appendBisicParams(params, getApplicationContext());
					String _url = AsyncHttpClient.getUrlWithQueryString(
							url, params);
					uri = Uri.parse(_url);
					Trace.sysout("inapp远程地址处理后:" + uri.getFragment());
					// Only links that carry a fragment start PhoneGapActivity, which gets the
					// rewritten fragment with a leading "#" under the "link" extra. When the
					// fragment is empty nothing is started.
					if (!TextUtils.isEmpty(fragment)) {
						Intent intent = new Intent();
						intent.putExtra("link", "#" + uri.getFragment());
						intent.setClass(getApplicationContext(),
								PhoneGapActivity.class);
						startActivity(intent);
						finish();
					}
				}
			} else {
				Trace.sysout("scheme不存在,请检查是否添加http或者自定义协议scheme如talker");
			}
		}
	}

	/**
	 * 新的协议格式
	 * 
	 * @param uri
	 */
	private void handleProtocalV2(Uri uri) {
		// The host selects the route. "cn.qinlin.activity" picks a screen by the "which" query
		// parameter, "cn.qinlin.wechatv2" builds a share from query parameters, and
		// "cn.qinlin.activityv2" opens UpdateHomeLandActivity. Any other host, or an unknown
		// "which", shows the upgrade dialog from updaste.
		String host = uri.getHost();
		if (!TextUtils.isEmpty(host)) {
			if (host.equals("cn.qinlin.activity")) {
				String which = uri.getQueryParameter("which");
				if (which.equals("homePage")) {
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(),
							MainTabActivity.class);
					startActivity(intent);
				} else if (which.equals("authlist")) {
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(),
							BeforeAuthedActivity.class);
					startActivity(intent);
					// Unlike afterIntent, this only calls Tools.activityhelper.remove and does not
					// call finish. The homePage branch above calls neither.
					Tools.activityhelper.remove(this);
				} else if (which.equals("discountdetail")) {
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(),
							DiscountDetailActivity.class);
					// 拿到的是一个协议
					intent.putExtra("DISCOUNT_URI", uri.toString());
					startActivity(intent);
					Tools.activityhelper.remove(this);
				} else if (which.equals("shopdianpingdetail")) {
					Trace.sysout("CSUrlActivity",
							"handleProtocalV2()跳转到店铺详情页" + uri.toString());
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(),
							ShopDianpingActivity.class);
					intent.putExtra("ACTION_SHOP_URI", uri.toString());
					startActivity(intent);
					Tools.activityhelper.remove(this);
				} else if (which.equals("updatehomeland")) {
					Intent tent = new Intent();
					tent.setClass(getApplicationContext(),
							UpdateHomeLandActivity.class);
					startActivity(tent);
					Tools.activityhelper.remove(this);
				} else {
					updaste();
				}
			} else if (host.equals("cn.qinlin.wechatv2")) {
				// Every field below is final so that the anonymous ICallback instances can capture
				// it. The image is delivered later, after this method has returned.
				final WXManager wxFragment = WXManager.getInstance(this);
				String typeCode = uri.getQueryParameter("ttype");
				String _scene = uri.getQueryParameter("scene");
				String _title = uri.getQueryParameter("title");
				String _url = uri.getQueryParameter("url");
				String _text = uri.getQueryParameter("text");
				String _imageurl = uri.getQueryParameter("imageurl");
				String _description = uri.getQueryParameter("description");
				String _transaction = uri.getQueryParameter("transaction");
				// Defaults are passed through EncryUtil.encode so that every field, given or
				// default, takes the same EncryUtil.decode step below. transaction gets no default
				// and is decoded as received.
				if (TextUtils.isEmpty(_title)) {
					_title = EncryUtil.encode("乐居");
				}
				if (TextUtils.isEmpty(_url)) {
					_url = EncryUtil.encode("http://neighbor.example/");
				}
				if (TextUtils.isEmpty(_text)) {
					_text = EncryUtil.encode(" ");
				}
				if (TextUtils.isEmpty(_imageurl)) {
					_imageurl = EncryUtil.encode(" ");
				}
				if (TextUtils.isEmpty(_description)) {
					_description = EncryUtil.encode(" ");
				}
				final String scene = _scene;
				final String title = EncryUtil.decode(_title);
				final String url = EncryUtil.decode(_url);
				final String text = EncryUtil.decode(_text);
				final String imageurl = EncryUtil.decode(_imageurl);
				final String description = EncryUtil.decode(_description);
				final String transaction = EncryUtil.decode(_transaction);
				// The decoded transaction is written to preferences with commit(), which writes
				// synchronously, before any share is started.
				Editor mEditor = Config.getEditor(getApplicationContext(), null);
				mEditor.putString("transaction", transaction).commit();

				Trace.sysout("typeCode>" + typeCode);
				Trace.sysout("scene>" + scene);
				Trace.sysout("title>" + title);
				Trace.sysout("url>" + url);
				Trace.sysout("text>" + text);
				Trace.sysout("imageurl>" + imageurl);
				Trace.sysout("description>" + description);
				Trace.sysout("transaction>" + transaction);

				// A missing ttype is treated as "0", a plain text share.
				if (TextUtils.isEmpty(typeCode)) {
					typeCode = "0";
				}

				// For ttype "0", "timeline" and "session" map to the "weixin_timeline" and
				// "weixin_session" channel strings. Any other scene sends nothing, but the
				// activity still finishes.
				if (typeCode.equals("0")) {
					if (scene.equals("timeline")) {
						wxFragment.setText(this, text, "weixin_timeline",
								transaction);
					} else if (scene.equals("session")) {
						wxFragment.setText(this, text, "weixin_session",
								transaction);
					}
					finish();

				} else if (typeCode.equals("1")) {
					if (!TextUtils.isEmpty(imageurl)) {
						mImageCallback.loadImage(imageurl, new ICallback() {
							@Override
							public void onProgressUpdate(Integer... values) {
							}

							@Override
							public void onPreExecute() {
							}

							@Override
							public void onPostExecute(Bitmap bitmap) {
								// When the bitmap is null, nothing is shared and finish is not
								// called from this callback.
								if (bitmap != null) {
									try {
										String path = ImgDataTools
												.imgPathShareToWX(
														bitmap,
														String.valueOf(System
																.currentTimeMillis())
																+ ".jpg");
										shareImg(wxFragment, scene, title,
												description, transaction, path);
									} catch (Exception e) {
									}
								}
							}

							@Override
							public void onCancelled() {
							}
						});
					} else {
						shareImg(wxFragment, scene, title, description,
								transaction, "");
					}
				} else if (typeCode.equals("2")) {
					// goto web page
					if (!TextUtils.isEmpty(imageurl)) {
						mImageCallback.loadImage(imageurl, new ICallback() {
							@Override
							public void onProgressUpdate(Integer... values) {
							}

							@Override
							public void onPreExecute() {
							}

							@Override
							public void onPostExecute(Bitmap bitmap) {
								if (bitmap != null) {
									try {
										shareWebpage(wxFragment, scene, title,
												url, description, transaction,
												bitmap);
									} catch (Exception e) {
									}
								}
							}

							@Override
							public void onCancelled() {
							}
						});
					} else {
						shareWebpage(wxFragment, scene, title, url,
								description, transaction, null);
					}
				} else if (typeCode.equals("3")) {

				}

			} else if (host.equals("cn.qinlin.activityv2")) {
				// This host ignores every query parameter and always opens UpdateHomeLandActivity.
				Intent tent = new Intent();
				tent.setClass(getApplicationContext(),
						UpdateHomeLandActivity.class);
				startActivity(tent);
				Tools.activityhelper.remove(this);
			} else {
				updaste();
			}
		} else {
			Trace.sysout("host不存在");
		}
	}

	/***
	 * 版本过旧，请升级
	 */
	private void updaste() {
		// setCancelable(false) keeps the back key from dismissing the dialog, so one of the two
		// buttons must be chosen. "知道了" closes through afterIntent, and the other button runs
		// update(), whose listener also ends in afterIntent.
		Dialog dialog = new AlertDialog.Builder(this)
				.setMessage("版本过旧，请升级")
				.setPositiveButton("知道了",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								afterIntent();
							}
						})
				.setNegativeButton("立即检查更新",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								update();
							}
						}).setCancelable(false).create();
		dialog.show();

	}

	/**
	 * 旧版本格式
	 * 
	 * @param uri
	 */
	private void handleProtocalV1(Uri uri) {
		// In the old format, parameters arrive as path segments, and their position gives their
		// meaning. The three lookup hosts first set mGotoStatus, then fetch data and navigate from
		// the server callback.
		String host = uri.getHost();
		if (!TextUtils.isEmpty(host)) {
			// Expects segments [questionUserName, questionId]; for example, path "/u/42" gives
			// user "u" and id "42". The toasts warn when either is empty, but the request is still
			// sent.
			if (host.equals("cn.evrevia.talkerdetail")) {
				mGotoStatus = GOTO_QUESTION;
				List<String> params = uri.getPathSegments();
				String questionUserName = params.get(0);
				String questionId = params.get(1);
				if(TextUtils.isEmpty(questionUserName)){
					Toast.makeText(getApplicationContext(), "cn.evrevia.talkerdetail缺少参数：questionUserName", Toast.LENGTH_SHORT).show();
				}
				if(TextUtils.isEmpty(questionId)){
					Toast.makeText(getApplicationContext(), "cn.evrevia.talkerdetail缺少参数：questionId", Toast.LENGTH_SHORT).show();
				}
				getQuestionById(questionId, questionUserName);
			}

			else if (host.equals("cn.evrevia.chat")) {
				// The first segment is the user name to look up. All segments are later forwarded
				// to ChatUiActivity by goChatPage.
				mGotoStatus = GOTO_CHAT;
				List<String> params = uri.getPathSegments();
				requestUserInfo(params);

			}
			// profile
			else if (host.equals("cn.evrevia.userprofile")) {
				mGotoStatus = GOTO_USER;
				List<String> params = uri.getPathSegments();
				requestUserInfo(params);
			} else if (host.equals("cn.evrevia.msgsetting")) {
				uri.getPathSegments();
				Intent tent = new Intent();
				tent.setClass(this, MsgSettingActivity.class);
				startActivity(tent);
				afterIntent();
			} else if (host.equals("cn.evrevia.schoolverify")) {
				Intent tent = new Intent();
				tent.setClass(this, SchoolVerifyActivity.class);
				// need_return tells SchoolVerifyActivity it was opened from a link. This activity
				// closes right after the start.
				tent.putExtra("need_return", true);
				startActivity(tent);
				afterIntent();
			} else if (host.equals("cn.evrevia.wechatv2")) {
				// Same flow as the new-format share, with two differences: the defaults are plain
				// strings that still pass through EncryUtil.decode, and transaction is not written
				// to preferences here.
				final WXManager wxFragment = WXManager.getInstance(this);
				String typeCode = uri.getQueryParameter("ttype");
				String _scene = uri.getQueryParameter("scene");
				String _title = uri.getQueryParameter("title");
				String _url = uri.getQueryParameter("url");
				String _text = uri.getQueryParameter("text");
				String _imageurl = uri.getQueryParameter("imageurl");
				String _description = uri.getQueryParameter("description");
				String _transaction = uri.getQueryParameter("transaction");
				if (TextUtils.isEmpty(_title)) {
					_title = "乐居·邻居圈";
				}
				if (TextUtils.isEmpty(_url)) {
					_url = "http://talkapp.example/";
				}
				if (TextUtils.isEmpty(_text)) {
					_text = "乐居·邻居圈http://talkapp.example";
				}
				if (TextUtils.isEmpty(_imageurl)) {
					_imageurl = "http://talkapp.example";
				}
				if (TextUtils.isEmpty(_description)) {
					_description = "乐居·邻居圈";
				}
				final String scene = _scene;
				final String title = EncryUtil.decode(_title);
				final String url = EncryUtil.decode(_url);
				final String text = EncryUtil.decode(_text);
				final String imageurl = EncryUtil.decode(_imageurl);
				final String description = EncryUtil.decode(_description);
				final String transaction = EncryUtil.decode(_transaction);

				Trace.sysout("typeCode>" + typeCode);
				Trace.sysout("scene>" + scene);
				Trace.sysout("title>" + title);
				Trace.sysout("url>" + url);
				Trace.sysout("text>" + text);
				Trace.sysout("imageurl>" + imageurl);
				Trace.sysout("description>" + description);
				Trace.sysout("transaction>" + transaction);

				if (TextUtils.isEmpty(typeCode)) {
					typeCode = "0";
				}

				if (typeCode.equals("0")) {
					if (scene.equals("timeline")) {
						wxFragment.setText(this, text, "weixin_timeline",
								transaction);
					} else if (scene.equals("session")) {
						wxFragment.setText(this, text, "weixin_session",
								transaction);
					}
					finish();

				} else if (typeCode.equals("1")) {
					if (!TextUtils.isEmpty(imageurl)) {
						mImageCallback.loadImage(imageurl, new ICallback() {
							@Override
							public void onProgressUpdate(Integer... values) {
							}

							@Override
							public void onPreExecute() {
							}

							@Override
							public void onPostExecute(Bitmap bitmap) {
								if (bitmap != null) {
									try {
										String path = ImgDataTools
												.imgPathShareToWX(
														bitmap,
														String.valueOf(System
																.currentTimeMillis())
																+ ".jpg");
										shareImg(wxFragment, scene, title,
												description, transaction, path);
									} catch (Exception e) {
									}
								}
							}

							@Override
							public void onCancelled() {
							}
						});
					} else {
						shareImg(wxFragment, scene, title, description,
								transaction, "");
					}
				} else if (typeCode.equals("2")) {
					// goto web page
					if (!TextUtils.isEmpty(imageurl)) {
						mImageCallback.loadImage(imageurl, new ICallback() {
							@Override
							public void onProgressUpdate(Integer... values) {
							}

							@Override
							public void onPreExecute() {
							}

							@Override
							public void onPostExecute(Bitmap bitmap) {
								if (bitmap != null) {
									try {
										shareWebpage(wxFragment, scene, title,
												url, description, transaction,
												bitmap);
									} catch (Exception e) {
									}
								}
							}

							@Override
							public void onCancelled() {
							}
						});
					} else {
						shareWebpage(wxFragment, scene, title, url,
								description, transaction, null);
					}

				} else if (typeCode.equals("3")) {

				}
			} else if (host.equals("cn.evrevia.wechat")) {
				// 因为有异步获取图片先添加属性
				final WXManager wxFragment = WXManager.getInstance(this);
				// Segments are [type, contentType, content, transaction?, title, description,
				// thumb]. type "1" means timeline and "2" means session, while contentType "1" is
				// text, "2" is an image, and anything else is a link. Link shares read indexes 4
				// to 6, so they need the transaction segment present to keep those positions.
				List<String> params = uri.getPathSegments();
				String type = params.get(0);
				String contentType = params.get(1);
				String content = params.get(2);

				String transaction = "";
				// Text and image shares may omit the transaction segment, in which case an empty
				// string is used.
				if (params.size() > 3) {
					transaction = params.get(3);
				}

				Trace.sysout("分享到微信： " + content);
				if (type.equals("1")) {
					// TYPE_TEXT = 1 文本
					// TYPE_IMAGE = 2 缩略图
					// TYPE_URL = 3 网址
					if (contentType.equals("1")) {
						// timeline
						wxFragment.setText(this, content, "weixin_timeline",
								transaction);
						finish();
					} else if (contentType.equals("2")) {
						// The progress bar stays visible while the image loads. ThumbCallBack
						// finishes the activity once the share is handed off.
						mProgess.setVisibility(View.VISIBLE);
						ThumbCallBack callback = new ThumbCallBack();
						callback.weixin_type = "weixin_timeline";
						callback.type = contentType;
						// The image share downloads the URL that RestClient.getImgUrl2 builds from
						// the content segment. callback.content then holds that URL rather than
						// the original segment.
						callback.content = RestClient.getImgUrl2(content, -1,
								80, 320, -1, this);
						callback.transaction = transaction;
						mImageCallback.loadImage(callback.content, callback);

					} else {
						// 链接分享
						String title = params.get(4);
						String discription = params.get(5);
						String thumb = params.get(6);
						mProgess.setVisibility(View.VISIBLE);
						ThumbCallBack callback = new ThumbCallBack();
						callback.weixin_type = "weixin_timeline";
						callback.type = contentType;
						callback.content = "http://" + content;
						callback.transaction = transaction;
						callback.title = title;
						callback.des = discription;
						callback.thumb = RestClient.getImgUrl2(thumb, -1, 80,
								320, -1, this);
						mImageCallback.loadImage(callback.thumb, callback);
					}

				} else if (type.equals("2")) {
					// session
					if (contentType.equals("1")) {
						wxFragment.setText(this, content, "weixin_session",
								transaction);
						finish();
					} else if (contentType.equals("2")) {
						// TYPE_IMAGE = 缩略图
						mProgess.setVisibility(View.VISIBLE);
						ThumbCallBack callback = new ThumbCallBack();
						callback.weixin_type = "weixin_session";
						callback.type = contentType;
						callback.content = RestClient.getImgUrl2(content, -1,
								80, 320, -1, this);
						callback.transaction = transaction;
						mImageCallback.loadImage(callback.content, callback);
					} else {
						// TYPE_URL = 网址
						String title = params.get(4);
						String discription = params.get(5);
						String thumb = params.get(6);

						mProgess.setVisibility(View.VISIBLE);
						ThumbCallBack callback = new ThumbCallBack();
						callback.weixin_type = "weixin_session";
						callback.type = contentType;
						callback.content = "http://" + content;
						callback.transaction = transaction;
						callback.title = title;
						callback.des = discription;
						callback.thumb = RestClient.getImgUrl2(thumb, -1, 80,
								320, -1, this);
						mImageCallback.loadImage(callback.thumb, callback);

					}
				}

			} else {

				// Unknown old-format hosts show the same non-cancelable upgrade choice as updaste,
				// built inline here.
				new AlertDialog.Builder(this)
						.setMessage("版本过旧无法处理该消息，小托邀请您升级到新版本查看O(∩_∩)O")
						.setPositiveButton("知道了",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										afterIntent();
									}
								})
						.setNegativeButton("立即检查更新",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										update();
									}
								}).setCancelable(false).create().show();

			}
		} else {
			Trace.sysout("host不存在");
		}
	}

	/**
	 * Receives the bitmap for old-format shares. The caller must set the public fields before
	 * passing the callback to loadImage. type "3" shares a webpage with the bitmap as thumbnail;
	 * any other type, including the default "2", saves the bitmap to a file and shares it as an
	 * image.
	 */
	class ThumbCallBack implements ICallback {

		public String content;
		public String transaction;
		public String type = "2";
		public String weixin_type = "";
		// 分享网页微信需要
		public String title;
		public String des;
		public String thumb;

		/**
		 * Fetched when the callback is constructed, using the enclosing activity as the argument.
		 */
		WXManager wxFragment = WXManager.getInstance(CSUrlActivity.this);

		@Override
		public void onPreExecute() {

		}

		@Override
		public void onProgressUpdate(Integer... values) {

		}

		@Override
		public void onCancelled() {

		}

		@Override
		public void onPostExecute(Bitmap bitmap) {
			// On success the activity finishes. Any exception shows the "分享失败" toast instead, and
			// the activity is left open.
			try {
				if (type.equals("3")) {
					wxFragment.setWebpage(CSUrlActivity.this, bitmap, title,
							des, weixin_type, content, transaction);
					CSUrlActivity.this.finish();
				} else {
					String path = ImgDataTools.imgPathShareToWX(bitmap,
							String.valueOf(System.currentTimeMillis()) + ".jpg");
					wxFragment.setImage(CSUrlActivity.this, path, weixin_type,
							transaction);
					CSUrlActivity.this.finish();
				}
			} catch (Exception e) {
				Toast.makeText(CSUrlActivity.this, "分享失败", Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * 分享图片
	 * 
	 * @param wxFragment
	 * @param scene
	 * @param title
	 * @param description
	 * @param transaction
	 * @param path
	 */
	protected void shareImg(final WXManager wxFragment, final String scene,
			final String title, final String description,
			final String transaction, String path) {
		// Only "timeline" and "session" send anything. Every scene, matched or not, ends with
		// finish, so callers do not finish again.
		if (scene.equals("timeline")) {
			wxFragment.setImageV2(CSUrlActivity.this, path, "weixin_timeline",
					title, description, transaction);
		} else if (scene.equals("session")) {
			wxFragment.setImageV2(CSUrlActivity.this, path, "weixin_session",
					title, description, transaction);
		}
		CSUrlActivity.this.finish();
	}

	/**
	 * 分享网页
	 * 
	 * @param wxFragment
	 * @param scene
	 * @param title
	 * @param url
	 * @param description
	 * @param transaction
	 * @param bitmap
	 */
	protected void shareWebpage(WXManager wxFragment, String scene,
			String title, String url, String description, String transaction,
			Bitmap bitmap) {
		// Mirrors shareImg. A null bitmap is passed through unchanged when no thumbnail was
		// requested.
		if (scene.equals("timeline")) {
			wxFragment.setWebpage(CSUrlActivity.this, bitmap, title,
					description, "weixin_timeline", url, transaction);
		} else if (scene.equals("session")) {
			wxFragment.setWebpage(CSUrlActivity.this, bitmap, title,
					description, "weixin_session", url, transaction);
		}
		CSUrlActivity.this.finish();
	}

	/***
	 * 检查更新
	 */
	private void update() {
		// The listener is registered globally on UmengUpdateAgent before forceUpdate is called, so
		// the check's result reaches it. Every status, including ones with no case, ends in
		// afterIntent. When an update exists, the update dialog is shown and this activity still
		// closes.
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus,
					UpdateResponse updateInfo) {
				switch (updateStatus) {
				case UpdateStatus.Yes: // has update
					UmengUpdateAgent.showUpdateDialog(CSUrlActivity.this,
							updateInfo);
					break;
				case UpdateStatus.No: // has no update
					Toast.makeText(CSUrlActivity.this, "没有更新",
							Toast.LENGTH_SHORT).show();
					break;
				case UpdateStatus.NoneWifi: // none wifi
					Toast.makeText(CSUrlActivity.this, "没有wifi连接， 只在wifi下更新",
							Toast.LENGTH_SHORT).show();
					break;
				case UpdateStatus.Timeout: // time out
					Toast.makeText(CSUrlActivity.this, "超时", Toast.LENGTH_SHORT)
							.show();
					break;
				}
				CSUrlActivity.this.afterIntent();
			}
		});
		UmengUpdateAgent.forceUpdate(getApplicationContext());
	}

	/**
	 * 转到网页浏览
	 */
	protected void goWebBrowser(Uri uri) {

		// The full link, including any appended common parameters, is passed as the "url" extra,
		// so WebViewActivity loads exactly what onCreate built.
		Intent intent = new Intent(this, WebViewActivity.class);

		String url = uri.toString();

		intent.putExtra("url", url);

		startActivity(intent);

		afterIntent();

	}

	/**
	 * Shared exit path: it deregisters this activity from Tools.activityhelper, then finishes it.
	 * Dialog buttons, the update check, the error handler, and the detail, chat and user page
	 * starters all end here.
	 */
	private void afterIntent() {
		Tools.activityhelper.remove(this);
		this.finish();
	}

	/**
	 * 获取主题详情
	 */
	private void getQuestionById(String questionId, String questionUserName) {
		// The progress bar is shown here, but this handler's onFinish is empty. The bar therefore
		// stays visible until mHandler hides it or another screen opens.
		mProgess.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		params.put("questionId", questionId);
		params.put("questionUserName", questionUserName);
		String mUrl = "/qinqin/questionGet";
		// Sends a GET through RestClient with questionId and questionUserName. The body is parsed
		// by Api.get_5_17, and result 1 opens the detail page. Any other result shows mApi.msg,
		// and an empty body shows "服务器异常".
		RestClient.get(this, mUrl, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String arg1) {
				Trace.sysout(arg1);
				if (!TextUtils.isEmpty(arg1)) {
					Api.questionGet mApi = Api.get_5_17(arg1);
					if (mApi.result == 1) {
						goDetailPage(mApi);
					} else {
						if (mApi.result == -1) {
							Toast.makeText(getApplicationContext(), mApi.msg,
									Toast.LENGTH_SHORT).show();
							// Failure is routed through mHandler rather than calling afterIntent
							// directly, so one place both hides the progress bar and closes the
							// activity.
							mHandler.sendEmptyMessage(error);
						} else {
							Toast.makeText(getApplicationContext(), mApi.msg,
									Toast.LENGTH_SHORT).show();
							mHandler.sendEmptyMessage(error);
						}
					}
				} else {
					Toast.makeText(getApplicationContext(), "服务器异常", Toast.LENGTH_SHORT).show();
					mHandler.sendEmptyMessage(error);
				}
			}

			@Override
			public void onFinish() {

			}
		});

	}

	private void requestUserInfo(final List<String> _params) {
		// Only the first path segment is sent as userName. The full list is kept so that
		// goChatPage can forward it.
		String userName = _params.get(0);
		mProgess.setVisibility(View.VISIBLE);

		String url = "/qinqin/userGet";
		RequestParams params = new RequestParams();
		params.put("userName", userName);
		// A result of 1 opens either the chat page or the profile page, depending on mGotoStatus.
		// Other results and empty bodies toast and post error to mHandler. Unlike getQuestionById,
		// onFinish hides the progress bar.
		RestClient.get(this, url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, String arg1) {
				Trace.sysout(arg1);
				if (!TextUtils.isEmpty(arg1)) {
					Api.userGet mApi = Api.userGet_api(
							getApplicationContext(), arg1);
					if (mApi.result == 1) {
						// 进行相应的跳转
						if (mGotoStatus == GOTO_CHAT) {
							goChatPage(mApi, _params);
						} else if (mGotoStatus == GOTO_USER) {
							goUserPage(mApi, _params);
						}

					} else {
						if (mApi.result == -1) {
							Toast.makeText(getApplicationContext(), mApi.msg,
									Toast.LENGTH_SHORT).show();
							mHandler.sendEmptyMessage(error);
						} else {
							Toast.makeText(getApplicationContext(), mApi.msg,
									Toast.LENGTH_SHORT).show();
							mHandler.sendEmptyMessage(error);
						}
					}
				} else {
					Toast.makeText(getApplicationContext(), "服务器异常", Toast.LENGTH_SHORT).show();
					mHandler.sendEmptyMessage(error);
				}
			}

			@Override
			public void onFinish() {
				mProgess.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * Built as a field initializer, so it is bound to the looper of the thread that constructs the
	 * activity. Only the error code is acted on; other codes are ignored.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case error:
				mProgess.setVisibility(View.GONE);
				afterIntent();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 
	 * @param mApi
	 */
	protected void goDetailPage(Api.questionGet mApi) {
		// Passes mApi.question under the literal extra key shown, which NewTalkerGroupActivity2
		// must read with the same key. It then closes this activity.
		Intent tent = new Intent();
		tent.putExtra("参数", mApi.question);
		tent.setClass(this, NewTalkerGroupActivity2.class);
		startActivity(tent);
		afterIntent();
	}

	/**
	 * 重新获取数据后，跳转到新的页面
	 * 
	 * @param mApi
	 */
	protected void goChatPage(Api.userGet mApi, List<String> _params) {
		Intent intent = new Intent();
		intent.setClass(this, ChatUiActivity.class);
		intent.putExtra("用户参数", mApi.user);
		// Every path segment is copied into a new ArrayList, because putStringArrayListExtra
		// requires an ArrayList while getPathSegments returns a List. The extra is added only when
		// at least one segment exists.
		if (_params != null && _params.size() > 0) {
			ArrayList<String> als = new ArrayList<String>(_params.size());
			for (int i = 0; i < _params.size(); i++) {
				als.add(_params.get(i));
			}
			intent.putStringArrayListExtra("额外参数", als);
		}
		startActivity(intent);
		afterIntent();
	}

	/**
	 * to UserProfileActivity
	 */
	protected void goUserPage(Api.userGet mApi, List<String> _params) {
		// Only mApi.user is passed to NewUserProfileActivity. The path segments are not forwarded
		// here.
		Intent intent = new Intent();
		intent.setClass(this, NewUserProfileActivity.class);
		intent.putExtra("用户 ", mApi.user);
		startActivity(intent);
		afterIntent();
	}
}
