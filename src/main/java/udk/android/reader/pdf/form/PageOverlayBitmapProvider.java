package udk.android.reader.pdf.form;

import android.graphics.Bitmap;

/**
 * Gives the bitmap drawn over a page (e.g. handwriting on a form), or null when there is none;
 * form data export stores it with the page's fields.
 */
public interface PageOverlayBitmapProvider {

	Bitmap getPageOverlayBitmap(int page);
}
