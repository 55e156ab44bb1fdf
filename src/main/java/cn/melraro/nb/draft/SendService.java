/*
 * Background service that sends one post per queued intent. It may first upload a picture through
 * RestClient.uploadFile and then posts the package's fields to mUrl with RestClient.get.
 * onHandleIntent runs on the service's worker thread: it stores the package in mPackageMap under
 * its key, broadcasts a start, launches the request chain, and then blocks on the mSent semaphore.
 * The network callbacks run on other threads, look the package up by key, broadcast completion or
 * error, and release mSent exactly once per outcome. A partial wake lock covers the whole wait.
 * Status broadcasts go only to this app's package and are decoded by AbstractSendServiceReceiver.
 */
package cn.melraro.nb.draft;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.R;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.data.User;
import cn.melraro.nb.http.RestClient;
import com.qiniu.auth.JSONObjectRet;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class SendService extends IntentService {

	private static final String TAG = "SendService";
	private User mUser;

	public SendService() {
		super(SERVICE_NAME);
	}

	/**
	 * Created once in onCreate; acquired and released once for each handled intent.
	 */
	private PowerManager.WakeLock wakeLock;
	/** Released once a post's answer or failure has been handled; onHandleIntent waits for it. */
	private final Semaphore mSent = new Semaphore(0);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Loads the current user once for the lifetime of the service instance.
		mUser = User.getCurrentUser(getApplicationContext());

		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the screen is off, so the worker thread
		// can finish waiting for the network.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

	}

	/**
	 * The picture key is turned into a local path by QFile.getPathByKey. A successful upload
	 * chains into post, which releases mSent itself; a failure sets status 0, broadcasts an error
	 * and releases mSent directly.
	 */
	private void upload(String imgKey, final String identifier) {

		String path = QFile.getPathByKey(imgKey, true);
		JSONObjectRet ret = new JSONObjectRet() {

			@Override
			public void onFailure(Exception ex) {
				Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_SHORT).show();
				// The entry was put into the map by onHandleIntent before upload was called, so
				// the lookup finds it.
				RequestParamsToFile mPackage = mPackageMap.get(identifier);
				mPackage.setStatus(0);
				broadcastError(mPackage.getKey(), new Exception("年后"), mPackage);
				mSent.release();
			}

			@Override
			public void onSuccess(JSONObject obj) {
				post(identifier);

			}
		};
		// a picture that can't be read starts no upload, and no callback would come
		if (TextUtils.isEmpty(RestClient.uploadFile(getApplicationContext(), path, ret))) {
			ret.onFailure(new Exception("年后"));
		}

	}

	/**
	 * Builds the request from the stored package. Every branch of the response handler ends in
	 * exactly one mSent.release(), which lets onHandleIntent return.
	 */
	private void post(final String identifier) {
		final RequestParams params = getRequestParamsFrom(identifier);

		final RequestParamsToFile requestParamsToFile = mPackageMap.get(identifier);
		RestClient.get(getApplication(), mUrl, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				Trace.sysout(response);
				if (!TextUtils.isEmpty(response)) {
					// The parsed answer goes into the shared mApi field, which each new post
					// overwrites.
					mApi = Api.get_11_1(response);
					// A result of 1 counts as success; any other value shows the server's msg and
					// is handled like a failed request.
					if (mApi.result == 1) {
						Toast.makeText(getApplicationContext(), "发布成功", Toast.LENGTH_SHORT).show();
						RequestParamsToFile mPackage = mPackageMap.get(identifier);
						broadcastCompleted(mApi, mPackage);
					} else {
						Toast.makeText(getApplicationContext(), mApi.msg, Toast.LENGTH_SHORT).show();
						requestParamsToFile.setStatus(0);
						broadcastError(requestParamsToFile.getKey(), new Exception("年后"), requestParamsToFile);
					}

				} else {
					Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
					requestParamsToFile.setStatus(0);
					broadcastError(requestParamsToFile.getKey(), new Exception("年后"), requestParamsToFile);
				}
				mSent.release();
			}

			@Override
			public void onFailure(Throwable error) {
				Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
				Trace.sysout("onFailure: " + error.toString());
				requestParamsToFile.setStatus(0);
				broadcastError(requestParamsToFile.getKey(), new Exception("年后"), requestParamsToFile);
				mSent.release();
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}

	/**
	 * Copies eight fixed keys from the package into the request; if no package is stored under the
	 * identifier, the request has no parameters.
	 */
	private RequestParams getRequestParamsFrom(String identifier) {
		RequestParamsToFile mPackage = mPackageMap.get(identifier);
		RequestParams params = new RequestParams();
		if (mPackage != null) {
			params.put("content", mPackage.getValueByKey("content"));
			params.put("catid", mPackage.getValueByKey("catid"));
			params.put("pics", mPackage.getValueByKey("pics"));
			params.put("anonymous", mPackage.getValueByKey("anonymous"));
			params.put("importUrl", mPackage.getValueByKey("importUrl"));
			params.put("importTitle", mPackage.getValueByKey("importTitle"));
			params.put("importContent", mPackage.getValueByKey("importContent"));
			params.put("importPicUrl", mPackage.getValueByKey("importPicUrl"));
		}

		return params;
	}

	/**
	 * 发布与分享的通知
	 */
	private NotificationManager notifyStartSendOrShare(int id, String title) {
		// Builds an auto-cancelling notification whose ticker, title and text are all the given
		// title, with an empty intent as its content action, and posts it under the given id.
		NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notiCation = new Notification(R.drawable.ic_talker, title, System.currentTimeMillis());
		notiCation.flags |= Notification.FLAG_AUTO_CANCEL;

		Intent intent = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
		notiCation.contentIntent = contentIntent;
		notiCation.setLatestEventInfo(getApplication(), title, title, contentIntent);
		notiCation.tickerText = title;

		notifyManager.notify(id, notiCation);
		return notifyManager;
	}

	/**
	 * Writes the stored package to draft storage under its key; a missing entry passes null, which
	 * saveDraft ignores.
	 */
	public void packagePicInfo(String identifier) {
		Trace.sysout("草稿箱写入缓存>>" + identifier);
		RequestParamsToFile mPackage = mPackageMap.get(identifier);
		DraftManager.saveDraft(getApplicationContext(), mPackage);
	}

	/**
	 * Relative endpoint passed to RestClient.get; the client resolves it against its own base.
	 */
	private String mUrl = "/qinqin/schoolFeedAdd";
	private Api.schoolFeedAdd mApi;

	public static final String BROADCAST_ACTION = "cn.melraro.nb.draft.SendService.broadcast.status";
	/**
	 * Used both as the worker thread's name and as the initial action in startUpload, before
	 * setAction replaces that action.
	 */
	private static final String SERVICE_NAME = SendService.class.getName();
	protected static final String ACTION_UPLOAD = "cn.melraro.nb.draft.SendService.action.upload";

	protected static final String PARAM_FILES = "files";

	/**
	 * Shared between the worker thread and the callbacks; both sides look the package up by its
	 * getKey value.
	 */
	private Map<String, RequestParamsToFile> mPackageMap = new HashMap<String, RequestParamsToFile>();

	protected static final String PARAM_NOTIFICATION_CONFIG = "notificationConfig";

	public static final String UPLOAD_ID = "id";
	public static final String STATUS = "status";
	public static final String PROGRESS = "progress";
	public static final String SERVER_RESPONSE_CODE = "serverResponseCode";
	public static final String SERVER_RESPONSE_MESSAGE = "serverResponseMessage";
	public static final String SERVER_RESPONSE_MODEL = "serverResponeseModel";

	public static final String SERVER_RESPONSE_PACKAGE = "serverResponesePackage";

	public static final String ERROR_EXCEPTION = "errorException";

	/**
	 * These codes describe the broadcast itself and are separate from the package's own status
	 * values 0, 1 and 2.
	 */
	public static final int STATUS_IN_PROGRESS = 1;
	public static final int STATUS_COMPLETED = 2;
	public static final int STATUS_ERROR = 3;
	public static final int STATUS_START = 4;

	protected static final String PARAM_ID = "id";
	protected static final String PARAM_URL = "url";
	protected static final String PARAM_METHOD = "method";
	protected static final String PARAM_REQUEST_HEADERS = "requestHeaders";
	protected static final String PARAM_REQUEST_PARAMETERS = "requestParameters";

	/**
	 * Starts the background upload service with the given parameters.
	 * 
	 * @param context
	 *            The application or activity {@link Context}.
	 * @param task
	 *            The upload parameters.
	 * @throws IllegalArgumentException
	 * @throws MalformedURLException
	 */
	public static void startUpload(Context context, RequestParamsToFile task) throws IllegalArgumentException,
			MalformedURLException {

		// A null task is rejected before any intent is built.
		if (task == null) {
			throw new IllegalArgumentException("Can't pass an empty task!");
		}

		Intent intent = new Intent(SERVICE_NAME);

		intent.putExtra("param", task);
		intent.setAction(ACTION_UPLOAD);
		intent.setClass(context, SendService.class);

		// IntentService queues the intents, and each one waits on mSent, so posts are sent one at
		// a time in the order they were started.
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_UPLOAD.equals(action)) {

			RequestParamsToFile mPackage = null;
			if (intent != null) {
				mPackage = (RequestParamsToFile) intent.getExtras().get("param");
			}
			if (mPackage != null) {
				final String identifier = mPackage.getKey();
				mPackageMap.put(identifier, mPackage);
				// The in-progress code is set before the start broadcast, so receivers see status
				// 2.
				mPackage.setStatus(2);// 2 start

				wakeLock.acquire();

				try {
					String imageKey = mPackage.getValueByKey("pics");

					broadcastStart(identifier, mPackage);
					if (!TextUtils.isEmpty(imageKey)) {
						int start = imageKey.indexOf("\"");
						int end = imageKey.lastIndexOf("\"");
						// For ["a.jpg"] the text between the first and last quote is a.jpg, which
						// becomes the upload key.
						imageKey = imageKey.substring(start + 1, end);

						upload(imageKey, identifier);
					} else {
						// answered on the main thread, as after an upload, for this thread waits for the answer below
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								post(identifier);
							}
						});
					}
					// the service, its looper and the wake lock last until the post is answered
					mSent.acquireUninterruptibly();

				} catch (final Exception exception) {
					broadcastError(identifier, exception, mPackage);
				} finally {
					// Pairs with the acquire above on every path, including the exception path.
					wakeLock.release();
				}
			}
		}
	}

	private void broadcastProgress(final String uploadId, final long uploadedBytes, final long totalBytes,
			RequestParamsToFile requestParamsToFile) {

		// For 50 of 200 bytes this gives 5000 / 200 = 25; totalBytes must be nonzero.
		final int progress = (int) ((uploadedBytes * 100) / totalBytes);

		final Intent intent = new Intent(BROADCAST_ACTION);

		intent.putExtra(UPLOAD_ID, uploadId);
		intent.putExtra(STATUS, STATUS_IN_PROGRESS);
		intent.putExtra(PROGRESS, progress);
		// Restricting the broadcast to this app's package keeps other apps from receiving the
		// package.
		intent.setPackage(getPackageName());
		intent.putExtra(SERVER_RESPONSE_PACKAGE, requestParamsToFile);
		sendBroadcast(intent);
	}

	/**
	 * 发送开始请求的广播
	 * 
	 * @param uploadId
	 * @param requestParamsToFile
	 */
	private void broadcastStart(final String uploadId, final RequestParamsToFile requestParamsToFile) {

		final Intent intent = new Intent(BROADCAST_ACTION);

		intent.setAction(BROADCAST_ACTION);
		intent.putExtra(UPLOAD_ID, uploadId);
		intent.putExtra(STATUS, STATUS_START);
		intent.setPackage(getPackageName());
		intent.putExtra(SERVER_RESPONSE_PACKAGE, requestParamsToFile);
		sendBroadcast(intent);
	}

	/**
	 * No UPLOAD_ID is attached; the receiver's onCompleted takes no id.
	 */
	private void broadcastCompleted(Api.api_basic api, RequestParamsToFile mPackage) {

		final Intent intent = new Intent(BROADCAST_ACTION);

		intent.setAction(BROADCAST_ACTION);
		intent.putExtra(STATUS, STATUS_COMPLETED);
		intent.putExtra(SERVER_RESPONSE_MODEL, api);
		intent.setPackage(getPackageName());

		intent.putExtra(SERVER_RESPONSE_PACKAGE, mPackage);

		sendBroadcast(intent);
	}

	/**
	 * The receiver saves the package as a draft when this broadcast arrives, so every failure path
	 * here leads to a stored draft.
	 */
	private void broadcastError(final String uploadId, final Exception exception,
			RequestParamsToFile requestParamsToFile) {

		final Intent intent = new Intent(BROADCAST_ACTION);

		intent.setAction(BROADCAST_ACTION);
		intent.putExtra(UPLOAD_ID, uploadId);
		intent.putExtra(STATUS, STATUS_ERROR);
		intent.putExtra(ERROR_EXCEPTION, exception);
		intent.setPackage(getPackageName());
		intent.putExtra(SERVER_RESPONSE_PACKAGE, requestParamsToFile);
		sendBroadcast(intent);
	}

}
