package udk.android.reader.view.pdf;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.List;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.AnnotationService;
import udk.android.reader.pdf.annotation.TextAnnotation;
import udk.android.reader.pdf.selection.QuadrangleSelection;
import udk.android.util.Workable;

/**
 * Draws the frames of a PDFViewInner: the background, each shown page from its best image (the
 * page at the zoom, else a lower zoom or low quality one scaled, else white), the tiles over it,
 * the search hits, the selected text and the paragraph read aloud; then the overlays (the
 * annotations, which the page images leave out, in their layers), and tells the PDFView the frame
 * was rendered.
 */
public class Renderer {

	private static final int COLOR_SEARCHED = 0x66FFFF00;
	private static final int COLOR_SELECTED = 0x4433B5E5;
	private static final int LAYER_PAGE = 1, LAYER_TOP = 2, LAYER_STICKER = 3;

	private final PDFViewInner inner;
	private final PDFView pdfView;
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint fillPaint = new Paint();
	private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private volatile int lastRenderPage;

	public Renderer(PDFViewInner inner) {
		this.inner = inner;
		this.pdfView = inner.getOutter();
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setColor(0xFF33B5E5);
		outlinePaint.setStrokeWidth(LibConfiguration.dip2pixel(2));
	}

	/** Starts rendering page images and has the inner draw the frames. */
	public void initStart() {
		pdfView.getRenderDataManager().serviceInitStart();
		inner.requestRender(new Workable<Canvas>() {
			@Override
			public void work(Canvas canvas) {
				inner.renderFrameForCurrentPage(canvas, false);
				inner.renderFrameForCurrentPageOverlayAnnotationOnPresenter(canvas);
				inner.renderFrameForCurrentPageOverlayAnnotationOnTopLayer(canvas);
				inner.renderFrameForCurrentPageOverlaySticker(canvas, false);
				pdfView.onFrameRendered(new RenderEvent(canvas, inner.isLastRenderMaybe()));
			}
		});
	}

	public void dispose() {
		pdfView.getRenderDataManager().serviceDisposeEnd();
	}

	public void clearPrevRenderPage() {
		lastRenderPage = 0;
	}

	/** Whether the last frame showed the current page from all the images it needs. */
	public boolean isLastRenderMaybe() {
		return lastRenderPage != 0 && lastRenderPage == pdfView.getPage();
	}

	public void renderFrameForCurrentPage(Canvas canvas, boolean skipBackground) {
		if(!skipBackground) {
			canvas.drawColor(Color.rgb(LibConfiguration.DEFAULT_BACKGROUND_COLOR_R, LibConfiguration.DEFAULT_BACKGROUND_COLOR_G, LibConfiguration.DEFAULT_BACKGROUND_COLOR_B));
			inner.renderCustomBackground(canvas);
		}
		lastRenderPage = 0;
		if(!pdfView.isOpened() || inner.isSkipBasicRender()) return;
		RenderDataManagerDefault manager = pdfView.getRenderDataManager();
		List<RenderedAnotherPage> shown = pdfView.getRenderedPDF().getShownPages(true);
		fillPaint.setColor(Color.WHITE);
		for(RenderedAnotherPage page : shown) {
			canvas.drawRect(page.getBounds(), fillPaint);
			RenderDataSet basic = manager.getBasic(page.getPageNo());
			drawWhole(canvas, basic != null ? basic : manager.getLowQualityBasicIfExists(page.getPageNo()), page.getBounds());
		}
		if(!shown.isEmpty()) drawTiles(canvas, manager.getTiles(shown.get(0).getPageNo()));
		for(RenderedAnotherPage page : shown) {
			fillPaint.setColor(COLOR_SEARCHED);
			drawRanges(canvas, page, pdfView.getTextSearchService().getSearchedForPage(page.getPageNo()));
			TextSelectionService selection = pdfView.getTextSelectionService();
			fillPaint.setColor(COLOR_SELECTED);
			if(selection.isTextSelected() && selection.getSelectedPage() == page.getPageNo()) drawRanges(canvas, page, selection.getSelectedRanges());
			PDFReadingService reading = pdfView.getReadingService();
			fillPaint.setColor(LibConfiguration.AUDIO_TEXT_HIGHLIGHT_COLOR);
			if(reading.isActivated() && page.getPageNo() == pdfView.getPage()) drawRanges(canvas, page, reading.getCurrentTextRanges());
		}
		if(!pdfView.getZoomService().isActivated() && manager.isComplete()) lastRenderPage = pdfView.getPage();
		else manager.request();
	}

	private void drawWhole(Canvas canvas, RenderDataSet set, RectF dst) {
		if(set == null) return;
		synchronized(set) {
			if(set.getPartCount() > 0 && !set.getPart(0).g.isRecycled()) canvas.drawBitmap(set.getPart(0).g, null, dst, bitmapPaint);
		}
	}

	private void drawTiles(Canvas canvas, RenderDataSet tiles) {
		if(tiles == null) return;
		RectF bounds = pdfView.getPageBounds();
		float left = bounds.left + pdfView.coverOffset(tiles.b, pdfView.getZooming());
		float rate = pdfView.getZooming() / tiles.c;
		synchronized(tiles) {
			for(int i = 0; i < tiles.getPartCount(); i++) {
				RenderData tile = tiles.getPart(i);
				if(tile.g.isRecycled()) continue;
				canvas.drawBitmap(tile.g, null, new RectF(left + tile.c * rate, bounds.top + tile.d * rate, left + (tile.c + tile.e) * rate,
						bounds.top + (tile.d + tile.f) * rate), bitmapPaint);
			}
		}
	}

	private void drawRanges(Canvas canvas, RenderedAnotherPage page, List<QuadrangleSelection> ranges) {
		if(ranges == null) return;
		float zoom = pdfView.getZooming();
		for(QuadrangleSelection range : ranges) {
			RectF r = range.area(zoom);
			r.offset(page.getBounds().left, page.getBounds().top);
			canvas.drawRect(r, fillPaint);
		}
	}

	/** Draws the page's annotations over the page images; false when it drew nothing. */
	public boolean renderFrameForCurrentPageOverlayAnnotationOnPresenter(Canvas canvas) {
		return drawAnnotations(canvas, LAYER_PAGE);
	}

	/**
	 * Draws the annotations of the top layer (LibConfiguration.USE_TOP_LAYER_ANNOTATION), what is
	 * being made, the outline of the selected annotation and the quiz marks; false when it drew
	 * nothing.
	 */
	public boolean renderFrameForCurrentPageOverlayAnnotationOnTopLayer(Canvas canvas) {
		if(!pdfView.isOpened()) return false;
		boolean drawn = drawAnnotations(canvas, LAYER_TOP);
		drawn |= pdfView.getCreatingService().draw(canvas);
		Annotation selected = pdfView.getAnnotationService().getSelected();
		float zoom = pdfView.getZooming();
		for(RenderedAnotherPage page : pdfView.getRenderedPDF().getShownPages(true)) {
			drawn |= pdfView.getQuizService().draw(canvas, page.getPageNo(), page.getBounds(), zoom);
			if(selected == null || selected.getPage() != page.getPageNo()) continue;
			Path outline = new Path();
			for(PointF p : selected.getPathPoints(zoom)) {
				if(outline.isEmpty()) outline.moveTo(p.x, p.y); else outline.lineTo(p.x, p.y);
			}
			outline.offset(page.getBounds().left, page.getBounds().top);
			canvas.drawPath(outline, outlinePaint);
			drawn = true;
		}
		return drawn;
	}

	/** Draws the note icons (stickers) over the page, unless skipSticker; false when it drew nothing. */
	public boolean renderFrameForCurrentPageOverlaySticker(Canvas canvas, boolean skipSticker) {
		return !skipSticker && drawAnnotations(canvas, LAYER_STICKER);
	}

	/** Draws the shown annotations of layer that draw themselves (the page images leave them out). */
	private boolean drawAnnotations(Canvas canvas, int layer) {
		if(!pdfView.isOpened()) return false;
		AnnotationService service = pdfView.getAnnotationService();
		float zoom = pdfView.getZooming();
		boolean drawn = false;
		for(RenderedAnotherPage page : pdfView.getRenderedPDF().getShownPages(true)) {
			canvas.save();
			canvas.translate(page.getBounds().left, page.getBounds().top);
			for(Annotation a : service.getAnnotationsFromCached(page.getPageNo())) {
				int of = a instanceof TextAnnotation ? LAYER_STICKER : LibConfiguration.USE_TOP_LAYER_ANNOTATION && a.isUseTopLayer() ? LAYER_TOP : LAYER_PAGE;
				if(of != layer || a.isDelegatedDraw() || !service.isScreenDisplayed(a)) continue;
				a.draw(canvas, zoom);
				drawn = true;
			}
			canvas.restore();
		}
		return drawn;
	}
}
