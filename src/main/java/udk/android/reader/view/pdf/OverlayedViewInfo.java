/*
 * Holds the page, bounds, resource, tag and unregister callback for a view overlaid on a page;
 * only the page can change after construction.
 */
package udk.android.reader.view.pdf;

import android.graphics.RectF;

import java.util.UUID;

public class OverlayedViewInfo {
	private int page;
	private String resource;
	private RectF bounds;

	private Runnable onUnregistered;

	private String tag;

	/**
	 * Returns the same RectF that was passed as bounds100, not a copy.
	 */
	public RectF getBounds100() {
		return bounds;
	}

	public Runnable getOnUnregistered() {
		return onUnregistered;
	}

	public int getPage() {
		return page;
	}

	public String getResource() {
		return resource;
	}

	public String getTag() {
		return tag;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public OverlayedViewInfo(int page, RectF bounds100, Runnable onUnregistered, String resource) {
		// Without a tag a random UUID string is used, so each such instance gets its own tag.
		this(UUID.randomUUID().toString(), page, bounds100, onUnregistered, resource);
	}

	/**
	 * <b>[ LIFE CYCLE ]</b>
	 */
	public OverlayedViewInfo(String tag, int page, RectF bounds100, Runnable onUnregistered, String resource) {
		this.tag = tag;
		this.page = page;
		this.bounds = bounds100;
		this.onUnregistered = onUnregistered;
		this.resource = resource;
	}

}
