package udk.android.reader.view.pdf;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The view that shows a PDF. So far only its resource statics: the engine (PDFBox) carries its
 * own fonts and character maps, so there are no resources to extract before a document opens.
 */
public class PDFView extends FrameLayout {

	public PDFView(Context context) {
		super(context);
	}

	public PDFView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Whether resources must be extracted before opening a document: never for this engine. */
	public static boolean needExtractResource(Context context) {
		return false;
	}

	/** Extracts the resources documents need; this engine needs none. */
	public static void extractResource(Context context, Context env) {
	}

	/** Extracts the resources off the UI thread, then runs callback on it. */
	public static void extractResourceASync(final Activity activity, View containerEffectView, String message, final Runnable callback, String errorMessage) {
		new Thread() {
			@Override
			public void run() {
				extractResource(activity, activity);
				if(callback != null) activity.runOnUiThread(callback);
			}
		}.start();
	}
}
