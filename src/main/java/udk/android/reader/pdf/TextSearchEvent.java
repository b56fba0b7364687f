package udk.android.reader.pdf;

/**
 * What a TextSearchListener is told: the page searched from, or the page where hits were found.
 */
public class TextSearchEvent {

	public final int page;

	public TextSearchEvent(int page) {
		this.page = page;
	}
}
