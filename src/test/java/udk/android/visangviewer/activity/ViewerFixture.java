package udk.android.visangviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static udk.android.visangviewer.Fixture.*;

import android.app.Dialog;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.view.pdf.PDFView;
import udk.android.reader.view.pdf.RenderedAnotherPage;
import udk.android.visangviewer.conf.EbookConfig;
import udk.android.visangviewer.database.DBHelper;
import udk.android.visangviewer.dialog.TextSelectionDialog;

import com.visang.smart_teaching.R;

/** The viewer as the lesson table opens it, and the input its tests give it. */
abstract class ViewerFixture {

	@Rule
	public TestRule ownProcess = ownProcess();

	ActivityController<PdfViewerActivity> viewer;
	PdfViewerActivity a;
	PDFView pdf;
	String path;

	@Before
	public void freshProcess() {
		// as the viewer's own process starts: no database helper, no text selection menu up, the top menu folded
		DBHelper.release();
		TextSelectionDialog.isFloating = false;
		PdfViewerFragment.topcontanervisible = false;
	}

	/** The viewer on M0KO1001 at printed page 9 (index 3: the cover, 8, 9), as UnitTableActivity opens it. */
	void viewer() throws Exception {
		path = book();
		reopen();
	}

	void reopen() throws Exception {
		viewer = Robolectric.buildActivity(PdfViewerActivity.class, intent(PdfViewerActivity.class).putExtra("OPEN_PDF_PATH", path)
				.putExtra("OPEN_PDF_PAGE", 9).putExtra("OPEN_PDF_TITLE", "2차시 시의 심상")).setup();
		a = viewer.get();
		pdf = opened(a.findViewById(R.id.pdfview), 3);
	}

	static PDFView opened(View view, int page) throws Exception {
		PDFView pdf = (PDFView) view;
		waitFor(() -> pdf.isOpened() && pdf.getPage() == page && !pdf.getRenderedPDF().getShownPages(true).isEmpty());
		later(1000);
		return pdf;
	}

	/** Closes the viewer as the back button does. */
	void close() {
		a.onBackPressed();
		later(200);
		assertTrue(a.isFinishing());
		viewer.pause().stop().destroy();
		idle();
	}

	String key() {
		return EbookConfig.getEbookInfo(path).getKey();
	}

	static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	void tap(int id) {
		tap(a.findViewById(id));
	}

	static void tap(View v) {
		shown(v).performClick();
		idle();
	}

	void page(int expected) throws Exception {
		waitFor(() -> pdf.getPage() == expected);
	}

	static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d != null && d.isShowing());
		return d;
	}

	static PopupWindow popup() {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(p != null && p.isShowing());
		return p;
	}

	/** A finger on the page down at the first x, y (PDF space), through the others, then up; held first when hold. */
	static void drag(PDFView view, int page, boolean hold, double... xy) {
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			float[] p = at(view, page, xy[i], xy[i + 1]);
			view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, p[0], p[1], 0));
			if (i == 0 && hold) later(1000);
		}
		float[] p = at(view, page, xy[xy.length - 2], xy[xy.length - 1]);
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p[0], p[1], 0));
		idle();
	}

	static void tapAt(PDFView view, int page, double x, double y) {
		drag(view, page, false, x, y);
		later(400);
	}

	/** The view point of x, y (PDF space) on the shown page. */
	private static float[] at(PDFView view, int page, double x, double y) {
		for (RenderedAnotherPage p : view.getRenderedPDF().getShownPages(true))
			if (p.getPageNo() == page) {
				RectF b = p.getBounds();
				float h = view.getPDF().getSinglePageHeight(page, 1);
				return new float[] {b.left + (float) x * view.getZooming(), b.top + (float) (h - y) * view.getZooming()};
			}
		throw new AssertionError("page " + page + " not shown");
	}

	/** The first note of the type on the page, or null. */
	static <T> T note(PDFView view, int page, Class<T> type) {
		List<Annotation> notes = view.getAnnotationService().getAnnotationsFromCached(page);
		for (Annotation n : notes == null ? new ArrayList<Annotation>() : new ArrayList<Annotation>(notes))
			if (type.isInstance(n)) return type.cast(n);
		return null;
	}

	/** The shown view under root whose text is text. */
	static View text(View root, String text) {
		if (root.isShown() && root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = text(((ViewGroup) root).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** Opens the quick menu from its icon and taps item id in it (first opening the section holding it). */
	void quickMenu(int section, int id) {
		((ToggleButton) shown(a.findViewById(R.id.quick_menu_icon))).setChecked(true);
		later(1500);
		if (section != 0) {
			tap(popup().getContentView().findViewById(section));
			later(1500);
		}
		tap(popup().getContentView().findViewById(id));
		later(500);
	}

	/** The shown list once it holds count rows, laid out. */
	AdapterView<?> list(int id, int count) throws Exception {
		AdapterView<?> list = (AdapterView<?>) a.findViewById(id);
		waitFor(() -> list.isShown() && list.getAdapter() != null && list.getAdapter().getCount() == count);
		list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 600, 1200);
		return list;
	}

	static void item(AdapterView<?> list, int position) {
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		idle();
	}

	/** Taps the more button (the row's last image shown) of the list's row, then the menu row id. */
	static void more(AdapterView<?> list, int position, int menuId) {
		tap(lastImage(list.getChildAt(position)));
		View row = popup().getContentView().findViewById(menuId);
		if (menuId == R.string.menu_remove_item) // the delete row looks as one
			assertEquals(R.drawable.popup_board_delete, shadowOf(row.getBackground()).getCreatedFromResId());
		tap(row);
	}

	private static View lastImage(View v) {
		View found = v instanceof ImageView && v.isShown() ? v : null;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View in = lastImage(((ViewGroup) v).getChildAt(i));
			if (in != null) found = in;
		}
		return found;
	}
}
