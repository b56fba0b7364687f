/*
 * Shows a PDF inside the full-screen popup activity, runs the drawing tools over it, and keeps the
 * annotations in a local database for each ebook. During onActivityCreated, init finds the PDFView
 * and registers this fragment for its view, annotation, context-menu, media-popup and reopen
 * callbacks. It also lays an AnnotationUtilView over the page and resets the shared static drawing
 * colours. Toolbar clicks reach onClick, which calls startAnnotationWork or stopAnnotationWork;
 * these copy tool settings from AnnotationConfig into LibConfiguration statics before starting a
 * PDFView creation mode. Annotation add, change and remove events are written to DBHelper as XFDF,
 * and onOpenCompleted imports them back when a document opens. closeReader, called from
 * onDestroyView, detaches the listeners and releases the view on the UI thread.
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
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import com.visang.smart_teaching.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.action.Action;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.AnnotationEvent;
import udk.android.reader.pdf.annotation.AnnotationListener;
import udk.android.reader.pdf.annotation.CircleAnnotation;
import udk.android.reader.pdf.annotation.FreeTextAnnotation;
import udk.android.reader.pdf.annotation.HighlightAnnotation;
import udk.android.reader.pdf.annotation.ImageAnnotation;
import udk.android.reader.pdf.annotation.InkAnnotation;
import udk.android.reader.pdf.annotation.LineAnnotation;
import udk.android.reader.pdf.annotation.LinkAnnotation;
import udk.android.reader.pdf.annotation.PolygonAnnotation;
import udk.android.reader.pdf.annotation.SquareAnnotation;
import udk.android.reader.pdf.annotation.TextAnnotation;
import udk.android.reader.view.PDFMediaPlayerView;
import udk.android.reader.view.pdf.PDFView;
import udk.android.reader.view.pdf.PDFViewContextMenuListener;
import udk.android.reader.view.pdf.PDFViewEvent;
import udk.android.reader.view.pdf.PDFViewListener;
import udk.android.reader.view.pdf.PDFViewReopenListener;
import udk.android.util.InstanceFactory;
import udk.android.util.Workable;
import udk.android.visangviewer.conf.AnnotationConfig;
import udk.android.visangviewer.database.DBHelper;
import udk.android.visangviewer.dialog.PopupDialog;
import udk.android.visangviewer.utils.BizUtil;
import udk.android.visangviewer.utils.LogEx;
import udk.android.visangviewer.utils.ViewUnbindHelper;
import udk.android.visangviewer.utils.ViewerUtils;
import udk.android.visangviewer.view.PDFMediaPlayerViewEx;
import udk.android.visangviewer.view.annotation.AnnotationMenuService;
import udk.android.visangviewer.view.annotation.AnnotationUtilView;
import udk.android.visangviewer.view.annotationbox.AnnotationToolBoxDialog;

/**
 * Implements all six callback interfaces so that one object receives every PDFView event. The host
 * must be a PdfFullPopupActivity, because onActivityCreated casts getActivity() to that type.
 */
public class PdfFullPopupFragment extends Fragment implements
        PDFViewListener, AnnotationListener, PDFViewContextMenuListener, AnnotationMenuService.AnnotationMenuCallback, PDFView.OnMediaPopupListener, PDFViewReopenListener {
    private static final String TAG = "PdfFullPopupFragment";

    /**
     * Set in onActivityCreated, so it is null before then; toolbar handling, context menus and
     * link opening all call into it.
     */
    private PdfFullPopupActivity activity;

    /**
     * Shared instance obtained in onActivityCreated; the annotation handlers store nothing while
     * it is null.
     */
    private DBHelper dbHelper;

    /**
     * Captured in onCreate and used for toasts, drawables, dialogs, the clipboard and the package
     * manager.
     */
    private Context context;

    /**
     * Assigned in init and set back to null by the task that closeReader posts. Some methods
     * re-check it for null, but the toolbar and menu handlers assume it is still set.
     */
    private PDFView pdfView;

    /**
     * Full-size overlay inside pdfView; its mode is 0 when idle, 1 for pen strokes and 2 for
     * erasing.
     */
    private AnnotationUtilView annotationUtilView;								// 투명한 영역의 위에 그려지는 Annotation 작업 클라스

    private AnnotationMenuService annotationMenuService;						// Annotation Menu Service

    private int prevSelectedDrawBtnId;											// 이전 Draw Tool
    /**
     * True while markup annotations are hidden by draw_tool_hidden; the eraser and polygon tools
     * refuse to start while it is true.
     */
    private boolean offscreenAnnotation = false;								// Annotation Hidden
    /**
     * Set true by startAnnotationWork and false by stopAnnotationWork; read through
     * isAnnotationMode().
     */
    private boolean isAnnotationMode = false;                                       // Annotation Mode

    View fullscreen;

    /**
     * The palette dialog created most recently. It is dismissed before a new one is built or a
     * tool starts, so this fragment shows at most one at a time.
     */
    private AnnotationToolBoxDialog annotationToolBox = null;

	/*------------------------------------------

	 Fragment Lifecycle

	-------------------------------------------*/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogEx.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
        // Kept as the Context for every later UI call.
        context = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogEx.d(TAG, "onCreateView()");
		// The inflated layout must contain R.id.pdfview, which init looks up through getView().
		return inflater.inflate(R.layout.fragment_pdf_full_popup, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		LogEx.d(TAG, "onActivityCreated()");

		super.onActivityCreated(savedInstanceState);

		// Activity 리턴
		this.activity = (PdfFullPopupActivity)getActivity();
        // Must be assigned before init, because opening the document calls back into
        // onOpenCompleted, which reads the database.
        this.dbHelper = DBHelper.getInstance(activity);

		// 초기화
		init();		// 초기화
	}

	/**
	 * 초기화
	 */
	private void init() {
		// getView() is non-null here only because init runs after onCreateView has returned the
		// inflated layout.
		pdfView = (PDFView)getView().findViewById(R.id.pdfview);

		// Context.getDrawable exists from API 21 onward, so older devices go through Resources.
		// Both casts require the loading drawable to be an animation list.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			pdfView.setLoadingAnimation((AnimationDrawable) context.getDrawable(R.drawable.loading));
		} else {
			pdfView.setLoadingAnimation((AnimationDrawable) context.getResources().getDrawable(R.drawable.loading));
		}
		pdfView.setPDFViewListener(this);
		pdfView.setPDFViewContextMenuListener(this);
        // Registered on the annotation service rather than the view; closeReader removes it from
        // the same service.
        pdfView.getAnnotationService().addListener(this);									// Annotation Listener
		pdfView.setOnMediaPopupListener(this);
		pdfView.setPDFViewReopenListener(this);

		// full_screen_view is looked up in the activity layout and may be absent. In that case
		// media players are created without a full-screen container.
		final FrameLayout full = (FrameLayout) getActivity().findViewById(R.id.full_screen_view);
		// Every media player the PDFView creates is a PDFMediaPlayerViewEx. It is bound to the
		// activity's full-screen frame when that frame exists.
		pdfView.setInstanceFactoryForPDFMediaPlayerView(new InstanceFactory<PDFMediaPlayerView>() {
			@Override
			public PDFMediaPlayerView newInstance() {
				PDFMediaPlayerView pdfMediaPlayerView = new PDFMediaPlayerViewEx(context);
				if(full!=null) {
					((PDFMediaPlayerViewEx) pdfMediaPlayerView).setFullScreen(full);
				}
				return pdfMediaPlayerView;
			}
		}, false);

		// A close request from the reader finishes the whole activity, whose teardown reaches
		// onDestroyView and closeReader.
		pdfView.setPDFCloseListener(new PDFView.OnPDFCloseListener() {
			@Override
			public void onRequestPDFClose() {
				activity.finish();
			}
		});


        ////////////////////////////////////////////////////////////////////////////////////////
		// 투명한 영역의 위에 그려지는 Annotation 작업 클라스
		 ////////////////////////////////////////////////////////////////////////////////////////
        annotationUtilView = new AnnotationUtilView(context);
        // Added as a PDFView child that fills it, so strokes drawn on the overlay sit over the
        // page; it stays idle until startAnnotationWork sets a mode.
        annotationUtilView.setPdfView(pdfView);
        FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        pdfView.addView(annotationUtilView, layoutParam);

		// Receives this fragment as its callback, so choices made in its menus arrive in
		// onClickMenu and onClickColor.
		annotationMenuService = new AnnotationMenuService(context, pdfView, this);

		//디폴트 값
		activity.initedFragment();
		// These are static fields, so each initialisation resets every tool colour to
		// ANNOTATION_COLOR_01 and replaces whatever an earlier screen selected.
		AnnotationToolBoxDialog.setSelectedColor(Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_01));
		AnnotationConfig.ANNOTATION_COLOR_PEN = Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_01);
		AnnotationConfig.ANNOTATION_COLOR_LINE = Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_01);
		LibConfiguration.ANNOTATION_COLOR_FIGURE = Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_01);
		LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER = Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_01);
		AnnotationConfig.ANNOTATION_COLOR_TEXTBOX = Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_01);
	}

	/**
	 * Returns null once the task posted by closeReader has run.
	 */
	public PDFView getPdfView(){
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
		// No follow-up runnable is passed. The release work is handed to runOnUiThread, so it runs
		// at once when already on the UI thread and otherwise after this method returns.
		closeReader(null);

		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		LogEx.d(TAG, "onDetach()");

		super.onDetach();
	}

	/**
	 * Reader Close
	 * @param after	Run After Close Reader
	 */
    public void closeReader(final Runnable after) {
        // Once the posted task has set pdfView to null, further calls do nothing.
        if(pdfView != null) {
			// Any freehand stroke still being drawn is confirmed or cancelled before the document
			// closes.
			stopAnnotationWork();

            // Media lists and single media are stopped on the calling thread, before the UI-thread
            // teardown below.
            if(pdfView.isMediaListActivated()){
                pdfView.mediaListStop();
            }

			if(pdfView.isMediaActivated()){
				pdfView.mediaStop();
			}

			activity.runOnUiThread(new Runnable() {
                public void run() {
                    // getView() may already be null during teardown; both places that use
                    // viewGroup check it first.
                    final ViewGroup viewGroup = (ViewGroup) getView();

                    // The full teardown runs only while a document is open. Otherwise the view
                    // stays attached, and only the parent's references are unbound.
                    if(pdfView != null && pdfView.isOpened()) {
                        LogEx.d(TAG, "[closeReader]PDFView closePDF START");

                        // All listeners are cleared before closePDF, so no callback reaches this
                        // fragment while the document closes or afterwards.
                        pdfView.getAnnotationService().removeListener(PdfFullPopupFragment.this);

                        pdfView.setInteractionFilter(null);
                        pdfView.setPDFViewListener(null);
                        pdfView.setPDFViewFormListener(null);
                        pdfView.setPDFViewRenderListener(null);
                        pdfView.setPDFViewReopenListener(null);
                        pdfView.setOnPDFReadyListener(null);
                        pdfView.setOnPreTapListener(null);
                        pdfView.setOnAnnotationTapListener(null);
                        pdfView.setOnAnnotationFreehandCreatingListener(null);

                        pdfView.setOnTouchListener(null);
                        pdfView.setPDFViewContextMenuListener(null);

                        pdfView.setOnKeyListener(null);
						pdfView.setOnMediaPopupListener(null);
						pdfView.setMediaPlayStateListener(null);

						//PDFView 데이터 제거
						pdfView.closePDF();
						// References are unbound after the close, then the view is detached and
						// dropped; getPdfView then returns null and the null guards elsewhere skip
						// their work.
						ViewUnbindHelper.unbindReferences(pdfView);
						if(viewGroup != null) {
							viewGroup.removeView(pdfView);
						}
						pdfView = null;

                        LogEx.d(TAG, "[closeReader]PDFView closePDF END");
                    }

                    if(viewGroup != null) {
                        ViewUnbindHelper.unbindReferences(viewGroup);
                    }

                    // Runs whenever this task runs, even when no document was open.
                    if(after!=null) after.run();
                }
            });
        }
    }

    public boolean isAnnotationMode() {
		return isAnnotationMode;
	}

	/**
	 * 메뉴 선택 처리
	 * @param menuNo
	 */
	private void setSelectedMenu(int menuNo){
		// Values 1 to 6 select pen, textbox, line, eraser, colour and select. Exactly the matching
		// button is marked and the other five are cleared; any other value, such as 0, clears all
		// six.
		activity.findViewById(R.id.draw_tool_pen).setSelected(menuNo==1);
		activity.findViewById(R.id.draw_tool_textbox).setSelected(menuNo==2);
		activity.findViewById(R.id.draw_tool_line).setSelected(menuNo==3);
		activity.findViewById(R.id.draw_tool_eraser).setSelected(menuNo==4);
		activity.findViewById(R.id.draw_tool_color).setSelected(menuNo==5);
		activity.findViewById(R.id.draw_tool_select).setSelected(menuNo==6);
	}

	/*******************************************************************************

	 Toolbar이벤트 및 mainMenu 처리

	 ********************************************************************************/
	public void onClick(View view) {
		// Called by the activity with the clicked view. Branches that return early leave
		// prevSelectedDrawBtnId unchanged.
		switch(view.getId()){
			case R.id.btn_back:{
				activity.finish();
				break;
			}
            case R.id.btn_put_down:
			case R.id.btn_put_up:{
				// Both put-down and put-up buttons go through the activity's single show/hide
				// toggle.
				activity.showhidetoolbar();
				break;
			}
			case R.id.draw_tool_color:{
				// Current work is stopped and any palette dismissed before startAnnotationWork
				// opens a fresh palette. For COLOR no annotation type is chosen, so no creation
				// mode starts.
				stopAnnotationWork();
				if(annotationToolBox != null){
					annotationToolBox.dismiss();
				}
				startAnnotationWork(view, AnnotationConfig.DrawToolMode.COLOR);
				setSelectedMenu(5);
				break;
			}
			case R.id.draw_tool_eraser:{
				// Erasing is refused while annotations are hidden; a long toast explains why.
				if(offscreenAnnotation){
					Toast.makeText(context, R.string.viewer_alert_nodraw_invisible_mode,Toast.LENGTH_LONG).show();
					return;
				}
				// A second tap on the selected eraser clears its selection and stops the work;
				// otherwise eraser mode starts and the eraser becomes the only selected button.
				if(activity.findViewById(R.id.draw_tool_eraser).isSelected()){
					activity.findViewById(R.id.draw_tool_eraser).setSelected(false);
					stopAnnotationWork();
				}else{
					startAnnotationWork(view, AnnotationConfig.DrawToolMode.ERASER);
					setSelectedMenu(4);
				}
				activity.showToolbar();
				break;
			}
			case R.id.draw_tool_hidden:{
				// 어노테이션 보이기/숨기기 전환
				if(offscreenAnnotation){
					pdfView.onscreenAllMarkupAnnotations();
					offscreenAnnotation = false;
				}else{
					pdfView.offscreenAllMarkupAnnotations();
					offscreenAnnotation = true;
					undrawMode();
				}
				activity.hideToolbarDelayed(2000);
				break;
			}
			case R.id.draw_tool_line:{
				// Unlike pen and eraser, the line tool does not toggle; each tap restarts line
				// mode.
				startAnnotationWork(view, AnnotationConfig.DrawToolMode.LINE);
				setSelectedMenu(3);
				break;
			}
			case R.id.draw_tool_select:{
				// Leaves every creation mode and marks only the select button.
				stopAnnotationWork();
				if(annotationToolBox != null){
					annotationToolBox.dismiss();
				}
				setSelectedMenu(6);
				break;
			}
			case R.id.draw_tool_pen:{
				// Same toggle as the eraser, but the pen is allowed while annotations are hidden.
				if(activity.findViewById(R.id.draw_tool_pen).isSelected()){
					activity.findViewById(R.id.draw_tool_pen).setSelected(false);
					stopAnnotationWork();
				}else{
					startAnnotationWork(view, AnnotationConfig.DrawToolMode.SKETCH);
					setSelectedMenu(1);
				}
				break;
			}
			case R.id.draw_tool_textbox:{
                // The textbox start is deferred through pdfView by 20, so setSelectedMenu(2) and
                // the rest of this handler run first.
                pdfView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startAnnotationWork(view, AnnotationConfig.DrawToolMode.TEXTBOX);
                    }
                },20);
				setSelectedMenu(2);
				break;
			}
			case R.id.draw_tool_polygon:{
				// Polygon mode does not call setSelectedMenu, so the selection marks on the
				// toolbar stay as they were.
				if(offscreenAnnotation){
					Toast.makeText(context, R.string.viewer_alert_nodraw_invisible_mode,Toast.LENGTH_LONG).show();
					return;
				}
				startAnnotationWork(view, AnnotationConfig.DrawToolMode.POLYGON);
				activity.showToolbar();
				break;
			}
			default:break;
		}
		prevSelectedDrawBtnId = view.getId();
	}

	/**
	 * 취소버튼 클릭
	 */
	public void undrawMode(){
		// Simulates a tap on the select button, which fires whatever click listener it has; the
		// cast requires that button to be a RadioButton.
		RadioButton select = (RadioButton)activity.findViewById(R.id.draw_tool_select);
		select.performClick();
	}

	/**
	 * 펜기능시작
	 *
	 * @param view
	 * @param toolMode
	 */
	@SuppressWarnings({"unchecked"})
	private void startAnnotationWork(View view, final AnnotationConfig.DrawToolMode toolMode) {
		// Clearing the selection and the context menu first keeps a new tool from acting on a
		// previously selected annotation.
		pdfView.deselectAnnotation();
		pdfView.deactivateContextMenu();

		// 팝업창 있는 경우 지우기
		if(annotationToolBox != null) annotationToolBox.dismiss();

        // annotation util 초기화
		if(annotationUtilView != null) annotationUtilView.setMode(0);

        // For SKETCH, POLYGON and TEXTBOX the type comes from the user's saved choice in
        // AnnotationConfig. For COLOR it stays null, so none of the start branches below match.
        AnnotationConfig.SelectableAnnotationTool annotationType = null;
		// Pen and light pen copy their own colour and width into the shared freehand fields; a
		// saved type other than these two leaves those fields unchanged.
		if(toolMode == AnnotationConfig.DrawToolMode.SKETCH) {
			annotationType = AnnotationConfig.SELECTED_PEN_TYPE;
			if(annotationType == AnnotationConfig.SelectableAnnotationTool.PEN) {
				LibConfiguration.ANNOTATION_COLOR_FREEHAND = AnnotationConfig.ANNOTATION_COLOR_PEN;
				LibConfiguration.ANNOTATION_BORDERWIDTH_FREEHAND = AnnotationConfig.ANNOTATION_BORDERWIDTH_PEN;
			} else if(annotationType == AnnotationConfig.SelectableAnnotationTool.LIGHTPEN) {
				LibConfiguration.ANNOTATION_COLOR_FREEHAND = AnnotationConfig.ANNOTATION_COLOR_LIGHTPEN;
				LibConfiguration.ANNOTATION_BORDERWIDTH_FREEHAND = AnnotationConfig.ANNOTATION_BORDERWIDTH_LIGHTPEN;
			}
 		} else if(toolMode == AnnotationConfig.DrawToolMode.LINE) {
			// Lines write to the FIGURE fields. Circles and rectangles use the same fields, while
			// triangles, pentagons and hexagons write to the POLYGON fields.
			annotationType = AnnotationConfig.SelectableAnnotationTool.LINE;
			// 라인기능의 선 속성
			LibConfiguration.ANNOTATION_COLOR_FIGURE = AnnotationConfig.ANNOTATION_COLOR_LINE;
			LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER = AnnotationConfig.ANNOTATION_COLOR_LINE;
			LibConfiguration.ANNOTATION_BORDERWIDTH_FIGURE = AnnotationConfig.ANNOTATION_BORDERWIDTH_LINE;
			LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER_EXISTS = AnnotationConfig.POLYGON_FILL_COLOR;
		} else if(toolMode == AnnotationConfig.DrawToolMode.POLYGON) {
			// Every shape branch sets the fill colour flag from POLYGON_FILL_COLOR and sets the
			// outline and inner colour to the same shape colour.
			annotationType = AnnotationConfig.SELECTED_POLYGON_TYPE;
			// 도형기능의 도형 속성
			if(annotationType == AnnotationConfig.SelectableAnnotationTool.CIRCLE) {
				LibConfiguration.ANNOTATION_COLOR_FIGURE = AnnotationConfig.ANNOTATION_COLOR_CIRCLE;
				LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER = AnnotationConfig.ANNOTATION_COLOR_CIRCLE;
				LibConfiguration.ANNOTATION_BORDERWIDTH_FIGURE = AnnotationConfig.ANNOTATION_BORDERWIDTH_CIRCLE;
				LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER_EXISTS = AnnotationConfig.POLYGON_FILL_COLOR;
			} else if(annotationType == AnnotationConfig.SelectableAnnotationTool.TRIANGLE) {
				LibConfiguration.ANNOTATION_COLOR_POLYGON = AnnotationConfig.ANNOTATION_COLOR_TRIANGLE;
				LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER = AnnotationConfig.ANNOTATION_COLOR_TRIANGLE;
				LibConfiguration.ANNOTATION_BORDERWIDTH_POLYGON = AnnotationConfig.ANNOTATION_BORDERWIDTH_TRIANGLE;
				LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER_EXISTS = AnnotationConfig.POLYGON_FILL_COLOR;
			} else if(annotationType == AnnotationConfig.SelectableAnnotationTool.RECTANGLE) {
				LibConfiguration.ANNOTATION_COLOR_FIGURE = AnnotationConfig.ANNOTATION_COLOR_RECTANGLE;
				LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER = AnnotationConfig.ANNOTATION_COLOR_RECTANGLE;
				LibConfiguration.ANNOTATION_BORDERWIDTH_FIGURE = AnnotationConfig.ANNOTATION_BORDERWIDTH_RECTANGLE;
				LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER_EXISTS = AnnotationConfig.POLYGON_FILL_COLOR;
			} else if(annotationType == AnnotationConfig.SelectableAnnotationTool.PENTAGON) {
				LibConfiguration.ANNOTATION_COLOR_POLYGON = AnnotationConfig.ANNOTATION_COLOR_PENTAGON;
				LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER = AnnotationConfig.ANNOTATION_COLOR_PENTAGON;
				LibConfiguration.ANNOTATION_BORDERWIDTH_POLYGON = AnnotationConfig.ANNOTATION_BORDERWIDTH_PENTAGON;
				LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER_EXISTS = AnnotationConfig.POLYGON_FILL_COLOR;
			} else if(annotationType == AnnotationConfig.SelectableAnnotationTool.HEXAGON) {
				LibConfiguration.ANNOTATION_COLOR_POLYGON = AnnotationConfig.ANNOTATION_COLOR_HEXAGON;
				LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER = AnnotationConfig.ANNOTATION_COLOR_HEXAGON;
				LibConfiguration.ANNOTATION_BORDERWIDTH_POLYGON = AnnotationConfig.ANNOTATION_BORDERWIDTH_HEXAGON;
				LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER_EXISTS = AnnotationConfig.POLYGON_FILL_COLOR;
			} else if(annotationType == AnnotationConfig.SelectableAnnotationTool.LINE) {
				LibConfiguration.ANNOTATION_COLOR_FIGURE = AnnotationConfig.ANNOTATION_COLOR_LINE;
				LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER = AnnotationConfig.ANNOTATION_COLOR_LINE;
				LibConfiguration.ANNOTATION_BORDERWIDTH_FIGURE = AnnotationConfig.ANNOTATION_BORDERWIDTH_LINE;
				LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER_EXISTS = AnnotationConfig.POLYGON_FILL_COLOR;
			}
		}
		else if(toolMode == AnnotationConfig.DrawToolMode.ERASER) {
			// Only the object eraser is reachable from ERASER mode; ALL_ERASER has no mapping from
			// a tool mode in this method.
			annotationType = AnnotationConfig.SelectableAnnotationTool.OBJECT_ERASER;
		}
		else if(toolMode == AnnotationConfig.DrawToolMode.TEXTBOX) {
			annotationType = AnnotationConfig.SELECTED_TEXTBOX_TYPE;
			LibConfiguration.ANNOTATION_COLOR_TEXTBOX = AnnotationConfig.ANNOTATION_COLOR_TEXTBOX;
			// The font size is twice the configured text size, so a text size of 12 gives 24; the
			// textbox border width is forced to 0.
			LibConfiguration.ANNOTATION_FONTSIZE_TEXTBOX = 2*AnnotationConfig.ANNOTATION_TEXTSIZE_TEXTBOX;
			LibConfiguration.ANNOTATION_BORDERWIDTH_TEXTBOX = 0.0f;
		}

        // The cast requires every tool button to be a RadioButton; it is used only as the anchor
        // for the palette.
        RadioButton toolButton = (RadioButton)view;

        if(toolMode == AnnotationConfig.DrawToolMode.COLOR) {
            showAnnotationToolBox(toolButton, toolMode);
        }

		// Set for every tool, including COLOR, even though that mode starts no creation.
		isAnnotationMode = true;

		// Whenever a shape start calls this workable, undrawMode returns the toolbar to the select
		// tool.
		Workable<Annotation> workableNext = new Workable<Annotation>() {
			@Override
			public void work(Annotation wi) {
				undrawMode();
			}
		};

		// Pen and light pen start no PDFView mode; overlay mode 1 handles the strokes, and only
		// the pen shows a prompt.
		if(annotationType == AnnotationConfig.SelectableAnnotationTool.PEN) {
			annotationUtilView.setMode(1);
			Toast.makeText(context, "화면에 그리세요", Toast.LENGTH_SHORT).show();
		} else if(annotationType == AnnotationConfig.SelectableAnnotationTool.LIGHTPEN) {
			annotationUtilView.setMode(1);
		} else if(annotationType == AnnotationConfig.SelectableAnnotationTool.CIRCLE) {
			pdfView.addAnnotationOvalStart(workableNext);
		} else if(annotationType == AnnotationConfig.SelectableAnnotationTool.TRIANGLE) {
			// Polygon starts take the vertex count: 3 for a triangle, 5 for a pentagon and 6 for a
			// hexagon.
			pdfView.addAnnotationPolygonStart(3, workableNext);
		} else if(annotationType == AnnotationConfig.SelectableAnnotationTool.RECTANGLE) {
			pdfView.addAnnotationRectangleStart(workableNext);
		} else if(annotationType == AnnotationConfig.SelectableAnnotationTool.PENTAGON) {
			pdfView.addAnnotationPolygonStart(5, workableNext);
		} else if(annotationType == AnnotationConfig.SelectableAnnotationTool.HEXAGON) {
			pdfView.addAnnotationPolygonStart(6, workableNext);
		} else if(annotationType == AnnotationConfig.SelectableAnnotationTool.LINE) {
			pdfView.addAnnotationLineStart(workableNext);
		} else if(annotationType == AnnotationConfig.SelectableAnnotationTool.OBJECT_ERASER) {
			// Switching to erasing first finishes any open freehand stroke: it is confirmed when
			// canUndo is true and cancelled otherwise.
			annotationUtilView.setMode(2);
			InkAnnotation ink = pdfView.getAnnotationService().getNowCreatingFreehand();
			if(ink != null) {
				if(ink.canUndo()) {
					pdfView.addAnnotationFreehandEndConfirm(ink);
				} else {
					pdfView.addAnnotationFreehandEndCancel(ink);
				}
			}
		} else if(annotationType == AnnotationConfig.SelectableAnnotationTool.ALL_ERASER) {
			// Removes the annotations on the current page without entering any mode.
			AnnotationToolBoxDialog.deleteAllAnnotationOnScreen(pdfView);						// 현재페이지 모두 지우기
		} else if(annotationType == AnnotationConfig.SelectableAnnotationTool.TEXTBOX) {
			pdfView.addAnnotationTypeWriterStart();
		}
	}

	/**
	 * 펜기능 종료
	 */
	public void stopAnnotationWork() {
        // Resetting the overlay to mode 0 stops it from taking further strokes.
        if(annotationUtilView != null) annotationUtilView.setMode(0);							// 투명한 영역의 위에 그려지는 Annotation 작업 클라스

		if(pdfView != null) {
			// 펜그리기 기능은 이 함수를 통해 완료 된다 freehandEnd
			InkAnnotation ink = pdfView.getAnnotationService().getNowCreatingFreehand();
			// Freehand strokes are only finished here, using the same confirm-or-cancel rule as
			// the eraser start. A NullPointerException is printed and swallowed so that the rest
			// of the stop still runs.
			if(ink != null) {
				try{
					if(ink.canUndo()) {
						pdfView.addAnnotationFreehandEndConfirm(ink);
					} else {
						pdfView.addAnnotationFreehandEndCancel(ink);
					}
				} catch(NullPointerException e){
					e.printStackTrace();
				}
			}

			// Deselecting and removing the drag listener are posted to run later. pdfView is
			// checked again inside because closeReader may have cleared it in the meantime.
			pdfView.post(new Runnable() {
				@Override
				public void run() {
					if(pdfView != null) {
						pdfView.deactivateContextMenu();													// 메뉴 제거

						pdfView.deselectAnnotation();
						pdfView.getInteractionService().setDragListener(null);
					}
				}
			});
		}
		// Cleared even when pdfView is already null.
		isAnnotationMode = false;
	}

	/**
	 * 팔레트 보이기
	 */
	private void showAnnotationToolBox(View anchor, AnnotationConfig.DrawToolMode toolMode){
		// A null mode opens nothing and leaves any existing palette showing.
		if(toolMode==null){
			return;
		}

		if(annotationToolBox!=null) annotationToolBox.dismiss();

		annotationToolBox = new AnnotationToolBoxDialog(context);
		annotationToolBox.setToolMode(toolMode);
		annotationToolBox.setAnchor(anchor);
		annotationToolBox.setPdfView(pdfView);
		if(toolMode == AnnotationConfig.DrawToolMode.COLOR){
			// Only the colour palette updates the toolbar: when it closes, the colour button's
			// background changes to match the chosen colour.
			annotationToolBox.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					int selectedColor = AnnotationToolBoxDialog.getSelectedColor();
					// Rebuilding from RGB forces alpha to 255, so a picked colour 0x80112233 is
					// compared as 0xFF112233. Colours other than entries 01, 02, 05, 06 and 07
					// leave the background unchanged.
					int color = Color.rgb(Color.red(selectedColor), Color.green(selectedColor), Color.blue(selectedColor));

					if(color == Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_01)) {
						activity.findViewById(R.id.draw_tool_color).setBackgroundResource(R.drawable.viewer_top_btn_color_green);
					}
					else if(color == Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_02)) {
						activity.findViewById(R.id.draw_tool_color).setBackgroundResource(R.drawable.viewer_top_btn_color_red);
					}
					else if(color == Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_05)) {
						activity.findViewById(R.id.draw_tool_color).setBackgroundResource(R.drawable.viewer_top_btn_color_white);
					}
					else if(color == Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_06)) {
						activity.findViewById(R.id.draw_tool_color).setBackgroundResource(R.drawable.viewer_top_btn_color_black);
					}
					else if(color == Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_07)) {
						activity.findViewById(R.id.draw_tool_color).setBackgroundResource(R.drawable.viewer_top_btn_color_yellow);
					}
				}
			});
		}
		annotationToolBox.show();

	}

    @Override
    public void onAnnotationAdded(AnnotationEvent e) {
        // Adds a row keyed by the annotation name, holding the ebook key, page, type name and XFDF
        // export. Events without a current annotation are ignored.
        if(dbHelper!=null) {
            if(e==null || e.current==null){
                return;
            }

            String annot_uuid = e.current.getNm();
            String xfdf = e.current.exportToXFDF();
            String annot_type = e.current.getTypeName();
            int page = e.current.getPage();

            // getKeyEx groups rows by ebook; onOpenCompleted reloads them with the same key.
            dbHelper.insertAnnotation(annot_uuid, activity.ebookInfo.getKeyEx(), page, annot_type, xfdf, null);
        }
    }

    @Override
    public void onAnnotationAppearenceChanged(AnnotationEvent e) {
        // Replaces the stored page and XFDF of the row whose key is the annotation name.
        if(dbHelper!=null) {
            if(e==null || e.current==null){
                return;
            }

            String annot_uuid = e.current.getNm();
            String xfdf = e.current.exportToXFDF();
            int page = e.current.getPage();

            dbHelper.updateAnnotation(annot_uuid, page, xfdf);

        }
    }

    @Override
	public void onAnnotationRemoved(AnnotationEvent e) {
        // A single removed annotation takes precedence over a batch; when both are null, nothing
        // is deleted.
        if(e==null){
            return;
        }

        if(e.current!=null) {
            removeAnnotationPostProcess(e.current);
        }else if(e.currents!=null){
            for(Annotation annot : e.currents){
                removeAnnotationPostProcess(annot);
            }
        }
	}

    private void removeAnnotationPostProcess(Annotation annot){
        if(dbHelper!=null) {
            String annot_uuid = annot.getNm();

            // Deletion is keyed by annotation name; the log line appears only when DBHelper
            // reports that a row was removed.
            if(dbHelper.deleteAnnotation(annot_uuid)){
                LogEx.d(TAG, "onAnnotationRemoved : " + annot.getTypeName());
            }
        }
    }


    @Override
    public void onAnnotationLookuped(AnnotationEvent e) {}

    @Override
    public void onAnnotationImported(AnnotationEvent e) {

    }

    @Override
    public void onAnnotationFlattened(AnnotationEvent e) {

    }

    @Override
    public void onAnnotationUpdated(AnnotationEvent e) {
    }

    @Override
    public void onAnnotationsAllInvalidated() {

    }

    @Override
    public void onPredrawnAnnotationBitmapInvalidated(AnnotationEvent e) {

    }

    @Override
    public boolean onSelectedAnnotationChanging(AnnotationEvent e) {
        // Returns false for every selection change.
        return false;
    }

    @Override
    public void onSelectedAnnotationChanged(AnnotationEvent e) {

    }


    // 어노테이션 선택
	@Override
	public void onAnnotationTapped(AnnotationEvent e, MotionEvent me) {
		LogEx.d(TAG, "onAnnotationTapped()");

        // Only link annotations are handled; every other tapped annotation is ignored.
        if(e.current!=null && e.current instanceof LinkAnnotation) {
            Action action = ((LinkAnnotation)e.current).getAction(null);

            LogEx.d(TAG, "action : " + action);

            if(action!=null) {
                String path = action.getDestURI();
                LogEx.d(TAG, "getDestURI : " + path);
                LogEx.d(TAG, "getKind : " + action.getKind());

                // Only actions whose kind equals 3 are handled.
                if(action.getKind() == 3) {
                    String filePath = null;
                    if(path!=null){
                        // The quiz.exe check comes before the generic .exe check so it can show
                        // its own message. PDF links return silently, matching only the all-lower
                        // and all-upper suffixes.
                        if (path.endsWith("/quiz.exe")) {
                            Toast.makeText(context, R.string.popup_alert_no_support_flash, Toast.LENGTH_SHORT).show();
                            return;
                        }else if(path.endsWith(".exe")){
                            Toast.makeText(context, R.string.popup_alert_no_support_exe, Toast.LENGTH_SHORT).show();
                            return;
                        }else if(path.endsWith(".pdf") || path.endsWith(".PDF")){
							return;
						}
                    }

                    // 해당 링크 파일을 다시 설정
                    String pdfDir = new File(pdfView.getPdfPath()).getParentFile().getAbsolutePath();
                    // Links resolve against the folder of the open PDF; for /books/a.pdf, a link
                    // media/v.mp4 becomes /books/media/v.mp4.
                    filePath = pdfDir + "/" + path;
                    LogEx.d(TAG, "link file : " + filePath);

                    File file = new File(filePath);
                    // Canonical containment check: a link such as ../x that escapes the PDF's
                    // folder is dropped before anything is opened.
                    if(!isInsideDirectory(new File(pdfDir), file)){
                        return;
                    }
                    if(!file.exists()){
                        return;
                    }

                    // Produces a content URI for the file, and the read-grant flag lets the
                    // receiving app open it.
                    Uri dataUrl = androidx.core.content.FileProvider.getUriForFile(context, "com.visang.smart_teaching.provider", file);
                    String externalUrl = BizUtil.getMimeType(filePath);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(dataUrl, externalUrl);

                    PackageManager manager = context.getPackageManager();
                    // No matching app shows a toast, exactly one is launched directly, and two or
                    // more are offered in a chooser.
                    List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.GET_META_DATA);

                    if(infos.size() == 0) {
                        // 설치된 어플리케이션이 없을때
                        Toast.makeText(context, file.getName() + " " + context.getString(R.string.viewer_alert_open_link_app), Toast.LENGTH_SHORT).show();
                    } else if(infos.size() == 1) {
                        // 설치된 어플리케이션이 한개일때
                        activity.startActivity(intent);
                    } else if(infos.size() > 1) {
                        // 설치된 어플리케이션이 2개 이상일때
                        activity.startActivity(Intent.createChooser(intent, context.getString(R.string.open_attach_file)));
                    }
                }
            }
        }
	}

	/**
	 * Canonical paths resolve .. segments and symbolic links. Appending the separator stops /books
	 * from accepting /booksX/file. An IOException counts as outside.
	 */
	private static boolean isInsideDirectory(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			if(!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onLinkTapped(PDFViewEvent e) {
		LogEx.d(TAG, "onLinkTapped()");
	}

    @Override
    public void onOpenCompleted(PDFViewEvent e) {
		LogEx.d(TAG, "onOpenCompleted()");

        // The activity is notified first, then every XFDF string stored for this ebook is
        // imported. A failing entry is printed and skipped so the others still load.
        activity.onOpenCompleted(e);

        // 어노테이션 가져오기
        if(dbHelper != null) {
            List<String> annotList = dbHelper.selectAnnotation(activity.ebookInfo.getKeyEx());

            if (annotList != null && annotList.size() > 0) {
                for (String item : annotList) {
                    try {
                        // Stored strings are turned into UTF-8 bytes for the import.
                        pdfView.importXFDF(item.getBytes("UTF-8"));
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            }
        }

        // Asks the runtime for a collection after a document loads.
        System.gc();
    }

    @Override
    public void onColumnFitActivated(PDFViewEvent e) {

    }

    @Override
    public void onColumnFitDeactivated(PDFViewEvent e) {

    }

    @Override
    public void onPageChanged(PDFViewEvent e) {
		LogEx.d(TAG, "onPageChanged()");
        // A page change also hides the activity's loading view.
        activity.onPageChanged(e);
		activity.hideLoadingView();
    }

    @Override
    public void onZoomChanged(PDFViewEvent e) {

	}

    @Override
    public void onSingleTapUp(PDFViewEvent e) {
        // Any single tap leaves the current drawing tool through the select button, then toggles
        // the activity's bars.
        undrawMode();
        activity.showhidebar();
    }

    @Override
    public void onDoubleTapUp(PDFViewEvent e) {

    }

    @Override
    public void onLongPress(PDFViewEvent e) {

    }

    @Override
    public void onSavedAs(PDFViewEvent e) {

    }

    @Override
    public void onViewUpdated(PDFViewEvent e) {

    }


    /**
	 * 오버레이메뉴: 어노테이션 선택
	 */
	@Override
	public boolean onActivateContextMenuForSelectedAnnotation(RectF rt) {
		// Closes any open menu and returns true on every path; this method opens no menu for a
		// selected annotation.
		if(annotationMenuService.isShow()) annotationMenuService.close();

		// 선택된 어노테이션 값을 가져온다
		String nm = pdfView.getSelectedAnnotationId();
		int page = pdfView.getPage();

		if(TextUtils.isEmpty(nm)) {
			return true;
		}

		if(getToolMenu() == 4) {
			String content = pdfView.getAnnotationContents(page, nm);
			if(TextUtils.isEmpty(content)) return true;
		}

		return true;
	}

	/**
	 * 오버레이메뉴: 텍스트 선택
	 */
	@Override
	public boolean onActivateContextMenuForSelectedText(RectF rt) {
		// An open menu is kept, and an empty text selection opens nothing. Otherwise the menu
		// opens with type 8, the same code menuColor uses for selected text.
		if(annotationMenuService.isShow()) return true;
		if(TextUtils.isEmpty(pdfView.getSelectedText())) return true;

		annotationMenuService.show(rt, null, 8, null, null);
		return true;
	}

	@Override
	public void onDeactivateContextMenu() {
        // Closes the overlay menu whenever the view drops its context menu.
        if(annotationMenuService.isShow()) annotationMenuService.close();			// 기존 메뉴는 닫힌다.
	}

	/**
	 * 오버레이 메뉴 처리
	 */
	@Override
	public void onClickMenu(int item, RectF rt, PointF pt) {
		// 현재 선택된 annotation이나 text를 정리한다.
		String annotId = pdfView.getSelectedAnnotationId();
		String selectedText = pdfView.getSelectedText();

		// With neither an annotation nor text selected, menu clicks are ignored.
		if(TextUtils.isEmpty(annotId) && TextUtils.isEmpty(selectedText)) {
			return;
		}

		boolean sync = false;

		// Items 101 to 105 are colour, edit, properties, delete and copy. Any other item leaves
		// sync false, which clears the selection below, the annotation first and otherwise the
		// text.
		switch(item) {
			// 색상변경
			case 101:
				sync = true;
				menuColor(annotId, selectedText, rt);
				break;
			// 편집
			case 102:
				sync = true;
				menuEdit(annotId);
				break;
			// 속성보기
			case 103: {
				sync = true;
				menuProperties();
				break;
			}
			// 삭제하기
			case 104:
				sync = true;
				menuDelete(annotId);
				break;
			// 텍스트복사
			case 105:
				sync = true;
				menuCopy(annotId, selectedText);
				break;
		}

		// 동기화 처리
		if(!sync) {
			// 항목선택이 되지 않은 경우 선택을 해제한다.
			if(!TextUtils.isEmpty(annotId)) {
				pdfView.deselectAnnotation();
			} else if(!TextUtils.isEmpty(selectedText)) {
				pdfView.disposeTextSelection();
			}
		}
	}

	@Override
	public void onClickColor(int color) {
		// 색상설정
		String nm =  pdfView.getSelectedAnnotationId();

		// With an annotation selected, it is recoloured on the current page and deselected.
		// Otherwise a text selection becomes a highlight in that colour, and the static highlight
		// colour keeps this value for later highlights.
		if(!TextUtils.isEmpty(nm)) {
			pdfView.updateAnnotationColor(pdfView.getPage(), nm, color);
			pdfView.deselectAnnotation();
		} else if(pdfView.isTextSelected()) {
			// 하일라이트 텍스트 색상추가
			LibConfiguration.ANNOTATION_COLOR_HIGHLIGHT = color;
			pdfView.addAnnotationHighlightForSelectedText();
			pdfView.disposeTextSelection();
		}

	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 현재 모드 가져오기
	 */
	private int getToolMenu() {
		// Codes: 1 for no selection, 2 for ink, 3 for line, circle, square or polygon, 4 for free
		// text, 5 for image, 6 for text, 7 for highlight and 0 for any other type.
		Annotation annot = pdfView.getAnnotationService().getSelected();
		if(annot == null) return 1;

		if(annot instanceof InkAnnotation) return 2;
		if(annot instanceof FreeTextAnnotation) return 4;
		if(annot instanceof LineAnnotation || annot instanceof CircleAnnotation || annot instanceof SquareAnnotation) return 3;
		if(annot instanceof PolygonAnnotation) return 3;
		if(annot instanceof ImageAnnotation) return 5;
		if(annot instanceof TextAnnotation) return 6;
		if(annot instanceof HighlightAnnotation) return 7;

		return 0;
	}

	/**
	 * 오버레이메뉴: 삭제하기
	 */
	private void menuDelete(String nm) {
		// Deletes the named annotation from the page currently shown.
		int page = pdfView.getPage();
		pdfView.deleteAnnotation(page, nm);
	}

	/**
	 * 오버레이메뉴 : 색상
	 */
	private void menuColor(String nm, String selectedText, RectF rt) {
		// With no recognised annotation (code 1 or 0) but selected text, code 8 is used; a
		// text-only selection therefore calls showColorView(rt, 8, 0). If the code is still 1 or
		// 0, no palette opens.
		int toolmenu = getToolMenu();
		if((toolmenu == 1
				|| toolmenu == 0) && !TextUtils.isEmpty(selectedText)) {
			toolmenu = 8;
		}
		if(toolmenu == 1
				|| toolmenu == 0) return;

		annotationMenuService.showColorView(rt, toolmenu, 0);
	}

	/**
	 * 오버레이메뉴 : 편집
	 */
	private void menuEdit(String nm) {
		// 텍스트어노테이션만 수정 지원하도록 한다.
		if(getToolMenu() == 4) {
			// Only free-text annotations can be edited; the other types ignore the edit item.
			pdfView.editSelectedTextBoxContents();
		}
	}

	/**
	 * 오버레이메뉴: 복사하기
	 */
	private void menuCopy(String nm, String selectedText) {
		// Selected text is preferred; otherwise the annotation's contents on the current page are
		// copied. If both are empty, the clipboard is left untouched.
		if(TextUtils.isEmpty(selectedText))
			selectedText = pdfView.getAnnotationContents(pdfView.getPage(), nm);

		if(!TextUtils.isEmpty(selectedText)) {
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("", selectedText);
			clipboard.setPrimaryClip(clip);
		}
	}

	/**
	 * 오버레이메뉴: 속성보기
	 */
	private void menuProperties() {
		// The properties dialog reads its target from pdfView.
		ViewerUtils.openAnnotationPropertyDialog(context, pdfView);
	}


	/*------------------------------------------

	 PDF Media Player

	-------------------------------------------*/

	@Override
	public void onFullScreenStart(View vwMediaPlayer) {
		LogEx.d(TAG, "onFullScreenStart view : " + vwMediaPlayer);
		// The player view is moved into a dialog that uses the platform's full-screen theme.
		new PopupDialog(context, vwMediaPlayer, android.R.style.Theme_Black_NoTitleBar_Fullscreen).show();
	}

	@Override
	public void onFullScreenEnd(View vwMediaPlayer) {

	}

	@Override
	public void onPopup(View vwPopUp, int left, int top, int width, boolean isHtml) {
		LogEx.d(TAG, "onPopup view : " + vwPopUp);

		// The popup view is shown in a PopupDialog with its default styling.
		new PopupDialog(context, vwPopUp).show();
	}

	@Override
	public void onPopdown(View vwPopup) {

	}

	/*------------------------------------------

	 PDF Reopen Listener

	-------------------------------------------*/

	@Override
	public void onReopen(String filePath) {
		LogEx.d(TAG, "onReopen file path : " + filePath);

		// Same open-with-another-app flow as link taps: a missing file returns silently, and 0, 1
		// or more matching apps lead to a toast, a direct launch or a chooser.
		File file = new File(filePath);
		LogEx.d(TAG, "onReopen file exist : " + file.exists());
		if(!file.exists()){
			return;
		}

		Uri dataUrl = androidx.core.content.FileProvider.getUriForFile(context, "com.visang.smart_teaching.provider", file);
		String externalUrl = BizUtil.getMimeType(filePath);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(dataUrl, externalUrl);

		PackageManager manager = context.getPackageManager();
		List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.GET_META_DATA);

		if(infos.size() == 0) {
			// 설치된 어플리케이션이 없을때
			Toast.makeText(context, file.getName() + " " + context.getString(R.string.viewer_alert_open_link_app), Toast.LENGTH_SHORT).show();
		} else if(infos.size() == 1) {
			// 설치된 어플리케이션이 한개일때
			activity.startActivity(intent);
		} else if(infos.size() > 1) {
			// 설치된 어플리케이션이 2개 이상일때
			activity.startActivity(Intent.createChooser(intent, context.getString(R.string.open_attach_file)));
		}
	}

	@Override
	public void onPDFFullScreen(Uri uri) {
		LogEx.d(TAG, "onPDFFullScreen file path : " + uri.getPath());
		// Both the full-screen and the hidden-window requests go to the activity's gotoPDF with
		// the URI path.
		activity.gotoPDF(uri.getPath());
	}

	@Override
	public void onPDFHiddenWindow(Uri uri) {
		LogEx.d(TAG, "onPDFHiddenWindow file path : " + uri.getPath());
		activity.gotoPDF(uri.getPath());
	}

	@Override
	public void onPDFPopUp(Uri uri, int left, int top, int width, boolean isHtml) {
		LogEx.d(TAG, "onPDFPopUp file path : " + uri.getPath());
		// The path is passed as the extra_file_name extra to PdfPopupActivity, which is started
		// from the fragment.
		Intent intent = new Intent(activity, PdfPopupActivity.class);
		intent.putExtra("extra_file_name", uri.getPath());
		startActivity(intent);
	}

}
