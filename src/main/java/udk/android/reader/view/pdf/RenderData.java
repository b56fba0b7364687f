package udk.android.reader.view.pdf;

import android.graphics.Bitmap;

/**
 * One rendered image of a page: a whole page (basic) or a tile of it.
 */
public class RenderData {

	/** page */
	public int a;
	/** zoom it was rendered at */
	public float b;
	/** left and top of the image in the page's pixels at that zoom (0 for a whole page) */
	public int c;
	public int d;
	/** width and height */
	public int e;
	public int f;
	/** the image */
	public Bitmap g;
}
