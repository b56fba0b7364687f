/*
 * Reads and writes, on top of Annotation's own fields, the fields shared by user-made annotations:
 * author, subject, opacity, border width and style, and inner colour. It also exports these to
 * XFDF. Subclasses call these methods first and turn on the border and inner-colour parts through
 * isBorderWidthUsable, isBorderStyleUsable and isInnerColorUsable.
 */
package udk.android.reader.pdf.annotation;

import android.graphics.Color;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.w3c.dom.Element;

import udk.android.reader.pdf.PDF;

/**
 * An annotation a user makes: it has an author (T), a subject, an opacity (CA), and, where the
 * kind uses them, a border (BS) and an inner colour (IC).
 */
public abstract class MarkupAnnotation extends Annotation {

	static final COSName IC = COSName.getPDFName("IC");

	public MarkupAnnotation(PDF pdf, int page, double[] box) {
		super(pdf, page, box);
	}

	@Override
	public boolean isColorUsable() {
		return true;
	}

	@Override
	void read(COSDictionary d) {
		super.read(d);
		setAuthor(d.getString(COSName.T));
		setSubject(d.getString("Subj"));
		COSBase bs = d.getDictionaryObject(COSName.BS);
		double[] border = numbers(d.getDictionaryObject(COSName.getPDFName("Border")));
		// BS takes precedence over the older Border array; a BS without W gives width 1.
		if(bs instanceof COSDictionary) {
			setBorderWidth(((COSDictionary) bs).getFloat(COSName.W, 1f));
			// The style letter's position in BORDER_STYLES becomes the style index; an unknown
			// letter gives -1 and is raised to 0.
			setBorderStyle(Math.max(0, BORDER_STYLES.indexOf(((COSDictionary) bs).getNameAsString(COSName.S, "S"))));
		} else {
			// The third number of Border is the width, so [0 0 2] gives 2; a missing or shorter
			// array gives 1.
			setBorderWidth(border != null && border.length >= 3 ? (float) border[2] : 1f);
		}
		double[] ic = numbers(d.getDictionaryObject(IC));
		// An empty IC array counts as having no inner colour.
		setHasInnerArgb(ic != null && ic.length > 0);
		if(isHasInnerArgb()) setInnerArgb(argb(getAlpha() / 255d, ic));
	}

	@Override
	void write(COSDictionary d) {
		super.write(d);
		d.setString(COSName.T, getAuthor());
		d.setString("Subj", getSubject());
		// CA runs from 0 to 1: an alpha of 128 is written as about 0.502.
		d.setFloat(COSName.CA, getAlpha() / 255f);
		if(isBorderWidthUsable() || isBorderStyleUsable()) {
			COSDictionary bs = new COSDictionary();
			bs.setFloat(COSName.W, getBorderWidth());
			// This is the reverse of read: the style index picks its letter out of BORDER_STYLES.
			bs.setName(COSName.S, String.valueOf(BORDER_STYLES.charAt(getBorderStyle())));
			d.setItem(COSName.BS, bs);
		}
		if(isInnerColorUsable()) {
			int c = getInnerArgb();
			// The components are written from 0 to 1; with no inner colour IC is set to null,
			// which removes the key.
			d.setItem(IC, isHasInnerArgb() ? array(Color.red(c) / 255d, Color.green(c) / 255d, Color.blue(c) / 255d) : null);
		}
	}

	@Override
	public void exportToXFDF(AnnotationService service, Element e) {
		super.exportToXFDF(service, e);
		if(getAuthor() != null) e.setAttribute("title", getAuthor());
		if(getSubject() != null) e.setAttribute("subject", getSubject());
		e.setAttribute("opacity", String.valueOf(getAlpha() / 255f));
		if(isBorderWidthUsable() || isBorderStyleUsable()) {
			e.setAttribute("width", String.valueOf(getBorderWidth()));
			e.setAttribute("style", new String[] {"solid", "dash", "bevelled", "inset", "underline"}[getBorderStyle()]);
		}
		// The mask drops alpha, so 0x80FF8000 is written as #FF8000.
		if(isInnerColorUsable() && isHasInnerArgb()) e.setAttribute("interior-color", String.format("#%06X", getInnerArgb() & 0xFFFFFF));
	}
}
