package udk.android.reader.view.pdf;

import android.os.ResultReceiver;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import udk.android.ime.KeyInputConsumer;

/**
 * Typing into something a PDFView shows (a KeyInputConsumer) with the soft keyboard or keys:
 * clearInit starts it, clearFinalize ends it. The cursor counts characters of the input string.
 */
public interface KeyInputServiceSpec {

	void clearInit(KeyInputConsumer consumer, int inputType, Runnable editorActionRunnable, ResultReceiver resultReceiver);

	void clearFinalize(Runnable callback, boolean imeHide);

	KeyInputConsumer getConsumer();

	int getCursor();

	void setCursor(int position);

	void insertStringToCursorPosition(String str);

	boolean isInited();

	boolean onCheckIsTextEditor();

	InputConnection onCreateInputConnection(EditorInfo outAttrs);

	void processKeyDownEvent(int keyCode, KeyEvent event);

	void processKeyUpEvent(int keyCode, KeyEvent event);
}
