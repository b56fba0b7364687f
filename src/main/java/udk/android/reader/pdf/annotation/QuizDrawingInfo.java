package udk.android.reader.pdf.annotation;

/**
 *
 * 퀴즈에서 보기를 설정할 때 값을 담을 컨테이너 객체 
 */
public class QuizDrawingInfo {


	/** 
	 *  일치시켜야 하는 PDF 내부의 정답 객관식 보기의 index 값 
	 */
	private int index;

	/** O 또는 X 등의 PDF 내부에 삽입된 text 영역에 일치시킬 text 값 */
	private String text;

	/** 정답처리 표시용 체크 */
	private boolean correct;

	/** 오답처리 표시용 체크 */
	private boolean incorrect;

	/** 정답보기 표시용 체크 */
	private boolean correctOption;




	/**
	 * The index defaults to 0, so an unset index cannot be told apart from the first option.
	 */
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public boolean isCorrect() {
		return correct;
	}
	public void setCorrect(boolean correct) {
		this.correct = correct;
	}
	/**
	 * isIncorrct and setIncorrct read and write the incorrect field.
	 */
	public boolean isIncorrct() {
		return incorrect;
	}
	public void setIncorrct(boolean incorrct) {
		this.incorrect = incorrct;
	}
	public boolean isCorrectOption() {
		return correctOption;
	}
	public void setCorrectOption(boolean correctOption) {
		this.correctOption = correctOption;
	}


}

/* end of QuizDrawingInfo.java */
