package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PDF;

/**
 * Movie 어노테이션
 *
 */
public class MovieAnnotation extends MediaAnnotation {

	/** 이 어노테이션 유형의 타입명 */
	public static final String TYPE = "Movie";


	/**
	 * 생성자
	 *
	 * @param source
	 * @param page
	 * @param pdfBox
	 */
	public MovieAnnotation(PDF source, int page, double[] pdfBox) {
		super(source, page, pdfBox);
	}


	/* ----------------------------- */
	/* 타입 정보 관련 메소드 */
	/* ----------------------------- */

	@Override
	public String getTypeName() {
		// "Movie" is the type name, and the displayed name is the same string.
		return TYPE;
	}


	@Override
	public String getDisplayedTypeName() {
		return this.getTypeName();
	}

}

/* end of MovieAnnotation.java */
