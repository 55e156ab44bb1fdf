/*
 * After the base tick, sends MainService a "Screen" command, but only while Util.hasNetwork
 * reports a network.
 */
package cn.melraro.nb.guard.receiver;

import android.content.Context;
import android.content.Intent;

import cn.melraro.nb.guard.Util;
import cn.melraro.nb.guard.service.MainService;

public class ScreenReceiver extends BaseReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		if(Util.hasNetwork(context)){
			Intent i = new Intent(context, MainService.class);
			i.setAction("cn.melraro.nb.action.COMMAND");
			i.putExtra("cmd", "Screen");
			MainService.startMainService(context,i,"");
		}
	}
}
