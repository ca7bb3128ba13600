package com.ralmeria.storyengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.ralmeria.common.ActorWebView;
import com.ralmeria.service.PushMessageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoryengineLaunchTest {
	private String loadedUrl() {
		WebView webView = ((ActorWebView) ActorWebView.mInst).getWebView();
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void launchStartsPushAndLoadsHome() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof StoryengineApplication);
		assertEquals(PushMessageService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		Robolectric.buildActivity(Storyengine.class).setup();
		assertEquals("http://m.storyhub.example?from=android&version=1.0", loadedUrl());
	}

	@Test
	public void launchWithUrlExtraLoadsIt() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Storyengine.class);
		intent.putExtra("url", "http://m.storyhub.example/story/7");
		Robolectric.buildActivity(Storyengine.class, intent).setup();
		assertEquals("http://m.storyhub.example/story/7", loadedUrl());
	}
}
