package udk.android.reader.view.pdf;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import udk.android.reader.pdf.CaretPosition;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.TextParagraph;
import udk.android.reader.pdf.selection.QuadrangleSelection;

/**
 * Text selection on a PDFView, from one character to another of a page, and column fit: the view
 * zoomed to one paragraph (the target) of a page, moved paragraph by paragraph. Points are a
 * page's pixels at a zoom, from its top-left.
 */
public class TextSelectionService {

	private final PDFView pdfView;
	private final List<TextSelectionListener> listeners = new CopyOnWriteArrayList<TextSelectionListener>();

	private int page;
	private CaretPosition start;
	private CaretPosition end;

	private boolean columnFit;
	private int targetPage;
	private int targetIndex;

	TextSelectionService(PDFView pdfView) {
		this.pdfView = pdfView;
	}

	/** The words of page hit by area (device space at dpi), in reading order. */
	public static List<String> instantGetHittedText(PDF pdf, int page, float dpi, RectF area) {
		return pdf.getTextInArea(page, dpi, area);
	}

	public void addListener(TextSelectionListener listener) {
		if(!listeners.contains(listener)) listeners.add(listener);
	}

	public void removeListener(TextSelectionListener listener) {
		listeners.remove(listener);
	}

	/** Starts a selection at the character at x, y of page; false when there is no text there. */
	boolean startSelection(int page, float zoom, float x, float y) {
		CaretPosition caret = pdfView.getPDF().findCaretPos(page, zoom, x, y);
		if(caret == null) {
			for(TextSelectionListener l : listeners) l.onNoSelectableTextInPage(new TextSelectionEvent(page));
			return false;
		}
		boolean wasSelected = isTextSelected();
		this.page = page;
		start = end = caret;
		if(!wasSelected) {
			for(TextSelectionListener l : listeners) l.onTextSelectionActivated(new TextSelectionEvent(page));
		}
		return true;
	}

	/** Moves the end of the selection to the character at x, y of its page. */
	void extendSelection(int page, float zoom, float x, float y) {
		if(start == null || page != this.page) return;
		CaretPosition caret = pdfView.getPDF().findCaretPos(page, zoom, x, y);
		if(caret != null) end = caret;
	}

	public boolean isTextSelected() {
		return start != null;
	}

	int getSelectedPage() {
		return page;
	}

	/** The selected text, null when nothing is selected. */
	public String getSelectedText() {
		return start == null ? null : pdfView.getPDF().getTextInRange(page, start, end);
	}

	/** One quadrangle per selected line, null when nothing is selected. */
	List<QuadrangleSelection> getSelectedRanges() {
		return start == null ? null : pdfView.getPDF().getHighlightInRange(page, start, end);
	}

	void dispose() {
		if(start == null) return;
		start = end = null;
		for(TextSelectionListener l : listeners) l.onTextSelectionDeactivated(new TextSelectionEvent(page));
	}

	public boolean isColumnFitActivated() {
		return columnFit;
	}

	/** The column fit target paragraph, as a list; empty without column fit. */
	public List<TextParagraph> getTextParagraphs() {
		List<TextParagraph> list = new ArrayList<TextParagraph>();
		if(columnFit) {
			List<TextParagraph> all = pdfView.getPDF().getTextParagraphList(targetPage);
			if(targetIndex < all.size()) list.add(all.get(targetIndex));
		}
		return list;
	}

	/** Fits the view to the paragraph at x, y of page; false when no paragraph is there. */
	boolean activateColumnFit(int page, float zoom, float x, float y) {
		List<TextParagraph> paragraphs = pdfView.getPDF().getTextParagraphList(page);
		for(int i = 0; i < paragraphs.size(); i++) {
			RectF bounds = paragraphs.get(i).getBounds(zoom);
			if(bounds != null && bounds.contains(x, y)) {
				columnFit = true;
				targetPage = page;
				targetIndex = i;
				pdfView.fitColumn(page, paragraphs.get(i));
				for(TextSelectionListener l : listeners) l.onColumnFitActivated(new TextSelectionEvent(page));
				return true;
			}
		}
		return false;
	}

	void deactivateColumnFit() {
		if(!columnFit) return;
		columnFit = false;
		for(TextSelectionListener l : listeners) l.onColumnFitDeactivated(new TextSelectionEvent(targetPage));
	}

	/** Fits the paragraph after the target, on the next page with text after the last one. */
	public void moveToNextTarget() {
		moveTarget(1);
	}

	public void moveToPrevTarget() {
		moveTarget(-1);
	}

	private void moveTarget(int step) {
		if(!columnFit) return;
		PDF pdf = pdfView.getPDF();
		int p = targetPage;
		int i = targetIndex + step;
		List<TextParagraph> paragraphs = pdf.getTextParagraphList(p);
		while(i < 0 || i >= paragraphs.size()) {
			p += step;
			if(!pdf.isValidPage(p)) return;
			paragraphs = pdf.getTextParagraphList(p);
			if(paragraphs.isEmpty()) {
				for(TextSelectionListener l : listeners) l.onNoSelectableTextInPage(new TextSelectionEvent(p));
			}
			i = step > 0 ? 0 : paragraphs.size() - 1;
		}
		targetPage = p;
		targetIndex = i;
		if(p != pdfView.getPage()) pdfView.pageKeepingColumnFit(p);
		pdfView.fitColumn(p, paragraphs.get(i));
		for(TextSelectionListener l : listeners) l.onColumnFitTargetChanged(new TextSelectionEvent(p));
	}
}
