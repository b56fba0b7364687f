/*
 * Typewriter text is stored in the PDF as a plain FreeText annotation and is told apart only by
 * its IT intent name. It also draws without a border, because isBorderWidthUsable returns false.
 */
package udk.android.reader.pdf.annotation;

import org.apache.pdfbox.cos.COSDictionary;
import org.w3c.dom.Element;

import udk.android.reader.pdf.PDF;
import udk.android.reader.res.Message;

/**
 * Typewriter text: a FreeText annotation with the intent FreeTextTypeWriter, written without a
 * border.
 */
public class FreeTextTypeWriterAnnotation extends FreeTextAnnotation {

	public static final String TYPE = "FreeTextTypeWriter";

	public FreeTextTypeWriterAnnotation(PDF pdf, int page, double[] box) {
		super(pdf, page, box);
	}

	@Override
	public String getTypeName() {
		return TYPE;
	}

	@Override
	String subtype() {
		// The PDF subtype stays FreeText while getTypeName reports the typewriter type, so the
		// file stays readable as an ordinary text box.
		return FreeTextAnnotation.TYPE;
	}

	@Override
	public String getDisplayedTypeName() {
		return Message.TYPE_WRITER;
	}

	@Override
	public boolean isBorderWidthUsable() {
		return false;
	}

	@Override
	void write(COSDictionary d) {
		super.write(d);
		// This must come after super.write, which removes IT.
		d.setName(IT, TYPE);
	}

	@Override
	public void exportToXFDF(AnnotationService service, Element e) {
		super.exportToXFDF(service, e);
		e.setAttribute("intent", TYPE);
	}
}
