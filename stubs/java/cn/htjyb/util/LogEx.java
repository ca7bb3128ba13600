// Replacement for the outside library's logger, which can't be had here: it
// writes through android.util.Log.
package cn.htjyb.util;

import android.util.Log;

public class LogEx {
	private static final String TAG = "LogEx";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
