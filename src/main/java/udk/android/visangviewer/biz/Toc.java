/*
 * A node in a table-of-contents tree; parent points up, and isSubList is true only when children
 * is non-empty.
 */
package udk.android.visangviewer.biz;

import java.util.List;

public class Toc {
    public int page;
    public String label;
	public String chapter;
	public String size;

    public Toc parent;
	public List<Toc> children;
	public int depth;
	public boolean isSample;

	public boolean isSubList() {
		return (children != null && !children.isEmpty());
	}
}
