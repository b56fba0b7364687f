/*
 * Draws a white box with a small pointer on its top edge, behind this layout's children. The box
 * body starts `offset` pixels down, and the pointer's tip touches the top edge. setHorOffset moves
 * the tip sideways and asks for a redraw. onDraw rebuilds the outline on every pass and paints it
 * twice with the shared Paint: filled first, then stroked.
 */
package udk.android.visangviewer.view.annotationbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import udk.android.visangviewer.conf.LayoutConfig;

public class AnnoToolBoxLayout extends LinearLayout {
	private int width = 0;
    private int height = 0;
    private int offset = 0;
    private float strokeWidth = 0;
    private Paint paint;
    private Path path;
    
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    private int offsetType;
    private int horizontalOffset = 0;
    
    /**
     * offsetType names the edge that horizontalOffset is measured from (LEFT or RIGHT). A type or
     * offset of zero or below leaves the tip centred.
     */
    public void setHorOffset(int offsetType, int horizontalOffset) {
    	this.offsetType = offsetType;
        this.horizontalOffset = horizontalOffset;
        invalidate();
    }
    
    public AnnoToolBoxLayout(Context context) {
    	super(context);
        init(context);
    }
    
    public AnnoToolBoxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public AnnoToolBoxLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        int left = 0;
        width = getWidth() - 4;
        height = getHeight() - (int)(0);
        // The default tip position is the middle of the inset width. For a 300 px view, RIGHT with
        // 40 puts the tip at x 260, and LEFT with 40 puts it at x 40.
        int center = width/2;
        if(offsetType>0 && horizontalOffset>0){
        	if(offsetType==RIGHT){
        		center = getWidth() - horizontalOffset;
        	}else if(offsetType==LEFT){
        		center = horizontalOffset;
        	}
        }
        // The pointer base's half-width is 80% of its height, truncated. An offset of 14 px gives
        // 11, so the base runs from center-11 to center+11.
        int half = (int)(offset*0.8f);
        
        path.reset();
        path.moveTo(left+2, offset + 0);
        path.lineTo(left+2, height);
        path.lineTo(width, height);
        path.lineTo(width, offset + 0);
        path.lineTo(center + half, offset + 0);
        path.lineTo(center, 0);
        path.lineTo(center - half, offset + 0);
        path.lineTo(left+2, offset + 0);
        
        // The fill pass runs first so the outline is painted over it. The paint is shared, so each
        // pass resets width, color and style.
        paint.setStrokeWidth(0);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.parseColor("#FFd2d2d2"));
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);
    }
    
    private void init(Context context){
        setWillNotDraw(false); // onDraw draws the box, also without a background
    	strokeWidth = LayoutConfig.getDipToPixel(context, 1.5f);
    	// offset is both the height of the pointer and the top edge of the body.
    	offset = LayoutConfig.getDipToPixel(context, 7f);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.parseColor("#FF2d2d2d"));
        paint.setStyle(Paint.Style.STROKE);
        path = new Path();
    }
}
