/*
 * Represents a file-attachment annotation shown as a small icon picked by name. The four built-in
 * icon names have drawing commands and a bounding box in DRAW_INFO; any other name marks the
 * annotation as delegated draw, a choice made once in the constructor. draw asks AppearanceService
 * for a bitmap of the named icon tinted with the annotation colour and paints it at the top-left
 * of the area. Export writes the icon name as an XFDF attribute, and hit testing adds a 30-unit
 * margin around built-in icons. The attached file's path travels in srcPath.
 */
package udk.android.reader.pdf.annotation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import udk.android.reader.pdf.PDF;
import udk.android.reader.res.Message;
import udk.android.util.AssignChecker;
import udk.android.util.DrawUtil;

public class FileAttachmentAnnotation extends MarkupAnnotation {

    public static final String TYPE = "FileAttachment";

    /**
     * The same four names used as keys in DRAW_INFO.
     */
    public static final String[] NAMES = new String[]{"Paperclip", "Graph", "Tag", "PushPin"};

    /**
     * Maps each built-in icon name to an AppearanceDrawInfo built from a drawing-command string
     * and a box starting at the origin, 7 by 17 for Paperclip; whether a name is a key here
     * decides delegatedDraw.
     */
    public static Map<String, AppearanceDrawInfo> DRAW_INFO = new HashMap<String, AppearanceDrawInfo>();

    static {

        DRAW_INFO.put("Graph", new AppearanceDrawInfo("0 G 0 i 0.6 w 4 M 1 j 0 J []0 d 0.66 19.59 m 19.88 19.59 l 19.88 0.37 l 0.66 0.37 l 0.66 19.59 l h 2.19 15.46 m 5.19 15.46 l 5.19 1.73 l 2.19 1.73 l 2.19 15.46 l h 6.74 12.22 m 9.74 12.22 l 9.74 1.73 l 6.74 1.73 l 6.74 12.22 l h 11.27 17.65 m 14.27 17.65 l 14.27 1.73 l 11.27 1.73 l 11.27 17.65 l h 15.81 14.25 m 18.81 14.25 l 18.81 1.73 l 15.81 1.73 l 15.81 14.25 l h S 1.78 15.87 m 4.78 15.87 l 4.78 2.15 l 1.78 2.15 l 1.78 15.87 l h 6.33 12.64 m 9.33 12.64 l 9.33 2.15 l 6.33 2.15 l 6.33 12.64 l h 10.87 18.07 m 13.87 18.07 l 13.87 2.15 l 10.87 2.15 l 10.87 18.07 l h 15.40 14.67 m 18.40 14.67 l 18.40 2.15 l 15.40 2.15 l 15.40 14.67 l h B", new RectF(0, 0, 20, 20)));
        DRAW_INFO.put("Paperclip", new AppearanceDrawInfo("0 G 0 i 0.6 w 4 M 1 j 0 J []0 d 0.49 14.29 m 0.49 3.02 l 0.49 1.66 2.23 0.43 3.62 0.43 c 5.01 0.43 6.77 1.66 6.77 3.02 c 6.77 10.60 l 6.77 10.90 6.59 11.31 6.27 11.31 c 5.99 11.31 5.75 10.87 5.74 10.60 c 5.74 3.02 l 5.64 2.19 4.46 1.42 3.62 1.42 c 2.74 1.42 1.45 2.16 1.45 3.02 c 1.45 14.29 l 1.45 15.13 2.19 15.78 3.05 15.78 c 3.84 15.78 4.32 15.07 4.33 14.29 c 4.37 6.82 l 4.37 6.43 4.02 5.91 3.62 5.91 c 3.23 5.91 2.92 6.44 2.91 6.82 c 2.91 10.60 l 2.79 11.17 2.63 11.31 2.38 11.31 c 2.12 11.31 1.88 10.86 1.88 10.60 c 1.88 6.82 l 1.88 5.97 2.74 4.90 3.62 4.90 c 4.49 4.90 5.32 5.98 5.33 6.82 c 5.40 14.29 l 5.41 15.56 4.34 16.82 3.05 16.82 c 1.71 16.82 0.49 15.60 0.49 14.29 c h B", new RectF(0, 0, 7, 17)));
        DRAW_INFO.put("PushPin", new AppearanceDrawInfo("0 G 0 i 0.6 w 4 M 1 j 0 J []0 d 5.00 17.14 m 8.85 17.14 l 9.41 10.50 l 4.58 10.50 l 5.00 17.14 l h B 6.30 6.54 m 6.55 4.62 6.47 0.77 7.05 0.77 c 7.64 0.77 7.48 4.62 7.69 6.54 c 6.30 6.54 l h S q 0.5 g 6.30 6.54 m 7.69 6.54 l 6.30 6.54 l h 6.30 6.54 m 6.55 4.62 6.47 0.77 7.05 0.77 c 7.64 0.77 7.48 4.62 7.69 6.54 c 6.30 6.54 l h B Q 7.00 19.34 m 9.40 19.34 11.35 18.70 11.35 17.91 c 11.35 17.12 9.40 16.48 7.00 16.48 c 4.59 16.48 2.65 17.12 2.65 17.91 c 2.65 18.70 4.59 19.34 7.00 19.34 c h B 6.84 11.00 m 8.54 11.00 10.25 11.62 11.37 10.85 c 12.49 10.08 13.18 8.79 13.18 7.62 c 13.10 6.06 10.09 6.56 7.00 6.56 c 3.90 6.56 0.74 6.06 0.81 7.62 c 0.81 8.79 1.51 10.08 2.62 10.85 c 3.74 11.62 5.13 11.00 6.84 11.00 c h B", new RectF(0, 0, 14, 20)));
        DRAW_INFO.put("Tag", new AppearanceDrawInfo("0 G 0 i 0.6 w 4 M 1 j 0 J []0 d 8.73 13.52 m 19.69 13.52 l 19.69 3.01 l 8.73 3.01 l 6.59 3.01 5.08 6.14 5.08 8.27 c 5.08 10.40 6.59 13.52 8.73 13.52 c h 6.77 9.05 m 6.28 9.05 5.88 8.63 5.88 8.12 c 5.88 7.60 6.28 7.18 6.77 7.18 c 7.26 7.18 7.66 7.60 7.66 8.12 c 7.66 8.63 7.26 9.05 6.77 9.05 c h B 9.97 11.03 m 18.23 11.03 l 9.97 5.20 m 16.09 5.20 l 9.97 8.21 m 18.23 8.21 l S 0.96 3.89 m 1.13 4.24 1.18 4.75 1.47 4.94 c 2.02 5.30 2.70 5.25 3.31 5.43 c 3.64 5.53 4.01 5.57 4.31 5.78 c 4.70 6.05 4.91 6.37 5.26 6.73 c S 3.00 2.92 m 3.46 3.43 4.11 3.82 4.38 4.46 c 4.72 5.25 4.59 6.17 4.74 7.02 c 4.86 7.65 4.81 8.38 5.18 8.91 c 5.41 9.26 5.71 9.33 6.07 9.12 c 6.80 8.69 6.62 7.99 6.23 7.85 c S", new RectF(0, 0, 20, 16)));
    }

    /**
     * Fixed at construction from the initial name; setName does not change it.
     */
    private boolean delegatedDraw;

    /**
     * Path of the attached file; this class only stores and returns it.
     */
    private String srcPath;

    /**
     * Icon name; it also serves as the key for the AppearanceService bitmap and as the exported
     * icon attribute.
     */
    private String name;


    public FileAttachmentAnnotation(PDF pdf, int pageIndex, double[] box, String name) {
        super(pdf, pageIndex, box);

        // A name that AssignChecker reports as empty falls back to Paperclip, which is a built-in
        // icon.
        if (AssignChecker.isEmpty(name)) {
            name = "Paperclip";
        }

        this.name = name;

        this.delegatedDraw = !DRAW_INFO.containsKey(name);
    }

    /**
     * Applies only the position adjustment on top of the parent's area, with no scale adjustment;
     * since pdfW is 1, an adjustment of 3 at adjustRate 2 shifts the box by 6. A null area from
     * the parent is returned unchanged.
     */
    @Override
    public RectF area(float adjustRate) {

        RectF result = super.area(adjustRate);

        if (result != null) {
            float pdfW = 1f;

            result.offset(this.getPositionXAdj()*adjustRate/pdfW, this.getPositionYAdj()*adjustRate/pdfW);
        }

        return result;
    }

    /**
     * The bitmap is drawn at its own size at the area's top-left rather than stretched to the
     * area. It is recycled right after use, so each call obtains a new one from the service; when
     * the service returns null nothing is drawn.
     */
    @Override
    public void draw(Canvas canvas, float adjustRate) {
        AppearanceService service = AppearanceService.getInstance();

        Bitmap b = service.getColorApplyedBitmapForFileAttachmentAnnotation(this.getName(), this.getArgb());

        if (b != null) {
            RectF r = this.area(adjustRate);
            canvas.drawBitmap(b, r.left, r.top, null);

            b.recycle();
        }
    }

    /**
     * Writes the parent's attributes first, then adds the icon name under the icon attribute.
     */
    @Override
    public void exportToXFDF(AnnotationService annotationService, Element node) {
        super.exportToXFDF(annotationService, node);

        node.setAttribute("icon", this.getName());
    }

    @Override
    public String getDisplayedTypeName() {
        return Message.FILE_ATTACHMENT;
    }

    public String getName() {
        return this.name;
    }

    public String getSrcPath() {
        return this.srcPath;
    }

    @Override
    public String getTypeName() {
        return TYPE;
    }

    /**
     * Built-in icons get a 30-unit margin on every side, so an area spanning 100–120 accepts
     * touches from 70 to 150; delegated icons use the area as is. A null area never registers a
     * hit.
     */
    @Override
    public boolean hitTest(float adjustRate, float inX, float inY) {
        RectF rf = this.area(adjustRate);

        return rf != null && DrawUtil.expand(rf, this.isDelegatedDraw() ? 0f : 30f).contains(inX, inY);
    }

    @Override
    public boolean isDelegatedDraw() {
        return this.delegatedDraw;
    }

    @Override
    public boolean isPositionAdjustable() {
        return true;
    }

    /**
     * Changing the name alters the bitmap and the exported icon, but delegatedDraw keeps the value
     * set in the constructor.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setSrcPath(String attachmentPath) {
        this.srcPath = attachmentPath;
    }
}
