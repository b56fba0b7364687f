/*
 * Bridges the soft keyboard and hardware keys to a text-input consumer by acting as the input
 * connection of a hidden view placed in the PDF view's container. clearInit stores the consumer,
 * copies its current string into a local editable buffer, installs and focuses the view and shows
 * the keyboard; clearFinalize posts removal of that view and releases the consumer. Every edit,
 * whether it comes from the keyboard through the inherited connection methods or from key events
 * mapped to text here, ends in endBatchEdit. That method trims to the maximum length, deletes
 * until the consumer accepts the string, then pushes the string to the consumer and requests a
 * render. The cursor is kept on the consumer as a distance from the end of the text.
 */
package udk.android.reader.view.pdf;

import android.content.Context;
import android.os.Build;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.Locale;

import udk.android.ime.KeyInputConsumer;
import udk.android.reader.env.LibConfiguration;
import udk.android.util.LogUtil;
import udk.android.util.SystemUtil;
import udk.android.util.ThreadUtil;

public class KeyInputServiceEx2 extends BaseInputConnection implements KeyInputServiceSpec {
	/**
	 * The hidden view that currently takes keyboard input; each clearInit replaces it and the
	 * posted removal in clearFinalize sets it to null.
	 */
	private View imeView;

	private KeyInputConsumer consumer;
	private Runnable editorActionRunnable;

	private PDFView pdfView;

	/**
	 * Working copy of the consumer's text; the inherited connection methods edit it through
	 * getEditable, and only endBatchEdit copies it back to the consumer.
	 */
	private SpannableStringBuilder editableText;

	/**
	 * Flipped by key code 228 in handleEditKey and read by processKeyUpEvent to keep letter keys
	 * enabled under a Korean default locale.
	 */
	private boolean hangulToggled;

	@Override
	public boolean beginBatchEdit() {
		return super.beginBatchEdit();
	}

	@Override
	public void clearFinalize(final Runnable callback, boolean imeHide) {
		// The view is removed on a later UI pass posted to the PDF view, while the consumer below
		// is finalized right away in this call.
		if(imeHide) {
			final View shown = imeView;
			pdfView.post(new Runnable() { @Override public final void run() {
				synchronized(this) {
					// a clearInit since has put up a view of its own, which stays
					if(imeView != null && imeView == shown) {
						imeView.setFocusableInTouchMode(false);
						imeView.setFocusable(false);
						SystemUtil.hideSoftInput(imeView, null);
						pdfView.getViewContainer().removeView(imeView);
						imeView = null;
					}
				}
			} });
		}

		// Without an active consumer the callback is not run.
		if(consumer == null) return;

		// The consumer is notified first, then dropped so that isInited turns false, and only then
		// does the callback run.
		consumer.onDirectInputFinalizeBefore();
		consumer = null;

		if(callback != null) callback.run();
	}

	@Override
	public void clearInit(KeyInputConsumer consumer, final int inputType, Runnable editorActionRunnable, ResultReceiver resultReceiver) {
		synchronized(this) {
			// The consumer must be set before setCursor below, since setCursor and getCursor read
			// the cursor distance from it.
			this.consumer = consumer;
			this.editorActionRunnable = editorActionRunnable;

			String currentInputString = consumer.getCurrentInputString();
			// A null input string starts an empty buffer; setCursor then puts the cursor at its
			// end, storing a distance of 0 from the end.
			this.editableText = new SpannableStringBuilder(currentInputString == null? "" : currentInputString);
			setCursor(editableText.length());

			Context context = pdfView.getContext();

			// Any earlier view is removed before its replacement is added, so the container holds
			// at most one such view from this service.
			if(imeView != null) pdfView.getViewContainer().removeView(imeView);
			final KeyInputServiceEx2 self = this;
			imeView = new View(context) {
				@Override
				public final boolean onCheckIsTextEditor() {
					return self.onCheckIsTextEditor();
				}

				@Override
				public final InputConnection onCreateInputConnection(EditorInfo outAttrs) {
					// Extract UI is turned off so the keyboard does not show its own full-screen
					// text field, and the action key is set to Next, whose press arrives in
					// performEditorAction.
					outAttrs.actionLabel = null;
					outAttrs.inputType = inputType;
					outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT;
					return self.onCreateInputConnection(outAttrs);
				}

				@Override
				public final boolean onKeyDown(int keyCode, KeyEvent event) {
					self.processKeyDownEvent(keyCode, event);
					return super.onKeyDown(keyCode, event);
				}

				@Override
				public final boolean onKeyPreIme(int keyCode, KeyEvent event) {
					// Back also deselects the current annotation, and the event still goes on to
					// the default handling.
					if(keyCode == KeyEvent.KEYCODE_BACK) pdfView.deselectAnnotation();
					return super.onKeyPreIme(keyCode, event);
				}

				@Override
				public final boolean onKeyUp(int keyCode, KeyEvent event) {
					self.processKeyUpEvent(keyCode, event);
					return super.onKeyUp(keyCode, event);
				}
			};
			// The view is added, made focusable and focused before the keyboard is requested for
			// it, and the consumer is told of the setup last.
			pdfView.getViewContainer().addView(imeView);
			imeView.setFocusableInTouchMode(true);
			imeView.setFocusable(true);
			imeView.requestFocus();

			SystemUtil.showSoftInput(imeView, resultReceiver);

			consumer.onDirectInputInitAfter();
		}
	}

	@Override
	public boolean endBatchEdit() {
		// Any open context menu is closed whenever an edit is committed.
		if(pdfView.isContextMenuActivated()) pdfView.deactivateContextMenu();

		boolean alreadyDeleted = false;

		// A max length of 0 or less means no limit. Characters before the cursor go one at a time:
		// with "abcdefg", the cursor 2 from the end and a limit of 5, "e" then "d" are removed,
		// leaving "abcfg" with the cursor at 3. The loop stops if the cursor reaches 0, leaving
		// the text over the limit.
		if(consumer != null && consumer.getMaxLength() > 0) {
			int limit = consumer.getMaxLength();
			int currentLen;

			while((currentLen = editableText.length()) > limit) {
				if(getCursor() == 0) break;
				if(currentLen > 0) {
					// deleteSurroundingText works from the editable's selection, which setCursor
					// keeps in step; the other path deletes directly at the computed cursor.
					if(!LibConfiguration.KEY_INPUT_ADVANCED_DELETE) deleteSurroundingText(1, 0);
					else {
						if(getCursor() != 0) editableText.delete(getCursor() - 1, getCursor());
					}

					// Once trimming has deleted anything, the validation loop below is skipped.
					alreadyDeleted = true;
				}
			}
		}

		// Validation runs only when no trimming happened, deleting before the cursor until the
		// consumer accepts the string or nothing is left before the cursor.
		if(consumer != null && !alreadyDeleted) {
			while(!consumer.isValidInputString(editableText.toString(), getCursor())) {
				if(getCursor() == 0) break;
				if(!LibConfiguration.KEY_INPUT_ADVANCED_DELETE) deleteSurroundingText(1, 0);
				else editableText.delete(getCursor() - 1, getCursor());

				alreadyDeleted = true;
			}
		}

		// The consumer receives the text and a render is requested only when the consumer
		// accepts the resulting string.
		if(consumer != null && consumer.isValidInputString(editableText.toString(), getCursor())) {
			// now apply input string
			consumer.setCurrentInputString(editableText.toString());
			pdfView.requestRendering();
		}

		return super.endBatchEdit();
	}

	@Override
	public KeyInputConsumer getConsumer() {
		return consumer;
	}

	@Override
	public int getCursor() {
		// Example: 10 characters with a distance of 3 from the end give cursor 7. Because the
		// distance is stored rather than the index, inserting at the cursor leaves the cursor
		// after the inserted text. A consumer must be set.
		return editableText.length() - consumer.getCursorFromLast();
	}

	@Override
	public Editable getEditable() {
		// BaseInputConnection applies keyboard edits such as committed text and deletions to this
		// editable, so they land in the local buffer.
		return editableText;
	}

	@Override
	public void insertStringToCursorPosition(String str) {
		// The batch pair runs endBatchEdit's trimming, validation and push to the consumer right
		// after the insert.
		insertText(str);
		beginBatchEdit();
		endBatchEdit();
	}

	@Override
	public boolean isInited() {
		synchronized(this) {
			return consumer != null;
		}
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return LibConfiguration.ENABLE_DIRECT_USER_INPUT;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		LogUtil.d("## ON CREATE INPUT CONNECTION");
		// The same connection serves whichever hidden view asks, so every view shares the one
		// buffer.
		return this;
	}

	@Override
	public boolean performEditorAction(int editorAction) {
		// The caller's action runs on the UI thread before the default handling.
		if(editorActionRunnable != null) ThreadUtil.checkAndRunOnUiThread(editorActionRunnable);

		return super.performEditorAction(editorAction);
	}

	@Override
	public void processKeyDownEvent(int keyCode, KeyEvent event) {
		// Key-down and key-up test the same flag with opposite results, so a given key is mapped
		// to text on only one of the two events.
		if(!LibConfiguration.KEY_INPUT_ADVANCED_PROCESS) return;
		LogUtil.d("## PROCESS KEY DOWN EVENT : " + event);

		try {
			handleEditKey(event);
			handleSymbolKey(event);
			handleLetterKey(event);
		} catch(Exception e) { LogUtil.e(e); }

		// A failure in the mapping above is only logged, and the batch edit still commits the
		// buffer.
		beginBatchEdit();
		endBatchEdit();
	}

	@Override
	public void processKeyUpEvent(int keyCode, KeyEvent event) {
		if(LibConfiguration.KEY_INPUT_ADVANCED_PROCESS) return;
		if(consumer == null) return;

		LogUtil.d("## PROCESS KEY UP EVENT : " + event);

		// HANDLE EDIT KEY STROKES
		handleEditKey(event);

		// HANDLE SYMBOL KEY STROKES
		boolean handleSymbolKeys = true;
		// Symbol keys are left unmapped for events from a device id above 0 on samsung devices.
		if(event.getDeviceId() > 0 && Build.MANUFACTURER != null && "samsung".equals(Build.MANUFACTURER.toLowerCase())) handleSymbolKeys = false;

		// HANDLE LETTER KEY STROKES
		boolean handleLetterKeys = true;

		// Letter keys are skipped the same way on samsung and lge devices, unless the default
		// language is Korean and the 228 toggle is on.
		if(event.getDeviceId() > 0 && Build.MANUFACTURER != null && ("samsung".equals(Build.MANUFACTURER.toLowerCase()) || "lge".equals(Build.MANUFACTURER.toLowerCase()))) handleLetterKeys = false;
		if(!handleLetterKeys && "ko".equals(Locale.getDefault().getLanguage()) && hangulToggled) {
			handleLetterKeys = true;
		}

		if(handleSymbolKeys) handleSymbolKey(event);
		if(handleLetterKeys) handleLetterKey(event);

		beginBatchEdit();
		endBatchEdit();
	}

	@Override
	public void setCursor(int position) {
		try {
			// Any composing text is committed first; the position is clamped to the buffer, so 6
			// on a 4-character text becomes 4 and stores a distance of 0.
			finishComposingText();

			if(position < 0) position = 0;
			else if(position > editableText.length()) position = editableText.length();
			consumer.setCursorFromLast(editableText.length() - position);

			// The editable's selection is collapsed onto the new cursor so that inherited methods
			// such as deleteSurroundingText act there.
			setSelection(getCursor(), getCursor());
		} catch(Exception e) { LogUtil.e(e); }
	}

	private void handleEditKey(KeyEvent event) {
		switch(event.getKeyCode()) {
			case KeyEvent.KEYCODE_SPACE:
				insertText(" ");
				break;
			case KeyEvent.KEYCODE_DEL:
				// An empty buffer ignores delete, and the direct path also deletes nothing at
				// cursor 0.
				if(editableText.length() > 0) {
					if(!LibConfiguration.KEY_INPUT_ADVANCED_DELETE) deleteSurroundingText(1, 0);
					else {
						if(getCursor() != 0) editableText.delete(getCursor() - 1, getCursor());
					}
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// Arrow keys move by one character; setCursor clamps, so left at 0 stays at 0.
				setCursor(getCursor() - 1);
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				setCursor(getCursor() + 1);
				break;
			case KeyEvent.KEYCODE_ENTER:
				// handle enter only if multi line input enabled
				if(!consumer.isMultiline()) break;

				insertText("\n");
				break;
			case 228: // hangul/han eng toggle
				hangulToggled = !hangulToggled;
				break;
		}
	}

	private void handleLetterKey(KeyEvent event) {
		// Only the shift state picks the case; caps lock is not read.
		boolean caps = event.isShiftPressed();

		switch(event.getKeyCode()) {
			case KeyEvent.KEYCODE_A: insertText(caps? "A" : "a"); break;
			case KeyEvent.KEYCODE_B: insertText(caps? "B" : "b"); break;
			case KeyEvent.KEYCODE_C: insertText(caps? "C" : "c"); break;
			case KeyEvent.KEYCODE_D: insertText(caps? "D" : "d"); break;
			case KeyEvent.KEYCODE_E: insertText(caps? "E" : "e"); break;
			case KeyEvent.KEYCODE_F: insertText(caps? "F" : "f"); break;
			case KeyEvent.KEYCODE_G: insertText(caps? "G" : "g"); break;
			case KeyEvent.KEYCODE_H: insertText(caps? "H" : "h"); break;
			case KeyEvent.KEYCODE_I: insertText(caps? "I" : "i"); break;
			case KeyEvent.KEYCODE_J: insertText(caps? "J" : "j"); break;
			case KeyEvent.KEYCODE_K: insertText(caps? "K" : "k"); break;
			case KeyEvent.KEYCODE_L: insertText(caps? "L" : "l"); break;
			case KeyEvent.KEYCODE_M: insertText(caps? "M" : "m"); break;
			case KeyEvent.KEYCODE_N: insertText(caps? "N" : "n"); break;
			case KeyEvent.KEYCODE_O: insertText(caps? "O" : "o"); break;
			case KeyEvent.KEYCODE_P: insertText(caps? "P" : "p"); break;
			case KeyEvent.KEYCODE_Q: insertText(caps? "Q" : "q"); break;
			case KeyEvent.KEYCODE_R: insertText(caps? "R" : "r"); break;
			case KeyEvent.KEYCODE_S: insertText(caps? "S" : "s"); break;
			case KeyEvent.KEYCODE_T: insertText(caps? "T" : "t"); break;
			case KeyEvent.KEYCODE_U: insertText(caps? "U" : "u"); break;
			case KeyEvent.KEYCODE_V: insertText(caps? "V" : "v"); break;
			case KeyEvent.KEYCODE_W: insertText(caps? "W" : "w"); break;
			case KeyEvent.KEYCODE_X: insertText(caps? "X" : "x"); break;
			case KeyEvent.KEYCODE_Y: insertText(caps? "Y" : "y"); break;
			case KeyEvent.KEYCODE_Z: insertText(caps? "Z" : "z"); break;
		}
	}

	private void handleSymbolKey(KeyEvent event) {
		boolean caps = event.isShiftPressed();

		// Shift gives the symbol printed above each key on a US layout; the bracket keys insert
		// the same character either way.
		switch(event.getKeyCode()) {
			case KeyEvent.KEYCODE_1: insertText(caps? "!" : "1"); break;
			case KeyEvent.KEYCODE_2: insertText(caps? "@" : "2"); break;
			case KeyEvent.KEYCODE_3: insertText(caps? "#" : "3"); break;
			case KeyEvent.KEYCODE_4: insertText(caps? "$" : "4"); break;
			case KeyEvent.KEYCODE_5: insertText(caps? "%" : "5"); break;
			case KeyEvent.KEYCODE_6: insertText(caps? "^" : "6"); break;
			case KeyEvent.KEYCODE_7: insertText(caps? "&" : "7"); break;
			case KeyEvent.KEYCODE_8: insertText(caps? "*" : "8"); break;
			case KeyEvent.KEYCODE_9: insertText(caps? "(" : "9"); break;
			case KeyEvent.KEYCODE_0: insertText(caps? ")" : "0"); break;
			case KeyEvent.KEYCODE_MINUS: insertText(caps? "_" : "-"); break;
			case KeyEvent.KEYCODE_EQUALS: insertText(caps? "+" : "="); break;
			case KeyEvent.KEYCODE_LEFT_BRACKET: insertText("["); break;
			case KeyEvent.KEYCODE_RIGHT_BRACKET: insertText("]"); break;
			case KeyEvent.KEYCODE_BACKSLASH: insertText(caps? "|" : "\\"); break;
			case KeyEvent.KEYCODE_SEMICOLON: insertText(caps? ":" : ";"); break;
			case KeyEvent.KEYCODE_APOSTROPHE: insertText(caps? "\"" : "'"); break;
			case KeyEvent.KEYCODE_COMMA: insertText(caps? "<" : ","); break;
			case KeyEvent.KEYCODE_PERIOD: insertText(caps? ">" : "."); break;
			case KeyEvent.KEYCODE_SLASH: insertText(caps? "?" : "/"); break;
			case KeyEvent.KEYCODE_GRAVE: insertText(caps? "~" : "`"); break;
		}
	}

	private void insertText(String text) {
		// The distance from the end is unchanged, so the cursor ends up after the inserted text.
		editableText.insert(getCursor(), text);
	}

	/**
	 * <b>[ LIFE CYCLE ]</b>
	 */
	public KeyInputServiceEx2(PDFView pdfView) {
		// The second argument marks this as a full editor, so BaseInputConnection works on the
		// buffer returned by getEditable.
		super(pdfView, true);

		this.pdfView = pdfView;
	}
}
