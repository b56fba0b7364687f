/*
 * Static logging helpers that send messages to android.util.Log under one shared tag, and do
 * nothing unless USE_DEBUG is set.
 */
package com.android.pdf.media.player.util;

import android.util.Log;

public class LogUtil {

	public static boolean USE_DEBUG = false;
	public static String TAG = "DOCSCON";

	public static void debug(String message) {
		if (USE_DEBUG) {
			Log.d(TAG, message);
		}
	}

	public static void info(String message) {
		if (USE_DEBUG) {
			Log.i(TAG, message);
		}
	}

	public static void warn(String message) {
		if (USE_DEBUG) {
			Log.w(TAG, message);
		}
	}

	public static void error(String message) {
		if (USE_DEBUG) {
			Log.e(TAG, message);
		}
	}

	/**
	 * Throwables go to the standard error stack trace, not to Log or TAG.
	 */
	public static void error(Throwable th) {
		if (USE_DEBUG) {
			th.printStackTrace();
		}
	}

}
