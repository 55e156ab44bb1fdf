/*
 * Wraps one shared asynchronous HTTP client for the app's API and builds image addresses for a
 * cloud storage host. get and post prepend BASE_URL to the path and add the common session and
 * device parameters before sending; get first checks the network and, when offline, reports
 * failure to the handler. The upload methods read a file, name it by the MD5 of its bytes, and
 * send it to the photo or message bucket named in the stored system configuration. Image keys may
 * carry a "?w=..&h=.." size suffix, which getMd5 produces and the URL helpers parse or strip.
 */
package cn.melraro.nb.http;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.R;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.QFile;
import com.qiniu.auth.JSONObjectRet;
import com.qiniu.io.IO;
import com.qiniu.io.PutExtra;
import com.qiniu.utils.InputStreamAt;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RestClient {
	/**
	 * Prefix used to tell full addresses from bare storage keys: any string starting with it is
	 * left as is by the image URL helpers.
	 */
	public static final String SHARING_URL = "http://";

	/**
	 * Mutable and static, so a change applies to every later get and post through getAbsoulteUrl.
	 */
	public static String BASE_URL = "http://api.example:8051";

	/**
	 * One instance for the whole app, so the timeout and header set by testGet and get persist and
	 * also apply to later post calls.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	/* 请求时使用传入的原始url，不附加基础参数 */
	public static void testGet(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		// When offline this only shows a toast, unlike get, and the handler is never called.
		if (Tools.os.networkDetect(context)) {
			Trace.sysout("get: " + url);
			client.setTimeout(30000);
			String u = getAbsoulteUrl(url);
			Trace.sysout("链接:" + u);
			client.addHeader("Accept-Encoding", "gzip");
			client.get(url, params, responseHandler);
		} else {
			Toast.makeText(context, "网络连接不可用，请检查网络设置", Toast.LENGTH_LONG).show();
		}

	}

	public static void get(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		if (Tools.os.networkDetect(context)) {
			// Common parameters go into the caller's params object, so params must not be null and
			// is changed in place.
			appendBisicParams(params, context);

			client.setTimeout(30000);
			String u = getAbsoulteUrl(url);
			Trace.sysout("链接:" + u);
			client.addHeader("Accept-Encoding", "gzip");
			client.get(getAbsoulteUrl(url), params, responseHandler);
		} else {
			if (responseHandler != null) {
				// The handler gets a failure before any request exists, so callers see offline the
				// same way as a failed request.
				responseHandler.onFailure(new Throwable("网络连接不可用，请检查网络设置"), "网络连接不可用，请检查网络设置");
			}
			Toast.makeText(context, "网络连接不可用，请检查网络设置", Toast.LENGTH_LONG).show();
		}

	}

	public static void cancel(Context context, boolean mayInterruptIfRunning) {
		client.cancelRequests(context, mayInterruptIfRunning);
	}

	/**
	 * Any mode other than 1 or 2 becomes 2, a width or height of -1 is left out, and quality
	 * outside 1..100 becomes 70. For example, "a.jpg" with mode 0, width 100, height -1 and
	 * quality 0 gives photoHost + "a.jpg?imageView/2/w/100/q/70/format/jpg".
	 */
	public static String getImgUrl2(String orgUrl, int mode, int quality, int width, int height, Context context) {
		if (!orgUrl.startsWith(RestClient.SHARING_URL)) {
			Api.SystemConfig sysConfig = Config.getSystemConfig(context);
			String imageHost = sysConfig.systemConfig
					.qiniuPhotoHost;
			orgUrl = imageHost + orgUrl;
		}
		StringBuilder sb = new StringBuilder();
		boolean hasW = true, hasH = true;
		if (mode == -1 || (mode != 1 && mode != 2)) {
			mode = 2;
		}
		if (width == -1) {
			hasW = false;
		}

		if (height == -1) {
			hasH = false;
		}

		if (quality <= 0 || quality > 100) {
			quality = 70;
		}

		sb.append(orgUrl).append("?imageView/").append(mode).append("/");
		if (hasW) {
			sb.append("w").append("/").append(width).append("/");
		}

		if (hasH) {
			sb.append("h").append("/").append(height).append("/");
		}

		sb.append("q").append("/").append(quality).append("/format/").append("jpg");

		return sb.toString();
	}

	/**
	 * Unlike getImgUrl2, orgUrl is used without adding a host, a width or height of -1 falls back
	 * to the avatar size from getBasicAvatarWidth, and the default quality is 90.
	 */
	public static String getImgUrl(String orgUrl, int mode, int quality, int width, int height, Context context) {
		StringBuilder sb = new StringBuilder();
		if (mode == -1 || (mode != 1 && mode != 2)) {
			mode = 2;
		}

		if (width == -1) {
			width = getBasicAvatarWidth(context);
		}

		if (height == -1) {
			height = getBasicAvatarWidth(context);
		}

		if (quality <= 0 || quality > 100) {
			quality = 90;
		}

		sb.append(orgUrl).append("?imageView/").append(mode).append("/").append("w").append("/").append(width).append("/").append("h").append("/").append(height)

		.append("/").append("q").append("/").append(quality).append("/format/").append("jpg");

		return sb.toString();
	}

	public static int getBasicAvatarWidth(Context context) {
		return context.getResources().getDimensionPixelOffset(R.dimen._56dp);
	}

	public static void appendBisicParams(RequestParams params, Context context) {
		// RequestParams keeps one value per name, so any value the caller put under these names is
		// replaced.
		params.put("access_token", Config.getAccessToken(context));
		params.put("platform", "android");

		params.put("locale", Tools.os.getLanguage());
		params.put("countrycode", Tools.os.getCountryCode());
		params.put("app_name", "melraro");

		params.put("device", Build.MODEL);

		params.put("channel", Tools.os.getChannelId(context));
		params.put("softversion", Tools.os.GetAppVersion(context));
		params.put("phonecode", Tools.os.getUUID());
		// A fresh millisecond timestamp, so two calls never send identical parameter sets.
		params.put("time", String.valueOf(System.currentTimeMillis()));
	}

	/**
	 * No network check here; offline failures arrive through the handler from the client itself.
	 */
	public static void post(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		appendBisicParams(params, context);
		Trace.sysout("post url:" + url);
		client.post(getAbsoulteUrl(url), params, responseHandler);
	}

	public static String getAbsoulteUrl(String url) {
		// Plain concatenation with no separator added, so url must bring its own leading slash.
		return BASE_URL + url;
	}

	// 上传聊天图片
	public static String transferChatImage(Context context, String path, JSONObjectRet object) {
		// The key is the MD5 of the file's bytes plus ".jpg", so identical content always maps to
		// the same key. The key is returned right after IO.put is called, and the upload outcome
		// reaches object. Any exception, such as an unreadable path, gives "".
		String key = "";
		try {
			File file = new File(path);
			byte[] data = Tools.file.readBinary(context, path);
			key = Tools.MD5.toMd5(data) + ".jpg";
			Trace.sysout("transferChatImage key: " + key);
			Api.SystemConfig sysConfig = Config.getSystemConfig(context);
			String uptoken = sysConfig.systemConfig
					.qiniuMessageBucketToken;
			String bucket = getBucketByUrl(sysConfig.systemConfig
					.qiniuMessageHost);
			PutExtra extra = new PutExtra();
			extra.params.put("bucket", bucket);
			extra.params.put("fsize", String.valueOf(data.length));
			IO.put(uptoken, key, InputStreamAt.fromFile(file), extra, object);
		} catch (Exception e) {
			e.printStackTrace();
			key = "";
		}
		return key;
	}

	public static String getBucketByUrl(String url) {
		String bucket = url;
		if (url.startsWith("http://")) {
			bucket = url.substring(7);
			int index = bucket.indexOf(".");
			if (index != -1) {
				bucket = bucket.substring(0, index);
			}
		}

		return bucket;
	}

	/**
	 * Same steps as transferChatImage, but it uses the photo bucket token and photo host instead
	 * of the message ones.
	 */
	public static String uploadFile(Context context, String path, JSONObjectRet object) {
		String key = "";
		try {
			File file = new File(path);
			byte[] data = Tools.file.readBinary(context, path);
			key = Tools.MD5.toMd5(data) + ".jpg";
			Trace.sysout("upload file key: " + key);
			Api.SystemConfig sysConfig = Config.getSystemConfig(context);
			String uptoken = sysConfig.systemConfig
					.qiniuPhotoBucketToken;
			String bucket = getBucketByUrl(sysConfig.systemConfig
					.qiniuPhotoHost);
			PutExtra extra = new PutExtra();
			extra.params.put("bucket", bucket);
			extra.params.put("fsize", String.valueOf(data.length));
			IO.put(uptoken, key, InputStreamAt.fromFile(file), extra, object);
		} catch (Exception e) {
			e.printStackTrace();
			key = "";
		}
		return key;
	}

	/** 从key中解析宽高 */
	public static int[] getWHByKey(String key) {
		// The greedy ".*" followed by \w matches up to the last "w=" that is followed by "&h=".
		// For "x.jpg?w=2994&h=5326" this gives {2994, 5326}. No match gives null; an empty digit
		// group makes parseInt throw NumberFormatException.
		String regx = ".*\\w=(\\d*?)&h=(\\d*)";
		// 如 ?w=2994&h=5326
		Pattern pattern = Pattern.compile(regx);
		Matcher matcher = pattern.matcher(key);
		int[] wh = new int[2];
		if (matcher.find()) {
			wh[0] = Integer.parseInt(matcher.group(1));
			wh[1] = Integer.parseInt(matcher.group(2));
		} else {
			wh = null;
		}
		return wh;
	}
	
	/**
	 * 根据图片宽高获取聊天图片的缩略图宽高值 
	 * @param context
	 * @param key
	 * @return
	 */
	public static int[] getChatThumbWHByKey(Context context,String key){
		int[] thumbWH = new int[2];
		int[] wh = getWHByKey(key);
		if(wh != null){
			// The width comes from QFile, based on the screen width; the height keeps the aspect
			// ratio with integer division. For w=2994, h=5326 and a width of 300, the height is
			// 300*5326/2994 = 533.
			int mPicW = QFile.getThumbnailWidth(wh[0], wh[1],  context.getResources().getDisplayMetrics().widthPixels);
			thumbWH[0] = mPicW;
			thumbWH[1] = thumbWH[0] * wh[1] / wh[0];
		} else {
			thumbWH = null;
		}
	
		return thumbWH;
	}
	
	/**
	 * 获取对应图片的原图地址
	 * 
	 * @param context
	 * @param key
	 *            要计算的地址
	 * @param host
	 * @return
	 */
	public static String getOriginationUrl(Context context,String key,String host){
		Api.SystemConfig sysConfig = Config.getSystemConfig(context);
		String imageHost = sysConfig.systemConfig
				.qiniuPhotoHost;
		// The message host is used only when host equals it exactly; every other host falls back
		// to the photo host.
		if(!TextUtils.isEmpty(host) && host.equals(sysConfig.systemConfig.qiniuMessageHost)){
			imageHost = sysConfig.systemConfig.qiniuMessageHost;
		}

		String url = key;
		// tmp.jpg
		// tmp.jpg?w=2324&h=2661
		 if (!key.startsWith(imageHost) && !key.startsWith(RestClient.SHARING_URL)) {
			StringBuilder sb = new StringBuilder();
			sb.append(imageHost);
			int split = key.indexOf("?");
			if(split != -1){
				sb.append(key.substring(0, split));
			} else {
				sb.append(key);
			}
			url = sb.toString();
		}
		return url;
	}
	
	/**
	 * 获取聊天图片缩略图地址
	 * @param context
	 * @param mUri
	 * @return
	 */
	public static String getChatImgThumUrl(Context context,String mUri){
		if (!mUri.startsWith(RestClient.SHARING_URL)) {

			Api.SystemConfig sysConfig = Config.getSystemConfig(context);
			String imageHost = sysConfig.systemConfig.qiniuMessageHost;
			StringBuilder sb = new StringBuilder();
			sb.append(imageHost);
			int split = mUri.indexOf("?");
			String key = "";
			if(split != -1){
				key = mUri.substring(0, split);
				sb.append(key);
			} else {
				sb.append(mUri);
			}
			
			int mScreenW = context.getResources().getDisplayMetrics().widthPixels;
			int imgW = 0;
			int imgH = 0;
	 		// Without a size suffix, imgW and imgH stay 0 and are passed to getThumbnailWidth as
	 		// they are.
	 		int[] wh = RestClient.getWHByKey(mUri);
			if(wh != null){
				imgW = wh[0];
				imgH = wh[1];
			}
			int mPicW = QFile.getThumbnailWidth(imgW, imgH,  mScreenW);
			// 缩略图参数，如 2/w/123/q/50/format/jpg
			String param = "2/w/" + mPicW + "/q/50/format/jpg";
			
			if (!TextUtils.isEmpty(param)) {
				sb.append("?imageView/");
				sb.append(param);
			}
			
			return sb.toString();
		}
		return mUri;
	}

	
	/**
	 * @Description: 获取图片的md5码 
	 * @param context
	 * @param path
	 * @return
	 * String
	 */
	public static String getMd5(Context context, String path) { //获取图片的md5加密码
		String key = "";
		try {
			// Opening and closing the stream throws at once for a missing or unreadable path,
			// which leaves key as "".
			new FileInputStream(path).close();
			byte[] data = Tools.file.readBinary(context, path);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Only the image bounds are decoded, with no pixel memory allocated; outWidth and
			// outHeight are set to -1 when the file cannot be decoded.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			// This produces the "md5.jpg?w=W&h=H" form that getWHByKey parses and that the URL
			// helpers strip before building addresses.
			key = Tools.MD5.toMd5(data) + ".jpg" + "?w=" + options.outWidth + "&h=" + options.outHeight;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return key;
	}

}
