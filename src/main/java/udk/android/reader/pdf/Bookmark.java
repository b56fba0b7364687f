package udk.android.reader.pdf;

/**
 * A bookmark on one page of a document. Bookmarks are equal when their pages are equal, and sort
 * by page.
 */
public class Bookmark implements Comparable<Bookmark> {

	private int page;
	private String desc = "";

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Override
	public int compareTo(Bookmark another) {
		return Integer.compare(page, another.page);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Bookmark && ((Bookmark) o).page == page;
	}

	@Override
	public int hashCode() {
		return page;
	}
}
