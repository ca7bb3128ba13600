/*
 * Turns a push broadcast into a status-bar notification. The intent's "body" extra holds a JSON
 * object whose title, description and url fields become the notification's ticker, text and tap
 * target. gotoActivity wraps the url in a one-shot PendingIntent that opens Storyengine. A
 * broadcast whose action differs from PUSH_ACTION is logged and otherwise ignored, and malformed
 * JSON is only printed.
 */
package com.ralmeria.broadcast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralmeria.common.YDLog;
import com.ralmeria.storyengine.R;
import com.ralmeria.storyengine.Storyengine;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageReceiver extends BroadcastReceiver {

	public final static String TAG = "WebMessageReceiver";
	public static final String PUSH_ACTION = "com.ralmeria.android.pushservice.action.message";
	public static final String DATA = "body";
    
    private NotificationManager notificationManager;
    
	@Override
	public void onReceive(Context context, Intent intent) {
		YDLog.i(TAG, "receive push message: " + intent.getStringExtra(DATA));
		
        String content = intent.getStringExtra(DATA);//消息内容为json字符串
        // The manager is fetched on every broadcast, before the action check, and is kept in a
        // field only for use within this call.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); 

        if(intent.getAction().equalsIgnoreCase(PUSH_ACTION)) {
        	try {  
        		// getString throws JSONException when any of the three keys is missing, so a
        		// message without a url posts no notification at all.
        		JSONObject jsonObject = new JSONObject(content);  
        		String title = jsonObject.getString("title");  
        		String description = jsonObject.getString("description");  
        		String url = jsonObject.getString("url");  
        		
        		// notify_type is fixed and is passed twice to gotoActivity, which uses neither
        		// argument.
        		String notify_type = "storyapp";  
        		YDLog.i(TAG,"title:" + title +" description:" + description + " notify_type:" + notify_type + " url:" + url);
        				
        		Notification notification = new Notification();  
        		notification.icon = R.drawable.icon;  
        		notification.tickerText = title;  
        		notification.defaults = Notification.DEFAULT_SOUND;// 设为默认的声音  
        		notification.defaults |= Notification.DEFAULT_VIBRATE;// 设为默认的震动  
        		notification.flags |= Notification.FLAG_AUTO_CANCEL;// 单击后,通知栏自动清除.  
        		PendingIntent pi = gotoActivity(context, intent, notify_type,notify_type,url);  
        		notification.setLatestEventInfo(context, title, description, pi);  
        		Random random = new Random();  
        		// A random id gives each push its own notification, so a later message does not
        		// replace an earlier one unless two random ids happen to match.
        		notificationManager.notify(random.nextInt(), notification);  
        	} catch (JSONException e) {  
        		e.printStackTrace();  
        	}  
        }
	}

	private PendingIntent gotoActivity(Context context, Intent intent,  
            String object, String notify_type, String url) throws JSONException {  
        Intent notifyIntent = new Intent();  

        notifyIntent.setClass(context, Storyengine.class);  
        notifyIntent.putExtra("url", url);  
        // The random request code keeps each PendingIntent distinct so that each one carries its
        // own url extra, because intents that differ only in extras would otherwise match.
        // FLAG_ONE_SHOT lets it fire once.
        return PendingIntent.getActivity(context, new Random().nextInt(), notifyIntent,  
                PendingIntent.FLAG_ONE_SHOT);  
	}
}
