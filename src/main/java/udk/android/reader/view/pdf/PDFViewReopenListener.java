package udk.android.reader.view.pdf;

/**
 * Told when a PDFView opened another file in place of its document, e.g. the copy a save-as wrote.
 */
public interface PDFViewReopenListener {

	void onReopen(String filePath);
}
