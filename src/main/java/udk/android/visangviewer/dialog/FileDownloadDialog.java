/*
 * Shows a progress dialog that the user cannot dismiss, which fetches textbook archives from a
 * content server, saves each as a zip next to the book's PDF, unpacks it and records the installed
 * version in SharedPreferences. The mode given to a constructor picks a stage. That stage either
 * asks for the latest ebook or extension package (downloadPDF) or for the chapter data updates
 * (updateChapter). The HTTP query and the file copy run on worker threads, which send percentages
 * as strings through resultHandler or updateresultHandler to setPercent or updatesetPercent. At
 * 100 percent a stage dismisses itself and may build the next stage as a new dialog kept in fdd,
 * so stages run one after another, and setCancel passes a cancel down that chain.
 */
package udk.android.visangviewer.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.visang.smart_teaching.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import udk.android.util.CloseUtil;
import udk.android.util.IOUtil;
import udk.android.util.ProcessCallback;
import udk.android.visangviewer.activity.LibraryActivity;
import udk.android.visangviewer.activity.TitleListActivity;

/**
 * Each instance runs one stage; shared fields such as DataName, folderName and expectedSizeTmp are
 * written on worker threads and read on the handlers' thread.
 */
public class FileDownloadDialog extends Dialog{

	private Context context;
	/**
	 * FilePath and PdfName are cut from pdffullPath in the constructors; textbook_code and Chapter
	 * go into every server query; ebook_version holds the version chosen by downloadPDF and is
	 * saved by setPercent.
	 */
	private String pdffullPath,textbook_code,
	Chapter,PdfName,FilePath,Title,ebook_version;
	/**
	 * Filled by updateChapter with the download URL and version of every update entry not older
	 * than the saved chapter version, index for index.
	 */
	private List<String> downloadurls,versionName;
	/**
	 * Content-Length of the current transfer, or 0 when the header is missing or not a number;
	 * every percentage is computed against it.
	 */
	private long expectedSizeTmp;
	/**
	 * Set by setCancel and polled by the writer thread after each read.
	 */
	private boolean cancel;
	private ProgressBar progressBar;
	private TextView percentView,title;
	private ImageView ButtonOK, ButtonCancel;
	private View.OnClickListener CancelClickListener;
	/**
	 * The dialog of the next stage, created by setPercent or updatesetPercent, kept so setCancel
	 * can reach it.
	 */
	private FileDownloadDialog fdd;
	/**
	 * DataName is the archive name without its four-character extension and folderName is its part
	 * before the first underscore; both are set on a download thread and used by the handlers for
	 * the zip path and the unzip target.
	 */
	private String downloadfilename,DataName,tempPdfPath;
	private TextView subtitle;
	
	/**
	 * -2 marks the first dialog of a chapter update chain; later dialogs get the number of updates
	 * still to install, counting down to 1.
	 */
	private int UpdateCount = -2;
	
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that
	 * constructs the dialog; arg1 0 carries a percentage string for setPercent and arg1 1 a
	 * failure.
	 */
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.arg1 == 0) {
				setPercent(Integer.parseInt((String) msg.obj));
			} else if (msg.arg1 == 1) {
				Toast.makeText(context, "다운로드에 실패하였습니다.", Toast.LENGTH_SHORT).show();
				// Picks which partial archive to delete: the data archive named by DataName or the
				// one named after the PDF.
				if ((!firstdownload && !deletepdffile) || downwordbookfile) {
					new File(FilePath + DataName + ".zip").delete();
				} else {
					new File(FilePath + PdfName + ".zip").delete();
				}
				dismiss();
			}
		}
	};
	
	/**
	 * Same message protocol as resultHandler for the chapter update stage; a failed update always
	 * leaves a DataName archive, which is removed.
	 */
	private Handler updateresultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.arg1 == 0) {
				updatesetPercent(Integer.parseInt((String) msg.obj));
			} else if (msg.arg1 == 1) {
				Toast.makeText(context, "다운로드에 실패하였습니다.", Toast.LENGTH_SHORT).show();
				new File(FilePath + DataName + ".zip").delete();
				dismiss();
			}
		}
	};

	private String URL_DOWNLOAD_CONTENTS = "http://content.example/platform/downloadUpdate.jsp";
	/**
	 * Both downloadPDF and updateChapter POST to this address with cmd, tbcode, chapter and an
	 * empty version in the query string.
	 */
	private String URL_CHECK_UPDATE = "http://content.example/platform/checkUpdate.jsp";
	
	
	/**
	 * Stage flags set from the constructor's mode: firstdownload means the ebook archive is still
	 * to come, downpdffile that an ebook stage was requested, deletepdffile marks mode 2, and the
	 * wordbook flags mark the three-step extension chain whose first step (downwordbookfile)
	 * fetches the extension package.
	 */
	private Boolean firstdownload=true,downpdffile=false;
	private String folderName = null;
	private Boolean deletepdffile=false;
	private Boolean wordbookdownload=false,downwordbookfile=false;
	/**
	 * Mode 8: once the ebook archive is installed, setPercent stops instead of going on to chapter
	 * data.
	 */
	private Boolean ebookupdatemode=false;
	/**
	 * Number of chapter updates found by updateChapter, shown in the subtitle.
	 */
	private int total_count = 0;

	/**
	 * Builds only a translucent untitled dialog; it loads no layout and starts no transfer, so the
	 * other fields stay unset.
	 */
	public FileDownloadDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}

	/**
	 * Chapter update stage; UpdateCount tells updatesetPercent where this dialog sits in the
	 * update chain.
	 */
	public FileDownloadDialog(Context context, String pdffullPath, String textbook_code, String chapter, String title, android.view.View.OnClickListener clickListener, Boolean ebook_update, int UpdateCount) {
		super(context);
		
		this.context = context;
		this.CancelClickListener = clickListener;
		this.pdffullPath = pdffullPath;
		this.textbook_code = textbook_code;
		this.Chapter = chapter;
		this.Title = title;
		this.UpdateCount = UpdateCount;
		
		// the pdf file name is the last 9 characters of the path, extension included
		FilePath = (this.pdffullPath).substring(0, pdffullPath.length() - 9);
		PdfName = (this.pdffullPath).substring(pdffullPath.length() - 9,this.pdffullPath.length() - 4);
		
		// initView must run first, because updateChapter looks up the subtitle view in the loaded
		// layout.
		initView();
		
		updateChapter();
	}	
		
	/**
	 * Mode 1 starts with the ebook archive; 2, 3, 6 and 7 go to chapter data; 4 fetches the
	 * extension package and 5 the ebook after it; 8 fetches the ebook without the chapter step;
	 * any other value keeps the default flags and also ends in updateChapter.
	 */
	public FileDownloadDialog(Context context, String pdffullPath, String textbook_code, String chapter, String title, android.view.View.OnClickListener clickListener, int downloadake) { 
		super(context);

		this.context = context;
		this.CancelClickListener = clickListener;
		this.pdffullPath = pdffullPath;
		this.textbook_code = textbook_code;
		this.Chapter = chapter;
		this.Title = title;
		
		// download mode selects which stage of the download chain runs
		if(downloadake == 1){
			downpdffile = true; 
			firstdownload = true;
		}else if(downloadake == 2){
			firstdownload = false;
			downpdffile = true;
			deletepdffile = true;
		}else if(downloadake == 3){
			firstdownload = false;
			downpdffile = false;
		}else if(downloadake ==4){
			wordbookdownload = true;
			downwordbookfile = true;
		}else if(downloadake ==5){
			wordbookdownload = true;
			downwordbookfile = false;
		}else if(downloadake ==6){
			wordbookdownload = true;
			firstdownload = false;
			downwordbookfile = false;
		}else if(downloadake ==8){
			/*ebook_update 업데이트+*/ 
			downwordbookfile = false;
			wordbookdownload = false;
			firstdownload = true;
			ebookupdatemode = true;
			downpdffile = true;
		}
		
		// the pdf file name is the last 9 characters of the path, extension included
		FilePath = (this.pdffullPath).substring(0, pdffullPath.length() - 9);
		PdfName = (this.pdffullPath).substring(pdffullPath.length() - 9,this.pdffullPath.length() - 4);
		
		initView();
		if(downloadake == 7){
			updateChapter();
		}else{
			downloadPDF();
		}
	}
	
	/**
	 * Progress of one transfer: current counts the bytes written, and requestCancel is checked
	 * together with the shared cancel flag.
	 */
	public static class IOWorkState { public long current; public boolean requestCancel; }
	
	@Override
	protected void onStop(){
		super.onStop();
	}
	@Override
	public void onStart() {
	    super.onStart();
	    Window w = getWindow();
	    int uiOptions = w.getDecorView().getSystemUiVisibility();
	    uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	    w.getDecorView().setSystemUiVisibility(uiOptions);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	/**
	 * Runs from the constructors before show: it keeps the screen on, stops the back key from
	 * closing the dialog, and requests no title before setContentView, since Android rejects
	 * window features once content is set.
	 */
	private void initView() {
		// inflate the layout
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setCancelable(false); 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_filedownload);
		progressBar = (ProgressBar) this.findViewById(R.id.progress_download);
		percentView = (TextView) this.findViewById(R.id.txt_download_percentage);
		title = (TextView) this.findViewById(R.id.dialog_filedownload_title);
		title.setText(Title);
		ButtonCancel = (ImageView) this.findViewById(R.id.dialog_filedownload_cancel_btn);
		
		// Without a listener from the caller, the cancel image does nothing.
		if(CancelClickListener != null){
			ButtonCancel.setOnClickListener(CancelClickListener);
		}
	}

	/**
	 * Decides from the stage flags which package to fetch, or hands over to updateChapter; then,
	 * on a new thread, it asks the server for the list, picks the entry whose version equals
	 * latest_version and streams it through download.
	 */
	private void downloadPDF() {

		String fileName = new String();

		{
			File pdfPathtemp = new File(pdffullPath);
			File New = new File(FilePath + "");
		}

		subtitle = (TextView)findViewById(R.id.dialog_wifi_filedownload_title2);
		try {
			String cmd = "ebook";
			if(wordbookdownload){
				if(downwordbookfile){
					if(textbook_code.equals("H0IP2501")){//순공책일 경우 순공책 cmd ref_common
						cmd = "ref_common";
						subtitle.setText("자료실 다운로드 중(1/3)");						
					}else{
						cmd = "extension";
						subtitle.setText("단어장 다운로드 중(1/3)");						
					}
				}else{
					// Step three of the extension chain (mode 6) only updates chapter data.
					if(!firstdownload){
						subtitle.setText("단원 자료 다운로드 중(3/3)");
						updateChapter();
						return;
					}
					subtitle.setText("이북 다운로드 중(2/3)");					
				}
			}else{
				// Modes 2 and 3, and modes not listed in the constructor, land here.
				if(!downpdffile){
					subtitle.setText("단원 자료 다운로드 중");
					updateChapter();
					return;
				}else if(!firstdownload){
					subtitle.setText("단원 자료 다운로드 중");
					updateChapter();
					return;
				}
				subtitle.setText("이북 다운로드 중");
			}

			// No installed version is sent; the match against latest_version is done below.
			String updateparam = URL_CHECK_UPDATE+"?cmd="+cmd+"&tbcode="+textbook_code+"&chapter="+this.Chapter+"&version=";
			
			new Thread() {
				@Override
				public void run() {
					URL url = null;
					HttpURLConnection conn = null;

					try {
						url = new URL(updateparam);
						conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("POST");
						conn.setRequestProperty("Content-Type","application/soap+xml; charset=utf-8");
						conn.setUseCaches(false);
						conn.setDoInput(true);
						conn.setDoOutput(true);

						BufferedReader input = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
						String line = "";
						String result = "";
						// The lines of the response are joined without breaks before JSON parsing.
						while ((line = input.readLine()) != null) {
							result += line;
						}
						JSONObject jsonObject = new JSONObject(result);
						JSONArray jsonArray = (JSONArray) jsonObject.get("update_list");
						String downloadUrlStr = null;
						Object ebook_versionStr = jsonObject.get("latest_version");
						String ebook_latest_version = ebook_versionStr.toString();
						// If several entries carry the latest version, the last one wins; if none
						// does, downloadUrlStr stays null and download reports the failure from
						// its own thread.
						for(int i=0; i<jsonArray.length(); i++){
							JSONObject temp = (JSONObject)jsonArray.get(i);
							Object version = temp.get("version");
							if(version.toString().equals(ebook_latest_version)){
								Object downloadUrl = temp.get("download_url");
								downloadUrlStr = downloadUrl.toString();
								ebook_version = temp.get("version").toString();
							} 
						}

						// The callback turns each percentage or error into a Message for
						// resultHandler, since these calls come from the writer thread.
						download(URL_CHECK_UPDATE,downloadUrlStr,pdffullPath, new ProcessCallback<String, Exception>() {
							@Override
							public void onSuccess(String result) {
								Message msg = Message.obtain();
								msg.arg1 = 0;
								msg.obj = result;
								resultHandler.sendMessage(msg);
							}

							@Override
							public void onFailure(Exception result) {
								Log.e("FileDownLoadDialog","download onFailure"+ result);
								Message msg = Message.obtain();
								msg.arg1 = 1;
								msg.obj = result.getMessage();
								resultHandler.sendMessage(msg);
							}
						});
					} catch (Exception e) {
						// A failed query or malformed JSON only shows a toast, posted to
						// resultHandler's thread because Toast needs a looper thread.
						Log.e("Exception", "Exception="+ e);
						resultHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(context, "다운로드에 실패하였습니다.", Toast.LENGTH_SHORT).show();
							}
						});
						dismiss();
					} finally {
						if (conn != null) {
							conn.disconnect();
						}
					}
				}
			}.start();
			
		} catch (Exception e) {
			Log.e("FileDownLoadDialog","Exception");
			e.printStackTrace();
			dismiss();
		}
	}
	/**
	 * Runs on resultHandler's thread for every chunk; 99 switches the subtitle to the unzip notice
	 * and 100 finishes the stage.
	 */
	private void setPercent(int percentage) {  
		
		int progressBarWidth = progressBar.getLayoutParams().width;
		progressBar.setProgress(percentage);
		percentView.setText(String.valueOf(percentage) + "%");
		subtitle = (TextView)findViewById(R.id.dialog_wifi_filedownload_title2);
		
		if(percentage == 99)	subtitle.setText("압축 해제하는 중입니다.");
		
		
		
		if (percentage == 100) {
			String ebookPath= "1";
			String zipPath = "";
			
			// The download thread names its file by the same condition: the ebook archive is
			// unzipped into the book folder, and any other data into FilePath+folderName.
			if(firstdownload && !downwordbookfile){
				ebookPath = FilePath+PdfName+".tmp";
				zipPath = FilePath + PdfName +".zip";
				new LibraryActivity.Decompress(zipPath,FilePath).unzip();
			}else{
				ebookPath = FilePath+DataName+".tmp";
				zipPath = FilePath + DataName + ".zip";
				new LibraryActivity.Decompress(zipPath,FilePath+folderName).unzip();
			}
			
			File file = new File(zipPath);
			if(file.exists()) file.delete();
			
			Toast.makeText(context, "다운로드가 완료되었습니다.", Toast.LENGTH_SHORT).show();
			dismiss();
			
			// Preferences named after textbook_code alone are cleared before the ebook version is
			// written, so any other keys there are lost; chapter versions live in
			// textbook_code+Chapter instead.
			SharedPreferences pref = context.getSharedPreferences(textbook_code, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit(); 
			editor.clear(); 
			editor.commit(); 
			editor.putString( "version", ebook_version);
			editor.commit();

			// Starts the next stage: the ebook of mode 1 leads to mode 2 and that of mode 5 to
			// mode 6, mode 8 stops, and the extension package of mode 4 leads to mode 5.
			if(firstdownload && !downwordbookfile){
				firstdownload = false;
				if(!wordbookdownload){
					if(ebookupdatemode)	return;
					fdd = new FileDownloadDialog(context, pdffullPath, textbook_code, Chapter, Title, CancelClickListener,2);
				}else{
					fdd = new FileDownloadDialog(context, pdffullPath, textbook_code, Chapter, Title, CancelClickListener,6);
				}
				
				fdd.getWindow().setBackgroundDrawable(new ColorDrawable(
						Color.TRANSPARENT));
				// The grid refresh waits 500 ms after the next stage's dialog closes.
				fdd.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						Handler hand = new Handler();
						hand.postDelayed(new Runnable() {

							@Override
							public void run() {
								TitleListActivity.refreshgridview();
							}
						}, 500);
					}
				});
				fdd.show();
			}else if(downwordbookfile){
				fdd = new FileDownloadDialog(context, pdffullPath, textbook_code, Chapter, Title, CancelClickListener,5);
				fdd.getWindow().setBackgroundDrawable(new ColorDrawable(
						Color.TRANSPARENT));
				fdd.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						Handler hand = new Handler();
						hand.postDelayed(new Runnable() {

							@Override
							public void run() {
								TitleListActivity.refreshgridview();
							}
						}, 500);
					}
				});
				fdd.show();
			} 
			
		}
	}
	/**
	 * Derives names from the URL, opens the connection on one thread and copies the body on a
	 * second thread, reporting each chunk's percentage and any failure through callback.
	 */
	public void download(String spec, String strUrl, String fullPath, ProcessCallback<String, Exception> callback) {
		new Thread() {
			@Override
			public void run() {
				try {
					URL url = new URL(strUrl);
					// A first connection only reads Content-Type and is closed before the real
					// transfer.
					URLConnection headerConn = url.openConnection();
					String headerField = headerConn.getHeaderField("Content-Type");
					if (headerConn instanceof HttpURLConnection) ((HttpURLConnection) headerConn).disconnect();
					String strurl[] = strUrl.split("/");
					int count = 0;
					String filename = strurl[strurl.length-1];
					count = filename.indexOf("filename=");

					// Data archives need DataName and folderName: "ab_12.zip" gives "ab_12" and
					// "ab". A name without an underscore makes substring throw, and a name that
					// leads out of FilePath fails checkDownloadNames; both end in onFailure.
					if(!firstdownload || downwordbookfile){
						DataName = filename.substring(0,filename.length()-4); //다운받은 데이터명
						int serchIO = DataName.indexOf("_");
						folderName = DataName.substring(0,serchIO);
						checkDownloadNames(DataName, folderName);
					}
					URL connection = new URL(strUrl);
					expectedSizeTmp = 0;

					URLConnection conn = IOUtil.openURLConnection(connection, null);

					try {
						// A missing or non-numeric Content-Length leaves expectedSizeTmp at 0.
						expectedSizeTmp = Long.parseLong(conn.getHeaderField("Content-Length"));
					} catch (Exception e) {
					}
					final InputStream input = conn.getInputStream();
					final IOWorkState state = new IOWorkState();

					new Thread() {
						@Override
						public void run() {
							try {
								File pdfPathtemp = null; 
								
								
								// Writes to the same zip name that the handler later unzips and
								// deletes.
								if(firstdownload && !downwordbookfile)	pdfPathtemp = new File(FilePath+PdfName+".zip");
								else pdfPathtemp = new File(FilePath+DataName+".zip");
								
								File parentFile = pdfPathtemp.getParentFile();
								if (!parentFile.exists())
									parentFile.mkdirs();
								
								FileOutputStream outStream = null;
								try {
									outStream = new FileOutputStream(pdfPathtemp);
									byte[] buffer = new byte[10240];

									// Buffer
									while (state.requestCancel == false) {
										int length = input.read(buffer);
										if (length <= -1) {
											break;
										}
										if (cancel) {
											break;
										}
										outStream.write(buffer, 0, length);

										// Message
										state.current += length;
										// With 20480 expected bytes and full 10240-byte reads this
										// sends 50, then 100; with expectedSizeTmp 0 the float
										// division gives Infinity, which the int cast turns into
										// Integer.MAX_VALUE, so no value sent inside the loop is
										// 100.
										int percent = (int) ((float) state.current / (float) expectedSizeTmp * 100);
										callback.onSuccess(String.valueOf(percent));
									}
									
									// IO Flush
									outStream.flush();
								} finally {
									CloseUtil.close(new Object[]{input, outStream});
								}

								// A cancelled transfer has its partial file deleted; a transfer of
								// unknown size gets its 100 here, after the stream ends, which
								// starts the unzip.
								if (state.requestCancel || cancel) {
									showCancelling(resultHandler, pdfPathtemp);
								} else if (expectedSizeTmp <= 0) {
									callback.onSuccess("100");
								}
								
							} catch (Exception ex) {
								Log.e("FileDownLoadDialog", "ex     "+ ex);
								// Write errors are reported with a fixed network message instead
								// of the exception's own text.
								callback.onFailure(new Exception("네트워크 연결 오류로 인하여 다운로드를 실패하였습니다."));
								dismiss();
							}
						}
					}.start();

				} catch (Exception ex) {
					Log.e("FileDownLoadDialog", "Exception"+ ex);
					callback.onFailure(new Exception(ex.getMessage()));
				}
			}
		}.start();
	}

	private void showErrorDialog(String errorMessage) {
	}

	/** Shows the cancelling dialog, made on the main thread through handler, while the partial file is deleted. */
	private void showCancelling(Handler handler, final File partial) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				final ProgressDialog dialog = ProgressDialog.show(context, "취소", "다운로드 취소중입니다.");
				new Thread() {
					@Override
					public void run() {
						// Deleting on a separate thread keeps the main thread free while the
						// progress dialog shows; this dialog closes only when the shared cancel
						// flag is set, not for requestCancel alone.
						partial.delete();
						if (cancel) {
							dismiss();
						}
						dialog.dismiss();
					}
				}.start();
			}
		});
	}

	/**
	 * Rejects names from the server that would put the archive or the unzip folder outside
	 * FilePath, throwing an IOException that the download threads turn into onFailure.
	 */
	private void checkDownloadNames(String dataName, String folder) throws IOException {
		if (!isInsideFilePath(dataName + ".zip") || !isInsideFilePath(folder)) {
			throw new IOException("invalid download name: " + dataName);
		}
	}

	/**
	 * Compares canonical paths: with FilePath "/data/books/", "ab" gives "/data/books/ab" and
	 * passes, while "../x.zip" resolves to "/data/x.zip" and fails; the separator suffix stops
	 * "/data/books2" from matching.
	 */
	private boolean isInsideFilePath(String child) throws IOException {
		String basePath = new File(FilePath).getCanonicalPath();
		String childPath = new File(FilePath + child).getCanonicalPath();
		return childPath.equals(basePath) || childPath.startsWith(basePath + File.separator);
	}

	/**
	 * Passes the flag on to the next stage's dialog as well, so a cancel given to the first dialog
	 * reaches whichever stage is running.
	 */
	public void setCancel(boolean paramCancel) {
		cancel = paramCancel;
		if(fdd!=null) fdd.setCancel(paramCancel);
	}
	
	// Copies the file inFileName to outFileName
	public static void fileCopy(String inFileName, String outFileName) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		Log.e("fileCopy","fileCopy start     ");
		// IOExceptions are logged and not rethrown; the second close in finally has no effect on
		// streams that are already closed.
		try {
			fis = new FileInputStream(inFileName);
			fos = new FileOutputStream(outFileName);
			byte[] buffer = new byte[1024];
			int length = 0;
			while ((length = fis.read(buffer, 0, 1024)) != -1) {
				fos.write(buffer, 0, length);
			}
			fis.close();
			fos.close();
		} catch (IOException ex) {
			Log.e("IOException","IOException11111     "+ex);
		} finally {
			Log.e("finally","finally  start"); 
			try {
				if (fis != null) fis.close();
				if (fos != null) fos.close();
			} catch (IOException ex) {
				Log.e("IOException","IOException22222     "+ex);
			}
		}
	}
	
	
	/**
	 * Update 시작******************************************************************
	 */
	private void updateChapter() {
		
		// Asks for the chapter's data updates and installs the first qualifying one through
		// update; further updates come from the dialogs that updatesetPercent creates.
		File pdfPathtemp = new File(pdffullPath);
		subtitle = (TextView)findViewById(R.id.dialog_wifi_filedownload_title2);
		try {
			String cmd = "data";
			final String chap = Chapter;
			
			String updateparam = URL_CHECK_UPDATE+"?cmd="+cmd+"&tbcode="+textbook_code+"&chapter="+chap+"&version=";
			
			new Thread() {
				@Override
				public void run() {
					URL url = null;
					HttpURLConnection conn = null;
					try {
						url = new URL(updateparam);
						conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("POST");
						conn.setRequestProperty("Content-Type",	"application/soap+xml; charset=utf-8");
						conn.setUseCaches(false);
						conn.setDoInput(true);
						conn.setDoOutput(true);

						BufferedReader input = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
						String line = "";
						String result = "";
						
						while ((line = input.readLine()) != null) {
							result += line;
						}
						JSONObject jsonObject = new JSONObject(result);
						JSONArray jsonArray = (JSONArray) jsonObject.get("update_list");
						downloadurls = new ArrayList<String>();
						versionName = new ArrayList<String>();
						Boolean updateChapter = false;
						for(int i=0; i<jsonArray.length(); i++){
							JSONObject temp = (JSONObject)jsonArray.get(i);
							// Versions are compared as floats against the saved one, which
							// defaults to 1.0, and entries equal to it are kept: saved 1.1 with
							// list 1.0, 1.1, 1.2 keeps 1.1 and 1.2, so downloadurls.get(0) is 1.1.
							SharedPreferences pref = context.getSharedPreferences(textbook_code+chap, Context.MODE_PRIVATE);
							String versionStr = pref.getString( "version", "");
							if(versionStr == null || versionStr == ""){
								versionStr = "1.0";
							}
							float subversionstr = Float.parseFloat(versionStr);		//현재버젼
							float currentversionstr = Float.parseFloat(temp.get("version").toString());		 	//웹상 버젼
							if(subversionstr <= currentversionstr){
								Object downloadUrl = temp.get("download_url");
								downloadurls.add(downloadUrl.toString());
								versionName.add(temp.get("version").toString());
								updateChapter = true;
							}
							total_count = downloadurls.size();
						}
						// Clears a static flag shared with TitleListActivity.
						if (TitleListActivity.totalcountinit == true) {
							TitleListActivity.totalcountinit = false;
						}
						// The subtitle must change on the main thread; with total_count 3 and
						// UpdateCount 2 it shows 2/3.
						Handler handler = new Handler(Looper.getMainLooper());
						
						handler.post(new Runnable() {
							@Override
							public void run() {
								if(UpdateCount == -2){
									subtitle.setText("업데이트 중(1/"+ total_count+")");
								}else{
									subtitle.setText("업데이트 중("+((total_count-UpdateCount)+1)+"/"+ total_count+")");
								}
							}
						});
						
						// Only the first qualifying URL is fetched here; nothing is downloaded
						// when no entry qualifies.
						if(updateChapter){
							Boolean deletepack = false;
							update(URL_CHECK_UPDATE,downloadurls.get(0),pdffullPath, new ProcessCallback<String, Exception>() {
								@Override
								public void onSuccess(String result) {
									Message msg = Message.obtain();
									msg.arg1 = 0;
									msg.obj = result;
									updateresultHandler.sendMessage(msg);
								}

								@Override
								public void onFailure(Exception result) {
									Log.e("FileDownLoadDialog","download onFailure"+ result);
									Message msg = Message.obtain();
									msg.arg1 = 1;
									msg.obj = result.getMessage();
									updateresultHandler.sendMessage(msg);
								}
							});
						}
					} catch (Exception e) {
						Log.e("Exception", "Exception="+ e);
						updateresultHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(context, "다운로드에 실패하였습니다.", Toast.LENGTH_SHORT).show();
							}
						});
						dismiss();
					} finally {
						if (conn != null) {
							conn.disconnect();
						}
					}
				}
			}.start();
			
		} catch (Exception e) {
			Log.e("FileDownLoadDialog","Exception");
			e.printStackTrace();
			dismiss();
		}
	}
	
	/**
	 * Same transfer as download, but every archive is a data archive: DataName and folderName are
	 * always derived and checked, and a cancel is reported through updateresultHandler.
	 */
	public void update(String string, String strUrl, String pdffullPath,
			ProcessCallback<String, Exception> callback) {
		new Thread() {
			@Override
			public void run() {
				try {
					URL url = new URL(strUrl);
					URLConnection headerConn = url.openConnection();
					String headerField = headerConn.getHeaderField("Content-Type");
					if (headerConn instanceof HttpURLConnection) ((HttpURLConnection) headerConn).disconnect();
					String strurl[] = strUrl.split("/"); 
					String filename = strurl[strurl.length-1];	//원본
					DataName = filename.substring(0,filename.length()-4); //다운받은 데이터명
					int serchIO = DataName.indexOf("_");
					folderName = DataName.substring(0,serchIO); 
					checkDownloadNames(DataName, folderName);
					URL connection = new URL(strUrl);
					expectedSizeTmp = 0;

					URLConnection conn = IOUtil.openURLConnection(connection, null);

					try {
						expectedSizeTmp = Long.parseLong(conn.getHeaderField("Content-Length"));
					} catch (Exception e) {
					}
					final InputStream input = conn.getInputStream();
					final IOWorkState state = new IOWorkState();

					new Thread() {
						@Override
						public void run() {
							try {
								File pdfPathtemp = new File(FilePath+DataName+".zip");
								File parentFile = pdfPathtemp.getParentFile();
								if (!parentFile.exists())
									parentFile.mkdirs();
								
								FileOutputStream outStream = null;
								try {
									outStream = new FileOutputStream(pdfPathtemp);
									byte[] buffer = new byte[10240];

									// Buffer
									while (state.requestCancel == false) {
										int length = input.read(buffer);
										
										if (length <= -1) {
											break;
										}
										if (cancel) {
											break;
										}
										outStream.write(buffer, 0, length);

										// Message
										state.current += length;
										int percent = (int) ((float) state.current / (float) expectedSizeTmp * 100);
										callback.onSuccess(String.valueOf(percent));
									}
									
									// IO Flush
									outStream.flush();
								} finally {
									CloseUtil.close(new Object[]{input, outStream});
								}

								if (state.requestCancel || cancel) {
									showCancelling(updateresultHandler, pdfPathtemp);
								} else if (expectedSizeTmp <= 0) {
									callback.onSuccess("100");
								}
								
							} catch (Exception ex) {
								Log.e("FileDownLoadDialog", "ex     "+ ex);
								callback.onFailure(new Exception("네트워크 연결 오류로 인하여 다운로드를 실패하였습니다."));
								dismiss();
							}
						}
					}.start();
					
				} catch (Exception ex) {
					Log.e("FileDownLoadDialog", "Exception"+ ex);
					callback.onFailure(new Exception(ex.getMessage()));
				}
			}
		}.start();
		
	}
	
	/**
	 * Handles chapter update progress; at 100 it unpacks into FilePath+folderName, saves a version
	 * and may start the next update dialog.
	 */
	private void updatesetPercent(int percentage) {
		progressBar.setProgress(percentage);
		percentView.setText(String.valueOf(percentage) + "%");
		subtitle = (TextView)findViewById(R.id.dialog_wifi_filedownload_title2);
		if(percentage == 99)	subtitle.setText("압축 해제하는 중입니다.");
		
		if (percentage == 100) {
			String zipPath = FilePath + DataName +".zip";
			
			new LibraryActivity.Decompress(zipPath,FilePath+folderName).unzip();
			
			File file = new File(zipPath);
			if(file.exists()) file.delete();
			
			// Chooses which version to save so that the next query starts at the next entry. With
			// saved 1.0 and list 1.0, 1.1, 1.2, the first dialog (UpdateCount -2, size 3) installs
			// 1.0 and saves index 1, which is 1.1. The second (UpdateCount 2, size 2) installs 1.1
			// and saves index 2-2+1=1, which is 1.2. The third (UpdateCount 1) installs 1.2 and
			// saves index 0.
			int i = 0;
			if(UpdateCount == -2 && versionName.size() != 1){
				i = 1;
			}else if(UpdateCount == 1 || versionName.size() == 1){
				i =0;
			}else{
				i = (versionName.size()) - UpdateCount + 1;
			}
			

			// Cleared before writing, as in setPercent, but in the chapter's own preferences,
			// textbook_code+Chapter.
			SharedPreferences pref = context.getSharedPreferences(textbook_code+Chapter, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit(); 
			editor.clear(); 
			editor.commit(); 
			editor.putString( "version", versionName.get(i));
			editor.commit();
			Toast.makeText(context, "다운로드가 완료되었습니다.", Toast.LENGTH_SHORT).show();
			dismiss();
			
			// The first dialog passes on size-1 remaining updates, later dialogs count down, and
			// UpdateCount 1 or a single-entry list ends the chain.
			if(downloadurls.size() > 1){
				if(UpdateCount == -2){
					fdd = new FileDownloadDialog(context, pdffullPath, textbook_code, Chapter,Title,CancelClickListener,Boolean.valueOf(true), (downloadurls.size() - 1));
				}else if(UpdateCount == 1){
					return;
				}else{
					UpdateCount-=1;
					fdd = new FileDownloadDialog(context, pdffullPath, textbook_code, Chapter, Title, CancelClickListener,Boolean.valueOf(true),UpdateCount);
				}
				fdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				fdd.show();
			}
		}
	}
	
	/**
	 * Unzips PdfFilePath into FilePath+folderName off the main thread behind a spinner and deletes
	 * the archive afterwards; filePath must be called before execute, and folderName must already
	 * be set.
	 */
	private class DecompressTask extends AsyncTask<Void, Void, Void>{
	    String PdfFilePath;
	    ProgressDialog asyncDialog = new ProgressDialog(context);

	    @Override
	    protected void onPreExecute() {
	        asyncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        //프로그레스 다이얼로그 보여주기
	        asyncDialog.setMessage("로딩중입니다..");
	        asyncDialog.show();
	        super.onPreExecute();
	    }
	    public void filePath(String path){
	    	PdfFilePath = path;
	    }
	    @Override
	    protected Void doInBackground(Void... arg0) {
			new LibraryActivity.Decompress(PdfFilePath,FilePath+folderName).unzip();
	        return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void result) {
	    	File file = new File(PdfFilePath);
			if(file.exists()) file.delete();

	        asyncDialog.dismiss();
	        super.onPostExecute(result);
	    }

	}
	
}
