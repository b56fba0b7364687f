package udk.android.reader.env;

/**
 * Fixed keys and names of the library.
 */
public class LibConstant {

	/** Local setting key of the last chosen highlight colour (ARGB int). */
	public static final String GLOBAL_CONFKEY_ANNOTATION_COLOR_HIGHLIGHT = "annotation.color.highlight";

	/** Local setting key of the last chosen strike-out colour (ARGB int). */
	public static final String GLOBAL_CONFKEY_ANNOTATION_COLOR_STRIKEOUT = "annotation.color.strikeout";

	/** Local setting key of the last chosen underline colour (ARGB int). */
	public static final String GLOBAL_CONFKEY_ANNOTATION_COLOR_UNDERLINE = "annotation.color.underline";

	private LibConstant() {
	}
}
