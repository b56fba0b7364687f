package udk.android.reader.pdf.selection;

import android.graphics.RectF;

import udk.android.reader.pdf.PDF;

/**
 * A quadrilateral on a page in PDF space, as the QuadPoints of a markup annotation: x1 y1 (upper
 * left), x2 y2 (upper right), x3 y3 (lower left), x4 y4 (lower right), in points.
 */
public class QuadrangleSelection {

	private final PDF pdf;
	private final int page;
	private final double[] pgPts;
	private String content;

	public QuadrangleSelection(PDF pdf, int page, double[] pgPts) {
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

	/** The text the quadrilateral stands for, e.g. a search hit; null when it has none. */
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/** The bounds of the quadrilateral on the page's bitmap at dpi (zoom), origin top-left. */
	public RectF area(float dpi) {
		return pdf.devRect(page, dpi, pgPts);
	}
}
