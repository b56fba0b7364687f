/*
 * Lists PDF books from a folder named VISANG on external storage and opens the chosen one in
 * PdfViewerActivity. onCreate first resolves the storage root and stores the folder path in
 * AppConfig.DEFAULT_CONTENTS_DIR, then builds the list view. Each time the screen resumes,
 * onResume rebuilds the pdfArray and titleArray pair, reading entries from config.json when that
 * file exists and otherwise listing the .pdf files in the folder. The two arrays share indexes, so
 * the clicked row position picks the file name from pdfArray while titleArray supplies the visible
 * text.
 */
package udk.android.visangviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.visang.smart_teaching.R;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import udk.android.visangviewer.activity.PdfViewerActivity;
import udk.android.visangviewer.conf.AppConfig;
import udk.android.visangviewer.utils.FileUtil;
import udk.android.visangviewer.utils.LogEx;

public class SampleListActivity extends Activity {

    private final String DIR_NAME = "VISANG";
    private String externalStorageName;
    private String externalStoragePath;
    private boolean isExternalSdcard;

    private ArrayAdapter<String> arrayAdapter;
    private String[] pdfArray;
    private String[] titleArray;

    /**
     * Picks the storage root. When getExternalFilesDirs reports a second volume, the root is that
     * path cut just before "/Android/data/", so "/storage/ABCD-1234/Android/data/pkg/files" gives
     * "/storage/ABCD-1234". Otherwise the primary external storage directory is used.
     */
    private void initExternalDir(Context context) {
        File[] dirs = context.getExternalFilesDirs(null);
        // Index 0 is primary storage, and a null entry at index 1 means the second volume is not
        // mounted, so it counts as absent.
        if (dirs.length > 1) {
            if (dirs[1] == null) {
                isExternalSdcard = false;
            } else {
                // sd카드 있음
                isExternalSdcard = true;
            }
        } else {
            isExternalSdcard = false;
        }

        if (isExternalSdcard) {
            String externalSdcardPath = dirs[1].getAbsolutePath();

            String SdcardName = externalSdcardPath.substring(0, externalSdcardPath.indexOf("/Android/data/"));

            File file = new File(SdcardName);
            externalStorageName = file.getName();
            externalStoragePath = file.getAbsolutePath();
        } else {
            externalStorageName = Environment.getExternalStorageDirectory().getName();
            externalStoragePath = Environment.getExternalStorageDirectory().getPath();
        }
        LogEx.d("externalStorageName : " + externalStorageName);
        LogEx.d("externalStoragePath : " + externalStoragePath);

        String localDir = externalStoragePath + "/" + DIR_NAME;
        // Writes the shared static folder path that getPdfList and goPdfActivity both read, so
        // this must run in onCreate before onResume.
        AppConfig.DEFAULT_CONTENTS_DIR = localDir;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 외부저장소 경로 설정
        initExternalDir(this);

        setContentView(R.layout.activity_sample_list);

        ListView listView = (ListView) findViewById(R.id.list_1);
        arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(
                    AdapterView<?> parent, View view,
                    int position, long id) {

                // Assumes pdfArray is set and in the same order as the adapter rows, which were
                // filled from titleArray.
                goPdfActivity(pdfArray[position]);
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rescanning on every resume picks up files added while this screen was in the background.
        getPdfList();
        // If parsing failed, both arrays keep their previous values; if they were never set, the
        // list is left as it was.
        if (titleArray != null) {
            arrayAdapter.clear();
            arrayAdapter.addAll(titleArray);
        }
    }


    /**
     * Fills pdfArray and titleArray as parallel arrays; mkdirs creates the folder on first run so
     * later listings have a directory to read.
     */
    private void getPdfList() {
        File dir = new File(AppConfig.DEFAULT_CONTENTS_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File config = new File(dir, "config.json");
        if (config.exists()) {
            byte[] data = FileUtil.getFileContent(config);
            JSONObject jObject;
            try {
                // Expects {"ebook":[{"title":...,"execute":...}]}. A missing key throws
                // JSONException, and both fields stay unchanged because they are assigned only
                // after the loop completes.
                jObject = new JSONObject(new String(data, Charset.defaultCharset()));
                JSONArray aArray = jObject.getJSONArray("ebook");
                String[] pdfs = new String[aArray.length()];
                String[] titles = new String[aArray.length()];
                for (int i = 0; i < aArray.length(); i++) {
                    JSONObject oObject = aArray.getJSONObject(i);
                    titles[i] = oObject.getString("title");
                    String pdf = oObject.getString("execute");
                    // Strips a leading "./", so "./book.pdf" becomes "book.pdf", which
                    // goPdfActivity then joins to the folder path.
                    if (pdf.startsWith("./")) {
                        pdf = pdf.substring(2);
                    }
                    pdfs[i] = pdf;
                }
                pdfArray = pdfs;
                titleArray = titles;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Without config.json, the file names double as titles. The check ignores case, so
            // "A.PDF" is listed, and dir.list returns null when the directory can't be read.
            pdfArray = dir.list(new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    if (filename.toLowerCase().endsWith(".pdf")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            titleArray = pdfArray;
        }
    }

    private void goPdfActivity(String pdfFileName) {
        Intent i = new Intent(this, PdfViewerActivity.class);

        // Builds "<folder>/<name>" from the shared folder path and sends it under the key the
        // viewer reads.
        i.putExtra("OPEN_PDF_PATH", AppConfig.DEFAULT_CONTENTS_DIR + "/" + pdfFileName);
        startActivity(i);
    }
}
