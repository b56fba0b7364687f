/*
 * Shows a save-confirmation layout with two image buttons and forwards their clicks to listeners
 * the caller supplies. setOnClickListener must be called before the dialog is first shown, because
 * onCreate reads both fields once when it wires the buttons. The dialog has no title, is cancelled
 * by back or an outside touch, and hides the navigation bar in sticky immersive mode each time it
 * starts.
 */
package udk.android.visangviewer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.visang.smart_teaching.R;

public class BoardSaveConfirmDialog extends Dialog {
	private View.OnClickListener positiveListener;
	private View.OnClickListener negativeListener;

	public void setOnClickListener(View.OnClickListener plistener, View.OnClickListener nlistener) {
		this.positiveListener = plistener;
		this.negativeListener = nlistener;
	}

	public BoardSaveConfirmDialog(Context context) {
		super(context);
	}

	protected BoardSaveConfirmDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public BoardSaveConfirmDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void onStart() {
		super.onStart();
		// hide the navigation bar in sticky immersive mode
		int newUiOptions = getWindow().getDecorView().getSystemUiVisibility();
        newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(true);
		setCancelable(true);
		
		setContentView(R.layout.dialog_save_board_confirm);
		initViews();
	}

	private void initViews() {
		ImageView positiveBtn = (ImageView) findViewById(R.id.popup_save_btn);
		ImageView negativeBtn = (ImageView) findViewById(R.id.popup_savecancel_btn);

		// Whatever the fields hold at creation is bound here. A null listener leaves that button
		// with no handler, and nothing in this class dismisses the dialog on a click.
		positiveBtn.setOnClickListener(positiveListener);
		negativeBtn.setOnClickListener(negativeListener);
	}
	
}
