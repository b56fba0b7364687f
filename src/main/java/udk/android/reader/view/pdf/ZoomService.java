package udk.android.reader.view.pdf;

import udk.android.reader.env.LibConfiguration;

/**
 * The zoom of a PDFView (pixels per PDF point): the zoom the page images are rendered at, and the
 * zoom shown while a pinch goes on (activated), which becomes the zoom at its end. The least zoom
 * fits the page as LibConfiguration.ZOOM_MIN_DEFAULT_METHOD says.
 */
public class ZoomService {

	private final PDFView pdfView;
	private volatile float zoom = 1f;
	private volatile float zooming = 1f;
	private volatile boolean activated;

	ZoomService(PDFView pdfView) {
		this.pdfView = pdfView;
	}

	/** Whether a pinch zoom is going on. */
	public boolean isActivated() {
		return activated;
	}

	public float getZoom() {
		return zoom;
	}

	public float getZooming() {
		return zooming;
	}

	/**
	 * The zoom at which the page as shown (its spread in double page viewing) fits the surface:
	 * method 1 its width, 2 its height, 3 the whole page; 0 while there is no surface or document.
	 */
	public float fitZoom(int page, int method) {
		RenderedSurface surface = pdfView.getRenderedSurface();
		if(surface.width <= 0 || surface.height <= 0 || !pdfView.getPDF().isValidPage(page)) return 0;
		float zw = surface.width / pdfView.spreadWidth(page, 1f);
		float zh = surface.height / (float) pdfView.getPDF().getPageHeight(page, 1f);
		return method == 1 ? zw : method == 2 ? zh : Math.min(zw, zh);
	}

	float getMinZoom() {
		return fitZoom(pdfView.getPage(), LibConfiguration.ZOOM_MIN_DEFAULT_METHOD);
	}

	/** z kept between the least zoom and PDFView.ZOOM_MAX. */
	float clamp(float z) {
		float min = getMinZoom();
		if(min <= 0) return z;
		return Math.max(min, Math.min(z, Math.max(min, PDFView.ZOOM_MAX)));
	}

	void set(float z) {
		zoom = zooming = z;
	}

	void begin() {
		activated = true;
	}

	void setZooming(float z) {
		zooming = z;
	}

	void end() {
		activated = false;
		zoom = zooming;
	}
}
