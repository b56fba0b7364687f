package udk.android.reader.pdf.annotation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import udk.android.reader.pdf.PDF;
import udk.android.reader.res.Message;
import udk.android.util.DrawUtil;

/**
 * Freehand: lines of points in PDF space (InkList). While it is drawn, lines are added with
 * newLineStart and newLineUpdate, and undo and redo take back and give back whole lines.
 */
public class InkAnnotation extends MarkupAnnotation {

	public static final String TYPE = "Ink";

	private static final COSName INK_LIST = COSName.getPDFName("InkList");

	private final List<double[]> paths = new ArrayList<double[]>();
	private final List<double[]> undone = new ArrayList<double[]>();

	public InkAnnotation(PDF pdf, int page, double[] box) {
		super(pdf, page, box);
	}

	/** The lines, each x, y pairs in PDF space. */
	public List<double[]> getPathList() {
		return paths;
	}

	/** Starts a line at (x, y), device space at zoom; lines undone before are dropped. */
	public void newLineStart(float x, float y, float zoom) {
		undone.clear();
		paths.add(pg(zoom, x, y));
		fitBox();
	}

	/** Continues the last line to (x, y), device space at zoom. */
	public void newLineUpdate(float x, float y, float zoom) {
		if(paths.isEmpty()) return;
		double[] last = paths.get(paths.size() - 1);
		double[] more = Arrays.copyOf(last, last.length + 2);
		System.arraycopy(pg(zoom, x, y), 0, more, last.length, 2);
		paths.set(paths.size() - 1, more);
		fitBox();
	}

	public boolean canUndo() {
		return !paths.isEmpty();
	}

	public boolean canRedo() {
		return !undone.isEmpty();
	}

	public void undo() {
		if(!canUndo()) return;
		undone.add(paths.remove(paths.size() - 1));
		fitBox();
	}

	public void redo() {
		if(!canRedo()) return;
		paths.add(undone.remove(undone.size() - 1));
		fitBox();
	}

	/** The box becomes the bounds of the lines with half the line width around them. */
	private void fitBox() {
		setPgPts(bounds(paths, getBorderWidth() / 2 + 1));
	}

	@Override
	public String getTypeName() {
		return TYPE;
	}

	@Override
	public String getDisplayedTypeName() {
		return Message.FREEHAND;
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
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setColor(getArgb());
		paint.setStrokeWidth(getBorderWidth() * zoom);
		canvas.save();
		adjust(canvas, zoom);
		for(double[] pts : paths) {
			int[] dev = b().devPts(getPage(), zoom, pts);
			Path path = new Path();
			path.moveTo(dev[0], dev[1]);
			for(int i = 2; i + 1 < dev.length; i += 2) path.lineTo(dev[i], dev[i + 1]);
			if(dev.length == 2) path.lineTo(dev[0], dev[1] + 0.01f);
			canvas.drawPath(path, paint);
		}
		canvas.restore();
	}

	/** On a line: within half the line width, or the handle radius, of one of its segments. */
	@Override
	public boolean hitTest(float zoom, float x, float y) {
		PointF p = unadjusted(zoom, x, y);
		float tolerance = Math.max(getBorderWidth() * zoom / 2, a() / 2);
		for(double[] pts : paths) {
			int[] dev = b().devPts(getPage(), zoom, pts);
			for(int i = 0; i + 1 < dev.length; i += 2) {
				int j = Math.min(i + 2, dev.length - 2);
				if(segmentDistance(p, dev[i], dev[i + 1], dev[j], dev[j + 1]) <= tolerance) return true;
			}
		}
		return false;
	}

	static float segmentDistance(PointF p, float x1, float y1, float x2, float y2) {
		float dx = x2 - x1;
		float dy = y2 - y1;
		float t = dx == 0 && dy == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - x1) * dx + (p.y - y1) * dy) / (dx * dx + dy * dy)));
		return DrawUtil.distance(p.x, p.y, x1 + t * dx, y1 + t * dy);
	}

	@Override
	void read(COSDictionary d) {
		super.read(d);
		paths.clear();
		COSBase list = d.getDictionaryObject(INK_LIST);
		for(int i = 0; list instanceof COSArray && i < ((COSArray) list).size(); i++) {
			double[] pts = numbers(((COSArray) list).getObject(i));
			if(pts != null) paths.add(pts);
		}
	}

	@Override
	void write(COSDictionary d) {
		super.write(d);
		COSArray list = new COSArray();
		for(double[] pts : paths) list.add(array(pts));
		d.setItem(INK_LIST, list);
	}

	@Override
	public void exportToXFDF(AnnotationService service, Element e) {
		super.exportToXFDF(service, e);
		Element inklist = child(e, "inklist", null);
		for(double[] pts : paths) child(inklist, "gesture", join(pts, ",", ";"));
	}
}
