package udk.android.reader.view.pdf.draw;

import android.graphics.Paint;

/**
 * A brush drawing crisp strokes of its colour.
 */
public class Pen extends Brush {

	public Pen(String name, int color, float strokeWidth) {
		super(name, color, strokeWidth, false);
	}

	@Override
	public Paint getPaint() {
		Paint paint = super.getPaint();
		paint.setMaskFilter(null);
		return paint;
	}
}
