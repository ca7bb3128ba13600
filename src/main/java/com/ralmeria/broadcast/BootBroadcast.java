/*
 * Receives broadcasts and tests whether the action is boot completed, but neither outcome of that
 * test runs any code.
 */
package com.ralmeria.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
		}
	}

}
