package cn.melraro.lib.utlis;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import org.OpenUDID.OpenUDID_manager;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 工具集合：系统信息(os)、文件(file)、界面适配(ui)、打开的界面(activityhelper)、算法(algorithm)、MD5
 */
public class Tools {

	/**
	 * 系统与设备信息
	 */
	public static class os {

		private static final String TAG = "Tools.os";

		/**
		 * 当前是否有已连接的网络
		 */
		public static boolean networkDetect(Context context) {
			if (context == null) return false;
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) return false;
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		}

		/**
		 * 当前是否连着 WiFi
		 */
		public static boolean isWifiActive(Context context) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) return false;
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected()
					&& info.getType() == ConnectivityManager.TYPE_WIFI;
		}

		public static boolean isScreenOn(Context context) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			return pm != null && pm.isScreenOn();
		}

		/**
		 * 探测主机：1 可达，0 不可达（含无法解析），-1 探测本身出错
		 */
		public static int pingHost(String host) {
			try {
				InetAddress address = InetAddress.getByName(host);
				return address.isReachable(3000) ? 1 : 0;
			} catch (UnknownHostException e) {
				return 0;
			} catch (IOException e) {
				return -1;
			}
		}

		/**
		 * 本应用的版本名
		 */
		public static String GetAppVersion(Context context) {
			return GetAppVersion(context, context.getPackageName());
		}

		/**
		 * 指定应用的版本名，未安装时为 ""
		 */
		public static String GetAppVersion(Context context, String packageName) {
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
				return info.versionName == null ? "" : info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				return "";
			}
		}

		/**
		 * 渠道号：清单中 application 的 meta-data UMENG_CHANNEL，没有时为 ""
		 */
		public static String getChannelId(Context context) {
			try {
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
						context.getPackageName(), PackageManager.GET_META_DATA);
				if (ai.metaData != null) {
					Object channel = ai.metaData.get("UMENG_CHANNEL");
					if (channel != null) return channel.toString();
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
			return "";
		}

		public static String getLanguage() {
			return Locale.getDefault().getLanguage();
		}

		public static String getCountryCode() {
			return Locale.getDefault().getCountry();
		}

		/**
		 * 设备标识（OpenUDID），尚未同步时为 ""
		 */
		public static String getUUID() {
			if (OpenUDID_manager.isInitialized()) {
				String id = OpenUDID_manager.getOpenUDID();
				return id == null ? "" : id;
			}
			return "";
		}

		/**
		 * 设备信息 JSON：device_id 与 model
		 */
		public static String getDeviceInfo(Context context) {
			try {
				JSONObject json = new JSONObject();
				String id = Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID);
				json.put("device_id", id == null ? "" : id);
				json.put("model", Build.MODEL);
				return json.toString();
			} catch (Exception e) {
				return "";
			}
		}

		/**
		 * 当前线程，用于日志
		 */
		public static String threadLog() {
			Thread t = Thread.currentThread();
			return " [thread:" + t.getName() + "(" + t.getId() + ")]";
		}

		/**
		 * 打印当前调用栈
		 */
		public static void printStackTrack(String tag) {
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();
			StringBuilder sb = new StringBuilder();
			// 0 是 getStackTrace，1 是本方法
			for (int i = 2; i < stack.length; i++) {
				sb.append("\tat ").append(stack[i].toString()).append("\n");
			}
			Log.d(tag, "stack" + threadLog() + "\n" + sb.toString());
		}
	}

	/**
	 * 文件
	 */
	public static class file {

		/**
		 * 读出 assets 中的文本（UTF-8），读不到时为 ""
		 */
		public static String getStr(Context context, String assetName) {
			InputStream in = null;
			try {
				in = context.getAssets().open(assetName);
				return new String(readAll(in), "UTF-8");
			} catch (Exception e) {
				return "";
			} finally {
				close(in);
			}
		}

		public static boolean exits(Context context, String path) {
			if (path == null) return false;
			return new File(path).exists();
		}

		/**
		 * 读出文件的全部字节
		 */
		public static byte[] readBinary(Context context, String path) throws IOException {
			InputStream in = new FileInputStream(path);
			try {
				return readAll(in);
			} finally {
				close(in);
			}
		}

		private static byte[] readAll(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}

		private static void close(InputStream in) {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 按设计稿宽度适配屏幕
	 */
	public static class ui {

		/**
		 * 设计稿 baseWidth 宽时的 pixels 在本屏上的像素数
		 */
		public static int fitPixels(Context context, double pixels, double baseWidth) {
			int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
			return (int) Math.round(pixels * screenWidth / baseWidth);
		}

		/**
		 * 按设计稿(baseWidth 宽)中的宽高设置 view 的宽高
		 */
		public static void fitViewByWidth(Context context, View view, double width,
				double height, double baseWidth) {
			if (view == null) return;
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			int w = fitPixels(context, width, baseWidth);
			int h = fitPixels(context, height, baseWidth);
			if (lp == null) {
				lp = new ViewGroup.LayoutParams(w, h);
			} else {
				lp.width = w;
				lp.height = h;
			}
			view.setLayoutParams(lp);
		}
	}

	/**
	 * 记录打开着的界面，按打开先后排列
	 */
	public static class activityhelper {

		private static final List<Activity> sActivities = new ArrayList<Activity>();

		public static synchronized void add(Activity activity) {
			if (activity != null && !sActivities.contains(activity)) {
				sActivities.add(activity);
			}
		}

		/**
		 * 移出记录并关闭该界面
		 */
		public static synchronized void remove(Activity activity) {
			if (activity == null) return;
			sActivities.remove(activity);
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}

		/**
		 * 关闭该类的所有界面
		 */
		public static synchronized void remove(Class<?> cls) {
			for (Activity a : new ArrayList<Activity>(sActivities)) {
				if (a.getClass() == cls) {
					remove(a);
				}
			}
		}

		public static synchronized boolean contains(Class<?> cls) {
			return lastIndexOf(cls) != -1;
		}

		/**
		 * 关闭 from 与 to（都取最近打开的一个）之间的界面，两端保留
		 */
		public static synchronized void clearBetween(Class<?> from, Class<?> to) {
			int start = lastIndexOf(from);
			int end = lastIndexOf(to);
			if (start == -1 || end == -1 || end <= start + 1) return;
			finishRange(start + 1, end);
		}

		/**
		 * 关闭 activity 之前打开的所有界面
		 */
		public static synchronized void clearBefore(Activity activity) {
			int end = sActivities.indexOf(activity);
			if (end <= 0) return;
			finishRange(0, end);
		}

		/**
		 * 关闭在 cls（最近打开的一个）之后打开的所有界面；cls 不在时不动
		 */
		public static synchronized void clearAfter(Class<?> cls) {
			int start = lastIndexOf(cls);
			if (start == -1) return;
			finishRange(start + 1, sActivities.size());
		}

		private static void finishRange(int start, int end) {
			List<Activity> range = new ArrayList<Activity>(sActivities.subList(start, end));
			for (Activity a : range) {
				remove(a);
			}
		}

		private static int lastIndexOf(Class<?> cls) {
			for (int i = sActivities.size() - 1; i >= 0; i--) {
				if (sActivities.get(i).getClass() == cls) return i;
			}
			return -1;
		}
	}

	public static class algorithm {

		/**
		 * 等差递增的等待时间（毫秒）：第 n 次为 step*(1+2+...+n) 秒，n 为 0 时不等待；最多 10 分钟
		 */
		public static long getChafen(int step, int n) {
			long seconds = (long) step * n * (n + 1) / 2;
			return Math.min(seconds, 600) * 1000L;
		}
	}

	public static class MD5 {

		/**
		 * 32 位小写十六进制
		 */
		public static String toMd5(byte[] data) {
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				byte[] bytes = digest.digest(data);
				StringBuilder sb = new StringBuilder();
				for (byte b : bytes) {
					sb.append(String.format("%02x", b & 0xff));
				}
				return sb.toString();
			} catch (Exception e) {
				return "";
			}
		}
	}
}
