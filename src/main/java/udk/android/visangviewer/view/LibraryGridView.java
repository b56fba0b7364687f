/*
 * Grid view that paints a repeating background bitmap behind its items, aligned to the first
 * visible child so the pattern scrolls with the content.
 */
package udk.android.visangviewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.GridView;

import com.visang.smart_teaching.R;

import udk.android.util.LayoutUtil;
import udk.android.util.SystemUtil;

public class LibraryGridView extends GridView {

	// 그리드뷰의 이미지 아이콘이 자리 할 배경 
	private Bitmap background;   
	private int backgroundWidth;  
	private int backgroundHeight;  
	
	public LibraryGridView (Context context, AttributeSet attrs) {
		super(context, attrs);

		// 이미지 크기 정하기
		int realWidth = SystemUtil.getDisplay(getContext()).getWidth();

		// The tile is the library bitmap scaled to the display width and 163dp high.
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_library_content);
		getResources().getDimension(R.dimen.mylibrary_GridView_background_Height);

		setBackground(Bitmap.createScaledBitmap(bitmap, realWidth, (int) LayoutUtil.convertDpToPixel(context, 163.0f), true));
	}

	public void setBackground (Bitmap bitmap) {
		background = bitmap;

		// Cached so dispatchDraw steps its tiling by these sizes.
		backgroundWidth = bitmap.getWidth();
		backgroundHeight = bitmap.getHeight();
	}

	protected void onClick (int index) {
		invalidate();
	}

	@Override
	protected void dispatchDraw (Canvas canvas) {
		if (background == null || background.isRecycled()) {
			super.dispatchDraw(canvas);
			return;
		}

		// Tiling starts at the first child's top, which shifts as the grid scrolls; with no
		// children it starts at 0.
		int top = 0;
		if (getChildCount() > 0) {
			top = getChildAt(0).getTop();
		}

		int start = 0;

		int backWidth = backgroundWidth;
		int backHeight = backgroundHeight;

		int width = getWidth();
		int height = getHeight();

		// Fills each column with whole tiles from top downward. It then copies the bottom top
		// pixels of the tile into the band above the first row: with top 30, source rows height-30
		// to height land in 0 to 30.
		for (int x = start; x < width  ; x += backWidth) {
			for (int y = top; y < height  ; y += backHeight) {
				canvas.drawBitmap(background, x, y, null);
			}

			// 첫 행 위쪽 영역
			Rect from = new Rect(0, backgroundHeight - top, backgroundWidth, backgroundHeight);
			Rect to = new Rect(x, 0, x + backgroundWidth, top);

			canvas.drawBitmap(background, from, to, null);
		}

		// Children are drawn after the background, so items sit on top of it.
		super.dispatchDraw(canvas);
	}

	@Override
	public void destroyDrawingCache() {
		super.destroyDrawingCache();

		// Once the bitmap is recycled, dispatchDraw falls back to plain drawing with no custom
		// background.
		if(background != null && !background.isRecycled()) {
			background.recycle();
		}
	}
}
