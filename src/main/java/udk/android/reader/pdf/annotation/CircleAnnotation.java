/*
 * Renders an ellipse annotation that fills its area, and produces a closed polygon that traces the
 * same ellipse wherever a point path is needed. Both rely on area() from ClosedFigureAnnotation.
 * draw takes the unscaled area and scales the canvas by adjustRate, while getPathPoints takes the
 * already scaled area, so its points are in display units. Colours and stroke width come from the
 * paints the parent keeps in sync.
 */
package udk.android.reader.pdf.annotation;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import udk.android.reader.pdf.PDF;
import udk.android.reader.res.Message;
import udk.android.util.DrawUtil;

public class CircleAnnotation extends ClosedFigureAnnotation {

    public static final String TYPE = "Circle";

    public CircleAnnotation(PDF pdf, int pageIndex, double[] box) {
        super(pdf, pageIndex, box);
    }

    @Override
    public boolean isUseTopLayer() {
        return true;
    }

    /**
     * Rotates (x, y) about the origin by degree degrees with the standard rotation matrix,
     * counterclockwise when y points up; for example (0, 1) at 90 degrees becomes (-1, 0).
     */
    private static PointF rotatePoint(float x, float y, double degree) {
        double radian = Math.toRadians(degree);
        double newX = x;
        double newY = y;

        double newNewX = newX * Math.cos(radian) - newY * Math.sin(radian);
        double newNewY = newX * Math.sin(radian) + newY * Math.cos(radian);

        return new PointF((float) newNewX, (float) newNewY);
    }

    /**
     * The fill is inset by the whole border width and the stroke by half of it, because a stroke
     * is centred on its path; with a 4 px border on a 0–100 box the stroke oval runs 2–98, so its
     * outer edge lands on 0 and 100.
     */
    @Override
    public void draw(Canvas canvas, float adjustRate) {
        RectF rectAdj = area(1f);
        if (rectAdj == null) {
            return;
        }

        canvas.save();
        canvas.scale(adjustRate, adjustRate);

        if (this.isHasInnerArgb()) {
            canvas.drawOval(DrawUtil.expand(rectAdj, -this.getBorderWidth()), getFillPaint());
        }
        canvas.drawOval(DrawUtil.expand(rectAdj, -this.getBorderWidth() / 2f), getStrokePaint());

        canvas.restore();
    }

    @Override
    public String getDisplayedTypeName() {
        return Message.OVAL;
    }

    @Override
    public String getTypeName() {
        return TYPE;
    }

    /**
     * Returns 181 points: a start point near the top centre, 179 points stepping 2 degrees at a
     * time around the ellipse, and the start point again to close the loop. Returns an empty list
     * when there is no area.
     */
    @Override
    public List<PointF> getPathPoints(float adjustRate) {

        List<PointF> arvPointF = new ArrayList<PointF>();

        RectF rectAdj = area(adjustRate);
        if (rectAdj == null) {
            return arvPointF;
        }

        int[] arPathPoint = new int[360];
        PointF beforeP = new PointF(rectAdj.centerX(), rectAdj.top);
        // The start point is the top centre turned 2 degrees about the centre; it is added as is
        // at both ends of the list.
        PointF defaultPoint = rotatePoint(beforeP.x - rectAdj.centerX(), beforeP.y - rectAdj.centerY(), 2);
        beforeP.x = defaultPoint.x + rectAdj.centerX();
        beforeP.y = defaultPoint.y + rectAdj.centerY();
        arvPointF.add(new PointF(beforeP.x, beforeP.y));
        arPathPoint[0] = (int) beforeP.x;
        arPathPoint[1] = (int) beforeP.y;
        int index = 2;

        for (int i = 1; i < 180; i++) {
            // start point relative to the center, y axis pointing up
            float relX = beforeP.x - rectAdj.centerX();
            // Negating y gives a y-up frame, so rotatePoint turns counterclockwise on screen and
            // endY converts back. These values stay the same on every iteration because beforeP is
            // fixed.
            float relY = -(beforeP.y - rectAdj.centerY());
            float distance = DrawUtil.distance(0, 0, relX, relY);
            int rotate = i * 2;
            PointF pointF = rotatePoint(relX, relY, rotate);
            // Dividing by distance turns the rotated offset into a unit direction, which is then
            // stretched by the half width and half height to land on the ellipse; on a 200×100
            // area the direction (1, 0) lands 100 px right of centre.
            float endX = rectAdj.centerX() + pointF.x * rectAdj.width() / 2 / distance;
            float endY = rectAdj.centerY() - pointF.y * rectAdj.height() / 2 / distance;
            PointF afterPoint = new PointF(endX, endY);

            arPathPoint[index++] = (int) afterPoint.x;
            arPathPoint[index++] = (int) afterPoint.y;

            arvPointF.add(new PointF(afterPoint.x, afterPoint.y));
        }

        arvPointF.add(new PointF(beforeP.x, beforeP.y));
        return arvPointF;
    }
}
