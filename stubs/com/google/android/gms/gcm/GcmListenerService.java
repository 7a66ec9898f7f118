/*
 * Stand-in for Google Play services' GcmListenerService (play-services-gcm is not served).
 * A push arrives as an intent with the action com.google.android.c2dm.intent.RECEIVE started at
 * the service; its extras are the message data, and "from" names the sender.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
			Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
			String from = data.getString("from", "");
			data.remove("from");
			// This stub calls it at once on the thread that started the service, where Play
			// services' GcmListenerService calls it on a background thread.
			onMessageReceived(from, data);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
