package udk.android.util;

/**
 * Quiet close for streams, readers, cursors and the like.
 */
public class CloseUtil {

	private CloseUtil() {
	}

	/**
	 * Closes every AutoCloseable given, in order. Nulls and other objects are skipped, and an
	 * exception from one close does not stop the rest.
	 */
	public static void close(Object... targets) {
		if(targets == null) return;
		for(Object target : targets) {
			if(target instanceof AutoCloseable) {
				try {
					((AutoCloseable) target).close();
				} catch(Exception ignore) {
				}
			}
		}
	}
}
