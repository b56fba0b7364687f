package udk.android.reader.view.pdf.draw;

import android.graphics.BlurMaskFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * A brush of a DrawView: a name, a colour (ARGB) and a stroke width in pixels. A plain brush
 * draws soft edged strokes (an air brush); an eraser brush clears what was drawn.
 */
public class Brush {

	private final String name;
	private final boolean eraser;
	private int color;
	private float strokeWidth;

	public Brush(String name, int color, float strokeWidth, boolean eraser) {
		this.name = name;
		this.color = color;
		this.strokeWidth = strokeWidth;
		this.eraser = eraser;
	}

	public String getName() {
		return name;
	}

	public boolean isEraser() {
		return eraser;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	/** The paint a stroke of this brush is drawn with. */
	public Paint getPaint() {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(strokeWidth);
		if(eraser) {
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		} else {
			paint.setColor(color);
			paint.setMaskFilter(new BlurMaskFilter(Math.max(1, strokeWidth / 2), BlurMaskFilter.Blur.NORMAL));
		}
		return paint;
	}
}
