/*
 * Grid view that paints a repeating background bitmap behind its children, tiled from the top of
 * the first visible child so the pattern moves with the scrolled content. Drawing falls back to
 * the plain grid when no bitmap is set or the bitmap has been recycled, which destroyDrawingCache
 * does.
 */
package udk.android.visangviewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.GridView;

public class TitleListGridView extends GridView {
	private Bitmap background;
	private int backgroundWidth;
	private int backgroundHeight;

	public TitleListGridView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBackground(final Bitmap bitmap) {
		this.background = bitmap;
		this.backgroundWidth = bitmap.getWidth();
		this.backgroundHeight = bitmap.getHeight();
	}

	protected void onClick(int index){
		invalidate();
	}

	@Override
	protected void dispatchDraw(final Canvas canvas) {
		if (this.background == null || this.background.isRecycled()) {
			super.dispatchDraw(canvas);
			return;
		}

		final int firstChildTop;
		if (getChildCount() > 0)
			firstChildTop = getChildAt(0).getTop();
		else
			firstChildTop = 0;

		final int w = this.backgroundWidth;
		final int h = this.backgroundHeight;
		final int width = getWidth();
		final int height = getHeight();
		for (int x = 0; x < width; x += w) {
			for (int y = firstChildTop; y < height; y += h)
				canvas.drawBitmap(this.background, x, y, null);

			// 짤린 이미지 적용
			Rect tempSrc = new Rect(0, backgroundHeight - firstChildTop, backgroundWidth, backgroundHeight);
			Rect tempDst = new Rect(x, 0, backgroundWidth + x,firstChildTop);
			if (firstChildTop > 0)
				canvas.drawBitmap(background, tempSrc, tempDst, null);
		}

		super.dispatchDraw(canvas);
	}

	@Override
	public void destroyDrawingCache() {
		super.destroyDrawingCache();

		if (this.background != null && !this.background.isRecycled())
			this.background.recycle();
	}
}
