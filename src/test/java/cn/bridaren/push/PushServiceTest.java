/*
 * Tests PushService against a local BridarenPushServer under Robolectric. Each test starts the
 * service through tryStart, drives it with broadcasts and waits on the server's link, ping, close
 * and refusal counters. The tests check that a pushed message is rebroadcast under ACTION with its
 * JSON in the kPushMsg extra, and that the timer broadcast pings. They also check that losing and
 * regaining the network closes and reopens the link, and that a wrong password leads to no link,
 * ping or message.
 */
package cn.bridaren.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ralmeria.storyengine.Await;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.BridarenPushServer;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
	private static final String ACTION = "test.push.msg";
	private final Application app = RuntimeEnvironment.getApplication();
	private BridarenPushServer server;

	@Before
	public void startServer() throws Exception {
		server = new BridarenPushServer();
		// User id 42 is the id that start() passes to tryStart, so only the password "secret" is
		// accepted.
		server.passwords.put("42", "secret");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private ServiceController<PushService> start(String password) {
		// tryStart only queues a service intent, so clearing earlier started services makes
		// getNextStartedService return the one just queued; the controller then creates it and
		// gives it one start command.
		shadowOf(app).clearStartedServices();
		PushService.tryStart(app, server.address(), 42, password, ACTION);
		return Robolectric.buildService(PushService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1);
	}

	/**
	 * Keeps only broadcasts carrying ACTION, which leaves out the timer and connectivity
	 * broadcasts that the tests send themselves.
	 */
	private List<Intent> messages() {
		return shadowOf(app).getBroadcastIntents().stream()
				.filter(intent -> ACTION.equals(intent.getAction())).toList();
	}

	@Test
	public void connectsBroadcastsPingsOnTimerAndCloses() throws Exception {
		ServiceController<PushService> service = start("secret");
		Await.until(() -> !server.links.isEmpty());
		server.send("{\"text\":\"hello\"}");
		Await.until(() -> !messages().isEmpty());
		assertEquals("hello", new org.json.JSONObject(messages().get(0).getStringExtra(PushService.kPushMsg))
				.getString("text"));

		app.sendBroadcast(new Intent("cn.bridaren.push.timer"));
		Await.until(() -> server.pings.get() > 0);

		PushService.close(app);
		assertEquals(PushService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		// The server's close count is awaited only after destroy has run the service's teardown.
		Await.until(() -> server.closed.get() == 1);
	}

	@Test
	public void networkLossStopsAndReturnStarts() throws Exception {
		start("secret");
		Await.until(() -> !server.links.isEmpty());
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// A null active network with CONNECTIVITY_ACTION simulates going offline, and the open
		// link must then close exactly once.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Await.until(() -> server.closed.get() == 1);
		app.sendBroadcast(new Intent("cn.bridaren.push.timer"));

		shadowOf(connectivity).setActiveNetworkInfo(network);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Await.until(() -> !server.links.isEmpty());
	}

	@Test
	public void wrongPasswordIsRefusedAndNeverConnects() throws Exception {
		start("wrong");
		Await.until(() -> server.refused.get() > 0);
		app.sendBroadcast(new Intent("cn.bridaren.push.timer"));
		// Idling the main looper lets the timer broadcast be handled before the test checks that
		// the refused login produced nothing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(server.links.isEmpty());
		assertEquals(0, server.pings.get());
		assertTrue(messages().isEmpty());
	}
}
