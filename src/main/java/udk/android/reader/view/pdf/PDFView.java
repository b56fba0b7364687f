package udk.android.reader.view.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDFileSpecification;
import org.apache.pdfbox.pdmodel.interactive.action.type.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.type.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.type.PDActionLaunch;
import org.apache.pdfbox.pdmodel.interactive.action.type.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.Bookmark;
import udk.android.reader.pdf.BookmarkService;
import udk.android.reader.pdf.ExtraOpenOptions;
import udk.android.reader.pdf.FormService;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.PDFEvent;
import udk.android.reader.pdf.PDFException;
import udk.android.reader.pdf.PDFListener;
import udk.android.reader.pdf.TextAnnotationUserData;
import udk.android.reader.pdf.TextParagraph;
import udk.android.reader.pdf.TextSearchEvent;
import udk.android.reader.pdf.TextSearchListener;
import udk.android.reader.pdf.TextSearchService;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.AnnotationService;
import udk.android.reader.pdf.annotation.FreeTextAnnotation;
import udk.android.reader.pdf.annotation.HighlightAnnotation;
import udk.android.reader.pdf.annotation.InkAnnotation;
import udk.android.reader.pdf.annotation.LinkAnnotation;
import udk.android.reader.pdf.annotation.MediaAnnotation;
import udk.android.reader.pdf.annotation.StrikeOutAnnotation;
import udk.android.reader.pdf.annotation.TextMarkupAnnotation;
import udk.android.reader.pdf.annotation.UnderlineAnnotation;
import udk.android.reader.pdf.selection.QuadrangleSelection;
import udk.android.reader.pdf.selection.RectangleSelection;
import udk.android.reader.res.Message;
import udk.android.reader.view.PDFMediaPlayerView;
import udk.android.reader.view.pdf.menu.bottomtoolbar.PDFMediaControlToolbar;
import udk.android.reader.view.pdf.ui.navigation.BookmarkNavigationExView;
import udk.android.reader.view.pdf.ui.navigation.NavigationQuickBar;
import udk.android.reader.view.pdf.ui.navigation.NavigationService;
import udk.android.reader.view.pdf.ui.navigation.PageNavigationExView;
import udk.android.reader.view.pdf.ui.navigation.SearchNavigationExView;
import udk.android.util.ActivityUtil;
import udk.android.util.CancelableProcessCallback;
import udk.android.util.InstanceFactory;
import udk.android.util.LogUtil;
import udk.android.util.Workable;
import udk.android.widget.Alerter;
import udk.android.widget.media.MediaPlayView;

/**
 * The view that shows a PDF: the current page, or its double page spread, at a zoom from the one
 * that fits it (LibConfiguration.ZOOM_MIN_DEFAULT_METHOD) to ZOOM_MAX, scrolled by drags, zoomed
 * by pinches, turned by flings. A long press selects text (or the annotation there), a double
 * tap fits the paragraph there (column fit), a tap goes to annotations (selected, or a movie or
 * sound played), links, form fields and the listeners. The page images leave out the annotations,
 * which are drawn over them; while a note-making mode is on its touches make the note. The
 * document opens on a thread; the listeners are called on the UI thread.
 *
 * The engine (PDFBox) carries its own fonts and character maps, so there are no resources to
 * extract before a document opens.
 */
public class PDFView extends FrameLayout implements PDFListener, RenderListener, RenderedSurfaceListener {

	/** The zoom range of the zoom bar (pixels per point); the least zoom shown is the fitting one. */
	public static final float ZOOM_MIN = 0.25f;
	public static final float ZOOM_MAX = 5f;
	/** updateFitDirectly: fit the page's width (2 its height, 3 the whole page). */
	public static final int FIT_WIDTH = 1;

	private static final String PAGE_USER_DATA = "PageUserData";

	private static final PDFViewInnerFactory INNER_FACTORY = new PDFViewInnerFactory() {
		@Override
		public PDFViewInner newPDFViewInner(PDFView outter) {
			return new PDFViewInnerFlat(outter);
		}
	};

	/** How pages are shown. This view shows them as they are (PDF) and offers no other mode. */
	public enum ViewMode { PDF, THUMBNAIL, TEXTREFLOW }

	public interface OnViewPageChangeListener {
		void onViewPageChange(int page);
	}

	public interface OnPDFReadyListener {
		void onPDFReady();
	}

	/** Asked to close the view's document, e.g. when it could not be opened. */
	public interface OnPDFCloseListener {
		void onRequestPDFClose();
	}

	/** Told of a tap before the view handles it; true when it took the tap. */
	public interface OnPreTapListener {
		boolean onPreTap(MotionEvent event);
	}

	/** Shows the document's media full screen or in popups. */
	public interface OnMediaPopupListener {
		void onFullScreenStart(View contentView);

		void onFullScreenEnd(View contentView);

		void onPDFFullScreen(Uri uri);

		void onPDFHiddenWindow(Uri uri);

		void onPDFPopUp(Uri uri, int width, int height, int flag, boolean matchWindowWidth);

		void onPopup(View contentView, int width, int height, int flag, boolean matchWindowWidth);

		void onPopdown(View contentView);
	}

	/** Lets only the touches it allows reach the view's own handling. */
	public interface InteractionFilter {
		boolean isAllowed(MotionEvent event);
	}

	/**
	 * Told of a freehand being drawn (addAnnotationFreehandStart): its start (containerType 0,
	 * the page), each line, undo and redo, and its end; id is the note's name once it is added.
	 */
	public interface OnAnnotationFreehandCreatingListener {
		void onStart(int containerType, String id);

		void onNewLineStart();

		void onNewLine(String id);

		void onUndo(String id);

		void onRedo(String id);

		void onEndConfirm(String id);

		void onEndCancel(int containerType, String id);
	}

	/** Told of a tap on an annotation first; true when it took the tap. */
	public interface OnAnnotationTapListener {
		boolean onAnnotationTapped(Annotation annotation, MotionEvent event);
	}

	/** Told when a media of the document starts, starts or stops playing, and ends. */
	public interface MediaPlayStateListener {
		void onMediaActivated(Uri media);

		void onMediaPlayStateChanged(Uri media, boolean playing);

		void onMediaDeactivated(Uri media);
	}

	/** Shows a video full screen (the media control toolbar's full screen button). */
	public interface OnFullScreenVideoListener {
		void onFullScreenVideoStart(Uri uri);
	}

	/** The state render threads look at. */
	public class ViewState {

		/** A document is open and there is a laid out surface to draw it on. */
		public boolean isValidForRender() {
			return isOpened() && !isClosedOrReadyForClose() && fitted && innerVisible && inner.isValidSurface() && surface.width > 0 && surface.height > 0;
		}

		int getPage() {
			return PDFView.this.getPage();
		}

		/** The left page of the current spread. */
		int getSpreadPage() {
			return shownPages(getPage())[0];
		}

		float coverOffset(int page, float zoom) {
			return PDFView.this.coverOffset(page, zoom);
		}
	}

	/** An outline item: its title, whether it has kids, and whether it leads to a page. */
	public class Outline {

		private final int id;
		private final String title;
		private final boolean hasKids;
		private final int destPage;

		Outline(int id, String title, boolean hasKids, int destPage) {
			this.id = id;
			this.title = title;
			this.hasKids = hasKids;
			this.destPage = destPage;
		}

		public int getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public boolean isHasKids() {
			return hasKids;
		}

		public boolean isTypePage() {
			return destPage > 0;
		}
	}

	/** The work a touch selection runs when it ends (textSelectionWorkStart). */
	private static class SelectionWork {
		final Runnable work;
		final boolean continuous;
		final boolean skipContextMenu;
		/** The drag listener of a continuous markup mode, which ends when another takes its place. */
		InteractionService.DragListener mode;

		SelectionWork(Runnable work, boolean continuous, boolean skipContextMenu) {
			this.work = work;
			this.continuous = continuous;
			this.skipContextMenu = skipContextMenu;
		}
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final PDF pdf;
	private final ViewState viewState = new ViewState();
	private final RenderedSurface surface = new RenderedSurface();
	private final RenderedPDF renderedPDF = new RenderedPDF(this);
	private final ZoomService zoomService = new ZoomService(this);
	private final AnimationService animationService = new AnimationService(this);
	private final RenderDataManagerDefault renderDataManager;
	private final TextSelectionService textSelectionService = new TextSelectionService(this);
	private final TextSearchService textSearchService;
	private final BookmarkService bookmarkService;
	private final InteractionService interactionService = new InteractionService();
	private final KeyInputServiceEx2 keyInputService;
	private final PDFReadingService readingService;
	private final NavigationService navigationService = new NavigationService();
	private final PDFViewInner inner;
	private final AnnotationCreatingService creating = new AnnotationCreatingService(this);
	private final MediaPlayService media = new MediaPlayService(this);
	private final QuizService quizService = new QuizService(this);
	private final AnnotationScanService annotationScanService;
	private final MediaAnnotationScanService mediaAnnotationScanService;
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;

	private ImageView loadingView;
	private boolean navigationInited;
	private LinearLayout navigationBar;
	private volatile boolean innerVisible;
	private volatile boolean fitted;
	private boolean opening;
	private boolean keepColumnFit;
	private volatile float panX;
	private volatile float panY;
	private String[] labels;
	private final Map<COSDictionary, Integer> outlineIds = new IdentityHashMap<COSDictionary, Integer>();
	private final List<PDOutlineItem> outlineItems = new ArrayList<PDOutlineItem>();
	private SelectionWork selectionWork;
	private boolean selecting;
	private boolean contextMenuActivated;

	private PDFViewListener listener;
	private PDFViewRenderListener renderListener;
	private PDFViewReopenListener reopenListener;
	private PDFViewContextMenuListener contextMenuListener;
	private PDFViewFormListener formListener;
	private OnViewPageChangeListener pageChangeListener;
	private OnMediaPopupListener mediaPopupListener;
	private OnPDFCloseListener closeListener;
	private OnPDFReadyListener readyListener;
	private OnPreTapListener preTapListener;
	private InteractionFilter interactionFilter;
	private OnAnnotationTapListener annotationTapListener;
	private OnFullScreenVideoListener fullScreenVideoListener;

	public PDFView(Context context) {
		this(context, null);
	}

	public PDFView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pdf = new PDF(context);
		pdf.addListener(this);
		textSearchService = new TextSearchService(pdf);
		bookmarkService = new BookmarkService(pdf);
		annotationScanService = new AnnotationScanService(pdf);
		mediaAnnotationScanService = new MediaAnnotationScanService(pdf);
		renderDataManager = new RenderDataManagerDefaultEx(viewState, pdf, surface, renderedPDF, zoomService);
		renderDataManager.setRenderListener(this);
		keyInputService = new KeyInputServiceEx2(this);
		readingService = new PDFReadingService(this);
		surface.addListener(this);
		inner = INNER_FACTORY.newPDFViewInner(this);
		addView(inner.asView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		textSelectionService.addListener(new TextSelectionListener() {
			public void onColumnFitActivated(TextSelectionEvent event) {
				fire(new ListenerCall() { void call(PDFViewListener l, PDFViewEvent e) { l.onColumnFitActivated(e); } }, null);
			}

			public void onColumnFitDeactivated(TextSelectionEvent event) {
				fire(new ListenerCall() { void call(PDFViewListener l, PDFViewEvent e) { l.onColumnFitDeactivated(e); } }, null);
			}

			public void onColumnFitTargetChanged(TextSelectionEvent event) {}

			public void onNoSelectableTextInPage(TextSelectionEvent event) {}

			public void onTextSelectionActivated(TextSelectionEvent event) {
				requestRendering();
			}

			public void onTextSelectionDeactivated(TextSelectionEvent event) {
				requestRendering();
			}
		});
		textSearchService.addListener(new TextSearchListener() {
			public void onTextSearchStarted(TextSearchEvent event) {}

			public void onTextSearchedInPage(TextSearchEvent event) {
				requestRendering();
			}

			public void onTextSearchFinished(TextSearchEvent event) {}

			public void onTextSearchDisposed(TextSearchEvent event) {
				requestRendering();
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				tapped(e);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				doubleTapped(e);
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				longPressed(e);
			}

			@Override
			public boolean onScroll(MotionEvent down, MotionEvent move, float distanceX, float distanceY) {
				InteractionService.DragListener drag = interactionService.getDragListener();
				if(drag == null || !drag.onDrag(down, move, distanceX, distanceY)) setPan(panX + distanceX, panY + distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
				flung(velocityX, velocityY);
				return true;
			}
		});
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				zoomService.begin();
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				applyZoom(zoomService.clamp(getZooming() * detector.getScaleFactor()), detector.getFocusX(), detector.getFocusY(), true);
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				zoomService.end();
				zoomChanged();
			}
		});
	}

	/** Whether resources must be extracted before opening a document: never for this engine. */
	public static boolean needExtractResource(Context context) {
		return false;
	}

	/** Extracts the resources documents need; this engine needs none. */
	public static void extractResource(Context context, Context env) {
	}

	/** Extracts the resources off the UI thread, then runs callback on it. */
	public static void extractResourceASync(final Activity activity, View containerEffectView, String message, final Runnable callback, String errorMessage) {
		new Thread() {
			@Override
			public void run() {
				extractResource(activity, activity);
				if(callback != null) activity.runOnUiThread(callback);
			}
		}.start();
	}

	//------------------------------------------------------------------------------------------
	// open, close, save
	//------------------------------------------------------------------------------------------

	public void openPDF(String path, int page) {
		openPDF(path, page, null);
	}

	/**
	 * Opens the file at path on a thread and shows page (page 1 when it is not one of the
	 * document's), asking for the password of a protected document; onOpenCompleted follows. A
	 * document that can't be opened has the close listener asked to close.
	 */
	public void openPDF(final String path, final int page, final ExtraOpenOptions options) {
		if(isOpened()) closePDF();
		showLoading(true);
		open(path, page, options, null);
	}

	/** Opens on a thread with password; without one, a document that needs it asks for it. */
	private void open(final String path, final int page, final ExtraOpenOptions options, final String password) {
		new Thread("PDFViewOpen") {
			@Override
			public void run() {
				boolean opened = false;
				boolean failed = false;
				try {
					opened = pdf.open(getContext(), path, null, null, password, password, options);
				} catch(PDFException e) {
					LogUtil.e(e);
					failed = true;
				}
				final boolean needPassword = !opened && !failed && password == null;
				final boolean ok = opened;
				handler.post(new Runnable() {
					public void run() {
						if(ok) {
							openCompleted(page);
						} else if(needPassword) {
							askPassword(path, page, options);
						} else {
							openFailed();
						}
					}
				});
			}
		}.start();
	}

	private void askPassword(final String path, final int page, final ExtraOpenOptions options) {
		Alerter.uiPromptForPassword(getContext(), true, new CancelableProcessCallback<String, Throwable>() {
			public void onSuccess(String password) {
				open(path, page, options, password);
			}

			public void onCancel() {
				openFailed();
			}

			public void onFailure(Throwable error) {
				openFailed();
			}
		});
	}

	private void openFailed() {
		showLoading(false);
		if(closeListener != null) closeListener.onRequestPDFClose();
	}

	private void openCompleted(int page) {
		synchronized(this) {
			labels = null;
			outlineIds.clear();
			outlineItems.clear();
		}
		opening = true;
		pdf.setPage(pdf.isValidPage(page) ? page : 1);
		opening = false;
		fit();
		clearPrevRenderPage();
		requestRendering();
		fire(new ListenerCall() { void call(PDFViewListener l, PDFViewEvent e) { l.onOpenCompleted(e); } }, null);
		Runnable found = new Runnable() {
			public void run() {
				requestRendering();
			}
		};
		annotationScanService.start(found);
		mediaAnnotationScanService.start(found);
		if(navigationInited) {
			navigationService.onOpened(getPage());
			navigationService.invalidateThumbnails();
		}
	}

	/** Ends search, selection, reading and typing, and closes the document. */
	public void closePDF() {
		textSearchService.disposeSearch();
		textSelectionService.deactivateColumnFit();
		selectionWork = null;
		disposeTextSelection();
		if(keyInputService.isInited()) keyInputService.clearFinalize(null, true);
		creating.cancel();
		mediaListStop();
		mediaStop();
		annotationScanService.cancel();
		mediaAnnotationScanService.cancel();
		pdf.close();
		fitted = false;
		if(navigationInited) navigationService.onClosed();
		clearPrevRenderPage();
		showLoading(false);
		requestRendering();
	}

	public boolean isOpened() {
		return pdf.isOpened();
	}

	public boolean isClosedOrReadyForClose() {
		return pdf.isClosedOrReadyForClose();
	}

	public String getPdfPath() {
		return pdf.getFilePath();
	}

	/** An id of the open document, new at every open ("" before the first one). */
	public String getUnsafeUidForCurrentStateCaching() {
		String uid = pdf.getUnsafeUidForOpenTime();
		return uid == null ? "" : uid;
	}

	/** Writes the document back to its file; false for a read-only one. */
	public boolean save() {
		return pdf.save();
	}

	/** Writes a copy of the document to path on a thread; after it is written, onSavedAs, then afterWork. */
	public void savePdf(final String path, final Runnable afterWork) {
		new Thread("PDFViewSave") {
			@Override
			public void run() {
				if(!pdf.saveAs(path)) return;
				handler.post(new Runnable() {
					public void run() {
						if(listener != null) listener.onSavedAs(new PDFViewEvent(getPage(), null));
						if(afterWork != null) afterWork.run();
					}
				});
			}
		}.start();
	}

	/**
	 * Asks for a file to save a copy of the document to and writes it there; with reopen the copy
	 * is then handed to the reopen listener, or opened here when there is none. afterWork follows.
	 */
	public void uiSaveAs(final boolean reopen, final Runnable afterWork) {
		String current = getPdfPath();
		final EditText input = new EditText(getContext());
		input.setSingleLine();
		if(current != null) input.setText(current.replaceAll("(?i)\\.pdf$", "") + "_copy.pdf");
		new AlertDialog.Builder(getContext())
			.setTitle(Message.SAVE_AS)
			.setView(input)
			.setPositiveButton(Message.CONFIRM, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					final String path = new File(input.getText().toString().trim()).getAbsolutePath();
					final int page = getPage();
					savePdf(path, new Runnable() {
						public void run() {
							if(reopen) {
								if(reopenListener != null) reopenListener.onReopen(path); else openPDF(path, page);
							}
							if(afterWork != null) afterWork.run();
						}
					});
				}
			})
			.setNegativeButton(Message.CANCEL, null)
			.show();
	}

	/**
	 * Puts bitmap (a drawing over the view, the view's size) on the page under it, then asks for a
	 * file to save a copy of the document to; handler works with that file, or null when none is
	 * chosen.
	 */
	public void uiSaveAs(final udk.android.util.WorkHandler<File> handler, Bitmap bitmap) {
		if(bitmap != null) addAnnotationCompactImage(bitmap, new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));
		final EditText input = new EditText(getContext());
		input.setSingleLine();
		new AlertDialog.Builder(getContext())
			.setTitle(Message.SAVE_AS)
			.setView(input)
			.setPositiveButton(Message.CONFIRM, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					handler.work(new File(input.getText().toString().trim()).getAbsoluteFile());
				}
			})
			.setNegativeButton(Message.CANCEL, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					handler.work(null);
				}
			})
			.show();
	}

	/** Renders the pages again from the document, after it changed. */
	public void uiRefresh() {
		renderDataManager.forceClearAllRenderData(true);
		clearPrevRenderPage();
		requestRendering();
	}

	public void setLoadingAnimation(AnimationDrawable animation) {
		if(loadingView == null) {
			loadingView = new ImageView(getContext());
			loadingView.setVisibility(View.GONE);
			addView(loadingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
		loadingView.setImageDrawable(animation);
	}

	private void showLoading(final boolean show) {
		handler.post(new Runnable() {
			public void run() {
				if(loadingView == null) return;
				loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
				if(loadingView.getDrawable() instanceof AnimationDrawable) {
					AnimationDrawable animation = (AnimationDrawable) loadingView.getDrawable();
					if(show) animation.start(); else animation.stop();
				}
			}
		});
	}

	//------------------------------------------------------------------------------------------
	// pages
	//------------------------------------------------------------------------------------------

	/** The current page, from 1. */
	public int getPage() {
		return pdf.getPage();
	}

	public int getPageCount() {
		return pdf.getPageCount();
	}

	/** Goes to page; a page the document does not have is ignored. */
	public void page(int page) {
		if(pdf.isValidPage(page)) pdf.setPage(page);
	}

	/** Goes to the next page, or the next spread in double page viewing. */
	public void nextPage() {
		int left = shownPages(getPage())[0];
		int[] shown = shownPages(left);
		page(isDoublePageViewing() ? shown[shown.length - 1] + 1 : getPage() + 1);
	}

	/** Goes to the previous page, or the left page of the previous spread in double page viewing. */
	public void prevPage() {
		if(!isDoublePageViewing()) {
			page(getPage() - 1);
		} else {
			int before = shownPages(getPage())[0] - 1;
			if(before >= 1) page(shownPages(before)[0]);
		}
	}

	/** The current page's label. */
	public String getPageLabel() {
		return getPageLabel(getPage());
	}

	/** The label of page, null when the document gives it none. */
	public synchronized String getPageLabel(int page) {
		if(!pdf.isValidPage(page)) return null;
		if(labels == null || labels.length != getPageCount() + 1) labels = new String[getPageCount() + 1];
		if(labels[page] == null) labels[page] = String.valueOf(pdf.getPageLabel(page));
		return "null".equals(labels[page]) ? null : labels[page];
	}

	/** The page labelled label exactly (e.g. " 8"), 0 when there is none. */
	public int getPageForLabel(String label) {
		for(int page = 1; label != null && page <= getPageCount(); page++) {
			if(label.equals(getPageLabel(page))) return page;
		}
		return 0;
	}

	public boolean isDoublePageViewing() {
		return pdf.getMultiplConfigurationService().get_DOUBLE_PAGE_VIEWING();
	}

	/** Shows pages in spreads (double page viewing), with page 1 alone when LibConfiguration.DOUBLE_PAGE_COVER_EXISTS. */
	public void setDoublePageViewing(boolean doublePage) {
		LibConfiguration.DOUBLE_PAGE_VIEWING = doublePage;
		if(!isOpened()) return;
		clearPrevRenderPage();
		fit();
		requestRendering();
		zoomChanged();
	}

	public boolean isDoublePageCoverExists() {
		return LibConfiguration.DOUBLE_PAGE_COVER_EXISTS;
	}

	/** The pages shown with page: itself, or its spread. */
	int[] shownPages(int page) {
		if(!isDoublePageViewing()) return new int[] {page};
		int left = leftPage(page);
		if((LibConfiguration.DOUBLE_PAGE_COVER_EXISTS && left == 1) || left + 1 > getPageCount()) return new int[] {left};
		return new int[] {left, left + 1};
	}

	private int leftPage(int page) {
		if(LibConfiguration.DOUBLE_PAGE_COVER_EXISTS) return page == 1 ? 1 : page - (page % 2);
		return page - (page + 1) % 2;
	}

	/** The room left of page's spread: a cover shown alone stands on the right half. */
	float coverOffset(int page, float zoom) {
		boolean cover = isDoublePageViewing() && LibConfiguration.DOUBLE_PAGE_COVER_EXISTS && leftPage(page) == 1 && pdf.isValidPage(1);
		return cover ? pdf.getSinglePageWidth(1, zoom) : 0;
	}

	float spreadWidth(int page, float zoom) {
		return pdf.getPageWidth(page, zoom) + coverOffset(page, zoom);
	}

	/** The shown page (or its spread) on the view at the shown zoom; empty while no document is open. */
	public RectF getPageBounds() {
		if(!isOpened()) return new RectF();
		float zoom = getZooming();
		int page = getPage();
		float w = spreadWidth(page, zoom);
		float h = pdf.getPageHeight(page, zoom);
		float left = w <= surface.width ? (surface.width - w) / 2 : -panX;
		float top = h <= surface.height ? (surface.height - h) / 2 : -panY;
		return new RectF(left, top, left + w, top + h);
	}

	/** The shown page at view point x, y, or null. */
	private RenderedAnotherPage pageAt(float x, float y) {
		for(RenderedAnotherPage page : renderedPDF.getShownPages(true)) {
			if(page.getBounds().contains(x, y)) return page;
		}
		return null;
	}

	@Override
	public void onStatusChanging(PDFEvent event) {}

	@Override
	public void onStatusChanged(PDFEvent event) {
		if(opening || !event.pageEvented) return;
		final int page = getPage();
		if(!keepColumnFit) textSelectionService.deactivateColumnFit();
		disposeTextSelection();
		if(LibConfiguration.MEDIA_ALL_CLOSE_WHEN_PAGE_CHNAGE) handler.post(new Runnable() {
			public void run() {
				mediaListStop();
				mediaStop();
			}
		});
		fit();
		clearPrevRenderPage();
		requestRendering();
		handler.post(new Runnable() {
			public void run() {
				if(listener != null) listener.onPageChanged(new PDFViewEvent(page, null));
				if(pageChangeListener != null) pageChangeListener.onViewPageChange(page);
				if(navigationInited) navigationService.onPageChanged(page);
			}
		});
	}

	@Override
	public void onOpen(PDFEvent event) {}

	@Override
	public void onPDFReady(PDFEvent event) {
		handler.post(new Runnable() {
			public void run() {
				if(readyListener != null) readyListener.onPDFReady();
			}
		});
	}

	@Override
	public void onClose(PDFEvent event) {}

	@Override
	public void onMemoryLack(PDFEvent event) {}

	/** Shows the loading animation while a shown page has no image yet. */
	@Override
	public void onNeedLoadingStart() {
		showLoading(true);
	}

	@Override
	public void onNeedLoadingEnd() {
		showLoading(false);
	}

	//------------------------------------------------------------------------------------------
	// zoom and scroll
	//------------------------------------------------------------------------------------------

	/** The zoom the page images are rendered at (pixels per point). */
	public float getZoom() {
		return zoomService.getZoom();
	}

	/** The zoom shown now, which differs from getZoom while a pinch goes on. */
	public float getZooming() {
		return zoomService.getZooming();
	}

	/** The zoom of reflowed text; pages are not reflowed here, so it is the zoom. */
	public float getTextZoom() {
		return getZoom();
	}

	/** Zooms to zoom (kept in the zoom range), around the view's center when keepCenter, else its top-left. */
	public void zoom(float zoom, boolean keepCenter) {
		if(!isOpened()) return;
		applyZoom(zoomService.clamp(zoom), keepCenter ? surface.width / 2f : 0, keepCenter ? surface.height / 2f : 0, false);
		zoomChanged();
	}

	/** Fits the current page: FIT_WIDTH its width, 2 its height, 3 the whole page. */
	public void updateFitDirectly(int fit) {
		float zoom = zoomService.fitZoom(getPage(), fit);
		if(zoom <= 0) return;
		zoomService.set(zoom);
		setPan(0, 0);
		zoomChanged();
	}

	/** The zoom's place on a bar of max steps over ZOOM_MIN to ZOOM_MAX, LibConfiguration.ZOOM_EXP as in the navigation's zoom bar. */
	public int getZoomProgress(int max) {
		double rate = (getZoom() - ZOOM_MIN) / (ZOOM_MAX - ZOOM_MIN);
		return (int) Math.round(max * Math.pow(Math.max(0, Math.min(1, rate)), 1 / LibConfiguration.ZOOM_EXP));
	}

	public ViewMode getViewMode() {
		return ViewMode.PDF;
	}

	/** Only the PDF mode is offered, so nothing changes. */
	public void changeViewMode(ViewMode mode) {
	}

	/** Takes the zoom that fits the current page, from the left and top. */
	private void fit() {
		float zoom = zoomService.getMinZoom();
		if(zoom <= 0) return;
		zoomService.set(zoom);
		panX = panY = 0;
		fitted = true;
	}

	private void applyZoom(float zoom, float focusX, float focusY, boolean live) {
		RectF bounds = getPageBounds();
		float rate = zoom / getZooming();
		float x = (focusX - bounds.left) * rate - focusX;
		float y = (focusY - bounds.top) * rate - focusY;
		if(live) zoomService.setZooming(zoom); else zoomService.set(zoom);
		setPan(x, y);
	}

	private void zoomChanged() {
		renderDataManager.request();
		fire(new ListenerCall() { void call(PDFViewListener l, PDFViewEvent e) { l.onZoomChanged(e); } }, null);
		if(navigationInited) {
			handler.post(new Runnable() {
				public void run() {
					navigationService.onZoomChanged();
				}
			});
		}
	}

	/** Fits page's paragraph to the view's width and brings it into view (column fit). */
	void fitColumn(int page, TextParagraph paragraph) {
		RectF bounds = paragraph.getBounds(1f);
		if(bounds == null || bounds.width() <= 0) return;
		float margin = surface.width / 40f;
		zoomService.set(zoomService.clamp((surface.width - 2 * margin) / bounds.width()));
		float zoom = getZoom();
		RectF target = paragraph.getBounds(zoom);
		float x = coverOffset(page, zoom);
		for(int p : shownPages(page)) {
			if(p == page) break;
			x += pdf.getSinglePageWidth(p, zoom);
		}
		target.offset(x, 0);
		animationService.startMoveFocus(target, new RectF(margin, margin, surface.width - margin, surface.height - margin), false);
		zoomChanged();
	}

	/** Goes to page for the column fit's next target, which keeps column fit on. */
	void pageKeepingColumnFit(int page) {
		keepColumnFit = true;
		try {
			page(page);
		} finally {
			keepColumnFit = false;
		}
	}

	PointF getPan() {
		return new PointF(panX, panY);
	}

	/** Scrolls the spread to x, y (the view's top-left in the spread), kept inside it. */
	void setPan(float x, float y) {
		RectF bounds = getPageBounds();
		panX = bounds.width() <= surface.width ? 0 : Math.max(0, Math.min(x, bounds.width() - surface.width));
		panY = bounds.height() <= surface.height ? 0 : Math.max(0, Math.min(y, bounds.height() - surface.height));
		requestRendering();
		fire(new ListenerCall() { void call(PDFViewListener l, PDFViewEvent e) { l.onViewUpdated(e); } }, null);
	}

	/** The scroll that brings from (an area of the spread) inside to (an area of the view). */
	PointF panFor(RectF from, RectF to) {
		RectF bounds = getPageBounds();
		return new PointF(-fitInto(bounds.left, from.left, from.right, to.left, to.right), -fitInto(bounds.top, from.top, from.bottom, to.top, to.bottom));
	}

	private static float fitInto(float origin, float from, float fromEnd, float to, float toEnd) {
		if(fromEnd - from > toEnd - to || origin + from < to) return to - from;
		if(origin + fromEnd > toEnd) return toEnd - fromEnd;
		return origin;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		surface.update(w, h);
	}

	@Override
	public void onSizeUpdated(RenderedSurfaceEvent event) {
		if(!isOpened()) return;
		fit();
		requestRendering();
		zoomChanged();
	}

	//------------------------------------------------------------------------------------------
	// rendering
	//------------------------------------------------------------------------------------------

	/** Has the next frame draw the page anew; the inner keeps no frame while detached. */
	private void clearPrevRenderPage() {
		if(inner.isValidSurface()) inner.clearPrevRenderPage();
	}

	/** Draws the view again, rendering what the shown pages need. */
	public void requestRendering() {
		renderDataManager.request();
		inner.asView().postInvalidate();
	}

	public void onInnerVisibilityChanged(boolean visible) {
		innerVisible = visible;
		if(visible) requestRendering();
	}

	@Override
	public void onFrameRendered(RenderEvent event) {
		if(renderListener != null) renderListener.onFrameRendered(event.canvas);
	}

	public RenderedPDF getRenderedPDF() {
		return renderedPDF;
	}

	public RenderedSurface getRenderedSurface() {
		return surface;
	}

	RenderDataManagerDefault getRenderDataManager() {
		return renderDataManager;
	}

	ZoomService getZoomService() {
		return zoomService;
	}

	/** The page (its spread) fitted into size pixels on its longer side; null for no page. */
	public Bitmap getThumbnailedBitmap(int page, int size) {
		return pdf.isValidPage(page) ? pdf.getLegacyThumbnailedBitmap(page, size, true) : null;
	}

	/** The page as shown (its spread) width pixels wide; null for no page. */
	public Bitmap thumbnail(int page, int width) {
		if(!pdf.isValidPage(page)) return null;
		try {
			return PageCaptureService.capturePage(pdf, page, width);
		} catch(Exception e) {
			LogUtil.e(e);
			return null;
		}
	}

	//------------------------------------------------------------------------------------------
	// touch
	//------------------------------------------------------------------------------------------

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(!isOpened()) return super.onTouchEvent(event);
		if(interactionFilter != null && !interactionFilter.isAllowed(event)) return true;
		if(event.getPointerCount() == 1 && creating.onTouch(event)) return true;
		if(selectionWork != null && selectionWork.mode != null && selectionWork.mode != interactionService.getDragListener()) selectionWork = null;
		if(selecting || (selectionWork != null && event.getPointerCount() == 1)) {
			selectionTouched(event);
			return true;
		}
		if(LibConfiguration.PINCH_TO_ZOOM) scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	private void tapped(MotionEvent event) {
		if(preTapListener != null && preTapListener.onPreTap(event)) return;
		if(textSelectionService.isTextSelected()) {
			disposeTextSelection();
			return;
		}
		RenderedAnotherPage page = pageAt(event.getX(), event.getY());
		Annotation annotation = page == null ? null : annotationAt(page, event.getX(), event.getY());
		if(annotation != null && annotationTapListener != null && annotationTapListener.onAnnotationTapped(annotation, event)) return;
		if(annotation != null) getAnnotationService().fireAnnotationTapped(annotation, event);
		if(annotation instanceof MediaAnnotation) {
			RectF area = annotation.area(getZooming());
			area.offset(page.getBounds().left, page.getBounds().top);
			if(media.play((MediaAnnotation) annotation, area)) return;
		}
		if(creating.isEditing() || getAnnotationService().getSelected() != null) {
			boolean reselect = annotation != null && annotation != getAnnotationService().getSelected();
			deselectAnnotation();
			if(!reselect) return;
		}
		if(annotation != null && !(annotation instanceof MediaAnnotation)) {
			selectAnnotation(annotation);
			return;
		}
		PDFViewEvent.Link link = page == null ? null : linkAt(page.getPageNo(), event.getX() - page.getBounds().left, event.getY() - page.getBounds().top);
		if(link != null) {
			final PDFViewEvent e = new PDFViewEvent(getPage(), event);
			e.link = link;
			if(listener != null) listener.onLinkTapped(e);
			if(LibConfiguration.USE_DEFAULT_LINK_ACTION) linkAction(link);
			return;
		}
		PDFViewFormEvent form = page == null || formListener == null ? null : formAt(page.getPageNo(), event.getX() - page.getBounds().left, event.getY() - page.getBounds().top);
		if(form != null) {
			form.motionEvent = event;
			formListener.onFormFieldTapped(form);
			return;
		}
		if(listener != null) listener.onSingleTapUp(new PDFViewEvent(getPage(), event));
	}

	private void doubleTapped(MotionEvent event) {
		if(LibConfiguration.USE_TEXTSELECTION) {
			if(textSelectionService.isColumnFitActivated()) {
				textSelectionService.deactivateColumnFit();
				fit();
				requestRendering();
				zoomChanged();
			} else {
				RenderedAnotherPage page = pageAt(event.getX(), event.getY());
				if(page != null) textSelectionService.activateColumnFit(page.getPageNo(), getZooming(), event.getX() - page.getBounds().left, event.getY() - page.getBounds().top);
			}
		}
		if(listener != null) listener.onDoubleTapUp(new PDFViewEvent(getPage(), event));
	}

	private void longPressed(MotionEvent event) {
		RenderedAnotherPage page = pageAt(event.getX(), event.getY());
		Annotation annotation = page == null ? null : annotationAt(page, event.getX(), event.getY());
		if(annotation != null && !(annotation instanceof MediaAnnotation)) {
			selectAnnotation(annotation);
		} else if(LibConfiguration.USE_TEXTSELECTION && page != null) {
			deactivateContextMenu();
			selecting = textSelectionService.startSelection(page.getPageNo(), getZooming(), event.getX() - page.getBounds().left, event.getY() - page.getBounds().top);
			requestRendering();
		}
		if(listener != null) listener.onLongPress(new PDFViewEvent(getPage(), event));
	}

	private void flung(float velocityX, float velocityY) {
		if(!LibConfiguration.NOSCROLL_MODE_PAGING_WITH_FLING || Math.abs(velocityX) < Math.abs(velocityY)) return;
		RectF bounds = getPageBounds();
		if(velocityX < 0 && bounds.right <= surface.width + 1) nextPage();
		else if(velocityX > 0 && bounds.left >= -1) prevPage();
	}

	/** A touch selecting text: after a long press, or any touch while selection work is on. */
	private void selectionTouched(MotionEvent event) {
		RenderedAnotherPage page = pageAt(event.getX(), event.getY());
		float x = page == null ? 0 : event.getX() - page.getBounds().left;
		float y = page == null ? 0 : event.getY() - page.getBounds().top;
		switch(event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if(page != null) selecting = textSelectionService.startSelection(page.getPageNo(), getZooming(), x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				if(page != null) textSelectionService.extendSelection(page.getPageNo(), getZooming(), x, y);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				selecting = false;
				if(!textSelectionService.isTextSelected()) break;
				SelectionWork work = selectionWork;
				if(work != null && !work.continuous) selectionWork = null;
				if(work == null || !work.skipContextMenu) activateContextMenuForSelectedText();
				if(work != null) work.work.run();
				break;
		}
		requestRendering();
	}

	private void activateContextMenuForSelectedText() {
		if(contextMenuListener == null) return;
		RectF bounds = null;
		List<QuadrangleSelection> ranges = textSelectionService.getSelectedRanges();
		for(RenderedAnotherPage page : renderedPDF.getShownPages(true)) {
			if(page.getPageNo() != textSelectionService.getSelectedPage() || ranges == null) continue;
			for(QuadrangleSelection range : ranges) {
				RectF r = range.area(getZooming());
				r.offset(page.getBounds().left, page.getBounds().top);
				if(bounds == null) bounds = r; else bounds.union(r);
			}
		}
		contextMenuActivated = contextMenuListener.onActivateContextMenuForSelectedText(bounds == null ? new RectF() : bounds);
	}

	/**
	 * The library's own action for a tapped link: a page link goes to its page, a URI link is
	 * opened, a launch link opens its file (named relative to the PDF) only while
	 * USE_DEFAULT_LINK_ACTION_LAUNCH_EXTERN is on.
	 */
	private void linkAction(PDFViewEvent.Link link) {
		if(link.getType() == 1) {
			page(link.getDestPage());
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if(link.getType() == 4) {
			intent.setData(Uri.parse(link.getDestURI()));
		} else if(LibConfiguration.USE_DEFAULT_LINK_ACTION_LAUNCH_EXTERN) {
			String file = new File(getPdfPath()).getParent() + "/" + link.getDestURI();
			intent.setDataAndType(Uri.fromFile(new File(file)), ActivityUtil.mimeTypeOf(file));
		} else {
			return;
		}
		try {
			getContext().startActivity(intent);
		} catch(ActivityNotFoundException e) {
			LogUtil.e(e);
		}
	}

	/** The link at x, y of page (its pixels at the shown zoom), or null. */
	private PDFViewEvent.Link linkAt(int page, float x, float y) {
		double[] pt = pdf.pgPts(page, getZooming(), new int[] {Math.round(x), Math.round(y)});
		synchronized(pdf) {
			try {
				for(Object annotation : pdf.getPDPage(page).getAnnotations()) {
					if(!(annotation instanceof PDAnnotationLink)) continue;
					PDAnnotationLink link = (PDAnnotationLink) annotation;
					PDRectangle r = link.getRectangle();
					if(r != null && r.contains((float) pt[0], (float) pt[1])) return link(link);
				}
			} catch(Exception e) {
				LogUtil.e(e);
			}
		}
		return null;
	}

	private PDFViewEvent.Link link(PDAnnotationLink link) throws Exception {
		PDAction action = link.getAction();
		if(action instanceof PDActionURI) return new PDFViewEvent.Link(4, ((PDActionURI) action).getURI(), 0);
		if(action instanceof PDActionLaunch) {
			PDFileSpecification file = ((PDActionLaunch) action).getFile();
			return new PDFViewEvent.Link(3, file == null ? null : file.getFile(), 0);
		}
		PDDestination dest = action instanceof PDActionGoTo ? ((PDActionGoTo) action).getDestination() : link.getDestination();
		if(dest instanceof PDNamedDestination) {
			PDDocumentCatalog catalog = pdf.getDocument().getDocumentCatalog();
			String name = ((PDNamedDestination) dest).getNamedDestination();
			Object named = catalog.getNames() != null && catalog.getNames().getDests() != null ? catalog.getNames().getDests().getValue(name) : null;
			if(named == null && catalog.getDests() != null) named = catalog.getDests().getDestination(name);
			dest = named instanceof PDDestination ? (PDDestination) named : null;
		}
		if(!(dest instanceof PDPageDestination)) return null;
		PDPage target = ((PDPageDestination) dest).getPage();
		int page = target != null ? pdf.getDocument().getDocumentCatalog().getAllPages().indexOf(target) + 1 : ((PDPageDestination) dest).getPageNumber() + 1;
		return new PDFViewEvent.Link(1, null, page);
	}

	/** The form field widget at x, y of page (its pixels at the shown zoom), or null. */
	private PDFViewFormEvent formAt(int page, float x, float y) {
		double[] pt = pdf.pgPts(page, getZooming(), new int[] {Math.round(x), Math.round(y)});
		FormService forms = pdf.getFormService();
		synchronized(pdf) {
			for(String title : forms.getFieldTitles()) {
				List<RectangleSelection> widgets = forms.getFieldBounds(title);
				for(int i = 0; i < widgets.size(); i++) {
					double[] r = widgets.get(i).getPgPts();
					if(widgets.get(i).getPage() != page || pt[0] < r[0] || pt[0] > r[2] || pt[1] < r[1] || pt[1] > r[3]) continue;
					PDFViewFormEvent event = new PDFViewFormEvent();
					event.formFieldTitle = title;
					event.formFieldType = forms.getFieldTypeName(title);
					event.annotationIndexInFormField = i;
					return event;
				}
			}
		}
		return null;
	}

	//------------------------------------------------------------------------------------------
	// text selection, context menu, key input, reading
	//------------------------------------------------------------------------------------------

	/**
	 * Makes the next touches select text: a drag from one character to another; when it ends
	 * work runs (after the context menu unless skipContextMenu). Unless continuous, one selection
	 * ends the work.
	 */
	public void textSelectionWorkStart(Runnable work, boolean continuous, boolean skipContextMenu) {
		selectionWork = new SelectionWork(work, continuous, skipContextMenu);
	}

	public boolean isTextSelected() {
		return textSelectionService.isTextSelected();
	}

	/** The selected text, null when nothing is selected. */
	public String getSelectedText() {
		return textSelectionService.getSelectedText();
	}

	public void disposeTextSelection() {
		selecting = false;
		textSelectionService.dispose();
		deactivateContextMenu();
	}

	public boolean isContextMenuActivated() {
		return contextMenuActivated;
	}

	public void deactivateContextMenu() {
		if(!contextMenuActivated) return;
		contextMenuActivated = false;
		if(contextMenuListener != null) contextMenuListener.onDeactivateContextMenu();
	}

	/** Drops the selected annotation, its context menu and typing into it. */
	public void deselectAnnotation() {
		creating.endEditing();
		deactivateContextMenu();
		if(getAnnotationService().getSelected() != null) getAnnotationService().setSelected(null);
		requestRendering();
	}

	/** The container of the views the view's services put over the pages (e.g. the typing view). */
	public ViewGroup getViewContainer() {
		return this;
	}

	KeyInputServiceSpec getKeyInputService() {
		return keyInputService;
	}

	/** Reads the pages aloud (PDFReadingService.startReading). */
	public PDFReadingService getReadingService() {
		return readingService;
	}

	public void endReading() {
		readingService.endReading();
	}

	/** Records audio for the view's sound notes. */
	private udk.android.reader.view.pdf.draw.DrawService drawService;
	private boolean annotationToolbarEditMode;

	/** Shows the drawing tools' views over the pages (ToolMenuCommandFactory's draw and audio tools). */
	public udk.android.reader.view.pdf.draw.DrawService getDrawService() {
		if(drawService == null) drawService = new udk.android.reader.view.pdf.draw.DrawService(this);
		return drawService;
	}

	/** What the image tool runs: asks for an image file, which the next tap places. */
	public Runnable getOnAddImageAnnotation() {
		return new Runnable() {
			public void run() {
				final EditText input = new EditText(getContext());
				input.setSingleLine();
				new AlertDialog.Builder(getContext()).setTitle(Message.FILENAME).setView(input).setPositiveButton(Message.CONFIRM, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						addAnnotationImageStart(input.getText().toString().trim());
					}
				}).setNegativeButton(Message.CANCEL, null).show();
			}
		};
	}

	/** Whether the annotation tool bar is being arranged (its edit tool). */
	public void setAnnotationToolbarEditMode(boolean editMode) {
		annotationToolbarEditMode = editMode;
	}

	/**
	 * What the annotation list tool runs: the document's annotations by page (AnnotationListAdapter);
	 * a tap on one goes to its page and shows its contents with its replies (AnnotationContentsView).
	 */
	public Runnable getOnAnnotationList() {
		return new Runnable() {
			public void run() {
				for(int page = 1; page <= getPageCount(); page++) getAnnotationService().lookupAnnotations(page, udk.android.reader.pdf.PageAnnotations.LOOKUP_FLAG_INCLUDE_MARKUP_ANNOTATIONS, false);
				android.widget.ExpandableListView list = new android.widget.ExpandableListView(getContext());
				final AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle(Message.ANNOTATION_LIST).setView(list).setNegativeButton(Message.CLOSE, null).create();
				list.setAdapter(new AnnotationListAdapter(pdf, new Workable<Annotation>() {
					public void work(Annotation a) {
						dialog.dismiss();
						page(a.getPage());
						AnnotationContentsView contents = new AnnotationContentsView(getContext(), pdf, a, true, true);
						final AlertDialog shown = new AlertDialog.Builder(getContext()).setView(contents).create();
						contents.setOnClose(new Runnable() {
							public void run() {
								shown.dismiss();
							}
						});
						shown.show();
					}
				}));
				dialog.show();
			}
		};
	}

	//------------------------------------------------------------------------------------------
	// annotations
	//------------------------------------------------------------------------------------------

	/** The annotation on top at x, y (view pixels) of page, links left to the link check; or null. */
	private Annotation annotationAt(RenderedAnotherPage page, float x, float y) {
		List<Annotation> annotations = getAnnotationService().getAnnotationsFromCached(page.getPageNo());
		for(int i = annotations.size() - 1; i >= 0; i--) {
			Annotation a = annotations.get(i);
			if(!(a instanceof LinkAnnotation) && getAnnotationService().isScreenDisplayed(a) && a.hitTest(getZooming(), x - page.getBounds().left, y - page.getBounds().top)) return a;
		}
		return null;
	}

	/** Selects a and asks the context menu listener to show its menu. */
	private void selectAnnotation(Annotation a) {
		if(!getAnnotationService().setSelected(a)) return;
		requestRendering();
		RectF bounds = a.area(getZooming());
		for(RenderedAnotherPage page : renderedPDF.getShownPages(true)) {
			if(page.getPageNo() == a.getPage() && bounds != null) bounds.offset(page.getBounds().left, page.getBounds().top);
		}
		if(contextMenuListener != null) contextMenuActivated = contextMenuListener.onActivateContextMenuForSelectedAnnotation(bounds == null ? new RectF() : bounds);
	}

	/** The name of the selected annotation, null when none is selected. */
	public String getSelectedAnnotationId() {
		Annotation a = getAnnotationService().getSelected();
		return a == null ? null : a.getNm();
	}

	public void deleteAnnotation(int page, String id) {
		Annotation a = getAnnotationService().getAnnotation(page, id);
		if(a == null) return;
		if(a == getAnnotationService().getSelected()) deselectAnnotation();
		getAnnotationService().removeAnnotation(a);
		requestRendering();
	}

	/** Removes the notes of page. */
	public void deleteAllAnnotation(int page) {
		deselectAnnotation();
		getAnnotationService().removeAnnotations(page);
		requestRendering();
	}

	/** Colours the annotation id of page argb (with its alpha). */
	public void updateAnnotationColor(int page, String id, int argb) {
		Annotation a = getAnnotationService().getAnnotation(page, id);
		if(a == null) return;
		getAnnotationService().updateAnnotationColorAndTransparency(getContext(), a, argb);
		requestRendering();
	}

	public String getAnnotationContents(int page, String id) {
		Annotation a = getAnnotationService().getAnnotation(page, id);
		return a == null ? null : a.getContents();
	}

	/** The user data of the annotation id of page (e.g. EX_ICON, EX_URL), null when there is no such annotation. */
	public Map<String, Object> getAnnotationUserDataList(int page, String id) {
		Annotation a = getAnnotationService().getAnnotation(page, id);
		return a == null ? null : a.getUserDataList();
	}

	/** Types into the selected text box with the key input (the soft keyboard); deselecting it ends the typing. */
	public void editSelectedTextBoxContents() {
		Annotation a = getAnnotationService().getSelected();
		if(!(a instanceof FreeTextAnnotation)) return;
		deactivateContextMenu();
		creating.edit((FreeTextAnnotation) a, false, null);
	}

	/** Hides the markup annotations (the user's notes). */
	public void offscreenAllMarkupAnnotations() {
		deselectAnnotation();
		getAnnotationService().setMarkupAnnotationsOffscreen(true);
		requestRendering();
	}

	public void onscreenAllMarkupAnnotations() {
		getAnnotationService().setMarkupAnnotationsOffscreen(false);
		requestRendering();
	}

	/** Adds the annotations of an XFDF document, each replacing the one of the same name. */
	public void importXFDF(byte[] xfdf) {
		getAnnotationService().importXFDF(xfdf);
		requestRendering();
	}

	/** The icons of notes with an EX_ICON kind (TextAnnotationUserData). */
	public void setExNoteIconFactory(TextAnnotationUserData.ExNoteIconFactory factory) {
		getAnnotationService().setExNoteIconFactory(factory);
	}

	public QuizService getQuizService() {
		return quizService;
	}

	AnnotationCreatingService getCreatingService() {
		return creating;
	}

	/** Starts a freehand on the current page: each drag draws a line of it until it ends (EndConfirm or EndCancel). */
	public void addAnnotationFreehandStart() {
		creating.freehandStart();
		requestRendering();
	}

	/** Adds the freehand being drawn (ink) to its page. */
	public void addAnnotationFreehandEndConfirm(InkAnnotation ink) {
		creating.freehandEnd(ink, true, null);
	}

	/** Adds the freehand being drawn (ink) to its page, then runs after. */
	public void addAnnotationFreehandEndConfirm(InkAnnotation ink, Runnable after) {
		creating.freehandEnd(ink, true, after);
	}

	/** Drops the freehand being drawn (ink). */
	public void addAnnotationFreehandEndCancel(InkAnnotation ink) {
		creating.freehandEnd(ink, false, null);
	}

	/** Takes back the last line of the freehand being drawn. */
	public void addAnnotationFreehandUndo() {
		creating.freehandUndo(false);
	}

	public void addAnnotationFreehandRedo() {
		creating.freehandUndo(true);
	}

	public boolean addAnnotationFreehandCanUndo() {
		InkAnnotation ink = getAnnotationService().getNowCreatingFreehand();
		return ink != null && ink.canUndo();
	}

	public boolean addAnnotationFreehandCanRedo() {
		InkAnnotation ink = getAnnotationService().getNowCreatingFreehand();
		return ink != null && ink.canRedo();
	}

	/** The next drag draws a line; onDone works with it once it is added. */
	public void addAnnotationLineStart(Workable<Annotation> onDone) {
		creating.start(AnnotationCreatingService.LINE, onDone);
	}

	public void addAnnotationRectangleStart(Workable<Annotation> onDone) {
		creating.start(AnnotationCreatingService.RECTANGLE, onDone);
	}

	public void addAnnotationOvalStart(Workable<Annotation> onDone) {
		creating.start(AnnotationCreatingService.OVAL, onDone);
	}

	/** The next drag draws a regular polygon of vertexCount vertices. */
	public void addAnnotationPolygonStart(int vertexCount, Workable<Annotation> onDone) {
		creating.startPolygon(vertexCount, onDone);
	}

	/** The next tap places a type writer text, typed into then. */
	public void addAnnotationTypeWriterStart() {
		creating.start(AnnotationCreatingService.TYPEWRITER, null);
	}

	/** The next drag draws a text box, typed into then; onDone works with it when the typing ends. */
	public void addAnnotationTextBoxStart(Workable<Annotation> onDone) {
		creating.start(AnnotationCreatingService.TEXTBOX, onDone);
	}

	/**
	 * Adds a note with contents centred on x, y (pixels of the current page at getZoom); with
	 * exData its icon is the EX_ICON kind and it carries EX_ICON and EX_URL. kind is the caller's
	 * name for the note ("board", "mylink").
	 */
	public void addAnnotationNote(String kind, String contents, int x, int y, TextAnnotationUserData exData) {
		getAnnotationService().addTextAnnotation(getPage(), getZoom(), x, y, contents, exData);
		requestRendering();
	}

	/** The next tap places a note with contents (and exData, as addAnnotationNote). */
	public void addAnnotationNoteStart(TextAnnotationUserData exData, String contents) {
		creating.startNote(exData, contents);
	}

	/** The next tap places the image of the file at path. */
	public void addAnnotationImageStart(String path) {
		creating.startPlacing(AnnotationCreatingService.IMAGE, path);
	}

	/** Adds the drawn part of bitmap, shown at rect of the view, as an image on the page under it. */
	public void addAnnotationCompactImage(Bitmap bitmap, RectF rect) {
		creating.addCompactImage(bitmap, rect);
	}

	/** The next tap places a file attachment, asking for the file. */
	public void addAnnotationFileAttachmentStart() {
		creating.startPlacing(AnnotationCreatingService.FILE_ATTACHMENT, null);
	}

	/** The next tap places a file attachment of the file at path. */
	public void addAnnotationFileAttachmentStart(String path) {
		creating.startPlacing(AnnotationCreatingService.FILE_ATTACHMENT, path);
	}

	/** The next drag outlines a scrap freely; the page inside it is saved as an image and offered to send. */
	public void addScrapFreeManagedStart() {
		creating.start(AnnotationCreatingService.SCRAP_FREE, null);
	}

	/** As addScrapFreeManagedStart, with an outline of sides across and down the page. */
	public void addScrapRighAngledManagedStart() {
		creating.start(AnnotationCreatingService.SCRAP_RIGHTANGLED, null);
	}

	/** Highlights the selected text in LibConfiguration.ANNOTATION_COLOR_HIGHLIGHT. */
	public void addAnnotationHighlightForSelectedText() {
		addMarkupForSelectedText(new HighlightAnnotation(pdf, textSelectionService.getSelectedPage(), null), LibConfiguration.ANNOTATION_COLOR_HIGHLIGHT);
	}

	private void addMarkupForSelectedText(TextMarkupAnnotation a, int argb) {
		List<QuadrangleSelection> ranges = textSelectionService.getSelectedRanges();
		if(ranges == null || ranges.isEmpty()) return;
		a.setQuads(ranges);
		a.setArgb(argb);
		getAnnotationService().addAnnotation(a);
		requestRendering();
	}

	/** Each one finger drag from now on highlights the text it selects, until the interaction service's drag listener is replaced. */
	public void addAnnotationHighlightStartContinuous() {
		markupContinuous(1);
	}

	public void addAnnotationUnderlineStartContinuous() {
		markupContinuous(2);
	}

	public void addAnnotationStrikeOutStartContinuous() {
		markupContinuous(3);
	}

	/** Marks (1 highlight, 2 underline, 3 strike out) the text each selection takes; two fingers scroll. */
	private void markupContinuous(final int kind) {
		creating.cancel();
		InteractionService.DragListener mode = new InteractionService.DragListener() {
			public boolean onDrag(MotionEvent down, MotionEvent move, float distanceX, float distanceY) {
				return false;
			}
		};
		interactionService.setDragListener(mode);
		textSelectionWorkStart(new Runnable() {
			public void run() {
				int page = textSelectionService.getSelectedPage();
				if(kind == 1) addMarkupForSelectedText(new HighlightAnnotation(pdf, page, null), LibConfiguration.ANNOTATION_COLOR_HIGHLIGHT);
				else if(kind == 2) addMarkupForSelectedText(new UnderlineAnnotation(pdf, page, null), LibConfiguration.ANNOTATION_COLOR_UNDERLINE);
				else addMarkupForSelectedText(new StrikeOutAnnotation(pdf, page, null), LibConfiguration.ANNOTATION_COLOR_STRIKEOUT);
				disposeTextSelection();
			}
		}, true, true);
		selectionWork.mode = mode;
	}

	public void setOnAnnotationFreehandCreatingListener(OnAnnotationFreehandCreatingListener listener) {
		creating.freehandListener = listener;
	}

	public void setOnAnnotationTapListener(OnAnnotationTapListener listener) {
		this.annotationTapListener = listener;
	}

	//------------------------------------------------------------------------------------------
	// media
	//------------------------------------------------------------------------------------------

	/**
	 * The players of the document's movie and sound annotations come from factory; with
	 * inParentView they are shown in the parent PDFView (getParentPDFView).
	 */
	public void setInstanceFactoryForPDFMediaPlayerView(InstanceFactory<PDFMediaPlayerView> factory, boolean inParentView) {
		media.playerFactory = factory;
		media.playerInParentView = inParentView;
	}

	/** Without a player factory, media play in a MediaPlayView from factory. */
	public void setInstanceFactoryForMediaView(InstanceFactory<MediaPlayView> factory) {
		media.mediaViewFactory = factory;
	}

	/** The controls shown with a MediaPlayView come from factory. */
	public void setInstanceFactoryForMediaControlToolbar(InstanceFactory<PDFMediaControlToolbar> factory) {
		media.toolbarFactory = factory;
	}

	public void setMediaPlayStateListener(MediaPlayStateListener listener) {
		media.stateListener = listener;
	}

	/** Whether a media of the document plays (or is paused). */
	public boolean isMediaActivated() {
		return media.isMediaActivated();
	}

	/** Ends the media playing; a media list goes on with its next media. */
	public void mediaStop() {
		media.mediaStop();
	}

	/** Whether a media list (the assets of a rich media annotation, played one after another) plays. */
	public boolean isMediaListActivated() {
		return media.isMediaListActivated();
	}

	public void mediaListStop() {
		media.mediaListStop();
	}

	/** The PDFView this one is shown in, or null. */
	public PDFView getParentPDFView() {
		for(ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
			if(parent instanceof PDFView) return (PDFView) parent;
		}
		return null;
	}

	public OnFullScreenVideoListener getOnFullScreenVideoListener() {
		return fullScreenVideoListener;
	}

	OnMediaPopupListener getOnMediaPopupListener() {
		return mediaPopupListener;
	}

	//------------------------------------------------------------------------------------------
	// services, bookmarks, outline, user data
	//------------------------------------------------------------------------------------------

	public PDF getPDF() {
		return pdf;
	}

	public AnnotationService getAnnotationService() {
		return pdf.getAnnotationService();
	}

	public TextSearchService getTextSearchService() {
		return textSearchService;
	}

	public TextSelectionService getTextSelectionService() {
		return textSelectionService;
	}

	public BookmarkService getBookmarkService() {
		return bookmarkService;
	}

	public InteractionService getInteractionService() {
		return interactionService;
	}

	public AnimationService getAnimationService() {
		return animationService;
	}

	/**
	 * With LibConfiguration.USE_SMART_NAVIGATION, the library's navigation bar (page, search and
	 * bookmark navigation and the quick bar) shows at the bottom of this view, driven by
	 * NavigationService, which is told of opens, page and zoom changes and closes.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(!LibConfiguration.USE_SMART_NAVIGATION) return;
		navigationBar = new LinearLayout(getContext());
		navigationBar.setOrientation(LinearLayout.VERTICAL);
		navigationBar.addView(new PageNavigationExView(getContext(), this));
		navigationBar.addView(new SearchNavigationExView(getContext(), this));
		navigationBar.addView(new BookmarkNavigationExView(getContext(), this));
		navigationBar.addView(new NavigationQuickBar(getContext(), this));
		addView(navigationBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		navigationService.clearInit(navigationBar, this, NavigationService.THUMBNAIL_TYPE_AUTOGENERATE);
		navigationInited = true;
		if(isOpened()) {
			navigationService.onOpened(getPage());
			navigationService.invalidateThumbnails();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if(navigationInited) navigationService.clearDispose();
		navigationInited = false;
		if(navigationBar != null) removeView(navigationBar);
		navigationBar = null;
		if(readingService.isActivated()) readingService.endReading();
		readingService.dispose();
		super.onDetachedFromWindow();
	}

	public boolean hasBookmarkAtPage(int page) {
		return bookmarkService.getBookmarkOfPage(getContext(), page) != null;
	}

	public void addBookmarkAtPage(int page) {
		if(hasBookmarkAtPage(page)) return;
		Bookmark bookmark = new Bookmark();
		bookmark.setPage(page);
		bookmarkService.addBookmarks(getContext(), bookmark);
		requestRendering();
	}

	public void removeBookmarkAtPage(int page) {
		Bookmark bookmark = new Bookmark();
		bookmark.setPage(page);
		bookmarkService.removeBookmarks(getContext(), bookmark);
		requestRendering();
	}

	/** The outline items in document order, without their kids' nesting. */
	public List<udk.android.reader.pdf.Outline> getOutline() {
		return isOpened() ? pdf.getOutline() : new ArrayList<udk.android.reader.pdf.Outline>();
	}

	/** The kids of parent, or the top items for null; empty without an outline. */
	public synchronized List<Outline> outlineGetKidObjects(Outline parent) {
		List<Outline> kids = new ArrayList<Outline>();
		if(!isOpened()) return kids;
		PDOutlineNode node;
		if(parent == null) {
			PDDocumentOutline root = pdf.getDocument().getDocumentCatalog().getDocumentOutline();
			if(root == null) return kids;
			node = root;
		} else {
			node = outlineItems.get(parent.getId());
		}
		for(PDOutlineItem item = node.getFirstChild(); item != null; item = item.getNextSibling()) {
			Integer id = outlineIds.get(item.getCOSDictionary());
			if(id == null) {
				id = outlineItems.size();
				outlineItems.add(item);
				outlineIds.put(item.getCOSDictionary(), id);
			}
			kids.add(new Outline(id, item.getTitle(), item.getFirstChild() != null, outlineGetDestPage(id)));
		}
		return kids;
	}

	/** The page the outline item id leads to, 0 for none. */
	public synchronized int outlineGetDestPage(int id) {
		if(id < 0 || id >= outlineItems.size()) return 0;
		try {
			PDPage target = outlineItems.get(id).findDestinationPage(pdf.getDocument());
			return target == null ? 0 : pdf.getDocument().getDocumentCatalog().getAllPages().indexOf(target) + 1;
		} catch(Exception e) {
			LogUtil.e(e);
			return 0;
		}
	}

	/** Keeps value (as text) under key for page in the document; saving writes it. */
	public void putUserDataForPage(int page, String key, Object value) {
		if(!isOpened()) return;
		pdf.putUserData(PAGE_USER_DATA + page, key, new ByteArrayInputStream(String.valueOf(value).getBytes(StandardCharsets.UTF_8)), false, true);
	}

	/** The text kept under key for page, null when there is none. */
	public Object getUserDataForPage(int page, String key) {
		if(!isOpened()) return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		return pdf.getUserData(PAGE_USER_DATA + page, key, out) ? new String(out.toByteArray(), StandardCharsets.UTF_8) : null;
	}

	//------------------------------------------------------------------------------------------
	// listeners
	//------------------------------------------------------------------------------------------

	private abstract static class ListenerCall {
		abstract void call(PDFViewListener listener, PDFViewEvent event);
	}

	/** Calls the PDFViewListener on the UI thread with the page current now. */
	private void fire(final ListenerCall call, final MotionEvent motionEvent) {
		final int page = getPage();
		handler.post(new Runnable() {
			public void run() {
				if(listener != null) call.call(listener, new PDFViewEvent(page, motionEvent));
			}
		});
	}

	public void setPDFViewListener(PDFViewListener listener) {
		this.listener = listener;
	}

	public void setPDFViewRenderListener(PDFViewRenderListener listener) {
		this.renderListener = listener;
	}

	public void setPDFViewReopenListener(PDFViewReopenListener listener) {
		this.reopenListener = listener;
	}

	public void setPDFViewContextMenuListener(PDFViewContextMenuListener listener) {
		this.contextMenuListener = listener;
	}

	public void setPDFViewFormListener(PDFViewFormListener listener) {
		this.formListener = listener;
	}

	public void setOnViewPageChangeListener(OnViewPageChangeListener listener) {
		this.pageChangeListener = listener;
	}

	public void setOnMediaPopupListener(OnMediaPopupListener listener) {
		this.mediaPopupListener = listener;
	}

	public void setPDFCloseListener(OnPDFCloseListener listener) {
		this.closeListener = listener;
	}

	public void setOnPDFReadyListener(OnPDFReadyListener listener) {
		this.readyListener = listener;
	}

	public void setOnPreTapListener(OnPreTapListener listener) {
		this.preTapListener = listener;
	}

	public void setInteractionFilter(InteractionFilter filter) {
		this.interactionFilter = filter;
	}
}
