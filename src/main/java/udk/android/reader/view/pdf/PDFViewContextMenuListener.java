/*
 * Callbacks for opening a context menu over selected text or a selected annotation, each given the
 * target region, and for closing it.
 */
package udk.android.reader.view.pdf;

import android.graphics.RectF;

public interface PDFViewContextMenuListener {
	
	boolean onActivateContextMenuForSelectedAnnotation(RectF targetRegion);
	
	boolean onActivateContextMenuForSelectedText(RectF targetRegion);
	
	void onDeactivateContextMenu();
	
}
