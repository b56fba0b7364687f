/*
 * Shows a splash screen, optionally checks a remote version string, and then moves on to
 * LoginActivity. Orientation is locked to sensor landscape or sensor portrait from a system
 * property before the layout is set. Navigation is driven by a main-thread Handler: any message it
 * receives starts LoginActivity, and _runnable is posted on the same Handler to poll the window's
 * visible frame for LayoutConfig. With an active network, checkupdate runs on a worker thread and
 * decides between an update dialog, which finishes the activity when dismissed, and the normal
 * delayed navigation. onBackPressed clears both pending posts so a delayed message cannot start
 * LoginActivity after the user leaves.
 */
package udk.android.visangviewer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.visang.smart_teaching.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import udk.android.visangviewer.conf.LayoutConfig;
import udk.android.visangviewer.dialog.UpdateDialog;
import udk.android.visangviewer.utils.LogEx;
import udk.android.visangviewer.utils.MarketVersionChecker;

public class IntroActivity extends Activity {

	/**
	 * Log tag for the window-frame message in _runnable; it is the runtime simple name of this
	 * class.
	 */
	private final String TAG=getClass().getSimpleName();	

	private Handler handler;
	private Context context;
	/**
	 * While false, a version reply other than the expected string in checkupdate shows the update
	 * dialog; when true, the delayed navigation runs even on a mismatch.
	 */
	private boolean test = false;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		// A device whose build characteristics contain "tablet" gets sensor landscape; every other
		// result, including a failed property read, gets sensor portrait.
		if(checkTabletDeviceWithProperties()){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		else{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		setContentView(R.layout.activity_intro);

		// Created in onCreate, so it is bound to the main looper; messages sent to it from worker
		// threads are still handled on the UI thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// handleMessage does not check msg.what, so any message leads here; only message 0
				// is ever sent.
				gotoNextActivity();
			}

		};
		ConnectivityManager connec = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection, so the version check is skipped and the
		// splash waits 1.5 seconds instead of 3.
		if (connec.getActiveNetworkInfo()!= null) { //네트워크 연결이 되었고

			checkupdate();
		}
		else{
			// The window frame is first measured 50 ms after onCreate, well before the 1500 ms
			// navigation message.
			handler.postDelayed(_runnable, 50);
			handler.sendEmptyMessageDelayed(0, 1500);
		}
		
	}

	@Override
	public void onBackPressed() {
		if (handler != null) {
			// Without these removals, the pending message 0 would still start LoginActivity after
			// the user pressed back.
			handler.removeCallbacks(_runnable);
			handler.removeMessages(0);
		}

		super.onBackPressed();
	}

	private void gotoNextActivity() {
		startActivity(new Intent(this, LoginActivity.class));
		// Finishing the splash keeps it off the back stack, so back from the login screen does not
		// return here.
		finish();
	}

	/**
	 * Runs getprop, reads at most 1024 bytes in a single read and searches the lowercased text for
	 * "tablet". For example, "tablet" gives true and "default" gives false; unfilled buffer bytes
	 * stay zero and do not affect contains. Any Throwable is printed and yields false.
	 */
	public static boolean checkTabletDeviceWithProperties() {
		Process process = null;
		InputStream stream;
		try {

			process = Runtime.getRuntime().exec("getprop ro.build.characteristics");
			stream = process.getInputStream();
			byte[] buffer = new byte[1024];

			stream.read(buffer);
			stream.close();

			String result = new String(buffer);

			result = result.toLowerCase();
			if (result.contains("tablet"))
				return true;

			return false;
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (process != null) {
				// The child process is destroyed in finally, so it is released on the true, false
				// and exception paths.
				process.destroy();
			}
		}
		return false;
	}

	/**
	 * Before layout, getWindowVisibleDisplayFrame leaves the rect at zero, so a bottom of 0 means
	 * "not measured yet" and the check is posted again 50 ms later. Once bottom is nonzero, top,
	 * bottom and right go to LayoutConfig once and polling stops.
	 */
	private Runnable _runnable = new Runnable() {

		@Override
		public void run() {
			Rect rect = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			LogEx.d(TAG, "windowRect : " + rect);
			// 화면 영역이 아직 잡히지 않았으면 다시 시도
			if (rect.bottom == 0) {
				handler.postDelayed(_runnable, 50);
			} else {
				LayoutConfig.initDisplay(rect.top, rect.bottom, rect.right);
			}
		}
	};
	//업데이트 체크
	private void checkupdate(){
		//다이얼로그 생성
		final ProgressDialog dialog = ProgressDialog.show(context, "업데이트",
				"업데이트 체크 중입니다.");

		// The request runs on a new thread because Android rejects network I/O on the main thread.
		new Thread(){
			public void run(){
				HttpURLConnection conn = null;
				try {
					// The request is a POST with no body written; each reply line is appended with
					// its line break removed.
					URL url = new URL("http://ebook.publisher.example/platform/mobile/version");
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
					conn.setUseCaches(false);
					conn.setDoInput(true);
					conn.setDoOutput(true);




					BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
					String output;
					String result = "";
					while ((output = br.readLine()) != null) {
						result = result + output;

					}


					// The reply must equal "1.45" exactly. A reply of "1.46", for example, opens
					// the update dialog and stops navigation; "1.45" proceeds to login after 3
					// seconds.
					if(!result.equals("1.45") && test==false){
						dialog.dismiss();

						// 업데이트 안내창
						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {
								UpdateDialog ud = new UpdateDialog(context, getPackageName());
								ud.setOnDismissListener(new DialogInterface.OnDismissListener() {

									@Override
									public void onDismiss(DialogInterface dialog) {
										// Closing the update dialog ends the splash instead of
										// continuing to login.
										finish();

									}

								});
								ud.show();
							}
						}, 0);
					}
					else{
						dialog.dismiss();
						handler.postDelayed(_runnable, 50);
						handler.sendEmptyMessageDelayed(0, 3000);
					}

				} catch (Exception e) {
					// Any failure, such as no reachable server or an unreadable reply, falls
					// through to the same 3-second path to login as an up-to-date reply.
					Log.e("Exception","Exception="+e);
					dialog.dismiss();
					handler.postDelayed(_runnable, 50);
					handler.sendEmptyMessageDelayed(0, 3000);
				}finally {
					conn.disconnect();
				}

			}
		}.start();
	}
	// 플레이스토어에 업데이트 체크
	private void checkupdatetoplaystore(){
		//다이얼로그 생성
		final ProgressDialog dialog = ProgressDialog.show(context, "업데이트",
				"업데이트 체크 중입니다.");

		new Thread(){
			public void run(){
				// Uses the store version from MarketVersionChecker and the installed versionName
				// from PackageManager. If either is null, the splash proceeds to login after 1.5
				// seconds.
				String newVersion = MarketVersionChecker.getMarketVersionFast(getPackageName());

				String curVerstion=null;//버전 얻어오기
				try {
					PackageInfo i = getPackageManager().getPackageInfo(getPackageName(), 0);
					curVerstion = i.versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				if(curVerstion!=null &&newVersion!=null ){

					// String.compareTo compares the two texts character by character; for example,
					// store "1.46" against installed "1.45" is positive and opens the update
					// dialog.
					if(newVersion.compareTo(curVerstion)>0){//스토어 버전이 더 높으면
						dialog.dismiss();
						// 업데이트 안내창
						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {
								UpdateDialog ud = new UpdateDialog(context, getPackageName());
								ud.setOnDismissListener(new DialogInterface.OnDismissListener() {

									@Override
									public void onDismiss(DialogInterface dialog) {
										finish();

									}

								});
								ud.show();
							}
						}, 0);
					}
					else{
						dialog.dismiss();
						handler.postDelayed(_runnable, 50);
						handler.sendEmptyMessageDelayed(0, 1500);
					}
				}
				else{
					dialog.dismiss();
					handler.postDelayed(_runnable, 50);
					handler.sendEmptyMessageDelayed(0, 1500);
				}



			}
		}.start();
	}
}
