/*
 * Builds one list row in code as nested LinearLayouts inside a RelativeLayout and exposes its
 * widgets as public fields for BoardListAdapter to bind. A horizontal container holds a weighted
 * info section and, at the right, a fixed-size more button. The info section holds a left group
 * with the icon and checkbox, a weighted text column with the title label and field, and the
 * confirm button. All sizes are given in dip and converted to pixels by
 * LayoutConfig.getDipToPixel. The field and confirm button start hidden, and the adapter toggles
 * them against the label and more button.
 */
package udk.android.visangviewer.view.board;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.visang.smart_teaching.R;

import udk.android.visangviewer.conf.LayoutConfig;

public class BoardView extends RelativeLayout{
	private Context context = null;
	public ImageView iconIv;
	public CheckBox checkbox;
	public TextView pageTv, titleTv;
	public EditText titleEt;
	public ImageView editConfirmIv;
	public ImageView moreIv;
	
	public BoardView(Context context){
		this(context, null);
	}

	public BoardView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The other constructors delegate here, so init runs on every construction path.
	 */
	public BoardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	private void init() {
		//container
		final int verticalPadding = LayoutConfig.getDipToPixel(context, 8.5f);
		LinearLayout containerLl = new LinearLayout(context);
		containerLl.setGravity(Gravity.CENTER_VERTICAL);
		containerLl.setOrientation(LinearLayout.HORIZONTAL);
		containerLl.setPadding(0, verticalPadding, 0, verticalPadding);
		addView(containerLl, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		
		//contents
		LinearLayout infoLl = new LinearLayout(context);
		infoLl.setGravity(Gravity.CENTER_VERTICAL);
		infoLl.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams infoLlparams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// Weight 1 with wrap width lets the info section take all width left after the more
		// button.
		infoLlparams.weight = 1f;
		containerLl.addView(infoLl, infoLlparams);
		
		//more
		moreIv = new ImageView(context);
		moreIv.setScaleType(ScaleType.FIT_CENTER);
		moreIv.setImageResource(R.drawable.btn_popup_bookmark_list_setting);
		// The more button is 39.1 by 68 dip, with 7 dip on each side.
		LinearLayout.LayoutParams moreIvLlparams = new LinearLayout.LayoutParams(LayoutConfig.getDipToPixel(context, 39.1f), LayoutConfig.getDipToPixel(context, 68.0f));
		moreIvLlparams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		moreIvLlparams.rightMargin = LayoutConfig.getDipToPixel(context, 7.0f);
		// The left margin copies the already converted right margin, so both sides get the same
		// pixel count.
		moreIvLlparams.leftMargin = moreIvLlparams.rightMargin;
		containerLl.addView(moreIv, moreIvLlparams);
		
		LinearLayout leftLl = new LinearLayout(context);
		leftLl.setOrientation(LinearLayout.HORIZONTAL);
		infoLl.addView(leftLl, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		
		// icon
		iconIv = new ImageView(context);
		iconIv.setScaleType(ScaleType.FIT_CENTER);
		iconIv.setImageResource(R.drawable.icon_blackboard_list);
		// The icon and checkbox are both 24 by 24 dip with a 15 dip left margin, so they fill the
		// same slot; the adapter shows only one at a time.
		LinearLayout.LayoutParams leftLlparams = new LinearLayout.LayoutParams(LayoutConfig.getDipToPixel(context, 24.0f), LayoutConfig.getDipToPixel(context, 24.0f));
		leftLlparams.gravity = Gravity.CENTER;
		leftLlparams.leftMargin = LayoutConfig.getDipToPixel(context, 15.0f);
		leftLl.addView(iconIv, leftLlparams);

		// checkbox
		checkbox = new CheckBox(context);
		checkbox.setBackgroundResource(R.drawable.btn_popup_tool_check);
		// A transparent button drawable leaves the background drawable alone to show the checked
		// state.
		checkbox.setButtonDrawable(getResources().getDrawable(android.R.color.transparent));
		// This starting visibility is overridden by the adapter on every bind according to check
		// mode.
		checkbox.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(LayoutConfig.getDipToPixel(context, 24.0f), LayoutConfig.getDipToPixel(context, 24.0f));
		checkBoxParams.gravity = Gravity.CENTER;
		checkBoxParams.leftMargin = LayoutConfig.getDipToPixel(context, 15.0f);
		leftLl.addView(checkbox, checkBoxParams);

		LinearLayout rightLl = new LinearLayout(context);
		rightLl.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams rightLlparams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		rightLlparams.leftMargin = LayoutConfig.getDipToPixel(context, 4.0f);
		// Weight 1 here splits the leftover width with the confirm button when that button is
		// visible.
		rightLlparams.weight = 1f;
		infoLl.addView(rightLl, rightLlparams);
		
		LinearLayout rightUpLl = new LinearLayout(context);
		rightUpLl.setOrientation(LinearLayout.HORIZONTAL);
		rightUpLl.setGravity(Gravity.CENTER_VERTICAL);
		rightLl.addView(rightUpLl, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		
		//titleTv
		titleTv = new TextView(context);
		titleTv.setText("");
		// A single line that is cut with an ellipsis at the end keeps long titles from growing the
		// row.
		titleTv.setSingleLine();
		titleTv.setEllipsize(TruncateAt.END);
		titleTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.5f);
		// The 0xFF alpha byte makes the text color fully opaque.
		titleTv.setTextColor(0xFF3D3D3D);
		titleTv.setTypeface(null, Typeface.BOLD);
		titleTv.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams titleTvParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
		titleTvParams.weight = 1f;
		rightUpLl.addView(titleTv, titleTvParams);

		//titleEt
		titleEt = new EditText(context);
		titleEt.setText("");
		titleEt.setSingleLine();
		titleEt.setGravity(Gravity.CENTER_VERTICAL);
		titleEt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.5f);
		titleEt.setVisibility(View.GONE);
		// Unlike the weighted label, the field has a fixed width of 176 dip.
		LinearLayout.LayoutParams titleEtParams = new LinearLayout.LayoutParams(LayoutConfig.getDipToPixel(context, 176f), FrameLayout.LayoutParams.MATCH_PARENT );
		rightUpLl.addView(titleEt, titleEtParams);

		//editConfirmIv
		editConfirmIv = new ImageView(context);
		editConfirmIv.setScaleType(ScaleType.FIT_CENTER);
		editConfirmIv.setImageResource(R.drawable.btn_popup_bookmark_list_ok);
		editConfirmIv.setVisibility(View.GONE);
		LinearLayout.LayoutParams editConfirmIvParams = new LinearLayout.LayoutParams(LayoutConfig.getDipToPixel(context, 72.0f), LayoutConfig.getDipToPixel(context, 64.0f));
		editConfirmIvParams.leftMargin = LayoutConfig.getDipToPixel(context, 7.0f);
		editConfirmIvParams.rightMargin = editConfirmIvParams.leftMargin;
		editConfirmIvParams.weight = 1f;
		editConfirmIvParams.gravity = Gravity.CENTER_VERTICAL;
		// Added to infoLl rather than the text column, so the 72 by 64 dip button sits to the
		// right of the field and shares leftover width through its weight.
		infoLl.addView(editConfirmIv, editConfirmIvParams);
	}
}
