/*
 * Callbacks from an annotation list: a close request and a click on an item.
 */
package udk.android.reader.view.pdf;

import udk.android.reader.pdf.annotation.Annotation;

public interface AnnotationListViewListener {

	void onCloseRequest();
	
	void onItemClick(Annotation annotation);
}
