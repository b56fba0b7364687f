/*
 * Eraser gesture model that keeps only PDF coordinates, as a segment running from the last stop
 * point to the current one. It never draws, hit-tests or exports anything; every query method
 * returns false or null. move is ignored, so the segment advances only when stop is called.
 */
package udk.android.visangviewer.view.annotation.draw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class Eraser extends DrawModel implements DrawInterface {
    private static final long serialVersionUID = -102175904236242903L;
    public final int modelNo = DrawMode.ERASER;
    public final String modelName = "eraser";

    // PDF 좌표 참조
    public float pStartX;
    /**
     * Zero in these fields means "not yet set", so a real coordinate of exactly 0 is treated the
     * same way.
     */
    public float pStartY;
    public float pStopX;
    public float pStopY;

    @Override
    public void start(float startX, float startY, float startXp, float startYp) {
        // Only the PDF coordinates are kept; the screen point is dropped.
        this.pStartX = startXp;
        this.pStartY = startYp;
    }

    @Override
    public void move(float hor, float ver, float px, float py) {
    }

    @Override
    public void stop(float stopX, float stopY, float stopXp, float stopYp) {
        // Chains segments: start(…,10,20), stop(…,30,40) leaves start at (10,20) because pStop was
        // still 0; a second stop(…,50,60) moves start to (30,40) and stop to (50,60). X and Y are
        // checked separately.
        if (this.pStartX != 0 && this.pStopX != 0) this.pStartX = this.pStopX;
        if (this.pStartY != 0 && this.pStopY != 0) this.pStartY = this.pStopY;
        this.pStopX = stopXp;
        this.pStopY = stopYp;
        this.onDrawMode = true;
    }

    @Override
    public boolean isIntersect(float targetStartX, float targetStartY, float targetStopX, float targetStopY) {
        return false;
    }

    @Override
    public boolean isContain(RectF rect) {
        return false;
    }

    @Override
    public void draw(Canvas canvas, Paint paint, boolean onPdf) {
        // we do not draw any line for eraser
    }

    @Override
    public RectF getRectAreaOnPdf() {
        return null;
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
