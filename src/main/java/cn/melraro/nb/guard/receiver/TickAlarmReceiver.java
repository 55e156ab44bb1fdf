/*
 * Alarm ticks bypass BaseReceiver.onReceive. The receiver logs the action itself and starts
 * MainService through startMainServiceTick with a COMMAND_TICK intent.
 */
package cn.melraro.nb.guard.receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.guard.service.MainService;

public class TickAlarmReceiver extends BaseReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.i(TAG+"klwb_time", "TickAlarmReceiver action="+intent.getAction());
		Trace.sysout(TAG+"klwb_time", " TickAlarmReceiver action="+intent.getAction());
		Intent i = new Intent(context, MainService.class);
		i.setAction("cn.melraro.nb.action.COMMAND_TICK");
		i.putExtra("cmd", "tick");
		
		// Calling super is skipped, so each alarm sends only this one intent.
		MainService.startMainServiceTick(context,i,"");
	}
}
