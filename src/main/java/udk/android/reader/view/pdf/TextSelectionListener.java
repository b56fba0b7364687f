package udk.android.reader.view.pdf;

/**
 * Text selection and column fit on a PDFView: started, ended, moved to another paragraph, and a
 * page without text to select.
 */
public interface TextSelectionListener {

	void onColumnFitActivated(TextSelectionEvent event);

	void onColumnFitDeactivated(TextSelectionEvent event);

	void onColumnFitTargetChanged(TextSelectionEvent event);

	void onNoSelectableTextInPage(TextSelectionEvent event);

	void onTextSelectionActivated(TextSelectionEvent event);

	void onTextSelectionDeactivated(TextSelectionEvent event);
}
