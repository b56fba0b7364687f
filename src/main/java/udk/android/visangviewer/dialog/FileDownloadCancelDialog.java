/*
 * Shows a confirmation layout with OK and Cancel image buttons whose clicks go to listeners passed
 * into the constructor. The single-argument constructor uses a translucent no-title theme and
 * wires neither button. On creation the window dims what is behind it and drops its title bar.
 * Each time the dialog starts it hides the navigation bar in sticky immersive mode.
 */
package udk.android.visangviewer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.visang.smart_teaching.R;

public class FileDownloadCancelDialog extends Dialog {
	private ImageView ButtonOK;
	private ImageView ButtonCancel;
	private View.OnClickListener OKClickListener;
	private View.OnClickListener CancelClickListener;
	
	public FileDownloadCancelDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}
	
	public FileDownloadCancelDialog(Context context, View.OnClickListener okClick, View.OnClickListener cancelClick) {
		// Uses the context's default dialog theme, unlike the single-argument constructor.
		super(context);
		this.OKClickListener = okClick;
		this.CancelClickListener = cancelClick;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Window window = getWindow();
		// hide the navigation bar in sticky immersive mode
		int newUiOptions = window.getDecorView().getSystemUiVisibility();
        newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        window.getDecorView().setSystemUiVisibility(newUiOptions);
		
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // Sets the dim behind the dialog to 0.8 of full darkness; FLAG_DIM_BEHIND above turns the
        // dimming on.
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);
        
        // Called before setContentView because window features cannot be requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.dialog_filedownload_cancel);
        
        ButtonOK = (ImageView) findViewById(R.id.dialog_filedownload_cancel_ok_btn);
        ButtonCancel = (ImageView) findViewById(R.id.dialog_filedownload_cancel_cancel_btn);
        
        // Wiring is all or nothing: if either listener is null, neither button gets a handler.
        if(OKClickListener != null && CancelClickListener != null) {
        	ButtonOK.setOnClickListener(OKClickListener);
        	ButtonCancel.setOnClickListener(CancelClickListener);
        }
	}
}
