package udk.android.reader.pdf.annotation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import udk.android.reader.env.LibConfiguration;

/**
 * Draws the built-in appearances of annotation icons into bitmaps.
 */
public class AppearanceService {

	private static final AppearanceService INSTANCE = new AppearanceService();

	public static AppearanceService getInstance() {
		return INSTANCE;
	}

	private AppearanceService() {
	}

	/**
	 * The icon name of FileAttachmentAnnotation.DRAW_INFO drawn one point to a dip, its fill in
	 * argb (and its own gray fills kept), or null for a name it does not hold. The caller owns
	 * the bitmap.
	 */
	public Bitmap getColorApplyedBitmapForFileAttachmentAnnotation(String name, int argb) {
		AppearanceDrawInfo info = FileAttachmentAnnotation.DRAW_INFO.get(name);
		if(info == null) return null;
		RectF bounds = info.getBounds();
		float scale = LibConfiguration.dip2pixel(1f);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(bounds.width() * scale)), Math.max(1, Math.round(bounds.height() * scale)), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// PDF space has y up
		canvas.translate(0, bitmap.getHeight());
		canvas.scale(scale, -scale);
		canvas.translate(-bounds.left, -bounds.top);
		draw(canvas, info.getContentStream(), argb);
		return bitmap;
	}

	/** Runs the path and colour operators of a content stream (m l c h S f B w G g q Q). */
	private static void draw(Canvas canvas, String contents, int argb) {
		Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setColor(Color.BLACK);
		Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		fill.setColor(argb);
		List<Paint[]> saved = new ArrayList<Paint[]>();
		List<Float> operands = new ArrayList<Float>();
		Path path = new Path();
		for(String token : contents.trim().split("\\s+")) {
			try {
				operands.add(Float.parseFloat(token));
				continue;
			} catch(NumberFormatException e) {
				// an operator
			}
			float[] o = new float[operands.size()];
			for(int i = 0; i < o.length; i++) o[i] = operands.get(i);
			operands.clear();
			if("m".equals(token) && o.length >= 2) path.moveTo(o[0], o[1]);
			else if("l".equals(token) && o.length >= 2) path.lineTo(o[0], o[1]);
			else if("c".equals(token) && o.length >= 6) path.cubicTo(o[0], o[1], o[2], o[3], o[4], o[5]);
			else if("h".equals(token)) path.close();
			else if("w".equals(token) && o.length >= 1) stroke.setStrokeWidth(o[0]);
			else if("G".equals(token) && o.length >= 1) stroke.setColor(gray(o[0]));
			else if("g".equals(token) && o.length >= 1) fill.setColor(gray(o[0]));
			else if("q".equals(token)) saved.add(new Paint[] {new Paint(stroke), new Paint(fill)});
			else if("Q".equals(token) && !saved.isEmpty()) {
				Paint[] s = saved.remove(saved.size() - 1);
				stroke = s[0];
				fill = s[1];
			} else if("S".equals(token) || "f".equals(token) || "B".equals(token)) {
				if(!"S".equals(token)) canvas.drawPath(path, fill);
				if(!"f".equals(token)) canvas.drawPath(path, stroke);
				path = new Path();
			}
		}
	}

	private static int gray(float g) {
		int v = Math.round(g * 255);
		return Color.rgb(v, v, v);
	}
}
