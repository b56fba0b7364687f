package udk.android.reader.view.pdf;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;

import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.PDFEvent;
import udk.android.reader.pdf.PDFListener;
import udk.android.util.LogUtil;
import udk.android.util.ThreadUtil;

/**
 * Renders the page images the shown pages need, on its own thread: each shown page whole (basic)
 * at the zoom, or, where that image would be more than twice the surface's pixels, at a lower
 * zoom with the visible part of the spread in tiles at the zoom. Images of pages more than two
 * pages away are dropped. Subclasses add low quality images (getLowQualityBasicIfExists).
 */
public class RenderDataManagerDefault implements PDFListener {

	private static final int TILE_SIZE = 256;

	private final PDFView.ViewState viewState;
	private final PDF pdf;
	private final RenderedSurface surface;
	private final RenderedPDF renderedPDF;
	private final ZoomService zoomService;

	private final Object lock = new Object();
	/** Held by the render thread while it looks at and renders the document; a close waits for it. */
	private final Object workLock = new Object();
	private final SparseArray<RenderDataSet> basics = new SparseArray<RenderDataSet>();
	private final SparseArray<RenderDataTileContext> tiles = new SparseArray<RenderDataTileContext>();
	private RenderListener renderListener;
	private Thread thread;
	private volatile boolean running;
	private boolean requested;
	private boolean loading;

	RenderDataManagerDefault(PDFView.ViewState viewState, PDF pdf, RenderedSurface surface, RenderedPDF renderedPDF, ZoomService zoomService) {
		this.viewState = viewState;
		this.pdf = pdf;
		this.surface = surface;
		this.renderedPDF = renderedPDF;
		this.zoomService = zoomService;
	}

	void setRenderListener(RenderListener renderListener) {
		this.renderListener = renderListener;
	}

	public void serviceInitStart() {
		pdf.addListener(this);
		running = true;
		thread = new Thread("BasicRenderDataThread") {
			@Override
			public void run() {
				while(running) {
					Runnable job = null;
					synchronized(workLock) {
						try {
							if(viewState.isValidForRender() && !zoomService.isActivated() && !pdf.isNowHasHighPriorityWorkingThanRender()) job = nextJob();
							if(job != null) job.run();
						} catch(Exception e) {
							LogUtil.e(e);
						}
					}
					if(job == null) idle();
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	public void serviceDisposeEnd() {
		running = false;
		request();
		ThreadUtil.joinQuietly(thread);
		thread = null;
		pdf.removeListener(this);
		forceClearAllRenderData(true);
	}

	/** Wakes the render thread to look at what the shown pages need. */
	void request() {
		synchronized(lock) {
			requested = true;
			lock.notifyAll();
		}
	}

	private void idle() {
		boolean ended;
		synchronized(lock) {
			ended = loading;
			loading = false;
			dropFarData();
			try {
				if(running && !requested) lock.wait(1000L);
			} catch(InterruptedException e) {
				LogUtil.e(e);
			}
			requested = false;
		}
		if(ended && renderListener != null) renderListener.onNeedLoadingEnd();
	}

	public void forceClearAllRenderData(boolean clearLowQuality) {
		synchronized(lock) {
			for(int i = 0; i < basics.size(); i++) basics.valueAt(i).clearParts();
			basics.clear();
			for(int i = 0; i < tiles.size(); i++) tiles.valueAt(i).clearTileSet();
			tiles.clear();
		}
	}

	/** The low quality image of page, null when there is none. */
	public RenderDataSet getLowQualityBasicIfExists(int pageNo) {
		return null;
	}

	/** The last whole image rendered of page, at whatever zoom; null when there is none. */
	RenderDataSet getBasic(int page) {
		synchronized(lock) {
			RenderDataSet set = basics.get(page);
			return set != null && set.i.equals(pdf.getUnsafeUidForOpenTime()) ? set : null;
		}
	}

	/** The tiles of the spread whose left page is page, null when there are none. */
	RenderDataSet getTiles(int page) {
		synchronized(lock) {
			RenderDataTileContext context = tiles.get(page);
			return context == null ? null : context.getTileSet();
		}
	}

	/** Whether the shown pages have all the images they need. */
	boolean isComplete() {
		return nextJob() == null;
	}

	/** The zoom of page's whole image when zoom is shown: zoom, or lower for a page too large. */
	float basicZoom(int page, float zoom) {
		float max = 2f * surface.width * surface.height;
		float pixels = (float) pdf.getSinglePageWidth(page, zoom) * pdf.getSinglePageHeight(page, zoom);
		return pixels <= max || max <= 0 ? zoom : zoom * (float) Math.sqrt(max / pixels);
	}

	/** The next image the shown pages need, as work to do; null when they need none. */
	private Runnable nextJob() {
		synchronized(lock) {
			if(!pdf.isOpened()) return null;
			final String uid = pdf.getUnsafeUidForOpenTime();
			final float zoom = zoomService.getZoom();
			boolean tiled = false;
			for(RenderedAnotherPage shown : renderedPDF.getShownPages(true)) {
				final int page = shown.getPageNo();
				final float z = basicZoom(page, zoom);
				RenderDataSet basic = getBasic(page);
				if(basic == null || basic.c != z) {
					if(basic == null && getLowQualityBasicIfExists(page) == null && !loading) {
						loading = true;
						if(renderListener != null) renderListener.onNeedLoadingStart();
					}
					return new Runnable() {
						public void run() {
							renderBasic(uid, page, z);
						}
					};
				}
				tiled |= z < zoom;
			}
			return tiled ? nextTileJob(uid, zoom) : null;
		}
	}

	private Runnable nextTileJob(String uid, float zoom) {
		RenderedAnotherPage spread = renderedPDF.getShownPages(false).get(0);
		final int page = spread.getPageNo();
		RectF bounds = spread.getBounds();
		float offset = viewStateCoverOffset(page);
		RectF visible = new RectF(bounds.left + offset, bounds.top, bounds.right, bounds.bottom);
		float left = visible.left;
		if(!visible.intersect(0, 0, surface.width, surface.height)) return null;
		RenderDataSet request = new RenderDataSet();
		request.a = 2;
		request.b = page;
		request.c = zoom;
		request.d = TILE_SIZE;
		request.e = new Rect((int) (visible.left - left), (int) (visible.top - bounds.top), (int) Math.ceil(visible.right - left), (int) Math.ceil(visible.bottom - bounds.top));
		request.i = uid;
		request.j = new Point(pdf.getPageWidth(page, zoom), pdf.getPageHeight(page, zoom));
		RenderDataTileContext context = tiles.get(page);
		if(context == null) {
			context = new RenderDataTileContext();
			tiles.put(page, context);
		}
		context.setSourceSet(request);
		context.updateTiles();
		final RenderDataSet tileSet = context.getTileSet();
		Rect need = request.calcurateReqTilesRect();
		for(int y = need.top; y < need.bottom; y += TILE_SIZE) {
			for(int x = need.left; x < need.right; x += TILE_SIZE) {
				if(tileSet.hasPartAt(x, y)) continue;
				final Rect tile = new Rect(x, y, Math.min(x + TILE_SIZE, request.j.x), Math.min(y + TILE_SIZE, request.j.y));
				return new Runnable() {
					public void run() {
						renderTile(tileSet, tile);
					}
				};
			}
		}
		return null;
	}

	private float viewStateCoverOffset(int page) {
		return viewState.coverOffset(page, zoomService.getZooming());
	}

	private void renderBasic(String uid, int page, float zoom) {
		Bitmap bitmap = pdf.getSubThreadThumbnailedBitmap(page, zoom, true, false, true);
		if(bitmap == null) return;
		RenderData data = new RenderData();
		data.a = page;
		data.b = zoom;
		data.e = bitmap.getWidth();
		data.f = bitmap.getHeight();
		data.g = bitmap;
		RenderDataSet set = new RenderDataSet();
		set.a = 1;
		set.b = page;
		set.c = zoom;
		set.i = uid;
		set.addPart(data);
		synchronized(lock) {
			RenderDataSet old = basics.get(page);
			basics.put(page, set);
			if(old != null) old.clearParts();
		}
		renderedPDF.requestRendering();
	}

	private void renderTile(RenderDataSet tileSet, Rect tile) {
		Bitmap bitmap = pdf.getRenderedBitmap(tileSet.b, tileSet.c, tile.left, tile.top, tile.width(), tile.height(), PDF.RenderPurpose.BASIC, false);
		if(bitmap == null) return;
		RenderData data = new RenderData();
		data.a = tileSet.b;
		data.b = tileSet.c;
		data.c = tile.left;
		data.d = tile.top;
		data.e = tile.width();
		data.f = tile.height();
		data.g = bitmap;
		tileSet.addPart(data);
		renderedPDF.requestRendering();
	}

	/** Drops the images of pages more than two pages from the current one, and tiles not shown. */
	private void dropFarData() {
		int current = viewState.getPage();
		for(int i = basics.size() - 1; i >= 0; i--) {
			if(Math.abs(basics.keyAt(i) - current) > 2) {
				basics.valueAt(i).clearParts();
				basics.removeAt(i);
			}
		}
		int spread = viewState.getSpreadPage();
		for(int i = tiles.size() - 1; i >= 0; i--) {
			if(tiles.keyAt(i) != spread) {
				tiles.valueAt(i).clearTileSet();
				tiles.removeAt(i);
			}
		}
	}

	@Override
	public void onClose(PDFEvent event) {
		synchronized(workLock) {
			forceClearAllRenderData(false);
		}
	}

	@Override
	public void onOpen(PDFEvent event) {}

	@Override
	public void onPDFReady(PDFEvent event) {}

	@Override
	public void onStatusChanging(PDFEvent event) {}

	@Override
	public void onStatusChanged(PDFEvent event) {
		request();
	}

	@Override
	public void onMemoryLack(PDFEvent event) {
		forceClearAllRenderData(true);
	}

	@Override
	public void onNeedLoadingStart() {}

	@Override
	public void onNeedLoadingEnd() {}
}
