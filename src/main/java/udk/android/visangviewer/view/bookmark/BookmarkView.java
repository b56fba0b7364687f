/*
 * Builds in code the widget tree for one bookmark row and exposes its widgets as public fields for
 * BookmarkListAdapter to bind. A horizontal row holds a weighted main area and a trailing more
 * button. The main area holds a checkbox and a text column: the column's first line carries page,
 * title, an edit field and a confirm button, and its second line carries the date. The edit field
 * and confirm button start hidden, and the adapter switches visibility per item. Sizes are given
 * in dp and converted through LayoutConfig.getDipToPixel.
 */
package udk.android.visangviewer.view.bookmark;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.visang.smart_teaching.R;

import udk.android.visangviewer.conf.LayoutConfig;

public class BookmarkView extends RelativeLayout {
	private Context context = null;

    // List item
	public CheckBox checkbox;
	public TextView pageTv;
	public TextView titleTv;
	public EditText titleEt;			// Edit mode - bookmark list
	public ImageView editConfirmIv;		// Complete button - Edit mode - bookmark list
	public TextView datetimeTv;
	public ImageView moreIv;			// more button

	public BookmarkView(Context context) {
		// Both shorter constructors delegate here, so init runs exactly once whichever constructor
		// is used.
		this(context, null);
	}

	public BookmarkView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BookmarkView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	private void init() {
		// The same value is used as top and bottom padding of the row, giving every item the same
		// vertical spacing.
		int paddingPx = LayoutConfig.getDipToPixel(context, 8.5f);

		// Create base linear layout.
		LinearLayout baseLayout = new LinearLayout(context);
		baseLayout.setGravity(Gravity.CENTER_VERTICAL);
		baseLayout.setOrientation(LinearLayout.HORIZONTAL);
		baseLayout.setPadding(0, paddingPx, 0, paddingPx);

		// The base row spans the full width, so the more button added to it can sit at the right
		// edge.
		addView(baseLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// Main linear layout
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setGravity(Gravity.CENTER_VERTICAL);
		mainLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams mainlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// With weight 1, the main area takes whatever width the more button leaves, which pushes
		// the button to the end of the row.
		mainlp.weight = 1;
		baseLayout.addView(mainLayout, mainlp);
		
		// Setting (more) button for edit mode
		moreIv = new ImageView(context);
		moreIv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		moreIv.setImageResource(R.drawable.btn_popup_bookmark_list_setting);
		LinearLayout.LayoutParams moreIvlp = new LinearLayout.LayoutParams(LayoutConfig.getDipToPixel(context, 39.1f),
				LayoutConfig.getDipToPixel(context, 68f));
		moreIvlp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		// The left margin is copied from the right one, so the more button has equal space on both
		// sides.
		moreIvlp.rightMargin = LayoutConfig.getDipToPixel(context, 7f);
		moreIvlp.leftMargin = moreIvlp.rightMargin;
		baseLayout.addView(moreIv, moreIvlp);
		
		// Create check-box layout.
		LinearLayout.LayoutParams llp;
		LinearLayout checkboxLayout = new LinearLayout(context);
		checkboxLayout.setOrientation(LinearLayout.HORIZONTAL);
		mainLayout.addView(checkboxLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// create check box.
		checkbox = new CheckBox(context);
		checkbox.setBackgroundResource(R.drawable.btn_popup_tool_check);
		// The transparent button drawable removes the default check mark, so only the background
		// drawable is drawn for the box.
		checkbox.setButtonDrawable(getResources().getDrawable(android.R.color.transparent));
		// Starts visible; the adapter hides it on every bind while check mode is off.
		checkbox.setVisibility(View.VISIBLE);

		llp = new LinearLayout.LayoutParams(LayoutConfig.getDipToPixel(context, 24f), LayoutConfig.getDipToPixel(context, 24f));
		llp.leftMargin = LayoutConfig.getDipToPixel(context, 16f);
		llp.gravity = Gravity.CENTER;

		checkboxLayout.addView(checkbox, llp);

		// Create text label area. 
		LinearLayout textLayout = new LinearLayout(context);
		textLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams textLotParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textLotParams.leftMargin = LayoutConfig.getDipToPixel(context, 16f);
		// Weight 1 lets the text column fill the main area after the checkbox, so long titles end
		// before the more button.
		textLotParams.weight = 1;

		mainLayout.addView(textLayout, textLotParams);

		// Page information.
		LinearLayout hl1 = new LinearLayout(context);
		hl1.setOrientation(LinearLayout.HORIZONTAL);
		textLayout.addView(hl1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// Data and time label.
		LinearLayout hl2 = new LinearLayout(context);
		hl2.setOrientation(LinearLayout.HORIZONTAL);
		textLayout.addView(hl2, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// Page
		pageTv = new TextView(context);
		pageTv.setText("");
		pageTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.5f);
		pageTv.setTextColor(0xff3d3d3d);
		pageTv.setTypeface(null, Typeface.BOLD);
		pageTv.setGravity(Gravity.CENTER_VERTICAL);
		// A fixed 90dp width keeps the page column the same width in every row, so titles start at
		// the same horizontal position.
		LinearLayout.LayoutParams pagelp = new LinearLayout.LayoutParams(LayoutConfig.getDipToPixel(context, 90f), ViewGroup.LayoutParams.MATCH_PARENT);
		pagelp.rightMargin = LayoutConfig.getDipToPixel(context, 6f);
		hl1.addView(pageTv, pagelp);
		
		// Title.
		titleTv = new TextView(context);
		titleTv.setText("");
		// The title stays on one line and is cut with an ellipsis at the end instead of growing
		// the row's height.
		titleTv.setSingleLine();
		titleTv.setEllipsize(TextUtils.TruncateAt.END);
		titleTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.5f);
		titleTv.setTextColor(0xff3d3d3d);
		titleTv.setTypeface(null, Typeface.BOLD);
		titleTv.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams titlelp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		titlelp.weight = 1;
		hl1.addView(titleTv, titlelp);

		// Title (edit mode) - EditText
		titleEt = new EditText(context);
		titleEt.setText("");
		titleEt.setSingleLine();
		titleEt.setGravity(Gravity.CENTER_VERTICAL);
		titleEt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.5f);
		// Hidden by default, so a new row shows the plain title until the adapter applies an item
		// in edit mode.
		titleEt.setVisibility(View.GONE);
		// A fixed 200dp width keeps the edit field the same size whatever the title length.
		LinearLayout.LayoutParams titleEtlp = new LinearLayout.LayoutParams(LayoutConfig.getDipToPixel(context, 200f), ViewGroup.LayoutParams.MATCH_PARENT);
		hl1.addView(titleEt, titleEtlp);

		// Confirm (edit mode)
		editConfirmIv = new ImageView(context);
		editConfirmIv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		editConfirmIv.setImageResource(R.drawable.btn_popup_bookmark_list_ok);
		editConfirmIv.setVisibility(View.GONE);
		LinearLayout.LayoutParams confirmIvlp = new LinearLayout.LayoutParams(LayoutConfig.getDipToPixel(context, 72f), LayoutConfig.getDipToPixel(context, 64f));
		confirmIvlp.leftMargin = LayoutConfig.getDipToPixel(context, 7f);
		confirmIvlp.rightMargin = confirmIvlp.leftMargin;
		// Weight 1 shares spare width in the first line with titleTv. In edit mode titleTv is
		// gone, so the confirm button takes the width left after the fixed-size edit field.
		confirmIvlp.weight = 1;
		confirmIvlp.gravity = Gravity.CENTER_VERTICAL;
		hl1.addView(editConfirmIv, confirmIvlp);
		
		// Data and time label.
		datetimeTv = new TextView(context);
		datetimeTv.setText("");
		datetimeTv.setGravity(Gravity.CENTER_VERTICAL);
		// The date line has a fixed 19dp height and the default text size, since no size is set
		// here.
		LinearLayout.LayoutParams datetimelp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LayoutConfig.getDipToPixel(context, 19f));
		hl2.addView(datetimeTv, datetimelp);
	}
	

}
