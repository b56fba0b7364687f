package udk.android.reader.view.pdf;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * The images rendered for a page at one zoom: one whole page image (type 1, basic) or the tiles
 * of the requested area (type 2). Parts are read and cleared under the set's lock; clearParts
 * recycles their images.
 */
public class RenderDataSet {

	/** type: 1 basic, 2 tile */
	public int a;
	/** page */
	public int b;
	/** zoom */
	public float c;
	/** tile size in pixels */
	public int d;
	/** the requested area in the page's pixels at zoom c */
	public Rect e;
	/** the open of the document the set belongs to (its open-time uid) */
	public String i;
	/** the page's size in pixels at zoom c */
	public Point j;

	private final List<RenderData> parts = new ArrayList<RenderData>();

	public synchronized void addPart(RenderData data) {
		parts.add(data);
	}

	public synchronized RenderData getPart(int index) {
		return parts.get(index);
	}

	public synchronized int getPartCount() {
		return parts.size();
	}

	public synchronized void removePart(int index) {
		RenderData data = parts.remove(index);
		if(data.g != null) data.g.recycle();
	}

	public synchronized void clearParts() {
		for(RenderData data : parts) {
			if(data.g != null) data.g.recycle();
		}
		parts.clear();
	}

	/** Whether a tile starting at left, top is there. */
	synchronized boolean hasPartAt(int left, int top) {
		for(RenderData data : parts) {
			if(data.c == left && data.d == top) return true;
		}
		return false;
	}

	/**
	 * The requested area grown to whole tiles and kept inside the page, e.g. area 300,300-700,500
	 * with 256 pixel tiles on a 1000 by 1000 page gives 256,256-768,512.
	 */
	public Rect calcurateReqTilesRect() {
		Rect r = new Rect(e.left / d * d, e.top / d * d, (e.right + d - 1) / d * d, (e.bottom + d - 1) / d * d);
		r.intersect(0, 0, j.x, j.y);
		return r;
	}
}
