/*
 * Records a freehand stroke as two parallel lists of segments, one in canvas coordinates and one
 * in page coordinates, built by start() and then repeated stop() calls as the pointer moves. Each
 * list is rendered as a chain of quadratic curves through the shared static Path, and the page
 * list drives hit tests, bounding boxes and moves. The page list is also converted through the
 * view's PDF into page points. That happens either from cursor onward for gesture export, or as a
 * whole into an XFDF ink annotation. That annotation is built once and cached in xfdf; afterwards
 * only its gesture text and rect are rewritten.
 */
package udk.android.visangviewer.view.annotation.draw;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.pdfbox.util.DateConverter;
import org.xml.sax.SAXException;

import udk.android.reader.res.Message;
import udk.android.visangviewer.conf.AppConfig;
import udk.android.visangviewer.utils.LogEx;
import udk.android.visangviewer.utils.TextUtil;
import udk.android.visangviewer.utils.XmlConverter;
import udk.android.visangviewer.utils.XmlElement;

public class Sketch extends DrawModel implements DrawInterface {
	private static final long serialVersionUID = 4423939610284738217L;
	
	private static final String TAG = "Sketch";
	
	public final int modelNo = 1;
	public final String modelName;
	{
		modelName = Message.FREEHAND;
	};
	
	/**
	 * Shared by every Sketch instance and reset on each getPath/getPathOnPdf call, so a returned
	 * Path stays valid only until the next such call on any sketch.
	 */
	protected static transient Path path = new Path();
	
	/**
	 * Canvas-coordinate segments; each runs from the previous pointer point to the midpoint
	 * between that point and the next one.
	 */
	protected ArrayList<Segment> historyOnCanvas;
	/**
	 * Page-coordinate segments; hit testing, moving, bounds and export all read this list, and
	 * stop() appends to it together with historyOnCanvas.
	 */
	protected ArrayList<Segment> historyOnPdf;
	
	/**
	 * Last pointer position in canvas and page coordinates; start() seeds them and each accepted
	 * stop() advances them.
	 */
	protected float prevX, prevY, prevPdfX, prevPdfY;
	
	protected int cursor; // gesture point 까지 추출했을 때 gesture point 시작 위치.
	
	protected int page; // the page of the Stroke last exported, whose space the points are converted to.
	
	public Sketch() {
		super.modelNo = modelNo;
		super.modelName = modelName;
		
		historyOnCanvas = new ArrayList<Segment>();
		historyOnPdf = new ArrayList<Segment>();
		
		cursor = 0;
	}	
	
	/**
	 * Call before the first stop() of a stroke, otherwise the first segment starts from whatever
	 * prev values remain (0,0 on a new sketch).
	 */
	public void start(float x, float y, float pdfX, float pdfY) {
		prevX = x;
		prevY = y;
		
		prevPdfX = pdfX;
		prevPdfY = pdfY;
	}

	public void stop(float x, float y, float pdfX, float pdfY) {
		// 세그먼트가 4개를 넘고 포인터가 거의 움직이지 않았으면 추가하지 않는다.
		if(historyOnCanvas.size() > 4 && prevX == x && prevY == y)
			return;
		else if(historyOnCanvas.size() > 4 && Math.abs(prevX - x) < 1 && Math.abs(prevY - y) < 1)
			return;
		
		// The stored endpoint is the midpoint: with prev (10,20) and pointer (14,28) the segment
		// ends at (12,24), and prev becomes (14,28).
		historyOnCanvas.add(new Segment(prevX, prevY, (prevX + x) / 2, (prevY + y) / 2));
		prevX = x;
		prevY = y;
		
		historyOnPdf.add(new Segment(prevPdfX, prevPdfY, (prevPdfX + pdfX) / 2, (prevPdfY + pdfY) / 2));
		prevPdfX = pdfX;
		prevPdfY = pdfY;
		
		// Set only when a segment was actually added; skipped calls leave it unchanged.
		onDrawMode = true;
	}
	
	/**
	 * Moves to the first segment's start, then adds each segment as a quadratic curve whose
	 * control point is its start and whose end is its stored midpoint.
	 */
	public Path getPath() {
		path.reset();

		if(historyOnCanvas.size() == 0)
			return path;
		
		if(historyOnCanvas.size() > 0) {
			Segment s = historyOnCanvas.get(0);
			path.moveTo(s.startX, s.startY);
		}
		
		for(Segment s : historyOnCanvas)
			path.quadTo(s.startX, s.startY, s.stopX, s.stopY);
		
		// A single segment can have zero length, e.g. a tap where start() and stop() get the same
		// point, so a one-unit diagonal tail keeps it visible.
		if(historyOnCanvas.size() < 2) {
			Segment s = historyOnCanvas.get(0);
			path.lineTo(s.stopX + 1, s.stopY + 1);
		}
		
		return path;
	}
	
	/**
	 * Same construction as getPath but over the page-coordinate list; draw() uses it when
	 * rendering for the PDF.
	 */
	public Path getPathOnPdf() {
		path.reset();

		if(historyOnPdf.size() == 0)
			return path;
		
		if(historyOnPdf.size() > 0) {
			Segment s = historyOnPdf.get(0);
			path.moveTo(s.startX, s.startY);
		}
		
		for(Segment s : historyOnPdf) {
			path.quadTo(s.startX, s.startY, s.stopX, s.stopY);
		}
		
		if(historyOnPdf.size() < 2) {
			Segment s = historyOnPdf.get(0);
			path.lineTo(s.stopX + 1, s.stopY + 1);
		}
		
		return path;
	}
	
	/**
	 * The pointer's move from (x1,y1) to (x2,y2) is compared against the page-coordinate segments,
	 * returning on the first crossing found.
	 */
	public boolean isIntersect(float x1, float y1, float x2, float y2) {
		Segment s = new Segment(x1, y1, x2, y2);	// pointer 가 움직인 선분.
		
		for(Segment t : historyOnPdf) {				// drawModel 데이터에서 직선에 해당하는 객체에 접근.
			if(s.isIntersect(t))
				return true;
		}
		return false;
	}

	public void draw(Canvas canvas, Paint paint, boolean forPDF) {
		// The filter is cleared when not selected so one left on the same Paint by an earlier draw
		// does not carry over.
		if(isSelected())	paint.setColorFilter(getSelectedColorFilter());
		else				paint.setColorFilter(null);
		
		if(forPDF)			canvas.drawPath(getPathOnPdf(), paint);
		else				canvas.drawPath(getPath(), paint);
	}
	
	/**
	 * Tests crossing with the area's top and left edges first, then falls back to strict
	 * containment of the stroke's page bounds; e.g. area (0,0,10,10) contains bounds (1,1,9,9) but
	 * not (0,1,9,9).
	 */
	public boolean isContain(RectF selectedArea) {
		if(isIntersect(selectedArea.left, selectedArea.top, selectedArea.right, selectedArea.top) ||	// ┐
		   isIntersect(selectedArea.left, selectedArea.top, selectedArea.left, selectedArea.bottom))	// ┌
			return true;
		
		// 드래그영역(selectedArea)이 drawModel의 사각영역(rectArea)을 포함한 경우.
		RectF rectArea = getRectAreaOnPdf();
		
		return selectedArea.left   <  rectArea.left   &&
			   selectedArea.top    <  rectArea.top    &&
			   selectedArea.right  >  rectArea.right  &&
			   selectedArea.bottom >  rectArea.bottom;
	}
	
	public void move(float distanceX, float distanceY, float distancePx, float distancePy) {
		// super.move runs first; the offsets are then read from the distance fields, so canvas
		// segments shift by the canvas pair and page segments by the page pair, mutated in place.
		super.move(distanceX, distanceY, distancePx, distancePy);
		
		// 캔버스 데이터 위치 이동.
		for(Segment t : historyOnCanvas) {
			t.startX		  += this.distanceX;
			t.startY		  += this.distanceY;
			t.stopX			  += this.distanceX;
			t.stopY			  += this.distanceY;
		}
		
		// pdf 데이터 위치 이동.
		for(Segment t : historyOnPdf) {
			t.startX		  += this.distancePx;
			t.startY		  += this.distancePy;
			t.stopX			  += this.distancePx;
			t.stopY			  += this.distancePy;
		}
	}
	
	/**
	 * Bounding box of all page-coordinate endpoints, seeded from the first segment; an empty
	 * history yields a rect of all zeros.
	 */
	public RectF getRectAreaOnPdf() {
		float minX=0, minY=0, maxX=0, maxY=0;
		
		for(int i=0; i<historyOnPdf.size(); i++) {
			Segment t = historyOnPdf.get(i);
			if(i == 0) {
				if(t.startX < t.stopX ) { minX = t.startX; maxX = t.stopX;  }
				else				    { minX = t.stopX;  maxX = t.startX; }
				
				if(t.startY < t.stopY ) { minY = t.startY; maxY = t.stopY;  }
				else				    { minY = t.stopY;  maxY = t.startY; }
			}
			else {
				if(t.startX < minX) minX = t.startX;
				if(t.stopX  < minX) minX = t.stopX;
				if(t.startX > maxX) maxX = t.startX;
				if(t.stopX  > maxX) maxX = t.stopX;
				
				if(t.startY < minY) minY = t.startY;
				if(t.stopY  < minY) minY = t.stopY;
				if(t.startY > maxY) maxY = t.startY;
				if(t.stopY  > maxY) maxY = t.stopY;
			}
		}
		
		RectF rect = new RectF();
		rect.left = minX;
		rect.top = minY;
		rect.right = maxX;
		rect.bottom = maxY;
		
		return rect;
	}
	
	/**
	 * Exports only the segments added since the last call: cursor walks to the end of
	 * historyOnPdf, so a second call with no new stop() passes an empty array.
	 */
	public synchronized String exportGesturePoint(float zoom) {
		if(pdfView == null)
			return "";
		
		// Coordinates are scaled by zoom*1000 and truncated to int for pgPts; e.g. x 12.3456 at
		// zoom 1 becomes 12345.
		zoom *= 1000;
		
		int[] segments = new int[(historyOnPdf.size() - cursor) * 4];
		int index = 0;
		for(; cursor < historyOnPdf.size(); cursor++) {
			Segment s = historyOnPdf.get(cursor);
			segments[index++] = (int) (s.startX * zoom);
			segments[index++] = (int) (s.startY * zoom);
			segments[index++] = (int) (s.stopX * zoom);
			segments[index++] = (int) (s.stopY * zoom);
		}
		
		// Converted on the view's current page, whereas the XFDF export uses the page saved from
		// the stroke.
		double[] points = pdfView.getPDF().pgPts(pdfView.getPage(), zoom, segments);
				
		StringBuilder sb = new StringBuilder();
		// Reads the result two values at a time as x,y pairs joined by ';'; e.g. [1,2,3,4] gives
		// "1.0,2.0;3.0,4.0", and an odd trailing value is dropped.
		for(int i=0; i<points.length-1; i++) {
			sb.append(points[i++]).append(',').append(points[i]);
			if(i+2<points.length) {
				sb.append(';');
			}
		}
		return sb.toString();
	}
	
	/**
	 * Cached XFDF document; null until the first exportToXFDF, after which exports only rewrite
	 * its gesture and rect.
	 */
	protected String xfdf;
	
	public String exportToXFDF(Stroke stroke, String href, String originalId, String modifiedId) {
		// Resetting cursor lets a later exportGesturePoint start again from the first segment;
		// page is stored for getPointsForXfdf.
		cursor = 0;
		page = stroke.getPage();
		
		// Once cached, only the gesture text and rect are refreshed; uid, color, width and the
		// other attributes from this stroke are not reapplied.
		if(xfdf != null)
			return addGesture(stroke.getZoom());
		
		String uid         = stroke.getUid();
		String creationdate = DateConverter.toString(Calendar.getInstance());
		int c = stroke.getColor();
		int r = Color.red(c);
		int g = Color.green(c);
		int b = Color.blue(c);
		// Builds #rrggbb from the red, green and blue channels, leaving out alpha.
		String color = '#' + TextUtil.padl(Integer.toHexString(r), 2, '0') +
							 TextUtil.padl(Integer.toHexString(g), 2, '0') +
							 TextUtil.padl(Integer.toHexString(b), 2, '0');
		
		
		// A skeleton XFDF with an empty annots element is parsed back into elements so the ink
		// annotation can be inserted under annots.
		StringBuilder sampleXfdf = new StringBuilder();
		sampleXfdf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sampleXfdf.append("<xfdf xmlns=\"http://ns.adobe.com/xfdf/\" xml:space=\"preserve\">"
		                     + "<annots/>");
		sampleXfdf.append("<fields/>");
		sampleXfdf.append("<f href=\"").append(XmlConverter.escapeXml(String.valueOf(href))).append("\"/>");                                     // PDF 파일명이 들어가는 곳
		sampleXfdf.append("<ids original=\"").append(XmlConverter.escapeXml(String.valueOf(originalId))).append("\" modified=\"")
		                         .append(XmlConverter.escapeXml(String.valueOf(modifiedId))).append("\"/>");
		sampleXfdf.append("</xfdf>");
		
		List<XmlElement> root = null;
		XmlConverter converter = new XmlConverter();
		
		InputStream inputStream = new ByteArrayInputStream(sampleXfdf.toString().getBytes());
		try {
			root = converter.parse(inputStream);
		}
		catch (ParserConfigurationException e) { LogEx.e(TAG, e.toString()); } 
		catch (SAXException e) { LogEx.e(TAG, e.toString()); } 
		catch (IOException e) { LogEx.e(TAG, e.toString()); }
		finally {
			try { inputStream.close(); } catch (IOException e) { LogEx.e(TAG, e.toString()); }
		}
		
		StringBuilder sb = new StringBuilder();
		double[] points = getPointsForXfdf(stroke.getZoom());
		for(int i=0; i<points.length-1; i++) {
			sb.append(points[i++]).append(',').append(points[i]);
			if(i+2<points.length) {
				sb.append(';');
			}
		}
		
		// Cursor becomes a quarter of the point array length, so the next exportGesturePoint skips
		// that many page segments.
		cursor = points.length / 4;
		
		double[] rect = getRectForXfdf(points, stroke.getZoom());
		String rectString = rect[0] + "," + rect[1] + "," + rect[2] + "," + rect[3];
		
		XmlElement gesture = new XmlElement();
		gesture.setTagName("gesture");
		gesture.setTextContent(sb.toString());
		
		XmlElement inklist = new XmlElement();
		inklist.setTagName("inklist");
		inklist.addChild(gesture);
		
		XmlElement ink = new XmlElement();
		ink.setTagName("ink");
		ink.addChild(inklist);
		ink.setAttribute( new HashMap<String, String>() {{
			put("title",        AppConfig.USERNAME);
			put("width",        String.valueOf(stroke.getThick()));
			put("subject",      DrawMode.getDrawModelName(stroke.getModel()));
			// Opacity is scaled from 0..255 to 0..1, e.g. 128 becomes about 0.502.
			put("opacity",      String.valueOf(stroke.getOpacity() / 255f));
			put("creationdate", creationdate);
			put("rect",         rectString);
			put("name",			uid);
			put("date",			creationdate);
			put("color",		color);				
			// Written zero-based: stroke page 1 becomes "0".
			put("page",			stroke.getPage()-1 + "");
		}});
		
		XmlElement annots = converter.getElementByTagNameOnRecursive(root, "annots");
		annots.addChild(ink);
		// Serialized and cached; later calls to exportToXFDF go through addGesture.
		xfdf = converter.toString(root);
		
		return xfdf;
	}
	
	/**
	 * Re-parses the cached document, recomputes points and rect from the whole page-coordinate
	 * history, then overwrites the gesture element's text and the ink element's rect found by tag
	 * name.
	 */
	private String addGesture(float zoom) {
		List<XmlElement> root = null;
		XmlConverter converter = new XmlConverter();
		
		InputStream inputStream = new ByteArrayInputStream(xfdf.getBytes());
		try {
			root = converter.parse(inputStream);
		}
		catch (ParserConfigurationException e) { LogEx.e(TAG, e.toString()); } 
		catch (SAXException e) { LogEx.e(TAG, e.toString()); } 
		catch (IOException e) { LogEx.e(TAG, e.toString()); }
		finally {
			try { inputStream.close(); } catch (IOException e) { LogEx.e(TAG, e.toString()); }
		}
	
		StringBuilder sb = new StringBuilder();
		double[] points = getPointsForXfdf(zoom);
		for(int i=0; i<points.length-1; i++) {
			sb.append(points[i++]).append(',').append(points[i]);
			if(i+2<points.length) {
				sb.append(';');
			}
		}
				
		double[] rect = getRectForXfdf(points, zoom);
		String rectString = rect[0] + "," + rect[1] + "," + rect[2] + "," + rect[3];		
		
		XmlElement gestureElement = converter.getElementByTagNameOnRecursive(root, "gesture"); 
		gestureElement.setTextContent(sb.toString());
		
		XmlElement inkElement = converter.getElementByTagNameOnRecursive(root, "ink"); 
		inkElement.getAttribute().put("rect", rectString);
		
		xfdf = converter.toString(root);
		return xfdf;
	}
	
	public String getXfdf() {
		return xfdf;
	}
	
	/**
	 * args : double[] points, float zoom, RectF page, Integer pageNumber
	 */
	public void importXfdf(Object... args) {
		// Appends segments without clearing existing ones; each group of four values from devPts
		// becomes one segment, offset by the page rect's left/top for the canvas list and
		// converted at zoom 1 with no offset for the page list.
		if(pdfView == null)
			return;
		
		// Arguments are cast by position, so a wrong type throws ClassCastException and fewer than
		// four throws ArrayIndexOutOfBoundsException.
		double[] points = (double[]) args[0];
		Float zoom      = (Float)    args[1];
		RectF   page    = (RectF)    args[2];
		Integer pageNum = (Integer)  args[3];
		
		if(points == null)
			return;
		
		int[] segments = pdfView.getPDF().devPts(pageNum, zoom, points);
		for(int j=0; j<segments.length; j+=4) {
			float startX = segments[j]   + page.left;
			float startY = segments[j+1] + page.top;
			float stopX  = segments[j+2] + page.left;
			float stopY  = segments[j+3] + page.top;
			
			historyOnCanvas.add(new Segment(startX, startY, stopX, stopY));
		}
		
		segments = pdfView.getPDF().devPts(pageNum, 1.0f, points);
		for(int j=0; j<segments.length; j+=4) {
			historyOnPdf.add(new Segment(segments[j], segments[j+1], segments[j+2], segments[j+3]));
		}
	}
	
	/**
	 * Converts the whole page-coordinate history, not just from cursor, on the page saved by
	 * exportToXFDF, scaled as in exportGesturePoint.
	 */
	private double[] getPointsForXfdf(float zoom) {
		int[] segments = new int[4*historyOnPdf.size()];
		int index = 0;
		// Returns no points when no view is attached, so the export has an empty gesture and a
		// zero rect.
		if (pdfView == null) {
			return new double[0];
		}
		zoom *= 1000;
		for(Segment s : historyOnPdf) {
			segments[index++] = (int) (s.startX * zoom);
			segments[index++] = (int) (s.startY * zoom);
			segments[index++] = (int) (s.stopX * zoom);
			segments[index++] = (int) (s.stopY * zoom);
		}
		
		return pdfView.getPDF().pgPts(page, zoom, segments);
	}
	/**
	 * Bounds over groups of four values read as two points each; a null array is recomputed, and
	 * an empty one gives all zeros.
	 */
	private double[] getRectForXfdf(double[] points, float zoom) {
		if(points == null)
			points = getPointsForXfdf(zoom);
		
		double minX = 0, minY = 0, maxX = 0, maxY = 0;
		for(int i=0; i<points.length; i+=4) {
			double x0 = points[i];
			double y0 = points[i+1];
			double x1 = points[i+2];
			double y1 = points[i+3];
			
			if(i == 0) {
				if(x0 < x1 ) { minX = x0; maxX = x1; }
				else         { minX = x1; maxX = x0; }
				
				if(y0 < y1 ) { minY = y0; maxY = y1; }
				else         { minY = y1; maxY = y0; }
			}
			else {
				if(x0 < minX) minX = x0;
				if(x1 < minX) minX = x1;
				if(x0 > maxX) maxX = x0;
				if(x1 > maxX) maxX = x1;
				
				if(y0 < minY) minY = y0;
				if(y1 < minY) minY = y1;
				if(y0 > maxY) maxY = y0;
				if(y1 > maxY) maxY = y1;
			}
		}
		
		return new double[] {minX, minY, maxX, maxY};
	}
}
