/*
 * Reacts only to the broadcast whose action is "arui.alarm.action": it starts PushMessageService
 * and sets the shared Configs.isServicingRunning flag to true, while any other action is just
 * logged.
 */
package com.ralmeria.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralmeria.common.Configs;
import com.ralmeria.common.YDLog;
import com.ralmeria.service.PushMessageService;

public class Alarmreceiver extends BroadcastReceiver {
	private final String TAG = "Alarmreceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		YDLog.i(TAG, "receive broadcast");
		
		if(intent.getAction().equals("arui.alarm.action")){
			YDLog.i(TAG, "receive arui.alarm.action broadcast");
			Intent pushService = new Intent();  
			pushService.setClass(context,PushMessageService.class);  
			context.startService(pushService); 
			// The flag is set as soon as the start request is made, not when the service reports
			// that it is running.
			Configs.isServicingRunning.set(true);
		}
	}
	
}
