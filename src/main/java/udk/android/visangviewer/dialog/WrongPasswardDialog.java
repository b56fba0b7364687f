/*
 * Shows a notice whose only button, OK, dismisses the dialog. It dims the screen behind at 0.8,
 * has no title bar, and hides the navigation bar in immersive-sticky mode on every start.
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

public class WrongPasswardDialog extends Dialog implements View.OnClickListener
{
	private ImageView ButtonOK;

	public WrongPasswardDialog(Context context)
	{
		// The translucent no-title theme is the only one used by this dialog.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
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

		// A new LayoutParams replaces the window attributes, keeping only dimming behind at 0.8.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();

		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.8f;
		getWindow().setAttributes(params);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_wrong_passward);

		ButtonOK = (ImageView) findViewById(R.id.wrong_passward_ok_btn);
		ButtonOK.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// Only the OK button's id is handled; clicks from any other view are ignored.
		switch (v.getId())
		{
		case R.id.wrong_passward_ok_btn:
		{
			this.dismiss();
		}
			break;
		}
	}
}
