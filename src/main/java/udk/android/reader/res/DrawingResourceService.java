package udk.android.reader.res;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Drawables the library's views are drawn with.
 */
public class DrawingResourceService {

	private static final DrawingResourceService INSTANCE = new DrawingResourceService();

	private DrawingResourceService() {
	}

	public static DrawingResourceService getInstance() {
		return INSTANCE;
	}

	/** A rectangle filled with fillArgb and framed strokeWidth pixels wide in strokeArgb. */
	public Drawable createGetFillAndStrokeRectShapeDrawable(int fillArgb, int strokeArgb, int strokeWidth) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setColor(fillArgb);
		drawable.setStroke(strokeWidth, strokeArgb);
		return drawable;
	}
}
