/*
 * Builds one link list row entirely in code and exposes its widgets as public fields that
 * MylinkListAdapter copies into its ViewHolder. A horizontal row holds a weighted content area and
 * a fixed-size more button at the right. The content area holds an icon slot, a weighted title
 * column and a confirm button. The checkbox, the title edit field and the confirm button start
 * hidden; the adapter shows them for check mode or an item's edit mode. The icon and checkbox get
 * the same size and margin, so swapping one for the other leaves the title where it was.
 */
package udk.android.visangviewer.view.mylink;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.visang.smart_teaching.R;

import udk.android.visangviewer.conf.LayoutConfig;

/**
 * 마이링크 목록의 아이템에 대한 레이아웃
 * 
 */
public class MylinkView extends RelativeLayout {

	private Context context = null;

	/**
	 * Public so the adapter can read each widget once when it builds the row.
	 */
	public ImageView iconIv = null;
	public CheckBox checkbox = null;
	public TextView titleTv = null;
	public EditText titleEt = null;
	public ImageView editConfirmIv = null;
	public ImageView moreIv = null;
	public TextView pageTv = null;
	public TextView urlTv = null;
	public EditText urlEt = null;

	public MylinkView(Context context) {
		this(context, null);
	}

	public MylinkView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MylinkView(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		this.context = context;

		init();
	}

	@SuppressWarnings("deprecation")
	private void init() {
		// Same value is used for the top and bottom padding of the row.
		int cv_14Padding = LayoutConfig.getDipToPixel(context, 8.5f);

		// contents layout
		LinearLayout contentsLayout = new LinearLayout(context);
		contentsLayout.setGravity(Gravity.CENTER_VERTICAL);
		contentsLayout.setOrientation(LinearLayout.HORIZONTAL);
		contentsLayout.setPadding(0, cv_14Padding, 0, cv_14Padding);
		// Full row width, height following content.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,	LinearLayout.LayoutParams.WRAP_CONTENT);
		addView(contentsLayout, lp);

		// content layout
		LinearLayout contentLayout = new LinearLayout(context);
		contentLayout.setGravity(Gravity.CENTER_VERTICAL);
		contentLayout.setOrientation(LinearLayout.HORIZONTAL);
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Weight 1 gives the content area all width left over after the more button and its
		// margins.
		lp.weight = 1;
		contentsLayout.addView(contentLayout, lp);

		// more image view
		moreIv = new ImageView(context);
		moreIv.setScaleType(ScaleType.FIT_CENTER);
		moreIv.setImageResource(R.drawable.btn_popup_bookmark_list_setting);
		// The more button's size is fixed, so the title column absorbs any change in row width.
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutConfig.getDipToPixel(context, 39.1f), LayoutConfig.getDipToPixel(context, 68f));
		lp2.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		lp2.rightMargin = LayoutConfig.getDipToPixel(context, 7f);
		// Equal margins on both sides of the more button.
		lp2.leftMargin = lp2.rightMargin;
		contentsLayout.addView(moreIv, lp2);

		// check and icon layout
		LinearLayout contentFrameLayout = new LinearLayout(context);
		contentFrameLayout.setOrientation(LinearLayout.HORIZONTAL);
		contentLayout.addView(contentFrameLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// icon image view
		iconIv = new ImageView(context);
		iconIv.setScaleType(ScaleType.FIT_CENTER);
		iconIv.setImageResource(R.drawable.icon_popup_link_mylink);
		// Icon slot: 24 by 24 with a 15 left margin, the same values the checkbox below uses.
		lp2 = new LinearLayout.LayoutParams(LayoutConfig.getDipToPixel(context, 24f), LayoutConfig.getDipToPixel(context, 24f));
		lp2.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
		lp2.leftMargin = LayoutConfig.getDipToPixel(context, 15f);
		contentFrameLayout.addView(iconIv, lp2);
		
		// check image view
		checkbox = new CheckBox(context);
		checkbox.setBackgroundResource(R.drawable.btn_popup_tool_check);
		// A transparent button drawable leaves only the background drawable to show the checked
		// state.
		checkbox.setButtonDrawable(getResources().getDrawable(android.R.color.transparent));
		// Hidden by default; the adapter shows it only in check mode and hides the icon in its
		// place.
		checkbox.setVisibility(View.GONE);
		LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(LayoutConfig.getDipToPixel(context, 24f), LayoutConfig.getDipToPixel(context, 24f));
		lp5.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
		lp5.leftMargin = LayoutConfig.getDipToPixel(context, 15f);
		contentFrameLayout.addView(checkbox, lp5);

		// title layout
		LinearLayout titleLayout = new LinearLayout(context);
		titleLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams cv_width_1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		cv_width_1.leftMargin = LayoutConfig.getDipToPixel(context, 4f);
		// Weight 1 lets the title column fill the content area next to the icon slot.
		cv_width_1.weight = 1;
		contentLayout.addView(titleLayout, cv_width_1);

		// link title layout
		LinearLayout linkTitleLayout = new LinearLayout(context);
		linkTitleLayout.setOrientation(LinearLayout.HORIZONTAL);
		linkTitleLayout.setGravity(Gravity.CENTER_VERTICAL);
		titleLayout.addView(linkTitleLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// link title
		titleTv = new TextView(context);
		titleTv.setText("");
		// Single line with an end ellipsis, so long titles are cut off rather than making the row
		// taller.
		titleTv.setSingleLine();
		titleTv.setEllipsize(TruncateAt.END);
		titleTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.5f);
		// Opaque ARGB color with full alpha.
		titleTv.setTextColor(0xFF3D3D3D);
		titleTv.setTypeface(null, Typeface.BOLD);
		titleTv.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams lp03 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Weight 1 makes the label take the width of its line while the edit field is gone.
		lp03.weight = 1;
		linkTitleLayout.addView(titleTv, lp03);

		// edit text
		final EditText titleEt = new EditText(context);
		titleEt.setText("");
		titleEt.setSingleLine();
		titleEt.setGravity(Gravity.CENTER_VERTICAL);
		titleEt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.5f);
		// Hidden until the adapter puts the item into edit mode, when it takes the label's place.
		titleEt.setVisibility(View.GONE);
		// Fixed width, unlike the weighted label it replaces.
		LinearLayout.LayoutParams lp_w = new LinearLayout.LayoutParams(LayoutConfig.getDipToPixel(context, 176f), LayoutParams.MATCH_PARENT);
		linkTitleLayout.addView(titleEt, lp_w);
		
		// Published through the field only after its setup is complete.
		this.titleEt = titleEt;

		// edit image view
		editConfirmIv = new ImageView(context);
		editConfirmIv.setScaleType(ScaleType.FIT_CENTER);
		editConfirmIv.setImageResource(R.drawable.btn_popup_bookmark_list_ok);
		// Shown only in edit mode, together with the title edit field.
		editConfirmIv.setVisibility(View.GONE);
		LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(LayoutConfig.getDipToPixel(context, 72f), LayoutConfig.getDipToPixel(context, 64f));
		lp4.leftMargin = LayoutConfig.getDipToPixel(context, 7f);
		lp4.rightMargin = lp4.leftMargin;
		// Weight 1 makes it share leftover width with the title column when visible; while gone it
		// takes no space.
		lp4.weight = 1;
		lp4.gravity = Gravity.CENTER_VERTICAL;
		contentLayout.addView(editConfirmIv, lp4);	
	}
	

}
