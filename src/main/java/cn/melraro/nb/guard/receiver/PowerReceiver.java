/*
 * On power connection, after the base tick, sends MainService a CONNECT intent when the
 * startOnPowerConnected preference allows it.
 */
package cn.melraro.nb.guard.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.melraro.nb.data.Config;
import cn.melraro.nb.guard.service.MainService;

public class PowerReceiver extends BaseReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Other actions, such as a power disconnect, get only the base tick.
        boolean isPowerConnected = intent.getAction().equals(Intent.ACTION_POWER_CONNECTED);
        if (isPowerConnected) {
            SharedPreferences settings = Config.getSharedPreferences(context, "config_1");
            // The preference defaults to true when the key is absent.
            boolean onPower = settings.getBoolean("startOnPowerConnected", true);
            if (onPower) {
                Intent i = new Intent("cn.melraro.nb.action.CONNECT");
                MainService.startMainService(context,i,"");
            }
        }
    }
}
