/*
 * Asks for a bookmark name in a clearable field and hands the trimmed, non-empty text to an
 * InputBookmarkDescListener through inputDescription, then closes. The listener and an optional
 * prefilled name must be set before the dialog is first shown, since onCreate copies them into the
 * views once. The keyboard's Done action hides the keyboard and clicks the complete button, so
 * typing and tapping share one validation. Blank input triggers a toast, puts focus back on the
 * field and leaves the dialog open.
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

public class InputBookmarkNameDialog extends Dialog {
	private InputBookmarkDescListener inputListener;
	private ClearableEditText inputNameEdit;
	private ImageButton inputCompleteBtn;
	/**
	 * Taken from getContext during onCreate and used by the handlers for the keyboard service,
	 * strings and toasts.
	 */
	private Context context;
	/**
	 * Prefill value from setDefaultBookmarkName; when it is null the field starts empty.
	 */
	private String bookmarkName;

	public void setOnInputNameListener(InputBookmarkDescListener listener) {
		this.inputListener = listener;
	}

	public void setDefaultBookmarkName(String defaultBookmarkName) {
		this.bookmarkName = defaultBookmarkName;
	}
	  
	public InputBookmarkNameDialog(Context context) {
		super(context);
	}

	protected InputBookmarkNameDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	
	public InputBookmarkNameDialog(Context context, int theme) {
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
		
		setContentView(R.layout.dialog_input_bookmark_name);
		
		initViews();
	}

	private void initViews() {
		inputNameEdit = (ClearableEditText) findViewById(R.id.input_bookmark_name);
		inputCompleteBtn = (ImageButton) findViewById(R.id.input_complete_btn);
		
		if(this.bookmarkName != null) {
			inputNameEdit.setText(this.bookmarkName);
		}

		inputNameEdit.setHintTextColor(0xffc9c9c9);
		inputNameEdit.setTextColor(0xff5e5e5e);
		inputNameEdit.setHint(context.getString(R.string.dialog_input_bookmarkname_hint));
		inputNameEdit.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Other editor actions pass through untouched. Returning false also lets the
				// editor's default handling for Done run.
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					// Submitting by clicking the button keeps the empty check below as the only
					// gate.
					inputCompleteBtn.performClick();
				}
				
				return false;
			}
		});

		inputCompleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After trimming, a value of only spaces is empty and fails the check below, while
				// " Unit 3 " is passed on as "Unit 3".
				String bookmarkName = inputNameEdit.getText().toString().trim();
				
				if (TextUtils.isEmpty(bookmarkName)) {
					Toast.makeText(
							context,
							R.string.dialog_input_bookmarkname_hint,
							Toast.LENGTH_SHORT).show();
					// The dialog stays up with focus back in the field, so the user can correct
					// the name.
					inputNameEdit.getEditText().requestFocus();
					return;
				}

				if(inputListener != null) {
					// The bookmark name is delivered through a method named inputDescription; a
					// missing listener just skips the call.
					inputListener.inputDescription(bookmarkName);
				}
				
				// Closes after any accepted name, even when no listener was set.
				dismiss();
			}
		});
	}
	
	public interface InputBookmarkDescListener {
		public void inputDescription(String description);
	}
}
