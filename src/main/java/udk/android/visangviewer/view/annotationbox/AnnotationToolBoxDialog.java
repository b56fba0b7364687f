/*
 * Shows a floating, non-modal popup of annotation settings for one drawing mode and writes each
 * choice straight into the static AnnotationConfig and LibConfiguration fields that the PDF view
 * reads. The caller sets the mode, anchor, PDFView and system-UI flag before the first show().
 * onCreate builds the views only when a mode is set, and show() resizes the eraser and colour
 * layouts and then places the window under the anchor once layout has a width. Tool, palette,
 * slider and fill controls all lead through checkDrawToolButton and checkedColorSet into
 * setAnnotationSetting, so every change applies at once. Picking a tool then starts the matching
 * PDFView creation mode and closes the popup.
 */
package udk.android.visangviewer.view.annotationbox;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.visang.smart_teaching.R;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.InkAnnotation;
import udk.android.reader.view.pdf.PDFView;
import udk.android.util.Workable;
import udk.android.visangviewer.conf.AnnotationConfig;
import udk.android.visangviewer.conf.LayoutConfig;
import udk.android.visangviewer.utils.LogEx;

/**
 * Per-dialog tool state lives in instance fields, but the colour is static, so it carries over
 * from one dialog instance to the next.
 */
public class AnnotationToolBoxDialog extends Dialog {

	private static final String TAG = "AnnotationToolBoxDialog"; 
	
	/**
	 * Replaced by getContext() in onCreate, so after creation it is the dialog's own context
	 * rather than the constructor argument.
	 */
	private Context context;
	/**
	 * Null when the dialog was built from a non-Activity context; checkedColorSet then inflates a
	 * detached header, and onFinish skips reselecting the select tool.
	 */
	private Activity activity;

	/**
	 * Must be set before the dialog is first shown; while it is null, onCreate skips initViews and
	 * no listeners are attached.
	 */
	private AnnotationConfig.DrawToolMode toolMode;
	/**
	 * True only after initViews sees TEXTBOX mode. It switches the size slider to four positions
	 * mapped to text sizes and routes previews to the text sample instead of the pen sample.
	 */
	private boolean textboxMode;

	/**
	 * Set from the saved SELECTED_*_TYPE for the mode in initViews, then replaced whenever a tool
	 * button is checked.
	 */
	private AnnotationConfig.SelectableAnnotationTool selectedTool;
	private AnnotationConfig.SelectableTextBoxFont selectedFont;

	/**
	 * Static and full ARGB, so alpha and RGB chosen in one dialog are what the next dialog
	 * restores; it starts as opaque black.
	 */
	private static Integer selectedColor = Color.BLACK;
	/**
	 * Outside text mode this holds the slider progress 0..19, shown to the user as 1..20. In text
	 * mode it holds a text size of 10, 14, 18 or 20.
	 */
	private Integer borderWidth = 3;
	/**
	 * Mirrors the alpha byte of selectedColor, 0..255, and is what the transparency slider is set
	 * to.
	 */
	private Integer colorAlpha = 0;
	/**
	 * Starts from the saved fill flag and is written back to AnnotationConfig.POLYGON_FILL_COLOR
	 * on every commit in polygon mode.
	 */
	private boolean polygonFill = AnnotationConfig.POLYGON_FILL_COLOR;
	
	/**
	 * Created without a Looper argument, so it posts to the Looper of the thread that constructed
	 * the dialog; the positioning retries run there.
	 */
	private Handler handler = new Handler();
	/**
	 * When null, show() does not reposition the window and it keeps its default placement.
	 */
	private View anchor = null;
	private PDFView pdfView = null;
	private boolean hideSystemUi = false;
	
	/**
	 * All three constructors keep the context and also keep it as an Activity when it is one.
	 */
	public AnnotationToolBoxDialog(Context context, int theme) {
		super(context, theme);	
				
		this.context = context;
		if (context instanceof Activity) {
			this.activity = (Activity) context;
		}
	}

	protected AnnotationToolBoxDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		
		this.context = context;
		if (context instanceof Activity) {
			this.activity = (Activity) context;
		}
	}
	
	public AnnotationToolBoxDialog(Context context) {
		super(context);	
		
		this.context = context;
		if (context instanceof Activity) {
			this.activity = (Activity) context;
		}
	}

	/**
	 * 툴 선택
	 */
	public void setToolMode(AnnotationConfig.DrawToolMode toolMode) {
		// Read only in onCreate and later handlers, so it has to be set before the first show()
		// triggers onCreate.
		this.toolMode = toolMode;
	}

	/**
	 * 만들어진 툴 확인
	 * ex) AnnotationConfig.SELECTED_PEN_TYPE, AnnotationConfig.SELECTED_POLYGON_TYPE
	 */
	public AnnotationConfig.SelectableAnnotationTool getSelectedTool() {
		return selectedTool;
	}
	
	/**
	 * 폰트 선택
	 */
	public AnnotationConfig.SelectableTextBoxFont getSelectedFont() {
		return selectedFont;
	}
	
	/**
	 * 선택 된 색상 반환
	 */
	public static Integer getSelectedColor() {
		// Returns the shared ARGB value, including any alpha set by the transparency slider or the
		// highlighter cap.
		return selectedColor;
	}

	/**
	 * 선택 된 색상 설정
	 */
	public static void setSelectedColor(int color) {
		// The next checkDrawToolButton restore passes this colour to checkedColorSet, so it sets
		// the starting colour of the next popup.
		selectedColor = color;
	}
	
	/**
	 * 선 굵기, 도트 굵기, 텍스트 사이즈 반환
	 */
	public Integer getBorderWidth() {
		return borderWidth;
	}
	
	/**
	 * 다이얼로그 위치의 기준이 되는 뷰 설정
	 */
	public void setAnchor(View anchor) {
		this.anchor = anchor;
	}
	
	/**
	 * 주석 설정을 반영할 PDFView 설정
	 */
	public void setPdfView(PDFView pdfView) {
		this.pdfView = pdfView;
	}
	
	/**
	 * 시스템 UI 숨김 여부 설정
	 */
	public void setHideSystemUi(boolean hideSystemUi) {
		this.hideSystemUi = hideSystemUi;
	}

	/**
	 * When requested, ORs hide-navigation and immersive-sticky into the decor view's current
	 * flags, so flags already set on the window are kept rather than replaced.
	 */
	public void onStart() {
		super.onStart();
		
		if(hideSystemUi) {
			int visibiity = 0;
			
			visibiity |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			visibiity |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			int water_mark = getWindow().getDecorView().getSystemUiVisibility();
			
	        visibiity = visibiity | water_mark;
	        
			getWindow().getDecorView().setSystemUiVisibility(visibiity);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// From here on, resource and dip lookups use the dialog's own context.
		context = getContext();

		// Together with the outside-touch handling below, a tap anywhere outside the popup closes
		// it.
		setCanceledOnTouchOutside(true);
		setCancelable(true);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Clearing the dim keeps the document behind the popup at full brightness while the
		// transparent background shows only the layout.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);  

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));  

		// NOT_TOUCH_MODAL lets touches outside reach the windows behind, and WATCH_OUTSIDE_TOUCH
		// still delivers them here as ACTION_OUTSIDE, so onTouchEvent can dismiss.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

		setContentView(R.layout.dialog_annotation_toolbox);

		// Without a mode, the layout keeps its XML visibility and no control is wired.
		if(toolMode != null) initViews();
	}

	/**
	 * Closes the popup on the ACTION_OUTSIDE events enabled by WATCH_OUTSIDE_TOUCH, then lets
	 * Dialog handle the event as usual.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			dismiss();
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	/**
	 * super.show() runs first so that onCreate has inflated the layout before findViewById is used
	 * below.
	 */
	@Override
	public void show() {

		super.show();

		// Eraser mode fixes the box at 86 x 60 dp and colour mode at 38 x 145 dp; other modes keep
		// the XML size.
		if (toolMode == AnnotationConfig.DrawToolMode.ERASER) {
			AnnoToolBoxLayout dialog_anno_toolbox_eraser_layout = (AnnoToolBoxLayout) findViewById(R.id.anno_toolbox_layout);
			LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) dialog_anno_toolbox_eraser_layout.getLayoutParams();
			p.width = LayoutConfig.getDipToPixel(context, 86);
			p.height = LayoutConfig.getDipToPixel(context, 60);
			dialog_anno_toolbox_eraser_layout.setLayoutParams(p);
		} else if (toolMode == AnnotationConfig.DrawToolMode.COLOR) {
			AnnoToolBoxLayout dialog_anno_toolbox_color_layout = (AnnoToolBoxLayout) findViewById(R.id.anno_toolbox_layout);
			LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) dialog_anno_toolbox_color_layout.getLayoutParams();
			p.width = LayoutConfig.getDipToPixel(context, 38);
			p.height = LayoutConfig.getDipToPixel(context, 145);
			dialog_anno_toolbox_color_layout.setLayoutParams(p);
		}
		
		// The 30 ms delay gives the window a layout pass; setDialogAttribute then keeps retrying
		// by itself until a width is known.
		if(anchor != null) {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					setDialogAttribute();
				}
			}, 30);
		}


	}
	
	/**
	 * Places the popup centred under the anchor. Example: anchor at x=400 with width 80 gives
	 * offsetx 440; a 300 px layout gives half 150, so lp.x = 290. The result depends on the
	 * measured layout width, so it polls until that width is positive.
	 */
	private void setDialogAttribute() {
		AnnoToolBoxLayout baseLayout = (AnnoToolBoxLayout) findViewById(R.id.anno_toolbox_layout);
		// Reschedules itself every 50 ms for as long as the layout reports a width of zero or
		// less.
		if(baseLayout.getWidth() <= 0) {
			// 레이아웃이 아직 측정되지 않았으면 다시 시도
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					setDialogAttribute();
				}
			}, 50);
		} else {
			int baseLayoutWidth = baseLayout.getWidth(); 
			
			
			WindowManager.LayoutParams lp = this.getWindow().getAttributes();
			// TOP|LEFT gravity makes lp.x and lp.y absolute offsets from the top-left corner
			// instead of offsets from the centre.
			lp.gravity = Gravity.TOP | Gravity.LEFT;
			Rect rect = new Rect();
			this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			
			int[] iconParentLocation = new int[4];
			anchor.getLocationInWindow(iconParentLocation);
			
			int baseLayoutHalfWidth = baseLayoutWidth/2;
			
			int iconLayoutHalfWidth = anchor.getWidth()/2;
			
			// The horizontal centre of the anchor in window coordinates, which the popup's centre
			// is aligned to.
			int offsetx = iconParentLocation[0] + iconLayoutHalfWidth;
			
			LogEx.d(TAG,String.format("iconParent.getLocationInWindow : %d, %d, %d, %d",iconParentLocation[0],iconParentLocation[1],iconParentLocation[2],iconParentLocation[3]));
			LogEx.d(TAG,"getWindow.width : "+rect.width());
			LogEx.d(TAG,"baseLayoutHalfWidth : "+ baseLayoutHalfWidth);
			LogEx.d(TAG,"iconLayoutHalfWidth : "+ iconLayoutHalfWidth);
			LogEx.d(TAG,"offsetx : "+ offsetx);
			
			
			lp.x = (int) (offsetx - baseLayoutHalfWidth);
			// The vertical position is the anchor's getY() within its parent plus its height and a
			// 5 dp gap, so the popup opens just below the anchor.
			lp.y = (int) (anchor.getY() + anchor.getHeight() + LayoutConfig.getDipToPixel(context, 5));
			
			LogEx.d(TAG,"lp.x : "+lp.x+", lp.y : "+lp.y);
			Log.e("anchor.getY()", "anchor.getY()===="+anchor.getY());
			Log.e("anchor.getHeight()", "anchor.getHeight()===="+anchor.getHeight());
			// Near an edge, the layout gets a side code and a distance. Example: visible width
			// 1000, half width 150, offsetx 900 gives 900 > 850, so setHorOffset(2, 100). With
			// offsetx 120 it gives setHorOffset(1, 120).
			if (offsetx > rect.width() - baseLayoutHalfWidth) {
				baseLayout.setHorOffset(2, rect.width() - offsetx);
			} else if ( offsetx < baseLayoutHalfWidth) {
				baseLayout.setHorOffset(1, offsetx);
			}
			
			// Only this call applies the changed gravity, x and y to the window.
			this.getWindow().setAttributes(lp);
		}
	}

	/**
	 * Styles both sliders, shows the groups for the current mode, restores the saved tool for that
	 * mode, wires every listener, and finally checks the restored tool, which commits the loaded
	 * settings.
	 */
	private void initViews() {

		SeekBar seekbar = (SeekBar) findViewById(R.id.border_width_seekbar);
		// The thumb resource is cast to BitmapDrawable, so it must be a plain bitmap drawable for
		// the scaling to work.
		Drawable thumb = context.getResources().getDrawable(R.drawable.bar_popup_tool_bar_control);
		seekbar.setProgressDrawable(context.getResources().getDrawable(R.drawable.seekbar_popup_progress));
		BitmapDrawable dThumb = (BitmapDrawable) thumb;
		BitmapDrawable thumbScaled = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(dThumb.getBitmap(), LayoutConfig.getDipToPixel(context, 18), LayoutConfig.getDipToPixel(context, 18), true));
		seekbar.setThumb(thumbScaled);
		
		seekbar = (SeekBar) findViewById(R.id.transparency_seekbar);
		seekbar.setProgressDrawable(context.getResources().getDrawable(R.drawable.seekbar_popup_progress));
		// A second scaled bitmap is created from the same source so the two sliders do not share
		// one thumb drawable.
		thumbScaled = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(dThumb.getBitmap(), LayoutConfig.getDipToPixel(context, 18), LayoutConfig.getDipToPixel(context, 18), true));
		seekbar.setThumb(thumbScaled);
		
		// Each mode shows its own tool group and sets selectedTool from the last saved tool type
		// for that mode, so reopening the popup restores the previous choice.
		if (toolMode == AnnotationConfig.DrawToolMode.SKETCH) { 

			findViewById(R.id.pen_tool_group).setVisibility(View.VISIBLE);
			findViewById(R.id.anno_colorset_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.adjust_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.pen_example_view).setVisibility(View.VISIBLE);
			findViewById(R.id.fill_layout).setVisibility(View.GONE);
			
			selectedTool = AnnotationConfig.SELECTED_PEN_TYPE;
		} else if (toolMode == AnnotationConfig.DrawToolMode.POLYGON) { 

			findViewById(R.id.polygon_tool_group).setVisibility(View.VISIBLE);
			findViewById(R.id.anno_colorset_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.adjust_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.pen_example_view).setVisibility(View.VISIBLE);
			findViewById(R.id.fill_layout).setVisibility(View.VISIBLE);

			selectedTool = AnnotationConfig.SELECTED_POLYGON_TYPE;
		} else if (toolMode == AnnotationConfig.DrawToolMode.ERASER) {
			findViewById(R.id.eraser_tool_group).setVisibility(View.VISIBLE);
			findViewById(R.id.anno_colorset_layout).setVisibility(View.GONE);
			findViewById(R.id.adjust_layout).setVisibility(View.GONE);
			findViewById(R.id.fill_layout).setVisibility(View.GONE);

			selectedTool = AnnotationConfig.SELECTED_ERASER_TYPE;
		} else if (toolMode == AnnotationConfig.DrawToolMode.TEXTBOX) {

			// Text mode hides the tool row, the divider and the transparency controls, and adds a
			// 6 dp top margin so the size row sits under the palette.
			findViewById(R.id.anno_choice_tool_layout).setVisibility(View.GONE);
			findViewById(R.id.anno_colorset_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.division_line1).setVisibility(View.GONE);
			findViewById(R.id.adjust_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.textbox_example_view).setVisibility(View.VISIBLE);
			findViewById(R.id.color_transparency_layout).setVisibility(View.GONE);
			findViewById(R.id.transparency_seekbar).setVisibility(View.GONE);
			findViewById(R.id.fill_layout).setVisibility(View.GONE);
			
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.tool_sample_size_layout);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
			lp.topMargin = LayoutConfig.getDipToPixel(context, 6);
			linearLayout.setLayoutParams(lp);
			
			selectedTool = AnnotationConfig.SELECTED_TEXTBOX_TYPE;
			
			textboxMode = true;
		}  else if (toolMode == AnnotationConfig.DrawToolMode.COLOR) {
			// Colour mode leaves selectedTool untouched, null on a fresh dialog, so none of the
			// restore branches at the end of this method runs.
			findViewById(R.id.anno_colorset_layout_phone).setVisibility(View.VISIBLE);
			findViewById(R.id.eraser_tool_group).setVisibility(View.GONE);
			findViewById(R.id.anno_colorset_layout).setVisibility(View.GONE);
			findViewById(R.id.adjust_layout).setVisibility(View.GONE);
			findViewById(R.id.fill_layout).setVisibility(View.GONE);

		} 

		//tool click listener 등록
		for (int toolID : drawToolID) { 
			findViewById(toolID).setOnClickListener(drawToolOCL);
		}

		// Swatches 1 to 7 pick preset colours directly; swatch 8 opens the HSV picker in
		// colorSetOCL.
		findViewById(R.id.colorset_color1_iv).setOnClickListener(colorSetOCL);
		findViewById(R.id.colorset_color2_iv).setOnClickListener(colorSetOCL);
		findViewById(R.id.colorset_color3_iv).setOnClickListener(colorSetOCL);
		findViewById(R.id.colorset_color4_iv).setOnClickListener(colorSetOCL);
		findViewById(R.id.colorset_color5_iv).setOnClickListener(colorSetOCL);
		findViewById(R.id.colorset_color6_iv).setOnClickListener(colorSetOCL);
		findViewById(R.id.colorset_color7_iv).setOnClickListener(colorSetOCL);
		findViewById(R.id.colorset_color8_iv).setOnClickListener(colorSetOCL);
		
		CheckBox fillCheckBox = (CheckBox) findViewById(R.id.fill_checkbox);
		// The box starts from the saved fill flag, and each toggle commits at once through
		// setAnnotationSetting.
		fillCheckBox.setChecked(AnnotationConfig.POLYGON_FILL_COLOR);
		fillCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				polygonFill = isChecked;
				setAnnotationSetting();
			}
		});
		
		final SeekBar borderWidthSeekBar = (SeekBar) findViewById(R.id.border_width_seekbar);
		// Text mode gets four positions, 0..3, mapped to sizes 10, 14, 18 and 20; other modes get
		// twenty positions, 0..19.
		if(textboxMode) {
			borderWidthSeekBar.setMax(3);
		} else {
			borderWidthSeekBar.setMax(19);
		}
		borderWidthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(textboxMode) {
					borderWidth = textSeekbarValueToUiValue(progress);
					((TextView)findViewById(R.id.border_width_tv)).setText(String.valueOf(borderWidth));
					((TextView)findViewById(R.id.textbox_example_view)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)(borderWidth.intValue() * 1.8f));
				} else {
					//폴리곤 및 필압 핸드툴 모두 0에서 시작
					// 가위는 seekbar가 사라지므로 drawtoolID첵크하여 분기하지 않음.
					borderWidth = progress;
					((TextView)findViewById(R.id.border_width_tv)).setText(String.valueOf(borderWidth+1)); //seekbar의 progress가 0~19인데 실제 보여지는 메시지는 1~20이므로 +1해줌
					
					// The pen sample is stroked at progress + 1, matching the 1..20 label.
					PenExampleSizeView penView = (PenExampleSizeView) findViewById(R.id.pen_example_view);
					penView.setStrokeWidth(borderWidth+1); 
					penView.invalidate();
				}
				setAnnotationSetting();
			}
		});
		
		SeekBar seekbar_transparency = (SeekBar) findViewById(R.id.transparency_seekbar);
		// With a maximum of 255, the progress value is used directly as the alpha byte.
		seekbar_transparency.setMax(255);
		seekbar_transparency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
				

				// Keeps the RGB of the current colour and replaces only its alpha with the slider
				// value.
				int rgb_red = Color.red(selectedColor);
				int rgb_green = Color.green(selectedColor);
				int rgb_blue = Color.blue(selectedColor);
				LogEx.d(TAG, "onProgressChanged progress : "+progress);
				colorAlpha = progress;
				selectedColor = Color.argb(colorAlpha, rgb_red, rgb_green, rgb_blue);
				
				// Converts alpha to a percentage with truncation: 128 / 2.55 = 50.19 becomes 50,
				// and 255 becomes 100.
				int percentage = (int) (colorAlpha/2.55f);
				
				TransparencyCircleView circleView = (TransparencyCircleView)findViewById(R.id.color_transparency_view);
				circleView.setColor(selectedColor);
				circleView.invalidate();
				
				((TextView)findViewById(R.id.transparent_tv)).setText(String.valueOf(percentage));
				
				setAnnotationSetting();
			} 
		}); 
		
		//dialog 생성시 화면 초기화
		if(selectedTool == AnnotationConfig.SelectableAnnotationTool.PEN) {
			checkDrawToolButton(findViewById(R.id.pen_tool));
		} else if(selectedTool == AnnotationConfig.SelectableAnnotationTool.LIGHTPEN) {
			checkDrawToolButton(findViewById(R.id.highlighter_tool));
		} else if(selectedTool == AnnotationConfig.SelectableAnnotationTool.CIRCLE) {
			checkDrawToolButton(findViewById(R.id.oval_tool));
		} else if(selectedTool == AnnotationConfig.SelectableAnnotationTool.TRIANGLE) {
			checkDrawToolButton(findViewById(R.id.triangle_tool));
		} else if(selectedTool == AnnotationConfig.SelectableAnnotationTool.RECTANGLE) {
			checkDrawToolButton(findViewById(R.id.rectangle_tool));
		} else if(selectedTool == AnnotationConfig.SelectableAnnotationTool.PENTAGON) {
			checkDrawToolButton(findViewById(R.id.pentagon_tool));
		} else if(selectedTool == AnnotationConfig.SelectableAnnotationTool.HEXAGON) {
			checkDrawToolButton(findViewById(R.id.hexaagon_tool));
		} else if(selectedTool == AnnotationConfig.SelectableAnnotationTool.LINE) {
			checkDrawToolButton(findViewById(R.id.line_tool));
		} else if(selectedTool == AnnotationConfig.SelectableAnnotationTool.OBJECT_ERASER) {
			checkDrawToolButton(findViewById(R.id.object_eraser_tool));
		} else if(selectedTool == AnnotationConfig.SelectableAnnotationTool.ALL_ERASER) {
			checkDrawToolButton(findViewById(R.id.all_eraser_tool));
		} else if(selectedTool == AnnotationConfig.SelectableAnnotationTool.TEXTBOX) {
			// The text box has no tool button, so null is passed to load the saved text size
			// instead.
			checkDrawToolButton(null);
		}
	}
	
	/**
	 * Maps slider positions to text sizes: 0→10, 1→14, 2→18, 3→20, and any other value falls back
	 * to 10.
	 */
	private int textSeekbarValueToUiValue(int seekBarValue) {
		int value = 0;
		
		if(seekBarValue == 0) {
			value = 10;
		} else if(seekBarValue == 1){
			value = 14;
		} else if(seekBarValue == 2) {
			value = 18;
		} else if(seekBarValue == 3) {
			value = 20;
		} else {
			value = 10;
		}
		
		return value;
	}
	
	/**
	 * Inverse of textSeekbarValueToUiValue; sizes outside 10, 14, 18 and 20 map to position 0. For
	 * example, 16 gives 0.
	 */
	private int uiValueToSeekbarValue(int uiValue) {
		int value = 0;
		
		if(uiValue == 10) {
			value = 0;
		} else if(uiValue == 14) {
			value = 1;
		} else if(uiValue == 18) {
			value = 2;
		} else if(uiValue == 20) {
			value = 3;
		} else {
			value = 0;
		}
		
		return value;
	}

	/**
	 * These are the ids checked by hand in checkDrawToolButton and given drawToolOCL; each must be
	 * a RadioButton.
	 */
	private int[] drawToolID = { 
			R.id.pen_tool, R.id.highlighter_tool,
			R.id.oval_tool, R.id.triangle_tool, R.id.rectangle_tool, R.id.pentagon_tool, R.id.hexaagon_tool, R.id.line_tool,
			R.id.object_eraser_tool, R.id.all_eraser_tool
	}; 

	/**
	 * Order matters: checking the button sets the tool and commits its settings, then the matching
	 * PDFView creation mode starts, then the popup closes.
	 */
	View.OnClickListener drawToolOCL = new View.OnClickListener() { 

		@Override
		public void onClick(View v) {
			checkDrawToolButton(v);


			startAnnotationWork();
			dismiss();
		}
	};

	/**
	 * Unchecks every listed tool except v and checks v, so only one tool button is checked at a
	 * time. It then loads that tool's saved width and pushes width and colour into the previews
	 * and sliders.
	 */
	private void checkDrawToolButton(View v) {
		if(v != null) {
			for (int i = 0; i < drawToolID.length; i++) { 
				if(v.getId() != drawToolID[i])
					((RadioButton)findViewById(drawToolID[i])).setChecked(false);
			}

			((RadioButton)v).setChecked(true);

			// Each drawing tool loads its own saved width; the two eraser branches keep whatever
			// width is current.
			if (v.getId() == R.id.pen_tool) {
				selectedTool = AnnotationConfig.SelectableAnnotationTool.PEN;
				borderWidth = AnnotationConfig.ANNOTATION_BORDERWIDTH_PEN;
			} else if (v.getId() == R.id.highlighter_tool) {
				selectedTool = AnnotationConfig.SelectableAnnotationTool.LIGHTPEN;
				borderWidth = AnnotationConfig.ANNOTATION_BORDERWIDTH_LIGHTPEN;
			} else if (v.getId() == R.id.oval_tool) {
				selectedTool = AnnotationConfig.SelectableAnnotationTool.CIRCLE;
				borderWidth = AnnotationConfig.ANNOTATION_BORDERWIDTH_CIRCLE;
			} else if (v.getId() == R.id.triangle_tool) {
				selectedTool = AnnotationConfig.SelectableAnnotationTool.TRIANGLE;
				borderWidth = AnnotationConfig.ANNOTATION_BORDERWIDTH_TRIANGLE;
			} else if (v.getId() == R.id.rectangle_tool) {
				selectedTool = AnnotationConfig.SelectableAnnotationTool.RECTANGLE;
				borderWidth = AnnotationConfig.ANNOTATION_BORDERWIDTH_RECTANGLE;
			} else if (v.getId() == R.id.pentagon_tool) {
				selectedTool = AnnotationConfig.SelectableAnnotationTool.PENTAGON;
				borderWidth = AnnotationConfig.ANNOTATION_BORDERWIDTH_PENTAGON;
			} else if (v.getId() == R.id.hexaagon_tool) {
				selectedTool = AnnotationConfig.SelectableAnnotationTool.HEXAGON;
				borderWidth = AnnotationConfig.ANNOTATION_BORDERWIDTH_HEXAGON;
			} else if (v.getId() == R.id.line_tool) {
				selectedTool = AnnotationConfig.SelectableAnnotationTool.LINE;
				borderWidth = AnnotationConfig.ANNOTATION_BORDERWIDTH_LINE;
			} else if (v.getId() == R.id.object_eraser_tool) {
				selectedTool = AnnotationConfig.SelectableAnnotationTool.OBJECT_ERASER;
			} else if (v.getId() == R.id.all_eraser_tool) {
				selectedTool = AnnotationConfig.SelectableAnnotationTool.ALL_ERASER;
			}
		} else {
			if(selectedTool == AnnotationConfig.SelectableAnnotationTool.TEXTBOX) {
				//툴 버튼 없이 텍스트 박스 모드로 열린 경우 저장된 글씨 크기 사용
				borderWidth = AnnotationConfig.ANNOTATION_TEXTSIZE_TEXTBOX;
			}
		}

		// Text mode shows the size itself, while other modes show progress + 1 and move the slider
		// to the raw width.
		if (borderWidth != null) {
			if (textboxMode) { 
				((TextView)findViewById(R.id.border_width_tv)).setText(String.valueOf(borderWidth));
				((TextView)findViewById(R.id.textbox_example_view)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)(borderWidth.intValue() * 1.8f));
				
				// If the mapped position differs from the slider's current one, the listener runs
				// and rewrites borderWidth from that position. For example, a saved 16 maps to
				// position 0 and becomes 10.
				int seekBarValue = uiValueToSeekbarValue(borderWidth);
				
				((SeekBar)findViewById(R.id.border_width_seekbar)).setProgress(seekBarValue);
			} else { 
				((TextView)findViewById(R.id.border_width_tv)).setText(String.valueOf(borderWidth+1)); //seekbar의 progress가 0~19인데 실제 보여지는 메시지는 1~20이므로 +1해줌
				
				PenExampleSizeView penView = (PenExampleSizeView) findViewById(R.id.pen_example_view);
				penView.setStrokeWidth(borderWidth+1); 
				penView.invalidate();
				
				((SeekBar)findViewById(R.id.border_width_seekbar)).setProgress(borderWidth);
			}
		} 

		// This ends in setAnnotationSetting, so restoring a tool also commits the current settings.
		if(selectedColor!= null) checkedColorSet(selectedColor );
	}

	/**
	 * The eighth swatch opens the HSV picker seeded with the current colour; its callback stores
	 * the pick and then calls checkColorSetButton, whose id chain does not match swatch 8, so the
	 * picked colour is kept.
	 */
	View.OnClickListener colorSetOCL = new View.OnClickListener() {  

		@Override
		public void onClick(View v) { 
			if (v instanceof ImageView) {
				final ImageView imageView = (ImageView)v;

				/**
				 * 사용자 지정 색상 선택
		         */
		        if(v.getId() == R.id.colorset_color8_iv){
		        	
		        	HSVColorPickerDialog.buildAndShow(context, selectedColor, new HSVColorPickerDialog.OnColorSelectedListener() {
						
						@Override
						public void colorSelected(Integer color) {
							selectedColor = color;
							checkColorSetButton(imageView);
						}
					});
					
		        } else {
		        	checkColorSetButton(imageView);
		        }
			}
		}
	};
	
	/**
	 * A preset swatch replaces selectedColor with its configured colour; a null or custom view
	 * keeps the current value. The colour is then committed and the popup is closed.
	 */
	private void checkColorSetButton(ImageView view) {

		if(view != null) {
			
			if (view.getId() == R.id.colorset_color1_iv) {
				selectedColor = Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_01);
			} else if (view.getId() == R.id.colorset_color2_iv) {
				selectedColor = Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_02);
			} else if (view.getId() == R.id.colorset_color3_iv) {
				selectedColor = Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_03);
			} else if (view.getId() == R.id.colorset_color4_iv) {
				selectedColor = Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_04);
			} else if (view.getId() == R.id.colorset_color5_iv) {
				selectedColor = Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_05);
			} else if (view.getId() == R.id.colorset_color6_iv) {
				selectedColor = Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_06);
			} else if (view.getId() == R.id.colorset_color7_iv) {
				selectedColor = Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_07);
			}
		}
		
		checkedColorSet(selectedColor);
		dismiss();
	}

	private View header;
	/**
	 * Resets every palette image to its normal state, highlights the match, updates the previews,
	 * and reapplies alpha to selectedColor. It finishes with setAnnotationSetting.
	 */
	private void checkedColorSet(int color) {

		Log.e("", "checkedColorSet : "+ (Looper.myLooper() == Looper.getMainLooper()));
		
		((ImageView)findViewById(R.id.colorset_color1_iv)).setImageResource(R.drawable.btn_popup_tool_color_palette_green_nor);
		((ImageView)findViewById(R.id.colorset_color2_iv)).setImageResource(R.drawable.btn_popup_tool_color_palette_red_nor);
		((ImageView)findViewById(R.id.colorset_color3_iv)).setImageResource(R.drawable.btn_popup_tool_color_palette_blue_nor);
		((ImageView)findViewById(R.id.colorset_color4_iv)).setImageResource(R.drawable.btn_popup_tool_color_palette_magenta_nor);
		((ImageView)findViewById(R.id.colorset_color5_iv)).setImageResource(R.drawable.btn_popup_tool_color_palette_white_nor);
		((ImageView)findViewById(R.id.colorset_color6_iv)).setImageResource(R.drawable.btn_popup_tool_color_palette_black_nor);
		((ImageView)findViewById(R.id.colorset_color7_iv)).setImageResource(R.drawable.btn_popup_tool_color_palette_yellow_nor);
		((ImageView)findViewById(R.id.colorset_color8_iv)).setImageResource(R.drawable.btn_popup_tool_color_palette_nor);
		/**
		 * header background color change
		 */
		int r = Color.red(color);
		// The alpha byte is dropped from these channels, so comparisons and previews below use the
		// opaque colour.
		int g = Color.green(color);
		int b = Color.blue(color);
		
		int rgb = Color.rgb(r, g, b);
		
		// the host activity's own draw header, which holds the colour tool button
		header = activity != null ? activity.getWindow().getDecorView() : getLayoutInflater().inflate(R.layout.pdf_viewer_draw_header_phone, null);
		// The opaque colour is compared with each of the seven presets in order; a colour that
		// matches none of them is treated as custom and marks swatch 8.
		if (rgb == Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_01)) {
			((RadioButton)header.findViewById(R.id.draw_tool_color)).setBackgroundResource(R.drawable.viewer_top_btn_color_green_pre);
        } else if (rgb == Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_02)) {
        	((RadioButton)header.findViewById(R.id.draw_tool_color)).setBackgroundResource(R.drawable.viewer_top_btn_color_red_prel);
        } else if (rgb == Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_03)) {
    		((ImageView)findViewById(R.id.colorset_color3_iv)).setImageResource(R.drawable.btn_popup_tool_color_palette_blue_pre);        
        } else if (rgb == Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_04)) {
        	((ImageView)findViewById(R.id.colorset_color4_iv)).setImageResource(R.drawable.btn_popup_tool_color_palette_magenta_pre);
        } else if (rgb == Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_05)) {
        	((RadioButton)header.findViewById(R.id.draw_tool_color)).setBackgroundResource(R.drawable.viewer_top_btn_color_white_pre);
        } else if (rgb == Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_06)) {
        	((RadioButton)header.findViewById(R.id.draw_tool_color)).setBackgroundResource(R.drawable.viewer_top_btn_color_black_pre);
        } else if (rgb == Color.parseColor(AnnotationConfig.ANNOTATION_COLOR_07)) {
        	((RadioButton)header.findViewById(R.id.draw_tool_color)).setBackgroundResource(R.drawable.viewer_top_btn_color_yellow_pre);
        } else {
        	((ImageView)findViewById(R.id.colorset_color8_iv)).setImageResource(R.drawable.btn_popup_tool_color_palette_pre);
        }
		header.requestLayout();
		
		// Previews show the opaque colour; transparency is shown separately by the transparency
		// circle.
		if(textboxMode) {
			((TextView)findViewById(R.id.textbox_example_view)).setTextColor(rgb);
		} else { 
			((PenExampleSizeView)findViewById(R.id.pen_example_view)).setColor(rgb);
			((PenExampleSizeView)findViewById(R.id.pen_example_view)).invalidate();
		}


		// Alpha is taken from the given colour. With the highlighter, anything above 153 is
		// lowered, so 200 becomes 153.
		int array = Color.alpha(color);
		if(selectedTool == AnnotationConfig.SelectableAnnotationTool.LIGHTPEN) {
			if(array > 153) {// 형광펜 불투명도는 최대 60%(153)
				array = 153;
			}

			selectedColor = Color.argb(array, r, g, b);
		} else {
			selectedColor = Color.argb(array, r, g, b);
		}

		// Keeps colorAlpha in step with the possibly capped alpha, so the transparency slider
		// below shows it.
		colorAlpha = array;


		// Commits before the transparency slider moves; if setProgress changes its value, the
		// listener rebuilds selectedColor with the same alpha and commits again.
		setAnnotationSetting();

		((TransparencyCircleView)findViewById(R.id.color_transparency_view)).setColor(selectedColor);
		((TransparencyCircleView)findViewById(R.id.color_transparency_view)).invalidate();
		((SeekBar)findViewById(R.id.transparency_seekbar)).setProgress(colorAlpha);

	}

	/**
	 * Copies the dialog state into the static config for the active mode. Every slider, fill or
	 * colour change ends here, so each change applies at once.
	 */
	private void setAnnotationSetting() {
		// Pen and highlighter keep separate saved colours and widths, but both feed the same
		// freehand fields in LibConfiguration.
		if(toolMode == AnnotationConfig.DrawToolMode.SKETCH) {
			if(selectedTool == AnnotationConfig.SelectableAnnotationTool.PEN) {
				AnnotationConfig.ANNOTATION_COLOR_PEN = selectedColor;
				AnnotationConfig.ANNOTATION_BORDERWIDTH_PEN = borderWidth;
			} else if(selectedTool == AnnotationConfig.SelectableAnnotationTool.LIGHTPEN) {
				AnnotationConfig.ANNOTATION_COLOR_LIGHTPEN = selectedColor;
				AnnotationConfig.ANNOTATION_BORDERWIDTH_LIGHTPEN = borderWidth;
			}
			
			AnnotationConfig.SELECTED_PEN_TYPE = selectedTool;
			
			LibConfiguration.ANNOTATION_COLOR_FREEHAND = (Integer)selectedColor;
			LibConfiguration.ANNOTATION_BORDERWIDTH_FREEHAND = borderWidth.intValue();

			// A freehand stroke that is being drawn takes the new colour and width at once, not
			// just the next one.
			if (pdfView != null) {
				InkAnnotation freehandAnnotation = pdfView.getAnnotationService().getNowCreatingFreehand();
				if (freehandAnnotation != null) {
					freehandAnnotation.setArgb(LibConfiguration.ANNOTATION_COLOR_FREEHAND);
					freehandAnnotation.setBorderWidth(LibConfiguration.ANNOTATION_BORDERWIDTH_FREEHAND);
				}
			}
		} else if (toolMode == AnnotationConfig.DrawToolMode.POLYGON) { 
			// Circle, rectangle and line write the FIGURE fields, while triangle, pentagon and
			// hexagon write the POLYGON fields; the inner colour equals the stroke colour, and the
			// fill flag decides whether it is used.
			if(selectedTool == AnnotationConfig.SelectableAnnotationTool.CIRCLE) { // 도형 원!
				AnnotationConfig.ANNOTATION_COLOR_CIRCLE = (Integer)selectedColor;
				AnnotationConfig.ANNOTATION_BORDERWIDTH_CIRCLE = borderWidth;
				
				LibConfiguration.ANNOTATION_BORDERWIDTH_FIGURE = borderWidth.intValue(); 
				LibConfiguration.ANNOTATION_COLOR_FIGURE = (int) selectedColor;
				LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER = (int) selectedColor;
				LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER_EXISTS = polygonFill;
			} else if(selectedTool == AnnotationConfig.SelectableAnnotationTool.TRIANGLE) { // 도형 삼각
				AnnotationConfig.ANNOTATION_COLOR_TRIANGLE = (Integer)selectedColor;
				AnnotationConfig.ANNOTATION_BORDERWIDTH_TRIANGLE = borderWidth;
				
				LibConfiguration.ANNOTATION_BORDERWIDTH_POLYGON = borderWidth.intValue();
				LibConfiguration.ANNOTATION_COLOR_POLYGON= (int) selectedColor;
				LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER = (int) selectedColor;
				LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER_EXISTS = polygonFill;
			} else if(selectedTool == AnnotationConfig.SelectableAnnotationTool.RECTANGLE) { // 도형 사각
				AnnotationConfig.ANNOTATION_COLOR_RECTANGLE = (Integer)selectedColor;
				AnnotationConfig.ANNOTATION_BORDERWIDTH_RECTANGLE = borderWidth;
				
				LibConfiguration.ANNOTATION_BORDERWIDTH_FIGURE = borderWidth.intValue();
				LibConfiguration.ANNOTATION_COLOR_FIGURE = (int) selectedColor;
				LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER = (int) selectedColor;
				LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER_EXISTS = polygonFill;
			} else if(selectedTool == AnnotationConfig.SelectableAnnotationTool.PENTAGON) { // 도형 오각
				AnnotationConfig.ANNOTATION_COLOR_PENTAGON = (Integer)selectedColor;
				AnnotationConfig.ANNOTATION_BORDERWIDTH_PENTAGON = borderWidth;
				
				LibConfiguration.ANNOTATION_BORDERWIDTH_POLYGON = borderWidth.intValue();
				LibConfiguration.ANNOTATION_COLOR_POLYGON = (int) selectedColor;
				LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER = (int) selectedColor;
				LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER_EXISTS = polygonFill;
				
			} else if(selectedTool == AnnotationConfig.SelectableAnnotationTool.HEXAGON) { // 도형 육각
				AnnotationConfig.ANNOTATION_COLOR_HEXAGON = (Integer)selectedColor;
				AnnotationConfig.ANNOTATION_BORDERWIDTH_HEXAGON = borderWidth;
				
				LibConfiguration.ANNOTATION_BORDERWIDTH_POLYGON = borderWidth.intValue(); 
				LibConfiguration.ANNOTATION_COLOR_POLYGON = (int) selectedColor;
				LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER = (int) selectedColor;
				LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER_EXISTS = polygonFill;
			} else if(selectedTool == AnnotationConfig.SelectableAnnotationTool.LINE) { // 도형 선
				AnnotationConfig.ANNOTATION_COLOR_LINE = (Integer)selectedColor;
				AnnotationConfig.ANNOTATION_BORDERWIDTH_LINE = borderWidth;
				
				LibConfiguration.ANNOTATION_BORDERWIDTH_FIGURE = borderWidth.intValue();
				LibConfiguration.ANNOTATION_COLOR_FIGURE = (int) selectedColor;
				LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER = (int) selectedColor;
				LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER_EXISTS = polygonFill;
			}
			// The current shape is saved so initViews reopens polygon mode on it.
			AnnotationConfig.SELECTED_POLYGON_TYPE = selectedTool;
			
			AnnotationConfig.POLYGON_FILL_COLOR = polygonFill;
			
		} else if (toolMode == AnnotationConfig.DrawToolMode.TEXTBOX) { // 텍스트 
			AnnotationConfig.ANNOTATION_COLOR_TEXTBOX = (Integer)selectedColor; 
			AnnotationConfig.ANNOTATION_TEXTSIZE_TEXTBOX = borderWidth;
			
			LibConfiguration.ANNOTATION_BORDERWIDTH_TEXTBOX = 0f;
			LibConfiguration.ANNOTATION_COLOR_TEXTBOX = (int) selectedColor;
			// The library font size is twice the chosen size, so 14 becomes 28, and the text box
			// border is set to 0.
			LibConfiguration.ANNOTATION_FONTSIZE_TEXTBOX = borderWidth.intValue()*2;
		}
		
		// After the mode branch, the colour is also copied into the pen, line, figure and text box
		// colour fields whatever the mode.
		AnnotationConfig.ANNOTATION_COLOR_PEN = (Integer)selectedColor;
		AnnotationConfig.ANNOTATION_COLOR_LINE = (Integer)selectedColor;
		LibConfiguration.ANNOTATION_COLOR_FIGURE = (int) selectedColor;
		LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER = (int) selectedColor;
		AnnotationConfig.ANNOTATION_COLOR_TEXTBOX = (Integer)selectedColor;
	}
	
	/**
	 * Starts the PDFView creation mode for selectedTool and does nothing when no PDFView is set.
	 */
	private void startAnnotationWork() {
		
		
		if (pdfView != null) {

			// Shape and text box modes call this when they finish, clicking the host's select
			// button to return to selection.
			Workable onFinish = new Workable<Annotation>(){
				public void work(Annotation wordObj){
					// 문구작업 후 다시 선택모드로 변경처리

					if(activity!=null) {
						((RadioButton) activity.findViewById(R.id.draw_tool_select)).performClick();
					}
				}
			};
			
			// If a freehand stroke is in progress, it is confirmed when it has undoable content,
			// and a new stroke starts in the confirm callback; otherwise it is cancelled and
			// restarted at once.
			if (selectedTool == AnnotationConfig.SelectableAnnotationTool.PEN) {
				InkAnnotation inkAnnotation = pdfView.getAnnotationService().getNowCreatingFreehand();
				if (inkAnnotation != null) {
					if (inkAnnotation.canUndo()) {
						pdfView.addAnnotationFreehandEndConfirm(inkAnnotation, new Runnable() {
							@Override
							public void run() {
								pdfView.addAnnotationFreehandStart();
							}
						});
					} else {
						pdfView.addAnnotationFreehandEndCancel(inkAnnotation);
						pdfView.addAnnotationFreehandStart();
					}
				} else {
					pdfView.addAnnotationFreehandStart();
				}

			} else if (selectedTool == AnnotationConfig.SelectableAnnotationTool.LIGHTPEN) {

				InkAnnotation inkAnnotation = pdfView.getAnnotationService().getNowCreatingFreehand();
				if (inkAnnotation != null) {
					if (inkAnnotation.canUndo()) {
						pdfView.addAnnotationFreehandEndConfirm(inkAnnotation, new Runnable() {
							@Override
							public void run() {
								pdfView.addAnnotationFreehandStart();
							}
						});
					} else {
						pdfView.addAnnotationFreehandEndCancel(inkAnnotation);
						pdfView.addAnnotationFreehandStart();
					}
				} else {
					pdfView.addAnnotationFreehandStart();
				}

			} else if (selectedTool == AnnotationConfig.SelectableAnnotationTool.CIRCLE) {
				pdfView.addAnnotationOvalStart(onFinish);

			} else if (selectedTool == AnnotationConfig.SelectableAnnotationTool.TRIANGLE) {
				// Triangle, pentagon and hexagon share one polygon start with side counts 3, 5 and
				// 6.
				pdfView.addAnnotationPolygonStart(3, onFinish);

			} else if (selectedTool == AnnotationConfig.SelectableAnnotationTool.RECTANGLE) {
				pdfView.addAnnotationRectangleStart(onFinish);

			} else if (selectedTool == AnnotationConfig.SelectableAnnotationTool.PENTAGON) {
				pdfView.addAnnotationPolygonStart(5, onFinish);

			} else if (selectedTool == AnnotationConfig.SelectableAnnotationTool.HEXAGON) {
				pdfView.addAnnotationPolygonStart(6, onFinish);

			} else if (selectedTool == AnnotationConfig.SelectableAnnotationTool.LINE) {
				pdfView.addAnnotationLineStart(onFinish);

			} else if (selectedTool == AnnotationConfig.SelectableAnnotationTool.OBJECT_ERASER) {
				// 개별 지우개는 여기서 시작할 작업 없음

			} else if (selectedTool == AnnotationConfig.SelectableAnnotationTool.ALL_ERASER) {
				// The all-eraser acts immediately on the visible page or pages rather than
				// entering a mode.
				deleteAllAnnotationOnScreen(pdfView);
			} else if (selectedTool == AnnotationConfig.SelectableAnnotationTool.TEXTBOX) {
				pdfView.addAnnotationTextBoxStart(onFinish);
			}	
		} 
	}
	
	/**
	 * 현재 보고 있는 화면의 모든 주석 삭제. 전체 페이지가 아닌 현재 페이지 기준이며, 양면 보기면 함께 보이는 두 페이지.
	 */
	public static void deleteAllAnnotationOnScreen(PDFView pdfView) {
		// Nothing is deleted when there is no view or no open document.
		if (pdfView == null || !pdfView.isOpened()) {
			return;
		}

		int currentPage, nextPage;

		if(LibConfiguration.DOUBLE_PAGE_VIEWING) {

			currentPage = nextPage = 0;
			currentPage = pdfView.getPage();

			if(LibConfiguration.DOUBLE_PAGE_COVER_EXISTS) {
				// With a cover page, an even page pairs with the next one: page 4 gives pages 4
				// and 5, and page 5 also gives 4 and 5. The default case is reached only for a
				// negative page, where % returns -1.
				switch (currentPage%2) {
					case 0:
						nextPage = currentPage +1;
						break;
					case 1:
						nextPage = currentPage;
						currentPage = currentPage -1;
						break;
					default:
						currentPage = nextPage = 0; //no double viewing for empty page.
						break;
				}
			} else {
				// Without a cover, an odd page pairs with the next one: page 3 gives 3 and 4, and
				// page 4 also gives 3 and 4.
				switch(currentPage%2) {
					case 0:
						nextPage = currentPage;
						currentPage = currentPage -1;
						break;
					case 1:
						nextPage = currentPage +1;
						break;
					default:
						currentPage = nextPage = 0; //no double viewing for empty page.
						break;
				}
			}

			int pageCount = pdfView.getPageCount();

			// Pages outside 1..pageCount are skipped. For example, with a cover, page 1 gives 0
			// and 1, and only page 1 is cleared; with nine pages and no cover, page 9 gives 9 and
			// 10, and only 9 is cleared.
			if(currentPage > 0 && currentPage <= pageCount) {
				pdfView.deleteAllAnnotation(currentPage);
			}

			if(nextPage > 0 && nextPage <= pageCount) {
				pdfView.deleteAllAnnotation(nextPage);
			}


		} else {
			// single page viewing condition
			pdfView.deleteAllAnnotation(pdfView.getPage());
		}
	}
}
