/*
 * Shows a list of board (판서) entries handed over by the caller and keeps the screen in a fixed
 * orientation with the navigation bar hidden. onCreate locks orientation to sensor landscape or
 * sensor portrait, depending on whether the system build property reports a tablet. It then reads
 * the intent extras: a PDF path and a serialized BoardVOList. Finally it starts an AsyncTask that
 * copies that list's items into BoardListView. The task saves the list's scroll position before it
 * runs and restores it after the adapter is rebound.
 */
package udk.android.visangviewer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.visang.smart_teaching.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import udk.android.reader.view.pdf.PDFView;
import udk.android.visangviewer.conf.EbookConfig;
import udk.android.visangviewer.database.DBHelper;
import udk.android.visangviewer.view.board.BoardListView;
import udk.android.visangviewer.view.board.BoardVO;
import udk.android.visangviewer.view.board.BoardVOList;

public class PdfBoardListActivity extends Activity {

	private static final String TAG = PdfBoardListActivity.class.getSimpleName();

	private static PDFView pdfView; // 뷰어뷰

	private Context context;

	private DBHelper dbHelper;
	private BoardVOList vo;

	/**
	 * Holds the literal text "null" until initIntent overwrites it with the OPEN_PDF_PATH extra;
	 * that becomes a real null when the extra is absent.
	 */
	public String openPdfPath = "null";
	public String openPdfid = "null";
	private EbookConfig.Ebook ebookInfo;


	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Tablets, as reported by the build property, are pinned to sensor landscape; every other
		// device is pinned to sensor portrait.
		if(checkTabletDeviceWithProperties()){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		}else{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		// initIntent must run before loadBoardList, because the background task reads vo and only
		// initIntent assigns it.
		setContentView(R.layout.activity_pdf_board_list);
		//DB
		dbHelper = DBHelper.getInstance(this);
		// intent 처리 
		initIntent();
		// system ui 처리
		initSystemUi();
		// 판서 리스트 table 조회 
		loadBoardList();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * <PRE> intent 처리	 </PRE>
	 */
	private void initIntent() {
		Bundle intentData = getIntent().getExtras();
		if (intentData != null) {
			this.openPdfPath = intentData.getString("OPEN_PDF_PATH");
			if (this.openPdfPath != null) {
				// 경로 정리.
				this.openPdfPath = this.openPdfPath.replaceAll("/\\./", "/");
				// The replaceAll above turns a "/./" segment into "/", so "/sdcard/./books/a.pdf"
				// is looked up as "/sdcard/books/a.pdf".
				ebookInfo = EbookConfig.getEbookInfo(this.openPdfPath);
			}
			// The "vo" extra is cast to BoardVOList; getSerializable returns null when the key is
			// missing.
			this.vo = (BoardVOList)intentData.getSerializable("vo");
		}

	}	

	/**
	 * <PRE>
	 * system ui 처리.
	 * - 네비게이션 바 hide (immersive sticky), 다시 보이면 재적용
	 * </PRE>
	 */
	private void initSystemUi() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			View decorView = getWindow().getDecorView();
			// The hide and sticky bits are ORed onto the current visibility, so bits already set
			// stay set.
			int flags = getWindow().getDecorView().getSystemUiVisibility()
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			decorView.setSystemUiVisibility(flags);
			decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					// Whenever the navigation bar reappears and the hide bit is cleared, the flags
					// captured at setup are applied again.
					if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
						decorView.setSystemUiVisibility(flags);
					}
				}
			});
		}
	}

	/**
	 * ro.build.characteristics 속성에 "tablet"이 포함되어 있는지로 태블릿 기종 여부 확인.
	 * @return 태블릿이면 true
	 */
	public static boolean checkTabletDeviceWithProperties() {
		final String str = "tablet";
		Process proc = null;
		try {
			Runtime runtime = Runtime.getRuntime();
			// Runs getprop as a child process and reads at most 1024 bytes of its output in a
			// single read.
			proc = runtime.exec("getprop ro.build.characteristics");
			final InputStream inputStream = proc.getInputStream();
			final byte[] bytes = new byte[1024];
			try {
				inputStream.read(bytes);
			} finally {
				inputStream.close();
			}
			// The match is a case-insensitive substring test, so output such as "default,tablet"
			// counts as a tablet.
			return new String(bytes).toLowerCase().contains(str);
		} catch (final Throwable e) {
			e.printStackTrace();
			return false;
		} finally {
			// The child process is destroyed on every path, including after an early return.
			if (proc != null) {
				proc.destroy();
			}
		}
	}

	/**
	 * Opens PdfViewerActivity, passing the path and page under the keys OPEN_PDF_PATH and
	 * OPEN_PDF_PAGE.
	 */
	private void goPdfActivity(String openPdfPath, int pageIndex) {

		Intent pdfViewIntent = new Intent(this, PdfViewerActivity.class);
		pdfViewIntent.putExtra("OPEN_PDF_PATH",	openPdfPath);
		pdfViewIntent.putExtra("OPEN_PDF_PAGE", pageIndex);
		startActivity(pdfViewIntent);
	}
	
	/**
	 * @param pdfView the pdfView to set
	 */
	public static void setPdfView(PDFView pdfView) {
		// Writes a static field, so the view is shared by every instance of this activity.
		PdfBoardListActivity.pdfView = pdfView;
	}

	
	
	/**
	 * 판서 다중 페이지 리스트 
	 */
	public void loadBoardList() {

		new AsyncTask<Object, String, Boolean>() {

			// These field initializers run when loadBoardList constructs the task, before execute
			// is called.
			BoardListView listView = (BoardListView)findViewById(R.id.board_list_view);
			List<BoardVO> boardList = new ArrayList<>();

			int position = 0;
			int scrollY = 0;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				// Saves the first visible position and its child's top offset so that
				// onPostExecute can restore the scroll; with no child, the offset is 0.
				position = listView.getFirstVisiblePosition();
				View v = listView.getChildAt(0);
				scrollY = (v == null) ? 0 : v.getTop();
			}

			@Override
			protected void onProgressUpdate(String... progress) {
				// When the view has no list yet, the adapter is bound to boardList; otherwise the
				// existing adapter is refreshed.
				if(listView.getBoardList() == null) {
					listView.updateAdapter(boardList);
				} else {
					listView.refresh();
				}
			}

			@Override
			protected Boolean doInBackground(Object... params) {
				Log.e("vo.getBoardVOList()", "vo.getBoardVOList().size()==="+vo.getBoardVOList().size());
				// Copies vo's items into the task's own list once, on the background thread.
				boardList.addAll(vo.getBoardVOList());

				for(int i=0 ; i<vo.getBoardVOList().size();i++){
					Log.e("vo.getBoardVOList()", "vo.getBoardVOList().size()==="+vo.getBoardVOList().size());
					Log.e("vo.getBoardVOList()", "vo.getBoardVOList()==="+vo.getBoardVOList().get(i));
				}

				// Calling publishProgress with no values still triggers onProgressUpdate on the UI
				// thread.
				publishProgress();

				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);

				// doInBackground has a single return, which yields true, so the adapter is rebound
				// and the saved position and offset are restored.
				if (result) {
					listView.updateAdapter(boardList);
					listView.setSelectionFromTop(position, scrollY);
				}
			}
		}.execute();
	}

}
