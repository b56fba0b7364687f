package udk.android.reader.view.pdf;

/**
 * What a TextSelectionListener is told: the page of the selection or of the column fit target.
 */
public class TextSelectionEvent {

	public final int page;

	public TextSelectionEvent(int page) {
		this.page = page;
	}
}
