/*
 * Callback raised when the rendered surface's size is updated.
 */
package udk.android.reader.view.pdf;

public interface RenderedSurfaceListener {
	void onSizeUpdated(RenderedSurfaceEvent event);
}
