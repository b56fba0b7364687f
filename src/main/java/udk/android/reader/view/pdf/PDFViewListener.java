package udk.android.reader.view.pdf;

/**
 * What happens in a PDFView: the document opened, the page, zoom or view changed, taps, long
 * presses, links, column fit and save-as. Called on the UI thread.
 */
public interface PDFViewListener {

	void onViewUpdated(PDFViewEvent event);

	void onSingleTapUp(PDFViewEvent event);

	void onDoubleTapUp(PDFViewEvent event);

	void onLongPress(PDFViewEvent event);

	void onColumnFitActivated(PDFViewEvent event);

	void onColumnFitDeactivated(PDFViewEvent event);

	void onOpenCompleted(PDFViewEvent event);

	void onPageChanged(PDFViewEvent event);

	void onSavedAs(PDFViewEvent event);

	void onZoomChanged(PDFViewEvent event);

	void onLinkTapped(PDFViewEvent event);
}
