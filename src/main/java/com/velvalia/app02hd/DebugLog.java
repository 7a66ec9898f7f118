/*
 * Logs through android.util.Log at debug, verbose, info and warning level, passing tag and message
 * unchanged.
 */
package com.velvalia.app02hd;

import android.util.Log;

/**
 * The app's log calls, passed on to android.util.Log.
 */
public class DebugLog
{
	public static void d(String tag, String msg) { Log.d(tag, msg); }

	public static void v(String tag, String msg) { Log.v(tag, msg); }

	public static void i(String tag, String msg) { Log.i(tag, msg); }

	public static void w(String tag, String msg) { Log.w(tag, msg); }
}
