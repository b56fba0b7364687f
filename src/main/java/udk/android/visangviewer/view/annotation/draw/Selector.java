/*
 * Rubber-band selection rectangle. start stores one corner and stop stores the opposite corner, in
 * both screen and PDF coordinates, and stop sets the on-draw flag. toRectF orders the corners so
 * the rectangle is valid however the drag ran. The PDF rectangle supplies the hit-test edges and
 * the area result. draw outlines either rectangle with a dashed black line. Selector sets the
 * inherited modelNo and modelName in its constructor, which DrawMode.getDrawModelName relies on.
 */
package udk.android.visangviewer.view.annotation.draw;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class Selector extends DrawModel implements DrawInterface {
    private static final long serialVersionUID = -6648735491313127669L;
    public final int modelNo = DrawMode.SELECTOR;
    public final String modelName = "selector";

    protected float left;
    protected float top;
    protected float right;
    protected float bottom;

    // PDF 좌표
    protected float pLeft;
    protected float pTop;
    protected float pRight;
    protected float pBottom;

    /**
     * One Path is shared by all instances; getPath and getPathOnPdf reset it, so a returned path
     * is only valid until the next call.
     */
    protected transient static Path path = new Path();
    protected transient static DashPathEffect dash = new DashPathEffect(new float[]{15, 15}, 0);

    public Selector() {
        super.modelNo = DrawMode.SELECTOR;
        super.modelName = "selector";
    }

    /**
     * Before stop runs, the opposite corner is still 0, so rectangle queries span from this corner
     * to the origin.
     */
    @Override
    public void start(float left, float top, float pLeft, float pTop) {
        this.left = left;
        this.top = top;
        this.pLeft = pLeft;
        this.pTop = pTop;
    }

    @Override
    public void move(float hor, float ver, float px, float py) {
    }

    @Override
    public void stop(float right, float bottom, float pRight, float pBottom) {
        this.right = right;
        this.bottom = bottom;
        this.pRight = pRight;
        this.pBottom = pBottom;
        this.onDrawMode = true;
    }

    /**
     * The result always has left <= right and top <= bottom: (10,5,2,1) keeps x as is, since right
     * < left, and swaps y, giving RectF(2,1,10,5); (2,1,10,5) swaps x, and the reversed
     * constructor order restores RectF(2,1,10,5).
     */
    public RectF toRectF(float left, float top, float right, float bottom) {
        float temp;
        if (!(right < left)) {
            temp = left;
            left = right;
            right = temp;
        }

        if (bottom < top) {
            temp = top;
            top = bottom;
            bottom = temp;
        }

        return new RectF(right, top, left, bottom);
    }

    public RectF toRectF() {
        return this.toRectF(this.pLeft, this.pTop, this.pRight, this.pBottom);
    }

    /**
     * Uses the screen corners for drawing over the view; getPathOnPdf uses the PDF corners
     * instead.
     */
    public Path getPath() {
        path.reset();
        RectF rect = toRectF(this.left, this.top, this.right, this.bottom);
        path.addRect(rect, Path.Direction.CW);
        return path;
    }

    public Path getPathOnPdf() {
        path.reset();
        RectF rect = toRectF();
        path.addRect(rect, Path.Direction.CW);
        return path;
    }


    /**
     * 선택된 figure의 범위를 전 라인으로 반환하는 메서드
     *
     * @return 영역의 4모서리의 연결선 반환
     */
    private Segment[] toLines() {
        RectF target = this.toRectF();
        if (target == null) {
            return null;
        }

        Segment[] result = new Segment[4];

        float left = target.left;
        float top = target.top;
        float right = target.right;
        float bottom = target.bottom;

        Segment vert1 = new Segment(left, top, right, top);
        Segment vert2 = new Segment(right, top, right, bottom);
        Segment vert3 = new Segment(left, bottom, right, bottom);
        Segment vert4 = new Segment(left, top, left, bottom);

        result[0] = vert1;
        result[1] = vert2;
        result[2] = vert3;
        result[3] = vert4;

        return result;
    }


    /**
     * Tests the given segment against each of the four edges of the PDF rectangle and stops at the
     * first hit. A segment lying wholly inside the rectangle, or running along an edge, is
     * parallel or never crosses an edge, so it reports false.
     */
    @Override
    public boolean isIntersect(float targetStartX, float targetStartY, float targetStopX, float targetStopY) {
        boolean hasIntersect = false;

        Segment[] segs = toLines();

        Segment targetSeg = new Segment(targetStartX, targetStartY, targetStopX, targetStopY);
        for (Segment seg : segs) {
            if (targetSeg.isIntersect(seg)) {
                hasIntersect = true;
                break;
            }
        }

        return hasIntersect;
    }

    @Override
    public boolean isContain(RectF target) {
        return false;
    }


    @Override
    public void draw(Canvas canvas, Paint paint, boolean onPdf) {
        // Clears any selection filter left on the shared paint, so the outline always draws in
        // plain black.
        paint.setColorFilter(null);
        paint.setPathEffect(dash);
        // Width and colour are saved and restored so the caller's paint is unchanged for later
        // strokes.
        float width = paint.getStrokeWidth();
        int c = paint.getColor();

        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(3f);
        if (onPdf) {
            canvas.drawPath(this.getPathOnPdf(), paint);
        } else {
            canvas.drawPath(this.getPath(), paint);
        }
        // The path effect is reset to none rather than to its previous value.
        paint.setPathEffect(null);
        paint.setColor(c);
        paint.setStrokeWidth(width);
    }

    @Override
    public RectF getRectAreaOnPdf() {
        return toRectF();
    }

    @Override
    public void importXfdf(Object... param) {

    }

    @Override
    public String getXfdf() {
        return null;
    }

    @Override
    public String exportToXFDF(Stroke stroke, String color, String date, String title) {
        return null;
    }
}
