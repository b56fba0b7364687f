/*
 * Full-screen page that hosts four bundled HTML tools (stopwatch, timer, activity coach,
 * attention) in one WebView, switched by radio buttons. The launch extra SELECT_ACTIVITY_MENU
 * picks the tool shown first: onCreate taps the matching button in code, and onClick maps each
 * button id to loading that tool's asset page. The back key and the exit button both end in
 * finish, which destroys the WebView first.
 */
package udk.android.visangviewer.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RadioButton;

import com.visang.smart_teaching.R;

import udk.android.visangviewer.conf.LayoutConfig;

public class HelperActivity extends Activity implements View.OnClickListener {

	public static final String SELECT_ACTIVITY_MENU = "SELECT_ACTIVITY_MENU";
	
	/**
	 * Values 1 to 4 choose stopwatch, timer, coach and attention; 0, which is also the result when
	 * the extra is missing, or any other value falls back to the stopwatch.
	 */
	private int selectedActivityMenu = 0;
	
	private WebView webView = null;
	private RadioButton stopwatchBtn = null;
	private RadioButton timerBtn = null;
	private RadioButton coachBtn = null;
	private RadioButton attentionBtn = null;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_helper);
		
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	                              WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		initIntent();
		
		webView = (WebView) findViewById(R.id.helper_webview);
		stopwatchBtn = (RadioButton) findViewById(R.id.stopwatch_btn);
		timerBtn = (RadioButton) findViewById(R.id.timer_btn);
		coachBtn = (RadioButton) findViewById(R.id.activity_coach_btn);
		attentionBtn = (RadioButton) findViewById(R.id.attention_btn);
		
		// The initial scale is 80 dip converted to pixels on tablets and 40 dip otherwise.
		webView.setInitialScale(SelectGradeActivity.checkTabletDeviceWithProperties() ? LayoutConfig.getDipToPixel(this, 80) : LayoutConfig.getDipToPixel(this, 40));
		webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(false);
		// File access and universal access from file URLs let the asset pages load other local
		// files and scripts through file URLs.
		webView.getSettings().setAllowContentAccess(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAllowFileAccessFromFileURLs(true);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// Returning false leaves JavaScript alerts to the WebView's default handling.
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return false;
			}
		  });  
		
		//select proper activity menu
		if(selectedActivityMenu == 1) {
			stopwatchBtn.performClick();
		}else if(selectedActivityMenu == 2) {
			timerBtn.performClick();
		}else if(selectedActivityMenu == 3) {
			coachBtn.performClick();
		}else if(selectedActivityMenu == 4) {
			attentionBtn.performClick();
		}else {
			stopwatchBtn.performClick();
		}
	}
	
	/**
	 * Releases the WebView before the activity finishes; onBackPressed and the exit button both
	 * route here, so both exit paths handled in this class destroy it.
	 */
	@Override
	public void finish() {
	    if(webView != null) {
			webView.destroyDrawingCache();
			webView.destroy();
	    }
		
		super.finish();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Initialize Layout View
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private void initIntent() {
		// Without extras the menu stays 0 and the stopwatch is shown; getInt also gives 0 when the
		// key is missing.
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			selectedActivityMenu = extras.getInt(SELECT_ACTIVITY_MENU);
		}
	}
	
	@SuppressWarnings("unused")
	private void initView() {
		if(!LayoutConfig.isInited())
			return;

		LayoutConfig.adjustLayoutParam(this, R.id.exit_btn, 75, 75);

		LayoutConfig.adjustLayoutParam(this, R.id.stopwatch_btn, 150, 120);
		LayoutConfig.adjustLayoutParam(this, R.id.timer_btn, 150, 120);
		LayoutConfig.adjustLayoutParam(this, R.id.activity_coach_btn, 150, 120);
		LayoutConfig.adjustLayoutParam(this, R.id.attention_btn, 150, 120);
		
		LayoutConfig.adjustLayoutParam(this, R.id.helper_title, 0, 147);
	}
		
	@Override
	public void onClick(View v) {

		int btnId = v.getId();
		// Any other view id falls through to the empty default and does nothing.
		switch(btnId) {
			case R.id.exit_btn:
				finish();
				break;
				
			case R.id.stopwatch_btn:
				loadStopwatchPage();
				break;
				
			case R.id.timer_btn:
				loadTimerPage();
				break;
				
			case R.id.activity_coach_btn:
				loadAssistantPage();
				break;
				
			case R.id.attention_btn:
				loadAttentionPage();
				break;
			
			default:
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////
	//Page Loading Functions
	//////////////////////////////////////////////////////////////////////////////
	private void loadStopwatchPage() {
		//load stopwatch web page
		webView.loadUrl("file:///android_asset/web/StopWatch/index.html");		
	}
	
	/**
	 * Each loader replaces the current page with that tool's index.html from the app's bundled
	 * assets.
	 */
	private void loadTimerPage() {
		//load timer web page
		webView.loadUrl("file:///android_asset/web/Timer/index.html");		
	}
	
	private void loadAssistantPage() {
		//load coach web page
		webView.loadUrl("file:///android_asset/web/Activity/index.html");		
	}
	
	private void loadAttentionPage() {
		//load attention web page
		webView.loadUrl("file:///android_asset/web/Attention/index.html");		
	}
}
