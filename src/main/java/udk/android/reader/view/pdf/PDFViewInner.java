package udk.android.reader.view.pdf;

import android.graphics.Canvas;
import android.view.View;

import udk.android.util.Workable;

/**
 * The drawing view inside a PDFView (made by a PDFViewInnerFactory). It draws the frames its
 * Renderer makes: the page images, then the overlays over them.
 */
public interface PDFViewInner {

	View asView();

	/** Forgets the page drawn last, so the next frame does not reuse it. */
	void clearPrevRenderPage();

	PDFView getOutter();

	/** Whether the last frame was drawn from page images at the current zoom, with nothing left to render. */
	boolean isLastRenderMaybe();

	boolean isSkipBasicRender();

	boolean isValidSurface();

	void renderCustomBackground(Canvas canvas);

	void renderFrameForCurrentPage(Canvas canvas, boolean skipBackground);

	boolean renderFrameForCurrentPageOverlayAnnotationOnPresenter(Canvas canvas);

	boolean renderFrameForCurrentPageOverlayAnnotationOnTopLayer(Canvas canvas);

	boolean renderFrameForCurrentPageOverlaySticker(Canvas canvas, boolean skipSticker);

	/** Has workable draw the frames of this view from now on. */
	void requestRender(Workable<Canvas> workable);
}
