/*
 * Shows a colour-picking dialog built entirely in code: a title bar with a close control, an
 * HSVColorPickerView, a preview swatch, a grid of recent colours and an OK button. Recent colours
 * are kept in a private SharedPreferences file under keys RECENT_COLOR_0 to RECENT_COLOR_5. The
 * constructor loads them before building the views, because the grid is drawn from that list.
 * Tapping a recent circle loads its colour into the picker. OK puts the picker's colour at the
 * front of the recent list, hands it to the listener and dismisses the dialog, while the close
 * control only dismisses.
 */
package udk.android.visangviewer.view.annotationbox;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.visang.smart_teaching.R;

import java.util.ArrayList;
import java.util.List;

public class HSVColorPickerDialog extends Dialog {
	
	private static final String PREFERENCES = "HSV_COLOR_PICKER";
	private static final String RECENT_COLOR = "RECENT_COLOR_";
	private Context context;
	private int selectedColor;
	private HSVColorPickerView pickerView;
	private View selectedColorView;
	/**
	 * May be null; the OK handler checks it before calling.
	 */
	private final OnColorSelectedListener listener;
	/**
	 * Holds this same dialog so the anonymous OK handler can dismiss it.
	 */
	private Dialog dialog;
	
	/**
	 * Number of stored recent slots and of circles shown. The grid lays them out three per row, so
	 * six gives two rows.
	 */
	private final int maxRecentLength = 6;
	private List<Integer>recentColors = null;
	
	public interface OnColorSelectedListener {
	    void colorSelected(Integer color);
	}
	
	public static HSVColorPickerDialog buildAndShow(Context context, int selectedColor, OnColorSelectedListener listener) {
		HSVColorPickerDialog dialog = new HSVColorPickerDialog(context, selectedColor, listener);
		dialog.show();
		return dialog;
	}

	public HSVColorPickerDialog(Context context, int selectedColor, OnColorSelectedListener listener) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog = this;
		this.context = context;
		this.selectedColor = selectedColor;
		this.listener = listener;
		loadRecentColor();
		initView(selectedColor);
	}

	/**
	 * Mode 0 is Context.MODE_PRIVATE. Every read and write in this class goes through this one
	 * file.
	 */
	private SharedPreferences getPreferences(Context ctx){
		return ctx.getSharedPreferences(PREFERENCES, 0);
	}
	
	private boolean setPreferenceValue(Context ctx, String fieldName, Integer value){
		Editor editor = getPreferences(ctx).edit();
		editor.putInt(fieldName, value);
		// commit writes synchronously; saveRecentColor ignores its result.
		return editor.commit();
	}
	
	private Integer getPreferenceValue(Context ctx, String fieldName){
		SharedPreferences preferences = getPreferences(ctx);
		// A missing key reads as 0, which loadRecentColor treats as an empty slot.
		return preferences.getInt(fieldName, 0);
	}
	
	/**
	 * Reads slots 0 to 5 in order and keeps only nonzero values, so gaps close up and there are at
	 * most six entries. A stored 0 (fully transparent black) is never restored.
	 */
	private void loadRecentColor(){
		recentColors = new ArrayList<Integer>();
		for(int i=0; i<maxRecentLength;i++){
			int key = i;
			Integer color = getPreferenceValue(context, RECENT_COLOR+key);
			if(color!=0){
				recentColors.add(color);
			}
		}
	}
	private void saveRecentColor(Integer color){
		if(recentColors==null){
			recentColors = new ArrayList<Integer>();
		}
		// Newest entry goes first, and duplicates are kept. The list is not trimmed in memory;
		// only its first six entries are written. With [A,B,C,D,E,F], saving G gives
		// [G,A,B,C,D,E,F], and keys 0 to 5 receive G through E, so F drops off. After initView the
		// list holds at least six entries, fillers included.
		recentColors.add(0, color);
		for(int i=0; i<maxRecentLength;i++){
			if(i>=recentColors.size()){
				break;
			}else{
				int key = i;
				Integer c = recentColors.get(i);
				setPreferenceValue(context, RECENT_COLOR+key, c);
			}
		}
	}
	
	/**
	 * Converts dip to pixels for the current display and truncates the result. At density 1.5,
	 * 42.3 dip is 63.45 px, which becomes 63.
	 */
	public static int dipToPixel(Context context, float dip){
    	return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

	private void initView(int selectedColor) {
		int border = dipToPixel(context, 2f);
		LinearLayout rootLayout = new LinearLayout(context);
		rootLayout.setBackgroundColor(0xFF017dc5);
		// The root background shows through this 2-dip padding as a frame around every section.
		rootLayout.setPadding(border, border, border, border);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);

		RelativeLayout titleBar = new RelativeLayout(context);
		titleBar.setBackgroundColor(0xFF017dc5);
		titleBar.setPadding(dipToPixel(context, 12), 0, dipToPixel(context, 10), 0);
		rootLayout.addView(titleBar, new LayoutParams(LayoutParams.MATCH_PARENT, dipToPixel(context, 36)));

		// init dialog title
		TextView dialogTitleText = new TextView(context);
		dialogTitleText.setText(R.string.dialog_color_picker_title);
		dialogTitleText.setTextColor(Color.WHITE);
		dialogTitleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
		RelativeLayout.LayoutParams dialogTitleTextLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		dialogTitleTextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		dialogTitleTextLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		titleBar.addView(dialogTitleText, dialogTitleTextLayoutParams);

		// close button
		ImageView closeButton = new ImageView(context);
		closeButton.setBackgroundResource(R.drawable.btn_popup_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				dismiss();
			}
		});
		RelativeLayout.LayoutParams closeButtonLayoutParams = new RelativeLayout.LayoutParams(dipToPixel(context, 17), dipToPixel(context, 17));
		closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		titleBar.addView(closeButton, closeButtonLayoutParams);

		// border is reused as a plain padding value for the following sections: 15 dip here and 10
		// dip for the toolbar.
		border = dipToPixel(context, 15);
		LinearLayout canvasLayout = new LinearLayout(context);
		canvasLayout.setBackgroundColor(Color.WHITE);
		canvasLayout.setOrientation(LinearLayout.HORIZONTAL);
		canvasLayout.setPadding(border, 0, border, 0);
		rootLayout.addView(canvasLayout, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		pickerView = new HSVColorPickerView(context);
		// The picker is 200 dip wide and takes the full height of its row.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dipToPixel(context, 200f), LayoutParams.MATCH_PARENT);
		canvasLayout.addView(pickerView, layoutParams);
		
		View borderLine1 = new View(context);
		borderLine1.setBackgroundColor(0xFFe7ebea);
		rootLayout.addView(borderLine1, new LayoutParams(LayoutParams.MATCH_PARENT, dipToPixel(context, 2f)));
		
		border = dipToPixel(context, 10);
		LinearLayout toolbarLayout = new LinearLayout(context);
		toolbarLayout.setBackgroundColor(0xFFf4f9fc);
		toolbarLayout.setGravity(Gravity.CENTER_VERTICAL);
		toolbarLayout.setOrientation(LinearLayout.HORIZONTAL);
		toolbarLayout.setPadding(0, border, 0, border);
		rootLayout.addView(toolbarLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		LinearLayout oldLayout = new LinearLayout(context);
		oldLayout.setGravity(Gravity.CENTER);
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The preview and recent-colour areas each get weight 0.5, which splits the toolbar width
		// evenly.
		layoutParams.weight = 0.5f;
		toolbarLayout.addView(oldLayout, layoutParams);
		
		int width = dipToPixel(context, 60f);
		int padding = dipToPixel(context, 2f);
		FrameLayout selectedColorFrame = new FrameLayout(context);
		selectedColorFrame.setBackgroundColor(0xFFa1dcfe);
		// This 2-dip padding leaves a visible border around the 60-dip preview swatch.
		selectedColorFrame.setPadding(padding, padding, padding, padding);
		layoutParams = new LinearLayout.LayoutParams(width, width);
		layoutParams.leftMargin = dipToPixel(context, 5f);
		oldLayout.addView(selectedColorFrame, layoutParams);
		
		selectedColorView = new View(context);
		selectedColorView.setBackgroundColor(selectedColor);
		FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		selectedColorFrame.addView(selectedColorView, frameLayoutParams);

		pickerView.setSelectedColorView(selectedColorView);
		pickerView.setInitialColor(selectedColor);
		
		// The circles' click handlers read pickerView when tapped, and by that point it has
		// already been assigned above.
		LinearLayout recentLayout = getRecentColorLayout();
		recentLayout.setGravity(Gravity.CENTER);
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.weight = 0.5f;
		toolbarLayout.addView(recentLayout, layoutParams);
		
		View borderLine3 = new View(context);
		borderLine3.setBackgroundColor(0xFFa1dbff);
		rootLayout.addView(borderLine3, new LayoutParams(LayoutParams.MATCH_PARENT, dipToPixel(context, 2f)));
		
		// ok button
		padding = dipToPixel(context, 5f);
		LinearLayout okButtonLayout = new LinearLayout(context);
		okButtonLayout.setBackgroundColor(0xFFe5f6fe);
		okButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
		okButtonLayout.setGravity(Gravity.CENTER);
		okButtonLayout.setPadding(padding, padding, padding, padding);
		rootLayout.addView(okButtonLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		ImageButton okButton = new ImageButton(context);
		okButton.setBackgroundResource(R.drawable.btn_popup_completion);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The colour is read from the picker at click time, so it includes any change made
				// since opening, such as a recent-circle tap. It is saved before the listener
				// runs.
				saveRecentColor(pickerView.getSelectedColor());
				if (listener != null) {
					listener.colorSelected(pickerView.getSelectedColor());
				}
				dialog.dismiss();
			}
		});
		LinearLayout.LayoutParams okButtonLayoutParams = new LinearLayout.LayoutParams(dipToPixel(context, 120.6f), dipToPixel(context, 42.3f));
		okButtonLayout.addView(okButton, okButtonLayoutParams);

		setContentView(rootLayout);
	}
	
	private LinearLayout getRecentColorLayout(){
		int circleSize = dipToPixel(context, 30f);
		int padding = dipToPixel(context, 6f);
		
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		// With the constructor's call order the list is already loaded; this only covers a null
		// list.
		if(recentColors==null){
			recentColors = new ArrayList<Integer>();
		}

		//기존색이 부족한 경우 회색
		int nullCount = maxRecentLength - recentColors.size();
		// nullCount is six minus the number of loaded colours; two saved colours give four
		// fillers. Fillers are appended to recentColors itself, so a later saveRecentColor also
		// writes them.
		for(int i=0; i<nullCount; i++){
			recentColors.add(0xFFcccccc);
		}
		
		LinearLayout recentLayout = null;
		for(int i=0; i<recentColors.size(); i++){
			// A new horizontal row starts at indices 0 and 3. Rows after the first get a 6-dip top
			// margin.
			if(i%3==0){
				recentLayout = new LinearLayout(context);
				recentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
				recentLayout.setOrientation(LinearLayout.HORIZONTAL);
				LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				if(i>0){
					lineLayoutParams.topMargin = padding;
				}
				mainLayout.addView(recentLayout, lineLayoutParams);
			}
			int color = recentColors.get(i);
			ColorCircleView circleView = new ColorCircleView(context);
			
			circleView.setInnerCircleColor(color);
			LinearLayout.LayoutParams circleViewLayoutParams = new LinearLayout.LayoutParams(circleSize, circleSize);
			circleViewLayoutParams.leftMargin = padding;
			circleViewLayoutParams.rightMargin = padding;
			// recentLayout is non-null here because index 0 always creates the first row.
			recentLayout.addView(circleView, circleViewLayoutParams);
			
			// Tapping any circle, fillers included, passes that circle's colour to the picker
			// through setInitialColor.
			circleView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(pickerView!=null){
						ColorCircleView colorCircleView = (ColorCircleView)v;
						pickerView.setInitialColor(colorCircleView.getColor());
					}
				}
			});
			
		}
		
		return mainLayout;
	}
	
	/**
	 * Non-static inner view that paints a filled circle in its stored colour.
	 */
	class ColorCircleView extends View { 
		
		private Integer color;
		private Paint paint;
		
		public Integer getColor(){
			return color;
		}
		
		public ColorCircleView(Context context) {
			super(context);
			init(context);
		}
		
		public ColorCircleView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init(context);
		}
		
		public ColorCircleView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			init(context);
		}
		
		private void init(Context context){
		    paint = new Paint();
		    paint.setAntiAlias(true);
		    paint.setStyle(Style.FILL);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
		    super.onDraw(canvas);
		    int width = getWidth();
		    int height = getHeight();
		    
		    // Width and height are 0 before layout, so drawing is skipped.
		    if (width == 0 || height == 0) return;

    	    float middle = (width / 2);
    	    float middleY = (height / 2);
    	    // Integer division applies here: a 45 px wide view gives a centre of 22 and a radius
    	    // of 21, one pixel inside the edge. The radius comes from the width alone, and the
    	    // grid sizes each circle view as a square.
    	    float radius = middle - 1;
    	    
		    canvas.drawColor(Color.TRANSPARENT);
		    
		    // color is unboxed here, so setInnerCircleColor must run before the first draw.
		    // getRecentColorLayout calls it before adding the view.
		    paint.setColor(this.color);
			paint.setStyle(Style.FILL);
			canvas.drawCircle(middle, middleY, radius, paint);
		}
		
		public void setInnerCircleColor(Integer color){
			this.color = color;
			// The transparent background leaves only the circle visible, with the view's corners
			// showing through.
			setBackgroundColor(Color.TRANSPARENT);
			invalidate();
		}
	}
}
