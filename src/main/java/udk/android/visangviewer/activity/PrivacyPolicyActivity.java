/*
 * Shows a privacy screen with an underlined text item and a back image. Tapping the text sends the
 * stored URL out in an ACTION_VIEW intent, so the system picks an app to open it. The back image
 * finishes the activity. Orientation is fixed by the same tablet property check, and the
 * navigation bar is kept hidden in immersive sticky mode.
 */
package udk.android.visangviewer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.visang.smart_teaching.R;

import java.io.InputStream;

public class PrivacyPolicyActivity extends Activity implements View.OnClickListener {

	private Context context;
	private TextView Privacy_description;// 개인정보 보호
	private ImageView back_btn; // close 버튼
	/**
	 * Parsed into the URI of the ACTION_VIEW intent when the text item is clicked.
	 */
	private String VivasamPrivacyURL= "http://link.publisher.example/?id=mOexVIPMAXX3NyBA3TyEQvpRroIcUr4U7IqmmqEhIT4=";

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		// Tablets get sensor landscape and other devices get sensor portrait.
		if(checkTabletDeviceWithProperties()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		setContentView(R.layout.activity_privacy);
		// The text view acts as a link: the underline flag is added to its existing paint flags,
		// and this activity becomes its click listener.
		Privacy_description = (TextView)findViewById(R.id.privacy_policy_dsc_btn);
		//언더라인 처리
		Privacy_description.setPaintFlags(Privacy_description.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		Privacy_description.setOnClickListener(this);
		back_btn = (ImageView)findViewById(R.id.privacy_title_back_btn);
		back_btn.setOnClickListener(this);
		initSystemUi();
	}

	private void initSystemUi() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			View decorView = getWindow().getDecorView();
			// The hide and sticky bits are added to the current flags and applied again each time
			// the navigation bar comes back.
			int flags = getWindow().getDecorView().getSystemUiVisibility()
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			decorView.setSystemUiVisibility(flags);
			decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
						decorView.setSystemUiVisibility(flags);
					}
				}
			});
		}
	}


	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id; ids this activity did not register fall through to
		// default and do nothing.
		switch (v.getId()) {
			case R.id.privacy_policy_dsc_btn: // 개인정보 보호
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(VivasamPrivacyURL));
				startActivity(i);
				break;
			case R.id.privacy_title_back_btn: // back btn
				finish();
				break;
			default:
				break;
		}

	}

	/**
	 * ro.build.characteristics 속성에 "tablet"이 포함되어 있는지로 태블릿 기종 여부 확인.
	 * @return 태블릿이면 true
	 */
	public  static boolean checkTabletDeviceWithProperties() {
		final String str = "tablet";
		Process proc = null;
		try {
			final Runtime runtime = Runtime.getRuntime();
			// Reads up to 1024 bytes of getprop output and matches "tablet" case-insensitively.
			proc = runtime.exec("getprop ro.build.characteristics");
			final InputStream inputStream = proc.getInputStream();
			final byte[] bytes = new byte[1024];
			inputStream.read(bytes);
			inputStream.close();
			return new String(bytes).toLowerCase().contains(str);
		} catch (final Throwable e) {
			e.printStackTrace();
			return false;
		} finally {
			if (proc != null) {
				proc.destroy();
			}
		}
	}
}
