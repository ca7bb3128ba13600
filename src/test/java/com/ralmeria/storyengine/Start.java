/*
 * Runs the whole launch once and prints each step instead of asserting it. The Storyengine
 * activity loads its page and registers with the API. The push service that the application
 * started is then run by hand until the push server sees a ping. Finally, a notify built from the
 * title, description and url system properties must post a notification whose tap opens that url.
 */
package com.ralmeria.storyengine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.google.gson.JsonObject;
import com.ralmeria.service.PushMessageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StoryServers;

/**
 * The README's start: Robolectric starts the app from its manifest beside the
 * stand-ins of stubs/, and the push stand-in sends the notification given by
 * -Dtitle, -Ddescription and -Durl. Surefire runs it only when -Dtest names it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StoryServers servers = new StoryServers();
		try {
			// A device id is set before the activity starts, because registration sends device_id.
			shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("device-1");
			Robolectric.buildActivity(Storyengine.class).setup();
			System.out.println("screen loaded: " + StoryengineLaunchTest.loadedUrl());
			Await.until(() -> !servers.registrations.isEmpty());
			System.out.println("API received: pusher_index " + servers.registrations.get(0));

			// the host's part: run the push service that the application started
			Intent service = shadowOf(app).getNextStartedService();
			// The intent that the application queued at startup is used to build and start the
			// service.
			Robolectric.buildService(PushMessageService.class, service).create().startCommand(0, 1);
			Await.until(() -> servers.push.pings.get() > 0);
			System.out.println("push login: " + servers.push.clients.keySet() + " keepalive "
					+ servers.push.keepalive + "s, heartbeat pings " + servers.push.pings.get());

			JsonObject body = new JsonObject();
			// Each field falls back to its default when its -D property is not given.
			body.addProperty("title", System.getProperty("title", "A new chapter"));
			body.addProperty("description", System.getProperty("description", "Chapter 2 is out"));
			body.addProperty("url", System.getProperty("url", "http://m.storyhub.example/story/1"));
			servers.push.sendNotify(body.toString());
			NotificationManager manager = app.getSystemService(NotificationManager.class);
			// Waits for the first notification, then prints its title, its text and the url held
			// by its content intent.
			Await.until(() -> !shadowOf(manager).getAllNotifications().isEmpty());
			Notification notification = shadowOf(manager).getAllNotifications().get(0);
			System.out.println("notification: title \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ "\", text \"" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
					+ "\", tap opens " + shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("url"));
		} finally {
			servers.stop();
		}
	}
}
