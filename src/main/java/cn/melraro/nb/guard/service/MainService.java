package cn.melraro.nb.guard.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import cn.melraro.lib.chat.ServiceManager;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.User;

/**
 * Keeps the chat connection of the logged-in user up: every command (connect, tick, screen) and
 * every bind starts ChatService through ServiceManager unless it is already connected.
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
