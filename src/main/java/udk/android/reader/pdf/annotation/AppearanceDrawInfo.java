package udk.android.reader.pdf.annotation;

import android.graphics.RectF;

/**
 * An appearance as PDF content stream operators and the bounds (PDF units) they are laid out in.
 */
public class AppearanceDrawInfo {

	private final String contentStream;
	private final RectF bounds;

	public AppearanceDrawInfo(String contentStream, RectF bounds) {
		this.contentStream = contentStream;
		this.bounds = bounds;
	}

	public String getContentStream() {
		return contentStream;
	}

	public RectF getBounds() {
		return bounds;
	}
}
