/*
 * Checks the viewer's reading, list and note features. Each test opens the viewer at printed page
 * 9, which is view index 3, and drives it with taps, finger drags given in PDF coordinates, and
 * quick-menu picks. It then checks the page index, toasts, list rows, and the rows DBHelper holds
 * under the book's key. Tests that check saved state close the viewer with back and reopen the
 * same path, so bookmarks, notes and progress must come back from storage rather than from memory.
 */
package udk.android.visangviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static udk.android.visangviewer.Fixture.*;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import udk.android.reader.pdf.annotation.FreeTextAnnotation;
import udk.android.reader.pdf.annotation.HighlightAnnotation;
import udk.android.reader.pdf.annotation.InkAnnotation;
import udk.android.reader.pdf.annotation.LineAnnotation;
import udk.android.visangviewer.conf.AppConfig;
import udk.android.visangviewer.database.DBHelper;
import udk.android.visangviewer.view.ClearableEditText;

import com.visang.smart_teaching.R;

/** The viewer's reading, list and note jobs, from the intent the lesson table sends. */
@RunWith(RobolectricTestRunner.class)
public class ViewerJobsTest extends ViewerFixture {

	private <T> T note(Class<T> type) {
		// Page index 3 is the lesson page the viewer opens on, where every note in these tests is
		// drawn.
		return note(pdf, 3, type);
	}

	@Test
	public void opensAtTheLessonPageAndTurnsPages() throws Exception {
		viewer();
		// The page label has a leading space before the printed number.
		assertEquals(" 9", ((TextView) a.findViewById(R.id.current_page_tv)).getText().toString());
		tap(R.id.pdf_nextpage_btn);
		page(4);
		tap(R.id.pdf_prevpage_btn);
		page(3);
		tap(R.id.btn_history_backward);
		// The backward history button returns to index 2, and forward then returns to index 3.
		page(2);
		tap(R.id.btn_history_forward);
		page(3);

		SeekBar seek = (SeekBar) a.findViewById(R.id.seekbar_page);
		PdfViewerFragment frag = (PdfViewerFragment) a.getFragmentManager().findFragmentById(R.id.pdf_fragment);
		// Calling the fragment's start and stop tracking around setProgress stands in for a finger
		// on the seek bar.
		frag.onStartTrackingTouch(seek);
		seek.setProgress(5);
		// Progress 5 shows printed page 12 in the thumbnail label.
		assertEquals(" 12", ((TextView) shown(a.findViewById(R.id.seekbar_thumbnail_view_page))).getText().toString());
		frag.onStopTrackingTouch(seek);
		later(1500);
		// After the seek ends the viewer lands on index 6; since index 3 is printed page 9, index
		// 6 is printed page 12.
		page(6);
		// unit 2 (ch2) is not downloaded
		assertEquals("다운로드 하지 않은 단원입니다.", ShadowToast.getTextOfLatestToast());

		tap(R.id.page_navigation_layout);
		ClearableEditText box = (ClearableEditText) shown(a.findViewById(R.id.input_pageno));
		box.getEditText().setText("30");
		tap(R.id.go_page_btn);
		// 30 is outside the book's pages, so the toast gives the allowed range, from the cover to
		// 12.
		assertEquals(a.getString(R.string.viewer_input_pageno_incorrect, "표지- 12"), ShadowToast.getTextOfLatestToast());
		box.getEditText().setText("9");
		tap(R.id.go_page_btn);
		// Entering 9 goes to index 3, so the box takes printed numbers.
		page(3);

		tapAt(pdf, 3, 500, 100);
		// A tap on the page hides the bars.
		assertFalse(a.findViewById(R.id.bottom_container).isShown());
		assertFalse(a.findViewById(R.id.btn_put_down).isShown() || a.findViewById(R.id.top_container).isShown());
		tapAt(pdf, 3, 500, 100);
		shown(a.findViewById(R.id.bottom_container));
		// A second tap brings back the bottom bar and the folded top menu, but not the top
		// container, because freshProcess starts with the top menu folded.
		shown(a.findViewById(R.id.btn_put_down)); // the top menu, folded
		assertFalse(a.findViewById(R.id.top_container).isShown());

		// recreate stands in for a rotation; the process must survive and the PDF reopen at the
		// same index.
		viewer.recreate(); // turned: the viewer comes back in its process
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		opened(viewer.get().findViewById(R.id.pdfview), 3);
	}

	@Test
	public void opensABookWithoutConfigXml() throws Exception {
		File alone = new File(AppConfig.DEFAULT_CONTENTS_DIR, "alone/ebook.pdf");
		alone.getParentFile().mkdirs();
		// Only the PDF is copied into its own folder, so the viewer must open a book that has no
		// config XML beside it.
		Files.copy(new File(book()).toPath(), alone.toPath());
		path = alone.getPath();
		reopen();
		tap(R.id.pdf_nextpage_btn);
		page(4);
	}

	@Test
	public void pageViewsThumbnailsAndContents() throws Exception {
		viewer();
		// Unfolding the top menu first makes its buttons shown and tappable.
		tap(R.id.btn_put_down);
		tap(R.id.btn_single_double_view);
		assertTrue(pdf.isDoublePageViewing());
		tap(R.id.btn_single_double_view);
		assertFalse(pdf.isDoublePageViewing());

		tap(R.id.btn_allview);
		Dialog grid = dialog();
		// The thumbnail dialog holds a grid as its content's first child, with six cells.
		GridView cells = (GridView) ((ViewGroup) grid.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(6, cells.getAdapter().getCount());
		// The grid is measured and laid out so its rows exist as child views that can be clicked.
		cells.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
		cells.layout(0, 0, 600, 1200);
		// Tapping cell 4 moves to index 5 and closes the grid.
		item(cells, 4);
		page(5);
		assertFalse(grid.isShowing());

		quickMenu(0, R.id.quick_menu_tablecontents);
		View tree = shown(a.findViewById(R.id.pdf_table_contents));
		// Waits for the contents tree to be built before looking for the unit entry.
		waitFor(() -> text(tree, "▸ 1. 문학의 즐거움") != null);
		tap(text(tree, "▸ 1. 문학의 즐거움"));
		// Tapping the unit goes to index 2 and expands it, which makes its section entry tappable.
		page(2);
		tap(text(tree, "▸ (1) 시 읽기"));
		tap(text(tree, "2차시 시의 심상"));
		page(3);
		tap(R.id.collapse_all_icon);
		// Collapse all hides the lesson rows but keeps the top unit entry shown.
		assertNull(text(tree, "2차시 시의 심상"));
		shown(text(tree, "▸ 1. 문학의 즐거움"));
	}

	@Test
	public void bookmarks() throws Exception {
		viewer();
		quickMenu(R.id.quick_menu_mylist, R.id.quick_menu_mybookmark);
		tap(R.id.bookmark_add_btn);
		tap(R.id.bookmark_add_btn);
		// Adding a second bookmark on the same page only shows the already-exists toast, so the
		// list reaches two rows only after page 4 is added.
		assertEquals(a.getString(R.string.viewer_bookmark_exist_already), ShadowToast.getTextOfLatestToast());
		tap(R.id.pdf_nextpage_btn);
		page(4);
		tap(R.id.bookmark_add_btn);
		AdapterView<?> list = list(R.id.bookmark_list_view, 2);

		more(list, 0, R.string.menu_replace_description);
		Dialog name = dialog();
		((ClearableEditText) name.findViewById(R.id.input_bookmark_name)).getEditText().setText("시의 심상");
		// A width above zero shows the complete button was laid out with real space rather than
		// squeezed away.
		assertTrue(name.findViewById(R.id.input_complete_btn).getWidth() > 0); // beside the field, where a finger can press it
		tap(name.findViewById(R.id.input_complete_btn));
		// The new name is stored on the first bookmark row in the database.
		assertEquals("시의 심상", DBHelper.getInstance(a).selectBookmark(key()).get(0).getDesc());

		item(list, 0);
		// Tapping the first row returns to index 3.
		page(3);

		close();
		reopen();
		// After reopening, both bookmarked pages are restored from storage.
		assertTrue(pdf.hasBookmarkAtPage(3) && pdf.hasBookmarkAtPage(4));
		quickMenu(R.id.quick_menu_mylist, R.id.quick_menu_mybookmark);
		list(R.id.bookmark_list_view, 2);
		tap(R.id.bookmark_check_btn);
		tap(R.id.bookmark_allcheck_btn);
		// Check mode, select all, then delete removes every bookmark from the list, the database
		// and the page marks.
		tap(R.id.bookmark_delete_btn);
		list(R.id.bookmark_list_view, 0);
		assertTrue(DBHelper.getInstance(a).selectBookmark(key()).isEmpty());
		assertFalse(pdf.hasBookmarkAtPage(3));
	}

	@Test
	public void search() throws Exception {
		viewer(); // its top menu folded
		tap(R.id.btn_search_text);
		ClearableEditText keyword = (ClearableEditText) shown(a.findViewById(R.id.input_keyword));
		keyword.getEditText().setText("p ");
		tap(R.id.search_keyword_btn);
		// The keyword "p " is refused with the incorrect-keyword toast.
		assertEquals(a.getString(R.string.viewer_input_keyword_incorrect), ShadowToast.getTextOfLatestToast());

		keyword.getEditText().setText("poem");
		tap(R.id.search_keyword_btn);
		waitFor(() -> !a.findViewById(R.id.search_progress_circle).isShown());
		AdapterView<?> results = list(R.id.search_list_view, 2);
		// The "poem" search lists two rows while its title reports 5 results.
		assertEquals(a.getString(R.string.viewer_search_finished_result, "5"), ((TextView) a.findViewById(R.id.search_layout_title)).getText().toString());
		// A result row's text includes the contents path of its hit.
		assertNotNull(text(results, "1. The Joy of Literature (1) Reading poems Lesson 1: the rhythm of a poem"));
		shown(a.findViewById(R.id.pdf_search_footer));

		tap(R.id.btn_search_backward);
		// The footer's search arrows move between pages with hits, backward to index 2 and forward
		// to index 3.
		page(2);
		tap(R.id.btn_search_forward);
		page(3);
		item(results, 0);
		page(2);

		// a second search: the list is cleared as it starts and holds only its own pages
		keyword.getEditText().setText("Reading");
		// Clicked without idling so the title can be read while the search is still running.
		a.findViewById(R.id.search_keyword_btn).performClick();
		TextView title = (TextView) a.findViewById(R.id.search_layout_title);
		// Reading the title at this point catches the started title in place of the previous
		// search's result.
		assertEquals(a.getString(R.string.viewer_search_started_title), title.getText().toString());
		waitFor(() -> !a.findViewById(R.id.search_progress_circle).isShown());
		// The list holds only the second search's three rows, one of them for printed page 8.
		assertNotNull(text(list(R.id.search_list_view, 3), " 8 쪽"));
		assertEquals(a.getString(R.string.viewer_search_finished_result, "3"), title.getText().toString());

		tap(R.id.hide_input_keyword);
		later(500);
		// Hiding the search box stops any running search and brings back the default menu and
		// footer.
		assertFalse(pdf.getTextSearchService().isSearchingNow());
		shown(a.findViewById(R.id.pdf_default_menu));
		shown(a.findViewById(R.id.pdf_default_footer));
		assertFalse(a.findViewById(R.id.pdf_search_footer).isShown());
		// the bars' toggle is in step with the menu the box left open
		tapAt(pdf, 2, 500, 100);
		assertFalse(a.findViewById(R.id.bottom_container).isShown() || a.findViewById(R.id.top_container).isShown());
		tapAt(pdf, 2, 500, 100);
		shown(a.findViewById(R.id.bottom_container));
		shown(a.findViewById(R.id.top_container));
	}

	@Test
	public void highlightAndCopy() throws Exception {
		viewer();
		tap(R.id.btn_put_down);
		tap(R.id.btn_highlight);
		// The highlight tool marks the text along y 725 from x 62 to x 200 on the lesson page.
		drag(pdf, 3, false, 62, 725, 200, 725);
		assertNotNull(note(HighlightAnnotation.class));
		// The highlight is saved as exactly one Highlight row under the book's key.
		waitFor(() -> DBHelper.getInstance(a).selectAnnotationByType(key(), "Highlight").size() == 1);

		// Holding the finger down first selects text instead of drawing a highlight.
		drag(pdf, 3, true, 62, 700, 150, 700);
		assertTrue(pdf.isTextSelected());
		later(500);
		// The copy item in the selection popup puts the selected text on the clipboard.
		tap(text(popup().getContentView(), a.getString(R.string.annotation_menu_copy)));
		ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Find the image", clip.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void penLineEraserTextBoxAndUndo() throws Exception {
		viewer();
		tap(R.id.btn_put_down);
		tap(R.id.btn_draw);
		shown(a.findViewById(R.id.pdf_draw_toolbox));
		tap(R.id.draw_tool_color);
		// Picks colour 2 in the colour dialog before choosing the pen.
		tap(dialog().findViewById(R.id.colorset_color2_iv));
		tap(R.id.draw_tool_pen);
		drag(pdf, 3, false, 100, 300, 200, 320, 300, 300);
		tap(R.id.draw_tool_select);
		waitFor(() -> note(InkAnnotation.class) != null);
		// The alpha byte is masked off, so only the red colour is compared.
		assertEquals(0xff0000, note(InkAnnotation.class).getArgb() & 0xffffff); // colour 2

		tap(R.id.draw_tool_line);
		// Draws a horizontal line at y 200, from x 100 to x 400.
		drag(pdf, 3, false, 100, 200, 400, 200);
		waitFor(() -> note(LineAnnotation.class) != null);

		tap(R.id.draw_tool_eraser);
		// The eraser stroke at x 150, from y 190 to y 210, crosses the line and removes it.
		drag(pdf, 3, false, 150, 190, 150, 210);
		waitFor(() -> note(LineAnnotation.class) == null);

		tap(R.id.draw_tool_textbox);
		later(100);
		tapAt(pdf, 3, 100, 500);
		// Types "hi" into the new text box as key down and key up pairs.
		for (int code : new int[] {KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_I}) {
			pdf.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			pdf.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
		tap(R.id.draw_tool_select);
		waitFor(() -> note(FreeTextAnnotation.class) != null);
		// Two saved notes remain: the ink stroke and the text box, since the erased line is gone.
		assertEquals(2, DBHelper.getInstance(a).selectAnnotation(key()).size());

		tap(R.id.draw_tool_hidden);
		tap(R.id.draw_tool_pen);
		// While notes are hidden the pen is refused with a toast; the second tap shows them again.
		assertEquals(a.getString(R.string.viewer_alert_nodraw_invisible_mode), ShadowToast.getTextOfLatestToast());
		tap(R.id.draw_tool_hidden);

		close();
		reopen();
		// After reopening, the ink and text notes are loaded back from storage.
		waitFor(() -> note(InkAnnotation.class) != null && note(FreeTextAnnotation.class) != null);
	}

	@Test
	public void lectureProgress() throws Exception {
		viewer();
		quickMenu(0, R.id.quick_menu_goto_progress);
		tap(R.id.progress_add_btn);
		Dialog save = dialog();
		((Spinner) save.findViewById(R.id.school_grade_spinner)).setSelection(1);
		((Spinner) save.findViewById(R.id.school_class_spinner)).setSelection(4);
		tap(save.findViewById(R.id.progress_save_btn));
		AdapterView<?> list = list(R.id.progress_list_view, 1);
		assertNotNull(text(list, a.getString(R.string.viewer_lecture_progress_classtitle, "2", "5")));
		// The saved page is the view index 3, not the printed page 9.
		assertEquals(3, DBHelper.getInstance(a).selectLectureProgress(key()).get(0).get("page"));
		tap(R.id.pdf_nextpage_btn);
		page(4);
		tap(R.id.progress_add_btn); // the same class again: its page is updated
		save = dialog();
		// A middle school book offers three grades.
		assertEquals(3, ((Spinner) save.findViewById(R.id.school_grade_spinner)).getCount()); // a middle school book
		tap(save.findViewById(R.id.progress_save_btn));
		// The list reloads on a background task, so it is awaited before the row is read.
		tasksDone(); // the list reloads on a task: its row then holds page 4
		list(R.id.progress_list_view, 1);
		// Saving the same grade and class again updates its page to 4 instead of adding a row.
		assertEquals(4, DBHelper.getInstance(a).selectLectureProgress(key()).get(0).get("page"));
		tap(R.id.pdf_prevpage_btn);
		page(3);
		item(list, 0);
		// Tapping the row goes to the saved index 4.
		page(4);

		// Removing through the row's more menu empties both the list and the database.
		more(list, 0, R.string.menu_remove_item);
		list(R.id.progress_list_view, 0);
		assertTrue(DBHelper.getInstance(a).selectLectureProgress(key()).isEmpty());
	}

	@Test
	public void quickMenuIconIsBackOnScreenOnceAPanelClosesByATapOnThePage() throws Exception {
		viewer();
		quickMenu(0, R.id.quick_menu_tablecontents);
		shown(a.findViewById(R.id.pdf_table_contents));
		tapAt(pdf, 3, 500, 100);
		later(500);
		assertFalse(a.findViewById(R.id.pdf_table_contents).isShown());
		View icon = a.findViewById(R.id.quick_menu_icon);
		Rect onScreen = new Rect();
		// The icon's visible rectangle must be as wide as the icon, so it is fully on screen.
		assertTrue(icon.getGlobalVisibleRect(onScreen) && onScreen.width() == icon.getWidth());
		tap(icon); // closes the menu that stayed open
		tap(icon);
		later(1500);
		// Reopening the menu shows its items again.
		shown(popup().getContentView().findViewById(R.id.quick_menu_tablecontents));
	}

	@Test
	public void quickMenuItems() throws Exception {
		viewer();
		quickMenu(R.id.quick_menu_helper, R.id.quick_menu_timer);
		Intent helper = shadowOf(a).getNextStartedActivity();
		assertEquals(HelperActivity.class.getName(), helper.getComponent().getClassName());
		// The timer item opens HelperActivity with menu 2.
		assertEquals(2, helper.getIntExtra("SELECT_ACTIVITY_MENU", 0));

		quickMenu(0, R.id.quick_menu_enjoylesson);
		Intent etc = shadowOf(a).getNextStartedActivity();
		assertEquals(EtcPdfViewerActivity.class.getName(), etc.getComponent().getClassName());
		assertTrue(etc.getStringExtra("extra_file_path").endsWith("/fun.pdf"));

		quickMenu(0, R.id.quick_menu_referenceroom);
		Intent pds = shadowOf(a).getNextStartedActivity();
		assertEquals(DataPdfViewerActivity.class.getName(), pds.getComponent().getClassName());
		assertTrue(pds.getStringExtra("extra_file_path").endsWith("/pds/pds.pdf"));

		quickMenu(0, R.id.quick_menu_coursedata);
		// This item only shows a toast and starts no activity.
		assertEquals("본 기능은 교수자료 DVD 버전에서 확인 가능합니다.", ShadowToast.getTextOfLatestToast());

		quickMenu(0, R.id.quick_menu_vivasam);
		// button1 is the dialog's positive button; confirming it opens the link as a view intent.
		dialog().findViewById(android.R.id.button1).performClick();
		idle();
		Intent link = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
	}
}
