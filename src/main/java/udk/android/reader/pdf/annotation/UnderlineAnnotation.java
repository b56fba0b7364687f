package udk.android.reader.pdf.annotation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import udk.android.reader.pdf.PDF;
import udk.android.reader.res.Message;

/**
 * An underline: a line along the bottom of each marked line, a fourteenth of its height thick.
 */
public class UnderlineAnnotation extends TextMarkupAnnotation {

	public static final String TYPE = "Underline";

	public UnderlineAnnotation(PDF pdf, int page, double[] box) {
		super(pdf, page, box);
	}

	@Override
	void drawQuad(Canvas canvas, RectF r, Paint paint) {
		float w = Math.max(1f, r.height() / 14);
		paint.setStrokeWidth(w);
		canvas.drawLine(r.left, r.bottom - w / 2, r.right, r.bottom - w / 2, paint);
	}

	@Override
	public String getTypeName() {
		return TYPE;
	}

	@Override
	public String getDisplayedTypeName() {
		return Message.UNDERLINE;
	}
}
