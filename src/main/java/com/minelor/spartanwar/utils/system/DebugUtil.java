/*
 * Passes tag and message straight to android.util.Log at verbose, debug, info and error levels.
 */
package com.minelor.spartanwar.utils.system;

import android.util.Log;

/**
 * Logging of the game's Java side through android.util.Log.
 */
public class DebugUtil {

	public static void LogVerbose(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void LogDebug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void LogInfo(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void LogErr(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void LogException(String tag, Exception e) {
		// String.valueOf turns a null message into "null"; passing the exception logs its stack
		// trace too.
		Log.e(tag, String.valueOf(e.getMessage()), e);
	}
}
