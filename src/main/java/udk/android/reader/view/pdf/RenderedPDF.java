package udk.android.reader.view.pdf;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import udk.android.reader.pdf.PDF;

/**
 * The document as it is drawn on the surface: the current page (or its double page spread) at
 * the shown zoom and scroll.
 */
public class RenderedPDF {

	private final PDFView pdfView;

	RenderedPDF(PDFView pdfView) {
		this.pdfView = pdfView;
	}

	/** The shown pages on the surface, empty while no document is open. */
	public RectF getBounds() {
		return pdfView.getPageBounds();
	}

	public float width() {
		return getBounds().width();
	}

	/**
	 * The shown pages: each page of the spread when singlePages, else the spread as one page
	 * (numbered by its left page).
	 */
	public List<RenderedAnotherPage> getShownPages(boolean singlePages) {
		List<RenderedAnotherPage> shown = new ArrayList<RenderedAnotherPage>();
		if(!pdfView.isOpened()) return shown;
		RectF bounds = getBounds();
		int[] pages = pdfView.shownPages(pdfView.getPage());
		if(!singlePages) {
			shown.add(new RenderedAnotherPage(pages[0], bounds));
			return shown;
		}
		PDF pdf = pdfView.getPDF();
		float zoom = pdfView.getZooming();
		float left = bounds.left + pdfView.coverOffset(pages[0], zoom);
		for(int page : pages) {
			float w = pdf.getSinglePageWidth(page, zoom);
			shown.add(new RenderedAnotherPage(page, new RectF(left, bounds.top, left + w, bounds.top + pdf.getSinglePageHeight(page, zoom))));
			left += w;
		}
		return shown;
	}

	/**
	 * The zoom of the page's low quality image: half the zoom that fits it in the surface; 0.01
	 * (no image) while the surface has no size.
	 */
	public float getLowQualityZoom(int page) {
		float fit = pdfView.getZoomService().fitZoom(page, 3);
		return fit > 0 ? fit / 2 : 0.01F;
	}

	public void requestRendering() {
		pdfView.requestRendering();
	}

	/** A surface point as a point of the shown pages at the shown zoom, from their top-left. */
	public PointF rs2pdf(PointF point) {
		RectF bounds = getBounds();
		return new PointF(point.x - bounds.left, point.y - bounds.top);
	}
}
