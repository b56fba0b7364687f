package udk.android.reader.res.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import udk.android.util.CloseUtil;

/**
 * The library's icons: PNG images on the class path beside this class, named
 * {@code <name>.png}; an annotation type's icon is {@code annot_<type in lower case>.png}. An
 * icon that is not there gives null. Icons are read once.
 */
public class BitmapService {

	private static final BitmapService INSTANCE = new BitmapService();

	private final Map<String, Bitmap> icons = new HashMap<String, Bitmap>();

	private BitmapService() {
	}

	public static BitmapService getInstance() {
		return INSTANCE;
	}

	public synchronized Bitmap getIcon(String name) {
		if(icons.containsKey(name)) return icons.get(name);
		InputStream in = BitmapService.class.getResourceAsStream(name + ".png");
		Bitmap icon = in == null ? null : BitmapFactory.decodeStream(in);
		CloseUtil.close(in);
		icons.put(name, icon);
		return icon;
	}

	public Bitmap getIconForAnnotation(String typeName) {
		return typeName == null ? null : getIcon("annot_" + typeName.toLowerCase(Locale.ROOT));
	}
}
