/*
 * Asks for a board name in a clearable text field and passes the trimmed, non-empty result to an
 * InputNameListener, then dismisses. The caller sets the listener and an optional default name
 * before showing the dialog, because onCreate builds the views from those fields. Pressing Done on
 * the keyboard hides it and clicks the complete button, so both ways of submitting go through one
 * validation. Empty or blank input shows a toast and keeps the dialog open.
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

public class InputBoardNameDialog extends Dialog {
	private InputNameListener inputListener;
	private ClearableEditText inputNameEdit;
	private ImageButton inputCompleteBtn;
	/**
	 * Set from getContext in onCreate; the handlers below rely on it, so they only work after
	 * creation.
	 */
	private Context context;
	private String boardName;

	public void setOnInputNameListener(InputNameListener listener) {
		this.inputListener = listener;
	}

	public void setDefaultBoardName(String defaultBoardName) {
		this.boardName = defaultBoardName;
	}
	  
	public InputBoardNameDialog(Context context) {
		super(context);
	}

	protected InputBoardNameDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	
	public InputBoardNameDialog(Context context, int theme) {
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
		
		setContentView(R.layout.dialog_input_board_name);
		
		initViews();
	}

	private void initViews() {
		inputNameEdit = (ClearableEditText) findViewById(R.id.input_icon_name);
		inputCompleteBtn = (ImageButton) findViewById(R.id.input_complete_btn);
		
		// With no default name the field starts empty and only the hint shows.
		if(this.boardName != null) {
			inputNameEdit.setText(this.boardName);
		}

		inputNameEdit.setHintTextColor(0xffc9c9c9);
		inputNameEdit.setTextColor(0xff5e5e5e);
		inputNameEdit.setHint(context.getString(R.string.dialog_input_iconname_hint));
		inputNameEdit.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only IME_ACTION_DONE submits. Returning false leaves the action unconsumed, so
				// the editor's own handling still runs.
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					// Routes through the button's click listener so that validation and dismissal
					// stay in one place.
					inputCompleteBtn.performClick();
				}
				
				return false;
			}
		});

		inputCompleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming comes first, so whitespace-only input is rejected as empty and " Board
				// A " is passed on as "Board A".
				String boardName = inputNameEdit.getText().toString().trim();
				
				if (TextUtils.isEmpty(boardName)) {
					Toast.makeText(
							context,
							R.string.dialog_input_iconname_hint,
							Toast.LENGTH_SHORT).show();
					// Focus returns to the field so the user can retype while the dialog stays
					// open.
					inputNameEdit.getEditText().requestFocus();
					return;
				}

				if(inputListener != null) {
					inputListener.inputIconName(boardName);
				}
				
				// Dismisses after any valid name, whether or not a listener was set.
				dismiss();
			}
		});
	}
	
	public interface InputNameListener {
		public void inputIconName(String name);
	}
}
