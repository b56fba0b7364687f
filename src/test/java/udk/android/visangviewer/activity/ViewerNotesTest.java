/*
 * Drives the viewer activity and the screens it launches through Robolectric: a board that is
 * drawn on, saved and deleted, a link that is added, opened, edited and removed, a full-screen
 * popup stepped through, a small popup and the quick-menu viewers, and taps on a file, a URI, a
 * page link and the camera button. Most tests start from viewer(). Intents the viewer starts go to
 * start(), which checks the target class before creating the activity. Results come back by
 * calling onActivityResult directly with the intent that the finished child activity set, so the
 * child has to finish first.
 */
package udk.android.visangviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static udk.android.visangviewer.Fixture.*;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import udk.android.reader.pdf.annotation.ImageAnnotation;
import udk.android.reader.pdf.annotation.InkAnnotation;
import udk.android.reader.pdf.annotation.TextAnnotation;
import udk.android.reader.view.pdf.PDFView;
import udk.android.visangviewer.database.DBHelper;
import udk.android.visangviewer.utils.ExternalStorage;
import udk.android.visangviewer.view.ClearableEditText;

import com.visang.smart_teaching.R;

/** The viewer's boards, links and popups, from the intent the lesson table sends. */
@RunWith(RobolectricTestRunner.class)
public class ViewerNotesTest extends ViewerFixture {

	/** The activity the intent names, created with it (as the activity stack does for the caller). */
	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		// Fails when the intent names a different class, so a changed launch target shows up here
		// and not later as the wrong activity under test.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return open(type, intent);
	}

	/**
	 * The field is a ClearableEditText, and the text goes into its inner EditText; a view of
	 * another type under the id would throw ClassCastException.
	 */
	private static void type(Dialog d, int id, String text) {
		((ClearableEditText) d.findViewById(id)).getEditText().setText(text);
	}

	/** The app's note (a board or a link) on page 3, or null. */
	private TextAnnotation note(String icon) {
		// The annotation the fixture returns for page 3 counts only when its EX_ICON user data
		// equals icon, which tells a board note from a link note. Because the call is
		// icon.equals(...), a missing tag never matches.
		TextAnnotation n = note(pdf, 3, TextAnnotation.class);
		return n != null && icon.equals(n.getUserData("EX_ICON")) ? n : null;
	}

	/** Installs an app that takes the intents of the filter (a browser, a PDF reader). */
	private static void installApp(String name, IntentFilter filter) {
		// The package and class are built from the name; for example "browser" gives
		// com.example.browser/com.example.browser.Main.
		ComponentName c = new ComponentName("com.example." + name, "com.example." + name + ".Main");
		// Implicit activity intents carry CATEGORY_DEFAULT, so a filter without it would not
		// resolve. This also changes the caller's filter object.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(c);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(c, filter);
	}

	@Test
	public void boards() throws Exception {
		viewer();
		tap(R.id.btn_put_down);
		tap(R.id.btn_pdfboard);
		// Choosing a new board starts the board for a result, and the request code is checked so
		// that the later result can be routed back with the same code.
		tap(dialog().findViewById(R.id.dialog_pdfboard_select_newboard_btn));
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(PdfViewerActivity.REQ_CODE_BOARD, started.requestCode);
		PdfBoardActivity board = start(PdfBoardActivity.class, started.intent);
		PDFView sheet = opened(board.findViewById(R.id.pdfboard), 1);

		tap(board.findViewById(R.id.draw_tool_pen));
		drag(sheet, 1, false, 100, 300, 200, 320, 300, 300);
		// The ink annotation may be added after the drag returns, so the test waits for it instead
		// of asserting at once.
		waitFor(() -> note(sheet, 1, InkAnnotation.class) != null);
		tap(board.findViewById(R.id.draw_tool_select));
		tap(board.findViewById(R.id.draw_tool_image));
		Intent pick = shadowOf(board).getNextStartedActivityForResult().intent;
		// The image tool starts a chooser, and the intent wrapped in EXTRA_INTENT is the
		// ACTION_PICK request.
		assertEquals(Intent.ACTION_PICK, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		File photo = new File(app().getCacheDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A real 40x30 JPEG is written so that the board has a decodable file behind the
			// picked URI.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The pick result reaches the board with the photo's file URI as its data.
		shadowOf(board).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		later(600);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // getting the image
		// Once loading is done, the image is placed where the sheet is tapped.
		tapAt(sheet, 1, 200, 500);
		waitFor(() -> note(sheet, 1, ImageAnnotation.class) != null);

		// Backing out of a board that has drawings asks whether to save, and saving then asks for
		// a name.
		board.onBackPressed();
		idle();
		tap(dialog().findViewById(R.id.popup_save_btn));
		Dialog name = dialog();
		tap(name.findViewById(R.id.input_complete_btn)); // no name yet
		// An empty name keeps the name dialog open, so no board is saved without a name.
		assertTrue(name.isShowing());
		type(name, R.id.input_icon_name, "시의 운율 판서");
		tap(name.findViewById(R.id.input_complete_btn));
		later(300);
		// After a name is given, the board saves, finishes with RESULT_OK and returns the file
		// path in SAVE_PATH.
		assertTrue(board.isFinishing());
		ShadowActivity result = shadowOf(board);
		assertEquals(Activity.RESULT_OK, result.getResultCode());
		String saved = result.getResultIntent().getStringExtra("SAVE_PATH");
		// each book's boards go in a folder of its own
		assertEquals(ExternalStorage.getBoardFilePath(a, path, new File(saved).getName()), saved);
		// A non-empty file shows that the PDF was written and not just that a path was chosen.
		assertTrue(new File(saved).length() > 0);

		// Feeding the board's result to the viewer adds a PANSEO note on page 3 that holds the
		// typed name, and one database row of that type.
		a.onActivityResult(started.requestCode, Activity.RESULT_OK, result.getResultIntent());
		waitFor(() -> note("PANSEO") != null);
		assertEquals("시의 운율 판서", note("PANSEO").getContents());
		assertEquals(1, DBHelper.getInstance(a).selectAnnotationPageByType(key(), "Text", "PANSEO").size());

		tap(R.id.btn_pdfboard);
		tap(dialog().findViewById(R.id.dialog_pdfboard_select_boardlist_btn));
		// The list shows the one saved board, and choosing it reopens that file through the
		// board.pdf extra.
		AdapterView<?> boards = list(R.id.board_list_view, 1);
		item(boards, 0);
		Intent reopen = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(saved, reopen.getStringExtra("board.pdf"));
		PdfBoardActivity again = start(PdfBoardActivity.class, reopen);
		PDFView sheet2 = opened(again.findViewById(R.id.pdfboard), 1);
		// The reopened board shows the ink drawn before saving, so the drawing was written into
		// the file.
		waitFor(() -> note(sheet2, 1, InkAnnotation.class) != null);

		// Selecting all and deleting empties the list and removes the note, the file and the
		// database row together.
		tap(R.id.board_check_btn);
		tap(R.id.board_allcheck_btn);
		tap(R.id.board_delete_btn);
		list(R.id.board_list_view, 0);
		assertNull(note("PANSEO"));
		assertFalse(new File(saved).exists());
		assertTrue(DBHelper.getInstance(a).selectAnnotationPageByType(key(), "Text", "PANSEO").isEmpty());
	}

	@Test
	public void myLinks() throws Exception {
		viewer();
		tap(R.id.btn_put_down);
		tap(R.id.btn_mylink);
		tap(dialog().findViewById(R.id.dialog_mylink_select_newmylink_btn));
		Dialog link = dialog();
		// With no URL, completing only toasts the URL hint; the name is checked only after a URL
		// is given.
		tap(link.findViewById(R.id.input_complete_btn));
		assertEquals(a.getString(R.string.dialog_input_mylinkurl_hint_new), ShadowToast.getTextOfLatestToast());
		type(link, R.id.input_link_url, "www.example.org/poem");
		tap(link.findViewById(R.id.input_complete_btn));
		assertEquals(a.getString(R.string.dialog_input_iconname_hint_new), ShadowToast.getTextOfLatestToast());
		type(link, R.id.input_icon_name, "시 낭송");
		tap(link.findViewById(R.id.input_complete_btn));
		waitFor(() -> note("MYLINK") != null);
		assertEquals("http://www.example.org/poem", note("MYLINK").getUserData("EX_URL"));
		assertEquals("시 낭송", note("MYLINK").getContents());

		tap(R.id.btn_mylink);
		tap(dialog().findViewById(R.id.dialog_mylink_select_mylinklist_btn));
		AdapterView<?> links = list(R.id.mylink_list_view, 1);
		item(links, 0);
		// Choosing the link starts a chooser whose wrapped intent views the stored URL.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent browse = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://www.example.org/poem", browse.getDataString());

		// The item's menu replaces the URL, and a URL that already has https is kept as typed.
		more(links, 0, R.string.menu_replace_description);
		Dialog change = dialog();
		type(change, R.id.input_link_url, "https://www.example.org/poems");
		tap(change.findViewById(R.id.input_complete_btn));
		assertEquals("https://www.example.org/poems", note("MYLINK").getUserData("EX_URL"));

		// Removing the item empties the list and deletes both the note and its database row.
		more(links, 0, R.string.menu_remove_item);
		list(R.id.mylink_list_view, 0);
		assertNull(note("MYLINK"));
		assertTrue(DBHelper.getInstance(a).selectAnnotationPageByType(key(), "Text", "MYLINK").isEmpty());
	}

	@Test
	public void popupLesson() throws Exception {
		viewer();
		tapAt(pdf, 3, 200, 360); // the lesson's full screen popup
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		// The popup is started for a result under REQ_CODE_POPUP; this is how its exit result
		// reaches the viewer.
		assertEquals(PdfViewerActivity.REQ_CODE_POPUP, started.requestCode);
		PdfFullPopupActivity popup = start(PdfFullPopupActivity.class, started.intent);
		opened(popup.findViewById(R.id.pdfview), 1);
		// On the first step, going back does not change the step and only toasts.
		tap(popup.findViewById(R.id.pdf_prevpage_btn));
		assertEquals(popup.getString(R.string.popup_noti_first_step), ShadowToast.getTextOfLatestToast());
		// Each next press loads the following step's PDF. The view is looked up again on every
		// poll and null-checked, because it can be replaced while a step loads.
		for (String step : new String[] {"step2.pdf", "step3.pdf"}) {
			popup.findViewById(R.id.pdf_nextpage_btn).performClick();
			later(600);
			waitFor(() -> {
				PDFView v = (PDFView) popup.findViewById(R.id.pdfview);
				return v != null && v.isOpened() && v.getPdfPath().endsWith(step);
			});
		}
		later(600);
		// On the last step, a further next only toasts.
		tap(popup.findViewById(R.id.pdf_nextpage_btn));
		assertEquals(popup.getString(R.string.popup_noti_last_step), ShadowToast.getTextOfLatestToast());

		tap(popup.findViewById(R.id.shortcut_btn));
		assertTrue(dialog().isShowing());
		dialog().dismiss();

		tap(popup.findViewById(R.id.dictionary_btn));
		// The dictionary is a second PdfFullPopupActivity, built from the intent the popup
		// started, and it opens a PDF under /dic/.
		ActivityController<PdfFullPopupActivity> dictionary = Robolectric.buildActivity(PdfFullPopupActivity.class, shadowOf(popup).getNextStartedActivity()).setup();
		PDFView dic = opened(dictionary.get().findViewById(R.id.pdfview), 1);
		assertTrue(dic.getPdfPath().endsWith("/dic/popup_001_자전.pdf"));
		dictionary.recreate(); // turned
		dictionary.pause().stop().destroy(); // closed, the popup under it stays
		// ShadowProcess records kills of this pid, and none is expected after the dictionary is
		// destroyed.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		tap(popup.findViewById(R.id.exit_btn));
		later(200);
		assertTrue(popup.isFinishing());
		// Exiting finishes the popup with EBOOK_PAGE 9 in its result; 0 would mean the extra was
		// missing.
		assertEquals(9, shadowOf(popup).getResultIntent().getIntExtra("EBOOK_PAGE", 0));
		// Turning to page 4 first shows that delivering the result, and not earlier state, sets
		// the page the viewer lands on.
		tap(R.id.pdf_nextpage_btn);
		page(4);
		a.onActivityResult(started.requestCode, Activity.RESULT_OK, shadowOf(popup).getResultIntent());
		page(3);

		// the reference data of the textbook that has it
		PdfFullPopupActivity ref = open(PdfFullPopupActivity.class, new Intent(started.intent).putExtra("EXTRA_TEXTBOOK_CODE", "H0IP2501"));
		// With a textbook code that has reference data, the common reference button opens
		// DataRoomActivity.
		tap(ref.findViewById(R.id.ref_common_btn));
		assertEquals(DataRoomActivity.class.getName(), shadowOf(ref).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void popupStepTurnsItsPageByALink() throws Exception {
		// the popup in its own process, where the library runs tapped links itself
		String dir = new File(book()).getParent();
		// The popup is opened directly, not through the viewer, with the ebook, step file and
		// popup.xml paths taken from the book's folder.
		PdfFullPopupActivity popup = open(PdfFullPopupActivity.class, intent(PdfFullPopupActivity.class).putExtra("EXTRA_EBOOK_PATH", dir + "/ebook.pdf")
				.putExtra("EXTRA_FILE_PATH", dir + "/ch1/popup/step1.pdf").putExtra("EXTRA_XML_NAME", dir + "/popup.xml"));
		PDFView step = opened(popup.findViewById(R.id.pdfview), 1);
		tapAt(step, 1, 200, 360); // "goto 2"
		// The page change can come after the tap returns, so the test waits for page 2.
		waitFor(() -> step.getPage() == 2);
	}

	@Test
	public void smallPopupAndViewers() throws Exception {
		viewer();
		tapAt(pdf, 3, 200, 300);
		// The tap at 200,300 on page 3 starts the small popup with the step2 file path in
		// extra_file_name.
		Intent small = shadowOf(a).getNextStartedActivity();
		assertTrue(small.getStringExtra("extra_file_name").endsWith("/ch1/popup/step2.pdf"));
		PdfPopupActivity popup = start(PdfPopupActivity.class, small);
		// The popup's PDFView has no id to look up, so it is taken as the first child of the
		// content view.
		PDFView view = (PDFView) ((ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0);
		waitFor(view::isOpened);

		// For each quick-menu entry, the viewer class is read from the started intent, and each
		// viewer must open its PDF on page 1 and finish on its exit button.
		for (int id : new int[] {R.id.quick_menu_enjoylesson, R.id.quick_menu_referenceroom}) {
			quickMenu(0, id);
			Intent next = shadowOf(a).getNextStartedActivity();
			Activity viewer = open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
			opened(viewer.findViewById(R.id.etc_pdfview), 1);
			tap(viewer.findViewById(R.id.etc_viewer_exit));
			assertTrue(viewer.isFinishing());
		}
	}

	@Test
	public void linkTapsAndCamera() throws Exception {
		// Activities are installed for http and application/pdf views so that those intents
		// resolve when the links are tapped.
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addDataScheme("http");
		installApp("browser", web);
		installApp("reader", IntentFilter.create(Intent.ACTION_VIEW, "application/pdf"));
		viewer();

		tapAt(pdf, 3, 200, 420); // a file in the book
		Intent file = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, file.getAction());
		assertEquals("application/pdf", file.getType());
		// The book's file is handed out as a content URI from the app's provider, not as a file
		// URI.
		assertEquals("content", file.getData().getScheme());
		assertEquals("com.visang.smart_teaching.provider", file.getData().getAuthority());

		tap(R.id.pdf_prevpage_btn);
		opened(pdf, 2);
		tapAt(pdf, 2, 200, 300); // a URI
		// A URI tap asks first; the positive button confirms, and a chooser for the browser is
		// then started.
		dialog().findViewById(android.R.id.button1).performClick();
		idle();
		Intent browse = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://www.teacher-portal.example/", browse.getDataString());
		tapAt(pdf, 2, 200, 360); // a page
		// The page link moves the viewer to page 5.
		page(5);

		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath()); // as on a device
		// Storage and camera permissions are granted beforehand so the permission checks pass and
		// the button goes straight to capture.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		tap(R.id.btn_put_down);
		tap(R.id.btn_camera);
		ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(PdfViewerActivity.REQ_CODE_CAMERA, camera.requestCode);
		// The capture intent must carry EXTRA_OUTPUT, the URI where the photo is to be written.
		assertNotNull(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
	}
}
