package udk.android.reader.view.pdf;

import android.graphics.Canvas;

/**
 * A frame drawn on canvas; complete when it was drawn from page images at the current zoom.
 */
public class RenderEvent {

	public final Canvas canvas;
	public final boolean complete;

	public RenderEvent(Canvas canvas, boolean complete) {
		this.canvas = canvas;
		this.complete = complete;
	}
}
