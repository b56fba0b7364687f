/*
 * Writes content-package files into a temporary folder and checks how TocStore, PopupNavigator,
 * XmlConverter and EbookConfig read them. The XML and JSON hold non-ASCII text, so the files are
 * written as UTF-8.
 */
package udk.android.visangviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import udk.android.visangviewer.biz.Navi;
import udk.android.visangviewer.biz.PopupNavigator;
import udk.android.visangviewer.biz.Toc;
import udk.android.visangviewer.biz.TocStore;
import udk.android.visangviewer.conf.AppConfig;
import udk.android.visangviewer.conf.EbookConfig;
import udk.android.visangviewer.utils.XmlConverter;
import udk.android.visangviewer.utils.XmlElement;

/** The content package's files as the library and the viewer read them. */
@RunWith(RobolectricTestRunner.class)
public class ContentConfigTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Parent directories are created so that nested names such as popup/popup.xml work, and UTF-8
	 * is stated so that the text survives whatever the platform's default charset is.
	 */
	private File write(String name, String text) throws IOException {
		File file = new File(folder.getRoot(), name);
		file.getParentFile().mkdirs();
		try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			w.write(text);
		}
		return file;
	}

	@Test
	public void tocStorePicksTheTocListOfTheFile() throws Exception {
		// Only the second toc_list names this book, with its file name in different case, so its
		// exceptPage range and its tocs are the ones expected. The nested tocs become children,
		// each holding a link back to its parent.
		File xml = write("config.xml", "<visang><subject>국어</subject><grade>중등</grade>"
				+ "<textbook_code value=\"M0KO1100\"/><course>true</course>"
				+ "<toc_list filename=\"other.pdf\"><toc label=\"x\" page=\"1\"/></toc_list>"
				+ "<toc_list filename=\"XXXXX.PDF\"><exceptPage start=\"1\" end=\"2\"/>"
				+ "<toc label=\"1. 시\" page=\"3\" chapter=\"001\" msize=\"12.5MB\">"
				+ "<toc label=\"1차시\" page=\"4\"/><toc label=\"2차시\" page=\"6\"/></toc>"
				+ "<toc label=\"2. 소설\" page=\"8\" chapter=\"002\" isSample=\"true\"/></toc_list></visang>");
		TocStore store = new TocStore("xxxxx.pdf", xml.getPath());

		assertEquals("국어", store.getSubject());
		assertEquals("M0KO1100", store.getTextbookCode());
		assertTrue(store.isCourse());
		assertFalse(store.isDictionary());
		assertEquals("1", store.getExceptPageStart());
		assertEquals("2", store.getExceptPageEnd());
		List<Toc> tocs = store.getTocList();
		assertEquals(2, tocs.size());
		assertEquals("12.5MB", tocs.get(0).size);
		assertEquals(2, tocs.get(0).children.size());
		assertEquals(6, tocs.get(0).children.get(1).page);
		assertEquals(tocs.get(0), tocs.get(0).children.get(1).parent);
		assertTrue(tocs.get(1).isSample);
		// A toc with no child tocs is not a sub-list.
		assertFalse(tocs.get(1).isSubList());
	}

	@Test(expected = Exception.class)
	public void tocStoreRefusesAnotherRoot() throws Exception {
		// A root other than visang makes the constructor throw.
		new TocStore("a.pdf", write("config.xml", "<book/>").getPath());
	}

	@Test
	public void popupNavigatorStepsInOrder() throws Exception {
		// The navi entries are written in order 2, 1, 3, with links in three forms ("./b.pdf",
		// "a.pdf", "/c.pdf"). Each link is expected to resolve under the popup file's directory,
		// and the steps follow the order attribute, giving a, b, c.
		File xml = write("popup/popup.xml", "<visang><title>팝업</title><show_top_menu>true</show_top_menu>"
				+ "<navi_group value=\"normal\"><outline depth=\"1\" page=\"1\" label=\"도입\">"
				+ "<navi order=\"2\" page=\"5\" label=\"b\" link=\"./b.pdf\"/>"
				+ "<navi order=\"1\" page=\"4\" label=\"a\" link=\"a.pdf\"/>"
				+ "<navi order=\"3\" page=\"6\" label=\"c\" link=\"/c.pdf\"/></outline></navi_group></visang>");
		PopupNavigator navigator = new PopupNavigator(xml.getPath());
		String dir = xml.getParent();

		assertEquals("팝업", navigator.getTitle());
		assertTrue(navigator.isShowTopMenu());
		assertEquals("normal", navigator.getNaviType(dir + "/b.pdf"));
		Navi current = navigator.currentStep(dir + "/b.pdf", null);
		assertEquals(5, current.page);
		// From b (order 2), the next step is c and the previous step is a; past either end the
		// navigator returns null.
		assertEquals(dir + "/c.pdf", navigator.nextStep(current.link, null).link);
		assertEquals(dir + "/a.pdf", navigator.previousStep(current.link, null).link);
		assertNull(navigator.previousStep(dir + "/a.pdf", null));
		assertNull(navigator.nextStep(dir + "/c.pdf", null));
	}

	@Test
	public void popupNavigatorWithoutNaviGroupFindsNoStep() throws Exception {
		// With no navi_group, every lookup returns null rather than throwing.
		File xml = write("popup/popup.xml", "<visang><title>팝업</title></visang>");
		PopupNavigator navigator = new PopupNavigator(xml.getPath());
		String link = xml.getParent() + "/a.pdf";

		assertNull(navigator.getNaviType(link));
		assertNull(navigator.currentStep(link, null));
		assertNull(navigator.nextStep(link, null));
		assertNull(navigator.previousStep(link, null));
		assertNull(navigator.getNaviGroup("normal"));
	}

	@Test
	public void xmlConverterParsesAndSaves() throws Exception {
		XmlConverter converter = new XmlConverter();
		List<XmlElement> root = converter.parse(write("a.xml", "<a k=\"v\"><b>text</b><c><d/></c></a>").getPath());
		// Tag paths join names with "->", starting from a root element.
		XmlElement b = converter.getElementByTagPath(root, "a->b");
		assertEquals("text", b.getTextContent());
		assertEquals(root.get(0), b.getParent());
		assertEquals("d", converter.getElementByTagNameOnRecursive(root, "d").getTagName());

		b.setTextContent("changed");
		File saved = new File(folder.getRoot(), "b.xml");
		converter.save(root, saved.getPath());
		List<XmlElement> again = converter.parse(saved.getPath());
		assertEquals("v", again.get(0).getAttribute().get("k"));
		assertEquals("changed", converter.getElementByTagName(again.get(0).getChildren(), "b").getTextContent());
		// Parsing a file that does not exist returns null.
		assertNull(converter.parse(new File(folder.getRoot(), "none.xml").getPath()));
	}

	@Test
	public void ebookConfigReadsMobileConfig() throws Exception {
		// EbookConfig resolves mobile_config.json and relative paths against this static
		// directory.
		AppConfig.DEFAULT_CONTENTS_DIR = folder.getRoot().getPath();
		write("book/thumbnail/1.jpg", "jpg");
		write("mobile_config.json", "{\"subject\":[{\"grade\":\"중등\",\"class\":\"1\",\"subject\":\"국어\","
				+ "\"title\":\"국어1\",\"unit\":\"\",\"execute\":\"./book/a.pdf\",\"ebook\":\"./book/a.pdf\","
				+ "\"quickmenu\":\"N\",\"gotopopup\":\"book/popup.xml\"}]}");

		// A lookup by the book's full path finds the entry whose ebook path, "./book/a.pdf",
		// resolves to it. quickmenu "N" sets noQuickMenu, the file under book/thumbnail sets
		// isThumbnail, and gotopopup is resolved against the contents directory.
		EbookConfig.Ebook ebook = EbookConfig.getEbookInfo(folder.getRoot().getPath() + "/book/a.pdf");
		assertEquals("국어1", ebook.제목);
		assertEquals("중등", ebook.학교);
		assertTrue(ebook.noQuickMenu);
		assertTrue(ebook.isThumbnail);
		assertEquals(folder.getRoot().getPath() + "/book/popup.xml", ebook.gotoPopup);
		assertEquals(32, ebook.getKey().length());

		// A path with no entry still yields an Ebook that keeps the path and has a key of its own.
		EbookConfig.Ebook unknown = EbookConfig.getEbookInfo("/nowhere.pdf");
		assertEquals("/nowhere.pdf", unknown.파일);
		assertNotEquals(ebook.getKey(), unknown.getKey());
	}
}
