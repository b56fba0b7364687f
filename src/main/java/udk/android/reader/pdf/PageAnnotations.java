package udk.android.reader.pdf;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import udk.android.reader.pdf.annotation.Annotation;

/**
 * The annotations of a page as the annotation service keeps them, and the kinds a lookup asks
 * for. A lookup reads every kind (links, markup and media) of the page at once, so a page looked
 * up for one kind is done for all.
 */
public class PageAnnotations {

	public static final int LOOKUP_FLAG_INCLUDE_MARKUP_ANNOTATIONS = 1;
	public static final int LOOKUP_FLAG_INCLUDE_MEDIA_ANNOTATIONS = 2;

	private final List<Annotation> annotations = new CopyOnWriteArrayList<Annotation>();

	public List<Annotation> getAnnotations() {
		return annotations;
	}
}
