package udk.android.util;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * View helpers.
 */
public class ViewUtil {

	private ViewUtil() {
	}

	/**
	 * Flashes view as touch feedback: its background becomes color for duration milliseconds and
	 * is then restored to the drawable it had before.
	 */
	public static void toggleViewBackgroundFor(final View view, int color, long duration) {
		final Drawable original = view.getBackground();
		view.setBackgroundColor(color);
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.setBackground(original);
			}
		}, duration);
	}
}
