/*
 * Lays out a bar of two text fields and a stop icon above a NavigationThumbView. The thumbnails
 * hold the pages for which the search service has a result, found again on each refresh. While
 * attached to a window, it listens to the search service. A search starting, a page being searched
 * and the search being disposed each reload the thumbnails, while a finished search leaves them as
 * they are.
 */
package udk.android.reader.view.pdf.ui.navigation;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import udk.android.reader.pdf.TextSearchEvent;
import udk.android.reader.pdf.TextSearchListener;
import udk.android.reader.view.pdf.PDFView;
import udk.android.reader.view.pdf.ui.PDFUIViewEnvironment;
import udk.android.util.Providable;

/**
 * The navigation's search view: the search's state, a stop button and the thumbnails of the pages
 * with hits. Hidden until a search starts.
 */
public class SearchNavigationExView extends LinearLayout implements TextSearchListener {

	private final PDFView pdfView;
	private final NavigationThumbView thumbView;

	public SearchNavigationExView(Context context, final PDFView pdfView) {
		super(context);
		this.pdfView = pdfView;
		setId(PDFUIViewEnvironment.ID_NAV_SEARCH);
		setOrientation(VERTICAL);
		setVisibility(View.GONE);
		LinearLayout bar = new LinearLayout(context);
		bar.addView(PageNavigationExView.text(context, PDFUIViewEnvironment.ID_NAV_SEARCH_STATE));
		bar.addView(PageNavigationExView.text(context, PDFUIViewEnvironment.ID_NAV_SEARCH_STATE_DETAIL));
		bar.addView(PageNavigationExView.icon(context, PDFUIViewEnvironment.ID_NAV_SEARCH_STOP, "butt_stop"));
		addView(bar);
		thumbView = new NavigationThumbView(context, pdfView, new Providable<List<Integer>>() {
			public List<Integer> provide() {
				List<Integer> pages = new ArrayList<Integer>();
				// Asks the service about every page from 1 to getPageCount() on each refresh, so a
				// 500-page document makes 500 lookups each time. A refresh happens for every
				// searched page.
				for(int page = 1; page <= pdfView.getPageCount(); page++) {
					// A non-null result puts the page in the row; null leaves it out.
					if(pdfView.getTextSearchService().getSearchedForPage(page) != null) pages.add(page);
				}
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
		// Adding on attach and removing on detach pairs each addListener with a removeListener on
		// the search service.
		pdfView.getTextSearchService().addListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		pdfView.getTextSearchService().removeListener(this);
		super.onDetachedFromWindow();
	}

	public void onTextSearchStarted(TextSearchEvent event) {
		thumbView.invalidateData();
	}

	public void onTextSearchedInPage(TextSearchEvent event) {
		thumbView.invalidateData();
	}

	public void onTextSearchFinished(TextSearchEvent event) {}

	/**
	 * After disposal the provider runs again, so the row shows whatever results the service still
	 * returns for each page.
	 */
	public void onTextSearchDisposed(TextSearchEvent event) {
		thumbView.invalidateData();
	}
}
