/*
 * Reads and changes the document's AcroForm fields by fully qualified name, exports and imports
 * their values as form data XML, keeps the form's additional data among the engine's user data,
 * and flattens fields into page content. A single field is found through PDFBox's getField.
 * Whole-form work goes through fields(), which collects only the leaves of the field tree and
 * takes a radio collection as one leaf. A widget's page is found by pageOf(), which scans every
 * page's Annots array for the widget's dictionary. The methods that change the document lock on
 * the PDF object.
 */
package udk.android.reader.pdf;

import android.graphics.Bitmap;
import android.util.Base64;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.COSObjectable;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectForm;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckbox;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoiceField;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioCollection;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextbox;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.awt.geom.AffineTransform;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import udk.android.reader.pdf.form.PageOverlayBitmapProvider;
import udk.android.reader.pdf.selection.RectangleSelection;
import udk.android.util.LogUtil;

/**
 * The AcroForm fields of the document, named by their fully qualified names.
 *
 * Form data XML, as written and read here:
 * {@code <formdata><field name="a" type="Text" page="1">value</field><overlay page="1">PNG in
 * Base64</overlay></formdata>}.
 */
public class FormService {

	/** The user data type of the form's additional data. */
	private static final String ADD_DATA = "AddData";
	/**
	 * The combo flag of a choice field's Ff entry (bit 18, counted from 1); without it the choice
	 * field is a list box.
	 */
	private static final int FLAG_COMBO = 1 << 17;

	private final PDF pdf;

	FormService(PDF pdf) {
		this.pdf = pdf;
	}

	/**
	 * Null when the catalog has no AcroForm entry.
	 */
	private PDAcroForm form() {
		return pdf.getDocument().getDocumentCatalog().getAcroForm();
	}

	/**
	 * Null for a document without a form, for an unknown name, or when the lookup fails (logged).
	 */
	private PDField field(String name) {
		try {
			PDAcroForm form = form();
			return form == null ? null : form.getField(name);
		} catch(IOException e) {
			LogUtil.e(e);
			return null;
		}
	}

	/** The fields that hold values (the leaves of the field tree). */
	private List<PDField> fields() throws IOException {
		List<PDField> fields = new ArrayList<PDField>();
		PDAcroForm form = form();
		if(form != null) collect(form.getFields(), fields);
		return fields;
	}

	/**
	 * A field is a branch when at least one of its kids is itself a field; kids that are only
	 * widgets leave it a leaf. A radio collection is never descended into, since its kids are its
	 * buttons. For example, a parent addr with kid fields street and zip adds street and zip, not
	 * addr. Entries that are not fields are passed over.
	 */
	private static void collect(List<?> kids, List<PDField> fields) throws IOException {
		for(Object kid : kids) {
			if(!(kid instanceof PDField)) continue;
			PDField field = (PDField) kid;
			List<COSObjectable> grand = field.getKids();
			boolean branch = false;
			if(grand != null && !(field instanceof PDRadioCollection)) {
				for(COSObjectable g : grand) branch |= g instanceof PDField;
			}
			if(branch) collect(grand, fields); else fields.add(field);
		}
	}

	public String getValue(String name) {
		PDField field = field(name);
		try {
			// Null for an unknown field, as well as when reading the value fails.
			return field == null ? null : field.getValue();
		} catch(IOException e) {
			LogUtil.e(e);
			return null;
		}
	}

	/**
	 * Sets the value, with the appearance PDFBox makes for text fields; where it can't make one
	 * (no default appearance) only the value is set.
	 */
	public void setValue(String name, String value) {
		synchronized(pdf) {
			PDField field = field(name);
			if(field == null) return;
			try {
				// PDFBox sets V and, for text fields, builds the appearance stream from the
				// default appearance.
				field.setValue(value);
			} catch(IOException e) {
				// Fallback: only V is written, so the widget keeps showing its old appearance
				// until something redraws it.
				field.getDictionary().setString(COSName.V, value);
			}
		}
	}

	/** Sets several values; byApis tells they come from the app rather than the user. */
	public void setValue(Map<String, String> values, boolean byApis) {
		// Each value is set on its own, taking the lock separately, in the map's iteration order.
		for(Map.Entry<String, String> entry : values.entrySet()) setValue(entry.getKey(), entry.getValue());
	}

	/** The default value (DV). */
	public String getLegacyDefaultValue(String name) {
		PDField field = field(name);
		// DV may be a string (text fields) or a name (check boxes and radio buttons); any other
		// kind gives null.
		COSBase value = field == null ? null : field.getDictionary().getDictionaryObject(COSName.DV);
		return value instanceof COSString ? ((COSString) value).getString() : value instanceof COSName ? ((COSName) value).getName() : null;
	}

	/**
	 * The index-th export value: of the Opt entry, else (check boxes and radio buttons) the names
	 * of the widgets' on states.
	 */
	public String getExportValue(String name, int index) {
		PDField field = field(name);
		if(field == null) return null;
		List<String> values = new ArrayList<String>();
		COSBase opt = field.getDictionary().getDictionaryObject(COSName.OPT);
		// Opt items are either strings or two-element arrays of export and display value; the
		// first element of a pair is taken. For example, Opt [[(1) (One)] (Two)] gives 1 and Two.
		// A non-string item adds null, so later indexes keep their place.
		if(opt instanceof COSArray) {
			for(int i = 0; i < ((COSArray) opt).size(); i++) {
				COSBase item = ((COSArray) opt).getObject(i);
				if(item instanceof COSArray) item = ((COSArray) item).getObject(0);
				values.add(item instanceof COSString ? ((COSString) item).getString() : null);
			}
		} else {
			// Without Opt, the on-state names of the widgets' normal appearances are gathered in
			// widget order, with Off and repeats left out; radio widgets with states A, B and A
			// give A and B.
			for(PDAnnotationWidget widget : field.getWidgets()) {
				if(widget.getAppearance() == null || widget.getAppearance().getNormalAppearance() == null) continue;
				for(String state : widget.getAppearance().getNormalAppearance().keySet()) {
					if(!"Off".equals(state) && !values.contains(state)) values.add(state);
				}
			}
		}
		// A negative or too large index gives null rather than an exception.
		return index >= 0 && index < values.size() ? values.get(index) : null;
	}

	public boolean isHidden(String name) {
		PDField field = field(name);
		// Judged by the first widget only; a field with no widgets counts as shown.
		return field != null && !field.getWidgets().isEmpty() && field.getWidgets().get(0).isHidden();
	}

	public boolean isReadOnly(String name) {
		PDField field = field(name);
		return field != null && field.isReadonly();
	}

	public boolean isRequired(String name) {
		PDField field = field(name);
		return field != null && field.isRequired();
	}

	public void setHidden(String[] names, boolean flag) {
		synchronized(pdf) {
			for(String name : names) {
				PDField field = field(name);
				// Every widget of the field gets the flag; unknown names are passed over.
				if(field != null) for(PDAnnotationWidget widget : field.getWidgets()) widget.setHidden(flag);
			}
		}
	}

	public void setReadOnly(String[] names, boolean flag) {
		synchronized(pdf) {
			for(String name : names) {
				PDField field = field(name);
				if(field != null) field.setReadonly(flag);
			}
		}
	}

	public void setRequired(String[] names, boolean flag) {
		synchronized(pdf) {
			for(String name : names) {
				PDField field = field(name);
				if(field != null) field.setRequired(flag);
			}
		}
	}

	/** The names of all fields. */
	public String[] getFieldTitles() {
		List<String> names = new ArrayList<String>();
		try {
			// Only leaf fields are named, so a parent such as addr above is not in the list.
			for(PDField field : fields()) names.add(field.getFullyQualifiedName());
		} catch(IOException e) {
			LogUtil.e(e);
		}
		return names.toArray(new String[names.size()]);
	}

	/** Text, CheckBox, RadioButton, PushButton, ComboBox, ListBox or Signature. */
	public String getFieldTypeName(String name) {
		PDField field = field(name);
		// Null for an unknown name or for a field of another class.
		if(field instanceof PDTextbox) return "Text";
		if(field instanceof PDCheckbox) return "CheckBox";
		if(field instanceof PDRadioCollection) return "RadioButton";
		if(field instanceof PDPushButton) return "PushButton";
		// With Ff 131072 (bit 18 set) the result is ComboBox; with Ff 0 it is ListBox.
		if(field instanceof PDChoiceField) return (field.getFieldFlags() & FLAG_COMBO) != 0 ? "ComboBox" : "ListBox";
		if(field instanceof PDSignatureField) return "Signature";
		return null;
	}

	/** The rectangle of each widget of the field, on its page. */
	public List<RectangleSelection> getFieldBounds(String name) {
		List<RectangleSelection> bounds = new ArrayList<RectangleSelection>();
		PDField field = field(name);
		if(field == null) return bounds;
		for(PDAnnotationWidget widget : field.getWidgets()) {
			PDRectangle r = widget.getRectangle();
			// The widget's Rect, in PDF space; a widget on no page gets page 0.
			bounds.add(new RectangleSelection(pdf, pageOf(widget), new double[] {r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY()}));
		}
		return bounds;
	}

	/** The page number of the widget, 0 when it is on no page. */
	private int pageOf(PDAnnotation widget) {
		// The search is linear in the page count and is repeated for every widget asked about.
		for(int p = 1; p <= pdf.getPageCount(); p++) {
			COSArray annots = (COSArray) pdf.getPDPage(p).getCOSDictionary().getDictionaryObject(COSName.ANNOTS);
			if(annots != null && index(annots, widget.getDictionary()) >= 0) return p;
		}
		return 0;
	}

	private static int index(COSArray array, COSBase item) {
		// Compared by identity, not equals, so the match is the very dictionary object of the
		// widget.
		for(int i = 0; i < array.size(); i++) if(array.getObject(i) == item) return i;
		return -1;
	}

	public boolean exportUnidocsFormDataToXML(Writer out, PageOverlayBitmapProvider provider) {
		return exportUnidocsFormDataToXML(out, provider, 1, pdf.getPageCount());
	}

	/** Writes the form data XML of the fields on pages startPage to finishPage and their overlays. */
	public boolean exportUnidocsFormDataToXML(Writer out, PageOverlayBitmapProvider provider, int startPage, int finishPage) {
		synchronized(pdf) {
			try {
				StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<formdata>\n");
				for(PDField field : fields()) {
					List<PDAnnotationWidget> widgets = field.getWidgets();
					// A field's page is that of its first widget; a field with no widget, or whose
					// widget is on no page, gets 0 and falls outside any range starting at page 1
					// or later.
					int page = widgets.isEmpty() ? 0 : pageOf(widgets.get(0));
					if(page < startPage || page > finishPage) continue;
					String name = field.getFullyQualifiedName();
					// Names and values are escaped by PDF.xml; a null value is written as empty
					// text.
					sb.append("<field name=\"").append(PDF.xml(name)).append("\" type=\"").append(getFieldTypeName(name)).append("\" page=\"").append(page)
							.append("\">").append(PDF.xml(field.getValue())).append("</field>\n");
				}
				// Overlays are written only when a provider is given, and only for pages where it
				// returns a bitmap.
				for(int page = startPage; provider != null && page <= finishPage; page++) {
					Bitmap overlay = provider.getPageOverlayBitmap(page);
					if(overlay == null) continue;
					ByteArrayOutputStream png = new ByteArrayOutputStream();
					overlay.compress(Bitmap.CompressFormat.PNG, 100, png);
					// NO_WRAP keeps the Base64 text on one line inside the element.
					sb.append("<overlay page=\"").append(page).append("\">").append(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)).append("</overlay>\n");
				}
				// The whole XML is built in memory first and written in one call.
				out.write(sb.append("</formdata>\n").toString());
				out.flush();
				return true;
			} catch(IOException e) {
				LogUtil.e(e);
				return false;
			}
		}
	}

	/**
	 * Sets the field values of form data XML. With intersect the fields the document lacks are
	 * passed over; without, such a field makes the result false.
	 */
	public boolean importUnidocsFormDataFromXML(InputStream[] ins, boolean intersect) {
		boolean all = true;
		try {
			for(InputStream in : ins) {
				// Each stream is parsed as a document of its own; only field elements are read, so
				// overlays in the data are ignored.
				NodeList fields = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("field");
				for(int i = 0; i < fields.getLength(); i++) {
					Element element = (Element) fields.item(i);
					String name = element.getAttribute("name");
					if(field(name) == null) {
						// With intersect true this leaves all unchanged; with false one missing
						// field makes the result false while the remaining fields are still
						// imported.
						all &= intersect;
						continue;
					}
					// Values set from earlier streams stay set even when a later stream fails to
					// parse and the result is false.
					setValue(name, element.getTextContent());
				}
			}
			return all;
		} catch(Exception e) {
			LogUtil.e(e);
			return false;
		}
	}

	/** Writes the form's additional data, kept in the document; false when there is none. */
	public boolean getAddData(OutputStream out) {
		// Stored under the AddData type with no data name; the method gives false when there is
		// none.
		return pdf.getUserData(ADD_DATA, null, out);
	}

	public boolean putAddData(InputStream in) {
		// The data is deflated, and replaces any additional data already stored.
		return pdf.putUserData(ADD_DATA, null, in, true, true);
	}

	/**
	 * Makes the fields part of the pages: each shown widget's appearance (or, without one, its
	 * value as text) is drawn into its page's content and the field is removed. Hidden fields are
	 * removed too when hiddenToo, else they stay fields.
	 */
	void flatten(boolean hiddenToo) {
		synchronized(pdf) {
			try {
				PDAcroForm form = form();
				if(form == null) return;
				for(PDField field : fields()) {
					// Hidden is judged by the first widget, as isHidden does.
					boolean hidden = !field.getWidgets().isEmpty() && field.getWidgets().get(0).isHidden();
					if(hidden && !hiddenToo) continue;
					for(PDAnnotationWidget widget : field.getWidgets()) {
						int page = pageOf(widget);
						// A widget on no page is neither drawn nor taken off a page, yet its field
						// is still removed from the tree below.
						if(page == 0) continue;
						PDPage pd = pdf.getPDPage(page);
						// Hidden or invisible widgets of a field that is flattened are taken off
						// their page without being drawn.
						if(!widget.isHidden() && !widget.isInvisible()) draw(pd, widget, field);
						COSArray annots = (COSArray) pd.getCOSDictionary().getDictionaryObject(COSName.ANNOTS);
						annots.remove(index(annots, widget.getDictionary()));
					}
					// PDField.getParent would take a widget's page (P) for its parent
					COSDictionary parent = (COSDictionary) field.getDictionary().getDictionaryObject(COSName.PARENT);
					// A top-level field has no Parent and sits in the form's Fields array; any
					// other field sits in its parent's Kids array.
					COSDictionary holder = parent == null ? form.getDictionary() : parent;
					COSArray siblings = (COSArray) holder.getDictionaryObject(parent == null ? COSName.FIELDS : COSName.KIDS);
					siblings.remove(index(siblings, field.getDictionary()));
				}
				// The AcroForm entry is dropped from the catalog once no top-level field is left.
				COSArray left = (COSArray) form.getDictionary().getDictionaryObject(COSName.FIELDS);
				if(left == null || left.size() == 0) pdf.getDocument().getDocumentCatalog().getCOSDictionary().removeItem(COSName.ACRO_FORM);
				// Page contents and Annots arrays changed, so the cached page text and annotations
				// are dropped.
				pdf.documentChanged();
			} catch(IOException e) {
				// An error part way leaves the fields handled before it already flattened.
				LogUtil.e(e);
			}
		}
	}

	private void draw(PDPage page, PDAnnotationWidget widget, PDField field) throws IOException {
		PDRectangle r = widget.getRectangle();
		PDAppearanceStream appearance = null;
		if(widget.getAppearance() != null && widget.getAppearance().getNormalAppearance() != null) {
			Map<String, PDAppearanceStream> states = widget.getAppearance().getNormalAppearance();
			// Without AS the key is "default", the key PDFBox gives the stream when N is a single
			// stream rather than a set of states.
			String state = widget.getDictionary().getNameAsString(COSName.AS);
			appearance = states.get(state != null ? state : "default");
		}
		// A page that only inherits its resources gets them as its own, so the appended content
		// has a resources dictionary to add names to.
		if(page.getResources() == null) page.setResources(page.findResources());
		// Appends a compressed stream after the page's content and resets the graphics state, so
		// transforms left by the page's own content don't move the drawing.
		PDPageContentStream cs = new PDPageContentStream(pdf.getDocument(), page, true, true, true);
		if(appearance != null) {
			PDRectangle bbox = appearance.getBoundingBox();
			// The appearance's BBox is scaled onto the widget's Rect: a BBox of 0 0 100 20 on a
			// Rect of 50 700 250 740 gives sx = sy = 2 and a shift of 50, 700.
			float sx = r.getWidth() / bbox.getWidth();
			float sy = r.getHeight() / bbox.getHeight();
			cs.drawXObject(new PDXObjectForm(appearance.getStream()),
					new AffineTransform(sx, 0, 0, sy, r.getLowerLeftX() - bbox.getLowerLeftX() * sx, r.getLowerLeftY() - bbox.getLowerLeftY() * sy));
		} else {
			String value = field.getValue();
			// Check boxes and radio buttons show X when on, and nothing when the value is null or
			// Off.
			if(field instanceof PDCheckbox || field instanceof PDRadioCollection) value = value == null || "Off".equals(value) ? null : "X";
			if(value != null) {
				// Capped at 12 points, else 80 percent of the height: a 10 point high field gets 8
				// points, with its baseline 2.6 points above the bottom and 2 points in from the
				// left.
				float size = Math.min(12, r.getHeight() * 0.8f);
				cs.beginText();
				cs.setFont(PDType1Font.HELVETICA, size);
				cs.moveTextPositionByAmount(r.getLowerLeftX() + 2, r.getLowerLeftY() + (r.getHeight() - size) / 2 + size * 0.2f);
				cs.drawString(value);
				cs.endText();
			}
		}
		// Closing writes the appended content to the page.
		cs.close();
	}
}
