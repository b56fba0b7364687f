/*
 * Reads a PDF aloud one paragraph at a time through TTSService, following either the current page
 * or the column-fit target of the text selection service. startReading registers the listeners
 * and, once the TTS UI is ready, loads the skip list and calls reloadParagraphs, which fills
 * paragraphs and starts readNextParagraph. Each read step advances paragraphIndex, strips the skip
 * strings, plays the text and moves the view focus. After the last paragraph it turns the page or
 * target, and the page and column-fit events call reloadParagraphs again. Pause, resume, previous
 * and next only shift paragraphIndex and paused before reading again, and endReading detaches and
 * resets everything.
 */
package udk.android.reader.view.pdf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.RectF;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.PDFEvent;
import udk.android.reader.pdf.PDFListener;
import udk.android.reader.pdf.TextParagraph;
import udk.android.reader.pdf.selection.QuadrangleSelection;
import udk.android.reader.res.Message;
import udk.android.tts.TTSService;
import udk.android.util.AssignChecker;
import udk.android.util.LogUtil;
import udk.android.util.SystemUtil;

public class PDFReadingService implements TextSelectionListener, PDFListener {

	private PDFView pdfView;
	/**
	 * Strings removed from each paragraph before it is spoken; stored in configuration under
	 * ttsexceptions joined by #DM@, and null when none are set.
	 */
	private String[] skipExceptions;
	private boolean readingActive;
	private TTSService tts = new TTSService();
	
	/**
	 * Paragraphs being read; null when the loop has stopped or a turn to another page or target is
	 * pending.
	 */
	private List<TextParagraph> paragraphs;
	/**
	 * Index of the paragraph last started; -1 means none yet, because readNextParagraph increments
	 * before reading.
	 */
	private int paragraphIndex;
	private boolean paused;
	/**
	 * Spoken in place of an empty paragraph list, for page mode and for column-fit mode
	 * respectively.
	 */
	private String pageFallbackText;
	private String selectionFallbackText;
	/**
	 * Obtained from the view on the first startReading and released in endReading.
	 */
	private TextSelectionService textSelectionService;
	
	public PDFReadingService(PDFView pdfView) {
		this.pdfView = pdfView;
	}
	
	/**
	 * Builds the stored or editable form of the skip list: each entry AssignChecker accepts is
	 * followed by delim, then a regex anchored at the end cuts the trailing delim, so entries a
	 * and b with a newline give a, newline, b.
	 */
	private String joinExceptions(String delim) throws Exception {
		StringBuffer sb = new StringBuffer();
		if(skipExceptions != null) {
			for(int i = 0; i < skipExceptions.length; i++) {
				if(AssignChecker.isAssigned(skipExceptions[i])) {
					sb.append(skipExceptions[i]).append(delim);
				}
			}
		}
		String text = sb.toString();
		text = text.replaceAll(delim + "$", "");
		return text;
	}
	
	private void reloadParagraphs() {
		PDF pdf = pdfView.getPDF();
		if(textSelectionService.isColumnFitActivated()) {
			paragraphs = textSelectionService.getTextParagraphs();
			// An empty list becomes one paragraph of fallback text, so something is spoken and the
			// end-of-list branch still moves on to the next target.
			if(AssignChecker.isEmpty(paragraphs)) {
				paragraphs = new ArrayList<TextParagraph>();
				TextParagraph paragraph = new TextParagraph();
				paragraph.setText(selectionFallbackText);
				paragraphs.add(paragraph);
			}
		} else {
			paragraphs = pdf.getTextParagraphList(pdf.getPage());
			if(AssignChecker.isEmpty(paragraphs)) {
				paragraphs = new ArrayList<TextParagraph>();
				TextParagraph paragraph = new TextParagraph();
				paragraph.setText(pageFallbackText);
				paragraphs.add(paragraph);
			}
		}
		// Reset to -1 so the first increment in readNextParagraph lands on index 0.
		paragraphIndex = -1;
		paused = false;
		readNextParagraph();
	}
	
	/**
	 * One step of the reading loop, run at once on the calling thread; the anonymous Runnable
	 * hands itself to tts.play, so whenever TTS runs that callback the same checks repeat and the
	 * next paragraph follows. While paused, or with a null list, the step speaks nothing.
	 */
	private void readNextParagraph() {
		new Runnable() {
			@Override public void run() {
				if(!isActivatedAsPausing() && paragraphs != null) {
					if(!isActivated()) {
						paragraphs = null;
					} else if(paragraphs.size() - 1 <= paragraphIndex) {
						// All paragraphs are read: the list is dropped and the page or target
						// advances; new paragraphs come only when an event handler calls
						// reloadParagraphs.
						paragraphs = null;
						if(textSelectionService.isColumnFitActivated()) {
							textSelectionService.moveToNextTarget();
						} else {
							pdfView.nextPage();
						}
					} else if(-1 > paragraphIndex) {
						// An index below -1 means stepping back past the first paragraph, so the
						// previous page or target is shown instead.
						paragraphs = null;
						if(textSelectionService.isColumnFitActivated()) {
							textSelectionService.moveToPrevTarget();
						} else {
							pdfView.prevPage();
						}
					} else {
						// The increment comes before the read, which is why pause and previous
						// subtract from the index.
						paragraphIndex++;
						TextParagraph paragraph = paragraphs.get(paragraphIndex);
						String text = paragraph.getText();
						try {
							if(skipExceptions != null) {
								for(String ex : skipExceptions) {
									if(ex != null) {
										text = text.replace(ex, "");
									}
								}
							}
						} catch(Exception ignore) {LogUtil.e(ignore);}
						tts.play(pdfView.getContext(), text, this);
						// Page mode only: the paragraph is brought into view when the rendered
						// page covers the whole surface.
						if(!textSelectionService.isColumnFitActivated()) {
							RectF r = paragraph.getBounds(pdfView.getZoom());
							RenderedPDF renderedPDF = pdfView.getRenderedPDF();
							RenderedSurface surface = pdfView.getRenderedSurface();
							if(renderedPDF.getBounds().contains(surface.getBounds())) {
								// The target area is the surface inset by a fifth of its shorter
								// side; for 1080x1920 the inset is 216, giving 216,216 to
								// 864,1704.
								int edge = surface.width > surface.height ? surface.height : surface.width;
								int edgebound = edge / 5;
								// In double-page view, bounds of a paragraph on the right page are
								// shifted by half the rendered width.
								if(r != null && pdfView.getPDF().getMultiplConfigurationService().get_DOUBLE_PAGE_VIEWING() && !pdfView.getPDF().isLeftInDoublePageView()) {
									r.offset(renderedPDF.width() / 2, 0);
								}
								AnimationService animationService = pdfView.getAnimationService();
								if(r != null) {
									animationService.startMoveFocus(r, 
											new RectF(edgebound, edgebound, surface.width - edgebound, surface.height - edgebound),
											true);
								}
							}
						}
					}
				}
				// Runs on every step, so the highlighted ranges redraw even when nothing was
				// spoken.
				pdfView.getRenderedPDF().requestRendering();
			}
		}.run();
	}
	
	public void dispose() {
		tts.dispose();
	}
	
	/**
	 * Detaches from the PDF and text selection listeners so no later event restarts reading; the
	 * text selection service is fetched again on the next startReading.
	 */
	public void endReading() {
		pdfView.getPDF().removeListener(this);
		if(textSelectionService != null) {
			textSelectionService.removeListener(this);
			textSelectionService = null;
		}
		skipExceptions = null;
		readingActive = false;
		paragraphs = null;
		paragraphIndex = -1;
		tts.stop(pdfView.getContext());
		pdfView.getRenderedPDF().requestRendering();
	}
	
	/**
	 * Null before the first paragraph (index -1), after endReading, or when the index is out of
	 * range.
	 */
	public TextParagraph getCurrentTextParagraph() {
		if(paragraphs == null) {
			return null;
		}
		if(paragraphIndex < 0 || paragraphIndex >= paragraphs.size()) {
			return null;
		}
		return paragraphs.get(paragraphIndex);
	}

	/**
	 * Ranges of the paragraph being read, for highlighting; null when there is none.
	 */
	public List<QuadrangleSelection> getCurrentTextRanges() {
		TextParagraph textParagraph = getCurrentTextParagraph();
		if(textParagraph != null) {
			return textParagraph.getRanges();
		}
		return null;
	}

	public boolean isActivated() {
		return readingActive;
	}
	
	public boolean isActivatedAsPausing() {
		return isActivated() && paused;
	}
	
	public boolean isActivatedAsPlaying() {
		return isActivated() && !paused;
	}
	
	/**
	 * Clears the pause so the step is not blocked, then reads the paragraph after paragraphIndex.
	 */
	public void nextParagraph() {
		if(isActivatedAsPausing()) {
			paused = false;
		}
		readNextParagraph();
	}
	
	/* 이벤트 */

	@Override
	public void onClose(PDFEvent event) {
		if(readingActive) {
			endReading();
		}
	}
	
	@Override
	public void onColumnFitActivated(TextSelectionEvent event) {
		if(readingActive) {
			reloadParagraphs();
		}
	}

	@Override
	public void onColumnFitDeactivated(TextSelectionEvent event) {
		if(readingActive) {
			reloadParagraphs();
		}
	}
	
	@Override
	public void onColumnFitTargetChanged(TextSelectionEvent event) {
		if(readingActive) {
			reloadParagraphs();
		}
	}

	@Override
	public void onMemoryLack(PDFEvent event) {}

	@Override
	public void onNeedLoadingEnd() {}

	@Override
	public void onNeedLoadingStart() {}
	
	@Override
	public void onNoSelectableTextInPage(TextSelectionEvent event) {}

	@Override
	public void onOpen(PDFEvent event) {}

	@Override
	public void onPDFReady(PDFEvent event) {}

	@Override
	public void onStatusChanged(PDFEvent event) {
		if(readingActive) {
			// Page events reload only in page mode; in column-fit mode the target events above do
			// it.
			if(event.pageEvented && !textSelectionService.isColumnFitActivated()) {
				reloadParagraphs();
			}
		}
	}

	@Override
	public void onStatusChanging(PDFEvent event) {}

	@Override
	public void onTextSelectionActivated(TextSelectionEvent event) {}

	@Override
	public void onTextSelectionDeactivated(TextSelectionEvent event) {}
	
	/**
	 * Steps paragraphIndex back by one so resumeReading reads the interrupted paragraph again:
	 * with index 4 playing, pause leaves 3 and resume increments it back to 4.
	 */
	public void pauseReading() {
		if(!isActivatedAsPlaying()) {
			return;
		}
		paused = true;
		paragraphIndex--;
		tts.stop(pdfView.getContext());
		pdfView.requestRendering();
	}
	
	/**
	 * Goes back two so the increment in readNextParagraph lands one before the current paragraph:
	 * index 4 becomes 2, then 3 is read. The clamp to -1 makes the first paragraph the lowest
	 * reachable one.
	 */
	public void prevParagraph() {
		paragraphIndex -= 2;
		if(paragraphIndex < -1) {
			paragraphIndex = -1;
		}
		if(isActivatedAsPausing()) {
			paused = false;
		}
		readNextParagraph();
	}
	
	public void resumeReading() {
		if(!isActivatedAsPausing()) {
			return;
		}
		paused = false;
		readNextParagraph();
	}
	
	/**
	 * Speaks one string outside the paragraph loop: any active reading is ended first, TTS is set
	 * to LibConfiguration.TTS_LANGUAGE, and the empty callback means nothing follows playback.
	 */
	public void startInstantReading(String text) {
		if(isActivated()) {
			pdfView.endReading();
		}
		Context context = pdfView.getContext();
		tts.init(pdfView.getContext(), new Locale(LibConfiguration.TTS_LANGUAGE), new Runnable() {
			public void run() {
				tts.play(context, text, new Runnable() {
					public void run() {
					}
				});
			}
		});
	}

	/**
	 * The pt strings go to tts.uiInit and the two Fb strings become the fallback texts; reading
	 * starts only inside the uiInit callback.
	 */
	public void startReading(
			Runnable preparedAction,
			String pt1,
			String pt2,
			String ptSkip,
			String ptSetting,
			String ptClose,
			String ptLastPage,
			String ptFirstPage,
			String pageFb,
			String selectionFb) {
		// The text selection listener is added only when no service is held, so repeated calls do
		// not register it twice.
		if(textSelectionService == null) {
			textSelectionService = pdfView.getTextSelectionService();
			textSelectionService.addListener(this);
		}
		pdfView.getPDF().addListener(this);
		pageFallbackText = pageFb;
		selectionFallbackText = selectionFb;
		tts.uiInit(pdfView.getContext(), new Runnable() {
			public void run() {
				readingActive = true;
				
				try {
					skipExceptions = null;
					// The skip list is read from configuration; any failure is logged and leaves
					// it null.
					String exceptionText = pdfView.getPDF().getConfiguration().getString("ttsexceptions", null);
					if(AssignChecker.isAssigned(exceptionText)) {
						skipExceptions = exceptionText.split("#DM@");
					}
				} catch (Exception ignore) {LogUtil.e(ignore);}
				
				reloadParagraphs();
				// preparedAction runs after the first paragraph has been started.
				if(preparedAction != null) {
					preparedAction.run();
				}
			}
		}, pt1, pt2, ptSkip, ptSetting, ptClose, ptLastPage, ptFirstPage);
	}

	/**
	 * Lets the user edit the skip list, one entry per line, while reading is active; confirm
	 * replaces the list (null for empty text) and saves it joined by #DM@, and cancel keeps the
	 * old list.
	 */
	public void uiRegistExceptions() {
		if(!isActivated()) {
			return;
		}
		final Context context = pdfView.getContext();
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		final EditText editText = new EditText(context);
		try {
			editText.setText(joinExceptions("\n"));
		} catch (Exception ignore) {LogUtil.e(ignore);}
		layout.addView(editText);
		
		if(SystemUtil.needWhiteBackgroundForTheme(context)) {
			layout.setBackgroundColor(Color.WHITE);
		}

		new AlertDialog.Builder(context)
			.setTitle(Message.PLEASE_REGISTER_SKIPPED_WITH_LINE_DELIMITER)
			.setView(layout)
			.setPositiveButton(Message.CONFIRM, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String text = editText.getText().toString();
					String[] newLines = null;
					if(AssignChecker.isAssigned(text)) {
						newLines = text.split("\n");
					}
					skipExceptions = newLines;
					try {
						pdfView.getPDF().getConfiguration()
							.updateSettingDirectly("ttsexceptions", joinExceptions("#DM@"));
					} catch (Exception ignore) {LogUtil.e(ignore);}
				}
			})
			.setNegativeButton(Message.CANCEL, null)
			.show();
	}
	
}
