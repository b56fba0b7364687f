/*
 * Drives the library's activities under Robolectric against StandInServer. Each test signs in,
 * sets the free space, opens activities through Fixture, taps cells and dialog buttons, then
 * checks files under the contents folder, version preferences and the intents the activities
 * start. Downloads and cover loading run on real background threads, so the helpers poll with
 * waitFor, idling the main looper until a dialog, an adapter count or a started intent appears.
 * Versions are kept in a preferences file named after the book code, and per unit after the code
 * plus a three-digit unit number, such as M0KO1001001.
 */
package udk.android.visangviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static udk.android.visangviewer.Fixture.*;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;
import udk.android.visangviewer.activity.DataRoomActivity;
import udk.android.visangviewer.activity.HelpPageActivity;
import udk.android.visangviewer.activity.HelperActivity;
import udk.android.visangviewer.activity.LibraryActivity;
import udk.android.visangviewer.activity.MyLibraryActivity;
import udk.android.visangviewer.activity.PdfViewerActivity;
import udk.android.visangviewer.activity.SelectGradeActivity;
import udk.android.visangviewer.activity.TitleListActivity;
import udk.android.visangviewer.activity.UnitTableActivity;
import udk.android.visangviewer.activity.UnitTitleChangeActivity;
import udk.android.visangviewer.activity.WordBookActivity;
import udk.android.visangviewer.conf.AppConfig;
import udk.android.visangviewer.dialog.FileDownloadCancelDialog;
import udk.android.visangviewer.dialog.FileDownloadDialog;
import udk.android.visangviewer.dialog.LowVolumeDialog;
import udk.android.visangviewer.dialog.NetworkWarningDialog;
import udk.android.visangviewer.dialog.UpdateCheckDialog;
import udk.android.visangviewer.dialog.WifiWarringDialog;
import udk.android.visangviewer.view.InfiniteViewPager;

import com.visang.smart_teaching.R;

/** The library's jobs: library home, downloads and updates, unit list, lessons, data room, my library, samples, tools. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

	/**
	 * Activities opened here change LibConfiguration's statics; the rule puts them back after each
	 * test.
	 */
	@Rule
	public TestRule ownProcess = ownProcess();

	@Before
	public void setUp() throws Exception {
		server();
		signedIn();
		// registerStats takes total, free and available blocks: 1 << 19 = 524288 blocks of 4096
		// bytes is 2^31 bytes. downloadsNeedFreeSpace overrides this with zero free blocks.
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19); // a device with 2 GiB free
	}

	/**
	 * Reads DEFAULT_CONTENTS_DIR on each call, so a test that changes it sees the new folder.
	 */
	private static File contents(String path) {
		return new File(AppConfig.DEFAULT_CONTENTS_DIR, path);
	}

	/** Both levels and both subjects chosen: the class tab lists M0KO1001, then H0EN1001. */
	private static void bothBooks() {
		// Each value is a space-terminated list in the form signedIn writes for a single level and
		// subject.
		app().getSharedPreferences("school", 0).edit().putString("school", "중등 고등 ").commit();
		app().getSharedPreferences("class", 0).edit().putString("class", "국어 영어 ").commit();
	}

	/**
	 * Gives "" when the file has no version, which is how a deleted unit is checked.
	 */
	private static String version(String prefs) {
		return app().getSharedPreferences(prefs, 0).getString("version", "");
	}

	private static void setVersion(String prefs, String version) {
		app().getSharedPreferences(prefs, 0).edit().putString("version", version).commit();
	}

	/**
	 * The latest dialog created, whether or not it is still showing, so callers check isShowing
	 * themselves.
	 */
	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Waits for a dialog of that type in front and taps its button. */
	private static void tap(Class<? extends Dialog> type, int button) throws Exception {
		// dialog() is read again in each poll, since a newer dialog can take the front while
		// waiting.
		waitFor(() -> type.isInstance(dialog()) && dialog().isShowing());
		// The button is looked up inside the dialog; idle() then runs whatever the click posted.
		dialog().findViewById(button).performClick();
		idle();
	}

	/** Waits until the downloads (one dialog after another) are over. */
	private static void downloaded() throws Exception {
		// Waits until the download dialog has been created before waiting for it to close;
		// otherwise the earlier, already closed dialog would end the wait at once.
		waitFor(() -> dialog() instanceof FileDownloadDialog);
		// Reads the latest dialog on each poll, so the wait ends only when the dialog in front at
		// that moment is closed.
		waitFor(() -> !dialog().isShowing());
	}

	private static void click(AdapterView<?> list, int position) {
		// The position doubles as the row id, and no row view is passed.
		list.performItemClick(null, position, position);
		idle();
	}

	private static View cell(AdapterView<?> grid, int position) {
		// Builds a cell from the adapter with no view to reuse, so its visibility reflects the
		// adapter's current data and not a laid-out child.
		return grid.getAdapter().getView(position, null, (ViewGroup) grid);
	}

	private static Intent started(Activity a, Class<? extends Activity> type) throws Exception {
		// A one-element array lets the lambda hand the intent out.
		Intent[] next = new Intent[1];
		// getNextStartedActivity takes the intent off the queue, so each call sees the activity
		// started after the previous one.
		waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(type.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	private static AdapterView<?> grid(Activity a, int id, int count) throws Exception {
		AdapterView<?> grid = a.findViewById(id);
		// The lists fill from background work, so the adapter may be missing or short at first.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
		return grid;
	}

	private static byte[] packaged(String zip, String entry) throws Exception {
		// Reads an entry straight from the server's zip, so downloaded files can be compared byte
		// for byte.
		try (ZipFile z = new ZipFile(StandInServer.file("www/contents/" + CODE + "/" + zip).toFile())) {
			return z.getInputStream(z.getEntry(entry)).readAllBytes();
		}
	}


	@Test
	public void libraryHomeMarksOwnedBooksAndChangesClass() throws Exception {
		bothBooks();
		LibraryActivity a = open(LibraryActivity.class, intent(LibraryActivity.class));
		// With no book owned, the class tab comes up and lists both chosen books.
		AdapterView<?> grid = grid(a, R.id.add_gridView, 2); // nothing owned: the class tab
		assertTrue(contents("config.json").delete()); // the bundle is unpacked on the first run only
		assertTrue(((RadioButton) a.findViewById(R.id.library_radio_btn_1)).isChecked());
		// M0KO1001 is not on disk yet, so its cell shows the download icon.
		assertEquals(View.VISIBLE, cell(grid, 0).findViewById(R.id.downloadimageview).getVisibility());

		book();
		a = open(LibraryActivity.class, intent(LibraryActivity.class));
		grid = grid(a, R.id.add_gridView, 1); // a book owned: my library
		assertFalse(contents("config.json").exists());
		// With a book on disk, the activity opens on the second tab.
		assertTrue(((RadioButton) a.findViewById(R.id.library_radio_btn_2)).isChecked());
		a.findViewById(R.id.library_radio_btn_1).performClick();
		grid = grid(a, R.id.add_gridView, 2);
		// Cell 0, the owned M0KO1001, loses the download icon and gets a delete button; H0EN1001
		// has neither.
		assertEquals(View.GONE, cell(grid, 0).findViewById(R.id.downloadimageview).getVisibility());
		assertEquals(View.VISIBLE, cell(grid, 0).findViewById(R.id.library_delete_btn).getVisibility());
		assertEquals(View.GONE, cell(grid, 1).findViewById(R.id.library_delete_btn).getVisibility());

		a.findViewById(R.id.library_class_change_btn).performClick();
		// Changing the class goes to SelectGradeActivity with CHANGE_GRADE set to "change" and
		// ends the library.
		assertEquals("change", started(a, SelectGradeActivity.class).getStringExtra("CHANGE_GRADE"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void downloadBookShowsProgressCancelsAndCompletes() throws Exception {
		LibraryActivity library = open(LibraryActivity.class, intent(LibraryActivity.class));
		// Only one book is chosen, so the grid has one cell, which is clicked.
		click(grid(library, R.id.add_gridView, 1), 0);
		String pdf = contents("contents/" + CODE + "/ebook.pdf").getPath();
		Intent next = started(library, TitleListActivity.class);
		// The unit list opens with the PDF path although the book is not downloaded yet.
		assertEquals(pdf, next.getStringExtra("OPEN_PDF_PATH"));
		TitleListActivity a = open(TitleListActivity.class, next);
		AdapterView<?> units = a.findViewById(R.id.title_list_add_gridView);

		Path pause = StandInServer.file("data/download_pause_ms.txt");
		// The file tells the server how long to pause while sending; it is deleted in finally so
		// later downloads run at full speed.
		Files.writeString(pause, "1000");
		try {
			click(units, 0);
			tap(WifiWarringDialog.class, R.id.dialog_wifi_warring_ok_btn);
			Dialog download = dialog();
			ProgressBar progress = download.findViewById(R.id.progress_download);
			// Waits for some progress so that the cancel lands in the middle of the download.
			waitFor(() -> progress.getProgress() > 0);
			assertTrue(((TextView) download.findViewById(R.id.txt_download_percentage)).getText().toString().endsWith("%"));
			download.findViewById(R.id.dialog_filedownload_cancel_btn).performClick();
			tap(FileDownloadCancelDialog.class, R.id.dialog_filedownload_cancel_ok_btn);
			waitFor(() -> dialog() instanceof ProgressDialog && !dialog().isShowing()); // 다운로드 취소중, then closed
			assertFalse(download.isShowing());
			// A cancelled download shows no toast and leaves neither the PDF nor ebook.zip behind.
			assertNull(ShadowToast.getTextOfLatestToast()); // no failure reported
			assertFalse(new File(pdf).exists());
			assertFalse(contents("contents/" + CODE + "/ebook.zip").exists());
		} finally {
			Files.delete(pause);
		}

		click(units, 0); // the book, then its unit
		tap(WifiWarringDialog.class, R.id.dialog_wifi_warring_ok_btn);
		downloaded();
		assertTrue(new File(pdf).exists());
		// The book and its unit 1 are both recorded at the server's 1.1, and the unit's worksheet
		// matches ch1_1.1.zip.
		assertEquals("1.1", version(CODE));
		assertArrayEquals(packaged("ch1_1.1.zip", "ref_data/1단원_활동지.pdf"),
				Files.readAllBytes(contents("contents/" + CODE + "/ch1/ref_data/1단원_활동지.pdf").toPath()));
		assertEquals("1.1", version(CODE + "001"));
	}

	@Test
	public void updateOfAnOwnedBookGoesIntoItsOwnFolder() throws Exception {
		bothBooks();
		book(); // M0KO1001 1.0; the server has 1.1
		// Decompress unpacks H0EN1001's book into its own folder, so both books are owned before
		// the update.
		new LibraryActivity.Decompress(StandInServer.file("www/contents/H0EN1001/ebook_1.0.zip").toString(),
				contents("contents/H0EN1001").getPath()).unzip();
		LibraryActivity a = open(LibraryActivity.class, intent(LibraryActivity.class).putExtra("selectgrade", true));
		AdapterView<?> grid = grid(a, R.id.add_gridView, 2);
		// The delete dialog is opened for H0EN1001 and cancelled, so that book was the last cell
		// touched before the update of M0KO1001.
		cell(grid, 1).findViewById(R.id.library_delete_btn).performClick(); // opened and closed again
		dialog().findViewById(R.id.dialog_delete_library_cancel_btn).performClick();

		click(grid, 0);
		// M0KO1001 is at 1.0 on disk while the server has 1.1, so clicking it asks first whether
		// to update.
		tap(UpdateCheckDialog.class, R.id.update_check_ok_btn);
		tap(WifiWarringDialog.class, R.id.dialog_wifi_warring_ok_btn);
		downloaded();
		assertEquals("1.1", version(CODE));
		// The updated wordbook lands under M0KO1001 and none appears under H0EN1001.
		assertTrue(new String(Files.readAllBytes(contents("contents/" + CODE + "/wordbook/index.html").toPath()), "UTF-8").contains("(1.1)"));
		assertFalse(contents("contents/H0EN1001/wordbook").exists());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // files decoded as they are
	public void deleteBookKeepsItsConfig() throws Exception {
		String pdf = book();
		LibraryActivity a = open(LibraryActivity.class, intent(LibraryActivity.class));
		AdapterView<?> grid = grid(a, R.id.add_gridView, 1);
		cell(grid, 0).findViewById(R.id.library_delete_btn).performClick();
		dialog().findViewById(R.id.dialog_delete_library_ok_btn).performClick();
		// Deleting a book removes the PDF and the unit folders but keeps config.xml and popup.xml.
		assertFalse(new File(pdf).exists());
		assertFalse(contents("contents/" + CODE + "/ch1").exists());
		assertTrue(contents("contents/" + CODE + "/config.xml").exists());
		assertTrue(contents("contents/" + CODE + "/popup.xml").exists());
		// With the book gone, its cell shows the download icon again.
		assertEquals(View.VISIBLE, cell(grid, 0).findViewById(R.id.downloadimageview).getVisibility());
		a.findViewById(R.id.library_radio_btn_1).performClick(); // the list again, its cover read anew
		// Covers load in AsyncTasks; tasksDone waits for them and runs what they posted before the
		// cover is checked.
		tasksDone();
		assertNotNull(((ImageView) cell(grid, 0).findViewById(R.id.imageview)).getDrawable());
	}

	@Test
	public void unitListDownloadsUpdatesAndDeletesUnits() throws Exception {
		String pdf = book();
		setVersion(CODE + "001", "1.0"); // as a download of unit 1 at 1.0 leaves it
		TitleListActivity a = open(TitleListActivity.class, intent(TitleListActivity.class).putExtra("OPEN_PDF_PATH", pdf));
		InfiniteViewPager banner = a.findViewById(R.id.title_list_banner_image);
		Thread.sleep(5100); // the banner turns every 5 s
		idle();
		// After one turn the banner moves from item 0 to item 1.
		assertEquals(1, banner.getCurrentItem());
		banner.getChildAt(banner.getChildCount() - 1).performClick();
		// Clicking the banner's last child opens its link as an ACTION_VIEW intent.
		Intent link = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://link.textbooks.example/?id=i4m0fN6JXRR9DlhdNlrBKERHtXkdM12EOp2LGIWIpF8=", link.getDataString());

		AdapterView<?> units = a.findViewById(R.id.title_list_add_gridView);
		assertEquals("0.1MB", ((TextView) cell(units, 1).findViewById(R.id.title_list_grideview_size_textview)).getText().toString());
		// Only unit 1, which is on disk, has a delete icon.
		assertEquals(View.VISIBLE, cell(units, 0).findViewById(R.id.title_list_grideview_delete_imageview).getVisibility());
		assertEquals(View.GONE, cell(units, 1).findViewById(R.id.title_list_grideview_delete_imageview).getVisibility());

		// Unit 2 is not on disk, so it goes straight to the Wi-Fi warning without an update check.
		click(units, 1);
		tap(WifiWarringDialog.class, R.id.dialog_wifi_warring_ok_btn);
		downloaded();
		assertTrue(contents("contents/" + CODE + "/ch2/ref_data/2단원_발표자료.pptx").exists());
		// The new unit 2 is recorded under CODE + "002" at the server's 1.0.
		assertEquals("1.0", version(CODE + "002"));

		click(units, 0); // unit 1 at 1.0, the server has 1.1
		tap(UpdateCheckDialog.class, R.id.update_check_ok_btn);
		tap(WifiWarringDialog.class, R.id.dialog_wifi_warring_ok_btn);
		downloaded();
		assertEquals("1.1", version(CODE + "001"));
		assertArrayEquals(packaged("ch1_1.1.zip", "ref_data/1단원_활동지.pdf"),
				Files.readAllBytes(contents("contents/" + CODE + "/ch1/ref_data/1단원_활동지.pdf").toPath()));

		cell(units, 0).findViewById(R.id.title_list_grideview_delete_imageview).performClick();
		dialog().findViewById(R.id.dialog_delete_list_ok_btn).performClick();
		assertFalse(contents("contents/" + CODE + "/ch1").exists());
		// Deleting a unit removes its folder and clears its version to "".
		assertEquals("", version(CODE + "001"));
	}

	@Test
	public void closedUnitListEndsItsBannerTimer() throws Exception {
		String pdf = book();
		// A snapshot of the live threads, so the banner's new Timer thread can be told apart from
		// the rest.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<TitleListActivity> list = Robolectric.buildActivity(TitleListActivity.class,
				intent(TitleListActivity.class).putExtra("OPEN_PDF_PATH", pdf)).setup();
		// java.util.Timer names its threads "Timer-" followed by a number.
		Thread timer = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).findFirst().get();
		list.pause().stop().destroy();
		// Gives the timer up to a second to end after destroy before checking.
		timer.join(1000);
		assertFalse(timer.isAlive());
	}

	@Test
	public void lessonTableOpensALessonAndChooserDownloadsAUnit() throws Exception {
		String pdf = book();
		// Unit 1 is recorded at the server's 1.1, so clicking it skips the update dialog.
		setVersion(CODE + "001", "1.1");
		TitleListActivity list = open(TitleListActivity.class, intent(TitleListActivity.class).putExtra("OPEN_PDF_PATH", pdf));
		click(list.findViewById(R.id.title_list_add_gridView), 0); // up to date: the lesson table
		Intent next = started(list, UnitTableActivity.class);
		assertEquals("1. 문학의 즐거움", next.getStringExtra("POSITION"));
		UnitTableActivity table = open(UnitTableActivity.class, next);
		click(table.findViewById(R.id.unit_table_add_listView), 2); // 2차시 시의 심상
		Intent lesson = started(table, PdfViewerActivity.class);
		assertEquals(pdf, lesson.getStringExtra("OPEN_PDF_PATH"));
		// The lesson at row 2 opens the same PDF at page 9.
		assertEquals(9, lesson.getIntExtra("OPEN_PDF_PAGE", 0));

		table.findViewById(R.id.unit_table_subtitle_btn).performClick();
		UnitTitleChangeActivity chooser = open(UnitTitleChangeActivity.class, started(table, UnitTitleChangeActivity.class));
		AdapterView<?> units = chooser.findViewById(R.id.unit_title_change_add_listView);
		// Unit 1 is on disk, so it has no download button; unit 2 has one.
		assertEquals(View.GONE, cell(units, 0).findViewById(R.id.unit_title_change_list_image_btn).getVisibility());
		View download = cell(units, 1).findViewById(R.id.unit_title_change_list_image_btn);
		assertEquals(View.VISIBLE, download.getVisibility());
		download.performClick();
		tap(WifiWarringDialog.class, R.id.dialog_wifi_warring_ok_btn);
		downloaded();
		assertTrue(contents("contents/" + CODE + "/ch2/ref_data").isDirectory());
		click(units, 1);
		// Picking unit 2 in the chooser opens its lesson table with the zero-based position 1 and
		// ends the chooser.
		assertEquals(1, started(chooser, UnitTableActivity.class).getIntExtra("position", -1));
		assertTrue(chooser.isFinishing());
	}

	@Test
	public void unitListsOfABookWithoutConfigXmlAreEmpty() throws Exception {
		// A copy of the book's PDF in folder X, which has no config.xml beside it.
		File pdf = contents("contents/X/ebook.pdf");
		pdf.getParentFile().mkdirs();
		Files.copy(new File(book()).toPath(), pdf.toPath());
		TitleListActivity list = open(TitleListActivity.class, intent(TitleListActivity.class).putExtra("OPEN_PDF_PATH", pdf.getPath()));
		assertEquals(0, ((AdapterView<?>) list.findViewById(R.id.title_list_add_gridView)).getAdapter().getCount());
		UnitTableActivity table = open(UnitTableActivity.class, intent(UnitTableActivity.class).putExtra("OPEN_PDF_PATH", pdf.getPath()));
		assertEquals(0, ((AdapterView<?>) table.findViewById(R.id.unit_table_add_listView)).getAdapter().getCount());
	}

	@Test
	public void dataRoomOpensAFileThroughTheProvider() throws Exception {
		String pdf = book();
		DataRoomActivity a = open(DataRoomActivity.class, intent(DataRoomActivity.class).putExtra("OPEN_PDF_PATH", pdf)
				.putExtra("CHAPTER", "001").putExtra("TEXT_BOOK_CODE", CODE).putExtra("CLASS_NAME", "1차시 시의 운율"));
		AdapterView<?> files = a.findViewById(R.id.data_room_add_listView);
		int worksheet = 0;
		while (!files.getAdapter().getItem(worksheet).equals("1단원_활동지.pdf")) worksheet++;
		click(files, worksheet);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		Uri uri = view.getData();
		// The file is handed out as a content URI of the app's provider, with read permission
		// granted.
		assertEquals("content://com.visang.smart_teaching.provider", uri.getScheme() + "://" + uri.getAuthority());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Reading the URI through the content resolver gives the same bytes as the file on disk.
		try (InputStream in = app().getContentResolver().openInputStream(uri)) {
			assertArrayEquals(Files.readAllBytes(contents("contents/" + CODE + "/ch1/ref_data/1단원_활동지.pdf").toPath()), in.readAllBytes());
		}
	}

	@Test
	public void myLibraryFiltersByGradeCountsAndOpensABook() throws Exception {
		// Puts the asset's config.json and sample books into the contents folder.
		unzipAsset("dataroom.zip");
		MyLibraryActivity a = open(MyLibraryActivity.class, intent(MyLibraryActivity.class));
		// The licence notice dialog is shown on opening, before the grid is used.
		TextView notice = dialog().findViewById(R.id.line1); // the licence notice comes first
		assertEquals(app().getString(R.string.dialog_mylibrary_license_line), notice.getText().toString());
		TextView count = a.findViewById(R.id.tv_viewcount);
		AdapterView<?> grid = a.findViewById(R.id.add_gridView);
		int[] rows = {0, 1, 3, 2}; // 전체, 초등, 고등, 중등
		String[] counts = {"(2)", "(0)", "(1)", "(1)"};
		for (int i = 0; i < 4; i++) {
			a.findViewById(R.id.btn_class_select).performClick();
			// Each grade is picked from the popup list that btn_class_select opens.
			click(shadowOf((Application) app()).getLatestPopupWindow().getContentView().findViewById(R.id.mylib_listview), rows[i]);
			// Copied into a local variable so the lambda can use it.
			String expected = counts[i];
			waitFor(() -> count.getText().toString().equals(expected));
		}
		click(grid, 0);
		Intent book = started(a, PdfViewerActivity.class);
		// The canonical path removes any relative steps before the suffix is compared.
		assertTrue(new File(book.getStringExtra("OPEN_PDF_PATH")).getCanonicalPath().endsWith("/mylibrary/korean/ch1.pdf"));
		assertTrue(new File(book.getStringExtra("OPEN_PDF_PATH")).exists());
	}

	@Test
	public void myLibraryWithoutConfigIsEmpty() throws Exception {
		MyLibraryActivity a = open(MyLibraryActivity.class, intent(MyLibraryActivity.class)); // no config.json
		// Waits for the background load to finish before the count and grid are read.
		tasksDone();
		assertEquals("(0)", ((TextView) a.findViewById(R.id.tv_viewcount)).getText().toString());
		assertEquals(0, ((AdapterView<?>) a.findViewById(R.id.add_gridView)).getAdapter().getCount());
	}

	@Test
	public void sampleListShowsConfigTitlesAndOpensOne() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "VISANG");
		// Sample lists read from this folder, so both the config and the books are unpacked there.
		AppConfig.DEFAULT_CONTENTS_DIR = dir.getPath(); // the sample config.json and books put there
		unzipAsset("dataroom.zip");
		Activity a = open(SampleListActivity.class, intent(SampleListActivity.class));
		AdapterView<?> list = a.findViewById(R.id.list_1);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("중학 국어 1 맛보기", list.getAdapter().getItem(0));
		click(list, 0);
		// Selecting the first sample opens its PDF under the new folder.
		assertEquals(dir + "/mylibrary/korean/ch1.pdf", started(a, PdfViewerActivity.class).getStringExtra("OPEN_PDF_PATH"));
	}

	@Test
	public void classroomToolsHelpPageAndWordBook() throws Exception {
		HelperActivity helper = open(HelperActivity.class, intent(HelperActivity.class));
		WebView web = helper.findViewById(R.id.helper_webview);
		int[] buttons = {R.id.timer_btn, R.id.activity_coach_btn, R.id.attention_btn, R.id.stopwatch_btn};
		String[] pages = {"Timer", "Activity", "Attention", "StopWatch"};
		for (int i = 0; i < 4; i++) {
			helper.findViewById(buttons[i]).performClick();
			assertEquals("file:///android_asset/web/" + pages[i] + "/index.html", shadowOf(web).getLastLoadedUrl());
			// Opening the asset throws if the page is not packaged, so this proves each loaded URL
			// exists.
			app().getAssets().open("web/" + pages[i] + "/index.html").close();
		}
		helper.findViewById(R.id.exit_btn).performClick();
		assertTrue(helper.isFinishing());

		Activity help = open(HelpPageActivity.class, intent(HelpPageActivity.class));
		help.findViewById(R.id.hide_help).performClick();
		assertTrue(help.isFinishing());

		String pdf = book();
		Activity words = open(WordBookActivity.class, intent(WordBookActivity.class).putExtra("OPEN_PDF_PATH", pdf));
		String url = shadowOf((WebView) words.findViewById(R.id.wordbook_webview)).getLastLoadedUrl();
		// The word book loads a file from the book's folder on disk.
		assertTrue(new File(Uri.parse(url).getPath()).isFile());
		words.findViewById(R.id.exit_btn).performClick();
		assertTrue(words.isFinishing());
	}

	@Test
	public void downloadsNeedFreeSpace() throws Exception {
		// No free blocks, so every download is refused.
		ShadowStatFs.registerStats("/", 1 << 20, 0, 0);
		String pdf = book();
		TitleListActivity list = open(TitleListActivity.class, intent(TitleListActivity.class).putExtra("OPEN_PDF_PATH", pdf));
		click(list.findViewById(R.id.title_list_add_gridView), 1);
		// The unit download stops at the low-space dialog before any Wi-Fi warning.
		assertTrue(dialog() instanceof LowVolumeDialog);

		LibraryActivity library = open(LibraryActivity.class, intent(LibraryActivity.class));
		click(grid(library, R.id.add_gridView, 1), 0);
		tap(UpdateCheckDialog.class, R.id.update_check_ok_btn);
		// A library update stops there too, right after the update is confirmed.
		assertTrue(dialog() instanceof LowVolumeDialog);
	}

	@Test
	public void withoutNetworkBooksOpenAndDownloadsWarn() throws Exception {
		String pdf = book();
		// With no active network, downloads and the update check cannot run.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		LibraryActivity library = open(LibraryActivity.class, intent(LibraryActivity.class));
		click(grid(library, R.id.add_gridView, 1), 0); // no update check
		TitleListActivity list = open(TitleListActivity.class, started(library, TitleListActivity.class));
		AdapterView<?> units = list.findViewById(R.id.title_list_add_gridView);
		click(units, 0);
		// Unit 1 is on disk and still opens its lesson table.
		started(list, UnitTableActivity.class);
		click(units, 1);
		tap(WifiWarringDialog.class, R.id.dialog_wifi_warring_ok_btn);
		// Unit 2 needs a download, so after the Wi-Fi warning the network warning is shown.
		assertTrue(dialog() instanceof NetworkWarningDialog);
	}

	@Test
	public void withTheUpdateCheckFailingBooksAndUnitsOnDiskOpen() throws Exception {
		String pdf = book();
		LibraryActivity library = open(LibraryActivity.class, intent(LibraryActivity.class));
		// Stopping the server after the library has opened makes the update check fail.
		StandInServer.stop();
		click(grid(library, R.id.add_gridView, 1), 0);
		TitleListActivity list = open(TitleListActivity.class, started(library, TitleListActivity.class));
		click(list.findViewById(R.id.title_list_add_gridView), 0);
		// The book and its unit on disk still open despite the failed check.
		started(list, UnitTableActivity.class);
	}

	@Test
	public void failedDownloadLeavesNothing() throws Exception {
		String pdf = book();
		// The unit 2 zip is moved aside and replaced by a folder under the same name, then put
		// back in finally.
		Path zip = StandInServer.file("www/contents/" + CODE + "/ch2_1.0.zip"), away = zip.resolveSibling("away");
		Files.move(zip, away);
		Files.createDirectory(zip); // still listed, but no file to send
		try {
			TitleListActivity list = open(TitleListActivity.class, intent(TitleListActivity.class).putExtra("OPEN_PDF_PATH", pdf));
			click(list.findViewById(R.id.title_list_add_gridView), 1);
			tap(WifiWarringDialog.class, R.id.dialog_wifi_warring_ok_btn);
			downloaded();
			// A failed download shows this toast and leaves neither the ch2 folder nor the zip
			// behind.
			assertEquals("다운로드에 실패하였습니다.", ShadowToast.getTextOfLatestToast());
			assertFalse(contents("contents/" + CODE + "/ch2").exists());
			assertFalse(contents("contents/" + CODE + "/ch2_1.0.zip").exists());
		} finally {
			Files.delete(zip);
			Files.move(away, zip);
		}
	}
}
