/*
 * Service whose start command opens the IMClient push connection if it is not already open. On
 * destroy it clears the shared running flag and closes the client.
 */
package com.ralmeria.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralmeria.common.Configs;
import com.ralmeria.common.YDLog;
import com.ralmeria.push.IMClient;

public class PushMessageService extends Service {
	public final static String TAG = "PushMessageService";

	public PushMessageService() {
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		super.onCreate();
		YDLog.d(TAG, "onCreate() executed");
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		YDLog.d(TAG, "onStartCommand() executed");

		try {
			if (!IMClient.getInstance().isOpen()) {
				IMClient.getInstance().setContext(this);
				YDLog.i(TAG, "start IMClient connect");
				// connect() returns at once; the handshake finishes on the client's own thread.
				IMClient.getInstance().connect();
			}
		} catch (Throwable e) {
			// On any failure, a fresh instance from newInstance is connected instead.
			try {
				if (!IMClient.newInstance().isOpen()) {
					YDLog.i(TAG, "restart IMClient connect");
					IMClient.getInstance().setContext(this);
					IMClient.getInstance().connect();
				}
			} catch (Throwable e1) {
				e1.printStackTrace();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	public void onDestroy() {
		super.onDestroy();
		YDLog.d(TAG, "onDestroy() executed");
		// The flag is cleared before closing, so the heartbeat loop stops rather than
		// reconnecting.
		Configs.isServicingRunning.set(false);
	    IMClient.getInstance().close();
	}
}
