package udk.android.reader.pdf;

/**
 * An outline (bookmark) item of the document: its title and the page it leads to (0 when it
 * leads nowhere).
 */
public class Outline {

	private final String title;
	private final int pageIndex;

	public Outline(String title, int pageIndex) {
		this.title = title;
		this.pageIndex = pageIndex;
	}

	public String getTitle() {
		return title;
	}

	public int getPageIndex() {
		return pageIndex;
	}
}
