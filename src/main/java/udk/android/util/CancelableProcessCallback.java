package udk.android.util;

/**
 * A ProcessCallback for processes the user can abort, e.g. a prompt; onCancel is called then
 * instead of onSuccess or onFailure.
 */
public interface CancelableProcessCallback<S, F> extends ProcessCallback<S, F> {

	void onCancel();
}
