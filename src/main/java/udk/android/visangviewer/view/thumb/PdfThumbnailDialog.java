/*
 * Shows every page of the open document as a thumbnail in a full-screen grid over the page. The
 * grid adapter asks a single background executor for each visible cell's bitmap. loadThumbnail
 * tries the book's own images first, then the cache file, and renders and saves the page last.
 * onStart creates the executor and onStop shuts it down, so loading runs only while the dialog is
 * shown. setPdfView must be called before the dialog is shown, because the grid, the labels and
 * taps all use that view.
 */
package udk.android.visangviewer.view.thumb;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import udk.android.reader.view.pdf.PDFView;
import udk.android.visangviewer.conf.AppConfig;
import udk.android.visangviewer.conf.EbookConfig;
import udk.android.visangviewer.conf.LayoutConfig;
import udk.android.visangviewer.utils.BitmapUtil;

/**
 * A grid of the book's page thumbnails; tapping one goes to that page and closes the dialog.
 * Thumbnails come from the book's thumbnail folder when it has them (like SeekbarThumbnailView),
 * else from the app's thumbnail cache, rendering and caching the ones still missing.
 */
public class PdfThumbnailDialog extends Dialog {

	private PDFView pdfView;
	private EbookConfig.Ebook ebookInfo;
	/**
	 * This is a new executor for each onStart and is shut down in onStop. Its single thread loads
	 * thumbnails one at a time, in the order the cells ask for them.
	 */
	private ExecutorService loader;

	public PdfThumbnailDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}

	public void setPdfView(PDFView pdfView) {
		this.pdfView = pdfView;
	}

	public void setEbookInfo(EbookConfig.Ebook ebookInfo) {
		this.ebookInfo = ebookInfo;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int space = LayoutConfig.getDipToPixel(getContext(), 12.0f);
		GridView grid = new GridView(getContext());
		grid.setId(android.R.id.list);
		// A mostly opaque black background dims the page behind the grid.
		grid.setBackgroundColor(0xdd000000);
		grid.setColumnWidth(LayoutConfig.getDipToPixel(getContext(), 120.0f));
		// GridView fits as many 120 dip columns as the width allows, with 12 dip gaps between them
		// and around the edge.
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setHorizontalSpacing(space);
		grid.setVerticalSpacing(space);
		grid.setPadding(space, space, space, space);
		grid.setAdapter(new ThumbnailAdapter());
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Grid positions start at 0 and pages at 1, so position 0 opens page 1.
				pdfView.page(position + 1);
				dismiss();
			}
		});
		// This scrolls the grid so the current page's cell is on screen when the dialog opens.
		if (pdfView != null) grid.setSelection(pdfView.getPage() - 1);
		setContentView(grid);
	}

	@Override
	public void onStart() {
		super.onStart();
		// An executor cannot take tasks once it has been shut down, so each start needs a new one.
		loader = Executors.newSingleThreadExecutor();
		// Sticky immersive mode keeps the navigation bar hidden while the dialog is up.
		getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Queued loads are dropped and the running one is interrupted. getView then stops queuing,
		// because isShutdown returns true.
		loader.shutdownNow();
	}

	/** The page's thumbnail, or null when there is none and none can be rendered. Runs off the UI thread. */
	private Bitmap loadThumbnail(int page) {
		if (ebookInfo != null && ebookInfo.isThumbnail) {
			// The book's thumbnails are numbered without the cover pages.
			int sequence = page - AppConfig.COVER_PAGE_COUNT;
			// Cover pages give a number of 0 or less and go straight to the cache. Page
			// COVER_PAGE_COUNT + 1 reads 1.jpg.
			if (sequence > 0) {
				Bitmap bitmap = BitmapFactory.decodeFile(ebookInfo.thumbnailDirPath + "/" + sequence + ".jpg");
				// A missing or unreadable file decodes to null and falls through to the cache.
				if (bitmap != null) return bitmap;
			}
		}
		ThumbnailVO thumbnailVO = new ThumbnailVO();
		thumbnailVO.setFilePath(pdfView.getPdfPath());
		thumbnailVO.setPageNo(page);
		File thumbnailFile = new File(ThumbnailVO.getThumbnailPath(getContext(), thumbnailVO));
		// This is the cache file written by an earlier render for the same document and page.
		if (thumbnailFile.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath());
			if (bitmap != null) return bitmap;
		}
		// While the view is closing, nothing is rendered and the cell stays empty.
		if (pdfView.isClosedOrReadyForClose()) return null;
		Bitmap bitmap = pdfView.getThumbnailedBitmap(page, 150);
		// The rendered bitmap is saved to the cache, so the next opening decodes the file instead
		// of rendering again, and the same bitmap is returned for display.
		BitmapUtil.saveBitmapFileWithoutRecycle(bitmap, thumbnailFile.getAbsolutePath(), Bitmap.CompressFormat.JPEG, 100);
		return bitmap;
	}

	private class ThumbnailAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return pdfView == null ? 0 : pdfView.getPageCount();
		}

		@Override
		public Integer getItem(int position) {
			// Each item is its 1-based page number.
			return position + 1;
		}

		@Override
		public long getItemId(int position) {
			return position + 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = getContext();
			// Cells are built only once; a recycled cell is reused with its image and label found
			// by child index.
			if (convertView == null) {
				LinearLayout cell = new LinearLayout(context);
				cell.setOrientation(LinearLayout.VERTICAL);
				cell.setGravity(Gravity.CENTER_HORIZONTAL);
				ImageView image = new ImageView(context);
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				cell.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LayoutConfig.getDipToPixel(context, 150.0f)));
				TextView label = new TextView(context);
				label.setTextColor(Color.WHITE);
				label.setGravity(Gravity.CENTER);
				cell.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				convertView = cell;
			}
			final int page = position + 1;
			final ImageView image = (ImageView) ((LinearLayout) convertView).getChildAt(0);
			TextView label = (TextView) ((LinearLayout) convertView).getChildAt(1);
			String pageLabel = pdfView.getPageLabel(page);
			// The page label is used when the document has one; otherwise the label is the plain
			// page number.
			label.setText(pageLabel != null ? pageLabel.trim() : String.valueOf(page));
			// The old page's bitmap is cleared so a reused cell does not show it while the new
			// page loads.
			image.setImageDrawable(null);
			// A recycled cell gets a new page; the tag keeps a late bitmap off the wrong cell.
			image.setTag(page);
			if (!loader.isShutdown()) {
				loader.execute(new Runnable() {
					@Override
					public void run() {
						// If the cell was reused for another page before this task ran, the load
						// is skipped.
						if (!Integer.valueOf(page).equals(image.getTag())) return;
						final Bitmap bitmap = loadThumbnail(page);
						// ImageView must be set on the UI thread, so the result is posted to it.
						image.post(new Runnable() {
							@Override
							public void run() {
								// The tag is checked again because the cell may have moved to
								// another page while the bitmap was loading.
								if (bitmap != null && Integer.valueOf(page).equals(image.getTag())) {
									image.setImageBitmap(bitmap);
								}
							}
						});
					}
				});
			}
			return convertView;
		}
	}
}
