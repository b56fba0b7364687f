/*
 * Shows a delete-confirmation layout with a caller-supplied title line and OK and Cancel image
 * buttons wired to listeners given at construction. The four-argument constructor provides the
 * title and both listeners. The single-argument one uses a translucent no-title theme and provides
 * none of them. On creation the window dims what lies behind it, and each start hides the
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
import android.widget.TextView;

import com.visang.smart_teaching.R;

public class DeleteListDialog extends Dialog {
	private ImageView ButtonOK;
	private ImageView ButtonCancel;
	private View.OnClickListener OKClickListener;
	private View.OnClickListener CancelClickListener;
	/**
	 * Text for the title view, read once in onCreate; later changes to the field are not shown.
	 */
	private String TitleListString;
	
	public DeleteListDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}
	
	public DeleteListDialog(Context context, String titleString, View.OnClickListener okClick, View.OnClickListener cancelClick) {
		super(context);
		this.OKClickListener = okClick;
		this.CancelClickListener = cancelClick;
		this.TitleListString = titleString;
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
        // 0.8 of full dimming behind the dialog, applied through FLAG_DIM_BEHIND.
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);
        
        // Must precede setContentView, as the platform requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.dialog_delete_list);
        
        ButtonOK = (ImageView) findViewById(R.id.dialog_delete_list_ok_btn);
        ButtonCancel = (ImageView) findViewById(R.id.dialog_delete_list_cancel_btn);
        
        // Both listeners must be non-null for either button to be wired; with one missing, both
        // buttons stay inert.
        if(OKClickListener != null && CancelClickListener != null) {
        	ButtonOK.setOnClickListener(OKClickListener);
        	ButtonCancel.setOnClickListener(CancelClickListener);
        }
        
        TextView titleString = (TextView) findViewById(R.id.dialog_delete_list_title);
        // With the single-argument constructor the title string is null, and TextView treats null
        // as empty text, so the title line shows blank.
        titleString.setText(TitleListString);
	}
}
