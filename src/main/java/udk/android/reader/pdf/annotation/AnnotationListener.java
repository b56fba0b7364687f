package udk.android.reader.pdf.annotation;

import android.view.MotionEvent;

/**
 * Hears the changes of a document's annotations, from its AnnotationService. Added, removed and
 * updated come with each change; appearance changed with every change that the annotation's XFDF
 * shows; imported after an XFDF import (which also tells each new annotation as added);
 * lookuped after a page is read; all invalidated when the document was read again or closed.
 * onSelectedAnnotationChanging returning true keeps the selection as it is.
 */
public interface AnnotationListener {

	void onAnnotationAdded(AnnotationEvent e);

	void onAnnotationFlattened(AnnotationEvent e);

	void onAnnotationAppearenceChanged(AnnotationEvent e);

	void onAnnotationImported(AnnotationEvent e);

	void onAnnotationLookuped(AnnotationEvent e);

	void onAnnotationRemoved(AnnotationEvent e);

	void onAnnotationUpdated(AnnotationEvent e);

	void onAnnotationTapped(AnnotationEvent e, MotionEvent motionEvent);

	void onAnnotationsAllInvalidated();

	void onPredrawnAnnotationBitmapInvalidated(AnnotationEvent e);

	void onSelectedAnnotationChanged(AnnotationEvent e);

	boolean onSelectedAnnotationChanging(AnnotationEvent e);
}
