/*
 * Holds the state shared by every draw model. That covers the selection and drag tracking, an
 * on-draw flag that subclasses set when a gesture stops, and a lazily built colour filter for
 * highlighting. select records the drag origin, each move turns the new point into a per-event
 * offset, and notSelect clears it all.
 */
package udk.android.visangviewer.view.annotation.draw;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import java.io.Serializable;

import udk.android.reader.view.pdf.PDFView;

public class DrawModel implements Serializable {
    private static final long serialVersionUID = -4429729895568963055L;

    protected float prevHor;
    protected float prevVer;
    protected float prevHorP;
    protected float prevVerP;
    protected float nowHor;
    protected float nowVer;
    protected float nowHorP;
    protected float nowVerP;

    /**
     * Subclasses set this true in stop, marking a completed gesture.
     */
    protected boolean onDrawMode = false;
    protected boolean selected = false;
    protected boolean moved = false;
    protected float distanceX;
    protected float distanceY;
    protected float distancePx;
    protected float distancePy;

    public String modelName;
    public int modelNo;

    protected PDFView pdfView;

    /**
     * Transient because the filter cannot be serialized; the getter rebuilds it after
     * deserialization.
     */
    private transient ColorMatrixColorFilter selectedColorFilter;

    public ColorMatrixColorFilter getSelectedColorFilter() {
        if (selectedColorFilter == null) {
            // Maps each RGB channel c to 255 - c and keeps alpha, so selected content draws with
            // inverted colours.
            selectedColorFilter = new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                    -1, 0, 0, 0, 255,
                    0, -1, 0, 0, 255,
                    0, 0, -1, 0, 255,
                    0, 0, 0, 1, 0
            }));
        }
        return selectedColorFilter;
    }

    public boolean isOnDrawMode() {
        return this.onDrawMode;
    }

    public void setOnDrawMode(boolean onDrawMode) {
        this.onDrawMode = onDrawMode;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Stores the touch point as the drag origin; it must come before move, or the first offset is
     * measured from zero or from a stale point.
     */
    public void select(float startX, float startY, float startXp, float startYp) {
        this.prevHor = startX;
        this.prevHorP = startXp;
        this.prevVer = startY;
        this.prevVerP = startYp;
        this.selected = true;
        moved = false;
    }

    public void notSelect() {
        this.prevHor = 0;
        this.prevHorP = 0;
        this.prevVer = 0;
        this.prevVerP = 0;
        this.nowHor = 0;
        this.nowHorP = 0;
        this.nowVer = 0;
        this.nowVerP = 0;
        this.selected = false;
        moved = false;
    }

    /**
     * The offsets are per event, not totals: select at (100,50), move to (110,45) gives distanceX
     * 10 and distanceY -5, then move to (115,45) gives 5 and 0, because each new point becomes the
     * previous one.
     */
    public void move(float hor, float ver, float px, float py) {
        this.nowHor = hor;
        this.nowHorP = px;
        this.nowVer = ver;
        this.nowVerP = py;

        this.distanceX = this.nowHor - this.prevHor;
        this.distanceY = this.nowVer - this.prevVer;
        this.distancePx = this.nowHorP - this.prevHorP;
        this.distancePy = this.nowVerP - this.prevVerP;

        this.prevHor = hor;
        this.prevHorP = px;
        this.prevVer = ver;
        this.prevVerP = py;
        // The now fields only hold the point during the offset calculation, so they are cleared
        // again.
        this.nowHor = 0;
        this.nowHorP = 0;
        this.nowVer = 0;
        this.nowVerP = 0;
        moved = true;
    }

    public boolean isMoved() {
        return moved;
    }


    public PDFView getPdfView() {
        return pdfView;
    }

    public void setPdfView(PDFView pdfView) {
        this.pdfView = pdfView;
    }
}
