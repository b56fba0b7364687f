/*
 * Plain data holder carrying a touch event together with a form field's title, type and annotation
 * index.
 */
package udk.android.reader.view.pdf;

import android.view.MotionEvent;

public class PDFViewFormEvent {
	
	public MotionEvent motionEvent;
	public String formFieldTitle;
	public String formFieldType;
	public int annotationIndexInFormField;
	
}
