/*
 * Builds an activity with the viewer's phone draw header above a PDFView and an AnnotationUtilView
 * overlay, opens a generated one-page PDF holding a line of text, then drives the annotation tools
 * with synthetic touches and clicks. Points are given in PDF space and turned into view pixels by
 * at, which flips y against the 400-point page height; drag sends them as one gesture and idles
 * the main looper. Results are read back from the annotation service's cache for page 1 through
 * all and only. Tool box settings are also checked on the static LibConfiguration and
 * AnnotationConfig fields.
 */
package udk.android.visangviewer.view.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static udk.android.visangviewer.Fixture.idle;
import static udk.android.visangviewer.Fixture.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.visang.smart_teaching.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.AnnotationService;
import udk.android.reader.pdf.annotation.CircleAnnotation;
import udk.android.reader.pdf.annotation.HighlightAnnotation;
import udk.android.reader.pdf.annotation.InkAnnotation;
import udk.android.reader.pdf.annotation.SquareAnnotation;
import udk.android.reader.pdf.selection.QuadrangleSelection;
import udk.android.reader.res.Message;
import udk.android.reader.view.pdf.AnnotationPropertiesView;
import udk.android.reader.view.pdf.PDFView;
import udk.android.visangviewer.conf.AnnotationConfig;
import udk.android.visangviewer.utils.ViewerUtils;
import udk.android.visangviewer.view.annotationbox.AnnotationToolBoxDialog;
import udk.android.visangviewer.view.annotation.draw.Sketch;
import udk.android.visangviewer.view.annotation.draw.Stroke;
import udk.android.visangviewer.view.annotationbox.HSVColorPickerView;

/**
 * The app's annotation tools on a PDFView holding a PDF made here: the freehand and eraser overlay,
 * the property dialog and the tool box, in an activity with the viewer's draw header.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationToolsTest {

	/** The viewer's host: the draw header's buttons call onClick. */
	public static class DrawActivity extends Activity {
		/**
		 * Ids of the header buttons clicked, in order; the tool box test expects exactly the
		 * select tool's id after drawing a rectangle.
		 */
		final List<Integer> clicked = new ArrayList<Integer>();

		public void onClick(View v) {
			clicked.add(v.getId());
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DrawActivity activity;
	private PDFView view;
	private AnnotationUtilView overlay;

	@Before
	public void setUp() throws Exception {
		LibConfiguration.DOUBLE_PAGE_VIEWING = false;
		activity = Robolectric.buildActivity(DrawActivity.class).setup().get();
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		// Inflated with root as parent for its layout params but not attached (false), then added
		// by hand; its buttons' clicks reach DrawActivity.onClick.
		root.addView(activity.getLayoutInflater().inflate(R.layout.pdf_viewer_draw_header_phone, root, false));
		FrameLayout frame = new FrameLayout(activity);
		view = new PDFView(activity);
		frame.addView(view);
		// Added after the PDFView in the same FrameLayout, so the overlay lies on top of it; tests
		// that draw with the overlay send their touches to it directly.
		overlay = new AnnotationUtilView(activity);
		overlay.setPdfView(view);
		frame.addView(overlay);
		// Height 0 with weight 1 gives the frame all the height left under the header.
		root.addView(frame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		activity.setContentView(root);
		// Lets layout run so the PDFView has a size before the PDF opens.
		idle();

		PDDocument d = new PDDocument();
		PDPage page = new PDPage(new PDRectangle(300, 400));
		d.addPage(page);
		PDPageContentStream cs = new PDPageContentStream(d, page);
		cs.beginText();
		cs.setFont(PDType1Font.HELVETICA, 14);
		// Text baseline at PDF x 30, y 350, near the page's top; the eraser test's highlight quad
		// at y 346 to 364 lies on this line.
		cs.moveTextPositionByAmount(30, 350);
		cs.drawString("Page one apple tree");
		cs.endText();
		cs.close();
		File file = new File(folder.getRoot(), "book.pdf");
		d.save(file.getPath());
		d.close();
		view.openPDF(file.getPath(), 1);
		// Waiting for a shown page makes at() usable, since it reads page 1's bounds.
		waitFor(() -> view.isOpened() && !view.getRenderedPDF().getShownPages(true).isEmpty());
	}

	@After
	public void tearDown() {
		// Only an open view is closed, as a test may close it and reopen another book.
		if(view.isOpened()) view.closePDF();
	}

	/** The view point of x, y of page 1 (PDF space). */
	private float[] at(double x, double y) {
		// Example at zoom z: PDF point 50, 300 maps to page.left + 50z, page.top + 100z, because
		// 400 - 300 = 100.
		RectF page = view.getRenderedPDF().getShownPages(true).get(0).getBounds();
		return new float[] {page.left + (float) x * view.getZooming(), page.top + (float) (400 - y) * view.getZooming()};
	}

	/** A one finger drag on target through the points (PDF space x, y pairs of page 1). */
	private void drag(View target, double... xy) {
		// All events share this down time so the target sees one gesture: DOWN at the first point,
		// MOVE at each later one, UP again at the last. A single x, y pair gives only DOWN and UP
		// at one place, a tap.
		long down = SystemClock.uptimeMillis();
		for(int i = 0; i < xy.length; i += 2) {
			float[] p = at(xy[i], xy[i + 1]);
			target.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, p[0], p[1], 0));
		}
		float[] p = at(xy[xy.length - 2], xy[xy.length - 1]);
		target.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p[0], p[1], 0));
		// Runs work posted by the gesture before the test reads the annotation cache.
		idle();
	}

	@SuppressWarnings("unchecked")
	private <T extends Annotation> List<T> all(Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Classes are compared exactly, so subclasses of type are not counted; only page 1's
		// cached annotations are looked at.
		for(Annotation a : view.getAnnotationService().getAnnotationsFromCached(1)) if(a.getClass() == type) found.add((T) a);
		return found;
	}

	private <T extends Annotation> T only(Class<T> type) {
		List<T> found = all(type);
		// Fails with the type's simple name as the message unless exactly one note of that class
		// exists.
		assertEquals(type.getSimpleName(), 1, found.size());
		return found.get(0);
	}

	private static <T extends View> T described(View root, String description, Class<T> type) {
		ArrayList<View> found = new ArrayList<View>();
		// Matches content descriptions, so the property view's fields are found by their Message
		// labels; throws IndexOutOfBoundsException when nothing matches.
		root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return type.cast(found.get(0));
	}

	/** Presses swatch, then picks color in the ColorPickerDialog it opens. */
	private static void pickColor(View swatch, int color) {
		swatch.performClick();
		idle();
		Dialog picker = ShadowDialog.getLatestDialog();
		// The swatch is found by a tag equal to color, boxed as an Integer.
		picker.getWindow().getDecorView().findViewWithTag(color).performClick();
		idle();
	}

	@Test
	public void drawsAFreehandStrokeThatBecomesAnInkNote() throws Exception {
		// Mode 1 makes the overlay turn a drag into an ink note, as this test checks.
		overlay.setMode(1);
		drag(overlay, 50, 300, 100, 300, 150, 310, 200, 300);
		InkAnnotation ink = only(InkAnnotation.class);
		double[] line = ink.getPathList().get(0);
		assertEquals(50, line[0], 1.5);
		assertEquals(300, line[1], 1.5);
		// The last x expected is 175, halfway between the final points 150 and 200, not 200
		// itself, while the first point stays 50, 300.
		assertEquals(175, line[line.length - 2], 1.5);
		// Only the RGB part is compared: both sides are masked with 0xFFFFFF, so the stored alpha
		// does not matter.
		assertEquals(LibConfiguration.ANNOTATION_COLOR_FREEHAND & 0xFFFFFF, ink.getArgb() & 0xFFFFFF);
		assertEquals(LibConfiguration.ANNOTATION_BORDERWIDTH_FREEHAND, ink.getBorderWidth(), 0.01);
	}

	@Test
	public void freehandStrokeOnABookNamedWithAmpersand() throws Exception {
		view.closePDF();
		// The copy has an ampersand in its file name; the test passes if a stroke on it still
		// becomes exactly one ink note.
		File book = new File(folder.getRoot(), "a&b.pdf");
		Files.copy(new File(folder.getRoot(), "book.pdf").toPath(), book.toPath());
		view.openPDF(book.getPath(), 1);
		waitFor(() -> view.isOpened() && !view.getRenderedPDF().getShownPages(true).isEmpty());
		overlay.setMode(1);
		drag(overlay, 50, 300, 100, 300, 150, 310, 200, 300);
		only(InkAnnotation.class);
	}

	@Test
	public void freehandStrokeWithoutAViewExportsNoPoints() {
		// A Stroke built on an empty Sketch with no view; its XFDF is expected to carry an
		// all-zero rect.
		String xfdf = new Stroke(1, Color.BLACK, 255, 2f, new Sketch()).exportToXFDF();
		assertTrue(xfdf, xfdf.contains("rect=\"0.0,0.0,0.0,0.0\""));
	}

	@Test
	public void erasesTheNotesItCrosses() throws Exception {
		overlay.setMode(1);
		// A straight ink line at PDF y 300 from x 50 to 200, which the second eraser drag crosses
		// at x 120 to 122.
		drag(overlay, 50, 300, 100, 300, 150, 300, 200, 300);
		AnnotationService service = view.getAnnotationService();
		CircleAnnotation circle = new CircleAnnotation(view.getPDF(), 1, null);
		// The eraser's third drag at PDF y 380 to 370 is 20 to 30 down from the top edge, so it
		// reaches this 5..65 circle only as these draw coordinates count from the page's top.
		circle.newDrawStart(5, 5, 1f);
		circle.newDrawUpdate(65, 65, 1f);
		circle.newDrawEnd(65, 65, 1f);
		service.addAnnotation(circle);
		HighlightAnnotation highlight = new HighlightAnnotation(view.getPDF(), 1, null);
		// The quad spans PDF x 94 to 128 and y 346 to 364, so the eraser tap at 110, 355 falls
		// inside it.
		highlight.setQuads(Arrays.asList(new QuadrangleSelection(view.getPDF(), 1, new double[] {94, 364, 128, 364, 94, 346, 128, 346})));
		service.addAnnotation(highlight);
		SquareAnnotation square = new SquareAnnotation(view.getPDF(), 1, null);
		// None of the eraser drags crosses 200..260, so this square is the one note expected to
		// remain.
		square.newDrawStart(200, 200, 1f);
		square.newDrawUpdate(260, 260, 1f);
		square.newDrawEnd(260, 260, 1f);
		service.addAnnotation(square);
		// Four notes before erasing: the ink, the circle, the highlight and the square.
		assertEquals(4, service.getAnnotationsFromCached(1).size());

		// Mode 2 makes the overlay erase the notes a touch crosses or taps, as the final assertion
		// checks.
		overlay.setMode(2);
		// a tap on the highlight, a stroke down across the ink, one into the circle at the page's corner
		drag(overlay, 110, 355);
		drag(overlay, 120, 320, 121, 300, 122, 280);
		drag(overlay, 10, 380, 20, 375, 30, 370);
		assertEquals(Arrays.asList(square), service.getAnnotationsFromCached(1));
	}

	@Test
	public void propertyDialogChangesTheSelectedNote() throws Exception {
		SquareAnnotation square = new SquareAnnotation(view.getPDF(), 1, null);
		square.newDrawStart(20, 140, 1f);
		square.newDrawUpdate(120, 240, 1f);
		square.newDrawEnd(120, 240, 1f);
		// Opaque black first, so the red and alpha 128 read at the end can only come from the
		// dialog.
		square.setArgb(0xFF000000);
		view.getAnnotationService().addAnnotation(square);
		// The property dialog is expected to edit the note selected here.
		view.getAnnotationService().setSelected(square);

		ViewerUtils.openAnnotationPropertyDialog(activity, view);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View properties = shadowOf(dialog).getView();
		// The dialog's view is a ScrollView whose first child is the AnnotationPropertiesView.
		AnnotationPropertiesView propertiesView = (AnnotationPropertiesView) ((android.widget.ScrollView) properties).getChildAt(0);
		described(propertiesView, Message.SUBJECT, EditText.class).setText("box");
		pickColor(described(propertiesView, Message.COLOR, View.class), Color.RED);
		// Opacity progress 128 becomes the alpha: with the red picked above, the expected colour
		// is argb(128, 255, 0, 0).
		described(propertiesView, Message.OPACITY, SeekBar.class).setProgress(128);
		described(propertiesView, Message.BORDER_WIDTH, SeekBar.class).setProgress(5);
		described(propertiesView, Message.INNER_COLOR, CheckBox.class).setChecked(true);
		// The note's values are checked only after the positive button is clicked and the looper
		// idled.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals("box", square.getSubject());
		assertEquals(Color.argb(128, 255, 0, 0), square.getArgb());
		assertEquals(5, square.getBorderWidth(), 0);
		assertTrue(square.isHasInnerArgb());
	}

	/** Opens the tool box for mode over the view. */
	private AnnotationToolBoxDialog toolBox(AnnotationConfig.DrawToolMode mode) {
		AnnotationToolBoxDialog box = new AnnotationToolBoxDialog(activity);
		// The mode is set before the view; the box is shown and the looper idled so its views
		// exist for findViewById.
		box.setToolMode(mode);
		box.setPdfView(view);
		box.show();
		idle();
		return box;
	}

	@Test
	public void toolBoxSettingsGoToTheNextNote() throws Exception {
		// pen: a palette colour (the header's colour button shows it), a width and a transparency
		AnnotationToolBoxDialog box = toolBox(AnnotationConfig.DrawToolMode.SKETCH);
		// A palette swatch picks a colour and closes the box at once; the header's colour button
		// then shows the red drawable.
		box.findViewById(R.id.colorset_color2_iv).performClick();
		assertFalse(box.isShowing());
		assertEquals(R.drawable.viewer_top_btn_color_red_prel, shadowOf(activity.findViewById(R.id.draw_tool_color).getBackground()).getCreatedFromResId());
		// Reopened, because the swatch closed the previous box.
		box = toolBox(AnnotationConfig.DrawToolMode.SKETCH);
		((SeekBar) box.findViewById(R.id.border_width_seekbar)).setProgress(6);
		((SeekBar) box.findViewById(R.id.transparency_seekbar)).setProgress(128);
		assertTrue("the sliders leave the box open", box.isShowing());
		// The pen tool closes the box; the next drag goes to the PDFView itself, not the overlay.
		box.findViewById(R.id.pen_tool).performClick();
		assertFalse(box.isShowing());
		drag(view, 20, 300, 80, 300);
		// The drag leaves a freehand note being created; confirming it turns it into the ink note
		// read next.
		view.addAnnotationFreehandEndConfirm(view.getAnnotationService().getNowCreatingFreehand());
		InkAnnotation ink = only(InkAnnotation.class);
		// Red from the swatch, alpha 128 from the transparency slider, width 6 from the width
		// slider.
		assertEquals(Color.argb(128, 255, 0, 0), ink.getArgb());
		assertEquals(6, ink.getBorderWidth(), 0);

		// shapes: a filled rectangle, then the host's select tool
		box = toolBox(AnnotationConfig.DrawToolMode.POLYGON);
		((CheckBox) box.findViewById(R.id.fill_checkbox)).setChecked(true);
		box.findViewById(R.id.rectangle_tool).performClick();
		drag(view, 20, 250, 120, 150);
		SquareAnnotation rectangle = only(SquareAnnotation.class);
		// The alpha is forced to 0xFF so only red 255, 0, 0 is compared; the fill shows as an
		// inner colour.
		assertEquals(Color.rgb(255, 0, 0), rectangle.getArgb() & 0xFFFFFF | 0xFF000000);
		assertTrue(rectangle.isHasInnerArgb());
		// Drawing the rectangle also clicks the header's select tool, the only click DrawActivity
		// recorded.
		assertEquals(Arrays.asList(R.id.draw_tool_select), activity.clicked);

		// a text box takes the size and colour
		box = toolBox(AnnotationConfig.DrawToolMode.TEXTBOX);
		((SeekBar) box.findViewById(R.id.border_width_seekbar)).setProgress(2);
		// Width progress 2 in text box mode is checked through the static font size, expected to
		// be 36.
		assertEquals(36, LibConfiguration.ANNOTATION_FONTSIZE_TEXTBOX, 0);
		box.dismiss();

		// the all eraser clears the page shown
		box = toolBox(AnnotationConfig.DrawToolMode.ERASER);
		// Clears every note on page 1, the ink and the rectangle drawn above included.
		box.findViewById(R.id.all_eraser_tool).performClick();
		assertTrue(view.getAnnotationService().getAnnotationsFromCached(1).isEmpty());
	}

	@Test
	public void picksACustomColourOnTheHsvPicker() throws Exception {
		AnnotationToolBoxDialog box = toolBox(AnnotationConfig.DrawToolMode.SKETCH);
		// The eighth swatch opens the HSV picker in a dialog of its own.
		box.findViewById(R.id.colorset_color8_iv).performClick();
		idle();
		Dialog hsv = ShadowDialog.getLatestDialog();
		HSVColorPickerView picker = find(hsv.getWindow().getDecorView(), HSVColorPickerView.class);
		// The picker has to be laid out, or the touch points computed from its size would all be
		// 0.
		assertTrue(picker.getWidth() > 0);
		// the hue bar at two thirds (blue), then the square's top right corner (full saturation and value)
		touch(picker, picker.getWidth() * 2 / 3f, picker.getHeight() - 2 - picker.getHeight() / 16f);
		touch(picker, picker.getWidth() - 1, picker.getHeight() / 24f + 1);
		// The first ImageButton in the dialog confirms the colour and closes it.
		find(hsv.getWindow().getDecorView(), ImageButton.class).performClick();
		idle();
		assertFalse(hsv.isShowing());
		int pen = AnnotationConfig.ANNOTATION_COLOR_PEN;
		// Near pure blue, allowing up to 7 off each channel's extreme, since a touch position maps
		// to colour values only roughly.
		assertTrue(Integer.toHexString(pen), Color.red(pen) < 8 && Color.green(pen) < 8 && Color.blue(pen) > 247);
	}

	private static void touch(View target, float x, float y) {
		// DOWN and UP at the same time and place: a tap with no movement.
		long down = SystemClock.uptimeMillis();
		target.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		target.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Depth-first, root before children: the first view of type in child order, or null when there
	 * is none.
	 */
	private static <T extends View> T find(View root, Class<T> type) {
		if(type.isInstance(root)) return type.cast(root);
		if(root instanceof ViewGroup) {
			for(int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if(found != null) return found;
			}
		}
		return null;
	}
}
