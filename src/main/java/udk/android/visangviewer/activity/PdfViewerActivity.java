/*
 * Runs the PDF textbook viewer screen. It picks a tablet or phone layout and writes the PDF
 * library's global LibConfiguration flags. It reads the book path, start page and title from the
 * launching intent and loads TOC settings from a config.xml beside the PDF. Rendering is done by a
 * PdfViewerFragment taken from the layout and a PDFView handed in through setPdfView. The activity
 * wires the menu buttons, page and keyword entry, text-search callbacks, and slide-in right-hand
 * lists for bookmarks, links, boards, progress, TOC and search results, which it builds from the
 * database and from text annotations tagged in their user data. Most handlers dereference pdfView
 * directly, so setPdfView must run before the user can reach them, and onOpenCompleted must run
 * once the document is open.
 */
package udk.android.visangviewer.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.analytics.HitBuilders;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;
import com.visang.smart_teaching.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.Bookmark;
import udk.android.reader.pdf.BookmarkService;
import udk.android.reader.pdf.TextAnnotationUserData;
import udk.android.reader.pdf.TextSearchEvent;
import udk.android.reader.pdf.TextSearchListener;
import udk.android.reader.pdf.TextSearchService;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.AnnotationService;
import udk.android.reader.pdf.annotation.TextAnnotation;
import udk.android.reader.pdf.selection.QuadrangleSelection;
import udk.android.reader.view.pdf.PDFView;
import udk.android.util.AndroidIOUtil;
import udk.android.util.AssignChecker;
import udk.android.util.SystemUtil;
import udk.android.visangviewer.VisangPDFApplication;
import udk.android.visangviewer.biz.Annotations;
import udk.android.visangviewer.biz.Toc;
import udk.android.visangviewer.biz.TocStore;
import udk.android.visangviewer.conf.AppConfig;
import udk.android.visangviewer.conf.EbookConfig;
import udk.android.visangviewer.conf.LayoutConfig;
import udk.android.visangviewer.database.DBHelper;
import udk.android.visangviewer.dialog.BizMsgDialog;
import udk.android.visangviewer.dialog.InputBoardNameDialog;
import udk.android.visangviewer.dialog.InputBookmarkNameDialog;
import udk.android.visangviewer.dialog.MyLinkDialog;
import udk.android.visangviewer.dialog.MylinkSelectDialog;
import udk.android.visangviewer.dialog.PdfBoardSelectDialog;
import udk.android.visangviewer.dialog.QuickMenuWindow;
import udk.android.visangviewer.dialog.SaveProgressDialog;
import udk.android.visangviewer.utils.BitmapUtil;
import udk.android.visangviewer.utils.LogEx;
import udk.android.visangviewer.view.ClearableEditText;
import udk.android.visangviewer.view.ListPopupMenu;
import udk.android.visangviewer.view.PointerLayout;
import udk.android.visangviewer.view.board.BoardListView;
import udk.android.visangviewer.view.board.BoardVO;
import udk.android.visangviewer.view.board.BoardVOList;
import udk.android.visangviewer.view.bookmark.BookmarkListView;
import udk.android.visangviewer.view.bookmark.BookmarkVO;
import udk.android.visangviewer.view.mylink.MylinkListView;
import udk.android.visangviewer.view.mylink.MylinkVO;
import udk.android.visangviewer.view.progress.ProgressListView;
import udk.android.visangviewer.view.progress.ProgressVO;
import udk.android.visangviewer.view.searched.SearchResultListView;
import udk.android.visangviewer.view.searched.SearchResultVO;
import udk.android.visangviewer.view.tablecontents.IconTreeItemHolder;
import udk.android.visangviewer.view.tablecontents.TocTreeItemHolder;
import udk.android.visangviewer.view.thumb.PdfThumbnailDialog;

/**
 * PDF Viewer Activity
 */
public class PdfViewerActivity extends Activity
        implements OnClickListener, TextSearchListener{
    private final static String TAG = "PdfViewerActivity";

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. Each one
     * expects a different payload there: a board icon name and save path, a printed page number
     * from the popup, or a finished capture in the temp file held by picture.
     */
    public static final int REQ_CODE_BOARD = 7500; // 판서보내기
    public static final int REQ_CODE_POPUP = 7600; // 팝업
    public static final int REQ_CODE_CAMERA = 7700; // 카메라


    /**
     * Intent extra keys. initIntent reads the path, page and title keys from the launching intent,
     * and OPEN_PDF_PATH is also sent on to the library, data room and unit-table screens so they
     * know which book is open.
     */
    public static final String OPEN_PDF_PATH = "OPEN_PDF_PATH";
    public static final String OPEN_PDF_PAGE = "OPEN_PDF_PAGE";
    public static final String OPEN_PDF_TITLE = "OPEN_PDF_TITLE";
    public static final String OPEN_PDF_VIEW = "OPEN_PDF_VIEW";
    /**
     * Set in onCreate from the tablet check before initConfiguration runs, and copied there into
     * LibConfiguration.DOUBLE_PAGE_VIEWING unless the TOC forces one-page view. Changing it later
     * does not reconfigure the library unless initConfiguration runs again.
     */
    private boolean doublePageMode = false;
    public boolean isDoublePageMode() {
        return doublePageMode;
    }
    public void setDoublePageMode(boolean doublePageMode) {
        this.doublePageMode = doublePageMode;
    }

    /**
     * Most handlers here, including onOpenCompleted, initEtcView, the list loaders and the page
     * buttons, dereference pdfView without a null check, so this must be called before any of them
     * can run.
     */
    public void setPdfView(PDFView pdfView) {
        this.pdfView = pdfView;
    }

    /**
     * Used only when the intent carries no extras. initIntent replaces it with the OPEN_PDF_PATH
     * extra and collapses "/./" segments, and CheckDownloadChapter derives unit folder names from
     * it by cutting its last nine characters.
     */
    public String openPdfPath = "/sdcard/VISANG/ch1.pdf";
    /**
     * Start page number from OPEN_PDF_PAGE, 0 when the extra is absent. onOpenCompleted turns it
     * into a page index by prefixing a space and looking the result up as a page label.
     */
    public int intentgotopage;
    public String intentTitle = ""; //전송된 제목
    /**
     * Textbook code read from the TOC store in initIntent. It stays null when no config.xml exists
     * or the store fails to load. onCreate and the more button compare it against fixed codes.
     */
    public String Type; //교과서 타입, TocStore 설정값에서 가져옴

    /**
     * Created at the start of onCreate, before initIntent and initSystemUi. initSystemUi posts
     * _runnable to it and initIntent may call finish, which posts the delayed finishNow, so
     * neither may run before it exists.
     */
    private Handler handler;
    /**
     * Temporary capture target for the camera intent. Its path survives recreation through
     * onSaveInstanceState, so onActivityResult can still rename or delete the file after the
     * camera app returns to a rebuilt activity.
     */
    private File picture; //카메라 사진 저장경로(임시저장)
    /**
     * Polls every 10 ms until the window's visible frame has a non-zero bottom, then passes its
     * top, bottom and right edge to LayoutConfig.initDisplay. It reposts itself until a real frame
     * is measured, and initSystemUi only starts it while LayoutConfig is not yet inited.
     */
    private Runnable _runnable = new Runnable() { //display size 갱신 쓰레드 런너블
        @Override
        public void run() {
            Rect rect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            LogEx.d(TAG, "windowRect : " + rect);

            if (rect.bottom == 0) { // 아직 초기화가 되지 않았을 경우엔, 재시도
                handler.postDelayed(_runnable, 10);
            } else {
                LayoutConfig.initDisplay(rect.top, rect.bottom, rect.right);
            }
        }
    };
    /**
     * Excluded page range read from the TOC store. CheckDownloadChapter parses both with
     * Integer.parseInt only when neither is null, and returns "-1" for any page inside the
     * inclusive range.
     */
    private String ExceptPageStart; //학습단원 제외 범위 시작 페이지, TocStore 설정값에서 가져옴
    private String ExceptPageEnd;   //학습단원 제외 범위 끝 페이지, TocStore 설정값에서 가져옴

    //--- PDF INSTANCE ---//
    private Activity activity;
    private Context context;
    /**
     * Obtained from DBHelper.getInstance in onCreate and released in onDestroy. Bookmarks, lecture
     * progress and the pages that hold link or board notes are read and written through it, always
     * keyed by ebookInfo.getKey().
     */
    private DBHelper dbHelper;
    private PDFView pdfView;

    //--- CONFIG INSTANCE ---//
    private EbookConfig.Ebook ebookInfo; //교과서 정보
    /**
     * Null when config.xml is absent or fails to load. Every use in this class checks for null
     * first. Without it, one-page detection is skipped, unit lookups return null and the TOC panel
     * falls back to the PDF outline.
     */
    public TocStore tocStore;            //교과서 정보(TOC)
    private String imagePath;

    //--- VIEW SCREEN ---//
    private PdfViewerFragment pdfFrag;
    /**
     * Mode saved by each show method just before it switches panels, so restoreTopContainer can
     * return to it. It stays null until the first switch, and restoreTopContainer treats null as
     * the default menu.
     */
    private TopContainerMode  prevTopContainerMode;        // 상단 컨테이너 표시 타입(하단 이동)
    /**
     * Reassigned each time the link or board toolbar button is tapped, and passed to the dialog
     * built right after. In both dialogs, OKListener reacts to the new-item button and
     * CancelListener to the show-list button; any other id is ignored.
     */
    private View.OnClickListener OKListener;               //메이링크, 판서보내기 OK버튼 리스너
    private View.OnClickListener CancelListener;           //메이링크, 판서보내기 CANCEL버튼 리스너
    private PdfBoardSelectDialog pdfboardselectdialog;     //판서보내기메뉴
    private MylinkSelectDialog mylinkselectdialog;         //마이링크로 추가, 새로운 마이링크 추가 메뉴
    /**
     * Holds the most recent per-row popup so the popup's own click handler can dismiss it before
     * acting. Each more-button tap on any list replaces it.
     */
    private PopupWindow listPopupMenu;                     //목록 항목의 더보기 팝업
    /**
     * Current quick menu window. showQuickMenu dismisses and replaces it on every call, the quick
     * menu toggle dismisses it when unchecked, and finish dismisses it before closing.
     */
    private QuickMenuWindow quickMenu;                     //메뉴 팝업 창
    public static Annotations list;
    /**
     * Records whether the top container was visible when the page box opened. After a successful
     * jump the page-entry handlers restore that visibility and copy the flag to PdfViewerFragment.
     * Being static, it is shared by every instance in the process.
     */
    public static Boolean topcontanervisible = false;

    //--- TEXT SEARCH ---//
    private String searchKeyword;                   //검색어

    //--- USER TOC LIST ---//
    private boolean loadedTableContents;            //컨텐츠 가져온 여부
    /**
     * Built once by loadTableContentsList and null until the TOC panel is first shown, which is
     * why the collapse-all handler checks it before calling collapseAll.
     */
    private AndroidTreeView treeView;               //트리 뷰

    //--- ARRAY LIST ---//
    private ArrayList<String> TitleListArray = new ArrayList<String>();
    /**
     * Unit titles, unit chapters and unit start-page indices, filled by CheckDownloadChapter from
     * TOC entries that have sub-lists, in TOC order. gotolist reads TitleListArray by chapter
     * number minus one.
     */
    private ArrayList<String> ChapterArray = new ArrayList<String>();
    private ArrayList<Integer> StartPageArray = new ArrayList<Integer>();
    
    //--- Random ---//
    private Random random;
    
    //--- TOP CONTAINER MODE ---//
    private TopContainerMode currTopContainerMode = TopContainerMode.DEFAULT_MENU;
    /**
     * Which of the four panels the top container shows. Each show method makes exactly its own
     * panel visible, hides the other three, and records the mode it replaced for
     * restoreTopContainer.
     */
    public enum TopContainerMode {
        DEFAULT_MENU,   // 기본메뉴
        DRAW_TOOLBOX,   // 펜(그림도구)
        SEEK_PAGE,      // 페이지 이동
        SEARCH_TEXT     // Searching mode
    }

    //-------------------------------------------------------------------------------------
    // OVERRIDE
    //-------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogEx.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);
        // Restores the pending capture file path, so a camera result that arrives after the
        // activity was recreated can still find the temp file to rename or delete.
        if (savedInstanceState != null && savedInstanceState.getString("picture") != null) {
            picture = new File(savedInstanceState.getString("picture"));
        }
        
        // Must exist before initIntent and initSystemUi: initSystemUi posts _runnable to it, and
        // initIntent may call finish, which posts finishNow to it after 100 ms.
        handler = new Handler();
        // Tablets are locked to landscape with two-page viewing and phones to portrait with single
        // pages. initIntent runs before initConfiguration because the TOC it loads can force
        // one-page view. Both run before setContentView, so the library flags are already set when
        // the layout, which holds the viewer fragment, is inflated.
        if(SelectGradeActivity.checkTabletDeviceWithProperties()){
            setDoublePageMode(true);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            initIntent();
            initSystemUi();
            initConfiguration();
            setContentView(R.layout.activity_pdf_viewer_tablet);
        } else {
            setDoublePageMode(false);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            initIntent();
            initSystemUi();
            initConfiguration();
            setContentView(R.layout.activity_pdf_viewer_phone);
        }

        this.activity  = PdfViewerActivity.this;
        this.context   = this;
        this.dbHelper  = DBHelper.getInstance(this.context);

        // The fragment is declared in the inflated layout, so it can only be found after
        // setContentView. onBackPressed and finish check it for null, while onClick and the
        // bookmark methods use it directly.
        this.pdfFrag = (PdfViewerFragment) getFragmentManager().findFragmentById(R.id.pdf_fragment);

        // Each init method looks up views in the inflated layout and attaches listeners, so all of
        // them must come after setContentView.
        initViews(); // 사실상 사용하지 않음
        initBookmarkView();
        initMylinkView(); // 마이링크 뷰 (리스너)
        initBoardView(); // 판서 뷰 (리스너)
        initProgressView(); // 학습 진도
        initQuickMenu();
        // Scaling needs the display size. When the intent carried no usable size and _runnable has
        // not measured the window yet, LayoutConfig is not inited and adjustLayout is skipped for
        // this creation.
        if (LayoutConfig.isInited()) adjustLayout();

        // 교과서 타입별 더보기 버튼 처리
        ImageView moreBtn = (ImageView)findViewById(R.id.btn_viewer_more);
        // The more button is made visible, with a laboratory or a vocabulary icon, only for the
        // codes listed here. onClickFooter opens a link per code when it is tapped. With a null
        // Type neither branch runs and the button keeps its layout default.
        if(Type != null && (Type.equals("M0SC0101")||Type.equals("M0SC0102"))){ //가상실험실
            moreBtn.setVisibility(View.VISIBLE);
            moreBtn.setBackgroundResource(R.drawable.viewer_lower_btn_laboratory_nor);
        }else if(Type != null && (Type.equals("M0EN1001")||Type.equals("M0EN1002")||
                Type.equals("H0EN1300")||Type.equals("H0EN1401")||
                Type.equals("H0EN1500")||Type.equals("H0EN1600")||
                Type.equals("M0EN1003"))){ //단어장
            moreBtn.setVisibility(View.VISIBLE);
            moreBtn.setBackgroundResource(R.drawable.viewer_lower_btn_vocabulary_nor);
        }
        // Writes device and heap memory figures to the debug log. It changes no state.
        checkMemory(); //메모리 정보 로그(디버그)
    }

    /**
     * Device memory is reported in MB by dividing bytes by 1024 × 1024, and the Java heap figures
     * in KB by dividing by 1024. getMemoryClass and getLargeMemoryClass give the app's heap limits
     * in MB.
     */
    private void checkMemory(){
        String TAG = "PdfViewerActivity";
        
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        
        LogEx.d(TAG, "memoryInfo totalMem : " + (memoryInfo.totalMem / (1024 * 1024)) + "MB");
        LogEx.d(TAG, "memoryInfo availMem : " + (memoryInfo.availMem / (1024 * 1024)) + "MB");
        LogEx.d(TAG, "memoryInfo lowMemory : " + memoryInfo.lowMemory);
        LogEx.d(TAG, "Runtime.getRuntime().maxMemory() : " + Runtime.getRuntime().maxMemory() / 1024 + "KB");
        LogEx.d(TAG, "Runtime.getRuntime().totalMemory() : " + Runtime.getRuntime().totalMemory() / 1024 + "KB");
        LogEx.d(TAG, "Runtime.getRuntime().freeMemory() : " + Runtime.getRuntime().freeMemory() / 1024 + "KB");
        LogEx.d(TAG, "heapSize  : " + activityManager.getMemoryClass());
        LogEx.d(TAG, "largeHeapSize : " + activityManager.getLargeMemoryClass());
    }

    /**
     * Immersive mode can be dropped while another window such as a dialog or the keyboard holds
     * focus, so the navigation-hiding flags are set again each time this window regains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) { //시스템바 제거
        if (hasFocus) {
            initSystemUi();
        }
    }

    /**
     * Runs when the user leaves through Home or recents rather than the back key. It stops list
     * playback and then single-media playback so sound does not go on in the background. Nothing
     * happens unless pdfView is set and opened.
     */
    @Override
    protected void onUserLeaveHint() {
        LogEx.d(TAG, "onUserLeaveHint()");
        
        if(this.pdfView!=null && this.pdfView.isOpened()){
            if(this.pdfView.isMediaListActivated()){ // 리스트 재생중이라면 재생 종료
                this.pdfView.mediaListStop();
            }
            if(this.pdfView.isMediaActivated()){ // 미디어 재생 중이라면 재생 종료
                this.pdfView.mediaStop();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogEx.d(TAG, "onNewIntent()");
        super.onNewIntent(intent);

    }

    /**
     * Only the camera temp path is saved. The current page, open panels and search state are not
     * stored in the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (picture != null) {
            outState.putString("picture", picture.getAbsolutePath());
        }
    }

    @Override
    protected void onStart() {
        LogEx.d(TAG, "onStart()");
        super.onStart();
    }
    @Override
    protected void onResume() {
        LogEx.d(TAG, "onResume()");
        super.onResume();
    }
    @Override
    protected void onPause() {
        LogEx.d(TAG, "onPause()");
        super.onPause();
    }
    @Override
    protected void onStop() {
        LogEx.d(TAG, "onStop()");
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        LogEx.d(TAG, "onDestroy()");
        // Released before super.onDestroy and before the process may be killed below.
        DBHelper.release();
        super.onDestroy();
        // killProcess ends the whole app process once the activity is destroyed, unless a rotation
        // creates it again. Static state such as the LibConfiguration flags,
        // PdfViewerActivity.list and topcontanervisible therefore starts fresh on the next launch,
        // and nothing placed after this call runs.
        if (!isChangingConfigurations()) android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Back first leaves annotation drawing mode. Only a back press outside that mode closes the
     * viewer, through the delayed finish.
     */
    @Override
    public void onBackPressed() {
        LogEx.d(TAG, "onBackPressed()");
        if (pdfFrag != null && pdfFrag.isAnnotationMode()) {
            pdfFrag.undrawMode();
        } else {
            finish();
        }
    }
    /**
     * Stops any annotation work and dismisses the quick menu, then defers the real Activity.finish
     * by 100 ms on handler. initIntent can call this while onCreate is still running, and because
     * of the delay onCreate completes first.
     */
    @Override
    public void finish() {
        LogEx.d(TAG, "finish()");
        if (pdfFrag != null)
            pdfFrag.stopAnnotationWork();
        if (quickMenu != null)
            quickMenu.dismiss();

        // The posted runnable calls finishNow, so the superclass finish runs on the main thread
        // 100 ms after this returns.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishNow();
            }
        }, 100);
    }
    /**
     * Calls the superclass finish directly, skipping the 100 ms delay, the annotation stop and the
     * quick menu dismissal done by the override.
     */
    public void finishNow() {
        super.finish();
    }
    
    /**
     * Starts the library screen with the current PDF path under OPEN_PDF_PATH, then closes this
     * viewer through the delayed finish.
     */
    public void gotoHome(){
        Intent intent = new Intent(this, LibraryActivity.class);
        intent.putExtra(OPEN_PDF_PATH, openPdfPath);
        startActivity(intent);
        finish();
    }

    /**
     * Expected to be called once the PDF is open. The start-page lookup and initEtcView are done
     * here because both need the open document's page labels and page count.
     */
    public void onOpenCompleted() {
        if (!pdfView.isDoublePageViewing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
        
        // Page labels are looked up with a leading space, so start page 5 becomes the label " 5".
        // Without an OPEN_PDF_PAGE extra the label " 0" is looked up, and the resulting index is
        // passed to page unchanged.
        String pageno = " ".concat(String.valueOf(intentgotopage));
        int pageIndex = pdfView.getPageForLabel(pageno);
        pdfView.page(pageIndex);
        
        initEtcView(); // 페이지 입력, 글자 검색 이벤트 등록
    }

    /**
     * Scales fixed design sizes to the measured display through LayoutConfig, so it needs
     * LayoutConfig to be inited and the views to be inflated. The menu and drawing buttons share
     * 150 by 120, the page arrows 90 by 151.5, the history buttons 60 by 60. Bar layouts pass 0 as
     * their first value, and the page counters use font size 34.5.
     */
    private void adjustLayout() {
        LayoutConfig.adjustLayoutParam(this, R.id.btn_home, 150, 120);
        LayoutConfig.adjustLayoutParam(this, R.id.btn_allview, 150, 120);
        LayoutConfig.adjustLayoutParam(this, R.id.btn_single_double_view, 150, 120);
        LayoutConfig.adjustLayoutParam(this, R.id.btn_draw, 150, 120);
        LayoutConfig.adjustLayoutParam(this, R.id.btn_mylink, 150, 120);
        LayoutConfig.adjustLayoutParam(this, R.id.btn_pdfboard, 150, 120);
        LayoutConfig.adjustLayoutParam(this, R.id.btn_bookmark, 150, 120);
        LayoutConfig.adjustLayoutParam(this, R.id.btn_search_copy, 150, 120);
        LayoutConfig.adjustLayoutParam(this, R.id.btn_save_progress, 150, 120);
        LayoutConfig.adjustLayoutParam(this, R.id.btn_help, 150, 120);

        LayoutConfig.adjustLayoutParam(this, R.id.btn_back, 75, 75);

        LayoutConfig.adjustLayoutParam(this, R.id.draw_tool_pen, 150, 120);
        LayoutConfig.adjustLayoutParam(this, R.id.draw_tool_polygon, 150, 120);
        LayoutConfig.adjustLayoutParam(this, R.id.draw_tool_eraser, 150, 120);
        LayoutConfig.adjustLayoutParam(this, R.id.draw_tool_textbox, 150, 120);
        LayoutConfig.adjustLayoutParam(this, R.id.draw_tool_hidden, 150, 120);
        LayoutConfig.adjustLayoutParam(this, R.id.draw_tool_select, 150, 120);
        LayoutConfig.adjustLayoutParam(this, R.id.draw_tool_revert, 150, 120);
        LayoutConfig.adjustLayoutParam(this, R.id.draw_tool_retry, 150, 120);

        LayoutConfig.adjustLayoutParam(this, R.id.pdf_nextpage_btn, 90, 151.5f);
        LayoutConfig.adjustLayoutParam(this, R.id.pdf_prevpage_btn, 90, 151.5f);

        LayoutConfig.adjustLayoutParam(this, R.id.btn_history_backward, 60, 60);
        LayoutConfig.adjustLayoutParam(this, R.id.btn_history_forward, 60, 60);

        LayoutConfig.adjustLayoutParam(this, R.id.btn_search_text, 322.5f, 60);
        LayoutConfig.adjustLayoutParam(this, R.id.btn_search_backward, 172.5f, 67.5f);
        LayoutConfig.adjustLayoutParam(this, R.id.btn_search_forward, 172.5f, 67.5f);
        LayoutConfig.adjustLayoutParam(this, R.id.btn_open_search_result, 322.5f, 60);

        LayoutConfig.adjustLayoutParam(this, R.id.pdf_default_menu_layout, 0, 147);
        LayoutConfig.adjustLayoutParam(this, R.id.seekbar_below_layout, 0, 93);
        LayoutConfig.adjustLayoutParam(this, R.id.pdf_draw_toolbox_layout, 0, 147);
        LayoutConfig.adjustLayoutParam(this, R.id.pdf_search_footer, 0, 93);

        LayoutConfig.adjustTextFontSize(this, R.id.current_page_tv, 34.5f);
        LayoutConfig.adjustTextFontSize(this, R.id.seperate_page_tv, 34.5f);
        LayoutConfig.adjustTextFontSize(this, R.id.total_page_tv, 34.5f);

        LayoutConfig.adjustTextFontSize(this, R.id.search_current_page_tv, 34.5f);
        LayoutConfig.adjustTextFontSize(this, R.id.search_seperate_page_tv, 34.5f);
        LayoutConfig.adjustTextFontSize(this, R.id.search_total_page_tv, 34.5f);
    }
    

    //-------------------------------------------------------------------------------------
    // INIT SYSTEM OR LOAD VIEW
    //-------------------------------------------------------------------------------------
    // 교과서별 값 설정
    public void initConfiguration() {
        // The flags below are static library settings, so they stay in force for the whole process
        // until written again. They must be set before the viewer is built from the layout.
        AndroidIOUtil.STREAMING_PROGRESS_CANCELABLE = false;
        LibConfiguration.USE_DOUBLE_PAGE_VIEWING = true;

        // A TOC marked for one-page view overrides the device mode. tocStore is only set if
        // initIntent ran first, which onCreate ensures by calling it before this method.
        if ( tocStore != null && tocStore.isOnePageView() ) {
            LibConfiguration.DOUBLE_PAGE_VIEWING = false;
        } else {
            LibConfiguration.DOUBLE_PAGE_VIEWING = doublePageMode;
        }

        LibConfiguration.DOUBLE_PAGE_COVER_EXISTS = true;
        // Zoom and scroll settings by case: tablets in two-page mode, tablets whose TOC is
        // one-page, and all phones get 3 and 3; tablets in single-page mode without a one-page TOC
        // get 1 and 2. In onCreate tablets always set doublePageMode to true first, so they take
        // the first case there.
        if(SelectGradeActivity.checkTabletDeviceWithProperties()){
            if(doublePageMode){
                LibConfiguration.ZOOM_MIN_DEFAULT_METHOD = 3;
                LibConfiguration.CONTINUOUS_SCROLL_TYPE = 3;
            }else{
                // toc에서 한쪽보기인 교과서인지 확인
                if ( tocStore != null && tocStore.isOnePageView() ) {
                    LibConfiguration.ZOOM_MIN_DEFAULT_METHOD = 3;
                    LibConfiguration.CONTINUOUS_SCROLL_TYPE = 3;
                } else {
                    LibConfiguration.ZOOM_MIN_DEFAULT_METHOD = 1;
                    LibConfiguration.CONTINUOUS_SCROLL_TYPE = 2;
                }
            }
        }else{
            LibConfiguration.ZOOM_MIN_DEFAULT_METHOD = 3;
            LibConfiguration.CONTINUOUS_SCROLL_TYPE  = 3;
        }

        LibConfiguration.SUPPORT_BGM = true;
        LibConfiguration.USE_IN_PDF_SCROLLBAR = true;
        LibConfiguration.CONTINUOUS_SCROLL_SEAMLESS = false;
        LibConfiguration.CONTINUOUS_SCROLL_PAGE_TERM_AUTO = true;

        LibConfiguration.UIVIEW_CONFIRM_LINK_ACTION = false;
        LibConfiguration.QUIZ_CONTENTS_OPENTIME_PRE_SERVE = false;
        LibConfiguration.USE_EBOOK_MODE = false;
        LibConfiguration.USE_TOOLBAR = false;
        LibConfiguration.USE_VIEW_MODE = true;
        LibConfiguration.USE_SMART_NAVIGATION = false;
        LibConfiguration.USE_QUIZ = true;
        LibConfiguration.USE_FORM = true;

        LibConfiguration.USE_ANNOTATION_TYPEWRITER = true;
        LibConfiguration.USE_ANNOTATION_CREATE_TYPEWRITER = true;
        LibConfiguration.USE_ANNOTATION_CREATE_POLYGON = true;

        LibConfiguration.BETA_FREEHAND_DRAWING_CALLBACK_IN_DOUBLEPAGE_VIEWING = true;
        LibConfiguration.ENABLE_DIRECT_USER_INPUT = true;

        LibConfiguration.USE_ANNOTATION_CONTEXTMENU_PROPERTIES = true;

        // The same 1.8 rate scales link and board icons when they are placed. A 24 dip icon at
        // density 2 is 48 px, and 48 × 1.8 gives 86.4 px on each side.
        LibConfiguration.NOZOOM_ANNOTATION_DEFAULT_ZOOMRATE = 1.8f;
        // New annotations are signed with the value AppConfig.USERNAME holds when this runs. A
        // later change to it is not picked up until this method runs again.
        LibConfiguration.ANNOTATION_AUTHOR = AppConfig.USERNAME;

        LibConfiguration.LINK_HIGHLIGHT = false;

        LibConfiguration.USE_TOP_LAYER_ANNOTATION = true;

        LibConfiguration.XFDF_STAMP_INCLUDE_IMAGE_DATA = true;

        LibConfiguration.USE_MEDIA_ADVANCED_CONTROL_TOOLBAR = true;
        LibConfiguration.USE_MEDIA_ADVANCED_CONTROL_TOOLBAR_FOR_VIDEO = true;
        LibConfiguration.USE_MEDIA_ADVANCED_CONTROL_TOOLBAR_FOR_SOUND = true;

        LibConfiguration.USE_MULTIPLE_MEDIA_HANDLE = false;

        LibConfiguration.USE_DEFAULT_LINK_ACTION = false;

        LibConfiguration.MEDIA_ALL_CLOSE_WHEN_PAGE_CHNAGE = true;

        LibConfiguration.TEXT_SEARCH_INCLUDE_TEXT = true;
        LibConfiguration.TEXT_SEARCH_INCLUDE_TEXT_WORD_INDEX_COUNT = 7;

        // The library takes the background as separate red, green and blue channel values, here
        // all taken from Color.DKGRAY.
        LibConfiguration.DEFAULT_BACKGROUND_COLOR_R = Color.red(Color.DKGRAY);
        LibConfiguration.DEFAULT_BACKGROUND_COLOR_G = Color.green(Color.DKGRAY);
        LibConfiguration.DEFAULT_BACKGROUND_COLOR_B = Color.blue(Color.DKGRAY);

        LibConfiguration.DENSITY = SystemUtil.getDisplayMetricsDensity(this);

        LibConfiguration.USE_ALWAYS_VISIBLE_SCROLLBAR = true;

        LibConfiguration.USE_MEDIA_CONTROL_TOOLBAR_WITH_TEXT_HIGHLIGHT = true;
        LibConfiguration.USE_MEDIA_SUBTITLE_AUTO_SCROLL = true;

        LibConfiguration.USE_FORCE_LAYER_TYPE_SOFTWARE = true;

        LibConfiguration.AUDIO_TEXT_HIGHLIGHT_ROUND_RECT = false;
    }
    // get intent data
    private void initIntent() {

        // All launch data comes from the extras: an optional display size, the PDF path, the start
        // page and the title. With no extras at all, openPdfPath keeps its default and no TOC is
        // loaded.
        Bundle extras = getIntent().getExtras();
                
        if (extras != null) {
            // When the launching screen passed the window bounds, LayoutConfig is initialised at
            // once, so onCreate can run adjustLayout right away. A zero or negative bottom or
            // width is ignored, leaving _runnable to measure the window later.
            if (extras.get("top") != null) {
                int top = extras.getInt("top");
                int bottom = extras.getInt("bottom");
                int width = extras.getInt("width");

                LogEx.d(TAG, "initDisplay top: " + top + "bottom:" + bottom +
                        "width:" + width);
                if (bottom>0 && width>0) {
                    LogEx.d(TAG, "initDisplay : ");
                    LayoutConfig.initDisplay(top, bottom, width);
                }
            }
            
            // Each getter returns null or 0 when its key is missing. intentTitle is later sent as
            // the analytics label and forwarded to other screens.
            openPdfPath = extras.getString(OPEN_PDF_PATH);
            intentgotopage = extras.getInt(OPEN_PDF_PAGE);
            intentTitle = extras.getString(OPEN_PDF_TITLE);
            
            if (openPdfPath != null) {
                // Collapses "/./" segments before the path is passed to EbookConfig, so
                // "/books/./ch1.pdf" becomes "/books/ch1.pdf". The book info is looked up with the
                // collapsed form.
                openPdfPath = openPdfPath.replaceAll("/\\./", "/");
                this.ebookInfo = EbookConfig.getEbookInfo(openPdfPath);
            }

            // The TOC settings file is expected to be named config.xml and to sit in the same
            // folder as the PDF. A missing file or a failed parse leaves tocStore null, and the
            // code, excluded pages and TOC stay unset.
            File file = new File(openPdfPath);
            File configFile = new File(file.getParentFile(), "config.xml");


            //--- GET TOC INFO ---//
            if (configFile.exists()) {
                try {
                    tocStore = new TocStore(file.getName(), configFile.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                    tocStore = null;
                }
                if (tocStore != null) {
                    Type            = tocStore.getTextbookCode(); //교과서 타입
                    ExceptPageStart = tocStore.getExceptPageStart(); //학습단원 제외 시작 페이지 설정
                    ExceptPageEnd   = tocStore.getExceptPageEnd(); //학습단원 제외 끝 페이지 설정
                }
            }
        }

        // Books configured to jump straight to a popup start PdfFullPopupActivity and then close
        // this viewer. Because finish is delayed, onCreate still inflates and wires its layout
        // before the activity goes away.
        if (ebookInfo != null && ebookInfo.gotoPopup != null && !ebookInfo.gotoPopup.isEmpty()) {
            openPopupPdf(ebookInfo.gotoPopup);
            finish();
        }
    }


    // 바로 열기
    private void openPopupPdf(String filePath) {
        String realPath = openPdfPath;
        if (!(realPath.lastIndexOf(".pdf") > 0)) {
            realPath.lastIndexOf(".PDF");
        }
        File file = new File(realPath);
        String path = file.getParent();
        // The popup definition is taken from popup.xml in the PDF's folder. The book path, the
        // popup file, the textbook code and the title are all forwarded.
        String xmlPath = path + "/" + "popup.xml";
        Intent intent = new Intent(this, PdfFullPopupActivity.class);
        intent.putExtra("EXTRA_EBOOK_PATH", openPdfPath);
        intent.putExtra("EXTRA_FILE_PATH", filePath);
        intent.putExtra("EXTRA_TEXTBOOK_CODE", Type);
        intent.putExtra("EXTRA_TITLE", intentTitle);

        // DIRECT_POPUP marks a launch made straight from the book configuration rather than from a
        // link inside the page.
        if (ebookInfo != null && ebookInfo.gotoPopup != null) {
            intent.putExtra("DIRECT_POPUP", true);
        }

        if (xmlPath != null)
            intent.putExtra("EXTRA_XML_NAME", xmlPath);

        // EXTRA_NO_MOVE is the inverse of the TOC's navigation-menu flag, and EXTRA_DICTIONARY is
        // sent only for dictionary books. Without a TOC neither extra is added.
        if (tocStore != null) {
            if (tocStore.isShowNaviMenu()) {
                intent.putExtra("EXTRA_NO_MOVE", false);
            } else {
                intent.putExtra("EXTRA_NO_MOVE", true);
            }
            if (tocStore.isDictionary()) {
                intent.putExtra("EXTRA_DICTIONARY", true);
            }
        }
        
        startActivity(intent);
    }

    /**
     * Hides the navigation bar in sticky immersive mode on API 19 and later and puts the flags
     * back whenever the system shows the bar again. While LayoutConfig is uninitialised each call
     * also posts another _runnable, so repeated focus changes before the first measurement start
     * several polls.
     */
    private void initSystemUi() {
        if (!LayoutConfig.isInited()) {
            handler.postDelayed(_runnable, 10);
        }
        if (Build.VERSION.SDK_INT >= 19) {
            final View decorView = getWindow().getDecorView();
            final int flags = decorView.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(flags);
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Called on every system UI visibility change. When the hide-navigation bit
                    // has been cleared, the saved flags, meaning the flags read earlier plus the
                    // two immersive bits, are applied again.
                    if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    /**
     * Wires the page-number box, the keyword box, their go buttons and the search result list. It
     * is called from onOpenCompleted because the hint and the range check need the open document's
     * page labels and page count.
     */
    private void initEtcView() {
        final ClearableEditText input_pageno = (ClearableEditText)findViewById(R.id.input_pageno);
        input_pageno.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER); //입력 인풋타입 숫자
        input_pageno.getEditText().setTypeface(null, Typeface.BOLD);
        input_pageno.setHintTextColor(0xffc9c9c9);
        input_pageno.setTextColor(0xff5e5e5e);
        // The valid range runs from the label of page 1 to the label of the last page. Both labels
        // are captured once here, so the hint and the error toast always show the same range text.
        final String minPageLabel = pdfView.getPageLabel(1);
        final String maxPageLabel = pdfView.getPageLabel(pdfView.getPageCount());

        input_pageno.setHint(""+ context.getString(R.string.viewer_input_pageno_hint, minPageLabel + "-" + maxPageLabel));
        
        // Tapping the box unchecks the quick menu toggle, whose checked listener dismisses the
        // menu window.
        input_pageno.getEditText().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                ((ToggleButton) findViewById(R.id.quick_menu_icon)).setChecked(false);
            }
        });

        //페이지 입력 보기
        input_pageno.getEditText().setOnKeyListener(new View.OnKeyListener() {
            // Reacts only to Enter on key-down. Every other key and action returns false so the
            // EditText still handles it. A handled Enter returns true so no further processing
            // happens.
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (!(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)) {
                    return false;
                }

                // Both ends of the range are turned into page indices for each key press. A typed
                // label is accepted only if its index lies between them, inclusive.
                int minPage = pdfView.getPageForLabel(minPageLabel);
                // for continuous page
                int maxPage = pdfView.getPageForLabel(maxPageLabel);
                // The typed number gets the same leading space as stored labels, so typing 12
                // looks up " 12". An exception from the lookup counts as an invalid page.
                String currPageSpaceIgnore = " " + input_pageno.getText().toString();

                boolean errorPage = false;
                if(currPageSpaceIgnore==null){
                    errorPage = true;
                }else{
                    try{
                        int pageno = pdfView.getPageForLabel(currPageSpaceIgnore);
                        if (pageno >= minPage && pageno <= maxPage) {
                            pdfView.page(pageno);
                        } else {
                            errorPage = true;
                        }
                    }catch (Exception e){
                        errorPage = true;
                    }
                }


                // The keyboard is hidden and the box cleared whether the jump worked or not. Only
                // the toast or the container restore depends on the outcome.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (v != null && imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                input_pageno.setText("");

                if (errorPage) {
                    Toast.makeText(
                                   context,
                                   context.getString(R.string.viewer_input_pageno_incorrect,
                                                     minPageLabel + "-" + maxPageLabel), Toast.LENGTH_SHORT)
                            .show();
                } else {

                    // After a valid jump the top container goes back to the visibility saved in
                    // showInputPageBox, with the put-down button shown only when the container is
                    // hidden, and PdfViewerFragment's flag is kept in step.
                    final View topContainer = findViewById(R.id.top_container);
                    final View putDownButton = activity.findViewById(R.id.btn_put_down);


                    // 페이지 입력 전 상단 컨테이너 표시 상태로 되돌림
                    if(topcontanervisible==true){
                        PdfViewerFragment.topcontanervisible = true;
                        topContainer.setVisibility(View.VISIBLE);
                        putDownButton.setVisibility(View.GONE);

                    }else{
                        PdfViewerFragment.topcontanervisible = false;
                        topContainer.setVisibility(View.GONE);
                        putDownButton.setVisibility(View.VISIBLE);
                    }

                    // showInputPageBox saved the panel that was open before the page box, so this
                    // returns the top container to that panel.
                    restoreTopContainer();
                }

                return true;
            }
        });


        // Shared by the keyboard's Done action and the go button, with the same checks as the
        // Enter handler. It finds the input box again by id, so the view passed in only supplies
        // the window token used to hide the keyboard.
        final View.OnClickListener inputPageCallback = new View.OnClickListener() {
            public void onClick(View v) {
                final ClearableEditText input_pageno = (ClearableEditText)findViewById(R.id.input_pageno);

                int minPage = pdfView.getPageForLabel(minPageLabel);
                // for continuous page
                int maxPage = pdfView.getPageForLabel(maxPageLabel);
                String currPageSpaceIgnore = " " + input_pageno.getText().toString();

                boolean errorPage = false;
                if(currPageSpaceIgnore==null){
                    errorPage = true;
                }else{
                    try{
                        int pageno = pdfView.getPageForLabel(currPageSpaceIgnore);
                        if (pageno >= minPage && pageno <= maxPage) {
                            pdfView.page(pageno);
                        } else {
                            errorPage = true;
                        }
                    }catch (Exception e){
                        errorPage = true;
                    }
                }


                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (v != null && imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                input_pageno.setText("");

                if (errorPage) {
                    Toast.makeText(
                                   context,
                                   context.getString(R.string.viewer_input_pageno_incorrect,
                                                     minPageLabel + "-" + maxPageLabel), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    final View topContainer = findViewById(R.id.top_container);
                    final View putDownButton = activity.findViewById(R.id.btn_put_down);


                    // 페이지 입력 전 상단 컨테이너 표시 상태로 되돌림
                    if(topcontanervisible==true){
                        PdfViewerFragment.topcontanervisible = true;
                        topContainer.setVisibility(View.VISIBLE);
                        putDownButton.setVisibility(View.GONE);

                    }else{
                        PdfViewerFragment.topcontanervisible = false;
                        topContainer.setVisibility(View.GONE);
                        putDownButton.setVisibility(View.VISIBLE);
                    }

                    restoreTopContainer();
                }
            }
        };

        // Returns false so the input method still carries out its own Done handling after the
        // jump.
        input_pageno.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    inputPageCallback.onClick(v);
                }
                return false;
            }
        });
        final ImageView go_page_btn = (ImageView) findViewById(R.id.go_page_btn);
        go_page_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the input box instead of the button, so the keyboard is hidden through
                // the box's window token.
                inputPageCallback.onClick(input_pageno);
            }
        });

        final ClearableEditText input_keyword = (ClearableEditText) findViewById(R.id.input_keyword);
        input_keyword.getEditText().setTypeface(null, Typeface.BOLD);
        input_keyword.setHintTextColor(0xffc9c9c9);
        input_keyword.setTextColor(0xff5e5e5e);
        input_keyword.setHint("" + context.getString(R.string.viewer_input_keyword_hint));

        input_keyword.getEditText().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                ((ToggleButton) findViewById(R.id.quick_menu_icon)).setChecked(false);
            }
        });

        // Stores the trimmed keyword in searchKeyword, which onTextSearchedInPage later uses to
        // highlight matches. Keywords shorter than two characters are rejected with a toast, so
        // "a" or a lone space never starts a search.
        final View.OnClickListener inputKeywordCallback = new View.OnClickListener() {
            public void onClick(View v) {
                final ClearableEditText input_keyword = (ClearableEditText) findViewById(R.id.input_keyword);
                searchKeyword = input_keyword.getText().toString().trim();

                if (searchKeyword.length() < 2) {
                    Toast.makeText(context, R.string.viewer_input_keyword_incorrect, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                final TextSearchService searchService = pdfView.getTextSearchService();
                // A search already running is disposed first, and the new one starts 1000 ms later
                // together with the result list. Otherwise the list opens and the search starts at
                // once.
                if (searchService.isSearchingNow()) {
                    searchService.disposeSearch();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            showSearchResultList();
                            pdfView.getTextSearchService().startSearch(searchKeyword, false, false, 0);
                        }
                    }, 1000);
                    
                } else {
                    showSearchResultList();
                    searchService.startSearch(searchKeyword, false, false, 0);
                }
            }
        };

        // Done hides the keyboard before searching. Returning false keeps the input method's own
        // Done handling.
        input_keyword.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard(v);
                    inputKeywordCallback.onClick(v);
                }
                return false;
            }
        });
        final ImageView search_keyword_btn = (ImageView) findViewById(R.id.search_keyword_btn);
        search_keyword_btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // hideSearchKeyboard only posts to handler, so the search is started or scheduled
                // before the keyboard actually closes.
                hideSearchKeyboard();
                inputKeywordCallback.onClick(input_keyword);
            }
        });

        final SearchResultListView searchResultListView = (SearchResultListView)findViewById(R.id.search_list_view);
        // Jumps to the page of the tapped result and closes the result list and the keyboard. A
        // null item or an unset pdfView leaves everything as it is.
        searchResultListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SearchResultListView searchResultListView = (SearchResultListView)findViewById(R.id.search_list_view);

                SearchResultVO search = (SearchResultVO)searchResultListView.getItemAtPosition(position);
                int gotoPage = -1;
                if (search != null && pdfView != null) {
                    gotoPage = search.getPage();
                    pdfView.page(gotoPage);
                    hideSearchResultList();
                    hideSearchKeyboard();
                }
            }
        });

    }

    /**
     * SHOW_FORCED asks the input method to stay open until it is closed explicitly. A null view is
     * ignored.
     */
    public void showSoftKeyboard(View v) {
        if ( v != null ) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * Unlike showSoftKeyboard there is no null check, so callers must pass a view that exists.
     */
    public void hideSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
    
    //교과서의 페이지 별 단원이 무엇인지 알아냄
    public String CheckDownloadChapter(int pageNum,Boolean isHandle) {
        // Finds the chapter of a page index for the data room and the unit list. It returns "-1"
        // inside the excluded range and null when no downloaded chapter covers the page. Otherwise
        // it returns the chapter of the last unit that starts at or before the page. With isHandle
        // true, every chapter counts as downloaded.
        File getFile = new File(openPdfPath);
        File configFile = new File(getFile.getParentFile(), "config.xml");
        int inputpage = pageNum;
        String chapterTitle = null;
        //학습단원 제외 페이지 확인
        if(ExceptPageStart!=null&&ExceptPageEnd!=null){
            // Both bounds are compared inclusively with the page index, so with a range of 3 to 6,
            // pages 3, 4, 5 and 6 all return "-1". A value that is not a number makes parseInt
            // throw NumberFormatException.
            int Start = Integer.parseInt(ExceptPageStart);
            int End = Integer.parseInt(ExceptPageEnd);
            //현재 페이지가 학습단원 제외 범위에 해당하는 경우
            if(inputpage>=Start&&inputpage<=End){
                return "-1";
            }
        }
        //--- GET TOC ---//
        if (tocStore == null) return null;
        // Only TOC entries with sub-lists count as units. Each unit's printed start page is turned
        // into an index through the space-prefixed label, the same lookup used everywhere else in
        // this class.
        for (Toc toc : tocStore.getTocList()) {
            if (toc.isSubList()) {
                TitleListArray.add(toc.label); //유닛 제목
                ChapterArray.add(toc.chapter); //유닛 챕터
                StartPageArray.add(pdfView.getPageForLabel(" " + toc.page)); //유닛의 시작 페이지
            }
        }
        //유닛 시작 페이지와 현재 페이지를 비교하여 어떤 유닛인지 비교
        if (StartPageArray != null && StartPageArray.size() > 0) {
            for (int i = 0; i < StartPageArray.size(); i++) {
                // Unit folders are looked for next to the PDF by cutting the last nine characters
                // of its path and appending "ch" and the unit number. Unit index 0 therefore
                // checks the folder ending in "ch1".
                String subfolder = openPdfPath.substring(0, openPdfPath.length() - 9);
                File downloadfile = new File(subfolder + "ch" + String.valueOf(i + 1));
                Boolean isStart;
                if (downloadfile.isDirectory() || isHandle)
                    isStart = true;
                else
                    isStart = false;

                // Trace with units starting at 10, 20 and 30, all downloaded: page 25 takes unit
                // 1's chapter at i 0, unit 2's at i 1, then stops at i 2 because 25 is below 30.
                // Page 5 lies before every unit and takes "1". If unit 2's folder were missing,
                // page 25 would end as null.
                if (inputpage < StartPageArray.get(i)) {
                    if(inputpage>=StartPageArray.get(0)||!isStart){
                        break;
                    }else{
                        chapterTitle = "1";
                    }
                } else if (isStart){
                    chapterTitle = ChapterArray.get(i);
                } else {
                    chapterTitle = null;
                }
            }
        }
        // Only the start pages are cleared, so the next call rebuilds them from the TOC. The title
        // and chapter lists are appended on every call and are read by index from their beginning.
        StartPageArray.clear();

        return chapterTitle;
    }
    
    /**
     * Handles the toolbar buttons that use this activity as their listener. Ids matched here
     * return early. Any other id, and the camera case, which ends with break, reaches
     * pdfFrag.onClick, so buttons owned by the fragment must not return here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_allview: // 그리드 모드 보기
                PdfThumbnailDialog dialog = new PdfThumbnailDialog(this);
                dialog.setPdfView(pdfView);
                dialog.setEbookInfo(ebookInfo);
                dialog.show();
                return;
            case R.id.btn_camera: // 카메라모드
                // Storage permission is requested first, with code 1, and camera permission
                // second, with code 0. onRequestPermissionsResult carries the same chain on, so
                // the capture starts here only when both are already granted.
                int result       = ContextCompat.checkSelfPermission(this,  Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int cameraResult = ContextCompat.checkSelfPermission(this,  Manifest.permission.CAMERA);
                
                if(result == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
                else if (cameraResult == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 0);
                }
                else {
                    //카메라 버튼 클릭 구글 애널리틱스 적용
                    sendEventGoogleAnalytics("뷰어", "활동 촬영", intentTitle);
                    // The capture is written into a fresh temp file exposed through the app's
                    // FileProvider authority, with read and write grants for the camera app.
                    // onActivityResult renames the file on success and deletes it on cancel.
                    picture = savePictureFile();
                    Intent camera_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this,"com.visang.smart_teaching.provider",picture));
                    camera_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    camera_intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(camera_intent, REQ_CODE_CAMERA);
                }
                
                break;
            case R.id.btn_data_room:// 자료실
                sendEventGoogleAnalytics("뷰어", "자료실", intentTitle);
                dataroom();
                return;
            case R.id.btn_highlight: // 검색/복사/형광펜
                //구글 애널리틱스 적용 - 검색/복사/형광펜
                sendEventGoogleAnalytics("뷰어", "검색/복사/형광펜", intentTitle);
                searchCopyHighlight();
                return;
            case R.id.btn_draw: // 펜
                //구글 애널리틱스 적용 - 그리기쓰기
                sendEventGoogleAnalytics("뷰어", "그리기쓰기", intentTitle);
                showDrawToolbox();
                return;
            case R.id.btn_home: // 홈으로
                //구글 애널리틱스 적용 - 홈
                sendEventGoogleAnalytics("뷰어", "홈", intentTitle);
                gotoHome();
                return;
            case R.id.btn_mylink: // 마이링크(웹브라우저)
                //구글 애널리틱스 적용 - 마이링크
                sendEventGoogleAnalytics("뷰어", "마이링크", intentTitle);
                // In the link dialog, the new-link button closes the dialog and opens the link
                // editor with automatic placement, and the list button opens or closes the link
                // list.
                OKListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int current_btn_id = v.getId();
                        switch (current_btn_id) {
                            case R.id.dialog_mylink_select_newmylink_btn:
                                mylinkselectdialog.dismiss();
                                addMylink(false,null);
                                break;
                            default:
                                break;
                        }
                    }
                };

                CancelListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int current_btn_id = v.getId();
                        switch (current_btn_id) {
                            case R.id.dialog_mylink_select_mylinklist_btn:
                                toggleMylinkList();
                                mylinkselectdialog.dismiss();
                                break;
                            default:
                                break;
                        }
                    }
                };

                mylinkselectdialog = new MylinkSelectDialog(this, OKListener, CancelListener);
                mylinkselectdialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                mylinkselectdialog.show();
                return;
            case R.id.btn_pdfboard: //판서 보내기(다이얼로그)
                //구글 애널리틱스 적용 - 판서
                sendEventGoogleAnalytics("뷰어", "판서", intentTitle);
                // In the board dialog, the new-board button opens an empty board in
                // PdfBoardActivity, and the list button opens or closes the board list.
                OKListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int current_btn_id = v.getId();
                        switch (current_btn_id) {
                            case R.id.dialog_pdfboard_select_newboard_btn:
                                pdfboardselectdialog.dismiss();
                                openPdfBoardActivity(null);
                                break;
                            default:
                                break;
                        }
                    }
                };

                CancelListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int current_btn_id = v.getId();
                        switch (current_btn_id) {
                            case R.id.dialog_pdfboard_select_boardlist_btn:
                                toggleBoardList();
                                pdfboardselectdialog.dismiss();
                                break;
                            default:
                                break;
                        }
                    }
                };

                pdfboardselectdialog = new PdfBoardSelectDialog(this, OKListener, CancelListener);
                pdfboardselectdialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                pdfboardselectdialog.show();
                return;
            case R.id.btn_help: // 설명서
                //구글 애널리틱스 적용 - 도움말
                sendEventGoogleAnalytics("뷰어", "도움말", intentTitle);
                Intent intenthelp = new Intent(PdfViewerActivity.this, HelpPageActivity.class);
                PdfViewerActivity.this.startActivity(intenthelp);
                return;
            case R.id.btn_helper: // 활동 도우미
                sendEventGoogleAnalytics("뷰어", "활동 도우미", intentTitle);
                Intent i = new Intent(this, HelperActivity.class);
                i.putExtra("SELECT_ACTIVITY_MENU", 1);
                startActivity(i);
                return;
            // The fragment owns the switch between one-page and two-page display, so the click is
            // handed straight to it.
            case R.id.btn_single_double_view: // 한쪽보기 모드 <-> 두쪽보기 모드
                pdfFrag.togglePageView();
                return;
            case R.id.collapse_all_icon: // 목차창--- 모두 접기 모드
                if (treeView != null)
                    treeView.collapseAll();
                return;
            case R.id.hide_input_keyword:
                // Closing the keyword box disposes any running search, whose disposed callback
                // swaps the footers back, then hides the keyboard, returns to the default menu and
                // slides the result list out.
                pdfView.getTextSearchService().disposeSearch();
                hideSearchKeyboard();
                showDefaultMenu();
                hideSearchResultList();
                return;
            case R.id.hide_input_page: // 페이지 입력창 닫기
                // restoreTopContainer returns the top container to the panel that was open before
                // the page box.
                hidePageNoKeyboard();
                restoreTopContainer();
                return;
            case R.id.pdf_nextpage_btn: // 다음 버튼
                pdfView.nextPage();
                return;
            case R.id.pdf_prevpage_btn: // 이전 버튼
                pdfView.prevPage();
                return;
        }

        // Reached for every id not handled above, and after the camera case.
        pdfFrag.onClick(v);
    }

    /**
     * Continues the permission chain started by the camera button: code 1 answers the storage
     * request and code 0 the camera request. After storage is granted, camera is requested if
     * still missing, otherwise the capture starts. A denial of either shows a toast and stops the
     * chain.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int cameraResult = ContextCompat.checkSelfPermission(this,  Manifest.permission.CAMERA);
        if(requestCode == 0) {//카메라 퍼미션 체크 결과
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //카메라 버튼 클릭 구글 애널리틱스 적용
                sendEventGoogleAnalytics("뷰어", "활동 촬영", intentTitle);
                picture = savePictureFile();     // 사진을 저장할 파일 생성
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this,"com.visang.smart_teaching.provider",picture));
                startActivityForResult(intent, REQ_CODE_CAMERA);
            }
            else {
                Toast.makeText(this, "카메라 권한이 필요합니다. 활동 촬영을 이용하시려면 권한을 승인하셔야 합니다.", Toast.LENGTH_SHORT)
                        .show();
            }
        }
        else if(requestCode == 1) {//파일쓰기 퍼미션 체크 결과
            // grantResults can be empty when the request was interrupted, which is treated as a
            // denial.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(cameraResult == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 0);
                }
                else{
                    //카메라 버튼 클릭 구글 애널리틱스 적용
                    sendEventGoogleAnalytics("뷰어", "활동 촬영", intentTitle);
                    picture = savePictureFile();
                    Intent camera_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this,"com.visang.smart_teaching.provider",picture));
                    camera_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    camera_intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(camera_intent, REQ_CODE_CAMERA);
                }
            }
            else {
                Toast.makeText(this, "파일쓰기 권한이 필요합니다. 활동 촬영을 이용하시려면 권한을 승인하셔야 합니다.", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Target of the onClick attributes on the footer and header buttons. Ids not listed are
     * ignored.
     */
    public void onClickFooter(View v) {
        switch (v.getId()) {
            // The history buttons step one page backward or forward. They do not walk a visit
            // history.
            case R.id.btn_history_backward: //히스토리백
                pdfView.prevPage();
                break;
            case R.id.btn_history_forward: //히스토리포워드
                pdfView.nextPage();
                break;

            case R.id.btn_open_search_result: // 검색 결과 표시
                showSearchResultList();
                break;
            case R.id.btn_search_backward: // 검색 팔레트 뒤로 이동
                backwardSearchResultPage();
                break;
            case R.id.btn_search_forward: // 검색 팔레트 앞으로 이동
                forwardSearchResultPage();
                break;
            case R.id.btn_search_text: // 검색 팔레트(결과창 열기)
                showSearchTextBox();
                break;

            // Opens a fixed external link in a browser for each listed textbook code and records
            // an analytics event first. Codes without a branch here do nothing.
            case R.id.btn_viewer_more:
                if(Type.equals("M0SC0101")||Type.equals("M0SC0102")){ //가상실험실
                    sendEventGoogleAnalytics("뷰어", "가상실험실", intentTitle);
                    Intent intentbrowse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://link.publisher.example/?id=mOexVIPMAXX3NyBA3TyEQjKsJlJ96mWEBv7f5htcleQ="));
                    startActivity(intentbrowse);
                }
                else if(Type.equals("M0EN1001")){ //단어장
                    sendEventGoogleAnalytics("뷰어", "단어장", intentTitle);
                    Intent intentbrowse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://link.publisher.example/?id=d9ODa-E/qrU3NQTphkVmcErSQ4EkFylnFoB4H5kdiSc="));
                    startActivity(intentbrowse);
                }
                else if(Type.equals("M0EN1002")){ //단어장
                    sendEventGoogleAnalytics("뷰어", "단어장", intentTitle);
                    Intent intentbrowse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://link.publisher.example/?id=d9ODa-E/qrU7gyk4YdfjGjo5sW3zPWJ7ecT90vg9BPY="));
                    startActivity(intentbrowse);
                }
                else if(Type.equals("H0EN1300")){ //단어장
                    sendEventGoogleAnalytics("뷰어", "단어장", intentTitle);
                    Intent intentbrowse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://link.publisher.example/?id=d9ODa-E/qrU3NQTphkVmcIdZaOFAkG0BeofapbCUURU="));
                    startActivity(intentbrowse);
                }
                else if(Type.equals("H0EN1401")){ //단어장
                    sendEventGoogleAnalytics("뷰어", "단어장", intentTitle);
                    Intent intentbrowse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://link.publisher.example/?id=d9ODa-E/qrU3NQTphkVmcOCL-VqqyMtx2glpwB09ViI="));
                    startActivity(intentbrowse);
                }
                else if(Type.equals("M0EN1003")){ //단어장
                    sendEventGoogleAnalytics("뷰어", "단어장", intentTitle);
                    Intent intentbrowse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://link.publisher.example/?id=Q4hJshqexkQdwV7fPlTVEGmd45RQRm8p9R2amY-XDwA="));
                    startActivity(intentbrowse);
                }
                break;
            case R.id.btn_viewer_home:
                sendEventGoogleAnalytics("뷰어", "홈", intentTitle);
                gotoHome();
                break;
            case R.id.btn_viewer_list:
                gotolist();
                break;
            // Tapping the page indicator opens the page-number box and raises its keyboard.
            case R.id.page_navigation_layout:
                showInputPageBox();
                break;
        }
    }

    /**
     * Target of the bookmark panel's onClick attributes: add a bookmark for the current page,
     * switch check mode, check every row, or delete the checked rows.
     */
    public void onClickBookmark(View v) {
        switch (v.getId()) {
            case R.id.bookmark_add_btn:
                addBookmark();
                break;
            case R.id.bookmark_check_btn:
                toggleBookmarkCheckMode();
                break;
            case R.id.bookmark_allcheck_btn:
                checkAllBookmark();
                break;
            case R.id.bookmark_delete_btn:
                deleteCheckedBookmarks();
                break;
        }
    }

    /**
     * Target of the link panel's onClick attributes. Adding from here places the new link
     * automatically on the current page.
     */
    public void onClickMylink(View v) {
        switch (v.getId()) {
            case R.id.mylink_add_btn:
                // The callback runs 100 ms after the link note is placed and reloads the link list
                // only if its panel is showing.
                addMylink(false, new Runnable() {
                    @Override
                    public void run() {
                        if (findViewById(R.id.pdf_mylink).isShown())
                            loadMylinkList();
                    }
                });
                break;
            case R.id.mylink_check_btn:
                toggleMylinkCheckMode();
                break;
            case R.id.mylink_allcheck_btn:
                checkAllMylink();
                break;
            case R.id.mylink_delete_btn:
                deleteCheckedMylink();
                break;
            case R.id.mylink_layout_back_btn:
                toggleMylinkList();
                break;
        }
    }

    /**
     * Target of the board panel's onClick attributes. Adding opens an empty board, whose result
     * comes back under REQ_CODE_BOARD.
     */
    public void onClickBoard(View v) {
        switch (v.getId()) {
            case R.id.board_add_btn:
                openPdfBoardActivity(null);
                break;
            case R.id.board_check_btn:
                toggleBoardCheckMode();
                break;
            case R.id.board_allcheck_btn:
                checkAllBoard();
                break;
            case R.id.board_delete_btn:
                deleteCheckedBoard();
                break;
            case R.id.board_layout_back_btn:
                toggleBoardList();
                break;
        }
    }

    /**
     * Target of the progress panel's onClick attributes. Adding opens the save-progress dialog.
     */
    public void onClickProgress(View v) {
        switch (v.getId()) {
            case R.id.progress_add_btn:
                addSaveProgress();
                break;
            case R.id.progress_check_btn:
                toggleProgressCheckMode();
                break;
            case R.id.progress_allcheck_btn:
                checkAllProgress();
                break;
            case R.id.progress_delete_btn:
                deleteCheckedProgress();
                break;
        }
    }

    /**
     * Books configured without a quick menu ignore every item. The helper and my-list items expand
     * or collapse a section inside the menu. The other items open a panel or a screen and leave
     * the menu window as it is.
     */
    public void onClickQuickMenu(View v) {
        if (ebookInfo != null && ebookInfo.noQuickMenu) {
            return;
        }
        switch (v.getId()) {
            case R.id.quick_menu_coursedata:
                Toast.makeText(this, "본 기능은 교수자료 DVD 버전에서 확인 가능합니다.", Toast.LENGTH_LONG).show();
                return;
            case R.id.quick_menu_goto_progress:
                toggleProgressList();
                break;


            case R.id.quick_menu_helper:
                toggleQuickMenuSubList(R.id.quick_menu_helper_layout);
                return;
            // The four helper items open HelperActivity with SELECT_ACTIVITY_MENU set to 1, 2, 3
            // or 4 for stopwatch, timer, activity coach and attention.
            case R.id.quick_menu_stopwatch: {
                Intent i = new Intent(this, HelperActivity.class);
                i.putExtra("SELECT_ACTIVITY_MENU", 1);
                startActivity(i);
                break;
            }
            case R.id.quick_menu_timer: {
                Intent i = new Intent(this, HelperActivity.class);
                i.putExtra("SELECT_ACTIVITY_MENU", 2);
                startActivity(i);
                break;
            }
            case R.id.quick_menu_activity_coach: {
                Intent i = new Intent(this, HelperActivity.class);
                i.putExtra("SELECT_ACTIVITY_MENU", 3);
                startActivity(i);
                break;
            }
            case R.id.quick_menu_attention: {
                Intent i = new Intent(this, HelperActivity.class);
                i.putExtra("SELECT_ACTIVITY_MENU", 4);
                startActivity(i);
                break;
            }

            case R.id.quick_menu_tablecontents:
                toggleTableContentsList();
                break;
            case R.id.quick_menu_mylist:
                toggleQuickMenuSubList(R.id.quick_menu_mylist_layout);
                return;
            case R.id.quick_menu_mylink:
                toggleMylinkList();
                break;
            case R.id.quick_menu_myboard:
                toggleBoardList();
                break;
            case R.id.quick_menu_mybookmark:
                toggleBookmarkList();
                break;
            case R.id.quick_menu_enjoylesson:
                // The lesson and reference-room PDFs open only when the book configuration
                // provides a path for them.
                if (ebookInfo != null && ebookInfo.lessonFilePath != null) {
                    openLessonPdf(ebookInfo.lessonFilePath);
                }
                break;
            case R.id.quick_menu_referenceroom:
                if (ebookInfo != null && ebookInfo.pdsFilePath != null) {
                    openPdsPdf(ebookInfo.pdsFilePath);
                }
                break;
            case R.id.quick_menu_vivasam:
                // Asks for confirmation before opening the external site in a browser. The
                // dialog's second button gets no listener.
                BizMsgDialog.dialogBox(this.context, this.context.getString(R.string.viewer_confirm_goto_vivasam), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://www.teacher-portal.example"));
                        startActivity(intent);
                    }
                }, null);
                break;
        }
    }

    //-------------------------------------------------------------------------------------
    // RESPONSE FROM ACTIVITY
    //-------------------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogEx.d(TAG, "============= onActivityResult() ==============");
        LogEx.d(TAG, "requestCode : " + requestCode + ", resultCode : " + resultCode + ", data : " + data);
        // Only RESULT_OK and RESULT_CANCELED are handled. For RESULT_OK the request code decides
        // how data is read.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_CODE_BOARD) {
                String fileName = data.getStringExtra("ICON_NAME");
                final String savePath = data.getStringExtra("SAVE_PATH");
                // A board result needs both the icon name and the saved file path. The note is
                // then placed on the current page through pdfView.post, so the placement runs on
                // the view's message queue.
                if (AssignChecker.isAssigned(fileName) && AssignChecker.isAssigned(savePath)) {
                    final String iconName = fileName;
                    if (pdfView != null) {
                        pdfView.post(new Runnable() {
                            @Override
                            public void run() {
                                int page = pdfView.getPage();
                                float zoom = pdfView.getZoom();

                                float pageHeight = pdfView.getPDF().getSinglePageHeight(page, zoom);
                                float pageWidth = pdfView.getPDF().getSinglePageWidth(page, zoom);

                                // The icon is 24 dip in pixels scaled by the no-zoom rate. At
                                // density 2 that is 48 × 1.8 = 86.4 px on each side.
                                int iconSize = LayoutConfig.getDipToPixel(context, 24);

                                TextAnnotationUserData exData = new TextAnnotationUserData();
                                exData.exIcon = "PANSEO";
                                exData.exIconWidth = iconSize;
                                exData.exIconHeight = iconSize;
                                exData.exURL = savePath;

                                float width = (exData.exIconWidth * LibConfiguration.NOZOOM_ANNOTATION_DEFAULT_ZOOMRATE);
                                float height = (exData.exIconHeight * LibConfiguration.NOZOOM_ANNOTATION_DEFAULT_ZOOMRATE);
                                float centerX = width / 2;
                                float centerY = height / 2;

                                // Placement starts at the page centre minus half an icon, and the
                                // test rect is built around that point. Example: on a 1000 by 1400
                                // page with an 86.4 px icon, x is 456.8 and y is 656.8, and the
                                // rect spans 413.6 to 500 across and 613.6 to 700 down.
                                float x = (pageWidth / 2) - centerX;
                                float y = (pageHeight / 2) - centerY;

                                RectF rect = new RectF(x-centerX, y-centerY, x+centerX, y+centerY);
                                LogEx.d(TAG, "rect : " + rect);
                                boolean getAnotherPoint = false;
                                List<TextAnnotation> annotationList = getTextAnnotationList();
                                // Only the first note that overlaps the start spot is handled. The
                                // spot moves to 1 dip right of that note, and if the moved rect
                                // overlaps any note from that one onward, a random free point is
                                // taken instead. RectF.intersect shrinks rect to the overlap when
                                // it returns true, which is why rect is rebuilt after the move.
                                for (int i = 0; i < annotationList.size(); i++) {
                                    TextAnnotation annot = annotationList.get(i);
                                    RectF area = annot.area(zoom);
                                    LogEx.d(TAG, "area : " + area);

                                    if (rect.intersect(area)) {
                                        // 겹치면 오른쪽으로 옮겨 다시 확인
                                        x = area.right + centerX + LayoutConfig.getDipToPixel(context, 1);

                                        rect = new RectF(x-centerX, y-centerY, x+centerX, y+centerY);
                                        for(int j=i; j<annotationList.size(); j++) {
                                            TextAnnotation subAnnot = annotationList.get(j);
                                            RectF area2 = subAnnot.area(zoom);
                                            if (rect.intersect(area2)) {
                                                getAnotherPoint = true;
                                                break;
                                            }
                                        }
                                        break;

                                    }
                                }

                                // The random point replaces both coordinates, so the icon also
                                // leaves the page's vertical centre.
                                if (getAnotherPoint) {
                                    PointF point = getRandomEmptyPoint(annotationList, height, width);
                                    x = point.x;
                                    y = point.y;
                                }

                                // addAnnotationNote takes whole pixels, so both coordinates are
                                // truncated. The "PANSEO" icon tag in exData is what
                                // openPdfBoardActivity and loadBoardList later filter on.
                                pdfView.addAnnotationNote("board", iconName, (int) x, (int) y, exData);
                            }
                        });

                        // If the board list is open it reloads 300 ms later. Both runnables go
                        // through pdfView's queue, so the note posted above is added before the
                        // reload runs.
                        if (findViewById(R.id.pdf_board).getVisibility() == View.VISIBLE) {
                            pdfView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadBoardList();
                                }
                            }, 300);
                        }
                    }
                }
            }else if (requestCode == REQ_CODE_POPUP) {
                // A missing EBOOK_PAGE extra gives 0, and page numbers of 0 or below cause no
                // jump.
                final Integer ebookPage = data.getIntExtra("EBOOK_PAGE", 0);
                if (ebookPage != null && ebookPage > 0) { // ebookPage 에 따라 이동처리
                    if(pdfView != null) {
                        pdfView.post(new Runnable() {
                            @Override
                            public void run() {
                                LogEx.d(TAG, "ebookPage : " + String.valueOf(ebookPage));
                                // The popup returns a printed page number. It is matched against
                                // the space-prefixed label at the index found and, failing that,
                                // at the next index, so " 12" is tried at index k and then at k +
                                // 1. If neither matches, the page does not change.
                                String currPageSpaceIgnore = " ".concat(String.valueOf(ebookPage));
                                int pageno = pdfView.getPageForLabel(currPageSpaceIgnore);

                                String pageLabel = pdfView.getPageLabel(pageno);
                                if (currPageSpaceIgnore.equals(pageLabel)) {
                                    pdfView.page(pageno);
                                } else {
                                    pageno = pageno + 1;
                                    pageLabel = pdfView.getPageLabel(pageno);
                                    if (currPageSpaceIgnore.equals(pageLabel)) {
                                        pdfView.page(pageno);
                                    }
                                }
                            }
                        });
                    }
                }
            }else if(requestCode == REQ_CODE_CAMERA) {
                // On success the temp capture is renamed to IMG_yyyyMMdd_HHmmss.jpg in the same
                // Pictures subfolder, and a media-scan broadcast is sent for the new file so
                // gallery apps can list it.
                if(picture.exists() == true)
                {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    Date date = new Date();
                    String strdate = dateFormat.format(date);
                    String photoname = "IMG_" + strdate + ".jpg";

                    File photofile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"VISANG/"+photoname);

                    picture.renameTo(photofile);
                    Intent resultIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    resultIntent.setData(Uri.fromFile(new File(photofile.getAbsolutePath())));
                    sendBroadcast(resultIntent);
                }
            }
        }
        else if(resultCode == Activity.RESULT_CANCELED)
        {
            // On cancel the temp capture file is deleted. Success or failure of the delete is only
            // logged.
            if(requestCode == REQ_CODE_CAMERA) {
                if(picture.exists() == true)
                {
                    if(picture.delete())
                        LogEx.d(TAG, "activityresult cancel====성공");
                    else
                        LogEx.d(TAG, "activityresult cancel====실패");
                }
            }
        }


    }

    /**
     * Collects every board note in the book and passes the list, the display bounds and the PDF
     * path to PdfBoardActivity. A non-empty filePath names an existing board to reopen. The result
     * returns to onActivityResult under REQ_CODE_BOARD.
     */
    public void openPdfBoardActivity(String filePath) {
        BoardVOList vo = new BoardVOList();
        // The database only narrows down which pages hold "PANSEO" text notes. The notes
        // themselves come from the annotation cache when that page has already been looked up, and
        // straight from the PDF otherwise.
        List<Integer> pageList = dbHelper.selectAnnotationPageByType(ebookInfo.getKey(), "Text", "PANSEO");
        LogEx.d(TAG, "loadBoardList pageList : " + pageList);
        AnnotationService service = pdfView.getAnnotationService();
        for (Integer page : pageList) {
            List<Annotation> annotationList;
            if (service.isAnnotationsLookupProcessed(page)) {
                annotationList = service.getAnnotationsFromCached(page);
            } else {
                annotationList = pdfView.getPDF().getAnnotations(page);
            }
            if (AssignChecker.isEmpty(annotationList))
                continue;

            List<Annotation> annotationList2 = new ArrayList<Annotation>();
            annotationList2.addAll(annotationList);
            for (Annotation annot : annotationList2) {
                if (annot instanceof TextAnnotation) {
                    TextAnnotation textAnnot = (TextAnnotation)annot;
                    String exIcon = (String)textAnnot.getUserData("EX_ICON");
                    if (exIcon != null && exIcon.equals("PANSEO")) {
                        String exURL = (String)textAnnot.getUserData("EX_URL");

                        BoardVO boardVO = new BoardVO();
                        boardVO.setPage(textAnnot.getPage());
                        boardVO.setUid(textAnnot.getNm());
                        boardVO.setUrl(exURL);
                        boardVO.setDescription(textAnnot.getContents());
                        boardVO.setPageInfo(context.getString(R.string.page)  +" "+ pdfView.getPageLabel(textAnnot.getPage()));
                        boardVO.setAnnotation(textAnnot);

                        vo.add(boardVO);
                    }
                }
            }
        }

        // The board list is attached as the "vo" extra. An empty or null filePath adds no
        // "board.pdf" extra, which opens a new board.
        Intent intent = new Intent(this, PdfBoardActivity.class);
        if (AssignChecker.isAssigned(filePath))
            intent.putExtra("board.pdf", filePath);
        // Sent under the same "top", "bottom" and "width" keys that initIntent reads from its own
        // launch intent.
        intent.putExtra("top", LayoutConfig.top);
        intent.putExtra("bottom", LayoutConfig.bottom);
        intent.putExtra("width", LayoutConfig.width);
        intent.putExtra("OPEN_PDF_PATH", openPdfPath);
        intent.putExtra("vo", vo);
        startActivityForResult(intent, REQ_CODE_BOARD);
    }

    /**
     * Returns early when the menu is already visible, so the saved previous mode is not
     * overwritten by the current one.
     */
    public void showDefaultMenu() {
        if (findViewById(R.id.pdf_default_menu).getVisibility() == View.VISIBLE) return;

        findViewById(R.id.pdf_default_menu).setVisibility(View.VISIBLE);
        findViewById(R.id.pdf_draw_toolbox).setVisibility(View.GONE);
        findViewById(R.id.pdf_input_page).setVisibility(View.GONE);
        findViewById(R.id.pdf_input_keyword).setVisibility(View.GONE);

        // save prev
        prevTopContainerMode = currTopContainerMode;
        currTopContainerMode = TopContainerMode.DEFAULT_MENU;
    }

    /**
     * Shows only the drawing tools in the top container. The same early return keeps the saved
     * previous mode intact.
     */
    public void showDrawToolbox() {
        if (findViewById(R.id.pdf_draw_toolbox).getVisibility() == View.VISIBLE) return;

        findViewById(R.id.pdf_default_menu).setVisibility(View.GONE);
        findViewById(R.id.pdf_draw_toolbox).setVisibility(View.VISIBLE);
        findViewById(R.id.pdf_input_page).setVisibility(View.GONE);
        findViewById(R.id.pdf_input_keyword).setVisibility(View.GONE);

        // save prev
        prevTopContainerMode = currTopContainerMode;
        currTopContainerMode = TopContainerMode.DRAW_TOOLBOX;
    }

    /**
     * The container's visibility is recorded before the early return, so tapping again while the
     * box is open records it as visible. Then the page box is shown, the mode is saved, and the
     * page keyboard is raised.
     */
    public void showInputPageBox() {
        // 페이지 재입력 버튼 누르기 전 topcontainer visible 여부 저장
        if(findViewById(R.id.top_container).getVisibility()==View.VISIBLE){
            topcontanervisible = true;
        }else{
            topcontanervisible = false;
        }

        if (findViewById(R.id.pdf_input_page).getVisibility() == View.VISIBLE) return;
        // A hidden container is brought back with the put-down button hidden, so the box has
        // somewhere to appear.
        if(findViewById(R.id.top_container).getVisibility()==View.GONE){
            findViewById(R.id.top_container).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_put_down).setVisibility(View.GONE);
        }

        findViewById(R.id.pdf_default_menu).setVisibility(View.GONE);
        findViewById(R.id.pdf_draw_toolbox).setVisibility(View.GONE);
        findViewById(R.id.pdf_input_page).setVisibility(View.VISIBLE);
        findViewById(R.id.pdf_input_keyword).setVisibility(View.GONE);

        // save prev
        prevTopContainerMode = currTopContainerMode;
        currTopContainerMode = TopContainerMode.SEEK_PAGE;

        showPageNoKeyboard();
    }

    /**
     * Unlike showInputPageBox, it does not save the container's earlier visibility. It only sets
     * PdfViewerFragment's flag to true when it has to show the container itself.
     */
    public void showSearchTextBox() {
        if (findViewById(R.id.pdf_input_keyword).getVisibility() == View.VISIBLE) return;
        if (findViewById(R.id.top_container).getVisibility() == View.GONE) {
            findViewById(R.id.top_container).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_put_down).setVisibility(View.GONE);
            PdfViewerFragment.topcontanervisible = true;
        }

        findViewById(R.id.pdf_default_menu).setVisibility(View.GONE);
        findViewById(R.id.pdf_draw_toolbox).setVisibility(View.GONE);
        findViewById(R.id.pdf_input_page).setVisibility(View.GONE);
        findViewById(R.id.pdf_input_keyword).setVisibility(View.VISIBLE);

        // save prev
        prevTopContainerMode = currTopContainerMode;
        currTopContainerMode = TopContainerMode.SEARCH_TEXT;

        showSearchKeyboard();
    }

    /**
     * Posted to handler, so focusing the box and raising the keyboard run after the current event
     * has finished. The quick menu toggle is unchecked first, which dismisses its window.
     */
    private void showSearchKeyboard() {

        handler.post(new Runnable() {
            @Override
            public void run() {
                ((ToggleButton) findViewById(R.id.quick_menu_icon)).setChecked(false);
                
                final ClearableEditText input_keyword = (ClearableEditText) findViewById(R.id.input_keyword);
                input_keyword.getEditText().requestFocus();
                showSoftKeyboard(input_keyword.getEditText());
            }
        });
    }

    /**
     * Posted to handler, so callers carry on, for example starting a search, before the keyboard
     * actually closes.
     */
    public void hideSearchKeyboard() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final ClearableEditText input_keyword = (ClearableEditText) findViewById(R.id.input_keyword);
                hideSoftKeyboard(input_keyword.getEditText());
            }
        });
    }

    /**
     * Same as showSearchKeyboard but for the page-number box: the quick menu is closed, then the
     * box takes focus and the keyboard opens.
     */
    private void showPageNoKeyboard() {

        handler.post(new Runnable() {
            @Override
            public void run() {
                ((ToggleButton) findViewById(R.id.quick_menu_icon)).setChecked(false);

                final ClearableEditText input_pageno = (ClearableEditText) findViewById(R.id.input_pageno);
                input_pageno.getEditText().requestFocus();
                showSoftKeyboard(input_pageno.getEditText());
            }
        });
    }

    /**
     * Posted, like hideSearchKeyboard, so the keyboard closes after the current event finishes.
     */
    public void hidePageNoKeyboard() {

        handler.post(new Runnable() {
            @Override
            public void run() {
                final ClearableEditText input_pageno = (ClearableEditText) findViewById(R.id.input_pageno);
                hideSoftKeyboard(input_pageno.getEditText());
            }
        });
    }

    //-------------------------------------------------------------------------------------
    // TEXT SEARCH
    //-------------------------------------------------------------------------------------

    @Override
    public void onTextSearchDisposed(final TextSearchEvent event) {
        // View changes are made through runOnUiThread. Disposing a search swaps the search footer
        // back for the default one.
        LogEx.d(TAG, "onTextSearchDisposed : " + event);
        runOnUiThread(new Runnable() {
            public void run() {
                findViewById(R.id.pdf_search_footer).setVisibility(View.GONE);
                findViewById(R.id.pdf_default_footer).setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onTextSearchFinished(final TextSearchEvent event) {
        // Sums the snippet counts of all result pages, so pages with 2, 1 and 4 snippets give 7,
        // and puts that count into the title. The count's first occurrence in the title is
        // coloured and enlarged 1.2 times. With no results the no-result string is used, and the
        // span applies only if that text contains "0".
        LogEx.d(TAG, "onTextSearchFinished : " + event);
        String defaultTitle = context.getString(R.string.viewer_search_finished_noresult);
        final SearchResultListView searchResultListView = (SearchResultListView) findViewById(R.id.search_list_view);
        final List<SearchResultVO> searchResultList = searchResultListView.getSearchResultList();
        int totalSize = 0;
        if (searchResultList != null && !searchResultList.isEmpty()) {
            for (SearchResultVO search : searchResultList) {
                totalSize += search.getTextList().size();
            }
            defaultTitle = context.getString(R.string.viewer_search_finished_result, String.valueOf(totalSize));
        }
        final String title = defaultTitle;
        final String textCount = String.valueOf(totalSize);
        runOnUiThread(new Runnable() {
            public void run() {
                searchResultListView.setClickable(true);
                findViewById(R.id.search_progress_circle).setVisibility(View.GONE);

                // The span positions come from indexOf on the final title string, so they stay
                // correct whatever the localised wording around the number is.
                Spannable spannable = new SpannableString(title);
                int spanIdx = title.indexOf(textCount);
                if (spanIdx > -1) {
                    int span = spanIdx + textCount.length();
                    spannable.setSpan(new ForegroundColorSpan(0xff007dc5), spanIdx, span, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new RelativeSizeSpan(1.2f), spanIdx, span, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                TextView searchLayoutTitle = (TextView) findViewById(R.id.search_layout_title);
                searchLayoutTitle.setText(spannable, TextView.BufferType.SPANNABLE);
                searchResultListView.updateAdapter();

            }
        });

        // Missing or empty thumbnails are rendered on a low-priority daemon thread, so the UI
        // thread is not blocked and the thread does not keep the process alive. Each saved file
        // posts a refresh of the list.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (searchResultList != null) {
                    for (SearchResultVO search : searchResultList) {
                        File thumbnailFile = new File(SearchResultVO.getThumbnailPath(context, search));
                        if ((!thumbnailFile.exists()) || thumbnailFile.length() == 0) {
                            makeThumbnail(search, searchResultListView);
                        }
                    }
                }
            }
        });
        t.setDaemon(true);
        t.setPriority(2);
        t.start();
    }

    @Override
    public void onTextSearchStarted(TextSearchEvent event) {
        // Swaps in the search footer, clears earlier results and disables list clicks until the
        // finished callback enables them again.
        LogEx.d(TAG, "onTextSearchStarted : " + event);
        runOnUiThread(new Runnable() {
            public void run() {
                findViewById(R.id.pdf_default_footer).setVisibility(View.GONE);
                findViewById(R.id.pdf_search_footer).setVisibility(View.VISIBLE);
                TextView searchLayoutTitle = (TextView) findViewById(R.id.search_layout_title);
                searchLayoutTitle.setText(R.string.viewer_search_started_title);
                findViewById(R.id.search_progress_circle).setVisibility(View.VISIBLE);
                SearchResultListView searchResultListView = (SearchResultListView) findViewById(R.id.search_list_view);
                searchResultListView.clearList();
                searchResultListView.setClickable(false);
            }
        });
    }

    @Override
    public void onTextSearchedInPage(TextSearchEvent event) {
        // Builds one result entry for each page that has matches and appends it to the list view's
        // backing list. The adapter itself is only updated in onTextSearchFinished.
        LogEx.d(TAG, "onTextSearchedInPage : " + event);
        SearchResultListView searchResultListView = (SearchResultListView) findViewById(R.id.search_list_view);
        List<SearchResultVO> searchResultList = searchResultListView.getSearchResultList();

        TextSearchService searchService = pdfView.getTextSearchService();
        List<QuadrangleSelection> selectionList = searchService.getSearchedForPage(event.page);

        if (selectionList != null) {
            SearchResultVO searchVO = new SearchResultVO();
            searchVO.setPage(event.page);
            searchVO.setPageTitle(pdfView.getPageLabel(event.page) +" "+ context.getString(R.string.page));
            searchVO.setFilePath(pdfView.getPdfPath());

            // Prebuilt thumbnails are numbered without the cover pages. With a cover count of 2,
            // page index 5 uses "3.jpg", and pages at or before the covers get no image path.
            if (ebookInfo != null && ebookInfo.isThumbnail) {
                int thumbnailPage = event.page - AppConfig.COVER_PAGE_COUNT;
                if (thumbnailPage > 0) {
                    String thumbnailFilePath = ebookInfo.thumbnailDirPath + "/" + thumbnailPage + ".jpg";
                    searchVO.setImagePath(thumbnailFilePath);
                }
            }

            List<Spannable> spanList = new ArrayList<Spannable>();
            // Newlines in each snippet become spaces and blank snippets are skipped. Every
            // case-insensitive occurrence of the keyword is coloured and bolded, searching on from
            // the end of the previous match, so "aa" in "aaaa" marks positions 0 and 2.
            for (int i=0; i<selectionList.size(); i++) {
                String value = selectionList.get(i).getContent();

                if (value == null) continue;
                String value2 = value.replaceAll("\n", " ");

                if (value2.trim().isEmpty()) continue;
                Spannable spannable = new SpannableString(value2);
                
                String spanValue = searchKeyword.toLowerCase();
                String lowerCaseString = value2.toLowerCase();
                
                int exactSearch = lowerCaseString.indexOf(spanValue);
                while (exactSearch > -1) {
                    int span = exactSearch + spanValue.length();
                    spannable.setSpan(new ForegroundColorSpan(0xff007dc5), exactSearch, span, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), exactSearch, span, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    exactSearch = lowerCaseString.indexOf(spanValue, span);
                }
                spanList.add(spannable);
            }
            // A page whose snippets were all blank or null adds no entry.
            if (spanList.isEmpty()) return;
            searchVO.setTextList(spanList);

            searchResultList.add(searchVO);
        }
    }

    /**
     * Renders a thumbnail of the result's page 200 dip in size, saves it as PNG at the entry's
     * thumbnail path and posts a refresh of the list. A failed save deletes the file, so the
     * existence and size check in onTextSearchFinished treats it as missing the next time.
     */
    private void makeThumbnail(SearchResultVO search, final SearchResultListView searchResultListView) {
        if (search != null) {
            
            if (pdfView != null) {
                Bitmap thumbnailImage = pdfView.getThumbnailedBitmap(search.getPage(), LayoutConfig.getDipToPixel(context, 200));
                
                if (thumbnailImage != null) {
                    final String savePath = SearchResultVO.getThumbnailPath(context, search);
                    boolean result = BitmapUtil.saveBitmapFile(thumbnailImage, savePath, Bitmap.CompressFormat.PNG, 50);
                    if (result) {
                        if (searchResultListView != null) {
                            searchResultListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(searchResultListView != null) {
                                        searchResultListView.refresh();

                                    }
                                }
                            });
                        }
                    } else {
                        File file = new File(savePath);
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Re-shows the panel recorded as previous. The show method called saves the current mode as
     * the new previous one, so going default, then page box, then restore leaves the default menu
     * current and SEEK_PAGE as previous. A null previous mode falls back to the default menu.
     */
    public void restoreTopContainer() {
        if (prevTopContainerMode == TopContainerMode.DEFAULT_MENU) {
            showDefaultMenu();
        } else if (prevTopContainerMode == TopContainerMode.DRAW_TOOLBOX) {
            showDrawToolbox();
        } else if (prevTopContainerMode == TopContainerMode.SEEK_PAGE) {
            showInputPageBox();
        } else if (prevTopContainerMode == TopContainerMode.SEARCH_TEXT) {
            showSearchTextBox();
        } else {
            showDefaultMenu();
        }
    }

    //-------------------------------------------------------------------------------------
    // RIGHT LIST (BOOKMARK)
    //-------------------------------------------------------------------------------------


    public void hideRightList() {
        // Hides every right-side panel so a show method starts from a cleared side. Each hide
        // method only animates a panel that is currently VISIBLE.
        hideTableContentsList();
        hideBookmarkList();
        hideMylinkList();
        hideBoardList();
        hideProgressList();
        hideSearchResultList();
    }

    /**
     * Before the list opens, the quick menu icon is moved left if it sits near the right edge.
     * After the list closes, the saved position is restored.
     */
    public void toggleBookmarkList() {

        // 목록이 열려있지 않을 때는, 해당 토글버튼이 ON일 때
        if (findViewById(R.id.pdf_bookmark).getVisibility() != View.VISIBLE) {

            // 퀵메뉴 위치조정
            setAdjustPositionQuickMenu();

            showBookmarkList();
        } else {
            hideBookmarkList();
            setPrevPositionQuickMenu();

        }
    }

    /**
     * The panel is set INVISIBLE, laid out but not drawn, while the slide-in runs, and VISIBLE
     * when it ends. Loading starts at once and runs during the animation.
     */
    public void showBookmarkList() {
        hideRightList();

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.right_in);
        animation.setDuration(200);
        animation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.pdf_bookmark).setVisibility(View.VISIBLE);
            }
        });
        
        findViewById(R.id.pdf_bookmark).setVisibility(View.INVISIBLE);
        findViewById(R.id.pdf_bookmark).startAnimation(animation);

        loadBookmarkList();
    }

    /**
     * Only a VISIBLE panel animates out. It turns INVISIBLE as the animation starts and GONE at
     * its end, so it stops taking layout space. A panel still sliding in is INVISIBLE and is
     * therefore not hidden.
     */
    public void hideBookmarkList() {

        if (findViewById(R.id.pdf_bookmark).getVisibility() == View.VISIBLE) {
            Animation animationOut = AnimationUtils.loadAnimation(this, R.anim.right_out);
            animationOut.setDuration(200);
            animationOut.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    findViewById(R.id.pdf_bookmark).setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    findViewById(R.id.pdf_bookmark).setVisibility(View.GONE);
                }
            });
            findViewById(R.id.pdf_bookmark).startAnimation(animationOut);
        }
    }

    /**
     * Reads bookmarks in the background, sorts them by Bookmark's natural order, and publishes
     * after each one so rows appear as they are built. onPostExecute sets the final list and
     * restores the scroll position taken in onPreExecute. Nothing happens unless the PDF is open.
     */
    private void loadBookmarkList() {
        if (pdfView != null && pdfView.isOpened()) {
            new AsyncTask<Object, String, Boolean>() {
                int scrollY = 0;
                int position = 0;
                List<BookmarkVO> list = new ArrayList<BookmarkVO>();
                BookmarkListView bookmarkListView = (BookmarkListView)findViewById(R.id.bookmark_list_view);

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The first visible row and its top offset are saved on the UI thread before
                    // loading, so the reload keeps the user's place in the list.
                    position = bookmarkListView.getFirstVisiblePosition();
                    View v = bookmarkListView.getChildAt(0);
                    scrollY = (v == null) ? 0 : v.getTop();
                }

                @Override
                protected void onProgressUpdate(String... values) {
                    // When the view has no list yet, the growing list is attached to it. Otherwise
                    // the view is only refreshed.
                    if (bookmarkListView.getBookmarkList() == null) {
                        bookmarkListView.updateAdapter(list);
                    } else {
                        bookmarkListView.refresh();
                    }
                }

                @Override
                protected Boolean doInBackground(Object... arg0) {

                    // Runs off the UI thread. The service receives the activity context to read
                    // the stored bookmarks.
                    BookmarkService bookmarkService = pdfView.getBookmarkService();
                    java.util.Set<Bookmark> bookmarkList = bookmarkService.getBookmarks(context);

                    if (!bookmarkList.isEmpty()) {
                        List<Bookmark> bkList = new ArrayList<Bookmark>();
                        bkList.addAll(bookmarkList);
                        Collections.sort(bkList);
                        
                        for (Bookmark bookmark : bkList) {
                            BookmarkVO vo = new BookmarkVO();
                            vo.setBookmark(bookmark);
                            vo.setPage(bookmark.getPage());
                            
                            vo.setPageInfo(context.getString(R.string.page)  +" "+ pdfView.getPageLabel(bookmark.getPage()));
                            vo.setDescription(bookmark.getDesc());
                            list.add(vo);
                            publishProgress("");
                        }
                    }
                        
                    return Boolean.TRUE;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);

                    if (result.booleanValue()) {
                        bookmarkListView.updateAdapter(list);
                        bookmarkListView.setSelectionFromTop(position, scrollY);
                    }
                }
            }.execute();
        }
    }

    /**
     * Does nothing while the bookmark panel is not visible. Otherwise it flips between check mode
     * and normal mode.
     */
    public void toggleBookmarkCheckMode() {
        if (findViewById(R.id.pdf_bookmark).getVisibility() == View.VISIBLE) {
            BookmarkListView bookmarkListView = (BookmarkListView)findViewById(R.id.bookmark_list_view);
            if (bookmarkListView.isCheckMode()) {
                bookmarkNormalMode();
            } else {
                bookmarkCheckMode();
            }
        }
    }

    /**
     * The list mode, the bottom action bar and the check toggle are changed together, and the
     * action bar is visible only in check mode. bookmarkCheckMode below is the mirror image.
     */
    public void bookmarkNormalMode() {
        BookmarkListView bookmarkListView = (BookmarkListView)findViewById(R.id.bookmark_list_view);
        bookmarkListView.setCheckMode(false);
        findViewById(R.id.bookmark_bottom_layout).setVisibility(View.GONE);
        ToggleButton bookmarkCheckBtn = (ToggleButton)findViewById(R.id.bookmark_check_btn);
        bookmarkCheckBtn.setChecked(false);
    }

    public void bookmarkCheckMode() {
        BookmarkListView bookmarkListView = (BookmarkListView)findViewById(R.id.bookmark_list_view);
        bookmarkListView.setCheckMode(true);
        findViewById(R.id.bookmark_bottom_layout).setVisibility(View.VISIBLE);
        ToggleButton bookmarkCheckBtn = (ToggleButton)findViewById(R.id.bookmark_check_btn);
        bookmarkCheckBtn.setChecked(true);
    }

    /**
     * Allows one bookmark per page; an existing one shows a toast. Otherwise the page is saved in
     * the database with no description, added to the view, the list reloaded if open, and the
     * fragment asked to render bookmarks again.
     */
    public void addBookmark() {
        
        if (pdfView.hasBookmarkAtPage(pdfView.getPage())) {
            Toast.makeText(this, R.string.viewer_bookmark_exist_already, Toast.LENGTH_SHORT).show();
        } else {
            // save bookmark
            dbHelper.insertBookmark(ebookInfo.getKey(), pdfView.getPage(), null, null);
            pdfView.addBookmarkAtPage(pdfView.getPage());
            if (findViewById(R.id.pdf_bookmark).getVisibility() == View.VISIBLE) {
                loadBookmarkList();
            }

            pdfFrag.renderBookmark();
        }
    }

    /**
     * Removes the bookmark from the database and from the view, then has the fragment render
     * bookmarks again. Reloading the list is left to the caller.
     */
    public void delBookmark(int page) {
        dbHelper.deleteBookmark(ebookInfo.getKey(), page);
        // update ui
        pdfView.removeBookmarkAtPage(page);

        pdfFrag.renderBookmark();
    }

    /**
     * Wires bookmark rows: the more button opens a rename and delete popup, finishing an inline
     * edit saves it, tapping a row jumps to its page, and list focus is mirrored onto the bookmark
     * toggle button.
     */
    private void initBookmarkView() {

        final BookmarkListView bookmarkListView = (BookmarkListView)findViewById(R.id.bookmark_list_view);
        bookmarkListView.setOnMoreBtnClickListener(new BookmarkListView.OnMoreBtnClickListener() {

            @Override
            public void onMoreBtnClick(View v, final BookmarkVO vo) {
                if (vo == null) return;

                int[] iconResources = new int[] {
                        R.drawable.btn_popup_bookmark_list_change,
                        R.drawable.btn_popup_bookmark_list_delete
                };

                int[] idResources = new int[] {
                        R.string.menu_replace_description,
                        R.string.menu_remove_item
                };

                listPopupMenu = ListPopupMenu.build(context, iconResources, idResources, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if(listPopupMenu != null) {
                            if (listPopupMenu.isShowing()) {
                                listPopupMenu.dismiss();
                            }
                        }

                        // The popup's item views carry the string resource id as their view id, so
                        // the tapped item is identified by comparing with those ids.
                        if (v.getId() == R.string.menu_replace_description) {
                            ((ToggleButton) findViewById(R.id.quick_menu_icon)).setChecked(false);
                            
                            final InputBookmarkNameDialog dialog = new InputBookmarkNameDialog(context);
                            dialog.setDefaultBookmarkName(vo.getDescription());
                            dialog.setOnInputNameListener(new InputBookmarkNameDialog.InputBookmarkDescListener() {

                                @Override
                                public void inputDescription(String desc) {
                                    // A rename updates the row data, the bookmark object, the
                                    // database row and the bookmark service, then refreshes the
                                    // list. A null description from the dialog is ignored.
                                    if (vo != null && desc != null) {
                                        vo.setDescription(desc);
                                        vo.getBookmark().setDesc(desc);
                                        dbHelper.updateBookmark(ebookInfo.getKey(), vo.getPage(), vo.getDescription());
                                        BookmarkService bookmarkService = pdfView.getBookmarkService();
                                        bookmarkService.addBookmarks(context, vo.getBookmark());
                                        BookmarkListView listview = (BookmarkListView)findViewById(R.id.bookmark_list_view);
                                        listview.refresh();
                                    }
                                }
                            });
                            dialog.show();
                        } else if (v.getId() == R.string.menu_remove_item) {
                            delBookmark(vo.getPage());
                            loadBookmarkList();
                        }
                    }
                }, "bookmark");
                int[] location = new int[2];
                v.getLocationInWindow(location);
                
                // The popup opens below the row unless the row's top lies within 75 dip of the
                // display bottom. In that case it is raised by the row height plus 95 dip so it
                // opens above. It is always shifted 98 dip to the left.
                int distance = LayoutConfig.getDipToPixel(context, 75);
                
                if (location[1]+distance >= LayoutConfig.getCurrentDisplayHeight()) {

                    int yoff = -(v.getHeight()+distance + LayoutConfig.getDipToPixel(context, 20));
                    
                    listPopupMenu.showAsDropDown(v,  -LayoutConfig.getDipToPixel(context, 98), yoff);
                } else {
                    listPopupMenu.showAsDropDown(v, -LayoutConfig.getDipToPixel(context, 98), 0);
                }
            }

            @Override
            public void onEditCompleteBtnClick(View v, BookmarkVO vo) {
                // An inline edit is saved the same way as a rename from the popup, then the row
                // leaves edit mode.
                dbHelper.updateBookmark(ebookInfo.getKey(), vo.getPage(), vo.getDescription());
                
                BookmarkService bookmarkService = pdfView.getBookmarkService();
                bookmarkService.addBookmarks(context, vo.getBookmark());
                vo.setEditMode(false);
                BookmarkListView listview = (BookmarkListView)findViewById(R.id.bookmark_list_view);
                listview.refresh();
            }
        });

        // Tapping a bookmark row jumps to its page. A null item is ignored.
        bookmarkListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BookmarkListView listview = (BookmarkListView)parent;
                BookmarkVO bookmarkVO = (BookmarkVO)listview.getItemAtPosition(position);

                if (bookmarkVO != null) {
                    pdfView.page(bookmarkVO.getPage());
                }
            }
        });

        // Keeps the bookmark toggle button checked while the bookmark list holds focus and
        // unchecked otherwise.
        bookmarkListView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ToggleButton tb = (ToggleButton)activity.findViewById(R.id.btn_bookmark);
                if (hasFocus && tb != null) {
                    tb.setChecked(true);
                } else {
                    tb.setChecked(false);
                }
            }
        });
    }

    /**
     * Marks every loaded row as checked and refreshes the list so the checks show.
     */
    public void checkAllBookmark() {

        BookmarkListView bookmarkListView = (BookmarkListView)findViewById(R.id.bookmark_list_view);
        List<BookmarkVO> list = bookmarkListView.getBookmarkList();
        
        for (BookmarkVO vo : list) {
            vo.setChecked(true);
        }
        bookmarkListView.refresh();
    }

    /**
     * Deletes each checked bookmark from the database and the bookmark service. Only when
     * something was deleted does it leave check mode, reload the list and have the fragment render
     * bookmarks again.
     */
    public void deleteCheckedBookmarks() {
        boolean deleted = false;
        BookmarkService bookmarkService = pdfView.getBookmarkService();
        BookmarkListView bookmarkListView = (BookmarkListView)findViewById(R.id.bookmark_list_view);
        List<BookmarkVO> list = bookmarkListView.getBookmarkList();
        
        for (BookmarkVO vo : list) {
            if (vo.isChecked()) {

                dbHelper.deleteBookmark(ebookInfo.getKey(), vo.getPage());
                bookmarkService.removeBookmarks(context, vo.getBookmark());
                deleted = true;
            }
        }

        if (deleted) {
            bookmarkNormalMode();
            loadBookmarkList();

            pdfFrag.renderBookmark();
        }
    }

    //-------------------------------------------------------------------------------------
    // QUICK MENU (팝업)
    //-------------------------------------------------------------------------------------
    // 선택한 텍스트에 형광펜 추가 기능 실행
    private void searchCopyHighlight() {
        // Slides the top container out and shows the put-down button, then starts text selection
        // on the page. The container becomes GONE as soon as the animation starts. Nothing happens
        // unless the PDF is open.
        if (pdfView != null && pdfView.isOpened()) {
            Animation animationOut = AnimationUtils.loadAnimation(context, R.anim.top_out);
            animationOut.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    findViewById(R.id.top_container).setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
            findViewById(R.id.top_container).startAnimation(animationOut);
            findViewById(R.id.btn_put_down).setVisibility(View.VISIBLE);

            // The runnable runs once the user finishes selecting: a highlight is added over the
            // selected text and the selection is then cleared.
            pdfView.textSelectionWorkStart(new Runnable() {

                @Override
                public void run() {
                    // add hightlight
                    pdfView.addAnnotationHighlightForSelectedText();
                    pdfView.disposeTextSelection();
                }
            }, false, true);

        }
    }

    /**
     * Places the quick menu icon through its margins, at 110 display units from the left or right
     * edge and 125 above the frame's bottom, then makes it visible. Example: a frame 1920 wide
     * with a 120 wide icon, taking those units as pixels, gives a right-aligned left margin of
     * 1690.
     */
    private void setAlignQuickMenu(boolean alignLeft) {
        if (ebookInfo != null && ebookInfo.noQuickMenu) {
            return;
        }
        final FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frame_layout);
        final LinearLayout quickMenuLayout = (LinearLayout)findViewById(R.id.quick_menu_layout);
        
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)quickMenuLayout.getLayoutParams();
        
        if (alignLeft) {
            params.leftMargin = LayoutConfig.getDisplayPixel(110);
            params.topMargin = frameLayout.getHeight() - quickMenuLayout.getHeight() - LayoutConfig.getDisplayPixel(125);
            quickMenuLayout.setLayoutParams(params);
        } else {
            params.leftMargin = frameLayout.getWidth() - quickMenuLayout.getWidth() - LayoutConfig.getDisplayPixel(110);
            params.topMargin = frameLayout.getHeight() - quickMenuLayout.getHeight() - LayoutConfig.getDisplayPixel(125);
            quickMenuLayout.setLayoutParams(params);
        }
        if (quickMenuLayout.getVisibility() != View.VISIBLE) {
            quickMenuLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restores the left margin saved in the layout's tag by setAdjustPositionQuickMenu and clears
     * the tag. With no saved margin it does nothing. An open menu window is reopened at the new
     * spot with the my-list section expanded.
     */
    public void setPrevPositionQuickMenu() {
        if (ebookInfo != null && ebookInfo.noQuickMenu) {
            return;
        }
        final LinearLayout quickMenuLayout = (LinearLayout)findViewById(R.id.quick_menu_layout);
        Integer prevX = (Integer)quickMenuLayout.getTag();
        if (prevX == null) {
            return;
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)quickMenuLayout.getLayoutParams();
        params.leftMargin = prevX;
        quickMenuLayout.setLayoutParams(params);
        
        quickMenuLayout.setTag(null);
        
        if (quickMenu != null && quickMenu.isShowing()) {
            showQuickMenu(R.id.quick_menu_mylist_layout);
        }
    }

    /**
     * When the icon's left margin lies within 450 dip of the frame's right edge, the margin is
     * saved in the tag and the icon moves to 475 dip plus its own width from the right. Example at
     * density 2: a 2000 px frame gives a limit of 1100, so a margin of 1500 becomes 2000 − 100 −
     * 950 = 950 for a 100 px icon.
     */
    private void setAdjustPositionQuickMenu() {
        if (ebookInfo != null && ebookInfo.noQuickMenu) {
            return;
        }
        final FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frame_layout);
        final LinearLayout quickMenuLayout = (LinearLayout)findViewById(R.id.quick_menu_layout);
        
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)quickMenuLayout.getLayoutParams();
        
        int minDiff = frameLayout.getWidth() - LayoutConfig.getDipToPixel(context, 450);
        
        if (params.leftMargin > minDiff) {
            quickMenuLayout.setTag(params.leftMargin);
            
            params.leftMargin = frameLayout.getWidth() - quickMenuLayout.getWidth() - LayoutConfig.getDipToPixel(context, 475);
            quickMenuLayout.setLayoutParams(params);
            
            if (quickMenu != null && quickMenu.isShowing()) {
                showQuickMenu(R.id.quick_menu_mylist_layout);
            }
        }
    }

    /**
     * For books without a quick menu the icon is hidden and nothing is wired. Otherwise the icon
     * is aligned right after 1 s, can be dragged after a long press, and opens or closes the menu
     * window when toggled.
     */
    private void initQuickMenu() {
        final ToggleButton quickMenuIcon = (ToggleButton)findViewById(R.id.quick_menu_icon);
        if (ebookInfo != null && ebookInfo.noQuickMenu) {
            quickMenuIcon.setVisibility(View.GONE);
            return;
        }
        // Delayed by 1 s so the frame and the icon layout have been measured. setAlignQuickMenu
        // reads their widths and heights.
        quickMenuIcon.postDelayed(new Runnable() {
            @Override
            public void run() {
                setAlignQuickMenu(false);
            }
        }, 1000);
        
        // A long press arms dragging by tagging the icon "move" and dimming it to half opacity.
        // The toggle is unchecked so the menu closes while the icon is moved.
        quickMenuIcon.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                v.setTag("move");
                v.setAlpha(0.5f);
                ((ToggleButton)v).setChecked(false);
                return false;
            }
        });

        quickMenuIcon.setOnTouchListener(new OnTouchListener() {
            private float x2 = 0;
            private float y2 = 0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches pass through to the toggle unless a long press armed dragging, so
                // ordinary taps still open and close the menu.
                if (v.getTag() == null || !(v.getTag().equals("move"))) {
                    return false;
                }
                final LinearLayout quickMenuLayout = (LinearLayout)findViewById(R.id.quick_menu_layout);
                
                switch(event.getAction()) {
                    case MotionEvent.ACTION_UP: {
                        quickMenuLayout.setTag(null);
                        v.setTag(null);
                        v.setAlpha(1.0f);
                        x2 = 0;
                        y2 = 0;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        float x = event.getX();
                        float y = event.getY();
                        // Zero in x2 and y2 means no recorded point, so the first move only
                        // records it. The touch coordinates are relative to the icon, which moves
                        // with the layout, so each move adds only the finger's remaining offset.
                        // Touching at 40 and moving to 55 shifts the margin by 15, after which the
                        // finger is near 40 again in icon coordinates.
                        if (x2 == 0 && y2 == 0) {
                            x2 = x;
                            y2 = y;
                        } else {
                            float halfx = x - x2;
                            float halfy = y - y2;
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)quickMenuLayout.getLayoutParams();
                            params.leftMargin = params.leftMargin + (int)halfx;
                            params.topMargin = params.topMargin + (int)halfy;
                            quickMenuLayout.setLayoutParams(params);
                        }
                        break;
                    }
                }
                return true;
            }
        });
        // Checking builds and opens a fresh menu window and unchecking dismisses it. Several
        // handlers close the menu simply by unchecking this toggle.
        quickMenuIcon.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showQuickMenu(null);
                } else {
                    if (quickMenu != null) {
                        quickMenu.dismiss();
                    }
                }
            }
        });
    }
    

    /**
     * Unchecks the toggle first, which dismisses the window through its checked listener, then
     * hides the icon layout.
     */
    private void hideQuickMenuLayout() {
        ToggleButton quickMenuIcon = (ToggleButton)findViewById(R.id.quick_menu_icon);
        quickMenuIcon.setChecked(false);
        LinearLayout quickMenuLayout = (LinearLayout)findViewById(R.id.quick_menu_layout);
        quickMenuLayout.setVisibility(View.GONE);
    }

    /**
     * Puts the icon back at any saved position before showing it.
     */
    private void showQuickMenuLayout() {
        setPrevPositionQuickMenu();
        LinearLayout quickMenuLayout = (LinearLayout)findViewById(R.id.quick_menu_layout);
        quickMenuLayout.setVisibility(View.VISIBLE);
    }

    /**
     * isShown also requires every ancestor to be visible, so a layout inside a hidden parent
     * counts as hidden and is shown.
     */
    public void toggleQuickMenu() {
        LinearLayout quickMenuLayout = (LinearLayout)findViewById(R.id.quick_menu_layout);
           if (quickMenuLayout.isShown()) {
               hideQuickMenuLayout();
           } else {
               showQuickMenuLayout();
           }
    }

    /**
     * Rebuilds the menu window from R.layout.quick_menu on each call, expanding one section when
     * an id is given and the course-data section for course books. Positioning is deferred through
     * the window's postDelayed, where the layout is inflated again and the window is centred on
     * the icon, above it when the icon is in the lower half of the frame and below it otherwise.
     */
    private void showQuickMenu(final Integer showSubLayoutId) {

        if (quickMenu != null) {
            quickMenu.dismiss();
        }
        final LinearLayout quickMenuLayout = (LinearLayout)findViewById(R.id.quick_menu_layout);
        
        if (!quickMenuLayout.isShown()) {
            quickMenuLayout.setVisibility(View.VISIBLE);
        }
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.quick_menu, null);
        if (showSubLayoutId != null) {

            LinearLayout subLayout = (LinearLayout)v.findViewById(showSubLayoutId);
            subLayout.setVisibility(View.VISIBLE);
        }
        if (tocStore != null && tocStore.isCourse()) {
            LinearLayout subLayout = (LinearLayout)v.findViewById(R.id.quick_menu_coursedata_layout);
            subLayout.setVisibility(View.VISIBLE);
        }

        // The window receives the handler, the activity, the layout id and the first inflated
        // view. The deferred block reads the layout id back through getResourceId.
        quickMenu = new QuickMenuWindow(handler, activity, null, R.layout.quick_menu, v);

        quickMenu.postDelayed(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(quickMenu.getResourceId(), null);
                if (showSubLayoutId != null) {
                    LinearLayout subLayout = (LinearLayout)v.findViewById(showSubLayoutId);
                    subLayout.setVisibility(View.VISIBLE);
                    
                    if (showSubLayoutId.equals(R.id.quick_menu_mylist_layout)) {
                        ImageView iconOff = (ImageView) v.findViewById(R.id.quick_menu_mylist_arrow_icon);
                        iconOff.setImageResource(R.drawable.icon_quick_menu_title_list_off);
                    } else if (showSubLayoutId.equals(R.id.quick_menu_helper_layout)) {
                        ImageView iconOff = (ImageView) v.findViewById(R.id.quick_menu_helper_arrow_icon);
                        iconOff.setImageResource(R.drawable.icon_quick_menu_title_list_off);
                    }
                }
                if (tocStore != null && tocStore.isCourse()) {
                    LinearLayout subLayout = (LinearLayout)v.findViewById(R.id.quick_menu_coursedata_layout);
                    subLayout.setVisibility(View.VISIBLE);
                }
                
                PointerLayout parent = (PointerLayout) v.findViewById(R.id.quick_menu_items);
                FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frame_layout);
                LinearLayout quickMenuLayout = (LinearLayout) findViewById(R.id.quick_menu_layout);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)quickMenuLayout.getLayoutParams();
                

                LogEx.d("quickMenu.getHeight() : " + quickMenu.getHeight() + ", quickMenu.getWidth() : " + quickMenu.getWidth());

                // Centres the window over the icon: a 400 px menu and a 100 px icon give diff2 =
                // 200 − 50 = 150, so an xoff of −150 lines up their centres.
                int diff2 = quickMenu.getWidth() / 2  - quickMenuLayout.getWidth() / 2;
                int xoff = - diff2;

                // 아이콘이 화면 아래쪽이면 메뉴를 위로, 아니면 아래로 표시
                int yoff;
                // In the lower half the pointer faces down and yoff rises by the icon height, the
                // menu height and 1 dip. In the upper half the pointer faces up and yoff is only
                // −1 dip.
                if (params.topMargin > frameLayout.getHeight() / 2) {
                    parent.setUpPointer(false);
                    yoff = -(quickMenuLayout.getHeight() + quickMenu.getHeight() + LayoutConfig.getDipToPixel(context, 1));
                } else {
                    parent.setUpPointer(true);
                    yoff = -LayoutConfig.getDipToPixel(context, 1);
                }


                quickMenu.showAsDropDown(quickMenuLayout, v, xoff, yoff);
            }
        });

    }

    /**
     * Opens the menu again with the given section collapsed if it is currently visible and
     * expanded otherwise. Nothing happens when there is no menu or the section is not found in it.
     */
    private void toggleQuickMenuSubList(int resourceID) {
        if (quickMenu != null) {
            LinearLayout ll = (LinearLayout)quickMenu.findViewById(resourceID);
            if (ll != null) {
                if (ll.getVisibility() == View.VISIBLE) {
                    showQuickMenu(null);
                } else {
                    showQuickMenu(resourceID);
                }
            }
        }
    }

    //-------------------------------------------------------------------------------------
    // RIGHT LIST (MYLINK)
    //-------------------------------------------------------------------------------------

    public void toggleMylinkList() {

        // 목록이 열려있지 않을 때는, 해당 토글버튼이 ON일 때
        if (findViewById(R.id.pdf_mylink).getVisibility() != View.VISIBLE) {

            // 퀵메뉴 위치조정
            setAdjustPositionQuickMenu();

            // The quick menu icon is moved out of the way before the link list slides in, and
            // moved back once it slides out.
            showMylinkList();
        } else {
            hideMylinkList();
            setPrevPositionQuickMenu();

        }
    }
    
    /**
     * Clears the right side, slides the link panel in and loads its rows while the animation runs.
     */
    public void showMylinkList() {
        hideRightList();

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.right_in);
        animation.setDuration(200);
        animation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.pdf_mylink).setVisibility(View.VISIBLE);
            }
        });
        
        findViewById(R.id.pdf_mylink).setVisibility(View.INVISIBLE);
        findViewById(R.id.pdf_mylink).startAnimation(animation);

        loadMylinkList();
    }

    /**
     * Only a VISIBLE link panel animates out; it ends GONE.
     */
    public void hideMylinkList() {

        if (findViewById(R.id.pdf_mylink).getVisibility() == View.VISIBLE) {
            Animation animationOut = AnimationUtils.loadAnimation(this, R.anim.right_out);
            animationOut.setDuration(200);
            animationOut.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    findViewById(R.id.pdf_mylink).setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    findViewById(R.id.pdf_mylink).setVisibility(View.GONE);
                }
            });
            findViewById(R.id.pdf_mylink).startAnimation(animationOut);
        }
    }

    /**
     * Builds link rows in the background from "MYLINK" text notes on the pages the database
     * reports. Each page is read from the annotation cache when it has been looked up and from the
     * PDF otherwise. Rows appear as they are found and the scroll position is restored at the end.
     */
    public void loadMylinkList() {
        if (pdfView != null && pdfView.isOpened()) {
            new AsyncTask<Object, String, Boolean>() {
                int scrollY = 0;
                int position = 0;
                List<MylinkVO> list = new ArrayList<MylinkVO>();
                MylinkListView mylinkListView = (MylinkListView)findViewById(R.id.mylink_list_view);

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    position = mylinkListView.getFirstVisiblePosition();
                    View v = mylinkListView.getChildAt(0);
                    scrollY = (v == null) ? 0 : v.getTop();
                }

                @Override
                protected void onProgressUpdate(String... values) {
                    if (mylinkListView.getMylinkList() == null) {
                        mylinkListView.updateAdapter(list);
                    } else {
                        mylinkListView.refresh();
                    }
                }

                @Override
                protected Boolean doInBackground(Object... arg0) {

                    // ebookInfo must be set, since its key selects this book's annotation rows in
                    // the database.
                    List<Integer> pageList = dbHelper.selectAnnotationPageByType(ebookInfo.getKey(), "Text", "MYLINK");
                    LogEx.d(TAG, "loadMylinkList pageList : " + pageList);
                    AnnotationService service = pdfView.getAnnotationService();
                    for (Integer page : pageList) {
                        List<Annotation> annotationList;
                        if (service.isAnnotationsLookupProcessed(page)) {
                            annotationList = service.getAnnotationsFromCached(page);
                        } else {
                            annotationList = pdfView.getPDF().getAnnotations(page);
                        }
                        if (AssignChecker.isEmpty(annotationList))
                            continue;
                        
                        List<Annotation> annotationList2 = new ArrayList<Annotation>();
                        annotationList2.addAll(annotationList);
                        for (Annotation annot : annotationList2) {
                            if (annot instanceof TextAnnotation) {
                                TextAnnotation textAnnot = (TextAnnotation)annot;
                                String exIcon = (String)textAnnot.getUserData("EX_ICON");
                                if (exIcon != null && exIcon.equals("MYLINK")) {
                                    String exURL = (String)textAnnot.getUserData("EX_URL");
                                    
                                    MylinkVO mylinkVO = new MylinkVO();
                                    mylinkVO.setPage(textAnnot.getPage());
                                    mylinkVO.setUid(textAnnot.getNm());
                                    mylinkVO.setUrl(exURL);
                                    mylinkVO.setDescription(textAnnot.getContents());
                                    mylinkVO.setPageInfo(context.getString(R.string.page)  +" "+ pdfView.getPageLabel(textAnnot.getPage()));
                                    // The note itself is kept on the row so later opens, renames
                                    // and inline edits act on it directly.
                                    mylinkVO.setAnnotation(textAnnot);

                                    list.add(mylinkVO);
                                    publishProgress("");
                                }
                            }
                        }
                    }
                        
                    return Boolean.TRUE;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);

                    if (result.booleanValue()) {
                        mylinkListView.updateAdapter(list);
                        mylinkListView.setSelectionFromTop(position, scrollY);
                    }
                }
            }.execute();
        }
    }

    /**
     * Does nothing while the link panel is hidden. Otherwise it flips between check mode and
     * normal mode, with the action bar and toggle following.
     */
    public void toggleMylinkCheckMode() {
        if (findViewById(R.id.pdf_mylink).getVisibility() == View.VISIBLE) {
            MylinkListView mylinkListView = (MylinkListView)findViewById(R.id.mylink_list_view);
            if (mylinkListView.isCheckMode()) {
                mylinkNormalMode();
            } else {
                mylinkCheckMode();
            }
        }
    }

    public void mylinkNormalMode() {
        MylinkListView mylinkListView = (MylinkListView)findViewById(R.id.mylink_list_view);
        mylinkListView.setCheckMode(false);
        findViewById(R.id.mylink_bottom_layout).setVisibility(View.GONE);
        ToggleButton mylinkCheckBtn = (ToggleButton)findViewById(R.id.mylink_check_btn);
        mylinkCheckBtn.setChecked(false);
    }

    public void mylinkCheckMode() {
        MylinkListView mylinkListView = (MylinkListView)findViewById(R.id.mylink_list_view);
        mylinkListView.setCheckMode(true);
        findViewById(R.id.mylink_bottom_layout).setVisibility(View.VISIBLE);
        ToggleButton mylinkCheckBtn = (ToggleButton)findViewById(R.id.mylink_check_btn);
        mylinkCheckBtn.setChecked(true);
    }

    /**
     * Opens the link dialog and, on confirm, builds a "MYLINK" note carrying the URL. From the
     * toolbar it is placed on the current page using the same centre, shift-right and
     * random-fallback rule as board icons. From a context menu the library's interactive note
     * placement starts instead. The optional callback runs 100 ms later on pdfView.
     */
    public void addMylink(final boolean fromContextMenu, final Runnable runAfterMakeLink) {
        final MyLinkDialog dialog = new MyLinkDialog(this);
        dialog.setOnMyLinkListener(new MyLinkDialog.MyLinkListener() {
            
            @Override
            public void makeMyLink(String url, String desc) {
                int iconSize = LayoutConfig.getDipToPixel(context, 24);

                TextAnnotationUserData exData = new TextAnnotationUserData();
                exData.exIcon = "MYLINK";
                exData.exIconWidth = iconSize;
                exData.exIconHeight = iconSize;
                exData.exURL = url;

                // Automatic placement uses only the notes already cached for the current page when
                // checking for overlaps.
                if (!fromContextMenu) {
                    int page = pdfView.getPage();
                    float zoom = pdfView.getZoom();

                    float pageHeight = pdfView.getPDF().getSinglePageHeight(page, zoom);
                    float pageWidth = pdfView.getPDF().getSinglePageWidth(page, zoom);

                    float width = (exData.exIconWidth * LibConfiguration.NOZOOM_ANNOTATION_DEFAULT_ZOOMRATE);
                    float height = (exData.exIconHeight * LibConfiguration.NOZOOM_ANNOTATION_DEFAULT_ZOOMRATE);
                    float centerX = width / 2;
                    float centerY = height / 2;

                    float x = (pageWidth / 2) - centerX;
                    float y = (pageHeight / 2) - centerY;

                    RectF rect = new RectF(x-centerX, y-centerY, x+centerX, y+centerY);
                    LogEx.d(TAG, "rect : " + rect);
                    boolean getAnotherPoint = false;
                    List<TextAnnotation> annotationList = getTextAnnotationList();
                    for (int i = 0; i < annotationList.size(); i++) {
                        TextAnnotation annot = annotationList.get(i);
                        RectF area = annot.area(zoom);
                        LogEx.d(TAG, "area : " + area);
                        
                        // RectF.intersect shrinks rect to the overlap when it returns true, so the
                        // rect is rebuilt after moving right of the overlapped note.
                        if (rect.intersect(area)) {
                            // 겹치면 오른쪽으로 옮겨 다시 확인
                            x = area.right + centerX + LayoutConfig.getDipToPixel(context, 1);

                            rect = new RectF(x-centerX, y-centerY, x+centerX, y+centerY);
                            for(int j=i; j<annotationList.size(); j++) {
                                TextAnnotation subAnnot = annotationList.get(j);
                                RectF area2 = subAnnot.area(zoom);
                                if (rect.intersect(area2)) {
                                    getAnotherPoint = true;
                                    break;
                                }
                            }
                            break;

                        }
                    }

                    if (getAnotherPoint) {
                        PointF point = getRandomEmptyPoint(annotationList, height, width);
                        x = point.x;
                        y = point.y;
                    }

                    pdfView.addAnnotationNote("mylink", desc, (int) x, (int) y, exData);
                } else {
                    // The library receives the icon data and description and lets the user place
                    // the note itself.
                    pdfView.addAnnotationNoteStart(exData, desc);
                }

                // Delayed 100 ms on pdfView so the callback, such as reloading the open list, runs
                // after the note has been added.
                if (runAfterMakeLink != null) {
                    pdfView.postDelayed(runAfterMakeLink, 100);
                }

            }
        });
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }
    //--------------------------자료실 선택--------------------------------
    private void dataroom()
    {
        Intent intent;
            // Asks for the current page's unit with only downloaded units counting. A null result
            // shows a toast and no screen opens. Pages in the excluded range give "-1", which is
            // passed on as the chapter.
            String Chapter = CheckDownloadChapter(pdfView.getPage(), false);
            if(Chapter==null){
                Toast.makeText(activity,"다운로드 하지 않은 단원입니다.",Toast.LENGTH_SHORT).show();
            }else{
                intent = new Intent(activity, DataRoomActivity.class);
                intent.putExtra(OPEN_PDF_PATH, openPdfPath);
                intent.putExtra("CHAPTER",Chapter);
                intent.putExtra("TEXT_BOOK_CODE", Type);
                intent.putExtra("CLASS_NAME", intentTitle);

                startActivity(intent);
            }
    }

    /**
     * Returns the cached text notes of the current page only. A page whose notes are not cached
     * yields an empty list, so placement keeps the centre spot.
     */
    private List<TextAnnotation> getTextAnnotationList() {
        List<TextAnnotation> annotationList2 = new ArrayList<TextAnnotation>();
        List<Annotation> annotationList = pdfView.getAnnotationService().getAnnotationsFromCached(pdfView.getPage());
        if (AssignChecker.isAssigned(annotationList)) {
            for (Annotation annot : annotationList) {
                if (annot instanceof TextAnnotation) {
                    TextAnnotation textAnnot = (TextAnnotation) annot;
                    annotationList2.add(textAnnot);
                }
            }
        }
        return annotationList2;
    }
    
    /**
     * Draws random whole-pixel points inside the page minus one icon until the icon-sized rect
     * around one overlaps no text note. With no notes the first draw is returned, skipping the
     * edge check. The page must be larger than the icon both ways, or nextInt throws
     * IllegalArgumentException.
     */
    private PointF getRandomEmptyPoint(List<TextAnnotation> annotationList, float height, float width) {
        
        if (random == null) {
            random = new Random();
        }

        int page = pdfView.getPage();
        float zoom = pdfView.getZoom();
        
        int pageHeight = (int)(pdfView.getPDF().getSinglePageHeight(page, zoom) - height);
        int pageWidth = (int)(pdfView.getPDF().getSinglePageWidth(page, zoom) - width);

        float halfWidth = width / 2;
        float halfHeight = height / 2;
        // 다른 주석과 겹치지 않는 임의의 위치를 찾을 때까지 반복
        while (true) {
            // For a 1000 by 1400 page and an 86.4 px icon the bounds are 913 and 1313, so x falls
            // in 0 to 912 and y in 0 to 1312.
            int x = random.nextInt(pageWidth);
            int y = random.nextInt(pageHeight);
            
            if (annotationList == null || annotationList.isEmpty()) {
                return new PointF(x, y);
            }

            // Points closer than half an icon to the left or top edge are redrawn, so the rect
            // never starts outside the page.
            if (x < halfWidth || y < halfHeight) {
                continue;
            }
            RectF rect = new RectF(x-halfWidth, y-halfHeight, x+halfWidth, y+halfHeight);
            boolean hasIntersect = false;
            for (TextAnnotation annot : annotationList) {
                RectF area = annot.area(zoom);

                if (rect.intersect(area)) {
                    hasIntersect = true;
                    break;
                }
            }
            
            if (!hasIntersect) {
                return new PointF(x, y);
            }
        }
    }

    /**
     * Wires link rows: the more popup offers rename and delete, finishing an inline edit updates
     * the note, and tapping a row opens its URL through a chooser.
     */
    private void initMylinkView() {

        final MylinkListView mylinkListView = (MylinkListView)findViewById(R.id.mylink_list_view);
        mylinkListView.setOnMoreBtnClickListener(new MylinkListView.OnMoreBtnClickListener() {

            @Override
            public void onMoreBtnClick(View v, final MylinkVO vo) {
                if (vo == null) return;

                int[] iconResources = new int[] {
                        R.drawable.btn_popup_bookmark_list_change,
                        R.drawable.btn_popup_bookmark_list_delete
                };

                int[] idResources = new int[] {
                        R.string.menu_replace_description,
                        R.string.menu_remove_item
                };

                listPopupMenu = ListPopupMenu.build(context, iconResources, idResources, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if(listPopupMenu != null) {
                            if (listPopupMenu.isShowing()) {
                                listPopupMenu.dismiss();
                            }
                        }

                        if (v.getId() == R.string.menu_open_item) {
                            TextAnnotation annot = vo.getAnnotation();
                            if (annot == null) return;
                            String exIcon = (String)annot.getUserData("EX_ICON");
                            String exURL = (String)annot.getUserData("EX_URL");
                                
                            if (AssignChecker.isAssigned(exIcon) && AssignChecker.isAssigned(exURL)
                                    && exIcon.equals("MYLINK")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(exURL));
                                startActivity(Intent.createChooser(intent, context.getString(R.string.open_mylink)));
                            }
                        } else if (v.getId() == R.string.menu_replace_description) {
                            ((ToggleButton) findViewById(R.id.quick_menu_icon)).setChecked(false);

                            final MyLinkDialog dialog = new MyLinkDialog(context);
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialog.setDefaultLinkData(vo.getDescription(), vo.getUrl());
                            dialog.setOnMyLinkListener(new MyLinkDialog.MyLinkListener() {
                                @Override
                                public void makeMyLink(String url, String desc) {
                                    // A rename writes the new URL into the note's user data and
                                    // the new description through the annotation service, then
                                    // refreshes the list. A null URL leaves everything unchanged.
                                    if (vo != null && url != null) {
                                        vo.setDescription(desc);
                                        vo.setUrl(url);
                                        TextAnnotation annot = vo.getAnnotation();
                                        if (annot != null) {
                                            annot.setUserData("EX_URL", url);
                                            pdfView.getPDF().getAnnotationService().updateAnnotationContents(annot, desc, true, true);
                                        }
                                        MylinkListView listview = (MylinkListView)findViewById(R.id.mylink_list_view);
                                        listview.refresh();
                                    }
                                }
                            });
                            dialog.show();
                        } else if (v.getId() == R.string.menu_remove_item) {
                            // Deletes the note by page and annotation name, then reloads the list
                            // from the database and the annotations.
                            pdfView.deleteAnnotation(vo.getPage(), vo.getUid());
                            loadMylinkList();
                        }
                    }
                }, "mylink");
                int[] location = new int[2];
                v.getLocationInWindow(location);

                // Link and board popups need 110 dip below the row before they flip upward,
                // compared with 75 for bookmarks. The left shift of 98 dip is the same.
                int distance = LayoutConfig.getDipToPixel(context, 110);
                if (location[1]+distance >= LayoutConfig.getCurrentDisplayHeight()) {

                    int yoff = -(v.getHeight()+distance + LayoutConfig.getDipToPixel(context, 20));

                    listPopupMenu.showAsDropDown(v,  -LayoutConfig.getDipToPixel(context, 98), yoff);
                } else {
                    listPopupMenu.showAsDropDown(v, -LayoutConfig.getDipToPixel(context, 98), 0);
                }
            }

            @Override
            public void onEditCompleteBtnClick(MylinkVO vo) {

                // An inline edit changes the note's URL and contents in memory, without the
                // annotation-service call used by the popup rename.
                TextAnnotation annot = vo.getAnnotation();
                if (annot != null) {
                    // update annotation
                    annot.setUserData("EX_URL", vo.getUrl());
                    annot.setContents(vo.getDescription());
                }

                vo.setEditMode(false);
                mylinkListView.refresh();
            }
        });

        mylinkListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MylinkListView listview = (MylinkListView)parent;
                MylinkVO vo = (MylinkVO)listview.getItemAtPosition(position);

                if (vo != null) {
                    TextAnnotation annot = vo.getAnnotation();
                    if (annot == null) {
                        return;
                    }
                    String exIcon = (String)annot.getUserData("EX_ICON");
                    String exURL = (String)annot.getUserData("EX_URL");

                    // Only notes tagged "MYLINK" that carry a URL are opened, always through a
                    // chooser titled with the open-link string.
                    if (AssignChecker.isAssigned(exIcon) && AssignChecker.isAssigned(exURL)
                            && exIcon.equals("MYLINK")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(exURL));
                        startActivity(Intent.createChooser(intent, context.getString(R.string.open_mylink)));
                    }
                }
            }
        });
    }

    /**
     * Marks every loaded link row as checked and refreshes the list.
     */
    public void checkAllMylink() {

        MylinkListView mylinkListView = (MylinkListView)findViewById(R.id.mylink_list_view);
        List<MylinkVO> list = mylinkListView.getMylinkList();

        for (MylinkVO vo : list) {
            vo.setChecked(true);
        }
        mylinkListView.refresh();
    }

    /**
     * Links exist only as annotations, so each checked row is removed through pdfView alone. An
     * empty or unloaded list returns at once. After a deletion the list leaves check mode and
     * reloads.
     */
    public void deleteCheckedMylink() {
        
        MylinkListView mylinkListView = (MylinkListView)findViewById(R.id.mylink_list_view);
        List<MylinkVO> list = mylinkListView.getMylinkList();
        if (list == null || list.isEmpty()) {
            return;
        }
        boolean deleted = false;
        for (MylinkVO vo : list) {
            if (vo.isChecked()) {
                pdfView.deleteAnnotation(vo.getPage(), vo.getUid());
                deleted = true;
            }
        }

        if (deleted) {
            mylinkNormalMode();
            loadMylinkList();
        }
    }

    //-------------------------------------------------------------------------------------
    // RIGHT LIST (MyBoard)
    //-------------------------------------------------------------------------------------

    public void toggleBoardList() {

        // 목록이 열려있지 않을 때는, 해당 토글버튼이 ON일 때
        if (findViewById(R.id.pdf_board).getVisibility() != View.VISIBLE) {

            // 퀵메뉴 위치조정
            setAdjustPositionQuickMenu();

            // As with the other lists, the quick menu icon is moved aside before the board list
            // opens and moved back when it closes.
            showBoardList();
        } else {
            hideBoardList();
            setPrevPositionQuickMenu();

        }
    }

    /**
     * Clears the right side, slides the board panel in and loads its rows during the animation.
     */
    public void showBoardList() {
        hideRightList();

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.right_in);
        animation.setDuration(200);
        animation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.pdf_board).setVisibility(View.VISIBLE);
            }
        });
        
        findViewById(R.id.pdf_board).setVisibility(View.INVISIBLE);
        findViewById(R.id.pdf_board).startAnimation(animation);

        loadBoardList();
    }

    /**
     * Only a VISIBLE board panel animates out; it ends GONE.
     */
    public void hideBoardList() {

        if (findViewById(R.id.pdf_board).getVisibility() == View.VISIBLE) {
            Animation animationOut = AnimationUtils.loadAnimation(this, R.anim.right_out);
            animationOut.setDuration(200);
            animationOut.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    findViewById(R.id.pdf_board).setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    findViewById(R.id.pdf_board).setVisibility(View.GONE);
                }
            });
            findViewById(R.id.pdf_board).startAnimation(animationOut);
        }
    }

    /**
     * Runs the same "PANSEO" note scan as openPdfBoardActivity, but in the background and feeding
     * the board list row by row, with the scroll position restored at the end.
     */
    public void loadBoardList() {
        if (pdfView != null && pdfView.isOpened()) {
            new AsyncTask<Object, String, Boolean>() {
                int scrollY = 0;
                int position = 0;
                List<BoardVO> list = new ArrayList<BoardVO>();
                BoardListView boardListView = (BoardListView)findViewById(R.id.board_list_view);

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    position = boardListView.getFirstVisiblePosition();
                    View v = boardListView.getChildAt(0);
                    scrollY = (v == null) ? 0 : v.getTop();
                }

                @Override
                protected void onProgressUpdate(String... values) {
                    if (boardListView.getBoardList() == null) {
                        boardListView.updateAdapter(list);
                    } else {
                        boardListView.refresh();
                    }
                }

                @Override
                protected Boolean doInBackground(Object... arg0) {

                    List<Integer> pageList = dbHelper.selectAnnotationPageByType(ebookInfo.getKey(), "Text", "PANSEO");
                    LogEx.d(TAG, "loadBoardList pageList : " + pageList);
                    AnnotationService service = pdfView.getAnnotationService();
                    for (Integer page : pageList) {
                        List<Annotation> annotationList;
                        if (service.isAnnotationsLookupProcessed(page)) {
                            annotationList = service.getAnnotationsFromCached(page);
                        } else {
                            annotationList = pdfView.getPDF().getAnnotations(page);
                        }
                        if (AssignChecker.isEmpty(annotationList))
                            continue;
                        
                        List<Annotation> annotationList2 = new ArrayList<Annotation>();
                        annotationList2.addAll(annotationList);
                        for (Annotation annot : annotationList2) {
                            if (annot instanceof TextAnnotation) {
                                TextAnnotation textAnnot = (TextAnnotation)annot;
                                String exIcon = (String)textAnnot.getUserData("EX_ICON");
                                if (exIcon != null && exIcon.equals("PANSEO")) {
                                    String exURL = (String)textAnnot.getUserData("EX_URL");
                                    
                                    BoardVO boardVO = new BoardVO();
                                    boardVO.setPage(textAnnot.getPage());
                                    boardVO.setUid(textAnnot.getNm());
                                    boardVO.setUrl(exURL);
                                    boardVO.setDescription(textAnnot.getContents());
                                    boardVO.setPageInfo(context.getString(R.string.page)  +" "+ pdfView.getPageLabel(textAnnot.getPage()));
                                    boardVO.setAnnotation(textAnnot);

                                    list.add(boardVO);
                                    publishProgress("");
                                }
                            }
                        }
                    }
                        
                    return Boolean.TRUE;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);

                    if (result.booleanValue()) {
                        boardListView.updateAdapter(list);
                        boardListView.setSelectionFromTop(position, scrollY);
                    }
                }
            }.execute();
        }
    }

    /**
     * Does nothing while the board panel is hidden. Otherwise it flips between check mode and
     * normal mode.
     */
    public void toggleBoardCheckMode() {
        if (findViewById(R.id.pdf_board).getVisibility() == View.VISIBLE) {
            BoardListView boardListView = (BoardListView)findViewById(R.id.board_list_view);
            if (boardListView.isCheckMode()) {
                boardNormalMode();
            } else {
                boardCheckMode();
            }
        }
    }

    public void boardNormalMode() {
        BoardListView boardListView = (BoardListView)findViewById(R.id.board_list_view);
        boardListView.setCheckMode(false);
        findViewById(R.id.board_bottom_layout).setVisibility(View.GONE);
        ToggleButton boardCheckBtn = (ToggleButton)findViewById(R.id.board_check_btn);
        boardCheckBtn.setChecked(false);
    }

    public void boardCheckMode() {
        BoardListView boardListView = (BoardListView)findViewById(R.id.board_list_view);
        boardListView.setCheckMode(true);
        findViewById(R.id.board_bottom_layout).setVisibility(View.VISIBLE);
        ToggleButton boardCheckBtn = (ToggleButton)findViewById(R.id.board_check_btn);
        boardCheckBtn.setChecked(true);
    }

    /**
     * Board rows offer open, rename and delete. Opening from the popup or tapping a row reopens
     * its saved board file in PdfBoardActivity, which returns through REQ_CODE_BOARD.
     */
    private void initBoardView() {

        final BoardListView boardListView = (BoardListView)findViewById(R.id.board_list_view);
        boardListView.setOnMoreBtnClickListener(new BoardListView.OnMoreBtnClickListener() {

            @Override
            public void onMoreBtnClick(View v, final BoardVO vo) {
                if (vo == null) return;

                int[] iconResources = new int[] {
                        R.drawable.btn_popup_bookmark_list_open,
                        R.drawable.btn_popup_bookmark_list_change,
                        R.drawable.btn_popup_bookmark_list_delete
                };
                
                int[] idResources = new int[] {
                        R.string.menu_open_item,
                        R.string.menu_replace_description,
                        R.string.menu_remove_item
                };

                listPopupMenu = ListPopupMenu.build(context, iconResources, idResources, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if(listPopupMenu != null) {
                            if (listPopupMenu.isShowing()) {
                                listPopupMenu.dismiss();
                            }
                        }

                        if (v.getId() == R.string.menu_open_item) {
                            TextAnnotation annot = vo.getAnnotation();
                            if (annot == null) return;

                            String exIcon = (String)annot.getUserData("EX_ICON");
                            String exURL = (String)annot.getUserData("EX_URL");
                            
                            if (AssignChecker.isAssigned(exIcon) && AssignChecker.isAssigned(exURL)
                                    && exIcon.equals("PANSEO")) {
                                openPdfBoardActivity(exURL);
                            }
                        } else if (v.getId() == R.string.menu_replace_description) {
                            ((ToggleButton) findViewById(R.id.quick_menu_icon)).setChecked(false);

                            InputBoardNameDialog dialog = new InputBoardNameDialog(context);
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialog.setDefaultBoardName(vo.getDescription());
                            dialog.setOnInputNameListener(new InputBoardNameDialog.InputNameListener() {

                                @Override
                                public void inputIconName(String name) {
                                    // A rename updates the row and the note's contents through the
                                    // annotation service. A null name is ignored.
                                    if (vo != null && name != null) {
                                        vo.setDescription(name);
                                        TextAnnotation annot = vo.getAnnotation();
                                        if (annot != null) {
                                            pdfView.getPDF().getAnnotationService().updateAnnotationContents(annot, name, true, true);
                                        }
                                        BoardListView listview = (BoardListView)findViewById(R.id.board_list_view);
                                        listview.refresh();
                                    }
                                }
                            });
                            dialog.show();
                        } else if (v.getId() == R.string.menu_remove_item) {
                            // Deletes the board note by page and annotation name and reloads the
                            // list. The board file named by its URL is not touched here.
                            pdfView.deleteAnnotation(vo.getPage(), vo.getUid());
                            loadBoardList();
                        }
                    }
                }, "board");

                int[] location = new int[2];
                v.getLocationInWindow(location);
                
                int distance = LayoutConfig.getDipToPixel(context, 110);
                
                if (location[1]+distance >= LayoutConfig.getCurrentDisplayHeight()) {

                    int yoff = -(v.getHeight()+distance + LayoutConfig.getDipToPixel(context, 20));

                    listPopupMenu.showAsDropDown(v,  -LayoutConfig.getDipToPixel(context, 98), yoff);
                } else {
                    listPopupMenu.showAsDropDown(v, -LayoutConfig.getDipToPixel(context, 98), 0);
                }
            }

            @Override
            public void onEditCompleteBtnClick(BoardVO vo) {
                // An inline edit writes the row's URL and description into the note in memory,
                // then leaves edit mode.
                TextAnnotation annot = vo.getAnnotation();
                if (annot != null) {
                    // update annotation
                    annot.setUserData("EX_URL", vo.getUrl());
                    annot.setContents(vo.getDescription());
                }
                vo.setEditMode(false);

                boardListView.refresh();
            }
        });

        // Only notes tagged "PANSEO" with a saved path open the board screen. Rows without a note
        // do nothing.
        boardListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BoardListView listview = (BoardListView)parent;
                BoardVO vo = (BoardVO)listview.getItemAtPosition(position);

                TextAnnotation annot = null;

                if (vo != null) {
                    annot = vo.getAnnotation();
                }

                if (annot == null) {
                    return;
                }

                String exIcon = (String)annot.getUserData("EX_ICON");
                String exURL = (String)annot.getUserData("EX_URL");
                
                if (AssignChecker.isAssigned(exIcon) && AssignChecker.isAssigned(exURL)
                        && exIcon.equals("PANSEO")) {
                    openPdfBoardActivity(exURL);
                }
            }
        });
    }

    /**
     * Marks every loaded board row as checked and refreshes the list.
     */
    public void checkAllBoard() {

        BoardListView boardListView = (BoardListView)findViewById(R.id.board_list_view);
        List<BoardVO> list = boardListView.getBoardList();
        
        for (BoardVO vo : list) {
            vo.setChecked(true);
        }
        boardListView.refresh();
    }

    /**
     * Removes each checked board note through pdfView. An empty or unloaded list returns at once.
     * After a deletion the list leaves check mode and reloads.
     */
    public void deleteCheckedBoard() {
        
        BoardListView boardListView = (BoardListView)findViewById(R.id.board_list_view);
        List<BoardVO> list = boardListView.getBoardList();
        
        if (list == null || list.isEmpty()) {
            return;
        }
        boolean deleted = false;
        for (BoardVO vo : list) {
            if (vo.isChecked()) {
                pdfView.deleteAnnotation(vo.getPage(), vo.getUid());

                deleted = true;
            }
        }

        if (deleted) {
            boardNormalMode();
            loadBoardList();
        }
    }


    //-------------------------------------------------------------------------------------
    // RIGHT LIST (TOC)
    //-------------------------------------------------------------------------------------
    public void toggleTableContentsList() {

        // 목록이 열려있지 않을 때는, 해당 토글버튼이 ON일 때
        if (findViewById(R.id.pdf_table_contents).getVisibility() != View.VISIBLE) {

            // 퀵메뉴 위치조정
            setAdjustPositionQuickMenu();

            // The quick menu icon is moved aside before the TOC opens and moved back when it
            // closes.
            showTableContentsList();
        } else {
            hideTableContentsList();
            setPrevPositionQuickMenu();

        }
    }

    
    /**
     * loadTableContentsList builds the tree only the first time, so later openings reuse the view
     * already in the container.
     */
    public void showTableContentsList() {
        hideRightList();

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.right_in);
        animation.setDuration(200);
        animation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.pdf_table_contents).setVisibility(View.VISIBLE);
            }
        });
        
        findViewById(R.id.pdf_table_contents).setVisibility(View.INVISIBLE);
        findViewById(R.id.pdf_table_contents).startAnimation(animation);

        loadTableContentsList(null);
    }

    public void hideTableContentsList() {

        if (findViewById(R.id.pdf_table_contents).getVisibility() == View.VISIBLE) {
            Animation animationOut = AnimationUtils.loadAnimation(this, R.anim.right_out);
            animationOut.setDuration(200);
            animationOut.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    findViewById(R.id.pdf_table_contents).setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    findViewById(R.id.pdf_table_contents).setVisibility(View.GONE);
                }
            });
            findViewById(R.id.pdf_table_contents).startAnimation(animationOut);
        }
    }

    /**
     * Builds the tree once per activity. The flag is set as soon as the task starts, so a call
     * made while it is still building returns at once. Nothing happens until the PDF is open.
     */
    private void loadTableContentsList(final PDFView.Outline outline) {
        if (loadedTableContents) return;
        if (pdfView != null && pdfView.isOpened()) {
            new AsyncTask<Object, String, Boolean>() {
                TreeNode root = null;
                @Override
                protected Boolean doInBackground(Object... params) {

                    // With a TOC store the tree comes from its entries. Otherwise it comes from
                    // the PDF outline, starting at the top level.
                    root = TreeNode.root();

                    if (tocStore != null) {
                        List<Toc> list = tocStore.getTocList();
	                    addTreeNodeByToc(root, list);
                    } else {
                        addTreeNodeByOutline(root, null);
                    }
                    return true;
                }
                
                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    
                    if (result.booleanValue()) {

                        // The tree view is created on the UI thread in onPostExecute and added to
                        // the container, filling it in both directions.
                        treeView = new AndroidTreeView(context, root);
                        treeView.setDefaultAnimation(true);
                        treeView.setDefaultViewHolder(TocTreeItemHolder.class);
                        treeView.setDefaultNodeClickListener(new TreeNode.TreeNodeClickListener() {
                            
                            @Override
                            public void onClick(TreeNode node, Object value) {
                                TocTreeItemHolder.TreeItem treeItem = (TocTreeItemHolder.TreeItem) value;
                                if (pdfView != null && treeItem != null) {
                                    if (treeItem.toc != null) {
                                        LogEx.d(TAG, "toc pageno : " + treeItem.toc.page);
                                        
                                        // TOC pages are looked up as labels with the leading
                                        // space. The found index, or the next one, is used when
                                        // its label matches.
                                        String tocPageLabel = " " + treeItem.toc.page;
                                        int pageno = pdfView.getPageForLabel(tocPageLabel);

                                        String pageLabel = pdfView.getPageLabel(pageno);
                                        if (tocPageLabel.equals(pageLabel)) {
                                            pdfView.page(pageno);
                                        } else {
                                            pageno = pageno + 1;
                                            pageLabel = pdfView.getPageLabel(pageno);
                                            if (tocPageLabel.equals(pageLabel)) {
                                                pdfView.page(pageno);
                                            }
                                        }
                                    } else if (treeItem.outline != null) {
                                        // Outline entries resolve their target page through the
                                        // library using the outline id.
                                        int page = pdfView.outlineGetDestPage(treeItem.outline.getId());
                                        pdfView.page(page);
                                    }
                                    
                                    // decheck prevNode
                                    treeView.dechoiceAll();

                                    // check new node
                                    treeView.choiceNode(node, true);
                                }
                            }
                        });
                        
                        RelativeLayout contentsTreeContainer = (RelativeLayout)findViewById(R.id.contents_tree_container);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        contentsTreeContainer.addView(treeView.getView(), params);
                    }
                }
            }.execute();

            loadedTableContents = true;
        }
    }

    /**
     * Converts an outline subtree into icon nodes recursively. Entries with kids become folder
     * nodes, page-type leaves become file nodes, and any other leaf yields null, which the parent
     * skips.
     */
    private TreeNode convertTreeNode(final PDFView.Outline outline) {
        TreeNode treeNode = null;
        
        if (outline.isHasKids()) {

            IconTreeItemHolder.IconTreeItem treeItem = new IconTreeItemHolder.IconTreeItem(R.string.ic_folder, outline.getTitle(), outline, null);
            treeNode = new TreeNode(treeItem);
            List<PDFView.Outline> childList = pdfView.outlineGetKidObjects(outline);
            
            for (PDFView.Outline childOutline : childList) {
                TreeNode childNode = convertTreeNode(childOutline);
                if (childNode != null) {
                    treeNode.addChild(childNode);
                }
            }
            
        } else {
            if (outline.isTypePage()) {
                IconTreeItemHolder.IconTreeItem treeItem = new IconTreeItemHolder.IconTreeItem(R.string.ic_drive_file, outline.getTitle(), outline, null);
                treeNode = new TreeNode(treeItem);
            }
        }
        return treeNode;
    }
    
    /**
     * Adds the kids of parentOutline under parent, where a null parentOutline stands for the top
     * level. A null list adds nothing.
     */
    private void addTreeNodeByOutline(final TreeNode parent, final PDFView.Outline parentOutline) {
        
        List<PDFView.Outline> list = pdfView.outlineGetKidObjects(parentOutline);
        if (list == null) {
            return;
        }

        for (PDFView.Outline outline : list) {
            
            if (outline.isHasKids()) {
                TocTreeItemHolder.TreeItem treeItem = new TocTreeItemHolder.TreeItem(outline.getTitle(), outline, null);
                TreeNode node = new TreeNode(treeItem);
                parent.addChild(node);
                // Recursion stops once the new node's level reaches 3, so an entry at that level
                // appears but its kids are not added.
                if (node.getLevel() < 3) {
                    addTreeNodeByOutline(node, outline);
                }
            } else {
                TocTreeItemHolder.TreeItem treeItem = new TocTreeItemHolder.TreeItem(outline.getTitle(), outline, null);
                TreeNode node = new TreeNode(treeItem);
                parent.addChild(node);
            }
        }
    }
    
    /**
     * Adds TOC entries under parent with the same level limit as the outline version. Every node
     * keeps its Toc, so a click can jump to the entry's printed page.
     */
    private void addTreeNodeByToc(final TreeNode parent, final List<Toc> tocList) {

        if (tocList == null) {
            return;
        }

        for (Toc toc : tocList) {

            if (toc.isSubList()) {
                TocTreeItemHolder.TreeItem treeItem = new TocTreeItemHolder.TreeItem(toc.label, null, toc);
                TreeNode node = new TreeNode(treeItem);
                parent.addChild(node);

                if (node.getLevel() < 3) { // 3뎁스 까지만 표시하도록
                    addTreeNodeByToc(node, toc.children);
                }
            } else {
                TocTreeItemHolder.TreeItem treeItem = new TocTreeItemHolder.TreeItem(toc.label, null, toc);
                TreeNode node = new TreeNode(treeItem);
                parent.addChild(node);
            }
        }
    }
    //-------------------------------------------------------------------------------------
    // RIGHT LIST (Search Result)
    //-------------------------------------------------------------------------------------
    public void hideSearchResultList() {
        
        // Only a VISIBLE result panel animates out; it ends GONE.
        if (findViewById(R.id.pdf_search_result).getVisibility() == View.VISIBLE) {
            Animation animationOut = AnimationUtils.loadAnimation(this, R.anim.right_out);
            animationOut.setDuration(200);
            animationOut.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    findViewById(R.id.pdf_search_result).setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    findViewById(R.id.pdf_search_result).setVisibility(View.GONE);
                }
            });
            findViewById(R.id.pdf_search_result).startAnimation(animationOut);
        }
    }

    /**
     * Returns early when the result panel is already shown, so starting a new search while it is
     * open does not replay the slide-in. isShown is false while an ancestor is hidden, in which
     * case the panel animates in again.
     */
    public void showSearchResultList() {
        
        if (findViewById(R.id.pdf_search_result).isShown()) return;
        hideRightList();

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.right_in);
        animation.setDuration(200);
        animation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.pdf_search_result).setVisibility(View.VISIBLE);
            }
        });
        
        findViewById(R.id.pdf_search_result).setVisibility(View.INVISIBLE);
        findViewById(R.id.pdf_search_result).startAnimation(animation);
    }

    // 두쪽보기에서는 함께 보이는 옆 페이지도 표시 중인 것으로 판단
    private boolean isShowingPage(int page) {
        
        // In two-page viewing the page paired with the current one also counts as shown. With a
        // cover page an even current page pairs with the next one, so 4 with 5, and an odd one
        // with the previous. Without a cover the pairing is reversed. Single-page viewing matches
        // only the current page.
        int currentPage = pdfView.getPage();
        int pageTerm = currentPage % 2;
        
        boolean isShowing = false;

        if (LibConfiguration.DOUBLE_PAGE_VIEWING) {
            boolean doublePageCoverExists = LibConfiguration.DOUBLE_PAGE_COVER_EXISTS;

        if (doublePageCoverExists) {
                if (pageTerm == 0) {
                    isShowing = page == currentPage + 1 || page == currentPage ? true : false;
                } else if (pageTerm == 1) {
                    isShowing = page == currentPage - 1 || page == currentPage ? true : false;
            }
        } else {
                if (pageTerm == 0) {
                    isShowing = page == currentPage - 1 || page == currentPage ? true : false;
                } else if (pageTerm == 1) {
                    isShowing = page == currentPage + 1 || page == currentPage ? true : false;
            }
        }
        }else {
            isShowing = page == currentPage ? true : false;
        }

        return isShowing;
    }

    /**
     * Walks the results in list order and takes the first page after the current one that is not
     * already on screen. If every later page is on screen, the last of them is used. Example:
     * showing 4 and 5 with results on 2, 5 and 9 jumps to 9. With no later result the page stays,
     * since 0 means no target.
     */
    public void forwardSearchResultPage() {

        SearchResultListView searchResultListView = (SearchResultListView) findViewById(R.id.search_list_view);
        List<SearchResultVO> list = searchResultListView.getSearchResultList();
        if (list == null || list.isEmpty()) {
            return;
        }
        int goPage = 0;
        int currentPage = pdfView.getPage();
        for (SearchResultVO vo : list) {
            if (vo.getPage() > currentPage) {
                goPage = vo.getPage();
                if (!isShowingPage(goPage)) {
                    break;
                }
            }
        }
        if (goPage != 0) {
            pdfView.page(goPage);
        }
    }

    /**
     * Mirror image of the forward search, walking from the end of the list. Example: showing 4 and
     * 5 with results on 2, 4 and 9, page 4 is on screen, so it jumps to 2. With no earlier result
     * the page stays.
     */
    public void backwardSearchResultPage() {

        SearchResultListView searchResultListView = (SearchResultListView)findViewById(R.id.search_list_view);
        List<SearchResultVO> list = searchResultListView.getSearchResultList();
        if (list == null || list.isEmpty()) {
            return;
        }
        
        int goPage = 0;
        int currentPage = pdfView.getPage();
        
        for (int i=list.size()-1; i>=0; i--) {
            SearchResultVO vo = list.get(i);
            if (vo.getPage() < currentPage) {
                goPage = vo.getPage();
                if (!isShowingPage(goPage)) {
                    break;
                }
            }
        }
        if (goPage != 0) {
            pdfView.page(goPage);
        }
    }
    //-------------------------------------------------------------------------------------
    // Progress
    //-------------------------------------------------------------------------------------
    public void toggleProgressList() {

        // 목록이 열려있지 않을 때는, 해당 토글버튼이 ON일 때
        if (findViewById(R.id.pdf_progress).getVisibility() != View.VISIBLE) {

            // 퀵메뉴 위치조정
            setAdjustPositionQuickMenu();

            // The quick menu icon is moved aside before the progress list opens and moved back
            // when it closes.
            showProgressList();
        } else {
            hideProgressList();
            setPrevPositionQuickMenu();

        }
    }

    /**
     * Clears the right side, slides the progress panel in and loads its rows during the animation.
     */
    public void showProgressList() {
        hideRightList();

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.right_in);
        animation.setDuration(200);
        animation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.pdf_progress).setVisibility(View.VISIBLE);
            }
        });
        
        findViewById(R.id.pdf_progress).setVisibility(View.INVISIBLE);
        findViewById(R.id.pdf_progress).startAnimation(animation);

        loadProgressList();
    }

    /**
     * Only a VISIBLE progress panel animates out; it ends GONE.
     */
    public void hideProgressList() {

        if (findViewById(R.id.pdf_progress).getVisibility() == View.VISIBLE) {
            Animation animationOut = AnimationUtils.loadAnimation(this, R.anim.right_out);
            animationOut.setDuration(200);
            animationOut.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    findViewById(R.id.pdf_progress).setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    findViewById(R.id.pdf_progress).setVisibility(View.GONE);
                }
            });
            findViewById(R.id.pdf_progress).startAnimation(animationOut);
        }
    }

    /**
     * Reads this book's lecture-progress rows from the database in the background. Each row's seq,
     * page, grade and class become an entry titled with grade and class. The final list and the
     * saved scroll position are applied in onPostExecute.
     */
    private void loadProgressList() {
        if (pdfView != null && pdfView.isOpened()) {
            new AsyncTask<Object, String, Boolean>() {
                int scrollY = 0;
                int position = 0;
                List<ProgressVO> list = new ArrayList<ProgressVO>();
                ProgressListView progressListView = (ProgressListView)findViewById(R.id.progress_list_view);

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    position = progressListView.getFirstVisiblePosition();
                    View v = progressListView.getChildAt(0);
                    scrollY = (v == null) ? 0 : v.getTop();
                }

                @Override
                protected void onProgressUpdate(String... values) {
                    if (progressListView.getProgressList() == null) {
                        progressListView.updateAdapter(list);
                    } else {
                        progressListView.refresh();
                    }
                }

                @Override
                protected Boolean doInBackground(Object... arg0) {

                    // Each map must hold Integer values under "seq", "page", "grade" and "class",
                    // or the casts throw ClassCastException.
                    List<Map<String, Object>> pageList = dbHelper.selectLectureProgress(ebookInfo.getKey());
                    for (Map<String, Object> page : pageList) {

                        ProgressVO vo = new ProgressVO();
                        vo.setSeq((Integer)page.get("seq"));
                        vo.setPage((Integer)page.get("page"));
                        vo.setSchoolGrade((Integer) page.get("grade"));
                        vo.setSchoolClass((Integer) page.get("class"));
                        vo.setTitle(context.getString(R.string.viewer_lecture_progress_classtitle,
                            String.valueOf(vo.getSchoolGrade()), String.valueOf(vo.getSchoolClass())));
                        vo.setPageInfo(context.getString(R.string.page)  +" "+ pdfView.getPageLabel(vo.getPage()));
                        list.add(vo);
                    }
                        
                    return Boolean.TRUE;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);

                    if (result.booleanValue()) {
                        progressListView.updateAdapter(list);
                        progressListView.setSelectionFromTop(position, scrollY);
                    }
                }
            }.execute();
        }
    }

    /**
     * Does nothing while the progress panel is hidden. Otherwise it flips between check mode and
     * normal mode.
     */
    public void toggleProgressCheckMode() {
        if (findViewById(R.id.pdf_progress).getVisibility() == View.VISIBLE) {
            ProgressListView progressListView = (ProgressListView)findViewById(R.id.progress_list_view);
            if (progressListView.isCheckMode()) {
                progressNormalMode();
            } else {
                progressCheckMode();
            }
        }
    }

    public void progressNormalMode() {
        ProgressListView progressListView = (ProgressListView)findViewById(R.id.progress_list_view);
        progressListView.setCheckMode(false);
        findViewById(R.id.progress_bottom_layout).setVisibility(View.GONE);
        ToggleButton progressCheckBtn = (ToggleButton)findViewById(R.id.progress_check_btn);
        progressCheckBtn.setChecked(false);
    }

    public void progressCheckMode() {
        ProgressListView progressListView = (ProgressListView)findViewById(R.id.progress_list_view);
        progressListView.setCheckMode(true);
        findViewById(R.id.progress_bottom_layout).setVisibility(View.VISIBLE);
        ToggleButton progressCheckBtn = (ToggleButton)findViewById(R.id.progress_check_btn);
        progressCheckBtn.setChecked(true);
    }

    /**
     * Progress rows offer only a delete item, which removes the row by its seq and reloads.
     * Tapping a row jumps to its saved page.
     */
    private void initProgressView() {

        final ProgressListView progressListView = (ProgressListView)findViewById(R.id.progress_list_view);
        progressListView.setOnMoreBtnClickListener(new ProgressListView.OnMoreBtnClickListener() {

            @Override
            public void onMoreBtnClick(View v, final ProgressVO vo) {
                if (vo == null) return;

                int[] iconResources = new int[] {
                        R.drawable.btn_popup_bookmark_list_delete
                };

                int[] idResources = new int[] {
                        R.string.menu_remove_item
                };

                listPopupMenu = ListPopupMenu.build(context, iconResources, idResources, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if(listPopupMenu != null) {
                            if (listPopupMenu.isShowing()) {
                                listPopupMenu.dismiss();
                            }
                        }

                        if (v.getId() == R.string.menu_remove_item) {
                            dbHelper.deleteLectureProgress(vo.getSeq());
                            loadProgressList();
                        }
                    }
                }, "progress");
                int[] location = new int[2];
                v.getLocationInWindow(location);
                
                // The popup flips upward when fewer than 35 dip remain below the row's top, rising
                // by the row height plus 45 dip. It is shifted 75 dip to the left.
                int distance = LayoutConfig.getDipToPixel(context, 35);
                
                if (location[1]+distance >= LayoutConfig.getCurrentDisplayHeight()) {

                    int yoff = -(v.getHeight()+distance + LayoutConfig.getDipToPixel(context, 10));

                    listPopupMenu.showAsDropDown(v,  -LayoutConfig.getDipToPixel(context, 75), yoff);
                } else {
                    listPopupMenu.showAsDropDown(v, -LayoutConfig.getDipToPixel(context, 75), 0);
                }
            }
        });

        // A null item from the adapter is ignored, and the page stays where it is.
        progressListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ProgressListView listview = (ProgressListView)parent;
                ProgressVO vo = (ProgressVO)listview.getItemAtPosition(position);

                if (vo != null) {
                    pdfView.page(vo.getPage());
                }
            }
        });
    }

    /**
     * Marks every loaded progress row as checked and refreshes the list.
     */
    public void checkAllProgress() {

        ProgressListView progressListView = (ProgressListView)findViewById(R.id.progress_list_view);
        List<ProgressVO> list = progressListView.getProgressList();
        
        for (ProgressVO vo : list) {
            vo.setChecked(true);
        }
        progressListView.refresh();
    }

    /**
     * Deletes each checked row from the database by its seq. Only when something was deleted does
     * it leave check mode and reload.
     */
    public void deleteCheckedProgress() {
        boolean deleted = false;
        ProgressListView progressListView = (ProgressListView)findViewById(R.id.progress_list_view);
        List<ProgressVO> list = progressListView.getProgressList();
        
        for (ProgressVO vo : list) {
            if (vo.isChecked()) {
                dbHelper.deleteLectureProgress(vo.getSeq());
                deleted = true;
            }
        }

        if (deleted) {
            progressNormalMode();
            loadProgressList();
        }
    }

    
    /**
     * Opens the save-progress dialog. The grade limit is 6 when the TOC grade is "elementary",
     * ignoring case, and 3 for any other non-null grade. Without a grade the dialog keeps its own
     * default. When the dialog closes, the list reloads if it is showing.
     */
    private void addSaveProgress() {
        
        SaveProgressDialog dialog = new SaveProgressDialog(context);
        dialog.setPdfView(pdfView);
        // Both checks are needed: tocStore can be null when no config.xml was found, and getGrade
        // can be null for a TOC without a grade.
        if (tocStore != null && tocStore.getGrade() != null) {
            if (tocStore.getGrade().equalsIgnoreCase("elementary")) {
                dialog.setMaxGrade(6);
            } else {
                dialog.setMaxGrade(3);
            }
        }

        dialog.setOnDismissListener(new OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (findViewById(R.id.progress_list_view).isShown()) {
                    loadProgressList();
                }
            }
        });

        dialog.show();
    }

    /**
     * Opens the lesson PDF in EtcPdfViewerActivity with fit type 1 and scroll type 2, titled with
     * the enjoy-lesson string.
     */
    private void openLessonPdf(String filePath) {
        Intent intent = new Intent(activity, EtcPdfViewerActivity.class);
        intent.putExtra("extra_file_path", filePath);
        intent.putExtra("extra_fit_type", 1);
        intent.putExtra("extra_scroll_type", 2);
        intent.putExtra("extra_title_name", context.getString(R.string.enjoy_lesson));
        startActivity(intent);
    }

    /**
     * Opens the reference-room PDF in DataPdfViewerActivity. Only the file path is passed.
     */
    private void openPdsPdf(String filePath) {
        Intent intent = new Intent(activity, DataPdfViewerActivity.class);
        intent.putExtra("extra_file_path", filePath);
        startActivity(intent);
    }

    /**
     * Opens the unit table at the current page's unit, counting every unit as downloaded. The
     * chapter string is parsed as a number and used as a 1-based index into TitleListArray, so
     * chapter "3" sends the third title and position 2.
     */
    private void gotolist()
    {
        int chapterInt = Integer.parseInt(CheckDownloadChapter(pdfView.getPage(),true));
        try {
            Intent intent = new Intent(activity, UnitTableActivity.class);
            intent.putExtra(OPEN_PDF_PATH, openPdfPath);
            intent.putExtra("POSITION", TitleListArray.get(chapterInt-1));
            intent.putExtra("position", chapterInt-1);
            startActivity(intent);
        }catch (ArrayIndexOutOfBoundsException e){
            Toast.makeText(activity,"목차가 포함되지 않은 페이지 입니다",Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Creates an empty temp file, prefix "temp" and suffix ".tmp", in a subfolder of the shared
     * Pictures directory, creating the folder first if needed. It returns null when the file
     * cannot be created.
     */
    private File savePictureFile() //카메라로 찍은 사진 파일 만들기
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date date = new Date();
        String strdate = dateFormat.format(date);
        String tempImageFileName = "IMG_"+strdate;
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "VISANG/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            // create a temporary file
            File image = File.createTempFile("temp", ".tmp", dir);

            return image;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Sends one analytics event with the given category, action and label. The application's
     * static tracker is fetched again from getDefaultTracker before each send.
     */
    public void sendEventGoogleAnalytics(final String category, final String action, final String label) {
        VisangPDFApplication.tracker = VisangPDFApplication.getDefaultTracker();
        VisangPDFApplication.tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    private void initViews() {
    }

}
