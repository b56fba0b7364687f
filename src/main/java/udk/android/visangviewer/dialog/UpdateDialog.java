/*
 * Shows an update notice whose single OK button dismisses the dialog and opens the app store page
 * for the package name given at construction. The window is dimmed behind at 0.8 and the
 * navigation bar is hidden in immersive-sticky mode on each start. If no installed app handles the
 * market link, the exception is swallowed and only the dismissal takes effect.
 */
package udk.android.visangviewer.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.visang.smart_teaching.R;

public class UpdateDialog extends Dialog implements View.OnClickListener
{
	private ImageView ButtonOK;
	private Context mContext;
	private String packageName;

	public UpdateDialog(Context context, String name)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar);

		mContext = context;

		packageName = name;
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

		// Replacing the attributes with a fresh LayoutParams leaves only the dim flag and amount
		// set.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();

		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.8f;
		getWindow().setAttributes(params);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_update);

		ButtonOK = (ImageView) findViewById(R.id.update_ok_btn);
		ButtonOK.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.update_ok_btn:
		{
			// The dialog is closed first, so it is already gone whether or not the store page can
			// be opened.
			this.dismiss();

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + packageName));
			try
			{
				// Launched through the constructor's context, not the dialog's own.
				mContext.startActivity(intent);
			}
			catch (ActivityNotFoundException e)
			{
			}
		}
			break;
		}
	}
}
