/*
 * Builds each dialog the way its callers do, shows it on a plain Activity host, and checks that a
 * key view of its layout is shown. The last two tests instead open dialogs from a real viewer or
 * full popup through their buttons. show() shows the dialog, idles the looper and checks that it
 * is showing before any view is looked up. Click listeners are the shared no-op none, so only
 * layouts are checked, not what the buttons do.
 */
package udk.android.visangviewer.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static udk.android.visangviewer.Fixture.*;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import udk.android.reader.view.pdf.PDFView;
import udk.android.visangviewer.activity.PdfFullPopupActivity;
import udk.android.visangviewer.activity.PdfViewerActivity;
import udk.android.visangviewer.view.ClearableEditText;
import udk.android.visangviewer.view.thumb.PdfThumbnailDialog;

import com.visang.smart_teaching.R;

/** Each dialog opens as its callers build it and shows its layout. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	@Rule
	public TestRule ownProcess = ownProcess();

	private Activity host;
	private final View.OnClickListener none = v -> {};

	@Before
	public void setUp() {
		// A fresh bare Activity before each test gives every dialog a new window and no state from
		// earlier tests.
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static <T extends Dialog> T show(T dialog) {
		dialog.show();
		// Idling runs anything posted during show before the view lookups that follow.
		idle();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void updateDialogs() {
		shown(show(new UpdateDialog(host, host.getPackageName())).findViewById(R.id.update_ok_btn));
		shown(show(new UpdateCheckDialog(host, none, none)).findViewById(R.id.update_check_cancel_btn));
	}

	@Test
	public void warnings() {
		shown(show(new WifiWarringDialog(host, none, none)).findViewById(R.id.dialog_wifi_warring_ok_btn));
		shown(show(new LowVolumeDialog(host)).findViewById(R.id.low_volume_ok_btn));
		shown(show(new NetworkWarningDialog(host)).findViewById(R.id.network_warning_ok_btn));
		shown(show(new WrongPasswardDialog(host)).findViewById(R.id.wrong_passward_ok_btn));
	}

	@Test
	public void deleteAndCancelConfirmations() {
		shown(show(new DeleteLibraryDialog(host, none, none)).findViewById(R.id.dialog_delete_library_ok_btn));
		// The title has to contain the unit name passed to the constructor.
		TextView title = (TextView) shown(show(new DeleteListDialog(host, "1. 문학의 즐거움", none, none)).findViewById(R.id.dialog_delete_list_title));
		assertTrue(title.getText().toString().contains("1. 문학의 즐거움"));
		shown(show(new FileDownloadCancelDialog(host, none, none)).findViewById(R.id.dialog_filedownload_cancel_ok_btn));
		shown(show(new BoardSaveConfirmDialog(host)).findViewById(R.id.popup_save_btn));
	}

	@Test
	public void fileDownload() throws Exception {
		String pdf = book();
		// The dialog gets the book path, textbook code, unit number and title, and it closes by
		// itself when the unit's download ends.
		FileDownloadDialog dialog = new FileDownloadDialog(host, pdf, CODE, "002", "2. 말하기와 듣기", none, 3);
		dialog.show();
		assertEquals("2. 말하기와 듣기", ((TextView) shown(dialog.findViewById(R.id.dialog_filedownload_title))).getText().toString());
		shown(dialog.findViewById(R.id.progress_download));
		waitFor(() -> !dialog.isShowing()); // the unit's download runs to its end
	}

	@Test
	public void nameInputs() {
		InputBookmarkNameDialog bookmark = new InputBookmarkNameDialog(host);
		// A default name set before showing is the text the name field starts with.
		bookmark.setDefaultBookmarkName("시의 운율");
		ClearableEditText name = (ClearableEditText) shown(show(bookmark).findViewById(R.id.input_bookmark_name));
		assertEquals("시의 운율", name.getEditText().getText().toString());
		shown(show(new InputBoardNameDialog(host)).findViewById(R.id.input_icon_name));
		shown(show(new MyLinkDialog(host)).findViewById(R.id.input_link_url));
	}

	@Test
	public void newOrListChoices() {
		shown(show(new MylinkSelectDialog(host, none, none)).findViewById(R.id.dialog_mylink_select_newmylink_btn));
		shown(show(new PdfBoardSelectDialog(host, none, none)).findViewById(R.id.dialog_pdfboard_select_boardlist_btn));
	}

	@Test
	public void saveProgress() {
		SaveProgressDialog dialog = new SaveProgressDialog(host);
		// setMaxGrade(6) gives the grade spinner 6 entries, while the class spinner's 15 does not
		// depend on it.
		dialog.setMaxGrade(6);
		show(dialog);
		assertEquals(6, ((Spinner) shown(dialog.findViewById(R.id.school_grade_spinner))).getCount());
		assertEquals(15, ((Spinner) shown(dialog.findViewById(R.id.school_class_spinner))).getCount());
	}

	@Test
	public void popupAndTextSelection() {
		TextView content = new TextView(host);
		show(new PopupDialog(host, content, android.R.style.Theme_Black_NoTitleBar_Fullscreen));
		shown(content);
		shown(show(new TextSelectionDialog(host)).findViewById(R.id.text_highlight_btn));
		// Showing the dialog sets the static isFloating flag, and being static it stays set for
		// other code in the same process.
		assertTrue(TextSelectionDialog.isFloating);
	}

	@Test
	public void bizMessage() {
		// alertMessage builds its own AlertDialog, so the test reads it back as the latest dialog
		// and finds the message as the shadow's view.
		BizMsgDialog.alertMessage(host, "자료가 없습니다");
		idle();
		android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("자료가 없습니다", shown((TextView) shadowOf(dialog).getView()).getText().toString());
		shown(dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE));
	}

	/** The viewer's thumbnail grid and quick menu, opened by their buttons. */
	@Test
	public void viewerThumbnailsAndQuickMenu() throws Exception {
		// The viewer is opened on the book at page 8 and is waited on until the PDF is open.
		Activity viewer = Robolectric.buildActivity(PdfViewerActivity.class, intent(PdfViewerActivity.class)
				.putExtra("OPEN_PDF_PATH", book()).putExtra("OPEN_PDF_PAGE", 8)).setup().get();
		PDFView view = (PDFView) viewer.findViewById(R.id.pdfview);
		waitFor(view::isOpened);
		viewer.findViewById(R.id.btn_allview).performClick();
		idle();
		Dialog thumbs = ShadowDialog.getLatestDialog();
		assertTrue(thumbs instanceof PdfThumbnailDialog && thumbs.isShowing());
		GridView grid = (GridView) ((ViewGroup) thumbs.findViewById(android.R.id.content)).getChildAt(0);
		// The grid has one thumbnail for each page of the open book.
		assertEquals(view.getPageCount(), shown(grid).getAdapter().getCount());
		thumbs.dismiss();

		// The main looper is run forward by set times around the toggle, so delayed work after the
		// dismiss and after checking the toggle runs before the popup window is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		((ToggleButton) shown(viewer.findViewById(R.id.quick_menu_icon))).setChecked(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		PopupWindow menu = shadowOf(viewer.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		shown(menu.getContentView().findViewById(R.id.quick_menu_tablecontents));
	}

	/** The full popup's lecture shortcut, opened by its button, lists the popup's outlines. */
	@Test
	public void shortcutLecture() throws Exception {
		String pdf = book(), dir = pdf.substring(0, pdf.lastIndexOf('/'));
		Activity popup = Robolectric.buildActivity(PdfFullPopupActivity.class, intent(PdfFullPopupActivity.class)
				.putExtra("EXTRA_EBOOK_PATH", pdf).putExtra("EXTRA_FILE_PATH", dir + "/ch1/popup/step1.pdf")
				.putExtra("EXTRA_TEXTBOOK_CODE", CODE).putExtra("EXTRA_XML_NAME", dir + "/popup.xml")).setup().get();
		idle();
		// The shortcut button has to be shown before it is clicked; the dialog it opens is read
		// back as the latest one.
		shown(popup.findViewById(R.id.shortcut_btn)).performClick();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ShortcutLectureDialog && dialog.isShowing());
		assertEquals(2, ((Spinner) shown(dialog.findViewById(R.id.first_lecture_spinner))).getCount()); // the prompt and one outline
	}
}
