package udk.android.util;

/**
 * Creates a new instance each time it is asked, so a library can build objects of the app's
 * subclass.
 */
public interface InstanceFactory<T> {

	T newInstance();
}
