package udk.android.reader.pdf.action;

/**
 * An action of the document, as a link or an annotation's trigger runs it.
 */
public class Action {

	public static final int KIND_UNKNOWN = 0;
	/** Go to a page of this document: getDestPage. */
	public static final int KIND_GOTO = 1;
	/** Launch a file: getDestURI is its path, relative to the document's folder. */
	public static final int KIND_LAUNCH = 3;
	/** Open a URI: getDestURI. */
	public static final int KIND_URI = 4;

	private final int kind;
	private final String destURI;
	private final int destPage;

	public Action(int kind, String destURI, int destPage) {
		this.kind = kind;
		this.destURI = destURI;
		this.destPage = destPage;
	}

	public int getKind() {
		return kind;
	}

	public String getDestURI() {
		return destURI;
	}

	/** The target page from 1, 0 when unknown. */
	public int getDestPage() {
		return destPage;
	}

	@Override
	public String toString() {
		return "Action[" + kind + ", " + destURI + ", " + destPage + "]";
	}
}
