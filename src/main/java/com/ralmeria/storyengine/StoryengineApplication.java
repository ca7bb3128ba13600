/*
 * Runs at process start: it hands the application context to Configs and Tools, starts
 * PushMessageService, then sets the running flag that IMClient's heartbeat loop checks.
 */
package com.ralmeria.storyengine;

import android.app.Application;
import android.content.Intent;

import com.ralmeria.common.Configs;
import com.ralmeria.common.Tools;
import com.ralmeria.service.PushMessageService;

public class StoryengineApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		Configs.getInstance().setContext(getApplicationContext());
		Tools.getInstance().setApplicationContext(getApplicationContext());
		
		// 启动推送service
	        Intent iPushMsgService = new Intent(this, PushMessageService.class);
	        iPushMsgService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        startService(iPushMsgService);
	        Configs.isServicingRunning.set(true);
	}
}
