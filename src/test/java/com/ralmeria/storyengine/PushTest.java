/*
 * Tests PushMessageService, its IMClient link and its HeartBeat threads against StoryServers,
 * along with the receivers for push, alarm and boot broadcasts. The service is built by hand, and
 * the tests wait with Await on the push server's ping count and client map. Reconnects are forced
 * by closing sockets, stopping servers and interrupting sleeping HeartBeat threads. The tests
 * check that a repeated notify posts once, and that a dropped or refused link reopens while the
 * service lives but not after destroy. They also check that a refused login leaves the client
 * closed.
 */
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
import com.ralmeria.push.HeartBeat;
import com.ralmeria.push.IMClient;
import com.ralmeria.service.PushMessageService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.WebSocket;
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
		return body(title, "http://m.storyhub.example/s");
	}

	private static String body(String title, String url) {
		return "{\"title\":\"" + title + "\",\"description\":\"D\",\"url\":\"" + url + "\"}";
	}

	@Test
	public void serviceLogsInPingsAndPostsEachNotifyOnce() throws Exception {
		StoryServers servers = new StoryServers();
		try {
			ServiceController<PushMessageService> service =
					Robolectric.buildService(PushMessageService.class).create().startCommand(0, 1);
			Await.until(() -> servers.push.pings.get() > 0);
			// System.nanoTime keeps titles distinct from those of other tests, so only the
			// repeated first body counts as a duplicate.
			String first = body("first " + System.nanoTime());
			servers.push.sendNotify(first);
			servers.push.sendNotify(first);
			servers.push.sendNotify(body("second " + System.nanoTime()));
			Await.until(() -> notifications().size() >= 2);
			// Three notifies, one of them repeated, must give exactly two notifications.
			assertEquals(2, notifications().size());
			service.destroy();
		} finally {
			servers.stop();
		}
	}

	@Test
	public void droppedLinkLogsInAgainUntilServiceDestroyed() throws Exception {
		StoryServers servers = new StoryServers();
		servers.push.keepalive = 1;
		try {
			ServiceController<PushMessageService> service =
					Robolectric.buildService(PushMessageService.class).create().startCommand(0, 1);
			Await.until(() -> servers.push.pings.get() > 0);
			WebSocket first = servers.push.clients.values().iterator().next();
			first.close();
			// Waiting for a client other than the closed socket shows that the service logged in
			// again on its own.
			Await.until(() -> !servers.push.clients.isEmpty() && !servers.push.clients.containsValue(first));
			servers.push.sendNotify(body("again " + System.nanoTime()));
			Await.until(() -> notifications().size() == 1);

			service.destroy();
			Await.until(() -> servers.push.clients.isEmpty());
			// The pause after the client map empties checks that no late reconnect arrives once
			// the service is destroyed.
			Thread.sleep(3000);
			assertTrue(servers.push.clients.isEmpty());
		} finally {
			servers.stop();
		}
	}

	/** Cuts short the sleep each heartbeat is in: between pings, or after a failed reconnect. */
	private static void wakeHeartBeats() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Only heartbeats in TIMED_WAITING are interrupted, so a thread that is busy
			// connecting is left alone.
			if (thread instanceof HeartBeat && thread.getState() == Thread.State.TIMED_WAITING) {
				thread.interrupt();
			}
		}
	}

	private static void wakeHeartBeatsForThreeSeconds() throws InterruptedException {
		// Wakes sleeping heartbeats every 20 ms for three seconds, giving any pending reconnect
		// several chances to show up.
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			wakeHeartBeats();
		}
	}

	/** Starts the service against a stand-in, closes the link, stops the stand-in and waits until the heartbeat's reconnect is refused. */
	private static ServiceController<PushMessageService> startAndAwaitRefusedReconnect() throws Exception {
		StoryServers servers = new StoryServers();
		ServiceController<PushMessageService> service;
		IMClient dropped;
		try {
			service = Robolectric.buildService(PushMessageService.class).create().startCommand(0, 1);
			Await.until(() -> servers.push.pings.get() > 0);
			// Keeping the current IMClient lets the wait below tell a reconnect's new instance
			// from the dropped one.
			dropped = IMClient.getInstance();
			servers.push.clients.values().iterator().next().close();
			Await.until(() -> servers.push.clients.isEmpty());
		} finally {
			// The servers stop before the wait, so the heartbeat's reconnect must be refused.
			servers.stop();
		}
		Await.until(() -> {
			// A new instance that is already closed means a reconnect was tried and refused. Until
			// then, sleeping heartbeats are woken to hurry the attempt.
			if (IMClient.getInstance() != dropped && IMClient.getInstance().isClosed()) {
				return true;
			}
			wakeHeartBeats();
			return false;
		});
		return service;
	}

	@Test
	public void refusedReconnectIsTriedAgainOnceServerIsBack() throws Exception {
		ServiceController<PushMessageService> service = startAndAwaitRefusedReconnect();
		StoryServers back = new StoryServers();
		try {
			// Fresh servers come up after the refusal, and a ping reaching them shows the refused
			// reconnect is retried.
			Await.until(() -> {
				wakeHeartBeats();
				return back.push.pings.get() > 0;
			});
			back.push.sendNotify(body("back " + System.nanoTime()));
			Await.until(() -> notifications().size() == 1);
			service.destroy();
		} finally {
			back.stop();
		}
	}

	@Test
	public void heartBeatWaitingAfterRefusedReconnectEndsWithService() throws Exception {
		// Once destroyed, the service's waiting heartbeat must not log in to the new servers, even
		// through three seconds of wake-ups.
		startAndAwaitRefusedReconnect().destroy();
		StoryServers back = new StoryServers();
		try {
			wakeHeartBeatsForThreeSeconds();
			assertTrue(back.push.clients.isEmpty());
		} finally {
			back.stop();
		}
	}

	@Test
	public void heartBeatWaitingAfterRefusedReconnectLeavesAStartedClientOpen() throws Exception {
		ServiceController<PushMessageService> service = startAndAwaitRefusedReconnect();
		StoryServers back = new StoryServers();
		try {
			service.startCommand(0, 2);
			Await.until(() -> back.push.pings.get() > 0);
			List<WebSocket> started = List.copyOf(back.push.clients.values());
			wakeHeartBeatsForThreeSeconds();
			// A second start command opens its own client, and waking the old heartbeat must
			// neither replace nor add sockets.
			assertEquals(started, List.copyOf(back.push.clients.values()));
			service.destroy();
		} finally {
			back.stop();
		}
	}

	@Test
	public void refusedLoginLeavesClientClosed() throws Exception {
		StoryServers servers = new StoryServers();
		// A login error makes the server refuse the login, so the client must end up closed
		// without ever pinging.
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
	public void messageBroadcastsPostNotificationsOpeningStoryengineWithOwnUrl() {
		app.sendBroadcast(new Intent(PushMessageReceiver.PUSH_ACTION).putExtra("body", body("A", "http://m.storyhub.example/a")));
		// This broadcast is not JSON and must post nothing, leaving two notifications.
		app.sendBroadcast(new Intent(PushMessageReceiver.PUSH_ACTION).putExtra("body", "not json"));
		app.sendBroadcast(new Intent(PushMessageReceiver.PUSH_ACTION).putExtra("body", body("B", "http://m.storyhub.example/b")));
		shadowOf(Looper.getMainLooper()).idle();

		Map<String, String> opened = new HashMap<>();
		for (Notification notification : notifications()) {
			assertEquals("D", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			// Each notification's content intent must open Storyengine with its own url extra, so
			// A and B map to different URLs.
			Intent open = shadowOf(notification.contentIntent).getSavedIntent();
			assertEquals(Storyengine.class.getName(), open.getComponent().getClassName());
			opened.put(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString(), open.getStringExtra("url"));
		}
		assertEquals(Map.of("A", "http://m.storyhub.example/a", "B", "http://m.storyhub.example/b"), opened);
	}

	@Test
	public void alarmAndBootStartPushService() {
		ShadowApplication shadowApp = shadowOf(app);
		shadowApp.clearStartedServices();
		// The alarm action and BOOT_COMPLETED must each start PushMessageService once, and nothing
		// else may be started.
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
