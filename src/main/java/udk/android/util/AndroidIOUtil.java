package udk.android.util;

/**
 * Settings for the library's Android side stream IO.
 */
public class AndroidIOUtil {

	/**
	 * Whether a streaming progress (e.g. while a document is loaded from a stream) offers the user
	 * a cancel button.
	 */
	public static boolean STREAMING_PROGRESS_CANCELABLE = true;

	private AndroidIOUtil() {
	}
}
