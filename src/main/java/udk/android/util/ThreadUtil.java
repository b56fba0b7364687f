package udk.android.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Thread helpers that swallow InterruptedException instead of making callers handle it.
 */
public class ThreadUtil {

	private ThreadUtil() {
	}

	/**
	 * Waits for thread to die. An interrupt just ends the wait. A null thread returns at once.
	 */
	public static void joinQuietly(Thread thread) {
		if(thread == null) return;
		try {
			thread.join();
		} catch(InterruptedException ignore) {
		}
	}

	/**
	 * Sleeps for millis. An interrupt just ends the sleep early; it is not re-raised, so callers
	 * sleeping in a loop do not spin.
	 */
	public static void sleepQuietly(long millis) {
		try {
			Thread.sleep(millis);
		} catch(InterruptedException ignore) {
		}
	}

	/**
	 * Runs r at once when called on the main thread, otherwise posts it to the main looper.
	 */
	public static void checkAndRunOnUiThread(Runnable r) {
		if(Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}
}
