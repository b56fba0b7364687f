package udk.android.reader.view.pdf.ui.navigation;

import udk.android.reader.pdf.BookmarkEvent;
import udk.android.reader.pdf.TextSearchEvent;

/**
 * Told when the navigation closes its bookmark view or its search view.
 */
public interface NavigationListener {

	void onBookmarkViewClosed(BookmarkEvent event);

	void onSearchViewClosed(TextSearchEvent event);
}
