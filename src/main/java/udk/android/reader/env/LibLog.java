package udk.android.reader.env;

import android.util.Log;

/**
 * Lifecycle log of the library, written through android.util.Log.
 */
public class LibLog {

	private static final String TAG = "UDK.LIB";

	private LibLog() {
	}

	/**
	 * Logs a step of closing the document opened under uid, e.g.
	 * "[CLOSE][uid] RenderDataManagerDefaultEx - onClose START".
	 */
	public static void infoClose(String uid, String message) {
		Log.i(TAG, "[CLOSE][" + uid + "] " + message);
	}
}
