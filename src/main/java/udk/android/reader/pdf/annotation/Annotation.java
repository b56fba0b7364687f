package udk.android.reader.pdf.annotation;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.util.DateConverter;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.action.Action;
import udk.android.util.DrawUtil;

/**
 * An annotation of a page. Its box (getPgPts) is {left, bottom, right, top} in PDF space; area
 * gives it in device space at a zoom. Once the annotation is in the document it keeps its
 * dictionary, which the annotation service writes on every change.
 *
 * Position and scale adjustments move and stretch the annotation while it is edited, in rate-1
 * units (PDF points), the scale keeping the top-left corner; the service bakes them into the
 * geometry when the edit is done.
 */
public abstract class Annotation {

	/** The handles an edit can grab. */
	public enum TransformingType { ROTATION, SCALE }

	/** The flag names of the F entry, bit 0 first, as XFDF writes them. */
	static final String[] FLAGS = {"invisible", "hidden", "print", "nozoom", "norotate", "noview", "readonly", "locked", "togglenoview"};
	private static final int FLAG_LOCKED = 128;
	/** The border styles (BS S) by getBorderStyle: solid, dashed, beveled, inset, underline. */
	static final String BORDER_STYLES = "SDBIU";
	static final COSName USER_DATA = COSName.getPDFName("UDKUserData");

	private final PDF pdf;
	private final int page;
	private double[] pgPts;
	/** The dictionary in the document, null until the annotation is added. */
	COSDictionary dict;

	private String nm;
	private String contents;
	private String subject;
	private String author;
	private String date;
	/** The F entry; new annotations print. */
	private int flags = 4;
	private int argb = 0xFF000000;
	private int innerArgb;
	private boolean hasInnerArgb;
	private float borderWidth = 1f;
	private int borderStyle;
	private boolean detailLookuped;
	private float scaleXAdj = 1f;
	private float scaleYAdj = 1f;
	private float positionXAdj;
	private float positionYAdj;
	private final Map<String, Object> userData = new LinkedHashMap<String, Object>();

	public Annotation(PDF pdf, int page, double[] box) {
		this.pdf = pdf;
		this.page = page;
		this.pgPts = box;
	}

	/** The document. */
	final PDF b() {
		return pdf;
	}

	/** The radius of a transform handle, in pixels. */
	final float a() {
		return LibConfiguration.dip2pixel(12f);
	}

	public abstract void draw(Canvas canvas, float zoom);

	public abstract String getTypeName();

	public abstract String getDisplayedTypeName();

	/** The Subtype this annotation has in the document. */
	String subtype() {
		return getTypeName();
	}

	//------------------------------------------------------------------------------------------
	// properties
	//------------------------------------------------------------------------------------------

	public int getPage() {
		return page;
	}

	public double[] getPgPts() {
		return pgPts;
	}

	void setPgPts(double[] pgPts) {
		this.pgPts = pgPts;
	}

	public String getNm() {
		return nm;
	}

	void setNm(String nm) {
		this.nm = nm;
	}

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
		if(dict != null) dict.setString(COSName.CONTENTS, contents);
	}

	public String getSubject() {
		return subject;
	}

	void setSubject(String subject) {
		this.subject = subject;
	}

	public String getAuthor() {
		return author;
	}

	void setAuthor(String author) {
		this.author = author;
	}

	/** Marks the annotation modified now. */
	void touch() {
		date = DateConverter.toString(Calendar.getInstance());
	}

	public boolean isDetailLookuped() {
		return detailLookuped;
	}

	public int getArgb() {
		return argb;
	}

	public void setArgb(int argb) {
		this.argb = argb;
	}

	/** Sets the colour from a PDF colour (1 gray, 3 RGB or 4 CMYK components) and opacity 0 to 1. */
	public void setArgb(double opacity, double[] c) {
		setArgb(argb(opacity, c));
	}

	public int getAlpha() {
		return Color.alpha(argb);
	}

	/** Sets the alpha (0 to 255) of the colour and the inner colour. */
	public void setAlpha(int alpha) {
		argb = (alpha << 24) | (argb & 0xFFFFFF);
		innerArgb = (alpha << 24) | (innerArgb & 0xFFFFFF);
	}

	public int getInnerArgb() {
		return innerArgb;
	}

	public void setInnerArgb(int innerArgb) {
		this.innerArgb = innerArgb;
	}

	public boolean isHasInnerArgb() {
		return hasInnerArgb;
	}

	void setHasInnerArgb(boolean hasInnerArgb) {
		this.hasInnerArgb = hasInnerArgb;
	}

	public float getBorderWidth() {
		return borderWidth;
	}

	public void setBorderWidth(float borderWidth) {
		this.borderWidth = borderWidth;
	}

	public int getBorderStyle() {
		return borderStyle;
	}

	void setBorderStyle(int borderStyle) {
		this.borderStyle = borderStyle;
	}

	public boolean isLocked() {
		return (flags & FLAG_LOCKED) != 0;
	}

	void setLocked(boolean locked) {
		flags = locked ? flags | FLAG_LOCKED : flags & ~FLAG_LOCKED;
	}

	public Object getUserData(String key) {
		return userData.get(key);
	}

	/** Sets (or with null removes) the user data key; it is kept in the document and in XFDF. */
	public void setUserData(String key, Object value) {
		if(value == null) userData.remove(key); else userData.put(key, value);
		if(dict != null) writeUserData(dict);
	}

	public Map<String, Object> getUserDataList() {
		return userData;
	}

	/** The action (trigger null: the A entry or the destination of a link; else that AA entry). */
	public Action getAction(String trigger) {
		if(dict == null) return null;
		COSBase aa = dict.getDictionaryObject(COSName.AA);
		if(trigger != null) return aa instanceof COSDictionary ? pdf.getAnnotationService().action(((COSDictionary) aa).getDictionaryObject(trigger), null) : null;
		return pdf.getAnnotationService().action(dict.getDictionaryObject(COSName.A), dict.getDictionaryObject(COSName.DEST));
	}

	//------------------------------------------------------------------------------------------
	// kinds of use
	//------------------------------------------------------------------------------------------

	public boolean isRemovable() {
		return true;
	}

	/** Whether another part draws this annotation, so draw does nothing. */
	public boolean isDelegatedDraw() {
		return false;
	}

	public boolean isUseTopLayer() {
		return false;
	}

	public boolean isColorUsable() {
		return false;
	}

	public boolean isBorderStyleUsable() {
		return false;
	}

	public boolean isBorderWidthUsable() {
		return false;
	}

	public boolean isInnerColorUsable() {
		return false;
	}

	public boolean isPositionAdjustable() {
		return false;
	}

	public boolean isScaleAdjustable() {
		return false;
	}

	//------------------------------------------------------------------------------------------
	// geometry
	//------------------------------------------------------------------------------------------

	/** The box in device space at zoom, without the adjustments; null without a box. */
	public RectF area(float zoom) {
		return pgPts == null ? null : pdf.devRect(page, zoom, pgPts);
	}

	/** r with the scale adjustment (from its top-left corner) and the position adjustment at zoom. */
	final RectF adjusted(RectF r, float zoom) {
		if(r != null) {
			r.right = r.left + r.width() * scaleXAdj;
			r.bottom = r.top + r.height() * scaleYAdj;
			r.offset(positionXAdj * zoom, positionYAdj * zoom);
		}
		return r;
	}

	/** Applies the adjustments to canvas, so the geometry as stored is drawn adjusted. */
	final void adjust(Canvas canvas, float zoom) {
		RectF r = pgPts == null ? new RectF() : pdf.devRect(page, zoom, pgPts);
		canvas.translate(positionXAdj * zoom, positionYAdj * zoom);
		canvas.scale(scaleXAdj, scaleYAdj, r.left, r.top);
	}

	/** The point (device space at zoom) taken back through the adjustments. */
	final PointF unadjusted(float zoom, float x, float y) {
		RectF r = pgPts == null ? new RectF() : pdf.devRect(page, zoom, pgPts);
		return new PointF(r.left + (x - positionXAdj * zoom - r.left) / scaleXAdj, r.top + (y - positionYAdj * zoom - r.top) / scaleYAdj);
	}

	/** Device points (x, y pairs at zoom, fractions kept to a thousandth) to PDF space. */
	final double[] pg(float zoom, float... xy) {
		int[] scaled = new int[xy.length];
		for(int i = 0; i < xy.length; i++) scaled[i] = Math.round(xy[i] * 1000);
		return pdf.pgPts(page, zoom * 1000, scaled);
	}

	/** The outline to show for the annotation at zoom, closed. */
	public List<PointF> getPathPoints(float zoom) {
		List<PointF> points = new ArrayList<PointF>();
		RectF r = area(zoom);
		if(r != null) {
			points.addAll(Arrays.asList(new PointF(r.left, r.top), new PointF(r.right, r.top), new PointF(r.right, r.bottom), new PointF(r.left, r.bottom),
					new PointF(r.left, r.top)));
		}
		return points;
	}

	/** Whether (x, y), device space at zoom, is on the annotation. */
	public boolean hitTest(float zoom, float x, float y) {
		RectF r = area(zoom);
		return r != null && r.contains(x, y);
	}

	/** The handle at pt (device space at zoom): SCALE on the bottom-right corner, else null. */
	public TransformingType hitTestTransformCursor(PointF pt, float zoom) {
		RectF r = area(zoom);
		if(r == null || !isScaleAdjustable()) return null;
		return DrawUtil.distance(pt.x, pt.y, r.right, r.bottom) <= a() ? TransformingType.SCALE : null;
	}

	public float getScaleXAdj() {
		return scaleXAdj;
	}

	public float getScaleYAdj() {
		return scaleYAdj;
	}

	public float getPositionXAdj() {
		return positionXAdj;
	}

	public float getPositionYAdj() {
		return positionYAdj;
	}

	public void resetAdj() {
		scaleXAdj = scaleYAdj = 1f;
		positionXAdj = positionYAdj = 0f;
	}

	//------------------------------------------------------------------------------------------
	// the document and XFDF
	//------------------------------------------------------------------------------------------

	/** Reads the annotation from its dictionary. */
	void read(COSDictionary d) {
		double[] r = numbers(d.getDictionaryObject(COSName.RECT));
		if(r != null && r.length == 4) pgPts = new double[] {Math.min(r[0], r[2]), Math.min(r[1], r[3]), Math.max(r[0], r[2]), Math.max(r[1], r[3])};
		nm = d.getString("NM");
		contents = d.getString(COSName.CONTENTS);
		date = d.getString(COSName.M);
		flags = d.getInt(COSName.F, 0);
		double[] c = numbers(d.getDictionaryObject(COSName.C));
		setArgb(d.getFloat(COSName.CA, 1f), c == null || c.length == 0 ? new double[] {0} : c);
		userData.clear();
		COSBase data = d.getDictionaryObject(USER_DATA);
		if(data instanceof COSDictionary) {
			for(COSName key : ((COSDictionary) data).keySet()) userData.put(key.getName(), ((COSDictionary) data).getString(key));
		}
		detailLookuped = true;
	}

	/** Writes the annotation into d. */
	void write(COSDictionary d) {
		d.setItem(COSName.TYPE, COSName.ANNOT);
		d.setName(COSName.SUBTYPE, subtype());
		if(pgPts != null) d.setItem(COSName.RECT, array(pgPts));
		d.setString("NM", nm);
		d.setString(COSName.CONTENTS, contents);
		d.setString(COSName.M, date);
		d.setInt(COSName.F, flags);
		if(isColorUsable()) d.setItem(COSName.C, array(Color.red(argb) / 255d, Color.green(argb) / 255d, Color.blue(argb) / 255d));
		writeUserData(d);
	}

	private void writeUserData(COSDictionary d) {
		COSDictionary data = null;
		for(Map.Entry<String, Object> e : userData.entrySet()) {
			if(data == null) data = new COSDictionary();
			data.setString(e.getKey(), String.valueOf(e.getValue()));
		}
		d.setItem(USER_DATA, data);
	}

	/** This annotation alone as an XFDF document. */
	public String exportToXFDF() {
		return pdf.getAnnotationService().exportToXFDF(this);
	}

	/** Writes the annotation into its XFDF element. */
	public void exportToXFDF(AnnotationService service, Element e) {
		e.setAttribute("page", String.valueOf(page - 1));
		if(pgPts != null) e.setAttribute("rect", join(pgPts, ",", ","));
		if(nm != null) e.setAttribute("name", nm);
		if(date != null) e.setAttribute("date", date);
		if(isColorUsable()) e.setAttribute("color", String.format("#%06X", argb & 0xFFFFFF));
		StringBuilder names = new StringBuilder();
		for(int i = 0; i < FLAGS.length; i++) {
			if((flags & (1 << i)) != 0) names.append(names.length() > 0 ? "," : "").append(FLAGS[i]);
		}
		if(names.length() > 0) e.setAttribute("flags", names.toString());
		if(contents != null) child(e, "contents", contents);
		for(Map.Entry<String, Object> entry : userData.entrySet()) {
			child(e, "userdata", String.valueOf(entry.getValue())).setAttribute("name", entry.getKey());
		}
	}

	static Element child(Element parent, String name, String text) {
		Element e = parent.getOwnerDocument().createElement(name);
		if(text != null) e.setTextContent(text);
		parent.appendChild(e);
		return e;
	}

	//------------------------------------------------------------------------------------------
	// helpers
	//------------------------------------------------------------------------------------------

	static COSArray array(double... values) {
		COSArray a = new COSArray();
		for(double v : values) a.add(new COSFloat((float) v));
		return a;
	}

	/** The numbers of a PDF array, or null. */
	static double[] numbers(COSBase array) {
		if(!(array instanceof COSArray)) return null;
		COSArray a = (COSArray) array;
		double[] v = new double[a.size()];
		for(int i = 0; i < v.length; i++) v[i] = a.getObject(i) instanceof COSNumber ? ((COSNumber) a.getObject(i)).doubleValue() : 0;
		return v;
	}

	/** The numbers in text separated by commas, semicolons or spaces, or null. */
	static double[] numbers(String text) {
		if(text == null || text.trim().length() == 0) return null;
		String[] parts = text.trim().split("[,;\\s]+");
		double[] v = new double[parts.length];
		for(int i = 0; i < v.length; i++) v[i] = Double.parseDouble(parts[i]);
		return v;
	}

	/** values joined, pairSep inside an x, y pair and sep between pairs: "1.0,2.0;3.0,4.0". */
	static String join(double[] values, String pairSep, String sep) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < values.length; i++) sb.append(i == 0 ? "" : i % 2 == 1 ? pairSep : sep).append(values[i]);
		return sb.toString();
	}

	/** The bounds {left, bottom, right, top} of x, y pairs of all arrays, grown by margin; null when none. */
	static double[] bounds(List<double[]> arrays, double margin) {
		double[] b = null;
		for(double[] pts : arrays) {
			for(int i = 0; pts != null && i + 1 < pts.length; i += 2) {
				if(b == null) b = new double[] {pts[i], pts[i + 1], pts[i], pts[i + 1]};
				b[0] = Math.min(b[0], pts[i]);
				b[1] = Math.min(b[1], pts[i + 1]);
				b[2] = Math.max(b[2], pts[i]);
				b[3] = Math.max(b[3], pts[i + 1]);
			}
		}
		if(b != null) b = new double[] {b[0] - margin, b[1] - margin, b[2] + margin, b[3] + margin};
		return b;
	}

	/** An ARGB colour from a PDF colour (gray, RGB or CMYK) and opacity 0 to 1. */
	static int argb(double opacity, double[] c) {
		double r, g, bl;
		if(c.length >= 4) {
			r = (1 - c[0]) * (1 - c[3]);
			g = (1 - c[1]) * (1 - c[3]);
			bl = (1 - c[2]) * (1 - c[3]);
		} else if(c.length == 3) {
			r = c[0];
			g = c[1];
			bl = c[2];
		} else {
			r = g = bl = c[0];
		}
		return Color.argb((int) Math.round(opacity * 255), (int) Math.round(r * 255), (int) Math.round(g * 255), (int) Math.round(bl * 255));
	}
}
