/*
 * Shows one popup PDF full screen inside a PdfFullPopupFragment and lets the user step to
 * neighbouring popup PDFs listed by a PopupNavigator, which is built from an XML path passed in
 * the intent. onCreate sets the process-wide LibConfiguration values, reads the extras, hides the
 * system bars, inflates the layout and finds the first fragment; initedFragment then takes the
 * PDFView from the current fragment's view and opens openPdfPath. A step sets the shared replacing
 * flag, records the new path, closes the reader and swaps in a fresh fragment; onOpenCompleted
 * clears the flag again. Every toolbar and loading-overlay change goes through one Handler by
 * message code, so queued delayed changes can be cancelled or replaced.
 */
package udk.android.visangviewer.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.analytics.HitBuilders;
import com.visang.smart_teaching.R;

import java.io.File;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.view.pdf.PDFView;
import udk.android.reader.view.pdf.PDFViewEvent;
import udk.android.util.SystemUtil;
import udk.android.visangviewer.VisangPDFApplication;
import udk.android.visangviewer.biz.Navi;
import udk.android.visangviewer.biz.PopupNavigator;
import udk.android.visangviewer.conf.AppConfig;
import udk.android.visangviewer.conf.EbookConfig;
import udk.android.visangviewer.conf.LayoutConfig;
import udk.android.visangviewer.dialog.ShortcutLectureDialog;
import udk.android.visangviewer.utils.LogEx;

/**
 * Serves as the click listener for its own toolbar buttons; onClick handles the ids it knows and
 * hands every other id to the current fragment.
 */
public class PdfFullPopupActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "PdfFullPopupActivity";

    /**
     * Request code for HelperActivity, matched in onActivityResult so that coming back from the
     * helper schedules the toolbar to hide.
     */
    private static final int REQ_ACTIVITY_HELPER = 1001;

    /**
     * Null until initedFragment looks it up inside the current fragment's view. Between a fragment
     * swap and the next initedFragment call it still refers to the previous fragment's view.
     */
    private PDFView pdfView; // 팝업용 pdf
    /**
     * First taken from the layout under R.id.pdf_fragment; each step then replaces it with a new
     * instance in replacePdfFragment.
     */
    private PdfFullPopupFragment pdfFrag; //팝업용 pdf 프래그먼트

    // 메시지들
    private static final int MSG_HIDE_TOOLBAR = 101;
    /**
     * The four codes only need to differ from one another: handleMessage dispatches on them, and
     * removeMessages cancels queued messages by code.
     */
    private static final int MSG_SHOW_TOOLBAR = 201;
    private static final int MSG_HIDE_LOADING = 301;
    private static final int MSG_SHOW_LOADING = 401;

    /**
     * Public keys for the launching intent, also used by openChineseDictionaryPdf. initIntent
     * builds the analytics screen name from the EXTRA_FILE_PATH value, so a launch is expected to
     * carry it.
     */
    public static final String EXTRA_EBOOK_PATH = "EXTRA_EBOOK_PATH";
    public static final String EXTRA_FILE_PATH = "EXTRA_FILE_PATH";
    public static final String EXTRA_XML_NAME = "EXTRA_XML_NAME";
    /**
     * When true, the previous and next bars stay hidden and the toolbar methods skip their
     * side-bar animations.
     */
    public static final String EXTRA_NO_MOVE = "EXTRA_NO_MOVE";
    public static final String EXTRA_DICTIONARY = "EXTRA_DICTIONARY";
    public static final String EXTRA_TEXTBOOK_CODE = "EXTRA_TEXTBOOK_CODE"; // 교과서시리얼넘버
    public static final String EXTRA_TITLE = "EXTRA_TITLE"; // 강의 제목
    /**
     * Read only when the key is present; when true, finish goes through gotoHome and sets no
     * result.
     */
    public static final String DIRECT_POPUP = "DIRECT_POPUP";
    /**
     * Result extra that quit puts on the launching intent, holding the page of the current
     * navigation step.
     */
    public static final String EBOOK_PAGE = "EBOOK_PAGE";


    // 데이터
    private int openPdfPage = 0; // 열려야할 pdf 페이지
    /**
     * Changed by gotoPDF, nextPage and prevPage before the fragment swap, so the new fragment
     * opens this path and the navigator finds the neighbours of this path.
     */
    private String openPdfPath = null; // 팝업 패스
    private String openXmlPath = null;
    /**
     * Used to look up ebookInfo, and passed on unchanged to the dictionary popup.
     */
    private String ebookPdfPath = null; // 팝업 메인 패스 (차시)
    private boolean noMove = false;
    private boolean dictionary = false;
    private boolean directPopup = false;

    // 모바일교과서(임시)
    public EbookConfig.Ebook ebookInfo = null; // 이게 없으면 읽기실패함.
    /**
     * Compared in initView to decide whether ref_common_btn is shown, and sent to
     * DataRoomActivity.
     */
    private String textbookcode = null;

    private String intentTitle = null;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity,
     * which is the main thread, so every toolbar and loading change runs on the UI thread in the
     * order its messages come due.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 상하바 숨기기(딜레이)
            if (msg.what == MSG_HIDE_TOOLBAR) {
                hideToolbarLayout();
            }
            // 상하바 보이기
            else if (msg.what == MSG_SHOW_TOOLBAR) {
                showToolbarLayout();
            }
            // 로딩뷰 숨기기
            else if (msg.what == MSG_HIDE_LOADING) {
                hideLoadingLayout();
            }
            // 로딩뷰 보이기
            else if (msg.what == MSG_SHOW_LOADING) {

                showLoadingLayout();
            }
        }
    };

    // Home, Recent Home 버튼 눌렀을 때 불려짐
    @Override
    protected void onUserLeaveHint() {
        // Runs only when the user leaves by Home or Recents. The isOpened check comes first
        // because the media queries are made on an open document.
        LogEx.d(TAG, "onUserLeaveHint()");
        // 재생 중인 미디어 정지
        if (pdfView != null && pdfView.isOpened()) {
            if (pdfView.isMediaListActivated()) {
                pdfView.mediaListStop();
            }
            if (pdfView.isMediaActivated()) {
                pdfView.mediaStop();
            }
        }
    }

    @Override
    protected void onStart() {
        LogEx.d(TAG, "onStart()");
        super.onStart();
    }

    /**
     * Set true when a swap starts and cleared in onOpenCompleted. While it is set, nextPage and
     * prevPage refuse, and gotoPDF polls every 100 ms until it clears.
     */
    private boolean replacing = false; // swap pdf 프래그먼트 동기화

    /** The instances alive in this process: the popup and a dictionary opened from it. */
    private static int instances = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        LogEx.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);
        // Counted straight after super.onCreate, so the dictionary instance, which runs in its own
        // task but in the same process, adds to the same static count that onDestroy checks.
        instances++;

        // LibConfiguration values, including DENSITY taken from this context, and the LayoutConfig
        // display values from the extras are all set before setContentView inflates the layout
        // that holds the fragment.
        initConfiguration();
        // 인텐트 데이터 추출
        initIntent();
        initSystemUi();
        // FLAG_FULLSCREEN hides the status bar on every version; initSystemUi also hides the
        // navigation bar from API 19.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_pdf_full_popup);
        initView();
    }

    @SuppressLint("NewApi")
    private void initSystemUi() {
        // Hide the system UI on Android 4.4 and above
        if (Build.VERSION.SDK_INT >= 19) {
            final View decorView = getWindow().getDecorView();
            // Keeps whatever visibility bits are already set and adds immersive-sticky and
            // hide-navigation. The listener below reapplies the same flags whenever the
            // hide-navigation bit is found cleared, so the navigation bar is hidden again after it
            // appears.
            final int flags = getWindow().getDecorView().getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(flags);
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    // 종료
    @Override
    protected void onDestroy() {
        LogEx.d(TAG, "onDestroy()");

        super.onDestroy();

        // This ends the whole app process, not just this activity, once the last instance in it
        // closes; a rotation, which creates the activity again, ends nothing. Every static setting
        // made in initConfiguration and LayoutConfig is lost and is rebuilt on the next launch.
        if (--instances == 0 && !isChangingConfigurations())
            android.os.Process.killProcess(android.os.Process.myPid()); // 강제 종료
    }

    // 백버튼
    @Override
    public void onBackPressed() {
        // In annotation mode the first Back press only leaves drawing mode; the next one finishes.
        if (pdfFrag != null && pdfFrag.isAnnotationMode()) {
            pdfFrag.undrawMode();
            return;
        }

        finish();
    }

    @Override
    public void finish() {
        LogEx.d(TAG, "finish()");

        // A direct popup skips quit, so no EBOOK_PAGE result is set; every other launch sets the
        // result before super.finish, because a result set after finishing would not reach the
        // caller.
        if (directPopup) {
            gotoHome();
        } else {
            quit();
            super.finish();
        }
    }

    /**
     * Asks the navigator for the step matching openPdfPath and naviType. If one is found, its page
     * goes onto the launching intent, which is returned with RESULT_OK; with no navigator or no
     * matching step the result is RESULT_CANCELED.
     */
    private void quit() {
        LogEx.d(TAG, "quit()");
        if (popupNavigator != null) {
            Navi navi = popupNavigator.currentStep(openPdfPath, naviType);
            if (navi != null) {
                Intent i = getIntent();
                i.putExtra(EBOOK_PAGE, navi.page);
                LogEx.d("EBOOK_PAGE : " + navi.page);
                setResult(RESULT_OK, i);
                return;
            }
        }

        LogEx.d(TAG, "Activity.RESULT_CANCELED");
        setResult(Activity.RESULT_CANCELED);
    }

    /**
     * Calls Activity.finish directly, which bypasses this class's finish override and therefore
     * quit.
     */
    public void gotoHome() {
        super.finish();
    }

    /**
     * Writes static, process-wide LibConfiguration fields, so they hold for every reader in this
     * process; each instance, including the dictionary one, writes the same values again in
     * onCreate.
     */
    private void initConfiguration() {

        LibConfiguration.ZOOM_MIN_DEFAULT_METHOD = 3; // page 단위 줌
        LibConfiguration.CONTINUOUS_SCROLL_TYPE = 1;

        LibConfiguration.NOSCROLL_MODE_PAGING_WITH_FLING = false; // pageView 모드 기본값 설정

        LibConfiguration.AUDIO_PLAY_WITH_TEXT_HIGHLIGHT = true; // 소리나는 부분 하이라이트

        LibConfiguration.USE_DOUBLE_PAGE_VIEWING = false; // 펼쳐보기 여부 설정
        LibConfiguration.USE_EBOOK_MODE = false; // 전자책 Viewing 설정

        LibConfiguration.USE_TOOLBAR = false; // 툴바 사용 여부

        // View mode (layer slide(ViewPager) mode)
        LibConfiguration.USE_VIEW_MODE = true; // viewPager 사용할 건지 말 건지.

        LibConfiguration.USE_SMART_NAVIGATION = false; // 목차 툴바(리더)

        LibConfiguration.USE_QUIZ = true; // 퀴즈

        LibConfiguration.USE_FORM = true; // 폼

        LibConfiguration.USE_TEXTSELECTION = false; // 텍스트 복사 사용 여부. Annotation mode 에서 사용.

        LibConfiguration.USE_ANNOTATION_TYPEWRITER = true; // 타자기

        LibConfiguration.USE_ANNOTATION_CREATE_TYPEWRITER = true; // 타자기 텍스트 어노테이션 생성

        LibConfiguration.USE_ANNOTATION_CREATE_IMAGE = true; // 이미지 어노테이션 생성

        LibConfiguration.USE_ANNOTATION_CREATE_POLYGON = true; // polygon 어노테이션 생성

        LibConfiguration.USE_ANNOTATION_CONTEXTMENU_PROPERTIES = true; // properties 지원. 어노테이션 생성 컨텍스트 메뉴.

        LibConfiguration.ENABLE_DIRECT_USER_INPUT = true; // 펜입력 직접입력 기능

        LibConfiguration.ANNOTATION_AUTHOR = AppConfig.USERNAME; // Annotation 저장 시 author 값 설정

        LibConfiguration.PINCH_TO_ZOOM = true; // 핀치 줌
        LibConfiguration.LINK_HIGHLIGHT = false; //링크 부분 배경 하이라이트

        LibConfiguration.USE_COMBO_WIDGET_DISPLAY_ARROW = false;

        LibConfiguration.SUPPORT_BGM = true;

        LibConfiguration.USE_IN_PDF_SCROLLBAR = true;

        LibConfiguration.USE_TOP_LAYER_ANNOTATION = true;

        LibConfiguration.USE_MEDIA_ADVANCED_CONTROL_TOOLBAR = true;
        LibConfiguration.USE_MEDIA_ADVANCED_CONTROL_TOOLBAR_FOR_VIDEO = true; // 동영상 볼 때 컨트롤러 사용 여부.
        LibConfiguration.USE_MEDIA_ADVANCED_CONTROL_TOOLBAR_FOR_SOUND = true;

        LibConfiguration.USE_MULTIPLE_MEDIA_HANDLE = true;

        // An alpha of 85 out of 255 is about one third opaque, so highlighted text stays readable
        // under the blue tint.
        LibConfiguration.AUDIO_TEXT_HIGHLIGHT_COLOR = Color.argb(85, 0x00, 0x7D, 0xC5); // 소리하이라이트 색상

        LibConfiguration.AUDIO_TEXT_HIGHLIGHT_AS_MULTIPLY = false;
        // The library takes the background colour as separate channels; Color.DKGRAY is
        // 0xFF444444, so each channel is 0x44, or 68.
        LibConfiguration.DEFAULT_BACKGROUND_COLOR_R = Color.red(Color.DKGRAY);
        LibConfiguration.DEFAULT_BACKGROUND_COLOR_G = Color.green(Color.DKGRAY);
        LibConfiguration.DEFAULT_BACKGROUND_COLOR_B = Color.blue(Color.DKGRAY);

        LibConfiguration.DENSITY = SystemUtil.getDisplayMetricsDensity(this);

        LibConfiguration.USE_ALWAYS_VISIBLE_SCROLLBAR = true;

        LibConfiguration.USE_DEFAULT_LINK_ACTION_LAUNCH_EXTERN = false;
        LibConfiguration.USE_MEDIA_CONTROL_TOOLBAR_WITH_TEXT_HIGHLIGHT = true;
        LibConfiguration.USE_MEDIA_SUBTITLE_AUTO_SCROLL = true;
        LibConfiguration.USE_FORCE_LAYER_TYPE_SOFTWARE = true;

        LibConfiguration.AUDIO_TEXT_HIGHLIGHT_ROUND_RECT = false;
    }

    /**
     * Taken from the navigator for the path given at launch and reused for every later step
     * lookup, even after openPdfPath changes.
     */
    private String naviType;

    private void initIntent() {
        if (getIntent() == null) {
            finish();
        }

        // Extra 추출
        Bundle extras = getIntent().getExtras();

        // With no extras, every field keeps its default and no navigator is built.
        if (extras != null) {
            dictionary = extras.getBoolean(EXTRA_DICTIONARY, false);
            noMove = extras.getBoolean(EXTRA_NO_MOVE, false);
            ebookPdfPath = extras.getString(EXTRA_EBOOK_PATH);
            openPdfPath = extras.getString(EXTRA_FILE_PATH); // 팝업 패스
            openXmlPath = extras.getString(EXTRA_XML_NAME); // popup xml 패스
            textbookcode = extras.getString(EXTRA_TEXTBOOK_CODE); //교과서 시리얼넘버
            intentTitle = extras.getString(EXTRA_TITLE); // 강의 제목

            // Display geometry is applied only when a "top" key is present and both bottom and
            // width are positive; for example top=0, bottom=0, width=800 leaves LayoutConfig
            // untouched.
            if (extras.get("top") != null) {
                final int top = extras.getInt("top");
                final int bottom = extras.getInt("bottom");
                final int width = extras.getInt("width");
                if (bottom > 0 && width > 0) {
                    LayoutConfig.initDisplay(top, bottom, width);
                }
            }

            // A failure while reading the XML is logged, not thrown. If the constructor fails,
            // popupNavigator stays null; if only getNaviType fails, the navigator is kept and
            // naviType stays null.
            if (openXmlPath != null) {
                try {
                    popupNavigator = new PopupNavigator(openXmlPath);
                    naviType = popupNavigator.getNaviType(openPdfPath);
                } catch (Exception e) {
                    LogEx.e(e);
                }
            }

            // Uses get() so that a missing key leaves directPopup false instead of reading a
            // default.
            if (extras.get(DIRECT_POPUP) != null) {
                directPopup = extras.getBoolean(DIRECT_POPUP);
            }

            // openPDF, the ref_common_btn handler and openChineseDictionaryPdf all read ebookInfo.
            ebookInfo = EbookConfig.getEbookInfo(ebookPdfPath); // 교과서
        }

        // GA
        VisangPDFApplication.tracker.setScreenName("팝업+" + intentTitle + "+"+ openPdfPath.substring(openPdfPath.lastIndexOf("/")+1));
        // Sends one screen view under the name set just above, built from the title and the part
        // of openPdfPath after its last slash: "/a/b/p1.pdf" gives "p1.pdf", and a path with no
        // slash is used whole because lastIndexOf returns -1 and the substring starts at 0.
        VisangPDFApplication.tracker.send(
                new HitBuilders.ScreenViewBuilder()
                        .build());
    }


    /**
     * Null when no XML name was passed or it could not be read; every step feature checks for null
     * before using it.
     */
    private PopupNavigator popupNavigator;

    /**
     * The overlay shown during a swap, hidden through the handler's MSG_HIDE_LOADING.
     */
    private FrameLayout loadingLayout;

    private void initView() {
        loadingLayout = (FrameLayout)findViewById(R.id.loading_layout);

        // The first fragment is declared in the layout itself; later ones are added to
        // R.id.pdf_layout by replacePdfFragment.
        pdfFrag = (PdfFullPopupFragment)getFragmentManager().findFragmentById(R.id.pdf_fragment);

        if (popupNavigator != null && popupNavigator.isShowTopMenu()) {
            findViewById(R.id.shortcut_btn).setVisibility(View.VISIBLE);
        }

        // && binds tighter than ||, so the side bars are hidden when noMove is set, when there is
        // no navigator, or when both neighbours are null. If only a next step exists, the bars
        // stay.
        if (noMove || popupNavigator == null || popupNavigator.previousStep(openPdfPath, naviType) == null &&
                popupNavigator.nextStep(openPdfPath, naviType) == null ) {
            findViewById(R.id.pdf_nextpage_layout).setVisibility(View.GONE);
            findViewById(R.id.pdf_prevpage_layout).setVisibility(View.GONE);
        }

        // ref_common_btn is shown only for this one textbook code.
        if ("H0IP2501".equals(textbookcode)) {
            findViewById(R.id.ref_common_btn).setVisibility(View.VISIBLE);
        }

        if (!LayoutConfig.isInited()) {
        }
    }

    /**
     * Must run after the current fragment has a view, because it looks up R.id.pdfview inside that
     * view. It opens openPdfPath at openPdfPage, which every swap resets to 0, and queues a
     * loading hide after 1 s in case no open-completed event arrives.
     */
    public void initedFragment() {
        if (pdfFrag != null) {
            pdfView = (PDFView) pdfFrag.getView().findViewById(R.id.pdfview);
            openPDF(openPdfPath, openPdfPage);
            handler.sendEmptyMessageDelayed(MSG_HIDE_LOADING, 1000);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_ACTIVITY_HELPER :
                // HelperActivity was started after showToolbar, so the toolbar is shown on return
                // and hides itself 1.7 s later.
                hideToolbarDelayed(1700);
                break;
        }
    }
    
    // pdf 열기
    public void openPDF(String filePath, int page) {
        // Does nothing until pdfView has been found. ebookInfo must be non-null here, since the
        // popup path is recorded on it before the PDF is opened.
        if (pdfView != null) {
            ebookInfo.setPopupPath(filePath);
            pdfView.openPDF(filePath, page);
        }
    }

    // pdf 열기 완료시
    public void onOpenCompleted(PDFViewEvent event) {
        // Clearing replacing lets navigation run again. The 1 s hide queued by initedFragment is
        // dropped and replaced by one due 500 ms after the open completes.
        replacing = false;
        handler.removeMessages(MSG_HIDE_LOADING);
        handler.sendEmptyMessageDelayed(MSG_HIDE_LOADING, 500);
    }

    // pdf 페이지 변경시
    public void onPageChanged(PDFViewEvent event) {}

    /**
     * Pairs with setEnabled(false) in onClick: the button is enabled again 500 ms later, which
     * stops a double tap from starting two steps.
     */
    private void enableButton(final View view) { // 버튼 두번누르기 방지를 위해 0.5초 막아둠.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    view.setEnabled(true);
                }
            }
        }, 500);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.dictionary_btn:
                openChineseDictionaryPdf();
                break;
            case R.id.activity_helper_btn:
                showHelperActivity();
                break;
            case R.id.exit_btn:
                // Annotation work is stopped at once, and finish runs 100 ms later from the
                // handler queue.
                if (pdfFrag != null && pdfFrag.isAnnotationMode()) {
                    pdfFrag.stopAnnotationWork();
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 100);
                break;
            case R.id.pdf_nextpage_btn: // 다음 버튼
                // The toolbar is shown and the button briefly disabled only when a step actually
                // started; a refused step leaves both unchanged.
                if (nextPage()) {
                    showToolbar();
                    v.setEnabled(false);
                    enableButton(v);
                }
                break;
            case R.id.pdf_prevpage_btn: // 이전 버튼
                if (prevPage()) {
                    showToolbar();
                    v.setEnabled(false);
                    enableButton(v);
                }
                break;
            case R.id.ref_common_btn:
                Intent intent = new Intent(this, DataRoomActivity.class);
                // DataRoomActivity gets the contents root directory, chapter "001" and the
                // textbook code.
                intent.putExtra("OPEN_PDF_PATH", ebookInfo.contentsRootDir.getAbsolutePath());
                intent.putExtra("CHAPTER", "001");
                intent.putExtra("TEXT_BOOK_CODE", textbookcode);
                startActivity(intent);
                break;
            case R.id.shortcut_btn:
                showShortcutLectureDialog();
                break;
            default:
                // Any id not handled above belongs to the fragment's own controls.
                pdfFrag.onClick(v);
                break;
        }
    }

    /**
     * Opens another instance of this activity showing a fixed PDF from the "dic" folder under the
     * contents root. NEW_TASK together with MULTIPLE_TASK always starts a new task. No XML name is
     * passed and EXTRA_NO_MOVE is set, so that instance has no navigator and no step bars.
     */
    private void openChineseDictionaryPdf() {
        File file = new File(ebookInfo.contentsRootDir.getAbsolutePath() + "/dic", "popup_001_자전.pdf");
        Intent intent = new Intent(this, PdfFullPopupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK); // 별도 태스크로 실행
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(PdfFullPopupActivity.EXTRA_EBOOK_PATH, ebookPdfPath); // 강의
        intent.putExtra(PdfFullPopupActivity.EXTRA_FILE_PATH, file.getAbsolutePath());
        intent.putExtra(PdfFullPopupActivity.EXTRA_NO_MOVE, Boolean.TRUE);
        startActivity(intent);
    }

    private void showShortcutLectureDialog(){
        // Built only once and then reused. The listeners keep the toggle button's checked state in
        // line with the dialog, keep the toolbar shown while the dialog is open, and hide it 2 s
        // after the dialog closes.
        if (shortcutDialog == null) {
            Context context = new ContextThemeWrapper(this, R.style.VisangTheme);
            shortcutDialog = new ShortcutLectureDialog(context);
            shortcutDialog.setAnchor(findViewById(R.id.pdf_popup_toolbox_layout));
            shortcutDialog.setPopupNavigator(popupNavigator);
            shortcutDialog.setActivity(this);
            final ToggleButton shortcutButton = (ToggleButton)findViewById(R.id.shortcut_btn);
            shortcutDialog.setHideSystemUi(false);
            shortcutDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    shortcutButton.setChecked(false);
                    hideToolbarDelayed(2000);
                }
            });
            shortcutDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    shortcutButton.setChecked(true);
                    showToolbar();
                }
            });
        }

        // Each press of the button toggles the dialog.
        if (shortcutDialog.isShowing()) {
            shortcutDialog.dismiss();
        } else {
            shortcutDialog.show();
        }
    }

    private ShortcutLectureDialog shortcutDialog = null;

    // 절대경로로 PDF 열기
    public void gotoPDF(final String filePath) {
        // Opens an absolute path in place of the current PDF by the same close-and-swap route as
        // the step buttons. A path that does not exist only shows a toast.
        final File file = new File(filePath); // 파일이 없으면 다운로드를 해야한다.

        // Does nothing unless a PDF is already open and the path is non-null.
        if (pdfView != null && pdfView.isOpened() && filePath != null) {
            if (!file.exists()) {
                Toast.makeText(this, "다운로드 하지 않은 단원입니다.", Toast.LENGTH_SHORT).show();
            } else {
                // A swap is already running, so this call is tried again every 100 ms until
                // onOpenCompleted clears the flag.
                if (replacing) {

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            gotoPDF(filePath);
                        }
                    }, 100);

                } else {
                    if (pdfFrag != null) {
                        // Setting the flag before posting makes any second call that arrives
                        // during the swap wait in the branch above.
                        replacing = true;

                        openPdfPage = 0;
                        openPdfPath = filePath;
                        loadingLayout.setVisibility(View.VISIBLE);

                        // closeReader runs 20 ms later on the loading view's queue, after the
                        // overlay has been made visible; the fragment is replaced only in
                        // closeReader's completion callback.
                        loadingLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pdfFrag.closeReader(new Runnable() {
                                    @Override
                                    public void run() {
                                        replacePdfFragment(); // closeReader 가 끝난 후 콜백으로 불림.
                                    }
                                });
                            }
                        }, 20);

                    }
                }
            }
        }
    }

    /**
     * Returns true only when a swap has started. It returns false when no PDF is open, a swap is
     * running, there is no navigator, the step's file does not exist, or there is no next step
     * (this last case also shows a toast).
     */
    private boolean nextPage() {
        boolean result = false;

        if (pdfView != null && pdfView.isOpened()) {
            if (!replacing) {
                Navi navi = null;
                if (popupNavigator != null) {
                    navi = popupNavigator.nextStep(openPdfPath, naviType);
                } else {
                    return false;
                }
                if (navi != null) {
                    if (pdfFrag != null) {

                        File file = new File(navi.link);
                        Log.e("", "openPdfPath = " + navi.link);
                        if (!file.exists()) {
                            Toast.makeText(this, "다운로드 하지 않은 단원입니다.", Toast.LENGTH_SHORT).show();
                            return false;
                        }
                        // The page and path are set before the swap, so the new fragment opens
                        // page 0 of the step's file and later lookups start from it.
                        openPdfPage = 0;
                        openPdfPath = navi.link;
                        replacing = true;
                        loadingLayout.setVisibility(View.VISIBLE);

                        loadingLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pdfFrag.closeReader(new Runnable() {
                                    @Override
                                    public void run() {
                                        replacePdfFragment();
                                    }
                                });
                            }
                        }, 20);

                        result = true;
                    }
                } else {
                    Toast.makeText(this, R.string.popup_noti_last_step, Toast.LENGTH_SHORT).show();
                }
            }
        }

        return result;
    }

    /**
     * Mirrors nextPage using previousStep, and shows the first-step toast when there is no earlier
     * step.
     */
    private boolean prevPage() {
        boolean result = false;

        if (pdfView != null && pdfView.isOpened()) {
            if (!replacing) {
                Navi navi = null;

                if (popupNavigator != null) {
                    navi = popupNavigator.previousStep(openPdfPath, naviType);
                } else {
                    return false;
                }
                if (navi != null) {
                    if (pdfFrag != null) {

                        File file = new File(navi.link);
                        Log.e("", "openPdfPath = " + navi.link);
                        if (!file.exists()) {
                            Toast.makeText(this, "다운로드 하지 않은 단원입니다.", Toast.LENGTH_SHORT).show();
                            return false;
                        }
                        openPdfPage = 0;
                        openPdfPath = navi.link;
                        replacing = true;
                        loadingLayout.setVisibility(View.VISIBLE);

                        loadingLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pdfFrag.closeReader(new Runnable() {
                                    @Override
                                    public void run() {
                                        replacePdfFragment();
                                    }
                                });
                            }
                        }, 20);

                        result = true;
                    }
                } else {
                    Toast.makeText(this, R.string.popup_noti_first_step, Toast.LENGTH_SHORT).show();
                }
            }
        }

        return result;
    }


    /**
     * Started for a result so that onActivityResult, through REQ_ACTIVITY_HELPER, can schedule the
     * toolbar hide after returning.
     */
    public void showHelperActivity() {
        showToolbar();
        startActivityForResult(new Intent(this, HelperActivity.class), REQ_ACTIVITY_HELPER);
    }



    /**
     * Puts a new fragment into R.id.pdf_layout. commitAllowingStateLoss does not throw if the swap
     * finishes after the activity state has been saved, as commit would. pdfView is not updated
     * here; initedFragment takes it again from the new fragment.
     */
    public void replacePdfFragment() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        pdfFrag = new PdfFullPopupFragment();
        ft.replace(R.id.pdf_layout, pdfFrag);

        ft.commitAllowingStateLoss();
    }

    /**
     * Toggles the whole chrome. If neither the top container nor the put_down handle is visible,
     * it shows the one topcontanervisible selects and slides the side bars in when steps exist.
     * Otherwise it hides both and slides the bars out.
     */
    public void showhidebar() {
        final View topContainer = findViewById(R.id.top_container);
        final View putDown = findViewById(R.id.put_down);
        final View leftPageBar = findViewById(R.id.pdf_prevpage_layout);
        final View rightPageBar = findViewById(R.id.pdf_nextpage_layout);

        if (topContainer.getVisibility() != View.VISIBLE && putDown.getVisibility() != View.VISIBLE) {
            if (topcontanervisible) {
                topContainer.setVisibility(View.VISIBLE);
            } else {
                putDown.setVisibility(View.VISIBLE);
            }
            // Same precedence as in initView: it returns before the side-bar animations when there
            // is nothing to step to.
            if (noMove || popupNavigator == null || popupNavigator.previousStep(openPdfPath, naviType) == null &&
                    popupNavigator.nextStep(openPdfPath, naviType) == null) {
                return;
            }
            Animation anim_left = AnimationUtils.loadAnimation(this, R.anim.left_in);
            anim_left.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}
                @Override public void onAnimationRepeat(Animation animation) {}
                @Override public void onAnimationEnd(Animation animation) {
                    leftPageBar.setVisibility(View.VISIBLE);
                }
            });
            leftPageBar.startAnimation(anim_left);
            Animation anim_right = AnimationUtils.loadAnimation(this, R.anim.right_in);
            anim_right.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}
                @Override public void onAnimationRepeat(Animation animation) {}
                @Override public void onAnimationEnd(Animation animation) {
                    rightPageBar.setVisibility(View.VISIBLE);
                }
            });
            rightPageBar.startAnimation(anim_right);
        } else {
            if (topcontanervisible) {
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.top_out);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {
                        topContainer.setVisibility(View.GONE);
                    }
                    @Override public void onAnimationRepeat(Animation animation) {}
                    @Override public void onAnimationEnd(Animation animation) {}
                });
                topContainer.startAnimation(anim);
            } else {
                putDown.setVisibility(View.GONE);
            }
            // The negation of the condition above: the bars slide out only when stepping is
            // allowed and at least one neighbour exists.
            if (!noMove && popupNavigator != null && (popupNavigator.previousStep(openPdfPath, naviType) != null ||
                    popupNavigator.nextStep(openPdfPath, naviType) != null)) {
                Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.left_out);
                anim1.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {
                        leftPageBar.setVisibility(View.GONE);
                    }
                    @Override public void onAnimationRepeat(Animation animation) {}
                    @Override public void onAnimationEnd(Animation animation) {}
                });
                leftPageBar.startAnimation(anim1);
                Animation anim2 = AnimationUtils.loadAnimation(this, R.anim.right_out);
                anim2.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {
                        rightPageBar.setVisibility(View.GONE);
                    }
                    @Override public void onAnimationRepeat(Animation animation) {}
                    @Override public void onAnimationEnd(Animation animation) {}
                });
                rightPageBar.startAnimation(anim2);
            }
        }
    }

    /**
     * Remembers whether the user last chose the top container or the put_down handle.
     * showhidetoolbar sets it and showhidebar reads it.
     */
    private Boolean topcontanervisible = true;
    /**
     * Swaps the top container and the put_down handle only; the side bars are left as they are.
     */
    public void showhidetoolbar() {
        final View topContainer = findViewById(R.id.top_container);
        final View putDown = findViewById(R.id.put_down);
        if (topContainer.getVisibility() != View.VISIBLE) {
            topcontanervisible = true;
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.top_in);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}
                @Override public void onAnimationRepeat(Animation animation) {}
                @Override public void onAnimationEnd(Animation animation) {
                    topContainer.setVisibility(View.VISIBLE);
                }
            });
            topContainer.startAnimation(anim);
            putDown.setVisibility(View.GONE);
        } else {
            topcontanervisible = false;
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.top_out);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {
                    topContainer.setVisibility(View.GONE);
                }
                @Override public void onAnimationRepeat(Animation animation) {}
                @Override public void onAnimationEnd(Animation animation) {}
            });
            topContainer.startAnimation(anim);
            putDown.setVisibility(View.VISIBLE);
        }
    }

    // 툴바 보여주기
    private void showToolbarLayout() {
        // Acts only when the top container is hidden. It slides the container in, which becomes
        // visible when the animation ends, hides put_down, and slides the side bars in when there
        // are steps. topcontanervisible is not read here.
        final View topContainer = findViewById(R.id.top_container);
        final View leftPageBar = findViewById(R.id.pdf_prevpage_layout);
        final View rightPageBar = findViewById(R.id.pdf_nextpage_layout);
        final View putDown = findViewById(R.id.put_down);

        if (topContainer.getVisibility() != View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.top_in);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}
                @Override public void onAnimationRepeat(Animation animation) {}
                @Override public void onAnimationEnd(Animation animation) {
                    topContainer.setVisibility(View.VISIBLE);
                }
            });
            topContainer.startAnimation(anim);
            putDown.setVisibility(View.GONE);
            if (noMove || popupNavigator == null || popupNavigator.previousStep(openPdfPath, naviType) == null &&
                    popupNavigator.nextStep(openPdfPath, naviType) == null) {
                return;
            }
            Animation anim_left = AnimationUtils.loadAnimation(this, R.anim.left_in);
            anim_left.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}
                @Override public void onAnimationRepeat(Animation animation) {}
                @Override public void onAnimationEnd(Animation animation) {
                    leftPageBar.setVisibility(View.VISIBLE);
                }
            });
            leftPageBar.startAnimation(anim_left);
            Animation anim_right = AnimationUtils.loadAnimation(this, R.anim.right_in);
            anim_right.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}
                @Override public void onAnimationRepeat(Animation animation) {}
                @Override public void onAnimationEnd(Animation animation) {
                    rightPageBar.setVisibility(View.VISIBLE);
                }
            });
            rightPageBar.startAnimation(anim_right);
        }
    }

    // 툴바 숨기기
    private void hideToolbarLayout() {
        // Acts only when the top container is visible. The container and side bars are set GONE as
        // their out-animations start, and put_down is shown in the container's place.
        final View topContainer = findViewById(R.id.top_container);
        final View leftPageBar = findViewById(R.id.pdf_prevpage_layout);
        final View rightPageBar = findViewById(R.id.pdf_nextpage_layout);
        final View putDown = findViewById(R.id.put_down);
        if (topContainer.getVisibility() == View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.top_out);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    topContainer.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
            topContainer.startAnimation(anim);
            putDown.setVisibility(View.VISIBLE);
            if (noMove || popupNavigator == null || popupNavigator.previousStep(openPdfPath, naviType) == null &&
                    popupNavigator.nextStep(openPdfPath, naviType) == null) {
                return;
            }
            Animation anim_left = AnimationUtils.loadAnimation(this, R.anim.left_out);
            anim_left.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    leftPageBar.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
            leftPageBar.startAnimation(anim_left);
            Animation anim_right = AnimationUtils.loadAnimation(this, R.anim.right_out);
            anim_right.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    rightPageBar.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
            rightPageBar.startAnimation(anim_right);
        }
    }

    /**
     * Cancels any queued hide first, so a delayed hide requested earlier cannot undo this show.
     */
    public void showToolbar() {
        handler.removeMessages(MSG_HIDE_TOOLBAR);
        handler.sendEmptyMessage(MSG_SHOW_TOOLBAR);
    }

    /**
     * Cancels any queued show so that it cannot reopen the toolbar after this hide.
     */
    public void hideToolbar() {
        handler.removeMessages(MSG_SHOW_TOOLBAR);
        handler.sendEmptyMessage(MSG_HIDE_TOOLBAR);
    }

    /**
     * Replaces any queued hide, so the latest delay wins: calling it with 1700 and then with 2000
     * hides the toolbar 2000 ms after the second call.
     */
    public void hideToolbarDelayed(int delay) {
        handler.removeMessages(MSG_HIDE_TOOLBAR);
        handler.sendEmptyMessageDelayed(MSG_HIDE_TOOLBAR, delay);
    }

    /**
     * Unlike the toolbar calls, loading requests cancel nothing, so a hide already queued still
     * runs after this show.
     */
    public void showLoadingView() {
        handler.sendEmptyMessage(MSG_SHOW_LOADING);
    }

    public void hideLoadingView() {
        handler.sendEmptyMessage(MSG_HIDE_LOADING);
    }

    public void hideLoadingViewDelayed(int delay) {
        handler.sendEmptyMessageDelayed(MSG_HIDE_LOADING, delay);
    }



    // 로딩 보여주기
    private void showLoadingLayout() {
        // isShown also requires the parent views to be shown; these checks make repeated requests
        // do nothing.
        if (loadingLayout != null && !loadingLayout.isShown()) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    // 로딩 숨기기
    private void hideLoadingLayout() {
        if (loadingLayout != null && loadingLayout.isShown()) {
            loadingLayout.setVisibility(View.GONE);
        }
    }
}
