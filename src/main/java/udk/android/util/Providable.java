package udk.android.util;

/**
 * Supplies a value on demand, evaluated each time provide is called.
 */
public interface Providable<T> {

	T provide();
}
