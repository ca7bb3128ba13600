/*
 * Keeps one push connection alive in a background service and rebroadcasts each message received
 * as a JSON object under the caller's broadcast action. Callers start it with server, mid,
 * password and action through tryStart, and stop it with close. A PushHandler first posts the mid
 * to the server's /nonce URL over HTTP, then opens a websocket whose key is the MD5 hex of
 * password, nonce and mid. A repeating RTC_WAKEUP alarm drives onTimer, which times out stuck
 * connects, pings live sockets and retries closed ones. A connectivity receiver stops the handler
 * when the network drops and starts it when it returns.
 */
package cn.bridaren.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import cn.htjyb.netlib.HttpEngine;
import cn.htjyb.netlib.HttpTask;
import cn.htjyb.netlib.PostTask;
import cn.htjyb.netlib.Util;
import cn.htjyb.util.LogEx;
import cn.htjyb.util.StrUtil;

import java.net.Socket;
import java.net.URI;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.FramedataImpl1;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service {
	private static final String kPushServer = "server";
	/**
	 * Used both as the Intent extra key and as the JSON field sent in the nonce request.
	 */
	private static final String kMid = "mid";
	private static final String kPassword = "pwd";
	private static final String kBroadcastIntent = "bci";
	/**
	 * Public so that receivers of the caller's broadcast action can read the message text.
	 */
	public static final String kPushMsg = "msg";
	private static final String kTimerAlarmIntent = "cn.bridaren.push.timer";
	
	/**
	 * Limit for a connect attempt and for an unanswered ping, and the lower bound for
	 * keepAliveTime.
	 */
	private static int kTimeoutMillis = 60000;
	private static int kMaxConnectTimes = 3;
	private static int kMaxConnectIntervalMillis = 3600000;
	private static int kKeepAliveTime = 60000;
	/**
	 * Static, so a keepalive agreed by one handshake still sets the alarm period for later
	 * handlers.
	 */
	private static int keepAliveTime = kKeepAliveTime;
	
	private static int kMsgRecvData = 1;
	private static int kMsgSocketClosed = 2;
	
	public static void tryStart(Context context, String pushServer, long mid,
			String password, String broadcastIntent) {
		Intent intent = new Intent(context, PushService.class);
		intent.putExtra(kPushServer, pushServer);
		intent.putExtra(kMid, mid);
		intent.putExtra(kPassword, password);
		intent.putExtra(kBroadcastIntent, broadcastIntent);
		context.startService(intent);
	}
	
	public static void close(Context context) {
		Intent intent = new Intent(context, PushService.class);
		context.stopService(intent);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_REDELIVER_INTENT the system restarts a killed service with the last intent; a
		// null intent stops the service and asks not to be restarted.
		int ret = START_REDELIVER_INTENT;
		if (null == intent) {
			Toast.makeText(this, "null intent", Toast.LENGTH_SHORT).show();
			stopSelf();
			ret = START_NOT_STICKY;
		} else {
			String server = intent.getStringExtra(kPushServer);
			password = intent.getStringExtra(kPassword);
			broadcastIntent = intent.getStringExtra(kBroadcastIntent);
			mid = intent.getLongExtra(kMid, 0);
			
		    if (sPushHandler != null) {
		    	// Same server: the existing handler stays, with its old mid and password, and its
		    	// retry counters are cleared so the next onTimer may reconnect at once.
		    	if (pushServer.equals(server)) {
		    		sPushHandler._connectStartTime = 0;
		    		sPushHandler._connectTimes = 0;
		    	} else {
		    		// Another server: the old handler is closed and dropped, so startPush below
		    		// builds one for the new server.
		    		stopPush();
		    	}
		    }
			
			pushServer = server;
			
			// The receivers are registered only once per service instance; later calls only reuse
			// them.
			setReceiver();
			if (!Util.isNetWorkConnected(this)) {
				LogEx.i("net work disconnected");
			} else {
		    	startPush();
			}
		}
		
		return ret;
	}
	
	private long mid;
	private String password;
	private String pushServer;
	private String broadcastIntent;
	
	private void setReceiver() {
		if (receiver == null) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					boolean connected = Util.isNetWorkConnected(context);
					LogEx.i("connected: " + connected);
					if (connected) {
						// startPush does nothing while a handler exists, so repeated connectivity
						// broadcasts create no second connection.
						startPush();
					} else {
						stopPush();
					}
				}
			};
			IntentFilter filter = new IntentFilter(
					"android.net.conn.CONNECTIVITY_CHANGE");
			registerReceiver(receiver, filter);
		}
		
		if (timeReceiver == null) {
			timeReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (sPushHandler == null) {
						return;
					}
					// Each firing runs one check and then arms the next alarm keepAliveTime ahead,
					// which keeps the timer chain going until stopPush cancels it.
					sPushHandler.onTimer();
					Intent i = new Intent(kTimerAlarmIntent);
					// Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent, so
					// set replaces any pending alarm instead of adding one.
					PendingIntent pi = PendingIntent.getBroadcast(context, 0,
							i, PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager alarm_mgr = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
					alarm_mgr.set(AlarmManager.RTC_WAKEUP, System
							.currentTimeMillis()
							+ keepAliveTime, pi);
				}
			};
			IntentFilter filter = new IntentFilter(kTimerAlarmIntent);
			registerReceiver(timeReceiver, filter);
		}
	}
    
    private BroadcastReceiver receiver;
    private BroadcastReceiver timeReceiver;
    
    private void startPush() {
		if (null == sPushHandler) {
			sPushHandler = new PushHandler(pushServer, new HttpEngine(), mid,
					password, broadcastIntent);
			sPushHandler.connect();
			
			Intent i = new Intent(kTimerAlarmIntent);
			PendingIntent pi = PendingIntent.getBroadcast(this, 0, i,
					PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarm_mgr = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
			alarm_mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
					+ keepAliveTime, pi);
			// onTimer here sees CONNECTING and does nothing unless a timeout is somehow reached;
			// sendBroadcast then fires timeReceiver straight away, which checks again and re-arms
			// the alarm.
			sPushHandler.onTimer();
			sendBroadcast(i);
		}
    }
    
    private void stopPush() {
		if (sPushHandler != null) {
			sPushHandler.close();
			sPushHandler = null;
			Intent i = new Intent(kTimerAlarmIntent);
			// PendingIntent matching ignores flags, so this finds the same PendingIntent the alarm
			// was set with, and cancel removes it.
			PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, 0);
			AlarmManager alarm_mgr = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
			alarm_mgr.cancel(pi);
		}
    }
    
    @Override
	public void onDestroy() {
		LogEx.i("close sPushHandler: " + sPushHandler);
		
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		
		if (timeReceiver != null) {
			unregisterReceiver(timeReceiver);
			timeReceiver = null;
		}
    	stopPush();
    	super.onDestroy();
    }
    
    /**
     * CLOSED covers both never connected and torn down; CONNECTING lasts from the nonce request
     * until the server's first websocket reply reports sd_error 0.
     */
    enum State {
		CLOSED,
		CONNECTING,
		CONNECTED
    };
    
	private PushHandler sPushHandler;
	private class PushHandler implements HttpTask.Listener {
	    private static final int kVersion = 1;
	    
	    private State _state = State.CLOSED;
	    
	    public final String _pushServer;
	    private final String _nonceUrl;
	    private final HttpEngine _engine;
	    private boolean _useSSL;
	    private final long _mid;
	    private final String _password;
	    private String _broadcastIntent;
	    
	    private int _connectTimes;
	    private long _connectStartTime;
	    /**
	     * Time the last ping was sent, or 0 when no reply is outstanding; any pong or valid JSON
	     * message resets it.
	     */
	    private long _waitPongTime;
	    
	    private final MsgHandler _msgHandler = new MsgHandler();
	    
	    public PushHandler(String pushServer, HttpEngine engine, long mid, String password, String broadcastIntent) {
	        _pushServer = pushServer;
	        _nonceUrl = "http://" + pushServer + "/nonce";
	        _engine = engine;
	        _mid = mid;
	        _password = password;
	        _broadcastIntent = broadcastIntent;
	    }
	    
	    public void connect() {
	    	LogEx.i("enter");
	    	_state = State.CONNECTING;
	    	// Counts attempts since the last successful handshake; onTimer stops retrying after
	    	// three until an hour has passed.
	    	++_connectTimes;
	    	_connectStartTime = System.currentTimeMillis();
	        JSONObject args = new JSONObject();
	        try {
				args.put(kMid, _mid);
			} catch (JSONException e) {
			}
	        LogEx.i("_nonceUrl: " + _nonceUrl);
	        _nonceTask = new PostTask(_nonceUrl, _engine, true, args, this);
	        _nonceTask.execute();
	    }
	    
	    /**
	     * Setting _webSocket to null makes the onClose that closing the socket triggers fail the
	     * identity check in MsgHandler, so it causes no reconnect.
	     */
	    public void close() {
	    	LogEx.i("enter");
	    	_state = State.CLOSED;
	    	if (_nonceTask != null) {
		    	_nonceTask.cancel();
		    	_nonceTask = null;
	    	}
	    	
	    	if (_webSocket != null) {
	    		_webSocket.close();
	    		_webSocket = null;
	    	}
	    }
	    
	    private void onTimer() {
	    	LogEx.i("_state: " + _state);
	    	if (State.CONNECTING == _state) {
	    		// Example: a connect started at t fails the check at t+60001 ms, is closed here,
	    		// and the CLOSED branch below may retry in the same call.
	    		if (_connectStartTime + kTimeoutMillis < System.currentTimeMillis()) {
	    			LogEx.i("connect timeout, close it");
	    			close();
	    		}
	    	} else if (State.CONNECTED == _state) {
	    		if (0 != _waitPongTime && _waitPongTime + kTimeoutMillis < System.currentTimeMillis()) {
	    			LogEx.i("web socket timeout, close it");
	    			close();
	    		} else {
	    			_waitPongTime = System.currentTimeMillis();
	    			_webSocket.sendPing();
	    		}
	    	}
	    	
	    	if (State.CLOSED == _state) {
	    		// Example: after three failed attempts _connectTimes is 3, so the next retry waits
	    		// until _connectStartTime + 3600000 ms has passed.
	    		if (_connectTimes < kMaxConnectTimes || _connectStartTime + kMaxConnectIntervalMillis < System.currentTimeMillis()) {
	    			LogEx.i("retry connect");
	    			connect();
	    		}
	    	}
	    }
	    
	    private HttpTask _nonceTask;
	    private WebSocket _webSocket;
	    
		public void onTaskFinish(HttpTask task) {
	        _nonceTask = null;
	        
	        // On failure the state becomes CLOSED and the next onTimer decides whether to retry.
	        if (!task.m_result._succ) {
	            LogEx.w("get nonce failed, errmsg: " + task.m_result.errMsg());
	            close();
	        } else {
	            final String nonce = task.m_result._obj.optString("nonce");
	            String key = StrUtil.toMD5Hex(_password + nonce + _mid);
	            // _useSSL is set only by MsgHandler, after a plain connect closes during the
	            // handshake.
	            String url = (_useSSL ? "wss://" : "ws://") + _pushServer + "?key=" + key + "&nonce="
	                    + nonce + "&ver=" + kVersion;
	            LogEx.i("url: " + url);
	            try {
	                _webSocket = new WebSocket(new URI(url));
	                if (_useSSL) {
						_webSocket.setSocket(createSSLSocket());
					}
	                _webSocket.connect();
	            } catch (Exception e) {
	            	close();
	                LogEx.e(e.toString());
	            }
	        }
		}

	    private class WebSocket extends WebSocketClient {
		    public WebSocket(URI serverURI) {
		        super(serverURI, new Draft_17());
		    }
		
	        @Override
	        public void onOpen(ServerHandshake handshakedata) {
	        	LogEx.i("enter");
	        }
	
	        @Override
	        public void onMessage(String message) {
	            LogEx.i("message: " + message);
	            
	            JSONObject msg;
	            try {
	                msg = new JSONObject(message);
	            } catch (JSONException e) {
	            	LogEx.e(e.toString());
	                return;
	            }
	            
	            // Any valid JSON from the server counts as proof of life, like a pong.
	            _waitPongTime = 0;
	            
	            if (State.CONNECTED == _state) {
	                _msgHandler.obtainMessage(kMsgRecvData, msg)
	                        .sendToTarget();
	            } else if (_webSocket == this) {
	                int errorCode = msg.optInt("sd_error");
	                LogEx.i("errorCode: " + errorCode);
	                if (errorCode == 0) {
	                	// Keepalive is given in seconds and defaults to 60; e.g. 30 gives 30000 ms
	                	// and is raised to 60000, while 120 gives 120000 ms.
	                	keepAliveTime = msg.optInt("keepalive", kTimeoutMillis / 1000) * 1000;
	                	if (keepAliveTime < kTimeoutMillis) {
	                		keepAliveTime = kTimeoutMillis;
	                	}
	                    _connectTimes = 0;
	                    _state = State.CONNECTED;
	                } else {
	                    LogEx.e("errorCode: " + errorCode);
	                    // A rejected handshake goes through the same close path as a dropped
	                    // socket, while the state is still CONNECTING.
	                    notifySocketClosed();
	                }
	            }
	        }
	
	        @Override
	        public void onClose(int code, String reason, boolean remote) {
	            LogEx.i("code: " + code + ", reason: " + reason + ", remote: " + remote);
	            notifySocketClosed();
	        }
	
	        @Override
	        public void onError(Exception ex) {
	            LogEx.e(ex.toString());
	        }
	        
	        @Override
	        public void onWebsocketPong(org.java_websocket.WebSocket conn, Framedata f) {
        		LogEx.i("enter");
	        	_waitPongTime = 0;
	        }
	        
	        public void sendPing() {
	        	LogEx.i("enter");
        		// A single final PING frame; the reply arrives in onWebsocketPong.
        		FramedataImpl1 resp = FramedataImpl1.get(Framedata.Opcode.PING);
        		resp.setFin(true);
        		sendFrame(resp);
	        }
	        
	        private void notifySocketClosed() {
	        	// Socket callbacks arrive on the websocket library's thread; posting to MsgHandler
	        	// moves close handling to the thread whose Looper the handler was created on.
	        	_msgHandler.obtainMessage(kMsgSocketClosed, this).sendToTarget();
	        }
	    }
	    
	    private class MsgHandler extends Handler {
	        @Override
	        public void handleMessage(Message msg) {
	        	// Acts on the service's current handler, which may be newer than the PushHandler
	        	// owning this MsgHandler.
	        	if (null == sPushHandler) {
	        		return;
	        	}
	        	
	            if (kMsgRecvData == msg.what) {
	                Intent intent = new Intent(_broadcastIntent);
	                intent.putExtra(kPushMsg, msg.obj.toString());
	                sendBroadcast(intent);
	            } else if (kMsgSocketClosed == msg.what) {
	                // Only the socket still held by the handler counts; sockets already replaced
	                // or closed by close() are ignored.
	                if (sPushHandler._webSocket == msg.obj) {
	                	State state = sPushHandler._state;
	                    sPushHandler.close();
	                    LogEx.i("state: " + state);
	                    // A plain socket that closes before the handshake completes gets one
	                    // immediate retry over wss; any other close clears the flag, so the next
	                    // connect goes back to ws.
	                    if (State.CONNECTING == state && !sPushHandler._useSSL) {
	                        sPushHandler._useSSL = true;
	                        sPushHandler.connect();
	                    } else {
	                        sPushHandler._useSSL = false;
	                    }
	                }
	            } else {
	                LogEx.e("unhandle msg: " + msg.what);
	            }
	        }
	    }
		
		private Socket createSSLSocket() throws Exception {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null arguments make the TLS context use the platform's default key managers, trust
			// managers and random source.
			sslContext.init(null, null, null);
			SSLSocketFactory factory = sslContext.getSocketFactory();
			// Returns an unconnected socket, which the websocket client connects itself when
			// connect runs.
			return factory.createSocket();
		}
	}
}
