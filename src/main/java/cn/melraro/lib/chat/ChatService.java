/*
 * Android service that owns one XMPP connection manager, kept in a static field so other classes
 * can reach it through getXmppManager. onCreate settles on a device id, falling back to a
 * generated id that is stored in preferences. Each start command either tears the connection down
 * (STOP action) or queues a reset-and-connect task on a single-thread executor through
 * TaskSubmitter, so connection attempts run one at a time off the main thread. stop clears the
 * static manager, so the next start builds a new one.
 */
package cn.melraro.lib.chat;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;

import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jivesoftware.smack.SmackAndroid;

/**
 * 
 * @Description: 为xmpp创立服务
 */

public class ChatService extends Service {

	/**
	 * Used by getIntent as both the intent action and the target class name.
	 */
	public static final String SERVICE_NAME = "cn.melraro.lib.chat.ChatService";
	/**
	 * Intent action that makes onStartCommand disconnect instead of connecting.
	 */
	public static final String STOP = "cn.melraro.lib.StopChatService";
	private static final String LOGTAG = "ChatLog_" + ChatService.class.getSimpleName();

	/**
	 * Static, so it outlives a service instance and is shared with getXmppManager callers; created
	 * in onStartCommand and set to null in stop.
	 */
	private static XmppManager xmppManager;

	private SharedPreferences sharedPrefs;
	private String deviceId;

	private SmackAndroid mSmack;

	private TelephonyManager telephonyManager;
	private ExecutorService executorService;
	private TaskSubmitter taskSubmitter;
	private TaskTracker taskTracker;

	public ChatService() {
		// A single worker thread runs queued connect tasks in submission order and never two at
		// once.
		executorService = Executors.newSingleThreadExecutor();
		taskSubmitter = new TaskSubmitter(this);
		taskTracker = new TaskTracker(this);
	}

	@Override
	public void onCreate() {
		Log.d(LOGTAG, "onCreate()...");

		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mSmack = SmackAndroid.init(this);
		sharedPrefs = ChatService.this
				.getSharedPreferences("client_preferences",
						Context.MODE_PRIVATE);
		// getDeviceId may return null when no id is available; the raw value is saved as DEVICE_ID
		// before the fallback below, so that key can differ from the deviceId field.
		deviceId = telephonyManager.getDeviceId();
		Editor editor = sharedPrefs.edit();
		editor.putString("DEVICE_ID", deviceId);
		editor.commit();
		// A null, blank or all-zero id counts as missing; the fallback is generated only once and
		// then reused from preferences, so the id stays the same across service restarts.
		if (deviceId == null || deviceId.trim().length() == 0
				|| deviceId.matches("0+")) {
			if (sharedPrefs.contains("EMULATOR_DEVICE_ID")) {
				deviceId = (sharedPrefs.getString("EMULATOR_DEVICE_ID", ""));
			} else {
				// Random is seeded with the current time, and the long may be negative, giving for
				// example "EMU-1234".
				deviceId = ("EMU" + new Random(System.currentTimeMillis())
						.nextLong());
				editor.putString("EMULATOR_DEVICE_ID", deviceId);
				editor.commit();
			}
		}
		Log.d(LOGTAG, "deviceId=" + deviceId);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Trace.sysout(LOGTAG, "ChatService.onStartCommand");
		// A null intent skips the STOP check and goes straight on to connecting.
		if (intent != null) {
			String action = intent.getAction();
			if (!TextUtils.isEmpty(action) && action.equals(STOP)) {
				Trace.sysout(LOGTAG, action);
				stop();
				return Service.START_STICKY;
			}
		}
		// Rebuilt lazily here after stop has set it to null.
		if (xmppManager == null) {
			xmppManager = new XmppManager(ChatService.this);
		}
		// Runs on the executor thread and checks xmppManager again, because a stop between
		// submitting and running can null the static field; submit drops the task once the
		// executor is shut down.
		taskSubmitter.submit(new Runnable() {
			public void run() {
				if (xmppManager != null) {
					xmppManager.reset(false);// 每次连接前重置连接
					start();
				}
			}
		});
		return Service.START_STICKY;
	}

	/**
	 * 是否有程序在最前端运行
	 * 
	 * @return true if this app is running in the foreground
	 */
	public boolean isAppOnForeground() {
		// Returns a list of application processes that are running on the
		// device
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Only a process whose name equals the package name counts, so processes with any other
		// name never make this true; a null process list gives false.
		String packageName = getPackageName();
		List<RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		if (appProcesses == null)
			return false;
		// Stays false; a match returns true straight from the loop.
		boolean isFlag = false;
		for (RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		System.out.println(isFlag);
		return isFlag;
	}

	@Override
	public void onDestroy() {
		Log.d(LOGTAG, "onDestroy()...");
		stop();
		// Shutting down after stop lets already queued tasks finish, but TaskSubmitter refuses any
		// new ones.
		executorService.shutdown();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(LOGTAG, "onBind()...");
		// Returning null means clients cannot bind; the service is driven only through start
		// intents.
		return null;
	}

	@Override
	public void onRebind(Intent intent) {
		Log.d(LOGTAG, "onRebind()...");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(LOGTAG, "onUnbind()...");
		// Returning true asks the system to call onRebind for later binds.
		return true;
	}

	public static Intent getIntent() {
		// Names the class inside a fixed application package rather than the caller's package.
		return new Intent(SERVICE_NAME).setClassName("cn.melraro.nb", SERVICE_NAME);
	}

	public ExecutorService getExecutorService() {
		return executorService;
	}

	public TaskSubmitter getTaskSubmitter() {
		return taskSubmitter;
	}

	public TaskTracker getTaskTracker() {
		return taskTracker;
	}

	/**
	 * Logs whether the manager is null on every call; callers get null before the first start or
	 * after stop.
	 */
	public static XmppManager getXmppManager() {
		boolean isNull = xmppManager == null;
		Trace.sysout(LOGTAG, isNull + "");
		return xmppManager;
	}

	public SharedPreferences getSharedPreferences() {
		return sharedPrefs;
	}

	public String getDeviceId_2() {
		return deviceId;
	}

	public class TaskSubmitter {

		final ChatService notificationService;

		public TaskSubmitter(ChatService notificationServiceImpl) {
			this.notificationService = notificationServiceImpl;
		}

		/**
		 * Returns null when the executor is terminated or shut down, or when the task is null, so
		 * callers must check the Future.
		 */
		public Future submit(Runnable task) {
			Future result = null;
			if (!this.notificationService.getExecutorService().isTerminated()
					&& !this.notificationService.getExecutorService()
							.isShutdown() && task != null)
				result = this.notificationService.getExecutorService().submit(
						task);

			return result;
		}

	}

	/**
	 * Keeps a count of tasks; increase and decrease lock on the service's tracker object, so
	 * updates made through them happen one at a time, and the log reads this instance's count.
	 */
	public class TaskTracker {

		final ChatService notificationService;
		public int count;

		public TaskTracker(ChatService notificationCoreService) {
			this.notificationService = notificationCoreService;
			this.count = 0;
		}

		public void increase() {
			synchronized (notificationService.getTaskTracker()) {
				notificationService.getTaskTracker().count++;
				Log.d(LOGTAG, "Incremented task count to " + count);
			}
		}

		public void decrease() {
			synchronized (notificationService.getTaskTracker()) {
				notificationService.getTaskTracker().count--;
				Log.d(LOGTAG, "Decremented task count to " + count);
			}
		}
	}

	private void start() {
		Log.d(LOGTAG, "start()...");
		/* 测试输出状态 */
		int status = xmppManager.getStatus();
		Log.i(LOGTAG, "status:" + status + " getted by thread:"
				+ Thread.currentThread().getId());
		// Manager status values 2, 3, 7 and 8 make start return without connecting; any other
		// value leads to connect.
		if (status == 2 || status == 7 || status == 8 || status == 3) {
			return;
		}
		xmppManager.connect();
	}

	public void stop() {
		Tools.os.printStackTrack(LOGTAG + "klwb_time");
		Log.d(LOGTAG + "klwb_time", "stop()...");
		Trace.sysout(LOGTAG + "klwb_time", "stop()...");
		if (xmppManager != null) {
			// Disconnects first and then stops the reconnection thread, so the manager is not left
			// reconnecting after a deliberate stop.
			xmppManager.disconnect(true);
			xmppManager.stopReconnectionThread();
		}
		xmppManager = null;
	}

	/**
	 * Every 10 seconds checks that the app is in the foreground and the screen is on; once either
	 * check fails it stops the service through ServiceManager and ends, and any exception,
	 * including an interrupt, also ends the loop.
	 */
	class AppStautsThread extends Thread {
		@Override
		public void run() {
			boolean isStop = false;
			while (!isStop) {
				try {
					Thread.sleep(10000);
					if (isAppOnForeground()
							&& Tools.os.isScreenOn(ChatService.this
									.getApplication())) {

					} else {
						isStop = true;
						ServiceManager.getInstance(
								ChatService.this.getApplication())
								.stopService();
					}
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
		}
	}
}
