/*
 * Parses a navigation XML whose root tag must be visang and keeps its title, its top-menu flag and
 * its navigation groups, keyed by each group's value. The constructor runs init, which checks and
 * parses the file; analysis then walks the root's children and builds each group's outlines, with
 * their steps sorted by order. previousStep, currentStep, nextStep and getNaviType look for steps
 * whose resolved link is a suffix of the caller's link. getNumberOfPages counts a PDF's pages
 * separately, using PDFBox.
 */
package udk.android.visangviewer.biz;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;

import udk.android.visangviewer.utils.LogEx;
import udk.android.visangviewer.utils.TextUtil;
import udk.android.visangviewer.utils.XmlConverter;
import udk.android.visangviewer.utils.XmlElement;

public class PopupNavigator {

	final String TAG = this.getClass().getSimpleName();

	private XmlConverter xmlUtil = null;
	private List<XmlElement> elementList = null;

	private String title = null;
	private boolean showTopMenu = false;
	private String xmlDirectoryPath = null;

	/**
	 * Created lazily by the first navi_group, so it stays null when the XML has none; a group with
	 * the same value as an earlier one replaces it.
	 */
	private Map<String, NaviGroup> navigatorMap = null;    // groupName, NaviGroup

	public PopupNavigator(String xmlPath) throws Exception {
		init(xmlPath);
	}

	private void init(String xmlPath) throws Exception {
		if (!new File(xmlPath).exists()) {
			throw new Exception("no xml");
		}


		// Step links are resolved against this directory, so a caller's link must end with that
		// full path to match.
		xmlDirectoryPath = new File(xmlPath).getParent();

		xmlUtil = new XmlConverter();
		elementList = xmlUtil.parse(xmlPath);

		if(elementList == null || elementList.size() == 0) {
			throw new Exception("invalidate xml");
		}

		XmlElement rootElement = elementList.get(0);
		if(rootElement == null || !"visang".equalsIgnoreCase(rootElement.getTagName().trim())) {
			throw new IOException("Error while importing xml document, root should be 'visang' and not '" + rootElement.getTagName() + "'");
		}

		// Only the root's direct children are scanned from here on.
		elementList = rootElement.getChildren();

		analysis();
	}

	private void analysis() {
		for (XmlElement xmlElement : elementList) {
			String tag = xmlElement.getTagName().trim();

			if ("title".equalsIgnoreCase(tag)) {
				title = xmlElement.getTextContent();
			} else if ("show_top_menu".equalsIgnoreCase(tag)) {
				// Any text other than true, in any case, leaves the flag false.
				if (TextUtil.getEmptyIfNull(xmlElement.getTextContent()).equalsIgnoreCase("true")) {
					showTopMenu = true;
				}
			} else if ("navi_group".equalsIgnoreCase(tag)) {
				analysisNaviGroup(xmlElement);
			}
		}
	}

	private void analysisNaviGroup(XmlElement groupElement) {
		if(navigatorMap == null) navigatorMap = new HashMap<String, NaviGroup>();

		NaviGroup naviGroup = new NaviGroup();
		naviGroup.value = groupElement.getAttribute().get("value");
		naviGroup.outlineList = new ArrayList<>();

		for(XmlElement outlineElement : groupElement.getChildren()) {
			Outline outline = new Outline();
			outline.input(outlineElement.getAttribute());
			outline.naviList = new ArrayList<Navi>();

			analysisNavi(outline.naviList, outlineElement);
			// Sorting by order lets the backward and forward scans in getOrder treat list position
			// as step order.
			Collections.sort(outline.naviList);

			naviGroup.outlineList.add(outline);
		}

		navigatorMap.put(naviGroup.value, naviGroup);
	}

	private void analysisNavi(List<Navi> naviList, XmlElement outlineElement) {
		for(XmlElement naviElement : outlineElement.getChildren()) {

			// Children without an attribute map are skipped instead of being added as empty steps.
			if (naviElement.getAttribute() == null)
				continue;

			Navi navi = new Navi();
			navi.input(naviElement.getAttribute(), xmlDirectoryPath);
			naviList.add(navi);
		}
	}

	public String getTitle() {
		return title;
	}

	public boolean isShowTopMenu() {
		return showTopMenu;
	}

	public Map<String, NaviGroup> getNavigatorMap() {
		return navigatorMap;
	}

	public NaviGroup getNaviGroup(String naviType) {
		return (navigatorMap == null) ? null : navigatorMap.get(naviType);
	}

	public Navi previousStep(String link, String naviType) {
		if (link == null)
			return null;

		// When no type is given and there is exactly one group, that group is used; otherwise the
		// key falls back to normal.
		if (naviType == null && navigatorMap != null && navigatorMap.size() == 1) {
			naviType = navigatorMap.keySet().iterator().next();
		}

		return getOrder(false, link, (naviType == null) ? "normal" : naviType);
	}

	/**
	 * Scans every outline in the group. Within one outline it finds the step matching link and
	 * returns the nearest step in the scan direction with a smaller order (backward) or a larger
	 * order (forward). Example with orders 1, 2, 3 and a link matching 2: backward passes 3,
	 * matches 2 and returns 1; forward passes 1, matches 2 and returns 3. A match in a later
	 * outline overwrites rtn, and null means either no match or no neighbouring step.
	 */
	private Navi getOrder(boolean isAscending, String link, String naviType) {
		Navi rtn = null;

		NaviGroup naviGroup = getNaviGroup(naviType);
		if (naviGroup != null && naviGroup.outlineList != null) {
			for (Outline outline : naviGroup.outlineList) {
				if (outline.naviList == null)
					continue;

				// Reset for each outline, so a match in one outline never picks a neighbour from
				// another outline.
				int order = -1;
				if (!isAscending) {
					for (int i = outline.naviList.size(); i > 0; i--) {
						Navi p = outline.naviList.get(i - 1);
						if (p.link != null && link.endsWith(p.link)) {
							order = p.order;
						}

						if (order >= 0 && p.order < order) {
							rtn = p;
							break;
						}
					}
				} else {
					for (int i = 0; i < outline.naviList.size(); i++) {
						Navi p = outline.naviList.get(i);
						if (p.link != null && link.endsWith(p.link)) {
							order = p.order;
						}

						if (order >= 0 && p.order > order) {
							rtn = p;
							break;
						}
					}
				}
			}
		}

		return rtn;
	}

	public Navi nextStep(String link, String naviType) {
		if (link == null)
			return null;

		if (naviType == null && navigatorMap != null && navigatorMap.size() == 1) {
			naviType = navigatorMap.keySet().iterator().next();
		}

		return getOrder(true, link, (naviType == null) ? "normal" : naviType);
	}

	/**
	 * Returns the first matching step across the group's outlines, taken in outline order and then
	 * list order.
	 */
	public Navi currentStep(String link, String naviType) {
		Navi rtn = null;
		if (link == null) return rtn;

		if (naviType == null && navigatorMap != null && navigatorMap.size() == 1) {
			naviType = navigatorMap.keySet().iterator().next();
		}

		naviType = (naviType == null) ? "normal" : naviType;

		NaviGroup naviGroup = getNaviGroup(naviType);

		boolean isBreak = false;

		if(naviGroup != null && naviGroup.outlineList != null) {
			for (Outline outline : naviGroup.outlineList) {
				if (outline.naviList == null) continue;

				for (int i = 0 ; i < outline.naviList.size() ; i++) {
					Navi p = outline.naviList.get(i);
					if (p.link != null && link.endsWith(p.link)) {
						isBreak = true;
						rtn = outline.naviList.get(i);
						break;
					}
				}

				if(isBreak) break;
			}
		}

		return rtn;
	}

	/**
	 * With a single group, its key is returned without checking link. Otherwise the first group
	 * that holds a matching step wins, in HashMap iteration order, and null means no group
	 * matches.
	 */
	public String getNaviType(String link) {
		if(navigatorMap != null && navigatorMap.size() == 1) {
			return navigatorMap.keySet().iterator().next();
		} else if (navigatorMap != null) {
			for(String key : navigatorMap.keySet()) {
				NaviGroup naviGroup = navigatorMap.get(key);
				if(naviGroup != null && naviGroup.outlineList != null) {
					for (Outline outline : naviGroup.outlineList) {
						if (outline.naviList == null) continue;

						for (int i = 0; i < outline.naviList.size(); i++) {
							Navi p = outline.naviList.get(i);
							if (p.link != null && link.endsWith(p.link)) {
								return key;
							}
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Returns the page count, or 0 when the file cannot be opened or parsed; the count is read
	 * before the finally block closes the stream and the document.
	 */
	public int getNumberOfPages(String pdfPath) {
		PDDocument pdfDocument = null;
		FileInputStream fis = null;

		try
		{
			fis = new FileInputStream(pdfPath);
			PDFParser parser = new PDFParser(fis, null);
			parser.parse();
			pdfDocument = parser.getPDDocument();
			return pdfDocument.getNumberOfPages();
		}
		catch (IOException e)
		{
			LogEx.e(TAG, e.toString());
		}
		finally
		{
			if (fis != null) try { fis.close(); } catch (IOException e) {}
			if (pdfDocument != null) try { pdfDocument.close(); } catch (IOException e) {}
		}

		return 0;
	}

}
