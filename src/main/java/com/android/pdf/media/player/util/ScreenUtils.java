package com.android.pdf.media.player.util;

import android.content.Context;

public class ScreenUtils {

	/**
	 * dp to pixels for the context's screen: 10 dp is 20 px at 320 dpi.
	 */
	public static float convertDpToPixel(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().densityDpi / 160f;
	}
}
