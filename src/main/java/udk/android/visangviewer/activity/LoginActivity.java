/*
 * Signs a user in and then opens SelectGradeActivity. A stored "signYN" preference skips the form;
 * otherwise the OK button is enabled only while the agreement checkbox is checked and both fields
 * are non-empty. login posts the form-encoded credentials over HTTPS on a worker thread and parses
 * a JSON reply. A "Y" result saves the flag, sends analytics events and custom dimensions from
 * "gadata", and moves on; any other result shows the wrong-password dialog, and an exception shows
 * a failure toast. On API 19 and later, the navigation bar is kept hidden in sticky immersive
 * mode.
 */
package udk.android.visangviewer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.security.ProviderInstaller;
import com.visang.smart_teaching.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import udk.android.visangviewer.VisangPDFApplication;
import udk.android.visangviewer.dialog.WrongPasswardDialog;

/**
 * One instance serves as the click listener for three views and the change listener for the
 * checkbox, and dispatches on the view id in each callback.
 */
public class LoginActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private CheckBox check_box;
	private EditText id;
	private EditText pw;
	private Button btn_ok;
	private TextView Login_privacy_description;
	private TextView Login_serch_idpw;

	private Context context;
	private WrongPasswardDialog wpd;
	/**
	 * login appends "?vivasamformat=JSON" to this address; the credentials go in the POST body,
	 * not the query.
	 */
	private String VivasamSignInURL = "https://www.teachersite.example/member/signInPedagogicalApp.do";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		if (checkTabletDeviceWithProperties()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		setContentView(R.layout.activity_login);

		VisangPDFApplication.tracker.setScreenName("로그인");
		VisangPDFApplication.tracker.send(new HitBuilders.ScreenViewBuilder().build());

		//인증정보가 내부에 저장되어있으면
		SharedPreferences sh = getSharedPreferences("signYN", 0);
		// Any non-empty stored value counts as signed in; login only ever writes "Y".
		String signYN = sh.getString("signYN", "");
		if(!signYN.isEmpty()){
			Intent intent = new Intent(LoginActivity.this, SelectGradeActivity.class);
			intent.putExtra("CHANGE_GRADE", "change_no");
			sendEventGoogleAnalytics("로그인", "교사 회원 인증 받기","");
			startActivity(intent);
			// finish does not return from onCreate, so the view setup below still runs on the
			// finishing activity.
			finish();
		}

		btn_ok = (Button) findViewById(R.id.login_ok_button);
		check_box = (CheckBox) findViewById(R.id.login_check_btn);
		id = (EditText) findViewById(R.id.login_id_edit_text);
		pw = (EditText) findViewById(R.id.login_pw_edit_text);

		// This watcher and the password watcher apply the same enable rule; each runs after every
		// edit to its field.
		id.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String id_str = id.getText().toString();
				String pw_str = pw.getText().toString();

				// A byte length above zero is the same test as a non-empty string. For example, an
				// ID of "a", a password of "b" and a checked box enable OK; clearing either field
				// disables it again.
				if (check_box.isChecked() && id_str.getBytes().length > 0
						&& pw_str.getBytes().length > 0) {
					btn_ok.setEnabled(true);
				} else {
					btn_ok.setEnabled(false);
				}
			}
		});

		pw.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String id_str = id.getText().toString();
				String pw_str = pw.getText().toString();

				if (check_box.isChecked() && id_str.getBytes().length > 0
						&& pw_str.getBytes().length > 0) {
					btn_ok.setEnabled(true);
				} else {
					btn_ok.setEnabled(false);
				}
			}
		});

		btn_ok.setOnClickListener(this);
		check_box.setOnCheckedChangeListener(this);

		Login_privacy_description = (TextView) findViewById(R.id.login_privacy_description);
		// The underline flag is ORed in, so the paint flags already set on the view are kept.
		Login_privacy_description.setPaintFlags(Login_privacy_description.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		Login_privacy_description.setOnClickListener(this);

		Login_serch_idpw = (TextView) findViewById(R.id.login_find_idpw_btn);
		Login_serch_idpw.setOnClickListener(this);

			initSystemUi();

	}
	private void initSystemUi() {

		// The hide-navigation and sticky immersive flags are combined with the current visibility,
		// so the other system UI bits stay as they were.
		if (android.os.Build.VERSION.SDK_INT >= 19) {

			final View   decorView =   getWindow().getDecorView();
			int flags = getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			decorView.setSystemUiVisibility(flags);

			// 내비게이션 바가 다시 나타나면 숨김
			decorView.setOnSystemUiVisibilityChangeListener(
					new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							// When the navigation bar comes back, for example after a swipe, the
							// same flags are applied again to hide it.
							if((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 ){
								decorView.setSystemUiVisibility(flags);
							}
						}
					});


		}

	}




	@Override
	public void onClick(View v) {
		// Each case matches one of the three views registered in onCreate; clicks on other views
		// do nothing.
		switch (v.getId()) {
			case R.id.login_ok_button:
				login();
				break;
			case R.id.login_privacy_description:
				Intent policy_intent = new Intent(LoginActivity.this, PrivacyPolicyActivity.class);
				startActivity(policy_intent);
				break;
			case R.id.login_find_idpw_btn:
				// Opens the ID and password lookup page in an external app that handles
				// ACTION_VIEW.
				Intent idpw_intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://link.publisher.example/?id=mOexVIPMAXX3NyBA3TyEQloE/sAZjDm0JCtxO0hamrc=")); //아이디 비밀번호찾기 주소
				startActivity(idpw_intent);
				break;
		}
	}
	/**
	 * Same tablet test as in IntroActivity: one read of up to 1024 bytes, then a search for
	 * lowercase "tablet". Any Throwable returns false, which selects portrait.
	 */
	public static boolean checkTabletDeviceWithProperties() {
		Process process;
		InputStream stream;
		try {

			process = Runtime.getRuntime().exec("getprop ro.build.characteristics");
			stream = process.getInputStream();
			byte[] buffer = new byte[1024];

			stream.read(buffer);
			stream.close();
			process.destroy();

			String result = new String(buffer);

			result = result.toLowerCase();
			if (result.contains("tablet"))
				return true;

			return false;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	private void login(){
		//다이얼로그 생성
		final ProgressDialog dialog = ProgressDialog.show(context, "로그인",
				"로그인 중입니다.");

		new Thread(){
			// The fields are read and the request is sent on this worker thread; the progress
			// dialog above was shown on the UI thread before it started.
			public void run(){
				HttpsURLConnection conn = null;
				try {

					String userId = id.getText().toString();
					String userPwd = pw.getText().toString();

					String completeVivasamSignInURL = VivasamSignInURL + "?" +
							"vivasamformat=JSON";
					// Both values are URL-encoded, so a password such as "a&b" is sent as "a%26b"
					// and cannot split into an extra form field.
					String signInBody = "userId=" + URLEncoder.encode(userId, "UTF-8") + "&" +
							"userPwd=" + URLEncoder.encode(userPwd, "UTF-8");

					URL url = new URL(completeVivasamSignInURL);


					// 보안 프로바이더 갱신 후 TLSv1.2 컨텍스트 생성
					ProviderInstaller.installIfNeeded(getApplicationContext());
					SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
					sslContext.init(null, null, null);
					sslContext.createSSLEngine();

					// The connection is opened only after the provider update, so an exception
					// from installIfNeeded skips the request and lands in the catch.
					conn = (HttpsURLConnection) url.openConnection();
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
					conn.setUseCaches(false);
					conn.setDoInput(true);
					conn.setDoOutput(true);

					// The whole body is written and the stream is closed before getInputStream,
					// which sends the request and waits for the reply.
					byte[] signInBytes = signInBody.getBytes("UTF-8");
					OutputStream os = conn.getOutputStream();
					os.write(signInBytes);
					os.flush();
					os.close();




					BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
					String output;
					String result = "";
					while ((output = br.readLine()) != null) {
						result = result + output;

					}

					// The reply must be a JSON object with a string "signin" and an array
					// "gadata". If either is missing, a JSONException reaches the catch below,
					// which dismisses the progress dialog and tells the user sign-in failed.
					JSONObject jObject = new JSONObject(result);
					String signin = jObject.getString("signin");
					JSONArray jArray = (JSONArray)jObject.get("gadata");
					// Only an exact "Y" counts as success; any other value, such as "N", leads to
					// the wrong-password dialog.
					if(signin.equals("Y")){
						dialog.dismiss();

						SharedPreferences preferences = getSharedPreferences("signYN",0);
						SharedPreferences.Editor editor = preferences.edit();
						// Clearing before the put removes every other key in the "signYN" file,
						// leaving only signYN=Y.
						editor.clear();
						editor.commit();

						editor.putString("signYN", "Y");
						editor.commit();
						String dimension1 = "";
						String dimension2 = "";
						String dimension3 = "";
						String dimension4 = "";
						String dimension5 = "";
						String dimension6 = "";
						String dimension7 = "";
						String dimension8 = "";
						String dimension9 = "";
						String dimension10 = "";
						String metric1 = "";
						// Each element of "gadata" overwrites the previous values, so the last
						// element wins. An empty array leaves all eleven values as "". An element
						// missing a key throws JSONException into the catch, after the flag has
						// already been saved.
						for(int i=0; i< jArray.length(); i++){
							JSONObject idx = (JSONObject)jArray.get(i);
							 dimension1 = idx.get("dimension1").toString();
							 dimension2 = idx.get("dimension2").toString();
							 dimension3 = idx.get("dimension3").toString();
							 dimension4 = idx.get("dimension4").toString();
							 dimension5 = idx.get("dimension5").toString();
							 dimension6 = idx.get("dimension6").toString();
							 dimension7 = idx.get("dimension7").toString();
							 dimension8 = idx.get("dimension8").toString();
							 dimension9 = idx.get("dimension9").toString();
							 dimension10 = idx.get("dimension10").toString();
							 metric1 = idx.get("metric1").toString();

						}

						Intent intent = new Intent(LoginActivity.this, SelectGradeActivity.class);
						intent.putExtra("CHANGE_GRADE", "change_no");
						sendEventGoogleAnalytics("로그인", "교사 회원 인증 받기","");
						// Sends the ten dimensions and metric1 collected from "gadata" before the
						// grade screen opens.
						sendEventGoogleAnalyticsDimension(dimension1,dimension2,dimension3,dimension4,dimension5,dimension6,dimension7,dimension8,dimension9,dimension10,metric1);
						startActivity(intent);
						finish();




					}
					else{
						dialog.dismiss();
						//예외처리
						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {
								wpd = new WrongPasswardDialog(context);
								wpd.show();
							}
						}, 0);
					}





				} catch (Exception e) {
					// 요청에 계정 정보가 들어 있으므로 예외 종류만 기록
					Log.e("Exception","Exception="+e.getClass().getName());
					dialog.dismiss();
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, "로그인에 실패했습니다. 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
						}
					});
				}finally {
					// conn is still null when the exception occurs before openConnection, for
					// example while encoding the body or building the TLS context.
					if (conn != null) {
						conn.disconnect();
					}
				}

			}
		}.start();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch(buttonView.getId()){
			case R.id.login_check_btn:
				String id_str = id.getText().toString();
				String pw_str = pw.getText().toString();

				// Same enable rule as the two text watchers, evaluated with the new checked state
				// passed in.
				if(isChecked && id_str.getBytes().length > 0 && pw_str.getBytes().length >0)
					btn_ok.setEnabled(true);
				else
					btn_ok.setEnabled(false);

				break;

		}
	}
	public void sendEventGoogleAnalytics(String category, String action, String label){//구글 에널리틱스 이벤트 트래킹 함수
		// The shared tracker is replaced with getDefaultTracker before every send.
		VisangPDFApplication.tracker = VisangPDFApplication.getDefaultTracker();
		VisangPDFApplication.tracker.send(
				new HitBuilders.EventBuilder()
						.setCategory(category)
						.setAction(action)
						.setLabel(label)
						.build()
		);
	}
	/**
	 * Sends ten separate screen-view hits, one for each custom dimension index from 1 to 10, each
	 * carrying one value; empty strings are sent as they are.
	 */
	public void sendEventGoogleAnalyticsDimension(String dimension1, String dimension2, String dimension3, String dimension4,
												  String dimension5, String dimension6, String dimension7, String dimension8,
												  String dimension9, String dimension10, String metric1){//구글 에널리틱스 맞춤 측정기준 전송 함수
		VisangPDFApplication.tracker = VisangPDFApplication.getDefaultTracker();
		VisangPDFApplication.tracker.send(
				new HitBuilders.ScreenViewBuilder().setCustomDimension(1, dimension1)

						.build()
		);
		VisangPDFApplication.tracker.send(
				new HitBuilders.ScreenViewBuilder().setCustomDimension(2, dimension2)

						.build()
		);
		VisangPDFApplication.tracker.send(
				new HitBuilders.ScreenViewBuilder().setCustomDimension(3, dimension3)

						.build()
		);
		VisangPDFApplication.tracker.send(
				new HitBuilders.ScreenViewBuilder().setCustomDimension(4, dimension4)

						.build()
		);
		VisangPDFApplication.tracker.send(
				new HitBuilders.ScreenViewBuilder().setCustomDimension(5, dimension5)

						.build()
		);
		VisangPDFApplication.tracker.send(
				new HitBuilders.ScreenViewBuilder().setCustomDimension(6, dimension6)

						.build()
		);
		VisangPDFApplication.tracker.send(
				new HitBuilders.ScreenViewBuilder().setCustomDimension(7, dimension7)

						.build()
		);
		VisangPDFApplication.tracker.send(
				new HitBuilders.ScreenViewBuilder().setCustomDimension(8, dimension8)

						.build()
		);
		VisangPDFApplication.tracker.send(
				new HitBuilders.ScreenViewBuilder().setCustomDimension(9, dimension9)

						.build()
		);
		VisangPDFApplication.tracker.send(
				new HitBuilders.ScreenViewBuilder().setCustomDimension(10, dimension10)

						.build()
		);
		// An empty metric1 is not sent; otherwise it must hold an integer string, or parseInt
		// throws NumberFormatException.
		if (!metric1.isEmpty()) {
		VisangPDFApplication.tracker.send(
				new HitBuilders.ScreenViewBuilder().setCustomMetric(1,Integer.parseInt(metric1))

						.build()
		);
		}
	}

}
