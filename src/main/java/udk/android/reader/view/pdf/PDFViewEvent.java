package udk.android.reader.view.pdf;

import android.view.MotionEvent;

/**
 * What a PDFViewListener is told: the current page, the touch that caused the event and, for a
 * tapped link, the link.
 */
public class PDFViewEvent {

	public int page;
	public MotionEvent motionEvent;
	public Link link;

	public PDFViewEvent(int page, MotionEvent motionEvent) {
		this.page = page;
		this.motionEvent = motionEvent;
	}

	/** A link of a page: type 1 goes to page destPage, 3 launches the file destURI, 4 opens the URI destURI. */
	public static class Link {

		private final int type;
		private final String destURI;
		private final int destPage;

		public Link(int type, String destURI, int destPage) {
			this.type = type;
			this.destURI = destURI;
			this.destPage = destPage;
		}

		public int getType() {
			return type;
		}

		public String getDestURI() {
			return destURI;
		}

		public int getDestPage() {
			return destPage;
		}
	}
}
