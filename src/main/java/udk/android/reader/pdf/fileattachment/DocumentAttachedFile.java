package udk.android.reader.pdf.fileattachment;

/**
 * A file embedded in the document (its EmbeddedFiles name tree): the name it is filed under, the
 * file name, description, MIME type and size in bytes.
 */
public class DocumentAttachedFile {

	private final String name;
	private final String fileName;
	private final String description;
	private final String mimeType;
	private final int size;

	public DocumentAttachedFile(String name, String fileName, String description, String mimeType, int size) {
		this.name = name;
		this.fileName = fileName;
		this.description = description;
		this.mimeType = mimeType;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public String getFileName() {
		return fileName;
	}

	public String getDescription() {
		return description;
	}

	public String getMimeType() {
		return mimeType;
	}

	public int getSize() {
		return size;
	}
}
