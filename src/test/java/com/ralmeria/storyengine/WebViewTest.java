/*
 * Tests the WebViewClient, WebChromeClient and key handling that Storyengine installs on
 * ActorWebView's WebView. launch() starts the activity before each test. The tests then call the
 * client callbacks directly and check started intents, dialogs, toasts, loaded URLs, the saved
 * user id, API registrations and whether the activity is finishing.
 */
package com.ralmeria.storyengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ralmeria.common.ActorWebView;
import com.ralmeria.common.Configs;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StoryServers;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
	/**
	 * The page loaded at launch, also used as the cookie URL.
	 */
	private static final String HOME = "http://m.storyhub.example?from=android&version=1.0";
	private Storyengine activity;
	private WebView webView;
	private WebViewClient client;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(Storyengine.class).setup().get();
		webView = ((ActorWebView) ActorWebView.mInst).getWebView();
		client = shadowOf(webView).getWebViewClient();
	}

	@Test
	public void linksDialOrLoadWithReferer() {
		// A tel: link must start an ACTION_DIAL intent carrying the same URI instead of loading
		// it.
		client.shouldOverrideUrlLoading(webView, "tel:10086");
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:10086", dial.getDataString());

		client.shouldOverrideUrlLoading(webView, "http://m.storyhub.example/a");
		// The second link must load with the first as its Referer header, so the client tracks the
		// last URL it loaded.
		client.shouldOverrideUrlLoading(webView, "http://m.storyhub.example/b");
		assertEquals("http://m.storyhub.example/b", shadowOf(webView).getLastLoadedUrl());
		assertEquals("http://m.storyhub.example/a", shadowOf(webView).getLastAdditionalHttpHeaders().get("Referer"));
	}

	@Test
	public void loadingShowsUntilFinishAndErrorToasts() {
		client.onPageStarted(webView, HOME, null);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		ViewGroup content = loading.findViewById(android.R.id.content);
		// The loading dialog's content must hold a ProgressBar as its first child.
		assertTrue(content.getChildAt(0) instanceof ProgressBar);
		client.onPageFinished(webView, HOME);
		assertFalse(loading.isShowing());

		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", HOME);
		assertEquals("哦，出错了，请稍后重试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void userIdCookieIsSavedAndRegistered() throws Exception {
		StoryServers servers = new StoryServers();
		try {
			shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("dev-2");
			// Each page finish with an id cookie must save that id and send one more registration
			// with member_id, including the change back to 77.
			String[] ids = { "77", "78", "77" };
			for (int i = 0; i < ids.length; i++) {
				CookieManager.getInstance().setCookie(HOME, "c_userid=" + ids[i]);
				client.onPageFinished(webView, HOME);
				assertEquals(Integer.parseInt(ids[i]), Configs.getInstance().getUserId());
				int sent = i + 1;
				Await.until(() -> servers.registrations.stream().filter(r -> r.containsKey("member_id")).count() == sent);
				Thread.sleep(300); // its answer is kept before the next page finishes
				shadowOf(Looper.getMainLooper()).idle();
			}

			// an empty id, or another cookie whose name holds the id's name, is no user id
			CookieManager.getInstance().setCookie(HOME, "c_userid_sig=ab");
			client.onPageFinished(webView, HOME);
			CookieManager.getInstance().setCookie(HOME, "c_userid=");
			client.onPageFinished(webView, HOME);
			// Neither cookie changes the saved id, so the last id from the loop is still in place.
			assertEquals(77, Configs.getInstance().getUserId());
		} finally {
			servers.stop();
		}
	}

	@Test
	public void fileChooserFormsHandPickOrCancelToPage() throws Exception {
		WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
		List<Uri> received = new ArrayList<>();
		ValueCallback<Uri> page = received::add;
		Uri picked = Uri.parse("content://media/1");
		// One-, two- and three-argument openFileChooser forms. The two-argument form is cancelled
		// and the others pick, so the page must receive picked, null, picked.
		Object[][] forms = { { page }, { page, "*/*" }, { page, "image/*", "camera" } };
		for (Object[] args : forms) {
			// Builds each overload's parameter types for reflection: ValueCallback first, then
			// String for the rest.
			Class<?>[] types = new Class<?>[args.length];
			Arrays.fill(types, String.class);
			types[0] = ValueCallback.class;
			Method open = chrome.getClass().getMethod("openFileChooser", types);
			open.setAccessible(true);
			open.invoke(chrome, args);
			IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
			// Each chooser must be started for a result with FILECHOOSER_RESULTCODE, and
			// receiveResult routes that result back to the activity.
			assertEquals(Configs.FILECHOOSER_RESULTCODE, chooser.requestCode);
			assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
			boolean pick = args.length != 2;
			shadowOf(activity).receiveResult(chooser.intent, pick ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
					pick ? new Intent().setData(picked) : null);
		}
		assertEquals(Arrays.asList(picked, null, picked), received);
	}

	private void press(int keyCode) {
		// Idling after the key press lets posted work and dialogs run before the asserts.
		activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void backGoesBackThenAsksThenExits() {
		shadowOf(webView).pushEntryToHistory(HOME);
		shadowOf(webView).pushEntryToHistory("http://m.storyhub.example/a");
		// With two history entries, the first back press must go back and show no dialog.
		press(KeyEvent.KEYCODE_BACK);
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The next back press asks with a dialog, and a further back while the dialog shows
		// finishes the activity.
		press(KeyEvent.KEYCODE_BACK);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(activity.isFinishing());
		press(KeyEvent.KEYCODE_BACK);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuAsksAndConfirmExits() {
		press(KeyEvent.KEYCODE_MENU);
		// The menu key shows the same kind of dialog, and its positive button confirms the exit.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
