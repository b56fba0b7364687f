/*
 * Builds and shows popup menus for PDF annotations: either a vertical list of text commands chosen
 * by the annotation tool type, or a row of color swatches. show and showColorView record the
 * anchor rectangle or point and build the views. They then place a PopupWindow over the PDF view
 * in window coordinates, and the current popup is held in pw. Each clickable item carries a string
 * tag. onClick dismisses the popup, parses the tag back into a menu id or color value and forwards
 * it to the callback.
 */
package udk.android.visangviewer.view.annotation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.visang.smart_teaching.R;

import java.util.HashMap;

import udk.android.reader.view.pdf.PDFView;
import udk.android.visangviewer.conf.LayoutConfig;

public class AnnotationMenuService implements View.OnClickListener {

	/**
	 * Menu ids. They are stored in item tags as TAG_MENU followed by the id, e.g. "MENU104" for
	 * delete, and are passed back to the callback.
	 */
	public static final int MENU_COLOR 			= 101;
	public static final int MENU_EDIT  			= 102;
	public static final int MENU_PROPERTIES 	= 103;
	public static final int MENU_DELETE		 	= 104;
	public static final int MENU_COPY			= 105;
	public static final int MENU_OPEN			= 106;
	public static final int MENU_TITLE			= 107;

	/**
	 * Tag prefixes. onClick strips them by fixed lengths of 4 and 5 characters, so changing them
	 * requires changing those substring offsets.
	 */
	private static final String TAG_MENU 		= "MENU";
	private static final String TAG_COLOR 		= "COLOR";

	/**
	 * Maps each menu id to the string resource used for its row label.
	 */
	private HashMap<Integer, Integer> menuStr = new HashMap<Integer, Integer>();

	/**
	 * Keyed by ToolMenu type: the menu ids to show, in display order from top to bottom.
	 */
	private HashMap<Integer, int[]> menuList;
	/**
	 * Color swatch drawables per ToolMenu type, parallel by index with colorList. NONE, IMAGE and
	 * TEXT have no entry, so showColorView shows nothing for them.
	 */
	private HashMap<Integer, int[]> colorRidList;
	/**
	 * Opaque colors for shape, pen and text box. The highlight and text-selection sets are
	 * semi-transparent, with alpha 130 of 255.
	 */
	private HashMap<Integer, int[]> colorList;

	private Context context;
	private PDFView pdfView;
	private AnnotationMenuCallback annotationMenuCallback;

	private int menuItemWidth 					= 0;
	private int menuItemHeight 					= 0;
	private int menuItemWidthVerticalMode		= 0;
	private int menuBackgroundMarginLeft 		= 0;
	private int menuBackgroundMarginRight 		= 0;
	private int menuBackgroundMarginTop 		= 0;
	private int menuBackgroundMarginBottom 		= 0;

	private int colorItemWidth 					= 0;
	private int colorItemHeight 				= 0;
	private int colorItemPaddingVertical 		= 0;
	private int colorItemPaddingHorizontal 		= 0;
	private int colorBackgroundMarginLeft 		= 0;
	private int colorBackgroundMarginRight 		= 0;

	private int border 							= 0;

	/**
	 * Current popup; null after close.
	 */
	private PopupWindow pw;
	/**
	 * Anchor of the last show call, kept so that onClick can still pass it to onClickMenu after
	 * the popup is dismissed.
	 */
	private RectF boundsInView;
	private PointF pointInView;

	public AnnotationMenuService(Context context, PDFView pdfView, AnnotationMenuCallback annotationMenuCallback) {
		menuStr.put(MENU_COLOR, R.string.annotation_menu_color);
		menuStr.put(MENU_EDIT, R.string.annotation_menu_edit);
		menuStr.put(MENU_PROPERTIES, R.string.annotation_menu_properties);
		menuStr.put(MENU_DELETE, R.string.annotation_menu_delete);
		menuStr.put(MENU_COPY, R.string.annotation_menu_copy);
		menuStr.put(MENU_OPEN, R.string.annotation_menu_open);
		menuStr.put(MENU_TITLE, R.string.annotation_menu_title);

		menuList = new HashMap<Integer, int[]>();
		menuList.put(ToolMenu.NONE, new int[] { MENU_DELETE });
		menuList.put(ToolMenu.FIGURE, new int[] { MENU_PROPERTIES, MENU_DELETE });
		menuList.put(ToolMenu.PEN, new int[] { MENU_PROPERTIES, MENU_DELETE });
		menuList.put(ToolMenu.TEXTBOX, new int[] { MENU_EDIT, MENU_PROPERTIES, MENU_DELETE });
		menuList.put(ToolMenu.IMAGE, new int[] { MENU_DELETE });
		menuList.put(ToolMenu.TEXT, new int[] { MENU_TITLE, MENU_OPEN, MENU_DELETE });
		menuList.put(ToolMenu.HIGHLIGHT, new int[] { MENU_DELETE });
		menuList.put(ToolMenu.SELECTTEXT, new int[] { MENU_COLOR, MENU_COPY });

		colorRidList = new HashMap<Integer, int[]>();
		colorRidList.put(ToolMenu.FIGURE, new int[] { R.drawable.view_tool_color_btn_set_01,
				R.drawable.view_tool_color_btn_set_02,
				R.drawable.view_tool_color_btn_set_03,
				R.drawable.view_tool_color_btn_set_04,
				R.drawable.view_tool_color_btn_set_05
		});
		colorRidList.put(ToolMenu.PEN, new int[] { R.drawable.view_tool_color_btn_set_01,
				R.drawable.view_tool_color_btn_set_02,
				R.drawable.view_tool_color_btn_set_03,
				R.drawable.view_tool_color_btn_set_04,
				R.drawable.view_tool_color_btn_set_05
		});
		colorRidList.put(ToolMenu.TEXTBOX, new int[] { R.drawable.view_tool_color_btn_set_01,
				R.drawable.view_tool_color_btn_set_02,
				R.drawable.view_tool_color_btn_set_03,
				R.drawable.view_tool_color_btn_set_04,
				R.drawable.view_tool_color_btn_set_05
		});
		colorRidList.put(ToolMenu.HIGHLIGHT, new int[] { R.drawable.view_tool_color_btn_set_06,
				R.drawable.view_tool_color_btn_set_07,
				R.drawable.view_tool_color_btn_set_08,
				R.drawable.view_tool_color_btn_set_03,
				R.drawable.view_tool_color_btn_set_05
		});
		colorRidList.put(ToolMenu.SELECTTEXT, new int[] { R.drawable.view_tool_color_btn_set_06,
				R.drawable.view_tool_color_btn_set_07,
				R.drawable.view_tool_color_btn_set_08,
				R.drawable.view_tool_color_btn_set_03,
				R.drawable.view_tool_color_btn_set_05
		});

		colorList = new HashMap<Integer, int[]>();
		colorList.put(ToolMenu.FIGURE, new int[] { Color.argb(255, 0, 0, 0),
				Color.argb(255, 248, 62, 44),
				Color.argb(255, 12, 124, 196),
				Color.argb(255, 9, 202, 86),
				Color.argb(255, 161, 42, 195)
		});
		colorList.put(ToolMenu.PEN, new int[] { Color.argb(255, 0, 0, 0),
				Color.argb(255, 248, 62, 44),
				Color.argb(255, 12, 124, 196),
				Color.argb(255, 9, 202, 86),
				Color.argb(255, 161, 42, 195)
		});
		colorList.put(ToolMenu.TEXTBOX, new int[] { Color.argb(255, 0, 0, 0),
				Color.argb(255, 248, 62, 44),
				Color.argb(255, 12, 124, 196),
				Color.argb(255, 9, 202, 86),
				Color.argb(255, 161, 42, 195)
		});
		colorList.put(ToolMenu.HIGHLIGHT, new int[] { Color.argb(130, 255, 251, 1),
				Color.argb(130, 255, 154, 2),
				Color.argb(130, 2, 255, 38),
				Color.argb(130, 2, 192, 255),
				Color.argb(130, 255, 2, 221)
		});
		colorList.put(ToolMenu.SELECTTEXT, new int[] { Color.argb(130, 255, 251, 1),
				Color.argb(130, 255, 154, 2),
				Color.argb(130, 2, 255, 38),
				Color.argb(130, 2, 192, 255),
				Color.argb(130, 255, 2, 221)
		});

		this.context = context;
		this.pdfView = pdfView;
		this.annotationMenuCallback = annotationMenuCallback;

		// Sizes are scaled for the display via LayoutConfig. Vertical-mode items are twice the
		// base width, and getCustomLayout uses that width for every row.
		menuItemWidth = LayoutConfig.getDisplayPixel(120);
		menuItemHeight = LayoutConfig.getDisplayPixel(60);
		menuItemWidthVerticalMode = menuItemWidth * 2;

		menuBackgroundMarginLeft = LayoutConfig.getDisplayPixel(10.0F);
		menuBackgroundMarginRight = menuBackgroundMarginLeft;
		menuBackgroundMarginTop = menuBackgroundMarginLeft;
		menuBackgroundMarginBottom = menuBackgroundMarginTop;

		colorItemWidth = LayoutConfig.getDisplayPixel(50);
		colorItemHeight = colorItemWidth;
		colorItemPaddingVertical = LayoutConfig.getDisplayPixel(15.0F);
		colorItemPaddingHorizontal = LayoutConfig.getDisplayPixel(11.0F);

		colorBackgroundMarginLeft = LayoutConfig.getDisplayPixel(9.0F);
		colorBackgroundMarginRight = colorBackgroundMarginLeft;

		// Divider thickness; getCustomLayout overwrites it with a 1.5 dp value each time it runs.
		border = LayoutConfig.getDipToPixel(this.context, 1.0F);
	}

	public HashMap<Integer, Integer> getMenuStr() {
		return menuStr;
	}

	/**
	 * Tool type codes used as keys of menuList, colorRidList and colorList; ERROR has no entry in
	 * any of them.
	 */
	public class ToolMenu {
		public static final int ERROR = 0;
		public static final int NONE = 1;
		public static final int PEN = 2;
		public static final int FIGURE = 3;
		public static final int TEXTBOX = 4;
		public static final int IMAGE = 5;
		public static final int TEXT = 6;
		public static final int HIGHLIGHT = 7;
		public static final int SELECTTEXT = 8;
	}

	public boolean isShow() {
		if (pw != null) {
			return pw.isShowing();
		} else {
			return false;
		}
	}

	/**
	 * Dismisses the popup and drops the reference; calling it again with no popup does nothing.
	 */
	public void close() {
		if (pw != null) {
			pw.dismiss();
			pw = null;
		}
	}

	/**
	 * Shows the command menu for an annotation of the given tool type. The anchors are stored
	 * before the null check, so a call with neither anchor still clears the previous ones. type
	 * must be a key of menuList, because its array length sizes the popup. optionIndex names the
	 * menu id whose row shows memoStr as a non-clickable header instead of its label.
	 */
	public void show(RectF boundsInView, PointF pointInView, int type,	Integer optionIndex, String memoStr) {
		this.boundsInView = boundsInView;
		this.pointInView = pointInView;

		if (boundsInView == null && pointInView == null) {
			return;
		}
		final int[] menuType = menuList.get(type);
		// Text notes are placed with their left edge at the anchor's center rather than centered
		// over it.
		if (type == ToolMenu.TEXT) {
			setCustomPopupView(getCustomLayout(menuType, optionIndex, memoStr), menuItemWidthVerticalMode, menuItemHeight * menuType.length, false);
		} else {
			LinearLayout llLayout = getCustomLayout(menuType, optionIndex, memoStr);
			int imageMargin = LayoutConfig.getDipToPixel(context, 12.0F);
			int nViewWidth = menuItemWidthVerticalMode;
			// Height is one row per menu id plus a 12 dp allowance; for a text box's three items
			// that is three row heights plus 12 dp.
			int nViewHeight = (menuItemHeight * menuType.length) + imageMargin;
			Log.e("viewWidth", "viewWidth====" + nViewWidth);
			Log.e("viewHeight", "viewHeight=====" + nViewHeight);

			setCustomPopupView(llLayout, nViewWidth, nViewHeight, true);
		}
	}

	/**
	 * Shows the color swatch row for a tool type, anchored only by a rectangle. index is compared
	 * against color values, not positions, to mark the current swatch.
	 */
	public void showColorView(RectF boundsInView, int type, int index) {
		this.boundsInView = boundsInView;
		this.pointInView = null;

		if (boundsInView == null) {
			return;
		}

		LinearLayout l = new LinearLayout(context);
		l.setOrientation(LinearLayout.HORIZONTAL);
		l.setPadding(colorBackgroundMarginLeft, 0, colorBackgroundMarginRight, 0);

		final int[] colorRidItems = colorRidList.get(type);
		final int[] colorItems = colorList.get(type);

		if (colorRidItems != null) {
			for (int i = 0; i < colorRidItems.length; i++) {
				l.addView(getColorItem(colorRidItems[i], colorItems[i], index));
			}
			// Width sums each padded swatch plus the two side margins. If the scaled values were
			// 50 wide, 11 horizontal padding and 9 per margin, five swatches give (50 + 22) × 5 +
			// 18 = 378 pixels.
			int width = (colorItemWidth + (colorItemPaddingHorizontal * 2)) * colorRidItems.length + colorBackgroundMarginLeft + colorBackgroundMarginRight;
			int height = colorItemHeight + (colorItemPaddingVertical * 2);
			setPopupView(l, width, height);
		}
	}

	/**
	 * Closing first means the popup is gone before the callback runs, so the callback can open a
	 * new one.
	 */
	@Override
	public void onClick(View v) {

		close();

		final String tag = (String) v.getTag();
		if (!TextUtils.isEmpty(tag)) {
			if (tag.startsWith(TAG_MENU)) {
				if (annotationMenuCallback != null) {
					// Strips "MENU" to recover the menu id and passes along the stored anchor.
					annotationMenuCallback.onClickMenu(Integer.parseInt(tag.substring(4)), boundsInView, pointInView);
				}
			} else if (tag.startsWith(TAG_COLOR)) {
				if (annotationMenuCallback != null) {
					// The color tag holds the ARGB value itself, so the callback receives a color
					// such as -16777216 for opaque black, not a list position.
					annotationMenuCallback.onClickColor(Integer.parseInt(tag.substring(5)));
				}
			}
		}
	}

	/**
	 * Wraps one swatch in a padded, clickable container tagged with its color. The swatch is drawn
	 * selected when its color equals index.
	 */
	private View getColorItem(final int colorId, final int color, final int index) {

		final LinearLayout l = new LinearLayout(context);
		l.setPadding(colorItemPaddingHorizontal, colorItemPaddingVertical, colorItemPaddingHorizontal, colorItemPaddingVertical);
		l.setGravity(Gravity.CENTER);
		l.setTag(TAG_COLOR + color);
		l.setOnClickListener(this);

		final ImageView img = new ImageView(context);
		img.setBackgroundResource(colorId);
		if (color == index) {
			img.setSelected(true);
		}
		l.addView(img, new LinearLayout.LayoutParams(colorItemWidth, colorItemHeight));

		return l;
	}

	/**
	 * Builds the vertical command list. Each item is a bold single-line row, and a thin divider
	 * goes above a delete item. The row matching optionIndex shows memoStr without click handling
	 * and is followed by a grey divider.
	 */
	private LinearLayout getCustomLayout(final int[] items, Integer optionIndex, String memoStr) {

		border = LayoutConfig.getDipToPixel(context, 1.5F);
		LinearLayout ll = new LinearLayout(context);
		ll.setPadding(0, 0, 0, 0);
		ll.setGravity(Gravity.CENTER);
		ll.setOrientation(LinearLayout.VERTICAL);

		// Tints a row while it is pressed or dragged and restores white on any other action.
		// Returning false lets the click listener still receive the event.
		View.OnTouchListener onTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
					v.setBackgroundColor(0xffd0eeff);
				} else {
					v.setBackgroundColor(0xffffffff);
				}
				return false;
			}
		};

		for (int i = 0; i < items.length; i++) {

			if(items[i] == MENU_DELETE){
				TextView divider = new TextView(context);
				divider.setText("");
				divider.setWidth(menuItemWidthVerticalMode);
				divider.setHeight(border);
				divider.setBackgroundColor(0xffa0dcff);
				ll.addView(divider);
			}

			TextView v = new TextView(context);
			v.setGravity(Gravity.CENTER);
			v.setTag(TAG_MENU + items[i]);
			v.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutConfig.getDisplayFontPixel(26));
			v.setWidth(menuItemWidthVerticalMode);
			v.setHeight(menuItemHeight);
			v.setSingleLine();
			v.setEllipsize(TextUtils.TruncateAt.END);
			v.setPadding(menuBackgroundMarginLeft, menuBackgroundMarginTop, menuBackgroundMarginRight, menuBackgroundMarginBottom);
			// optionIndex is boxed, so equals auto-boxes the int id; a null optionIndex leaves
			// every row clickable.
			if (optionIndex != null && optionIndex.equals(items[i])) {
				v.setTextColor(0xff007dc5);
				v.setText(memoStr);
				v.setBackgroundColor(0xfff4f9fc);
			} else {
				v.setTextColor(0xff5e5e5e);
				v.setText(context.getString(menuStr.get(items[i])));
				v.setOnClickListener(this);
				v.setBackgroundColor(0xffffffff);
				v.setOnTouchListener(onTouchListener);
			}

			v.setTypeface(null, android.graphics.Typeface.BOLD);

			ll.addView(v);

			if (optionIndex != null && optionIndex.equals(items[i])) {
				TextView divider = new TextView(context);
				divider.setText("");
				divider.setWidth(menuItemWidthVerticalMode);
				divider.setHeight(border);
				divider.setBackgroundColor(0xffe8e9e9);
				ll.addView(divider);
			}
		}
		return ll;
	}

	/**
	 * Builds a single menu row with white text and a width chosen by bVertical. The row matching
	 * nOptionIndex shows strHighlight and is not clickable.
	 */
	private View getMenuItem(int nLayoutIndex, boolean bVertical, Integer nOptionIndex, String strHighlight) {
		TextView v = new TextView(context);
		v.setGravity(Gravity.CENTER);
		v.setTextColor(0xffffffff);
		v.setTag(TAG_MENU + nLayoutIndex);
		v.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutConfig.getDisplayFontPixel(26));
		v.setWidth(bVertical ? menuItemWidthVerticalMode : menuItemWidth);
		v.setHeight(menuItemHeight);
		v.setSingleLine();
		v.setEllipsize(TextUtils.TruncateAt.END);
		v.setPadding(menuBackgroundMarginLeft, menuBackgroundMarginTop, menuBackgroundMarginRight, menuBackgroundMarginBottom);
		if (nOptionIndex != null && nOptionIndex
				.equals(nLayoutIndex)) {
			v.setText(strHighlight);
		} else {
			v.setText(context.getString(menuStr.get(nLayoutIndex)));
			v.setOnClickListener(this);
		}
		return v;
	}

	/**
	 * Makes a translucent separator: a horizontal line of border thickness when bMenu is true,
	 * otherwise a vertical line one row tall.
	 */
	private View getSeperatorView(boolean bMenu) {
		TextView v = new TextView(context);

		v.setText("");
		v.setPadding(menuBackgroundMarginLeft, menuBackgroundMarginTop, menuBackgroundMarginRight, menuBackgroundMarginBottom);
		v.setBackgroundColor(Color.parseColor("#2f000000"));
		if (bMenu) {
			v.setWidth(bMenu ? menuItemWidthVerticalMode : menuItemWidth);
			v.setHeight(border);
		} else {
			v.setWidth(border);
			v.setHeight(menuItemHeight);
		}
		return v;
	}

	/**
	 * Wraps the content in the popup background and shows it above its anchor, centered on the
	 * rectangle or on the point, then shifted by a small gap.
	 */
	private void setPopupView(View v, int width, int height) {

		LinearLayout l = new LinearLayout(context);
		l.setBackgroundResource(R.drawable.view_tool_popup_bg);
		l.addView(v);

		int gapX = LayoutConfig.getDipToPixel(context, 5.0F);
		int gapY = LayoutConfig.getDipToPixel(context, 10.0F);

		int x, y;
		if (boundsInView != null) {
			// Centering example: an anchor at left 100 and 200 wide with a 378-wide popup gives x
			// = 100 + (200 − 378) / 2 = 11.
			x = (int) boundsInView.left + ((int) boundsInView.width() - width) / 2;
			y = (int) boundsInView.top - height;
		} else if (pointInView != null) {
			x = (int) pointInView.x - width / 2;
			y = (int) pointInView.y - height;
		} else {
			x = 0;
			y = 0;
		}
		// Moves the popup up by gapY and right by gapX before it is shown.
		y = y - gapY;
		x = x + gapX;

		pw = new PopupWindow(l, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		int[] location = new int[2];
		// Anchor coordinates are relative to the PDF view, and showAtLocation with TOP|LEFT
		// expects window coordinates, so the view's window position is added.
		pdfView.getLocationInWindow(location);

		x = x + location[0];
		y = y + location[1];

		pw.showAtLocation(pdfView, Gravity.TOP | Gravity.LEFT, x, y);
	}

	/**
	 * Shows the command list inside a blue frame with 2 dp padding, directly above the anchor with
	 * no gap. With center true the popup is centered horizontally on the anchor. Otherwise its
	 * left edge starts at the rectangle's horizontal midpoint or at the point's x.
	 */
	private void setCustomPopupView(View v, int width, int height, boolean center) {

		int padding = LayoutConfig.getDipToPixel(this.context, 2.0F);

		LinearLayout l = new LinearLayout(context);
		l.setPadding(padding, padding, padding, padding);
		l.setBackgroundColor(0xff007dc5);
		l.addView(v);

		int x, y;
		if (this.boundsInView != null) {
			x = (int) (center ? this.boundsInView.left + (this.boundsInView.width() - width) / 2 : this.boundsInView.left + this.boundsInView.width() / 2);
			y = (int) this.boundsInView.top - height;
		} else if (this.pointInView != null) {
			x = (int) (center ? this.pointInView.x - width / 2 : this.pointInView.x);
			y = (int) this.pointInView.y - height;
		} else {
			x = 0;
			y = 0;
		}

		pw = new PopupWindow(l, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		int[] location = new int[2];
		this.pdfView.getLocationInWindow(location);

		x = x + location[0];
		y = y + location[1];

		pw.showAtLocation(this.pdfView, Gravity.TOP | Gravity.LEFT, x, y);
	}

	/**
	 * Receives clicks: onClickMenu gets a menu id and the anchor of the last show call, and
	 * onClickColor gets the chosen color value.
	 */
	public interface AnnotationMenuCallback {
		void onClickMenu(int menuId, RectF boundsInView, PointF pointInView);
		void onClickColor(int colorIndex);
	}
}
