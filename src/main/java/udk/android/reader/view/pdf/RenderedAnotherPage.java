package udk.android.reader.view.pdf;

import android.graphics.RectF;

/**
 * A page as it is shown: its number and where it is on the surface.
 */
public class RenderedAnotherPage {

	private final int pageNo;
	private final RectF bounds;

	public RenderedAnotherPage(int pageNo, RectF bounds) {
		this.pageNo = pageNo;
		this.bounds = bounds;
	}

	public int getPageNo() {
		return pageNo;
	}

	/** The page on the surface at the shown zoom. */
	public RectF getBounds() {
		return bounds;
	}
}
