package udk.android.util;

/**
 * Mutable holder, so anonymous classes can hand a value out through a final local.
 */
public class StateObject<T> {

	public T value;
}
