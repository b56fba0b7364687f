/*
 * Draws a repeating background bitmap behind the grid's children that scrolls together with them.
 * The constructor scales a drawable resource to the screen width and a fixed dimension height,
 * then recycles the unscaled source. dispatchDraw paints the tiles before the children are drawn.
 * destroyDrawingCache recycles the bitmap, and from then on drawing falls back to the plain
 * GridView.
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

import udk.android.util.SystemUtil;

public class MylibraryGridView extends GridView {
    private Bitmap background;
    private int backgroundWidth;
    private int backgroundHeight;

    public MylibraryGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int SCREEN_WIDTH = SystemUtil.getDisplay(getContext()).getWidth();
        Bitmap bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_library_content02);
        setBackground(Bitmap.createScaledBitmap(bg, SCREEN_WIDTH, (int) getResources().getDimension(R.dimen.mylibrary_GridView_background_Height), true));
        bg.recycle();
    }

    /**
     * Caches the bitmap's size for tiling; a null bitmap throws a NullPointerException at
     * getWidth.
     */
    public void setBackground(Bitmap bitmap) {
        this.background = bitmap;
        this.backgroundWidth = bitmap.getWidth();
        this.backgroundHeight = bitmap.getHeight();
    }

    protected void onClick(int position) {
        invalidate();
    }

    protected void dispatchDraw(Canvas canvas) {
        // Without a usable bitmap the grid draws with no tiles.
        if (this.background == null || this.background.isRecycled()) {
            super.dispatchDraw(canvas);
            return;
        }
        // Tiling starts at the first visible child's top, so the pattern moves as the grid
        // scrolls; an empty grid tiles from 0.
        int top = 0;
        if (this.getChildCount() > 0) {
            top = this.getChildAt(0).getTop();
        }
        int bgWidth = this.backgroundWidth;
        int bgHeight = this.backgroundHeight;
        int width = this.getWidth();
        int height = this.getHeight();

        for (int x = 0; x < width; x += bgWidth) {
            for (int y = top; y < height; y += bgHeight) {
                canvas.drawBitmap(this.background, x, y, null);
            }
            // Fills the strip above top with the bitmap's bottom rows so the pattern continues
            // upward: with height 300 and top 50, source rows 250 to 300 go into 0 to 50. If top
            // exceeds the height, the source starts at 0 and the whole bitmap is stretched into
            // the strip; a top of 0 or less gives an empty strip.
            Rect src = new Rect(0, Math.max(0, this.backgroundHeight - top), this.backgroundWidth, this.backgroundHeight);
            Rect dst = new Rect(x, 0, this.backgroundWidth + x, top);
            canvas.drawBitmap(this.background, src, dst, null);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public void destroyDrawingCache() {
        super.destroyDrawingCache();
        // After recycling, dispatchDraw sees isRecycled and skips the background.
        if (this.background != null && !this.background.isRecycled()) {
            this.background.recycle();
        }
    }
}
