/*
 * Builds a vertical panel for one annotation. It holds an optional menu row with the CONFIRM and
 * REPLY commands, an EditText with the annotation's contents, and the annotation's replies below.
 * Editing is switched on and off by making the EditText focusable or not. The constructor runs
 * stopEditing first and runs startEditing only when the contents are empty, so existing text opens
 * read-only until tapped. CONFIRM saves changed text through the PDF's AnnotationService, ends
 * editing and then runs the close callback. REPLY opens the service's reply UI and refreshes the
 * reply list when the service calls back.
 */
package udk.android.reader.view.pdf;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.AnnotationService;
import udk.android.reader.pdf.annotation.Reply;
import udk.android.reader.res.Message;
import udk.android.reader.view.pdf.menu.LinkMovementMethodEx;
import udk.android.util.AssignChecker;
import udk.android.util.SystemUtil;
import udk.android.util.vo.menu.MenuCommand;
import udk.android.util.vo.menu.MenuCommandSpan;

public class AnnotationContentsView extends LinearLayout {

	PDF pdf;
	Annotation annotation;
	/*package*/ AnnotationReplyListView replyList;

	/**
	 * Captured from the EditText only under the light theme, then put back by startEditing after
	 * stopEditing has removed it.
	 */
	private Drawable defaultBackground;
	private TextView menuView;
	private EditText contentsEdit;
	/**
	 * Run after a CONFIRM save when set; it is read when the command runs, so it may be assigned
	 * after construction.
	 */
	private Runnable closeCallback;

	private boolean lightTheme;
	/**
	 * When false no menu row is built, menuView stays null and refreshMenu returns at once.
	 */
	private boolean showMenu;
	
	public AnnotationContentsView(Context context, final PDF pdf, final Annotation annotation, boolean lightTheme, boolean showMenu) {
		super(context);
		this.pdf = pdf;
		this.annotation = annotation;
		this.showMenu = showMenu;
		this.lightTheme = lightTheme;
		// Replies are fetched once here and handed to the reply list adapter; later additions
		// reach the list through updateData.
		final List<Reply> replies = pdf.getAnnotationService().instantLookupAnnotationReplies(annotation);
		
		// ui
		if(lightTheme) this.setBackgroundColor(LibConfiguration.COLOR_32_BACKGROUND_LIGHT);
		int space = SystemUtil.dipToPixel(context, 5);
		this.setPadding(space, space, space, space);
		this.setOrientation(VERTICAL);
		
		// menu
		if(showMenu) {
			LinearLayout menuLayout = new LinearLayout(context);
			menuLayout.setGravity(Gravity.CENTER);
			menuLayout.setOrientation(LinearLayout.HORIZONTAL);
			LayoutParams menuLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			menuLayoutParam.weight = 0f;
			this.addView(menuLayout, menuLayoutParam);
			
			View dummyView = new View(context);
			// A spacer 1 pixel high with weight 1 takes the spare width, which pushes the menu
			// text to the right end of the row.
			LayoutParams dummyViewParam = new LayoutParams(LayoutParams.WRAP_CONTENT, 1);
			dummyViewParam.weight = 1;
			menuLayout.addView(dummyView, dummyViewParam);
			
			menuView = new TextView(context);
			// Sets a movement method so the clickable spans in the menu text get touch handling.
			menuView.setMovementMethod(LinkMovementMethodEx.getInstance());
			menuView.setPadding(space, 0, space, 0);
			menuView.setTextScaleX(0.8f);
			menuView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, LibConfiguration.SIZE_DIP_MAIN_MENU_TEXT);
			menuView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			LayoutParams menuViewParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			menuViewParam.weight = 0f;
			menuLayout.addView(menuView, menuViewParam);
		}
		
		// edit
		contentsEdit = new EditText(context);
		// Keeps the soft keyboard from opening a full-screen extract editor, as it otherwise can
		// in landscape.
		contentsEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		if(lightTheme) this.defaultBackground = contentsEdit.getBackground();
		// Start read-only. This must come after the background capture above, because in the light
		// theme stopEditing clears the background.
		this.stopEditing();
		// Empty or missing contents open straight into editing, with the keyboard shown.
		if(AssignChecker.isEmpty(annotation.getContents())) {
			this.startEditing();
		}
		final AnnotationContentsView contentsView = this;
		// While the field is not focusable, a tap on it switches it into editing.
		contentsEdit.setOnClickListener(new OnClickListener() {

			@Override
			public final void onClick(View v) {
				contentsView.startEditing();
			}
		});
		contentsEdit.setHint(Message.PLEASE_INPUT_CONTENTS);
		contentsEdit.setText(annotation.getContents());
		contentsEdit.setGravity(Gravity.TOP);
		if(lightTheme) contentsEdit.setTextColor(LibConfiguration.COLOR_32_TEXT_IN_LIGHT);
		LayoutParams contentsEditParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		contentsEditParam.weight = 0f;
		this.addView(contentsEdit, contentsEditParam);
		
		// reply list
		replyList = new AnnotationReplyListView(context, null, new AnnotationReplyListAdapter(pdf, annotation, replies));
		LayoutParams replyListParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Weight 1 gives the reply list all leftover height; the menu row and editor keep their
		// wrapped size.
		replyListParam.weight = 1f;
		this.addView(replyList, replyListParam);
		
		this.refreshMenu();
	}
	
	private void startEditing() {
		// Focusability doubles as the editing flag, so a call made while already editing does
		// nothing.
		if(!contentsEdit.isFocusable()) {
			if(lightTheme) contentsEdit.setBackgroundDrawable(defaultBackground);
			contentsEdit.setFocusable(true);
			contentsEdit.setFocusableInTouchMode(true);
			contentsEdit.requestFocus();
			// The keyboard is shown 100 ms later through the view's message queue rather than at
			// once.
			contentsEdit.postDelayed(new Runnable() {

				@Override
				public void run() {
					SystemUtil.showSoftInput(contentsEdit, null);
				}
			}, 100);
			this.refreshMenu();
		}
	}
	
	/*package*/ final void stopEditing() {
		// Makes the field read-only: no background in the light theme, no focus, keyboard hidden,
		// and the menu rebuilt.
		if(lightTheme) contentsEdit.setBackgroundDrawable(null);
		contentsEdit.setFocusable(false);
		contentsEdit.setFocusableInTouchMode(false);
		SystemUtil.hideSoftInput(contentsEdit, null);
		this.refreshMenu();
	}

	private void refreshMenu() {
		if(!showMenu) return;
		// refresh menu items
		List<MenuCommand> commands = new ArrayList<MenuCommand>();
		final AnnotationContentsView contentsView = this;
		// CONFIRM saves first and then closes; the callback field is read when the item is tapped,
		// not when the menu is built.
		commands.add(new MenuCommand(Message.CONFIRM, new Runnable() {

			@Override
			public void run() {
				contentsView.createSaveCommand().run();
				if(contentsView.closeCallback != null) contentsView.closeCallback.run();
			}
		}));
		commands.add(new MenuCommand(Message.REPLY, this.createReplyCommand()));
		// The commands are joined with a dotted separator into one spannable string, using the
		// colours named for the deactivated and activated states.
		CharSequence menuItems = MenuCommandSpan.build(commands, "  .  ", LibConfiguration.COLOR_32_MENU_DEACTIVATED, LibConfiguration.COLOR_32_MENU_ACTIVATED);
		menuView.setText(menuItems, TextView.BufferType.SPANNABLE);
	}
	
	private Runnable createSaveCommand() {
		final AnnotationContentsView contentsView = this;
		return new Runnable() {

			@Override
			public void run() {
				AnnotationService service = pdf.getAnnotationService();
				String newContents = contentsEdit.getText().toString();
				// Null or empty contents count as "" here, so an untouched empty field causes no
				// update. For example, contents null with text "" makes no call, while contents
				// "a" with text "b" calls updateAnnotationContents.
				if(!newContents.equals(AssignChecker.isEmpty(annotation.getContents()) ? "" : annotation.getContents())) {
					// need update
					service.updateAnnotationContents(annotation, newContents, !newContents.equals(annotation.getContents()), true);
				}
				// Editing ends whether or not anything was saved.
				contentsView.stopEditing();
			}
		};
	}
	
	private Runnable createReplyCommand() {
		final AnnotationContentsView contentsView = this;
		return new Runnable() {

			@Override
			public void run() {
				AnnotationService service = pdf.getAnnotationService();
				// The reply list refreshes only when the service invokes this callback; editing is
				// stopped right away without waiting for it.
				service.uiAddReply(getContext(), annotation, new Runnable() {

					@Override
					public void run() {
						contentsView.replyList.updateData();
					}
				});
				contentsView.stopEditing();
			}
		};
	}

	public Runnable getOnClose() {
		return closeCallback;
	}
	
	/**
	 * Runs the same action as the REPLY menu item, so it can be used without the menu.
	 */
	public void reply() {
		this.createReplyCommand().run();
	}

	public void setOnClose(Runnable closeCallback) {
		this.closeCallback = closeCallback;
		final AnnotationContentsView contentsView = this;
		// Rebuilds the menu on a later pass of the view's message queue instead of immediately.
		this.post(new Runnable() {
			
			@Override
			public void run() {
				contentsView.refreshMenu();
			}
		});
	}
	
	/**
	 * Saves the edited text the same way CONFIRM does, but does not run the close callback.
	 */
	public void updateContents() {
		// save edited contents
		this.createSaveCommand().run();
	}
}
