/*
 * Captures touch gestures over a PDFView page and, depending on the mode given to setMode, either
 * draws a freehand stroke or erases annotations. onTouchEvent turns each screen point into
 * unzoomed page coordinates, working out which page of a two-page spread the finger is on. It then
 * drives one stroke at a time: strokeStart on DOWN, strokeMove on MOVE, and strokeEnd on UP or
 * when the finger leaves the page bounds. A freehand stroke is painted live by onDraw; when it
 * ends it is exported as XFDF and imported into the document through the PDFView. An eraser stroke
 * is not painted; its first point and each moved segment are tested with point, segment, region
 * and oval geometry against the page's annotations, and those hit are deleted. setPdfView must be
 * called before touches arrive in a nonzero mode, and zoom, page and page bounds are re-read from
 * it on every event.
 */
package udk.android.visangviewer.view.annotation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.AnnotationService;
import udk.android.reader.pdf.annotation.CircleAnnotation;
import udk.android.reader.pdf.annotation.FreeTextAnnotation;
import udk.android.reader.pdf.annotation.HighlightAnnotation;
import udk.android.reader.pdf.annotation.ImageAnnotation;
import udk.android.reader.pdf.annotation.InkAnnotation;
import udk.android.reader.pdf.annotation.LineAnnotation;
import udk.android.reader.pdf.annotation.PolygonAnnotation;
import udk.android.reader.pdf.annotation.SquareAnnotation;
import udk.android.reader.pdf.annotation.StrikeOutAnnotation;
import udk.android.reader.pdf.annotation.TextAnnotation;
import udk.android.reader.pdf.annotation.UnderlineAnnotation;
import udk.android.reader.pdf.selection.QuadrangleSelection;
import udk.android.reader.pdf.selection.RectangleSelection;
import udk.android.reader.view.pdf.PDFView;
import udk.android.util.AssignChecker;
import udk.android.visangviewer.utils.LogEx;
import udk.android.visangviewer.view.annotation.draw.DrawInterface;
import udk.android.visangviewer.view.annotation.draw.DrawMode;
import udk.android.visangviewer.view.annotation.draw.DrawModel;
import udk.android.visangviewer.view.annotation.draw.Eraser;
import udk.android.visangviewer.view.annotation.draw.Segment;
import udk.android.visangviewer.view.annotation.draw.Stroke;

/**
 * All gesture state lives in instance fields, so one instance tracks a single gesture at a time.
 */
public class AnnotationUtilView extends View {
    /**
     * The log tag comes from the runtime class, so a subclass logs under its own name.
     */
    private String TAG = getClass().getSimpleName();

    /**
     * Supplies page bounds, zoom, the current page, coordinate conversion, annotation lookup,
     * deletion and XFDF import; onTouchEvent dereferences it on every event once the mode is
     * nonzero.
     */
    private PDFView pdfView;

    /**
     * One paint is shared by every draw; init fixes its style, and drawModel sets its width and
     * color before each use.
     */
    Paint strokePaint;
    /**
     * The stroke in progress: created by strokeStart, extended by strokeMove, and set back to null
     * by strokeEnd for modes 1 and 2, which is what stops onDraw from painting it.
     */
    Stroke myStroke;

    /**
     * Refreshed from pdfView at each touch event; it scales page points back to pixels, sets the
     * stroke's zoom and multiplies the paint width.
     */
    float mZoom = 1;
    /**
     * mPage is the page pdfView reports as current; cPage is the page actually under the finger,
     * which in double-page viewing may be the neighbour of mPage.
     */
    int mPage, cPage;
    /**
     * Screen rectangle of the rendered page, refreshed per event; a DOWN outside it starts
     * nothing, a MOVE outside it ends the stroke, and drawModel's unzoomed branch translates to
     * its top-left.
     */
    RectF pdfPageBounds;
    /**
     * Filled by setDefaultPageHeight from index 3 of the media box points; it is set only when a
     * non-eraser stroke starts.
     */
    float defaultPageHeight; // 원본 PDF 높이
    /**
     * Set only by a DOWN inside the page bounds, and gates MOVE and UP handling, so a gesture that
     * begins off the page is ignored to its end.
     */
    boolean touchDown = false;

    /**
     * The value is handed to DrawMode.getDrawObject to choose the drawing model; strokeEnd and the
     * eraser checks branch on 1 and 2 only.
     */
    int drawMode; // 1: Freehand, 2: Eraser (0이면 touchEvent를 수행하지 않음)

    /**
     * Needed before any touch in a nonzero mode, since onTouchEvent reads bounds, zoom and page
     * from this view.
     */
    public void setPdfView(PDFView pdfView) {
        this.pdfView = pdfView;
    }

    public int getMode() {
        return drawMode;
    }

    /**
     * Takes effect at the next event; a stroke already under way keeps its model, but strokeEnd
     * branches on the mode current when it runs.
     */
    public void setMode(int mode) {
        drawMode = mode;
    }

    /**
     * Each of the three constructors runs init, so the paint setup and the disabled mode hold
     * however the view is created or inflated.
     */
    public AnnotationUtilView(Context context) {
        super(context);
        init();
    }

    public AnnotationUtilView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnnotationUtilView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Round joins and caps keep the freehand polyline smooth at corners and ends; width and color
     * are left unset here because drawModel sets them per stroke.
     */
    public void init() {
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(false);

        // With mode 0, onTouchEvent returns false at once, so the view consumes no touches until
        // setMode enables drawing or erasing.
        drawMode = 0; // touchEvent를 수행하지 않으므로...
    }

    /**
     * Starts a gesture: it picks a model for the current mode, gives it the screen point and the
     * unzoomed page point, and wraps it in a new Stroke with the configured freehand color, alpha
     * and border width. In eraser mode the first point is tested against the page's annotations
     * straight away; in other modes the page height, file name and trailer document IDs are
     * recorded for the later XFDF export.
     */
    private void strokeStart(float screenX, float screenY, float pgPtX, float pgPtY, int page) {
        // set  DrawModel
        DrawModel model = DrawMode.getDrawObject(drawMode);

        // A mode without a drawing model starts nothing and leaves myStroke as it was.
        if (model == null)
            return;

        // The model gets the PDF view before start() is called on it.
        model.setPdfView(pdfView);

        // Every model that DrawMode returns is used through DrawInterface, so it must implement
        // that interface or this cast throws.
        DrawInterface dInterface = (DrawInterface)model;
        dInterface.start(screenX, screenY, pgPtX, pgPtY);

        // The stroke is tied to the page passed in, which is cPage from onTouchEvent and so may
        // differ from pdfView's current page in double-page viewing.
        myStroke = new Stroke(page, LibConfiguration.ANNOTATION_COLOR_FREEHAND, Color.alpha(LibConfiguration.ANNOTATION_COLOR_FREEHAND), LibConfiguration.ANNOTATION_BORDERWIDTH_FREEHAND, model);
        // The zoom is captured at the start; later events refresh mZoom but do not update the
        // stroke.
        myStroke.setZoom(mZoom);

        // Eraser인 경우 (점을 검사)
        if (drawMode == 2)
            eraserCheckPoint(pgPtX, pgPtY, page);
        else {
            // 원본 PDF 높이
            setDefaultPageHeight(page);

            // Stroke에 XFDF 내보내기에 필요한 Info 전달
            String filename = new File(pdfView.getPdfPath()).getName();
            // The file name and the original and modified IDs from the PDF trailer fill the
            // document reference that the exported XFDF carries.
            String original = pdfView.getPDF().lookupOriginalDocumentIDInTrailer();
            String modified = pdfView.getPDF().lookupModifiedDocumentIDInTrailer();

            myStroke.setXfdfInfo(filename, original, modified);
        }
    }

    /**
     * Extends the gesture by passing the new end point to the model's stop(). In eraser mode the
     * page-space segment the Eraser model exposes through pStartX/pStartY and pStopX/pStopY is
     * tested against the annotations on the stroke's own page, so shapes crossed between two touch
     * samples are caught and not only those under a sample.
     */
    private void strokeMove(float screenX, float screenY, float pgPtX, float pgPtY) {
        // A MOVE with no stroke under way, such as after a mode whose model was null, does
        // nothing.
        if (myStroke == null)
            return;

        DrawModel model = myStroke.getModel();
        DrawInterface dInterface = (DrawInterface)model;
        dInterface.stop(screenX, screenY, pgPtX, pgPtY);

        // The erase test uses the page the stroke was started on, not cPage; onTouchEvent restarts
        // the eraser stroke when the page changes so the two agree.
        if (drawMode == 2)
            eraserCheckStroke(((Eraser)model).pStartX, ((Eraser)model).pStartY, ((Eraser)model).pStopX, ((Eraser)model).pStopY, myStroke.getPage());
    }

    // 현재 Stroke를 끝낸다. Freehand인 경우 annotation으로 삽입한다.
    private void strokeEnd() {
        // Eraser deletions already happened during strokeStart and strokeMove, so ending only
        // drops the stroke.
        if (drawMode == 2) { // Eraser
            myStroke = null;
        } else if (drawMode == 1) { // Freehand
            // The freehand stroke becomes a real annotation by serializing it to XFDF and
            // importing that into the document; importXFDF logs and swallows any failure.
            if (myStroke.getModel() != null) {
                // Freehand를 XFDF로 PDF에 삽입
                importXFDF(myStroke.exportToXFDF().getBytes());
            }
            // Clearing the stroke makes the next onDraw paint nothing for it.
            myStroke = null;
        }
    }

    /**
     * Each event re-reads bounds, zoom and page from pdfView, then maps the touch point: rs2pdf
     * gives a zoomed PDF point, double-page layout may move it to the other page of the spread,
     * and dividing by zoom gives unzoomed page units. DOWN inside the page starts a stroke, MOVE
     * extends it and ends it once the finger leaves the page, and UP ends it. Any other action, or
     * a MOVE or UP without a started gesture, returns false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Mode 0 leaves every event unconsumed.
        if (drawMode == 0)
            return false;

        pdfPageBounds = pdfView.getPageBounds();
        mZoom = pdfView.getZoom();
        mPage = pdfView.getPage();
        cPage = mPage;

        // The raw PDF point is kept separately because the cross-page branch of MOVE re-measures x
        // from it instead of from the shifted copy.
        PointF pdfPoint = pdfView.getRenderedPDF().rs2pdf(new PointF(event.getX(), event.getY()));

        // PDF의 pdf point 좌표
        PointF pgPointF = new PointF(pdfPoint.x, pdfPoint.y);

        // In double-page viewing the page number's parity picks the half of the spread: even pages
        // are on the right without a cover, odd ones with a cover. For example, with a cover page
        // 3 gives 3 % 2 = 1, so false, which the inversion turns into true: page 3 is the right
        // half.
        boolean isRightPage = false;
        if (LibConfiguration.DOUBLE_PAGE_VIEWING) {
            if (mPage % 2 == 0)
                isRightPage = true;

            // 표지가 존재한다면 역전시킴
            if (LibConfiguration.DOUBLE_PAGE_COVER_EXISTS)
                isRightPage = !isRightPage;

            // Right
            if (isRightPage) {
                // 표지인 경우
                if (LibConfiguration.DOUBLE_PAGE_COVER_EXISTS && mPage == 1) {
                    // With a cover, page 1 is a right half with no left neighbour, so its own
                    // width at this zoom is subtracted to bring x into the page.
                    float w = pdfView.getPDF().getSinglePageWidth(mPage, mZoom);
                    pgPointF.x -= w;
                } else {
                    // The left neighbour mPage - 1 spans x from 0 to w. A touch there belongs to
                    // it and keeps its x; a touch beyond is shifted by w into the right page. For
                    // example, w 600 and x 750 give page mPage at x 150.
                    float w = pdfView.getPDF().getSinglePageWidth(mPage - 1, mZoom);
                    if (pgPointF.x < w) {
                        cPage = mPage - 1;
                    } else {
                        pgPointF.x -= w;
                    }
                }
            } else { // Left
                // On a left-hand page, a touch past its width belongs to the right neighbour mPage
                // + 1 and is shifted left by that width; otherwise cPage stays mPage.
                float w = pdfView.getPDF().getSinglePageWidth(mPage, mZoom);
                if (pgPointF.x > w) {
                    cPage = mPage + 1;
                    pgPointF.x -= w;
                }
            }
        }

        // 줌을 제거한 페이지 좌표
        float mPgPtX = pgPointF.x / mZoom;
        // Both axes are divided by zoom to get unzoomed page units, for example x 300 at zoom 1.5
        // gives 200; y needs no page shift because the pages of a spread sit side by side.
        float mPgPtY = pgPointF.y / mZoom;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // 페이지 영역 안에서 눌린 경우에만 시작
            if (!(event.getX() < pdfPageBounds.left || event.getX() > pdfPageBounds.right || event.getY() < pdfPageBounds.top || event.getY() > pdfPageBounds.bottom)) {
                // touchDown is set only here, so MOVE and UP act only on gestures that began
                // inside the page.
                touchDown = true;
                strokeStart(event.getX(), event.getY(), mPgPtX, mPgPtY, cPage);
            }

            // True even for a DOWN off the page, so the rest of the gesture keeps coming to this
            // view while touchDown stays false.
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (touchDown) {
                // The finger is on the other page of the spread from the one the stroke began on.
                // x is re-measured from the raw pdfPoint relative to the stroke's own page, so the
                // point keeps that page's frame and may fall outside it (negative, or past its
                // width). For example, a stroke begun on the right page with the finger now on the
                // left gets x minus the left page's width.
                if (myStroke.getPage() != cPage) {
                    if (isRightPage) {
                        if (myStroke.getPage() > cPage) {
                            float w = pdfView.getPDF().getSinglePageWidth(mPage - 1, mZoom);
                            float mPgPtXX = (pdfPoint.x - w) / mZoom;
                            strokeMove(event.getX(), event.getY(), mPgPtXX, mPgPtY);
                        } else {
                            float mPgPtXX = pdfPoint.x / mZoom;
                            strokeMove(event.getX(), event.getY(), mPgPtXX, mPgPtY);
                        }
                    } else {
                        if (myStroke.getPage() < cPage) {
                            float mPgPtXX = pdfPoint.x / mZoom;
                            strokeMove(event.getX(), event.getY(), mPgPtXX, mPgPtY);
                        } else {
                            float w = pdfView.getPDF().getSinglePageWidth(mPage, mZoom);
                            float mPgPtXX = (pdfPoint.x - w) / mZoom;
                            strokeMove(event.getX(), event.getY(), mPgPtXX, mPgPtY);
                        }
                    }

                    // An eraser that crosses to the other page is ended and started again on
                    // cPage, so its later segment tests look at that page's annotations; a
                    // freehand stroke just keeps going in its original page's frame.
                    if (drawMode == 2) {
                        strokeEnd();
                        strokeStart(event.getX(), event.getY(), mPgPtX, mPgPtY, cPage);
                    }
                } else {
                    // Same page: the already converted point is used as it is.
                    strokeMove(event.getX(), event.getY(), mPgPtX, mPgPtY);
                }

                // Leaving the page bounds ends the stroke at once, importing a freehand stroke
                // then; further MOVE events are ignored until a new DOWN.
                if (event.getX() < pdfPageBounds.left || event.getX() > pdfPageBounds.right || event.getY() < pdfPageBounds.top || event.getY() > pdfPageBounds.bottom) {
                    // 페이지 영역을 벗어나면 Stroke를 끝낸다.
                    touchDown = false;
                    strokeEnd();
                    invalidate();
                } else {
                    invalidate();
                }
                // MOVE is consumed only while a gesture is active.
                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (touchDown) {
                touchDown = false;
                strokeEnd();
                // No immediate invalidate is issued on UP, so the last drawn line stays until this
                // delayed repaint, which finds myStroke null and paints nothing for it.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        invalidate();
                    }
                }, 800);
                return true;
            }
        }
        // This covers CANCEL and other actions, and MOVE or UP when no gesture is active.
        return false;
    }

    // Stroke Model을 그린다.
    private synchronized void drawModel(Canvas canvas, Stroke stroke, Paint paint, boolean bUnzoomed) {
        // Paints one stroke in one of two ways. With bUnzoomed true the model's points are in page
        // units, so the canvas is moved to the page's top-left and scaled by zoom, and the raw
        // thickness is used because the scale widens it. With false, drawing is in screen space
        // and thickness is multiplied by zoom. For example, thickness 2 at zoom 1.5 draws 3 pixels
        // wide either way. Eraser models are skipped.
        DrawModel model = stroke.getModel();

        // Eraser Model인 경우 무시한다 - Eraser 궤적은 보이지 않는다.
        if (model.modelNo == 2)
            return;

        if (bUnzoomed) {
            // save and restore bracket the translate and scale so they do not carry over to later
            // drawing on this canvas.
            canvas.save();
            canvas.translate(pdfPageBounds.left, pdfPageBounds.top);
            canvas.scale(mZoom, mZoom);

            paint.setStrokeWidth(stroke.getThick());
            paint.setColor(stroke.getColor());

            DrawInterface dInterface = (DrawInterface)model;
            dInterface.draw(canvas, paint, bUnzoomed);

            canvas.restore();
        } else {
            paint.setStrokeWidth(stroke.getThick() * mZoom);
            paint.setColor(stroke.getColor());

            DrawInterface dInterface = (DrawInterface)model;
            dInterface.draw(canvas, paint, bUnzoomed);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(0x00000000);

        // draw current freehand(myStroke)
        if (myStroke != null) {
            // Only the stroke in progress is painted, in screen space, so nothing is drawn between
            // gestures.
            drawModel(canvas, myStroke, strokePaint, false);
        }
    }

    // 현재 page에 존재하는 annotation list에서 지울 놈들의 list로 만들기 위해
    private List<Annotation> getAnnotationListOnPage(int mPage) {
        // The service cache is used when the page's lookup has already been done, and the PDF is
        // asked directly otherwise; getAnnotationById uses the same order.
        AnnotationService annotationService = pdfView.getAnnotationService();
        List<Annotation> pageAnnots;

        if (annotationService.isAnnotationsLookupProcessed(mPage))
            pageAnnots = annotationService.getAnnotationsFromCached(mPage);
        else
            pageAnnots = pdfView.getPDF().getAnnotations(mPage);
		
        // A fresh list is returned, so the caller does not iterate the cached list itself while
        // deleting.
        List<Annotation> newlist = new ArrayList<Annotation>();
		
        if (pageAnnots != null && pageAnnots.size() > 0) {
            for (Annotation annot : pageAnnots) {
                if (annot == null)
                    continue;

                // Only the types the eraser checks handle are returned, so other annotation types
                // never reach them. The result is an empty list, never null, when the page has none.
                if (annot instanceof InkAnnotation || annot instanceof FreeTextAnnotation || annot instanceof LineAnnotation || annot instanceof CircleAnnotation || annot instanceof SquareAnnotation || annot instanceof PolygonAnnotation || annot instanceof ImageAnnotation
                        || annot instanceof HighlightAnnotation || annot instanceof UnderlineAnnotation || annot instanceof StrikeOutAnnotation || annot instanceof TextAnnotation)
                    newlist.add(annot);
            }
        }
        return newlist;
    }

    private void setDefaultPageHeight(int page) {
        // 원본 PDF의 height를 구하기 위한 처리...
        RectangleSelection rect = pdfView.getPDF().getPageMediaBoxSL(page);
        LogEx.d(TAG, "media box : " + rect);
        // Index 3 is read as the height. A box whose lower-left corner is the origin, for example
        // 0, 0, 595, 842, gives 842; null points leave the previous value.
        double[] pts = rect.getPgPts();
        if (pts != null)
            defaultPageHeight = (float) pts[3];
    }

    /**
     * Deletes every annotation on the page that lies near the single eraser point; more than one
     * may go. The unzoomed page point is scaled back by zoom, truncated to whole pixels and
     * converted by pgPts; ink, circle, square and line tests use that converted point. Polygon,
     * markup, free text, image and text tests compare area(1f) rectangles with pgPtX and pgPtY as
     * passed in.
     */
    private void eraserCheckPoint(float pgPtX, float pgPtY, int page) {
        // 그동안 그린 annotation 리스트만큼 대응되는 pdfPtX, pdfPtY를 구한다.
        // 대응되는 놈이 있다면 CheckPoint를 수행한다.
        List<Annotation> pageAnnots = getAnnotationListOnPage(page);
		
        // Truncation drops the fraction, for example 100.7 at zoom 1.5 gives 151.05 and then 151.
        float clickedX = (float)((int) (pgPtX * mZoom));
        float clickedY = (float)((int) (pgPtY * mZoom));
        int[] input = {(int) clickedX, (int) clickedY};
        // pgPts returns one x and y pair for each input pair, so output[0] and output[1] match the
        // single clicked point.
        double[] output = pdfView.getPDF().pgPts(page, mZoom, input);
        double pgPtAtX = output[0];
        double pgPtAtY = output[1];

        for (Annotation annot : pageAnnots) {
            if (annot instanceof InkAnnotation) {
                InkAnnotation ink = (InkAnnotation) annot;
                // Each path array is read four values at a time as a start point and a stored
                // second point; the far end is rebuilt as twice the second minus the start, as
                // explained in eraserCheckStroke. A point within 10 units of that segment deletes
                // the ink, and both loops stop after the first hit.
                List<double[]> list = ink.getPathList();
                if (list == null)
                    continue;

                boolean checkSuccess = false;

                for (double[] pgPtsPair : list) {
                    for (int i = 0; i < pgPtsPair.length; i = i + 4) {
                        // A trailing group of fewer than four values has no full segment and is
                        // skipped.
                        if ((pgPtsPair.length > i + 3)) {
                            if (checkPointIntersection(pgPtsPair[i],
                                                       pgPtsPair[i + 1],
                                                       (pgPtsPair[i + 2] * 2) - pgPtsPair[i],
                                                       (pgPtsPair[i + 3] * 2) - pgPtsPair[i + 1],
                                                       pgPtAtX,
                                                       pgPtAtY,
                                                       10)) {
                                // Eraser에 닿은놈 제거
                                pdfView.deleteAnnotation(annot.getPage(), annot.getNm());

                                checkSuccess = true;
                                break;
                            }
                        }
                    }
                    if (checkSuccess)
                        break;
                }
            } else if (annot instanceof CircleAnnotation) {
                CircleAnnotation circle = (CircleAnnotation) annot;
                double[] pgPtsPair = circle.getPgPts();
                if (pgPtsPair == null)
                    continue;

                // Path.addOval with four float bounds exists only from API 21, so newer devices
                // test the oval against a disc of radius 5 around the point. Older ones use
                // checkLineIntersectOval with a one-unit step from the point to the point plus one
                // on each axis.
                if (Build.VERSION.SDK_INT >= 21) {
                    android.graphics.Path path2 = new android.graphics.Path();
                    path2.addOval((float) pgPtsPair[0], (float) pgPtsPair[1], (float) pgPtsPair[2], (float) pgPtsPair[3], android.graphics.Path.Direction.CW);
                    if (checkIntersectRegion(path2, pgPtAtX, pgPtAtY, 5)) {
                        // Eraser에 닿은놈 제거
                        pdfView.deleteAnnotation(annot.getPage(), annot.getNm());
                    }
                } else {
                    if (checkLineIntersectOval(pgPtAtX, pgPtAtY, pgPtAtX + 1, pgPtAtY + 1,
                                               pgPtsPair[0], // minX
                                               pgPtsPair[1], // minY
                                               pgPtsPair[2], // maxX
                                               pgPtsPair[3]) // maxY
                            ) {
                        // Eraser에 닿은놈 제거
                        pdfView.deleteAnnotation(annot.getPage(), annot.getNm());
                    }
                }
            } else if (annot instanceof SquareAnnotation) {
                SquareAnnotation square = (SquareAnnotation) annot;
                double[] pgPtsPair = square.getPgPts();
                if (pgPtsPair == null)
                    continue;

                // Fewer than four values give no rectangle, so the square is skipped.
                if ((pgPtsPair.length > 3)) {
                    double minX = pgPtsPair[0];
                    double minY = pgPtsPair[1];
                    double maxX = pgPtsPair[2];
                    double maxY = pgPtsPair[3];

                    android.graphics.Path path = new android.graphics.Path();
                    path.addRect((float) minX, (float) minY, (float) maxX, (float) maxY, android.graphics.Path.Direction.CW);
                    if (checkIntersectRegion(path, pgPtAtX, pgPtAtY, 5)) {
                        // Eraser에 닿은놈 제거
                        pdfView.deleteAnnotation(annot.getPage(), annot.getNm());
                    }
                }
            } else if (annot instanceof LineAnnotation) {
                LineAnnotation line = (LineAnnotation) annot;
                // The two head points are taken as one segment, and a point within 10 units of it
                // deletes the line.
                double[] pgPtsPair = line.getHeadPts();
                if (pgPtsPair == null)
                    continue;

                if (checkPointIntersection(pgPtsPair[0],
                                           pgPtsPair[1],
                                           pgPtsPair[2],
                                           pgPtsPair[3],
                                           pgPtAtX,
                                           pgPtAtY,
                                           10)) {
                    // Eraser에 닿은놈 제거
                    pdfView.deleteAnnotation(annot.getPage(), annot.getNm());
                }
            } else if (annot instanceof PolygonAnnotation) {
                PolygonAnnotation polygon = (PolygonAnnotation) annot;
                int[] pairs = polygon.getPathList();
                // Fewer than six values cannot make three vertices, so such a polygon is skipped.
                if (pairs == null || pairs.length < 6)
                    continue;

                RectF rect = polygon.area(1f);
                if (rect == null)
                    continue;

                // Triangle인 경우
                if (pairs.length == 6) {
                    // Exactly six values means three vertices. The triangle is rebuilt from the
                    // bounding box, with the apex at the top middle and the base along the bottom,
                    // instead of from the stored vertices; for example, a box from 0 to 100 puts
                    // the apex at x 50.
                    float midX = rect.left + rect.width() / 2;

                    float l = rect.left;
                    float t = rect.top;
                    float r = rect.right;
                    float b = rect.bottom;

                    android.graphics.Path path = new android.graphics.Path();
                    path.moveTo(midX, t);
                    path.lineTo(l, b);
                    path.lineTo(r, b);
                    path.lineTo(midX, t);

                    if (checkIntersectRegion(path, pgPtX, pgPtY, 10)) {
                        pdfView.deleteAnnotation(annot.getPage(), annot.getNm());
                    }
                } else {
                    // Polygons with more vertices are tested against their bounding rectangle.
                    android.graphics.Path path2 = new android.graphics.Path();
                    path2.addRect(rect.left, rect.top, rect.right, rect.bottom, android.graphics.Path.Direction.CW);

                    if (checkIntersectRegion(path2, pgPtX, pgPtY, 10)) {
                        pdfView.deleteAnnotation(annot.getPage(), annot.getNm());
                    }
                }
            } else if (annot instanceof HighlightAnnotation || annot instanceof UnderlineAnnotation || annot instanceof StrikeOutAnnotation) {
                // Highlight, underline and strike-out are tested quad by quad; the first quad near
                // the point deletes the annotation, and the break stops further deletes of it.
                List<QuadrangleSelection> pairs = null;
				
                if (annot instanceof HighlightAnnotation)
                    pairs = ((HighlightAnnotation)annot).getQuads();
                else if (annot instanceof UnderlineAnnotation)
                    pairs = ((UnderlineAnnotation)annot).getQuads();
                else if (annot instanceof StrikeOutAnnotation)
                    pairs = ((StrikeOutAnnotation)annot).getQuads();

                if (pairs == null)
                    continue;
				
                for (QuadrangleSelection quad : pairs) {
                    RectF rect = quad.area(1f);
                    if (rect == null)
                        continue;

                    android.graphics.Path path = new android.graphics.Path();
                    path.addRect(rect.left, rect.top, rect.right, rect.bottom, android.graphics.Path.Direction.CW);

                    if (checkIntersectRegion(path, pgPtX, pgPtY, 10)) {
                        pdfView.deleteAnnotation(annot.getPage(), annot.getNm());
                        break;
                    }
                }
            } else {
                // Only free text, image and text annotations reach this branch, since
                // getAnnotationListOnPage filters the list; each is tested by its bounding
                // rectangle, and a null area skips it.
                RectF rect = null;

                if (annot instanceof FreeTextAnnotation) {
                    rect = ((FreeTextAnnotation) annot).area(1f);
                } else if (annot instanceof ImageAnnotation) {
                    rect = ((ImageAnnotation) annot).area(1f);
                } else if (annot instanceof TextAnnotation) {
                    rect = ((TextAnnotation) annot).area(1f);
                }

                if (rect == null)
                    continue;

                android.graphics.Path path = new android.graphics.Path();
                path.addRect(rect.left, rect.top, rect.right, rect.bottom, android.graphics.Path.Direction.CW);

                if (checkIntersectRegion(path, pgPtX, pgPtY, 10)) {
                    pdfView.deleteAnnotation(annot.getPage(), annot.getNm());
                }
            }
        }
    }

    /**
     * Deletes annotations that the eraser segment from its start to its stop point crosses. Both
     * ends are scaled by zoom, truncated and converted through pgPts, and the converted points are
     * used for ink, circle, square and line. Free text, polygon and image use the incoming stroke
     * coordinates against area(1f). Box-like shapes are hit when the segment crosses one of their
     * edges. Highlight, underline, strike-out and text annotations have no branch here, so only
     * the point test in eraserCheckPoint can remove them.
     */
    private void eraserCheckStroke(float strokeX1, float strokeY1, float strokeX2, float strokeY2, int page) {
        // 그동안 그린 annotation 리스트만큼 대응되는 pdfPtX, pdfPtY를 구한다.
        // 대응되는 놈이 있다면 교차 여부를 검사한다.
        List<Annotation> pageAnnots = getAnnotationListOnPage(page);
		
        float clickedX1 = (float)((int) (strokeX1 * mZoom));
        float clickedY1 = (float)((int) (strokeY1 * mZoom));
        float clickedX2 = (float)((int) (strokeX2 * mZoom));
        float clickedY2 = (float)((int) (strokeY2 * mZoom));
        int[] input = {(int) clickedX1, (int) clickedY1, (int) clickedX2, (int) clickedY2};
        // Four ints in give four doubles out: the converted start x and y followed by the
        // converted end x and y.
        double[] output = pdfView.getPDF().pgPts(page, mZoom, input);
        double pgPtAtX1 = output[0];
        double pgPtAtY1 = output[1];
        double pgPtAtX2 = output[2];
        double pgPtAtY2 = output[3];

        for (Annotation annot : pageAnnots) {
            if (annot instanceof InkAnnotation) {
                InkAnnotation ink = (InkAnnotation) annot;
                List<double[]> list = ink.getPathList();
                if (list == null)
                    continue;

                // Set on the first crossing so the outer loop also stops and the ink is deleted
                // once.
                boolean checkSuccess = false;
                double x21, y21, x22, y22;

                for (double[] pgPtsPair : list) {
                    for (int i = 0; i < pgPtsPair.length; i = i + 4) {
                        if ((pgPtsPair.length > i + 3)) {
                            // Each group of four is read as a start point and a second pair. The
                            // second pair is taken as the segment's midpoint, so 2 * second -
                            // start gives the far end used below. For example, start 10 and stored
                            // 15 give 20. eraserCheckPoint applies the same correction.
                            x21 = pgPtsPair[i];
                            y21 = pgPtsPair[i + 1];
                            x22 = pgPtsPair[i + 2];
                            y22 = pgPtsPair[i + 3];

                            // 조절점이 반대편에 붙어 있기 때문에 잘못 지워지므로, 좌표가 조절점 좌표가 2배씩 왜곡되었기 때문에 에러가 나므로 다시 왜곡원상복귀를 시킴!!!
                            x22 = (x22 * 2) - x21;
                            y22 = (y22 * 2) - y21;

                            // check Intersection
                            if (checkLineIntersection(pgPtAtX1,
                                                      pgPtAtY1,
                                                      pgPtAtX2,
                                                      pgPtAtY2,
                                                      x21,
                                                      y21,
                                                      x22,
                                                      y22)) {
                                // Eraser에 닿은놈 제거
                                pdfView.deleteAnnotation(annot.getPage(), annot.getNm());

                                checkSuccess = true;
                                break;
                            }
                        }
                    }
                    if (checkSuccess)
                        break;
                }
            } else if (annot instanceof CircleAnnotation) {
                CircleAnnotation circle = (CircleAnnotation) annot;
                double[] pgPtsPair = circle.getPgPts();
                if (pgPtsPair == null)
                    continue;

                // The circle's four values are its bounds; this always goes through
                // checkLineIntersectOval, which picks its own method by API level.
                if (checkLineIntersectOval(pgPtAtX1, pgPtAtY1, pgPtAtX2, pgPtAtY2,
                                           pgPtsPair[0], // left
                                           pgPtsPair[1], // top
                                           pgPtsPair[2], // right
                                           pgPtsPair[3]) // bottom
                        ) {
                    // Eraser에 닿은놈 제거
                    pdfView.deleteAnnotation(annot.getPage(), annot.getNm());
                }
            } else if (annot instanceof SquareAnnotation) {
                SquareAnnotation square = (SquareAnnotation) annot;
                double[] pgPtsPair = square.getPgPts();
                if (pgPtsPair == null)
                    continue;

                // The four edges are tested in turn, top, left, bottom, right, and the else-if
                // chain makes sure one crossing causes exactly one delete.
                if ((pgPtsPair.length > 3)) {
                    double leftX = pgPtsPair[0];
                    double topY = pgPtsPair[1];
                    double rightX = pgPtsPair[2];
                    double bottomY = pgPtsPair[3];

                    // 네 변 중 하나라도 교차하면 제거
                    if (checkLineIntersection(pgPtAtX1, pgPtAtY1, pgPtAtX2, pgPtAtY2,
                                              leftX,
                                              topY,
                                              rightX,
                                              topY)) {
                        pdfView.deleteAnnotation(annot.getPage(), annot.getNm());
                    } else if (checkLineIntersection(pgPtAtX1, pgPtAtY1, pgPtAtX2, pgPtAtY2,
                                                     leftX,
                                                     topY,
                                                     leftX,
                                                     bottomY)
                            ) {
                        pdfView.deleteAnnotation(annot.getPage(), annot.getNm());
                    } else if (checkLineIntersection(pgPtAtX1, pgPtAtY1, pgPtAtX2, pgPtAtY2,
                                                     leftX,
                                                     bottomY,
                                                     rightX,
                                                     bottomY)
                            ) {
                        pdfView.deleteAnnotation(annot.getPage(), annot.getNm());
                    } else if (checkLineIntersection(pgPtAtX1, pgPtAtY1, pgPtAtX2, pgPtAtY2,
                                                     rightX,
                                                     topY,
                                                     rightX,
                                                     bottomY)
                            ) {
                        pdfView.deleteAnnotation(annot.getPage(), annot.getNm());
                    }
                }
            } else if (annot instanceof LineAnnotation) {
                LineAnnotation line = (LineAnnotation) annot;
                double[] pgPtsPair = line.getHeadPts();
                if (pgPtsPair == null)
                    continue;

                // The line annotation counts as hit only when the eraser segment actually crosses
                // it, with no width tolerance, unlike the 10-unit margin in eraserCheckPoint.
                if (checkLineIntersection(pgPtAtX1, pgPtAtY1, pgPtAtX2, pgPtAtY2,
                                          pgPtsPair[0],
                                          pgPtsPair[1],
                                          pgPtsPair[2],
                                          pgPtsPair[3])
                        ) {
                    // Eraser에 닿은놈 제거
                    pdfView.deleteAnnotation(annot.getPage(), annot.getNm());
                }
            } else if (annot instanceof FreeTextAnnotation) {
                FreeTextAnnotation freetext = (FreeTextAnnotation) annot;
                // The free-text box is tested edge by edge with the same four-edge chain as the
                // square.
                RectF rect = freetext.area(1f);
                if (rect == null)
                    continue;

                double leftX = rect.left;
                double topY = rect.top;
                double rightX = rect.right;
                double bottomY = rect.bottom;

                // 네 변 중 하나라도 교차하면 제거
                if (checkLineIntersection(strokeX1, strokeY1, strokeX2, strokeY2,
                                          leftX,
                                          topY,
                                          rightX,
                                          topY)) {
                    pdfView.deleteAnnotation(annot.getPage(), annot.getNm());
                } else if (checkLineIntersection(strokeX1, strokeY1, strokeX2, strokeY2,
                                                 leftX,
                                                 topY,
                                                 leftX,
                                                 bottomY)
                        ) {
                    pdfView.deleteAnnotation(annot.getPage(), annot.getNm());
                } else if (checkLineIntersection(strokeX1, strokeY1, strokeX2, strokeY2,
                                                 leftX,
                                                 bottomY,
                                                 rightX,
                                                 bottomY)
                        ) {
                    pdfView.deleteAnnotation(annot.getPage(), annot.getNm());
                } else if (checkLineIntersection(strokeX1, strokeY1, strokeX2, strokeY2,
                                                 rightX,
                                                 topY,
                                                 rightX,
                                                 bottomY)
                        ) {
                    pdfView.deleteAnnotation(annot.getPage(), annot.getNm());
                }
            } else if (annot instanceof PolygonAnnotation) {
                PolygonAnnotation polygon = (PolygonAnnotation) annot;
                int[] pairs = polygon.getPathList();
                // Same vertex-count rules as in eraserCheckPoint: fewer than six values are
                // skipped, and exactly six are rebuilt as a triangle inside the bounding box.
                if (pairs == null || pairs.length < 6)
                    continue;

                RectF rect = polygon.area(1f);
                if (rect == null)
                    continue;

                // Triangle인 경우
                if (pairs.length == 6) {
                    double midX = rect.left + rect.width() / 2;

                    double l = rect.left;
                    double t = rect.top;
                    double r = rect.right;
                    double b = rect.bottom;

                    // top to left
                    if (checkLineIntersection(strokeX1, strokeY1, strokeX2, strokeY2,
                                              midX,
                                              t,
                                              l,
                                              b)
                            ) {
                        pdfView.deleteAnnotation(annot.getPage(), annot.getNm());
                    } else if (checkLineIntersection(strokeX1, strokeY1, strokeX2, strokeY2,
                                                     midX,
                                                     t,
                                                     r,
                                                     b)
                            ) {
                        pdfView.deleteAnnotation(annot.getPage(), annot.getNm());
                    } else if (checkLineIntersection(strokeX1, strokeY1, strokeX2, strokeY2,
                                                     l,
                                                     b,
                                                     r,
                                                     b)
                            ) {
                        pdfView.deleteAnnotation(annot.getPage(), annot.getNm());
                    }
                } else {
                    // Larger polygons are tested on the four edges of their bounding rectangle.
                    float l = rect.left;
                    float t = rect.top;
                    float r = rect.right;
                    float b = rect.bottom;

                    // top
                    if (checkLineIntersection(strokeX1, strokeY1, strokeX2, strokeY2,
                                              l,
                                              t,
                                              r,
                                              t)
                            ) {
                        pdfView.deleteAnnotation(annot.getPage(), annot.getNm());
                    } else if (checkLineIntersection(strokeX1, strokeY1, strokeX2, strokeY2,
                                                     l,
                                                     t,
                                                     l,
                                                     b)
                            ) {
                        pdfView.deleteAnnotation(annot.getPage(), annot.getNm());
                    } else if (checkLineIntersection(strokeX1, strokeY1, strokeX2, strokeY2,
                                                     l,
                                                     b,
                                                     r,
                                                     b)
                            ) {
                        pdfView.deleteAnnotation(annot.getPage(), annot.getNm());
                    } else if (checkLineIntersection(strokeX1, strokeY1, strokeX2, strokeY2,
                                                     r,
                                                     t,
                                                     r,
                                                     b)
                            ) {
                        pdfView.deleteAnnotation(annot.getPage(), annot.getNm());
                    }
                }
            } else if (annot instanceof ImageAnnotation) {
                ImageAnnotation image = (ImageAnnotation) annot;
                // Image annotations are tested on the four edges of their area rectangle.
                RectF rect = image.area(1f);
                if (rect == null)
                    continue;

                double leftX = rect.left;
                double topY = rect.top;
                double rightX = rect.right;
                double bottomY = rect.bottom;

                // 네 변 중 하나라도 교차하면 제거
                if (checkLineIntersection(strokeX1, strokeY1, strokeX2, strokeY2,
                                          leftX,
                                          topY,
                                          rightX,
                                          topY)) {
                    pdfView.deleteAnnotation(annot.getPage(), annot.getNm());
                } else if (checkLineIntersection(strokeX1, strokeY1, strokeX2, strokeY2,
                                                 leftX,
                                                 topY,
                                                 leftX,
                                                 bottomY)
                        ) {
                    pdfView.deleteAnnotation(annot.getPage(), annot.getNm());
                } else if (checkLineIntersection(strokeX1, strokeY1, strokeX2, strokeY2,
                                                 leftX,
                                                 bottomY,
                                                 rightX,
                                                 bottomY)
                        ) {
                    pdfView.deleteAnnotation(annot.getPage(), annot.getNm());
                } else if (checkLineIntersection(strokeX1, strokeY1, strokeX2, strokeY2,
                                                 rightX,
                                                 topY,
                                                 rightX,
                                                 bottomY)
                        ) {
                    pdfView.deleteAnnotation(annot.getPage(), annot.getNm());
                }
            }
        }
    }

    // 한 점과 선분 사이의 거리가 lineWidth 이하인지 검사한다.
    private boolean checkPointIntersection(
                                           // line (first point - last point)
                                           double startX, double startY, double endX, double endY,

                                           // point
                                           double pX, double pY, int lineWidth) {
		
        // Projects the point onto the segment: u is how far along from start to end the foot of
        // the perpendicular falls. Below 0 or above 1 the distance is measured to the nearer
        // endpoint; otherwise it is the perpendicular distance, the absolute cross product over
        // the length. For example, segment (0,0) to (10,0) and point (5,3) give lineMag 100, u
        // 0.5, cross -30 and distance 30 / 100 * 10 = 3, which is within 10.
        double lineMag;
        double u;

        // Vx i + Vy j
        lineMag = (endX - startX) * (endX - startX) + (endY - startY) * (endY - startY); // vector

        // A zero-length segment never matches, even when the point lies on it.
        if (lineMag == 0) // Line is a point
            return false;

        u = ((pX - startX) * (endX - startX) + (pY - startY) * (endY - startY)) / lineMag;

        if (u < 0) { // smaller than first point
            // 가까운 한점에서부터의 거리
            double a = (pX - startX) * (pX - startX);
            double b = (pY - startY) * (pY - startY);

            return Math.sqrt(a + b) <= lineWidth;
        } else if (u <= 1) {
            // 직선까지의 수직 거리
            return Math.abs(((startY - pY) * (endX - startX) - (startX - pX) * (endY - startY)) / lineMag) * Math.sqrt(lineMag) <= lineWidth;
        } else { // bigger than last point
            // 가까운 한점에서부터의 거리
            double a = (pX - endX) * (pX - endX);
            double b = (pY - endY) * (pY - endY);

            return Math.sqrt(a + b) <= lineWidth;
        }
    }

    // 2개의 선분이 교차하는지 검사한다.
    private boolean checkLineIntersection(
                                          // line <- (stroke)
                                          double startX, double startY, double endX, double endY,
                                          double tp1X, double tp1Y, double tp2X, double tp2Y) {

        // Parametric segment test: ua places the crossing on the first segment (the stroke) and ub
        // on the second, and both between 0 and 1 means they meet. Parallel and collinear segments
        // give a zero denominator and count as no hit. For example, (0,0) to (10,10) against
        // (0,10) to (10,0) gives denominator -200, both numerators -100, so ua = ub = 0.5 and a
        // hit at (5,5).
        double denominator = ((tp2Y - tp1Y) * (endX - startX) - (tp2X - tp1X) * (endY - startY));
        if (denominator == 0)
            return false;

        double uaNumerator = (tp2X - tp1X) * (startY - tp1Y) - (tp2Y - tp1Y) * (startX - tp1X);
        double ubNumerator = (endX - startX) * (startY - tp1Y) - (endY - startY) * (startX - tp1X);
        double ua = uaNumerator / denominator;
        double ub = ubNumerator / denominator;

        // 정상적인 교차 (두 선분의 시작점이 같은 경우는 제외)
        if (!(ua < 0 || ua > 1 || ub < 0 || ub > 1)) {
            // Both numerators are zero only when ua and ub are both 0, that is when the two
            // segments start at the same point.
            return uaNumerator != 0 || ubNumerator != 0;
        }
        return false;
    }

    // Path를 가진 intersect를 체크하기 위해서는 페이지 영역의 Region을 기준으로 이용
    private boolean checkIntersectRegion(android.graphics.Path path, double pX, double pY, int lineWidth) {
        // Regions are clipped to the shape's bounds (in its own page units), widened to whole
        // units; the overlap with the shape lies within them.
        RectF rectPage = new RectF();
        path.computeBounds(rectPage, true);
        // One unit of margin on each side keeps edges that fall on fractional coordinates inside
        // the clip.
        Region basicRegion = new Region((int) Math.floor(rectPage.left) - 1, (int) Math.floor(rectPage.top) - 1, (int) Math.ceil(rectPage.right) + 1, (int) Math.ceil(rectPage.bottom) + 1);
		
        // Circle을 만든다.
        android.graphics.Path path2 = new android.graphics.Path();
        // The point becomes a disc of radius lineWidth. Disc and shape are both rasterized into
        // whole-unit Regions clipped to the shape's widened bounds, so a disc wholly outside those
        // bounds comes out empty and cannot hit.
        path2.addCircle((float) pX, (float) pY, lineWidth, android.graphics.Path.Direction.CW);
        Region circleRegion = new Region();
        circleRegion.setPath(path2, basicRegion);

        Region ovalRegion = new Region();
        ovalRegion.setPath(path, basicRegion);

        // reject 시키자...
        boolean bIntersect = false;
        // quickReject is a cheap bounds test; only when it cannot rule the pair out does the exact
        // INTERSECT run, and its result is true when the overlap is non-empty.
        boolean result = circleRegion.quickReject(ovalRegion);
        if (!result)
            bIntersect = circleRegion.op(ovalRegion, Region.Op.INTERSECT);
		
        return bIntersect;
    }

    // 선분(또는 사각형)과 Oval의 교차 여부를 검사한다.
    private boolean checkLineIntersectOval(double startX, double startY, double endX, double endY, double minX, double minY, double maxX, double maxY) {
        // On API 21 and above, the two endpoints form a rectangle that is intersected with the
        // oval as Regions, clipped like checkIntersectRegion; eraserCheckPoint uses this with a
        // 1x1 square at the point. Below 21, 360 rays, one per degree, run from the oval's center
        // to its outline, and any ray the segment crosses counts as a hit; sine drives x and
        // cosine drives y, scaled by the half-width and half-height.
        if (Build.VERSION.SDK_INT >= 21) {
            // clipped to the oval's bounds (page units), as in checkIntersectRegion
            Region basicRegion = new Region((int) Math.floor(Math.min(minX, maxX)) - 1, (int) Math.floor(Math.min(minY, maxY)) - 1, (int) Math.ceil(Math.max(minX, maxX)) + 1, (int) Math.ceil(Math.max(minY, maxY)) + 1);

            // Path를 만든다.
            android.graphics.Path path = new android.graphics.Path();
            path.addRect((float) startX, (float) startY, (float) endX, (float) endY, android.graphics.Path.Direction.CW);
            Region rectRegion = new Region();
            rectRegion.setPath(path, basicRegion);
			
            // Oval을 만든다.
            android.graphics.Path path2 = new android.graphics.Path();
            path2.addOval((float) minX, (float) minY, (float) maxX, (float) maxY, android.graphics.Path.Direction.CW);
            Region ovalRegion = new Region();
            ovalRegion.setPath(path2, basicRegion);
			
            // reject 시키자...
            boolean bIntersect = false;
            // As in checkIntersectRegion, the exact intersection is computed only when the bounds
            // test does not already reject the pair.
            boolean result = rectRegion.quickReject(ovalRegion);
            if (!result)
                bIntersect = rectRegion.op(ovalRegion, Region.Op.INTERSECT);
			
            return bIntersect;
        } else {
            // Line 방정식
            Segment line = new Segment((float)startX, (float)startY, (float)endX, (float)endY);

            // Oval 방정식
            RectF rectObj = new RectF((float)minX, (float)minY, (float)maxX, (float)maxY);

            float w = rectObj.width();
            float h = rectObj.height();
            float probeRadiusW = (float) (w / 2);
            float probeRadiusH = (float) (h / 2);

            // Each ray is tested with Segment.isIntersect against the eraser line, and the loop
            // returns at the first crossing.
            for (int angle = 0; angle < 360; angle++) {
                // elipse
                float px1 = rectObj.centerX() + (float) (probeRadiusW * Math.sin(Math.toRadians(angle)));
                float py1 = rectObj.centerY() + (float) (probeRadiusH * Math.cos(Math.toRadians(angle)));

                // 중심점에서 원주위의 점까지의 선을 그어본다...
                Segment pointObj = new Segment(rectObj.centerX(), rectObj.centerY(), px1, py1);
                if (line.isIntersect(pointObj)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Exceptions from the import are logged and dropped, so a failed freehand import leaves no
     * annotation while the gesture still ends normally.
     */
    private void importXFDF(byte[] xfdfBytes) {
        try {
            pdfView.importXFDF(xfdfBytes);
        } catch (Exception e) {
            LogEx.e(TAG, e.toString());
        }
    }

    /**
     * Finds an annotation on a page by its NM name, reading the cache first exactly as
     * getAnnotationListOnPage does. A page index of 0 or less, or an empty ID, returns null at
     * once, so pages are counted from 1 here. Unlike the eraser list, every annotation type is
     * searched and the first name match is returned.
     */
    public Annotation getAnnotationById(int pageIndex, String annotID) {

        if (pageIndex <= 0 || TextUtils.isEmpty(annotID)) {
            return null;
        }
        AnnotationService annotationService = pdfView.getAnnotationService();
        List<Annotation> annotationArray;
        if (annotationService.isAnnotationsLookupProcessed(pageIndex)) {
            annotationArray = annotationService.getAnnotationsFromCached(pageIndex);
        } else {
            annotationArray = pdfView.getPDF().getAnnotations(pageIndex);
        }

        if (AssignChecker.isAssigned(annotationArray)) {
            for (Annotation annotation : annotationArray) {
                // Annotations without a name are skipped, and the stored name is the one compared,
                // so a null name never matches.
                if (annotation.getNm() != null && annotation.getNm().equals(annotID)) {
                    return annotation;
                }
            }
        }

        return null;
    }
}
