/*
 * Receives push messages from Google Cloud Messaging and shows each one as a system notification
 * that opens the splash screen. onMessageReceived reads the msg value from the incoming bundle,
 * logs it and hands it to sendNotification. That method fills a custom layout with the app name,
 * the message text and the current local time. Every notification is posted under the same fixed
 * id, so a new message replaces the one still showing rather than stacking.
 */
package com.velvalia.app02shc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gms.gcm.GcmListenerService;
import com.fenbevel.ceres.whs.ActivitySplash;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";
    /**
     * Replaced by a new builder on every sendNotification call; nothing in this class reads it
     * between calls.
     */
    static NotificationCompat.Builder mBuilder;
    static int notifyId = 101;
	
    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Only the msg key is shown; if the bundle lacks it, message is null and is still passed
        // on to the notification.
        String message = data.getString("msg");
        Log.d("MyGcmListenerService", "From: " + from);
        Log.d("MyGcmListenerService", "Message: " + message);

        Log.d("MyGcmListenerService", "data: " + data.toString());

        if (from.startsWith("/topics/")) {

        }
        
	    sendNotification(message);
    }

    /**
     *
     * @param message GCM message received.
     */
    private void sendNotification(String message) {
    	try{
    		NotificationManager notificationManager = (NotificationManager) getSystemService(
    				Context.NOTIFICATION_SERVICE);
    		
			RemoteViews view_custom = new RemoteViews(getPackageName(),
					R.layout.view_custom);

			view_custom.setImageViewResource(R.id.custom_icon, R.drawable.icon);
			String title = getString(R.string.app_name);
			view_custom.setTextViewText(R.id.tv_custom_title, title);
			view_custom.setTextViewText(R.id.tv_custom_content, message);
			
			// Uses the device's current timezone; the format gives year/month/day, three spaces,
			// then 24-hour hour:minute.
			Time today = new Time(Time.getCurrentTimezone());
			today.setToNow();
			String strTime = today.format("%Y/%m/%d   %H:%M");
			view_custom.setTextViewText(R.id.tv_custom_time, strTime);
			
            Intent myIntent = new Intent(this, ActivitySplash.class);
			
            // CLEAR_TOP with SINGLE_TOP brings an already running ActivitySplash to the front and
            // delivers the intent to it instead of stacking a new copy.
            myIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP
            		| Intent.FLAG_ACTIVITY_SINGLE_TOP
                    );
			// Request code 0 and flags 0 mean repeated calls match and reuse the same
			// PendingIntent for this intent.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,myIntent, 0);
			

    	    mBuilder =  new NotificationCompat.Builder(this);
    	    mBuilder.setContent(view_custom); 
    	    mBuilder.setContentIntent(pendingIntent);
    	    mBuilder.setWhen(System.currentTimeMillis());
    	    mBuilder.setTicker(title);
    	    mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
    	    mBuilder.setOngoing(false);       
    	    mBuilder.setSmallIcon(R.drawable.icon_push);
    	    Notification notify = mBuilder.build();
    	    // The custom layout is set again on the built Notification so it is used as the
    	    // collapsed view.
    	    notify.contentView = view_custom;
    	    // AUTO_CANCEL removes the notification when tapped; DEFAULT_ALL turns on the default
    	    // sound, vibration and lights.
    	    notify.flags |= Notification.FLAG_AUTO_CANCEL;
    	    notify.flags |= Notification.FLAG_SHOW_LIGHTS;
    	    notify.defaults = Notification.DEFAULT_ALL;
    	    notificationManager.notify(notifyId, notify);
		} catch (Exception e) {
			// Any exception while building or posting is printed and swallowed, so it never
			// reaches onMessageReceived.
			e.printStackTrace();
		}    	
    }
}
