package udk.android.reader.view.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import udk.android.reader.pdf.FormService;
import udk.android.reader.pdf.annotation.QuizDrawingInfo;
import udk.android.reader.pdf.selection.RectangleSelection;

/**
 * The quiz of a PDFView's document: its form fields that have a default value, which is the
 * answer. Marking the grade puts an O on each field answered right and an X on each answered
 * wrong, marks the right option of a choice answered wrong, and shows the score; unmarking takes
 * the marks away. The view draws the marks over the pages.
 */
public class QuizService {

	private final PDFView pdfView;
	/** The marks, each with the widget it is drawn on. */
	private final Map<QuizDrawingInfo, RectangleSelection> marks = new LinkedHashMap<QuizDrawingInfo, RectangleSelection>();

	QuizService(PDFView pdfView) {
		this.pdfView = pdfView;
	}

	/** Grades the answered fields, shows the marks and the score (right / answered); afterWork runs after. */
	public void uiMarkGrade(Context context, Runnable afterWork) {
		FormService forms = pdfView.getPDF().getFormService();
		int right = 0;
		int answered = 0;
		synchronized(marks) {
			marks.clear();
			for(String name : forms.getFieldTitles()) {
				String answer = forms.getLegacyDefaultValue(name);
				String value = forms.getValue(name);
				if(answer == null || value == null || value.length() == 0 || "Off".equals(value)) continue;
				boolean correct = answer.equals(value);
				answered++;
				if(correct) right++;
				List<RectangleSelection> widgets = forms.getFieldBounds(name);
				mark(widgets, Math.max(0, option(forms, name, value, widgets.size())), correct ? "O" : "X", correct, false);
				int option = option(forms, name, answer, widgets.size());
				if(!correct && option >= 0) mark(widgets, option, null, false, true);
			}
		}
		pdfView.requestRendering();
		Toast.makeText(context, right + " / " + answered, Toast.LENGTH_SHORT).show();
		if(afterWork != null) afterWork.run();
	}

	public void uiUnmarkGrade(Context context, Runnable afterWork) {
		synchronized(marks) {
			marks.clear();
		}
		pdfView.requestRendering();
		if(afterWork != null) afterWork.run();
	}

	/** The widget of the option (export value) value of a choice, or -1. */
	private static int option(FormService forms, String name, String value, int count) {
		for(int i = 0; i < count; i++) {
			if(value.equals(forms.getExportValue(name, i))) return i;
		}
		return -1;
	}

	private void mark(List<RectangleSelection> widgets, int index, String text, boolean correct, boolean correctOption) {
		if(index >= widgets.size()) return;
		QuizDrawingInfo info = new QuizDrawingInfo();
		info.setIndex(index);
		info.setText(text);
		info.setCorrect(correct);
		info.setIncorrct(text != null && !correct);
		info.setCorrectOption(correctOption);
		marks.put(info, widgets.get(index));
	}

	/** Draws the marks of page, shown at bounds at zoom. */
	boolean draw(Canvas canvas, int page, RectF bounds, float zoom) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		boolean drawn = false;
		synchronized(marks) {
			for(Map.Entry<QuizDrawingInfo, RectangleSelection> e : marks.entrySet()) {
				if(e.getValue().getPage() != page) continue;
				RectF r = e.getValue().area(zoom);
				r.offset(bounds.left, bounds.top);
				QuizDrawingInfo info = e.getKey();
				paint.setColor(info.isCorrect() || info.isCorrectOption() ? 0xFF1E88E5 : 0xFFE53935);
				if(info.isCorrectOption()) {
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(Math.max(2, r.height() / 10));
					canvas.drawOval(r, paint);
				} else {
					paint.setStyle(Paint.Style.FILL);
					paint.setTextSize(r.height() * 1.5f);
					paint.setTextAlign(Paint.Align.CENTER);
					canvas.drawText(info.getText(), r.centerX(), r.bottom + r.height() / 4, paint);
				}
				drawn = true;
			}
		}
		return drawn;
	}
}
