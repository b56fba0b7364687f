package udk.android.reader.view.pdf;

import android.graphics.RectF;

import java.util.List;

import udk.android.reader.pdf.PDF;

/**
 * Text selection on a PDFView. So far only the one-off hit test.
 */
public class TextSelectionService {

	/** The words of page hit by area (device space at dpi), in reading order. */
	public static List<String> instantGetHittedText(PDF pdf, int page, float dpi, RectF area) {
		return pdf.getTextInArea(page, dpi, area);
	}
}
