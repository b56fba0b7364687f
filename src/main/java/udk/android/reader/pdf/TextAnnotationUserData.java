package udk.android.reader.pdf;

import android.graphics.Bitmap;

/**
 * What an app adds to a note it makes: its own icon kind (shown with the ExNoteIconFactory's
 * bitmap, exIconWidth x exIconHeight at the no-zoom rate) and a URL. The note carries exIcon and
 * exURL as its user data EX_ICON and EX_URL.
 */
public class TextAnnotationUserData {

	public static final String EX_ICON = "EX_ICON";
	public static final String EX_URL = "EX_URL";

	public String exIcon;
	public int exIconWidth;
	public int exIconHeight;
	public String exURL;

	/** Gives the bitmap of a note's EX_ICON kind, or null for the plain note icon. */
	public interface ExNoteIconFactory {
		Bitmap getNoteIcon(String type, boolean isDirection);
	}
}
