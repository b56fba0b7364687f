/*
 * Draws, loads and saves an image stamp. Read takes the bitmap from the first image XObject in the
 * normal appearance's resources. Write builds a form XObject that paints that image scaled to the
 * box size, and makes it the new AP. awt and bitmap copy pixels between an Android Bitmap and a
 * BufferedImage so that PDFBox and ImageIO can use them. decode turns XFDF image data back into a
 * bitmap.
 */
package udk.android.reader.pdf.annotation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Base64;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDPixelMap;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectForm;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectImage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.w3c.dom.Element;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.PDF;
import udk.android.reader.res.Message;
import udk.android.util.LogUtil;

/**
 * An image stamp: a Stamp annotation whose appearance is its image stretched over the box. In
 * XFDF the image goes as PNG data when LibConfiguration.XFDF_STAMP_INCLUDE_IMAGE_DATA is set.
 */
public class ImageAnnotation extends MarkupAnnotation {

	public static final String TYPE = "Stamp";

	/**
	 * Null until set or read; draw, write and export skip the image while it is null.
	 */
	private Bitmap image;

	public ImageAnnotation(PDF pdf, int page, double[] box) {
		super(pdf, page, box);
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	@Override
	public String getTypeName() {
		return TYPE;
	}

	@Override
	public String getDisplayedTypeName() {
		return Message.STAMP;
	}

	@Override
	public boolean isColorUsable() {
		// The stamp is its picture, so there is no colour to choose.
		return false;
	}

	@Override
	public boolean isPositionAdjustable() {
		return true;
	}

	@Override
	public boolean isScaleAdjustable() {
		return true;
	}

	@Override
	public RectF area(float zoom) {
		return adjusted(super.area(zoom), zoom);
	}

	@Override
	public void draw(Canvas canvas, float zoom) {
		RectF r = area(zoom);
		if(r == null || image == null) return;
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		// The stamp's opacity applies to the whole bitmap.
		paint.setAlpha(getAlpha());
		// A null source rectangle takes the whole bitmap and stretches it into r, without keeping
		// the aspect ratio.
		canvas.drawBitmap(image, null, r, paint);
	}

	@Override
	void read(COSDictionary d) {
		super.read(d);
		// With no appearance dictionary the current image is kept.
		if(!(d.getDictionaryObject(COSName.AP) instanceof COSDictionary)) return;
		try {
			PDAppearanceStream normal = new PDAppearanceDictionary((COSDictionary) d.getDictionaryObject(COSName.AP)).getNormalAppearance().get("default");
			PDResources resources = normal == null ? null : normal.getResources();
			if(resources == null) return;
			// Only the first image the map yields is used; the method returns after converting it.
			for(PDXObjectImage xobject : resources.getImages().values()) {
				image = bitmap(xobject.getRGBImage());
				return;
			}
		} catch(Exception e) {
			// On any failure the error is logged and the image keeps its previous value.
			LogUtil.e(e);
		}
	}

	/** Writes the appearance: the image stretched over the box. */
	@Override
	void write(COSDictionary d) {
		super.write(d);
		double[] box = getPgPts();
		if(image == null || box == null) return;
		try {
			PDResources resources = new PDResources();
			// The returned resource name, starting with Im, is the one the content stream below
			// refers to.
			String name = resources.addXObject(new PDPixelMap(b().getDocument(), awt(image)), "Im");
			// The size of the box in points. For the box {100, 200, 250, 300}, w is 150 and h is
			// 100.
			float w = (float) (box[2] - box[0]);
			float h = (float) (box[3] - box[1]);
			PDStream stream = new PDStream(b().getDocument());
			OutputStream out = stream.createOutputStream();
			// An image XObject paints into a unit square, so cm scales it up to w by h. q and Q
			// keep that transform from leaking out of the stream.
			out.write(("q " + w + " 0 0 " + h + " 0 0 cm /" + name + " Do Q").getBytes("ISO-8859-1"));
			out.close();
			PDXObjectForm form = new PDXObjectForm(stream);
			// The bounding box starts at 0,0 and matches the box size, so the form maps onto the
			// annotation's Rect without further scaling.
			form.setBBox(new PDRectangle(w, h));
			form.setResources(resources);
			PDAppearanceDictionary appearance = new PDAppearanceDictionary();
			appearance.setNormalAppearance(new PDAppearanceStream((COSStream) form.getCOSStream()));
			d.setItem(COSName.AP, appearance);
		} catch(IOException e) {
			// On failure AP is not replaced, but the fields written by super.write stay written.
			LogUtil.e(e);
		}
	}

	@Override
	public void exportToXFDF(AnnotationService service, Element e) {
		super.exportToXFDF(service, e);
		if(!LibConfiguration.XFDF_STAMP_INCLUDE_IMAGE_DATA || image == null) return;
		try {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(awt(image), "png", png);
			// NO_WRAP keeps the base64 on one line after the data URL prefix.
			child(e, "imagedata", "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
		} catch(IOException ex) {
			LogUtil.e(ex);
		}
	}

	/** The image of an XFDF imagedata element's text, or null. */
	static Bitmap decode(String imagedata) {
		try {
			// Everything up to the first comma is dropped. Without a comma, indexOf gives -1 and
			// the whole text is decoded.
			byte[] png = Base64.decode(imagedata.substring(imagedata.indexOf(',') + 1), Base64.DEFAULT);
			BufferedImage read = ImageIO.read(new ByteArrayInputStream(png));
			// ImageIO.read returns null for data it cannot recognise, and this method then returns
			// null.
			return read == null ? null : bitmap(read);
		} catch(Exception e) {
			LogUtil.e(e);
			return null;
		}
	}

	private static BufferedImage awt(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		// getPixels gives packed ARGB ints, the same layout TYPE_INT_ARGB expects, so colours and
		// alpha carry over unchanged; the stride is w.
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, w, h, pixels, 0, w);
		return image;
	}

	private static Bitmap bitmap(BufferedImage image) {
		int w = image.getWidth();
		int h = image.getHeight();
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// getRGB returns pixels in the default ARGB int form, which ARGB_8888 setPixels accepts
		// directly.
		bitmap.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
		return bitmap;
	}
}
