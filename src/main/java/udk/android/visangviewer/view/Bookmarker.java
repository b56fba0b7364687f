/*
 * Places a bookmark icon near the top-right corner of each visible page that has a bookmark.
 * checkBookmark, run when the document opens or the page changes, rebuilds a list of icon
 * rectangles in page coordinates for a single page or a two-page spread. onFrameRendered then
 * draws those rectangles after moving the canvas to the page origin and scaling it by the current
 * zoom. The rectangle list is the state shared between these two paths.
 */
package udk.android.visangviewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.visang.smart_teaching.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.view.pdf.PDFView;

public class Bookmarker {

	/**
	 * Icon opacity; 0.7 × 255 = 178.5, which the constructor truncates to an alpha of 178.
	 */
	public static final float VIEW_ALPHA = 0.7f;

	private PDFView pdfView = null;

	private Bitmap bitmap = null;
	private Rect srcRect = null;
	/**
	 * CopyOnWriteArrayList lets drawBookmark iterate while checkBookmark clears and refills the
	 * list without a ConcurrentModificationException; a frame drawn during a rebuild may show an
	 * empty or partial list.
	 */
	private List<RectF> bookmarkList = null;

	private Paint paint = null;

	/**
	 * Debounce state for checkBookmark: time and page of the last check that ran, and whether one
	 * repeat inside the window has already been let through.
	 */
	private long checkBookmarkTime = 0;
	private int checkValue = 0;
	private int checkPage = -1;

	public Bookmarker(Context context, PDFView pdfView) {
		this.pdfView = pdfView;

		this.bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_bookmark);
		// srcRect covers the whole bitmap, so drawBitmap scales the full icon into each target
		// rectangle.
		this.srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		this.bookmarkList = new CopyOnWriteArrayList<RectF>();

		this.paint = new Paint();
		this.paint.setAlpha( (int) (VIEW_ALPHA * (float) 255) );
		this.paint.setAntiAlias(true);
	}

	public void onFrameRendered(Canvas canvas) {
		canvas.drawColor( Color.TRANSPARENT );
		drawBookmark(canvas, pdfView.getPageBounds(), pdfView.getZooming() );
	}

	/**
	 * 북마크를 표시한다.
	 * @param canvas
	 * @param pageBounds
	 * @param zooming
	 */
	private void drawBookmark(Canvas canvas, RectF pageBounds, float zooming) {
		canvas.save();

		// Rectangles are stored unscaled and relative to the page's top-left corner; translating
		// first and then scaling maps them to the screen, e.g. x=100 at zoom 2 with page left 30
		// lands at 230.
		canvas.translate( pageBounds.left, pageBounds.top );
		canvas.scale( zooming, zooming );

		for( RectF rect : bookmarkList ) {
			canvas.drawBitmap( bitmap, srcRect, rect, paint );
		}

		canvas.restore();
	}

	/**
	 * PDF 읽기가 완료되면 다음 처리를 위해 호출됨
	 */
	public void onOpenCompleted() {
		if(pdfView == null) {
			return;
		}

		checkBookmark();
	}

	/**
     * 페이지가 변경되면 다음 처리를 위해 호출됨
	 */
	public void onPageChanged() {
		if(pdfView == null) {
			return;
		}

		checkBookmark();
	}

	/**
	 * 북마크 여부를 검사하고 영역에 표시 될 수 있도록 한다.
	 * @return
	 */
    synchronized public boolean checkBookmark() {
		// The method is synchronized, so overlapping calls from onOpenCompleted and onPageChanged
		// cannot interleave the debounce state or the clear-and-refill of the list.
		if(pdfView == null) {
			return false;
		}

		// 디바운스처리, 노이즈 방지를 위함
		if( (checkBookmarkTime + 500) > System.currentTimeMillis() && pdfView.getPage() == checkPage ) {
			// Within 500 ms on the same page, one repeat call is let through and sets checkValue,
			// and the next is dropped. On page 3, calls at 0, 200 and 400 ms run, run, then return
			// false, because each call that runs resets the timestamp. A dropped call leaves the
			// previous rectangles in place.
			if(checkValue == 1) {
				return false;
			}
			else {
				checkValue = 1;
			}
		}
		else {
			checkValue = 0;
		}

		// 체크한 시간 기록
		checkBookmarkTime = System.currentTimeMillis();
		checkPage = pdfView.getPage();

		// 기존 북마크 목록을 Clear
		bookmarkList.clear();

		// -------------------------------------------------------------------------------------------
		// 2개 페이지 보기를 사용하는 경우
		// -------------------------------------------------------------------------------------------
		if(LibConfiguration.DOUBLE_PAGE_VIEWING) {
			boolean bookmark1 = false;
			boolean bookmark2 = false;

			int page = pdfView.getPage();

            int page1 = 0;
            int page2 = 0;

			if(LibConfiguration.DOUBLE_PAGE_COVER_EXISTS) {
				// With a cover, a spread pairs an even page with the following odd one: page 4 and
				// page 5 both give page1=4, page2=5.
				if(page % 2 == 0) {
                    // -------------------------------------------------------------------------------------------
					// 현재 2 페이지를 표시해야 하는 상황
					// -------------------------------------------------------------------------------------------

					// 2 페이지를 표시해야 하므로, 3 페이지도 계산
					page1 = page;
					page2 = page + 1;
				}
				else if(page % 2 == 1) {
                    // -------------------------------------------------------------------------------------------
					// 현재 3 페이지를 표시해야 하는 상황
					// -------------------------------------------------------------------------------------------

					// 3 페이지를 표시해야 하므로, 2 페이지도 계산
					page1 = page - 1;
					page2 = page;
				}
			}
			else {
				// Without a cover the pairing shifts by one: page 3 and page 4 both give page1=3,
				// page2=4.
				if(page % 2 == 1){
                    // -------------------------------------------------------------------------------------------
					// 현재 3 페이지를 표시해야 하는 상황
					// -------------------------------------------------------------------------------------------

                    // 3 페이지를 표시해야 하므로, 4 페이지도 계산
					page1 = page;
					page2 = page + 1;
				}
				else if(page % 2 == 0) {
                    // -------------------------------------------------------------------------------------------
					// 현재 2 페이지를 표시해야 하는 상황
					// -------------------------------------------------------------------------------------------

                    // 2 페이지를 표시해야 하므로, 1 페이지도 계산
					page1 = page - 1;
					page2 = page;
				}
			}

            // -------------------------------------------------------------------------------------------
			// 화면에 올라와 있는 페이지 수 만큼 북마크 여부를 체크
			// -------------------------------------------------------------------------------------------
			bookmark1 = pdfView.hasBookmarkAtPage( page1 );
			bookmark2 = pdfView.hasBookmarkAtPage( page2 );

			RectF geometry;
			float realOffset;
			// The icon is drawn at 1/2.5 of the bitmap size and inset from the right edge by 1/2.5
			// of that width; a 50-pixel-wide bitmap gives a 20-unit icon placed 8 units from the
			// edge.
			float checkWidth = srcRect.width() / 2.5f;
			float checkHeight = srcRect.height() / 2.5f;
			float defaultOffset = checkWidth / 2.5f;
			
			if(bookmark1) {
                // -------------------------------------------------------------------------------------------
				// 첫번째 페이지에 북마크가 있는 경우
				// -------------------------------------------------------------------------------------------
				realOffset = pdfView.getPDF().getSinglePageWidth(page1, 1)  - checkWidth - defaultOffset;
				geometry = new RectF( realOffset, 0, realOffset + checkWidth, checkHeight );

				bookmarkList.add(geometry);
			}
			if(bookmark2) {
                // -------------------------------------------------------------------------------------------
				// 두번째 페이지에 북마크가 있는 경우
				// -------------------------------------------------------------------------------------------
                float page1Width = pdfView.getPDF().getSinglePageWidth(page1, 1);
                float page2Width = pdfView.getPDF().getSinglePageWidth(page2, 1);

                // The second page lies to the right of the first, so its icon is offset by both
                // widths; when page1 reports no positive width, page2's width is used for it. With
                // widths 600 and 600 and the 20/8 icon, the icon starts at 1172.
                if(page1Width <= 0) {
                    page1Width = page2Width;
                }
				realOffset = page1Width + page2Width - checkWidth - defaultOffset;
				geometry = new RectF( realOffset, 0, realOffset + checkWidth, checkHeight );

				bookmarkList.add(geometry);
			}
		}
		// -------------------------------------------------------------------------------------------
		// 1개 페이지 보기를 사용하는 경우
		// -------------------------------------------------------------------------------------------
		else {
			int page = pdfView.getPage();
			boolean bookmark = pdfView.hasBookmarkAtPage(page);
			float width = pdfView.getPDF().getSinglePageWidth(page, 1);

			RectF geometry;
			float realOffset;
			float checkWidth = srcRect.width() / 2.5f;
			float checkHeight = srcRect.height() / 2.5f;
			float defaultOffset = checkWidth / 2.5f;
			
			// -------------------------------------------------------------------------------------------
			// 북마크가 있는 경우
			// -------------------------------------------------------------------------------------------
			if(bookmark) {
				// With a width of 600 and the 20/8 icon, the rectangle spans x 572 to 592,
				// starting at y 0.
				realOffset = width - checkWidth - defaultOffset;
				geometry = new RectF( realOffset, 0, realOffset + checkWidth, checkHeight );

				bookmarkList.add(geometry);
			}
		}

		// True when at least one rectangle was added; onOpenCompleted and onPageChanged discard
		// this value.
		return bookmarkList.size() > 0;
	}

	/**
	 * 사용한 자원을 해제한다.
	 */
	public void release() {
		// After release, onFrameRendered must not be called while bookmarks are listed, because
		// Android fails when drawing a recycled bitmap.
		if(bitmap != null) {
			bitmap.recycle();
		}
	}
}
