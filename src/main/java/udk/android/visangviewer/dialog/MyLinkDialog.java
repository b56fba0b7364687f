/*
 * Collects a link address and a display name in two clearable fields. After checking that both are
 * non-empty and that the address starts with an http or https scheme, it passes them to a
 * MyLinkListener and closes. Defaults and the listener must be set before the dialog is first
 * shown, since onCreate copies them into the views once. The Done key on the name field only hides
 * the keyboard, so submitting always needs a tap on the complete button. The dialog has no title,
 * cancels on back or an outside touch, and hides the navigation bar at each start.
 */
package udk.android.visangviewer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.visang.smart_teaching.R;

import udk.android.visangviewer.view.ClearableEditText;

public class MyLinkDialog extends Dialog {
	private MyLinkListener linkListener;
	private ClearableEditText inputNameEdit;
	private ClearableEditText inputLinkEdit;
	private ImageButton inputCompleteBtn;
	/**
	 * Assigned from getContext in onCreate; the handlers use it for the keyboard service and
	 * toasts.
	 */
	private Context context;
	private String linkName;
	/**
	 * Prefill values from setDefaultLinkData; either may be null, which leaves that field empty.
	 */
	private String linkUrl;

	public void setOnMyLinkListener(MyLinkListener listener) {
		this.linkListener = listener;
	}

	public void setDefaultLinkData(String name, String url) {
		this.linkName = name;
		this.linkUrl = url;
	}
	  
	public MyLinkDialog(Context context) {
		super(context);
	}

	protected MyLinkDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	
	public MyLinkDialog(Context context, int theme) {
		super(context, theme);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// hide the navigation bar in sticky immersive mode
		int newUiOptions = getWindow().getDecorView().getSystemUiVisibility();
        newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this.getContext();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(true);
		setCancelable(true);
		
		setContentView(R.layout.dialog_pdf_mylink_new);
		
		initViews();
	}

	private void initViews() {
		inputLinkEdit = (ClearableEditText) findViewById(R.id.input_link_url);
		inputNameEdit = (ClearableEditText) findViewById(R.id.input_icon_name);
		inputCompleteBtn = (ImageButton) findViewById(R.id.input_complete_btn);
		
		if(this.linkUrl != null) {
			inputLinkEdit.setText(this.linkUrl);
		}
		if(this.linkName != null) {
			inputNameEdit.setText(this.linkName);
		}

		inputLinkEdit.setHintTextColor(0xffc9c9c9);
		inputNameEdit.setHintTextColor(0xffc9c9c9);
		inputLinkEdit.setTextColor(0xff5e5e5e);
		inputNameEdit.setTextColor(0xff5e5e5e);
		inputLinkEdit.setHint(context.getString(R.string.dialog_input_mylinkurl_hint_new));
		inputNameEdit.setHint(context.getString(R.string.dialog_input_iconname_hint_new));
		// Unlike the name dialogs, Done here does not click the complete button, and only the name
		// field has this handler.
		inputNameEdit.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				
				return false;
			}
		});

		inputCompleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both values are trimmed before checking, so whitespace-only entries count as
				// empty.
				String linkUrl = inputLinkEdit.getText().toString().trim();
				String linkName = inputNameEdit.getText().toString().trim();
				
				// The address is checked first: when both fields are empty, only the address toast
				// appears and the address field gets focus.
				if (TextUtils.isEmpty(linkUrl)) {
					Toast.makeText(
							context,
							R.string.dialog_input_mylinkurl_hint_new,
							Toast.LENGTH_SHORT).show();
					inputLinkEdit.getEditText().requestFocus();
					return;
				}
				
				if (TextUtils.isEmpty(linkName)) {
					Toast.makeText(
							context,
							R.string.dialog_input_iconname_hint_new,
							Toast.LENGTH_SHORT).show();
					inputNameEdit.getEditText().requestFocus();
					return;
				}

				if (linkUrl.regionMatches(true, 0, "http://", 0, 7) == false && linkUrl.regionMatches(true, 0, "https://", 0, 8) == false) {
					linkUrl = "http://" + linkUrl;
				}
				
				if (linkListener != null) {
					// The URL goes first, then the name, matching the interface's parameter order.
					linkListener.makeMyLink(linkUrl, linkName);
				}
				
				// Closes after any accepted pair, whether or not a listener is attached.
				dismiss();
			}
		});
	}
	
	public interface MyLinkListener {
		public void makeMyLink(String url, String name);
	}
}
