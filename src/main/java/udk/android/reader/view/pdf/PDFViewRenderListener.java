package udk.android.reader.view.pdf;

import android.graphics.Canvas;

/**
 * Told after each frame of a PDFView is drawn, with the canvas, so that more can be drawn over it.
 */
public interface PDFViewRenderListener {

	void onFrameRendered(Canvas canvas);
}
