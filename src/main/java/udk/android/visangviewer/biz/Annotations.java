/*
 * Holds one list of annotations in a lazily created shared instance. dispose empties that list and
 * drops the instance, so the next getInstance builds a new, empty holder.
 */
package udk.android.visangviewer.biz;

import android.util.Log;

import java.util.List;

import udk.android.reader.pdf.annotation.Annotation;

public class Annotations {

	private int page;
	private List<Annotation> annotation;
	private static Annotations instance;

	public static Annotations getInstance() {
		if (instance == null) {
			Log.e("getInstance", "getInstance!!!!!!!!!");
			instance = new Annotations();
		}
		return instance;
	}

	public Annotations() {

	}

	public List<Annotation> getAnnotationList() {
		return annotation;
	}

	public void setAnnotationList(List<Annotation> annotationList) {
		annotation = annotationList;
	}

	/**
	 * Acts on the shared instance rather than on this object, so calling it on any Annotations
	 * object clears the shared list.
	 */
	public void dispose() {
		if ( instance != null ) {
			List<Annotation> annotationList = instance.getAnnotationList();
			if(annotationList != null && annotationList.size() > 0) {
				annotationList.clear();
			}
			instance = null;
		}
	}

}
