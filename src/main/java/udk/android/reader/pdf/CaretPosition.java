package udk.android.reader.pdf;

/**
 * A character of a page's text: the word in reading order and the character in that word, both
 * from 0.
 */
public class CaretPosition {

	public int wordIndex;
	public int charIndex;

	public CaretPosition(int wordIndex, int charIndex) {
		this.wordIndex = wordIndex;
		this.charIndex = charIndex;
	}
}
