/*
 * One outline entry holding depth, page and label from XML attributes, plus its list of navigation
 * steps; a missing or non-numeric depth or page stops the later fields from being filled.
 */
package udk.android.visangviewer.biz;

import java.util.List;
import java.util.Map;

public class Outline {
	public int depth;
	public int page;
	public String label;
	public List<Navi> naviList;

	public void input(Map<String, String> attribute) {
		if(attribute == null || attribute.isEmpty()) return;
		try {
			depth = Integer.valueOf(attribute.get("depth"));
			page = Integer.valueOf(attribute.get("page"));
			label = attribute.get("label");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
