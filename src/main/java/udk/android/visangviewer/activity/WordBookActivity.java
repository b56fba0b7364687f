/*
 * Shows a word book as a local HTML page in a WebView, loaded from a wordbook folder next to the
 * PDF whose path arrives in the launching intent. onCreate first picks a landscape or portrait
 * sensor orientation from a device property check. It then sets up the WebView for local file
 * access and JavaScript and loads the page. The exit button closes the screen.
 */
package udk.android.visangviewer.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.visang.smart_teaching.R;

import java.io.File;
import java.io.InputStream;

import udk.android.visangviewer.conf.LayoutConfig;

public class WordBookActivity extends Activity implements android.view.View.OnClickListener {

	private WebView webView = null;

	/**
	 * Full path of the PDF passed in the intent; only its parent directory is used, to locate the
	 * page.
	 */
	private String openPdfPath;

	/**
	 * Intent extra key; the caller must put a string path under it, because onCreate reads the
	 * extras without a null check.
	 */
	public static final String OPEN_PDF_PATH = "OPEN_PDF_PATH";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Tablets get sensor landscape and every other device gets sensor portrait; the check runs
		// a shell command each time the activity is created.
		if (checkTabletDeviceWithProperties())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		setContentView(R.layout.activity_wordbook);


		// Example: a PDF at /sdcard/book/unit1.pdf gives the parent /sdcard/book, so the page
		// loaded is index.html inside /sdcard/book/wordbook.
		Bundle b = getIntent().getExtras();
		openPdfPath = b.getString(OPEN_PDF_PATH);
		File file = new File(openPdfPath);
		File parentFile = file.getParentFile();
		String parent = parentFile.getAbsolutePath();

		// 초기 설정
		webView = (WebView) findViewById(R.id.wordbook_webview);
		webView.setInitialScale(110); // 110%로 화면 구성
		webView.getSettings().setUseWideViewPort(false); // 화면 사이즈 맞추기 사용 안 함
		webView.getSettings().setLoadWithOverviewMode(false); // 오버뷰 모드 사용 안 함
		webView.getSettings().setAllowContentAccess(true); // content:// 접근 허용
		webView.getSettings().setAllowFileAccess(true); // 웹뷰 안에서 파일 엑세스 활성화
		webView.getSettings().setAllowFileAccessFromFileURLs(true); // 웹뷰 안에서 file:// 스킴으로 다른 로컬파일 엑세스 허용
		webView.getSettings().setAllowUniversalAccessFromFileURLs(true); // 웹뷰 안에서 file:// 스킴으로 모든 출처 엑세스 허용

		// 자바스크립트 설정
		webView.getSettings().setJavaScriptEnabled(true); // 자바스크립트 사용 허용
		webView.getSettings().setSupportMultipleWindows(true); // multiple window 지원
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); // window.open 허용
		// Only alerts are overridden; returning false lets the WebView show its default alert
		// dialog.
		webView.setWebChromeClient(new WebChromeClient() {

			// Alert 은 웹뷰 기본 처리에 맡김
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return false;
			}

		});

		webView.loadUrl("file:///" + parent + "/wordbook/index.html");
	}



	private void initView() {
		if (!LayoutConfig.isInited())
			return;

		// TOP MENU
		LayoutConfig.adjustLayoutParam(this, R.id.exit_btn, 75, 75);
		LayoutConfig.adjustLayoutParam(this, R.id.stopwatch_btn, 150, 120);
		LayoutConfig.adjustLayoutParam(this, R.id.timer_btn, 150, 120);
		LayoutConfig.adjustLayoutParam(this, R.id.activity_coach_btn, 150, 120);
		LayoutConfig.adjustLayoutParam(this, R.id.attention_btn, 150, 120);
		LayoutConfig.adjustLayoutParam(this, R.id.helper_title, 0, 147);
	}


	/**
	 * Reads the ro.build.characteristics system property through getprop and returns true when its
	 * text contains "tablet" in any case; any error, including a failed command, gives false.
	 */
	public static boolean checkTabletDeviceWithProperties(){
		try{
			Process process = Runtime.getRuntime().exec("getprop ro.build.characteristics");
			InputStream inputStream = process.getInputStream();
			byte[] b = new byte[1024];
			// A single read of up to 1024 bytes; bytes it does not fill stay zero, which does not
			// affect the substring test below.
			inputStream.read(b);
			inputStream.close();
			process.destroy();
			String result = new String(b);
			if (result.toLowerCase().contains("tablet") )
				return true;
		}catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}


	@Override
	public void onClick(View v) {
		// Only the exit button is handled; any other click is ignored.
		if (v.getId() == R.id.exit_btn) {
			finish();
		}

	}



}
