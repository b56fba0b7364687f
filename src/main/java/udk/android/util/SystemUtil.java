package udk.android.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.ResultReceiver;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Screen, theme and soft keyboard helpers.
 */
public class SystemUtil {

	private SystemUtil() {
	}

	/**
	 * Rounds to the nearest pixel, e.g. 5 dip at density 2.0 gives 10.
	 */
	public static int dipToPixel(Context context, float dip) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				context.getResources().getDisplayMetrics()));
	}

	/**
	 * The logical density of the display, 1.0 for mdpi and 2.0 for xhdpi.
	 */
	public static float getDisplayMetricsDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	public static Display getDisplay(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay();
	}

	/**
	 * True when the context's theme is a light one, i.e. its primary text colour is dark, so views
	 * placed in dialogs of that theme need a white background to stay readable.
	 */
	public static boolean needWhiteBackgroundForTheme(Context context) {
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		try {
			int color = a.getColor(0, Color.WHITE);
			int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
			return luminance < 128;
		} finally {
			a.recycle();
		}
	}

	/**
	 * Asks the IME to show the keyboard for view, which should already have focus. resultReceiver
	 * may be null.
	 */
	public static void showSoftInput(View view, ResultReceiver resultReceiver) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null) imm.showSoftInput(view, 0, resultReceiver);
	}

	/**
	 * Hides the keyboard opened for view's window. resultReceiver may be null.
	 */
	public static void hideSoftInput(View view, ResultReceiver resultReceiver) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0, resultReceiver);
	}
}
