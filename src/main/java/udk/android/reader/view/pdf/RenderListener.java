/*
 * Callback for finished frames and for loading start and end.
 */
package udk.android.reader.view.pdf;

public interface RenderListener {
	void onFrameRendered(RenderEvent event);
	
	void onNeedLoadingStart();
	void onNeedLoadingEnd();
}
