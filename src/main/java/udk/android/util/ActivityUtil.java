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
		String mimeType = null;
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		if(dot >= 0) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
		}
		if(mimeType == null) mimeType = "application/octet-stream";

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(mimeType);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		Intent chooser = Intent.createChooser(intent, name);
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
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
