package udk.android.reader.pdf.annotation;

import android.graphics.Canvas;
import android.graphics.RectF;

import udk.android.reader.pdf.PDF;
import udk.android.reader.res.Message;
import udk.android.util.DrawUtil;

/**
 * Rectangle markup annotation. The rectangle fills the annotation's area, and the border is drawn
 * inside that area.
 */
public class SquareAnnotation extends ClosedFigureAnnotation {

	public static final String TYPE = "Square";

	public SquareAnnotation(PDF pdf, int page, double[] box) {
		super(pdf, page, box);
	}

	@Override
	public boolean isUseTopLayer() {
		return true;
	}

	@Override
	public void draw(Canvas canvas, float zoom) {
		// Built at rate 1 and scaled by the canvas, as CircleAnnotation does.
		RectF r = area(1f);
		if(r == null) return;
		canvas.save();
		canvas.scale(zoom, zoom);
		if(isHasInnerArgb()) canvas.drawRect(DrawUtil.expand(r, -getBorderWidth()), getFillPaint());
		canvas.drawRect(DrawUtil.expand(r, -getBorderWidth() / 2f), getStrokePaint());
		canvas.restore();
	}

	@Override
	public String getTypeName() {
		return TYPE;
	}

	@Override
	public String getDisplayedTypeName() {
		return Message.RECTANGLE;
	}
}
