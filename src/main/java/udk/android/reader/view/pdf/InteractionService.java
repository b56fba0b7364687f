package udk.android.reader.view.pdf;

import android.view.MotionEvent;

/**
 * Lets a caller take over the drags on a PDFView (e.g. to move something it draws) instead of
 * them scrolling the pages.
 */
public class InteractionService {

	/** Told of each drag step; returns true when it took the step. */
	public interface DragListener {
		boolean onDrag(MotionEvent down, MotionEvent move, float distanceX, float distanceY);
	}

	private DragListener dragListener;

	public void setDragListener(DragListener listener) {
		dragListener = listener;
	}

	DragListener getDragListener() {
		return dragListener;
	}
}
