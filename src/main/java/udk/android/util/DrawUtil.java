package udk.android.util;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Geometry and colour helpers for drawing.
 */
public class DrawUtil {

	private DrawUtil() {
	}

	public static float distance(float x1, float y1, float x2, float y2) {
		return (float) Math.hypot(x2 - x1, y2 - y1);
	}

	public static float distance(PointF p1, PointF p2) {
		return distance(p1.x, p1.y, p2.x, p2.y);
	}

	/**
	 * Returns a new rect grown by amount on every side; a negative amount shrinks it. For example
	 * (10, 10, 20, 20) with 2 gives (8, 8, 22, 22). rect itself is left unchanged.
	 */
	public static RectF expand(RectF rect, float amount) {
		return new RectF(rect.left - amount, rect.top - amount, rect.right + amount, rect.bottom + amount);
	}

	/**
	 * Multiplies every coordinate of rect by rate, in place, i.e. scales it about the origin.
	 * For example (10, 20, 30, 40) with 2 becomes (20, 40, 60, 80).
	 */
	public static void scale(RectF rect, float rate) {
		rect.left *= rate;
		rect.top *= rate;
		rect.right *= rate;
		rect.bottom *= rate;
	}

	/**
	 * The alpha byte of an ARGB colour, 0 to 255.
	 */
	public static int getAlpha(int argb) {
		return (argb >>> 24) & 0xFF;
	}
}
