package udk.android.reader.view.pdf.menu.bottomtoolbar;

import android.content.Context;
import android.view.View;

import udk.android.reader.view.pdf.PDFView;
import udk.android.widget.media.MediaPlayView;

/**
 * The controls of a media a PDFView plays in a MediaPlayView. The app subclasses it; the PDFView
 * makes one per media through the factory the app sets
 * (PDFView.setInstanceFactoryForMediaControlToolbar), shows it with the media view and calls
 * initFor before the media starts. It hides itself when the media ends.
 */
public abstract class PDFMediaControlToolbar extends BottomToolbar implements MediaPlayView.Listener {

	public PDFMediaControlToolbar(Context context) {
		super(context);
	}

	/**
	 * Builds the controls of mediaPlayView, which plays tagId (the media's name) of currentPage of
	 * pdfView, and listens to it. elementSn, runtime and responseType describe the media's element
	 * in a lesson; 0 when the PDF gives none.
	 */
	public abstract void initFor(PDFView pdfView, MediaPlayView mediaPlayView, String tagId, int currentPage, boolean isVideo, int elementSn, int runtime, int responseType);

	@Override
	public void onDeactivated(MediaPlayView mediaPlayView) {
		setVisibility(View.GONE);
	}
}
