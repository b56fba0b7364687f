/*
 * Builds the page navigation's views and gives each one its id from PDFUIViewEnvironment, setting
 * no listeners of its own, so other code must find and drive them by id. The top bar holds the
 * history buttons wrapped in tap frames, text fields and icons. Below it come a
 * NavigationThumbView listing pages 1 to getPageCount() and a zoom row that starts hidden, so the
 * thumbnails show first. The static text and icon helpers are also used by the bookmark and search
 * views.
 */
package udk.android.reader.view.pdf.ui.navigation;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import udk.android.reader.res.bitmap.BitmapService;
import udk.android.reader.view.pdf.PDFView;
import udk.android.reader.view.pdf.ui.PDFUIViewEnvironment;
import udk.android.util.LayoutUtil;
import udk.android.util.Providable;

/**
 * The navigation's page view: history back and forward, the current and total page, go to page,
 * the zoom button and percent, the page layout, and below either the thumbnails of all pages or
 * the zoom bar (NavigationService switches them).
 */
public class PageNavigationExView extends LinearLayout {

	private final NavigationThumbView thumbView;

	public PageNavigationExView(Context context, final PDFView pdfView) {
		super(context);
		setId(PDFUIViewEnvironment.ID_NAV_PAGE);
		setOrientation(VERTICAL);

		LinearLayout bar = new LinearLayout(context);
		// The history buttons start with their disabled icons, and each sits inside a frame that
		// has its own hit id.
		bar.addView(hit(context, PDFUIViewEnvironment.ID_NAV_MENU_HISTORY_BACKWARD_HIT, PDFUIViewEnvironment.ID_NAV_MENU_HISTORY_BACKWARD, "butt_history_backward_disabled"));
		bar.addView(text(context, PDFUIViewEnvironment.ID_NAV_DISP_CURRENT_PAGE));
		bar.addView(text(context, PDFUIViewEnvironment.ID_NAV_DISP_TOTAL_PAGE));
		bar.addView(icon(context, PDFUIViewEnvironment.ID_NAV_GOTO, "butt_goto"));
		bar.addView(icon(context, PDFUIViewEnvironment.ID_NAV_ZOOM, "butt_zoom"));
		bar.addView(text(context, PDFUIViewEnvironment.ID_NAV_DISP_ZOOM));
		bar.addView(text(context, PDFUIViewEnvironment.ID_NAV_PAGEMODE));
		bar.addView(hit(context, PDFUIViewEnvironment.ID_NAV_MENU_HISTORY_FORWARD_HIT, PDFUIViewEnvironment.ID_NAV_MENU_HISTORY_FORWARD, "butt_history_forward_disabled"));
		addView(bar);

		thumbView = new NavigationThumbView(context, pdfView, new Providable<List<Integer>>() {
			public List<Integer> provide() {
				List<Integer> pages = new ArrayList<Integer>();
				// Reads the page count on each refresh; a count of 0 gives an empty list and a row
				// with no cells.
				for(int page = 1; page <= pdfView.getPageCount(); page++) pages.add(page);
				return pages;
			}
		});
		thumbView.setId(PDFUIViewEnvironment.ID_NAV_SUBMODE_THUMB);
		addView(thumbView);

		LinearLayout zoom = new LinearLayout(context);
		zoom.setId(PDFUIViewEnvironment.ID_NAV_SUBMODE_ZOOM);
		zoom.setVisibility(View.GONE);
		SeekBar zoomBar = new SeekBar(context);
		zoomBar.setId(PDFUIViewEnvironment.ID_NAV_ZOOM_PROGRESS);
		zoomBar.setMax(100);
		// The zoom bar runs from 0 to 100, and its end tag starts at 0f, the ZOOM_MAX case.
		zoomBar.setTag(PDFUIViewEnvironment.ID_NAV_ZOOM_MAX, 0f);
		// Width 0 with weight 1 makes the bar take the zoom row's whole width.
		zoom.addView(zoomBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		addView(zoom, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public NavigationThumbView getThumbView() {
		return thumbView;
	}

	/** Scrolls the thumbnails to page's. */
	public void focusItem(int page) {
		thumbView.focusItem(page);
	}

	static TextView text(Context context, int id) {
		TextView view = new TextView(context);
		view.setId(id);
		// The cast truncates, so at density 1.5, 4 dp becomes 6 px of padding on each side.
		int padding = (int) LayoutUtil.convertDpToPixel(context, 4);
		view.setPadding(padding, padding, padding, padding);
		return view;
	}

	/** An icon of BitmapService, 40 dp square. */
	static ImageView icon(Context context, int id, String name) {
		ImageView view = new ImageView(context);
		view.setId(id);
		view.setImageBitmap(BitmapService.getInstance().getIcon(name));
		// Truncated to whole pixels; at density 1.5, 40 dp gives a 60 px square.
		int size = (int) LayoutUtil.convertDpToPixel(context, 40);
		view.setLayoutParams(new LayoutParams(size, size));
		return view;
	}

	/** An icon in a frame that takes its taps. */
	private static View hit(Context context, int hitId, int id, String name) {
		FrameLayout hit = new FrameLayout(context);
		hit.setId(hitId);
		ImageView view = icon(context, id, name);
		// The frame takes a copy of the icon's 40 dp width and height, so the icon keeps its size
		// inside the frame.
		hit.addView(view, new FrameLayout.LayoutParams(view.getLayoutParams()));
		return hit;
	}
}
