/*
 * Shows one PDF, passed by path in the launch extras, in a full-window viewer with a title and a
 * close button, and turns taps on its links and media into app actions. onCreate reads the extras
 * and writes them, with fixed flags, into the static LibConfiguration before setContentView
 * creates the PDFView. It then wires listeners and media factories and opens the file at the
 * requested page. The activity is the PDFView's listener, so link, popup and full-screen events
 * come back to its callbacks, and closeReader detaches them before closing on destroy. A linked
 * file is opened only when it resolves inside the PDF's own folder.
 */
package udk.android.visangviewer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.visang.smart_teaching.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.view.pdf.PDFView;
import udk.android.reader.view.pdf.PDFViewEvent;
import udk.android.reader.view.pdf.PDFViewListener;
import udk.android.reader.view.pdf.menu.bottomtoolbar.PDFMediaControlToolbar;
import udk.android.util.InstanceFactory;
import udk.android.visangviewer.dialog.BizMsgDialog;
import udk.android.visangviewer.dialog.PopupDialog;
import udk.android.visangviewer.utils.BizUtil;
import udk.android.visangviewer.utils.LogEx;
import udk.android.visangviewer.utils.ViewUnbindHelper;
import udk.android.visangviewer.view.ExMediaControlToolbar;
import udk.android.visangviewer.view.ExMediaPlayView;
import udk.android.widget.media.MediaPlayView;

public class EtcPdfViewerActivity extends Activity implements PDFViewListener,PDFView.OnMediaPopupListener{
	private static final String TAG = "EtcPdfViewerActivity";
	
	/**
	 * Extra keys: the file path and title are strings, while page, fit type and scroll type are
	 * ints read with getInt, so a missing key yields 0.
	 */
	public static final String EXTRA_FILE_PATH = "extra_file_path";
	public static final String EXTRA_OPEN_PAGE = "extra_open_page";
	public static final String EXTRA_FIT_TYPE = "extra_fit_type";
	public static final String EXTRA_SCROLL_TYPE = "extra_scroll_type";
	public static final String EXTRA_TITLE_NAME = "extra_title_name";
	
	private Context context;
    private Activity activity;	
	private PDFView pdfView;
	private String pdfFile;
	private int openPage;
	/**
	 * Boxed so that null means no extras bundle was present at all, in which case
	 * initConfiguration leaves the library's current value for that setting alone.
	 */
	private Integer fitType;
	private Integer scrollType;
	private String titleName;
	
	
	/**
	 * Writes static settings of the reader library, so they hold for every PDFView created
	 * afterwards in this process. Fit and scroll type are applied only when non-null; because
	 * getInt returns 0 for a missing key, a bundle that lacks them still writes 0.
	 */
	private void initConfiguration(){
		if(fitType != null){
			LibConfiguration.ZOOM_MIN_DEFAULT_METHOD = fitType;
		}
		
		if(this.scrollType != null){
			LibConfiguration.CONTINUOUS_SCROLL_TYPE = this.scrollType;
		}
		LibConfiguration.CONTINUOUS_SCROLL_SEAMLESS = true;
        LibConfiguration.AUDIO_PLAY_WITH_TEXT_HIGHLIGHT = true;
        LibConfiguration.USE_DOUBLE_PAGE_VIEWING = false;
        LibConfiguration.USE_EBOOK_MODE = false;
        LibConfiguration.USE_TOOLBAR = false;
        LibConfiguration.USE_VIEW_MODE = true;
        LibConfiguration.USE_SMART_NAVIGATION = false;
        LibConfiguration.USE_QUIZ = true;
        LibConfiguration.USE_FORM = true;
        LibConfiguration.LINK_HIGHLIGHT = false;
        LibConfiguration.AUDIO_TEXT_HIGHLIGHT_COLOR = 0x55007dc5;
        LibConfiguration.AUDIO_TEXT_HIGHLIGHT_AS_MULTIPLY = false;
        LibConfiguration.USE_DEFAULT_LINK_ACTION = false;
        LibConfiguration.USE_MULTIPLE_MEDIA_HANDLE = true;
        LibConfiguration.USE_MEDIA_ADVANCED_CONTROL_TOOLBAR = true;
        LibConfiguration.USE_MEDIA_ADVANCED_CONTROL_TOOLBAR_FOR_VIDEO = true;
        LibConfiguration.USE_MEDIA_ADVANCED_CONTROL_TOOLBAR_FOR_SOUND = true;
	}
	

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // initIntent has to run before initConfiguration, which reads fitType and scrollType, and
        // before initView and openPDF, which use titleName, pdfFile and openPage.
        initIntent();
        initConfiguration();

        setContentView(R.layout.activity_etc_pdf_viewer);
        // These references are captured by the anonymous listeners and factories created in
        // initView and by the callbacks below.
        this.activity = this;
        this.context = this;
       
        initView();
        
        openPDF();
    }

    @Override
    protected void onDestroy() {
    	// The reader is closed before super.onDestroy, so listeners are detached and the document
    	// is released while the activity still exists.
    	this.closeReader();
    	super.onDestroy();
        // Kills the whole process after teardown, so no static LibConfiguration values or other
        // activities survive this screen; a rotation, which creates it again, ends nothing.
        if (!isChangingConfigurations()) android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    /**
     * Detaches this activity as listener before closePDF so no callback reaches it during
     * teardown. closePDF failures are only printed, so unbinding and nulling always follow, and
     * unbinding also runs when the PDF never opened. Once pdfView is null, a second call does
     * nothing.
     */
    private void closeReader(){
    	if(pdfView != null){
    		if(pdfView.isOpened()){
    			pdfView.setPDFViewListener(null);
    			pdfView.setOnMediaPopupListener(null);
    			try{ pdfView.closePDF(); }catch(Exception e){ e.printStackTrace(); }
    		}

            ViewUnbindHelper.unbindReferences(pdfView);
    		pdfView = null;
    	}    	
    }
    
    
    /**
     * Copies the launch extras into fields; with no extras the path and title stay null, the page
     * stays 0 and fit and scroll type stay null.
     */
    private void initIntent(){
    	if(getIntent() == null){
    		finish();
    	}    	
    	
    	Bundle extras = getIntent().getExtras();
    	if(extras != null){
    		this.pdfFile = extras.getString(EXTRA_FILE_PATH);
    		this.openPage = extras.getInt(EXTRA_OPEN_PAGE);
    		this.fitType = extras.getInt(EXTRA_FIT_TYPE);
    		this.scrollType = extras.getInt(EXTRA_SCROLL_TYPE);
    		this.titleName = extras.getString(EXTRA_TITLE_NAME);
    	}
    	
    }
    
    private void initView(){
    	// When no title extra is given, the layout's own title text stays.
    	TextView titleView = (TextView) findViewById(R.id.etc_viewer_title);
    	if(this.titleName != null){
    		titleView.setText(this.titleName);
    	}
    	
    	View close = findViewById(R.id.etc_viewer_exit);
        close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
        });

        pdfView = (PDFView) findViewById(R.id.etc_pdfview);
        // Context.getDrawable exists only from API 21, so older devices use the Resources
        // overload; the cast requires R.drawable.loading to be an animation-list.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            pdfView.setLoadingAnimation((AnimationDrawable)context.getDrawable(R.drawable.loading));
        }else{
            pdfView.setLoadingAnimation((AnimationDrawable)context.getResources().getDrawable(R.drawable.loading));
        }
        pdfView.setPDFViewListener(this);
        pdfView.setOnMediaPopupListener(this);
        // The library calls these factories whenever it needs a media view or media control
        // toolbar, so it builds the app's subclasses instead of its defaults.
        pdfView.setInstanceFactoryForMediaView(new InstanceFactory<MediaPlayView>() {
            @Override
            public MediaPlayView newInstance() { return new ExMediaPlayView(context); }
        });
        pdfView.setInstanceFactoryForMediaControlToolbar(new InstanceFactory<PDFMediaControlToolbar>() {
            @Override
            public PDFMediaControlToolbar newInstance() { return new ExMediaControlToolbar(context); }
        });
        
        // When the library asks to close the document, the activity finishes, which leads to
        // onDestroy and closeReader.
        pdfView.setPDFCloseListener(new PDFView.OnPDFCloseListener() {
			@Override
			public void onRequestPDFClose() {
				activity.finish();
			}
		});

    }
    
    /**
     * Tells whether file lies below folder once both are canonicalised, which resolves "." and
     * ".." and symbolic links; a null folder stands for the working directory. The base always
     * gets a trailing separator so a sibling sharing the prefix fails: with base /sd/doc,
     * /sd/doc/a.mp4 passes, while /sd/doc2/a.mp4 and /sd/doc/../x.mp4 (canonically /sd/x.mp4)
     * fail. The folder itself also fails, and an IOException gives false.
     */
    private static boolean isInsideFolder(File folder, File file){
    	try{
    		String base = (folder != null ? folder : new File("").getAbsoluteFile()).getCanonicalPath();
    		String target = file.getCanonicalPath();
    		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    	}catch(IOException e){
    		return false;
    	}
    }
    
    /**
     * Any exception from opening, such as a missing or unreadable file, is printed and ends the
     * activity.
     */
    private void openPDF(){
    	try{
	    	if(this.pdfView != null){
	    		this.pdfView.openPDF(this.pdfFile, this.openPage);
	    	}
    	}catch(Exception e){
    		e.printStackTrace();
            finish();
    	}	
    }	
    
    
//////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override public void onViewUpdated(PDFViewEvent event) {}
	/**
	 * These empty overrides only satisfy PDFViewListener; the media and link callbacks below are
	 * the ones that act.
	 */
	@Override public void onSingleTapUp(PDFViewEvent event) {}
	@Override public void onLongPress(PDFViewEvent event) {}

	@Override public void onColumnFitActivated(PDFViewEvent event) {}
	@Override public void onColumnFitDeactivated(PDFViewEvent event) {}
	@Override public void onOpenCompleted(PDFViewEvent event) {}
	@Override public void onPageChanged(PDFViewEvent event) {}
	@Override public void onSavedAs(PDFViewEvent event) {}
	@Override public void onZoomChanged(PDFViewEvent event) {}		
	@Override public void onDoubleTapUp(PDFViewEvent event) {}
	
	/**
	 * Shows the media view handed over by the library in a full-screen black dialog;
	 * onFullScreenEnd does nothing, so the dialog itself ends the full-screen state.
	 */
	@Override
	public void onFullScreenStart(View view) {
		LogEx.d(TAG, "onFullScreenStart view : "+view);
		new PopupDialog(context, view, android.R.style.Theme_Black_NoTitleBar_Fullscreen).show();		
	}
	
	@Override public void onFullScreenEnd(View view) {}

	/**
	 * Passes the URI path under the same key string as EXTRA_FILE_PATH.
	 */
	@Override
	public void onPDFFullScreen(android.net.Uri uri) {
		LogEx.d(TAG, "onPDFFullScreen file path : "+uri.getPath());
		
		Intent i = new Intent(this.activity, DataPdfViewerActivity.class);
		i.putExtra("extra_file_path", uri.getPath());
		startActivity(i);		
	}

	@Override
	public void onPDFHiddenWindow(android.net.Uri uri) {
		LogEx.d(TAG, "onPDFHiddenWindow file path : "+uri.getPath());
	}

	/**
	 * Only the URI path reaches PdfPopupActivity, under "extra_file_name"; size, pid and isStatic
	 * are not used.
	 */
	@Override
	public void onPDFPopUp(android.net.Uri uri,int width,int height,int pid,boolean isStatic) {
		LogEx.d(TAG, "onPDFPopUp file path : "+uri.getPath());
		
		Intent i = new Intent(this.activity, PdfPopupActivity.class);
		i.putExtra("extra_file_name", uri.getPath());
		startActivity(i);
	}

	/**
	 * Wraps the view in a PopupDialog with its default theme; width, height, pid and isStatic are
	 * not used.
	 */
	@Override
	public void onPopup(View view, int width, int height, int pid,
			boolean isStatic) {
		LogEx.d(TAG, "onPopup view : "+view);
		new PopupDialog(context, view).show();
	}

	@Override public void onPopdown(View view) {}


	
	/**
	 * Dispatches on the link's type number; a null event or link and any type other than 3, 1 or 4
	 * do nothing.
	 */
	@Override
	public void onLinkTapped(final PDFViewEvent event) {
		LogEx.d(TAG, "onLinkTapped() - event : "+event);
		if(event == null || event.link == null){
			return;
		}
		
		LogEx.d(TAG, "event.link : "+event.link.getType());
		
		// 3: launch link to a file beside the PDF
		if(event.link.getType() == 3){
			final String uri = event.link.getDestURI();
			LogEx.d(TAG, "link uri : "+uri);
			
			// The destination is resolved relative to the open PDF's folder, and the check below
			// refuses any result outside it, such as "../other.mp4".
			File pdfFile = new File(this.pdfView.getPdfPath());
			File file = new File(pdfFile.getParentFile(), event.link.getDestURI());
			LogEx.d(TAG, "link path : "+ file.getPath());
			if(!isInsideFolder(pdfFile.getParentFile(), file)){
				LogEx.d(TAG, "link path outside of document folder : "+ file.getPath());
				return;
			}
			// FileProvider turns the file into a content URI that other apps can read with the
			// read-permission flag set below; getUriForFile throws IllegalArgumentException if the
			// file is outside the paths the provider's configuration exposes.
			android.net.Uri extUri = androidx.core.content.FileProvider.getUriForFile(context, "com.visang.smart_teaching.provider", file);

			// The MIME type comes from the raw link text, not from the resolved file.
			String uriExtension = BizUtil.getMimeType(uri);
			
			// Check invoke application
			if(file.getName().endsWith("visang_physics.apk")){
				// Physics
				PackageManager pm = context.getPackageManager();
				Intent appIntent = pm.getLaunchIntentForPackage("air.visang.physics"); 
				if(appIntent != null){
					activity.startActivity(appIntent);
				}else{					
					Intent intent = new Intent(Intent.ACTION_VIEW);
				    intent.addCategory(Intent.CATEGORY_DEFAULT);
				    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				    intent.setDataAndType(extUri, "application/vnd.android.package-archive");
				    activity.startActivity(intent);
				}
				
			}else if(file.getName().endsWith("visang_biological.apk")){
				// Biological
				PackageManager pm = context.getPackageManager();
				Intent appIntent = pm.getLaunchIntentForPackage("air.visang.biological"); 

				if(appIntent != null){
					activity.startActivity(appIntent);
				}else{					
					Intent intent = new Intent(Intent.ACTION_VIEW);
				    intent.addCategory(Intent.CATEGORY_DEFAULT);
				    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				    intent.setDataAndType(extUri, "application/vnd.android.package-archive");
				    activity.startActivity(intent);
				}				
			
			// Check invoke web page
			}else if(uriExtension.equals("text/html") && uri.endsWith("start.html")){
				// start.html pages are not opened from here
			}else{
				// Counts the activities able to view this file type: none shows a toast naming the
				// file, exactly one is started directly and several go through a chooser.
				Intent intent = new Intent(Intent.ACTION_VIEW);
			    intent.addCategory(Intent.CATEGORY_DEFAULT);
			    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			    intent.setDataAndType(extUri, uriExtension);
			    
			    List<ResolveInfo> launchables = context.getPackageManager().queryIntentActivities(intent,
                        PackageManager.GET_META_DATA);
		        
			    LogEx.d(TAG, "link list : "+launchables);
			    
			    if(launchables.size() == 0){
			    	Toast.makeText(context, file.getName() + " " + context.getString(R.string.viewer_alert_open_link_app), Toast.LENGTH_SHORT).show();
			    }else if(launchables.size() == 1){
			    	activity.startActivity(intent);
			    }else if(launchables.size() > 1){
			    	activity.startActivity(Intent.createChooser(intent, context.getString(R.string.open_attach_file)));
			    }	
			}
			
			
		// 1: link to a page in this document
		}else if(event.link.getType() == 1){
			// Jumps the view to the link's destination page.
			pdfView.page(event.link.getDestPage());
			
		// 4: link to an external URI
		}else if(event.link.getType() == 4){
			// The confirm dialog appears only when some activity can handle the URI; on confirm
			// the URI opens through a chooser, and with no handler a toast is shown.
			final String uri = event.link.getDestURI();
			Intent openBrowseractivityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			if(openBrowseractivityIntent.resolveActivity(activity.getPackageManager()) != null) {
				BizMsgDialog.dialogBox(context, context.getString(R.string.viewer_confirm_open_linkurl), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(uri));
						activity.startActivity(Intent.createChooser(intent, context.getString(R.string.menu_open_item)));
					}
				}, null);
		    } else {
		    	Toast.makeText(context, R.string.viewer_text_no_webbrowser, Toast.LENGTH_SHORT).show();
		    }

		}
	}
}
