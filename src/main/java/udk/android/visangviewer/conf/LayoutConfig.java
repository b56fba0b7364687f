/*
 * Scales pixel sizes designed for a 960 by 1280 base screen to the actual display. A height ratio
 * and a width ratio are set by initDisplay and setHidingStatus from the stored top, bottom and
 * width. The getDisplay* methods multiply by these ratios, and the adjust* helpers apply the
 * height ratio to a view's size, padding or text size. Both ratios are 0 until one of those two
 * setters runs, so every scaled value is 0 before that.
 */
package udk.android.visangviewer.conf;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import udk.android.visangviewer.utils.LogEx;

public class LayoutConfig {
    private static final String TAG = "LayoutConfig";

    public static final String TOP = "top";
    public static final String BOTTOM = "bottom";
    public static final String WIDTH = "width";

    /**
     * Set only by initDisplay. setHidingStatus changes the ratios without setting it.
     */
    private static boolean isInited;
    public static int top;
    public static int bottom;
    public static int width;

    private static final float defaultDisplayWidth = 960f;
    private static final float defaultDisplayHeight = 1280f;
    private static float ratio;
    private static float wratio;
    private static float currentDisplayHeight;
    private static boolean isHidingStatus;

    public static boolean isHidingStatus() {
        return isHidingStatus;
    }

    /**
     * When hiding, the ratio uses bottom alone; otherwise it uses bottom minus top. With top 50
     * and bottom 1330, hiding gives 1330/1280 ≈ 1.039 and not hiding gives 1280/1280 = 1.0. The
     * hiding branch leaves currentDisplayHeight unchanged.
     */
    public static void setHidingStatus(boolean isHiding) {
        isHidingStatus = isHiding;
        if (isHiding) {
            ratio = bottom / defaultDisplayHeight;
        } else {
            currentDisplayHeight = bottom - top;
            ratio = currentDisplayHeight / defaultDisplayHeight;
        }

        wratio = width / defaultDisplayWidth;
    }

    /**
     * For example, top 0, bottom 1600 and width 1200 give ratio 1.25 and wratio 1.25.
     */
    public static void initDisplay(int top, int bottom, int width) {
        LayoutConfig.top = top;
        LayoutConfig.bottom = bottom;
        LayoutConfig.width = width;
        currentDisplayHeight = LayoutConfig.bottom - LayoutConfig.top;
        ratio = currentDisplayHeight / defaultDisplayHeight;
        wratio = LayoutConfig.width / defaultDisplayWidth;
        LogEx.d(TAG, "ratio : " + ratio + ", current display height : " + currentDisplayHeight + ", wratio : " + wratio);
        isInited = true;
    }

    public static boolean isInited() {
        return isInited;
    }

    public static int getDisplayPixel(int pxOfBaseDisplay) {
        // The cast truncates toward zero: 15 × 0.9 = 13.5 becomes 13.
        return (int) (pxOfBaseDisplay * ratio);
    }

    public static int getDisplayWPixel(int pxOfBaseDisplay) {
        return (int) (pxOfBaseDisplay * wratio);
    }

    public static int getDisplayPixel(float pxOfBaseDisplay) {
        return (int) (pxOfBaseDisplay * ratio);
    }

    public static int getDisplayWPixel(float pxOfBaseDisplay) {
        return (int) (pxOfBaseDisplay * wratio);
    }

    /**
     * Font sizes are not truncated, so they keep their fraction for setTextSize.
     */
    public static float getDisplayFontPixel(int pxOfBaseDisplay) {
        return pxOfBaseDisplay * ratio;
    }

    public static float getDisplayFontPixel(float pxOfBaseDisplay) {
        return pxOfBaseDisplay * ratio;
    }

    public static float getCurrentDisplayHeight() {
        return currentDisplayHeight;
    }

    /**
     * Uses the platform screen density and is independent of ratio and wratio.
     */
    public static int getDipToPixel(Context context, float dp) {
        float px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());

        return (int) px;
    }

    public static float getSpToPixel(Context context, float sp) {
        float px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());

        return px;
    }

    /**
     * Width is scaled by the height ratio, not by wratio. A width or height of zero or less leaves
     * that field as it is, so a negative value such as -1 is never scaled.
     */
    public static void adjustLayoutParam(Activity activity, int viewId, float width, float height) {
        View view = activity.findViewById(viewId);
        if (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (width > 0) params.width = LayoutConfig.getDisplayPixel(width);
            if (height > 0) params.height = LayoutConfig.getDisplayPixel(height);
            view.setLayoutParams(params);
        }
    }

    /**
     * All four sides are scaled by the height ratio.
     */
    public static void adjustLayoutPadding(Activity activity, int viewId, float left, float top, float right, float bottom) {
        View view = activity.findViewById(viewId);
        if (view != null) {
            view.setPadding(LayoutConfig.getDisplayPixel(left), LayoutConfig.getDisplayPixel(top), LayoutConfig.getDisplayPixel(right), LayoutConfig.getDisplayPixel(bottom));
        }
    }

    /**
     * The size is set in raw pixels, so the system applies no further sp scaling. A view that is
     * not a TextView is ignored.
     */
    public static void adjustTextFontSize(Activity activity, int viewId, float size) {
        View view = activity.findViewById(viewId);
        if (view != null && view instanceof TextView) {
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutConfig.getDisplayFontPixel(size));
        }
    }
}
