package udk.android.util;

/**
 * Result of an asynchronous process: onSuccess with its result or onFailure with its error.
 */
public interface ProcessCallback<S, F> {

	void onSuccess(S result);

	void onFailure(F error);
}
