/*
 * Lets the user pick a grade and a class, then saves the current page of the attached PDF view as
 * lecture progress for that ebook, grade and class. initViews fills the spinners with 1..maxGrade
 * and 1..maxClass, restores the last chosen positions from the SAVE_PROGRESS preferences, and
 * wires the save button. On click the page is inserted or updated in the database under the ebook
 * key, grade and class, and the chosen positions are stored for next time. setMaxGrade must be
 * called before the first show; setPdfView only before the save click.
 */
package udk.android.visangviewer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.visang.smart_teaching.R;

import java.util.ArrayList;
import java.util.List;

import udk.android.reader.view.pdf.PDFView;
import udk.android.visangviewer.conf.EbookConfig;
import udk.android.visangviewer.database.DBHelper;

public class SaveProgressDialog extends Dialog {

    private ImageButton progressSaveBtn;
    private PDFView pdfView;

    /**
     * The preference file name and the two keys under which spinner positions are kept.
     */
    static final private String PREFERENCES = "SAVE_PROGRESS";
    static final private String GRADE = "GRADE";
    static final private String CLASS = "CLASS";

    private Context context;
    private Spinner gradeSpinner;
    private Spinner classSpinner;
    /**
     * Defaults of 6 grades and 15 classes; only maxGrade has a setter.
     */
    private int maxGrade = 6;
    private int maxClass = 15;

    public SaveProgressDialog(Context context) {
        super(context);
        this.context = context;
    }

    public SaveProgressDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    protected SaveProgressDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener onCancelListener) {
        super(context, cancelable, onCancelListener);
        this.context = context;
    }

    public void setPdfView(PDFView pdfView) {
        this.pdfView = pdfView;
    }

    /**
     * The grade list is built once in onCreate, so a change after the first show does not rebuild
     * the spinner.
     */
    public void setMaxGrade(int maxGrade) {
        this.maxGrade = maxGrade;
    }

    @Override
    public void onStart() {
        super.onStart();
        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside or pressing back closes the dialog without saving.
        this.setCanceledOnTouchOutside(true);
        this.setCancelable(true);
        setContentView(R.layout.dialog_save_progress);
        initViews();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    private void initViews() {
        gradeSpinner = findViewById(R.id.school_grade_spinner);
        classSpinner = findViewById(R.id.school_class_spinner);
        progressSaveBtn = findViewById(R.id.progress_save_btn);

        //학년 스피너
        List<String> gradeList = new ArrayList<>();
        // For example, maxGrade 6 gives "1".."6", so spinner position p stands for grade p+1.
        for (int i = 1; i <= maxGrade; i++) {
            gradeList.add(String.valueOf(i));
        }
        ArrayAdapter<String> adapter_grade = new ArrayAdapter<>(context, R.layout.layout_progress_spinner_item, gradeList);
        gradeSpinner.setAdapter(adapter_grade);

        //반 스피너
        List<String> classList = new ArrayList<>();
        for (int i = 1; i <= maxClass; i++) {
            classList.add(String.valueOf(i));
        }
        ArrayAdapter<String> adapter_class = new ArrayAdapter<>(context, R.layout.layout_progress_spinner_item, classList);
        classSpinner.setAdapter(adapter_class);

        progressSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without a PDF view nothing can be saved, so an error toast is shown and the
                // dialog closes.
                if (pdfView == null) {
                    Toast.makeText(context, R.string.dialog_save_progress_error, Toast.LENGTH_SHORT).show();
                    dismiss();
                    return;
                }

                // The selected strings are digit strings built above, so the parseInt calls below
                // always succeed.
                String grade = (String) gradeSpinner.getAdapter().getItem(gradeSpinner.getSelectedItemPosition());
                String cls = (String) classSpinner.getAdapter().getItem(classSpinner.getSelectedItemPosition());
                EbookConfig.Ebook ebook = EbookConfig.getEbookInfo(pdfView.getPdfPath());
                DBHelper dbHelper = DBHelper.getInstance(context);

                // Checking first, then updating or inserting, keeps one row per ebook, grade and
                // class.
                if (dbHelper.existLectureProgress(ebook.getKey(),Integer.parseInt(grade),Integer.parseInt(cls)))
                    dbHelper.updateLectureProgress(ebook.getKey(), Integer.parseInt(grade), Integer.parseInt(cls), pdfView.getPage());
                else
                    dbHelper.insertLectureProgress(ebook.getKey(),Integer.parseInt(grade),Integer.parseInt(cls),pdfView.getPage());

                // Positions are stored rather than values, so they map to the same grade only
                // while the lists are unchanged.
                setLastSelectedItem(context,GRADE,gradeSpinner.getSelectedItemPosition());
                setLastSelectedItem(context,CLASS,classSpinner.getSelectedItemPosition());

                Toast.makeText(context, R.string.dialog_save_progress_noti, Toast.LENGTH_SHORT).show();
                dismiss();
            }
        });

        int gradeIndex = getLastSelectedItem(context,GRADE);
        // If the grade list has shrunk, an out-of-range saved position falls back to the first
        // item; for example, saved position 5 with maxGrade 3 gives 0.
        if (gradeIndex >= gradeList.size()) gradeIndex = 0;
        int classIndex = getLastSelectedItem(context,CLASS);

        gradeSpinner.setSelection(gradeIndex);
        classSpinner.setSelection(classIndex);
    }

    /**
     * SharedPreferences 객체 가져오기
     * @return SAVE_PROGRESS SharedPreferences
     * **/
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES,Context.MODE_PRIVATE);
    }

    /**
     * 마지막 선택한 항목 저장
     * @param key
     *      String type 저장할 key
     * @param pos
     *      int type Spinner Position
     * **/
    public static boolean setLastSelectedItem(Context context,String key,int pos) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt(key,pos);
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

    /**
     * 선택한 항목 position 가져오기
     * @return key의 저장된 position || default = 0
     * **/
    public static int getLastSelectedItem(Context context,String key) {
        // An absent key yields 0, which selects the first item.
        return getPreferences(context).getInt(key,0);
    }
}
