package udk.android.ime;

/**
 * Something that takes typed text (e.g. a text box): its string, a length limit (0 for none), a
 * check of each edit, and the cursor counted from the end of the string.
 */
public interface KeyInputConsumer {

	String getCurrentInputString();

	void setCurrentInputString(String inputString);

	int getMaxLength();

	boolean isValidInputString(String inputString, int cursor);

	int getCursorFromLast();

	void setCursorFromLast(int cursorFromLast);

	boolean isMultiline();

	void onDirectInputInitAfter();

	void onDirectInputFinalizeBefore();
}
