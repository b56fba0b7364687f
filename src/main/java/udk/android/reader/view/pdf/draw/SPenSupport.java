package udk.android.reader.view.pdf.draw;

/**
 * Whether drawing with a Samsung S Pen (its SDK and a pen device) is available. No pen SDK is
 * part of this build, so it never is, and callers take their plain drawing path.
 */
public class SPenSupport {

	public static boolean avail() {
		return false;
	}
}
