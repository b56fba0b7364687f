package udk.android.reader.pdf;

/**
 * What a BookmarkListener is told: the bookmark added or removed, null for the others.
 */
public class BookmarkEvent {

	public final Bookmark bookmark;

	public BookmarkEvent(Bookmark bookmark) {
		this.bookmark = bookmark;
	}
}
