package udk.android.util;

/**
 * A piece of work that is handed one value, typically a result or a callback argument.
 */
public interface Workable<T> {

	void work(T t);
}
