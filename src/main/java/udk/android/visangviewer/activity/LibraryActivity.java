/*
 * Shows the textbooks listed in mobile_config.json as a grid, either filtered by the stored school
 * level and subject or limited to books that are on the device or flagged as added. On first run
 * it unpacks the bundled assets into the contents directory. A tap then checks the server for a
 * newer version, opens the local viewer, or hands off to an external viewer app or a browser page.
 * Per-code preference files hold "Y"/"N" flags that the list filter, grid cells, delete dialog and
 * viewer-app results all read and write. The three lists filled by fullArray or mybookArray are
 * index-aligned, and the adapter and click handlers read the same position from each; dialog
 * buttons come back through two shared listeners that switch on the clicked view id.
 */
package udk.android.visangviewer.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.visang.smart_teaching.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import udk.android.util.CloseUtil;
import udk.android.visangviewer.VisangPDFApplication;
import udk.android.visangviewer.conf.AppConfig;
import udk.android.visangviewer.dialog.DeleteLibraryDialog;
import udk.android.visangviewer.dialog.DeleteListDialog;
import udk.android.visangviewer.dialog.FileDownloadCancelDialog;
import udk.android.visangviewer.dialog.FileDownloadDialog;
import udk.android.visangviewer.dialog.LowVolumeDialog;
import udk.android.visangviewer.dialog.NetworkWarningDialog;
import udk.android.visangviewer.dialog.UpdateCheckDialog;
import udk.android.visangviewer.dialog.WifiWarringDialog;
import udk.android.visangviewer.view.LibraryGridView;

/**
 * Serves as its own click listener for the two tab radio buttons and the class-change button, and
 * as the grid's item click listener.
 */
public class LibraryActivity extends Activity implements OnClickListener,
        OnItemClickListener {

    /**
     * The adapter is built once in onCreate; setAdapter is called again whenever list contents or
     * flags change, which makes the grid rebuild every cell.
     */
    private LibraryGridView gridView;
    private GridViewAdapter gridAdapter;

    /**
     * These three lists are parallel: index i in each describes the same config entry. Icon paths
     * are stored with their first two characters already dropped, while ebook values are stored
     * whole and every reader strips the first two characters itself.
     */
    private ArrayList<String> IconArray = new ArrayList<String>();
    private ArrayList<String> TitleArray = new ArrayList<String>();
    private ArrayList<String> pdfPathArray = new ArrayList<String>();

    /**
     * Read from the "school" and "class" preference files in onCreate; they feed the header text
     * and the fullArray filter, and become empty strings if nothing was stored.
     */
    private String SchoolGrade;
    private String ClassNmae;

    /**
     * Holds the "subject" array of the config; initjsonparse replaces it before each list rebuild,
     * and a failed parse leaves the previous value, which before the first successful parse is
     * null.
     */
    private JSONArray ebookArray;

    private JSONArray tempebookArray;
    private JSONArray tempebookArray2;

    /**
     * ismybook becomes true when any listed book is on the device or flagged "Y"; onResume reads
     * it to pick the tab and resets it. selectgrade comes from the launching intent, and true
     * forces the full class list.
     */
    private Boolean ismybook = false;
    private Boolean selectgrade = false;

    private Context context;

    /**
     * Time of the last back press that showed the exit toast; FINSH_INTERVAL_TIME is the 2000 ms
     * window for the second press.
     */
    private long backPressedTime = 0;
    private final long FINSH_INTERVAL_TIME = 2000;

    /**
     * Grid position of the last tapped or delete-pressed cell; the dialog listeners read it later,
     * after the user answers, so it must be set before any of those dialogs is shown.
     */
    private int clickposition;

    /**
     * Each preference file is named after a code and holds a single key of the same name: "N" by
     * default, "Y" once the book has been added through a browser page or the external viewer app.
     */
    private SharedPreferences H0EN1600, H0EN1500, H0EN1402, E0IP0205,
            E0IP0206, E0IP0305, E0IP0306, E0IP0705, E0IP0706, E0IP0105,
            E0IP0106;

    /**
     * Eight characters cut from the tapped book's path, lowercased; hasUpdate and
     * TitleListActivity set it, and the download dialog and onActivityResult read it afterwards.
     */
    private String classcode;

    /**
     * Written from the worker thread in hasUpdate and reset to false before the update dialog is
     * shown or when the user declines the update.
     */
    private Boolean HasUpdate = false;

    /**
     * Each dialog is kept in a field so the shared OKListener and CancelListener can dismiss or
     * act on whichever one raised the click.
     */
    private DeleteLibraryDialog deletelibrarydialog;
    private FileDownloadDialog filedownloaddialog;
    private FileDownloadCancelDialog filedownloadcanceldialog;
    private UpdateCheckDialog updatecheckdialog;
    private WifiWarringDialog wifidialog;
    private LowVolumeDialog lowvolumedialog;
    private NetworkWarningDialog networkwarningdialog;
    private DeleteListDialog deletelistdialog;

    /**
     * Request codes tell apart the two results the external viewer app returns to
     * onActivityResult; the package name is used for both the install check and the explicit
     * component intents.
     */
    int REQUEST_CHECK = 10;
    int REQUEST_DELETE = 11;
    String viewerPackageName = "com.visang.smart_teaching.pubple";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps a context reference so anonymous listeners and the worker thread can build dialogs
        // and reach system services.
        super.onCreate(savedInstanceState);
        context = this;


        // Tablet detection picks both the layout and a locked landscape or portrait orientation;
        // both layouts must contain the same view ids that are looked up below.
        if (checkTabletDeviceWithProperties()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            setContentView(R.layout.activity_library_tablet);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            setContentView(R.layout.activity_library);
        }

        // Mode 0 is MODE_PRIVATE; a missing key yields "", which later produces no grade or group
        // codes in fullArray.
        SharedPreferences school = getSharedPreferences("school", 0);
        SharedPreferences getclass = getSharedPreferences("class", 0);
        SchoolGrade = school.getString("school", "");
        ClassNmae = getclass.getString("class", "");

        H0EN1600 = getSharedPreferences("H0EN1600", 0);
        H0EN1500 = getSharedPreferences("H0EN1500", 0);

        // First-run default: when the flag is missing, the file is wiped and the flag is written
        // as "N", so later checks compare against "Y" or "N" and never against an empty value.
        if (H0EN1600.getString("H0EN1600", "").isEmpty()) {

            SharedPreferences.Editor edit = H0EN1600.edit();
            edit.clear();
            edit.commit();
            edit.putString("H0EN1600", "N");
            edit.commit();
        }

        if (H0EN1500.getString("H0EN1500", "").isEmpty()) {

            SharedPreferences.Editor edit = H0EN1500.edit();
            edit.clear();
            edit.commit();
            edit.putString("H0EN1500", "N");
            edit.commit();
        }

        H0EN1402 = getSharedPreferences("H0EN1402", 0);
        E0IP0205 = getSharedPreferences("E0IP0205", 0);
        E0IP0206 = getSharedPreferences("E0IP0206", 0);
        E0IP0305 = getSharedPreferences("E0IP0305", 0);
        E0IP0306 = getSharedPreferences("E0IP0306", 0);
        E0IP0705 = getSharedPreferences("E0IP0705", 0);
        E0IP0706 = getSharedPreferences("E0IP0706", 0);
        E0IP0105 = getSharedPreferences("E0IP0105", 0);
        E0IP0106 = getSharedPreferences("E0IP0106", 0);

        // The same first-run default is applied to the nine remaining code files; each is wiped
        // and set to "N" only when its key is still empty.
        if (H0EN1402.getString("H0EN1402", "").isEmpty()) {

            SharedPreferences.Editor edit = H0EN1402.edit();
            edit.clear();
            edit.commit();
            edit.putString("H0EN1402", "N");
            edit.commit();
        }

        if (E0IP0205.getString("E0IP0205", "").isEmpty()) {

            SharedPreferences.Editor edit = E0IP0205.edit();
            edit.clear();
            edit.commit();
            edit.putString("E0IP0205", "N");
            edit.commit();
        }

        if (E0IP0206.getString("E0IP0206", "").isEmpty()) {

            SharedPreferences.Editor edit = E0IP0206.edit();
            edit.clear();
            edit.commit();
            edit.putString("E0IP0206", "N");
            edit.commit();
        }

        if (E0IP0305.getString("E0IP0305", "").isEmpty()) {

            SharedPreferences.Editor edit = E0IP0305.edit();
            edit.clear();
            edit.commit();
            edit.putString("E0IP0305", "N");
            edit.commit();
        }

        if (E0IP0306.getString("E0IP0306", "").isEmpty()) {

            SharedPreferences.Editor edit = E0IP0306.edit();
            edit.clear();
            edit.commit();
            edit.putString("E0IP0306", "N");
            edit.commit();
        }

        if (E0IP0705.getString("E0IP0705", "").isEmpty()) {

            SharedPreferences.Editor edit = E0IP0705.edit();
            edit.clear();
            edit.commit();
            edit.putString("E0IP0705", "N");
            edit.commit();
        }

        if (E0IP0706.getString("E0IP0706", "").isEmpty()) {

            SharedPreferences.Editor edit = E0IP0706.edit();
            edit.clear();
            edit.commit();
            edit.putString("E0IP0706", "N");
            edit.commit();
        }

        if (E0IP0105.getString("E0IP0105", "").isEmpty()) {

            SharedPreferences.Editor edit = E0IP0105.edit();
            edit.clear();
            edit.commit();
            edit.putString("E0IP0105", "N");
            edit.commit();
        }

        if (E0IP0106.getString("E0IP0106", "").isEmpty()) {

            SharedPreferences.Editor edit = E0IP0106.edit();
            edit.clear();
            edit.commit();
            edit.putString("E0IP0106", "N");
            edit.commit();
        }

        // The header shows "level - class"; the class tab hides it.
        TextView libraryclasstitle = (TextView) findViewById(R.id.library_class_title_text);
        libraryclasstitle.setText(SchoolGrade + " - " + ClassNmae);

        ImageView libraryclasschangebtn = (ImageView) findViewById(R.id.library_class_change_btn);
        libraryclasschangebtn.setOnClickListener(this);

        // Analytics
        VisangPDFApplication.tracker.setScreenName("런처+" + ClassNmae);

        // The screen name is set on the shared tracker before the screen view is built, so the hit
        // carries the current class name.
        VisangPDFApplication.tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Unpack the bundled contents on first run. copyFile deletes dataroom.zip once it is
        // extracted, so the check looks for mobile_config.json, which is copied after it.
        File dataroomfile = new File(
                AppConfig.DEFAULT_CONTENTS_DIR + File.separator
                        + "mobile_config.json");
        // The zip is unpacked before the config is copied, so if the app stops between the two
        // copies the config is still absent and the next start repeats both.
        if (!dataroomfile.exists()) {

            copyFile("dataroom.zip");
            copyFile("mobile_config.json");
        }

        RadioButton RdoBtn_Class = (RadioButton) findViewById(R.id.library_radio_btn_1);
        RadioButton RdoBtn_Mylish = (RadioButton) findViewById(R.id.library_radio_btn_2);

        RdoBtn_Class.setOnClickListener(this);
        RdoBtn_Mylish.setOnClickListener(this);

        // Grid view adapter
        gridView = (LibraryGridView) findViewById(R.id.add_gridView);
        // The adapter is not attached here; the list tasks started from onResume fill the lists
        // and attach it.
        gridAdapter = new GridViewAdapter(this);
        gridView.setOnItemClickListener(this);

        // initjsonparse must run before the loop below because the loop reads ebookArray.
        initSystemUi();
        initjsonparse();

        // Sets ismybook if any entry's ebook file exists or its path contains a code whose flag is
        // "Y"; for example, an entry whose file is missing but whose path contains H0EN1600 with
        // that flag at "Y" still counts. The order of tests matches the grid cell and mybookArray
        // checks.
        for (int i = 0; i < ebookArray.size(); i++) {
            JSONObject object = (JSONObject) ebookArray.get(i);

            // The first two characters of the ebook value are dropped before joining it to the
            // contents directory; the same trimming is used everywhere this path is built.
            File bookfile = new File(AppConfig.DEFAULT_CONTENTS_DIR + "/"
                    + object.get("ebook").toString().substring(2));

            if (bookfile.exists()) {

                ismybook = true;
            } else if (bookfile.getAbsolutePath().contains("H0EN1600")
                    && H0EN1600.getString("H0EN1600", "").equals("Y")) {

                ismybook = true;
            } else if (bookfile.getAbsolutePath().contains("H0EN1500")
                    && H0EN1500.getString("H0EN1500", "").equals("Y")) {

                ismybook = true;
            } else if (bookfile.getAbsolutePath().contains("H0EN1402")
                    && H0EN1402.getString("H0EN1402", "").equals("Y")) {

                ismybook = true;
            } else if (bookfile.getAbsolutePath().contains("E0IP0205")
                    && E0IP0205.getString("E0IP0205", "").equals("Y")) {

                ismybook = true;
            } else if (bookfile.getAbsolutePath().contains("E0IP0206")
                    && E0IP0206.getString("E0IP0206", "").equals("Y")) {

                ismybook = true;
            } else if (bookfile.getAbsolutePath().contains("E0IP0305")
                    && E0IP0305.getString("E0IP0305", "").equals("Y")) {

                ismybook = true;
            } else if (bookfile.getAbsolutePath().contains("E0IP0306")
                    && E0IP0306.getString("E0IP0306", "").equals("Y")) {

                ismybook = true;
            } else if (bookfile.getAbsolutePath().contains("E0IP0705")
                    && E0IP0705.getString("E0IP0705", "").equals("Y")) {

                ismybook = true;
            } else if (bookfile.getAbsolutePath().contains("E0IP0706")
                    && E0IP0706.getString("E0IP0706", "").equals("Y")) {

                ismybook = true;
            } else if (bookfile.getAbsolutePath().contains("E0IP0105")
                    && E0IP0105.getString("E0IP0105", "").equals("Y")) {

                ismybook = true;
            } else if (bookfile.getAbsolutePath().contains("E0IP0106")
                    && E0IP0106.getString("E0IP0106", "").equals("Y")) {

                ismybook = true;
            }
        }

        // selectgrade stays false when the activity is started without extras.
        Bundle b = getIntent().getExtras();

        if (b != null) {
            selectgrade = b.getBoolean("selectgrade");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The owned-book scan is repeated here because downloads, deletions or viewer-app results
        // may have changed files or flags while the activity was paused.
        for (int i = 0; i < ebookArray.size(); i++) {
            JSONObject object = (JSONObject) ebookArray.get(i);

            File bookfile = new File(AppConfig.DEFAULT_CONTENTS_DIR + "/"
                    + object.get("ebook").toString().substring(2));

            if (bookfile.exists()){

                ismybook = true;
            } else if (bookfile.getAbsolutePath().contains("H0EN1600")
                    && H0EN1600.getString("H0EN1600", "").equals("Y")) {

                ismybook = true;
            } else if (bookfile.getAbsolutePath().contains("H0EN1500")
                    && H0EN1500.getString("H0EN1500", "").equals("Y")) {

                ismybook = true;
            } else if (bookfile.getAbsolutePath().contains("H0EN1402")
                    && H0EN1402.getString("H0EN1402", "").equals("Y")) {

                ismybook = true;
            } else if (bookfile.getAbsolutePath().contains("E0IP0205")
                    && E0IP0205.getString("E0IP0205", "").equals("Y")) {

                ismybook = true;
            } else if (bookfile.getAbsolutePath().contains("E0IP0206")
                    && E0IP0206.getString("E0IP0206", "").equals("Y")) {

                ismybook = true;
            } else if (bookfile.getAbsolutePath().contains("E0IP0305")
                    && E0IP0305.getString("E0IP0305", "").equals("Y")) {

                ismybook = true;
            } else if (bookfile.getAbsolutePath().contains("E0IP0306")
                    && E0IP0306.getString("E0IP0306", "").equals("Y")) {

                ismybook = true;
            } else if (bookfile.getAbsolutePath().contains("E0IP0705")
                    && E0IP0705.getString("E0IP0705", "").equals("Y")) {

                ismybook = true;
            } else if (bookfile.getAbsolutePath().contains("E0IP0706")
                    && E0IP0706.getString("E0IP0706", "").equals("Y")) {

                ismybook = true;
            } else if (bookfile.getAbsolutePath().contains("E0IP0105")
                    && E0IP0105.getString("E0IP0105", "").equals("Y")) {

                ismybook = true;
            } else if (bookfile.getAbsolutePath().contains("E0IP0106")
                    && E0IP0106.getString("E0IP0106", "").equals("Y")) {

                ismybook = true;
            }
        }

        RadioButton RdoBtn_Class = (RadioButton) findViewById(R.id.library_radio_btn_1);
        RadioButton RdoBtn_Mylish = (RadioButton) findViewById(R.id.library_radio_btn_2);
        TextView libraryclasstitle = (TextView) findViewById(R.id.library_class_title_text);
        ImageView libraryclasschangebtn = (ImageView) findViewById(R.id.library_class_change_btn);

        // With at least one owned book and no explicit grade selection, the "my library" tab
        // opens; ismybook is reset so the next resume recomputes it from scratch.
        if (ismybook && selectgrade == false) {
            ismybook = false;
            RdoBtn_Mylish.setChecked(true);
            new MyListAsycTask().execute();

            libraryclasstitle.setVisibility(View.INVISIBLE);
            libraryclasschangebtn.setVisibility(View.INVISIBLE);
        } else {

            RdoBtn_Class.setChecked(true);
            new ListAsycTask().execute();

            libraryclasstitle.setVisibility(View.VISIBLE);
            libraryclasschangebtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {

        // Two presses within 2000 ms exit: a second press 1500 ms after the first ends the app,
        // while one 2500 ms later shows the toast again and restarts the window. A negative
        // interval, from a clock change, is treated as a first press.
        long tempTime = System.currentTimeMillis();
        long intervalTime = tempTime - backPressedTime;

        if (0 <= intervalTime && FINSH_INTERVAL_TIME >= intervalTime) {
            // The task is moved back and the activity finished before the whole process is killed,
            // so nothing of this app stays running.
            moveTaskToBack(true);
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            backPressedTime = tempTime;
            Toast.makeText(
                    getApplicationContext(),
                    "\'뒤로\' 버튼을 한번 더 누르시면 종료됩니다.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view) {

        TextView libraryclasstitle = (TextView) findViewById(R.id.library_class_title_text);
        ImageView libraryclasschangebtn = (ImageView) findViewById(R.id.library_class_change_btn);

        switch (view.getId()) {
            case R.id.library_radio_btn_1:
                new ListAsycTask().execute();

                libraryclasstitle.setVisibility(View.VISIBLE);
                libraryclasschangebtn.setVisibility(View.VISIBLE);

                sendEventGoogleAnalytics("런처", "전체","");
                break;

            case R.id.library_radio_btn_2:
                new MyListAsycTask().execute();

                libraryclasstitle.setVisibility(View.INVISIBLE);
                libraryclasschangebtn.setVisibility(View.INVISIBLE);

                sendEventGoogleAnalytics("런처", "내 서재","");
                break;

            case R.id.library_class_change_btn:
                Intent intent = new Intent(LibraryActivity.this,
                        SelectGradeActivity.class);
                // The extra tells SelectGradeActivity that it is opened to change an existing
                // choice.
                intent.putExtra("CHANGE_GRADE", "change");

                sendEventGoogleAnalytics("런처", "교과군 다시 선택","");

                startActivity(intent);
                // Finishing here means back from the grade screen does not return to this stale
                // list.
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * doInBackground does no work: execute runs onPreExecute at once on the calling thread,
     * reloading the config and retiring cached thumbnails, and the list rebuild follows later in
     * onPostExecute on the main thread.
     */
    class MyListAsycTask extends AsyncTask<String, ArrayList<String>, ArrayList<String>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            initjsonparse();
            // Cached thumbnails are keyed by position, and positions mean different books after
            // the rebuild, so the cache must be emptied first.
            gridAdapter.clearCache();
        }

        @Override
        protected ArrayList<String> doInBackground(String... params) {

            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            super.onPostExecute(result);

            // The lists must be refilled before setAdapter so the grid reads the new count and
            // paths.
            mybookArray();
            gridView.setAdapter(gridAdapter);
        }
    }

    /**
     * Same flow as MyListAsycTask, but fills the lists with the entries matching the stored level
     * and class.
     */
    class ListAsycTask extends AsyncTask<String, ArrayList<String>, ArrayList<String>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            initjsonparse();
            gridAdapter.clearCache();
        }

        @Override
        protected ArrayList<String> doInBackground(String... params) {

            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            super.onPostExecute(result);

            // Uses the activity fields, which hold what onCreate read from preferences.
            fullArray(SchoolGrade, ClassNmae);
            gridView.setAdapter(gridAdapter);
        }
    }

    /**
     * Lists the asset folder "/dataroom" and copies each top-level asset through copyAssetAll; an
     * IOException from the listing stops the whole copy and is only printed.
     */
    private void copyFirstDataFile() {
        String[] assets = null;
        try {
            assets = getAssets().list("/dataroom");

            for (String resource : assets) {
                copyAssetAll(resource);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Recursive copy: an asset path with no children is treated as a file and passed to copyFile;
     * otherwise a folder of that name is made under getFilesDir() and each child path is visited,
     * so for "a" with children "b" and "c" the calls are copyAssetAll("a/b") and
     * copyAssetAll("a/c").
     */
    public void copyAssetAll(String strPath) {
        String[] fileList;

        AssetManager assetManager = getAssets();
        try {
            fileList = assetManager.list(strPath);

            if (fileList.length == 0) {
                copyFile(strPath);
            } else {
                String strFilePath = getFilesDir().getAbsolutePath()
                        + File.separator + strPath;
                File chkFile = new File(strFilePath);

                if (!chkFile.exists()) {
                    chkFile.mkdir();
                }

                for (int i = 0; i < fileList.length; i++) {
                    copyAssetAll(strPath + File.separator + fileList[i]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies one asset into the contents directory under the same name; if the name's extension is
     * ".zip" the copy is unpacked there and then deleted. IOExceptions are printed, and the unpack
     * step still runs afterwards.
     */
    public void copyFile(String fileName) {
        AssetManager assetManager = this.getAssets();

        InputStream inputStream = null;
        OutputStream outputStream = null;

        String outPath = null;

        try {
            inputStream = assetManager.open(fileName);

            outPath = AppConfig.DEFAULT_CONTENTS_DIR + File.separator
                    + fileName;

            // mkdir creates only the last folder, so the contents directory's parent must already
            // exist.
            File chkFile = new File(AppConfig.DEFAULT_CONTENTS_DIR);
            if (!chkFile.exists()) {
                chkFile.mkdir();
            }

            // The buffer is sized from available(); the loop keeps reading until read returns -1,
            // so an asset larger than the buffer is copied in several chunks.
            byte[] buffer = new byte[inputStream.available()];
            File outFile = new File(outPath);

            outputStream = new FileOutputStream(outFile);

            // 파일을 복사한다, 내부에서만 이동하기 때문에 inputStream, outputStream만 사용한다.
            int read = 0;

            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }

            inputStream.close();
            outputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        // The extension runs from the first dot: "mobile_config.json" gives ".json" and
        // "dataroom.zip" gives ".zip". A name without a dot makes indexOf return -1, and
        // substring(-1) throws.
        String ext = fileName.substring(fileName.indexOf("."));

        if (ext.equals(".zip")) {
            // Entries are extracted relative to the contents directory; the trailing separator is
            // part of the location string.
            Decompress d = new Decompress(outPath,
                    AppConfig.DEFAULT_CONTENTS_DIR + File.separator);
            d.unzip();

            // The archive is removed after extraction, which is why onCreate tests for
            // mobile_config.json instead of the zip.
            File file = new File(outPath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Parses mobile_config.json with json-simple and keeps its "subject" array. Any exception is
     * printed and leaves ebookArray unchanged, and the reader is closed in every case.
     */
    private void initjsonparse() {

        JSONParser parser = new JSONParser();
        FileReader reader = null;

        try {
            reader = new FileReader(AppConfig.DEFAULT_CONTENTS_DIR
                            + "/mobile_config.json");
            Object JSONObj = parser
                    .parse(reader);

            JSONObject config = (JSONObject) JSONObj;

            // The cast assumes the config root is an object and "subject" an array; a missing key
            // sets ebookArray to null.
            ebookArray = (JSONArray) config.get("subject");

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (org.json.simple.parser.ParseException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } finally {
            CloseUtil.close(reader);
        }
    }

    /**
     * Caches the three child views of a grid cell so recycled cells skip findViewById.
     */
    private class ViewHolder {

        ImageView iv;
        ImageView div;
        ImageView deletebtn;
    }

    /**
     * Renders each cell from the activity's three parallel lists and its preference flags.
     * Thumbnails are cached by position; clearCache moves them to mapList instead of recycling at
     * once, and recycle frees what was moved.
     */
    public class GridViewAdapter extends BaseAdapter {

        LayoutInflater inflater;

        /**
         * bitmaps maps a grid position to its thumbnail; mapList holds retired thumbnails still
         * waiting for recycle().
         */
        HashMap<Integer, Bitmap> bitmaps;
        ArrayList<Bitmap> mapList;

        float convertWidth, convertHeight;
        float imageWidth, imageHeight;

        public GridViewAdapter(Context context) {

            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Cell and image sizes are read from dimension resources in pixels.
            convertWidth = getResources().getDimension(
                    R.dimen.mylibrary_GridView_ConvertView_Width);
            convertHeight = getResources().getDimension(
                    R.dimen.mylibrary_GridView_ConvertView_Height);
            imageWidth = getResources().getDimension(
                    R.dimen.mylibrary_GridView_ImageView_Width);
            imageHeight = getResources().getDimension(
                    R.dimen.mylibrary_GridView_ImageView_Height);

            bitmaps = new HashMap<Integer, Bitmap>();
            mapList = new ArrayList<Bitmap>();
        }

        /**
         * Retired bitmaps are not recycled here because the grid may still be drawing them until
         * the new adapter state is applied; they go to mapList for a later recycle().
         */
        public void clearCache() {
            if (bitmaps == null || bitmaps.isEmpty())
                return;

            for (Integer key : bitmaps.keySet()) {
                Bitmap bitmap = bitmaps.get(key);
                if (bitmap != null && !bitmap.isRecycled()) {
                    mapList.add(bitmap);
                }
            }
            bitmaps.clear();
        }

        /**
         * Frees every retired bitmap that is not already recycled and empties the list, so each
         * one is recycled at most once.
         */
        public void recycle() {
            for (Bitmap bitmap : mapList) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            mapList.clear();
        }

        @Override
        public int getCount() {

            // TitleArray sets the count; getView indexes IconArray and pdfPathArray at the same
            // position, so all three must have equal length.
            return TitleArray.size();
        }

        @Override
        public Object getItem(int position) {

            return TitleArray.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public int getItemViewType(int position) {

            return position;
        }

        /**
         * Reuses the cell's holder when the grid passes a recycled view, otherwise inflates the
         * cell layout and stores a new holder as its tag.
         */
        @Override
        public View getView(final int position, View covertView, ViewGroup parent) {

            ViewHolder Holder = null;
            View view = covertView;

            if (covertView == null) {

                Holder = new ViewHolder();
                view = inflater.inflate(
                        R.layout.layout_library_gridview_griditem, parent,
                        false);

                Holder.iv = (ImageView) view.findViewById(R.id.imageview);
                Holder.div = (ImageView) view
                        .findViewById(R.id.downloadimageview);
                Holder.deletebtn = (ImageView) view
                        .findViewById(R.id.library_delete_btn);

                view.setTag(Holder);
            } else {

                Holder = (ViewHolder) covertView.getTag();
            }

            // RGB_565 stores 16 bits per pixel instead of 32 for ARGB_8888, halving decode memory
            // for covers.
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            // With empty lists nothing is bound; getCount is then also zero, since the lists are
            // filled together.
            if (IconArray.size() > 0) {

                // A missing or recycled cache entry triggers a fresh decode, so bitmaps retired by
                // clearCache are never reused by position.
                Bitmap bitmap = bitmaps.get(position);

                if (bitmap == null || bitmap.isRecycled()) {

                    // The full cover is decoded, then scaled and center-cropped to 150 by 185
                    // pixels; the full-size source is recycled at once and only the thumbnail is
                    // cached.
                    Bitmap bitmapSource2 = BitmapFactory.decodeFile(
                            AppConfig.DEFAULT_CONTENTS_DIR + "/"
                                    + IconArray.get(position), options);

                    bitmap = ThumbnailUtils.extractThumbnail(bitmapSource2,
                            150, 185);
                    if (bitmapSource2 != null) bitmapSource2.recycle();

                    bitmaps.put(position, bitmap);
                }

                // Same path rule as elsewhere: first two characters of the ebook value dropped,
                // joined to the contents directory.
                File file = new File(AppConfig.DEFAULT_CONTENTS_DIR + "/"
                        + pdfPathArray.get(position).toString()
                        .substring(2));

                Holder.iv.setImageBitmap(bitmap);
                // The delete button is shown first and hidden again in the final branch below for
                // books that are neither downloaded nor flagged.
                Holder.deletebtn.setVisibility(View.VISIBLE);
                Holder.deletebtn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // position is final so this listener records the cell it was bound to, and
                        // the delete dialog's OK handler reads it from clickposition.
                        clickposition = position;

                        deletelibrarydialog = new DeleteLibraryDialog(context,
                                OKListener, CancelListener);
                        deletelibrarydialog.getWindow().setBackgroundDrawable(
                                new ColorDrawable(Color.TRANSPARENT));
                        deletelibrarydialog.show();
                    }
                });

                // A cell counts as owned when its file exists or its path contains a code flagged
                // "Y"; owned cells hide the download overlay and show delete. The same order of
                // tests is used in onCreate, onResume and mybookArray.
                if (file.exists()){

                    Holder.div.setVisibility(View.GONE);
                    Holder.deletebtn.setVisibility(View.VISIBLE);
                }else if (file.getAbsolutePath().contains("H0EN1600")
                        && H0EN1600.getString("H0EN1600", "").equals("Y")) {

                    Holder.div.setVisibility(View.GONE);
                    Holder.deletebtn.setVisibility(View.VISIBLE);

                } else if (file.getAbsolutePath().contains("H0EN1500")
                        && H0EN1500.getString("H0EN1500", "").equals("Y")) {

                    Holder.div.setVisibility(View.GONE);
                    Holder.deletebtn.setVisibility(View.VISIBLE);

                } else if (file.getAbsolutePath().contains("H0EN1402")
                        && H0EN1402.getString("H0EN1402", "").equals("Y")) {

                    Holder.div.setVisibility(View.GONE);
                    Holder.deletebtn.setVisibility(View.VISIBLE);
                } else if (file.getAbsolutePath().contains("E0IP0205")
                        && E0IP0205.getString("E0IP0205", "").equals("Y")) {

                    Holder.div.setVisibility(View.GONE);
                    Holder.deletebtn.setVisibility(View.VISIBLE);
                } else if (file.getAbsolutePath().contains("E0IP0206")
                        && E0IP0206.getString("E0IP0206", "").equals("Y")) {

                    Holder.div.setVisibility(View.GONE);
                    Holder.deletebtn.setVisibility(View.VISIBLE);
                } else if (file.getAbsolutePath().contains("E0IP0305")
                        && E0IP0305.getString("E0IP0305", "").equals("Y")) {

                    Holder.div.setVisibility(View.GONE);
                    Holder.deletebtn.setVisibility(View.VISIBLE);
                } else if (file.getAbsolutePath().contains("E0IP0306")
                        && E0IP0306.getString("E0IP0306", "").equals("Y")) {

                    Holder.div.setVisibility(View.GONE);
                    Holder.deletebtn.setVisibility(View.VISIBLE);
                } else if (file.getAbsolutePath().contains("E0IP0705")
                        && E0IP0705.getString("E0IP0705", "").equals("Y")) {

                    Holder.div.setVisibility(View.GONE);
                    Holder.deletebtn.setVisibility(View.VISIBLE);
                } else if (file.getAbsolutePath().contains("E0IP0706")
                        && E0IP0706.getString("E0IP0706", "").equals("Y")) {

                    Holder.div.setVisibility(View.GONE);
                    Holder.deletebtn.setVisibility(View.VISIBLE);
                } else if (file.getAbsolutePath().contains("E0IP0105")
                        && E0IP0105.getString("E0IP0105", "").equals("Y")) {

                    Holder.div.setVisibility(View.GONE);
                    Holder.deletebtn.setVisibility(View.VISIBLE);
                } else if (file.getAbsolutePath().contains("E0IP0106")
                        && E0IP0106.getString("E0IP0106", "").equals("Y")) {

                    Holder.div.setVisibility(View.GONE);
                    Holder.deletebtn.setVisibility(View.VISIBLE);
                }else {

                    // Cells that are not owned get the download cover and no delete button.
                    Holder.div.setBackgroundResource(R.drawable.library_book_download_cover);
                    Holder.div.setVisibility(View.VISIBLE);
                    Holder.deletebtn.setVisibility(View.GONE);
                }
            }

            return view;
        }
    }

    /**
     * One listener serves the confirm button of every dialog, choosing the action by view id; each
     * case uses the dialog field that was assigned when that dialog was shown.
     */
    private OnClickListener OKListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.dialog_filedownload_cancel_ok_btn:

                    // Flags the running download dialog as cancelled and closes the confirmation;
                    // the download dialog itself does not close here.
                    filedownloaddialog.setCancel(true);

                    filedownloadcanceldialog.dismiss();
                    break;

                case R.id.update_check_ok_btn:

                    // Accepting an update goes to the free-space check, which shows either the
                    // low-space dialog or the Wi-Fi warning whose OK starts the download.
                    updatecheckdialog.dismiss();

                    checkVolume();

                    break;

                case R.id.dialog_wifi_warring_ok_btn:

                    // A null active network means no connection, so a warning dialog is shown
                    // instead of starting the download.
                    ConnectivityManager cm = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo ni = cm.getActiveNetworkInfo();

                    if (ni!=null){

                        // The download target is the tapped book's path; classcode was set by
                        // hasUpdate earlier in the same tap, since this dialog is reached only
                        // through the update prompt.
                        filedownloaddialog = new FileDownloadDialog(context,
                                AppConfig.DEFAULT_CONTENTS_DIR + "/"
                                        + pdfPathArray.get(clickposition).toString()
                                        .substring(2), classcode.toUpperCase(), "001",
                                TitleArray.get(clickposition), CancelListener,
                                8);

                        filedownloaddialog.getWindow().setBackgroundDrawable(
                                new ColorDrawable(Color.TRANSPARENT));
                        // After the download dialog closes, the adapter is reattached after 500 ms
                        // so the grid redraws with the new file state.
                        filedownloaddialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {

                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        gridView.setAdapter(gridAdapter);
                                    }
                                }, 500);
                            }
                        });
                        filedownloaddialog.show();
                    } else {

                        networkwarningdialog = new NetworkWarningDialog(context);
                        networkwarningdialog.getWindow().setBackgroundDrawable(
                                new ColorDrawable(Color.TRANSPARENT));
                        networkwarningdialog.show();
                    }

                    // The Wi-Fi warning closes whether or not the download started.
                    wifidialog.dismiss();

                    break;

                // Delete confirm: the flag of the first matching code that is "Y" is reset to "N",
                // and for every code except H0EN1600 and H0EN1500 the external viewer app is also
                // asked to remove it. Then the book's folder is emptied if its file is on the
                // device.
                case R.id.dialog_delete_library_ok_btn:

                    final File file = new File(AppConfig.DEFAULT_CONTENTS_DIR + "/"
                            + pdfPathArray.get(clickposition).toString()
                            .substring(2));

                    if (file.getAbsolutePath().contains("H0EN1600")
                            && H0EN1600.getString("H0EN1600", "").equals("Y")) {

                        SharedPreferences.Editor edit = H0EN1600.edit();
                        edit.clear();
                        edit.commit();
                        edit.putString("H0EN1600", "N");
                        edit.commit();

                    } else if (file.getAbsolutePath().contains("H0EN1500")
                            && H0EN1500.getString("H0EN1500", "").equals("Y")) {

                        SharedPreferences.Editor edit = H0EN1500.edit();
                        edit.clear();
                        edit.commit();
                        edit.putString("H0EN1500", "N");
                        edit.commit();

                    } else if (file.getAbsolutePath().contains("H0EN1402")
                            && H0EN1402.getString("H0EN1402", "").equals("Y")) {

                        SharedPreferences.Editor edit = H0EN1402.edit();
                        edit.clear();
                        edit.commit();
                        edit.putString("H0EN1402", "N");
                        edit.commit();

                        // deletePubpleApp starts the viewer app for a result, and onActivityResult
                        // shows a toast for success or failure.
                        deletePubpleApp("h0en1402");

                    } else if (file.getAbsolutePath().contains("E0IP0205")
                            && E0IP0205.getString("E0IP0205", "").equals("Y")) {

                        SharedPreferences.Editor edit = E0IP0205.edit();
                        edit.clear();
                        edit.commit();
                        edit.putString("E0IP0205", "N");
                        edit.commit();

                        deletePubpleApp("e0ip0205");
                    } else if (file.getAbsolutePath().contains("E0IP0206")
                            && E0IP0206.getString("E0IP0206", "").equals("Y")) {

                        SharedPreferences.Editor edit = E0IP0206.edit();
                        edit.clear();
                        edit.commit();
                        edit.putString("E0IP0206", "N");
                        edit.commit();

                        deletePubpleApp("e0ip0206");
                    } else if (file.getAbsolutePath().contains("E0IP0305")
                            && E0IP0305.getString("E0IP0305", "").equals("Y")) {

                        SharedPreferences.Editor edit = E0IP0305.edit();
                        edit.clear();
                        edit.commit();
                        edit.putString("E0IP0305", "N");
                        edit.commit();

                        deletePubpleApp("e0ip0305");
                    } else if (file.getAbsolutePath().contains("E0IP0306")
                            && E0IP0306.getString("E0IP0306", "").equals("Y")) {

                        SharedPreferences.Editor edit = E0IP0306.edit();
                        edit.clear();
                        edit.commit();
                        edit.putString("E0IP0306", "N");
                        edit.commit();

                        deletePubpleApp("e0ip0306");
                    } else if (file.getAbsolutePath().contains("E0IP0705")
                            && E0IP0705.getString("E0IP0705", "").equals("Y")) {

                        SharedPreferences.Editor edit = E0IP0705.edit();
                        edit.clear();
                        edit.commit();
                        edit.putString("E0IP0705", "N");
                        edit.commit();

                        deletePubpleApp("e0ip0705");
                    } else if (file.getAbsolutePath().contains("E0IP0706")
                            && E0IP0706.getString("E0IP0706", "").equals("Y")) {

                        SharedPreferences.Editor edit = E0IP0706.edit();
                        edit.clear();
                        edit.commit();
                        edit.putString("E0IP0706", "N");
                        edit.commit();

                        deletePubpleApp("e0ip0706");
                    } else if (file.getAbsolutePath().contains("E0IP0105")
                            && E0IP0105.getString("E0IP0105", "").equals("Y")) {

                        SharedPreferences.Editor edit = E0IP0105.edit();
                        edit.clear();
                        edit.commit();
                        edit.putString("E0IP0105", "N");
                        edit.commit();

                        deletePubpleApp("e0ip0105");
                    } else if (file.getAbsolutePath().contains("E0IP0106")
                            && E0IP0106.getString("E0IP0106", "").equals("Y")) {

                        SharedPreferences.Editor edit = E0IP0106.edit();
                        edit.clear();
                        edit.commit();
                        edit.putString("E0IP0106", "N");
                        edit.commit();

                        deletePubpleApp("e0ip0106");
                    }

                    if (file.exists()) {

                        // substring(2, length - 9) drops the first two and the last nine
                        // characters. For a value like "./b1/x/ebook.pdf" (16 characters) it keeps
                        // characters 2 to 6, "b1/x/", a folder path with its trailing slash, which
                        // setDirEmpty needs to match its kept files.
                        setDirEmpty(AppConfig.DEFAULT_CONTENTS_DIR
                                + "/"
                                + pdfPathArray.get(clickposition)
                                .toString()
                                .substring(2,
                                        pdfPathArray.get(clickposition)
                                                .length() - 9));
                    }

                    // The grid is redrawn so the cell returns to its download state.
                    deletelibrarydialog.dismiss();
                    gridView.setAdapter(gridAdapter);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * One listener serves the cancel buttons of every dialog, and also the button that opens the
     * download-cancel confirmation.
     */
    private OnClickListener CancelListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.dialog_filedownload_cancel_cancel_btn:

                    filedownloadcanceldialog.dismiss();
                    break;

                // The download dialog's cancel button does not stop the download directly; it
                // opens a confirmation whose OK sets the cancel flag through OKListener.
                case R.id.dialog_filedownload_cancel_btn:

                    filedownloadcanceldialog = new FileDownloadCancelDialog(
                            context, OKListener, CancelListener);
                    filedownloadcanceldialog.getWindow().setBackgroundDrawable(
                            new ColorDrawable(Color.TRANSPARENT));
                    filedownloadcanceldialog.show();
                    break;

                case R.id.update_check_cancel_btn:

                    // Declining the update opens the copy already on the device.
                    HasUpdate = false;

                    updatecheckdialog.dismiss();

                    TitleListActivity(pdfPathArray.get(clickposition)
                            .toString().substring(2), 0);

                    break;

                case R.id.dialog_wifi_warring_cancel_btn:

                    wifidialog.dismiss();

                    break;

                case R.id.dialog_delete_library_cancel_btn:

                    deletelibrarydialog.dismiss();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Runs getprop for the build characteristics, reads up to 1024 bytes once and reports a tablet
     * if the text contains "tablet" in any case. Any error gives false, so the phone layout is
     * used.
     */
    public static boolean checkTabletDeviceWithProperties() {

        try {
            Process process = Runtime.getRuntime().exec("getprop ro.build.characteristics");

            final InputStream inputStream = process.getInputStream();
            byte[] lo = new byte[1024];
            inputStream.read(lo);
            inputStream.close();
            process.destroy();

            if (new String(lo).toLowerCase().contains("tablet")) {
                return true;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return false;
    }

    /**
     * A NameNotFoundException from the package manager is the only signal of absence; any other
     * outcome counts as installed.
     */
    private boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();

        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        return true;
    }

    /**
     * Routes a tapped book by its path: two codes open a web page and flip their flag to "Y" the
     * first time, nine codes go to the external viewer app or its download page, and any other
     * path opens the in-app viewer.
     */
    private void TitleListActivity(String Path, int clickposition) {

        Log.e("aaaaaaaaa", "filename       "+ Path);

        // Takes characters 9 to 16 of the trimmed path; for "abcdefgh/E0IP0205/x.pdf" this gives
        // "E0IP0205", stored as "e0ip0205". A path shorter than 17 characters throws.
        classcode = Path.substring(9, 17).toLowerCase();

        if (Path.contains("H0EN1600")) {

            // Both branches open the same page; only the first visit writes "Y", which makes the
            // book count as owned in the grid and the my-library list.
            if (H0EN1600.getString("H0EN1600", "").equals("N")) {

                SharedPreferences.Editor edit = H0EN1600.edit();
                edit.clear();
                edit.commit();
                edit.putString("H0EN1600", "Y");
                edit.commit();

                // Redraws the grid at once so the cell switches to its owned state before the
                // browser opens.
                gridView.setAdapter(gridAdapter);

                Intent marketIntent3 = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://link.textbook-vendor.example/?id=D2Z4o9AbVByN68f93hNkyx0joZGOeVm1B9-MZc80bWM="));
                startActivity(marketIntent3);
            } else {

                Intent marketIntent3 = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://link.textbook-vendor.example/?id=D2Z4o9AbVByN68f93hNkyx0joZGOeVm1B9-MZc80bWM="));
                startActivity(marketIntent3);
            }
        } else if (Path.contains("H0EN1500")) {

            if (H0EN1500.getString("H0EN1500", "").equals("N")) {

                SharedPreferences.Editor edit = H0EN1500.edit();
                edit.clear();
                edit.commit();
                edit.putString("H0EN1500", "Y");
                edit.commit();

                gridView.setAdapter(gridAdapter);

                Intent marketIntent3 = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://link.textbook-vendor.example/?id=D2Z4o9AbVByN68f93hNky/HZoLa05P7Afcmt6CSYRVs="));
                startActivity(marketIntent3);
            } else {

                Intent marketIntent3 = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://link.textbook-vendor.example/?id=D2Z4o9AbVByN68f93hNky/HZoLa05P7Afcmt6CSYRVs="));
                startActivity(marketIntent3);
            }
        } else {

            if (Path.contains("H0EN1402") || Path.contains("E0IP0205")
                    || Path.contains("E0IP0206") || Path.contains("E0IP0305")
                    || Path.contains("E0IP0306") || Path.contains("E0IP0705")
                    || Path.contains("E0IP0706") || Path.contains("E0IP0105")
                    || Path.contains("E0IP0106")) {

                // With the viewer app installed, it is asked to check the code and reply through
                // onActivityResult with REQUEST_CHECK; otherwise a browser opens the app's
                // download page.
                if (isPackageInstalled(viewerPackageName, context)){

                    ArrayList<String> codeList = new ArrayList<>();
                    codeList.add(classcode);

                    ComponentName comp = new ComponentName(viewerPackageName, viewerPackageName + ".CheckSTActivity");
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.putStringArrayListExtra("ST_CODE_LIST", codeList);
                    intent.setComponent(comp);
                    startActivityForResult(intent, REQUEST_CHECK);
                } else {

                    // 앱 설치하는 곳으로 이동
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://smart-dn.textbook-vendor.example/platform/dataroom/smart_teaching/pubple_viewer.apk"));
                    startActivity(marketIntent);
                }
            } else {

                // The in-app viewer gets the absolute book path under the contents directory.
                Intent intent = new Intent(LibraryActivity.this,
                        TitleListActivity.class);
                intent.putExtra("OPEN_PDF_PATH",
                        AppConfig.DEFAULT_CONTENTS_DIR
                                + "/" + Path);
                startActivity(intent);
            }
        }
    }

    /**
     * After a successful check the flag for classcode is set to "Y" when it was "N", the grid is
     * redrawn, and the viewer app is opened for that code. A failed or cancelled result only shows
     * a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CHECK) {
            if(resultCode == RESULT_OK) {
                HashMap<String, String> result = (HashMap<String, String>) data.getSerializableExtra("ST_CODE_LIST_RESULT");
                // The break ends the loop after its first pass, so the flags are written at most
                // once and the map's keys and values are not inspected; an empty map skips the
                // flag update, and the viewer still opens.
                for(String key : result.keySet()) {

                    if(classcode.toUpperCase().equals("H0EN1402")
                            && H0EN1402.getString("H0EN1402", "").equals("N")) {

                        SharedPreferences.Editor edit = H0EN1402.edit();
                        edit.clear();
                        edit.commit();
                        edit.putString("H0EN1402", "Y");
                        edit.commit();
                    }

                    if(classcode.toUpperCase().equals("E0IP0205")
                            && E0IP0205.getString("E0IP0205", "").equals("N")) {

                        SharedPreferences.Editor edit = E0IP0205.edit();
                        edit.clear();
                        edit.commit();
                        edit.putString("E0IP0205", "Y");
                        edit.commit();
                    }

                    if(classcode.toUpperCase().equals("E0IP0206")
                            && E0IP0206.getString("E0IP0206", "").equals("N")) {

                        SharedPreferences.Editor edit = E0IP0206.edit();
                        edit.clear();
                        edit.commit();
                        edit.putString("E0IP0206", "Y");
                        edit.commit();
                    }

                    if(classcode.toUpperCase().equals("E0IP0305")
                            && E0IP0305.getString("E0IP0305", "").equals("N")) {

                        SharedPreferences.Editor edit = E0IP0305.edit();
                        edit.clear();
                        edit.commit();
                        edit.putString("E0IP0305", "Y");
                        edit.commit();
                    }

                    if(classcode.toUpperCase().equals("E0IP0306")
                            && E0IP0306.getString("E0IP0306", "").equals("N")) {

                        SharedPreferences.Editor edit = E0IP0306.edit();
                        edit.clear();
                        edit.commit();
                        edit.putString("E0IP0306", "Y");
                        edit.commit();
                    }

                    if(classcode.toUpperCase().equals("E0IP0705")
                            && E0IP0705.getString("E0IP0705", "").equals("N")) {

                        SharedPreferences.Editor edit = E0IP0705.edit();
                        edit.clear();
                        edit.commit();
                        edit.putString("E0IP0705", "Y");
                        edit.commit();
                    }

                    if(classcode.toUpperCase().equals("E0IP0706")
                            && E0IP0706.getString("E0IP0706", "").equals("N")) {

                        SharedPreferences.Editor edit = E0IP0706.edit();
                        edit.clear();
                        edit.commit();
                        edit.putString("E0IP0706", "Y");
                        edit.commit();
                    }

                    if(classcode.toUpperCase().equals("E0IP0105")
                            && E0IP0105.getString("E0IP0105", "").equals("N")) {

                        SharedPreferences.Editor edit = E0IP0105.edit();
                        edit.clear();
                        edit.commit();
                        edit.putString("E0IP0105", "Y");
                        edit.commit();
                    }

                    if(classcode.toUpperCase().equals("E0IP0106")
                            && E0IP0106.getString("E0IP0106", "").equals("N")) {

                        SharedPreferences.Editor edit = E0IP0106.edit();
                        edit.clear();
                        edit.commit();
                        edit.putString("E0IP0106", "Y");
                        edit.commit();
                    }

                    gridView.setAdapter(gridAdapter);
                    break;
                }

                // The viewer is launched for every successful check result, whether or not a flag
                // changed.
                ComponentName comp2 = new ComponentName(viewerPackageName, viewerPackageName + ".StartViewerActivity");
                Intent intent2 = new Intent(Intent.ACTION_MAIN);
                intent2.putExtra("ST_CODE", classcode);
                intent2.setComponent(comp2);
                startActivity(intent2);

            } else {
                Toast.makeText(this, "결과값 받아오기에 실패하였습니다.", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQUEST_DELETE) {
            // Result of the delete request sent by deletePubpleApp; the toast reports success or
            // failure, and the local flag was already reset before the request.
            if(resultCode == RESULT_OK) {
                Toast.makeText(this, "삭제에 성공하였습니다.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "삭제에 실패하였습니다.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Clears all three lists together so they stay index-aligned.
     */
    private void arrayClear() {

        IconArray.clear();
        TitleArray.clear();
        pdfPathArray.clear();
    }

    /**
     * Turns the level and class labels into code lists by substring match, then keeps each config
     * entry whose "grade" is in the level list and whose "group" is in the subject list. Labels
     * that match nothing give empty lists and an empty grid.
     */
    private void fullArray(String SchoolGrade, String ClassName) {

        arrayClear();

        ArrayList<String> grade = new ArrayList<String>();
        ArrayList<String> group = new ArrayList<String>();

        // A label containing several keywords adds several codes; codes are never repeated, so
        // each entry matches at most one pair and is added at most once.
        if (SchoolGrade.contains("초등"))
            grade.add("E0");
        if (SchoolGrade.contains("중등"))
            grade.add("M0");
        if (SchoolGrade.contains("고등"))
            grade.add("H0");

        if (ClassName.contains("국어"))
            group.add("KO");
        if (ClassName.contains("영어"))
            group.add("EN");
        if (ClassName.contains("수학"))
            group.add("MA");
        if (ClassName.contains("사회"))
            group.add("SO");
        if (ClassName.contains("과학"))
            group.add("SC");
        if (ClassName.contains("역사"))
            group.add("HI");
        if (ClassName.contains("도덕"))
            group.add("ET");
        if (ClassName.contains("가정"))
            group.add("TE");
        if (ClassName.contains("음악"))
            group.add("MU");
        if (ClassName.contains("미술"))
            group.add("AR");
        if (ClassName.contains("체육"))
            group.add("SP");
        if (ClassName.contains("한문"))
            group.add("CH");
        if (ClassName.contains("정보"))
            group.add("IN");
        if (ClassName.contains("진로"))
            group.add("JO");
        if (ClassName.contains("초등교과군"))
            group.add("E0_TOTAL");

        // Entries keep their config order; each one needs "grade", "group", "icon", "ebook" and
        // "title" keys, or toString on a missing value throws.
        for (int i = 0; i < ebookArray.size(); i++) {
            JSONObject object = (JSONObject) ebookArray.get(i);
            for (int j = 0; j < grade.size(); j++) {
                if (object.get("grade").toString().equals(grade.get(j))) {
                    for (int m = 0; m < group.size(); m++) {
                        if (object.get("group").toString()
                                .equals(group.get(m))) {
                            // The icon path is stored already trimmed, while the ebook value is
                            // stored whole and trimmed by each reader.
                            IconArray.add(object.get("icon").toString()
                                    .substring(2));
                            pdfPathArray.add(object.get("ebook").toString());
                            TitleArray.add(object.get("title").toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps the config entries whose ebook file exists or whose path contains a code flagged "Y".
     * Since && binds tighter than ||, each code test is paired with its own flag.
     */
    private void mybookArray() {

        arrayClear();

        for (int i = 0; i < ebookArray.size(); i++) {
            JSONObject object = (JSONObject) ebookArray.get(i);

            File f1 = new File(AppConfig.DEFAULT_CONTENTS_DIR
                    + "/"
                    + object.get("ebook").toString().substring(2));

            if (f1.exists() || f1.getAbsolutePath().contains("H0EN1600")
                    && H0EN1600.getString("H0EN1600", "").equals("Y")
                    || f1.getAbsolutePath().contains("H0EN1500")
                    && H0EN1500.getString("H0EN1500", "").equals("Y")
                    || f1.getAbsolutePath().contains("H0EN1402")
                    && H0EN1402.getString("H0EN1402", "").equals("Y")
                    || f1.getAbsolutePath().contains("E0IP0205")
                    && E0IP0205.getString("E0IP0205", "").equals("Y")
                    || f1.getAbsolutePath().contains("E0IP0206")
                    && E0IP0206.getString("E0IP0206", "").equals("Y")
                    || f1.getAbsolutePath().contains("E0IP0305")
                    && E0IP0305.getString("E0IP0305", "").equals("Y")
                    || f1.getAbsolutePath().contains("E0IP0306")
                    && E0IP0306.getString("E0IP0306", "").equals("Y")
                    || f1.getAbsolutePath().contains("E0IP0705")
                    && E0IP0705.getString("E0IP0705", "").equals("Y")
                    || f1.getAbsolutePath().contains("E0IP0706")
                    && E0IP0706.getString("E0IP0706", "").equals("Y")
                    || f1.getAbsolutePath().contains("E0IP0105")
                    && E0IP0105.getString("E0IP0105", "").equals("Y")
                    || f1.getAbsolutePath().contains("E0IP0106")
                    && E0IP0106.getString("E0IP0106", "").equals("Y")) {

                IconArray.add(object.get("icon").toString().substring(2));
                pdfPathArray.add(object.get("ebook").toString());
                TitleArray.add(object.get("title").toString());
            }
        }
    }

    /**
     * Extracts a zip archive into a target directory with Commons Compress; the constructor only
     * stores both paths and calls _dirChecker with an empty name.
     */
    public static class Decompress {

        private String _zipFile;
        private String _location;

        public Decompress(String zipFile, String location) {
            _zipFile = zipFile;
            _location = location;

            _dirChecker("");
        }

        /**
         * Reads entries in order and writes each file entry under the target directory, creating
         * its parent folders first. Any exception is logged and stops extraction, leaving the
         * files already written in place.
         */
        public void unzip() {

            try {

                FileInputStream fin = new FileInputStream(_zipFile);
                ZipArchiveInputStream zipIs = new ZipArchiveInputStream(fin);
                BufferedInputStream bis = new BufferedInputStream(zipIs);

                ZipArchiveEntry ze = null;

                while ((ze = zipIs.getNextZipEntry()) != null) {

                    if (ze.isDirectory()) {
                        _dirChecker(ze.getName());
                    } else {

                        if (ze.isDirectory()) {
                            continue;
                        }

                        File outputFile = new File(_location, ze.getName());
                        if (!outputFile.exists()) {
                            File parent = new File(outputFile.getParent());
                            parent.mkdirs();
                        }

                        FileOutputStream fout = new FileOutputStream(outputFile);
                        BufferedOutputStream bout = new BufferedOutputStream(fout);

                        int b;

                        // bis wraps zipIs, so read returns -1 at the end of the current entry, and
                        // the next getNextZipEntry moves to the following one. Bytes are copied
                        // one at a time through buffered streams.
                        while ((b = bis.read()) != -1) {
                            bout.write(b);
                        }
                        bout.close();
                        fout.close();
                    }
                }

                zipIs.close();
            } catch (Exception e) {

                Log.e("Decompress", "unzip", e);
            }
        }

        /**
         * Creates the folder and any missing parents when the path is not already a directory.
         */
        private void _dirChecker(String dir) {
            File f = new File(dir);

            if (!f.isDirectory()) {
                f.mkdirs();
            }
        }
    }

    // Deletes the folder's contents except config.xml, popup.xml and thumb.png; returns true if the folder itself was removed
    private boolean setDirEmpty(String dirName) {

        // Starts true and turns false when a kept file is found or a subfolder cannot be fully
        // removed; only a true result lets this folder be deleted.
        boolean result = true;

        File folder = new File(dirName);

        // A missing path returns true, and the delete below does nothing.
        if (folder.exists() || folder.isDirectory()) {

            File dir = new File(dirName);
            File[] childFileList = dir.listFiles();

            if (dir.exists() || dir.isDirectory()) {

                for (File childFile : childFileList) {

                    if (childFile.isDirectory()) {

                        if (!setDirEmpty(childFile.getAbsolutePath())) {

                            result = false;
                        }

                    } else {

                        // Kept names are matched against dirName joined directly to the file name,
                        // so they match only when dirName ends with a separator, as the delete
                        // handler's path does. Recursive calls pass getAbsolutePath with no
                        // trailing separator, so inside subfolders every file is deleted.
                        if (childFile.getAbsolutePath().equals(dirName + "config.xml")
                                || childFile.getAbsolutePath().equals(dirName + "popup.xml")) {

                            result = false;
                        } else if (childFile.getAbsolutePath().equals(dirName + "thumb.png")) {

                            result = false;
                        } else {

                            childFile.delete();
                        }
                    }
                }
            }

        } else {

            result = true;
        }

        // File.delete removes a folder only when it is empty, so a folder still holding files
        // stays.
        if (result == true) {

            folder.delete();
        }

        return result;
    }

    /**
     * Asks the external viewer app to remove the given lowercase code; the answer comes back with
     * REQUEST_DELETE.
     */
    private void deletePubpleApp(String classCode) {

        ComponentName comp = new ComponentName(viewerPackageName, viewerPackageName + ".DeleteSTActivity");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.putExtra("ST_CODE", classCode);
        intent.setComponent(comp);
        startActivityForResult(intent, REQUEST_DELETE);
    }

    /**
     * On API 19 and up, hides the navigation bar in sticky immersive mode and reapplies the same
     * flags whenever the system reports the bar visible again.
     */
    private void initSystemUi() {

        if (Build.VERSION.SDK_INT >= 19) {
            final View decorView = getWindow().getDecorView();
            final int flag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            final int uiOption = getWindow().getDecorView().getSystemUiVisibility() | flag;
            decorView.setSystemUiVisibility(uiOption);
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(int visibility) {

                    if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                        decorView.setSystemUiVisibility(uiOption);
                    }
                }
            });
        }
    }

    /**
     * Refreshes the shared tracker from getDefaultTracker before sending, then sends one event
     * built from category, action and label.
     */
    public void sendEventGoogleAnalytics(String category, String action, String label){
        //구글 애널리틱스

        VisangPDFApplication.tracker = VisangPDFApplication.getDefaultTracker();

        VisangPDFApplication.tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    /**
     * Stores the tapped position for the dialog listeners. A book already on the device is checked
     * for updates when a network is active; every other case opens the book right away through
     * TitleListActivity.
     */
    @Override
    public void onItemClick(AdapterView<?> a, View v, int clickposition,
                            long id) {

        this.clickposition = clickposition;
        File file = new File(AppConfig.DEFAULT_CONTENTS_DIR + "/"
                + pdfPathArray.get(clickposition).toString().substring(2));

        if (file.exists()) {

            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();

            if (ni != null) {

                hasUpdate(clickposition);

            } else {

                TitleListActivity(pdfPathArray.get(clickposition).toString()
                        .substring(2), clickposition);
            }
        } else {

            TitleListActivity(pdfPathArray.get(clickposition).toString()
                    .substring(2), clickposition);
        }
    }

    // 업데이트 체크
    private void hasUpdate(int clickposition) {

        // Same slice as in TitleListActivity: the ebook value loses two characters, then
        // characters 9 to 16 of the rest form the code.
        classcode = pdfPathArray.get(clickposition).toString().substring(2)
                .substring(9, 17).toLowerCase();

        final int checkposition = clickposition;
        // The query carries the code in upper case, with empty chapter and version values.
        final String url = "http://ebook.textbook-vendor.example/platform/checkUpdate.jsp?cmd=ebook&tbcode="
                + classcode.toUpperCase() + "&chapter=&version=";

        // The request runs on a new thread because Android forbids network access on the main
        // thread.
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection con = null;

                try {
                    URL url2 = new URL(url);
                    con = (HttpURLConnection) url2.openConnection();
                    // A POST with a content type header; no body is written before the response is
                    // read.
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
                    con.setUseCaches(false);
                    con.setDoInput(true);
                    con.setDoOutput(true);

                    // Reads the response as UTF-8 into one string with line breaks removed, then
                    // parses it with org.json, not the json-simple parser used for the config.
                    BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                    String line;
                    String getData = "";
                    while ((line = br.readLine()) != null) {
                        getData += line;
                    }

                    org.json.JSONObject jValue = new org.json.JSONObject(getData);
                    org.json.JSONArray jArray = (org.json.JSONArray) jValue.get("update_list");

                    // 서버 버전확인
                    // 저장된 버전보다 서버 버전값이 크면 업데이트 확인 창을 띄운다

                    String Getversion = context.getSharedPreferences(classcode.toUpperCase(), 0).getString("version", "");

                    // The stored version sits under key "version" in the preference file named
                    // after the upper-case code; a missing value counts as "1.0". For a stored
                    // "1.0" and a server entry "1.1", 1.0 < 1.1 and the update dialog appears;
                    // "1.10" and "1.1" parse to the same float and count as equal.
                    if (Getversion.equals("") || Getversion.isEmpty()) {

                        Getversion = "1.0";
                    }

                    for (int i = 0; i < jArray.length(); i++) {

                        org.json.JSONObject oValue = (org.json.JSONObject) jArray.get(i);

                        if (Float.parseFloat(Getversion) < Float.parseFloat(oValue
                                .get("version").toString())) {

                            HasUpdate = true;
                            break;
                        }
                    }

                    // The flag is cleared before the dialog is posted, so the next check starts
                    // from false.
                    if (HasUpdate == true) {

                        HasUpdate = false;

                        callupdatedialog();

                    } else {
                        TitleListActivity(pdfPathArray.get(checkposition)
                                .toString().substring(2), checkposition);
                    }

                } catch (Exception e) {
                    // Any failure is only logged, including network errors, malformed JSON or a
                    // non-numeric version. The book on the device then opens as it does offline.
                    Log.e("Exception","Exception=" + e);
                    TitleListActivity(pdfPathArray.get(checkposition)
                            .toString().substring(2), checkposition);
                } finally {
                    // Runs in every case to release the connection, including after an exception.
                    con.disconnect();
                }
            }
        }.start();
    }

    /**
     * Posts to the main looper because hasUpdate calls this from its worker thread, and dialogs
     * must be created and shown on the UI thread.
     */
    private void callupdatedialog() {

        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                updatecheckdialog = new UpdateCheckDialog(context, OKListener,
                        CancelListener);
                updatecheckdialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(Color.TRANSPARENT));
                updatecheckdialog.show();
            }
        });
    }

    /**
     * Compares free space in the app's external files folder with twice a fixed 150 MB: 150 × 1024
     * × 1024 × 2 = 314,572,800 bytes. At or below that the low-space dialog appears; above it the
     * Wi-Fi warning, whose OK starts the download.
     */
    private void checkVolume() {
        File file = context.getExternalFilesDir(null);

        StatFs stat = new StatFs(file.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();

        // Free bytes are available blocks times block size; for example, 100,000 blocks of 4096
        // bytes give 409,600,000 bytes, which passes the check.
        long gigaAvailable = availableBlocks * blockSize;

        String svolume = "150";

        Float dFilesize = Float.parseFloat(svolume);
        dFilesize = 1024f * 1024f * dFilesize;
        dFilesize = dFilesize * 2f;

        if (gigaAvailable <= dFilesize) {
            lowvolumedialog = new LowVolumeDialog(this);
            lowvolumedialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            lowvolumedialog.show();
        } else {
            wifidialog = new WifiWarringDialog(LibraryActivity.this,
                    OKListener, CancelListener);
            wifidialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            wifidialog.show();
        }
    }
}
