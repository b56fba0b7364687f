package udk.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * Helpers for starting other apps and asking about installed ones.
 */
public class ActivityUtil {

	private ActivityUtil() {
	}

	/**
	 * Opens a chooser to send file to another app. The MIME type comes from the file extension,
	 * falling back to application/octet-stream. The file is passed as a file:// Uri.
	 */
	public static void sendBinaryFile(Context context, File file) {
		String name = file.getName();
		String mimeType = mimeTypeOf(name);
		if(mimeType == null) mimeType = "application/octet-stream";

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(mimeType);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		Intent chooser = Intent.createChooser(intent, name);
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}

	/** The MIME type of a file name's extension, or null when it has none or none is known. */
	public static String mimeTypeOf(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
	}

	/**
	 * Whether packageName is installed. flags are PackageManager.GET_* flags for the lookup; 0 is
	 * enough for a plain check.
	 */
	public static boolean isPackageExisted(Context context, String packageName, int flags) {
		try {
			context.getPackageManager().getPackageInfo(packageName, flags);
			return true;
		} catch(PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
