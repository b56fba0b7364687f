/*
 * Renders a PDF page to a Bitmap at the zoom that fits it to a requested width, optionally cropped
 * to a region, and can write the result to an image file. Every overload ends in the nine-argument
 * capturePage, with defaults of the whole width-fit page, region rendering and thumbnail quality.
 */
package udk.android.reader.view.pdf;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import udk.android.reader.pdf.PDF;

public class PageCaptureService {
	
	static public Bitmap capturePage(PDF pdf, int pageIndex, int imageWidth) throws Exception {
		// The default region is the full page: the given width and the page height at the
		// width-fit zoom.
		return capturePage(pdf, pageIndex, imageWidth,
				0, 0, imageWidth, pdf.getPageHeight(pageIndex, pdf.calcurateZoomForWidthFit(pageIndex, imageWidth)));
	}
	
	static public Bitmap capturePage(PDF pdf, int pageIndex, int imageWidth,
			int captureStartPointX, int captureStartPointY, int captureWidth, int captureHeight) throws Exception {
		return capturePage(pdf, pageIndex, imageWidth,
				captureStartPointX, captureStartPointY, captureWidth, captureHeight, false, false);
	}
	
	static public Bitmap capturePage(PDF pdf, int pageIndex, int imageWidth,
			int captureStartPointX, int captureStartPointY, int captureWidth, int captureHeight,
			boolean full, boolean singlePage) throws Exception {
		try {
			float zoom = pdf.calcurateZoomForWidthFit(pageIndex, imageWidth);
			int pageWidth = pdf.getPageWidth(pageIndex, zoom);
			int pageHeight = pdf.getPageHeight(pageIndex, zoom);
			// The region is clamped to the page at this zoom; with page width 800, start x 600 and
			// width 400, the width becomes 200.
			if(captureStartPointX + captureWidth > pageWidth) {
				captureWidth = pageWidth - captureStartPointX;
			}
			if(captureStartPointY + captureHeight > pageHeight) {
				captureHeight = pageHeight - captureStartPointY;
			}
			Bitmap renderedBitmap = null;
			// singlePage renders the whole page and ignores the region; full picks the BASIC
			// render purpose over THUMBNAIL.
			if(singlePage) {
				renderedBitmap = pdf.getRenderedSinglePageBitmap(pageIndex, zoom,
						(full ? PDF.RenderPurpose.BASIC: PDF.RenderPurpose.THUMBNAIL));
			} else {
				renderedBitmap = pdf.getRenderedBitmap(pageIndex, zoom, captureStartPointX, captureStartPointY, captureWidth, captureHeight,
						(full ? PDF.RenderPurpose.BASIC: PDF.RenderPurpose.THUMBNAIL));
			}
			return renderedBitmap;
		} catch(OutOfMemoryError ome) {
			System.gc();
			throw new Exception("need more memory");
		}
	}
	
	static public Bitmap capturePage(PDF pdf, int pageIndex, int imageWidth, boolean full, boolean singlePage) throws Exception {
		return capturePage(pdf, pageIndex, imageWidth,
				0, 0, imageWidth, pdf.getPageHeight(pageIndex, pdf.calcurateZoomForWidthFit(pageIndex, imageWidth)),
						full, singlePage);
	}

	static public void capturePage(PDF pdf, int pageIndex, Bitmap.CompressFormat chooseFormat, String imagePath, int imageWidth) throws Exception {
		write(capturePage(pdf, pageIndex, imageWidth), chooseFormat, imagePath);
	}
	
	static public void capturePage(PDF pdf, int pageIndex, Bitmap.CompressFormat chooseFormat, String imagePath, int imageWidth,
			int captureStartPointX, int captureStartPointY, int captureWidth, int captureHeight) throws Exception {
		write(capturePage(pdf, pageIndex, imageWidth, 
				captureStartPointX, captureStartPointY, captureWidth, captureHeight), chooseFormat, imagePath);
	}

	/**
	 * Compresses at quality 50, which PNG ignores, and closes the stream even when compression
	 * throws.
	 */
	private static void write(Bitmap bitmap, Bitmap.CompressFormat format, String imagePath) throws IOException {
		FileOutputStream out = new FileOutputStream(new File(imagePath));
		try {
			bitmap.compress(format, 50, out);
		} finally {
			out.close();
		}
	}
	
}
