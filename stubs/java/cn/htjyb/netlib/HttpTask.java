// Replacement for the outside net library's task, which can't be had here: it
// runs the request on the engine's threads and reports the parsed JSON answer
// to its listener on the main thread, unless it was cancelled first.
package cn.htjyb.netlib;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public abstract class HttpTask {
	public interface Listener {
		void onTaskFinish(HttpTask task);
	}

	public static class Result {
		public boolean _succ;
		public JSONObject _obj;
		private String _errMsg;

		public String errMsg() {
			return _errMsg;
		}
	}

	public final Result m_result = new Result();
	private final HttpEngine m_engine;
	private Listener m_listener;

	protected HttpTask(HttpEngine engine, Listener listener) {
		m_engine = engine;
		m_listener = listener;
	}

	/** Does the request and returns the body of the answer. */
	protected abstract String request() throws Exception;

	public void execute() {
		final Handler main = new Handler(Looper.getMainLooper());
		m_engine.m_executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					m_result._obj = new JSONObject(request());
					m_result._succ = true;
				} catch (Exception e) {
					m_result._errMsg = e.toString();
				}
				main.post(new Runnable() {
					@Override
					public void run() {
						if (m_listener != null) {
							m_listener.onTaskFinish(HttpTask.this);
						}
					}
				});
			}
		});
	}

	public void cancel() {
		m_listener = null;
	}
}
