/*
 * Draws a highlight by filling each rectangle passed to drawQuad with the given paint in multiply
 * mode.
 */
package udk.android.reader.pdf.annotation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import udk.android.reader.pdf.PDF;
import udk.android.reader.res.Message;

/**
 * A highlight: each line is multiplied with its colour, so the text stays readable.
 */
public class HighlightAnnotation extends TextMarkupAnnotation {

	public static final String TYPE = "Highlight";

	public HighlightAnnotation(PDF pdf, int page, double[] box) {
		super(pdf, page, box);
	}

	@Override
	void drawQuad(Canvas canvas, RectF r, Paint paint) {
		// Multiply keeps the text visible: white paper times yellow gives yellow, while black text
		// times any colour stays black. The mode is set on the paint it is given, so the paint
		// keeps it after this call.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		canvas.drawRect(r, paint);
	}

	@Override
	public String getTypeName() {
		return TYPE;
	}

	@Override
	public String getDisplayedTypeName() {
		return Message.HIGHLIGHT;
	}
}
