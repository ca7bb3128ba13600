/*
 * Singleton of Android helpers: it checks network state, reads the screen size and device ID
 * through a stored context, checks whether a service is running, and creates and places popup
 * windows. setApplicationContext must run before any method that uses that context. The two
 * network checks catch failures and return a default value. popupWindow inflates a layout into a
 * focusable PopupWindow and hands it to showPopupWindow. That method computes a screen position
 * from the anchor view's location, the chosen direction and offset rates given as fractions of the
 * screen size.
 */
package com.ralmeria.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.util.List;

public class Tools {

	public enum ePopupWindowShowDirection {
		POPUPWINDOW_SHOW_DIRECTION_UP, // 显示在anchor上方
		POPUPWINDOW_SHOW_DIRECTION_DOWN, // 显示在anchor下方
		POPUPWINDOW_SHOW_DIRECTION_LEFT,// 显示在anchor左侧
		POPUPWINDOW_SHOW_DIRECTION_RIGHT,// 显示在anchor右侧
		POPUPWINDOW_SHOW_HORIZON_CENTER, // 居中显示，高度依赖anchor
	}

	private final String TAG = "Tools";
	/**
	 * Null until setApplicationContext runs.
	 */
	private Context mContext;

	/**
	 * 单例对象，私有化构造函数，通过getInstance获取单例
	 */
	private static class ToolsHolder {
		private static final Tools INSTANCE = new Tools();
	}

	private Tools() {
		mContext = null;
	}

	public static Tools getInstance() {
		return ToolsHolder.INSTANCE;
	}

	/**
	 * 设置应用程序上下文
	 * 
	 * @param context
	 */
	public void setApplicationContext(Context context) {
		this.mContext = context;
	}

	/**
	 * 判断网络是否可用
	 * 
	 * @return
	 */
	public boolean networkReachable() {
		boolean bRet = false;
		try {
			// Any failure, including an unset context, is logged and leaves the result false.
			ConnectivityManager conn = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = conn.getActiveNetworkInfo();

			if (netInfo == null) {
				bRet = false;
			} else {
				bRet = netInfo.isAvailable();
			}
		} catch (Exception e) {
			YDLog.e(TAG, "Fail to check network status" + e.toString());
		}

		YDLog.i(TAG, "NetWork reachable : " + bRet);
		return bRet;
	}

	/**
	 * 判断网络连接类型
	 * 
	 * @return
	 */
	public int getNetworkReachableStaus() {
		// Stays 1 when the lookup throws, which includes the case where getActiveNetworkInfo
		// returns null and getType is then called on it. Connection types other than the three
		// named below give 5.
		int status = 1;
		try {
			ConnectivityManager conn = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = conn.getActiveNetworkInfo();

			if (ConnectivityManager.TYPE_WIFI == netInfo.getType()) {
				// wifi网络
				status = 2;
			} else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				// 普通的流量网络接入
				status = 3;
			} else if (ConnectivityManager.TYPE_BLUETOOTH == netInfo.getType()) {
				// 蓝牙网络
				status = 4;
			} else {
				status = 5;
			}
		} catch (Exception e) {
			YDLog.e(TAG, "Fail to check network status" + e.toString());
		}

		YDLog.i(TAG, "NetWork reachable : " + status);
		return status;
	}

	/**
	 * 获取窗口宽度
	 * 
	 * @return int 窗口像素宽度
	 */
	public int getWindowWidth() {
		// Requires setApplicationContext to have run; returns the default display's width in
		// pixels.
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return display.getWidth();
	}

	/**
	 * 获取窗口高度
	 * 
	 * @return int 窗口像素高度
	 */
	public int getWindowHeight() {
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return display.getHeight();
	}

	/**
	 * Returns unique device ID. For example,the IMEI for GSM and the MEID or
	 * ESN for CDMA phones. Return null if device ID is not available.
	 * 
	 * 获取设备唯一标识号
	 * 
	 * @return
	 */
	public String getDeviceId() {
		String deviceId = "";
		TelephonyManager tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The empty string is returned only when no telephony service exists; otherwise whatever
		// the service returns is passed through.
		if (tm != null) {
			deviceId = tm.getDeviceId();
		}
		return deviceId;
	}

	/**
	 * 统一popupwindow生成处理，按direction显示，默认偏移为屏幕5%的宽度和3%的高度
	 * 
	 * @param content
	 * @param popueResId
	 * @param relativePositonId
	 * @param width
	 * @param height
	 * @param direction
	 */
	public final PopupWindow popupWindow(final Activity content,
			int popueResId, int relativePositonId, int width, int height,
			ePopupWindowShowDirection direction) {

		return popupWindow(content, popueResId, relativePositonId, width,
				height, direction, 0.05f, 0.03f);
	}

	public final PopupWindow popupWindow(final Activity content,
			int popueResId, int relativePositonId, int width, int height,
			ePopupWindowShowDirection direction, float offsetRateX,
			float offsetRateY) {

		View popupView = content.getLayoutInflater().inflate(popueResId, null);

		// The true flag makes the window focusable, so its content view can receive key events.
		final PopupWindow popupWindow = new PopupWindow(popupView, width,
				height, true);
		// 设置触摸外面时消失
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		// 设置弹出窗体的背景
		popupWindow.setBackgroundDrawable(new BitmapDrawable(
				content.getResources(), (Bitmap) null));
		// The content view has to be focusable in touch mode for the key listener below to receive
		// presses.
		popupWindow.getContentView().setFocusableInTouchMode(true);
		popupWindow.getContentView().setFocusable(true);
		popupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the first press-down of MENU closes the window and is consumed; repeats,
				// key-ups and other keys return false and pass on.
				if (keyCode == KeyEvent.KEYCODE_MENU
						&& event.getRepeatCount() == 0
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					if (popupWindow != null && popupWindow.isShowing()) {
						popupWindow.dismiss();
					}
					return true;
				}
				return false;
			
			}
		});
		showPopupWindow(content, popupWindow, relativePositonId, direction,
				offsetRateX, offsetRateY);

		return popupWindow;
	}

	public void showPopupWindow(final Activity content,
			PopupWindow popupWindow, int relativePositonId) {

		// Defaults to showing the window above the anchor, with the same 5% and 3% offsets.
		showPopupWindow(content, popupWindow, relativePositonId,
				ePopupWindowShowDirection.POPUPWINDOW_SHOW_DIRECTION_UP, 0.05f,
				0.03f);
	}

	public void showPopupWindow(final Activity content,
			PopupWindow popupWindow, int relativePositonId,
			ePopupWindowShowDirection direction) {
		showPopupWindow(content, popupWindow, relativePositonId, direction,
				0.05f, 0.03f);
	}

	/**偏移率为百分比，代表打开的窗口偏离被参考控件的距离，范围为屏幕宽高
	 * 的百分比
	 * 
	 * @param content
	 * @param popupWindow
	 * @param relativePositonId
	 * @param direction
	 * @param offsetRateX
	 * @param offsetRateY
	 */
	public void showPopupWindow(final Activity content,
			PopupWindow popupWindow, int relativePositonId,
			ePopupWindowShowDirection direction, float offsetRateX,
			float offsetRateY) {
		int[] location = new int[2];
		// The id must name a view in this activity's layout; its top-left corner on screen is the
		// reference point.
		View relativeView = content.findViewById(relativePositonId);
		relativeView.getLocationOnScreen(location);

		// A direction that matches no branch, such as null, leaves x and y at 0.
		int positionX = 0;
		int positionY = 0;
		// 获取手机屏幕分辨率
		DisplayMetrics dm = new DisplayMetrics(); // 创建了一张白纸
		content.getWindowManager().getDefaultDisplay().getMetrics(dm); // 给白纸设置宽高
		// Above: x first becomes the anchor's left plus the popup width. If that reaches (1 -
		// offsetRateX) of the screen width, x becomes the anchor's left plus the X offset minus
		// the popup width, and if that is negative the popup is centred. Example: on a 1080x1920
		// screen with rates 0.05 and 0.03, an anchor at (900,1500) and a 300x200 popup give 1200
		// >= 1026, so x = 900+54-300 = 654, and y = 1500-200-57.6, truncated to 1242.
		if (ePopupWindowShowDirection.POPUPWINDOW_SHOW_DIRECTION_UP == direction) {
			positionX = location[0] + popupWindow.getWidth();
			if (positionX >= dm.widthPixels * (1.0f - offsetRateX)) {
				positionX = (int) (location[0] + dm.widthPixels * offsetRateX - popupWindow
						.getWidth());
				if (positionX < 0) {
					positionX = (int) (dm.widthPixels * 0.5 - popupWindow
							.getWidth() * 0.5);
				}
			}
			positionY = (int) (location[1] - popupWindow.getHeight() - dm.heightPixels
					* offsetRateY);
		} else if (ePopupWindowShowDirection.POPUPWINDOW_SHOW_DIRECTION_LEFT == direction) {
			// Left: the popup's right edge sits the X offset to the left of the anchor, with its
			// top aligned to the anchor's top.
			positionX = (int) (location[0] - popupWindow.getWidth() - dm.widthPixels
					* offsetRateX);
			positionY = location[1];
		} else if (ePopupWindowShowDirection.POPUPWINDOW_SHOW_DIRECTION_RIGHT == direction) {
			// Right: the popup starts the X offset past the anchor's right edge, with its top
			// aligned to the anchor's top.
			positionX = (int) (location[0] + relativeView.getWidth() + dm.widthPixels
					* offsetRateX);
			positionY = location[1];
		} else if (ePopupWindowShowDirection.POPUPWINDOW_SHOW_DIRECTION_DOWN == direction) {
			// Below: the framework places the popup under the anchor with only a vertical offset,
			// and the method returns before the logging and showAtLocation.
			popupWindow.showAsDropDown(relativeView, 0,
					(int) (dm.heightPixels * offsetRateY));
			return;
		} else if (ePopupWindowShowDirection.POPUPWINDOW_SHOW_HORIZON_CENTER == direction) {
			// Centred horizontally on the screen and placed vertically as for the up direction.
			positionX = (dm.widthPixels - popupWindow.getWidth()) / 2;
			positionY = (int) (location[1] - popupWindow.getHeight() - dm.heightPixels
					* offsetRateY);
		}

		YDLog.i(TAG, "y: " + positionY + ",parent location y:" + location[1]
				+ ",popupwindow height:" + popupWindow.getHeight()
				+ ",offset:" + dm.heightPixels * offsetRateY);
		// 设置popupwindow显示位置
		popupWindow.showAtLocation(relativeView, Gravity.NO_GRAVITY, positionX,
				positionY);
	}

	/**
	 * 判断Service服务是否已在运行
	 * 
	 * @param context
	 * @param className
	 * @return
	 */
	public static boolean isServiceRunning(Context context, String className) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Lists at most 30 running services, so a service past that count is reported as not
		// running; names are compared as exact full class names.
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(30);
		if (!(serviceList.size() > 0)) {
			return false;
		}
		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceList.get(i).service.getClassName()
					.equals(className) == true) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}
}
