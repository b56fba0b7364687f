package udk.android.reader.pdf.annotation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.PDF;
import udk.android.util.AssignChecker;
import udk.android.util.DrawUtil;

/**
 * Polygon 어노테이션
 *
 */
public class PolygonAnnotation extends MarkupAnnotation {
	/** 이 어노테이션 유형의 타입명 */
	public static final String TYPE = "Polygon";

	/** Zoom State 정보 */
	private float zoomState;

	/** 이 어노테이션의 Path 정보 */
	private Path path;
	/**
	 * Half the length of vertices, or 0 when there are none. setVertexCount can set it separately
	 * to choose the side count for buildRegularPolygon.
	 */
	private int vertexCount;
	/**
	 * Flat x,y pairs as passed to setVertices. exportToXFDF writes them unchanged.
	 */
	private double[] vertices;

	/** 이 어노테이션의 그리기를 위한 Path */
	private int[] pathList;
	/** 외곽 박스 */
	private RectF bounds;
	/** Rotation 관련 startPoint*/
	private PointF startPoint;
	/**
	 * The first pointer position of a rotation drag. Angles are measured against it, and resetAdj
	 * clears it so the next drag starts fresh.
	 */
	private PointF dragPoint;

	/** Border Paint */
	private Paint strokePaint;
	/** 내부 채움 Paint */
	private Paint fillPaint;

	/** 이 어노테이션의 회전 정보 */
	private double adjustRotationDegree;

	/**
	 * 생성자
	 *
	 * @param source
	 * @param page
	 * @param pdfBox
	 */
	public PolygonAnnotation(PDF source, int page, double[] pdfBox) {
		super(source, page, pdfBox);

		// Geometry is kept at this zoom and scaled by zoom / zoomState. For example, zoom 20 with
		// zoomState 10 scales by 2.
		this.zoomState = LibConfiguration.USE_TOP_LAYER_ANNOTATION ? 10f : 100f;

		// Starts with an empty path and vertexCount 0, so draw and area never see a null path.
		this.setVertices((double[]) null);

		this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.strokePaint.setStyle(Paint.Style.STROKE);

		this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.fillPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * The arguments to atan2 are (dx, dy), so the angle is measured from the y axis, then negated
	 * and given in degrees. For example, (0,0) to (10,0) gives 90.
	 */
	private static double computeAngle(PointF pt1, PointF pt2) {
		double x1 = pt1.x; double y1 = pt1.y;
		double x2 = pt2.x; double y2 = pt2.y;
		double rad, deg;
		rad = Math.atan2(x1 - x2, y1 - y2);
		deg = rad * 180 / Math.PI;
		return -deg;
	}
	/**
	 * Function purpose : 두점간 좌표에 대한 rotationg 이후의 좌표 계산
	 *
	 * @param x
	 *            - y축으로 부터의 원점에서 부터 x 거리
	 * @param y
	 *            - x 축으로 부터 원점에서 부터 y 거리
	 * @param angle
	 *            - 회전할 각도
	 * @return rotator
	 */
	private static PointF rotatePoint(float x, float y, double angle) {
		// With y pointing down on screen, a positive angle turns clockwise. For example, (1,0) at
		// 90 becomes about (0,1).
		PointF rotator = null;
		double convAngle = Math.toRadians(angle);

		/*
		 * Compute the co-ordinates, by using
		 * x = x*cos(angle) - y*sin(angle)
		 * y = x*sin(angle) + y*cos(angle)
		 * where, cos & sin functions are performed on measures wrt Radians.
		 */

		float xprime = (float) (x * Math.cos(convAngle) - y * Math.sin(convAngle));
		float yprime = (float) (x * Math.sin(convAngle) + y * Math.cos(convAngle));

		rotator = new PointF(xprime, yprime);
		return rotator;
	}

	/**
	 * The plain average of the listed points. For example, {0,0, 10,0, 10,10} gives (6.67, 3.33).
	 * An empty array gives NaN.
	 */
	private static PointF centroid(int[] n) {
		int count = n.length / 2;
		float xSum = 0f;
		float ySum = 0f;
		for (int i = 0; i < count; i++) {
			xSum += n[i * 2]; // x coordinate in pathList
			ySum += n[i * 2 + 1]; // y coordinate in pathList
		}
		float xPos = xSum / count;
		float yPos = ySum / count;
		return new PointF(xPos, yPos);
	}


	/**
	 * null or an empty array leaves an empty path. Otherwise the path is closed through every
	 * point.
	 */
	private void setVertices(double[] vertices) {
		this.vertices = vertices;

		int i, count;
		float x, y;

		this.vertexCount = AssignChecker.isAssigned(vertices) ? vertices.length / 2 : 0;

		Path path = null;

		if (AssignChecker.isAssigned(vertices)) {
			path = new Path();

			if (!AssignChecker.isEmpty(vertices)) {
				int[] pathList = b().devPts(this.getPage(), zoomState, vertices);

				count = pathList.length / 2;

				// 길이가 달라진 경우에만 새 배열을 만든다.
				if(null == this.pathList || vertices.length != this.pathList.length) {
					this.pathList = new int[pathList.length];
				}

				int idx = 0;
				for(i = 0; i < count; i++) {
					x = pathList[i * 2 + 0];
					y = pathList[i * 2 + 1];

					this.pathList[idx++] = (int) x;
					this.pathList[idx++] = (int) y;

					if (i == 0){
						path.moveTo(x, y);
					}else{
						path.lineTo(x, y);
					}
				}

				path.close();
			}
		} else {
			path = new Path();
		}

		this.path = path;	// 이렇게 path 를 들고 있어야 path 를 reference 해서 쓰는 로직에서 invalid 한 처리가 발생하지 않는다.
	}

	/**
	 * 지금까지 입력된 정점 정보 및 그리고자 하는 반지름 정보를 바탕으로 하여 정다각형 정보를 구성해 낸다.
	 */
	private void buildRegularPolygon() {
		if (bounds == null)
			return;

		float dx = 0, dy = 0;
		// vertexCount must be at least 1 here, or the writes to index 0 below go out of range.
		int[] pathArgs = new int[vertexCount * 2];
		// The first vertex is the top center of bounds, turned about the center by
		// adjustRotationDegree.
		float sX = bounds.centerX();
		float sY = bounds.top;

		if (adjustRotationDegree != 0) {
			PointF rP = PolygonAnnotation.rotatePoint(
					sX - bounds.centerX(),
					sY - bounds.centerY(),
					adjustRotationDegree);
			sX = bounds.centerX() + rP.x;
			sY = bounds.centerY() + rP.y;

		}

		pathArgs[0] = (int) sX;
		pathArgs[1] = (int) sY;

		PointF[] vertices = new PointF[vertexCount];
		this.path.reset();
		this.path.moveTo(sX, sY);
		for (int i = 1; i < vertexCount; i++) {
			// Equal steps: 5 sides give 72 degrees, 7 give 51.43.
			double ratio = 360.0 / vertexCount * i;
			dx = sX - bounds.centerX();
			dy = sY - bounds.centerY();
			// y is flipped so the rotation works in math axes. The subtraction when y is computed
			// flips it back.
			dy = -dy;
			PointF mark = new PointF(dx, dy);

			float distance = DrawUtil.distance(0f, 0f, dx, dy);

			PointF rP = PolygonAnnotation.rotatePoint(mark.x, mark.y, ratio);

			// The rotated direction is scaled to half the width and height, so the vertices lie on
			// the ellipse inside bounds. A zero distance gives NaN or infinite coordinates.
			float x = bounds.centerX() + ((rP.x * bounds.width()) / 2) / distance;
			float y = bounds.centerY() - ((rP.y * bounds.height()) / 2) / distance;
			vertices[i] = new PointF(x, y);
			pathArgs[i * 2] = (int) vertices[i].x;
			pathArgs[i * 2 + 1] = (int) vertices[i].y;

			this.path.lineTo(x, y);
		}
		this.path.close();
		pathList = pathArgs;
	}

	/**
	 * Function purpose : Polygon 에 대한 rotation 계산
	 */
	private void applyRotation() {
		// Rotates pathList about its centroid by the whole angle since the drag began. pathList is
		// left unchanged, so repeated calls do not compound.
		float sX, sY;
		sX = sY = 0;
		int[] pathArgs = PolygonAnnotation.rotationVertextList(this.pathList, this.adjustRotationDegree);
		for (int i = 0; i < vertexCount; i++) {
			sX = pathArgs[i * 2];
			sY = pathArgs[i * 2 + 1];

			if (i == 0) {
				this.path.reset();
				this.path.moveTo(sX, sY);
			} else {
				this.path.lineTo(sX, sY);
			}
		}
		this.path.close();
	}

	public static int[] rotationVertextList(int[] vertexList, double degree) {
		// Returns the same array instance when there is nothing to rotate.
		if (vertexList == null || degree == 0)
			return vertexList;

		int vertextCount = vertexList.length / 2;
		int[] resultList = new int[vertexList.length];

		PointF center = PolygonAnnotation.centroid(vertexList);
		int index = 0;
		for (int i = 0; i < vertextCount; i++) {

			// (x,y) 좌표가 리스트로 들어와서 두개씩 짝수 인덱스로 이동
			float sX = i * 2 + 0;
			float sY = i * 2 + 1;

			PointF mark = new PointF(
					vertexList[(int) sX] - center.x,
					vertexList[(int) sY] - center.y);

			PointF rP = PolygonAnnotation.rotatePoint(mark.x, mark.y,
					degree);
			// The cast truncates toward zero, so 3.7 becomes 3 and -3.7 becomes -3.
			resultList[index++] = (int) (rP.x + center.x);
			resultList[index++] = (int) (rP.y + center.y);
		}
		return resultList;
	}


	@Override
	public RectF area(float zoom) {
		RectF area = null;

		if(this.getPgPts() != null){
			area = super.area(zoom);
		}else{
			if(this.path != null && !this.path.isEmpty()){
				area = new RectF();
				this.path.computeBounds(area, true);
			}else{
				area = new RectF(this.bounds);
			}
			DrawUtil.scale(area, zoom / this.zoomState);
		}

		// ScaleAdj, PositionAdj 를 반영한다.
		if (area != null) {
			// Scaling keeps left and top fixed. For example, width 40 with scaleXAdj 1.5 puts
			// right at left + 60.
			area.right = area.left + area.width() * this.getScaleXAdj();
			area.bottom = area.top + area.height() * this.getScaleYAdj();
			area.offset( (this.getPositionXAdj() * zoom / 1.0f), (this.getPositionYAdj() * zoom / 1.0f));
		}

		return area;
	}

	@Override
	public void draw(Canvas canvas, float zoom) {
		// Fewer than three vertices do not form a polygon, so nothing is drawn.
		if (this.vertexCount <= 2 || this.path.isEmpty()){
			return;
		}

		canvas.save();
		canvas.scale(zoom / this.zoomState, zoom / this.zoomState);

		// ScaleAdj 반영
		if (this.getScaleXAdj() != 1.0f || this.getScaleYAdj() != 1.0f) {
			// The pivot is the area's top-left in zoomState units, matching area(), which also
			// keeps left and top fixed.
			RectF area = this.area(this.zoomState);
			canvas.scale(this.getScaleXAdj(), this.getScaleYAdj(), area.left, area.top);
		}

		// PositionAdj 반영
		if (this.getPositionXAdj() != 0.0f || this.getPositionYAdj() != 0.0f) {
			// The position adjustment is per unit zoom, so it is multiplied by zoomState in these
			// coordinates.
			canvas.translate(this.getPositionXAdj() * this.zoomState, this.getPositionYAdj() * this.zoomState);
		}

		// The fill is drawn before the stroke so the border stays on top.
		if (this.isHasInnerArgb()) {
			canvas.drawPath(this.path, this.fillPaint);
		}

		canvas.drawPath(this.path, this.strokePaint);

		canvas.restore();
	}

	@Override
	public void exportToXFDF(AnnotationService ancs, Element annotElm) {
		super.exportToXFDF(ancs, annotElm);

		Document doc = annotElm.getOwnerDocument();

		// Polygon 은 vertices 정보가 필요하다.
		if (AssignChecker.isAssigned(this.vertices)) {
			Element vertextListElm = doc.createElement("vertices");

			StringBuffer sb = new StringBuffer();

			int count = this.vertices.length / 2;
			for (int i = 0; i < count; i++) {
				// Builds "x,y;x,y". For example, {1,2,3,4} gives "1.0,2.0;3.0,4.0" once the
				// trailing semicolon is removed.
				sb.append(this.vertices[i * 2]).append(",").append(this.vertices[i * 2 + 1]).append(";");
			}

			vertextListElm.setTextContent(sb.toString().replaceAll(";$", ""));
			annotElm.appendChild(vertextListElm);
		}
	}

	/* ------------------------------ */
	/* 타입 정보 메소드 */
	/* ------------------------------ */

	@Override
	public String getTypeName() {
		return TYPE;
	}


	@Override
	public String getDisplayedTypeName() {
		// 이 어노테이션은 딱히 별도 표시를 해줄 필요가 없다.
		return this.getTypeName();
	}


	/* ---------------------------- */
	/* 좌표 정보 설정 메소드 */
	/* ---------------------------- */

	/**
	 * 새로운 Polygon Annotation 을 그리기 시작할 때 호출되는 메소드.
	 *
	 * @param x - 시작점 x 좌표
	 * @param y - 시작점 y 좌표
	 * @param scale - 스케일 정보
	 */
	public void newDrawStart(float x, float y, float scale) {
		// Converts the point to zoomState units. For example, x 200 at scale 2 with zoomState 10
		// gives 1000.
		float sX = x / scale * this.zoomState;
		float sY = y / scale * this.zoomState;

		bounds = new RectF(sX, sY, sX, sY);

		if (LibConfiguration.USE_ANNOTATION_ROTATION_POLYGON){
			startPoint = new PointF(sX,sY);
		}
	}

	public void newDrawUpdate(float x, float y, float scale) {
		float sX = x / scale * this.zoomState;
		float sY = y / scale * this.zoomState;

		if (LibConfiguration.USE_ANNOTATION_ROTATION_POLYGON) {

			// The first update fixes dragPoint, and later updates measure the angle from it.
			if(dragPoint == null) {
				dragPoint = new PointF(sX, sY);
			}
			adjustRotationDegree = computeAngle(dragPoint, new PointF(sX, sY));

			// The pointer distance is the half-diagonal of a square around startPoint. For
			// example, 14.14 gives a half side of 10.
			float halfSide = (float) (DrawUtil.distance(startPoint, new PointF(sX, sY)) / Math.sqrt(2));
			bounds.left = startPoint.x - halfSide;
			bounds.right = startPoint.x + halfSide;
			bounds.top = startPoint.y - halfSide;
			bounds.bottom = startPoint.y + halfSide;
		} else {
			// The start corner stays fixed and the opposite corner follows the pointer, so bounds
			// may be inverted until newDrawEnd.
			bounds.right = sX;
			bounds.bottom = sY;
		}

		this.buildRegularPolygon();

	}

	public void newDrawEnd(float x, float y, float scale) {
		if (bounds.right < bounds.left) {
			float rL = bounds.left;
			bounds.left = bounds.right;
			bounds.right = rL;
		}

		if (bounds.bottom < bounds.top) {
			float rT = bounds.top;
			bounds.top = bounds.bottom;
			bounds.bottom = rT;
		}

		// A tap without a drag yields a 50-unit square.
		if (bounds.width() < 1 && bounds.height() < 1) {
			bounds.right = bounds.left + 50;
		}
		if (bounds.height() < 1) {
			bounds.bottom = bounds.top + 50;
		}
		this.buildRegularPolygon();
		// The rotation is already built into the path, so clearing the angle keeps it from being
		// applied again.
		adjustRotationDegree = 0;
	}



	/**
	 * 이 어노테이션의 Alpha 값을 조정한다. <br/>
	 * Alpha 값은 0~255의 값을 가지며, 이 값이 커지면 불투명해진다. 100% 불투명하다면 255의 값을 가진다.
	 *
	 * @param alpha
	 */
	@Override
	public void setAlpha(int alpha) {
		super.setAlpha(alpha);

		if (null != this.strokePaint) {
			strokePaint.setColor(this.getArgb());
		}

		if (null != this.fillPaint) {
			fillPaint.setColor(this.getInnerArgb());
		}
	}

	@Override
	public void setArgb(double opacity, double[] c) {
		super.setArgb(opacity, c);
		strokePaint.setColor(this.getArgb());
	}


	/**
	 * ARGB 색상 정보를 설정한다.
	 */
	@Override
	public void setArgb(int argb) {
		super.setArgb(argb);
		strokePaint.setColor(this.getArgb());
	}

	@Override
	public void setBorderWidth(float borderWidth) {
		super.setBorderWidth(borderWidth);
		// The width is scaled to zoomState units because draw scales the canvas back. For example,
		// 2 becomes 20 at zoomState 10.
		strokePaint.setStrokeWidth(this.getBorderWidth() * this.zoomState);
	}

	/**
	 * 내부 채움 색상을 지정한다.
	 */
	@Override
	public void setInnerArgb(int argb) {
		super.setInnerArgb(argb);

		if (null != this.fillPaint) {
			fillPaint.setColor(argb);
		}
	}

	/* ------------------------------- */
	/* 선 조작점 처리관련 메소드 */
	/* ------------------------------- */

	@Override
	public List<PointF> getPathPoints(float zoom) {
		List<PointF> points = new ArrayList<PointF>();

		// Fewer than two points yield an empty list.
		if (this.pathList == null || this.pathList.length < 4) {
			return points;
		}

		for (int i = 0; i < this.pathList.length / 2; i++) {
			points.add(new PointF((this.pathList[i * 2 + 0] * zoom / this.zoomState), ((this.pathList[i * 2 + 1] * zoom / this.zoomState))));
		}

		// The first point is repeated so the list closes the outline.
		points.add(new PointF((this.pathList[0] * zoom / this.zoomState), ((this.pathList[1] * zoom / this.zoomState))));

		return points;
	}

	/* -------------------------------	*/
	/* 멀티 어노테이션 선택시 액션 기능 메소드 */
	/* -------------------------------	*/
	@Override
	public void resetAdj() {
		super.resetAdj();
		adjustRotationDegree = 0;
		startPoint = null;
		dragPoint = null;
	}

	/* ------------------------------- */
	/* 회전 기능 메소드  */
	/* ------------------------------- */

	public void rotationUpdate(float x, float y, float scale) {
		float sX = x / scale * this.zoomState;
		float sY = y / scale * this.zoomState;

		if(startPoint == null) {
			startPoint = this.getRoationCursorPoint(this.zoomState);
		}

		if(dragPoint == null) {
			dragPoint = new PointF(sX, sY);
		}

		adjustRotationDegree = computeAngle(dragPoint, new PointF(sX, sY));
		if (adjustRotationDegree != 0) {
			this.applyRotation();
		}
	}

	public double getAdjustRotationDegree() {
		return adjustRotationDegree;
	}

	public void setPathList(List<double[]> pathList) {
		// Only the first vertex list is used, and an empty list clears the shape.
		this.setVertices(pathList.size() == 0 ? null : pathList.get(0));
	}

	/* ----------------------------- */
	/* 스케일 조정 기능 관련 메소드 */
	/* ----------------------------- */

	@Override
	public boolean isScaleAdjustable() {
		return true;
	}

	/* ----------------------------- */
	/* 이동 조정 기능 관련 메소드 */
	/* ----------------------------- */

	@Override
	public boolean isPositionAdjustable() {
		return true;
	}

	@Override
	public boolean isBorderWidthUsable() {
		return true;
	}


	/**
	 * 이 어노테이션의 Zoom State 를 반환한다.
	 * @return
	 */
	public float getZoomState() {
		return this.zoomState;
	}

	/**
	 * 이 어노테이션이 top layer 에서 표시될지 여부를 반환한다.
	 * @return
	 */
	@Override
	public boolean isUseTopLayer(){
		return true;
	}


	@Override
	public Annotation.TransformingType hitTestTransformCursor(PointF pt, float zoom) {
		Annotation.TransformingType result = null;

		if(LibConfiguration.USE_ANNOTATION_ROTATION_EDIT_POLYGON && b().getAnnotationService().isScreenDisplayed(this)){
			float cursorRadius = this.a();
			PointF rotateCursorCenter = getRoationCursorPoint(zoom);

			if(rotateCursorCenter != null){
				RectF rotatePointerArea = new RectF(
						rotateCursorCenter.x - cursorRadius, rotateCursorCenter.y - cursorRadius,
						rotateCursorCenter.x + cursorRadius, rotateCursorCenter.y + cursorRadius);

				// A touch inside the square around the cursor center means rotation. Otherwise the
				// superclass hit test decides.
				if(rotatePointerArea.contains(pt.x, pt.y)){
					result = Annotation.TransformingType.ROTATION;
				}
			}
		}

		if(result == null) {
			result = super.hitTestTransformCursor(pt, zoom);
		}

		return result;
	}

	public PointF getRoationCursorPoint(float zoom) {
		PointF result = null;

		// A cursor point exists only without scale adjustment. Otherwise this returns null and
		// rotation hit testing is skipped.
		if(this.getScaleXAdj() == 1.0f && this.getScaleYAdj() == 1.0f) {
			result = centroid(this.pathList);
			result.x *= zoom / zoomState;
			result.y *= zoom / zoomState;

			if (this.getPositionXAdj() != 0.0f) {
				result.x += this.getPositionXAdj() * zoom;
			}

			if (this.getPositionYAdj() != 0.0f) {
				result.y += this.getPositionYAdj() * zoom;
			}
		}
		return result;
	}

	/**
	 * 현재 Path List 정보를 반환한다.
	 */
	public int[] getPathList() {
		return pathList;
	}

	public void setVertexCount(int vertexCount) {
		this.vertexCount = vertexCount;
	}

	/**
	 * 이 어노테이션은 직접 그린다.
	 */
	@Override
	public boolean isDelegatedDraw() {
		return false;
	}

	@Override
	public boolean isInnerColorUsable() {
		return true;
	}

}

/* end of PolygonAnnotation.java */
