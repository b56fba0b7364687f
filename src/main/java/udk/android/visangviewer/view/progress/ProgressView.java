/*
 * Builds one progress row in code and exposes its checkbox, title, page text and more icon as
 * public fields that ProgressListAdapter binds. The row is a padded horizontal strip: a left group
 * with the hidden checkbox and a fixed-width title, a middle group taking the remaining width for
 * the page text, and the more icon at the right end. Every size passes through
 * LayoutConfig.getDipToPixel.
 */
package udk.android.visangviewer.view.progress;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.visang.smart_teaching.R;

import udk.android.visangviewer.conf.LayoutConfig;

public class ProgressView extends RelativeLayout {
	private Context context = null;
	
	public TextView pageTv, titleTv;
	public CheckBox checkbox;
	public ImageView moreIv;
	
	public ProgressView(Context context) {this(context, null);}
	public ProgressView(Context context, AttributeSet attrs) {this(context, attrs, 0);}
	public ProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}
	
	private void init() {
		// The same value pads the strip top and bottom, giving each row equal space above and
		// below its content.
		int metrics = LayoutConfig.getDipToPixel(context, 8.5f);

		LinearLayout ll = new LinearLayout(context);
		ll.setGravity(Gravity.CENTER_VERTICAL);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setPadding(0, metrics, 0, metrics);
		addView(ll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		LinearLayout ll2 = new LinearLayout(context);
		ll2.setGravity(Gravity.CENTER_VERTICAL);
		ll2.setOrientation(LinearLayout.HORIZONTAL);
		{
			ll.addView(ll2, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		{
			LinearLayout dll = new LinearLayout(context);
			dll.setOrientation(LinearLayout.HORIZONTAL);
			dll.setGravity(Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams dllLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			dllLp.leftMargin = LayoutConfig.getDipToPixel(context, 10.0f);
			ll2.addView(dll, dllLp);
			{
				checkbox = new CheckBox(context);
				// Checked state is drawn by the background drawable; the button drawable is set
				// transparent so the stock check mark does not show over it.
				checkbox.setBackgroundResource(R.drawable.btn_popup_tool_check);
				checkbox.setButtonDrawable(getResources().getDrawable(android.R.color.transparent));
				// Hidden from the start; the adapter shows it only while check mode is on.
				checkbox.setVisibility(View.GONE);
				LinearLayout.LayoutParams ccLp = new LinearLayout.LayoutParams(LayoutConfig.getDipToPixel(context, 24.0f), LayoutConfig.getDipToPixel(context, 24.0f));
				ccLp.leftMargin = LayoutConfig.getDipToPixel(context, 8.0f);
				dll.addView(checkbox, ccLp);
			}
			{
				titleTv = new TextView(context);
				titleTv.setText("");
				titleTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.5f);
				titleTv.setTextColor(0xFF3D3D3D);
				titleTv.setTypeface(null, Typeface.BOLD);
				titleTv.setGravity(Gravity.CENTER_VERTICAL);
				// A fixed title width of 90 keeps the page text starting at the same place in
				// every row whatever the title's length.
				LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(LayoutConfig.getDipToPixel(context, 90.0f), LinearLayout.LayoutParams.MATCH_PARENT);
				tvLp.leftMargin = LayoutConfig.getDipToPixel(context, 14.0f);
				dll.addView(titleTv, tvLp);
			}
		
			LinearLayout pll = new LinearLayout(context);
			pll.setOrientation(LinearLayout.HORIZONTAL);
			pll.setGravity(Gravity.CENTER_VERTICAL);
			// Width 0 with weight 1 lets this group take all the width left after the title group,
			// the more icon and the margins, e.g. a 600-pixel strip with 200 pixels used by those
			// gives it 400.
			LinearLayout.LayoutParams pllLp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
			pllLp.leftMargin = LayoutConfig.getDipToPixel(context, 14.0f);
			pllLp.weight = 1.0f;
			ll2.addView(pll, pllLp);
			{
				pageTv = new TextView(context);
				pageTv.setText("");
				// One line ending in an ellipsis, so a long page string is cut inside the weighted
				// group instead of pushing the more icon off the row.
				pageTv.setSingleLine();
				pageTv.setEllipsize(TextUtils.TruncateAt.END);
				pageTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.5f);
				pageTv.setTextColor(0xFF3D3D3D);
				pageTv.setTypeface(null, Typeface.BOLD);
				pageTv.setGravity(Gravity.CENTER_VERTICAL);
				LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				pll.addView(pageTv, tvLp);
			}
			{
				moreIv = new ImageView(context);
				moreIv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				moreIv.setImageResource(R.drawable.btn_popup_bookmark_list_setting);
				LinearLayout.LayoutParams mLp = new LinearLayout.LayoutParams(LayoutConfig.getDipToPixel(context, 39.1f), LayoutConfig.getDipToPixel(context, 68.0f));
				mLp.rightMargin = LayoutConfig.getDipToPixel(context, 7.0f);
				// Left margin copies the right one, giving the icon equal space on both sides.
				mLp.leftMargin = mLp.rightMargin;
				ll2.addView(moreIv, mLp);
			}
		}
	}
}
