package udk.android.reader.pdf;

/**
 * Options of PDF.open beside the passwords. A revision is opened by the end of its section in the
 * file: with openRevisionDocLen above 0 only the first openRevisionDocLen bytes are read (see
 * PDFRevision); openRevisionStartXRefPos is that section's startxref value.
 */
public class ExtraOpenOptions {

	public long openRevisionStartXRefPos;
	public long openRevisionDocLen;
	/** The document is never written back to its file. */
	public boolean documentReadOnly;
}
