/*
 * Builds a vertical list with one row per reply, added depth-first so that each reply's children
 * follow it, indented by indentStep per level. Each row shows a "re : " label, the contents
 * filling the free width, and the author. Tapping a row passes the reply and onReply to the
 * annotation service and toggles the row's background as feedback.
 */
package udk.android.reader.view.pdf;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.annotation.Reply;
import udk.android.util.ViewUtil;

public class ReplyTreeView extends LinearLayout {
	private PDF pdf;
	private Runnable onReply;
	
	private int verticalPadding;
	private int indentStep;
	
	public ReplyTreeView(final Context context, PDF pdf, List<Reply> reples, Runnable onReply) {
		super(context);
		
		this.pdf = pdf;
		this.onReply = onReply;
		// The dip values are converted to pixels once and reused for every row.
		this.verticalPadding = (int) LibConfiguration.dip2pixel(5f);
		this.indentStep = (int) LibConfiguration.dip2pixel(10f);
		
		this.setOrientation(LinearLayout.VERTICAL);
		
		// Top-level replies start at depth 0.
		for (Reply rpl : reples) {
			addReplyView(context, rpl, 0);
		}
	}
	
	private void addReplyView(final Context context, final Reply reply, int depth) {
		final LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		
		// For example, at depth 2 the left padding is twice indentStep, that is 20dp.
		int left = this.indentStep * depth;
		int top = this.verticalPadding;
		int right = 0;
		int bottom = this.verticalPadding;
		row.setPadding(left, top, right, bottom);
		
		TextView tv1 = new TextView(context);
		tv1.setText("re : ");
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp1.weight = 0.0f;
		row.addView(tv1, lp1);
		
		TextView tv2 = new TextView(context);
		tv2.setText(reply.getContents());
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Weight 1 gives the contents all leftover width, which pushes the author to the right
		// edge.
		lp2.weight = 1.0f;
		row.addView(tv2, lp2);
		
		TextView tv3 = new TextView(context);
		tv3.setText(reply.getAuthor());
		LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp3.weight = 0.0f;
		row.addView(tv3, lp3);
		
		LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		this.addView(row, rowLp);
		
		final ReplyTreeView self = this;
		row.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// onReply is read from the view when the row is clicked.
				pdf.getAnnotationService().uiHandleReply(context, reply, self.onReply);
				ViewUtil.toggleViewBackgroundFor(row, 0x22000000, 200);
			}
		});
		
		// Recursion adds one stack frame per nesting level of the reply tree.
		if (reply.hasReplies()) {
			for (Reply rpl : reply.getReplies()) {
				addReplyView(context, rpl, depth + 1);
			}
		}
	}
}
