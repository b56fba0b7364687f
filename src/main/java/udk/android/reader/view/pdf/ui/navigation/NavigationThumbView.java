package udk.android.reader.view.pdf.ui.navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import udk.android.reader.view.pdf.PDFView;
import udk.android.reader.view.pdf.ui.PDFUIViewEnvironment;
import udk.android.util.LayoutUtil;
import udk.android.util.Providable;

/**
 * A row of page cells (Page) for the pages a source gives: each shows the page's image, its
 * label (or number) and, for a bookmarked page, the ribbon; a tap goes to the page. The images
 * are rendered on a thread.
 */
public class NavigationThumbView extends HorizontalScrollView {

	private final PDFView pdfView;
	private final Providable<List<Integer>> pages;
	private final LinearLayout row;
	private volatile int generation;

	NavigationThumbView(Context context, PDFView pdfView, Providable<List<Integer>> pages) {
		super(context);
		this.pdfView = pdfView;
		this.pages = pages;
		row = new LinearLayout(context);
		addView(row);
	}

	/** Reads the pages again and shows them. */
	public void invalidateData() {
		post(new Runnable() {
			public void run() {
				row.removeAllViews();
				final int current = ++generation;
				if(!pdfView.isOpened()) return;
				final List<Integer> list = pages.provide();
				for(final int page : list) {
					Page cell = new Page(getContext());
					cell.setTag(page);
					String label = pdfView.getPageLabel(page);
					((TextView) cell.findViewById(PDFUIViewEnvironment.ID_NAV_PAGE_DESC)).setText(label == null ? String.valueOf(page) : label.trim());
					cell.findViewById(PDFUIViewEnvironment.ID_NAV_PAGE_BOOKMARK_RIBON).setVisibility(pdfView.hasBookmarkAtPage(page) ? View.VISIBLE : View.GONE);
					cell.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							pdfView.page(page);
						}
					});
					row.addView(cell);
				}
				final int size = (int) LayoutUtil.convertDpToPixel(getContext(), 50);
				new Thread("NavigationThumbnails") {
					@Override
					public void run() {
						for(int i = 0; i < list.size() && generation == current; i++) {
							final Bitmap image = pdfView.getThumbnailedBitmap(list.get(i), size);
							final int index = i;
							post(new Runnable() {
								public void run() {
									if(generation != current || index >= row.getChildCount()) return;
									((ImageView) row.getChildAt(index).findViewById(PDFUIViewEnvironment.ID_NAV_PAGE_THUMBNAIL)).setImageBitmap(image);
								}
							});
						}
					}
				}.start();
			}
		});
	}

	/** Scrolls to the cell of page. */
	public void focusItem(final int page) {
		post(new Runnable() {
			public void run() {
				View cell = row.findViewWithTag(page);
				if(cell != null) smoothScrollTo(cell.getLeft(), 0);
			}
		});
	}
}
