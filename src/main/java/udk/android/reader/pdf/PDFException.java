package udk.android.reader.pdf;

/**
 * A document job of the engine that failed: the file can't be read, a page or image can't be
 * written, a signature can't be prepared.
 */
public class PDFException extends Exception {

	private static final long serialVersionUID = 1L;

	public PDFException(String message) {
		super(message);
	}

	public PDFException(Throwable cause) {
		super(cause);
	}

	public PDFException(String message, Throwable cause) {
		super(message, cause);
	}
}
