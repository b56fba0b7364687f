/*
 * Creates the inner drawing view for a given outer PDFView.
 */
package udk.android.reader.view.pdf;

public interface PDFViewInnerFactory {
	
	PDFViewInner newPDFViewInner(PDFView outter);
	
}
