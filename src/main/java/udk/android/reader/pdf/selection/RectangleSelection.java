package udk.android.reader.pdf.selection;

import android.graphics.RectF;

import udk.android.reader.pdf.PDF;

/**
 * A rectangle on a page in PDF space: {left, bottom, right, top} in points.
 */
public class RectangleSelection {

	private final PDF pdf;
	private final int page;
	private final double[] pgPts;

	public RectangleSelection(PDF pdf, int page, double[] pgPts) {
		this.pdf = pdf;
		this.page = page;
		this.pgPts = pgPts;
	}

	public int getPage() {
		return page;
	}

	public double[] getPgPts() {
		return pgPts;
	}

	/** The rectangle on the page's bitmap at dpi (zoom), origin top-left. */
	public RectF area(float dpi) {
		return pdf.devRect(page, dpi, pgPts);
	}

	@Override
	public String toString() {
		return "[" + pgPts[0] + ", " + pgPts[1] + ", " + pgPts[2] + ", " + pgPts[3] + "]";
	}
}
