/*
 * Wraps one shared PDF engine object so that callers with no viewer can open, query, edit, sign
 * and save PDF documents. The static "instant" helpers open a file, do one job and close it again.
 * Most of them go through openAndRun, whose finally block closes the document even when the job
 * throws. The instance methods work on whatever document the last open call loaded. Every entry
 * point shares the single static pdf, so only one document is open at any time, and each open
 * first closes the one already loaded. Most operations first check the LibConfiguration flags and,
 * where needed, that a document is open, and throw Message.ERROR_PROCESS_FAILURE or
 * ERROR_PDF_IS_NOT_OPENED when a check fails.
 */
package udk.android.reader.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.text.InputType;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.List;
import java.util.Map;

import udk.android.drm.DRMService;
import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.CaretPosition;
import udk.android.reader.pdf.ExtraOpenOptions;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.PDFException;
import udk.android.reader.pdf.PDFRevision;
import udk.android.reader.pdf.fileattachment.DocumentAttachedFile;
import udk.android.reader.pdf.form.PDFSignData;
import udk.android.reader.pdf.form.PageOverlayBitmapProvider;
import udk.android.reader.pdf.selection.QuadrangleSelection;
import udk.android.reader.pdf.selection.RectangleSelection;
import udk.android.reader.res.Message;
import udk.android.reader.view.pdf.PDFView;
import udk.android.reader.view.pdf.TextSelectionService;
import udk.android.util.AssignChecker;
import udk.android.util.BitmapUtil;
import udk.android.util.CancelableProcessCallback;
import udk.android.util.CloseUtil;
import udk.android.util.FileAccessUtil;
import udk.android.util.IOUtil;
import udk.android.util.LogUtil;
import udk.android.util.ProcessCallback;
import udk.android.util.RandomUtil;
import udk.android.util.StateObject;
import udk.android.util.SystemUtil;
import udk.android.util.Workable;
import udk.android.util.enc.HexStringUtil;
import udk.android.widget.Alerter;

/**
 * Holds no per-instance state. Each instance method reads and changes the static pdf, so a caller
 * must open a document before using the page, text, user-data or save methods.
 */
public class PDFLibrary {

    /**
     * The one engine object, created with a null argument on the first successful getInstance.
     * Every helper and instance method uses it, and open and close change which document it holds.
     */
    private static PDF pdf;
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile PDFLibrary instance;

    /**
     * Private so that getInstance is the only way to get an object, which keeps a single instance
     * for the one shared pdf.
     */
    private PDFLibrary() {

    }

    /**
     * Shared frame for the instant helpers. It checks both flags, opens filePath with empty
     * passwords and runs the work, and close runs in finally even when the work throws. A Runnable
     * cannot throw checked exceptions, so each job reports failure by throwing RuntimeException,
     * and that exception reaches the caller after the document has been closed.
     */
    private static void openAndRun(Context context, String filePath, Runnable work) throws Exception{
        // The check runs before getInstance, so getInstance cannot return null here:
        // USE_NOVIEW_LIBRARY is already known to be true.
        if (!LibConfiguration.USE_EXTRACT_DATA || !LibConfiguration.USE_NOVIEW_LIBRARY) {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        PDFLibrary l = getInstance();
        l.open(context, filePath);
        try{
            work.run();
        }finally{
            l.close();
        }
    }

    /**
     * Returns null while LibConfiguration.USE_NOVIEW_LIBRARY is false. Callers that skip the flag
     * check must expect null.
     */
    public static PDFLibrary getInstance(){
        if(instance == null && LibConfiguration.USE_NOVIEW_LIBRARY){
            synchronized (PDFLibrary.class) {
                // A second test inside the lock, so that two threads that both saw null create pdf
                // and the instance only once. pdf is assigned before instance, so a thread that
                // reads a non-null volatile instance also sees pdf.
                if(instance == null){
                    pdf = new PDF(null);
                    instance = new PDFLibrary();
                }
            }
        }
        return instance;
    }

    /**
     * Opens the file, then hands the password as the second argument to encryptByPasswordEx, with
     * null for both new passwords and true for all four permission flags. The result is written to
     * newFilePath. A false return becomes a RuntimeException.
     */
    public static void instantDecryptWithStandardMethod(Context context, final String filePath, final String password, final String newFilePath) throws Exception{
        openAndRun(context, filePath, new Runnable() {
            @Override
            public void run() {
                if(!pdf.encryptByPasswordEx(filePath, password, newFilePath, null, null, true, true, true, true)) throw new RuntimeException(Message.ERROR_PROCESS_FAILURE);
            }
        });
    }

    public static void instantEncryptWithStandardMethod(Context context, final String filePath, final String newFilePath, final String ownerPassword, String openPassword,
            final boolean allowPrint, final boolean allowCopy, final boolean allowChange, final boolean allowAddNotes) throws Exception{
        //오픈패스워드가 없으면 오너패스워드를 사용
        final String userPassword = AssignChecker.isEmpty(openPassword) ? ownerPassword : openPassword;
        openAndRun(context, filePath, new Runnable() {
            @Override
            public void run() {
                // Permissions go in the order print, copy, change, add notes, the same order as
                // this method's parameters.
                if(!pdf.encryptByPasswordEx(filePath, null, newFilePath, userPassword, ownerPassword, allowPrint, allowCopy, allowChange, allowAddNotes)) throw new RuntimeException(Message.ERROR_PROCESS_FAILURE);
            }
        });
    }

    /**
     * Passes the six key strings unchanged to encryptByDeviceKeys. Its result is not checked here,
     * so only an exception from the engine signals failure.
     */
    public static void instantEncryptWithUnidocsMethod(Context context, final String filePath, final String keys1, final String keys2, final String keys3,
            final String keys4, final String keys5, final String keys6) throws Exception{
        openAndRun(context, filePath, new Runnable() {
            @Override
            public void run() {
                pdf.encryptByDeviceKeys(filePath, keys1, keys2, keys3, keys4, keys5, keys6);
            }
        });
    }

    public static List<PDFRevision> instantGetPDFRevisions(Context context, String filePath) throws Exception{
        // The anonymous Runnable can only assign to a final local, so the list comes out through
        // the holder's value field. It stays null if getRevisions returned null.
        final StateObject<List<PDFRevision>> revisions = new StateObject<>();
        openAndRun(context, filePath, new Runnable() {
            @Override
            public void run() {
                revisions.value = pdf.getRevisions();
            }
        });
        // Read after openAndRun has closed the document, so the list must not depend on the
        // document still being open.
        return revisions.value;
    }

    /**
     * EZPDF 방식으로 암호화된 PDF파일여부를 검사
     * @param context
     * @param filePath 검사할 파일의 경로
     * @return 성공시 : EZPDF 방식으로 암호화되어있는지 여부, 실패시 : exception 객체
     */
    public static boolean instantIsEncryptedWithEzPDFDRMMethod(Context context, String filePath) throws Exception{
        // Same guard as openAndRun. The method repeats the open/try/finally close frame by hand
        // because it has to return a value.
        if (!LibConfiguration.USE_EXTRACT_DATA || !LibConfiguration.USE_NOVIEW_LIBRARY) {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        PDFLibrary l = getInstance();
        l.open(context, filePath);
        try{
            // Both conditions must hold: the file must be encrypted and the DRM method value must
            // equal 62. An unencrypted file returns false without consulting getDRMMethod.
            if(pdf.isEncryptedSL() && pdf.getDRMMethod() == 62){
                return true;
            }else{
                return false;
            }
        }finally{
            l.close();
        }
    }

    /**
     * 비밀번호 검증에 표준방식을 사용하여 암호화된 PDF파일여부를 검사
     * @param context
     * @param filePath 검사할 파일의 경로
     * @return 성공시 : 비밀번호 검증에 표준방식을 사용하여 암호화되어있는지 여부, 실패시 : exception 객체
     */
    public static boolean instantIsEncryptedWithStandardMethod(Context context, String filePath) throws Exception{
        // Same guard and open/close frame as the other boolean checks. A failure to open
        // propagates as an exception, not as false.
        if (!LibConfiguration.USE_EXTRACT_DATA || !LibConfiguration.USE_NOVIEW_LIBRARY) {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        PDFLibrary l = getInstance();
        l.open(context, filePath);
        try{
            // Needs isEncryptedSL and isEncryptedAsStandardDRM to both be true. For an unencrypted
            // file the second call is skipped because of the short-circuit.
            if(pdf.isEncryptedSL() && pdf.isEncryptedAsStandardDRM()){
                return true;
            }else{
                return false;
            }
        }finally{
            l.close();
        }
    }

    /**
     * 유니닥스 방식으로 암호화된 PDF파일여부를 검사
     * @param context
     * @param filePath 검사할 파일의 경로
     * @return 성공시 : 유니닥스 방식으로 암호화되어있는지 여부, 실패시 : exception 객체
     */
    public static boolean instantIsEncryptedWithUnidocsMethod(Context context, String filePath) throws Exception{
        // Same guard and open/close frame as the other boolean checks. The file is closed before
        // the result reaches the caller.
        if (!LibConfiguration.USE_EXTRACT_DATA || !LibConfiguration.USE_NOVIEW_LIBRARY) {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        PDFLibrary l = getInstance();
        l.open(context, filePath);
        try{
            // Needs isEncryptedSL and isEncryptedAsUnidocsDRM to both be true. Any other
            // combination returns false.
            if(pdf.isEncryptedSL() && pdf.isEncryptedAsUnidocsDRM()){
                return true;
            }else{
                return false;
            }
        }finally{
            l.close();
        }
    }

    /**
     * 지정한 오너패스워드로 문서를 열었을때 오너 권한이 부여되는지를 체크
     * @param context
     * @param filePath 검사할 파일의 경로
     * @param orignalOwnerPassword 검사할 오너패스워드
     * @return 성공시 : 오너패스워드 일치여부, 실패시 : exception 객체
     */
    public static boolean instantIsOwnerPasswordOK(Context context, String filePath, String orignalOwnerPassword) throws Exception{
        // Unlike the other helpers, this one uses pdf directly without open(). No resource
        // extraction or density update happens here.
        if (!LibConfiguration.USE_EXTRACT_DATA || !LibConfiguration.USE_NOVIEW_LIBRARY) {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        // Called only for its side effect of creating pdf on first use. The returned instance is
        // not needed because the engine is used directly below.
        getInstance();
        try{
            // The candidate password goes in as both the owner and the open password. The engine's
            // owner check then reflects whether that string unlocks owner rights.
            pdf.open(LibConfiguration.lookupInitializeEnvironment(context), filePath, null, null, orignalOwnerPassword, orignalOwnerPassword);
            return pdf.isOwnerPasswordOK();
        }finally{
            // Closes in finally, so the engine is released whether open failed, threw, or the
            // check ran.
            pdf.close();
        }
    }

    /**
     * Overwrites pdfPath with the bundled empty template, then opens that file through openAndRun.
     * Page 1's media box is resized to the image's pixel size and the image is drawn over the
     * whole page before saving.
     */
    public static void instantImage2PDF(Context context, final String imagePath,
            final String pdfPath) throws Exception {

        //빈 PDF템플릿 파일생성
        IOUtil.writeStreamToFile(new File(pdfPath),  PDFLibrary.class.getResourceAsStream("/udk/android/reader/pdf/empty.pdf"));

        openAndRun(context, pdfPath, new Runnable() {
            @Override
            public void run() {
                // For an 800x600 image, imageSize is (800, 600), so the media box becomes 0,0 to
                // 800,600 at scale 1.0 and the image fills it exactly.
                Point imageSize = BitmapUtil.getImageSize(imagePath);
                pdf.setPageMediaBoxSL(1, 1.0F, 0, 0,imageSize.x, imageSize.y );
                try {
                    pdf.appendImage(imagePath, 1, 1.0F, 0, 0, imageSize.x, imageSize.y,  true, null);
                } catch (PDFException e) {
                    // An append failure is logged and rethrown, so the method fails and the page
                    // is not saved.
                    LogUtil.e(e);
                    throw new RuntimeException(e);
                }
                // Reached only when appendImage succeeded. The save result is not checked.
                pdf.save();
            }});
    }

    /**
     * Opens with empty passwords and reports isEncryptedSL. A failure to open propagates instead
     * of returning a value.
     */
    public static boolean instantIsEncrypted(Context context, String filePath) throws Exception{
        if (!LibConfiguration.USE_EXTRACT_DATA || !LibConfiguration.USE_NOVIEW_LIBRARY) {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        PDFLibrary l = getInstance();
        l.open(context, filePath);
        try{
            return pdf.isEncryptedSL();
        }finally{
            l.close();
        }
    }

    /**
     * Builds a new document from the bundled template. It gives the copy a fresh ID, sizes page 1
     * and then adds empty pages until there are pageCount pages. newFilePath is overwritten if it
     * exists.
     */
    public static void instantNewPDF(Context context, final int width, final int height, final int pageCount, final String newFilePath) throws Exception{
        //빈 PDF템플릿 파일생성
        IOUtil.writeStreamToFile(new File(newFilePath),  PDFLibrary.class.getResourceAsStream("/udk/android/reader/pdf/empty.pdf"));

        //템플릿에 들어있는 고정 ID 문자열을 임의의 값으로 교체
        byte[] ORIGINAL_ID = "129e7ada26a73ccdf74867b1f7c8daa2".getBytes();
        // The new ID is the hex text of 16 random letters. Each call therefore gives the file an
        // ID that differs from the template's and from other files made here.
        byte[] NEW_ID = HexStringUtil.BinaryToHexString(RandomUtil.getRandomAlphabetString(16).getBytes()).getBytes();

        // The same replacement runs twice on the file, so the template ID is replaced at more than
        // one place rather than only once.
        for(int i =0 ; i< 2; i++){
            FileAccessUtil.replaceLast(newFilePath, ORIGINAL_ID, NEW_ID);
        }

        openAndRun(context, newFilePath, new Runnable() {
            @Override
            public void run() {
                // Sets the media box and the crop box to the same 0,0 to width,height rectangle,
                // so page 1 shows its full area.
                pdf.setPageMediaBoxSL(1, 1.0F, 0, 0, width, height);
                pdf.setPageCropBoxSL(1, 1.0F, 0, 0, width, height);
                // Each call adds a page right after page 1. For pageCount 3 this loop runs twice
                // and gives three pages. A pageCount of 1, 0 or less adds none and leaves only the
                // template page.
                for(int i=0;i<(pageCount-1);i++){
                    pdf.addEmptyPageAfter(1);
                }
                pdf.save();
            }
        });
    }

    /**
     * Opens with empty passwords and returns okToAddNotes for the loaded document. The document is
     * always closed before returning.
     */
    public static boolean instantOkAddNodes(Context context, String filePath) throws Exception{
        if (!LibConfiguration.USE_EXTRACT_DATA || !LibConfiguration.USE_NOVIEW_LIBRARY) {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        PDFLibrary l = getInstance();
        l.open(context, filePath);
        try{
            return pdf.okToAddNotes();
        }finally{
            l.close();
        }
    }

    /**
     * Same frame as instantOkAddNodes, reporting okToChange.
     */
    public static boolean instantOkToChange(Context context, String filePath) throws Exception{
        if (!LibConfiguration.USE_EXTRACT_DATA || !LibConfiguration.USE_NOVIEW_LIBRARY) {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        PDFLibrary l = getInstance();
        l.open(context, filePath);
        try{
            return pdf.okToChange();
        }finally{
            l.close();
        }
    }

    /**
     * Same frame as instantOkAddNodes, reporting okToCopy.
     */
    public static boolean instantOkToCopy(Context context, String filePath) throws Exception{
        if (!LibConfiguration.USE_EXTRACT_DATA || !LibConfiguration.USE_NOVIEW_LIBRARY) {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        PDFLibrary l = getInstance();
        l.open(context, filePath);
        try{
            return pdf.okToCopy();
        }finally{
            l.close();
        }
    }

    /**
     * Same frame as instantOkAddNodes, reporting okToPrint.
     */
    public static boolean instantOkToPrint(Context context, String filePath) throws Exception{
        if (!LibConfiguration.USE_EXTRACT_DATA || !LibConfiguration.USE_NOVIEW_LIBRARY) {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        PDFLibrary l = getInstance();
        l.open(context, filePath);
        try{
            return pdf.okToPrint();
        }finally{
            l.close();
        }
    }

    /**
     * Reopens originalPath as it stood at one earlier revision, using the revision's start xref
     * position and document length, then saves that state to a separate file. The method returns
     * the path that was written.
     */
    public static String instantSavePDFRevision(Context context, String originalPath, String openPassword, String ownerPassword, PDFRevision revision, String newFilePath) throws Exception{
        if (!LibConfiguration.USE_EXTRACT_DATA || !LibConfiguration.USE_NOVIEW_LIBRARY) {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        PDFLibrary l = getInstance();
        ExtraOpenOptions extraOpenOptions = new ExtraOpenOptions();
        extraOpenOptions.openRevisionStartXRefPos = revision.getStartXRef();
        extraOpenOptions.openRevisionDocLen = revision.getDocLength();

        // For example, originalPath "/docs/a.pdf" with revision number 2 gives "/docs/a.r2.pdf".
        // If the path has no dot, lastIndexOf returns -1, substring throws, the error is logged
        // and the base stays empty, which gives ".r2.pdf".
        if(AssignChecker.isEmpty(newFilePath)){
            //생성될 파일의 경로가 지정되지 않았으면 자동으로 생성한다
            String baseFileName = "";
            try {
                int dotPos = originalPath.lastIndexOf('.');
                baseFileName = originalPath.substring(0, dotPos);
            }
            catch(Exception e) {
                LogUtil.e(e);
            }
            newFilePath = baseFileName + ".r" + revision.getRevisionNumber() +  ".pdf";
        }

        // Only when both passwords are null, both fall back to the password stored on the
        // revision. uiInstantGetPDFRevisions stores that password after a successful prompt.
        if( openPassword == null && ownerPassword == null ) {
            openPassword = 	revision.getOpenPassword();
            ownerPassword = revision.getOpenPassword();
        }

        // Note the order: owner password first, open password second, matching the five-argument
        // open.
        l.open(context, originalPath, ownerPassword, openPassword, extraOpenOptions);
        try{
            // saveAs writes to newFilePath. If newFilePath equals the opened file's own path, it
            // saves in place instead.
            l.saveAs(newFilePath);
        }
        finally{
            l.close();
        }

        return newFilePath;
    }

    /**
     * 해당 PDF의 첫 페이지의 썸네일이미지 생성
     *
     * @param context
     * @param originFilePath
     *            원본문서 파일경로
     * @param thumbnailImageFilePath
     *            생성하고자하는 썸네일이미지의 파일경로, 썸네일 파일이 생성될 폴더가 없으면 만든다
     */
    @Deprecated
    public static void instantThumbnail(Context context, String originFilePath, final String thumbnailImageFilePath, final int maxDimensionPixel) throws Exception{
        // Renders page 1 through getLegacyThumbnailedBitmap with maxDimensionPixel as the size
        // limit. It creates any missing parent folders and writes the bitmap as PNG to
        // thumbnailImageFilePath.
        openAndRun(context, originFilePath, new Runnable() {
            @Override
            public void run() {
                Bitmap thumbnail = pdf.getLegacyThumbnailedBitmap(1, maxDimensionPixel, true);
                FileOutputStream out = null;
                File file = new File(thumbnailImageFilePath);
                File parentFile = file.getParentFile();
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }
                try {
                    out = new FileOutputStream (new File(thumbnailImageFilePath));
                    // A false return from compress is turned into an exception. The catch below
                    // logs it and wraps it in a RuntimeException, so openAndRun still closes the
                    // document.
                    if(!thumbnail.compress(Bitmap.CompressFormat.PNG, 50, out)) throw new Exception(Message.ERROR_PROCESS_FAILURE);
                }
                catch(Throwable e) {
                    LogUtil.e(e);
                    throw new RuntimeException(e);
                }
                finally {
                    CloseUtil.close(out);
                }

                // Runs only when the write succeeded, since every failure path above leaves by
                // throwing. The bitmap's pixel memory is freed once the file has been written.
                if(thumbnail != null) {
                    thumbnail.recycle();
                }
            }
        });
    }

    /**
     * Shows a dialog asking for a file name, paper size and page count. On confirm it calls
     * instantNewPDF in targetDirectory. The path is passed to callback.onSuccess, or any exception
     * from parsing or creation goes to callback.onFailure. Nothing is reported when the dialog is
     * dismissed without confirming.
     */
    public static void instantUiNewPDF(final Context context, String title, final String filename, final int filenameMode, final File targetDirectory, final ProcessCallback<String, Throwable> callback){
        int padding = SystemUtil.dipToPixel(context, 5);

        TextView labelSize = new TextView(context);
        TextView labelPageCount = new TextView(context);
        TextView labelFileName = new TextView(context);

        TextPaint textPaint = labelSize.getPaint();
        // Uses the widest of the three label texts, measured with one label's paint, as the fixed
        // width of every label column, so the input fields in all rows start at the same x.
        float max = 0f;
        for(String label : new String[]{Message.SIZE, Message.PAGE_COUNT, Message.FILENAME}){
            float width = textPaint.measureText(label);
            if(width > max){
                max = width;
            }
        }

        LinearLayout panel = new LinearLayout(context);
        panel.setPadding(padding, padding, padding, padding);
        panel.setOrientation(LinearLayout.VERTICAL);

        LinearLayout pageHolder;
        panel.addView(pageHolder = new LinearLayout(context));
            pageHolder.setOrientation(LinearLayout.HORIZONTAL);
            labelFileName.setText(Message.FILENAME);
            pageHolder.addView(labelFileName, new LinearLayout.LayoutParams((int)max, ViewGroup.LayoutParams.WRAP_CONTENT, 0f));
            // An empty View padding pixels wide and 1 pixel high, used only as a gap between the
            // label and its field. The same spacer is used in each row.
            pageHolder.addView(new View(context), new LinearLayout.LayoutParams(padding, 1, 0f));

            final EditText txtFilename = new EditText(context);
            txtFilename.setSingleLine();
            txtFilename.setText(filename);
            txtFilename.setSelectAllOnFocus(true);
            pageHolder.addView(txtFilename, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        panel.addView(pageHolder = new LinearLayout(context));
            pageHolder.setOrientation(LinearLayout.HORIZONTAL);
            labelSize.setText(Message.SIZE);
            pageHolder.addView(labelSize, new LinearLayout.LayoutParams((int)max, ViewGroup.LayoutParams.WRAP_CONTENT, 0f));
            pageHolder.addView(new View(context), new LinearLayout.LayoutParams(padding, 1, 0f));

            LinearLayout pageHolder2;
            // The size row nests a vertical holder with the paper spinner above a row of width, "
            // X " and height fields. Both fields take weight 1 and share the leftover width
            // equally.
            pageHolder.addView(pageHolder2 = new LinearLayout(context), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                pageHolder2.setOrientation(LinearLayout.VERTICAL);

                final Spinner cbPaperSize = new Spinner(context);
                    // The array order must match the case numbers in onItemSelected: 0 to 3 are
                    // the fixed sizes, and CUSTOM is identified by its text rather than by its
                    // position.
                    final String[] paperNames = new String[]{Message.A4, Message.A3, Message.LETTER, Message.LEGAL, Message.CUSTOM};
                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, paperNames);
                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    cbPaperSize.setAdapter(spinnerArrayAdapter);
                pageHolder2.addView(cbPaperSize, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                LinearLayout pageHolder3;
                pageHolder2.addView(pageHolder3 = new LinearLayout(context), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    pageHolder3.setOrientation(LinearLayout.HORIZONTAL);
                    final EditText txtWidth = new EditText(context);
                        txtWidth.setSingleLine();
                        // The default 595 by 842 matches the values that onItemSelected sets for
                        // position 0, the spinner's initial item.
                        txtWidth.setText("595");
                        txtWidth.setSelectAllOnFocus(true);
                        txtWidth.setInputType(InputType.TYPE_CLASS_NUMBER);
                    pageHolder3.addView(txtWidth, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                    TextView txtX = new TextView(context);
                    txtX.setText(" X ");
                    pageHolder3.addView(txtX, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f));
                    final EditText txtHeight = new EditText(context);
                        txtHeight.setSingleLine();
                        txtHeight.setText("842");
                        txtHeight.setSelectAllOnFocus(true);
                        txtHeight.setInputType(InputType.TYPE_CLASS_NUMBER);
                    pageHolder3.addView(txtHeight, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        panel.addView(pageHolder = new LinearLayout(context));
            pageHolder.setOrientation(LinearLayout.HORIZONTAL);
            labelPageCount.setText(Message.PAGE_COUNT);
            pageHolder.addView(labelPageCount, new LinearLayout.LayoutParams((int)max, ViewGroup.LayoutParams.WRAP_CONTENT, 0f));
            pageHolder.addView(new View(context), new LinearLayout.LayoutParams(padding, 1, 0f));

            final EditText txtPageCount = new EditText(context);
            txtPageCount.setSingleLine();
            txtPageCount.setText("1");
            txtPageCount.setSelectAllOnFocus(true);
            txtPageCount.setInputType(InputType.TYPE_CLASS_NUMBER);
        pageHolder.addView(txtPageCount, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        //새파일의 사이즈선택 콤보박스의 변경에 따른 텍스트박스 활성화 설정
        cbPaperSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // For a fixed size, the width and height fields are overwritten and disabled. For
                // example, position 2 (LETTER) sets 612 and 792. Choosing CUSTOM keeps whatever
                // numbers are already shown and enables both fields for editing.
                boolean isCustom = paperNames[position].equals(Message.CUSTOM);
                int width = 595;
                int height = 842;
                if(!isCustom){
                    switch(position) {
                        case 0 :
                            width = 595;
                            height = 842;
                            break;
                        case 1 :
                            width = 842;
                            height = 1190;
                            break;
                        case 2 :
                            width = 612;
                            height = 792;
                            break;
                        case 3 :
                            width = 612;
                            height = 1008;
                            break;

                    }
                    txtWidth.setText("" + width);
                    txtHeight.setText("" + height);
                }

                txtWidth.setEnabled(isCustom);
                txtHeight.setEnabled(isCustom);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });

        // Disabled before the dialog shows, because the spinner starts on a fixed size. The
        // listener enables them again only for CUSTOM.
        txtWidth.setEnabled(false);
        txtHeight.setEnabled(false);
        if(SystemUtil.needWhiteBackgroundForTheme(context)){
            panel.setBackgroundColor(Color.WHITE);
        }
        new AlertDialog.Builder(context)
            .setTitle(title)
            .setView(panel)
            .setPositiveButton(Message.CONFIRM, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,	int which) {
                    String fname = txtFilename.getText().toString().trim();
                    // A name that is empty after trimming falls back to the filename argument.
                    // ".pdf" is always appended, so a typed "report" becomes report.pdf in
                    // targetDirectory.
                    if(fname.length() < 1){
                        fname = filename;
                    }
                    String filePath = new File(targetDirectory, fname + ".pdf").getAbsolutePath();

                    try {
                        // Empty or non-numeric text makes parseInt throw NumberFormatException,
                        // which goes to onFailure in the same way as a failure inside
                        // instantNewPDF.
                        int width = Integer.parseInt(txtWidth.getText().toString());
                        int height = Integer.parseInt(txtHeight.getText().toString());
                        int pageCount = Integer.parseInt(txtPageCount.getText().toString());
                        instantNewPDF(context, width, height, pageCount, filePath);
                    } catch (Exception e) {
                        callback.onFailure(e);
                        return;
                    }
                    callback.onSuccess(filePath);
                }
            })
            .show();
    }

    /**
     * Lists the revisions of a file and asks for a password first when the file will not open
     * without one. Results and errors are both delivered through callback rather than thrown.
     */
    public static void uiInstantGetPDFRevisions(final Context context, final String filePath, final ProcessCallback<List<PDFRevision>, Throwable> callback){
        if (LibConfiguration.USE_EXTRACT_DATA && LibConfiguration.USE_NOVIEW_LIBRARY) {} else {
            callback.onFailure(new Exception(Message.ERROR_PROCESS_FAILURE));
            return;
        }

        final PDFLibrary l = getInstance();
        // Shared final step for both branches. It reads the revisions from the open document and
        // copies the password, if any, onto each revision. It then closes the document and reports
        // the list. The stored password lets instantSavePDFRevision reopen each revision later
        // without asking again.
        final Workable worker = new Workable() {
            @Override
            public void work(Object data) {
                String password = (String)data;

                List<PDFRevision> revisions;
                try{
                    revisions = pdf.getRevisions();
                    if(AssignChecker.isAssigned(password)){
                        for(PDFRevision revision : revisions){
                            revision.setOpenPassword(password);
                        }
                    }

                    // Closes inside the try, so an error from close is reported as a failure even
                    // though the revisions were read.
                    l.close();
                }catch(Exception e){
                    callback.onFailure(e);
                    return;
                }
                callback.onSuccess(revisions);
            }
        };

        boolean needPassword = false;
        try{
            // open returns false for a document that cannot be opened without a password. That
            // result selects the password prompt branch below.
            needPassword = !l.open(context, filePath);
        }catch(Exception e){
            callback.onFailure(e);
            return;
        }

        if(needPassword){
            //암호문서 -> 패스워드 입력받아 오픈
            Alerter.uiPromptForPassword(context, true, new CancelableProcessCallback(){
                @Override
                public void onSuccess(Object resultData) {
                    String password = (String)resultData;
                    boolean openned = false;
                    try{
                        // The typed password is tried as both the owner and the open password. A
                        // false result is reported as a wrong password or certificate rather than
                        // thrown.
                        openned = l.open(context, filePath, password, password);
                    }catch(Exception e){
                        callback.onFailure(e);
                        return;
                    }
                    if(openned){
                        worker.work(password);
                    }else{
                        callback.onFailure(new Exception(Message.INVALID_CERTIFICATE_OR_WRONG_PASSWORD));
                    }
                }

                @Override
                public void onCancel() {
                    callback.onFailure(new Exception("User abort"));
                }

                @Override
                public void onFailure(Object error) {
                    callback.onFailure((Throwable)error);
                }});
        }else{
            //비암호문서 -> 바로 리비전 목록 추출
            worker.work(null);
        }
    }

    //---------------------------------------매칭함수---------------------------------------------------------

    public boolean addEmptyPageAfter(int atPage){
        return pdf.getPageTransformService().addEmptyPageAfter(atPage);
    }

    public void appendImage(Bitmap image, int atPage) throws Exception{
        // Empty then-branch: the method continues only when both flags are true, and otherwise
        // throws. The same pattern guards most methods below.
        if (LibConfiguration.USE_EXTRACT_DATA && LibConfiguration.USE_NOVIEW_LIBRARY) {} else {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        if(pdf.isOpened() == false){
            throw new Exception(Message.ERROR_PDF_IS_NOT_OPENED);
        }
        // Inserts the bitmap on atPage with both boolean options true. The engine's placement
        // defaults decide its position and size.
        pdf.appendImage(image, atPage, true, true, null);
    }

    public void appendImage(Bitmap image, int atPage, float dpi, int dx, int dy, int cx, int cy) throws Exception{
        if (LibConfiguration.USE_EXTRACT_DATA && LibConfiguration.USE_NOVIEW_LIBRARY) {} else {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        if(pdf.isOpened() == false){
            throw new Exception(Message.ERROR_PDF_IS_NOT_OPENED);
        }
        // Places the bitmap at an explicit position and size (dx, dy, cx, cy) at the given dpi,
        // with the same two true options as the short overload.
        pdf.appendImage(image, atPage, dpi, dx, dy, cx, cy, true, true, null);
    }

    /**
     * Uses the generic binary type "application/octet-stream" when the caller gives no MIME type.
     */
    public boolean attachFile(String title, File file) throws Exception{
        return attachFile(title, file, "application/octet-stream");
    }

    public boolean attachFile(String title, File file, String mimeType) throws Exception{
        if (LibConfiguration.USE_EXTRACT_DATA && LibConfiguration.USE_NOVIEW_LIBRARY) {} else {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        // Passes null for the second argument and false for the last. No open-document check is
        // made here, so the attachment service sees whatever state pdf is in.
        return pdf.getFileAttachmentService().attachFile(title, null, file, mimeType, false);
    }

    public void close() throws Exception{
        if (LibConfiguration.USE_EXTRACT_DATA && LibConfiguration.USE_NOVIEW_LIBRARY) {} else {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        // Closes the shared engine document. Every instance shares pdf, so this closes the
        // document for all callers.
        pdf.close();
    }

    public boolean deleteAttachedFile(DocumentAttachedFile attached) throws Exception{
        if (LibConfiguration.USE_EXTRACT_DATA && LibConfiguration.USE_NOVIEW_LIBRARY) {} else {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        // Removes an attachment taken from getAttachedFileList. The engine's success flag is
        // returned unchanged.
        return pdf.deleteAttachedFile(attached);
    }

    public boolean exportAttachedFileData(DocumentAttachedFile attached, String path) throws Exception{
        if (LibConfiguration.USE_EXTRACT_DATA && LibConfiguration.USE_NOVIEW_LIBRARY) {} else {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        // Writes the attachment's data to path and returns the engine's success flag instead of
        // throwing on failure.
        return pdf.exportAttachedFileData(attached, path);
    }

    /**
     * Returns false without touching the document when USE_FORM is off. Otherwise it writes all
     * form data as XML to the writer.
     */
    public boolean exportUnidocsFormDataXML(Writer loggWriter, PageOverlayBitmapProvider provider){
    	if(!LibConfiguration.USE_FORM) return false;
    	
        return pdf.getFormService().exportUnidocsFormDataToXML(loggWriter, provider);
    }
    /**
     * Same as the overload above, but limited to the pages from startPage to finishPage.
     */
    public boolean exportUnidocsFormDataXML(Writer loggWriter, PageOverlayBitmapProvider provider, int startPage, int finishPage){
    	if(!LibConfiguration.USE_FORM) return false;
    	
        return pdf.getFormService().exportUnidocsFormDataToXML(loggWriter, provider, startPage, finishPage);
    }

    /**
     * Extracts synchronously on the calling thread. open calls this on its own whenever
     * needExtractResource reports that extraction is still needed.
     */
    public void extractResource(Context context) throws Exception{
        if (LibConfiguration.USE_EXTRACT_DATA && LibConfiguration.USE_NOVIEW_LIBRARY) {} else {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        PDFView.extractResource(context, LibConfiguration.lookupInitializeEnvironment(context));
    }

    /**
     * The asynchronous form for an Activity. It shows Message.INITIALIZING on containerEffectView
     * and runs callback when it finishes. The configuration flags are not checked here.
     */
    public void extractResourceAsync(Activity context, View containerEffectView, Runnable callback){
        PDFView.extractResourceASync(context, containerEffectView, Message.INITIALIZING, callback, Message.ERROR_PROCESS_FAILURE);
    }

    /**
     * Maps a point in PDF coordinates on a page to a caret position. The result is a two-element
     * array {wordIndex, charIndex}, or null when no caret is found there.
     */
    public int[] findCaretPosition(int pageNumber, float pageDpi, float pdfX, float pdfY) throws Exception{
        if (LibConfiguration.USE_EXTRACT_DATA && LibConfiguration.USE_NOVIEW_LIBRARY) {} else {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        if(pdf.isOpened() == false){
            throw new Exception(Message.ERROR_PDF_IS_NOT_OPENED);
        }
        CaretPosition p = pdf.findCaretPos(pageNumber, pageDpi, pdfX, pdfY);
        if(p == null){
            return null;
        }else{
            return new int[]{p.wordIndex, p.charIndex};
        }
    }

    /**
     * Defaults hiddenToo to true, so hidden form fields are flattened too.
     */
    public void flatten() throws Exception{
        flatten(true);
    }

    public void flatten(boolean hiddenToo) throws Exception{
        if (LibConfiguration.USE_EXTRACT_DATA && LibConfiguration.USE_NOVIEW_LIBRARY) {} else {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        // Flattens every form field in the open document. The page content changes only in memory
        // until saveAs or saveWrite is called.
        pdf.flattenAllFormField(hiddenToo);
    }

    /**
     * Writes the form's added data to out. It returns false without writing when USE_FORM is off.
     */
    public boolean getAddData(OutputStream out){
    	if(!LibConfiguration.USE_FORM) return false;

    	return pdf.getFormService().getAddData(out);
    }

    /**
     * Returns null when annotation handling is disabled. Otherwise it returns the bounds of the
     * annotation named annotationNM at pageDpi.
     */
    public RectF getAnnotationBounds(int pageNumber, String annotationNM, float pageDpi){
    	if(!LibConfiguration.USE_ANNOTATION_HANDLE) return null;

        return pdf.getAnnotationService().getAnnotationBounds(pageNumber, annotationNM, pageDpi);
    }

    /**
     * Exports only annotations of subtype "Text" as XFDF into a string buffer, with the two
     * boolean options false and true and null for the other filters.
     */
    public String getAnnotationNoteXML() throws Exception{
        if (LibConfiguration.USE_EXTRACT_DATA && LibConfiguration.USE_NOVIEW_LIBRARY) {} else {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        if(pdf.isOpened() == false){
            throw new Exception(Message.ERROR_PDF_IS_NOT_OPENED);
        }
        StringWriter stringWriter = new StringWriter();
        pdf.getUserDataService().exportToXFDF(stringWriter, false, true, null, new String[]{"Text"}, null);
        return stringWriter.toString();
    }

    public List<String> getAnnotationQuizWordBlockIds(int pageNumber){
    	// Returns null when annotation handling is off or when pdf.isEdupdf() is false, so callers
    	// must handle null as well as an empty list.
    	if(!LibConfiguration.USE_ANNOTATION_HANDLE || !pdf.isEdupdf()) return null;

    	return pdf.getAnnotationService().getQuizWordBlockNms(pageNumber);
    }

    /**
     * Lists the document's attachments. These are the objects that deleteAttachedFile and
     * exportAttachedFileData take.
     */
    public List<DocumentAttachedFile> getAttachedFileList() throws Exception{
        if (LibConfiguration.USE_EXTRACT_DATA && LibConfiguration.USE_NOVIEW_LIBRARY) {} else {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        return pdf.getFileAttachmentService().getAttachedFileList();
    }

    /**
     * Looks up one document info entry by key. There is no flag or open-document check, so the
     * result depends on the engine's state.
     */
    public String getDocumentInfo(String key){
        return pdf.lookupDocInfoSL(key);
    }

    /**
     * The getFormField... methods return null when USE_FORM is off. Callers cannot tell that case
     * from a field that was not found.
     */
    public List<RectangleSelection> getFormFieldBounds(String fieldNM){
    	if(!LibConfiguration.USE_FORM) return null;
    	
        return pdf.getFormService().getFieldBounds(fieldNM);
    }

    /**
     * Reads the default value through the engine's legacy path.
     */
    @Deprecated
    public String getFormFieldDefaultValue(String fieldNM){
    	if(!LibConfiguration.USE_FORM) return null;
    	
        return pdf.getFormService().getLegacyDefaultValue(fieldNM);
    }

    /**
     * exportValueIndex picks one of the field's export values, as for a checkbox or radio button
     * with several options.
     */
    public String getFormFieldExportValue(String fieldNM, int exportValueIndex){
    	if(!LibConfiguration.USE_FORM) return null;
    	
        return pdf.getFormService().getExportValue(fieldNM, exportValueIndex);
    }

    /**
     * With USE_FORM off this reports the field as hidden (true), while the read-only and required
     * getters below report false.
     */
    public boolean getFormFieldFlagHidden(String fieldNM){
    	if(!LibConfiguration.USE_FORM) return true;
    	
        return pdf.getFormService().isHidden(fieldNM);
    }

    /**
     * Returns false when USE_FORM is off. Otherwise it returns the field's read-only flag.
     */
    public boolean getFormFieldFlagReadOnly(String fieldNM){
    	if(!LibConfiguration.USE_FORM) return false;
    	
        return pdf.getFormService().isReadOnly(fieldNM);
    }

    /**
     * Returns false when USE_FORM is off. Otherwise it returns the field's required flag.
     */
    public boolean getFormFieldFlagRequired(String fieldNM){
    	if(!LibConfiguration.USE_FORM) return false;
    	
        return pdf.getFormService().isRequired(fieldNM);
    }
    
    /**
     * Returns the field titles, or null when USE_FORM is off. Those titles are the names the other
     * field methods take.
     */
    public String[] getFormFieldTitles(){
    	if(!LibConfiguration.USE_FORM) return null;

        return pdf.getFormService().getFieldTitles();
    }

    /**
     * Returns the type name for one field, or null when forms are off.
     */
    public String getFormFieldTypeName(String fieldNM){
    	if(!LibConfiguration.USE_FORM) return null;

        return pdf.getFormService().getFieldTypeName(fieldNM);
    }

    /**
     * Returns the field's current value as a string, or null when forms are off.
     */
    public String getFormFieldValue(String fieldNM){
    	if(!LibConfiguration.USE_FORM) return null;

        return pdf.getFormService().getValue(fieldNM);
    }

    /**
     * Returns the screen rectangles that cover the text between two caret positions. Each
     * quadrangle is converted to a RectF at pageDpi, and null is returned when the range yields no
     * quadrangles.
     */
    public RectF[] getHighlightInRange(int pageNumber, float pageDpi, int startWordIndex, int startCharIndex, int endWordIndex, int endCharIndex) throws Exception{
        if (LibConfiguration.USE_EXTRACT_DATA && LibConfiguration.USE_NOVIEW_LIBRARY) {} else {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        if(pdf.isOpened() == false){
            throw new Exception(Message.ERROR_PDF_IS_NOT_OPENED);
        }
        List<QuadrangleSelection> selects = pdf.getHighlightInRange(pageNumber, new CaretPosition(startWordIndex, startCharIndex), new CaretPosition(endWordIndex, endCharIndex));
        if(AssignChecker.isEmpty(selects)){
            return null;
        }else{
            RectF[] areaFloat = new RectF[selects.size()];
            for(int i=0; i<selects.size(); i++){
                areaFloat[i] = (selects.get(i)).area(pageDpi);
            }
            return areaFloat;
        }
    }

    /**
     * Returns the document's links as one XML string from the annotation service.
     */
    public String getLinkXML() throws Exception{
        if (LibConfiguration.USE_EXTRACT_DATA && LibConfiguration.USE_NOVIEW_LIBRARY) {} else {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        if(pdf.isOpened() == false){
            throw new Exception(Message.ERROR_PDF_IS_NOT_OPENED);
        }
        return pdf.getAnnotationService().getLinkListAsXML();
    }

    /**
     * Returns the outline XML after stripping every open="N" attribute together with its trailing
     * space. For example, <item open="1" title="A"> becomes <item title="A">.
     */
    public String getOutlineXML() throws Exception{
        if (LibConfiguration.USE_EXTRACT_DATA && LibConfiguration.USE_NOVIEW_LIBRARY) {} else {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        if(pdf.isOpened() == false){
            throw new Exception(Message.ERROR_PDF_IS_NOT_OPENED);
        }
        return pdf.getOutlineXMLSL().replaceAll("open=\\\"[\\d]+\\\" ", "");
    }

    /**
     * Returns the page count of the open document, after the usual flag and open checks.
     */
    public int getPageCount() throws Exception{
        if (LibConfiguration.USE_EXTRACT_DATA && LibConfiguration.USE_NOVIEW_LIBRARY) {} else {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        if(pdf.isOpened() == false){
            throw new Exception(Message.ERROR_PDF_IS_NOT_OPENED);
        }
        return pdf.getPageCount();
    }

    /**
     * Returns the page height at pageDpi as an int, after the usual flag and open checks.
     */
    public int getPageHeight(int pageNumber, float pageDpi) throws Exception{
        if (LibConfiguration.USE_EXTRACT_DATA && LibConfiguration.USE_NOVIEW_LIBRARY) {} else {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        if(pdf.isOpened() == false){
            throw new Exception(Message.ERROR_PDF_IS_NOT_OPENED);
        }
        return pdf.getPageHeight(pageNumber, pageDpi);
    }

    /**
     * Returns the whole text of one page as the engine extracts it.
     */
    public String getPageText(int pageNumber) throws Exception{
        if (LibConfiguration.USE_EXTRACT_DATA && LibConfiguration.USE_NOVIEW_LIBRARY) {} else {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        if(pdf.isOpened() == false){
            throw new Exception(Message.ERROR_PDF_IS_NOT_OPENED);
        }
        return pdf.getPageTextSL(pageNumber);
    }

    /**
     * Returns the page width at pageDpi. Compare getSinglePageWidth below, which uses the
     * single-page variant.
     */
    public int getPageWidth(int pageNumber, float pageDpi) throws Exception{
        if (LibConfiguration.USE_EXTRACT_DATA && LibConfiguration.USE_NOVIEW_LIBRARY) {} else {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        if(pdf.isOpened() == false){
            throw new Exception(Message.ERROR_PDF_IS_NOT_OPENED);
        }
        return pdf.getPageWidth(pageNumber, pageDpi);
    }

    /**
     * Every render method here passes RenderPurpose.THUMBNAIL to the engine.
     */
    public Bitmap getRenderedBitmap(int pageNumber, float pageDpi) throws Exception{
        if (LibConfiguration.USE_EXTRACT_DATA && LibConfiguration.USE_NOVIEW_LIBRARY) {} else {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        if(pdf.isOpened() == false){
            throw new Exception(Message.ERROR_PDF_IS_NOT_OPENED);
        }
        return pdf.getRenderedBitmap(pageNumber, pageDpi, PDF.RenderPurpose.THUMBNAIL);
    }

    /**
     * The parameters arrive in a different order from the engine call. The engine receives
     * drawPageStartX, drawPageStartY, canvasBoxWidth, then canvasBoxHeight, even though
     * canvasBoxHeight is this method's third parameter.
     */
    public Bitmap getRenderedBitmap(int pageNumber, float pageDpi, int canvasBoxHeight, int drawPageStartX, int drawPageStartY, int canvasBoxWidth) throws Exception{
        if (LibConfiguration.USE_EXTRACT_DATA && LibConfiguration.USE_NOVIEW_LIBRARY) {} else {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        if(pdf.isOpened() == false){
            throw new Exception(Message.ERROR_PDF_IS_NOT_OPENED);
        }
        return pdf.getRenderedBitmap(pageNumber, pageDpi, drawPageStartX, drawPageStartY, canvasBoxWidth, canvasBoxHeight, PDF.RenderPurpose.THUMBNAIL);
    }

    /**
     * Renders through the single-page path at pageDpi, also with THUMBNAIL as the purpose.
     */
    public Bitmap getRenderedSinglePageBitmap(int pageNumber, float pageDpi) throws Exception{
        if (LibConfiguration.USE_EXTRACT_DATA && LibConfiguration.USE_NOVIEW_LIBRARY) {} else {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        if(pdf.isOpened() == false){
            throw new Exception(Message.ERROR_PDF_IS_NOT_OPENED);
        }
        return pdf.getRenderedSinglePageBitmap(pageNumber, pageDpi, PDF.RenderPurpose.THUMBNAIL);
    }

    /**
     * Returns the single-page width at pageDpi, the counterpart of getRenderedSinglePageBitmap.
     */
    public int getSinglePageWidth(int pageNumber, float pageDpi) throws Exception{
        if (LibConfiguration.USE_EXTRACT_DATA && LibConfiguration.USE_NOVIEW_LIBRARY) {} else {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        if(pdf.isOpened() == false){
            throw new Exception(Message.ERROR_PDF_IS_NOT_OPENED);
        }
        return pdf.getSinglePageWidth(pageNumber, pageDpi);
    }

    /**
     * Takes the annotation's bounds at pageDpi and asks the engine for the text block they hit.
     * The block's area at the same dpi is returned, or null when nothing is hit.
     */
    public RectF getTextBlockBoundsForAnntotaionQuizWordBlock(int pageNumber, String annotationNM, float pageDpi) {
    	if(!LibConfiguration.USE_ANNOTATION_HANDLE) return null;

    	RectF annotationBounds = getAnnotationBounds(pageNumber, annotationNM, pageDpi);
    	RectangleSelection result = pdf.getHittedTextBlockBounds(pageNumber, pageDpi, annotationBounds, true);
    	if(result == null) return null;

    	return result.area(pageDpi);
    }

    /**
     * Collects the words under a quiz word block annotation, measured at dpi 1. Words are joined
     * with single spaces and the trailing space is trimmed off. With no words the result is an
     * empty string.
     */
    public String getTextForAnnotationQuizWordBlock(int pageNumber, String annotationNM) {
        if(!LibConfiguration.USE_ANNOTATION_HANDLE) return null;

        RectF bounds = getAnnotationBounds(pageNumber, annotationNM, 1);
        // The margins are negative, so the bounds shrink by 10% of their size on each side. For
        // example, left 0 and right 100 give a marginX of -10 and become left 10 and right 90, so
        // text that only touches the edges is left out.
        float marginX = -(bounds.width() * 0.10f);
        float marginY = -(bounds.height() * 0.10f);
        bounds.left -= marginX;
        bounds.right += marginX;
        bounds.top -= marginY;
        bounds.bottom += marginY;

        List<String> result = TextSelectionService.instantGetHittedText(pdf, pageNumber, 1, bounds);

        String text = "";
        if(AssignChecker.isAssigned(result)) {
            for(String s : result) {
                text += s + " ";
            }
        }

        return text.trim();
    }

    /**
     * Returns the text between two caret positions on a page. Each position is built from a word
     * index and a character index.
     */
    public String getTextInRange(int pageNumber, int startWordIndex, int startCharIndex, int endWordIndex, int endCharIndex) throws Exception{
        if (LibConfiguration.USE_EXTRACT_DATA && LibConfiguration.USE_NOVIEW_LIBRARY) {} else {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        if(pdf.isOpened() == false){
            throw new Exception(Message.ERROR_PDF_IS_NOT_OPENED);
        }
        return pdf.getTextInRange(pageNumber, new CaretPosition(startWordIndex, startCharIndex), new CaretPosition(endWordIndex, endCharIndex));
    }

    /**
     * The single-key form uses key as the type name with a null data name. It reads the same
     * entries that the single-key putUserData writes.
     */
    public void getUserData(String key, OutputStream out) throws Exception{
        getUserData(key, null, out);
    }

    public void getUserData(String typeNM, String dataNM, OutputStream out) throws Exception{
        if (LibConfiguration.USE_EXTRACT_DATA && LibConfiguration.USE_NOVIEW_LIBRARY) {} else {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        if(pdf.isOpened() == false){
            throw new Exception(Message.ERROR_PDF_IS_NOT_OPENED);
        }

        // Turns the engine's false return into an exception, so a missing entry or a failed read
        // is always thrown rather than returned.
        if(pdf.getUserData(typeNM, dataNM, out) == false){
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
    }

    /**
     * Inserts pages from importFilePath at atPage, starting from fromPage of that file. There is
     * no flag or open-document check.
     */
    public boolean importPDF(int atPage, String importFilePath, int fromPage){
    	return pdf.getPageTransformService().importPDF(atPage, importFilePath, fromPage);
    }

    public boolean importSinglePagePDF(int atPage, String importFilePath){
    	// Imports from page 1 of the other file.
    	return importPDF(atPage, importFilePath, 1);
    }

    /**
     * Wraps the single stream in a one-element array for the array overload.
     */
    public boolean importUnidocsFormDataXML(InputStream in, boolean intersect){
    	return importUnidocsFormDataXML(new InputStream[]{in}, intersect);
    }

    public boolean importUnidocsFormDataXML(InputStream[] ins, boolean intersect){
    	// Returns false when forms are off. Otherwise it imports from all the streams, and the
    	// intersect flag is passed on unchanged.
    	if(!LibConfiguration.USE_FORM) return false;

    	return pdf.getFormService().importUnidocsFormDataFromXML(ins, intersect);
    }

    /**
     * Returns the modified-document ID from the trailer, without any flag or open-document check.
     */
    public String lookupModifiedDocumentIDInTrailer(){
        return pdf.lookupModifiedDocumentIDInTrailer();
    }

    /**
     * Returns the original-document ID from the trailer.
     */
    public String lookupOriginalDocumentIDInTrailer(){
        return pdf.lookupOriginalDocumentIDInTrailer();
    }

    /**
     * Asks PDFView whether the resources still need extracting. Both open overloads call this
     * before opening.
     */
    public boolean needExtractResource(Context context){
        return PDFView.needExtractResource(context);
    }

    public boolean open(Context context, InputStream in) throws Exception{
    	// The display density is stored globally before the flag check, so it changes even when
    	// the method then throws.
    	LibConfiguration.DENSITY = SystemUtil.getDisplayMetricsDensity(context);

    	if (LibConfiguration.USE_EXTRACT_DATA && LibConfiguration.USE_NOVIEW_LIBRARY) {} else {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        if(needExtractResource(context)){
            extractResource(context);
        }
        // Closes any document already loaded in the shared engine, so opening a new one replaces
        // it.
        if(pdf.isOpened()){
            close();
        }
        // Opens from a stream with a null path. saveAs therefore sees a file path that differs
        // from newFilePath, and saving needs an explicit target path.
        return pdf.open(LibConfiguration.lookupInitializeEnvironment(context), null, in, null);
    }

    public boolean open(Context context, String filePath) throws Exception{
        // Empty strings stand for no owner and no open password. A false result then means the
        // file needs a password to open.
        return open(context, filePath, "", "");
    }

    public boolean open(Context context, String filePath, String ownerPassword, String openPassword) throws Exception{
        return open(context, filePath, ownerPassword, openPassword, null);
    }

    /**
     * Full open path: it sets the density, checks the flags, extracts resources if needed and
     * closes any loaded document. It then returns the engine's open result, where false signals a
     * document that did not open, such as one needing a password.
     */
    public boolean open(Context context, String filePath, String ownerPassword, String openPassword, ExtraOpenOptions options) throws Exception{
    	LibConfiguration.DENSITY = SystemUtil.getDisplayMetricsDensity(context);

    	if (LibConfiguration.USE_EXTRACT_DATA && LibConfiguration.USE_NOVIEW_LIBRARY) {} else {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        if(needExtractResource(context)){
            extractResource(context);
        }
        if(pdf.isOpened()){
            close();
        }
        return pdf.open(LibConfiguration.lookupInitializeEnvironment(context), filePath, null, null, ownerPassword, openPassword, options);
    }

    public boolean openCSP(Context context, String cspFilePath) throws Exception {
        // Opens using the two key strings from DRMService as the owner and open passwords.
        return open(context, cspFilePath, DRMService.getInstance().getKeys1ForCSP(context), DRMService.getInstance().getKeys2ForCSP(context));
    }

    /**
     * Hands the stream to the form service and returns false when forms are off.
     */
    public boolean putAddData(InputStream in){
    	if(!LibConfiguration.USE_FORM) return false;

    	return pdf.getFormService().putAddData(in);
    }

    public void putUserData(String key, InputStream in, boolean deflate, boolean replace) throws Exception{
        if (LibConfiguration.USE_EXTRACT_DATA && LibConfiguration.USE_NOVIEW_LIBRARY) {} else {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        // Uses key as the type name with a null data name, matching the single-key getUserData.
        putUserData(key, null, in, deflate, replace);
    }

    public void putUserData(String typeNM, String dataNM, InputStream in, boolean deflate, boolean replace) throws Exception{
        if (LibConfiguration.USE_EXTRACT_DATA && LibConfiguration.USE_NOVIEW_LIBRARY) {} else {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        if(pdf.isOpened() == false){
            throw new Exception(Message.ERROR_PDF_IS_NOT_OPENED);
        }

        // deflate and replace pass straight to the engine. A false result is turned into an
        // exception.
        if(pdf.putUserData(typeNM, dataNM, in, deflate, replace) == false){
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
    }

    public void saveAs(String newFilePath) throws Exception{
        if (LibConfiguration.USE_EXTRACT_DATA && LibConfiguration.USE_NOVIEW_LIBRARY) {} else {
            throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
        if(pdf.isOpened() == false){
            throw new Exception(Message.ERROR_PDF_IS_NOT_OPENED);
        }

        // A new, different path uses saveAs. A null path or the document's current path saves in
        // place, so saveAs(null) writes back to the opened file.
        if(newFilePath != null && !newFilePath.equals(pdf.getFilePath())){
            if(!pdf.saveAs(newFilePath)) throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }else{
            if(!pdf.save()) throw new Exception(Message.ERROR_PROCESS_FAILURE);
        }
    }

    public void saveWrite(OutputStream out) throws Exception{
        // Writes the document to out with no flag or open-document check. Only a false result from
        // the engine causes a throw.
        if(!pdf.saveWrite(out)) throw new Exception(Message.ERROR_PROCESS_FAILURE);
    }

    /**
     * The setFormFieldFlag and setFormFieldValue methods return silently when USE_FORM is off, so
     * a caller gets no sign that nothing changed.
     */
    public void setFormFieldFlagHidden(String[] fieldNMs, boolean flag){
    	if(!LibConfiguration.USE_FORM) return;
    	
        pdf.getFormService().setHidden(fieldNMs, flag);
    }

    /**
     * Applies one read-only flag value to every named field.
     */
    public void setFormFieldFlagReadOnly(String[] fieldNMs, boolean flag){
    	if(!LibConfiguration.USE_FORM) return;

        pdf.getFormService().setReadOnly(fieldNMs, flag);
    }

    /**
     * Applies one required flag value to every named field.
     */
    public void setFormFieldFlagRequired(String[] fieldNMs, boolean flag){
    	if(!LibConfiguration.USE_FORM) return;

        pdf.getFormService().setRequired(fieldNMs, flag);
    }

    /**
     * Sets one field's value. It does nothing when forms are off.
     */
    public void setFormFieldValue(String fieldNM, String value){
    	if(!LibConfiguration.USE_FORM) return;

        pdf.getFormService().setValue(fieldNM, value);
    }

    /**
     * Sets many fields at once from a name-to-value map. byApis is passed to the form service
     * unchanged.
     */
    public void setFormFieldValue(Map<String, String> values, boolean byApis){
    	if(!LibConfiguration.USE_FORM) return;

        pdf.getFormService().setValue(values, byApis);
    }
    
    //signDetached------------------------------------------------------------------------------
    
    public void signDetachedCommit(PDFSignData signData) throws Exception {
        // Commit is the last step after a prepare call. It refuses signData whose signed bytes
        // were never filled in or are empty, before the engine sees them.
        if (AssignChecker.isEmpty(signData.getSigned())) {
            throw new Exception(Message.ERROR_INCORRECT_SIGNED_DATA);
        }

        pdf.signDetachedCommit(signData);
    }
    
    public PDFSignData signDetachedPrepare(int pageNumber, float pageDpi, String reasonText, RectF displayRect, Bitmap image, RectF imageClipping, String namedFont, RectF positionAdjustment, float fontSize, int fontColor, int rotation, Date signDate, int algorithm) throws PDFException {
        // Visible signature on an explicit page and dpi. Note that the engine takes the algorithm
        // second, right after reasonText.
        return pdf.signDetachedPrepareAsVisible(reasonText, algorithm, pageNumber, pageDpi, displayRect, image, imageClipping, namedFont, positionAdjustment, fontSize, fontColor, rotation, signDate);
    }
    
    public PDFSignData signDetachedPrepare(String reasonText) {
        // Uses 6 as the default algorithm value, the same default as the visible overload.
        return signDetachedPrepare(reasonText, 6);
    }
    
    public PDFSignData signDetachedPrepare(String reasonText, int algorithm) {
        // Prepares a signature with no display area, passing only the reason and the algorithm.
        return pdf.signDetachedPrepare(reasonText, algorithm);
    }
    
    public PDFSignData signDetachedPrepare(String reasonText, RectF displayRect, Bitmap image, RectF imageClipping, String namedFont, RectF positionAdjustment, float fontSize, int fontColor, int rotation, Date signDate) throws PDFException {
        // Visible form without page arguments, with the default algorithm value 6.
        return signDetachedPrepare(reasonText, displayRect, image, imageClipping, namedFont, positionAdjustment, fontSize, fontColor, rotation, signDate, 6);
    }

    public PDFSignData signDetachedPrepare(String reasonText, RectF displayRect, Bitmap image, RectF imageClipping, String namedFont, RectF positionAdjustment, float fontSize, int fontColor, int rotation, Date signDate, int algorithm) throws PDFException {
        // With no page given, the visible signature goes on page 1 at dpi 1.
        return pdf.signDetachedPrepareAsVisible(reasonText, algorithm, 1, 1, displayRect, image, imageClipping, namedFont, positionAdjustment, fontSize, fontColor, rotation, signDate);
    }

    public void signDetachedRollback(PDFSignData signData) {
        // Passes the prepared data to the engine's rollback, the alternative to commit for a
        // prepared signature.
        pdf.signDetachedRollback(signData);
    }
    //------------------------------------------------------------------------------------------

}
