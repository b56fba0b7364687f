package udk.android.reader.pdf;

/**
 * What a PDFListener is told. pageEvented is set when the shown page changed.
 */
public class PDFEvent {

	public final PDF pdf;
	public boolean pageEvented;

	public PDFEvent(PDF pdf, boolean pageEvented) {
		this.pdf = pdf;
		this.pageEvented = pageEvented;
	}
}
