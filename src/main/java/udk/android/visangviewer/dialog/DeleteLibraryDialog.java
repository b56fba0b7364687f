/*
 * Shows a delete-confirmation layout whose OK and Cancel image buttons report to listeners passed
 * into the constructor. Only the three-argument constructor supplies listeners. The
 * single-argument one uses a translucent no-title theme and leaves both buttons unwired. On
 * creation the window dims what lies behind it and drops its title, and each start hides the
 * navigation bar in sticky immersive mode.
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

public class DeleteLibraryDialog extends Dialog {
	private ImageView ButtonOK;
	private ImageView ButtonCancel;
	private View.OnClickListener OKClickListener;
	private View.OnClickListener CancelClickListener;
	
	public DeleteLibraryDialog(Context context) {
		// With this constructor both listener fields stay null, so onCreate attaches no click
		// handlers.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}
	
	public DeleteLibraryDialog(Context context, View.OnClickListener okClick, View.OnClickListener cancelClick) {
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
        // Dims the content behind the dialog to 0.8 of full darkness, which takes effect through
        // FLAG_DIM_BEHIND set above.
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);
        
        // Has to run before setContentView, which the platform requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.dialog_delete_library);
        
        ButtonOK = (ImageView) findViewById(R.id.dialog_delete_library_ok_btn);
        ButtonCancel = (ImageView) findViewById(R.id.dialog_delete_library_cancel_btn);
        
        // Handlers are attached only when both listeners are non-null; if either is missing,
        // neither button reacts to taps.
        if(OKClickListener != null && CancelClickListener != null) {
        	ButtonOK.setOnClickListener(OKClickListener);
        	ButtonCancel.setOnClickListener(CancelClickListener);
        }
	}
}
