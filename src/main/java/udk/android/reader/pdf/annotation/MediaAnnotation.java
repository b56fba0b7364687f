package udk.android.reader.pdf.annotation;

import android.graphics.Canvas;

import udk.android.reader.pdf.PDF;

/**
 * Media Annotation (Movie, RichMedia) 기능을 위한 Annotation
 */
public abstract class MediaAnnotation extends Annotation {

	/** 이 어노테이션 유형에 대해 사용되는 AttributeMap 의 키. 포스터 이미지의 별도 표시 여부에 대한 Key Sequence */
	public static final String SCREEN_TOGGLE_POSTER = "EZPDF_SCREEN_TOGGLE_POSTER";

	/** 스크린 화면 전환을 위한 유형: 일반 window */
	public static final int SCREEN_TYPE_FLOATING_WINDOW = 0;
	/** 스크린 화면 전환을 위한 유형: 전체 화면 */
	public static final int SCREEN_TYPE_FULLSCREEN_WINDOW = 1;
	/** 스크린 화면 전환을 위한 유형: 화면 가리기 */
	public static final int SCREEN_TYPE_HIDDEN_WINDOW = 2;
	/** 스크린 화면 전환을 위한 유형: 아예 어노테이션 영역처럼 보이기 */
	public static final int SCREEN_TYPE_ANNOTATION_AREA = 3;

	/** 사용자가 Media 애노테이션에 대해 편집 가능한지 여부 정보 조회를 위한 Marking 키 */
	public static final String MARKING_EDITABLE_KEY = "policy.editable";
	/** 사용자가 Media 애노테이션에 대해 편집 가능한 Marking 값 */
	public static final String MARKING_EDITABLE_VALUE = "user";


	/**
	 * 생성자
	 *
	 * @param source
	 * @param page
	 * @param pdfBox
	 */
	public MediaAnnotation(PDF source, int page, double[] pdfBox) {
		super(source, page, pdfBox);
	}

	@Override
	public boolean isRemovable() {
		// Media 어노테이션은 삭제가 불가능하다.
		return false;
	}

	/**
	 * Because this returns true, callers must show these annotations themselves. draw() is
	 * intentionally empty.
	 */
	@Override
	public boolean isDelegatedDraw() {
		// Movie, RichMedia 애노테이션은 밖에서 처리하므로 직접 그리지는 않는다.
		return true;
	}

	@Override
	public void draw(Canvas canvas, float zoom) {
		// do nothing
	}

	/**
	 * 이 어노테이션이 사용자가 직접 편집 가능한지 여부를 조회한다.
	 * @return
	 */
	public boolean isUserEditable() {
		// Editable only when the marking equals "user" exactly. A missing (null) marking gives
		// false, because equals is called on the constant.
		return MARKING_EDITABLE_VALUE.equals(b().getAnnotationStringValue(this, MARKING_EDITABLE_KEY));
	}


}

/* end of MediaAnnotation.java */
