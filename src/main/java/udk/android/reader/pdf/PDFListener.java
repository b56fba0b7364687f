package udk.android.reader.pdf;

/**
 * Life cycle of a PDF: opened, ready, status (page) changing and changed, closed.
 */
public interface PDFListener {

	void onOpen(PDFEvent event);

	void onPDFReady(PDFEvent event);

	void onStatusChanging(PDFEvent event);

	void onStatusChanged(PDFEvent event);

	void onClose(PDFEvent event);

	void onMemoryLack(PDFEvent event);

	void onNeedLoadingStart();

	void onNeedLoadingEnd();
}
