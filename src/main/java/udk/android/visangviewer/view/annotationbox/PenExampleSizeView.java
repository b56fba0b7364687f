package udk.android.visangviewer.view.annotationbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Preview of the pen in the tool box: a short line across the middle, in the chosen colour and
 * as thick as the chosen width (in dip).
 */
public class PenExampleSizeView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int strokeWidth = 1;

	public PenExampleSizeView(Context context) {
		this(context, null);
	}

	public PenExampleSizeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.BLACK);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setStrokeWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	public void setColor(int color) {
		paint.setColor(color);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float width = Math.min(getHeight(), strokeWidth * getResources().getDisplayMetrics().density);
		paint.setStrokeWidth(width);
		float y = getHeight() / 2f;
		canvas.drawLine(width / 2 + 1, y, getWidth() - width / 2 - 1, y, paint);
	}
}
