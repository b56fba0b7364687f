/*
 * Reads a book settings XML with the root visang and keeps its subject, grade, type and textbook
 * code, its feature flags, and the table of contents for one PDF. The constructor checks the file
 * and the root, then analysis reads each child tag and builds the Toc tree through the recursive
 * getTocList. Any feature flag left unset in the XML gets a default chosen from the type value
 * after all tags have been read. The getters only return what the constructor stored.
 */
package udk.android.visangviewer.biz;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import udk.android.visangviewer.utils.TextUtil;
import udk.android.visangviewer.utils.XmlConverter;
import udk.android.visangviewer.utils.XmlElement;

public class TocStore {

    final String TAG = this.getClass().getSimpleName();

	private XmlConverter xmlUtil = null;
	/**
	 * Starts empty and is replaced only when a toc_list for this PDF is found.
	 */
	private List<Toc> outlineList = null;

	/**
	 * Set from an exceptPage tag at any depth of the matching toc list; a later tag overwrites an
	 * earlier one, and both values stay null when there is none.
	 */
	private String exceptpagestart;
	private String exceptpageend;
	private String grade;
	private String subject;
	private String type;
	private String textbookcode;
	private boolean onePageView = false;
	private boolean showNaviMenu = false; 	//네비게이션 버튼
	private boolean dictionary = false;		//전자사전
	private boolean course = false;			//코스별 학습

	public TocStore(String pdfPath, String xmlPath) throws Exception {
	    if (!new File(xmlPath).exists()) {
            throw new Exception("no xml");
        }

		xmlUtil = new XmlConverter();
		outlineList = new ArrayList<Toc>();

		List<XmlElement> elementList = xmlUtil.parse(xmlPath);

		if(elementList == null || elementList.size() == 0) {
            throw new Exception("invalidate xml");
		}

		XmlElement rootElement = elementList.get(0);

		if(rootElement == null || !"visang".equalsIgnoreCase(rootElement.getTagName().trim())) {
            throw new IOException("Error while importing xml document, root should be 'visang' and not '" + rootElement.getTagName() + "'");
        }

		analysis(rootElement.getChildren(), pdfPath);
	}

	private void analysis(List<XmlElement> elementList, String pdfPath) {

		// These record whether each flag tag was present, so a type-based default below never
		// overrides a value written in the XML.
		boolean isOnePageView = false;
		boolean isShowNaviMenu = false;
		boolean isDictionary = false;
		boolean isCourse = false;
		boolean isTocFound = false;

		for(XmlElement e : elementList) {
			String tag = TextUtil.getEmptyIfNull(e.getTagName());

			if ("subject".equalsIgnoreCase(tag)) {
				subject = TextUtil.getEmptyIfNull(e.getTextContent());
			} else if ("grade".equalsIgnoreCase(tag)) {
				grade = TextUtil.getEmptyIfNull(e.getTextContent());
            } else if ("type".equalsIgnoreCase(tag)) {
				type = TextUtil.getEmptyIfNull(e.getTextContent());
            } else if ("textbook_code".equalsIgnoreCase(tag)) {
				// Read from the value attribute, not from the tag text.
				textbookcode = e.getAttribute().get("value");
        	} else if ("one_page_view".equalsIgnoreCase(tag)) {
				onePageView = TextUtil.getEmptyIfNull(e.getTextContent()).equalsIgnoreCase("true");
				isOnePageView = true;
        	} else if ("show_navi_menu".equalsIgnoreCase(tag)) {
				showNaviMenu = TextUtil.getEmptyIfNull(e.getTextContent()).equalsIgnoreCase("true");
				isShowNaviMenu = true;
        	} else if ("dictionary".equalsIgnoreCase(tag)) {
				dictionary = TextUtil.getEmptyIfNull(e.getTextContent()).equalsIgnoreCase("true");
				isDictionary = true;
        	} else if ("course".equalsIgnoreCase(tag)) {
				course = TextUtil.getEmptyIfNull(e.getTextContent()).equalsIgnoreCase("true");
				isCourse = true;
        	} else if ("toc_list".equalsIgnoreCase(tag)) {
				String src = e.getAttribute().get("filename");
				if(!TextUtils.isEmpty(src)) {
                    // Only the first toc_list whose filename equals pdfPath, ignoring case, is
                    // used; pdfPath is compared as a whole string, so the XML must hold exactly
                    // that path.
                    if (!isTocFound && pdfPath.equalsIgnoreCase(src)) {
                        outlineList = getTocList(null, e.getChildren());
                        isTocFound = true;
                    }
				}
			}
        }

        // 값이 명시되지 않은 경우 type 에 따라 기본값 적용
        if (!isOnePageView && "COMMON2_4_2_5".equalsIgnoreCase(type)) {
            onePageView = true;
        }

        // Defaults are applied after the loop, so a type tag that appears after the flag tags
        // still counts.
        if (!isShowNaviMenu && ("COMMON2_1_2_1".equalsIgnoreCase(type)
                || "ENGLISH1_2_3_2".equalsIgnoreCase(type)
                || "ENGLISH2_3_4_3".equalsIgnoreCase(type)
                || "COMMON2_1_2_4".equalsIgnoreCase(type))) {
            showNaviMenu = true;
        }

        // This one type code turns on both the navigation menu and the dictionary by default.
        if(!isDictionary && "COMMON2_1_2_4".equalsIgnoreCase(type)) {
			dictionary = true;
		}

		if(!isCourse && "COMMON1_1_1_5".equalsIgnoreCase(type)) {
			course = true;
		}
	}

	/**
	 * Builds Toc nodes from toc elements in document order, recursing into any element that has
	 * children and linking each node to parent; tags other than toc and exceptPage are ignored.
	 */
	private List<Toc> getTocList(Toc parent, List<XmlElement> elementList) {
		List<Toc> rtn = new ArrayList<Toc>();

		for (XmlElement e : elementList) {
			String tag = e.getTagName().trim();

			if ("exceptPage".equalsIgnoreCase(tag)) {

                String start = e.getAttribute().get("start");
                String end = e.getAttribute().get("end");
                exceptpagestart = start;
                exceptpageend = end;

			} else if ("toc".equalsIgnoreCase(tag)) {
				Toc toc = new Toc();

				// An empty page attribute leaves page at 0; a non-numeric one makes
				// Integer.valueOf throw, and nothing here catches it, so the exception leaves the
				// constructor.
				String page = TextUtil.getEmptyIfNull(e.getAttribute().get("page"));

				if (page != null && !page.isEmpty())
					toc.page = Integer.valueOf(page);

				toc.label = TextUtil.getEmptyIfNull(e.getAttribute().get("label"));

				toc.chapter = TextUtil.getEmptyIfNull(e.getAttribute().get("chapter"));
				// Only the text true, in any case, marks a sample.
				toc.isSample = TextUtil.getEmptyIfNull(e.getAttribute().get("isSample")).equalsIgnoreCase("true");

				toc.parent = parent;
				// The size comes from the msize attribute and is kept as a string.
				toc.size = TextUtil.getEmptyIfNull(e.getAttribute().get("msize"));

				// A toc with no child elements keeps children null, which isSubList reports as
				// false.
				if (e.getChildren() != null && !e.getChildren().isEmpty())
					toc.children = getTocList(toc, e.getChildren());

				rtn.add(toc);
			}
		}
		return rtn;
	}

	public List<Toc> getTocList() {
		return outlineList;
	}

	public String getSubject() {
		return subject;
	}

	public String getGrade() { return grade; }

	public String getType() { return type; }

	public String getTextbookCode() {
		return textbookcode;
	}

    public String getExceptPageStart() {
        return exceptpagestart;
    }

	public String getExceptPageEnd() {
		return exceptpageend;
	}

	public boolean isOnePageView() {
		return onePageView;
	}

	public boolean isShowNaviMenu() {
		return showNaviMenu;
	}

	public boolean isDictionary() {
		return dictionary;
	}

	public boolean isCourse() {
		return course;
	}
}
