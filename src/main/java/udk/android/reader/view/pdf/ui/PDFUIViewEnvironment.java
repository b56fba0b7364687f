package udk.android.reader.view.pdf.ui;

/**
 * The ids of the library's navigation views and their parts (kept clear of the app's resource
 * ids, in the application id range that View.setTag(int, Object) takes), and whether the
 * navigation has a quick bar.
 */
public class PDFUIViewEnvironment {

	public static boolean USE_NAVIGATION_QUICKBAR = true;

	private static final int BASE = 0x7fff0000;

	public static final int ID_NAV_PAGE = BASE + 1;
	public static final int ID_NAV_SEARCH = BASE + 2;
	public static final int ID_NAV_BOOKMARK = BASE + 3;
	public static final int ID_NAV_QUICKBAR = BASE + 4;
	public static final int ID_NAV_SEARCH_STOP = BASE + 5;
	public static final int ID_NAV_SEARCH_STATE = BASE + 6;
	public static final int ID_NAV_SEARCH_STATE_DETAIL = BASE + 7;
	public static final int ID_NAV_BOOKMARK_ACTION = BASE + 8;
	public static final int ID_NAV_BOOKMARK_STOP = BASE + 9;
	public static final int ID_NAV_MENU_HISTORY_BACKWARD = BASE + 10;
	public static final int ID_NAV_MENU_HISTORY_BACKWARD_HIT = BASE + 11;
	public static final int ID_NAV_MENU_HISTORY_FORWARD = BASE + 12;
	public static final int ID_NAV_MENU_HISTORY_FORWARD_HIT = BASE + 13;
	public static final int ID_NAV_MENU_BOOKMARK = BASE + 14;
	public static final int ID_NAV_MENU_TOC_INFO = BASE + 15;
	public static final int ID_NAV_MENU_BOOKMARK_INFO = BASE + 16;
	public static final int ID_NAV_GOTO = BASE + 17;
	public static final int ID_NAV_DISP_CURRENT_PAGE = BASE + 18;
	public static final int ID_NAV_DISP_TOTAL_PAGE = BASE + 19;
	public static final int ID_NAV_ZOOM = BASE + 20;
	public static final int ID_NAV_DISP_ZOOM = BASE + 21;
	public static final int ID_NAV_SUBMODE_THUMB = BASE + 22;
	public static final int ID_NAV_SUBMODE_ZOOM = BASE + 23;
	public static final int ID_NAV_ZOOM_PROGRESS = BASE + 24;
	/** Tag of the zoom bar: the zoom at its end (a Float, 0 for PDFView.ZOOM_MAX). */
	public static final int ID_NAV_ZOOM_MAX = BASE + 25;
	public static final int ID_NAV_PAGEMODE = BASE + 26;
	public static final int ID_NAV_PAGE_THUMBNAIL = BASE + 27;
	public static final int ID_NAV_PAGE_DESC = BASE + 28;
	public static final int ID_NAV_PAGE_BOOKMARK_RIBON = BASE + 29;

	private PDFUIViewEnvironment() {
	}
}
