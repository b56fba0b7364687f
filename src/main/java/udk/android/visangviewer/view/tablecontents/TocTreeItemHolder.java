package udk.android.visangviewer.view.tablecontents;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.unnamed.b.atv.model.TreeNode;

import udk.android.reader.view.pdf.PDFView;
import udk.android.visangviewer.biz.Toc;
import udk.android.visangviewer.conf.LayoutConfig;

/**
 * A row of the contents tree: the entry's title indented by its level, with an arrow that shows
 * whether an entry with children is open. The chosen row is shown highlighted.
 */
public class TocTreeItemHolder extends TreeNode.BaseNodeViewHolder<TocTreeItemHolder.TreeItem> {

	private TextView textView;

	public TocTreeItemHolder(Context context) {
		super(context);
	}

	@Override
	public View createNodeView(TreeNode node, TreeItem value) {
		textView = new TextView(context);
		int pad = LayoutConfig.getDipToPixel(context, 10.0f);
		int indent = LayoutConfig.getDipToPixel(context, 20.0f) * Math.max(0, node.getLevel() - 1);
		textView.setPadding(pad + indent, pad, pad, pad);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		if (node.getLevel() <= 1) textView.setTypeface(Typeface.DEFAULT_BOLD);
		textView.setTextColor(new ColorStateList(
				new int[][] {{android.R.attr.state_activated}, {}},
				new int[] {0xff007dc5, 0xff333333}));
		StateListDrawable bg = new StateListDrawable();
		bg.addState(new int[] {android.R.attr.state_activated}, new ColorDrawable(0xffe3f1fa));
		bg.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(0xffeeeeee));
		textView.setBackground(bg);
		showTitle(node.isExpanded());
		return textView;
	}

	@Override
	public void toggle(boolean active) {
		showTitle(active);
	}

	private void showTitle(boolean expanded) {
		TreeItem item = (TreeItem) mNode.getValue();
		String arrow = mNode.getChildren().isEmpty() ? "" : (expanded ? "\u25BE " : "\u25B8 ");
		textView.setText(arrow + (item == null || item.text == null ? "" : item.text));
	}

	/** The value of a contents node: its title and the PDF outline entry or config.xml TOC entry it opens. */
	public static class TreeItem {
		public String text;
		public PDFView.Outline outline;
		public Toc toc;

		public TreeItem(String text, PDFView.Outline outline, Toc toc) {
			this.text = text;
			this.outline = outline;
			this.toc = toc;
		}
	}
}
