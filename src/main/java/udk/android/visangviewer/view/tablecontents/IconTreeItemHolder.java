package udk.android.visangviewer.view.tablecontents;

import udk.android.reader.view.pdf.PDFView;

/**
 * Holds IconTreeItem, the value of an outline node shown with an icon (PdfViewerActivity's
 * convertTreeNode, which nothing calls, makes such nodes).
 */
public class IconTreeItemHolder {

	/** An outline node's value: its icon (a string resource), title, outline entry and extra data. */
	public static class IconTreeItem {
		public int icon;
		public String text;
		public PDFView.Outline outline;
		public Object data;

		public IconTreeItem(int icon, String text, PDFView.Outline outline, Object data) {
			this.icon = icon;
			this.text = text;
			this.outline = outline;
			this.data = data;
		}
	}
}
