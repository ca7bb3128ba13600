/*
 * Tests the Tools singleton and YDLog by setting Robolectric shadows and comparing what they
 * report. The tests cover popup placement for each ePopupWindowShowDirection, finding a running
 * service by class name, reachability codes for Wi-Fi and mobile networks, and YDLog's level
 * filtering.
 */
package com.ralmeria.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.ralmeria.service.PushMessageService;
import com.ralmeria.storyengine.R;
import com.ralmeria.storyengine.Storyengine;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import cn.bridaren.push.PushService;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Tools tools = Tools.getInstance();

	@Test
	public void popupShowsWhereEachDirectionPutsIt() {
		Storyengine activity = Robolectric.buildActivity(Storyengine.class).setup().get();
		// x, y for a 100x50 popup beside the full content view of a 320x470 screen, in the enum's order
		int[][] expected = { { 100, -64 }, { 0, 420 }, { -116, 0 }, { 336, 0 }, { 110, -64 } };
		for (Tools.ePopupWindowShowDirection direction : Tools.ePopupWindowShowDirection.values()) {
			PopupWindow popup = tools.popupWindow(activity, R.layout.loading_progress_dialog_layout,
					android.R.id.content, 100, 50, direction);
			// The popup's window position is read from the layout params of its content view's
			// root.
			WindowManager.LayoutParams at = (WindowManager.LayoutParams) popup.getContentView().getRootView()
					.getLayoutParams();
			assertTrue(popup.isShowing());
			assertArrayEquals(direction.name(), expected[direction.ordinal()], new int[] { at.x, at.y });
			popup.dismiss();
		}
	}

	@Test
	public void serviceRunningIsFoundByClassName() {
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, PushMessageService.class);
		// Only PushMessageService is listed as running, so looking up PushService by name must
		// return false.
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
		assertTrue(Tools.isServiceRunning(app, PushMessageService.class.getName()));
		assertFalse(Tools.isServiceRunning(app, PushService.class.getName()));
	}

	@Test
	public void networkTypeTellsWifiFromMobile() {
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		int[] types = { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE };
		for (int i = 0; i < types.length; i++) {
			shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.CONNECTED, types[i], 0, true, NetworkInfo.State.CONNECTED));
			// The expected code is 2 for TYPE_WIFI (i = 0) and 3 for TYPE_MOBILE (i = 1).
			assertEquals(2 + i, tools.getNetworkReachableStaus());
		}
	}

	@Test
	public void logDropsMessagesBelowItsLevel() {
		YDLog.setLogLevel(YDLog.LogLevel.LOG_LEVEL_WARN);
		try {
			YDLog.i("ToolsTest", "info");
			YDLog.w("ToolsTest", "warn");
			// With the level at WARN, the info call must not reach Log, which leaves exactly one
			// WARN entry under the tag.
			assertEquals(1, ShadowLog.getLogsForTag("ToolsTest").size());
			assertEquals(Log.WARN, ShadowLog.getLogsForTag("ToolsTest").get(0).type);
		} finally {
			// The log level is static, so it is restored in finally to keep later tests from
			// losing their logs.
			YDLog.setLogLevel(YDLog.LogLevel.LOG_LEVEL_ON);
		}
	}
}
