package udk.android.reader.view.pdf;

import android.graphics.RectF;

/**
 * A finished focus move: the area moved and where it was moved to, on the surface.
 */
public class AnimationEvent {

	public final RectF from;
	public final RectF to;

	public AnimationEvent(RectF from, RectF to) {
		this.from = from;
		this.to = to;
	}
}
