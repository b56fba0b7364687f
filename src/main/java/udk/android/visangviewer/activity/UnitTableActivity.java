/*
 * Shows the nested table of contents for one unit of a textbook and opens the PDF viewer at the
 * page of the entry tapped. onCreate picks the orientation, inflates the layout and wires the
 * header buttons. initIntent then reads the PDF path, unit title and unit index from the intent,
 * loads TocStore from the config.xml beside the PDF, and flattens that unit's Toc subtree with
 * gettree into the list field. ListViewAdapter draws rows straight from that list, and a row tap
 * logs an analytics event and calls goPdfActivity with the row's page. Header buttons open the
 * library, the unit list or the unit chooser, each carrying the PDF path.
 */
package udk.android.visangviewer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.visang.smart_teaching.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;

import udk.android.visangviewer.VisangPDFApplication;
import udk.android.visangviewer.biz.Toc;
import udk.android.visangviewer.biz.TocStore;
import udk.android.visangviewer.conf.LayoutConfig;
import udk.android.visangviewer.dialog.FileDownloadDialog;
import udk.android.visangviewer.dialog.WifiWarringDialog;
import udk.android.visangviewer.utils.XmlConverter;
import udk.android.visangviewer.utils.XmlElement;

/**
 * 목차 선택 화면
 */
public class UnitTableActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{

	/**
	 * Intent extra keys. POSITION carries the unit title, which is shown as the subtitle, while
	 * the unit index travels under the lowercase key "position".
	 */
	public static final String OPEN_PDF_PATH = "OPEN_PDF_PATH";
	public static final String POSITION = "POSITION";
	public TocStore tocStore;
	/**
	 * Flattened, depth-tagged entries of the chosen unit, filled once in initIntent. The adapter
	 * and the row click handler both index into it, so it is assigned before the adapter is
	 * attached.
	 */
	private ArrayList<Alllist> list;
	
	private JSONArray ebookArray;
	private JSONArray tempebookArray;
	private JSONArray tempebookArray2;
	
	private ArrayList<String> IconArray = new ArrayList<String>();
	private ArrayList<String> GradeArray = new ArrayList<String>();
	private ArrayList<String> TitleArray = new ArrayList<String>();	
	private ArrayList<String> pdfPathArray = new ArrayList<String>();
	private ArrayList<String> xmlArray = new ArrayList<String>();	
	private ArrayList<String> TitleListArray = new ArrayList<String>();
	private ArrayList<String> ChapterArray = new ArrayList<String>();
	private ArrayList<String> UnittableListArray = new ArrayList<String>();
	
	private XmlConverter xmlConverter = null;
	private List<XmlElement> elementList = null;
	private int clickposition;
	private Context context;
	private WifiWarringDialog wifidialog;	
	private FileDownloadDialog filedownloaddialog;	

	private String openPdfPath;
	private String subtitle;
	private String title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		// Tablets are held in sensor landscape. Everything else, including the case where the
		// property lookup fails, is held in sensor portrait.
		if(checkTabletDeviceWithProperties()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		
		// The layout must be set before initIntent, which looks up the list view in it.
		setContentView(R.layout.activity_unit_table);
		
		TextView unittitle = (TextView)findViewById(R.id.unit_table_text_title); 
		ImageView homeimg = (ImageView)findViewById(R.id.unit_table_title_home_btn);
		homeimg.setOnClickListener(this);
		ImageView unittitlelistimg = (ImageView)findViewById(R.id.unit_table_title_unitlist_btn);
		unittitlelistimg.setOnClickListener(this);	
		
		TextView textitem = (TextView)findViewById(R.id.unit_table_subtitle_title); 
		ImageView unittitlechangeimg = (ImageView)findViewById(R.id.unit_table_subtitle_btn);
		unittitlechangeimg.setOnClickListener(this);	
		
		// initIntent fills subtitle and title, so the header texts are set only after it returns.
		initIntent();
		initSystemUi();	
		
		textitem.setText(subtitle);
		unittitle.setText(title);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		Intent intnt;
		// Each button starts its screen with the current PDF path so the target can find the same
		// book; this activity stays on the back stack.
		switch(v.getId()){
		case R.id.unit_table_title_home_btn:
			// library 					
			intnt= new Intent(UnitTableActivity.this, LibraryActivity.class);
			intnt.putExtra(OPEN_PDF_PATH, openPdfPath);
			startActivity(intnt);
			break;
		case R.id.unit_table_title_unitlist_btn : 
			// Unittable List
			intnt = new Intent(UnitTableActivity.this, TitleListActivity.class);
			intnt.putExtra(OPEN_PDF_PATH, openPdfPath);
			startActivity(intnt);
			break;
		case R.id.unit_table_subtitle_btn : 
			// Unit title change
			intnt = new Intent(UnitTableActivity.this, UnitTitleChangeActivity.class);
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
		// The intent must carry extras with OPEN_PDF_PATH, since the path is used below without a
		// check.
		openPdfPath = extra.getString(OPEN_PDF_PATH);
		subtitle = extra.getString(POSITION);
		// Index of the unit in the full list returned by getTocList; it selects the subtree passed
		// to gettree.
		int clickposition = extra.getInt("position");
		
		File dataFile = new File(openPdfPath);
		// The table of contents is read from config.xml in the same directory as the PDF. If the
		// file is absent or TocStore throws, tocStore stays null and the screen shows an empty
		// list with no title.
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
		
		if(tocStore != null) for(Toc toc : tocStore.getTocList())
		{
			if(toc.isSubList())
			{	
				TitleListArray.add(toc.label);
				ChapterArray.add(toc.chapter);
			}
		}				
		// Depth starts at 0, so the unit's direct children come out at depth 1 and render as
		// header rows.
		list = this.tocStore != null ? gettree(0, this.tocStore.getTocList().get(clickposition)) : new ArrayList<Alllist>();
			
		ListViewAdapter adapter;
		ListView listview;
		adapter = new ListViewAdapter();
		listview = (ListView) findViewById(R.id.unit_table_add_listView);
		listview.setAdapter(adapter);
		// The row handler reads title when it fires, so assigning title at the end of this method
		// still reaches the analytics label and the viewer.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position indexes list directly, the same list getCount sizes, so each visible
				// row maps to one Alllist.
				int page = list.get(position).getPage();
				
				// The event label joins subject, unit title and entry name with "+" separators.
				sendEventGoogleAnalytics("뷰어","목차",title+"+"+subtitle+"+"+list.get(position).getName());
				goPdfActivity(openPdfPath, page);
			}
			
		});
		title = this.tocStore != null ? this.tocStore.getSubject() : null;
		
	}
	
	/**
	 * Flattens the subtree under toc in pre-order: each child is added with depth number+1, and
	 * its own descendants follow before the next sibling. The increment and decrement around the
	 * recursion keep number at the parent's depth for every sibling. Example with number 0 and
	 * children A (which has child A1) and B: A gets depth 1, the recursion adds A1 at depth 2,
	 * number drops back to 0, and B gets depth 1, giving [A, A1, B]. A toc with null or no
	 * children yields an empty list, never null.
	 */
	private ArrayList<Alllist> gettree(int number, Toc toc)
	{			
			ArrayList<Alllist> list = new ArrayList<Alllist>();

			List<Toc> children = toc.children;
			if (children != null && children.size() > 0)
			{
				for (Toc child : toc.children)
				{
					number++;
					list.add(new Alllist(number, child.label, child.page));
					ArrayList<Alllist> sub = gettree(number, child);
					number--;
					if (sub != null)
					{
						list.addAll(sub);
					}
				}
			}

			return list;
	}	
	
	 /**
     * initSystemUi
     * API 19~ 버전에서 SystemUi를 ImmersiveMode로 변경한다.
     */
	private void initSystemUi() {
		// Immersive sticky mode needs API 19; older devices keep the default bars.
		if (Build.VERSION.SDK_INT >= 19) {
			final View decorView = getWindow().getDecorView();
			// The flags are computed once from the current visibility plus hide-navigation and
			// immersive-sticky, and the listener reuses them.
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
	 * Runs getprop for ro.build.characteristics and reports a tablet when the output contains
	 * "tablet" in any letter case. Only one read of up to 1024 bytes is made; bytes not filled
	 * stay zero in the decoded string, which does not affect the contains test. Any Throwable from
	 * starting the process or reading its output prints a trace and returns false.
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
		
		// The row handler calls sendEventGoogleAnalytics first, which reassigns
		// VisangPDFApplication.tracker. This screen view, named after the subject, therefore goes
		// to that same default tracker.
		VisangPDFApplication.tracker.setScreenName("뷰어+"+title);
		VisangPDFApplication.tracker.send(new HitBuilders.ScreenViewBuilder().build());		
		
		Intent intent = new Intent(UnitTableActivity.this, PdfViewerActivity.class);
		intent.putExtra("OPEN_PDF_PATH", openPdfPath);
		intent.putExtra("OPEN_PDF_PAGE", page);
		intent.putExtra("OPEN_PDF_TITLE", title);
		// Layout margins and width from LayoutConfig are forwarded as plain extras for the viewer.
		intent.putExtra("top", LayoutConfig.top);
		intent.putExtra("bottom",LayoutConfig.bottom);
		intent.putExtra("width",LayoutConfig.width);
		startActivity(intent);
	}	
	
	/**
	 * Grid cell view that inflates its own layout into itself and switches between two looks in
	 * setData.
	 */
	public class GridItem extends LinearLayout {
		  TextView tvtitle;
		  TextView tvsize;
		  ImageView ivbg;
		  ImageView ivdelete;
		  ImageView ivmainbtn;
		  
	    public GridItem(Context context) {
	        super(context);
	        init(context);
	    }
	
	    public void init(Context context){
	    	LayoutInflater inflater = LayoutInflater.from(context);
	    	inflater.inflate(R.layout.layout_title_list_gridview_griditem, this);
	    	
	    	tvtitle = (TextView) findViewById(R.id.title_list_grideview_title_textview);
	    	tvsize = (TextView) findViewById(R.id.title_list_grideview_size_textview); 
	    	ivbg = (ImageView)findViewById(R.id.title_list_grideview_bg_imageview);
	    	ivdelete = (ImageView)findViewById(R.id.title_list_grideview_delete_imageview);
	    	ivmainbtn = (ImageView)findViewById(R.id.title_list_grideview_btn_imageview);    	
	    }
	    
	    /**
	     * True gives dark text, the selected background, a visible delete icon and the enter
	     * button. False gives white text, the normal background, a hidden delete icon and the
	     * download button.
	     */
	    public void setData(String title, Boolean boo){
	    	tvtitle.setText(title);
	    	if(boo){
	    		tvtitle.setTextColor(Color.parseColor("#464646"));
	    		tvsize.setTextColor(Color.parseColor("#464646"));
	    		ivbg.setImageResource(R.drawable.bg_units_list_sel);
	    		ivdelete.setVisibility(View.VISIBLE);
	    		
	    		ivmainbtn.setImageResource(R.drawable.btn_popup_goin_nor);
    		}else{
    			tvtitle.setTextColor(Color.parseColor("#ffffff"));
    			tvsize.setTextColor(Color.parseColor("#ffffff"));
	    		ivbg.setImageResource(R.drawable.bg_units_list_nor);
    			ivdelete.setVisibility(View.GONE);
    			
	    		ivmainbtn.setImageResource(R.drawable.btn_popup_download_nor);
    		}
	    }
	    
	}
	
	
	/**
	 * Row model for one flattened Toc entry: the depth from gettree, the label, and the page the
	 * viewer opens at.
	 */
	class Alllist {

		private int page;
		private int depth;
		private String lable;
		
		public Alllist(int number, String name, int page)
		{
			super();
			this.depth = number;
			this.lable = name;
			this.page = page;
			
		}
				
		public String getName()
		{
			return lable;
		}

		public int getNumber()
		{
			return depth;
		}

		public int getPage()
		{
			return page;
		}		
		
	
	}
	
	/**
	 * Row count and row content both come from the outer list field, so getView uses no data of
	 * its own.
	 */
	public class ListViewAdapter extends BaseAdapter {
			private ArrayList<ListViewItem> listViewItemList = new ArrayList<ListViewItem>();
	
	       @Override
	       public int getCount() {
	           return list.size();
	       }
	
	       @Override
	       public long getItemId(int position) {
	           return position;
	       }
	
	       @Override
	       public Object getItem(int position) {
	           return listViewItemList.get(position);
	       }
	
	       @Override
	       public View getView(final int position, View convertView, ViewGroup parent) {
	           final Context context = parent.getContext();
	
	           // Rows are recycled, so both branches below set background, text color and icon
	           // explicitly to overwrite a reused row's previous look.
	           if (convertView == null) {
	        	   LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	               convertView = inflater.inflate(R.layout.layout_unittable_listview_listitem, parent, false);
	           }
	           
	           String name;
	           int number;
	           
	           name = list.get(position).getName();     
	           number = list.get(position).getNumber();
	           
	           FrameLayout main_layout = (FrameLayout) convertView.findViewById(R.id.unittable_list_main);
	           TextView textitem = (TextView) convertView.findViewById(R.id.unittable_list_Textitem);
	           ImageView btnimage = (ImageView) convertView.findViewById(R.id.unittable_list_image_btn);
	           
	           textitem.setText(name);
	           
	           // Depth-1 entries, the unit's direct children, get the blue header style; deeper
	           // entries get the light style.
	           if(number==1)
	           {
	        	   main_layout.setBackgroundColor(Color.parseColor("#3ebce2"));
	               textitem.setTextColor(Color.parseColor("#ffffff"));	
	               btnimage.setImageResource(R.drawable.icon_menu_title_list_white);
               }else
               {
	        	   main_layout.setBackgroundColor(Color.parseColor("#f7f7f7"));
	               textitem.setTextColor(Color.parseColor("#313131"));
	               btnimage.setImageResource(R.drawable.icon_menu_title_list_blue);
               }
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
	 * Reassigns the shared tracker from getDefaultTracker before each event, so the screen view
	 * sent afterwards in goPdfActivity uses the same tracker.
	 */
	public void sendEventGoogleAnalytics(String tracker_category, String tracker_action, String tracker_label)
	{
		VisangPDFApplication.tracker = VisangPDFApplication.getDefaultTracker();
		VisangPDFApplication.tracker.send(new HitBuilders.EventBuilder().setCategory(tracker_category).setAction(tracker_action).setLabel(tracker_label).build());
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The chapter directory is the PDF path minus its last nine characters, plus "ch" and the
		// 1-based position, so position 0 checks "...ch1". The viewer opens only when that
		// directory exists, at a page equal to the position.
		File openDir = new File(openPdfPath.substring(0, openPdfPath.length() - 9) + "ch" + String.valueOf(position +1));
		if(openDir.isDirectory())
		{
			goPdfActivity(openPdfPath, (position));
		}
		
	}	
}
