package udk.android.reader.view.pdf;

import android.graphics.RectF;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The area of the view the pages are drawn on, in pixels.
 */
public class RenderedSurface {

	public int width;
	public int height;

	private final List<RenderedSurfaceListener> listeners = new CopyOnWriteArrayList<RenderedSurfaceListener>();

	public RectF getBounds() {
		return new RectF(0, 0, width, height);
	}

	public void addListener(RenderedSurfaceListener listener) {
		if(!listeners.contains(listener)) listeners.add(listener);
	}

	public void removeListener(RenderedSurfaceListener listener) {
		listeners.remove(listener);
	}

	/** Takes the new size, telling the listeners when it changed. */
	void update(int width, int height) {
		if(width == this.width && height == this.height) return;
		this.width = width;
		this.height = height;
		for(RenderedSurfaceListener l : listeners) l.onSizeUpdated(new RenderedSurfaceEvent(this));
	}
}
