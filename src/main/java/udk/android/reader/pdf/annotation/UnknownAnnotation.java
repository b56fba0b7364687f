package udk.android.reader.pdf.annotation;

import android.graphics.Canvas;

import udk.android.reader.pdf.PDF;

/**
 * An annotation of a kind this library does not handle; its own appearance is left to the page.
 */
public class UnknownAnnotation extends Annotation {

	private final String type;

	public UnknownAnnotation(PDF pdf, int page, double[] box, String type) {
		super(pdf, page, box);
		this.type = type;
	}

	@Override
	public boolean isDelegatedDraw() {
		return true;
	}

	@Override
	public void draw(Canvas canvas, float zoom) {
		// drawn by the page
	}

	@Override
	public String getTypeName() {
		return type;
	}

	@Override
	public String getDisplayedTypeName() {
		return type;
	}
}
