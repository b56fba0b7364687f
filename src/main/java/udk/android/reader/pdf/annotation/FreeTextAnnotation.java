/*
 * Draws a text box: an optional stroked border around its area, then its contents wrapped to the
 * box width and clipped to the box. On read, the DA string is parsed into a font size and a
 * colour. On write and XFDF export, defaultAppearance builds the string again from those two
 * values, so the PDF and the XFDF carry the same text.
 */
package udk.android.reader.pdf.annotation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.w3c.dom.Element;

import udk.android.reader.pdf.PDF;
import udk.android.reader.res.Message;

/**
 * A text box: the contents written in the box in its colour and font size (the DA entry), with
 * a border of its border width.
 */
public class FreeTextAnnotation extends MarkupAnnotation {

	public static final String TYPE = "FreeText";

	/**
	 * The intent key: write removes it here, and the typewriter subclass sets it again after
	 * calling this write.
	 */
	static final COSName IT = COSName.getPDFName("IT");

	/**
	 * Used when DA has no Tf operator; it is in points and is multiplied by zoom when drawn.
	 */
	private float fontSize = 12f;

	public FreeTextAnnotation(PDF pdf, int page, double[] box) {
		super(pdf, page, box);
	}

	public float getFontSize() {
		return fontSize;
	}

	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
	}

	@Override
	public String getTypeName() {
		return TYPE;
	}

	@Override
	public String getDisplayedTypeName() {
		return Message.TEXT_BOX;
	}

	@Override
	public boolean isBorderWidthUsable() {
		return true;
	}

	@Override
	public boolean isPositionAdjustable() {
		return true;
	}

	@Override
	public boolean isScaleAdjustable() {
		return true;
	}

	@Override
	public RectF area(float zoom) {
		return adjusted(super.area(zoom), zoom);
	}

	@Override
	public void draw(Canvas canvas, float zoom) {
		RectF r = area(zoom);
		if(r == null) return;
		// The typewriter subclass returns false from isBorderWidthUsable, so it never gets a
		// border, whatever width it holds.
		if(getBorderWidth() > 0 && isBorderWidthUsable()) {
			Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
			border.setStyle(Paint.Style.STROKE);
			border.setColor(getArgb());
			// The stroke scales with zoom: a width of 1 at zoom 2 gives a 2-pixel border.
			border.setStrokeWidth(getBorderWidth() * zoom);
			canvas.drawRect(r, border);
		}
		// The border is already drawn at this point; with no text or a box of no width, no layout
		// is built.
		if(getContents() == null || r.width() <= 0) return;
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(getArgb());
		paint.setTextSize(fontSize * zoom);
		float inset = 2 * zoom;
		// The layout is inset 2 points on each side and is at least 1 pixel wide. A 100-pixel box
		// at zoom 2 has an inset of 4 pixels and a layout width of 92.
		StaticLayout layout = new StaticLayout(getContents(), paint, (int) Math.max(1, r.width() - 2 * inset), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
		// The clip and translate are undone by restore, so later drawing on the canvas is neither
		// clipped nor shifted.
		canvas.save();
		canvas.clipRect(r);
		canvas.translate(r.left + inset, r.top + inset);
		layout.draw(canvas);
		canvas.restore();
	}

	@Override
	void read(COSDictionary d) {
		super.read(d);
		// the default appearance, e.g. "0 0 1 rg /Helv 12 Tf": the colour of the text and its size
		String[] da = d.getString(COSName.DA, "").trim().split("\\s+");
		// Each operator follows its operands, so values are read backwards from the operator's
		// index. For "0 0 1 rg /Helv 12 Tf", the token at index 3 is rg and takes 0 0 1 as the
		// colour, and the token at index 6 is Tf and sets fontSize to 12.
		for(int i = 0; i < da.length; i++) {
			try {
				if("Tf".equals(da[i]) && i >= 1) fontSize = Float.parseFloat(da[i - 1]);
				if("rg".equals(da[i]) && i >= 3) setArgb(getAlpha() / 255d, numbers(da[i - 3] + " " + da[i - 2] + " " + da[i - 1]));
				// The single-operand gray operator sets the colour from one component; the current
				// alpha is kept, as it is for rg.
				if("g".equals(da[i]) && i >= 1) setArgb(getAlpha() / 255d, numbers(da[i - 1]));
			} catch(NumberFormatException e) {
				// not a number where one belongs: the entry is left as read so far
			}
		}
	}

	/**
	 * Alpha is left out of the string. Colour 0xFF0000FF with size 12 gives "0.0 0.0 1.0 rg /Helv
	 * 12.0 Tf", which read parses back into the same colour and size.
	 */
	String defaultAppearance() {
		int c = getArgb();
		return ((c >> 16) & 0xFF) / 255f + " " + ((c >> 8) & 0xFF) / 255f + " " + (c & 0xFF) / 255f + " rg /Helv " + fontSize + " Tf";
	}

	@Override
	void write(COSDictionary d) {
		super.write(d);
		d.setString(COSName.DA, defaultAppearance());
		d.setItem(IT, null);
	}

	@Override
	public void exportToXFDF(AnnotationService service, Element e) {
		super.exportToXFDF(service, e);
		child(e, "defaultappearance", defaultAppearance());
	}
}
