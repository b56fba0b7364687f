package udk.android.reader.pdf;

/**
 * One saved state of a file: the section that ends with its n-th %%EOF. startXRef is the value
 * of that section's startxref, docLength the byte count of the file up to and with that %%EOF.
 */
public class PDFRevision {

	private final int revisionNumber;
	private final long startXRef;
	private final long docLength;
	private String openPassword;

	public PDFRevision(int revisionNumber, long startXRef, long docLength) {
		this.revisionNumber = revisionNumber;
		this.startXRef = startXRef;
		this.docLength = docLength;
	}

	/** From 1, the oldest first. */
	public int getRevisionNumber() {
		return revisionNumber;
	}

	public long getStartXRef() {
		return startXRef;
	}

	public long getDocLength() {
		return docLength;
	}

	public String getOpenPassword() {
		return openPassword;
	}

	public void setOpenPassword(String openPassword) {
		this.openPassword = openPassword;
	}
}
