package udk.android.util;

/**
 * Handles the value a finished job produces, e.g. the file a save wrote.
 */
public interface WorkHandler<T> {

	void work(T t);
}
