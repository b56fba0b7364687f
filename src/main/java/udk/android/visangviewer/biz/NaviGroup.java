/*
 * A named group of outlines; input copies only the value attribute and leaves the outline list
 * unset.
 */
package udk.android.visangviewer.biz;

import java.util.List;
import java.util.Map;

public class NaviGroup {
	public String value;
	public List<Outline> outlineList;

	public void input(Map<String, String> attribute) {
		if(attribute == null || attribute.isEmpty()) return;
		try {
			value = attribute.get("value");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
