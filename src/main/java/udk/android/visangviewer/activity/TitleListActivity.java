/*
 * Shows the unit list of one textbook and handles each unit's download, update check, deletion and
 * opening. The book's path arrives as an intent extra, and the config.xml beside it is read into
 * three index-aligned lists of unit labels, chapter codes and sizes that feed both the grid and
 * the download and delete actions. A unit counts as present on the device when a ch<N> directory
 * derived from the book path exists. Taps move through a chain of dialogs that report back to two
 * shared button listeners, which branch on the button id. The update check runs on a worker thread
 * and hands back to the main thread, while a looping banner above the grid advances every five
 * seconds during the resumed state.
 */
package udk.android.visangviewer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.google.android.gms.analytics.HitBuilders;
import com.visang.smart_teaching.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import udk.android.visangviewer.VisangPDFApplication;
import udk.android.visangviewer.biz.Toc;
import udk.android.visangviewer.biz.TocStore;
import udk.android.visangviewer.conf.LayoutConfig;
import udk.android.visangviewer.dialog.DeleteListDialog;
import udk.android.visangviewer.dialog.FileDownloadCancelDialog;
import udk.android.visangviewer.dialog.FileDownloadDialog;
import udk.android.visangviewer.dialog.LowVolumeDialog;
import udk.android.visangviewer.dialog.NetworkWarningDialog;
import udk.android.visangviewer.dialog.UpdateCheckDialog;
import udk.android.visangviewer.dialog.WifiWarringDialog;
import udk.android.visangviewer.utils.XmlConverter;
import udk.android.visangviewer.utils.XmlElement;
import udk.android.visangviewer.view.InfinitePagerAdapter;
import udk.android.visangviewer.view.InfiniteViewPager;

public class TitleListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{
    private String title;
    private Context context;
    private DeleteListDialog deletelistdialog;
    private NetworkWarningDialog networkwarningdialog;
    private LowVolumeDialog lowvolumedialog;
    private FileDownloadDialog filedownloaddialog;
    private UpdateCheckDialog updatecheckdialog;
    private WifiWarringDialog wifidialog;
    private FileDownloadCancelDialog filedownloadcanceldialog;
    private String openPdfPath;
    private String Type;
    private ArrayList<String> IconArray = new ArrayList<String>();
    private ArrayList<String> GradeArray = new ArrayList<String>();
    private ArrayList<String> TitleArray = new ArrayList<String>();
    private ArrayList<String> pdfPathArray = new ArrayList<String>();
    private ArrayList<String> xmlArray = new ArrayList<String>();
    /**
     * Unit labels; ChapterArray and SizeArray below are filled in the same loop, so index i in all
     * three describes the same unit and grid position i.
     */
    private ArrayList<String> TitleListArray = new ArrayList<String>();
    private ArrayList<String> ChapterArray = new ArrayList<String>();
    private ArrayList<String> SizeArray = new ArrayList<String>();
    /**
     * Static so refreshgridview and removeDir can rebind the grid without an activity reference;
     * setting the adapter again is what makes rows re-check their download state.
     */
    private static GridView gridView;
    private static GridViewAdapter gridAdapter;
    private XmlConverter xmlConverter = null;
    private List<XmlElement> elementList = null;
    private JSONArray ebookArray;
    private JSONArray tempebookArray;
    private JSONArray tempebookArray2;
    Timer timer;
    public static int totalcount;
    public static final String OPEN_PDF_PATH = "OPEN_PDF_PATH";
    public TocStore tocStore;
    private int[] bannerimages= {};
    /**
     * Index of the unit the open dialogs act on. Item taps store the zero-based grid position, but
     * the delete icon stores the one-based position it receives in setData, so the delete branch
     * of OKListener subtracts one where the item branches do not.
     */
    private int clickposition;
    /**
     * Read by the banner timer's runnable so the pager only advances while the activity is in the
     * foreground.
     */
    private boolean isResume = false;
    /**
     * Set by the worker thread in hasUpdate when the server lists a newer version; the Wi-Fi OK
     * handler reads it to pass download mode 7 and then resets it, and the update-cancel button
     * also resets it.
     */
    private Boolean HasUpdate = false;
    /**
     * Raised to true whenever an update is found.
     */
    public static Boolean totalcountinit = true;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        //Screen
        if(checkTabletDeviceWithProperties()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            setContentView(R.layout.activity_title_list_tablet);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            setContentView(R.layout.activity_title_list);
        }

        //Title
        final TextView titletext = findViewById(R.id.title_list_text_title);
        final ImageView titlelistbtn = findViewById(R.id.title_list_title_btn);
        titlelistbtn.setOnClickListener(this);

        // Banner
        final InfiniteViewPager viewPager = findViewById(R.id.title_list_banner_image);
        viewPager.setBackgroundColor(Color.parseColor("#39393939"));

        gridView = findViewById(R.id.title_list_add_gridView);
        gridAdapter = new GridViewAdapter(this);

        //리스너 등록
        gridView.setOnItemClickListener(this);
        // Must run before setAdapter and setText below, since it fills the unit lists the adapter
        // counts and sets the title string.
        initIntent();
        initSystemUi();
        gridView.setAdapter(gridAdapter);
        bannerimages = new int[]{R.drawable.banner_lower_3
                , R.drawable.banner_lower_13
                , R.drawable.banner_lower_11
                , R.drawable.banner_lower_4_new
                , R.drawable.banner_lower_5_new
                , R.drawable.banner_lower_6_new};
        //Banner
        viewPager.setVisibility(View.VISIBLE);
        BannerAdapter myCustomPagerAdapter = new BannerAdapter(this);
        // The banner adapter is wrapped so the pager can scroll past the last image back to the
        // first.
        viewPager.setAdapter(new InfinitePagerAdapter(myCustomPagerAdapter));

        //5 seconds auto banner
        final Runnable update = new Runnable() {
            public void run() {
                if (isResume){
                    viewPager.moveToNext();
                }
            }
        };

        TimerTask task = new TimerTask()
        {
            @Override
            public void run() {
                viewPager.post(update);
            }
        };

        timer = new Timer();
        // First move after five seconds, then every five seconds until onDestroy cancels the
        // timer.
        timer.schedule(task, 5000, 5000);
        titletext.setText(title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResume =true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResume =false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }

    public class BannerAdapter extends PagerAdapter {
        private Context context;
        private LayoutInflater inflater;
        public BannerAdapter(Context context) {
            this.context=context;
        }

        @Override
        public int getCount() {
            // One page per banner image; the click switch in instantiateItem handles exactly these
            // six positions.
            return bannerimages.length;
        }
    
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((LinearLayout) object);
        }
    
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Inflates a fresh page for each position and adds it to the container itself,
            // returning that view as the key object that isViewFromObject compares by identity.
            inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.banner_slider, container, false);
            ImageView imageView = itemView.findViewById(R.id.banner_imageview);
            imageView.setImageResource(bannerimages[position]);
            container.addView(itemView);

            //배너 클릭 시 링크 열기
            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Each position opens its own external link in whatever app handles
                    // ACTION_VIEW for that URI; changing the image order requires changing these
                    // cases with it.
                    switch(position){
                        case 0:
                            Uri uri = Uri.parse("http://link.textbooks.example/?id=i4m0fN6JXRR9DlhdNlrBKCSAPTZYRSlpn-V2wLijyjs=");
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(it);
                            break;
                        case 1:
                            Uri uri1 = Uri.parse("http://link.textbooks.example/?id=i4m0fN6JXRR9DlhdNlrBKERHtXkdM12EOp2LGIWIpF8=");
                            Intent it1 = new Intent(Intent.ACTION_VIEW, uri1);
                            startActivity(it1);
                            break;
                        case 2:
                            Uri uri2 = Uri.parse("http://link.textbooks.example/?id=i4m0fN6JXRR9DlhdNlrBKJKKL0FdDuXIbkh55B--iaM=");
                            Intent it2 = new Intent(Intent.ACTION_VIEW, uri2);
                            startActivity(it2);
                            break;
                        case 3:
                            Uri uri3 = Uri.parse("http://link.textbooks.example/?id=i4m0fN6JXRR9DlhdNlrBKANYL5mZm-/8aYFTgWQ9lQo=");
                            Intent it3 = new Intent(Intent.ACTION_VIEW, uri3);
                            startActivity(it3);
                            break;
                        case 4:
                            Uri uri4 = Uri.parse("http://link.textbooks.example/?id=i4m0fN6JXRR9DlhdNlrBKDXWzPSFSLji/BHwKmpHJsM=");
                            Intent it4 = new Intent(Intent.ACTION_VIEW, uri4);
                            startActivity(it4);
                            break;
                        case 5:
                            Uri uri5 = Uri.parse("http://link.textbooks.example/?id=i4m0fN6JXRR9DlhdNlrBKL7DJDSe/CZGkxE4YNjq3xw=");
                            Intent it5 = new Intent(Intent.ACTION_VIEW, uri5);
                            startActivity(it5);
                            break;
                    }
                }
            });
            return  itemView;
        }
    
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Drops the page view that instantiateItem added, since the pager holds only a few
            // pages at once.
            container.removeView((View) object);
            container.invalidate();
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            // The title button goes to the library screen, passing the same book path it was
            // opened with.
            case R.id.title_list_title_btn:
                Intent htintent = new Intent(this, LibraryActivity.class);
                htintent.putExtra(OPEN_PDF_PATH, openPdfPath);
                startActivity(htintent);
                break;
        }
    }

    private void initIntent() {
        // Requires the OPEN_PDF_PATH extra; the table of contents is looked for as config.xml in
        // the same directory as that file.
        openPdfPath = getIntent().getExtras().getString(OPEN_PDF_PATH);
        final File openedPdfFile = new File(openPdfPath);
        final File openedPdfXmlFile = new File(openedPdfFile.getParentFile(), "config.xml");
        if (openedPdfXmlFile.exists()) {
            try {
                tocStore = new TocStore(openedPdfFile.getName(),
                        openedPdfXmlFile.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
                // On a parse failure the store is dropped, which leaves all unit lists empty and
                // the title and textbook code null.
                tocStore = null;
            }
        }

        if (tocStore != null) for (Toc toc : tocStore.getTocList()) {
            // Only sub-list entries become grid units; other entries in the table of contents are
            // skipped.
            if (toc.isSubList()) {
                TitleListArray.add(toc.label);
                ChapterArray.add(toc.chapter);
                SizeArray.add(toc.size);
            }
        }
        Type = tocStore != null ? tocStore.getTextbookCode() : null;
        title = tocStore != null ? tocStore.getSubject() : null;
    }

    private void initSystemUi() {
        // From API 19, the navigation bar is hidden with sticky immersive mode.
        if (Build.VERSION.SDK_INT >= 19) {
            View decorView = getWindow().getDecorView();
            int flag = getWindow().getDecorView().getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            decorView.setSystemUiVisibility(flag);

            final int finalFlag = flag;

            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // Whenever the system shows the navigation bar again, the saved flags
                            // are re-applied so it hides once more.
                            if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                                decorView.setSystemUiVisibility(finalFlag);
                            }
                        }
                    });
        }
    }

    /**
     * Asks the system property ro.build.characteristics for its value and reads at most 1024 bytes
     * of the command's output. The device counts as a tablet only if that text contains "tablet"
     * in any case. Any failure in starting or reading the process yields false, so the phone
     * layout is used.
     */
    public static boolean checkTabletDeviceWithProperties() {
        try {
            java.lang.Process process=Runtime.getRuntime().exec("getprop ro.build.characteristics");
            InputStream inputStream = process.getInputStream();
            byte[] an_byte = new byte[1024];
            inputStream.read(an_byte);
            inputStream.close();
            process.destroy();
            String tempstring = new String(an_byte);
            return tempstring.toLowerCase().contains("tablet")?true:false;
        } catch(Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    /** Opens a chapter already on the device: the viewer for H0IP2501, else its lesson table. */
    private void openDownloadedChapter(int position) {
        if(Type.equals("H0IP2501")) {
            // The viewer also gets the layout offsets and width held in LayoutConfig.
            Intent i3 = new Intent(context, PdfViewerActivity.class);
            i3.putExtra("OPEN_PDF_PATH",openPdfPath);
            i3.putExtra("top", LayoutConfig.top);
            i3.putExtra("bottom", LayoutConfig.bottom);
            i3.putExtra("width", LayoutConfig.width);
            startActivity(i3);
        }else{
            goUnitTableActivity(openPdfPath, position);
        }
    }

    /* 차시목록 view 연결*/
    private void goUnitTableActivity(final String openPdfPath, int position) {
        Intent intent = new Intent(TitleListActivity.this, UnitTableActivity.class);
        intent.putExtra(OPEN_PDF_PATH, openPdfPath);
        intent.putExtra("POSITION", TitleListArray.get(position));
        intent.putExtra("position", position);
        startActivity(intent);
    }

    public class GridItem extends LinearLayout {
        TextView tvtitle, tvsize;
        ImageView ivbg, ivdelete, ivmainbtn;
        /**
         * One grid cell, built from layout_title_list_gridview_griditem, with a title, a size, a
         * background, a delete icon and a main button image.
         */
        public GridItem(final Context context) {
            super(context);
            init(context);
        }

        public void init(final Context context) {
            LayoutInflater.from(context).inflate(R.layout.layout_title_list_gridview_griditem, this);
            tvtitle = findViewById(R.id.title_list_grideview_title_textview);
            tvsize = findViewById(R.id.title_list_grideview_size_textview);
            ivbg = findViewById(R.id.title_list_grideview_bg_imageview);
            ivdelete = findViewById(R.id.title_list_grideview_delete_imageview);
            ivmainbtn = findViewById(R.id.title_list_grideview_btn_imageview);
        }

        /**
         * The position here is one-based, as getView passes position+1, so the size is looked up
         * at position-1. A downloaded unit gets dark text, the selected background, a visible
         * delete icon and the enter button; otherwise it gets white text, the normal background,
         * the download button and no delete icon.
         */
        public void setData(final String title, final Boolean downloaded, final int position){
            tvtitle.setText(title);
            tvsize.setText(SizeArray.get(position-1));

            if (downloaded) {
                tvtitle.setTextColor(Color.parseColor("#464646"));
                tvsize.setTextColor(Color.parseColor("#464646"));
                ivbg.setImageResource(R.drawable.bg_units_list_sel);
                ivdelete.setVisibility(VISIBLE);
                ivmainbtn.setImageResource(R.drawable.btn_popup_goin_nor);

            }else{
                tvtitle.setTextColor(Color.parseColor("#ffffff"));
                tvsize.setTextColor(Color.parseColor("#ffffff"));
                ivbg.setImageResource(R.drawable.bg_units_list_nor);
                ivdelete.setVisibility(GONE);
                ivmainbtn.setImageResource(R.drawable.btn_popup_download_nor);
            }
            
            
            //삭제 팝업
            ivdelete.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Stores the one-based position before the delete dialog opens, because the OK
                    // handler builds the ch<N> directory name and the chapter index from it.
                    clickposition = position;
                    deletelistdialog = new DeleteListDialog(context, title, OKListener, CancelListener);
                    deletelistdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    deletelistdialog.show();
                }
            });
        }
    }

    public class GridViewAdapter extends BaseAdapter {
        Context context;
        public GridViewAdapter(Context c) {
            context = c;
        }

        @Override
        public int getCount() {
            // The grid has one cell per sub-list unit from initIntent, and zero cells if no
            // config.xml could be read.
            return TitleListArray.size();
        }

        @Override
        public Object getItem(int position) {
            return TitleListArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Every position gets its own view type, so a recycled convertView only ever comes from
         * the same position. That is why getView fills in data only when convertView is null. To
         * make rows re-read their downloaded state, the adapter has to be set again, as
         * refreshgridview and the dismiss handler do. A list needs at least one type, also for a
         * book with no units.
         */
        @Override
        public int getViewTypeCount() {
            return Math.max(1, getCount());
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GridItem view ;
            // Data is bound only when a cell is first built; a reused cell keeps the state it was
            // created with.
            if (convertView == null){
                view = new GridItem(context);
                // Drops the last nine characters of the book path and appends ch plus the
                // one-based unit number. For example, a path ending in a nine-character name such
                // as main1.pdf turns into its parent directory followed by ch1 for position 0.
                File downloadFile = new File(openPdfPath.substring(0,(openPdfPath.length()-9))+"ch"+String.valueOf(position+1));
                Boolean downloaded = false;
                if(downloadFile.isDirectory()){
                    downloaded = true;
                }
                final GridItem griditem= view;
                griditem.setData(TitleListArray.get(position),downloaded , position+1);
            }else{
                view = (GridItem) convertView;
            }

            return view;
        }
    }

    /**
     * Setting the same adapter again discards every existing cell, so getView checks each unit's
     * directory afresh.
     */
    public static void refreshgridview(){
        gridView.setAdapter(gridAdapter);
    }

    /**
     * Removes a directory depth-first: files are deleted, subdirectories are emptied recursively
     * and the grid is rebound after each one, and the directory itself is deleted last.
     */
    private static void removeDir(String path) {
        File f = new File(path);
        File[] files = f.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                removeDir(file.getAbsolutePath());
                gridView.setAdapter(gridAdapter);
            } else {
                file.delete();
            }
        }
        f.delete();
    }


    //장시목록 Item 클릭
    public void onItemClick(AdapterView<?> parent, View v,  final int position, long id) {
        // Same ch<N> rule as in getView: position+1 for the zero-based grid position.
        File downloadFile = new File(openPdfPath.substring(0,(openPdfPath.length()-9))+"ch"+String.valueOf(position+1));
        clickposition = position;
        if(downloadFile.isDirectory()){
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connectivityManager.getActiveNetworkInfo()!=null) {
                hasUpdate(position);
            }else{
                openDownloadedChapter(position);
            }
        }else{
            // Free bytes on the volume of the app's external files directory, computed as
            // available blocks times block size.
            File fileDic = new File(context.getExternalFilesDir(null).getPath());
            StatFs stat = new StatFs(fileDic.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            long dicSize = availableBlocks*blockSize;
            String filesize = SizeArray.get(position);
            // Sizes are text ending in a two-letter unit. The last two characters are cut off and
            // the number is scaled to bytes: for example "1.5GB" becomes 1.5 × 1024 = 1536 MB,
            // then 1536 × 1048576 = 1610612736 bytes.
            Float size =Float.parseFloat(filesize.substring(0,filesize.length()-2));
            if(filesize.contains("GB")){
                size=size*1024;
            }
            size=size*1048576;//mb to byte
            // The download needs more than twice the unit's size in free space; in the 1.5GB
            // example, at most 3221225472 free bytes shows the low-space dialog.
            if(dicSize<=(size)*2) {
                lowvolumedialog = new LowVolumeDialog(TitleListActivity.this);
                lowvolumedialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                lowvolumedialog.show();
            }else{
                wifidialog = new WifiWarringDialog(TitleListActivity.this, OKListener, CancelListener);
                wifidialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                wifidialog.show();
            }
        }
    }

    //팝업 클릭
    private View.OnClickListener OKListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.dialog_wifi_warring_ok_btn:
                    final  File filecheck = new File(openPdfPath);
                    int update_yn = 0;
                    // The download mode is 3 when the book file already exists, otherwise 4 for
                    // textbook code H0IP2501 and 1 for the rest. A pending update replaces it with
                    // 7 below.
                    if(Type.equals("H0IP2501")){
                        update_yn =filecheck.exists()?3:4;
                    }else{
                        update_yn =filecheck.exists()?3:1;
                    }

                    if(HasUpdate){
                        // Reset here so that one update choice applies to a single download only.
                        HasUpdate=false;
                        update_yn=7;
                    }

                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if(connectivityManager.getActiveNetworkInfo()!=null) {
                            sendEventGoogleAnalytics("런처", "단원 다운로드", title +"+"+ TitleListArray.get(clickposition));
                        filedownloaddialog = new FileDownloadDialog(context, openPdfPath, tocStore.getTextbookCode(), ChapterArray.get(clickposition), TitleListArray.get(clickposition), CancelListener, update_yn);
                        filedownloaddialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        filedownloaddialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                // After the download dialog closes, the grid is rebound half a
                                // second later so the unit's cell picks up its new downloaded
                                // state.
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
                    }else{
                        networkwarningdialog = new NetworkWarningDialog(context);
                        networkwarningdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        networkwarningdialog.show();
                    }
                    // The Wi-Fi dialog is closed on both paths, after the download or
                    // network-warning dialog has been shown.
                    wifidialog.dismiss();
                    break;
                case R.id.dialog_filedownload_cancel_ok_btn:
                    // Flags the running download dialog to stop; this confirmation opens from that
                    // dialog's own cancel button.
                    filedownloaddialog.setCancel(true);
                    filedownloadcanceldialog.dismiss();
                    break;
                case R.id.dialog_delete_list_ok_btn:
                    // clickposition is one-based here, as set by the delete icon, so it names the
                    // ch<N> directory directly and subtracts one for the chapter index.
                    File dicfile = new File(openPdfPath.substring(0,(openPdfPath.length()-9))+"ch"+String.valueOf(clickposition));
                    if (dicfile.isDirectory()) removeDir(dicfile.getAbsolutePath());
                    // The unit's preferences file, named by textbook code plus chapter code, is
                    // cleared along with its files; hasUpdate reads the stored version from the
                    // same file.
                    SharedPreferences pref = context.getSharedPreferences(tocStore.getTextbookCode()+ChapterArray.get(clickposition-1),MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.clear();
                    editor.commit();
                    deletelistdialog.dismiss();
                    break;
                case R.id.update_check_ok_btn:
                    sendEventGoogleAnalytics("런처", "업데이트", title);
                    updatecheckdialog.dismiss();
                    // HasUpdate is still true at this point, so pressing OK on this Wi-Fi dialog
                    // downloads with mode 7.
                    wifidialog = new WifiWarringDialog(TitleListActivity.this, OKListener, CancelListener);
                    wifidialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    wifidialog.show();
                    break;
            }
        }
    };

    /**
     * Shared cancel handler, matched by button id in the same way as OKListener.
     */
    private View.OnClickListener CancelListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.dialog_wifi_warring_cancel_btn:
                    wifidialog.dismiss();
                    break;
                case R.id.dialog_filedownload_cancel_btn:
                    // Cancelling a running download first asks for confirmation; its OK goes to
                    // the filedownload_cancel_ok case in OKListener.
                    filedownloadcanceldialog = new FileDownloadCancelDialog(context, OKListener, CancelListener);
                    filedownloadcanceldialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    filedownloadcanceldialog.show();
                    break;
                case R.id.dialog_filedownload_cancel_cancel_btn:
                    filedownloadcanceldialog.dismiss();
                    break;
                case R.id.dialog_delete_list_cancel_btn:
                    deletelistdialog.dismiss();
                    break;
                case R.id.update_check_cancel_btn:
                    // Declining an update opens the copy already on the device.
                    HasUpdate=false;
                    updatecheckdialog.dismiss();
                    openDownloadedChapter(clickposition);
            }
        }
    };


    //GoogleAnalytics
    public void sendEventGoogleAnalytics(String category, String action, String label) {
        VisangPDFApplication.tracker = VisangPDFApplication.getDefaultTracker();
        VisangPDFApplication.tracker.send(
                new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .build());
    }

    /**
     * Asks the server which versions exist for this unit's chapter and compares them with the
     * version stored on the device. The request runs on a new thread because it performs network
     * I/O. A newer version leads to the update dialog through the main looper; no newer version,
     * or any failure, opens the chapter on the device.
     */
    private void hasUpdate(final int Position) {
        //네트워크 통신
        String updateparam ="http://ebook.textbooks.example/platform/checkUpdate.jsp?cmd=data&tbcode="+
                tocStore.getTextbookCode()+"&chapter="+ ChapterArray.get(Position)+"&version=";
        // The thread writes HasUpdate and totalcountinit, which the main thread reads later
        // through the dialog handlers.
        Thread t = new Thread() {
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(updateparam);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
                    conn.setUseCaches(false);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    BufferedReader br  = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                        String line =null;
                        String resultStr ="";
                        while ((line = br.readLine()) != null) resultStr += line;
                        JSONObject jsonObject = new JSONObject(resultStr);
                        // The response must contain an update_list array whose entries carry a
                        // version field.
                        JSONArray updateList = (JSONArray) jsonObject.get("update_list");

                        // Position comes from onItemClick, which also set clickposition to it, so
                        // this reads the file that the delete handler clears for the same unit.
                        SharedPreferences currentVerson = context.getSharedPreferences(tocStore.getTextbookCode()+ChapterArray.get(clickposition),MODE_PRIVATE);
                        // The stored version and each listed version are compared as floats. An
                        // empty or unparsable stored version throws; the catch below logs it and
                        // opens the chapter on the device, as offline.
                        String currentversion = currentVerson.getString("version","");
                        for(int i = 0;i < updateList.length();i++) {
                            JSONObject writing_update = (JSONObject) updateList.get(i);
                            if(Float.parseFloat(currentversion)< Float.parseFloat(writing_update.get("version").toString())){
                                HasUpdate = true;
                                break;
                            }
                        }
    
                        if (HasUpdate) {
                            totalcountinit=true;
                            // The dialog must be built on the main thread, so callupdatedialog
                            // posts to the main looper rather than building it here.
                            callupdatedialog();
                        } else {
                            openDownloadedChapter(Position);
                        }
                } catch (Exception e) {
                    Log.e("Exception", "Exception="+e);
                    openDownloadedChapter(Position);
                }finally {
                    conn.disconnect();
                }
            }
        };
        t.start();
    }

    /**
     * Builds and shows the update dialog on the main thread; its OK and cancel buttons go to the
     * shared listeners, which either start a download with mode 7 or open the existing copy.
     */
    private void callupdatedialog() {
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                updatecheckdialog = new UpdateCheckDialog(context, OKListener, CancelListener);
                updatecheckdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                updatecheckdialog.show();
            }
        });
    }
}
