package udk.android.reader.view.pdf;

/**
 * The rendered surface whose size changed.
 */
public class RenderedSurfaceEvent {

	public final RenderedSurface surface;

	public RenderedSurfaceEvent(RenderedSurface surface) {
		this.surface = surface;
	}
}
