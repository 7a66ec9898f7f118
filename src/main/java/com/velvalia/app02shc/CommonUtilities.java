/*
 * Holds the push server address, sender id, log tag and broadcast action shared by the push
 * classes. It also turns a text message into a broadcast that any receiver registered for
 * DISPLAY_MESSAGE_ACTION can pick up, reading the text from the EXTRA_MESSAGE extra.
 */
package com.velvalia.app02shc;

import android.content.Context;
import android.content.Intent;

/**
 * Shared constants and broadcast helpers for push messaging.
 */
public final class CommonUtilities {

	// give your server registration url here
	public static final String SERVER_URL = System.getProperty("whs.push.url", "http://apns01.pushserver.example");

	// Google project id
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Tag used on log messages.
	 */
	public static final String TAG = "WHS-Ceres";

	/**
	 * Receivers must filter on this exact action string to get messages from both broadcast
	 * helpers below.
	 */
	public static final String DISPLAY_MESSAGE_ACTION = "com.nedis.smarthomesecurity.DISPLAY_MESSAGE";

	public static final String EXTRA_MESSAGE = "message";

	/**
	 * Notifies UI to display a message.
	 * 
	 * @param context
	 *            application's context.
	 * @param message
	 *            message to be displayed.
	 */
	public static void displayMessage(Context context, String message) {
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}
	
	public static void gcmStateMessage(Context context, String message) {
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		// Same broadcast as displayMessage, but the text gets a GCM: prefix, so a state of
		// registered arrives as GCM:registered.
		intent.putExtra(EXTRA_MESSAGE, "GCM:"+message);
		context.sendBroadcast(intent);
	}
}
