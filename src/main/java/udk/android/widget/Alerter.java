/*
 * Shows the document password prompt as a dialog with a masked single-line field, and reports the
 * result through a callback.
 */
package udk.android.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import udk.android.reader.res.Message;
import udk.android.util.CancelableProcessCallback;

/**
 * Small dialogs of the library.
 */
public class Alerter {

	/**
	 * The class has only static methods, so the private constructor keeps it from being
	 * instantiated.
	 */
	private Alerter() {
	}

	/**
	 * Asks for a document password: confirm hands the entered text to callback.onSuccess, cancel
	 * (or, when cancelable, backing out) calls callback.onCancel.
	 */
	public static void uiPromptForPassword(Context context, boolean cancelable, final CancelableProcessCallback<String, Throwable> callback) {
		final EditText input = new EditText(context);
		input.setSingleLine();
		// The password variation masks the typed characters.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(context)
			.setView(input)
			.setCancelable(cancelable)
			.setPositiveButton(Message.CONFIRM, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.onSuccess(input.getText().toString());
				}
			})
			.setNegativeButton(Message.CANCEL, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The button dismisses the dialog rather than cancelling it, so the cancel
					// listener does not fire as well and onCancel runs once.
					callback.onCancel();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// This is reached by backing out of the dialog, which only happens when it was
					// built as cancelable.
					callback.onCancel();
				}
			})
			.show();
	}
}
