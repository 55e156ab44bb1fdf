/*
 * Logs every received broadcast action and asks MainService for a "tick" command. Subclasses that
 * call super first send this tick before their own handling.
 */
package cn.melraro.nb.guard.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.guard.service.MainService;

public class BaseReceiver extends BroadcastReceiver {
	protected static String TAG = "ChatLog_GuardReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Trace.sysout(TAG+"klwb_time", "guard"+intent.getAction());
		Log.i(TAG+"klwb_time", "guard"+intent.getAction());
		// An explicit component intent addressed directly to MainService.
		Intent i = new Intent(context, MainService.class);
		i.setAction("cn.melraro.nb.action.COMMAND");
		i.putExtra("cmd", "tick");
		MainService.startMainService(context,i,"");
	}
}
