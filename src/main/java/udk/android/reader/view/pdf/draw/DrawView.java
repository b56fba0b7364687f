package udk.android.reader.view.pdf.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.res.Message;

/**
 * A transparent sheet over the pages that one finger draws on with the current brush: a pen or
 * an air brush, or an eraser that clears what was drawn. With LibConfiguration.PALM_REJECTION only
 * a stylus draws. The drawing is kept in a bitmap of the view's size.
 */
public class DrawView extends View {

	private final List<Brush> drawBrushes = new ArrayList<Brush>();
	private final List<Brush> eraserBrushes = new ArrayList<Brush>();
	private Brush lastDrawBrush;
	private Brush lastEraserBrush;
	private Brush current;

	private Bitmap layer;
	private Canvas layerCanvas;
	private final Path path = new Path();
	private boolean stroking;
	private boolean moved;
	private float lastX, lastY;
	private boolean drawn;

	public DrawView(Context context) {
		super(context);
		drawBrushes.add(new Pen(Message.PEN, Color.BLACK, 3));
		drawBrushes.add(new Brush(Message.AIR_BRUSH, 0x80FF0000, 16, false));
		eraserBrushes.add(new Brush(Message.ERASER, 0, 24, true));
		lastDrawBrush = current = drawBrushes.get(0);
		lastEraserBrush = eraserBrushes.get(0);
	}

	public List<Brush> getAvailableDrawBrushes() {
		return drawBrushes;
	}

	public List<Brush> getAvailableEraserBrushes() {
		return eraserBrushes;
	}

	public Brush getCurrentBrush() {
		return current;
	}

	public void setCurrentBrush(Brush brush) {
		current = brush;
		if(brush.isEraser()) lastEraserBrush = brush; else lastDrawBrush = brush;
	}

	public boolean isCurrentDrawBrush() {
		return !current.isEraser();
	}

	public boolean isCurrentEraserBrush() {
		return current.isEraser();
	}

	/** Back to the drawing brush used last. */
	public void changeToDrawBrush() {
		current = lastDrawBrush;
	}

	/** To the eraser brush used last. */
	public void changeToEraserBrush() {
		current = lastEraserBrush;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if(w <= 0 || h <= 0) return;
		Bitmap old = layer;
		layer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		layerCanvas = new Canvas(layer);
		if(old != null) layerCanvas.drawBitmap(old, 0, 0, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(layer == null || event.getPointerCount() > 1) return true;
		if(LibConfiguration.PALM_REJECTION && event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) return true;
		float x = event.getX(), y = event.getY();
		switch(event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				path.reset();
				path.moveTo(x, y);
				stroking = true;
				moved = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if(!stroking) break;
				float midX = (lastX + x) / 2, midY = (lastY + y) / 2;
				path.quadTo(lastX, lastY, midX, midY);
				moved = true;
				// the eraser clears as it goes; the other brushes are laid down when the stroke ends
				if(current.isEraser()) {
					commit();
					path.reset();
					path.moveTo(midX, midY);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if(!stroking) break;
				if(moved) path.lineTo(x, y); else path.lineTo(x + 1, y + 1);
				commit();
				path.reset();
				stroking = false;
				break;
		}
		lastX = x;
		lastY = y;
		invalidate();
		return true;
	}

	private void commit() {
		layerCanvas.drawPath(path, current.getPaint());
		if(!current.isEraser()) drawn = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(layer == null) return;
		canvas.drawBitmap(layer, 0, 0, null);
		if(stroking && !current.isEraser()) canvas.drawPath(path, current.getPaint());
	}

	/** A copy of the drawing, the view's size, or null when nothing was drawn. */
	Bitmap getDrawnBitmap() {
		return layer == null || !drawn ? null : layer.copy(Bitmap.Config.ARGB_8888, false);
	}
}
