package udk.android.util;

import android.util.SparseArray;

import java.util.Collection;
import java.util.Map;

/**
 * Null and emptiness checks for the values the library passes around. isEmpty is true for null or
 * for a value with no length or no elements; whitespace is not trimmed, so " " is not empty.
 */
public class AssignChecker {

	private AssignChecker() {
	}

	public static boolean isAssigned(String s) {
		return !isEmpty(s);
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isAssigned(Collection<?> c) {
		return !isEmpty(c);
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> m) {
		return m == null || m.isEmpty();
	}

	public static boolean isEmpty(SparseArray<?> a) {
		return a == null || a.size() == 0;
	}

	/**
	 * Only null counts as unassigned here, so an empty array is assigned but still isEmpty.
	 */
	public static boolean isAssigned(double[] a) {
		return a != null;
	}

	public static boolean isEmpty(double[] a) {
		return a == null || a.length == 0;
	}

	public static boolean isEmpty(byte[] a) {
		return a == null || a.length == 0;
	}
}
