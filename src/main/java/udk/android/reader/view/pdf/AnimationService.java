package udk.android.reader.view.pdf;

import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Moves the shown pages of a PDFView, telling its AnimationListeners when a move ended.
 */
public class AnimationService {

	private static final long DURATION = 250;

	private final PDFView pdfView;
	private final List<AnimationListener> listeners = new CopyOnWriteArrayList<AnimationListener>();

	AnimationService(PDFView pdfView) {
		this.pdfView = pdfView;
	}

	public void addListener(AnimationListener listener) {
		if(!listeners.contains(listener)) listeners.add(listener);
	}

	public void removeListener(AnimationListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Scrolls so that from (an area of the shown pages at the shown zoom, from their top-left)
	 * comes inside to (an area of the surface), to its top-left where it is larger; gradually when
	 * animate, on the UI thread.
	 */
	public void startMoveFocus(final RectF from, final RectF to, boolean animate) {
		final PointF start = pdfView.getPan();
		final PointF end = pdfView.panFor(from, to);
		if(!animate) {
			pdfView.setPan(end.x, end.y);
			ended(from, to);
			return;
		}
		pdfView.post(new Runnable() {
			@Override
			public void run() {
				ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(DURATION);
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						float f = (Float) animation.getAnimatedValue();
						pdfView.setPan(start.x + (end.x - start.x) * f, start.y + (end.y - start.y) * f);
						if(f == 1f) ended(from, to);
					}
				});
				animator.start();
			}
		});
	}

	private void ended(RectF from, RectF to) {
		for(AnimationListener l : listeners) l.onAnimationEnded(new AnimationEvent(from, to));
	}
}
