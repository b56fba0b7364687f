/*
 * Full-screen help screen showing one image, closed by a single button. On create it asks the
 * system build properties whether the device is a tablet: tablets get sensor landscape and a
 * tablet help image, other devices get sensor portrait with the layout's image. Afterwards the
 * navigation bar is kept hidden in sticky immersive mode.
 */
package udk.android.visangviewer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.visang.smart_teaching.R;

import java.io.InputStream;

public class HelpPageActivity extends Activity implements View.OnClickListener{

	private ImageView back_btn;

	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		setContentView(R.layout.activity_helppage);

		if(checkTabletDeviceWithProperties()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			((ImageView)findViewById(R.id.help_image_view)).setImageResource(R.drawable.img_help_common6);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		back_btn = (ImageView) findViewById(R.id.hide_help);
		back_btn.setOnClickListener(this);

		initSystemUi();
	}

	/**
	 * From API 19 on, hides the navigation bar in sticky immersive mode, and the listener
	 * reapplies the same flags whenever the bar becomes visible, so it hides again after the user
	 * reveals it.
	 */
	private void initSystemUi(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			final View decorView = getWindow().getDecorView();
			final int flags =
			getWindow().getDecorView().getSystemUiVisibility() |
			View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
			View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

			decorView.setSystemUiVisibility(flags);
			decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					// re-hide the navigation bar once it shows again
					if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
						decorView.setSystemUiVisibility(flags);
					}
				}
			});
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
			case R.id.hide_help:
				finish();
				break;
		}
	}

	/**
	 * Runs getprop for ro.build.characteristics and returns true when the output contains "tablet"
	 * in any case. Only one read of at most 1024 bytes is made, and any Throwable, such as a
	 * failed exec, gives false.
	 */
	public static boolean checkTabletDeviceWithProperties()
	{
		InputStream inputStream = null;

		try
		{
			Process process = Runtime.getRuntime().exec("getprop ro.build.characteristics");
			inputStream = process.getInputStream();
			byte[] bytes = new byte[1024];
			inputStream.read(bytes);
			inputStream.close();
			process.destroy();
			return new String(bytes).toLowerCase().contains("tablet");
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		return false;
	}
}
