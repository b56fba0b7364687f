/*
 * Keeps the picked colour as an HSV triple that touches edit and onDraw reads; each change goes
 * through colorChanged, which paints the preview view and redraws. onSizeChanged lays out the
 * square and hue bar from the view's height, and both drawing and touch mapping use those
 * rectangles. Until setInitialColor runs, hsv is all zero, which is black.
 */
package udk.android.visangviewer.view.annotationbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * HSV colour picker: a saturation (left to right) by value (top to bottom) square for the hue
 * chosen on the hue bar below it. The colour picked is shown on the selected colour view.
 */
public class HSVColorPickerView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float[] hsv = { 0f, 0f, 0f };
	private View selectedColorView;
	private final RectF square = new RectF();
	private final RectF hueBar = new RectF();
	private boolean touchingHue;

	public HSVColorPickerView(Context context) {
		this(context, null);
	}

	public HSVColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSelectedColorView(View selectedColorView) {
		this.selectedColorView = selectedColorView;
	}

	/** Shows color (opaque) as the one picked. */
	public void setInitialColor(int color) {
		Color.colorToHSV(color, hsv);
		colorChanged();
	}

	public Integer getSelectedColor() {
		return Color.HSVToColor(hsv);
	}

	private void colorChanged() {
		if(selectedColorView != null) selectedColorView.setBackgroundColor(getSelectedColor());
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// The height asked for is 6/5 of the width, e.g. 500 wide asks for 600, limited by the
		// height spec.
		setMeasuredDimension(width, resolveSize(width * 6 / 5, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// For h = 600: gap 25 and bar 75, so the square spans 25..475 and the hue bar 500..575.
		float gap = h / 24f;
		float barHeight = h / 8f;
		square.set(0, gap, w, h - barHeight - 2 * gap);
		hueBar.set(0, h - barHeight - gap, w, h - gap);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn before the first layout.
		if(square.isEmpty()) return;
		int hue = Color.HSVToColor(new float[] { hsv[0], 1f, 1f });
		paint.setShader(new LinearGradient(square.left, 0, square.right, 0, Color.WHITE, hue, Shader.TileMode.CLAMP));
		canvas.drawRect(square, paint);
		// A transparent-to-black vertical gradient over the white-to-hue one darkens rows towards
		// the bottom.
		paint.setShader(new LinearGradient(0, square.top, 0, square.bottom, 0, Color.BLACK, Shader.TileMode.CLAMP));
		canvas.drawRect(square, paint);
		int[] hues = new int[7];
		// Seven stops at 0, 60 … 360 degrees, so the bar starts and ends on red.
		for(int i = 0; i < hues.length; i++) hues[i] = Color.HSVToColor(new float[] { i * 60f, 1f, 1f });
		paint.setShader(new LinearGradient(hueBar.left, 0, hueBar.right, 0, hues, null, Shader.TileMode.CLAMP));
		canvas.drawRect(hueBar, paint);
		paint.setShader(null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		// Value is inverted because the square's top row is the brightest.
		float x = square.left + hsv[1] * square.width(), y = square.top + (1 - hsv[2]) * square.height();
		canvas.drawCircle(x, y, hueBar.height() / 3, paint);
		x = hueBar.left + hsv[0] / 360f * hueBar.width();
		canvas.drawRect(x - 2, hueBar.top, x + 2, hueBar.bottom, paint);
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The down event alone picks which control the gesture edits, so dragging off the bar
		// keeps changing hue.
		if(event.getAction() == MotionEvent.ACTION_DOWN) touchingHue = event.getY() > square.bottom;
		// The bar shares the square's width, so one fraction serves both; e.g. halfway across
		// gives hue 180.
		float x = Math.max(0, Math.min(1, (event.getX() - square.left) / square.width()));
		if(touchingHue) {
			hsv[0] = Math.min(359.9f, x * 360f);
		} else {
			hsv[1] = x;
			hsv[2] = 1 - Math.max(0, Math.min(1, (event.getY() - square.top) / square.height()));
		}
		colorChanged();
		return true;
	}
}
