/*
 * Main activity that hosts the web app in an ActorWebView, loading a pushed URL from the launch
 * intent or else the home page. It also registers the device with the "pusher_index" endpoint.
 * Later notification intents arrive through onNewIntent, and the user is asked before the page is
 * redirected. The back key steps back in web history first; after that it shows an exit
 * confirmation, or exits outright on a second press within two seconds.
 */
package com.ralmeria.storyengine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.ralmeria.common.ActorWebView;
import com.ralmeria.common.CommFuncs;
import com.ralmeria.common.Configs;
import com.ralmeria.common.HttpClientHelper;
import com.ralmeria.common.HttpClientHelperListener;
import com.ralmeria.common.Tools;
import com.ralmeria.common.YDLog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.HashMap;
import java.util.Map;

public class Storyengine extends Activity {
	private static final String TAG = "storyengine";
	/**
	 * Static reference to the most recently created instance; the dialogs and the network check
	 * use it.
	 */
	public static Activity actInstance = null;
	private ActorWebView m_webView = null;
	private long m_lLastClickBackTime = 0;
	/**
	 * Window in milliseconds within which a second back press exits without asking.
	 */
	private long EXIP_APP_TWICE_CLICK_MAX_DURATION = 2000;
	/**
	 * Holds the URL from the last valid notification until the user chooses to view it.
	 */
	private String m_notifyUrl = "";

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		YDLog.i(TAG, "oncreate");

		actInstance = this;

		// umeng update
		UmengUpdateAgent.update(this);
		// umeng 获取在线参数
		MobclickAgent.updateOnlineConfig(this);
		MobclickAgent.setDebugMode(true);

		m_webView = new ActorWebView(this);
		m_webView.init();
		addContentView(m_webView.getWebView(), new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// 加载跳转传入的url，没有则加载首页
		String url = getIntent().getStringExtra("url");
		if (url != null && !url.isEmpty()) {
			m_webView.loadUrl(url);
		} else {
			m_webView.loadUrl("http://m.storyhub.example?from="+"android"+"&version="+
					Configs.getInstance().getVersion());
		}

		// Registers this device for push. The listener only logs the result, so a failure does not
		// block the page.
		Map<String, String> pushserParams = new HashMap<String, String>();
		pushserParams.put("device_id", Tools.getInstance().getDeviceId());
		pushserParams.put("platform", "android");
		HttpClientHelper.getInstance().initAsyncPostRespData("pusher_index",
				pushserParams, false, new PushHttpDataListener());
	}

	@Override
	@SuppressLint("NewApi")
	protected void onResume() {
		super.onResume();
		YDLog.i(TAG, "onresume activity");

		 MobclickAgent.onResume(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent, so that processNotifyData reads the new "url" extra and not
		// the launch one.
		setIntent(intent);
		processNotifyData();
	}

	@Override
	protected void onPause() {
		super.onPause();

		 MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static references only if no newer instance has replaced them.
		if (actInstance == this) {
			actInstance = null;
			ActorWebView.mInst = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == Configs.FILECHOOSER_RESULTCODE) {
			// Returns early if there is no pending upload callback to answer.
			if (m_webView == null || null == m_webView.mUploadMessage)
				return;
			// A cancelled chooser or missing data passes null, so the web page's upload callback
			// is still answered.
			Uri result = intent == null || resultCode != RESULT_OK ? null
					: intent.getData();
			m_webView.mUploadMessage.onReceiveValue(result);
			m_webView.mUploadMessage = null;
		}
	}

	public static Object getJavaActivity() {

		return actInstance;
	}

	/**
	 * Asks the user to confirm exit; confirming finishes the activity held in actInstance.
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(actInstance);
		builder.setMessage("确定要退出吗?");
		builder.setTitle("提示");
		builder.setPositiveButton("确认",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						actInstance.finish();
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = true;
		// Example: with no web history, the first press shows the dialog and records the time. A
		// second press 1500 ms later is under 2000, so the activity finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (m_webView != null && m_webView.getWebView() != null
					&& m_webView.getWebView().canGoBack()) {
				m_webView.getWebView().goBack();
			} else {
				long currentTime = System.currentTimeMillis();
				if (currentTime - m_lLastClickBackTime < EXIP_APP_TWICE_CLICK_MAX_DURATION) {
					finish();
				} else {
					m_lLastClickBackTime = currentTime;
					dialog();
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key always shows the exit dialog and consumes the event.
			dialog();
		} else {
			bRet = super.onKeyDown(keyCode, event);
		}

		return bRet;
	}

	public float getScreenDensity() {
		System.out.println("getscreen denstiy");
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.density;
	}

	/**
	 * Returns false when there is no active network or the check throws, and true only when the
	 * active network reports itself available.
	 */
	private boolean networkReachable() {
		boolean bRet = false;
		try {
			ConnectivityManager conn = (ConnectivityManager) actInstance
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = conn.getActiveNetworkInfo();
			if (netInfo == null) {
				bRet = false;
			} else {
				bRet = netInfo.isAvailable();
			}
		} catch (Exception e) {
			Log.e(TAG, "Fail to check network status" + e.toString());
		}
		Log.i(TAG, "NetWork reachable : " + bRet);
		return bRet;
	}

	@SuppressLint("NewApi")
	private void processNotifyData() {
		String url = getIntent().getStringExtra("url");
		YDLog.i(TAG, "notify url:" + url);
		// Only a non-empty string that CommFuncs accepts as a URL leads to the redirect prompt.
		if (url != null && !CommFuncs.isStringEmpty(url)
				&& CommFuncs.isUrl(url)) {
			m_notifyUrl = url;
			notifyRedirectDialog();
		}
	}

	protected void notifyRedirectDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(actInstance);
		builder.setMessage("查看通知有可能使您丢失当前页面的填写内容");
		builder.setTitle("提示");
		// The positive button keeps the current page; the negative one redirects to the stored
		// notification URL.
		builder.setPositiveButton("留在本页",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setNegativeButton("查看通知",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						m_webView.redirectUrl(m_notifyUrl);
					}
				});
		builder.create().show();
	}

	/**
	 * Callback for the push registration request; both outcomes are only logged.
	 */
	class PushHttpDataListener implements HttpClientHelperListener {
		@Override
		public void onRespDataSuccess(String strHttpRespDataKey) {
			YDLog.i(TAG, "respdatasuccess:" + strHttpRespDataKey);
		}

		@Override
		public void onRespDataFail(int errCode, String errMsg) {
			YDLog.i(TAG, "respdatafail:" + errMsg);
		}

	}
}
