/*
 * Tests app launch. The application starts PushMessageService, and the Storyengine activity loads
 * its home page, or the url extra, into the ActorWebView. It also registers the device with the
 * API. A new intent carrying a valid url asks first and loads that url after the dialog's negative
 * button is pressed.
 */
package com.ralmeria.storyengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.ralmeria.common.ActorWebView;
import com.ralmeria.service.PushMessageService;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StoryServers;

@RunWith(RobolectricTestRunner.class)
public class StoryengineLaunchTest {
	static String loadedUrl() {
		// Returns the last URL loaded by the WebView of ActorWebView.mInst. Start also calls this.
		WebView webView = ((ActorWebView) ActorWebView.mInst).getWebView();
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void launchStartsPushLoadsHomeAndRegisters() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof StoryengineApplication);
		// The application starts the service before any activity exists, so the first started
		// service is checked before the activity is built.
		assertEquals(PushMessageService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		StoryServers servers = new StoryServers();
		try {
			shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("dev-1");
			Robolectric.buildActivity(Storyengine.class).setup();
			assertEquals("http://m.storyhub.example?from=android&version=1.0", loadedUrl());
			// Registration reaches the API asynchronously, so the test waits for it before reading
			// device_id and platform.
			Await.until(() -> !servers.registrations.isEmpty());
			Map<String, String> registration = servers.registrations.get(0);
			assertEquals("dev-1", registration.get("device_id"));
			assertEquals("android", registration.get("platform"));
		} finally {
			servers.stop();
		}
	}

	@Test
	public void launchWithUrlExtraLoadsIt() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Storyengine.class);
		intent.putExtra("url", "http://m.storyhub.example/story/7");
		Robolectric.buildActivity(Storyengine.class, intent).setup();
		assertEquals("http://m.storyhub.example/story/7", loadedUrl());
	}

	@Test
	public void notificationUrlAsksThenRedirects() {
		ActivityController<Storyengine> controller = Robolectric.buildActivity(Storyengine.class).setup();
		// A url extra that fails the URL check must show no dialog.
		controller.newIntent(new Intent().putExtra("url", "not a url"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		controller.newIntent(new Intent().putExtra("url", "http://m.storyhub.example/notice/3"));
		// A url that passes the check shows a dialog, and its negative button is the one that
		// leads to loading the url.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://m.storyhub.example/notice/3", loadedUrl());
	}
}
