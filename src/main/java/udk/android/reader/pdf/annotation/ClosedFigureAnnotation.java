/*
 * Base for annotations drawn as a closed shape inside a rectangle. It keeps a stroke paint and a
 * fill paint matching the border colour, border width and inner colour, and resolves the shape's
 * rectangle for a given zoom. The rectangle comes from the page points handled by the parent when
 * present. Otherwise it comes from one drawn interactively through newDrawStart, then any number
 * of newDrawUpdate calls, then newDrawEnd; the last two need newDrawStart first because they
 * modify rect in place. In both cases scale and position adjustments are applied on top.
 */
package udk.android.reader.pdf.annotation;

import android.graphics.Paint;
import android.graphics.RectF;

import udk.android.reader.pdf.PDF;
import udk.android.util.DrawUtil;

public abstract class ClosedFigureAnnotation extends MarkupAnnotation {

    /**
     * Drawn shape bounds in unscaled units (screen coordinates divided by adjustRate); null until
     * newDrawStart runs.
     */
    private RectF rect;
    /**
     * Created only when drawing is not delegated; the setters below skip the paints while they are
     * null.
     */
    private Paint strokePaint;
    private Paint fillPaint;

    public ClosedFigureAnnotation(PDF pdf, int pageIndex, double[] box) {
        super(pdf, pageIndex, box);

        if (!this.isDelegatedDraw()) {

            this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);

            this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
        }

        // Applied after the paints exist so the fill paint receives the colour too; 0 is a fully
        // transparent ARGB value.
        this.setInnerArgb(0);
    }

    /**
     * Uses the page-point area when getPgPts is set, otherwise a copy of rect passed through
     * DrawUtil.scale, so rect itself is never altered. Width and height are then stretched from
     * the top-left corner: a box 50 wide with scaleXAdj 1.5 becomes 75 wide. The box is then
     * shifted by the position adjustments times adjustRate, so an adjustment of 5 at rate 2 moves
     * it 10. Returns null when neither source exists.
     */
    @Override
    public RectF area(float adjustRate) {

        RectF result = null;

        // Fixed at 1, so the divisions below leave the offset unchanged.
        float pdfW = 1f;

        if (this.getPgPts() != null) {

            result = super.area(adjustRate);

        } else if (this.rect != null) {

            result = new RectF(this.rect);
            DrawUtil.scale(result, adjustRate);
        }

        if (result != null) {
            result.right = result.left + result.width() * this.getScaleXAdj();
            result.bottom = result.top + result.height() * this.getScaleYAdj();

            result.offset(this.getPositionXAdj()*adjustRate/pdfW, this.getPositionYAdj()*adjustRate/pdfW);
        }

        return result;
    }

    final Paint getStrokePaint() {
        return this.strokePaint;
    }

    final Paint getFillPaint() {
        return this.fillPaint;
    }

    @Override
    public boolean isBorderStyleUsable() {
        return true;
    }

    @Override
    public boolean isBorderWidthUsable() {
        return true;
    }

    @Override
    public boolean isDelegatedDraw() {
        return false;
    }

    @Override
    public boolean isInnerColorUsable() {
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

    /**
     * Normalises rect so that left <= right and top <= bottom after a drag up or to the left. A
     * drag smaller than 1 unit in both directions is then treated as a tap and gets a default 50 ×
     * 50 unit size from its top-left.
     */
    public void newDrawEnd(float x, float y, float adjustRate) {

        if (this.rect.right < this.rect.left) {
            float left = this.rect.left;
            this.rect.left = this.rect.right;
            this.rect.right = left;
        }

        if (this.rect.bottom < this.rect.top) {
            float top = this.rect.top;
            this.rect.top = this.rect.bottom;
            this.rect.bottom = top;
        }

        if (this.rect.width() < 1f && this.rect.height() < 1f) {
            this.rect.right = this.rect.left + 50f;
            this.rect.bottom = this.rect.top + 50f;
        }
    }

    /**
     * Starts a zero-size rect at the touch point, converted to unscaled units by dividing by
     * adjustRate.
     */
    public void newDrawStart(float x, float y, float adjustRate) {
        this.rect = new RectF(x / adjustRate, y / adjustRate, x / adjustRate, y / adjustRate);
    }

    /**
     * Moves only the far corner, which may cross the start corner; newDrawEnd later corrects that.
     */
    public void newDrawUpdate(float x, float y, float adjustRate) {
        this.rect.right = x / adjustRate;
        this.rect.bottom = y / adjustRate;
    }

    /**
     * Reapplies both stored colours to the paints after super.setAlpha, so the paints reflect
     * whatever getArgb and getInnerArgb hold after that call.
     */
    @Override
    public void setAlpha(int alpha) {
        super.setAlpha(alpha);

        if (this.strokePaint != null) {
            this.strokePaint.setColor(this.getArgb());
        }

        if (this.fillPaint != null) {
            this.fillPaint.setColor(this.getInnerArgb());
        }
    }

    @Override
    public void setArgb(int argb) {
        super.setArgb(argb);

        if (this.strokePaint != null) {
            this.strokePaint.setColor(argb);
        }
    }

    @Override
    public void setBorderWidth(float borderWidth) {
        super.setBorderWidth(borderWidth);

        if (this.strokePaint != null) {
            this.strokePaint.setStrokeWidth(borderWidth);
        }
    }

    @Override
    public void setInnerArgb(int innerArgb) {
        super.setInnerArgb(innerArgb);

        if (this.fillPaint != null) {
            this.fillPaint.setColor(innerArgb);
        }
    }
}
