package udk.android.util;

/**
 * Mutable int holder, so anonymous classes can share a changing value through a final local.
 */
public class State {

	public int intState;
}
