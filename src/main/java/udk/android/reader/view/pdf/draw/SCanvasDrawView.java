package udk.android.reader.view.pdf.draw;

import android.content.Context;

/**
 * The drawing view of the S Pen tool: a DrawView whose pen and eraser buttons switch between its
 * drawing and erasing brushes.
 */
public class SCanvasDrawView extends DrawView {

	public SCanvasDrawView(Context context) {
		super(context);
	}

	public void onPen() {
		changeToDrawBrush();
	}

	public void onErase() {
		changeToEraserBrush();
	}
}
