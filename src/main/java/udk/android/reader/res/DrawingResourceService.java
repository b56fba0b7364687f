/*
 * Builds, through one shared instance, the drawables and icon views the library's screens use.
 * Every icon view goes through iconView. It sizes the view to the configured icon dip size and
 * shows the bitmap from BitmapService, or a grey-framed transparent square when that gives null.
 * It also gives the view a background that switches to the menu's activated colour in the
 * activated state. The media icon methods are fixed-name calls into makeIconView.
 */
package udk.android.reader.res;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.res.bitmap.BitmapService;
import udk.android.util.SystemUtil;

/**
 * Drawables the library's views are drawn with.
 */
public class DrawingResourceService {

	/**
	 * Created eagerly when the class loads; the private constructor leaves getInstance as the only
	 * way to reach it.
	 */
	private static final DrawingResourceService INSTANCE = new DrawingResourceService();

	private DrawingResourceService() {
	}

	public static DrawingResourceService getInstance() {
		return INSTANCE;
	}

	/** A rectangle filled with fillArgb and framed strokeWidth pixels wide in strokeArgb. */
	public Drawable createGetFillAndStrokeRectShapeDrawable(int fillArgb, int strokeArgb, int strokeWidth) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setColor(fillArgb);
		drawable.setStroke(strokeWidth, strokeArgb);
		return drawable;
	}

	public int getSizePxDefaultPadding(Context context) {
		// Padding is fixed at 5 dip, converted to pixels for the context's screen.
		return SystemUtil.dipToPixel(context, 5);
	}

	public int getSizePxIcon(Context context) {
		return SystemUtil.dipToPixel(context, LibConfiguration.SIZE_DIP_ICON_CHOICE);
	}

	/**
	 * A tool icon: BitmapService's icon of that name, or a plain framed placeholder when there is
	 * none. Its background marks the activated state (the current tool).
	 */
	public View makeIconView(Context context, String name) {
		return iconView(context, BitmapService.getInstance().getIcon(name), false);
	}

	public View makeAnnotationIconView(Context context, String typeName) {
		return makeAnnotationIconView(context, typeName, false);
	}

	/** The icon of an annotation type (e.g. "Highlight"), framed when bordered. */
	public View makeAnnotationIconView(Context context, String typeName, boolean bordered) {
		return iconView(context, BitmapService.getInstance().getIconForAnnotation(typeName), bordered);
	}

	/** A square of color, for a colour picker command. */
	public ImageView makeColorPickerIconView(Context context, int color, boolean bordered) {
		int size = getSizePxIcon(context);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		// The colour square is inset by a fifth of the size on each side: a 60 pixel icon gets a
		// square from 12 to 48, 36 pixels wide, leaving a transparent margin around it where the
		// background shows.
		int inset = size / 5;
		Paint paint = new Paint();
		paint.setColor(color);
		new Canvas(bitmap).drawRect(inset, inset, size - inset, size - inset, paint);
		return iconView(context, bitmap, bordered);
	}

	private ImageView iconView(Context context, Bitmap icon, boolean bordered) {
		int size = getSizePxIcon(context);
		ImageView view = new ImageView(context);
		view.setMinimumWidth(size);
		view.setMinimumHeight(size);
		view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// A missing icon still gives a usable view: a transparent square framed 1 pixel in grey
		// instead of an empty image.
		if(icon != null) view.setImageBitmap(icon);
		else view.setImageDrawable(createGetFillAndStrokeRectShapeDrawable(Color.TRANSPARENT, Color.GRAY, 1));
		StateListDrawable background = new StateListDrawable();
		// The activated entry must come first, because a StateListDrawable uses the first state
		// set that matches. The empty set matches every state, so placed first it would hide the
		// activated colour.
		background.addState(new int[] {android.R.attr.state_activated}, new ColorDrawable(LibConfiguration.COLOR_32_MENU_ACTIVATED));
		background.addState(new int[0], bordered ? createGetFillAndStrokeRectShapeDrawable(Color.TRANSPARENT, Color.GRAY, 1) : new ColorDrawable(Color.TRANSPARENT));
		view.setBackground(background);
		return view;
	}

	/** A round seek bar thumb, icon sized. */
	public BitmapDrawable createGetDrawableForForSeekBarThumb(Context context) {
		// The thumb is half an icon wide, e.g. 30 pixels for a 60 pixel icon. The circle's radius
		// is one less than half the size so the anti-aliased edge stays inside the bitmap.
		int size = getSizePxIcon(context) / 2;
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		new Canvas(bitmap).drawCircle(size / 2f, size / 2f, size / 2f - 1, paint);
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	public View getIconForMediaPlay(Context context) {
		// Each name must match a PNG that BitmapService finds; a missing one gives the framed
		// placeholder rather than an error.
		return makeIconView(context, "media_play");
	}

	public View getIconForMediaPause(Context context) {
		return makeIconView(context, "media_pause");
	}

	public View getIconForMediaStop(Context context) {
		return makeIconView(context, "media_stop");
	}

	public View getIconForMediaFastBackward(Context context) {
		return makeIconView(context, "media_fast_backward");
	}

	public View getIconForMediaFastForward(Context context) {
		return makeIconView(context, "media_fast_forward");
	}

	public View getIconForMediaRepeatOn(Context context) {
		return makeIconView(context, "media_repeat_on");
	}

	public View getIconForMediaRepeatOff(Context context) {
		return makeIconView(context, "media_repeat_off");
	}

	public View getIconForMediaFullscreen(Context context) {
		return makeIconView(context, "media_fullscreen");
	}
}
