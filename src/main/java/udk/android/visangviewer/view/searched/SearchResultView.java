/*
 * Builds one search-result row in code and exposes the page title, count, thumbnail and snippet
 * container as public fields that SearchResultListAdapter fills. The row is a padded vertical
 * layout holding one horizontal strip: a fixed-size thumbnail column on the left and a content
 * column taking the rest of the width. The content column stacks a header with the title at left
 * and the count at right, a thin divider, and the container that receives the snippet block.
 */
package udk.android.visangviewer.view.searched;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import udk.android.visangviewer.conf.LayoutConfig;

public class SearchResultView extends LinearLayout {
	private Context context = null;
	
	public TextView pageTv, countTv;
	public ImageView thumbnailIv;
	public LinearLayout textLayout;
	
	public SearchResultView(Context context) {this(context, null);}
	public SearchResultView(Context context, AttributeSet attrs) {this(context, attrs, 0);}
	public SearchResultView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}
	
	private void init() {
		int leftMargin = LayoutConfig.getDipToPixel(context, 10.0f);
		int topMargin = LayoutConfig.getDipToPixel(context, 20.0f);
		setOrientation(LinearLayout.VERTICAL);
		// Padding of 10 on the sides and 20 top and bottom, each via getDipToPixel, sets the gap
		// between rows.
		setPadding(leftMargin, topMargin, leftMargin, topMargin);

		LinearLayout ll2 = new LinearLayout(context);
		ll2.setOrientation(LinearLayout.HORIZONTAL);
		{
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			addView(ll2, llp);
		}

		LinearLayout thumbnailLayout = new LinearLayout(context);
		thumbnailLayout.setGravity(Gravity.TOP);
		thumbnailLayout.setOrientation(LinearLayout.VERTICAL);
		{
			// The thumbnail column is fixed at 110 by 145 whatever the image, so the text column
			// starts at the same place in every row.
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutConfig.getDipToPixel(context, 110.0f), LayoutConfig.getDipToPixel(context, 145.0f));
			ll2.addView(thumbnailLayout, llp);
		}
		
		// border
		int borderPadding = LayoutConfig.getDipToPixel(context, 1.0f);
		RelativeLayout borderLayout = new RelativeLayout(context);
		// The light gray background showing through the 1-unit padding forms the thumbnail's
		// border.
		borderLayout.setPadding(borderPadding, borderPadding, borderPadding, borderPadding);
		borderLayout.setBackgroundColor(Color.LTGRAY);
		{
			LinearLayout.LayoutParams rllp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			thumbnailLayout.addView(borderLayout, rllp);
		}
		
		{
			thumbnailIv = new ImageView(context);
			// FIT_XY stretches the bitmap to the view bounds without keeping its aspect ratio.
			thumbnailIv.setScaleType(ImageView.ScaleType.FIT_XY);
			RelativeLayout.LayoutParams ivLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			ivLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			borderLayout.addView(thumbnailIv, ivLp);
		}

		LinearLayout contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		{
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			llp.leftMargin = leftMargin;
			// Weight 1 gives the content column the width left after the thumbnail column and its
			// left margin.
			llp.weight = 1.0f;
			ll2.addView(contentLayout, llp);
		}
		
		RelativeLayout rl = new RelativeLayout(context);
		{
			LinearLayout.LayoutParams rllp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			contentLayout.addView(rl, rllp);
		}
		{
			pageTv = new TextView(context);
			pageTv.setTextColor(0xFF3D3D3D);
			// The single-argument setTextSize takes scaled pixels, unlike the dip sizes set in
			// ProgressView.
			pageTv.setTextSize(17);
			pageTv.setTypeface(null, Typeface.BOLD);
			pageTv.setText("");
			RelativeLayout.LayoutParams tLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			tLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			tLp.addRule(RelativeLayout.CENTER_VERTICAL);
			rl.addView(pageTv, tLp);
		}
		{
			countTv = new TextView(context);
			countTv.setTextColor(0xFF007DC5);
			countTv.setTextSize(17);
			countTv.setTypeface(null, Typeface.BOLD);
			countTv.setText("");
			RelativeLayout.LayoutParams tLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Title sits at the left and count at the right, both centered vertically in the
			// header.
			tLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			tLp.addRule(RelativeLayout.CENTER_VERTICAL);
			rl.addView(countTv, tLp);
		}
		
		View v = new View(context);
		v.setBackgroundColor(0xFFE4E4E4);
		LinearLayout.LayoutParams vLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LayoutConfig.getDipToPixel(context, 1.0f));
		vLp.topMargin = LayoutConfig.getDipToPixel(context, 6.0f);
		contentLayout.addView(v, vLp);
		
		// Left empty here; the adapter swaps in a new snippet block as its child on each bind.
		textLayout = new LinearLayout(context);
		textLayout.setOrientation(LinearLayout.VERTICAL);
		{
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			contentLayout.addView(textLayout, lp);
		}
	}
}
