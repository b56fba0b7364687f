package udk.android.reader.pdf.form;

/**
 * A detached signature in progress. PDF.signDetachedPrepare writes the signed copy of the
 * document with room for the signature and gives the bytes to be signed (the file without the
 * signature contents, as its ByteRange says); the signer sets the signature (a PKCS#7 detached
 * signature of those bytes) with setSigned, and PDF.signDetachedCommit writes it in.
 */
public class PDFSignData {

	private final byte[] data;
	private final int algorithm;
	private final String preparedPath;
	private final long contentsOffset;
	private final int contentsLength;
	private byte[] signed;

	public PDFSignData(byte[] data, int algorithm, String preparedPath, long contentsOffset, int contentsLength) {
		this.data = data;
		this.algorithm = algorithm;
		this.preparedPath = preparedPath;
		this.contentsOffset = contentsOffset;
		this.contentsLength = contentsLength;
	}

	/** The bytes to be signed. */
	public byte[] getData() {
		return data;
	}

	/** The algorithm asked for when preparing, for the signer. */
	public int getAlgorithm() {
		return algorithm;
	}

	public byte[] getSigned() {
		return signed;
	}

	public void setSigned(byte[] signed) {
		this.signed = signed;
	}

	/** The prepared copy of the document that commit completes. */
	public String getPreparedPath() {
		return preparedPath;
	}

	/** Where the signature's hex string (between its angle brackets) starts in the copy. */
	public long getContentsOffset() {
		return contentsOffset;
	}

	/** Room for the signature in hex digits. */
	public int getContentsLength() {
		return contentsLength;
	}
}
