package udk.android.reader.env;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Locale;

/**
 * Process-wide settings of the library. Every field is a plain static that the app may change
 * before it opens a document; the values below are the library defaults.
 */
public class LibConfiguration {

	/** SharedPreferences file holding the settings stored by updateLocalSetting. */
	private static final String LOCAL_SETTING_NAME = "udk.android.reader.localsetting";

	//------------------------------------------------------------------------------------------
	// library / features
	//------------------------------------------------------------------------------------------

	/** Allows PDFLibrary to work on documents without a PDFView. */
	public static boolean USE_NOVIEW_LIBRARY = true;
	/** Allows PDFLibrary to extract data (revisions, text, pages, ...) from documents. */
	public static boolean USE_EXTRACT_DATA = true;
	/** Enables form field support. */
	public static boolean USE_FORM = true;
	/** Enables annotation handling through the library API. */
	public static boolean USE_ANNOTATION_HANDLE = true;
	/** Enables quiz contents. */
	public static boolean USE_QUIZ = true;
	/** Prepares quiz contents at document open time instead of on first use. */
	public static boolean QUIZ_CONTENTS_OPENTIME_PRE_SERVE = false;
	/** Enables text selection and copy. */
	public static boolean USE_TEXTSELECTION = true;
	/** Shows the bottom tool bar. */
	public static boolean USE_TOOLBAR = true;
	/** Shows the page navigator for multi-page documents. */
	public static boolean USE_SMART_NAVIGATION = true;
	/** Shows the page layout switch in the navigation menu. */
	public static boolean USE_UI_NAVIGATION_MENU_PAGELAYOUT = false;
	/** Shows pages in a view pager. */
	public static boolean USE_VIEW_MODE = false;
	/** E-book style (reflowed) viewing. */
	public static boolean USE_EBOOK_MODE = false;
	/** Forces software layer rendering for the views of the library. */
	public static boolean USE_FORCE_LAYER_TYPE_SOFTWARE = false;
	/** Lets the user write into annotations and fields with the soft keyboard. */
	public static boolean ENABLE_DIRECT_USER_INPUT = true;
	/** Handles key down events itself instead of relying on the IME commit on key up. */
	public static boolean KEY_INPUT_ADVANCED_PROCESS = false;
	/** Deletes characters from the edited text directly instead of through the IME connection. */
	public static boolean KEY_INPUT_ADVANCED_DELETE = false;
	/** Waits for the low quality render loop to end when the render data manager is disposed. */
	public static boolean RENDERDATA_MAANGE_JOIN_FINALIZE = true;
	/** Palm rejection while drawing: only the pen draws. Toggled from the tool bar. */
	public static boolean PALM_REJECTION = false;
	/** Debug output of the library. */
	public static boolean DEBUG_ENABLE = false;
	/** Shows the searched / processed page counts while searching. */
	public static boolean TEXTSEARCH_DEBUG = false;

	//------------------------------------------------------------------------------------------
	// viewing
	//------------------------------------------------------------------------------------------

	/** How the minimum zoom is fitted: 1 width, 2 height, 3 whole page. */
	public static int ZOOM_MIN_DEFAULT_METHOD = 3;
	/** Scroll type of the continuous view, 1 to 3. */
	public static int CONTINUOUS_SCROLL_TYPE = 1;
	/** Shows pages without a gap between them. */
	public static boolean CONTINUOUS_SCROLL_SEAMLESS = false;
	/** Picks the gap between pages from the screen size. */
	public static boolean CONTINUOUS_SCROLL_PAGE_TERM_AUTO = false;
	/** In single page view, a fling turns the page. */
	public static boolean NOSCROLL_MODE_PAGING_WITH_FLING = true;
	/** Allows double page (spread) viewing. */
	public static boolean USE_DOUBLE_PAGE_VIEWING = true;
	/** Double page viewing is currently on. */
	public static boolean DOUBLE_PAGE_VIEWING = false;
	/** In double page viewing, page 1 is a cover shown alone. */
	public static boolean DOUBLE_PAGE_COVER_EXISTS = false;
	/** Pinch gesture zooms. */
	public static boolean PINCH_TO_ZOOM = true;
	/** Exponent between the zoom slider position and the zoom, 2 gives finer steps at low zoom. */
	public static float ZOOM_EXP = 2f;
	/** Draws the scroll bar inside the page view rather than with a scroll view. */
	public static boolean USE_IN_PDF_SCROLLBAR = false;
	/** The scroll bar does not fade out. */
	public static boolean USE_ALWAYS_VISIBLE_SCROLLBAR = false;
	/** Background colour around the pages, red component 0 to 255. */
	public static int DEFAULT_BACKGROUND_COLOR_R = 0x44;
	/** Background colour around the pages, green component 0 to 255. */
	public static int DEFAULT_BACKGROUND_COLOR_G = 0x44;
	/** Background colour around the pages, blue component 0 to 255. */
	public static int DEFAULT_BACKGROUND_COLOR_B = 0x44;
	/** Low quality page images kept in memory. */
	public static int LQ_PAGEIMAGE_PREPARE_COUNT_IN_MEMORY = 10;
	/** Pages after the shown ones whose low quality images are prepared, exclusive bound. */
	public static int LQ_PAGEIMAGE_PREPARE_WORKCOUNT_FORWARD_FROM_SHOWN = 5;
	/** Pages before the shown ones whose low quality images are prepared, exclusive bound. */
	public static int LQ_PAGEIMAGE_PREPARE_WORKCOUNT_BACKWARD_FROM_SHOWN = 5;

	//------------------------------------------------------------------------------------------
	// links / media / text
	//------------------------------------------------------------------------------------------

	/** Highlights link areas on the page. */
	public static boolean LINK_HIGHLIGHT = true;
	/** Runs the library's own action for tapped links. */
	public static boolean USE_DEFAULT_LINK_ACTION = true;
	/** The default link action may launch other apps for external links. */
	public static boolean USE_DEFAULT_LINK_ACTION_LAUNCH_EXTERN = true;
	/** Asks the user before a link action runs. */
	public static boolean UIVIEW_CONFIRM_LINK_ACTION = true;
	/** Draws the PDF highlighting mode (invert, outline, push) on a tapped link. */
	public static boolean USE_ANNOTATION_TAPPED_EFFECT_ADVANCED = true;
	/** Plays background music defined in the document. */
	public static boolean SUPPORT_BGM = false;
	/** Several media can play at once. */
	public static boolean USE_MULTIPLE_MEDIA_HANDLE = false;
	/** Closes all media when the page changes. */
	public static boolean MEDIA_ALL_CLOSE_WHEN_PAGE_CHNAGE = false;
	/** Uses the advanced media control tool bar. */
	public static boolean USE_MEDIA_ADVANCED_CONTROL_TOOLBAR = true;
	/** Uses the advanced media control tool bar for video. */
	public static boolean USE_MEDIA_ADVANCED_CONTROL_TOOLBAR_FOR_VIDEO = true;
	/** Uses the advanced media control tool bar for sound. */
	public static boolean USE_MEDIA_ADVANCED_CONTROL_TOOLBAR_FOR_SOUND = true;
	/** The media control tool bar follows the text highlight of the playing audio. */
	public static boolean USE_MEDIA_CONTROL_TOOLBAR_WITH_TEXT_HIGHLIGHT = true;
	/** Subtitles scroll along with playback. */
	public static boolean USE_MEDIA_SUBTITLE_AUTO_SCROLL = true;
	/** Highlights the text that is being played. */
	public static boolean AUDIO_PLAY_WITH_TEXT_HIGHLIGHT = false;
	/** Colour of the played text highlight (ARGB). */
	public static int AUDIO_TEXT_HIGHLIGHT_COLOR = 0x55FFFF00;
	/** Multiplies the highlight colour into the page image so the text stays sharp. */
	public static boolean AUDIO_TEXT_HIGHLIGHT_AS_MULTIPLY = false;
	/** Draws the played text highlight with round corners. */
	public static boolean AUDIO_TEXT_HIGHLIGHT_ROUND_RECT = false;
	/** Search results include the text around each hit. */
	public static boolean TEXT_SEARCH_INCLUDE_TEXT = false;
	/** Words around a hit included in a search result. */
	public static int TEXT_SEARCH_INCLUDE_TEXT_WORD_INDEX_COUNT = 5;
	/** Language code of the voice reading, the device language by default. */
	public static String TTS_LANGUAGE = Locale.getDefault().getLanguage();
	/** Shows an arrow on combo box fields. */
	public static boolean USE_COMBO_WIDGET_DISPLAY_ARROW = true;

	//------------------------------------------------------------------------------------------
	// annotations
	//------------------------------------------------------------------------------------------

	/** Author written into new annotations. */
	public static String ANNOTATION_AUTHOR = "";
	/** Enables typewriter (free text) annotations. */
	public static boolean USE_ANNOTATION_TYPEWRITER = true;
	/** Allows creating typewriter annotations. */
	public static boolean USE_ANNOTATION_CREATE_TYPEWRITER = true;
	/** Allows creating image annotations. */
	public static boolean USE_ANNOTATION_CREATE_IMAGE = true;
	/** Allows creating polygon annotations. */
	public static boolean USE_ANNOTATION_CREATE_POLYGON = true;
	/** Offers Properties in the annotation context menu. */
	public static boolean USE_ANNOTATION_CONTEXTMENU_PROPERTIES = true;
	/** A new polygon turns with the drag direction while it is drawn. */
	public static boolean USE_ANNOTATION_ROTATION_POLYGON = true;
	/** A shown polygon offers a rotate handle while edited. */
	public static boolean USE_ANNOTATION_ROTATION_EDIT_POLYGON = true;
	/** Annotations are drawn on a layer above the page view. */
	public static boolean USE_TOP_LAYER_ANNOTATION = false;
	/** Freehand drawing callbacks also in double page viewing (beta). */
	public static boolean BETA_FREEHAND_DRAWING_CALLBACK_IN_DOUBLEPAGE_VIEWING = false;
	/** Stamps exported to XFDF carry their image data. */
	public static boolean XFDF_STAMP_INCLUDE_IMAGE_DATA = false;
	/** Zoom rate at which annotations that do not zoom are created. */
	public static float NOZOOM_ANNOTATION_DEFAULT_ZOOMRATE = 1f;

	/** Highlight colour (ARGB). */
	public static int ANNOTATION_COLOR_HIGHLIGHT = 0xFFFFFF00;
	/** Strike-out colour (ARGB). */
	public static int ANNOTATION_COLOR_STRIKEOUT = 0xFFFF0000;
	/** Underline colour (ARGB). */
	public static int ANNOTATION_COLOR_UNDERLINE = 0xFF0000FF;
	/** Freehand pen colour (ARGB). */
	public static int ANNOTATION_COLOR_FREEHAND = 0xFFFF0000;
	/** Freehand pen width. */
	public static float ANNOTATION_BORDERWIDTH_FREEHAND = 3f;
	/** Line colour of figures (rectangle, oval, line) (ARGB). */
	public static int ANNOTATION_COLOR_FIGURE = 0xFFFF0000;
	/** Fill colour of figures (ARGB), used when ANNOTATION_COLOR_FIGURE_INNER_EXISTS. */
	public static int ANNOTATION_COLOR_FIGURE_INNER = 0xFFFF0000;
	/** Figures are filled. */
	public static boolean ANNOTATION_COLOR_FIGURE_INNER_EXISTS = false;
	/** Line width of figures. */
	public static float ANNOTATION_BORDERWIDTH_FIGURE = 3f;
	/** Line colour of polygons (ARGB). */
	public static int ANNOTATION_COLOR_POLYGON = 0xFFFF0000;
	/** Fill colour of polygons (ARGB), used when ANNOTATION_COLOR_POLYGON_INNER_EXISTS. */
	public static int ANNOTATION_COLOR_POLYGON_INNER = 0xFFFF0000;
	/** Polygons are filled. */
	public static boolean ANNOTATION_COLOR_POLYGON_INNER_EXISTS = false;
	/** Line width of polygons. */
	public static float ANNOTATION_BORDERWIDTH_POLYGON = 3f;
	/** Text colour of text boxes (ARGB). */
	public static int ANNOTATION_COLOR_TEXTBOX = 0xFF000000;
	/** Font size of text boxes. */
	public static float ANNOTATION_FONTSIZE_TEXTBOX = 12f;
	/** Border width of text boxes, 0 for none. */
	public static float ANNOTATION_BORDERWIDTH_TEXTBOX = 1f;

	//------------------------------------------------------------------------------------------
	// ui
	//------------------------------------------------------------------------------------------

	/** Display density, filled by lookupInitializeEnvironment. */
	public static float DENSITY = 1f;
	/** Panel background in light theme (ARGB). */
	public static int COLOR_32_BACKGROUND_LIGHT = 0xFFF5F5F5;
	/** Text colour on light panels (ARGB). */
	public static int COLOR_32_TEXT_IN_LIGHT = 0xFF222222;
	/** Text menu entry that can be pressed (ARGB). */
	public static int COLOR_32_MENU_ACTIVATED = 0xFF1E88E5;
	/** Text menu entry that cannot be pressed, and separators (ARGB). */
	public static int COLOR_32_MENU_DEACTIVATED = 0xFF9E9E9E;
	/** Size of the choice icon in dip. */
	public static float SIZE_DIP_ICON_CHOICE = 32f;
	/** Text size of text menus in dip. */
	public static float SIZE_DIP_MAIN_MENU_TEXT = 16f;
	/** Normal list text size in sp. */
	public static float SIZE_TEXT_NORMAL = 16f;
	/** Small list text size in sp. */
	public static float SIZE_TEXT_SMALL = 12f;

	private LibConfiguration() {
	}

	/**
	 * Reads what the library needs from context before a document is opened: DENSITY, and the
	 * annotation colours the user chose earlier (see updateLocalSetting). Returns context itself.
	 */
	public static Context lookupInitializeEnvironment(Context context) {
		if(context == null) return null;

		DENSITY = context.getResources().getDisplayMetrics().density;

		SharedPreferences pref = context.getSharedPreferences(LOCAL_SETTING_NAME, Context.MODE_PRIVATE);
		ANNOTATION_COLOR_HIGHLIGHT = pref.getInt(LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_HIGHLIGHT, ANNOTATION_COLOR_HIGHLIGHT);
		ANNOTATION_COLOR_STRIKEOUT = pref.getInt(LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_STRIKEOUT, ANNOTATION_COLOR_STRIKEOUT);
		ANNOTATION_COLOR_UNDERLINE = pref.getInt(LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_UNDERLINE, ANNOTATION_COLOR_UNDERLINE);

		return context;
	}

	/**
	 * dip to pixels with DENSITY, unrounded; 5 dip at density 2 gives 10.
	 */
	public static float dip2pixel(float dip) {
		return dip * DENSITY;
	}

	/**
	 * Path of the folder for temporary media files (e.g. recordings), in the app's cache. The
	 * folder is created when missing.
	 */
	public static String getMediaTempDir(Context context) {
		File dir = new File(context.getCacheDir(), "media");
		if(!dir.exists()) dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * Stores value under key in the library's local settings, which survive restarts.
	 */
	public static void updateLocalSetting(Context context, String key, int value) {
		context.getSharedPreferences(LOCAL_SETTING_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
	}
}
