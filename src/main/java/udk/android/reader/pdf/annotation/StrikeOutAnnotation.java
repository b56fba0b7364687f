/*
 * Draws a strike-out by stroking a horizontal line through the vertical middle of each rectangle
 * passed to drawQuad.
 */
package udk.android.reader.pdf.annotation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import udk.android.reader.pdf.PDF;
import udk.android.reader.res.Message;

/**
 * A strike-out: a line through the middle of each marked line.
 */
public class StrikeOutAnnotation extends TextMarkupAnnotation {

	public static final String TYPE = "StrikeOut";

	public StrikeOutAnnotation(PDF pdf, int page, double[] box) {
		super(pdf, page, box);
	}

	@Override
	void drawQuad(Canvas canvas, RectF r, Paint paint) {
		// The stroke is a fourteenth of the line height, but at least 1 pixel: a 28-pixel line
		// gets 2 and a 10-pixel line gets 1.
		paint.setStrokeWidth(Math.max(1f, r.height() / 14));
		canvas.drawLine(r.left, r.centerY(), r.right, r.centerY(), paint);
	}

	@Override
	public String getTypeName() {
		return TYPE;
	}

	@Override
	public String getDisplayedTypeName() {
		return Message.STRIKEOUT;
	}
}
