/*
 * Shows a drawing board on top of a PDF and returns the board's name and file path to the caller.
 * onCreate sets process-wide LibConfiguration values, reads the intent extras, builds the PDFView
 * with an overlay view, and opens either the file passed in or a fresh copy of a blank template
 * asset. Toolbar clicks go through startAnnotationWork and stopAnnotationWork. These copy the tool
 * settings from AnnotationConfig into LibConfiguration before starting a PDFView creation mode.
 * Context-menu callbacks from the PDFView and the AnnotationMenuService are routed to the menu*
 * handlers. On exit, quit and saveFileAndExit store the board name as page-1 user data, save the
 * PDF and finish; finish and onDestroy both call closeReader to tear the view down.
 */
package udk.android.visangviewer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import com.visang.smart_teaching.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import udk.android.reader.env.LibConfiguration;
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
import udk.android.reader.view.pdf.PDFView;
import udk.android.reader.view.pdf.PDFViewContextMenuListener;
import udk.android.reader.view.pdf.PDFViewEvent;
import udk.android.reader.view.pdf.PDFViewListener;
import udk.android.util.AssignChecker;
import udk.android.util.IOUtil;
import udk.android.util.Workable;
import udk.android.visangviewer.conf.AnnotationConfig;
import udk.android.visangviewer.conf.AppConfig;
import udk.android.visangviewer.conf.LayoutConfig;
import udk.android.visangviewer.dialog.BizMsgDialog;
import udk.android.visangviewer.dialog.BoardSaveConfirmDialog;
import udk.android.visangviewer.dialog.InputBoardNameDialog;
import udk.android.visangviewer.utils.BitmapUtil;
import udk.android.visangviewer.utils.ExternalStorage;
import udk.android.visangviewer.utils.LogEx;
import udk.android.visangviewer.utils.ViewUnbindHelper;
import udk.android.visangviewer.utils.ViewerUtils;
import udk.android.visangviewer.view.annotation.AnnotationMenuService;
import udk.android.visangviewer.view.annotation.AnnotationUtilView;
import udk.android.visangviewer.view.annotationbox.AnnotationToolBoxDialog;
import udk.android.visangviewer.view.board.BoardVOList;

/**
 * Acts as the listener for its own PDFView, the annotation service, the context menu and the
 * annotation menu. Every callback it receives reads the single pdfView field, which closeReader
 * sets to null once the document is closed.
 */
public class PdfBoardActivity extends Activity
        implements View.OnClickListener, PDFViewListener, AnnotationListener, PDFViewContextMenuListener, AnnotationMenuService.AnnotationMenuCallback {

    private PdfBoardActivity activity;
    private Context context;

    public static final String OPEN_PDF_PATH = "OPEN_PDF_PATH";
    public static final String OPEN_PDF_ID = "OPEN_PDF_ID";

    /**
     * Starts as the four-letter text "null", not a null reference; initIntent replaces it only
     * when the intent has extras. getEmptyPDF passes it to ExternalStorage to build the new board
     * path.
     */
    public String openPdfPath = "null";
    public String openPdfid = "null";

    public static final String FILE_NAME = "FILE_NAME";
    public static final String ICON_NAME = "ICON_NAME";

    public static final String SAVE_PATH = "SAVE_PATH";

    public static final String MODIFY_META = "MODIFY_META";

    /**
     * Doubles as the intent extra key for a file to open and as the asset name of the tablet
     * template; OPEN_FILE_PHONE is the phone template.
     */
    public static final String OPEN_FILE = "board.pdf";
    public static final String OPEN_FILE_PHONE = "board_phone.pdf";

    /**
     * Empty or null means the board has no name yet, so quit and saveFileAndExit ask for one. It
     * is filled only by loadUserData, from the ICON_NAME user data on page 1 once the PDF has
     * opened.
     */
    private String boardIconName = null;;

    /**
     * Path of the PDF being edited: the trimmed path from the intent, or the template copy made by
     * getEmptyPDF. It is returned as SAVE_PATH when a new board is named.
     */
    private String openExternalFile = null;

    private static final String TAG = "PdfBoardActivity";

    private PDFView pdfView;
    private Handler handler = null;

    private AnnotationMenuService annotationMenuService;
    private AnnotationUtilView annotationUtilView;

    private BoardVOList vo;

    private static PDFView orgPdfView;

    private static final int DELAY_TIME = 200;
    public static final int REQ_ATTACH_GALLERY = 1100;

    /**
     * Tracks whether the draw_tool_hidden button has moved every markup annotation off screen, so
     * that the next click brings them back.
     */
    private boolean offscreenAnnotation = false;

    /**
     * Holds at most one tool-box dialog; each new one is created only after the previous one is
     * dismissed.
     */
    private AnnotationToolBoxDialog annotationToolBox = null;
    private int prevSelectedDrawBtnId;

    /**
     * Writes global LibConfiguration statics that the reader library reads. onCreate calls this
     * before inflating the layout that holds the PDFView. Only the minimum-zoom method depends on
     * the device: 1 on tablets, 2 otherwise.
     */
    private void initConfiguration() {

        if(SelectGradeActivity.checkTabletDeviceWithProperties()) {
            LibConfiguration.ZOOM_MIN_DEFAULT_METHOD = 1;
        }
        else {
            LibConfiguration.ZOOM_MIN_DEFAULT_METHOD = 2;
        }
        LibConfiguration.CONTINUOUS_SCROLL_TYPE = 1;
        LibConfiguration.CONTINUOUS_SCROLL_SEAMLESS = false;
        LibConfiguration.CONTINUOUS_SCROLL_PAGE_TERM_AUTO = true;

        LibConfiguration.UIVIEW_CONFIRM_LINK_ACTION = false;

        LibConfiguration.QUIZ_CONTENTS_OPENTIME_PRE_SERVE = false;

        LibConfiguration.DOUBLE_PAGE_VIEWING = false;
        LibConfiguration.DOUBLE_PAGE_COVER_EXISTS = false;
        LibConfiguration.USE_DOUBLE_PAGE_VIEWING = false;
        // E-BOOK MODE
        LibConfiguration.USE_EBOOK_MODE = false;

        // DISPLAY Control
        LibConfiguration.USE_TOOLBAR = false; // Bottom Tool Bar
        LibConfiguration.USE_VIEW_MODE = true;

        LibConfiguration.USE_SMART_NAVIGATION = false;
        LibConfiguration.USE_QUIZ = true;

        // Display Form For QUIZ
        LibConfiguration.USE_FORM = true;

        LibConfiguration.USE_ANNOTATION_TYPEWRITER = true;

        // Annotations Create & change
        LibConfiguration.USE_ANNOTATION_CREATE_TYPEWRITER = true;
        LibConfiguration.USE_ANNOTATION_CREATE_IMAGE = true;
        LibConfiguration.USE_ANNOTATION_CREATE_POLYGON = true;
        LibConfiguration.USE_ANNOTATION_CONTEXTMENU_PROPERTIES = true;

        LibConfiguration.BETA_FREEHAND_DRAWING_CALLBACK_IN_DOUBLEPAGE_VIEWING = false;

        LibConfiguration.ENABLE_DIRECT_USER_INPUT = true;

        LibConfiguration.NOZOOM_ANNOTATION_DEFAULT_ZOOMRATE = 2.0F;
        LibConfiguration.ANNOTATION_AUTHOR = AppConfig.USERNAME;

        LibConfiguration.DEFAULT_BACKGROUND_COLOR_R = Color.red(19);
        LibConfiguration.DEFAULT_BACKGROUND_COLOR_G = Color.green(19);
        LibConfiguration.DEFAULT_BACKGROUND_COLOR_B = Color.blue(19);

        LibConfiguration.USE_FORCE_LAYER_TYPE_SOFTWARE = true;
    }

    /**
     * Hides the navigation bar in sticky immersive mode on API 19 and later. The listener puts the
     * flags back whenever the system reports the navigation bar as visible, so a swipe that
     * reveals the bar does not leave it showing.
     */
    private void initSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final View decorView = getWindow().getDecorView();
            final int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            // ORs the new flags into the current visibility, so flags that were already set are
            // kept.
            final int superFlags = getWindow().getDecorView().getSystemUiVisibility() | flags;
            decorView.setSystemUiVisibility(superFlags);
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                        decorView.setSystemUiVisibility(superFlags);
                    }
                }
            });
        }
    }

    /**
     * Order matters here: orientation and system UI first, then the configuration statics, then
     * initIntent, which sets LayoutConfig before initView checks LayoutConfig.isInited(). After
     * that the layout is inflated, context and handler are set, the view is built, and only then
     * is the PDF opened.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        LogEx.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // Tablets are locked to sensor landscape with the tablet layout; every other device is
        // locked to sensor portrait with the phone layout. The same test chooses the template
        // asset in getEmptyPDF.
        if(SelectGradeActivity.checkTabletDeviceWithProperties())
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

            initSystemUi();
            initConfiguration();
            initIntent();
            setContentView(R.layout.activity_pdf_board_tablet);

        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            initSystemUi();
            initConfiguration();
            initIntent();

            setContentView(R.layout.activity_pdf_board_phone);

            Log.e("pdfboardactivity", "on create");
        }

        activity = PdfBoardActivity.this;
        context = PdfBoardActivity.this;

        handler = new Handler();

        // initView needs the context field, so it must run after context is assigned.
        initView();

        openPDF();

    }

    /**
     * Copies the launch extras into fields. With no extras, openExternalFile stays null and a new
     * template copy is opened, and vo stays null.
     */
    private void initIntent() {

        Intent intent = getIntent();
        Bundle extra = intent.getExtras();

        if(extra != null) {
            String openFilePath = (String) extra.get(OPEN_FILE);
            if (AssignChecker.isAssigned(openFilePath)) {
                openExternalFile = openFilePath.trim();
            }

            // Bundle.getInt returns 0 for a missing key, so a caller that omits these keys passes
            // zeros to LayoutConfig.
            LayoutConfig.initDisplay(extra.getInt("top"), extra.getInt("bottom"), extra.getInt("width"));

            openPdfPath = extra.getString(OPEN_PDF_PATH);
            openPdfid = extra.getString(OPEN_PDF_ID);

            vo = (BoardVOList)extra.getSerializable("vo");
        }

    }

    /**
     * Finds the PDFView, sets its loading animation, and registers this activity for view,
     * annotation and context-menu events. It then lays an AnnotationUtilView over the whole PDF
     * and creates the menu service. The palette-05 colour defaults are applied only when
     * LayoutConfig was initialised.
     */
    private void initView() {

        pdfView = (PDFView)findViewById(R.id.pdfboard);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pdfView.setLoadingAnimation((AnimationDrawable) context.getDrawable(R.drawable.loading));
        } else {
            pdfView.setLoadingAnimation((AnimationDrawable) context.getResources().getDrawable(R.drawable.loading));
        }

        pdfView.setPDFViewListener(this);
        pdfView.getAnnotationService().addListener(this);
        pdfView.setPDFViewContextMenuListener(this);

        annotationUtilView = new AnnotationUtilView(context);
        annotationUtilView.setPdfView(pdfView);

        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The overlay is a child of pdfView with MATCH_PARENT in both directions, so it covers the
        // page area and is removed along with the view in closeReader.
        pdfView.addView(annotationUtilView, param);

        annotationMenuService = new AnnotationMenuService(context, pdfView, this);

        if(!LayoutConfig.isInited()) return;

        // Resets the selected colour and the pen, line, figure, figure-inner and text-box colours
        // to palette colour 05. This keeps colours chosen in an earlier session from carrying over
        // through the static fields.
        AnnotationToolBoxDialog.setSelectedColor(Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_05));
        AnnotationConfig.ANNOTATION_COLOR_PEN = Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_05);
        AnnotationConfig.ANNOTATION_COLOR_LINE = Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_05);
        LibConfiguration.ANNOTATION_COLOR_FIGURE = Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_05);
        LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER = Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_05);
        AnnotationConfig.ANNOTATION_COLOR_TEXTBOX = Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_05);
    }

    /**
     * Opens the document at page 1. An intent file path wins; otherwise a new copy of the blank
     * template is made.
     */
    private void openPDF() {

        LogEx.d(TAG, "openPDF : "+openExternalFile);

        if(AssignChecker.isAssigned(openExternalFile)) {
            pdfView.openPDF(openExternalFile, 1);
        } else {
            // getEmptyPDF returns null when copying the template fails, and the screen then closes
            // without a result.
            String emptyPdf = getEmptyPDF();
            if (emptyPdf == null) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            pdfView.openPDF(emptyPdf, 1);
        }
    }

    /**
     * Stores a view in a static field that outlives this activity instance; onDestroy ends the
     * process, which clears it.
     */
    public static void setPdfView(PDFView view) {
        orgPdfView = view;
    }

    /**
     * Builds a new board file. The name is a random UUID with its hyphens removed, 32 hex
     * characters, placed in the directory ExternalStorage derives from openPdfPath. The tablet or
     * phone template asset is then copied into it, and the method returns the new path or null if
     * the copy threw.
     */
    private String getEmptyPDF() {
        LogEx.d(TAG,"[getEmptyPDF]");

        String file = UUID.randomUUID().toString().replaceAll("-", "");
        openExternalFile = ExternalStorage.getBoardFilePath(context, openPdfPath, file);

        try {
            if(SelectGradeActivity.checkTabletDeviceWithProperties()) {
                IOUtil.writeStreamToFile(openExternalFile, context.getAssets().open(OPEN_FILE));
            }
            else {
                IOUtil.writeStreamToFile(openExternalFile, context.getAssets().open(OPEN_FILE_PHONE));
            }
        } catch (Exception e) {
            // The new path is cleared so that no board path is recorded for a failed copy.
            LogEx.e(TAG, e.toString());
            openExternalFile = null;
            return null;
        }

        return openExternalFile;
    }

    /**
     * Closes the reader before super.onDestroy. closeReader may already have run from finish; its
     * null check then makes this call do nothing.
     */
    @Override
    protected void onDestroy() {
        LogEx.d(TAG, "onDestroy()");
        closeReader();

        super.onDestroy();

        // Ends the whole process after this screen is destroyed, but not for a rotation, which
        // creates it again. All static state, such as LibConfiguration, orgPdfView and
        // AnnotationConfig, starts fresh on the next launch.
        if (!isChangingConfigurations()) android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Back does not finish directly; it goes through the same save-or-discard flow as the back and
     * home buttons.
     */
    @Override
    public void onBackPressed() {
        LogEx.d(TAG, "onBackPressed()");
        quit();
    }

    /**
     * Every exit path, including the delayed finish calls in the dialogs, closes the reader before
     * the activity finishes.
     */
    @Override
    public void finish() {
        LogEx.d(TAG, "finish()");
        closeReader();
        super.finish();
    }

    /**
     * Stops any drawing in progress first, so that an open freehand stroke is confirmed or
     * cancelled before saving. An unnamed board shows the save-or-discard dialog. A named board is
     * saved without asking, and the activity finishes with RESULT_CANCELED.
     */
    private void quit() {

        stopAnnotationWork();
        if(TextUtils.isEmpty(boardIconName)) {
            final BoardSaveConfirmDialog confirmDialog = new BoardSaveConfirmDialog(context);
            confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // First listener is the save choice, which leads to the naming dialog in
            // saveFileAndExit; the second discards.
            confirmDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (confirmDialog != null)
                        confirmDialog.dismiss();
                    saveFileAndExit();

                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Discarding returns RESULT_CANCELED and finishes 200 ms later through the
                    // handler, so the dialog can be dismissed in the meantime.
                    activity.setResult(RESULT_CANCELED);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 200);

                    if (confirmDialog != null)
                        confirmDialog.dismiss();
                }
            });
            confirmDialog.show();
        }else{
            // The caller gets RESULT_CANCELED even though the board is saved. Finishing is posted
            // 200 ms later on the view's queue, after save() is called; if the view is already
            // gone, the activity finishes at once.
            activity.setResult(RESULT_CANCELED);
            if(pdfView != null) {

                pdfView.save();
                pdfView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 200);

            }
            else {
                finish();
            }
        }

    }

    /**
     * Stores the name as page-1 user data under ICON_NAME and saves the PDF, so that loadUserData
     * finds it the next time this file is opened. Does nothing once closeReader has set pdfView to
     * null.
     */
    private void saveUserData(String value)
    {
        if(pdfView != null) {
            pdfView.putUserDataForPage(1, ICON_NAME, value);
            pdfView.save();
        }
    }

    /**
     * Reads the name back from page 1. It needs an opened pdfView, which is why onOpenCompleted is
     * its only caller.
     */
    private void loadUserData()
    {
        String userData = (String)pdfView.getUserDataForPage(1, ICON_NAME);
        boardIconName = userData;
    }

    /**
     * For an unnamed board, asks for a name, writes it into the PDF, returns it with the file path
     * as RESULT_OK, and finishes 200 ms later. For a named board, saves and finishes with
     * RESULT_CANCELED.
     */
    private void saveFileAndExit() {

        Log.e("saveFileAndExit", "saveFileAndExit start!!!!!!");
        if(TextUtils.isEmpty(boardIconName)) {
            Log.e("boardIconName", "boardIconName empty!!!!!!");
            final InputBoardNameDialog inputNameDialog = new InputBoardNameDialog(context);
            inputNameDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            inputNameDialog.setOnInputNameListener(new InputBoardNameDialog.InputNameListener() {
                @Override
                public void inputIconName(String iconName) {

                    // The name is written into the PDF and saved before the result is set, so the
                    // file on disk already carries the name the caller receives.
                    saveUserData( iconName);

                    if(TextUtils.isEmpty(boardIconName)) {
                        Log.e("iconName", "iconName !!!!!!" + iconName);
                        Log.e("openExternalFile", "openExternalFile !!!!!!" + openExternalFile);
                        Intent i = activity.getIntent();
                        // The caller receives the entered name and the path of the edited PDF,
                        // either the intent file or the template copy, on the activity's own
                        // launch intent.
                        i.putExtra(ICON_NAME, iconName);
                        i.putExtra(SAVE_PATH, openExternalFile);
                        activity.setResult(Activity.RESULT_OK, i);
                    }
                    // The finish is posted to the handler 200 ms later, which lets the dialog
                    // dismiss below run first.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 200);
                    if(inputNameDialog!=null)
                        inputNameDialog.dismiss();
                }
            });
            inputNameDialog.show();
        }
        else
        {
            Log.e("boardIconName", "boardIconName NOT empty!!!!!!");
            if(pdfView!=null) {
                pdfView.save();
                pdfView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 200);
            }
            activity.setResult(RESULT_CANCELED);
            activity.finish();
        }
    }

    /**
     * Detaches and closes the PDFView on the UI thread. finish and onDestroy can both call this;
     * after the first run pdfView is null, so later calls do nothing.
     */
    private void closeReader() {

        if (pdfView != null) {

            stopAnnotationWork();

            // Called on the UI thread, runOnUiThread runs this at once; from any other thread it
            // is queued. The inner block therefore checks pdfView and isOpened again.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (pdfView != null && pdfView.isOpened()) {

                        ViewGroup parent = (ViewGroup)pdfView.getParent();

                        LogEx.d(TAG,"[closeReader]PDFView closePDF START");

                        // All listeners are removed before closePDF, so that closing does not call
                        // back into this activity while it is being destroyed.
                        pdfView.getAnnotationService().removeListener(activity);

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
                        pdfView.setMediaPlayStateListener(null);

                        pdfView.closePDF();

                        // Releases references held by the view tree, removes the view from its
                        // parent if it has one, and clears the field so that later callbacks and
                        // posted runnables see null.
                        ViewUnbindHelper.unbindReferences(pdfView);
                        if(parent != null) parent.removeView(pdfView);
                        pdfView = null;

                        LogEx.d(TAG,"[closeReader]PDFView closePDF END");
                    }
                }
            });
        }
    }

    /**
     * Opens a chooser over gallery pickers; the picked image comes back in onActivityResult under
     * REQ_ATTACH_GALLERY.
     */
    private void attachImage()
    {
        Intent i = Intent.createChooser(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), context.getString(R.string.open_myimage));
        startActivityForResult(i, REQ_ATTACH_GALLERY);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

        LogEx.d(TAG, "============= onActivityResult() ==============");
        LogEx.d(TAG, "requestCode : " + requestCode + ", resultCode : " + resultCode + ", data : " + data);

        // Only a successful gallery pick is handled; cancelled picks and other request codes are
        // ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == REQ_ATTACH_GALLERY) {
            final Uri uri = data.getData();

            // Attaching waits 500 ms on the view's queue before starting the background load.
            pdfView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    attachImageInternal(uri);
                }
            },500);

        }
    }

    /**
     * Loads the picked image off the UI thread behind a progress dialog the user cannot cancel. It
     * writes a JPEG to the cache, shrinks it, and then starts image placement on the PDFView, or
     * shows an error message.
     */
    private void attachImageInternal(final Uri uri) {

        new AsyncTask<Void, Void, Boolean>() {

            private ProgressDialog progressDialog = null;
            private String imagePath = null;

            @Override
            protected void onPreExecute() {

                progressDialog = new ProgressDialog(activity);
                progressDialog.setTitle(null);
                progressDialog.setMessage(context.getString(R.string.board_getting_image));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setOnCancelListener(null);
                progressDialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {

                boolean result = false;

                try {

                    // Runs on the worker thread: decodes the full image from the content resolver,
                    // writes it as a quality-100 JPEG, then lets BitmapUtil shrink the file
                    // against the 2 MB limit.
                    Bitmap originalBitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);

                    File cacheDir = ExternalStorage.getCacheDir(activity);
                    // The cache file is named by the current time in milliseconds, for example
                    // 1700000000000.jpg.
                    File outFile = new File(cacheDir, System.currentTimeMillis() + ".jpg");

                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(outFile);
                        originalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();

                    } catch (IOException e) {
                        LogEx.e(TAG, e.toString());
                        // Write errors are logged here and rethrown to the outer catch, which logs
                        // them again and leaves result false; the finally still closes the stream.
                        throw e;
                    } finally {
                        if (fos != null) fos.close();
                    }

                    // shrink the cached image to at most 2MB
                    long updatedFileSize = BitmapUtil.resizeBitmapPng(outFile, 2 * 1024 * 1024);
                    // The image counts as loaded only when the resize returns a positive size;
                    // zero or a negative value falls through to the failure message.
                    if (updatedFileSize > 0) {
                        imagePath = outFile.getAbsolutePath();
                        result = true;
                    }

                } catch (IOException e) {
                    LogEx.e(TAG, e.toString());
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Runs on the UI thread: dismisses the progress dialog, then starts placing the
                // image at imagePath, or alerts that loading failed.
                progressDialog.dismiss();

                if (result) {
                    pdfView.addAnnotationImageStart(imagePath);
                } else {
                    BizMsgDialog.alertMessage(activity, context.getString(R.string.board_failed_get_image));
                }
            }
        }.execute();
    }

    /**
     * Highlights exactly one toolbar button by code and clears the other five; for example 4
     * selects the eraser. Any other value, such as 0, clears all six.
     */
    private void setSelectedMenu(int menuId)
    {
        // 1: pen, 2: textbox, 3: line, 4: eraser, 5: color, 6: select
        activity.findViewById(R.id.draw_tool_pen).setSelected(menuId == 1);
        activity.findViewById(R.id.draw_tool_textbox).setSelected(menuId == 2);
        activity.findViewById(R.id.draw_tool_line).setSelected(menuId == 3);
        activity.findViewById(R.id.draw_tool_eraser).setSelected(menuId == 4);
        activity.findViewById(R.id.draw_tool_color).setSelected(menuId == 5);
        activity.findViewById(R.id.draw_tool_select).setSelected(menuId == 6);
    }

    /**
     * Dispatches toolbar clicks by view id. After the switch, the clicked id is recorded for every
     * click, including ids with no case and the early break in the pen and eraser toggles.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_back:
            {
                quit();
            }
            break;

            case R.id.btn_home:
            {
                quit();
            }
            break;

            case R.id.draw_tool_color:
            {
                // The colour button stops drawing and closes any open tool box before
                // startAnnotationWork opens a new palette.
                stopAnnotationWork();
                if(annotationToolBox != null) annotationToolBox.dismiss();
                startAnnotationWork(v, AnnotationConfig.DrawToolMode.COLOR);
                setSelectedMenu(5);
                break;
            }
            case R.id.draw_tool_eraser:
            {
                // A second click on the selected eraser turns it off and stops drawing, without
                // starting a tool again; the pen below behaves the same way.
                if (activity.findViewById(R.id.draw_tool_eraser).isSelected()) {
                    activity.findViewById(R.id.draw_tool_eraser).setSelected(false);
                    stopAnnotationWork();
                    break;
                }

                startAnnotationWork(v, AnnotationConfig.DrawToolMode.ERASER);
                setSelectedMenu(4);
            }
            break;
            case R.id.draw_tool_hidden:
            {
                // Toggles between hiding and showing every markup annotation; offscreenAnnotation
                // remembers the state between clicks.
                if(offscreenAnnotation) {
                    pdfView.onscreenAllMarkupAnnotations();
                    offscreenAnnotation = false;
                } else {
                    pdfView.offscreenAllMarkupAnnotations();
                    offscreenAnnotation = true;
                }
            }
            break;

            case R.id.draw_tool_image:
            {
                attachImage();
            }
            break;

            case R.id.draw_tool_line:
            {
                startAnnotationWork(v, AnnotationConfig.DrawToolMode.LINE);
                setSelectedMenu(3);
            }
            break;

            // Starts a shape without calling setSelectedMenu, so the toolbar highlight stays on
            // whichever button was selected before.
            case R.id.draw_tool_polygon:
            {
                startAnnotationWork(v, AnnotationConfig.DrawToolMode.POLYGON);
            }
            break;

            case R.id.draw_tool_select:
            {
                stopAnnotationWork();
                if(annotationToolBox != null) annotationToolBox.dismiss();
                setSelectedMenu(6);
            }
            break;

            case R.id.draw_tool_textbox:
            {
                startAnnotationWork(v, AnnotationConfig.DrawToolMode.TEXTBOX);
                setSelectedMenu(2);
            }
            break;
            case R.id.draw_tool_pen:
            {
                if (activity.findViewById(R.id.draw_tool_pen).isSelected()) {
                    activity.findViewById(R.id.draw_tool_pen).setSelected(false);
                    stopAnnotationWork();
                    break;
                }

                startAnnotationWork(v, AnnotationConfig.DrawToolMode.SKETCH);
                setSelectedMenu(1);
            }
            break;
            // Saving stops drawing first, then waits 100 ms on the view's queue so that the stroke
            // end and deselection posted by stopAnnotationWork run before saveFileAndExit.
            case R.id.save_pdf_btn:
            {
                stopAnnotationWork();
                Log.e("save_pdf_btn", "save_pdf_btn start!!!!!!");
                pdfView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        saveFileAndExit();
                    }
                }, 100);
            }
            break;

            default:
                break;
        }
        prevSelectedDrawBtnId = v.getId();
    }

    /**
     * Clears any selection, context menu and tool box, resets the overlay to mode 0, copies the
     * chosen tool's colour and width from AnnotationConfig into LibConfiguration, and then starts
     * the matching PDFView creation mode. Settings must be copied before the start call because
     * they are read through the global statics.
     */
    private void startAnnotationWork(View v, AnnotationConfig.DrawToolMode mode) {
        if(annotationToolBox != null) annotationToolBox.dismiss();
        pdfView.deselectAnnotation();
        pdfView.deactivateContextMenu();

        if(annotationUtilView != null) annotationUtilView.setMode(0);

        AnnotationConfig.SelectableAnnotationTool targetTool = null;

        // Only PEN and LIGHTPEN copy freehand settings; any other pen type leaves the previous
        // freehand colour and width in place.
        if(mode == AnnotationConfig.DrawToolMode.SKETCH) {
            targetTool = AnnotationConfig.SELECTED_PEN_TYPE;
            if(targetTool == AnnotationConfig.SelectableAnnotationTool.PEN) {
                LibConfiguration.ANNOTATION_COLOR_FREEHAND = AnnotationConfig.ANNOTATION_COLOR_PEN;
                LibConfiguration.ANNOTATION_BORDERWIDTH_FREEHAND = AnnotationConfig.ANNOTATION_BORDERWIDTH_PEN;
            }else if(targetTool == AnnotationConfig.SelectableAnnotationTool.LIGHTPEN) {
                LibConfiguration.ANNOTATION_COLOR_FREEHAND = AnnotationConfig.ANNOTATION_COLOR_LIGHTPEN;
                LibConfiguration.ANNOTATION_BORDERWIDTH_FREEHAND = AnnotationConfig.ANNOTATION_BORDERWIDTH_LIGHTPEN;
            }
        }
        else if(mode == AnnotationConfig.DrawToolMode.LINE) {
            targetTool = AnnotationConfig.SelectableAnnotationTool.LINE;
            LibConfiguration.ANNOTATION_COLOR_FIGURE = AnnotationConfig.ANNOTATION_COLOR_LINE;
            LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER = AnnotationConfig.ANNOTATION_COLOR_LINE;
            LibConfiguration.ANNOTATION_BORDERWIDTH_FIGURE = AnnotationConfig.ANNOTATION_BORDERWIDTH_LINE;
            LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER_EXISTS = AnnotationConfig.POLYGON_FILL_COLOR;
        }
        else if(mode == AnnotationConfig.DrawToolMode.POLYGON){
            // Circle, rectangle and line write the FIGURE settings; triangle, pentagon and hexagon
            // write the separate POLYGON settings. Every shape uses POLYGON_FILL_COLOR as its fill
            // flag.
            targetTool = AnnotationConfig.SELECTED_POLYGON_TYPE;

            if(targetTool == AnnotationConfig.SelectableAnnotationTool.CIRCLE) {

                LibConfiguration.ANNOTATION_COLOR_FIGURE = AnnotationConfig.ANNOTATION_COLOR_CIRCLE;
                LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER = AnnotationConfig.ANNOTATION_COLOR_CIRCLE;
                LibConfiguration.ANNOTATION_BORDERWIDTH_FIGURE = AnnotationConfig.ANNOTATION_BORDERWIDTH_CIRCLE;
                LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER_EXISTS = AnnotationConfig.POLYGON_FILL_COLOR;

            }
            else if(targetTool == AnnotationConfig.SelectableAnnotationTool.TRIANGLE) {

                LibConfiguration.ANNOTATION_COLOR_POLYGON = AnnotationConfig.ANNOTATION_COLOR_TRIANGLE;
                LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER = AnnotationConfig.ANNOTATION_COLOR_TRIANGLE;
                LibConfiguration.ANNOTATION_BORDERWIDTH_POLYGON = AnnotationConfig.ANNOTATION_BORDERWIDTH_TRIANGLE;
                LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER_EXISTS = AnnotationConfig.POLYGON_FILL_COLOR;
            }
            else if(targetTool == AnnotationConfig.SelectableAnnotationTool.RECTANGLE) {

                LibConfiguration.ANNOTATION_COLOR_FIGURE = AnnotationConfig.ANNOTATION_COLOR_RECTANGLE;
                LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER = AnnotationConfig.ANNOTATION_COLOR_RECTANGLE;
                LibConfiguration.ANNOTATION_BORDERWIDTH_FIGURE = AnnotationConfig.ANNOTATION_BORDERWIDTH_RECTANGLE;
                LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER_EXISTS = AnnotationConfig.POLYGON_FILL_COLOR;
            }
            else if(targetTool == AnnotationConfig.SelectableAnnotationTool.PENTAGON) {

                LibConfiguration.ANNOTATION_COLOR_POLYGON = AnnotationConfig.ANNOTATION_COLOR_PENTAGON;
                LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER = AnnotationConfig.ANNOTATION_COLOR_PENTAGON;
                LibConfiguration.ANNOTATION_BORDERWIDTH_POLYGON = AnnotationConfig.ANNOTATION_BORDERWIDTH_PENTAGON;
                LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER_EXISTS = AnnotationConfig.POLYGON_FILL_COLOR;
            }
            else if(targetTool == AnnotationConfig.SelectableAnnotationTool.HEXAGON) {

                LibConfiguration.ANNOTATION_COLOR_POLYGON = AnnotationConfig.ANNOTATION_COLOR_HEXAGON;
                LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER = AnnotationConfig.ANNOTATION_COLOR_HEXAGON;
                LibConfiguration.ANNOTATION_BORDERWIDTH_POLYGON = AnnotationConfig.ANNOTATION_BORDERWIDTH_HEXAGON;
                LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER_EXISTS = AnnotationConfig.POLYGON_FILL_COLOR;
            }
            else if(targetTool == AnnotationConfig.SelectableAnnotationTool.LINE) {
                LibConfiguration.ANNOTATION_COLOR_FIGURE = AnnotationConfig.ANNOTATION_COLOR_LINE;
                LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER = AnnotationConfig.ANNOTATION_COLOR_LINE;
                LibConfiguration.ANNOTATION_BORDERWIDTH_FIGURE = AnnotationConfig.ANNOTATION_BORDERWIDTH_LINE;
                LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER_EXISTS = AnnotationConfig.POLYGON_FILL_COLOR;
            }
        }
        else if(mode == AnnotationConfig.DrawToolMode.ERASER) {
            targetTool = AnnotationConfig.SelectableAnnotationTool.OBJECT_ERASER;
        }
        else if(mode == AnnotationConfig.DrawToolMode.TEXTBOX) {
            // The font size is doubled on the way in, so a text-box size of 12 becomes 24, and the
            // text box gets no border.
            targetTool = AnnotationConfig.SELECTED_TEXTBOX_TYPE;
            LibConfiguration.ANNOTATION_COLOR_TEXTBOX = AnnotationConfig.ANNOTATION_COLOR_TEXTBOX;
            LibConfiguration.ANNOTATION_FONTSIZE_TEXTBOX = AnnotationConfig.ANNOTATION_TEXTSIZE_TEXTBOX * 2;
            LibConfiguration.ANNOTATION_BORDERWIDTH_TEXTBOX = 0;
        }

        // v must be a RadioButton; startAnnotationWork is only called from toolbar clicks, and any
        // other view type makes this cast throw.
        RadioButton draw_tool_toggle = (RadioButton)v;

        // For the COLOR mode targetTool stays null, so only the palette is shown and none of the
        // tool branches below run.
        if (mode == AnnotationConfig.DrawToolMode.COLOR) {
            showAnnotationToolBox(draw_tool_toggle, mode);
        }

        // after a shape is drawn, switch back to the select tool
        Workable returnToolMode = new Workable<Annotation>() {
            @Override
            public void work(Annotation t) {
                ((RadioButton)activity.findViewById(R.id.draw_tool_select)).performClick();
            }
        };

        // PEN and LIGHTPEN only switch the overlay to mode 1; the shape tools hand returnToolMode
        // to the PDFView start call.
        if(targetTool == AnnotationConfig.SelectableAnnotationTool.PEN) {

            annotationUtilView.setMode(1);

            Toast.makeText(context, "\ud654\uba74\uc5d0 \uadf8\ub9ac\uc138\uc694", Toast.LENGTH_SHORT).show();
        }
        else if(targetTool == AnnotationConfig.SelectableAnnotationTool.LIGHTPEN) {

            annotationUtilView.setMode(1);

        }
        else if(targetTool == AnnotationConfig.SelectableAnnotationTool.CIRCLE) {
            pdfView.addAnnotationOvalStart(returnToolMode);
        }
        else if(targetTool == AnnotationConfig.SelectableAnnotationTool.TRIANGLE) {
            // The number passed is the polygon's side count: 3 for the triangle, 5 for the
            // pentagon and 6 for the hexagon.
            pdfView.addAnnotationPolygonStart(3, returnToolMode);
        }
        else if(targetTool == AnnotationConfig.SelectableAnnotationTool.RECTANGLE) {
            pdfView.addAnnotationRectangleStart(returnToolMode);
        }
        else if(targetTool == AnnotationConfig.SelectableAnnotationTool.PENTAGON) {
            pdfView.addAnnotationPolygonStart(5, returnToolMode);
        }
        else if(targetTool == AnnotationConfig.SelectableAnnotationTool.HEXAGON) {
            pdfView.addAnnotationPolygonStart(6, returnToolMode);
        }
        else if(targetTool == AnnotationConfig.SelectableAnnotationTool.LINE) {
            pdfView.addAnnotationLineStart(returnToolMode);
        }
        else if(targetTool == AnnotationConfig.SelectableAnnotationTool.OBJECT_ERASER) {

            // Object eraser puts the overlay in mode 2 and closes any freehand stroke still open:
            // it is confirmed when it has something to undo, otherwise cancelled.
            annotationUtilView.setMode(2);

            InkAnnotation ink = pdfView.getAnnotationService().getNowCreatingFreehand();
            if(ink != null)
            {
                if(ink.canUndo())
                    pdfView.addAnnotationFreehandEndConfirm(ink);
                else
                    pdfView.addAnnotationFreehandEndCancel(ink);
            }
        }
        else if(targetTool == AnnotationConfig.SelectableAnnotationTool.ALL_ERASER) {
            AnnotationToolBoxDialog.deleteAllAnnotationOnScreen(pdfView);
        }
        else if(targetTool == AnnotationConfig.SelectableAnnotationTool.TEXTBOX) {
            pdfView.addAnnotationTypeWriterStart();
        }
    }

    /**
     * Resets the overlay to mode 0 and closes any freehand stroke in progress. Deselection,
     * context-menu removal and clearing the drag listener are posted to the view's queue, so they
     * run after the current event; the posted code checks pdfView again because closeReader may
     * have cleared it by then.
     */
    private void stopAnnotationWork() {

        if(annotationUtilView != null) annotationUtilView.setMode(0);

        if(pdfView != null) {

            // finish any freehand drawing still in progress
            InkAnnotation ink = pdfView.getAnnotationService().getNowCreatingFreehand();
            // A NullPointerException while ending the stroke is printed and swallowed, so the
            // deselection below is still posted.
            try {
                if (ink != null) {
                    if (ink.canUndo())
                        pdfView.addAnnotationFreehandEndConfirm(ink);
                    else
                        pdfView.addAnnotationFreehandEndCancel(ink);
                }
            }catch (NullPointerException e)
            {
                e.printStackTrace();
            }

            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    if(pdfView != null) {
                        pdfView.deactivateContextMenu();
                        pdfView.deselectAnnotation();
                        pdfView.getInteractionService().setDragListener(null);
                    }
                }
            });

        }

    }

    /**
     * Shows a new AnnotationToolBoxDialog anchored to the toolbar button, replacing any open one.
     * A null mode shows nothing.
     */
    private void showAnnotationToolBox(View anchor, AnnotationConfig.DrawToolMode mode) {

        if (mode == null)
            return;

        if (annotationToolBox != null)
            annotationToolBox.dismiss();

        annotationToolBox = new AnnotationToolBoxDialog(context);

        annotationToolBox.setToolMode(mode);
        annotationToolBox.setAnchor(anchor);
        annotationToolBox.setPdfView(pdfView);
        annotationToolBox.setHideSystemUi(true);

        if (mode == AnnotationConfig.DrawToolMode.COLOR) {
            annotationToolBox.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // On dismiss, the selected colour is rebuilt with full alpha before being
                    // compared with the palette. For example, a half-transparent copy of colour 06
                    // still matches 06 and gets the black background. A colour matching none of
                    // the five entries leaves the button background unchanged.
                    int color_selected = AnnotationToolBoxDialog.getSelectedColor();
                    int color_android = Color.rgb(Color.red(color_selected), Color.green(color_selected), Color.blue(color_selected));

                    if (color_android == Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_01)) {
                        activity.findViewById(R.id.draw_tool_color).setBackgroundResource(R.drawable.viewer_top_btn_color_green);
                    } else if (color_android == Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_02)) {
                        activity.findViewById(R.id.draw_tool_color).setBackgroundResource(R.drawable.viewer_top_btn_color_red);
                    } else if (color_android == Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_05)) {
                        activity.findViewById(R.id.draw_tool_color).setBackgroundResource(R.drawable.viewer_top_btn_color_white);
                    } else if (color_android == Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_06)) {
                        activity.findViewById(R.id.draw_tool_color).setBackgroundResource(R.drawable.viewer_top_btn_color_black);
                    } else if (color_android == Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_07)) {
                        activity.findViewById(R.id.draw_tool_color).setBackgroundResource(R.drawable.viewer_top_btn_color_yellow);
                    }
                }
            });
        }

        annotationToolBox.show();
    }

    /**
     * Handles a menu tap from AnnotationMenuService. Nothing happens unless an annotation or some
     * text is selected. Codes 101 to 106 go to the colour, edit, properties, delete, copy and open
     * handlers; any other code clears the selection instead.
     */
    @Override
    public void onClickMenu(int menuType, RectF anchor, PointF edge) {

        boolean doEvents = true;

        String selectedId = pdfView.getSelectedAnnotationId();
        String selectedText = pdfView.getSelectedText();
        // nothing selected: no annotation and no text
        if (TextUtils.isEmpty(selectedId) && TextUtils.isEmpty(selectedText))
            return;

        switch (menuType) {
            case 101:
                menuColor(selectedId, selectedText, anchor);
                break;

            case 102:
                menuEdit(selectedId);
                break;

            case 103:
                menuProperties();
                break;

            case 104:
                menuDelete(selectedId);
                break;

            case 105:
                menuCopy(selectedId, selectedText);
                break;

            case 106:
                menuOpen(selectedId);
                break;

            default:
                doEvents = false;
                break;
        }

        // For an unknown code, a selected annotation is deselected in preference to disposing the
        // text selection; only one of the two is cleared.
        if(!doEvents) {
            if (!TextUtils.isEmpty(selectedId)) {
                pdfView.deselectAnnotation();
            }
            else if ( (!TextUtils.isEmpty(selectedText))) {
                pdfView.disposeTextSelection();
            }
        }
    }

    /**
     * A selected annotation on the current page is recoloured and deselected. Otherwise selected
     * text gets a new highlight in that colour.
     */
    @Override
    public void onClickColor(int color) {
        String selectedId = this.pdfView.getSelectedAnnotationId();

        if (!TextUtils.isEmpty(selectedId)) {

            pdfView.updateAnnotationColor(pdfView.getPage(), selectedId, color);
            pdfView.deselectAnnotation();
        }
        else if (pdfView.isTextSelected()) {

            // The highlight colour is a global LibConfiguration value, so it stays set for later
            // highlights until something else changes it.
            LibConfiguration.ANNOTATION_COLOR_HIGHLIGHT = color;
            pdfView.addAnnotationHighlightForSelectedText();
            pdfView.disposeTextSelection();
        }
    }


    /**
     * Menu codes produced by getToolMenu and passed to AnnotationMenuService. NONE and
     * NO_SELECTION mean no colour menu; HIGHLIGHT_TEXT is used only for a text selection.
     */
    private final static int ANNOTATIONMENU_TOOL_NONE = 0;
    private final static int ANNOTATIONMENU_TOOL_NO_SELECTION = 1;
    private final static int ANNOTATIONMENU_TOOL_INK = 2;
    private final static int ANNOTATIONMENU_TOOL_SHAPE = 3;
    private final static int ANNOTATIONMENU_TOOL_TEXTBOX = 4;
    private final static int ANNOTATIONMENU_TOOL_IMAGE = 5;
    private final static int ANNOTATIONMENU_TOOL_NOTE = 6;
    private final static int ANNOTATIONMENU_TOOL_HIGHLIGHT = 7;
    private final static int ANNOTATIONMENU_TOOL_HIGHLIGHT_TEXT = 8;

    /**
     * Maps the selected annotation's class to a menu code. No selection gives NO_SELECTION, and a
     * class not in the list gives NONE. Line, circle, square and polygon annotations all map to
     * SHAPE.
     */
    private int getToolMenu() {

        Annotation a = pdfView.getAnnotationService().getSelected();

        if (a == null)
            return ANNOTATIONMENU_TOOL_NO_SELECTION;
        else if (a instanceof InkAnnotation)
            return ANNOTATIONMENU_TOOL_INK;
        else if (a instanceof FreeTextAnnotation)
            return ANNOTATIONMENU_TOOL_TEXTBOX;
        else if (a instanceof LineAnnotation || a instanceof CircleAnnotation || a instanceof SquareAnnotation)
            return ANNOTATIONMENU_TOOL_SHAPE;
        else if (a instanceof PolygonAnnotation)
            return ANNOTATIONMENU_TOOL_SHAPE;
        else if (a instanceof ImageAnnotation)
            return ANNOTATIONMENU_TOOL_IMAGE;
        else if (a instanceof TextAnnotation)
            return ANNOTATIONMENU_TOOL_NOTE;
        else if (a instanceof HighlightAnnotation)
            return ANNOTATIONMENU_TOOL_HIGHLIGHT;
        else
            return ANNOTATIONMENU_TOOL_NONE;
    }

    /**
     * Non-note annotations are deleted at once. A note with no user data, or without an EX_ICON
     * value, is also deleted at once. A MYLINK or PANSEO note is deleted only after the user
     * confirms.
     */
    private void menuDelete(final String selectedId) {

        if (getToolMenu() == ANNOTATIONMENU_TOOL_NOTE) {

            Map<String, Object> ins = pdfView.getAnnotationUserDataList(pdfView.getPage(), selectedId);

            if (AssignChecker.isEmpty(ins)) {
                pdfView.deleteAnnotation(pdfView.getPage(), selectedId);
                return;
            }

            String existsIcon = (String) ins.get("EX_ICON");
            if (!AssignChecker.isAssigned(existsIcon)) {
                pdfView.deleteAnnotation(pdfView.getPage(), selectedId);
                return;
            } else {
                String msg = null;
                // A note whose EX_ICON is assigned but is neither MYLINK nor PANSEO leaves msg
                // null, so no dialog appears and the note is not deleted.
                if (existsIcon.equals("MYLINK")) {
                    msg = context.getString(R.string.viewer_confirm_delete_mylink);
                } else if (existsIcon.equals("PANSEO")) {
                    msg = context.getString(R.string.viewer_confirm_delete_board);
                }

                if (msg != null) {
                    BizMsgDialog.dialogBox(context, msg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pdfView.deleteAnnotation(pdfView.getPage(), selectedId);
                        }
                    }, null);
                }
            }
        } else {
            pdfView.deleteAnnotation(pdfView.getPage(), selectedId);
        }
    }

    /**
     * Only a note with an EX_URL user data value does anything: the URL is opened with
     * ACTION_VIEW. If no app can handle it, the error is logged and nothing else happens.
     */
    private void menuOpen(String selectedId) {

        if (getToolMenu() == ANNOTATIONMENU_TOOL_NOTE) {

            int page = pdfView.getPage();
            Map<String, Object> ins = pdfView.getAnnotationUserDataList(page, selectedId);
            LogEx.d("userdata : " + ins);

            if (AssignChecker.isEmpty(ins)) {
                return;
            }

            String exLink = (String) ins.get("EX_URL");
            if (!AssignChecker.isAssigned(exLink)) {

                return;

            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(exLink));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LogEx.e(TAG, e.toString());
                }

            }
        }
    }

    /**
     * When no annotation is recognised but text is selected, the text-highlight palette is shown.
     * A recognised annotation gets its own palette, and with neither the method does nothing.
     */
    private void menuColor(final String selectedId, final String seletedText, final RectF anchor) {
        int toolMenu = getToolMenu();
        if ((toolMenu == ANNOTATIONMENU_TOOL_NO_SELECTION || toolMenu == ANNOTATIONMENU_TOOL_NONE) &&
                !TextUtils.isEmpty(seletedText)) {
            toolMenu = ANNOTATIONMENU_TOOL_HIGHLIGHT_TEXT;
        }

        if (toolMenu != ANNOTATIONMENU_TOOL_NO_SELECTION && toolMenu != ANNOTATIONMENU_TOOL_NONE) {
            annotationMenuService.showColorView(anchor, toolMenu, 0);
        }
    }

    /**
     * Only a selected text box can be edited; other annotation types ignore the edit menu.
     */
    private void menuEdit(final String selectedId) {

        if (getToolMenu() == ANNOTATIONMENU_TOOL_TEXTBOX) {
            pdfView.editSelectedTextBoxContents();
        }
    }

    /**
     * Copies the selected text if there is any, otherwise the selected annotation's contents on
     * the current page. An empty result leaves the clipboard unchanged.
     */
    private void menuCopy(String selectedId, String selectedText) {

        String text = selectedText;

        if (TextUtils.isEmpty(selectedText)) {
            text = pdfView.getAnnotationContents(pdfView.getPage(), selectedId);
        }

        if (!TextUtils.isEmpty(text)) {

            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip is plain text with an empty label.
            ClipData clip = ClipData.newPlainText("", text);
            clipboard.setPrimaryClip(clip);
        }
    }

    private void menuProperties() {
        ViewerUtils.openAnnotationPropertyDialog(context, pdfView);
    }

    /**
     * Closes the menu if it is showing, then returns true when the id is empty or the annotation
     * is a text box. It returns false for a note and true for every other type.
     */
    @Override
    public boolean onActivateContextMenuForSelectedAnnotation(RectF anchor) {

        if (annotationMenuService.isShow()) {
            annotationMenuService.close();
        }

        final String selectedId = pdfView.getSelectedAnnotationId();
        final int page = pdfView.getPage();

        if (TextUtils.isEmpty(selectedId))
            return true;

        int toolId = getToolMenu();

        if (toolId == ANNOTATIONMENU_TOOL_TEXTBOX) {
            return true;
        }

        return toolId != ANNOTATIONMENU_TOOL_NOTE;
    }

    /**
     * When the annotation menu is already showing, it returns true without opening it again.
     * Otherwise a non-empty selection opens the text-highlight menu at the anchor; every path
     * returns true.
     */
    @Override
    public boolean onActivateContextMenuForSelectedText(RectF anchor) {

        if (annotationMenuService.isShow())
            return true;

        final String selectedText = pdfView.getSelectedText();

        if (TextUtils.isEmpty(selectedText))
            return true;

        else {
            annotationMenuService.show(anchor, null, ANNOTATIONMENU_TOOL_HIGHLIGHT_TEXT, null, null);
        }
        return true;
    }

    /**
     * Closes the annotation menu whenever the PDFView drops its context menu, so the two never
     * stay out of step.
     */
    @Override
    public void onDeactivateContextMenu() {
        if (annotationMenuService.isShow()) {
            annotationMenuService.close();
        }
    }

    /**
     * Reading the stored name here means a board that was named in an earlier session is saved
     * without asking for a name again on exit.
     */
    public void onOpenCompleted(PDFViewEvent event) {
        loadUserData();
    }

    /**
     * A single tap on the page clicks the select button, which stops any drawing tool and
     * highlights select.
     */
    public void onSingleTapUp(PDFViewEvent event) {

        ((RadioButton)activity.findViewById(R.id.draw_tool_select)).performClick();

    }

    public void onDoubleTapUp(PDFViewEvent event) {

    }

    public void onLongPress(PDFViewEvent event) {

    }

    public void onLinkTapped(PDFViewEvent event) {

    }

    /**
     * Returns false for every selection change; the remaining view and annotation callbacks do
     * nothing.
     */
    public boolean onSelectedAnnotationChanging(AnnotationEvent event) {
        return false;
    }

    public void onSelectedAnnotationChanged(AnnotationEvent event) {

    }

    public void onViewUpdated(PDFViewEvent event) {
    }

    public void onPageChanged(PDFViewEvent event) {

    }

    public void onZoomChanged(PDFViewEvent event) {

    }

    public void onSavedAs(PDFViewEvent event) {

    }

    public void onColumnFitActivated(PDFViewEvent event){}

    public void onColumnFitDeactivated(PDFViewEvent event){}

    public void onPredrawnAnnotationBitmapInvalidated(AnnotationEvent event){}

    public void onAnnotationTapped(AnnotationEvent event, MotionEvent motionEvent){}

    public void onAnnotationUpdated(AnnotationEvent event) {
    }

    public void onAnnotationAppearenceChanged(AnnotationEvent event) {}

    public void onAnnotationRemoved(AnnotationEvent event) {}

    public void onAnnotationAdded(AnnotationEvent event) {}

    public void onAnnotationImported(AnnotationEvent event) {}

    public void onAnnotationFlattened(AnnotationEvent event) {}

    public void onAnnotationsAllInvalidated() {}

    public void onAnnotationLookuped(AnnotationEvent event){}
}
