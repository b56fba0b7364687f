/*
 * Keeps app data as streams in a private dictionary hung off the document catalog, two levels
 * deep: one dictionary per type, then one stream per name. put and get both walk that path with
 * dictionary, which creates the missing levels only when storing. Every job holds the PDF's lock,
 * so edits and reads don't interleave with other work on the document. exportToXFDF builds the
 * whole XFDF text in memory and hands it to the Writer in one write at the end.
 */
package udk.android.reader.pdf;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import udk.android.util.CloseUtil;
import udk.android.util.LogUtil;

/**
 * Data an app keeps in the document (streams in a private dictionary of the catalog, by type and
 * name) and the export of the document's annotations and field values as XFDF.
 */
public class UserDataService {

	private static final COSName USER_DATA = COSName.getPDFName("UDKUserData");
	/** The name of data put without a name. */
	private static final String NO_NAME = "_";
	/**
	 * Index i stands for bit 1 << i of the annotation flags, so flags 6 (bits 1 and 2) give
	 * "hidden,print".
	 */
	private static final String[] FLAGS = {"invisible", "hidden", "print", "nozoom", "norotate", "noview", "readonly", "locked", "togglenoview"};

	private final PDF pdf;

	UserDataService(PDF pdf) {
		this.pdf = pdf;
	}

	/**
	 * With create set, a missing value or one that is not a dictionary is replaced by a new empty
	 * dictionary; without it, both cases give null.
	 */
	private COSDictionary dictionary(COSDictionary parent, String key, boolean create) {
		COSName name = COSName.getPDFName(key);
		COSBase value = parent.getDictionaryObject(name);
		if(value instanceof COSDictionary) return (COSDictionary) value;
		if(!create) return null;
		COSDictionary made = new COSDictionary();
		parent.setItem(name, made);
		return made;
	}

	/** Stores in's content as data name of type; false when it exists and replace is not set. */
	boolean put(String type, String name, InputStream in, boolean deflate, boolean replace) {
		synchronized(pdf) {
			try {
				COSDictionary all = dictionary(pdf.getDocument().getDocumentCatalog().getCOSDictionary(), USER_DATA.getName(), true);
				COSDictionary data = dictionary(all, type, true);
				// A null name maps to NO_NAME, so put and get with null reach the same entry.
				COSName key = COSName.getPDFName(name == null ? NO_NAME : name);
				// An existing entry without replace leaves the document unchanged.
				if(data.getDictionaryObject(key) != null && !replace) return false;
				PDStream stream = new PDStream(pdf.getDocument(), in, false);
				// Compression is added after the stream has taken in's content, so deflate only
				// changes how the stream is stored.
				if(deflate) stream.addCompression();
				data.setItem(key, stream.getStream());
				return true;
			} catch(IOException e) {
				LogUtil.e(e);
				return false;
			}
		}
	}

	/** Writes data name of type to out; false when there is none. */
	boolean get(String type, String name, OutputStream out) {
		synchronized(pdf) {
			InputStream in = null;
			try {
				// create is false here, so a read never adds dictionaries to the catalog.
				COSDictionary all = dictionary(pdf.getDocument().getDocumentCatalog().getCOSDictionary(), USER_DATA.getName(), false);
				COSDictionary data = all == null ? null : dictionary(all, type, false);
				COSBase stream = data == null ? null : data.getDictionaryObject(COSName.getPDFName(name == null ? NO_NAME : name));
				// A missing type, a missing name and a value that is not a stream all give false,
				// with nothing written to out.
				if(!(stream instanceof COSStream)) return false;
				in = new PDStream((COSStream) stream).createInputStream();
				byte[] buffer = new byte[8192];
				int n;
				while((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
				return true;
			} catch(IOException e) {
				LogUtil.e(e);
				return false;
			} finally {
				// Only the stream opened here is closed; out stays open for the caller.
				CloseUtil.close(in);
			}
		}
	}

	/**
	 * Writes XFDF: the annotations (of annotationTypes, their Subtype names, or all but links,
	 * widgets and popups when null) of pages (all when null) and the values of the form fields,
	 * each when asked for, with href and the document's IDs.
	 */
	public boolean exportToXFDF(Writer out, boolean includeFields, boolean includeAnnotations, String href, String[] annotationTypes, int[] pages) {
		synchronized(pdf) {
			try {
				StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xfdf xmlns=\"http://ns.adobe.com/xfdf/\" xml:space=\"preserve\">\n");
				if(includeAnnotations) {
					sb.append("<annots>\n");
					for(int p = 1; p <= pdf.getPageCount(); p++) {
						// Page numbers in pages count from 1, as p does.
						if(pages != null && !contains(pages, p)) continue;
						for(PDAnnotation a : (List<PDAnnotation>) pdf.getPDPage(p).getAnnotations()) {
							String type = a.getSubtype();
							// With annotationTypes null, links, widgets and popups are skipped;
							// otherwise only the listed Subtype names pass, e.g. {"Ink"} keeps ink
							// annotations only.
							if(annotationTypes == null ? Arrays.asList("Link", "Widget", "Popup").contains(type) : !Arrays.asList(annotationTypes).contains(type)) continue;
							annotation(sb, a, p);
						}
					}
					sb.append("</annots>\n");
				}
				if(includeFields) {
					sb.append("<fields>\n");
					FormService form = pdf.getFormService();
					for(String name : form.getFieldTitles()) {
						sb.append("<field name=\"").append(PDF.xml(name)).append("\"><value>").append(PDF.xml(form.getValue(name))).append("</value></field>\n");
					}
					sb.append("</fields>\n");
				}
				if(href != null) sb.append("<f href=\"").append(PDF.xml(href)).append("\"/>\n");
				// The ids element is written only when an original ID is found; the modified ID is
				// written as returned.
				String original = pdf.lookupOriginalDocumentIDInTrailer();
				if(original != null) {
					sb.append("<ids original=\"").append(original).append("\" modified=\"").append(pdf.lookupModifiedDocumentIDInTrailer()).append("\"/>\n");
				}
				// Nothing reaches out before the whole text is built.
				out.write(sb.append("</xfdf>\n").toString());
				out.flush();
				return true;
			} catch(IOException e) {
				LogUtil.e(e);
				return false;
			}
		}
	}

	private static boolean contains(int[] values, int value) {
		for(int v : values) if(v == value) return true;
		return false;
	}

	private static void annotation(StringBuilder sb, PDAnnotation a, int page) {
		COSDictionary d = a.getDictionary();
		// The element is named after the Subtype in lower case, e.g. "Highlight" becomes
		// highlight; Locale.ROOT keeps the result the same under every device locale.
		String element = a.getSubtype().toLowerCase(Locale.ROOT);
		PDRectangle r = a.getRectangle();
		// XFDF pages count from 0, so page 1 is written as page="0".
		sb.append('<').append(element).append(" page=\"").append(page - 1).append('"');
		if(r != null) sb.append(" rect=\"").append(r.getLowerLeftX()).append(',').append(r.getLowerLeftY()).append(',').append(r.getUpperRightX()).append(',').append(r.getUpperRightY()).append('"');
		attribute(sb, "name", d.getString(COSName.getPDFName("NM")));
		attribute(sb, "title", d.getString(COSName.T));
		attribute(sb, "subject", d.getString(COSName.getPDFName("Subj")));
		attribute(sb, "date", d.getString(COSName.M));
		attribute(sb, "creationdate", d.getString(COSName.getPDFName("CreationDate")));
		attribute(sb, "icon", d.getNameAsString(COSName.NAME));
		COSArray color = (COSArray) d.getDictionaryObject(COSName.C);
		// Only three-component colours are written; each 0..1 component is scaled by 255 and
		// rounded to two hex digits, e.g. 1, 0.5, 0 gives #FF8000 (127.5 rounds to 128).
		if(color != null && color.size() == 3) {
			sb.append(" color=\"#");
			for(int i = 0; i < 3; i++) sb.append(String.format("%02X", Math.round(((COSNumber) color.getObject(i)).floatValue() * 255)));
			sb.append('"');
		}
		if(d.getDictionaryObject(COSName.CA) instanceof COSNumber) attribute(sb, "opacity", String.valueOf(((COSNumber) d.getDictionaryObject(COSName.CA)).floatValue()));
		StringBuilder flags = new StringBuilder();
		for(int i = 0; i < FLAGS.length; i++) {
			// A flag bit beyond the nine listed names is not written.
			if((a.getAnnotationFlags() & (1 << i)) != 0) flags.append(flags.length() > 0 ? "," : "").append(FLAGS[i]);
		}
		if(flags.length() > 0) attribute(sb, "flags", flags.toString());
		COSDictionary border = (COSDictionary) d.getDictionaryObject(COSName.BS);
		if(border != null && border.getDictionaryObject(COSName.W) instanceof COSNumber) attribute(sb, "width", String.valueOf(((COSNumber) border.getDictionaryObject(COSName.W)).floatValue()));
		attribute(sb, "coords", numbers(d.getDictionaryObject(COSName.getPDFName("QuadPoints"))));
		COSArray line = (COSArray) d.getDictionaryObject(COSName.getPDFName("L"));
		// The four numbers of L are two points, e.g. [10 20 30 40] gives start="10.0,20.0" and
		// end="30.0,40.0".
		if(line != null && line.size() == 4) {
			String[] l = numbers(line).split(",");
			attribute(sb, "start", l[0] + "," + l[1]);
			attribute(sb, "end", l[2] + "," + l[3]);
		}
		sb.append('>');
		if(a.getContents() != null) sb.append("<contents>").append(PDF.xml(a.getContents())).append("</contents>");
		String vertices = numbers(d.getDictionaryObject(COSName.getPDFName("Vertices")));
		if(vertices != null) sb.append("<vertices>").append(vertices).append("</vertices>");
		COSArray ink = (COSArray) d.getDictionaryObject(COSName.getPDFName("InkList"));
		if(ink != null) {
			sb.append("<inklist>");
			// The flat list x1,y1,x2,y2 is regrouped into points split by semicolons:
			// "1.0,2.0,3.0,4.0" becomes "1.0,2.0;3.0,4.0;", then the last semicolon is removed.
			for(int i = 0; i < ink.size(); i++) sb.append("<gesture>").append(numbers(ink.getObject(i)).replaceAll("([^,]+),([^,]+)(,|$)", "$1,$2;").replaceAll(";$", "")).append("</gesture>");
			sb.append("</inklist>");
		}
		sb.append("</").append(element).append(">\n");
	}

	private static void attribute(StringBuilder sb, String name, String value) {
		// A null value leaves the attribute out altogether rather than writing it empty.
		if(value != null) sb.append(' ').append(name).append("=\"").append(PDF.xml(value)).append('"');
	}

	/** The numbers of an array joined by commas, or null. */
	private static String numbers(COSBase array) {
		if(!(array instanceof COSArray)) return null;
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < ((COSArray) array).size(); i++) {
			if(i > 0) sb.append(',');
			// Values are written as floats, so a whole number 10 appears as "10.0".
			sb.append(((COSNumber) ((COSArray) array).getObject(i)).floatValue());
		}
		return sb.toString();
	}
}
