package com.ralmeria.storyengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.ralmeria.broadcast.PushMessageReceiver;
import com.ralmeria.push.IMClient;
import com.ralmeria.service.PushMessageService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import stubs.StoryServers;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private List<Notification> notifications() {
		return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
	}

	private static String body(String title) {
		return "{\"title\":\"" + title + "\",\"description\":\"D\",\"url\":\"http://m.storyhub.example/s\"}";
	}

	@Test
	public void serviceLogsInPingsAndPostsEachNotifyOnce() throws Exception {
		StoryServers servers = new StoryServers();
		try {
			ServiceController<PushMessageService> service =
					Robolectric.buildService(PushMessageService.class).create().startCommand(0, 1);
			Await.until(() -> servers.push.pings.get() > 0);
			String first = body("first " + System.nanoTime());
			servers.push.sendNotify(first);
			servers.push.sendNotify(first);
			servers.push.sendNotify(body("second " + System.nanoTime()));
			Await.until(() -> notifications().size() >= 2);
			assertEquals(2, notifications().size());
			service.destroy();
		} finally {
			servers.stop();
		}
	}

	@Test
	public void refusedLoginLeavesClientClosed() throws Exception {
		StoryServers servers = new StoryServers();
		servers.push.loginError = 1;
		try {
			Robolectric.buildService(PushMessageService.class).create().startCommand(0, 1);
			Await.until(() -> IMClient.getInstance().isClosed());
			assertEquals(0, servers.push.pings.get());
		} finally {
			servers.stop();
		}
	}

	@Test
	public void messageBroadcastPostsNotificationOpeningStoryengine() {
		String url = "http://m.storyhub.example/s";
		app.sendBroadcast(new Intent(PushMessageReceiver.PUSH_ACTION).putExtra("body", body("T")));
		app.sendBroadcast(new Intent(PushMessageReceiver.PUSH_ACTION).putExtra("body", "not json"));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, notifications().size());
		Notification notification = notifications().get(0);
		assertEquals("T", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("D", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Storyengine.class.getName(), open.getComponent().getClassName());
		assertEquals(url, open.getStringExtra("url"));
	}

	@Test
	public void alarmAndBootStartPushService() {
		ShadowApplication shadowApp = shadowOf(app);
		shadowApp.clearStartedServices();
		app.sendBroadcast(new Intent("arui.alarm.action"));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 2; i++) {
			assertEquals(PushMessageService.class.getName(),
					shadowApp.getNextStartedService().getComponent().getClassName());
		}
		assertTrue(shadowApp.getNextStartedService() == null);
	}
}
