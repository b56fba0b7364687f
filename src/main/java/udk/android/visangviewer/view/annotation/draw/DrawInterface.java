/*
 * Contract for the draw models built by DrawMode: a gesture calls start, then move, then stop,
 * each with a screen point followed by the same point in PDF coordinates. Hit tests, drawing and
 * XFDF conversion then work on what those calls stored.
 */
package udk.android.visangviewer.view.annotation.draw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public interface DrawInterface {
    // draw 인터페이스 구현 method
    void start(float startX, float startY, float startXp, float startYp);

    void move(float hor, float ver, float px, float py);

    void stop(float stopX, float stopY, float stopXp, float stopYp);

    // intersect
    public boolean isIntersect(float startX, float startY, float stopX, float stopY);

    public boolean isContain(RectF rect);

    // draw Mode 구성 객체 별 방법론
    public void draw(Canvas canvas, Paint paint, boolean onPdf);

    public RectF getRectAreaOnPdf();

    public void importXfdf(Object... param);

    public String getXfdf();

    public String exportToXFDF(Stroke stroke, String color, String date, String title);
}
