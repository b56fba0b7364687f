/*
 * Shows a popup with search, copy and highlight buttons for selected text. Each button reports a
 * fixed work name ("text_search", "text_copy" or "text_highlight") to the registered
 * AfterWorkListener, and every click then dismisses the popup. The static isFloating flag is
 * raised in onCreate and lowered in dismiss so other code can tell whether the popup is up.
 * onStart hides the navigation bar each time the dialog starts.
 */
package udk.android.visangviewer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.visang.smart_teaching.R;

public class TextSelectionDialog extends Dialog
{
	private ImageButton textSearchBtn; 
	private ImageButton textCopyBtn; 
	private ImageButton textHighlightBtn; 
	private AfterWorkListener workListener;
 
	/**
	 * Shared by all instances. It is set true in onCreate, which runs once per dialog instance,
	 * and set false on every dismiss.
	 */
	public static boolean isFloating = false;
	
	public interface AfterWorkListener
	{
		void nextWork(String workname);
	}
	
	/**
	 * May stay null; clicks then only dismiss the popup.
	 */
	public void setOnAfterWorkListener(AfterWorkListener workListener)
	{
		this.workListener = workListener;
	}
	
	public TextSelectionDialog(Context context)
	{
		super(context);
	}

	
	protected TextSelectionDialog(Context context, boolean cancelable, OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
	}

	public TextSelectionDialog(Context context, int themeResId)
	{
		super(context, themeResId);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Hide the navigation bar (immersive sticky).
		int uiOption = getWindow().getDecorView().getSystemUiVisibility();
		uiOption |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		getWindow().getDecorView().setSystemUiVisibility(uiOption);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		isFloating = true;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setCanceledOnTouchOutside(true);
		setCancelable(true);

		setContentView(R.layout.dialog_text_selection);

		initViews();
	}
	
	@Override
	public void dismiss() {
		isFloating = false;
		super.dismiss();
	}
	
	/**
	 * A single listener serves all three buttons and tells them apart by view id. dismiss runs
	 * after any click, including one with no listener registered.
	 */
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(v.getId() == R.id.text_search_btn)
			{
				if(workListener != null)
				{
					workListener.nextWork("text_search");
				}
			}
			else if(v.getId() == R.id.text_copy_btn)
			{
				if(workListener != null)
				{
					workListener.nextWork("text_copy");
				}
			}
			else if(v.getId() == R.id.text_highlight_btn)
			{
				if(workListener != null)
				{
					workListener.nextWork("text_highlight");
				}
			}
			dismiss();
		}
	};

	private void initViews()
	{
		textSearchBtn = (ImageButton) findViewById(R.id.text_search_btn);
		textCopyBtn = (ImageButton) findViewById(R.id.text_copy_btn);
		textHighlightBtn = (ImageButton) findViewById(R.id.text_highlight_btn);
		
		textSearchBtn.setOnClickListener(clickListener);
		textCopyBtn.setOnClickListener(clickListener);
		textHighlightBtn.setOnClickListener(clickListener);
	}
}
