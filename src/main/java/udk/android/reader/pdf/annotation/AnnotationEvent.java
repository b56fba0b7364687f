package udk.android.reader.pdf.annotation;

import java.util.List;

/**
 * What an annotation listener hears about: one annotation (current) or several (currents).
 */
public class AnnotationEvent {

	public final Annotation current;
	public final List<Annotation> currents;

	public AnnotationEvent(Annotation current) {
		this.current = current;
		this.currents = null;
	}

	public AnnotationEvent(List<Annotation> currents) {
		this.current = null;
		this.currents = currents;
	}

	@Override
	public String toString() {
		return "AnnotationEvent[" + (current != null ? current.getTypeName() + " " + current.getNm() : currents) + "]";
	}
}
