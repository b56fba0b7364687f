/*
 * Shows one PDF full screen in the library's PDFView, with a title bar and an exit button.
 * onCreate reads the file path and start page from the intent, then sets static LibConfiguration
 * switches before the layout inflates the PDFView. It then wires the listeners and opens the file.
 * Media callbacks from the view arrive through OnMediaPopupListener and show either a PopupDialog
 * or PdfPopupActivity, and onDestroy releases the reader before ending the process.
 */
package udk.android.visangviewer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.visang.smart_teaching.R;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.view.pdf.PDFView;
import udk.android.visangviewer.dialog.PopupDialog;
import udk.android.visangviewer.utils.LogEx;
import udk.android.visangviewer.utils.ViewUnbindHelper;

public class DataPdfViewerActivity extends Activity implements PDFView.OnMediaPopupListener {
    private static final String TAG = DataPdfViewerActivity.class.getSimpleName();


    /**
     * Extra keys read by initIntent; a missing page extra reads as 0 through getInt.
     */
    public static final String EXTRA_FILE_PATH = "extra_file_path";
    public static final String EXTRA_OPEN_PAGE = "extra_open_page";

    private PDFView pdfView;
    private String pdfFile;
    private int openPage;
    private Activity activity;
    private Context context;

    /**
     * These are static library settings, so they apply to every PDFView in the process and must be
     * set before setContentView creates the view. The highlight color is ARGB with alpha 0x55,
     * which is 85 of 255.
     */
    private void initConfiguration() {
        LibConfiguration.ZOOM_MIN_DEFAULT_METHOD = 3; // 줌 설정
        LibConfiguration.CONTINUOUS_SCROLL_TYPE = 1; // 스크롤 타입

        LibConfiguration.NOSCROLL_MODE_PAGING_WITH_FLING = false; /* 단일 페이지 뷰를 사용한다면, 페이징 모드로 플링을 사용할 것이지 지정한다. */

        LibConfiguration.CONTINUOUS_SCROLL_SEAMLESS = true;
        LibConfiguration.AUDIO_PLAY_WITH_TEXT_HIGHLIGHT = true; // 오디오 재생시 텍스트 하이라이트 설정


        LibConfiguration.USE_DOUBLE_PAGE_VIEWING = false;
        LibConfiguration.USE_EBOOK_MODE = false;
        LibConfiguration.USE_TOOLBAR = false;
        LibConfiguration.USE_VIEW_MODE = true;
        LibConfiguration.USE_SMART_NAVIGATION = false;  /* 멀티 페이지일때 네비게이터 사용 유무 지정. */
        LibConfiguration.USE_QUIZ = true;
        LibConfiguration.USE_FORM = true;
        LibConfiguration.LINK_HIGHLIGHT = false;
        LibConfiguration.AUDIO_TEXT_HIGHLIGHT_COLOR = 0x55007DC5;
        LibConfiguration.AUDIO_TEXT_HIGHLIGHT_AS_MULTIPLY = false; /* true면 PDF 이미지에 하이라이트 투명 Color를 곱해서해서 글자를 선명하게 한다. */

        LibConfiguration.USE_IN_PDF_SCROLLBAR = true; /* 스크롤바를 PDF파일 내부에 출력할 것인지, 스크롤뷰를 사용해서 출력할 것인지 지정한다. */
        LibConfiguration.SUPPORT_BGM = true; // 배경음을 컨트롤할것인지

        LibConfiguration.USE_MULTIPLE_MEDIA_HANDLE = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Fills pdfFile and openPage, which openPDF later passes to the view.
        initIntent();
        initConfiguration();

        setContentView(R.layout.activity_etc_pdf_viewer);
        activity = this;
        context = this;

        initView();
        openPDF();
    }

    @Override
    protected void onDestroy() {
        // The reader is released before super.onDestroy. killProcess then ends the whole app
        // process, including any other activities in it, unless a rotation creates this again.
        closeReader();

        super.onDestroy();
        if (!isChangingConfigurations()) android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Closes an open document first and swallows any error so cleanup continues. It then unbinds
     * the view's references and clears the field, so a second call does nothing.
     */
    private void closeReader() {
        if (pdfView != null) {
            if (pdfView.isOpened()) {
                try {
                    pdfView.closePDF();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ViewUnbindHelper.unbindReferences(pdfView);
            pdfView = null;
        }
    }

    private void initIntent() {
        if (getIntent() == null) {
            finish();
        }

        // When extras are absent, pdfFile stays null and openPage stays 0, and openPDF passes
        // those values to the view.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pdfFile = extras.getString(EXTRA_FILE_PATH);
            openPage = extras.getInt(EXTRA_OPEN_PAGE);
        }
    }

    private void initView() {
        // 타이틀 표시
        TextView titleView = findViewById(R.id.etc_viewer_title);
        titleView.setText(R.string.reference_room);

        findViewById(R.id.etc_viewer_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // PDF View
        pdfView = (PDFView) findViewById(R.id.etc_pdfview);

        // Context.getDrawable(int) exists only from API 21, so older devices go through Resources.
        // The drawable must be an animation-list because it is cast to AnimationDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pdfView.setLoadingAnimation((AnimationDrawable) context.getDrawable(R.drawable.loading));
        } else {
            pdfView.setLoadingAnimation((AnimationDrawable) context.getResources().getDrawable(R.drawable.loading));
        }
        pdfView.setOnMediaPopupListener(DataPdfViewerActivity.this);
        // PDF 화면 컨트롤 이벤트
        pdfView.setPDFCloseListener(new PDFView.OnPDFCloseListener() {
            @Override
            public void onRequestPDFClose() {
                activity.finish();
            }
        });
    }

    private void openPDF() {
        // Any exception while opening the file ends the screen instead of leaving an empty viewer.
        try {
            if (pdfView != null) {
                pdfView.openPDF(pdfFile, openPage);
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void onFullScreenStart(View view) {
        LogEx.d(TAG, "onFullScreenStart view : " + view);

        // Same popup as onPopup, but shown with a fullscreen theme.
        new PopupDialog(context, view, android.R.style.Theme_Black_NoTitleBar_Fullscreen).show();
    }

    @Override
    public void onPDFFullScreen(Uri fileUri) {
        LogEx.d(TAG, "onPDFFullScreen file path : " + fileUri.getPath());

    }

    @Override
    public void onFullScreenEnd(View view) {
    }

    @Override
    public void onPDFHiddenWindow(Uri fileUri) {
        LogEx.d(TAG, "onPDFHiddenWindow file path : " + fileUri.getPath());

    }

    @Override
    public void onPDFPopUp(Uri fileUri, int x, int y, int position, boolean windowfocus) {
        LogEx.d(TAG, "onPDFPopUp file path : " + fileUri.getPath());

        // Opens the embedded file's path in PdfPopupActivity under the extra "extra_file_name".
        Intent intent = new Intent(activity, PdfPopupActivity.class);
        intent.putExtra("extra_file_name", fileUri.getPath());
        startActivity(intent);
    }

    @Override
    public void onPopup(View view, int x, int y, int position, boolean windowfocus) {
        LogEx.d(TAG, "onPopup view : " + view);

        // 팝업 띄우기 시작
        new PopupDialog(context, view).show();
    }

    @Override
    public void onPopdown(View view) {

    }

}
