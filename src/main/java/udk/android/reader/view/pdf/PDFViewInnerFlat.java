/*
 * Plain View implementation of the inner drawing surface, handing page and overlay rendering to a
 * Renderer it creates on attach and disposes on detach. Callers pass a drawing job to
 * requestRender, which stores it and posts an invalidate. onDraw then runs the stored job on the
 * view canvas, or on an offscreen bitmap copied to the screen when useOffscreenBuffer is set.
 * Attach state and visibility changes are reported to the outer PDFView.
 */
package udk.android.reader.view.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import udk.android.util.Workable;

public class PDFViewInnerFlat extends View implements PDFViewInner {

	private PDFView outter;
	private Renderer renderer;
	private static boolean useOffscreenBuffer = false;
	private boolean surfaceValid;
	/**
	 * Last job given to requestRender; it is kept, so every redraw runs it again until it is
	 * replaced.
	 */
	private Workable<Canvas> pendingRender;
	
	private Bitmap offscreenBitmap;
	
	public PDFViewInnerFlat(PDFView outter) {
		super(outter.getContext());
		this.outter = outter;
	}
	
	@Override public View asView() { return this; }
	
	@Override public void clearPrevRenderPage() {
		renderer.clearPrevRenderPage();
	}

	@Override public PDFView getOutter() { return outter; }
	
	@Override public boolean isLastRenderMaybe() { return renderer.isLastRenderMaybe(); }
	
	@Override public boolean isSkipBasicRender() { return false; }

	/**
	 * True only between attach and detach.
	 */
	@Override public boolean isValidSurface() {
		return surfaceValid;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The Renderer exists only while attached, so the methods that delegate to it need the
		// view attached first.
		renderer = new Renderer(this);
		outter.onInnerVisibilityChanged(getVisibility() == View.VISIBLE);
		renderer.initStart();
		surfaceValid = true;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Marked invalid first so surface checks fail before the renderer is disposed.
		surfaceValid = false;
		if(offscreenBitmap != null) {
			offscreenBitmap.recycle();
			offscreenBitmap = null;
		}
		outter.onInnerVisibilityChanged(false);
		renderer.dispose();
		super.onDetachedFromWindow();
	}
	
	@Override protected void onDraw(Canvas canvas) {
		if(useOffscreenBuffer) {
			// The bitmap is recycled and recreated whenever the view size changes, so it always
			// matches getWidth and getHeight.
			if(offscreenBitmap != null && (offscreenBitmap.getWidth() != getWidth() || offscreenBitmap.getHeight() != getHeight())) {
				offscreenBitmap.recycle();
				offscreenBitmap = null;
			}
			if(offscreenBitmap == null) {
				offscreenBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			}
			Canvas offscreenCanvas = new Canvas(offscreenBitmap);
			if(pendingRender != null) {
				pendingRender.work(offscreenCanvas);
			}
			canvas.drawBitmap(offscreenBitmap, 0, 0, null);
		} else {
			if(pendingRender != null) {
				pendingRender.work(canvas);
			}
		}
	}

	@Override public void renderCustomBackground(Canvas canvas) {}
	
	@Override public void renderFrameForCurrentPage(Canvas canvas, boolean skipBackground) {
		renderer.renderFrameForCurrentPage(canvas, skipBackground);
	}
	
	@Override public boolean renderFrameForCurrentPageOverlayAnnotationOnPresenter(Canvas canvas) {
		return renderer.renderFrameForCurrentPageOverlayAnnotationOnPresenter(canvas);
	}
	
	@Override public boolean renderFrameForCurrentPageOverlayAnnotationOnTopLayer(Canvas canvas) {
		return renderer.renderFrameForCurrentPageOverlayAnnotationOnTopLayer(canvas);
	}
	
	@Override public boolean renderFrameForCurrentPageOverlaySticker(Canvas canvas, boolean skipSticker) {
		return renderer.renderFrameForCurrentPageOverlaySticker(canvas, skipSticker);
	}
	
	@Override public void requestRender(Workable<Canvas> workable) {
		pendingRender = workable;
		postInvalidate();
	}
	
	@Override
	public void setVisibility(int visibility) {
		// The outer view is told before super applies the change.
		outter.onInnerVisibilityChanged(visibility == View.VISIBLE);
		super.setVisibility(visibility);
	}
	
}
