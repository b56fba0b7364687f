/*
 * One navigation step read from XML attributes, with its link resolved against a base directory;
 * steps sort by ascending order.
 */
package udk.android.visangviewer.biz;

import java.util.Map;

public class Navi implements Comparable<Navi> {
	public int order;
	public int page;
	public String label;
	public String link;
	public String menu;

	public void input(Map<String, String> attribute, String parentPath) {
		if(attribute == null || attribute.isEmpty()) return;

		try {
			// Integer.valueOf throws on a missing or non-numeric value, and the catch then leaves
			// this field and every later field at its default.
			order = Integer.valueOf(attribute.get("order"));
			page = Integer.valueOf(attribute.get("page"));

			label = attribute.get("label");
			link = attribute.get("link");

			if (attribute.get("menu") != null) {
				menu = attribute.get("menu");
			}

			// Example with parent /data/book: ./p/a.html and p/a.html both become
			// /data/book/p/a.html, and /p/a.html also becomes /data/book/p/a.html.
			if(link != null && parentPath != null) {
				if(link.startsWith("./"))
					link = parentPath + link.substring(1);
				else if(!link.startsWith("/"))
					link = parentPath + "/" + link;
				else
					link = parentPath + link;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int compareTo(Navi f) {
		if( f.order > order ) return -1;
		else if( f.order == order) return 0;
		else return 1;
	}
}
