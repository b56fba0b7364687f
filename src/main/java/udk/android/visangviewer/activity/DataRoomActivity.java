/*
 * Lists the reference files for one chapter of a textbook and opens a tapped file in another app.
 * initIntent reads the PDF path, chapter, textbook code and class name, sends a screen view to
 * Google Analytics, and lists the chosen folder into FileListArray. ListViewAdapter shows each
 * name with an icon chosen by its extension. onItemClick rebuilds the same folder path, wraps the
 * file in a FileProvider content URI with read and write grants, logs an event, and launches
 * ACTION_VIEW. Orientation follows a tablet check that runs getprop, and initSystemUi keeps the
 * navigation bar hidden.
 */
package udk.android.visangviewer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.analytics.HitBuilders;
import com.visang.smart_teaching.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import udk.android.visangviewer.VisangPDFApplication;
import udk.android.visangviewer.biz.TocStore;
import udk.android.visangviewer.dialog.FileDownloadDialog;
import udk.android.visangviewer.dialog.WifiWarringDialog;
import udk.android.visangviewer.utils.BizUtil;

public class DataRoomActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Intent extra keys; CHAPTER must hold a decimal integer string because initIntent parses it.
     */
    public static final String OPEN_PDF_PATH = "OPEN_PDF_PATH";
    public static final String CHAPTER = "CHAPTER";
    public static final String TEXT_BOOK_CODE = "TEXT_BOOK_CODE";
    public static final String CLASS_NAME = "CLASS_NAME";
    public TocStore tocStore;
    private Context context;
    private ListViewAdapter adapter;
    private ListView listView;
    private String openPdfPath;
    private String openPdfChapter;
    private String textbookcode;
    private String classname;
    private int clickposition;
    private ArrayList<String> TitleListArray = new ArrayList<String>();
    /**
     * Holds bare file names in listFiles order; the adapter and onItemClick both index it by row
     * position.
     */
    private ArrayList<String> FileListArray = new ArrayList<String>();
    private View.OnClickListener OKListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };
    private FileDownloadDialog filedownloaddialog;
    private WifiWarringDialog wifidialog;
    /**
     * Dismisses the Wi-Fi warning dialog, but only when the click comes from its cancel button id.
     */
    private View.OnClickListener CancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.dialog_wifi_warring_cancel_btn:
                    wifidialog.dismiss();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        // 태블릿/핸드폰 단말 여부에 따라 화면방향지정
        if (checkTabletDeviceWithProperties())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        setContentView(R.layout.activity_dataroom); // 레이아웃 설정
        ImageView MoveBackBtn = (ImageView) findViewById(R.id.data_room_title_back_btn);
        MoveBackBtn.setOnClickListener(this);

        // initIntent fills the list and may finish early; initSystemUi then adjusts the decor view
        // of the window set up above.
        initIntent(); // 기본 설정
        initSystemUi(); // 시스템 UI 설정
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.data_room_title_back_btn:
                finish();
                break;
        }
    }

    private void initIntent() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        openPdfPath = extras.getString(OPEN_PDF_PATH);
        // If CHAPTER is not a decimal string, Integer.parseInt throws NumberFormatException.
        openPdfChapter = String.valueOf(Integer.parseInt(extras.getString(CHAPTER))); // 정수형으로 변환해 앞의 0 제거 (01 -> 1)
        textbookcode = extras.getString(TEXT_BOOK_CODE);
        classname = extras.getString(CLASS_NAME);

        // Relies on VisangPDFApplication.onCreate having already set the static tracker.
        VisangPDFApplication.tracker.setScreenName("자료실" + "+" + classname); // 소챕터명 전송.
        VisangPDFApplication.tracker.send(new HitBuilders.ScreenViewBuilder().build());
        File myfile;
        String folderPath = new File(openPdfPath).getParentFile().getAbsolutePath();

        // For textbook code "H0IP2501", openPdfPath itself is treated as a directory holding
        // "refcommon". Every other code uses "<parent>/ch<chapter>/ref_data", so chapter "03" with
        // "/x/book/main.pdf" gives "/x/book/ch3/ref_data".
        if (textbookcode.equals("H0IP2501"))
            myfile = new File(openPdfPath + "/refcommon");
        else {
            myfile = new File(folderPath + "/ch" + openPdfChapter + "/ref_data");
        }

        // listFiles returns null when the folder is missing or is not a directory, which triggers
        // the toast; an empty folder gives an empty list instead.
        File[] files = myfile.listFiles();

        if (files == null) {
            Toast.makeText(this, "자료가 없는 단원입니다.", Toast.LENGTH_SHORT).show();
            // finish only schedules the close, so the adapter below is still built, with no rows.
            finish();

        } else {
            for (int i = 0; i < files.length; i++) {
                FileListArray.add(files[i].getName()); // 자료실 폴더 내부 화일명을 리스트에 입력.
            }
        }
        adapter = new ListViewAdapter();

        listView = findViewById(R.id.data_room_add_listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    private void initSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final View decorView = getWindow().getDecorView();
            // Adds hide-navigation and immersive-sticky to the current flags, so a swipe shows the
            // bars only briefly.
            final int flags = (getWindow().getDecorView().getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // 네비게이션 바 잠깐 나타나게
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            decorView.setSystemUiVisibility(flags);
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(int visibility) {

                    // When the system clears the hide flag, for example after a touch, the same
                    // flags are applied again.
                    if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    /**
     * Runs "getprop ro.build.characteristics" and reads up to 1024 bytes of its output. It returns
     * true only when that text contains "tablet" in any case, as in "nosdcard,tablet"; any failure
     * gives false. The process is destroyed in finally, and the method is static so onCreate can
     * call it before the layout exists.
     */
    public static boolean checkTabletDeviceWithProperties() {
        boolean isTablet = false;
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("getprop ro.build.characteristics");

            InputStream in = p.getInputStream();
            byte[] b = new byte[1024];
            in.read(b);
            in.close();

            // Unread bytes stay zero and become NUL characters, which do not affect the contains
            // check.
            String rev = new String(b);
            if (rev.toLowerCase().contains("tablet")) {
                isTablet = true;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (p != null) {
                p.destroy();
            }
        }
        return isTablet;
    }

    /**
     * Starts PdfViewerActivity with the full path and page under the keys OPEN_PDF_PATH and
     * OPEN_PDF_PAGE.
     */
    private void goPdfActivity(String pdfFile, int page) {
        Intent i = new Intent(this, PdfViewerActivity.class);
        i.putExtra("OPEN_PDF_PATH", pdfFile);
        i.putExtra("OPEN_PDF_PAGE", page);
        startActivity(i);
    }

    // 리스트 항목 클릭 시 해당 자료 파일을 외부 앱으로 연다.
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        File myfile;

        String folderPath = new File(openPdfPath).getParentFile().getAbsolutePath();

        // The extension is the text after the last dot; a name with no dot gives -1, and
        // substring(0) returns the whole name.
        int pos = FileListArray.get(position).lastIndexOf(".");
        String extension = FileListArray.get(position).substring(pos + 1);

        String mimeType = BizUtil.getMimeType(FileListArray.get(position));

        // Uses the same path rule as initIntent, so the two must stay in sync or taps open the
        // wrong folder.
        if (textbookcode.equals("H0IP2501"))
            myfile = new File(openPdfPath + "/refcommon/" + FileListArray.get(position));
        else {
            myfile = new File(folderPath + "/ch" + openPdfChapter + "/ref_data/" + FileListArray.get(position));
        }

        // The authority must match a FileProvider declared in the manifest, and the file must lie
        // under one of its configured paths. Otherwise getUriForFile throws
        // IllegalArgumentException before the try block below.
        Uri uri = FileProvider.getUriForFile(DataRoomActivity.this, "com.visang.smart_teaching.provider", myfile);
        intent.setDataAndType(uri, mimeType);

        sendEventGoogleAnalytics("자료실", "파일 열기", classname + "+" + FileListArray.get(position)); // 소챕터명, 파일명 전송.

        // The grant flags let the receiving app read and write the content URI. If no app handles
        // the MIME type, startActivity throws and the toast is shown instead.
        try {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivity(intent);
        } catch (Exception e) {
            Log.e("FileManager : ", e.getMessage());
            Toast.makeText(this, "지원하지 않는 파일입니다.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches the tracker through getDefaultTracker so it is created if still null, then sends the
     * three arguments as category, action and label.
     */
    public void sendEventGoogleAnalytics(String eventname, String eventaction, String eventlabel) {
        VisangPDFApplication.tracker = VisangPDFApplication.getDefaultTracker();
        VisangPDFApplication.tracker.send(new HitBuilders.EventBuilder()
                .setCategory(eventname)
                .setAction(eventaction)
                .setLabel(eventlabel)
                .build());
    }

    // 리스트뷰 구현을 위한 Adapter
    public class ListViewAdapter extends BaseAdapter {
        /**
         * Count and rows are read straight from FileListArray, so the list follows that array's
         * order and size.
         */
        private ArrayList<ListViewItem> listViewItemList = new ArrayList<ListViewItem>();

        @Override
        public int getCount() {
            return FileListArray.size();
        }

        @Override
        public Object getItem(int position) {
            return FileListArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Each row id is simply its position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            // 리스트 항목 레이아웃 Inflater
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.layout_dataroom_listview_listitem, parent, false);
            }

            File myfile = new File(openPdfPath.substring(0, openPdfPath.length() - 9) + "ch" + String.valueOf(position + 1));
            // xml view 객체 설정
            TextView txtView = (TextView) convertView.findViewById(R.id.data_room_list_Textitem);
            ImageView indImg = (ImageView) convertView.findViewById(R.id.data_room_list_image_btn);

            // 파일 이름 표시
            txtView.setText(FileListArray.get(position));

            int pos = FileListArray.get(position).lastIndexOf(".");
            String extension = FileListArray.get(position).substring(pos + 1);

            // Matching ignores case and covers hwp, ppt/pptx, pdf and zip; any other extension
            // shows no icon.
            if (extension.equalsIgnoreCase("hwp")) {
                indImg.setBackgroundResource(R.drawable.icon_data_hwp);
            } else if (extension.equalsIgnoreCase("ppt") || extension.equalsIgnoreCase("pptx")) {
                indImg.setBackgroundResource(R.drawable.icon_data_ppt);
            } else if (extension.equalsIgnoreCase("pdf"))
                indImg.setBackgroundResource(R.drawable.icon_data_pdf);
            else if(extension.equalsIgnoreCase("zip")) {
                indImg.setBackgroundResource(R.drawable.icon_data_zip);
            } else {
                indImg.setBackgroundResource(0);
            }
            return convertView;
        }
    }

    public class ListViewItem {
        private int pagenumber;

        public void setPage(int page) {
            pagenumber = page;
        }

        public int getPage() {
            return pagenumber;
        }
    }
}
