/*
 * Holds a line's two ends in PDF space and draws, hit-tests, reads and writes it. setHeadPts also
 * resets the box to the bounds of the ends, so calling newDrawStart and then newDrawUpdate
 * repeatedly grows the box as the line is drawn. newDrawUpdate needs the ends to have been set
 * first. Drawing and hit testing both convert the ends to device space and apply the same
 * adjustments: adjust on the canvas, and unadjusted on the touch point.
 */
package udk.android.reader.pdf.annotation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import udk.android.reader.pdf.PDF;
import udk.android.reader.res.Message;

/**
 * A line from a start point to an end point (L, PDF space), each end with a head (LE): None,
 * OpenArrow, ClosedArrow, Circle, Square, ...
 */
public class LineAnnotation extends MarkupAnnotation {

	public static final String TYPE = "Line";

	private static final COSName L = COSName.getPDFName("L");
	private static final COSName LE = COSName.getPDFName("LE");

	/**
	 * Null until read or set; draw, hitTest, getPathPoints and exportToXFDF return early or skip
	 * while it is null.
	 */
	private double[] headPts;
	/**
	 * Head types are PDF name strings; None, or any name drawHead does not recognise, draws no
	 * head.
	 */
	private String startHeadType = "None";
	private String endHeadType = "None";

	public LineAnnotation(PDF pdf, int page, double[] box) {
		super(pdf, page, box);
	}

	/** {x1, y1, x2, y2} in PDF space. */
	public double[] getHeadPts() {
		return headPts;
	}

	/** Sets the ends; the box becomes their bounds with half the line width around them. */
	public void setHeadPts(double[] headPts) {
		this.headPts = headPts;
		setPgPts(bounds(Collections.singletonList(headPts), getBorderWidth() / 2 + 1));
	}

	/** Starts drawing the line at (x, y), device space at zoom. */
	public void newDrawStart(float x, float y, float zoom) {
		// Both ends start at the touch point, giving a line of zero length that newDrawUpdate then
		// stretches.
		setHeadPts(pg(zoom, x, y, x, y));
	}

	/** Moves the end of the line being drawn to (x, y), device space at zoom. */
	public void newDrawUpdate(float x, float y, float zoom) {
		double[] end = pg(zoom, x, y);
		// The start point is kept and only the end point is replaced.
		setHeadPts(new double[] {headPts[0], headPts[1], end[0], end[1]});
	}

	public String getStartHeadType() {
		return startHeadType;
	}

	public String getEndHeadType() {
		return endHeadType;
	}

	void setHeadTypes(String start, String end) {
		startHeadType = start;
		endHeadType = end;
	}

	@Override
	public String getTypeName() {
		return TYPE;
	}

	@Override
	public String getDisplayedTypeName() {
		return Message.LINE;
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

	private int[] dev(float zoom) {
		return b().devPts(getPage(), zoom, headPts);
	}

	@Override
	public List<PointF> getPathPoints(float zoom) {
		List<PointF> points = new ArrayList<PointF>();
		if(headPts == null) return points;
		int[] d = dev(zoom);
		PointF start = new PointF(d[0], d[1]);
		PointF end = new PointF(d[2], d[3]);
		// Each end is scaled about the unadjusted box's top-left and then shifted by the position
		// adjustment times zoom. For example, with box.left 100, x 150, scale 2, shift 10 and zoom
		// 1, the new x is 100 + 50 × 2 + 10 = 210.
		RectF box = super.area(zoom);
		for(PointF p : new PointF[] {start, end}) {
			points.add(new PointF(box.left + (p.x - box.left) * getScaleXAdj() + getPositionXAdj() * zoom, box.top + (p.y - box.top) * getScaleYAdj() + getPositionYAdj() * zoom));
		}
		return points;
	}

	@Override
	public void draw(Canvas canvas, float zoom) {
		if(headPts == null) return;
		int[] d = dev(zoom);
		float w = getBorderWidth() * zoom;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(getArgb());
		paint.setStrokeWidth(w);
		canvas.save();
		// adjust applies the position and scale changes to the canvas, so the line is drawn at its
		// unadjusted device points.
		adjust(canvas, zoom);
		canvas.drawLine(d[0], d[1], d[2], d[3], paint);
		// Each end is passed with the opposite end as its "from" point, so both arrows point
		// outward along the line.
		drawHead(canvas, paint, startHeadType, d[0], d[1], d[2], d[3], w);
		drawHead(canvas, paint, endHeadType, d[2], d[3], d[0], d[1], w);
		canvas.restore();
	}

	/** A head at (x, y) of the line coming from (fromX, fromY). */
	private static void drawHead(Canvas canvas, Paint paint, String type, float x, float y, float fromX, float fromY, float w) {
		// A head is three times the line width, but at least 6 pixels: a width of 1 gives 6 and a
		// width of 4 gives 12.
		float size = Math.max(6, w * 3);
		double angle = Math.atan2(y - fromY, x - fromX);
		if(type.endsWith("Arrow")) {
			Path path = new Path();
			// The two wing points sit size pixels back from the tip along the line, 30 degrees to
			// either side of it.
			path.moveTo((float) (x - size * Math.cos(angle - Math.PI / 6)), (float) (y - size * Math.sin(angle - Math.PI / 6)));
			path.lineTo(x, y);
			path.lineTo((float) (x - size * Math.cos(angle + Math.PI / 6)), (float) (y - size * Math.sin(angle + Math.PI / 6)));
			// Only Closed… arrows are closed and filled; open arrows stay two strokes.
			if(type.startsWith("Closed")) {
				path.close();
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
			}
			canvas.drawPath(path, paint);
			// The paint is shared with the second head, so its style is set back to stroke here.
			paint.setStyle(Paint.Style.STROKE);
		} else if("Circle".equals(type)) {
			canvas.drawCircle(x, y, size / 2, paint);
		} else if("Square".equals(type)) {
			canvas.drawRect(x - size / 2, y - size / 2, x + size / 2, y + size / 2, paint);
		}
	}

	@Override
	public boolean hitTest(float zoom, float x, float y) {
		if(headPts == null) return false;
		int[] d = dev(zoom);
		// The touch point is unadjusted so it can be compared with the unadjusted ends. The
		// tolerance is the larger of half the stroke width and a() / 2.
		return InkAnnotation.segmentDistance(unadjusted(zoom, x, y), d[0], d[1], d[2], d[3]) <= Math.max(getBorderWidth() * zoom / 2, a() / 2);
	}

	@Override
	void read(COSDictionary d) {
		super.read(d);
		headPts = numbers(d.getDictionaryObject(L));
		COSArray le = d.getDictionaryObject(LE) instanceof COSArray ? (COSArray) d.getDictionaryObject(LE) : null;
		// A missing or short LE array falls back to None for that end.
		startHeadType = le != null && le.size() > 0 ? le.getName(0, "None") : "None";
		endHeadType = le != null && le.size() > 1 ? le.getName(1, "None") : "None";
	}

	@Override
	void write(COSDictionary d) {
		super.write(d);
		// With no ends, L is set to null, which removes the key.
		d.setItem(L, headPts == null ? null : array(headPts));
		COSArray le = new COSArray();
		// Both names are always written, so LE always has exactly two entries.
		le.add(COSName.getPDFName(startHeadType));
		le.add(COSName.getPDFName(endHeadType));
		d.setItem(LE, le);
	}

	@Override
	public void exportToXFDF(AnnotationService service, Element e) {
		super.exportToXFDF(service, e);
		if(headPts != null) {
			e.setAttribute("start", headPts[0] + "," + headPts[1]);
			e.setAttribute("end", headPts[2] + "," + headPts[3]);
		}
		e.setAttribute("head", startHeadType);
		e.setAttribute("tail", endHeadType);
	}
}
