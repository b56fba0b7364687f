package udk.android.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Layout size helpers.
 */
public class LayoutUtil {

	private LayoutUtil() {
	}

	/**
	 * dp to pixels for the context's display, unrounded; 20 dp at density 1.5 gives 30.
	 */
	public static float convertDpToPixel(Context context, float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
}
