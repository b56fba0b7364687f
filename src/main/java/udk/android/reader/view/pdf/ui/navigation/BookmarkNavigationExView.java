/*
 * Lays out a bar of two icons above a NavigationThumbView whose pages come from the bookmark
 * service and are read again on each refresh. While attached to a window, it listens to the
 * bookmark service. It asks the thumbnails to reload when a bookmark is activated or updated;
 * deactivation and link requests change nothing here. The icons only carry ids, and no tap
 * listeners are set on them in this class.
 */
package udk.android.reader.view.pdf.ui.navigation;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import udk.android.reader.pdf.Bookmark;
import udk.android.reader.pdf.BookmarkEvent;
import udk.android.reader.pdf.BookmarkListener;
import udk.android.reader.view.pdf.PDFView;
import udk.android.reader.view.pdf.ui.PDFUIViewEnvironment;
import udk.android.util.Providable;

/**
 * The navigation's bookmark view: the button that bookmarks (or unbookmarks) the current page, a
 * close button and the thumbnails of the bookmarked pages. Hidden until the bookmarks are shown.
 */
public class BookmarkNavigationExView extends LinearLayout implements BookmarkListener {

	private final PDFView pdfView;
	private final NavigationThumbView thumbView;

	public BookmarkNavigationExView(final Context context, final PDFView pdfView) {
		super(context);
		this.pdfView = pdfView;
		setId(PDFUIViewEnvironment.ID_NAV_BOOKMARK);
		setOrientation(VERTICAL);
		setVisibility(View.GONE);
		LinearLayout bar = new LinearLayout(context);
		bar.addView(PageNavigationExView.icon(context, PDFUIViewEnvironment.ID_NAV_BOOKMARK_ACTION, "btn_nav_add_bookmark"));
		bar.addView(PageNavigationExView.icon(context, PDFUIViewEnvironment.ID_NAV_BOOKMARK_STOP, "butt_stop"));
		addView(bar);
		// The provider runs on each invalidateData, so cells follow the bookmarks in the order the
		// service returns them, one cell per bookmark. Two bookmarks on one page give two cells
		// for that page.
		thumbView = new NavigationThumbView(context, pdfView, new Providable<List<Integer>>() {
			public List<Integer> provide() {
				List<Integer> pages = new ArrayList<Integer>();
				for(Bookmark bookmark : pdfView.getBookmarkService().getBookmarks(context)) pages.add(bookmark.getPage());
				return pages;
			}
		});
		addView(thumbView);
	}

	public NavigationThumbView getThumbView() {
		return thumbView;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Adding the listener on attach and removing it on detach pairs each addListener with a
		// removeListener.
		pdfView.getBookmarkService().addListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		pdfView.getBookmarkService().removeListener(this);
		super.onDetachedFromWindow();
	}

	/**
	 * Activation and update both reload the whole row; invalidateData posts the rebuild to the
	 * view's thread rather than doing it here.
	 */
	public void onBookmarkActivated(BookmarkEvent event) {
		thumbView.invalidateData();
	}

	public void onBookmarkDeactivated(BookmarkEvent event) {}

	public void onBookmarkLinkRequested(BookmarkEvent event) {}

	public void onBookmarkUpdated(BookmarkEvent event) {
		thumbView.invalidateData();
	}
}
