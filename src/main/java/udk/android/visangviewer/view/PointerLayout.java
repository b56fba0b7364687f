package udk.android.visangviewer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import udk.android.visangviewer.conf.LayoutConfig;

/**
 * <pre>
 * udk.android.visangviewer.view 
 *   |_ PointerLayout.java
 * 
 * 삼각 포인터를 가지는 레이아웃 
 * </pre>
 */

public class PointerLayout extends LinearLayout {
	
    /**
     * Values for setHorOffset. Any other type, or an offset of 0 or less, keeps the tip centered.
     */
    public final static int LEFT = 1;
    public final static int RIGHT = 2;
    
    private int offsetType;
    
    private int width = 0;
    private int height = 0;
    private int offset = 0;
    
    private Paint paint;
    private Path path;
    private float strokeWidth = 0;
 
    private int horizontalOffset = 0;
    private boolean upPointer = false;
    private int startingX = 0;
    private int startingY = 0;

    public PointerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public PointerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PointerLayout(Context context) {
        super(context);
        init(context);
    }
    
    /**
     * Padding reserves strokeWidth plus offset (2 dp + 15 dp = 17 dp) on the pointer side and
     * strokeWidth elsewhere, so children do not cover the triangle.
     */
    public void setUpPointer(boolean upPointer) {
        this.upPointer = upPointer;
        int pointerOffset = (int)strokeWidth + offset;
        if (upPointer) {
        	setPadding((int)strokeWidth, pointerOffset, (int)strokeWidth , (int)strokeWidth);
        } else {
        	setPadding((int)strokeWidth, (int)strokeWidth, (int)strokeWidth, pointerOffset);
        }
        invalidate();
    }

    /**
     * Sets the horizontal position of the pointer tip
     * e.g :
     * case RIGHT:
     *      view.setHorOffset(PointerLayout.RIGHT, 50);
     * puts the tip 50px from the **right** edge of the view
     * <p/>
     * case LEFT:
     *      view.setHorOffset(PointerLayout.LEFT, 50);
     * puts the tip 50px from the **left** edge of the view
     */
    public void setHorOffset (int offsetType, int horizontalOffset) {
        this.offsetType = offsetType;
        this.horizontalOffset = horizontalOffset;
        invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // startingX and startingY are never changed from 0 here, so width and height equal the
        // view size.
        width = getWidth() - startingX * 2;
        height = getHeight() - startingY * 2;
        // In the down case this is the y where the box ends and the pointer begins. Example:
        // height 100, offset 15 gives a box bottom at 85 and the tip at 100.
        int newWidth = height - offset;
        int centerX = width / 2;

        //check if there is an offset and if it's set to RIGHT or LEFT
        if (offsetType > 0 && horizontalOffset > 0) {
            switch (offsetType) {
                case RIGHT:
                    //put the tip horizontalOffset away from the right edge
                    centerX = getWidth() - horizontalOffset;
                    break;
                case LEFT:
                    //put the tip at horizontalOffset
                    centerX = horizontalOffset;
                    break;
            }
        }

        //make the pointer base be in that center - +/- pointerSize
        int pointerSize = (int)(offset * 0.8f);
        int betweenMin = centerX - pointerSize;
        int betweenMax = centerX + pointerSize;
        //Up pointer
        if (upPointer) {
            int startY = startingY + offset;
            path.reset();
            path.moveTo(startingX, startY);
            path.lineTo(startingX, height);
            path.lineTo(width, height);
            path.lineTo(width, startY);
            path.lineTo(betweenMax, startY);
            path.lineTo(centerX, startingY);
            path.lineTo(betweenMin, startY);
            path.lineTo(startingX, startY);
        // Down pointer
        } else {
            path.reset();
            path.moveTo(startingX, startingY);
            path.lineTo(width, startingY);
            path.lineTo(width, newWidth);
            path.lineTo(betweenMax, newWidth);
            path.lineTo(centerX, height);
            path.lineTo(betweenMin, newWidth);
            path.lineTo(startingX, newWidth);
            path.lineTo(startingX, startingY);
        }
       
        canvas.drawPath(path, paint);
    }
    
	/**
	 * offset and strokeWidth must be set before setUpPointer so the initial padding uses them. The
	 * paint fills, so strokeWidth only acts as a margin.
	 */
	private void init(Context context) {
		setWillNotDraw(false); // onDraw draws the pointer, also without a background

		this.strokeWidth = LayoutConfig.getDipToPixel(context, 2);
        this.offset = LayoutConfig.getDipToPixel(context, 15);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(0);
        paint.setColor(0xFF007DC5);
        paint.setStyle(Paint.Style.FILL);
        
        path = new Path();

        setUpPointer(upPointer);
	}
}
