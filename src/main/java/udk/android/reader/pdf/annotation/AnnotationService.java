package udk.android.reader.pdf.annotation;

import android.graphics.RectF;

import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDFileSpecification;
import org.apache.pdfbox.pdmodel.interactive.action.type.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.type.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.type.PDActionLaunch;
import org.apache.pdfbox.pdmodel.interactive.action.type.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import udk.android.reader.pdf.PDF;
import udk.android.util.LogUtil;

/**
 * The annotations of a PDF's pages, read from the document.
 */
public class AnnotationService {

	private final PDF pdf;

	public AnnotationService(PDF pdf) {
		this.pdf = pdf;
	}

	private List<PDAnnotation> annotations(int page) {
		try {
			return pdf.getPDPage(page).getAnnotations();
		} catch(IOException e) {
			LogUtil.e(e);
			return new ArrayList<PDAnnotation>();
		}
	}

	/** The rectangle (device space at dpi) of the annotation named nm on page, or null. */
	public RectF getAnnotationBounds(int page, String nm, float dpi) {
		for(PDAnnotation a : annotations(page)) {
			if(nm != null && nm.equals(a.getAnnotationName())) {
				PDRectangle r = a.getRectangle();
				return pdf.devRect(page, dpi, new double[] {r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY()});
			}
		}
		return null;
	}

	/** The names of the quiz word blocks on page: in an edupdf document, the Square annotations that cover words. */
	public List<String> getQuizWordBlockNms(int page) {
		List<String> names = new ArrayList<String>();
		for(PDAnnotation a : annotations(page)) {
			if("Square".equals(a.getSubtype()) && a.getAnnotationName() != null) names.add(a.getAnnotationName());
		}
		return names;
	}

	/**
	 * The links of the document as XML:
	 * {@code <links><link page="1" rect="l,b,r,t" type="uri" uri=".."/></links>}, type uri, goto
	 * (with dest, the target page, 0 when unknown) or launch (with file).
	 */
	public String getLinkListAsXML() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><links>");
		for(int p = 1; p <= pdf.getPageCount(); p++) {
			for(PDAnnotation a : annotations(p)) {
				if(!(a instanceof PDAnnotationLink)) continue;
				PDAnnotationLink link = (PDAnnotationLink) a;
				PDRectangle r = link.getRectangle();
				sb.append("<link page=\"").append(p).append("\" rect=\"").append(r.getLowerLeftX()).append(',').append(r.getLowerLeftY()).append(',')
						.append(r.getUpperRightX()).append(',').append(r.getUpperRightY()).append('"');
				try {
					PDAction action = link.getAction();
					if(action instanceof PDActionURI) {
						sb.append(" type=\"uri\" uri=\"").append(xml(((PDActionURI) action).getURI())).append('"');
					} else if(action instanceof PDActionLaunch) {
						PDFileSpecification file = ((PDActionLaunch) action).getFile();
						sb.append(" type=\"launch\" file=\"").append(xml(file == null ? null : file.getFile())).append('"');
					} else if(action instanceof PDActionGoTo || link.getDestination() != null) {
						PDDestination dest = action instanceof PDActionGoTo ? ((PDActionGoTo) action).getDestination() : link.getDestination();
						sb.append(" type=\"goto\" dest=\"").append(destinationPage(dest)).append('"');
					}
				} catch(IOException e) {
					LogUtil.e(e);
				}
				sb.append("/>");
			}
		}
		return sb.append("</links>").toString();
	}

	private int destinationPage(PDDestination dest) throws IOException {
		if(dest instanceof PDNamedDestination) {
			String name = ((PDNamedDestination) dest).getNamedDestination();
			PDDocumentCatalog catalog = pdf.getDocument().getDocumentCatalog();
			Object named = null;
			if(catalog.getNames() != null && catalog.getNames().getDests() != null) named = catalog.getNames().getDests().getValue(name);
			if(named == null && catalog.getDests() != null) named = catalog.getDests().getDestination(name);
			dest = named instanceof PDDestination ? (PDDestination) named : null;
		}
		if(!(dest instanceof PDPageDestination)) return 0;
		PDPage target = ((PDPageDestination) dest).getPage();
		if(target != null) return pdf.getDocument().getDocumentCatalog().getAllPages().indexOf(target) + 1;
		return ((PDPageDestination) dest).getPageNumber() + 1;
	}

	private static String xml(String s) {
		if(s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
