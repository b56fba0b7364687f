/*
 * Subclass of MediaPlayView that adds nothing beyond the context constructor.
 */
package udk.android.visangviewer.view;

import android.content.Context;

import udk.android.widget.media.MediaPlayView;

public class ExMediaPlayView extends MediaPlayView {
    public ExMediaPlayView (Context context) {
		super(context);
	}
}
