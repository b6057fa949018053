/*
 * Forwards SDK log lines to android.util.Log at info and warning level, with the tag and message
 * unchanged.
 */
package com.welvaren.push;

import android.util.Log;

public class LogUtil {

	// Debug build: PushManager shows the SDK version when it starts the service
	public static boolean debugEnv = false;

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}
}
