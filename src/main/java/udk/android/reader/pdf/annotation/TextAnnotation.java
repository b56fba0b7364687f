package udk.android.reader.pdf.annotation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.w3c.dom.Element;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.TextAnnotationUserData;
import udk.android.reader.res.Message;

/**
 * A note: an icon at the top-left of its box. The icon does not zoom: it is the box's size in
 * points times the no-zoom rate, in pixels, at every zoom. A note with user data EX_ICON shows
 * the bitmap the service's ExNoteIconFactory gives for it.
 */
public class TextAnnotation extends MarkupAnnotation {

	public static final String TYPE = "Text";

	/** The icon name (Name): Note, Comment, Key, Help, ... */
	private String name = "Note";

	private Bitmap exIcon;

	public TextAnnotation(PDF pdf, int page, double[] box) {
		super(pdf, page, box);
	}

	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	@Override
	public String getTypeName() {
		return TYPE;
	}

	@Override
	public String getDisplayedTypeName() {
		return Message.NOTE;
	}

	@Override
	public boolean isPositionAdjustable() {
		return true;
	}

	@Override
	public RectF area(float zoom) {
		RectF r = super.area(zoom);
		if(r == null) return null;
		double[] box = getPgPts();
		float rate = LibConfiguration.NOZOOM_ANNOTATION_DEFAULT_ZOOMRATE;
		r.right = r.left + (float) (box[2] - box[0]) * rate;
		r.bottom = r.top + (float) (box[3] - box[1]) * rate;
		return adjusted(r, zoom);
	}

	@Override
	public void draw(Canvas canvas, float zoom) {
		RectF r = area(zoom);
		if(r == null) return;
		String kind = (String) getUserData(TextAnnotationUserData.EX_ICON);
		TextAnnotationUserData.ExNoteIconFactory factory = b().getAnnotationService().getExNoteIconFactory();
		if(exIcon == null && kind != null && factory != null) exIcon = factory.getNoteIcon(kind, false);
		if(exIcon != null) {
			canvas.drawBitmap(exIcon, null, r, new Paint(Paint.FILTER_BITMAP_FLAG));
			return;
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(getArgb());
		canvas.drawRoundRect(r, r.width() / 8, r.height() / 8, paint);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(Math.max(1f, r.height() / 12));
		for(int i = 1; i <= 3; i++) {
			float y = r.top + r.height() * i / 4;
			canvas.drawLine(r.left + r.width() / 5, y, r.right - r.width() / 5, y, paint);
		}
	}

	@Override
	void read(COSDictionary d) {
		super.read(d);
		name = d.getNameAsString(COSName.NAME, "Note");
		exIcon = null;
	}

	@Override
	void write(COSDictionary d) {
		super.write(d);
		d.setName(COSName.NAME, name);
	}

	@Override
	public void exportToXFDF(AnnotationService service, Element e) {
		super.exportToXFDF(service, e);
		e.setAttribute("icon", name);
	}
}
