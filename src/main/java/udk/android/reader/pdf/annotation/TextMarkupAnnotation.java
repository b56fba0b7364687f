/*
 * Keeps a text mark as a list of quadrangles and derives everything else from them. setQuads
 * copies the list in and sets the annotation's box to their joint bounds. draw hands each
 * quadrangle's device rectangle to the subclass's drawQuad with one shared paint in the
 * annotation's colour, and area and hitTest also work quad by quad. read rebuilds the list from
 * the dictionary's QuadPoints, eight numbers per quadrangle, and write and exportToXFDF flatten
 * the list back into that same layout.
 */
package udk.android.reader.pdf.annotation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.selection.QuadrangleSelection;

/**
 * A mark over text: one quadrangle (QuadPoints) per marked line, each drawn by drawQuad.
 */
public abstract class TextMarkupAnnotation extends MarkupAnnotation {

	/**
	 * getQuads returns this list itself, so changes made through it do not update the box the way
	 * setQuads does.
	 */
	private final List<QuadrangleSelection> quads = new ArrayList<QuadrangleSelection>();

	public TextMarkupAnnotation(PDF pdf, int page, double[] box) {
		super(pdf, page, box);
	}

	public List<QuadrangleSelection> getQuads() {
		return quads;
	}

	/** Marks quads; the box becomes their bounds. */
	public void setQuads(List<QuadrangleSelection> quads) {
		this.quads.clear();
		this.quads.addAll(quads);
		List<double[]> pts = new ArrayList<double[]>();
		for(QuadrangleSelection q : quads) pts.add(q.getPgPts());
		// The box is set after the list is filled so that it always matches the quadrangles just
		// stored.
		setPgPts(bounds(pts, 0));
	}

	/** Draws the mark over r, one quadrangle's bounds in device space. */
	abstract void drawQuad(Canvas canvas, RectF r, Paint paint);

	@Override
	public void draw(Canvas canvas, float zoom) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(getArgb());
		for(QuadrangleSelection q : quads) drawQuad(canvas, q.area(zoom), paint);
	}

	@Override
	public RectF area(float zoom) {
		RectF r = null;
		for(QuadrangleSelection q : quads) {
			// Starts from the first quadrangle's rectangle and unions in the rest. With no
			// quadrangles, the annotation's own box area is used instead.
			if(r == null) r = q.area(zoom); else r.union(q.area(zoom));
		}
		return r != null ? r : super.area(zoom);
	}

	@Override
	public boolean hitTest(float zoom, float x, float y) {
		for(QuadrangleSelection q : quads) {
			// A point counts as a hit only inside one quadrangle's bounds, not in gaps between
			// marked lines that the union in area would cover.
			if(q.area(zoom).contains(x, y)) return true;
		}
		return false;
	}

	@Override
	void read(COSDictionary d) {
		super.read(d);
		quads.clear();
		double[] pts = numbers(d.getDictionaryObject(COSName.getPDFName("QuadPoints")));
		// i + 7 < pts.length keeps only whole groups of eight. For example, 20 numbers give two
		// quadrangles (0–7 and 8–15) and the last four are dropped; a missing entry gives none.
		for(int i = 0; pts != null && i + 7 < pts.length; i += 8) quads.add(new QuadrangleSelection(b(), getPage(), Arrays.copyOfRange(pts, i, i + 8)));
	}

	@Override
	void write(COSDictionary d) {
		super.write(d);
		d.setItem("QuadPoints", array(quadPoints()));
	}

	private double[] quadPoints() {
		double[] pts = new double[quads.size() * 8];
		// Each quadrangle writes its eight numbers at offset i*8, the reverse of the split in
		// read, so each getPgPts must hold at least eight values.
		for(int i = 0; i < quads.size(); i++) System.arraycopy(quads.get(i).getPgPts(), 0, pts, i * 8, 8);
		return pts;
	}

	@Override
	public void exportToXFDF(AnnotationService service, Element e) {
		super.exportToXFDF(service, e);
		e.setAttribute("coords", join(quadPoints(), ",", ","));
	}
}
