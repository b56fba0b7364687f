/*
 * Shows a one-button notice on a translucent, untitled window that dims the screen behind it. The
 * dialog is its own click listener and closes when the OK image is tapped. Each time it starts it
 * hides the navigation bar in sticky immersive mode.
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

public class LowVolumeDialog extends Dialog implements
		View.OnClickListener {

	private ImageView ButtonOK;

	public LowVolumeDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		// Dims the content behind to 0.8 of full darkness, enabled by FLAG_DIM_BEHIND above.
		lpWindow.dimAmount = 0.8f;
		getWindow().setAttributes(lpWindow);

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_low_volume);

		ButtonOK = (ImageView) findViewById(R.id.low_volume_ok_btn);
		ButtonOK.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Only the OK image is registered with this listener, so there is one case, and clicks
		// from any other view id are ignored.
		switch (view.getId())
		{
		case R.id.low_volume_ok_btn:
			this.dismiss();
			break;
		}
	}
}
