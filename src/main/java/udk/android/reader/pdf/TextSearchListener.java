package udk.android.reader.pdf;

/**
 * A text search: started, hits found in a page, finished (all pages searched) and disposed. Called
 * on the search's thread, except disposed, which is called where disposeSearch is.
 */
public interface TextSearchListener {

	void onTextSearchStarted(TextSearchEvent event);

	void onTextSearchedInPage(TextSearchEvent event);

	void onTextSearchFinished(TextSearchEvent event);

	void onTextSearchDisposed(TextSearchEvent event);
}
