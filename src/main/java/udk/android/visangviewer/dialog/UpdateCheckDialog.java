/*
 * Shows an OK/Cancel prompt whose button actions come entirely from the caller's two click
 * listeners. The window is dimmed behind at 0.8 without a title, and the navigation bar is hidden
 * in immersive-sticky mode each time the dialog starts.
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

public class UpdateCheckDialog extends Dialog
{
	private ImageView ButtonOK;
	private ImageView ButtonCancel;
	private View.OnClickListener OKClickListener;
	private View.OnClickListener CancelClickListener;

	/**
	 * Uses the translucent no-title theme but leaves both listeners null, so neither button
	 * reacts.
	 */
	public UpdateCheckDialog(Context context)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}

	public UpdateCheckDialog(Context context, View.OnClickListener listenerOK, View.OnClickListener listenerCancel)
	{
		// Uses the default dialog theme; the listeners are kept until onCreate wires them.
		super(context);
		this.OKClickListener = listenerOK;
		this.CancelClickListener = listenerCancel;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Hide the navigation bar (immersive sticky).
		Window window = getWindow();
		
		int uiOption = window.getDecorView().getSystemUiVisibility();
		uiOption |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		window.getDecorView().setSystemUiVisibility(uiOption);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A fresh LayoutParams replaces the window's attributes wholesale with only dimming set,
		// before any content is attached.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();

		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.8f;
		getWindow().setAttributes(params);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_update_check);

		ButtonOK = (ImageView) findViewById(R.id.update_check_ok_btn);
		ButtonCancel = (ImageView) findViewById(R.id.update_check_cancel_btn);

		// Both listeners are required. If either is null, neither button gets a handler, and
		// dismissing is left to the caller's listeners.
		if (OKClickListener != null && CancelClickListener != null)
		{
			ButtonOK.setOnClickListener(OKClickListener);
			ButtonCancel.setOnClickListener(CancelClickListener);
		}
	}
}
