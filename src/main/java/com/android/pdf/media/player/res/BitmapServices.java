package com.android.pdf.media.player.res;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.pdf.media.player.util.LogUtil;

import java.io.InputStream;
import java.util.HashMap;

/**
 * The player's icons, read once each from "&lt;name&gt;.png" beside this class on the class path.
 */
public class BitmapServices {
	private static final HashMap<String, Bitmap> icons = new HashMap<String, Bitmap>();

	/**
	 * Returns null when there is no icon under this name.
	 */
	public static synchronized Bitmap getIcon(String name) {
		if (icons.containsKey(name))
			return icons.get(name);

		Bitmap bitmap = null;
		InputStream in = BitmapServices.class.getResourceAsStream(name + ".png");
		if (in != null) {
			try {
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Throwable e) {
				LogUtil.error(e);
			}
		}
		icons.put(name, bitmap);
		return bitmap;
	}
}
