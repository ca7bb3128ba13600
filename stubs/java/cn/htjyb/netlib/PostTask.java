// Replacement for the outside net library's POST task, which can't be had
// here: it posts the JSON args to the url and reads the answer.
package cn.htjyb.netlib;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class PostTask extends HttpTask {
	private final String m_url;
	private final JSONObject m_args;

	/** The caller's boolean flag says nothing this replacement needs, and is not used. */
	public PostTask(String url, HttpEngine engine, boolean flag, JSONObject args, Listener listener) {
		super(engine, listener);
		m_url = url;
		m_args = args;
	}

	@Override
	protected String request() throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(m_url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(m_args.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("http status " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
