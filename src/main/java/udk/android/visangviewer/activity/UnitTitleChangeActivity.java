/*
 * Lists the units of a textbook and lets the user download a missing unit or open one. initIntent
 * loads TocStore from the config.xml beside the PDF and fills three parallel arrays (title,
 * chapter and size) from the entries flagged as sub-lists. ListViewAdapter draws one row per title
 * and shows a download button when that unit's chapter directory is missing. The button checks
 * free storage against the unit's size, then shows either the low-space dialog or the Wi-Fi
 * warning. OKListener and CancelListener move the Wi-Fi, download and cancel-confirm dialogs
 * through their steps, sharing clickposition and the dialog fields; tapping a row opens
 * UnitTableActivity for that unit and finishes this screen.
 */
package udk.android.visangviewer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.visang.smart_teaching.R;

import java.io.File;
import java.util.ArrayList;

import udk.android.visangviewer.biz.Toc;
import udk.android.visangviewer.biz.TocStore;
import udk.android.visangviewer.dialog.FileDownloadCancelDialog;
import udk.android.visangviewer.dialog.FileDownloadDialog;
import udk.android.visangviewer.dialog.LowVolumeDialog;
import udk.android.visangviewer.dialog.WifiWarringDialog;

/**
 * 목차 선택 화면
 */
public class UnitTitleChangeActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{

	public static final String OPEN_PDF_PATH = "OPEN_PDF_PATH";
	public static final String POSITION = "POSITION";
	public TocStore tocStore;
	private ListViewAdapter adapter;
	private ListView listView;
	
	/**
	 * Parallel arrays: index i of each belongs to the same sub-list Toc entry. List positions,
	 * clickposition and the download arguments all index them together.
	 */
	private ArrayList<String> TitleListArray = new ArrayList<String>();
	private ArrayList<String> ChapterArray = new ArrayList<String>();
	private ArrayList<String> SizeArray = new ArrayList<String>();
	
	/**
	 * Unit index of the last download button tapped; OKListener reads it when the Wi-Fi warning is
	 * confirmed.
	 */
	private int clickposition;
	private Context context;
	/**
	 * These dialogs are fields because each one is opened in one handler and dismissed or
	 * cancelled in another.
	 */
	private WifiWarringDialog wifidialog;	
	private FileDownloadDialog filedownloaddialog;	
	private FileDownloadCancelDialog filedownloadcanceldialog;	
	private LowVolumeDialog lowvolumedialog;

	private String openPdfPath;
	private String title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		if(checkTabletDeviceWithProperties()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		
		setContentView(R.layout.activity_unit_title_change);
		
		TextView unittitle = (TextView)findViewById(R.id.unit_title_change_text_title); 
		ImageView homeimg = (ImageView)findViewById(R.id.unit_title_change_title_home_btn);
		homeimg.setOnClickListener(this);
		ImageView unittitlelistimg = (ImageView)findViewById(R.id.unit_title_change_title_unitlist_btn);
		unittitlelistimg.setOnClickListener(this);	
		
		// initIntent sets title and needs the layout's list view, so it runs after setContentView
		// and before the header text is set.
		initIntent();
		initSystemUi();	
		
		unittitle.setText(title);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		Intent intnt;
		switch(v.getId()){
		case R.id.unit_title_change_title_home_btn:
			// library 					
			intnt= new Intent(UnitTitleChangeActivity.this, LibraryActivity.class);
			intnt.putExtra(OPEN_PDF_PATH, openPdfPath);
			startActivity(intnt);
			break;
		case R.id.unit_title_change_title_unitlist_btn : 
			// Unittable List
			intnt = new Intent(UnitTitleChangeActivity.this, TitleListActivity.class);
			intnt.putExtra(OPEN_PDF_PATH, openPdfPath);
			startActivity(intnt);
			break;
		}
		
	}	

	/**
     * initIntent
     * 인텐트에서 전달받은 데이터 처리를 한다.
     */
	private void initIntent() {
		Intent intent = getIntent();
		Bundle extra = intent.getExtras();
		openPdfPath = extra.getString(OPEN_PDF_PATH);
		extra.getInt("position");		
		
		File dataFile = new File(openPdfPath);
		// config.xml beside the PDF supplies the table of contents. Without it, or if TocStore
		// throws, the arrays stay empty, the list shows no rows and title stays null.
		File configXml = new File(dataFile.getParentFile(),"config.xml");
		if(configXml.exists())
		{
			try {
				tocStore = new TocStore(dataFile.getName(),configXml.getAbsolutePath());
			} catch (Exception e) {
				e.printStackTrace();
				tocStore = null;
			}
		}
		
		// Only entries flagged as sub-lists become rows, each adding its title, chapter and size
		// at the same index.
		if(tocStore != null) for(Toc toc : tocStore.getTocList())
		{
			if(toc.isSubList())
			{
				TitleListArray.add(toc.label);
				ChapterArray.add(toc.chapter);
				SizeArray.add(toc.size);
			}
		}				
			
		adapter = new ListViewAdapter();
		listView = (ListView) findViewById(R.id.unit_title_change_add_listView);
		listView.setAdapter(adapter);
		
		// Row taps are handled by this activity's own onItemClick.
		listView.setOnItemClickListener(this);
		title = this.tocStore != null ? this.tocStore.getSubject() : null;
		
	}	
	
	 /**
     * initSystemUi
     * API 19~ 버전에서 SystemUi를 ImmersiveMode로 변경한다.
     */
	private void initSystemUi() {
		if (Build.VERSION.SDK_INT >= 19) {
			final View decorView = getWindow().getDecorView();
			final int flags = getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION	| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			decorView.setSystemUiVisibility(flags);
			decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							// Note that system bars will only be "visible" if
							// none of the
							// LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN
							// flags are set.
							if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
								decorView.setSystemUiVisibility(flags);
							}
						}
					});
		}
	}
    
    /**
     * Same tablet test as in UnitTableActivity: true when the getprop ro.build.characteristics
     * output contains "tablet", and false on any error.
     */
    public static boolean checkTabletDeviceWithProperties() {
		try {
			java.lang.Process process = java.lang.Runtime.getRuntime().exec("getprop ro.build.characteristics");
			java.io.InputStream is = process.getInputStream();
			byte[] bt = new byte[1024];
			is.read(bt);
			is.close();
			process.destroy();
			String property = new String(bt);
			return property.toLowerCase().contains("tablet");
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}	

	/**
     * goPdfActivity
     * 전달받은 PDF 경로와 페이지로 PDF 뷰어 화면을 연다.
     * @param openPdfPath 열 PDF 경로
     * @param page 열 페이지
     */
	private void goPdfActivity(String openPdfPath, int page) {
		Intent intent = new Intent(UnitTitleChangeActivity.this, PdfViewerActivity.class);
		intent.putExtra("OPEN_PDF_PATH", openPdfPath);
		intent.putExtra("OPEN_PDF_PAGE", page);
		startActivity(intent);
	}
	
	
	/**
     * ListAdapter Class
     * List Set View 관련 클래스
     */
	public class ListViewAdapter extends BaseAdapter {
		private ArrayList<ListViewItem> listViewItemList = new ArrayList<ListViewItem>();

       @Override
       public int getCount() {
           // There is one row per entry in TitleListArray, so row positions line up with the
           // ChapterArray and SizeArray indexes.
           return TitleListArray.size();
       }

       @Override
       public long getItemId(int position) {
           return position;
       }

       @Override
       public Object getItem(int position) {
           return TitleListArray.get(position);
       }

       @Override
       public View getView(final int position, View convertView, ViewGroup parent) {
           final Context context = parent.getContext();
           final int pos = position;          
           if (convertView == null) {
        	   LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
               convertView = inflater.inflate(R.layout.layout_unit_title_change_listview_listitem, parent, false);
           }
           // Chapter directory path: the PDF path minus its last nine characters, then "ch" and
           // the 1-based row number, so row 2 checks "...ch3".
           File openDir = new File(openPdfPath.substring(0, openPdfPath.length() - 9) + "ch" + String.valueOf(position +1));
           
           String textTitle = TitleListArray.get(position);           
           
           TextView textitem = (TextView) convertView.findViewById(R.id.unit_title_change_list_Textitem);
           ImageView btnimage = (ImageView) convertView.findViewById(R.id.unit_title_change_list_image_btn);
           
           textitem.setText(textTitle);
           // An existing directory counts as downloaded and hides the download button. The check
           // runs on every bind, so resetting the adapter refreshes it.
           if(openDir.isDirectory())
           {
               textitem.setTextColor(Color.parseColor("#000000"));
               btnimage.setVisibility(View.GONE);
           }else{
               textitem.setTextColor(Color.parseColor("#000000"));
        	   btnimage.setVisibility(View.VISIBLE);
           }           
           // A new listener is attached on each bind so a recycled row's button always refers to
           // its current position.
           btnimage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					clickposition = pos;
					File fileDir = context.getExternalFilesDir(null);
					// Free space is the available block count times the block size on the app's
					// external files directory.
					StatFs stat = new StatFs(fileDir.getPath());
					long blockSize = stat.getBlockSizeLong();
					long freeSpace = stat.getAvailableBlocksLong() * blockSize;					
					// The size string is cut at "MB". A fractional part is dropped and one
					// megabyte added, rounding up. Example: "12.3MB" gives 12, then 13, then 13 *
					// 1024 * 1024 = 13631488 bytes; "5MB" gives 5242880 bytes.
					String Size = SizeArray.get(pos);
					Size = Size.substring(0,Size.indexOf("MB"));
					long size;
					if(Size.contains("."))
					{
						Size = Size.substring(0,Size.indexOf("."));
						size = Long.parseLong(Size) +1;
						size = size *1024 * 1024;
					}else{
						size = Long.parseLong(Size);
						size = size *1024 * 1024;						
					}					
					// Free space equal to the size counts as too little and shows the low-space
					// dialog. Otherwise the Wi-Fi warning is shown with the two shared listeners.
					if(freeSpace <= size)
					{	
						lowvolumedialog = new LowVolumeDialog(context);
						lowvolumedialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
						
						lowvolumedialog.show();				
					}else
					{
						clickposition = pos;
						wifidialog = new WifiWarringDialog(context, OKListener , CancelListener);
						wifidialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				
						wifidialog.show();			
					}
				}
			});			 
           
           return convertView;
     
       }       
	}	
	
	public class ListViewItem {
        private int pagenumber;
 
        public void setPage(int pagenumber) {
        	this.pagenumber = pagenumber;
        }

        public int getPage() {
			return pagenumber;
        }
		
	}		
	
	/**
	 * Shared by the Wi-Fi warning and the cancel-confirm dialog; it tells them apart by the
	 * clicked button's id.
	 */
	private final View.OnClickListener OKListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			switch(v.getId()){
			
			case R.id.dialog_filedownload_cancel_ok_btn:
				// Confirming cancellation flags the download dialog created in the Wi-Fi branch
				// below and closes only the confirm dialog.
				filedownloaddialog.setCancel(true);
				filedownloadcanceldialog.dismiss();
				break;
			case R.id.dialog_wifi_warring_ok_btn:
				// Starts the download for the unit at clickposition with its chapter, its title
				// and the textbook code. tocStore is non-null here because rows exist only when it
				// loaded.
				filedownloaddialog = new FileDownloadDialog(context, openPdfPath, tocStore.getTextbookCode(), ChapterArray.get(clickposition), TitleListArray.get(clickposition),CancelListener, 3);
				filedownloaddialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				filedownloaddialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Setting the adapter again rebinds every row, so a unit whose chapter
						// directory now exists loses its download button.
						listView.setAdapter(adapter);	
					}
				});
		
				filedownloaddialog.show();	
				wifidialog.dismiss();			
				break;
			}
		}
	};
	
	/*
	 * 다이얼로그 확인 취소 리스너
	 */
	private final View.OnClickListener CancelListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			switch(v.getId()){
			
			case R.id.dialog_wifi_warring_cancel_btn:
				wifidialog.dismiss();
				break;
			case R.id.dialog_filedownload_cancel_btn:
				filedownloadcanceldialog = new FileDownloadCancelDialog(context, OKListener, CancelListener);
				filedownloadcanceldialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				
				filedownloadcanceldialog.show();
				break;
			case R.id.dialog_filedownload_cancel_cancel_btn:
				
				filedownloadcanceldialog.dismiss();
				break;
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The unit title goes under POSITION, where UnitTableActivity shows it as the subtitle.
		// The row index goes under "position", which UnitTableActivity uses to index getTocList.
		// finish removes this chooser from the back stack.
		Intent Table = new Intent(UnitTitleChangeActivity.this, UnitTableActivity.class);
		Table.putExtra(OPEN_PDF_PATH, openPdfPath);
		Table.putExtra(POSITION, TitleListArray.get(position));
		Table.putExtra("position",position);
		startActivity(Table);
		finish();
	}
}
