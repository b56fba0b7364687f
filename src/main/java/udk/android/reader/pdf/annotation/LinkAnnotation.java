package udk.android.reader.pdf.annotation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.PDF;
import udk.android.util.AssignChecker;

/**
 * PDF Link 어노테이션
 *
 */
public class LinkAnnotation extends Annotation {

	/** 이 어노테이션 유형에 대해 사용되는 AttributeMap 의 키. Action 속성에 대한 Key Sequence */
	public static final String LINK_ANIMATION = "EZPDF_LINK.ANIMATION";

	/** 이 어노테이션 유형에 대해 사용되는 AttributeMap 의 키. 실행완료한 Action duration 속성에 대한 Key Sequence */
	public static final String LINK_COMPLETE_ANIMATION = "EZPDF_LINK.COMPLETE_ANIMATION";


	/** 이 어노테이션 유형의 타입명 */
	public static final String TYPE = "Link";


	/** 하이라이트 Paint 객체 */
	private Paint highlightPaint;
	/** 탭된 적이 있는지 여부 */
	private boolean tapped;
	/** Highlightning Mode */
	private String highlightingMode;
	/** 링크 애니매이션 */
	private int linkAnimation;
	private int linkCompleteAnimation;

	/** 탭된 효과를 내기 위한 Paint */
	private Paint tapEffectPaint;


	/**
	 * 생성자
	 */
	public LinkAnnotation(PDF source, int page, double[] pdfBox) {
		super(source, page, pdfBox);

		// The tap effect paint exists only when this flag is on. drawLinkHighlight uses it only
		// under the same flag, so the two checks must change together.
		if (LibConfiguration.USE_ANNOTATION_TAPPED_EFFECT_ADVANCED) {
			this.tapEffectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			this.tapEffectPaint.setStyle(Paint.Style.STROKE);
			this.tapEffectPaint.setColor(0x22880055);
			this.tapEffectPaint.setStrokeWidth(6);
		}
	}


	/**
	 * Link annotations can never be removed by the user.
	 */
	@Override
	public boolean isRemovable() {
		// Link 어노테이션은 삭제가 불가능하다.
		return false;
	}

	@Override
	public void draw(Canvas canvas, float zoom) {
		// do nothing.
	}

	/* ------------------------------ */
	/* 타입 정보 메소드 */
	/* ------------------------------ */

	@Override
	public String getTypeName() {
		return TYPE;
	}


	@Override
	public String getDisplayedTypeName() {
		return this.getTypeName();
	}


	@Override
	public boolean isDelegatedDraw() {
		// The caller draws this annotation, so draw() does nothing and the highlight comes from
		// drawLinkHighlight.
		return true;
	}

	/**
	 * 링크 어노테이션이 클릭되었을 때 그릴 Highlight 용 색상을 설정한다.
	 *
	 * @param color
	 */
	public void setLinkHighlightColor(int color) {
		// The paint is created on the first color set. Until then drawLinkHighlight draws no
		// highlight rectangle.
		if (highlightPaint == null) {
			highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		}

		highlightPaint.setColor(color);
	}

	/**
	 * Link 어노테이션에 대한 Highlight 표시를 하도록 지정한다.
	 *
	 * @param canvas
	 * @param zoom
	 */
	public void drawLinkHighlight(Canvas canvas, float zoom) {
		// 클릭되었을때 표시될 Highlight 가 있는 경우 draw
		if (highlightPaint != null) {
			canvas.drawRect(area(zoom), highlightPaint);
		}

		// The effect is drawn only after a tap and only with a mode set. "I" fills the area, "O"
		// strokes its outline, "P" strokes the left and top edges only, and any other mode draws
		// nothing.
		if(LibConfiguration.USE_ANNOTATION_TAPPED_EFFECT_ADVANCED && this.tapped && AssignChecker.isAssigned(highlightingMode)){

			if(this.highlightingMode.equalsIgnoreCase("I")) {
				this.tapEffectPaint.setStyle(Paint.Style.FILL);
			}else if(this.highlightingMode.equalsIgnoreCase("O")){
				// config 를 기본값으로 유지
			}
			else if(this.highlightingMode.equalsIgnoreCase("P")){
				// 왼쪽과 위쪽 테두리를 그린다
				RectF rect = this.area(zoom);
				// The path runs bottom-left to top-left to top-right and stays open, so only two
				// edges are stroked.
				Path path = new Path();
				path.moveTo(rect.left, rect.bottom);
				path.lineTo(rect.left, rect.top);
				path.lineTo(rect.right, rect.top);
				canvas.drawPath(path, this.tapEffectPaint);
				// Returns early so the full rectangle below is not drawn for mode "P".
				return;
			}
			else{
				return;
			}
			canvas.drawRect(area(zoom), this.tapEffectPaint);
		}
	}

	public boolean isTapped() {
		return tapped;
	}

	public void setTapped(boolean tapped) {
		this.tapped = tapped;
	}


	public void setHighlightingMode(String highlightingMode) {
		this.highlightingMode = highlightingMode;
	}

	public int getLinkAnimation() {
		return linkAnimation;
	}

	public void setLinkAnimation(int linkAnimation) {
		this.linkAnimation = linkAnimation;
	}

	public int getLinkCompleteAnimation() {
		return linkCompleteAnimation;
	}

	public void setLinkCompleteAnimation(int linkCompleteAnimation) {
		this.linkCompleteAnimation = linkCompleteAnimation;
	}

}

/* end of LinkAnnotation.java */
