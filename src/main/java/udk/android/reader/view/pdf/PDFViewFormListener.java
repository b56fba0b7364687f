package udk.android.reader.view.pdf;

/**
 * Told when a form field of the document is tapped.
 */
public interface PDFViewFormListener {

	void onFormFieldTapped(PDFViewFormEvent event);
}
