/*
 * Holds app-wide constants (server URLs, error codes and messages, the file-chooser request code)
 * and a lazily created singleton that keeps settings in the private "common_data_prefs"
 * SharedPreferences. setContext must be called before getVersion or any preference accessor,
 * because each of them dereferences mContext. isServicingRunning is a process-wide flag that
 * receivers set.
 */
package com.ralmeria.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class Configs {
	
	public final static String HTTP_HOST = "http://api.storyapp.example:8080";
	public final static String WEB_BASE_URL = "http://m.storyapp.example";

	public final static int ERROR_CODE_VIEW_FLAG = 2000;
	/**
	 * This evaluates to 2000 × 10 × 0 = 0, so a response code of 0 means success.
	 */
	public final static int HTTP_RESP_SUCCESS_CODE_VALUE = ERROR_CODE_VIEW_FLAG * 10 * 0;
	/**
	 * The codes here derive from ERROR_CODE_VIEW_FLAG: NONE is -2000, UNKOWN is -2001,
	 * JSON_PARSE_FAIL is -2002, REQ_PARAMS_ERROR is -2003 and NOT_NET is 2001.
	 */
	public final static int ERROR_CODE_NONE = ERROR_CODE_VIEW_FLAG * -1;
	public final static int ERROR_CODE_UNKOWN = ERROR_CODE_VIEW_FLAG * -1 - 1;
	public final static int ERROR_CODE_JSON_PARSE_FAIL = ERROR_CODE_VIEW_FLAG * -1 - 2;
	public final static int ERROR_CODE_REQ_PARAMS_ERROR = ERROR_CODE_VIEW_FLAG * -1 - 3;
	public final static int ERROR_CODE_NOT_NET = ERROR_CODE_VIEW_FLAG * 1 + 1;

	public final static String ERROR_MSG_NONE = "";
	public final static String ERROR_MSG_UNKOWN = "unkown error";
	public final static String ERROR_MSG_JSON_PARSE_FAIL = "json parse fail";
	public final static String ERROR_MSG_REQ_PARAMS_ERROR = "参数错误";
	public final static String ERROR_MSG_NOT_NET = "网络连接异常，请稍后重试";
	public final static String ERROR_MSG_RESP_CODE_EXCEPTION_KEY = "msg";
	public final static String ERROR_MSG_RESP_CODE_EXCEPTION_VALUE = "访问异常，稍候片刻，马上回来";
	
	public final static String HTTP_RESP_SUCCESS_CODE_KEY = "code";

	// WebView上传图片"回传"
	public static int FILECHOOSER_RESULTCODE = 1000;
	
	private final String TAG = "Configs";
	
	private Context mContext = null;
	private final String PREFS_NAME = "common_data_prefs";
	
	private final String PREFS_USER_INFO_USER_ID = "common_data_prefs_user_info_id";
	public static Boolean DEBUG = true;
	
	/**
	 * The flag starts as true, and Alarmreceiver sets it to true again after starting the service.
	 */
	public final static AtomicBoolean isServicingRunning = new AtomicBoolean(true);

	private Configs() {
	}
	
	/**
	 * The holder class is initialized on the first getInstance call, and JVM class initialization
	 * makes that creation happen once even across threads.
	 */
	private static class ConfigHolder {
		private final static Configs INSTANCE = new Configs();
	}
	
	public static Configs getInstance() {
		return ConfigHolder.INSTANCE;
	}
	
	public void setContext(Context context) {
		mContext = context;
	}
	
	private String version = "0";
	public String getVersion() {
		// "0" marks the version as not yet fetched. If the lookup fails, the version stays "0" and
		// is tried again on the next call.
		if (version.equalsIgnoreCase("0")) {
			try {
				PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				version = pinfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		return version;
	}
	
	public void saveUserId(int userId) {
		Configs.getInstance().saveIntData(PREFS_USER_INFO_USER_ID, userId);
	}
	
	public int getUserId() {
		int defVal = -1;
		// -1 is returned when nothing has been saved, which is the same value as ActorWebView's
		// initial m_userId.
		int userId = getIntData(PREFS_USER_INFO_USER_ID, defVal);
		return userId;
	}
	

	
	public void saveIntData(String key, int value) {
		SharedPreferences.Editor editor = getSharedPreferencesEditor();
		editor.putInt(key, value);
		// commit() writes synchronously before returning, so a read that follows sees the new
		// value.
		editor.commit();
	}
	
	public int getIntData(String key, int defValue) {
		YDLog.i(TAG, "getIntData");
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		int value = settings.getInt(key, defValue);
		return value;
	}
	
	public SharedPreferences.Editor getSharedPreferencesEditor() {
    	SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	return editor;
    }
	
	public SharedPreferences getSharedPreferences() {
    	SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	return settings;
    }

}
