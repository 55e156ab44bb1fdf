/*
 * On boot, after the base tick, asks MainService to connect unless the startAtBoot preference in
 * config_1 is false.
 */
package cn.melraro.nb.guard.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.melraro.nb.data.Config;
import cn.melraro.nb.guard.service.MainService;

public class BootReceiver extends BaseReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		SharedPreferences settings = Config.getSharedPreferences(context, "config_1");
		// A missing key defaults to true, so a fresh install starts at boot.
		boolean startAtBoot = settings.getBoolean("startAtBoot", true);
		if (startAtBoot) {
			// An action-only intent with no component, unlike the base receiver's.
			Intent i = new Intent("cn.melraro.nb.action.CONNECT");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			MainService.startMainService(context,i,"");
		}
	}
}
