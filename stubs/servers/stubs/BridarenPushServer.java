// Stand-in for the server of the second push client (cn.bridaren.push.PushService),
// which can't be had here. On one host:port it hands out a fresh nonce for each
// POST /nonce {"mid":..}, and takes the WebSocket whose key is the md5 hex of the
// password set for that mid + the nonce + the mid.
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoWSD;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class BridarenPushServer extends NanoWSD {
	/** The password of each mid that it accepts; the caller sets them. */
	public final Map<String, String> passwords = new ConcurrentHashMap<>();
	public volatile int keepalive = 60;
	public final AtomicInteger pings = new AtomicInteger();
	public final AtomicInteger refused = new AtomicInteger();
	public final AtomicInteger closed = new AtomicInteger();
	/** The accepted links still open. */
	public final List<WebSocket> links = new CopyOnWriteArrayList<>();
	/** The mid that each nonce was handed to. */
	private final Map<String, String> nonces = new ConcurrentHashMap<>();

	public BridarenPushServer() throws IOException {
		super("127.0.0.1", 0);
		start(0);
	}

	/** Its host:port, as the client takes it. */
	public String address() {
		return "127.0.0.1:" + getListeningPort();
	}

	/** Sends message to every accepted link. */
	public void send(String message) throws IOException {
		for (WebSocket link : links) {
			link.send(message);
		}
	}

	static String md5Hex(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, digest));
	}

	@Override
	protected Response serveHttp(IHTTPSession session) {
		if (session.getMethod() != Method.POST || !session.getUri().equals("/nonce")) {
			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
		}
		try {
			Map<String, String> body = new HashMap<>();
			session.parseBody(body);
			String mid = JsonParser.parseString(body.get("postData")).getAsJsonObject().get("mid").getAsString();
			String nonce = UUID.randomUUID().toString();
			nonces.put(nonce, mid);
			JsonObject answer = new JsonObject();
			answer.addProperty("nonce", nonce);
			return newFixedLengthResponse(Response.Status.OK, "application/json", answer.toString());
		} catch (Exception e) {
			return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.toString());
		}
	}

	@Override
	protected WebSocket openWebSocket(IHTTPSession handshake) {
		return new WebSocket(handshake) {
			@Override
			protected void onOpen() {
				Map<String, String> query = getHandshakeRequest().getParms();
				String nonce = query.get("nonce");
				String mid = nonce == null ? null : nonces.remove(nonce);
				String password = mid == null ? null : passwords.get(mid);
				JsonObject answer = new JsonObject();
				try {
					boolean accepted = password != null && md5Hex(password + nonce + mid).equals(query.get("key"));
					if (accepted) {
						answer.addProperty("sd_error", 0);
						answer.addProperty("keepalive", keepalive);
					} else {
						answer.addProperty("sd_error", 1);
						refused.incrementAndGet();
					}
					send(answer.toString());
					if (accepted) {
						// Only a link whose login answer has gone out takes messages.
						links.add(this);
					}
				} catch (Exception e) {
					onException(new IOException(e));
				}
			}

			@Override
			protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
				if (links.remove(this)) {
					closed.incrementAndGet();
				}
			}

			@Override
			protected void debugFrameReceived(WebSocketFrame frame) {
				if (frame.getOpCode() == WebSocketFrame.OpCode.Ping) {
					pings.incrementAndGet();
				}
			}

			@Override
			protected void onMessage(WebSocketFrame message) {
			}

			@Override
			protected void onPong(WebSocketFrame pong) {
			}

			@Override
			protected void onException(IOException exception) {
			}
		};
	}
}
