package udk.android.util;

import android.util.Log;

/**
 * Library log. Debug lines are written only while DEBUG is true; errors are always written.
 */
public class LogUtil {

	private static final String TAG = "UDK";

	/** Turns d() output on. */
	public static boolean DEBUG = false;

	public static void d(String message) {
		if(DEBUG) Log.d(TAG, message);
	}

	public static void e(Throwable t) {
		Log.e(TAG, String.valueOf(t), t);
	}
}
