package cn.melraro.nb.guard.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import cn.melraro.lib.chat.ServiceManager;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.User;
import cn.melraro.nb.guard.receiver.TickAlarmReceiver;

/**
 * Keeps the chat connection of the logged-in user up: every command (connect, tick, screen) and
 * every bind starts ChatService through ServiceManager unless it is already connected. A repeating
 * alarm ticks it.
 */
public class MainService extends Service {
	public class LocalBinder extends Binder {
		public MainService getService() {
			return MainService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	public static void startMainService(Context context, Intent intent, String from) {
		if (intent == null) {
			intent = new Intent();
		}
		intent.setClass(context, MainService.class);
		context.startService(intent);
	}

	public static void startMainServiceTick(Context context, Intent intent, String from) {
		startMainService(context, intent, from);
	}

	/**
	 * The guard's tick: TickAlarmReceiver is woken every quarter of an hour and sends this service its
	 * tick command.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		PendingIntent tick = PendingIntent.getBroadcast(this, 0, new Intent(this, TickAlarmReceiver.class),
				PendingIntent.FLAG_IMMUTABLE);
		((AlarmManager) getSystemService(ALARM_SERVICE)).setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
				AlarmManager.INTERVAL_FIFTEEN_MINUTES, tick);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Trace.sysout("MainService cmd: " + (intent == null ? null : intent.getStringExtra("cmd")));
		keepConnection();
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		keepConnection();
		return mBinder;
	}

	private void keepConnection() {
		User user = User.getCurrentUser(this);
		if (user == null) {
			return;
		}
		ServiceManager sm = ServiceManager.getInstance(getApplication());
		if (!sm.isServiceConnected(this)) {
			sm.setXmppConfig(Config.getXmppHost(this), Config.getXmppPort(this));
			sm.setChatUser(user.getXmppAccount(), user.getXmppPwd());
			sm.startService();
		}
	}
}
