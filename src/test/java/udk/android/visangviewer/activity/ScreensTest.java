/*
 * Opens each screen from the intent and extras its callers send, then checks that a view from its
 * layout is shown. List and grid screens also check their row counts against the book's content.
 * Screens that talk to the server call server() first. Screens that read a book get their file
 * path from book(), either directly or through paths derived from its folder. PDF screens must
 * also report their PDFView opened while the activity stays unfinished.
 */
package udk.android.visangviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static udk.android.visangviewer.Fixture.*;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import udk.android.reader.view.pdf.PDFView;
import udk.android.visangviewer.SampleListActivity;
import udk.android.visangviewer.conf.LayoutConfig;
import udk.android.visangviewer.view.board.BoardVOList;

import com.visang.smart_teaching.R;

/** Each screen opens from the intent its callers send and shows its layout. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Rule
	public TestRule ownProcess = ownProcess();

	/** The display size callers pass as top, bottom and width. */
	private static Intent sized(Intent intent) {
		// Describes a display area 320 wide, from top 0 to bottom 470; the viewer, the full popup
		// and the board screens are given it.
		return intent.putExtra("top", 0).putExtra("bottom", 470).putExtra("width", 320);
	}

	private static void opened(Activity activity, int pdfViewId) throws Exception {
		// The cast fails if the id names some other view, so a wrong layout is caught here too.
		PDFView view = (PDFView) shown(activity.findViewById(pdfViewId));
		waitFor(view::isOpened);
		// Checked after the PDF opens, so a screen that closes itself over a bad extra fails the
		// test.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void intro() throws Exception {
		server();
		Activity a = open(IntroActivity.class, intent(IntroActivity.class));
		// The splash is only checked for a shown root view.
		shown(((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
	}

	@Test
	public void login() {
		Activity a = open(LoginActivity.class, intent(LoginActivity.class));
		shown(a.findViewById(R.id.login_id_edit_text));
		// OK starts disabled on a fresh sign-in screen.
		assertFalse(shown(a.findViewById(R.id.login_ok_button)).isEnabled());
	}

	@Test
	public void privacyPolicy() {
		shown(open(PrivacyPolicyActivity.class, intent(PrivacyPolicyActivity.class)).findViewById(R.id.privacy_policy_dsc_btn));
	}

	@Test
	public void selectGrade() {
		// as MyLibraryActivity starts it when no school level is stored (LoginActivity sends the same)
		Intent intent = shadowOf(open(MyLibraryActivity.class, intent(MyLibraryActivity.class))).getNextStartedActivity();
		Activity a = open(SelectGradeActivity.class, intent);
		shown(a.findViewById(R.id.selectgrade_middle_btn));
		shown(a.findViewById(R.id.selectgrade_ok_button));
	}

	@Test
	public void library() throws Exception {
		server();
		signedIn();
		Activity a = open(LibraryActivity.class, intent(LibraryActivity.class).putExtra("selectgrade", true));
		// The title joins level and subject with " - "; because both stored strings end in a
		// space, the result has two spaces before the dash and one at the end.
		assertEquals("중등  - 국어 ", ((TextView) shown(a.findViewById(R.id.library_class_title_text))).getText().toString());
		AdapterView<?> grid = (AdapterView<?>) shown(a.findViewById(R.id.add_gridView));
		// One book is listed for the chosen level and subject.
		assertEquals(1, grid.getAdapter().getCount());
	}

	@Test
	public void myLibrary() throws Exception {
		signedIn();
		book();
		unzipAsset("dataroom.zip");
		Activity a = open(MyLibraryActivity.class, intent(MyLibraryActivity.class));
		AdapterView<?> grid = (AdapterView<?>) shown(a.findViewById(R.id.add_gridView));
		assertEquals(1, grid.getAdapter().getCount()); // the middle school book of the chosen level
	}

	@Test
	public void titleList() throws Exception {
		Activity a = open(TitleListActivity.class, intent(TitleListActivity.class).putExtra("OPEN_PDF_PATH", book()));
		AdapterView<?> grid = (AdapterView<?>) shown(a.findViewById(R.id.title_list_add_gridView));
		// The book has two titles in its title list.
		assertEquals(2, grid.getAdapter().getCount());
	}

	@Test
	public void unitTable() throws Exception {
		Activity a = open(UnitTableActivity.class, intent(UnitTableActivity.class).putExtra("OPEN_PDF_PATH", book())
				.putExtra("POSITION", "1. 문학의 즐거움").putExtra("position", 0));
		AdapterView<?> list = (AdapterView<?>) shown(a.findViewById(R.id.unit_table_add_listView));
		assertEquals(4, list.getAdapter().getCount());
	}

	@Test
	public void unitTitleChange() throws Exception {
		Activity a = open(UnitTitleChangeActivity.class, intent(UnitTitleChangeActivity.class).putExtra("OPEN_PDF_PATH", book()));
		AdapterView<?> list = (AdapterView<?>) shown(a.findViewById(R.id.unit_title_change_add_listView));
		// Two unit titles can be changed.
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void dataRoom() throws Exception {
		Activity a = open(DataRoomActivity.class, intent(DataRoomActivity.class).putExtra("OPEN_PDF_PATH", book())
				.putExtra("CHAPTER", "001").putExtra("TEXT_BOOK_CODE", CODE).putExtra("CLASS_NAME", "1차시 시의 운율"));
		AdapterView<?> list = (AdapterView<?>) shown(a.findViewById(R.id.data_room_add_listView));
		// That chapter's data room holds three items.
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void helper() {
		// Menu 2 is the one the quick menu's timer sends, which is why the timer page is the one
		// expected to load.
		Activity a = open(HelperActivity.class, intent(HelperActivity.class).putExtra("SELECT_ACTIVITY_MENU", 2));
		WebView web = (WebView) shown(a.findViewById(R.id.helper_webview));
		assertEquals("file:///android_asset/web/Timer/index.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void helpPage() {
		shown(open(HelpPageActivity.class, intent(HelpPageActivity.class)).findViewById(R.id.help_image_view));
	}

	@Test
	public void wordBook() throws Exception {
		String pdf = book();
		Activity a = open(WordBookActivity.class, intent(WordBookActivity.class).putExtra("OPEN_PDF_PATH", pdf));
		WebView web = (WebView) shown(a.findViewById(R.id.wordbook_webview));
		// The word book loads from the book's own contents folder, keyed by its code.
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/contents/" + CODE + "/wordbook/index.html"));
	}

	@Test
	public void boardList() throws Exception {
		Activity a = open(PdfBoardListActivity.class, intent(PdfBoardListActivity.class).putExtra("OPEN_PDF_PATH", book()).putExtra("vo", new BoardVOList()));
		shown(a.findViewById(R.id.board_list_view));
	}

	@Test
	public void sampleList() throws Exception {
		// The sample list reads PDFs from the VISANG folder in external storage.
		File dir = new File(Environment.getExternalStorageDirectory(), "VISANG");
		dir.mkdirs();
		Files.copy(new File(book()).toPath(), new File(dir, "sample.pdf").toPath());
		Activity a = open(SampleListActivity.class, intent(SampleListActivity.class));
		AdapterView<?> list = (AdapterView<?>) shown(a.findViewById(R.id.list_1));
		// One PDF is copied into that folder, so the list shows one row.
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void pdfViewer() throws Exception {
		Activity a = open(PdfViewerActivity.class, sized(intent(PdfViewerActivity.class)).putExtra("OPEN_PDF_PATH", book())
				.putExtra("OPEN_PDF_PAGE", 9).putExtra("OPEN_PDF_TITLE", "2차시 시의 심상"));
		opened(a, R.id.pdfview);
		shown(a.findViewById(R.id.btn_put_down));
		// One second of main-looper time lets the viewer's delayed set-up place the quick menu
		// icon.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		shown(a.findViewById(R.id.quick_menu_icon)); // placed and shown by initQuickMenu
		assertEquals(LayoutConfig.getDisplayPixel(120), a.findViewById(R.id.btn_home).getLayoutParams().height); // adjustLayout
		assertNotNull(((AdapterView<?>) a.findViewById(R.id.bookmark_list_view)).getOnItemClickListener()); // initBookmarkView
	}

	@Test
	public void pdfFullPopup() throws Exception {
		// The popup files and popup.xml are taken from the folder that holds the book.
		String pdf = book(), dir = new File(pdf).getParent();
		Activity a = open(PdfFullPopupActivity.class, sized(intent(PdfFullPopupActivity.class)).putExtra("EXTRA_EBOOK_PATH", pdf)
				.putExtra("EXTRA_FILE_PATH", dir + "/ch1/popup/step1.pdf").putExtra("EXTRA_TEXTBOOK_CODE", CODE)
				.putExtra("EXTRA_TITLE", "도입").putExtra("EXTRA_XML_NAME", dir + "/popup.xml").putExtra("EXTRA_NO_MOVE", false));
		opened(a, R.id.pdfview);
		shown(a.findViewById(R.id.exit_btn));
	}

	@Test
	public void pdfPopup() throws Exception {
		Activity a = open(PdfPopupActivity.class, intent(PdfPopupActivity.class)
				.putExtra("extra_file_name", new File(book()).getParent() + "/ch1/popup/step2.pdf"));
		// This screen has no PDFView id, so the PDFView is found as the first child of the content
		// view.
		PDFView view = (PDFView) shown(((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
		waitFor(view::isOpened);
	}

	@Test
	public void dataPdfViewer() throws Exception {
		Activity a = open(DataPdfViewerActivity.class, intent(DataPdfViewerActivity.class)
				.putExtra("extra_file_path", new File(book()).getParent() + "/pds/pds.pdf"));
		// The data and etc viewers share the etc_pdfview id.
		opened(a, R.id.etc_pdfview);
		shown(a.findViewById(R.id.etc_viewer_exit));
	}

	@Test
	public void etcPdfViewer() throws Exception {
		Activity a = open(EtcPdfViewerActivity.class, intent(EtcPdfViewerActivity.class)
				.putExtra("extra_file_path", new File(book()).getParent() + "/fun.pdf").putExtra("extra_fit_type", 1)
				.putExtra("extra_scroll_type", 2).putExtra("extra_title_name", "재미있는 수업"));
		opened(a, R.id.etc_pdfview);
		// The title extra appears unchanged in the viewer's title bar.
		assertEquals("재미있는 수업", ((TextView) shown(a.findViewById(R.id.etc_viewer_title))).getText().toString());
	}

	@Test
	public void pdfBoard() throws Exception {
		Activity a = open(PdfBoardActivity.class, sized(intent(PdfBoardActivity.class)).putExtra("OPEN_PDF_PATH", book())
				.putExtra("vo", new BoardVOList()));
		// The board screen uses its own pdfboard view id.
		opened(a, R.id.pdfboard);
		shown(a.findViewById(R.id.save_pdf_btn));
	}
}
