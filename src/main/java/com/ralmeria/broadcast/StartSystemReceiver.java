/*
 * Starts PushMessageService for every broadcast it receives without checking the action, so which
 * events trigger it depends only on how the receiver is registered.
 */
package com.ralmeria.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralmeria.service.PushMessageService;

public class StartSystemReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// 启动推送服务
		Intent push = new Intent(context, PushMessageService.class);
		context.startService(push);
	}
}
