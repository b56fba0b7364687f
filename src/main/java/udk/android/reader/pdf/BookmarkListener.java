package udk.android.reader.pdf;

/**
 * Bookmarks of a document: the bookmark view shown (activated) and closed, a bookmark's page
 * asked for, and a bookmark added or removed (updated).
 */
public interface BookmarkListener {

	void onBookmarkActivated(BookmarkEvent event);

	void onBookmarkDeactivated(BookmarkEvent event);

	void onBookmarkLinkRequested(BookmarkEvent event);

	void onBookmarkUpdated(BookmarkEvent event);
}
