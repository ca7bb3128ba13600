package com.ralmeria.common;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.ralmeria.storyengine.Await;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpClientHelperTest {
	private final HttpClientHelper helper = HttpClientHelper.getInstance();
	/** "METHOD path body" of each request the API received. */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private HttpServer api;

	/** The API on its own host and port: "list" answers a list, "fail" an error code, others no JSON. */
	@Before
	public void startApi() throws Exception {
		// Binds a fixed address, so startApi fails when port 8080 is already taken.
		api = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		api.createContext("/service/", exchange -> {
			String path = exchange.getRequestURI().getPath().substring("/service/".length());
			if (!path.equals("pusher_index")) { // other tests' launches may still be retrying theirs
				requests.add(exchange.getRequestMethod() + " " + path + " "
						+ new String(exchange.getRequestBody().readAllBytes(), UTF_8));
			}
			// Every path gets status 200, so the failure cases differ only in their body: "fail"
			// returns code 7 with a message, and any path other than "list" or "fail" returns text
			// that is not JSON.
			String answer = path.equals("list") ? "{\"code\":0,\"items\":[{\"id\":\"1\"},{\"id\":\"2\"}]}"
					: path.equals("fail") ? "{\"code\":7,\"msg\":\"no such story\"}" : "not json";
			byte[] body = answer.getBytes(UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		api.start();
	}

	@After
	public void stopApi() {
		api.stop(0);
	}

	/**
	 * The fields are volatile so that values set by whichever thread runs the callback are seen by
	 * the test thread that polls them.
	 */
	static class Result implements HttpClientHelperListener {
		volatile String key;
		volatile Integer error;
		volatile String msg;

		@Override
		public void onRespDataSuccess(String strRespDataKey) {
			key = strRespDataKey;
		}

		@Override
		public void onRespDataFail(int nError, String strErr) {
			error = nError;
			msg = strErr;
		}
	}

	/**
	 * Posts story=9 to the path and returns once either callback has fired. With refresh false,
	 * the helper may answer from a kept response without sending a request.
	 */
	private Result post(String path, boolean refresh) throws InterruptedException {
		Result result = new Result();
		helper.initAsyncPostRespData(path, Collections.singletonMap("story", "9"), refresh, result);
		Await.until(() -> result.key != null || result.error != null);
		return result;
	}

	@Test
	public void answerIsKeptAndEachReaderTakesItOnce() throws Exception {
		String key = post("list", true).key;
		assertEquals(key, post("list", false).key);
		// Equal keys with only one logged request show that the call without refresh reused the
		// kept answer.
		assertEquals(1, requests.size());
		assertTrue(requests.get(0).startsWith("POST list story=9"));

		assertEquals("0", helper.getHttpRespDataEntry(key, "code"));
		// The first reader took the kept answer, so this read is null, and each later getter is
		// given a fresh post first.
		assertNull(helper.getHttpRespJsonData(key));
		post("list", true);
		Map<String, String> data = new HashMap<>();
		helper.getHttpRespData(key, data);
		assertEquals("0", data.get("code"));
		post("list", true);
		List<Map<String, String>> items = new ArrayList<>();
		helper.getHttRespData(key, items);
		assertEquals("2", items.get(1).get("id"));
		post("list", true);
		Map<?, ?> parsed = (Map<?, ?>) helper.getHttRespDataByKey(key, Map.class);
		assertEquals(2, ((List<?>) parsed.get("items")).size());
		assertNull(helper.getHttRespDataByKey(key, Map.class));
	}

	@Test
	public void errorCodeBadJsonAndNoNetworkAreReported() throws Exception {
		Result fail = post("fail", true);
		assertEquals(7, (int) fail.error);
		assertEquals("no such story", fail.msg);
		// The test expects -2002 for a body that is not JSON, since "text" gets "not json".
		assertEquals(-2002, (int) post("text", true).error);

		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Result offline = post("list", true);
		// Offline, the helper reports 2001 without sending anything, so the log still holds only
		// the two earlier requests.
		assertEquals(2001, (int) offline.error);
		assertEquals(2, requests.size());
	}

	@Test
	public void uploadPutsAnExistingFileAndGetIsSent() throws Exception {
		// A missing file makes the call return false at once, so no listener is needed here.
		assertFalse(helper.asynUploadFile("upload", "/no/such/photo.jpg", "photo", null));
		File photo = File.createTempFile("photo", ".jpg");
		Files.writeString(photo.toPath(), "photo bytes");
		Result uploaded = new Result();
		assertTrue(helper.asynUploadFile("upload", photo.getPath(), "photo", uploaded));
		Await.until(() -> uploaded.key != null);
		assertTrue(requests.get(0).startsWith("PUT upload"));
		assertTrue(requests.get(0).contains("photo bytes"));

		helper.initSyncGetRespData("ping");
		// A GET has no body, so its log line ends with a bare space.
		assertEquals("GET ping ", requests.get(1));
	}
}
