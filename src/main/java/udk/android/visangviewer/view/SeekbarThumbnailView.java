/*
 * Shows the page slider's preview: the page number, the table-of-contents title covering that
 * page, and a thumbnail image. setPage drives everything and does nothing until setPDFView has
 * been called; it also reads ebookInfo and tocStore, so those are set before the first page. The
 * outline list is built once, on the first setPage, and then reused. Thumbnails come from the
 * e-book's prebuilt folder when enabled, otherwise from a cache file or a background render. The
 * image view's tag holds the last requested page so late results for other pages are dropped.
 */
package udk.android.visangviewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.visang.smart_teaching.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import udk.android.reader.view.pdf.PDFView;
import udk.android.util.ThreadUtil;
import udk.android.visangviewer.biz.Toc;
import udk.android.visangviewer.biz.TocStore;
import udk.android.visangviewer.conf.AppConfig;
import udk.android.visangviewer.conf.EbookConfig;
import udk.android.visangviewer.conf.LayoutConfig;
import udk.android.visangviewer.utils.BitmapUtil;
import udk.android.visangviewer.view.thumb.ThumbnailVO;

/**
 * <pre>
 * udk.android.reader.view 
 *   |_ SeekbarThumbnailView.java
 * 
 * 페이지 슬라이더(페이지 이동) 썸네일 뷰
 * </pre>
 */

public class SeekbarThumbnailView extends FrameLayout {
	private PDFView pdfView;
	private ImageView thumbnailView;
	private TextView outLine;
	private TextView pageView;
	private TextView pageTotalView;
	/**
	 * Sorted ascending. It stays null until the first setOutline with a PDF view; once created it
	 * is never rebuilt, even if tocStore changes later.
	 */
	private List<Integer> outlinePages;
	/**
	 * If two entries share a page, the later title wins here, while outlinePages keeps both
	 * numbers.
	 */
	private Map<Integer, String> outlineTitles;
	private EbookConfig.Ebook ebookInfo = null;
	private TocStore tocStore;
	
	public SeekbarThumbnailView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	public SeekbarThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public SeekbarThumbnailView(Context context) {
		super(context);
		initView(context);
	}
	
	public void setPDFView(PDFView pdfView) {
		this.pdfView = pdfView;
	}
	
	public void setEbookInfo(EbookConfig.Ebook ebookInfo) {
		this.ebookInfo = ebookInfo;
	}

	public void setTocStore(final TocStore tocStore) {
		this.tocStore = tocStore;
	}
	
	/**
	 * 특정 페이지의 아웃라인 타이틀 반환
	 */
	private String getOutlineTitle(int currentPage) {
		if (this.outlinePages == null || outlinePages.isEmpty()) {
			return null;
		}

		// An exact page match wins. Otherwise the scan keeps the last start page not after
		// currentPage: with pages [3, 10, 20], page 12 gets 10's title; page 1 breaks at once and
		// gets 3's title.
		String title = this.outlineTitles.get(currentPage);
		if (title == null) {
			// 목차에 없는 페이지
			int page = outlinePages.get(0);
			for (int d = 0; d < outlinePages.size(); d++) {
				int p = outlinePages.get(d);
				if (currentPage < p) {
					// 목차를 찾다가 만나면 그 전까지의 목차를 반환
					break;
				}
				page = p;
			}
			return this.outlineTitles.get(page);
		}

		return title;
	}
	
	private void setOutline(int currentPage) {
		if (this.pdfView != null) {
			if (outlinePages == null) {
				this.outlinePages = new ArrayList<Integer>();
				this.outlineTitles = new HashMap<Integer, String>();
				
				// Entries from tocStore take priority; the PDF's top-level outline is used only
				// when the store is missing or empty.
				if (this.tocStore == null || this.tocStore.getTocList().isEmpty()) {
					
					List<PDFView.Outline> outlines = this.pdfView.outlineGetKidObjects(null);
					if(outlines == null || outlines.isEmpty())
						return;
					
					for (PDFView.Outline outline : outlines) {
						Integer page = this.pdfView.outlineGetDestPage(outline.getId());
						this.outlinePages.add(page);
						this.outlineTitles.put(page, outline.getTitle());
					}
					
				} else {
					
					for (Toc toc : this.tocStore.getTocList()) {
						this.outlinePages.add(toc.page);
						this.outlineTitles.put(toc.page, toc.label);
					}
				}
				// getOutlineTitle stops at the first larger page, so the list has to be in
				// ascending order.
				Collections.sort(this.outlinePages);
			}
		}
		
		if (outlinePages != null && !outlinePages.isEmpty()) {
			String title = getOutlineTitle(currentPage);
			
			if (title != null && !title.isEmpty() ) {
				// Visibility is only set when the view is not already shown; the text is updated
				// every time.
				if( !outLine.isShown() ) {	// 보이지 않는 상태일때에만 보이게 수정
					outLine.setVisibility(View.VISIBLE);
				}
				outLine.setText(title);
			} else {
				// A page without a title, or with an empty one, hides the outline line.
				outLine.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 썸네일 보여 주고 저장 (thread)
	 */
	private void processThumbnail( final int currentPage ) {
		
		// Captured on the calling thread so the worker can tell whether the PDF view's state
		// changed meanwhile.
		final String currentUid = this.pdfView.getUnsafeUidForCurrentStateCaching();
		
		Thread t = new Thread() {
			@Override
			public void run() {
				// Runs off the UI thread; page 0 or below, or a view with no file path, produces
				// nothing.
				if( currentPage > 0 && pdfView.getPdfPath() != null ) {
					
					ThumbnailVO thumbnailVO = new ThumbnailVO();
					thumbnailVO.setFilePath(pdfView.getPdfPath());
					thumbnailVO.setPageNo( currentPage );
					final File thumbnailFile = new File(ThumbnailVO.getThumbnailPath(getContext(), thumbnailVO));
					
					// 이미지 생성 후 보여 줌.
					if( !thumbnailFile.exists() ) {
						// The 200 ms wait followed by the checks means fast slider scrubbing only
						// renders the page still requested.
						ThreadUtil.sleepQuietly(200);
						// 해당 thread 가 유효한 경우만 (현재 보이고 있는 페이지 그대로고, 현재 보여줘야 하는 view 인 경우)
						if( isShown() && ((int)(thumbnailView.getTag())) == currentPage && pdfView.getUnsafeUidForCurrentStateCaching().equals(currentUid) && !pdfView.isClosedOrReadyForClose() ) {
							// Renders the page at 150 and also writes it as a JPEG to the
							// thumbnail path, so the next request for that page takes the file
							// branch.
							final Bitmap bitmap = pdfView.getThumbnailedBitmap(currentPage, 150);
							// Saved so the next request for this page decodes from the cache file.
							BitmapUtil.saveBitmapFileWithoutRecycle(bitmap, thumbnailFile.getAbsolutePath(), Bitmap.CompressFormat.JPEG, 100);
							thumbnailView.post( new Runnable() {
								@Override
								public void run() {
									// Checked again on the UI thread, because the tag can change
									// between posting and running.
									if (bitmap != null && !bitmap.isRecycled() && Integer.valueOf(currentPage).equals(thumbnailView.getTag())) {
										thumbnailView.setImageBitmap(bitmap);
										thumbnailView.setVisibility(View.VISIBLE);
									}
								}
							} );
						}
					} else {
						thumbnailView.post( new Runnable() {
							@Override
							public void run() {
								// The cached-file branch skips the 200 ms wait and only drops the
								// result if a newer page was requested.
								if (!Integer.valueOf(currentPage).equals(thumbnailView.getTag())) {
									return;
								}
								thumbnailView.setImageBitmap(BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath()));
								thumbnailView.setVisibility(View.VISIBLE);
							}
						} );
					}
				}
			}
		};
		
		t.start();
	}

	public void setPage(int currentPage, String page, String totalPage) {
		
		// Ignored after the PDF view closes, so neither the text nor the outline is touched.
		if( this.pdfView == null || this.pdfView.isClosedOrReadyForClose() ) {
			return;
		}
		
		if(page != null)
			this.pageView.setText(page);
		// The total is written only while the field is empty, so later values are ignored.
		if(totalPage != null && TextUtils.isEmpty(pageTotalView.getText()))
			this.pageTotalView.setText(" / " + totalPage);
		
		setOutline(currentPage);
			
		String thumbnailFilePath = null;
		if( this.ebookInfo != null && this.ebookInfo.isThumbnail ) {
			// Prebuilt files are numbered from the first page after the covers: with
			// COVER_PAGE_COUNT 2, page 5 loads 3.jpg, and pages 1 and 2 go to processThumbnail.
			int currentSequence = currentPage - AppConfig.COVER_PAGE_COUNT;
			if (currentSequence > 0) {
				thumbnailFilePath = ebookInfo.thumbnailDirPath + "/" + currentSequence + ".jpg";
			}
		}
			
		// The tag is set before any loading so background results for earlier pages are discarded.
		this.thumbnailView.setTag(currentPage);
		if( thumbnailFilePath != null ) {
			Bitmap bitmap = BitmapFactory.decodeFile(thumbnailFilePath);
			// If decoding fails, the previous bitmap stays but the view is still made visible.
			if( bitmap != null ) {
				this.thumbnailView.setImageBitmap(bitmap);
			}
			this.thumbnailView.setVisibility(View.VISIBLE);
			
		} else {	
			// Hidden until the background thread posts an image for this page.
			this.thumbnailView.setVisibility(View.GONE);
			processThumbnail(currentPage);
		}
	}
		
	private void initView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout ll = (LinearLayout)inflater.inflate(R.layout.seekbar_thumbnail_view, null);
		this.outLine = (TextView)ll.findViewById(R.id.seekbar_thumbnail_view_outline);
		this.thumbnailView = (ImageView)ll.findViewById(R.id.seekbar_thumbnail_view_image);
		this.pageView = (TextView)ll.findViewById(R.id.seekbar_thumbnail_view_page);
		this.pageTotalView = (TextView)ll.findViewById(R.id.seekbar_thumbnail_view_page_total);
        // In landscape the thumbnail frame becomes 161.6 by 136 dp and the outline text gets the
        // same width.
        if (AppConfig.PAPER_LANDSCAPE) {
        	
            FrameLayout childView = ((FrameLayout)ll.findViewById(R.id.seekbar_thumbnail_layout));
            LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams)childView.getLayoutParams();
            layoutParam.width = LayoutConfig.getDipToPixel(context, 161.6f);
            layoutParam.height = LayoutConfig.getDipToPixel(context, 136.0f);
            childView.setLayoutParams(layoutParam);
            
            LinearLayout.LayoutParams layoutParam2 = (LinearLayout.LayoutParams)outLine.getLayoutParams();
            layoutParam2.width = LayoutConfig.getDipToPixel(context, 161.6f);
            outLine.setLayoutParams(layoutParam2);        	
        }
		addView(ll);
	}
}
