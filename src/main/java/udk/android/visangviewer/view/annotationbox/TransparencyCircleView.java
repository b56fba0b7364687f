/*
 * Draws a round colour swatch with a checkerboard behind it, so a translucent colour shows the
 * squares through it. onDraw clips a grey and white grid to the circle, then paints the chosen
 * colour over it and adds a grey outline. setColor only stores the colour; it shows at the next
 * draw.
 */
package udk.android.visangviewer.view.annotationbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round swatch of the chosen colour over a grey and white checkerboard, so its transparency
 * shows.
 */
public class TransparencyCircleView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int color = Color.BLACK;

	public TransparencyCircleView(Context context) {
		this(context, null);
	}

	public TransparencyCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColor(int color) {
		this.color = color;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The circle fits the shorter side, one pixel in so the outline is not cut off. For a
		// 40×40 view, cx = cy = 20 and radius = 19.
		float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = Math.min(cx, cy) - 1;
		// A view two pixels or less on its shorter side gives no positive radius, so nothing is
		// drawn.
		if(radius <= 0) return;
		Path circle = new Path();
		circle.addCircle(cx, cy, radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(circle);
		// The squares are half a radius wide, so four fit across the circle. For radius 19, cell
		// is 9.5 and i runs from 0 to 4 over 40 pixels.
		float cell = radius / 2;
		for(int i = 0; i * cell < getWidth(); i++) {
			for(int j = 0; j * cell < getHeight(); j++) {
				paint.setColor((i + j) % 2 == 0 ? Color.WHITE : Color.LTGRAY);
				canvas.drawRect(i * cell, j * cell, (i + 1) * cell, (j + 1) * cell, paint);
			}
		}
		canvas.restore();
		paint.setColor(color);
		canvas.drawCircle(cx, cy, radius, paint);
		// The same Paint is used again for the outline and is set back to FILL afterwards, because
		// the squares and the swatch at the next draw need a filled style.
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.GRAY);
		canvas.drawCircle(cx, cy, radius, paint);
		paint.setStyle(Paint.Style.FILL);
	}
}
