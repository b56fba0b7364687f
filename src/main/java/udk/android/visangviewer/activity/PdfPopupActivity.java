package udk.android.visangviewer.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Process;
import android.view.Window;
import android.view.WindowManager;

import udk.android.reader.view.pdf.PDFView;
import udk.android.visangviewer.utils.ViewUnbindHelper;

/**
 * <PRE>
 * 팝업형태의 pdf 페이지 처리
 * 
 * </PRE>
 */
public class PdfPopupActivity extends Activity {

	public static final String EXTRA_FILE_NAME = "extra_file_name";
	public static final String EXTRA_OPEN_PAGE = "extra_open_page";
	private int openPage;
	private String pdfFile; //파일명
	/** PDF를 표시할 뷰 */
	private PDFView pdfView;
	 
	/**
	 * <PRE>
	 * intent 처리
	 * 뷰워 생성 및 pdf 문서 
	 * </PRE>
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The window feature has to be requested before initView calls setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 타이틀 숨기
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		initIntent();
		initView();
		openPDF();
	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {

		// The document is closed and view references are dropped before the process is killed.
		closeReader();
		super.onDestroy();
		// This kills the whole app process after teardown, so anything else running in it ends
		// too; a rotation, which creates the activity again, ends nothing.
		if (!isChangingConfigurations()) Process.killProcess(Process.myPid());
	}


	/**
	 * <PRE>
	 * 독서룸 종료 
	 * view 처리
	 * </PRE>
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

	/**
	 * <PRE>
	 *  intent 처리
	 * </PRE>
	 */
	private void initIntent() {

		if (getIntent() == null) {
			finish();
		}
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			pdfFile =  extras.getString(EXTRA_FILE_NAME);
			// getInt gives 0 when the extra is absent. Without any extras, pdfFile stays null and
			// openPage stays 0.
			openPage = extras.getInt(EXTRA_OPEN_PAGE);
		}
	}

	/**
	 * 뷰어 처리
	 */
	private void initView(){
		pdfView = new PDFView(this); // PDF Document
		setContentView(pdfView);
	}

	/**
	 * <PRE>
	 * pdf 문서 열기
	 * </PRE>
	 */
	private void openPDF() {

		try {
			if (pdfView != null) {
				pdfView.openPDF(pdfFile, openPage);

			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while opening closes the popup.
			finish();
		}
	}
}
