/*
 * Hosts the PDF reader screen for PdfViewerActivity. onActivityCreated wires a PDFView to this
 * fragment as its page, render, annotation, freehand, media and context-menu listener, then opens
 * the activity's PDF read-only. When the open completes, the fragment fills the page seekbar and
 * page labels and replays annotations (as XFDF) and bookmarks stored in DBHelper; later annotation
 * add, change and remove events write back to the same store. Drawing-tool buttons go through
 * onClick to startAnnotationWork and stopAnnotationWork, which copy colors and widths from
 * AnnotationConfig into static LibConfiguration fields before starting a tool. Page moves feed a
 * bounded back/forward history, and closeReader, run from onDestroyView, unregisters every
 * listener before closing the document.
 */
package udk.android.visangviewer.activity;

import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.visang.smart_teaching.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.Bookmark;
import udk.android.reader.pdf.BookmarkService;
import udk.android.reader.pdf.ExtraOpenOptions;
import udk.android.reader.pdf.TextAnnotationUserData;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.AnnotationEvent;
import udk.android.reader.pdf.annotation.AnnotationListener;
import udk.android.reader.pdf.annotation.CircleAnnotation;
import udk.android.reader.pdf.annotation.FreeTextAnnotation;
import udk.android.reader.pdf.annotation.HighlightAnnotation;
import udk.android.reader.pdf.annotation.ImageAnnotation;
import udk.android.reader.pdf.annotation.InkAnnotation;
import udk.android.reader.pdf.annotation.LineAnnotation;
import udk.android.reader.pdf.annotation.PolygonAnnotation;
import udk.android.reader.pdf.annotation.SquareAnnotation;
import udk.android.reader.pdf.annotation.TextAnnotation;
import udk.android.reader.view.PDFMediaPlayerView;
import udk.android.reader.view.pdf.PDFView;
import udk.android.reader.view.pdf.PDFViewContextMenuListener;
import udk.android.reader.view.pdf.PDFViewEvent;
import udk.android.reader.view.pdf.PDFViewListener;
import udk.android.reader.view.pdf.PDFViewRenderListener;
import udk.android.util.ActivityUtil;
import udk.android.util.AssignChecker;
import udk.android.util.InstanceFactory;
import udk.android.util.Workable;
import udk.android.visangviewer.conf.AnnotationConfig;
import udk.android.visangviewer.conf.EbookConfig;
import udk.android.visangviewer.conf.LayoutConfig;
import udk.android.visangviewer.database.DBHelper;
import udk.android.visangviewer.dialog.BizMsgDialog;
import udk.android.visangviewer.dialog.PopupDialog;
import udk.android.visangviewer.dialog.TextSelectionDialog;
import udk.android.visangviewer.utils.BizUtil;
import udk.android.visangviewer.utils.ExternalStorage;
import udk.android.visangviewer.utils.LogEx;
import udk.android.visangviewer.utils.ViewUnbindHelper;
import udk.android.visangviewer.utils.ViewerUtils;
import udk.android.visangviewer.view.Bookmarker;
import udk.android.visangviewer.view.MapView;
import udk.android.visangviewer.view.PDFMediaPlayerViewEx;
import udk.android.visangviewer.view.SeekbarThumbnailView;
import udk.android.visangviewer.view.annotation.AnnotationMenuService;
import udk.android.visangviewer.view.annotation.AnnotationUtilView;
import udk.android.visangviewer.view.annotationbox.AnnotationToolBoxDialog;

/**
 * A single object serves every viewer callback interface; init registers it on the PDFView and
 * closeReader unregisters it, so listeners added in one place must be removed in the other.
 */
public class PdfViewerFragment extends Fragment implements
		PDFViewListener, PDFViewRenderListener, AnnotationListener,
		PDFView.OnAnnotationFreehandCreatingListener, SeekBar.OnSeekBarChangeListener,
		PDFView.OnMediaPopupListener, PDFView.OnViewPageChangeListener,
		PDFViewContextMenuListener, AnnotationMenuService.AnnotationMenuCallback {

	private static final String TAG = "PdfViewerFragment";

	/**
	 * Static flag that showHideToolbar keeps in step with the top container; showHidebar reads it
	 * to decide whether the top bar animates along with the bottom bar or whether only the
	 * put-down button changes. Being static, it is shared by every instance in the process.
	 */
	public static Boolean topcontanervisible=false;
	
	/**
	 * Upper bound on pageHistory; when addHistory appends the 101st entry, the oldest one is
	 * dropped.
	 */
	private static final int MAX_HISTORY_COUNT = 100;
	
	/**
	 * The host activity cast to PdfViewerActivity; context refers to the same object and is kept
	 * separately for resource and Toast calls.
	 */
	private PdfViewerActivity activity;
	/**
	 * Self reference used inside anonymous Runnables, where a bare this would mean the Runnable,
	 * e.g. when removing this fragment as an annotation listener in closeReader.
	 */
	private PdfViewerFragment fragment;
	private Context context;
	private PDFView pdfView;
	private AnnotationUtilView annotationUtilView;
	private DBHelper dbHelper;
	private AnnotationMenuService annotationMenuService;
	/**
	 * At most one tool box dialog is open at a time; every path that creates a new one or starts a
	 * tool dismisses the current one first.
	 */
	private AnnotationToolBoxDialog annotationToolBox = null;
	
	private int prevSelectedDrawBtnId;
	
	private SeekBar seekbar;
	private SeekbarThumbnailView thumbnailView;
	private TextView  currentPageTv, totalPageTv;
	
	private String chapter;

	/**
	 * Page labels keyed by 1-based page number. Only the first page is known right after open; a
	 * background thread fills the rest later, so readers fall back to pdfView.getPageLabel() on a
	 * miss.
	 */
	private HashMap<Integer, String> pageLabelMap;
	private String maxPageLabel;
	private Bookmarker bookmarker;

	private EbookConfig.Ebook ebookInfo;
	
	/**
	 * Visited pages, oldest first. pagehistoryPointer is the index of the current entry and is -1
	 * while the list is empty; a nonzero pagehistoryActivePage marks that the next page change
	 * comes from history navigation and must not be recorded.
	 */
	private LinkedList<Integer> pageHistory;
	private int pagehistoryPointer;
	private int pagehistoryActivePage;

	/**
	 * Time in milliseconds of the last open or page change; onStopTrackingTouch waits until 1500
	 * ms have passed since it before jumping to the page picked on the seekbar.
	 */
	private long onChangedPageTime;
	
	/**
	 * True while all markup annotations are hidden; startAnnotationWork refuses to start any tool
	 * in this state.
	 */
	private boolean offscreenAnnotation = false;
	
	private MapView mapView;

	/**
	 * Set by startAnnotationWork and cleared by stopAnnotationWork; note that the color picker
	 * also sets it, since it goes through startAnnotationWork.
	 */
	private boolean isAnnotationMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogEx.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogEx.d(TAG, "onCreateView()");
		return inflater.inflate(R.layout.fragment_pdf_viewer, container, false);
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The order matters: context, activity and dbHelper must be set before init, which reads
		// them, and init must register the listeners before openPdf so onOpenCompleted reaches
		// this fragment.
		LogEx.d(TAG, "onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
		fragment = this;
		context = getActivity();
		activity = (PdfViewerActivity) getActivity();
		dbHelper = DBHelper.getInstance(activity);
		init();
		openPdf();
		
	}
	
	private void init() {
		// Registers this fragment for all viewer callbacks and builds the overlays and page
		// controls that live in the activity's layout, so it needs getView() and the activity's
		// views to exist.
		pdfView = (PDFView) getView().findViewById(R.id.pdfview);
		// Context.getDrawable exists only from Lollipop; older devices use the Resources form of
		// the same lookup.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			pdfView.setLoadingAnimation((AnimationDrawable) context.getDrawable(R.drawable.loading));
		} else {
			pdfView.setLoadingAnimation((AnimationDrawable) context.getResources().getDrawable(R.drawable.loading));
		}

		pdfView.setPDFViewListener(this);
		pdfView.setPDFViewRenderListener(this);
		pdfView.setOnMediaPopupListener(this);
		pdfView.getAnnotationService().addListener(this);
		pdfView.setOnViewPageChangeListener(this);
		pdfView.setOnAnnotationFreehandCreatingListener(this);
		pdfView.setPDFViewContextMenuListener(this);
		// The activity itself, not the fragment, receives text search events; closeReader removes
		// it again.
		pdfView.getTextSearchService().addListener(activity);

		// Full-size overlay on top of the page; startAnnotationWork switches its mode (0 off, 1
		// for the pens, 2 for the object eraser).
		annotationUtilView = new AnnotationUtilView(context);
		annotationUtilView.setPdfView(pdfView);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		pdfView.addView(annotationUtilView, params );

		// Supplies bitmaps for text annotations that carry an extra icon type. A null type or any
		// type other than MYLINK and PANSEO yields null; PANSEO picks one of two icons by
		// isDirection.
		pdfView.setExNoteIconFactory(new TextAnnotationUserData.ExNoteIconFactory() {
			@Override
			public Bitmap getNoteIcon(String type , boolean isDirection) {
				if(type == null) {
					return null;
				}

				Bitmap bitmap = null;
				if(type.equals("MYLINK")){
					bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_link_mylink);
				} else if(type.equals("PANSEO")) {
					if (isDirection) {
						bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_link_blackboard_direction);
					} else {
						bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_link_blackboard);
					}
				}				
				return bitmap;			
			}
		});
		
		
		// Every media player view the PDFView creates is the PDFMediaPlayerViewEx subclass.
		pdfView.setInstanceFactoryForPDFMediaPlayerView(new InstanceFactory<PDFMediaPlayerView>() {
			@Override
			public PDFMediaPlayerView newInstance() {
				return new PDFMediaPlayerViewEx(context);
			}
		}, false);

		// Close Listener
		pdfView.setPDFCloseListener(new PDFView.OnPDFCloseListener() {
			@Override
			public void onRequestPDFClose() {
				// A close request from the viewer ends the whole host activity, which in turn
				// tears this fragment down through onDestroyView.
				activity.finish();
			}
		});

		annotationMenuService = new AnnotationMenuService(context, pdfView, this);

		// Both history buttons stay enabled at all times; historyForward and historyBackward check
		// canHistoryForward and canHistoryBackward themselves and do nothing at either end of the
		// list.
		activity.findViewById(R.id.btn_history_forward).setEnabled(true);
		activity.findViewById(R.id.btn_history_backward).setEnabled(true);

		seekbar = (SeekBar) activity.findViewById(R.id.seekbar_page);
		seekbar.setOnSeekBarChangeListener(this);
		thumbnailView = (SeekbarThumbnailView) activity.findViewById(R.id.seekbar_thumbnail_view);
		thumbnailView.setPDFView(pdfView);
		currentPageTv = (TextView) activity.findViewById(R.id.current_page_tv);
		totalPageTv = (TextView) activity.findViewById(R.id.total_page_tv);

		pageHistory = new LinkedList<>();
		// -1 means no history yet; the first addHistory, fired from onOpenCompleted, moves it to
		// 0.
		pagehistoryPointer = -1;

		activity.setPdfView(pdfView);
		
		bookmarker = new Bookmarker(context, pdfView);

		// Every tool color starts at ANNOTATION_COLOR_01 on each init. These are static fields, so
		// without this a color picked in an earlier viewer in the same process would carry over.
		AnnotationToolBoxDialog.setSelectedColor(Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_01));
		AnnotationConfig.ANNOTATION_COLOR_PEN = Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_01);
		AnnotationConfig.ANNOTATION_COLOR_LINE = Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_01);
		LibConfiguration.ANNOTATION_COLOR_FIGURE = Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_01);
		LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER = Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_01);
		AnnotationConfig.ANNOTATION_COLOR_TEXTBOX = Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_01);
	}
	
	private void initMapView() {
		// Builds a draggable overlay that starts hidden. A long press tags it "move" and fades it
		// to half alpha; moves then shift its margins until the finger lifts, which tags it
		// "moved" and ends dragging until the next long press.
		mapView = new MapView(context);
		mapView.setPDFView(pdfView);
		mapView.setVisibility(View.INVISIBLE);
		mapView.setDefaultAlignLeft(false);
		mapView.setDoublePageMode(activity.isDoublePageMode());
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		pdfView.addView(mapView ,lp);
		
		mapView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				v.setTag("move");
				v.setAlpha(0.5f);
				return false;
			}
		});
		
		mapView.setOnTouchListener(new View.OnTouchListener() {
			
			private float prevX;
			private float prevY;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Dragging is allowed only while the tag is set and is not "moved", i.e. between a
				// long press and the following ACTION_UP; otherwise the event is passed on by
				// returning false.
				if(v.getTag() != null && !v.getTag().equals("moved")) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_MOVE:
						float x = event.getX(), y = event.getY();
						// prevX and prevY equal to 0 mean no sample yet, so the first move only
						// records the origin. For example, a previous sample at (10,10) and a move
						// to (14,7) add 4 to leftMargin and -3 to topMargin.
						if ((prevX == 0 && prevY == 0) ) {
							prevX = x;
							prevY = y;
						} else {
							float moveX = x - prevX;
							float moveY = y - prevY;
							FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mapView.getLayoutParams();
							lp.leftMargin += (int)moveX;
							lp.topMargin += (int)moveY;
							mapView.setLayoutParams(lp);
						}
						break;
					case MotionEvent.ACTION_UP:
						v.setTag("moved");
						v.setAlpha(1.0f);
						// Resetting to 0 makes the next drag start from a fresh origin instead of
						// jumping by the distance between two separate gestures.
						prevX = 0;
						prevY = 0;
						break;
					}
					return true;
				}
				return false;
			}
		});
	}

	private void openPdf() {
		// The document opens read-only through ExtraOpenOptions. ebookInfo is looked up from the
		// path before the open starts, since onOpenCompleted and onAnnotationAdded use its key.
		ExtraOpenOptions opts = new ExtraOpenOptions();
		opts.documentReadOnly = true;
		ebookInfo = EbookConfig.getEbookInfo(activity.openPdfPath);
		pdfView.openPDF(activity.openPdfPath, 0, opts);
		thumbnailView.setEbookInfo(ebookInfo);
		thumbnailView.setTocStore(activity.tocStore);
	}
	
	public PDFView getPdfView() {
		return pdfView;
	}

	@Override
	public void onStart() {
		LogEx.d(TAG, "onStart()");
		super.onStart();
	}
	
	@Override
	public void onResume() {
		LogEx.d(TAG, "onResume()");
		super.onResume();
	}
	
	@Override
	public void onPause() {
		LogEx.d(TAG, "onPause()");
		super.onPause();
	}
	
	@Override
	public void onStop() {
		LogEx.d(TAG, "onStop()");
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		LogEx.d(TAG, "onDestroy()");
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		LogEx.d(TAG, "onDestroyView()");
		closeReader();
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		LogEx.d(TAG, "onDetach()");
		super.onDetach();
	}

	public void closeReader() {

		if(pdfView != null) {
			stopAnnotationWork();
			if (pdfView.isMediaListActivated()) pdfView.mediaListStop();
			if (pdfView.isMediaActivated()) pdfView.mediaStop();

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ViewGroup root = (ViewGroup) getView();
					if(pdfView != null && pdfView.isOpened()) {
						LogEx.d(TAG, "[closeReader]PDFView closePDF START");
						pdfView.getAnnotationService().removeListener(fragment);
						pdfView.getTextSearchService().removeListener(activity);

						pdfView.setInteractionFilter(null);
						pdfView.setPDFViewListener(null);
						pdfView.setPDFViewFormListener(null);
						pdfView.setPDFViewRenderListener(null);
						pdfView.setOnPDFReadyListener(null);
						pdfView.setOnPreTapListener(null);
						pdfView.setOnAnnotationTapListener(null);
						pdfView.setOnAnnotationFreehandCreatingListener(null);
						pdfView.setOnTouchListener(null);
						pdfView.setPDFViewContextMenuListener(null);
						pdfView.setOnKeyListener(null);
						pdfView.setOnMediaPopupListener(null);
						pdfView.setMediaPlayStateListener(null);
						// Listeners are cleared before closePDF so no callback can reach this
						// fragment while the document is being torn down.
						pdfView.closePDF();
						ViewUnbindHelper.unbindReferences(pdfView);
						if (root != null) root.removeView(pdfView);
						// Clearing the field makes the null guards elsewhere, such as in
						// onFrameRendered and in the Runnables posted by stopAnnotationWork and
						// onStopTrackingTouch, skip their work after close.
						pdfView = null;

						LogEx.d(TAG, "[closeReader]PDFView closePDF END");
					}
					if (root != null) ViewUnbindHelper.unbindReferences(root);
				}
			});
		}

	}

	public boolean isAnnotationMode() {
		return isAnnotationMode;
	}

	private void setSelectedMenu(int menu){
		// Menu codes: 1 pen, 2 textbox, 3 line, 4 eraser, 5 color, 6 select. Exactly the matching
		// button is marked selected; any other value, such as 0, clears all six.
		activity.findViewById(R.id.draw_tool_pen).setSelected(menu == 1 );
		activity.findViewById(R.id.draw_tool_textbox).setSelected(menu ==2);
		activity.findViewById(R.id.draw_tool_line).setSelected(menu ==3);
		activity.findViewById(R.id.draw_tool_eraser).setSelected(menu ==4);
		activity.findViewById(R.id.draw_tool_color).setSelected(menu ==5);
		activity.findViewById(R.id.draw_tool_select).setSelected(menu ==6);
	}

	public void onClick(View v) {
		// Dispatches toolbar button clicks by view id. Ids not listed here still end up as
		// prevSelectedDrawBtnId.
		switch (v.getId()) {
		case R.id.btn_back:
				// Goes back to selection mode first, so no drawing tool stays active once the
				// default menu is shown.
				undrawMode();
				activity.showDefaultMenu();
			break;
		case R.id.draw_tool_hidden:	// 투명모드
			// Toggles visibility of all markup annotations. Hiding also leaves draw mode, because
			// startAnnotationWork refuses to draw while they are hidden; showing them again does
			// not restart any tool.
			if (offscreenAnnotation) {
				pdfView.onscreenAllMarkupAnnotations();
				offscreenAnnotation = false;
			} else {
				pdfView.offscreenAllMarkupAnnotations();
				offscreenAnnotation = true;
				undrawMode();
			}
			break;
		case R.id.draw_tool_revert:	// 되돌리기
			pdfView.addAnnotationFreehandUndo();
			break;

		case R.id.draw_tool_retry:	// 재실행
			pdfView.addAnnotationFreehandRedo();
			break;
		case R.id.draw_tool_select: //선택
			// Selection mode ends any drawing and closes the tool box. undrawMode reaches this
			// case by performing a click on the same button.
			stopAnnotationWork();
			if (this.annotationToolBox != null) this.annotationToolBox.dismiss();
			setSelectedMenu(6);
			break;
		case R.id.draw_tool_color: //color picker
			// Drawing is ended before the color picker opens, so a freehand in progress is
			// committed or cancelled first.
			stopAnnotationWork();
			if (this.annotationToolBox != null) this.annotationToolBox.dismiss();
			startAnnotationWork(v, AnnotationConfig.DrawToolMode.COLOR);
			setSelectedMenu(5);
			break;
		case R.id.draw_tool_line: //line
			startAnnotationWork(v, AnnotationConfig.DrawToolMode.LINE);
			setSelectedMenu(3);
			break;
		case R.id.draw_tool_pen: //free draw
			// A second tap on the already selected pen turns it off instead of restarting it.
			if(activity.findViewById(R.id.draw_tool_pen).isSelected()){
				activity.findViewById(R.id.draw_tool_pen).setSelected(false);
				stopAnnotationWork();
				break;
			}
			startAnnotationWork(v, AnnotationConfig.DrawToolMode.SKETCH);
			setSelectedMenu(1);
			break;
		case R.id.draw_tool_eraser: // object eraser
			// Same toggle rule as the pen: tapping the selected eraser turns it off.
			if(activity.findViewById(R.id.draw_tool_eraser).isSelected()){
				activity.findViewById(R.id.draw_tool_eraser).setSelected(false);
				stopAnnotationWork();
				break;
			}
			startAnnotationWork(v, AnnotationConfig.DrawToolMode.ERASER);
			setSelectedMenu(4);
			break;
		case R.id.draw_tool_textbox: // textbox
			// The text box tool starts 20 ms later from pdfView's message queue, while its button
			// is marked selected at once.
			pdfView.postDelayed(new Runnable() {
				@Override
				public void run() {
					startAnnotationWork(v, AnnotationConfig.DrawToolMode.TEXTBOX);
				}
			}, 20);
			setSelectedMenu(2);
			break;
		case R.id.btn_put_up:
			showHideToolbar();
			break;
		case R.id.btn_put_down:
			showHideToolbar();
			break;
		}

		prevSelectedDrawBtnId = v.getId();
	}
	public void undrawMode(){
		RadioButton imageView = activity.findViewById(R.id.draw_tool_select);
		imageView.performClick();
	}
	
	/**
	 * Refuses to start when annotations are hidden. Otherwise it clears the current selection,
	 * context menu and tool box, resets the overlay, copies the chosen tool's color, fill and
	 * width from AnnotationConfig into the static LibConfiguration fields the viewer reads, and
	 * then starts the tool. v must be a RadioButton, because it is cast below.
	 */
	private void startAnnotationWork(View v, AnnotationConfig.DrawToolMode drawToolMode) {
		if (offscreenAnnotation) {
			Toast.makeText(context, R.string.viewer_alert_nodraw_invisible_mode, Toast.LENGTH_LONG).show();
			return;
		}

		pdfView.deselectAnnotation();
		pdfView.deactivateContextMenu();

		if (annotationToolBox != null) annotationToolBox.dismiss();

		if (annotationUtilView != null) annotationUtilView.setMode(0);

		// Stays null for the COLOR mode, so no branch of the start chain below matches and only
		// the tool box opens.
		AnnotationConfig.SelectableAnnotationTool selectedAnnotationTool = null;
		// The pen kind comes from AnnotationConfig.SELECTED_PEN_TYPE; PEN and LIGHTPEN share the
		// freehand fields but use different colors and widths.
		if (drawToolMode == AnnotationConfig.DrawToolMode.SKETCH) {
			selectedAnnotationTool = AnnotationConfig.SELECTED_PEN_TYPE;
			if(selectedAnnotationTool== AnnotationConfig.SelectableAnnotationTool.PEN){
				LibConfiguration.ANNOTATION_COLOR_FREEHAND = AnnotationConfig.ANNOTATION_COLOR_PEN;
				LibConfiguration.ANNOTATION_BORDERWIDTH_FREEHAND = AnnotationConfig.ANNOTATION_BORDERWIDTH_PEN;
			}
			else if(selectedAnnotationTool== AnnotationConfig.SelectableAnnotationTool.LIGHTPEN){
				LibConfiguration.ANNOTATION_COLOR_FREEHAND = AnnotationConfig.ANNOTATION_COLOR_LIGHTPEN;
				LibConfiguration.ANNOTATION_BORDERWIDTH_FREEHAND = AnnotationConfig.ANNOTATION_BORDERWIDTH_LIGHTPEN;
			}
		}
		else if (drawToolMode == AnnotationConfig.DrawToolMode.LINE) {
			selectedAnnotationTool = AnnotationConfig.SelectableAnnotationTool.LINE;
			LibConfiguration.ANNOTATION_COLOR_FIGURE = AnnotationConfig.ANNOTATION_COLOR_LINE;
			LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER = AnnotationConfig.ANNOTATION_COLOR_LINE;
			LibConfiguration.ANNOTATION_BORDERWIDTH_FIGURE = AnnotationConfig.ANNOTATION_BORDERWIDTH_LINE;
			LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER_EXISTS = AnnotationConfig.POLYGON_FILL_COLOR;
		}
		else if (drawToolMode == AnnotationConfig.DrawToolMode.POLYGON) {
			selectedAnnotationTool = AnnotationConfig.SELECTED_POLYGON_TYPE;
			if(selectedAnnotationTool== AnnotationConfig.SelectableAnnotationTool.CIRCLE) {
				LibConfiguration.ANNOTATION_COLOR_FIGURE = AnnotationConfig.ANNOTATION_COLOR_CIRCLE;
				LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER = AnnotationConfig.ANNOTATION_COLOR_CIRCLE;
				LibConfiguration.ANNOTATION_BORDERWIDTH_FIGURE = AnnotationConfig.ANNOTATION_BORDERWIDTH_CIRCLE;
				LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER_EXISTS = AnnotationConfig.POLYGON_FILL_COLOR;
			}
			else if(selectedAnnotationTool== AnnotationConfig.SelectableAnnotationTool.TRIANGLE) {
				LibConfiguration.ANNOTATION_COLOR_POLYGON = AnnotationConfig.ANNOTATION_COLOR_TRIANGLE;
				LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER = AnnotationConfig.ANNOTATION_COLOR_TRIANGLE;
				LibConfiguration.ANNOTATION_BORDERWIDTH_POLYGON = AnnotationConfig.ANNOTATION_BORDERWIDTH_TRIANGLE;
				LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER_EXISTS = AnnotationConfig.POLYGON_FILL_COLOR;
			}
			else if(selectedAnnotationTool== AnnotationConfig.SelectableAnnotationTool.RECTANGLE) {
				LibConfiguration.ANNOTATION_COLOR_FIGURE = AnnotationConfig.ANNOTATION_COLOR_RECTANGLE;
				LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER = AnnotationConfig.ANNOTATION_COLOR_RECTANGLE;
				LibConfiguration.ANNOTATION_BORDERWIDTH_FIGURE = AnnotationConfig.ANNOTATION_BORDERWIDTH_RECTANGLE;
				LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER_EXISTS = AnnotationConfig.POLYGON_FILL_COLOR;
			}
			else if(selectedAnnotationTool== AnnotationConfig.SelectableAnnotationTool.PENTAGON) {
				LibConfiguration.ANNOTATION_COLOR_POLYGON = AnnotationConfig.ANNOTATION_COLOR_PENTAGON;
				LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER = AnnotationConfig.ANNOTATION_COLOR_PENTAGON;
				LibConfiguration.ANNOTATION_BORDERWIDTH_POLYGON = AnnotationConfig.ANNOTATION_BORDERWIDTH_PENTAGON;
				LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER_EXISTS = AnnotationConfig.POLYGON_FILL_COLOR;
			}
			else if(selectedAnnotationTool== AnnotationConfig.SelectableAnnotationTool.HEXAGON) {
				LibConfiguration.ANNOTATION_COLOR_POLYGON = AnnotationConfig.ANNOTATION_COLOR_HEXAGON;
				LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER = AnnotationConfig.ANNOTATION_COLOR_HEXAGON;
				LibConfiguration.ANNOTATION_BORDERWIDTH_POLYGON = AnnotationConfig.ANNOTATION_BORDERWIDTH_HEXAGON;
				LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER_EXISTS = AnnotationConfig.POLYGON_FILL_COLOR;
			}
			else if(selectedAnnotationTool== AnnotationConfig.SelectableAnnotationTool.LINE) {
				LibConfiguration.ANNOTATION_COLOR_FIGURE = AnnotationConfig.ANNOTATION_COLOR_LINE;
				LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER = AnnotationConfig.ANNOTATION_COLOR_LINE;
				LibConfiguration.ANNOTATION_BORDERWIDTH_FIGURE = AnnotationConfig.ANNOTATION_BORDERWIDTH_LINE;
				LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER_EXISTS = AnnotationConfig.POLYGON_FILL_COLOR;
			}
		}
		else if (drawToolMode == AnnotationConfig.DrawToolMode.ERASER) {
			selectedAnnotationTool = AnnotationConfig.SelectableAnnotationTool.OBJECT_ERASER;
		}
		else if (drawToolMode == AnnotationConfig.DrawToolMode.TEXTBOX) {
			selectedAnnotationTool = AnnotationConfig.SELECTED_TEXTBOX_TYPE;
			LibConfiguration.ANNOTATION_COLOR_TEXTBOX = AnnotationConfig.ANNOTATION_COLOR_TEXTBOX;
			// The font size handed to the viewer is three times the configured text box size, e.g.
			// a configured size of 10 gives 30; the border width is forced to 0.
			LibConfiguration.ANNOTATION_FONTSIZE_TEXTBOX = 3 * AnnotationConfig.ANNOTATION_TEXTSIZE_TEXTBOX;
			LibConfiguration.ANNOTATION_BORDERWIDTH_TEXTBOX = 0;
		}

		RadioButton button = (RadioButton) v;
		if (drawToolMode == AnnotationConfig.DrawToolMode.COLOR) {
			showAnnotationToolBox(button, drawToolMode);
		}
		
		isAnnotationMode = true;


		// Called by the viewer when an oval, polygon, rectangle or line has been placed; it
		// returns the toolbar to selection mode, so each shape tool draws one shape per
		// activation.
		Workable callback = new Workable<Annotation>() {
			@Override
			public void work(Annotation annotation ) {
				undrawMode();
			}
		};

		// Both pens draw on the overlay in mode 1; only the normal pen shows a hint toast.
		if (selectedAnnotationTool == AnnotationConfig.SelectableAnnotationTool.PEN) {
			annotationUtilView.setMode(1);
			Toast.makeText(context, "화면에 그리세요", Toast.LENGTH_SHORT).show();
		} else if (selectedAnnotationTool == AnnotationConfig.SelectableAnnotationTool.LIGHTPEN) {
			annotationUtilView.setMode(1);
		} else if (selectedAnnotationTool == AnnotationConfig.SelectableAnnotationTool.CIRCLE) {
			pdfView.addAnnotationOvalStart(callback);
		} else if (selectedAnnotationTool == AnnotationConfig.SelectableAnnotationTool.TRIANGLE) {
			// The first argument is the number of polygon corners: 3 for the triangle, 5 for the
			// pentagon, 6 for the hexagon.
			pdfView.addAnnotationPolygonStart(3, callback);
		} else if (selectedAnnotationTool == AnnotationConfig.SelectableAnnotationTool.RECTANGLE) {
			pdfView.addAnnotationRectangleStart(callback);
		} else if (selectedAnnotationTool == AnnotationConfig.SelectableAnnotationTool.PENTAGON) {
			pdfView.addAnnotationPolygonStart(5, callback);
		} else if (selectedAnnotationTool == AnnotationConfig.SelectableAnnotationTool.HEXAGON) {
			pdfView.addAnnotationPolygonStart(6, callback);
		} else if (selectedAnnotationTool == AnnotationConfig.SelectableAnnotationTool.LINE) {
			pdfView.addAnnotationLineStart(callback);
		} else if (selectedAnnotationTool == AnnotationConfig.SelectableAnnotationTool.OBJECT_ERASER) {
			// The eraser uses overlay mode 2. A freehand still being drawn is closed first: kept
			// when it has strokes to undo, otherwise cancelled.
			annotationUtilView.setMode(2);
			InkAnnotation markup = pdfView.getAnnotationService().getNowCreatingFreehand();
			if (markup != null) {
				if (markup.canUndo()) {
					pdfView.addAnnotationFreehandEndConfirm(markup);
				} else {
					pdfView.addAnnotationFreehandEndCancel(markup);
				}
			}
		} else if (selectedAnnotationTool == AnnotationConfig.SelectableAnnotationTool.ALL_ERASER) {
			AnnotationToolBoxDialog.deleteAllAnnotationOnScreen(pdfView);
		} else if (selectedAnnotationTool == AnnotationConfig.SelectableAnnotationTool.TEXTBOX) {
			pdfView.addAnnotationTypeWriterStart();
		}
	}

	/**
	 * Ends any tool. An open freehand is committed when canUndo says it has strokes and is
	 * cancelled otherwise; the NullPointerException catch only logs. Deselection and context menu
	 * removal are posted to run after the current event, and the Runnable re-checks pdfView
	 * because closeReader may clear it in between.
	 */
	public void stopAnnotationWork() {
		if (annotationUtilView != null) annotationUtilView.setMode(0);
		if (pdfView != null) {
			
			InkAnnotation markup = pdfView.getAnnotationService().getNowCreatingFreehand();
			if (markup != null) {
				try {
					if (markup.canUndo()) {
						pdfView.addAnnotationFreehandEndConfirm(markup);
					} else {
						pdfView.addAnnotationFreehandEndCancel(markup);
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
			pdfView.post(new Runnable() {
				@Override
				public void run() {
					if (pdfView != null) {
						pdfView.deactivateContextMenu();
						pdfView.deselectAnnotation();
						pdfView.getInteractionService().setDragListener(null);
					}
				}
			});
		}
		
		isAnnotationMode = false;
	}
	
	private void showAnnotationToolBox(View v, AnnotationConfig.DrawToolMode toolkitMode) {
		// A null mode opens nothing. Any previous tool box is dismissed before a new one is
		// anchored to the tapped button.
		if (toolkitMode == null) return;
		
		if(this.annotationToolBox != null) annotationToolBox.dismiss();
		
		this.annotationToolBox = new AnnotationToolBoxDialog(context);
		annotationToolBox.setToolMode(toolkitMode);
		annotationToolBox.setAnchor(v);
		annotationToolBox.setPdfView(pdfView);
		annotationToolBox.setHideSystemUi(true);
		if (toolkitMode == AnnotationConfig.DrawToolMode.COLOR) {
			this.annotationToolBox.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// When the color picker closes, the alpha of the chosen color is dropped and
					// the RGB value is compared with five palette entries to pick the color
					// button's background. For example, a color whose red, green and blue match
					// ANNOTATION_COLOR_02 gives the red background whatever its alpha; a color
					// outside these five leaves the background as it was.
					int toolcolor = 0;
					toolcolor = AnnotationToolBoxDialog.getSelectedColor();
					int newAnnotationColor = Color.rgb(Color.red(toolcolor), Color.green(toolcolor), Color.blue(toolcolor));
					if(newAnnotationColor==Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_01)){ //01
						activity.findViewById(R.id.draw_tool_color).setBackgroundResource(R.drawable.viewer_top_btn_color_green);
					}else if(newAnnotationColor==Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_02)){ //02
						activity.findViewById(R.id.draw_tool_color).setBackgroundResource(R.drawable.viewer_top_btn_color_red);
					}else if(newAnnotationColor==Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_05)){ //05
						activity.findViewById(R.id.draw_tool_color).setBackgroundResource(R.drawable.viewer_top_btn_color_white);
					}else if(newAnnotationColor==Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_06)){
						activity.findViewById(R.id.draw_tool_color).setBackgroundResource(R.drawable.viewer_top_btn_color_black);
					}else if(newAnnotationColor==Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_07)){
						activity.findViewById(R.id.draw_tool_color).setBackgroundResource(R.drawable.viewer_top_btn_color_yellow);
					}

				}
			});
		}
		annotationToolBox.show();
	}

	private void showHidebar(){
		// Toggles both bars based on the bottom container's visibility. Hiding slides the bottom
		// bar out, and the top bar too when topcontanervisible is set, then closes the right list
		// and resets the quick menu position; showing reverses this and shows the put-down button
		// only when the top bar is not meant to be visible.
		final View topContainer = activity.findViewById(R.id.top_container);
		final LinearLayout bottomContainer = (LinearLayout) activity.findViewById(R.id.bottom_container);
		final View bottom_put_down=activity.findViewById(R.id.btn_put_down);
		if(bottomContainer.getVisibility()==View.VISIBLE){
			Animation bottomAni = AnimationUtils.loadAnimation(activity, R.anim.top_out);

			if(topcontanervisible==true) {
				Animation topAni = AnimationUtils.loadAnimation(activity, R.anim.top_out);
				topAni.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						// Hidden views are set GONE as soon as the out-animation starts, while
						// shown views become VISIBLE only when the in-animation ends.
						topContainer.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
					}
				});
				topContainer.startAnimation(topAni);
			}else{
				bottom_put_down.setVisibility(View.GONE);
			}

			Animation ani = AnimationUtils.loadAnimation(activity, R.anim.bottom_out);
			ani.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					bottomContainer.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
			bottomContainer.startAnimation(ani);
			activity.hideRightList();
			activity.setPrevPositionQuickMenu();
		} else {
			Animation bottomAni = AnimationUtils.loadAnimation(activity, R.anim.top_in);
			if(topcontanervisible==false){
				bottom_put_down.setVisibility(View.VISIBLE);
			}else {
				final Animation topAni = AnimationUtils.loadAnimation(activity, R.anim.top_in);
				topAni.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						topContainer.setVisibility(View.VISIBLE);

					}
				});
				topContainer.startAnimation(topAni);
				bottom_put_down.setVisibility(View.GONE);
			}

			final Animation ani = AnimationUtils.loadAnimation(activity, R.anim.bottom_in);
			ani.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					bottomContainer.setVisibility(View.VISIBLE);
				}
			});
			bottomContainer.startAnimation(ani);
		}
	}

	public void showHideToolbar() {
		final View topContainer = activity.findViewById(R.id.top_container);
		final LinearLayout bottomContainer = (LinearLayout) activity.findViewById(R.id.bottom_container);
		View pdf_prevpage = activity.findViewById(R.id.pdf_prevpage_layout);
		View pdf_nextpage = activity.findViewById(R.id.pdf_nextpage_layout);
		final View bottom_put_down=activity.findViewById(R.id.btn_put_down);
		// Toggles only the top container and keeps topcontanervisible in step with it. The
		// put-down button is visible exactly while the top bar is hidden, so the user can bring it
		// back.
		if(topContainer.getVisibility()==View.VISIBLE){
			topcontanervisible=false;
			Animation bottomAni = AnimationUtils.loadAnimation(activity, R.anim.top_out);
			bottomAni.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationStart(Animation animation) {
					topContainer.setVisibility(View.GONE);
				}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {}
			});
			topContainer.startAnimation(bottomAni);

			bottom_put_down.setVisibility(View.VISIBLE);
			activity.hideRightList();
			activity.setPrevPositionQuickMenu();
		} else {
			topcontanervisible=true;
			Animation bottomAni = AnimationUtils.loadAnimation(activity, R.anim.top_in);
			bottomAni.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					topContainer.setVisibility(View.VISIBLE);
				}
			});
			topContainer.startAnimation(bottomAni);
			bottom_put_down.setVisibility(View.GONE);
		}
	}

	private void updateSeekbar(boolean isOpen) {
		// The seekbar is 0-based and pages are 1-based: with 120 pages the max is 119, and page 5
		// shows progress 4. The max is set only when called with isOpen true, which
		// onOpenCompleted does.
		if (pdfView != null) {
			if (isOpen) {
				int max = pdfView.getPageCount() - 1;
				seekbar.setMax(max);
			}
			int progress = pdfView.getPage() - 1;
			seekbar.setProgress(progress);
		}
	}
	
	private void setThumbnailPosition(float centerX, int page, int maxPage) {
		// Centers the preview above the seekbar thumb and keeps it inside the bar. Before layout
		// the width is 0, so 123 dp is assumed. For example, a thumb at x=50 with a 246 px preview
		// gives 50-123=-73, clamped to 0; on the right, x stops at the bar width minus the preview
		// width minus 9 dp.
		float x = centerX;
		float thumbWidth = thumbnailView.getWidth();
		if (thumbWidth <= 0) thumbWidth = LayoutConfig.getDipToPixel(context, 123);
		x -= (thumbWidth / 2);
		if (x < 0) x = 0;
		float maxWidth = (seekbar.getWidth() - thumbWidth - LayoutConfig.getDipToPixel(context, 9));
		if (x > maxWidth) x = maxWidth;
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)thumbnailView.getLayoutParams();
		lp.setMargins((int)x, 0, 0, 0);
		thumbnailView.setLayoutParams(lp);
		
		// The progress value is 0-based, so progress 4 shows page 5 with its label, if already
		// loaded, next to the last page's label.
		int displayPage = page + 1;
		String pageLabel = (pageLabelMap != null ? pageLabelMap.get(displayPage) : null);
		thumbnailView.setPage(displayPage, pageLabel, maxPageLabel);
	}
	
	/**
	 * Records a visited page. A nonzero pagehistoryActivePage means the change came from
	 * historyForward or historyBackward, so the flag is consumed and nothing is stored. Otherwise
	 * entries after the pointer are dropped before appending, as in a browser: with [1,5,9] and
	 * the pointer at 0, visiting 12 gives [1,12] with the pointer at 1.
	 */
	private void addHistory(int targetPage) {
		if (pageHistory == null) pageHistory = new LinkedList<>();
		if (pagehistoryActivePage > 0) {
			pagehistoryActivePage = 0;
			return;
		}
		
		while (pageHistory.size() - 1 > pagehistoryPointer) {
			pageHistory.removeLast();
		}
		pageHistory.add(targetPage);
		
		// After dropping the oldest entry the list size is at most MAX_HISTORY_COUNT, and the
		// pointer below still lands on the entry just added.
		if (pageHistory.size() > MAX_HISTORY_COUNT) {
			pageHistory.removeFirst();
		}
		
		pagehistoryActivePage = 0;
		pagehistoryPointer = pageHistory.size() - 1;
	}
	
	public void historyForward() {
		// The flag is set before page() so the resulting onPageChanged call to addHistory skips
		// recording this move.
		if (!canHistoryForward()) return;
		pagehistoryPointer++;
		pagehistoryActivePage = pageHistory.get(pagehistoryPointer);
		pdfView.page(pagehistoryActivePage);
	}
	
	public void historyBackward() {
		if (!canHistoryBackward()) return;
		pagehistoryPointer--;
		pagehistoryActivePage = pageHistory.get(pagehistoryPointer);
		pdfView.page(pagehistoryActivePage);
	}
	
	public boolean canHistoryForward() {
		// Forward is possible only while the pointer is before the last entry, i.e. after at least
		// one step back.
		return pageHistory != null && pagehistoryPointer < pageHistory.size() - 1;
	}
	
	public boolean canHistoryBackward() {
		// Needs at least two entries with the pointer past the first.
		return pagehistoryPointer > 0;
	}
	
	public void togglePageView() {
		// Leaving double-page view changes the static zoom and scroll settings only when there is
		// no TOC store or it does not request a one-page view; entering double-page view always
		// sets both to 3. The bookmark check runs again because the layout has changed.
		if (activity.isDoublePageMode()) { // change to single page view
			if (activity.tocStore == null || !activity.tocStore.isOnePageView()) {
				LibConfiguration.ZOOM_MIN_DEFAULT_METHOD = 1;
				LibConfiguration.CONTINUOUS_SCROLL_TYPE = 2;
			}
			activity.setDoublePageMode(false);
			pdfView.setDoublePageViewing(false);
		} else { // change to double page view
			LibConfiguration.ZOOM_MIN_DEFAULT_METHOD = 3;
			LibConfiguration.CONTINUOUS_SCROLL_TYPE = 3;
			activity.setDoublePageMode(true);
			pdfView.setDoublePageViewing(true);
		}
		
		if (bookmarker != null) bookmarker.checkBookmark();
	}
	
	@Override
	public void onFrameRendered(Canvas surface) {
		// Render callbacks can still arrive after closeReader has cleared pdfView; they are
		// ignored then.
		if (pdfView == null) return;
		
		if (bookmarker != null) bookmarker.onFrameRendered(surface); 
	}

	@Override
	public void onViewPageChange(int displayPage) {
		// Keeps the seekbar on the visible page; the page count, and therefore the max, is
		// unchanged here.
		updateSeekbar(false);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Also fires for the programmatic setProgress in updateSeekbar, so the preview follows the
		// thumb in both cases.
		float centerX = seekBar.getThumb().getBounds().centerX();
		setThumbnailPosition(centerX, progress, seekBar.getMax());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (thumbnailView != null) thumbnailView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (thumbnailView != null) {
			thumbnailView.setVisibility(View.GONE);
			if (pdfView == null) return;
			
			final int sbPage = seekBar.getProgress() + 1;
			if (sbPage == pdfView.getPage()) return;
			
			long delta = System.currentTimeMillis() - onChangedPageTime;
			if (delta < 1500) { // 마지막 페이지 변경 후 1500ms 가 지난 뒤에 이동시킨다.
				pdfView.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (pdfView != null) pdfView.page(sbPage);
					}
				}, 1500 - delta);
			} else {
				pdfView.page(sbPage);
			}
		}
	}

	@Override
	public void onAnnotationAdded(AnnotationEvent event) {

		Log.e("11111---------", "onAnnotationAdded=");
		// Stores each new annotation under its name, with the ebook key, page, type name and XFDF
		// export; this assumes openPdf has set ebookInfo.
		if (dbHelper == null || event == null || event.current == null) return;
		
		Annotation anno = event.current;
		String name = anno.getNm();
		String xfdf = anno.exportToXFDF();
		String type = anno.getTypeName();
		int page = anno.getPage();
		String adition = null;
		// Only Text annotations keep their EX_ICON user data as the extra column; an empty value
		// is stored as null.
		if (type.equalsIgnoreCase("Text")) {
			adition = (String) ((TextAnnotation) anno).getUserData("EX_ICON");
			if (TextUtils.isEmpty(adition)) {
				adition = null;
			}
		}
		dbHelper.insertAnnotation(name, ebookInfo.getKey(), page, type, xfdf, adition);
	}

	@Override
	public void onAnnotationFlattened(AnnotationEvent event) {
	}


	@Override
	public void onAnnotationAppearenceChanged(AnnotationEvent event) {
			// Rewrites the stored page and XFDF of the annotation with the same name whenever its
			// appearance changes.
			if (dbHelper == null || event == null || event.current == null) return;

			Annotation anno = event.current;
			String name = anno.getNm();
			String xfdf = anno.exportToXFDF();
			int page = anno.getPage();
			dbHelper.updateAnnotation(name, page, xfdf);

	}

	@Override
	public void onAnnotationImported(AnnotationEvent event) {
	}

	@Override
	public void onAnnotationLookuped(AnnotationEvent event) {
	}

	@Override
	public void onAnnotationRemoved(AnnotationEvent event) {
		if (event == null) return;

		boolean afterActionPlaneteOn = false;
		boolean afterActionBoardOn = false;
		if (event.current != null) {
			String action = removeAnnotationPostProcess(event.current);
			if (action != null) {
				// PANSEO sets afterActionPlaneteOn, which reloads the board list; MYLINK sets
				// afterActionBoardOn, which reloads the mylink list.
				if (action.equals("PANSEO")) {
					afterActionPlaneteOn = true;
				} else if (action.equals("MYLINK")) {
					afterActionBoardOn = true;
				}
			}
		} else if (event.currents != null) {
			for (Annotation current : event.currents) {
				String action = removeAnnotationPostProcess(current);
				if (action != null) {
					if (action.equals("PANSEO")) {
						afterActionPlaneteOn = true;
					} else if (action.equals("MYLINK")) {
						afterActionBoardOn = true;
					}
				}
			}
		}

		if (afterActionBoardOn) {
			if (activity.findViewById(R.id.pdf_mylink).getVisibility() == View.VISIBLE) {
				activity.loadMylinkList();
			}
		}

		if (afterActionPlaneteOn) {
			if (activity.findViewById(R.id.pdf_board).getVisibility() == View.VISIBLE) {
				activity.loadBoardList();
			}
		}

	}

	/**
	 * Deletes the annotation's row by name and returns its EX_ICON value for text annotations, or
	 * null for any other type. For PANSEO it also deletes the file whose path is stored under
	 * EX_URL.
	 */
	private String removeAnnotationPostProcess(Annotation anno) {
		if (dbHelper != null) {
			String name = anno.getNm();
			boolean result = dbHelper.deleteAnnotation(name);
			if (result) {
				LogEx.d(TAG, "onAnnotationRemoved : " + anno.getTypeName());
			}
		}
		
		if (anno instanceof TextAnnotation) {
			Map<String, Object> userDataList = ((TextAnnotation) anno).getUserDataList();
			if (userDataList == null) return null;
			String iconType = (String) userDataList.get("EX_ICON");
			if (iconType != null && iconType.equals("PANSEO")) {
				String uri = (String) userDataList.get("EX_URL");
				File file = new File(uri);
				file.delete();				//생성 file 삭제
			}
			return iconType;
		}
		
		return null;
	}

	@Override
	public void onAnnotationTapped(AnnotationEvent event, MotionEvent motionEvent) {
		LogEx.d(TAG, "onAnnotationTapped() - event : " + event);
	}

	@Override
	public void onAnnotationUpdated(AnnotationEvent event) {
	}
	 
	@Override
	public void onAnnotationsAllInvalidated() {
	}
	
	@Override
	public void onColumnFitActivated(PDFViewEvent e) {
	}
	
	@Override
	public void onColumnFitDeactivated(PDFViewEvent e) {
	}
	
	@Override
	public void onDoubleTapUp(PDFViewEvent e) {
	}
	
	@Override
	public void onLinkTapped(PDFViewEvent event) {
		LogEx.d(TAG, "onLinkTapped() - event : " + event);
		if (event == null || event.link == null || pdfView == null) return;
		
		final PDFViewEvent e = event;
		pdfView.post(new Runnable() {
			@Override
			public void run() {
				if (e.link.getType() == 3) {	// 파일 링크
					// File links are resolved relative to the folder of the open PDF, and anything
					// that resolves outside that folder, such as a target with "..", is refused
					// before any intent is built.
					String linkURI = new File(activity.openPdfPath).getParent() + "/" + e.link.getDestURI();
					LogEx.d(TAG, "link file : " + linkURI);
					File file = new File(linkURI);
					File baseDir = new File(activity.openPdfPath).getAbsoluteFile().getParentFile();
					if (!isInsideDirectory(baseDir, file)) {
						LogEx.d(TAG, "link file outside of document folder : " + linkURI);
						return;
					}
					// External apps get the file through a FileProvider content URI, with read
					// permission granted on the intent.
					Uri resolvedUri = FileProvider.getUriForFile(activity, "com.visang.smart_teaching.provider", file);

					String mimeType = BizUtil.getMimeType(linkURI);
					
					// For the two bundled app packages, an installed matching app is launched
					// directly; if it is missing, the code falls through and the package file is
					// handled like any other file link.
					if (linkURI.endsWith("visang_physics.apk")) {
						Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("air.visang.physics");
						if (launchIntent != null) {
							activity.startActivity(launchIntent);
							return;
						}
					}
					else if(linkURI.endsWith("visang_biological.apk")) {
						Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("air.visang.biological");
						if (launchIntent != null) {
							activity.startActivity(launchIntent);
							return;
						}
					}
					// Two specific start.html pages launch an installed app or, failing that,
					// offer to install the package file that sits beside the page. Any other
					// start.html has its whole folder copied by ExternalStorage.copyHtmlFile, and
					// the URI is pointed at the copy.
					if (mimeType.equals("text/html") && linkURI.endsWith("start.html")) {
						if (linkURI.endsWith("물리(질량과 무게)_68p/start.html")) {
							Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("air.visang.physics");
							if (launchIntent != null) {
								activity.startActivity(launchIntent);
							}
							else {
								File apk = new File(file.getParentFile(), "visang_physics.apk");
								Intent apkIntent = new Intent(Intent.ACTION_VIEW);
								apkIntent.addCategory(Intent.CATEGORY_DEFAULT);
								apkIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								apkIntent.setDataAndType(FileProvider.getUriForFile(activity, "com.visang.smart_teaching.provider", apk) ,"application/vnd.android.package-archive");
								activity.startActivity(apkIntent);
							}
							return;
						}
						else if (linkURI.endsWith("생명과학(생물을 분류하는 체계)_102p/start.html")) {
							Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("air.visang.biological");
							if (launchIntent != null) {
								activity.startActivity(launchIntent);
							}
							else {
								File apk = new File(file.getParentFile(), "visang_biological.apk");
								Intent apkIntent = new Intent(Intent.ACTION_VIEW);
								apkIntent.addCategory(Intent.CATEGORY_DEFAULT);
								apkIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								apkIntent.setDataAndType(FileProvider.getUriForFile(activity, "com.visang.smart_teaching.provider", apk) ,"application/vnd.android.package-archive");
								activity.startActivity(apkIntent);
							}
							return;
						}
						else {
							File copySrc = file.getParentFile();
							File dest = ExternalStorage.copyHtmlFile(context, copySrc);
							file = new File(dest, file.getName());
							resolvedUri = FileProvider.getUriForFile(activity, "com.visang.smart_teaching.provider", file);
						}
					}
					// The file opens only when the link's page belongs to a downloaded chapter;
					// otherwise a toast is shown and nothing opens.
					String chapter = activity.CheckDownloadChapter(e.page, false);
					if(chapter==null){
						Toast.makeText(activity, "다운로드 하지 않은 단원입니다.", Toast.LENGTH_SHORT).show();
					}
					else {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						i.setDataAndType(resolvedUri, mimeType);
						PackageManager pm = context.getPackageManager();

						// The number of activities that accept this type decides the flow: none
						// shows a toast, one is started directly, and more than one go through a
						// chooser.
						List<ResolveInfo> rInfo = pm.queryIntentActivities(i, PackageManager.GET_META_DATA);
						LogEx.d(TAG, "link list : " + rInfo);
						if (rInfo.size() == 0) {
							// 해당 mime/type 파일을 열 수 있는 앱이 설치되지 않았음을 알림
							Toast.makeText(context,
									file.getName() + " " + context.getString(R.string.viewer_alert_open_link_app),
									Toast.LENGTH_SHORT).show();
						} else if (rInfo.size() == 1) {
							// 열 수 있는 앱이 하나만 있을 시 해당 앱을 열도록 함
							activity.startActivity(i);
						} else if (rInfo.size() > 1) {
							activity.startActivity(Intent.createChooser(i, context.getString(R.string.open_attach_file)));
						}
					}
				} else if (e.link.getType() == 1) {	// 페이지 링크
					pdfView.page(e.link.getDestPage());
				} else if (e.link.getType() == 4) {	// URI 링크
					// Four fixed app schemes launch their app when installed and otherwise open a
					// download address. Links with one of the five music prefixes are handed to
					// VIEW when the matching package exists, and otherwise open that package's
					// download address.
					String intentStr = e.link.getDestURI();
					if (intentStr.equals("visang-earth-android://")) {
						Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("air.visang.earth");
						if (launchIntent != null) {
							activity.startActivity(launchIntent);
						} else {
							launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://downloads.example/platform/dataroom/virtual_lab/earth.apk"));
							activity.startActivity(launchIntent);
						}
					}
					else if (intentStr.equals("visang-chemistry-android://")) {
						Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("air.visang.chemistry");
						if (launchIntent != null) {
							activity.startActivity(launchIntent);
						} else {
							launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://downloads.example/platform/dataroom/virtual_lab/chemistry.apk"));
							activity.startActivity(launchIntent);
						}
					}
					else if (intentStr.equals("visang-physics-android://")) {
						Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("air.visang.physics");
						if (launchIntent != null) {
							activity.startActivity(launchIntent);
						} else {
							launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://downloads.example/platform/dataroom/virtual_lab/physics.apk"));
							activity.startActivity(launchIntent);
						}
					}
					else if (intentStr.equals("visang-biological-android://")) {
						Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("air.visang.biological");
						if (launchIntent != null) {
							activity.startActivity(launchIntent);
						} else {
							launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://downloads.example/platform/dataroom/virtual_lab/biological.apk"));
							activity.startActivity(launchIntent);
						}
					}
					else if (intentStr.startsWith("emusic3")) {
						boolean hasElem =
								ActivityUtil.isPackageExisted(context, "air.com.elem.emusic3",0);
						if (hasElem) {
							Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentStr));
							activity.startActivity(launchIntent);
						} else {
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://downloads.example/platform/dataroom/music_popup/emusic3.apk"));
							intent.putExtra(Browser.EXTRA_APPLICATION_ID, "com.android.chrom");
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.startActivity(intent);

						}
					}
					else if (intentStr.startsWith("emusic4")) {
						boolean hasElem =
								ActivityUtil.isPackageExisted(context, "air.com.elem.emusic4",0);
						if (hasElem) {
							Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentStr));
							activity.startActivity(launchIntent);
						} else {
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://downloads.example/platform/dataroom/music_popup/emusic4.apk"));
							intent.putExtra(Browser.EXTRA_APPLICATION_ID, "com.android.chrom");
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.startActivity(intent);

						}
					}else if (intentStr.startsWith("mmusic1")) {
						boolean hasElem =
								ActivityUtil.isPackageExisted(context, "air.com.middle.music1",0);
						if (hasElem) {
							Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentStr));
							activity.startActivity(launchIntent);
						} else {
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://downloads.example/platform/dataroom/music_popup/mmusic1.apk"));
							intent.putExtra(Browser.EXTRA_APPLICATION_ID, "com.android.chrom");
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.startActivity(intent);

						}
					}else if (intentStr.startsWith("mmusic2")) {
						boolean hasElem =
								ActivityUtil.isPackageExisted(context, "air.com.middle.music2",0);
						if (hasElem) {
							Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentStr));
							activity.startActivity(launchIntent);
						} else {
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://downloads.example/platform/dataroom/music_popup/mmusic2.apk"));
							intent.putExtra(Browser.EXTRA_APPLICATION_ID, "com.android.chrom");
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.startActivity(intent);

						}
					}else if (intentStr.startsWith("hmusic")) {
						boolean hasElem =
								ActivityUtil.isPackageExisted(context, "air.com.high.music",0);
						if (hasElem) {
							Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentStr));
							activity.startActivity(launchIntent);
						} else {
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://downloads.example/platform/dataroom/music_popup/hmusic.apk"));
							intent.putExtra(Browser.EXTRA_APPLICATION_ID, "com.android.chrom");
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.startActivity(intent);

						}
					} else {
						// Any other URI is opened only when some activity can handle VIEW for it,
						// and only after the user confirms in a dialog; the chooser then lets them
						// pick the app.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentStr));
						if (intent.resolveActivity(activity.getPackageManager()) == null) {
							Toast.makeText(context, R.string.viewer_text_no_webbrowser, Toast.LENGTH_SHORT).show();
						} else {
							BizMsgDialog.dialogBox(context, context.getString(R.string.viewer_confirm_open_linkurl), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(intentStr));
									startActivity(Intent.createChooser(i, context.getString(R.string.menu_open_item)));
								}
							}, null);
						}
					}
				}
			}
		});
		
	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first. A separator is
	 * appended to the base, so "/a/docs2/x" does not count as inside "/a/docs". A null argument or
	 * an IOException gives false.
	 */
	private static boolean isInsideDirectory(File dir, File file) {
		if (dir == null || file == null) return false;
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException ex) {
			return false;
		}
	}

	@Override
	public void onLongPress(PDFViewEvent e) {
	}

	@Override
	public void onOpenCompleted(PDFViewEvent event) {
		LogEx.d(TAG, "onOpenCompleted()");

		addHistory(event.page);

		updateSeekbar(true);

		// The first and last labels are read on this thread; labels 2 to count-1 are fetched on a
		// background thread and merged on the UI thread. For 5 pages the thread reads 2, 3 and 4
		// and reuses the last label for 5.
		final String firstPageLabel = pdfView.getPageLabel();
		maxPageLabel = pdfView.getPageLabel(pdfView.getPageCount());
		// The map is created only when missing, so entries from a previous open stay until the
		// background merge overwrites them.
		if (pageLabelMap == null) {
			pageLabelMap = new HashMap<>();
			pageLabelMap.put(1, firstPageLabel);
		}
		final PDFView labelView = pdfView;
		final int labelPageCount = labelView.getPageCount();
		final String lastPageLabel = maxPageLabel;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final HashMap<Integer, String> labels = new HashMap<>();
				// The loop stops early once the document is closed, so a quick exit does not keep
				// reading labels from a closed view.
				for (int i = 2; i < labelPageCount && labelView.isOpened(); i++) {
					labels.put(i, labelView.getPageLabel(i));
				}
				labels.put(labelPageCount, lastPageLabel);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (pageLabelMap != null) pageLabelMap.putAll(labels);
					}
				});
			}
		}).start();

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				currentPageTv.setText(firstPageLabel);
				totalPageTv.setText(maxPageLabel);

				if (bookmarker != null) bookmarker.onOpenCompleted();
			}
		});
		
		activity.onOpenCompleted();

		if (dbHelper != null && ebookInfo != null) {
			// Each stored XFDF string is imported as UTF-8 bytes on its own, so one failing entry
			// is logged and skipped without blocking the rest.
			List<String> annotationList = dbHelper.selectAnnotation(ebookInfo.getKey());
			
			if (annotationList != null) {
				for (String xfdf : annotationList) {					
					try {
						pdfView.importXFDF(xfdf.getBytes("UTF-8"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Stored bookmarks are handed to the viewer's bookmark service one at a time after the
			// annotations.
			List<Bookmark> bookmarkList = dbHelper.selectBookmark(ebookInfo.getKey());
			if (bookmarkList != null) {
				BookmarkService bookmarkService = pdfView.getBookmarkService();
				for (Bookmark bookmarkBean : bookmarkList) {
					bookmarkService.addBookmarks(context, bookmarkBean);
				}
			}
		}
		
		onChangedPageTime = System.currentTimeMillis();
	}

	@Override
	public void onPageChanged(PDFViewEvent e) {
		addHistory(e.page);

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String currentLabel = pageLabelMap.get(pdfView.getPage());
				// Labels not yet merged by the background thread fall back to a direct lookup for
				// the current page.
				if (currentLabel == null) currentLabel = pdfView.getPageLabel();
				currentPageTv.setText(currentLabel);
				
				if (bookmarker != null) bookmarker.onPageChanged();

				String chapter = activity.CheckDownloadChapter(e.page, false);
				if(chapter==null){
					Toast.makeText(activity, "다운로드 하지 않은 단원입니다.", Toast.LENGTH_SHORT).show();
				}
			}
		});

		onChangedPageTime = System.currentTimeMillis();
	}

	@Override
	public void onPredrawnAnnotationBitmapInvalidated(AnnotationEvent event) {
	}
	
	@Override
	public void onSavedAs(PDFViewEvent e) {
	}
	
	@Override
	public void onSelectedAnnotationChanged(AnnotationEvent event) {
	}
	
	@Override
	public boolean onSelectedAnnotationChanging(AnnotationEvent event) {

		return false;
	}
	
	@Override
	public void onSingleTapUp(PDFViewEvent e) {
		final float pageX = e.motionEvent.getX();
		final float pageY = e.motionEvent.getY();
		
		pdfView.getPageBounds();

		// Any single tap on the page toggles the top and bottom bars.
		showHidebar();
	}
	
	// --------------------------------------
	
	@Override
	public void onEndCancel(int containerType, String id) {
		LogEx.d(TAG, "onEndCancel");
		
		// A freehand session has ended, whether kept or dropped, so there is nothing left to undo
		// or redo.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.findViewById(R.id.draw_tool_revert).setEnabled(false);
				activity.findViewById(R.id.draw_tool_retry).setEnabled(false);
			}
		});
	}

	@Override
	public void onEndConfirm(String id) {
		LogEx.d(TAG, "onEndConfirm");
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.findViewById(R.id.draw_tool_revert).setEnabled(false);
				activity.findViewById(R.id.draw_tool_retry).setEnabled(false);
			}
		});
	}

	@Override
	public void onNewLine(String id) {
		LogEx.d(TAG, "onNewLine");
		// A new stroke can only enable undo; redo states are refreshed by onUndo and onRedo.
		if (pdfView.addAnnotationFreehandCanUndo()) setEnableButton(R.id.draw_tool_revert);
	}
	
	@Override
	public void onNewLineStart() {
		LogEx.d(TAG, "onNewLineStart");
	}

	@Override
	public void onRedo(String id) {
		LogEx.d(TAG, "onRedo");
		// After a redo both buttons are recomputed from the viewer's current undo and redo state.
		if (pdfView.addAnnotationFreehandCanUndo()) setEnableButton(R.id.draw_tool_revert); else setDisableButton(R.id.draw_tool_revert);
		if (pdfView.addAnnotationFreehandCanRedo()) setEnableButton(R.id.draw_tool_retry); else setDisableButton(R.id.draw_tool_retry);
	}

	@Override
	public void onStart(int containerType, String id) {
		LogEx.d(TAG, "onStart");
	}

	@Override
	public void onUndo(String id) {
		LogEx.d(TAG, "onUndo");
		if (pdfView.addAnnotationFreehandCanUndo()) setEnableButton(R.id.draw_tool_revert); else setDisableButton(R.id.draw_tool_revert);
		if (pdfView.addAnnotationFreehandCanRedo()) setEnableButton(R.id.draw_tool_retry); else setDisableButton(R.id.draw_tool_retry);
	}
	
	/**
	 * Button state changes go through runOnUiThread, so these helpers can be called from whichever
	 * thread delivers the freehand callbacks.
	 */
	private void setEnableButton(final int id) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.findViewById(id).setEnabled(true);
			}
		});
	}
	
	private void setDisableButton(final int id) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.findViewById(id).setEnabled(false);
			}
		});
	}
	// --------------------------------------

	@Override
	public boolean onActivateContextMenuForSelectedAnnotation(RectF boundsInView) {
		// Any open menu is closed first. Without a selected annotation it returns true and shows
		// nothing. Text annotations (code 6) with user data get a menu carrying their contents,
		// and without user data it returns false; highlights (7) get menu 7; free text (4), no
		// selection (1) and other types (0) show nothing.
		LogEx.d(TAG, "onActivateContextMenuForSelectedAnnotation(boundsInView) : " + boundsInView);
		if (annotationMenuService.isShow()) annotationMenuService.close();

		String uid = pdfView.getSelectedAnnotationId();
		int page = pdfView.getPage();

		if (TextUtils.isEmpty(uid)) return true;

		int menu = getToolMenu();
		LogEx.d(TAG, "menu : " + menu);

		if ( menu == 4) {	// FreeTextAnnotation
			LogEx.d(TAG, "TEXTBOX : TEXTBOX");


		} else if ( menu == 6) {	// TextAnnotation
			Annotation annotation = null;
			LogEx.d(TAG, "TEXT : TEXT");
			TextAnnotation textAnnotation = null;
			Map<String, Object> userdata = null;

			annotation = annotationUtilView.getAnnotationById(page, uid);
			if (annotation != null && annotation instanceof TextAnnotation) {
				textAnnotation = (TextAnnotation) annotation;
				userdata = annotation.getUserDataList();
			}
			LogEx.d(TAG, "userdata : " + userdata);
			if (textAnnotation == null || AssignChecker.isEmpty(userdata)) {
				return false;
			} else {
				Integer user_uid = 107;
				String m_html = textAnnotation.getContents();
				annotationMenuService.show(boundsInView, null, menu, user_uid, m_html);
			}
		} else if (menu == 1 || menu == 0) {
			LogEx.d(TAG, "NONE : NONE");

		} else if (menu == 7) {	// HighlightAnnotation
			LogEx.d(TAG, "HIGHLIGHT : HIGHLIGHT");
			annotationMenuService.show(boundsInView, null, 7, null, null);
		}
		return true;
	}

	@Override
	public boolean onActivateContextMenuForSelectedText(RectF boundsInView) {
		Log.e("onActivateContextMenuForSelectedText","onActivateContextMenuForSelectedText start=====");
		// No text menu while another menu is showing, while a TextSelectionDialog is floating, or
		// when nothing is selected; otherwise menu code 8 is shown.
		if (annotationMenuService.isShow()) return true;
		if (TextSelectionDialog.isFloating) return true;
		if (TextUtils.isEmpty(pdfView.getSelectedText())) return true;

		// 8: 선택된 텍스트 메뉴
		annotationMenuService.show(boundsInView, null, 8, null, null);
		return true;
	}

	@Override
	public void onDeactivateContextMenu() {
		// Closing is posted to the UI thread because the viewer may call this from another thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (annotationMenuService.isShow()) {
					annotationMenuService.close();
				}
			}
		});
	}

	// ---------------------------

	@Override
	public void onClickMenu(int item, RectF boundsInView, PointF boundsInPage) {
		// Needs a selected annotation or selected text. Known item codes run the matching menu
		// action; an unknown code only drops the current selection, the annotation first,
		// otherwise the text.
		String uid = pdfView.getSelectedAnnotationId();
		String selectedText = pdfView.getSelectedText();

		if (TextUtils.isEmpty(uid) && TextUtils.isEmpty(selectedText)) {
			return;
		}

		boolean hasAction = true;
		switch (item) {
			case 101:			// 색상
				menuColor(uid, selectedText, boundsInView);
				break;
			case 106:			// 열기
				menuOpen(uid);
				break;
			case 103:			// 속성
				menuProperties();
				break;
			case 104:			// 삭제
				menuDelete(uid);
				break;
			case 102:			// 수정
				menuEdit(uid);
				break;
			case 105:			// 복사
				menuCopy(uid, selectedText);
				break;
			default:
				hasAction = false;
		}
		if ( !hasAction ) {
			if (!TextUtils.isEmpty(uid)) {
				pdfView.deselectAnnotation();
			} else if (!TextUtils.isEmpty(selectedText)) {
				pdfView.disposeTextSelection();
			}
		}

	}

	private void menuDelete(final String uid) {
		// For text annotations that carry user data, MYLINK and PANSEO deletions ask for
		// confirmation first, using the page current when the user confirms; any other assigned
		// EX_ICON value gives no message, so nothing is deleted. Text annotations without user
		// data and all other annotation types are deleted at once.
		if (getToolMenu()==6) {
			int page = pdfView.getPage();
			
			Annotation annotation = annotationUtilView.getAnnotationById(page, uid);
			if (annotation == null || !(annotation instanceof TextAnnotation)) return;
						
			Map<String, Object> userData = ((TextAnnotation) annotation).getUserDataList();
			if (AssignChecker.isEmpty(userData)) {
				pdfView.deleteAnnotation(page, uid);
			} else {
				String exType = (String) userData.get("EX_ICON");
				if (AssignChecker.isAssigned(exType)) {
					String msg = null;
					if (exType.equals("MYLINK")) {
						msg = context.getString(R.string.viewer_confirm_delete_mylink);
					} else if (exType.equals("PANSEO")) {
						msg = context.getString(R.string.viewer_confirm_delete_board);
					}
					if (msg != null) {
						BizMsgDialog.dialogBox(context, msg, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								pdfView.deleteAnnotation(pdfView.getPage(), uid);
							}
						}, null);
					}
				} else {
					pdfView.deleteAnnotation(pdfView.getPage(), uid);
				}
			}
		} else {
			pdfView.deleteAnnotation(pdfView.getPage(), uid);
		}
	}

	private void menuOpen(final String uid) {
		// Only text annotations with both EX_ICON and EX_URL set can be opened: MYLINK opens the
		// stored URL through a chooser, and PANSEO opens the board screen with the stored value.
		if (getToolMenu() == 6) {
			int page = pdfView.getPage();
			Map<String, Object> userData = null;
			Annotation annotation = annotationUtilView.getAnnotationById(page, uid);
			if (annotation != null && annotation instanceof TextAnnotation) {
				userData = annotation.getUserDataList();
			}
			LogEx.d(TAG, "userdata : " + userData);
			if (AssignChecker.isEmpty(userData)) {
				return;
			} else {
				String exType = (String) userData.get("EX_ICON");
				String userUri = (String) userData.get("EX_URL");
				if (!AssignChecker.isAssigned(exType) || !AssignChecker.isAssigned(userUri)) return;
				
				if (exType.equals("MYLINK")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(userUri));
					startActivity(Intent.createChooser(intent, context.getString(R.string.open_mylink)));
				} else if (exType.equals("PANSEO")) {
					activity.openPdfBoardActivity(userUri);
				}
			}
		}
	}

	private void menuColor(String uid, String selectedText, RectF boundsInView){
		// When no annotation is selected (1) or the selected type is unknown (0), selected text
		// switches the code to 8 (text highlight); if it is still 0 or 1 afterwards, no color view
		// opens.
		int menu = getToolMenu();
		if (menu == 1 || menu == 0) {
			if (!TextUtils.isEmpty(selectedText)) {
				menu = 8;
			}
		}
		if ( menu != 1 && menu != 0 ) {
			annotationMenuService.showColorView( boundsInView, menu, 0);
		}
	}

	private void menuEdit(final String uid) {
		// Editing is offered only for free text annotations (code 4).
		int menu  = getToolMenu();
		if (menu != 4) return;

		pdfView.editSelectedTextBoxContents();
	}

	private void menuCopy(String uid, String selectedText) {
		// Copies the selected text, or else the selected annotation's contents on the current
		// page; when both are empty the clipboard is left as it was.
		if (TextUtils.isEmpty(selectedText)) {
			selectedText = pdfView.getAnnotationContents(pdfView.getPage(), uid);
		}
		if (!TextUtils.isEmpty(selectedText)) {
			ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setPrimaryClip(ClipData.newPlainText("", selectedText));
		}
	}

	private void menuProperties() {
		ViewerUtils.openAnnotationPropertyDialog(context, pdfView);
	}


	// 1: 선택 없음, 2: Ink, 3: Line/Circle/Square/Polygon, 4: FreeText, 5: Image, 6: Text, 7: Highlight, 0: 그 외
	private int getToolMenu() {
		// The returned code drives which context menu is shown and which menu actions apply. Line,
		// circle, square and polygon annotations all map to 3, and the instanceof checks run in
		// the order written.
		int menu = 0;
		Annotation annotation = pdfView.getAnnotationService().getSelected();
		if (annotation == null) return 1;
		if (annotation instanceof InkAnnotation) {
			menu = 2;
		} else if (annotation instanceof FreeTextAnnotation) {
			menu = 4;
		} else if (annotation instanceof LineAnnotation || annotation instanceof CircleAnnotation || annotation instanceof SquareAnnotation) {
			menu = 3;
		} else if (annotation instanceof PolygonAnnotation) {
			menu = 3;
		} else if (annotation instanceof ImageAnnotation) {
			menu = 5;
		} else if (annotation instanceof TextAnnotation) {
			menu = 6;
		} else if (annotation instanceof HighlightAnnotation) {
			menu = 7;
		}
		return menu;
	}



	@Override
	public void onClickColor(int color) {
		// A selected annotation is recolored and deselected. Otherwise selected text gets a new
		// highlight in that color; the color is written to a static LibConfiguration field first,
		// so it stays the default for later highlights.
		String uid = pdfView.getSelectedAnnotationId();
		if (!TextUtils.isEmpty(uid)) {
			pdfView.updateAnnotationColor(pdfView.getPage(), uid, color);
			pdfView.deselectAnnotation();
		} else if (pdfView.isTextSelected()) {
			LibConfiguration.ANNOTATION_COLOR_HIGHLIGHT = color;
			pdfView.addAnnotationHighlightForSelectedText();
			pdfView.disposeTextSelection();
		}
	}


	@Override
	public void onFullScreenStart(View contentView) {
		LogEx.d(TAG, "onFullScreenStart view : " + contentView);
		// Shows the media content view in a full-screen dialog with the system bars hidden.
		PopupDialog dialog = new PopupDialog(context, contentView, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setHideSystemUi(true);
		dialog.show();
	}

	@Override
	public void onFullScreenEnd(View contentView) {
		
	}

	public void renderBookmark() {
		if (bookmarker != null) {
			// Re-renders only when checkBookmark reports true.
			if (bookmarker.checkBookmark()) {
				pdfView.requestRendering();
			}
		}
	}

	@Override
	public void onPDFFullScreen(Uri uri) {
		LogEx.d(TAG, "onPDFFullScreen file path : " + uri.getPath());
		// Opens PdfFullPopupActivity for a media file, passing the ebook path, codes, title,
		// layout metrics and the popup.xml path in the PDF's folder. It starts with request code
		// 7600 only when the chapter check returns non-null and either is not "-1" or the file
		// exists; e.g. "-1" with a missing file shows the toast instead.
		String mediaFilePath = pdfView.getPdfPath();
		final int firstSlash = mediaFilePath.lastIndexOf(".pdf");
		if(firstSlash<=0) {
			mediaFilePath.lastIndexOf(".PDF");
		}
		String popupFilePath = new File(mediaFilePath).getParent()+"/popup.xml";
		LogEx.d("PdfViewerFragment", "xmlPath : " + popupFilePath);

		Intent intent = new Intent(activity, PdfFullPopupActivity.class);
		intent.putExtra("EXTRA_EBOOK_PATH",activity.openPdfPath);
		intent.putExtra("EXTRA_TEXTBOOK_CODE",activity.Type);
		intent.putExtra("EXTRA_FILE_PATH", uri.getPath());
		intent.putExtra("EXTRA_TITLE",activity.intentTitle);
		intent.putExtra("top", LayoutConfig.top);
		intent.putExtra("bottom", LayoutConfig.bottom);
		intent.putExtra("width", LayoutConfig.width);

		if (popupFilePath != null) {
			intent.putExtra("EXTRA_XML_NAME",popupFilePath);
		}

		// EXTRA_NO_MOVE is the inverse of the TOC's navigation menu flag, and it is not sent at
		// all when there is no TOC store.
		if (activity.tocStore != null) {
			if (activity.tocStore.isShowNaviMenu()) {
				intent.putExtra("EXTRA_NO_MOVE", Boolean.valueOf(false));
			} else {
				intent.putExtra("EXTRA_NO_MOVE", Boolean.valueOf(true));
			}
		}

		String chapter = activity.CheckDownloadChapter(pdfView.getPage(), false);

		File f = new File(uri.getPath());
		if(chapter!=null && (!chapter.equals("-1") || f.exists())){
			activity.startActivityForResult(intent, 7600);
		}else{
			Toast.makeText(activity, "다운로드 하지 않은 단원입니다.", Toast.LENGTH_SHORT).show();
		}

		// Playback in the viewer stops whether or not the popup was started.
		if (pdfView.isMediaListActivated()) pdfView.mediaListStop();
		if (pdfView.isMediaActivated()) pdfView.mediaStop();
	}

	@Override
	public void onPDFHiddenWindow(Uri uri) {
		LogEx.d(TAG, "onPDFHiddenWindow file path : " + uri.getPath());
		
	}

	@Override
	public void onPDFPopUp(Uri uri, int width, int height, int flag1, boolean matchWindowWidth) {
		LogEx.d(TAG, "onPDFPopUp file path : " + uri.getPath());
		// Only the file path is passed on; the size and flag arguments are not used.
		Intent intent = new Intent(activity, PdfPopupActivity.class);
		intent.putExtra("extra_file_name", uri.getPath());
		startActivity(intent);
	}

	@Override
	public void onPopup(View contentView, int width, int height, int flag1, boolean matchWindowWidth) {
		LogEx.d(TAG, "onPopup view : " + contentView);
		// Shows the content view in a regular popup dialog with the system bars hidden; the given
		// size and flags are not used.
		PopupDialog dialog = new PopupDialog(context, contentView);
		dialog.setHideSystemUi(true);
		dialog.show();
	}

	@Override
	public void onPopdown(View contentView) {
		
	}

	@Override
	public void onViewUpdated(PDFViewEvent e) {
	}

	@Override
	public void onZoomChanged(PDFViewEvent e) {
	}
}
