/*
 * Keeps one process-wide WebSocket client to the push server, rebuilt by newInstance with a URL
 * that carries the user id, device id and version. A "login" message with sd_error 0 starts a
 * HeartBeat, whose thread runs onHeartBeat. That loop pings while the socket is open and, when it
 * is closed, swaps in a new instance and connects it blocking. "notify" bodies not among the last
 * ten seen are broadcast to PushMessageReceiver through the context, so setContext must be called
 * before messages arrive.
 */
package com.ralmeria.push;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralmeria.broadcast.PushMessageReceiver;
import com.ralmeria.common.Configs;
import com.ralmeria.common.Tools;
import com.ralmeria.common.YDLog;
import com.ralmeria.service.PushMessageService;
import com.google.gson.Gson;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.FramedataImpl1;
import org.java_websocket.handshake.ServerHandshake;

public class IMClient extends WebSocketClient implements HeartBeatObserver {
	public final static String TAG = "IMClient";
	private Context context;
	protected HeartBeat heatBeat;
	private static final String host = "api.storyhub.example";
	private static final String protocol ="ws";
	private static final int port = 8282;
	/**
	 * Static, so every caller and every reconnect shares whichever instance newInstance stored
	 * last.
	 */
	private static IMClient instance = null;
	private static Object lock = new Object();
	/**
	 * Static, so the last ten notify bodies are kept across reconnects and a repeated body is not
	 * broadcast again.
	 */
	private static Queue<String> queue = new LinkedList<String>();
	/**
	 * One ping frame is reused for every heartbeat; the constructor sets FIN so each send is a
	 * complete single frame.
	 */
	private FramedataImpl1 ping = FramedataImpl1.get(Framedata.Opcode.PING);

	private IMClient(Draft d, URI uri) {
		super(uri, d);
		this.uri = uri;
		ping.setFin(true);
	}

	/**
	 * Creates the client on first use only; later calls return the current instance, open or not.
	 */
	public static IMClient getInstance() {
		if (instance == null)
			synchronized (lock) {
				if (instance == null) {
					newInstance();
				}
			}
		return instance;
	}

	/**
	 * Closes any previous instance, logging and ignoring its errors. The new one is not connected
	 * and has no context, so the caller must call setContext and connect.
	 */
	public static IMClient newInstance() {
		if (instance != null) {
			try {
				instance.close();
				YDLog.i(TAG, "close IMClient connect");
			} catch (Exception e) {
				YDLog.i(TAG, "close IMClient connect exception");
				e.printStackTrace();
			}
		}
		String serverlocation = protocol + "://" + host + ":" + port;
		String uid = "" + Configs.getInstance().getUserId();

		String connectHost=serverlocation + "/ws?uid=" + uid + "&device_id="
				+ Tools.getInstance().getDeviceId()+"&ver="+Configs.getInstance().getVersion()+"&av="+"3.3.4";
		YDLog.i(TAG, "push service connect host:" + connectHost);
		URI uriRoot = URI.create(connectHost);
		Draft d = new Draft_17();
		instance = new IMClient(d, uriRoot);
		WebSocketImpl.DEBUG = true;
		return instance;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void onMessage(String message) {
		Log.i(TAG, "recv a msg: " + message);
		try {
			Gson objectMapper = new Gson();
			Map<String, Map<String, Object>> maps = objectMapper.fromJson(
					message, Map.class);
			String sType = String.valueOf(maps.get("type"));
			if (sType.equalsIgnoreCase("login")) {
				// Gson reads JSON numbers into a raw Map as Double, so the value prints as "0.0";
				// parsing as float and casting turns that into 0.
				int err = (int)Float.parseFloat(String.valueOf(maps.get("sd_error")));
				if (err == 0) {
					// login succeed
					int keeplive = (int)Float.parseFloat(String.valueOf(maps.get("keepalive")));
					// keepalive is in seconds; onHeartBeat sleeps period * 1000 ms between pings.
					heatBeat = new HeartBeat(this, keeplive);
					heatBeat.start();
				} else {
					close();
				}

			} else if (sType.equalsIgnoreCase("notify")) {
				// handle notify message(msg)
				String body = String.valueOf(maps.get("body"));
				Log.i(TAG, body);
				if (!queue.contains(body)) {
					queue.offer(body);

					// Max remains 10
					if (queue.size() > 10) {
						queue.poll();
					}
					/* start send msg broadcast */
					YDLog.i(TAG, "start send msg broadcast");
					final Intent _Intent = new Intent(
							PushMessageReceiver.PUSH_ACTION);
					_Intent.putExtra(PushMessageReceiver.DATA, body);
					this.context.sendBroadcast(_Intent);
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			YDLog.i(TAG, "Missing server uri");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			YDLog.i(TAG,
					"URI should look like ws://localhost:8887 or wss://echo.websocket.org");
		}

	}

	@Override
	public void onMessage(ByteBuffer blob) {
		getConnection().send(blob);
	}

	@Override
	public void onError(Exception ex) {

		YDLog.e(TAG, "Error: ");
		ex.printStackTrace();

	}

	@Override
	public void onOpen(ServerHandshake handshake) {

		YDLog.i(TAG, "Opend ");

	}

	@Override
	public void onClose(int code, String reason, boolean remote) {

		YDLog.e(TAG, "Closed: " + code + " " + reason);

	}

	public void shutDown() {
		this.close();
	}

	@Override
	public void onHeartBeat() {

		// counts failed reconnect attempts; gives up after 100
		int Cnt = 0;

		// Runs while the service flag is set and either this object is still the current instance,
		// or a reconnect is pending (Cnt above zero) and the current instance is not open.
		while (Configs.isServicingRunning.get() && (instance == this || (Cnt > 0 && !instance.isOpen()))) {
			try {

				// isOpen and sendFrame here refer to this object, while the reconnect replaces the
				// static instance. A failed blocking connect throws into the catch path below.
				if (!isOpen()) {
					Cnt++;
					newInstance().setContext(context);
					if (!getInstance().connectBlocking()) {
						throw new Exception("reconnect failed");
					}
					Cnt = 0;
				}

				while (isOpen()) {
					YDLog.i(TAG, "onHeartBeat: ");
					sendFrame(ping);

					try {
						// For example, a keepalive of 30 gives 30000 ms between pings.
						Thread.sleep(heatBeat.period * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			} catch (Exception e) {
				if (Cnt >= 100) {
					break;
				}
				// Waits 36000 ms, that is 36 seconds, before the next reconnect attempt.
				try {
					Thread.sleep(36000L);
				} catch (InterruptedException e1) {
				}
				YDLog.e(TAG, e.getMessage());
			}

		}

	}

	/**
	 * Checks up to 30 running services for one whose class name matches PushMessageService.
	 */
	private boolean isServiceRun(Context context) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> list = manager
				.getRunningServices(30);
		for (ActivityManager.RunningServiceInfo info : list) {
			if (info.service.getClassName().equals(
					PushMessageService.class.getName())) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Marks each incoming fragment as masked and sends it back on the same connection, just as
	 * binary messages are echoed.
	 */
	@Override
	public void onWebsocketMessageFragment(WebSocket conn, Framedata frame) {
		((FramedataImpl1) frame).setTransferemasked(true);
		getConnection().sendFrame(frame);
	}
}
