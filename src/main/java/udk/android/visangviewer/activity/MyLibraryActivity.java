/*
 * Shows a grid of ebook covers read from config.json in the contents directory, filtered by a
 * grade picked from a popup list, and opens the tapped book in PdfViewerActivity. onCreate sends
 * the user to SelectGradeActivity when no school is saved; otherwise it parses the ebook array,
 * builds the popup and starts one of two AsyncTasks. Each task's onPostExecute refills four
 * index-aligned lists (grade, icon, path, title), which GridViewAdapter reads by grid position.
 * The label in _className, the buttonCount key and changeCheck are always set together, and
 * changeCheck gives the last cell a wider, horizontal layout. Static fields keep the last grade,
 * scroll position and a located ebook path across recreations of the activity within one process.
 */
package udk.android.visangviewer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.visang.smart_teaching.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import udk.android.util.CloseUtil;
import udk.android.visangviewer.conf.AppConfig;
import udk.android.visangviewer.conf.LayoutConfig;
import udk.android.visangviewer.conf.MyLibraryConfig;
import udk.android.visangviewer.utils.BizUtil;
import udk.android.visangviewer.utils.LogEx;
import udk.android.visangviewer.utils.XmlConverter;
import udk.android.visangviewer.utils.XmlElement;
import udk.android.visangviewer.view.MyLibraryListViewdapter;
import udk.android.visangviewer.view.MylibraryGridView;

/**
 * MyLibrary Activity
 */
public class MyLibraryActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener{
    /**
     * Intent extra key read by initIntent; when the extra is false, both the dialog from onCreate
     * and the delayed one from onResume are skipped.
     */
    public static final String LICENSE_CHECK = "LICENSE_CHECK";
    private GridViewAdapter gridAdapter;
    private MyLibraryListViewdapter classListView_Adapter;
    private TextView tv_status, tv_pdfCount;
    private Button btn_selectClass;
    private ListView classListView;
    private MylibraryGridView gridView;
    private PopupWindow classPopWindow;
    private View classPopView;
    /**
     * Entries of the "ebook" array in config.json. After initjsonparse it is never null, and it is
     * empty when the file cannot be read or parsed.
     */
    private JSONArray ebookArray;
    /**
     * Popup labels. Their order matches the position switch in the popup click handler: 0 all, 1
     * elementary, 2 middle, 3 high.
     */
    private ArrayList<String> className_listItem = new ArrayList<String>();
    /**
     * Four parallel lists filled together by defaultArray or fullArray; index i in each describes
     * the same book and equals its grid position, so they must be appended and cleared together.
     */
    private ArrayList<String> IconArray = new ArrayList<>();
    private ArrayList<String> GradeArray = new ArrayList<>();
    private ArrayList<String> TitleArray = new ArrayList<>();
    private ArrayList<String> pdfPathArray = new ArrayList<>();
    private ArrayList<String> xmlArray = new ArrayList<>();
    /**
     * Static, so both outlive this activity instance. subjectGrade holds the grade shown when a
     * book was opened, and highschoolArtPath holds the execute path found by findHighSchoolArt.
     */
    private static String subjectGrade, highschoolArtPath;
    /**
     * Current grade label. It is shown in tv_status, compared with the MYLIBRARY_CLASSNAME
     * constants and passed to fullArray to match each ebook's "grade" value.
     */
    private String _className = MyLibraryConfig.MYLIBRARY_CLASSNAME_MIDDLE;
    /**
     * Key that onClick and the popup dismiss listener map to 0..3 ("all_book", "elementary_book",
     * "middle_book", "high_book") to pick the button image. A key matching none of them leaves the
     * button image unchanged.
     */
    private String buttonCount = MyLibraryConfig.MYLIBRARY_MIDDLE_BOOK;
    /**
     * Grid position of the book last opened, set by goPdfActivity. The next list rebuild scrolls
     * to it once and clears it, and picking a grade in the popup clears it first.
     */
    private static Integer selectionPosition;
    /**
     * Normal button backgrounds for all, elementary, middle and high; onClick swaps in the
     * matching _sel drawable while the popup is open.
     */
    private int allclassimage = R.drawable.btn_library_list01;
    private int ele_classimage = R.drawable.btn_library_list02;
    private int middle_classimage = R.drawable.btn_library_list03;
    private int high_classimage = R.drawable.btn_library_list04;
    /**
     * Button width taken on each layout pass and copied to the popup, so the popup matches the
     * button.
     */
    private int btn_width;

    /**
     * Created on the first onResume and reused on later ones.
     */
    private Handler handler = null;
    private Context context = null;
    private XmlConverter xmlConverter = null;
    private List<XmlElement> elementList = null;
    private int exceptionNum = 0;
    /**
     * True in all and high modes. It makes getView give the last grid position a wider cell and a
     * horizontal thumbnail.
     */
    private boolean changeCheck = false;
    private String TAG = getClass().getSimpleName();
    private boolean licenseCheck = true;
    /**
     * Set only by onBackPressed, so that onDestroy ends the whole process rather than just this
     * activity.
     */
    private boolean exitMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An empty saved school means no grade was chosen yet. The user is sent to
        // SelectGradeActivity and this activity finishes before any layout is set, so nothing
        // below runs.
        SharedPreferences prefs = getSharedPreferences("school",Context.MODE_PRIVATE);
        String school = prefs.getString("school","");
        if(school.equals("")){
            startActivity(new Intent(this, SelectGradeActivity.class).putExtra("CHANGE_GRADE", "change_no"));
            finish();
            return;
        }


        setContentView(R.layout.activity_mylibrary);
        context = this;
        tv_status = (TextView) findViewById(R.id.tv_status);
        gridView = (MylibraryGridView) findViewById(R.id.add_gridView);
        gridAdapter = new GridViewAdapter(MyLibraryActivity.this);

        // Must run before the license check below, because it sets licenseCheck from the launching
        // intent.
        initIntent();

        if(licenseCheck){
            showLicenseDialog();
        }

        // Parsing has to come before findHighSchoolArt and the list tasks, since both iterate
        // ebookArray.
        initjsonparse(); //json파싱
        // popupinit assigns btn_selectClass through setClassbtnWidth, so it must run before the
        // click listener is attached on the next line.
        popupinit(); //popup 설정

        btn_selectClass.setOnClickListener(this);
        gridView.setOnItemClickListener(this);

        /**
         * 그리드뷰 정보 설정
         */
        if (null != subjectGrade) {
            // When the activity is recreated after a book was opened, the grade in use at that
            // moment replaces the default middle label.
            _className = subjectGrade;
        }

        // The search reads contents.xml files from disk, so it runs only while the static path is
        // unset. A found path is reused by later instances, and if nothing matches the search
        // repeats on each create.
        if(highschoolArtPath == null){
            findHighSchoolArt();

        }

        // All mode loads through DefaultAsycTask, and every other label goes through ListAsycTask
        // below. A label matching none of the four keeps the initial buttonCount but still loads
        // via fullArray.
        if(_className.equals(MyLibraryConfig.MYLIBRARY_CLASSNAME_ALL)){
            changeCheck = true;
            btn_selectClass.setBackgroundResource(allclassimage);
            new DefaultAsycTask().execute();
            buttonCount = "all_book"; // default 전체 각주색 표시중

        }else if(_className.equals(MyLibraryConfig.MYLIBRARY_CLASSNAME_ELEMENTARY)){ //초등
            btn_selectClass.setBackgroundResource(ele_classimage);
            buttonCount = "elementary_book"; // default 초등 각주색 표시중
        }else if(_className.equals(MyLibraryConfig.MYLIBRARY_CLASSNAME_MIDDLE)){ //중등
            btn_selectClass.setBackgroundResource(middle_classimage);
            buttonCount = "middle_book"; // default 중학 각주색 표시중
        }else if(_className.equals(MyLibraryConfig.MYLIBRARY_CLASSNAME_HIGH)) { //고등
            changeCheck = true;
            btn_selectClass.setBackgroundResource(high_classimage);
            buttonCount = "high_book"; // default 고등 각주색 표시중
        }


        if(!_className.equals(MyLibraryConfig.MYLIBRARY_CLASSNAME_ALL)) {
            new ListAsycTask().execute();
        }


    }

    private void initIntent(){
        // With no extras, or no LICENSE_CHECK key, licenseCheck stays true.
        Bundle extra = getIntent().getExtras();
        if(extra != null) {
            licenseCheck = extra.getBoolean(LICENSE_CHECK, true);
        }
    }
    /**
     * 클래스 버튼 가로 사이즈에 맞춰 팝업 폭 변경 부분
     */
    private void setClassbtnWidth(){
        btn_selectClass = (Button) findViewById(R.id.btn_class_select);
        ViewTreeObserver vto = btn_selectClass.getViewTreeObserver();
        // This listener fires on layout passes after onCreate, by which time popupinit has created
        // classPopWindow. It is never removed, so the popup width follows the button on every
        // layout change.
        final ViewTreeObserver.OnGlobalLayoutListener ViewVTO =
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        btn_width = btn_selectClass.getWidth();
                        classPopWindow.setWidth(btn_width);
                    }
                };
        vto.addOnGlobalLayoutListener(ViewVTO);
    }

    private void initjsonparse() { //json파싱

        JSONParser parser = new JSONParser(); // json 파서 생성
        FileReader reader = null;
        try {
            // With contents directory D, the file read is D/config.json.
            reader = new FileReader(AppConfig.DEFAULT_CONTENTS_DIR + "/config.json"); //경로

            JSONObject object = (JSONObject) parser.parse(reader);
            // ebook json 배열형태 추출
            ebookArray = (JSONArray)object.get("ebook");

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (org.json.simple.parser.ParseException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } finally {
            // Runs on every outcome, including a parsed file without an "ebook" key, so later
            // loops see zero entries instead of null.
            if (ebookArray == null) {
                ebookArray = new JSONArray();
            }
            CloseUtil.close(reader);
        }

    }

    private void initXml(){
        xmlConverter = new XmlConverter();
        Log.d("InitXml", "InitXml ");
        for (int i=0; i < xmlArray.size(); i++) {
            elementList = xmlConverter.parse(xmlArray.get(i));
            if (elementList != null && !elementList.isEmpty()) {
                //XML 파싱
                elementList = elementList.get(0).getChildren();
                for (int j = 0; j < elementList.size(); j++) {
                    String tagName = elementList.get(j).getTagName();
                    String tagCon = elementList.get(j).getTextContent();


                    if (tagName.equals("type")) {
                        if(tagCon.equals("COMMON2_4_2_5"))
                        {
                            exceptionNum = i;
                        }
                    }
                }
            }

        }
    }

    private void fullXmlArray(){
        for (int i = 0; i < pdfPathArray.size(); i++){
            findXmlFile(i);
        }
    }

    private void findXmlFile(int i){
        String path_temp = pdfPathArray.get(i);
        int indexnum = path_temp.lastIndexOf("ch1.pdf");

        String xmlpath =  AppConfig.DEFAULT_CONTENTS_DIR +  path_temp.substring(1, indexnum) + "contents.xml";// xml path
        xmlArray.add(xmlpath);
    }

    private void popupinit() {
        setClassbtnWidth(); //버튼 크기 조절
        // popup하여 보여줄 린스트 아이템 추가
        className_listItem.add(MyLibraryConfig.MYLIBRARY_CLASSNAME_LIST_ALL);
        className_listItem.add(MyLibraryConfig.MYLIBRARY_CLASSNAME_LIST_ELEMENRARY);
        className_listItem.add(MyLibraryConfig.MYLIBRARY_CLASSNAME_LIST_MIDDLE);
        className_listItem.add(MyLibraryConfig.MYLIBRARY_CLASSNAME_LIST_HIGH);
        // Popup height comes from a fixed dimension; its width starts at 0 until the layout
        // listener copies the button width.
        float class_layout_total_height = getResources().getDimension(R.dimen.mylibrary_ListView_Total_Height);
        classPopView = View.inflate(this, R.layout.dialog_mylibrary_classmenu, null); // 화면 list inflater
        classPopWindow = new PopupWindow(classPopView, 0, (int) class_layout_total_height , true); // 팝업뷰 add


        // A background drawable together with outside-touchable lets a touch outside the popup
        // dismiss it.
        classPopWindow.setOutsideTouchable(true); // 팝업 밖의 이벤트 통제
        classPopWindow.setBackgroundDrawable(new BitmapDrawable()); // 팝업 밖의 이벤트 통제

        // 팝업 view class 선택 리스트
        classListView = (ListView) classPopView.findViewById(R.id.mylib_listview);
        classListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 버튼눌림에 따라서 팝업 선택 리스트에서 바뀌는 값들 설정
                selectionPosition = null;
                // Each case sets button image, label, task, changeCheck and buttonCount together.
                // The task's onPostExecute runs after this handler returns, so it sees the values
                // set after execute(). It also dismisses the popup.
                switch (position) {
                    case 0: // ALL
                        btn_selectClass.setBackgroundResource(allclassimage);
                        _className = MyLibraryConfig.MYLIBRARY_CLASSNAME_ALL;
                        new DefaultAsycTask().execute();
                        changeCheck = true;
                        buttonCount = "all_book"; // 전체 각주색 표시해주기위함

                        break;
                    case 1: // 초등
                        btn_selectClass.setBackgroundResource(ele_classimage);
                        _className = MyLibraryConfig.MYLIBRARY_CLASSNAME_ELEMENTARY;
                        new ListAsycTask().execute();
                        changeCheck = false;
                        buttonCount = "elementary_book"; // 초등 각주색 표시해주기위함
                        break;
                    case 2: // 중등
                        btn_selectClass.setBackgroundResource(middle_classimage);
                        _className = MyLibraryConfig.MYLIBRARY_CLASSNAME_MIDDLE;
                        new ListAsycTask().execute();
                        buttonCount = "middle_book"; // 중등 각주색 표시해주기위함
                        changeCheck = false;

                        break;
                    case 3: // 고등
                        btn_selectClass.setBackgroundResource(high_classimage);
                       _className = MyLibraryConfig.MYLIBRARY_CLASSNAME_HIGH;
                        new ListAsycTask().execute();
                        changeCheck = true;
                        buttonCount = "high_book"; // 고등 각주색 표시해주기위함

                        break;
                    default:
                        break;
                }
            }
        });
        // 팝업화면에 리스트 adapter
        classListView_Adapter = new MyLibraryListViewdapter(getApplicationContext(), R.layout.dialog_mylibrary_classmenu, className_listItem); // 적용할 어댑터

    }


    /**
     * Shows the number of books in the grid, for example "(7)" for seven entries.
     */
    private void setCount(){
        tv_pdfCount = (TextView) findViewById(R.id.tv_viewcount);
        tv_pdfCount.setText("(" + String.valueOf(gridAdapter.getCount()) + ")");

    }

    private void goPdfActivity(String pdf_path,int position){
        // Saved in static fields so that a recreated activity reopens this grade, and the next
        // list rebuild scrolls back to this position.
        subjectGrade =  _className;
        selectionPosition = position;
        Intent intent = new Intent(MyLibraryActivity.this, PdfViewerActivity.class);
        intent.putExtra("top", LayoutConfig.top);
        intent.putExtra("bottom", LayoutConfig.bottom);
        intent.putExtra("width", LayoutConfig.width);
        // The execute value is appended after a slash, for example "books/a/ch1.pdf" becomes
        // DEFAULT_CONTENTS_DIR + "/books/a/ch1.pdf".
        intent.putExtra("OPEN_PDF_PATH", AppConfig.DEFAULT_CONTENTS_DIR+ "/" + pdf_path);
        startActivity(intent);
    }

    /**
     * Called by both tasks before a refill and by finish(), so the four lists and xmlArray are
     * emptied together.
     */
    private void arrayClear(){
        IconArray.clear();
        GradeArray.clear();
        TitleArray.clear();
        pdfPathArray.clear();
        xmlArray.clear();

    }

    /**
     * Takes every ebook in config order, except the entry whose execute equals highschoolArtPath.
     * That entry is held back and appended last, so in all mode it lands on the wide final cell.
     * Example: entries A, X, B with X matching give A, B, X. If several entries share that path,
     * only the last one is kept. A missing execute, grade, icon or title key makes get return
     * null, and toString then throws.
     */
    private void defaultArray() {
        JSONObject highSchoolObj = null;
        for(int i = 0; i < ebookArray.size();i++) {
            JSONObject ebookObject = (JSONObject) ebookArray.get(i); // ebook 안에 배열 하나의 형태로
            String ebookpath = ebookObject.get("execute").toString();
            if(highschoolArtPath != null && ebookpath.equals(highschoolArtPath)){
                highSchoolObj = ebookObject;
            }else{
                GradeArray.add(ebookObject.get("grade").toString());
                IconArray.add(ebookObject.get("icon").toString());
                pdfPathArray.add(ebookObject.get("execute").toString());
                TitleArray.add(ebookObject.get("title").toString());
            }

        }

        // 고교미술 항목은 마지막에 추가
        if(highSchoolObj != null){
            GradeArray.add(highSchoolObj.get("grade").toString());
            IconArray.add(highSchoolObj.get("icon").toString());
            pdfPathArray.add(highSchoolObj.get("execute").toString());
            TitleArray.add(highSchoolObj.get("title").toString());

        }
    }

    /**
     * grade 값이 _className 과 같은 항목만 받아옴
     * @param _className
     */
    private void fullArray(String _className){
        // Same ordering rule as defaultArray, but only entries whose "grade" string equals the
        // given label exactly are kept. When none match, the lists stay empty and the count reads
        // "(0)".
        JSONObject highSchoolObj = null;
        for(int i = 0; i < ebookArray.size();i++) {
            JSONObject ebookObject = (JSONObject) ebookArray.get(i); // ebook 안에 배열 하나의 형태로


            if(ebookObject.get("grade").toString().equals(_className)) {
                String ebookpath = ebookObject.get("execute").toString();
                if(highschoolArtPath != null && ebookpath.equals(highschoolArtPath)){
                    highSchoolObj = ebookObject;
                }else{
                    GradeArray.add(ebookObject.get("grade").toString());
                    IconArray.add(ebookObject.get("icon").toString());
                    pdfPathArray.add(ebookObject.get("execute").toString());
                    TitleArray.add(ebookObject.get("title").toString());

                }
            }
        }

        // 고교미술 항목은 마지막에 추가
        if(highSchoolObj != null){
            GradeArray.add(highSchoolObj.get("grade").toString());
            IconArray.add(highSchoolObj.get("icon").toString());
            pdfPathArray.add(highSchoolObj.get("execute").toString());
            TitleArray.add(highSchoolObj.get("title").toString());

        }
    }


    private void positionChange(){
        /**
         * exceptionNum 위치의 항목을 리스트 마지막 항목과 맞바꾸기 위한 작업
         */

        String saveX = "";
        String saveS = "";
        String saveB = "";
        String saveP = "";

        saveP = pdfPathArray.get(exceptionNum);
        saveS = IconArray.get(exceptionNum);
        saveX = GradeArray.get(exceptionNum);
        saveB = TitleArray.get(exceptionNum);

        pdfPathArray.set(exceptionNum, pdfPathArray.get(pdfPathArray.size() - 1));
        pdfPathArray.set(pdfPathArray.size() - 1, saveP);

        IconArray.set(exceptionNum, IconArray.get(IconArray.size() - 1));
        IconArray.set(IconArray.size() - 1, saveS);

        GradeArray.set(exceptionNum, GradeArray.get(GradeArray.size() - 1));
        GradeArray.set(GradeArray.size() - 1, saveX);

        TitleArray.set(exceptionNum, TitleArray.get(TitleArray.size() - 1));
        TitleArray.set(TitleArray.size() - 1, saveB);
    }

    private void showLicenseDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_mylibrary_license, null);
        TextView tv = (TextView)v.findViewById(R.id.line1);
        tv.setText(R.string.dialog_mylibrary_license_line);

        builder.setView(v);
        builder.setPositiveButton(R.string.dialog_mylibrary_okay, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The listener runs whether the dialog closes through the OK button or any other way, so
        // BizUtil.checkAppUpgrade always follows this dialog.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                BizUtil.checkAppUpgrade(context);

            }
        });
        final Dialog ad = builder.create();
        ad.show();

        // 라이센스 다이얼로그 폭 설정
        float widthPixels = getResources().getDimension(R.dimen.mylibrary_license_dialog_width);
        WindowManager.LayoutParams layoutParams = ad.getWindow().getAttributes();
        layoutParams.width = (int)widthPixels;
        ad.getWindow().setAttributes(layoutParams);


    }



    @Override
    protected void onResume() {
        super.onResume();
        if(handler == null) handler = new Handler();

        if(licenseCheck){
            // Every resume while licenseCheck is true posts BizUtil.showLicenseDialog 500 ms
            // later. This comes in addition to the dialog shown in onCreate.
            handler.postDelayed(new Runnable() {
                @Override
                public void run(){
                    BizUtil.showLicenseDialog(context);
                }
            }, 500);
        }

    }

    /**
     * Called before exit
     */
    @Override
    protected void onDestroy() {
        LogEx.d(TAG, "onDestroy()");
        super.onDestroy();
        // 이미지로드시 캐쉬데이터를 삭제해주는 부분..
        if (null != gridView) {
            gridView.destroyDrawingCache();
        }

        // Frees the thumbnails that clearCache set aside, plus both shadow bitmaps.
        if(null != gridAdapter) {
            gridAdapter.recycle();
        }

        // Only reached after the back key, because onBackPressed is the only place exitMode is
        // set.
        if (exitMode) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Back key
     */
    @Override
    public void onBackPressed() {
        LogEx.d(TAG, "onBackPressed()");
        // finish() only requests closing; onDestroy runs later and reads exitMode, so setting the
        // flag after finish still takes effect.
        finish();
        exitMode = true;
    }

    @Override
    public void finish() {
        LogEx.d(TAG, "finish()");
        // 리스트 정리..
        arrayClear();
        super.finish();
    }

    /**
     * contents.xml 의 type 이 COMMON2_4_2_5 인 ebook 경로 탐색
     */
    private void findHighSchoolArt(){
        XmlConverter xmlConverter = new XmlConverter();
        String xmlPath = null;

        if(ebookArray != null) {
            boolean find = false;
            for (int i = 0; i < ebookArray.size(); i++) {
                JSONObject ebookObject = (JSONObject) ebookArray.get(i); // ebook 안에 배열 하나의 형태로
                String exExcute = ebookObject.get("execute").toString();
                if(exExcute != null) {
                    int lastIndex = exExcute.lastIndexOf("/");
                    // Example: execute "/books/a/ch1.pdf" has its last '/' before "ch1.pdf",
                    // substring(1, lastIndex) gives "books/a", and the path becomes
                    // DEFAULT_CONTENTS_DIR + "books/a" + "/contents.xml".
                    xmlPath = AppConfig.DEFAULT_CONTENTS_DIR + exExcute.substring(1, lastIndex) + "/contents.xml";
                    LogEx.d(TAG, "xmlPath : " + xmlPath);
                    // Ebooks with no contents.xml, or one that parses to no elements, are skipped.
                    if(new File(xmlPath).exists() == false){
                        continue;
                    }

                    elementList = xmlConverter.parse(xmlPath);
                    if (elementList == null || elementList.isEmpty()) {
                        continue;
                    }

                    // Root node 의 자식 노드들을 추출합니다.
                    elementList = elementList.get(0).getChildren();


                    for (int j = 0; j < elementList.size(); j++) {
                        // 자식 노드를 얻어옵니다.
                        String tagName = elementList.get(j).getTagName();
                        String tagCon = elementList.get(j).getTextContent();

                        // Only the first "type" child of each root is checked. The loop breaks
                        // whether or not its text is COMMON2_4_2_5.
                        if (tagName.equals("type")) {

                            if (tagCon.equals("COMMON2_4_2_5")) {
                                highschoolArtPath =  exExcute;
                                find = true;
                            }
                            break;
                        }
                    }
                }

                // Stops at the first ebook that matches, so highschoolArtPath holds the earliest
                // matching entry in config order.
                if(find == true){
                    break;
                }
            }
        }


    }
    /**
     * 리스트 클릭시 이벤트 설정
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The grid position indexes the parallel lists directly, so the toast title and the opened
        // path belong to the same book.
        String temp = TitleArray.get(position).toString();
        Toast.makeText(getApplicationContext(), temp, Toast.LENGTH_SHORT).show();
        goPdfActivity(pdfPathArray.get(position).toString(), position);
    }

    /**
     * 뷰 클릭시 선택 리스트 팝업
     */
    @Override
    public void onClick(View v) {
        // The popup is placed at the button's x and at the bottom edge of its visible rect on
        // screen, which puts it just below the button.
        Rect rect = new Rect();
        btn_selectClass.getGlobalVisibleRect(rect);
        int popY = rect.bottom;

        classPopWindow.showAtLocation(v, Gravity.NO_GRAVITY, (int) btn_selectClass.getX(), popY); // view 밑부분에 나타냄
        classListView.setAdapter(classListView_Adapter); // 어댑터 적용

        /**
         * 클릭한 후 보고 있는 책 유형에 따라서 버튼 배경값을 변화시키 위함
         */
        int count = -1;
        // Turns the buttonCount key into 0..3, so the image below can show the open state of the
        // grade currently listed.
        switch (buttonCount) {
            case  "all_book"  :
                count = 0;
                break;
            case  "elementary_book"  :
                count = 1;
                break;
            case "middle_book"   :
                count = 2;
                break;
            case "high_book" :
                count = 3;
                break;
            default :
                break;
        }

        switch (count){
            case 0 : { //전체
                btn_selectClass.setBackgroundResource(R.drawable.btn_library_list01_sel);
                break;
            }
            case 1 : { //초등
                btn_selectClass.setBackgroundResource(R.drawable.btn_library_list02_sel);
                break;
            }
            case 2 : { //중등
                btn_selectClass.setBackgroundResource(R.drawable.btn_library_list03_sel);
                break;
            }
            case 3 :{//고등
                btn_selectClass.setBackgroundResource(R.drawable.btn_library_list04_sel);
                break;
            }
            default :
                break;
        }



        /**
         * 팝업이 닫히면 버튼 배경을 원래대로 되돌림
         */

        classPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            //popup창 사라질 때 listener 이용하여 작업수행
            @Override
            public void onDismiss() {

                // Restores the normal image for the current grade. It runs both for an outside
                // touch and for the dismiss() in the tasks' onPostExecute, and by then buttonCount
                // already holds a newly picked grade.
                int count = -1;
                switch (buttonCount) {
                    case  "all_book"  :
                        count = 0;
                        break;
                    case  "elementary_book"  :
                        count = 1;
                        break;
                    case "middle_book"   :
                        count = 2;
                        break;
                    case "high_book" :
                        count = 3;
                        break;
                    default :
                        break;
                }

                switch (count){
                    case 0 : { //전체
                        btn_selectClass.setBackgroundResource(allclassimage);
                        break;
                    }
                    case 1 : { //초등
                        btn_selectClass.setBackgroundResource(ele_classimage);
                        break;
                    }
                    case 2 : { //중등
                        btn_selectClass.setBackgroundResource(middle_classimage);
                        break;
                    }
                    case 3 :{//고등
                        btn_selectClass.setBackgroundResource(high_classimage);
                        break;
                    }
                    default :
                        break;
                }


            }
        });
    }

    /**
     * doInBackground does no work and returns null, so the whole rebuild happens in onPostExecute
     * on the main thread.
     */
    class ListAsycTask extends AsyncTask<String, ArrayList<String>, ArrayList<String>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<String> doInBackground(String... params) {

            return null;

        }

        @Override
        protected void onPostExecute(ArrayList<String> strings) {
            super.onPostExecute(strings);
            // Clearing the lists and setting the cached thumbnails aside must come before the
            // refill, because the cache is keyed by position and would otherwise show old covers
            // for the new books.
            arrayClear();
            gridAdapter.clearCache();
            fullArray(_className);
            tv_status.setText(_className);
            setCount();

            classPopWindow.dismiss();
            gridView.setAdapter(gridAdapter);
            // The scroll position is restored only once, after returning from a book, and is then
            // cleared.
            if(selectionPosition != null) {
                gridView.setSelection(selectionPosition);
                selectionPosition = null;
            }

        }
    }

    /**
     * Same flow as ListAsycTask, but it refills through defaultArray with every ebook instead of
     * one grade.
     */
    class DefaultAsycTask extends AsyncTask<String, ArrayList<String>, ArrayList<String>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<String> doInBackground(String... params) {

            return null;

        }

        @Override
        protected void onPostExecute(ArrayList<String> strings) {
            super.onPostExecute(strings);
            arrayClear();
            gridAdapter.clearCache();
            defaultArray();
            tv_status.setText(_className);
            setCount();
            classPopWindow.dismiss();
            gridView.setAdapter(gridAdapter);
            if(selectionPosition != null) {
                gridView.setSelection(selectionPosition);
                selectionPosition = null;
            }
        }
    }



    /**
     * Holds a cell's cover view and shadow view; it is stored as the tag of each inflated cell so
     * reuse skips findViewById.
     */
    private class ViewHolder {
        ImageView iv;
        ImageView shadowiv;
    }

    /**
     * Takes its count from GradeArray and its covers from IconArray. Each cover is decoded once
     * per position into a thumbnail and kept until clearCache.
     */
    public class GridViewAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        /**
         * Pixel sizes read from dimension resources in the constructor; they are cast to int
         * wherever they are used.
         */
        float convertWidth, convertHeight, convertViewLastWidth, imageWidth, imageHeight, imageTopPadding, imageShadowTopPadding,
                imageHorizontalWidth, imageHorizontalHeight, scaledBitmapWidth, scaledBitmapHeight, extractThumbnailWidth, extractThumbnailHeight;
        ImageView iv, shadowiv;
        Bitmap bm, bm2,  shadow2, shadowHorizontal, shadowHorizontal2;
        /**
         * bitmaps maps a grid position to its thumbnail; mapList collects thumbnails that
         * clearCache removed, so that recycle() can free them.
         */
        HashMap<Integer, Bitmap> bitmaps = null;
        ArrayList<Bitmap> mapList = null;

        public GridViewAdapter(Context c) {
            inflater = (LayoutInflater) c
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertWidth = getResources().getDimension(R.dimen.mylibrary_GridView_ConvertView_Width);
            convertHeight = getResources().getDimension(R.dimen.mylibrary_GridView_ConvertView_Height);
            convertViewLastWidth = getResources().getDimension(R.dimen.mylibrary_GridView_ConvertView_Last_Width);
            imageWidth = getResources().getDimension(R.dimen.mylibrary_GridView_ImageView_Width);
            imageHeight = getResources().getDimension(R.dimen.mylibrary_GridView_ImageView_Height);
            imageTopPadding  = getResources().getDimension(R.dimen.mylibrary_GridView_ImageView_Top_Padding);
            imageShadowTopPadding  = getResources().getDimension(R.dimen.mylibrary_GridView_ImageView_Shadow_Top_Padding);
            imageHorizontalWidth = getResources().getDimension(R.dimen.mylibrary_GridView_ImageView_Horizontal_Width);
            imageHorizontalHeight = getResources().getDimension(R.dimen.mylibrary_GridView_ImageView_Horizontal_Height);
            scaledBitmapWidth = getResources().getDimension(R.dimen.mylibrary_ScaledBitmap_Width);
            scaledBitmapHeight = getResources().getDimension(R.dimen.mylibrary_ScaledBitmap_Height);
            extractThumbnailWidth = getResources().getDimension(R.dimen.mylibrary_ExtractThumbnail_Width);
            extractThumbnailHeight = getResources().getDimension(R.dimen.mylibrary_ExtractThumbnail_Height);

            // One shadow resource gives two shadows: shadow2 is cropped to the normal cell size,
            // and shadowHorizontal2 is scaled and then cropped to the wide-cell size. The
            // intermediates are recycled because only these two results are kept.
            Bitmap temp1 = BitmapFactory.decodeResource(getResources(), R.drawable.bg_library_content_shadow);
            shadow2 = ThumbnailUtils.extractThumbnail(temp1, (int)convertWidth, (int)convertHeight);

            shadowHorizontal = Bitmap.createScaledBitmap(temp1, (int)scaledBitmapWidth, (int)scaledBitmapHeight, true);
            shadowHorizontal2 = ThumbnailUtils.extractThumbnail(shadowHorizontal, (int)extractThumbnailWidth, (int)extractThumbnailHeight);

            temp1.recycle();
            shadowHorizontal.recycle();

            bitmaps = new HashMap<Integer, Bitmap>();
            mapList = new ArrayList<Bitmap>();

        }



        public void clearCache(){
            // Thumbnails are moved to mapList rather than recycled here, since cells still on
            // screen may be drawing them until the adapter is replaced.
            if(bitmaps != null && !bitmaps.isEmpty()){
                for(Integer key : bitmaps.keySet()){
                    Bitmap bm = bitmaps.get(key);
                    if(bm != null && !bm.isRecycled()){
                        mapList.add(bm);
                    }
                }

                bitmaps.clear();
            }
        }
        /**
         * Afterwards both shadows are recycled, so the adapter must not draw again; it is called
         * only from onDestroy.
         */
        public void recycle(){
            for(Bitmap bm : mapList){
                if(bm != null && !bm.isRecycled() ){
                    bm.recycle();
                }
            }
            mapList.clear();
            if(shadow2 != null && !shadow2.isRecycled()){
                shadow2.recycle();
            }

            if(shadowHorizontal2 != null && !shadowHorizontal2.isRecycled()){
                shadowHorizontal2.recycle();
            }
        }
        @Override
        public int getCount() {
            return GradeArray.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the grade string of the book at that position.
            return GradeArray.get(position); // grade 값 리턴..
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // 항목마다 별도의 뷰 타입을 사용
        @Override
        public int getViewTypeCount() {

            // Each position is its own view type, so a recycled convertView always comes from the
            // same position and keeps the layout size set when it was inflated. The count is read
            // when the adapter is set, which is why both tasks call setAdapter again after
            // rebuilding the lists. A list needs at least one type, also for a grade with no books.
            return Math.max(1, getCount());
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            if(convertView == null){
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.layout_gridview_griditem, parent, false); // 하나의  item 을 전개시키는 키값


                // Cell size is fixed when the cell is inflated. In changeCheck mode the last
                // position gets convertViewLastWidth; for example, with 12 books in high mode,
                // position 11 is the wide cell.
                if(changeCheck) {
                    if (position == IconArray.size() - 1) {
                        convertView.setLayoutParams(new AbsListView.LayoutParams((int) convertViewLastWidth, (int) convertHeight));
                    } else {
                        convertView.setLayoutParams(new AbsListView.LayoutParams((int) convertWidth, (int) convertHeight));
                    }
                }else{
                    convertView.setLayoutParams(new AbsListView.LayoutParams((int)convertWidth, (int)convertHeight));
                }

                holder.iv = (ImageView) convertView.findViewById(R.id.imageview1); // pdf 이미지
                holder.shadowiv = (ImageView) convertView.findViewById(R.id.imageview); // pdf 이미지 뒤 그림자 이미지
                convertView.setTag(holder);

            }else{
                holder = (ViewHolder) convertView.getTag();
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            // RGB_565 stores 2 bytes per pixel with no alpha, half of ARGB_8888, which lowers the
            // memory used by each full-size cover decode.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            if (changeCheck){
                // The wide last cell uses the horizontal thumbnail size, top paddings for the
                // cover and shadow, and the horizontal shadow.
                if (position == IconArray.size() - 1) {
                    Bitmap bm = bitmaps.get(position);
                    // Decodes only when the position has no cached thumbnail or it was recycled.
                    // The full-size decode is recycled as soon as the thumbnail is made.
                    if(bm == null || bm.isRecycled()){
                        Bitmap temp2 = BitmapFactory.decodeFile(AppConfig.DEFAULT_CONTENTS_DIR + "/" + IconArray.get(position), options);
                        bm = ThumbnailUtils.extractThumbnail(temp2, (int)imageHorizontalWidth, (int)imageHorizontalHeight);
                        if (temp2 != null) temp2.recycle();
                        bitmaps.put(position, bm);
                    }

                    holder.iv.setImageBitmap(bm);
                    holder.iv.setPadding(0, (int)imageTopPadding, 0, 0);
                    holder.shadowiv.setImageBitmap(shadowHorizontal2);
                    holder.shadowiv.setPadding(0, (int)imageShadowTopPadding, 0, 0);
                } else {
                    // Normal cells in changeCheck mode use the standard shadow and thumbnail size,
                    // cached by position the same way.
                    holder.shadowiv.setImageBitmap(shadow2);

                    Bitmap bm = bitmaps.get(position);
                    if(bm == null || bm.isRecycled()){
                        Bitmap temp2 = BitmapFactory.decodeFile(AppConfig.DEFAULT_CONTENTS_DIR + "/" + IconArray.get(position), options); // 현재 포스션에 있는 item에 뷰에 아이콘
                        bm = ThumbnailUtils.extractThumbnail(temp2, (int)imageWidth, (int)imageHeight);
                        if (temp2 != null) temp2.recycle();
                        bitmaps.put(position, bm);
                    }

                    holder.iv.setImageBitmap(bm);
                }
            } else {
                // Outside changeCheck mode every cell, including the last, uses the standard size
                // and shadow.
                holder.shadowiv.setImageBitmap(shadow2);

                Bitmap bm = bitmaps.get(position);
                if(bm == null || bm.isRecycled()) {
                    Bitmap temp2 = BitmapFactory.decodeFile(AppConfig.DEFAULT_CONTENTS_DIR + "/" + IconArray.get(position), options); // 현재 포스션에 있는 item에 뷰에 아이콘
                    bm = ThumbnailUtils.extractThumbnail(temp2, (int)imageWidth, (int)imageHeight);
                    if (temp2 != null) temp2.recycle();
                    bitmaps.put(position, bm);
                }
                holder.iv.setImageBitmap(bm);
            }

            return convertView;

        }


    }
}
