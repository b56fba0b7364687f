/*
 * Puts a PDFView into a Robolectric activity, opens a one-page PDF generated with PDFBox, and
 * drives it with synthetic touch and key events as the app does. Tests give points in PDF space,
 * and at turns them into view pixels using the shown page's bounds and the current zoom. Each test
 * starts a mode on the view, feeds it drags, taps or typing, then checks the annotation service's
 * cached page-1 list. events and done collect listener callbacks in order. The media tests embed
 * raw Movie annotations and set the view's player or toolbar factories before opening.
 */
package udk.android.reader.view.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static udk.android.visangviewer.Fixture.idle;
import static udk.android.visangviewer.Fixture.waitFor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.TextAnnotationUserData;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.AnnotationEvent;
import udk.android.reader.pdf.annotation.AnnotationListener;
import udk.android.reader.pdf.annotation.CircleAnnotation;
import udk.android.reader.pdf.annotation.FreeTextAnnotation;
import udk.android.reader.pdf.annotation.FreeTextTypeWriterAnnotation;
import udk.android.reader.pdf.annotation.HighlightAnnotation;
import udk.android.reader.pdf.annotation.ImageAnnotation;
import udk.android.reader.pdf.annotation.InkAnnotation;
import udk.android.reader.pdf.annotation.LineAnnotation;
import udk.android.reader.pdf.annotation.PolygonAnnotation;
import udk.android.reader.pdf.annotation.SquareAnnotation;
import udk.android.reader.pdf.annotation.StrikeOutAnnotation;
import udk.android.reader.pdf.annotation.TextAnnotation;
import udk.android.reader.pdf.annotation.UnderlineAnnotation;
import udk.android.reader.view.PDFMediaPlayerView;
import udk.android.visangviewer.view.ExMediaControlToolbar;
import udk.android.visangviewer.view.ExMediaPlayView;

/** The note-making modes, editing and media of a PDFView in an activity, on a PDF made here, as the app uses them. */
@RunWith(RobolectricTestRunner.class)
public class PDFViewAnnotationTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Activity activity;
	private PDFView view;
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private final List<Annotation> done = new ArrayList<Annotation>();

	@Before
	public void setUp() {
		// Static settings the view reads, set before the view is built. They keep a single page
		// shown, and at relies on that by taking the first shown page.
		LibConfiguration.DOUBLE_PAGE_VIEWING = false;
		LibConfiguration.USE_SMART_NAVIGATION = false; // no navigation bar over the page
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new PDFView(activity);
		activity.setContentView(view);
		idle();
	}

	@After
	public void tearDown() {
		// Closes only a document that actually opened.
		if(view.isOpened()) view.closePDF();
	}

	/** One 300 x 400 page with "Page one apple tree" on the baseline y 350 from x 30 (14 pt), holding annots; opened. */
	private void open(COSDictionary... annots) throws Exception {
		PDDocument d = new PDDocument();
		PDPage page = new PDPage(new PDRectangle(300, 400));
		d.addPage(page);
		PDPageContentStream cs = new PDPageContentStream(d, page);
		cs.beginText();
		cs.setFont(PDType1Font.HELVETICA, 14);
		cs.moveTextPositionByAmount(30, 350);
		cs.drawString("Page one apple tree");
		cs.endText();
		cs.close();
		COSArray array = new COSArray();
		for(COSDictionary a : annots) array.add(a);
		// The Annots entry is written only when annotations are given, otherwise the page carries
		// none.
		if(annots.length > 0) page.getCOSDictionary().setItem(COSName.ANNOTS, array);
		// Saved as book.pdf in the temp root, so file names in Movie annotations resolve beside
		// it, as the media tests check.
		File file = new File(folder.getRoot(), "book.pdf");
		d.save(file.getPath());
		d.close();
		view.openPDF(file.getPath(), 1);
		// openPDF returns before a page is shown, and at needs a shown page's bounds.
		waitFor(() -> view.isOpened() && !view.getRenderedPDF().getShownPages(true).isEmpty());
		// With embedded annotations, the test also waits for page 1's annotation scan so that taps
		// can find them.
		if(annots.length > 0) waitFor(() -> view.getAnnotationService().isAnnotationsLookupProcessed(1));
	}

	/** The view point of x, y of page 1 (PDF space). */
	private float[] at(double x, double y) {
		RectF page = view.getRenderedPDF().getShownPages(true).get(0).getBounds();
		// PDF y runs up from the bottom of the 400-high page and view y runs down from the top, so
		// y becomes 400 - y before scaling. At zoom 1 with the page at the origin, (100, 300) maps
		// to (100, 100).
		return new float[] {page.left + (float) x * view.getZooming(), page.top + (float) (400 - y) * view.getZooming()};
	}

	private void touch(int action, float[] p, long down) {
		// Every event of one gesture carries the same down time, with meta state 0.
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p[0], p[1], 0));
	}

	/** A one finger drag through the points (PDF space x, y pairs of page 1). */
	private void drag(double... xy) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, at(xy[0], xy[1]), down);
		// Moves pass through every point after the first, and the up event repeats the last point.
		for(int i = 2; i < xy.length; i += 2) touch(MotionEvent.ACTION_MOVE, at(xy[i], xy[i + 1]), down);
		touch(MotionEvent.ACTION_UP, at(xy[xy.length - 2], xy[xy.length - 1]), down);
		idle();
	}

	private void tap(double x, double y) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, at(x, y), down);
		touch(MotionEvent.ACTION_UP, at(x, y), down);
		// Advances the main looper clock 400 ms, so tap handling posted with a delay up to that
		// runs before the caller checks results.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private void type(int... codes) {
		for(int code : codes) {
			// Key events carry no shift state, so letters arrive lower-case, as the "hi" read-back
			// shows.
			view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
	}

	@SuppressWarnings("unchecked")
	private <T extends Annotation> List<T> all(Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Reads the service's cache for page 1 and matches exact classes, so a subclass never
		// counts as its parent type.
		for(Annotation a : view.getAnnotationService().getAnnotationsFromCached(1)) if(a.getClass() == type) found.add((T) a);
		return found;
	}

	private <T extends Annotation> T only(Class<T> type) {
		List<T> found = all(type);
		assertEquals(type.getSimpleName(), 1, found.size());
		return found.get(0);
	}

	private static void assertBox(double[] expected, double[] actual) {
		// Allows 1.5 page units of slack for points that passed through rounded view pixels.
		assertArrayEquals(expected, actual, 1.5);
	}

	private final PDFView.OnAnnotationFreehandCreatingListener freehandListener = new PDFView.OnAnnotationFreehandCreatingListener() {
		public void onStart(int containerType, String id) { events.add("start"); }
		public void onNewLineStart() { events.add("lineStart"); }
		public void onNewLine(String id) { events.add("line"); }
		public void onUndo(String id) { events.add("undo"); }
		public void onRedo(String id) { events.add("redo"); }
		public void onEndConfirm(String id) { events.add("confirm " + id); }
		public void onEndCancel(int containerType, String id) { events.add("cancel"); }
	};

	@Test
	public void drawsAFreehandWithUndoRedoConfirmAndCancel() throws Exception {
		open();
		view.setOnAnnotationFreehandCreatingListener(freehandListener);
		view.addAnnotationFreehandStart();
		// Two strokes: three points, then two.
		drag(20, 380, 60, 360, 100, 370);
		drag(20, 300, 80, 300);
		// Undo drops the second stroke. The redo and the next undo leave it out again, so confirm
		// keeps one path.
		view.addAnnotationFreehandUndo();
		assertTrue(view.addAnnotationFreehandCanRedo());
		view.addAnnotationFreehandRedo();
		view.addAnnotationFreehandUndo();
		InkAnnotation ink = view.getAnnotationService().getNowCreatingFreehand();
		view.addAnnotationFreehandEndConfirm(ink);
		assertNull(view.getAnnotationService().getNowCreatingFreehand());
		ink = only(InkAnnotation.class);
		assertEquals(1, ink.getPathList().size());
		// The up event repeats the last point, so the three-point drag stores four points, ending
		// in (100, 370) twice.
		assertArrayEquals(new double[] {20, 380, 60, 360, 100, 370, 100, 370}, ink.getPathList().get(0), 1);
		assertEquals(LibConfiguration.ANNOTATION_COLOR_FREEHAND, ink.getArgb());
		// Each drag reports lineStart and then line. Undo and redo report once each, and confirm
		// carries the ink's name.
		assertEquals("[start, lineStart, line, lineStart, line, undo, redo, undo, confirm " + ink.getNm() + "]", events.toString());

		events.clear();
		view.addAnnotationFreehandStart();
		drag(20, 200, 90, 210);
		// Cancel discards the stroke, leaving only the ink confirmed earlier.
		view.addAnnotationFreehandEndCancel(view.getAnnotationService().getNowCreatingFreehand());
		assertEquals("[start, lineStart, line, cancel]", events.toString());
		assertEquals(1, all(InkAnnotation.class).size());
	}

	@Test
	public void undoWithNothingToUndo() throws Exception {
		open();
		view.setOnAnnotationFreehandCreatingListener(freehandListener);
		// Undo before any freehand session reports nothing.
		view.addAnnotationFreehandUndo();
		view.addAnnotationFreehandStart();
		assertFalse(view.addAnnotationFreehandCanUndo());
		// With no strokes, undo and redo emit no events, and confirming the empty ink adds no
		// annotation.
		view.addAnnotationFreehandUndo();
		view.addAnnotationFreehandRedo();
		assertEquals("[start]", events.toString());
		view.addAnnotationFreehandEndConfirm(view.getAnnotationService().getNowCreatingFreehand());
		assertTrue(all(InkAnnotation.class).isEmpty());
	}

	@Test
	public void drawsLineRectangleOvalAndPolygonWithADrag() throws Exception {
		open();
		view.addAnnotationLineStart(a -> done.add(a));
		// The line keeps only the drag's ends, (20, 300) and (120, 250), not the middle point.
		drag(20, 300, 60, 280, 120, 250);
		view.addAnnotationRectangleStart(a -> done.add(a));
		// Dragged from top-left to bottom-right, but stored as left, bottom, right, top: 20, 150,
		// 70, 200.
		drag(20, 200, 70, 150);
		view.addAnnotationOvalStart(a -> done.add(a));
		drag(100, 200, 140, 170);
		// Five vertices give 10 path values.
		view.addAnnotationPolygonStart(5, a -> done.add(a));
		drag(200, 100, 220, 80);
		// the modes end with their note: another drag makes nothing
		drag(20, 50, 80, 20);

		// Each mode passes its note to its callback once and then ends, so the extra drag adds
		// neither a callback nor a fifth annotation.
		assertEquals(4, done.size());
		LineAnnotation line = only(LineAnnotation.class);
		assertBox(new double[] {20, 300, 120, 250}, line.getHeadPts());
		assertEquals(LibConfiguration.ANNOTATION_COLOR_FIGURE, line.getArgb());
		assertBox(new double[] {20, 150, 70, 200}, only(SquareAnnotation.class).getPgPts());
		assertBox(new double[] {100, 170, 140, 200}, only(CircleAnnotation.class).getPgPts());
		PolygonAnnotation polygon = only(PolygonAnnotation.class);
		assertEquals(10, polygon.getPathList().length);
		assertEquals(done.get(3), polygon);
		assertEquals(4, view.getAnnotationService().getAnnotationsFromCached(1).size());
	}

	@Test
	public void showsTheNotesSavedInThePdfOnEveryOpen() throws Exception {
		open();
		view.addAnnotationRectangleStart(a -> done.add(a));
		drag(20, 200, 70, 150);
		// The save writes the square into the file the loop reopens.
		assertTrue(view.save());
		String path = view.getPdfPath();
		// the scan for notes runs while the first page is drawn
		for(int i = 0; i < 10; i++) {
			// Ten rounds, because the scan runs while the first page is drawn. Each round must
			// find the square exactly once, neither missed nor doubled.
			view.closePDF();
			view.openPDF(path, 1);
			waitFor(() -> view.isOpened() && view.getAnnotationService().isAnnotationsLookupProcessed(1));
			only(SquareAnnotation.class);
		}
	}

	@Test
	public void placesATypeWriterAndDrawsATextBoxTypedInto() throws Exception {
		open();
		view.addAnnotationTypeWriterStart();
		// The tap fixes the box's top-left at PDF (40, 200); pgPts[0] is its left edge and
		// pgPts[3] its top.
		tap(40, 200);
		type(KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_I);
		// Typed text is committed only on deselection, so no note exists yet.
		assertTrue(all(FreeTextTypeWriterAnnotation.class).isEmpty());
		view.deselectAnnotation();
		FreeTextTypeWriterAnnotation typed = only(FreeTextTypeWriterAnnotation.class);
		assertEquals("hi", typed.getContents());
		assertEquals(40, typed.getPgPts()[0], 1);
		assertEquals(200, typed.getPgPts()[3], 1);

		view.addAnnotationTextBoxStart(a -> done.add(a));
		drag(50, 150, 150, 100);
		type(KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_K);
		// The text box callback also waits for deselection.
		assertTrue(done.isEmpty());
		view.deselectAnnotation();
		FreeTextAnnotation box = only(FreeTextAnnotation.class);
		assertEquals("ok", box.getContents());
		// Dragged from (50, 150) to (150, 100), stored normalised as 50, 100, 150, 150.
		assertBox(new double[] {50, 100, 150, 150}, box.getPgPts());
		assertEquals(box, done.get(0));

		// nothing typed: no note
		view.addAnnotationTypeWriterStart();
		// Deselecting a typewriter box with nothing typed adds nothing, so the count stays at 1.
		tap(40, 50);
		view.deselectAnnotation();
		assertEquals(1, all(FreeTextTypeWriterAnnotation.class).size());
	}

	@Test
	public void addsNotesWithUserDataAtAPointAndWithATap() throws Exception {
		open();
		TextAnnotationUserData exData = new TextAnnotationUserData();
		exData.exIcon = "MYLINK";
		exData.exIconWidth = 24;
		exData.exIconHeight = 24;
		exData.exURL = "http://localhost/page";
		float zoom = view.getZoom();
		// This overload takes view pixels. The note lands centred on PDF (100, 300) as a 24 x 24
		// box, 88 to 112 by 288 to 312, matching the icon size in the user data.
		view.addAnnotationNote("mylink", "my page", Math.round(100 * zoom), Math.round(100 * zoom), exData);
		TextAnnotation note = only(TextAnnotation.class);
		assertEquals("my page", note.getContents());
		assertEquals("MYLINK", note.getUserData(TextAnnotationUserData.EX_ICON));
		// User data can also be read through the view by page and note name.
		assertEquals("http://localhost/page", view.getAnnotationUserDataList(1, note.getNm()).get(TextAnnotationUserData.EX_URL));
		assertBox(new double[] {88, 288, 112, 312}, note.getPgPts());

		// This mode places the note at the next tap, so (200, 100) gives 188 to 212 by 88 to 112.
		view.addAnnotationNoteStart(exData, "second");
		tap(200, 100);
		assertEquals(2, all(TextAnnotation.class).size());
		// Index 1 relies on the cache listing notes in the order they were added.
		TextAnnotation placed = all(TextAnnotation.class).get(1);
		assertEquals("second", placed.getContents());
		assertBox(new double[] {188, 88, 212, 112}, placed.getPgPts());
	}

	@Test
	public void placesAnImageLeftOutOfThePageImages() throws Exception {
		open();
		// A 40 x 20 PNG. It is placed centred on the tap, so (100, 100) gives 80 to 120 by 90 to
		// 110.
		Bitmap black = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		black.eraseColor(Color.BLACK);
		File png = folder.newFile("photo.png");
		FileOutputStream out = new FileOutputStream(png);
		black.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		view.addAnnotationImageStart(png.getPath());
		tap(100, 100);
		final ImageAnnotation image = only(ImageAnnotation.class);
		assertBox(new double[] {80, 90, 120, 110}, image.getPgPts());

		// the view draws it over the page images, which leave it out
		final List<RectF> drawnAt = new ArrayList<RectF>();
		// The Canvas subclass records the destination rectangle each time the annotation's own
		// bitmap is drawn, which shows where the view put it on screen.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
				if(bitmap == image.getImage()) drawnAt.add(new RectF(dst));
				super.drawBitmap(bitmap, src, dst, paint);
			}
		});
		// The first draw of the image lands exactly on its area at the view's zoom.
		assertEquals(image.area(view.getZooming()), drawnAt.get(0));
		PDF pdf = view.getPDF();
		// The same one-pixel render is made twice. It is black with the default arguments, which
		// include the image, and white when the trailing false leaves the image out.
		assertEquals(Color.BLACK, pdf.getRenderedBitmap(1, 1f, 100, 300, 1, 1, PDF.RenderPurpose.BASIC).getPixel(0, 0));
		assertEquals(Color.WHITE, pdf.getRenderedBitmap(1, 1f, 100, 300, 1, 1, PDF.RenderPurpose.BASIC, false).getPixel(0, 0));

		// a drawing over the view: its drawn part, as an image where it was drawn
		Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		float[] p = at(200, 300);
		// Paints a 10 x 5 red block at the view point of PDF (200, 300) on an otherwise
		// transparent bitmap the size of the view.
		for(int x = 0; x < 10; x++) for(int y = 0; y < 5; y++) drawn.setPixel(Math.round(p[0]) + x, Math.round(p[1]) + y, Color.RED);
		// The whole view is passed as the source area. The stored image keeps only the drawn
		// pixels, 10 wide, with its top-left at PDF (200, 300).
		view.addAnnotationCompactImage(drawn, new RectF(0, 0, drawn.getWidth(), drawn.getHeight()));
		ImageAnnotation compact = all(ImageAnnotation.class).get(1);
		assertEquals(10, compact.getImage().getWidth());
		assertEquals(200, compact.getPgPts()[0], 1);
		assertEquals(300, compact.getPgPts()[3], 1);
	}

	/** Selects "apple" (x 94 to 128 on the baseline y 350; "tree" is 132 to 156) with a one finger drag. */
	private void dragOverApple() {
		// The drag stays inside the word at y 354, just above the baseline, from x 96 to 126.
		drag(96, 354, 126, 354);
	}

	@Test
	public void highlightsSelectedText() throws Exception {
		open();
		// Enters text selection, so the following drag selects text.
		view.textSelectionWorkStart(() -> {}, false, true);
		dragOverApple();
		assertEquals("apple", view.getSelectedText());
		// A static colour read when the highlight is made, so it has to be set before the call.
		LibConfiguration.ANNOTATION_COLOR_HIGHLIGHT = 0xFF00FF00;
		view.addAnnotationHighlightForSelectedText();
		HighlightAnnotation highlight = only(HighlightAnnotation.class);
		assertEquals(0xFF00FF00, highlight.getArgb());
		assertEquals("apple", view.getAnnotationService().getMarkedTextString(highlight));
	}

	@Test
	public void marksTextContinuouslyUntilTheDragListenerIsReplaced() throws Exception {
		open();
		view.addAnnotationHighlightStartContinuous();
		dragOverApple();
		// A second drag, over "Page" from x 31, makes a second highlight without restarting the
		// mode, and no selection is left behind.
		drag(31, 354, 60, 354);
		assertEquals(2, all(HighlightAnnotation.class).size());
		assertFalse(view.isTextSelected());
		// Clearing the drag listener ends continuous marking, so the drag over "tree" adds
		// nothing.
		view.getInteractionService().setDragListener(null);
		drag(134, 354, 154, 354);
		assertEquals(2, all(HighlightAnnotation.class).size());

		view.addAnnotationUnderlineStartContinuous();
		dragOverApple();
		// Starting strikeout replaces the underline mode, so the next drag strikes "tree" while
		// "apple" keeps its single underline.
		view.addAnnotationStrikeOutStartContinuous();
		drag(134, 354, 154, 354);
		assertEquals("apple", view.getAnnotationService().getMarkedTextString(only(UnderlineAnnotation.class)));
		assertEquals("tree", view.getAnnotationService().getMarkedTextString(only(StrikeOutAnnotation.class)));
	}

	@Test
	public void tapsAndSelectsANote() throws Exception {
		open();
		final List<RectF> menus = new ArrayList<RectF>();
		view.setPDFViewContextMenuListener(new PDFViewContextMenuListener() {
			public boolean onActivateContextMenuForSelectedAnnotation(RectF r) { menus.add(r); return true; }
			public boolean onActivateContextMenuForSelectedText(RectF r) { return false; }
			public void onDeactivateContextMenu() { menus.clear(); }
		});
		view.getAnnotationService().addListener(new AnnotationListener() {
			public void onAnnotationAdded(AnnotationEvent e) {}
			public void onAnnotationFlattened(AnnotationEvent e) {}
			public void onAnnotationAppearenceChanged(AnnotationEvent e) {}
			public void onAnnotationImported(AnnotationEvent e) {}
			public void onAnnotationLookuped(AnnotationEvent e) {}
			public void onAnnotationRemoved(AnnotationEvent e) {}
			public void onAnnotationUpdated(AnnotationEvent e) {}
			public void onAnnotationTapped(AnnotationEvent e, MotionEvent m) { events.add("tapped " + e.current.getContents()); }
			public void onAnnotationsAllInvalidated() {}
			public void onPredrawnAnnotationBitmapInvalidated(AnnotationEvent e) {}
			public void onSelectedAnnotationChanged(AnnotationEvent e) {}
			public boolean onSelectedAnnotationChanging(AnnotationEvent e) { return false; }
		});
		final boolean[] take = {true};
		// events.add returns true for a list, so the listener returns take[0]. True consumes the
		// tap; false lets the view handle it.
		view.setOnAnnotationTapListener((a, e) -> events.add("tap " + a.getContents()) && take[0]);
		float zoom = view.getZoom();
		// Placed at PDF (100, 300), the point the taps below hit.
		view.addAnnotationNote("board", "note one", Math.round(100 * zoom), Math.round(100 * zoom), null);
		String nm = only(TextAnnotation.class).getNm();

		tap(100, 300);
		// A consumed tap neither selects the note nor reaches the service's onAnnotationTapped.
		assertEquals("[tap note one]", events.toString());
		assertNull(view.getSelectedAnnotationId());
		take[0] = false;
		tap(100, 300);
		// Not consumed this time: the tap listener fires again, the service reports the tap, the
		// note is selected, and one context menu opens with a rectangle around the tap point.
		assertEquals("[tap note one, tap note one, tapped note one]", events.toString());
		assertEquals(nm, view.getSelectedAnnotationId());
		assertEquals(1, menus.size());
		assertTrue(menus.get(0).contains(at(100, 300)[0], at(100, 300)[1]));
		// a tap beside it drops the selection and its menu
		tap(250, 50);
		assertNull(view.getSelectedAnnotationId());
		assertTrue(menus.isEmpty());
	}

	@Test
	public void recoloursEditsAndDeletesNotes() throws Exception {
		open();
		float zoom = view.getZoom();
		view.addAnnotationNote("board", "note one", Math.round(100 * zoom), Math.round(100 * zoom), null);
		String nm = only(TextAnnotation.class).getNm();
		// The alpha byte 0x80 is kept with the colour, and the contents are left as they were.
		view.updateAnnotationColor(1, nm, 0x8000FF00);
		assertEquals(0x8000FF00, only(TextAnnotation.class).getArgb());
		assertEquals("note one", view.getAnnotationContents(1, nm));

		view.addAnnotationTextBoxStart(null);
		drag(50, 150, 150, 100);
		type(KeyEvent.KEYCODE_A);
		view.deselectAnnotation();
		// The tap at the box's centre selects it without editing, so the b typed next is ignored.
		tap(100, 125);
		type(KeyEvent.KEYCODE_B);
		assertEquals("a", only(FreeTextAnnotation.class).getContents());
		// Editing has to be entered explicitly. After it settles, typing appends to "a".
		view.editSelectedTextBoxContents();
		idle();
		type(KeyEvent.KEYCODE_B);
		view.deselectAnnotation();
		assertEquals("ab", view.getAnnotationContents(1, only(FreeTextAnnotation.class).getNm()));

		// Deleting by name leaves the text box, and getAnnotationContents returns null for a name
		// that is gone.
		view.deleteAnnotation(1, nm);
		assertNull(view.getAnnotationContents(1, nm));
		assertEquals(1, view.getAnnotationService().getAnnotationsFromCached(1).size());
		view.deleteAllAnnotation(1);
		assertTrue(view.getAnnotationService().getAnnotationsFromCached(1).isEmpty());
	}

	@Test
	public void importsXfdfAndHidesMarkup() throws Exception {
		open();
		String xfdf = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><xfdf xmlns=\"http://ns.adobe.com/xfdf/\"><annots>"
				+ "<text page=\"0\" rect=\"10,10,30,30\" name=\"n1\"><contents>from db</contents><userdata name=\"EX_ICON\">PANSEO</userdata></text>"
				+ "</annots></xfdf>";
		// XFDF page 0 is the view's page 1, and the userdata element becomes the note's EX_ICON
		// entry.
		view.importXFDF(xfdf.getBytes("UTF-8"));
		TextAnnotation note = only(TextAnnotation.class);
		assertEquals("from db", view.getAnnotationContents(1, "n1"));
		assertEquals("PANSEO", note.getUserData(TextAnnotationUserData.EX_ICON));
		// Hides and shows markup without removing it: the note stays in the cache while
		// isScreenDisplayed toggles.
		view.offscreenAllMarkupAnnotations();
		assertFalse(view.getAnnotationService().isScreenDisplayed(note));
		view.onscreenAllMarkupAnnotations();
		assertTrue(view.getAnnotationService().isScreenDisplayed(note));
	}

	//------------------------------------------------------------------------------------------
	// media
	//------------------------------------------------------------------------------------------

	/** A Movie annotation over x, y to x + w, y + h playing file; its activation dictionary floating when floating. */
	private static COSDictionary movie(float x, float y, float w, float h, String file, boolean floating) {
		// The Movie dictionary's F names a file, which resolves beside the PDF. The annotation's A
		// entry is the movie activation dictionary, and FWScale in it asks for a floating window
		// at the given scale.
		COSDictionary d = new COSDictionary();
		d.setItem(COSName.TYPE, COSName.ANNOT);
		d.setName(COSName.SUBTYPE, "Movie");
		COSArray rect = new COSArray();
		for(float v : new float[] {x, y, x + w, y + h}) rect.add(new COSFloat(v));
		d.setItem(COSName.RECT, rect);
		COSDictionary movie = new COSDictionary();
		movie.setString(COSName.F, file);
		d.setItem(COSName.getPDFName("Movie"), movie);
		if(floating) {
			COSDictionary activation = new COSDictionary();
			COSArray scale = new COSArray();
			scale.add(new COSFloat(1));
			scale.add(new COSFloat(1));
			activation.setItem(COSName.getPDFName("FWScale"), scale);
			d.setItem(COSName.A, activation);
		}
		return d;
	}

	/**
	 * Records activation, play-state changes and deactivation, naming the file where the callback
	 * gives one.
	 */
	private final PDFView.MediaPlayStateListener stateListener = new PDFView.MediaPlayStateListener() {
		public void onMediaActivated(Uri media) { events.add("activated " + media.getLastPathSegment()); }
		public void onMediaPlayStateChanged(Uri media, boolean playing) { events.add("playing " + playing); }
		public void onMediaDeactivated(Uri media) { events.add("deactivated " + media.getLastPathSegment()); }
	};

	@Test
	public void playsATappedMovieInTheAppsMediaViewAndToolbar() throws Exception {
		Uri clip = Uri.fromFile(folder.newFile("clip.mp4"));
		// The empty clip file sits beside book.pdf. Registering 20000 ms of media info for it lets
		// Robolectric's shadow media player prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, clip), new ShadowMediaPlayer.MediaInfo(20000, 0));
		final List<Uri> popups = new ArrayList<Uri>();
		view.setOnMediaPopupListener(new PDFView.OnMediaPopupListener() {
			public void onFullScreenStart(View v) {}
			public void onFullScreenEnd(View v) {}
			public void onPDFFullScreen(Uri uri) {}
			public void onPDFHiddenWindow(Uri uri) {}
			public void onPDFPopUp(Uri uri, int w, int h, int flag, boolean match) { popups.add(uri); }
			public void onPopup(View v, int w, int h, int flag, boolean match) {}
			public void onPopdown(View v) {}
		});
		// The factories make the app's own media view and toolbar, which the test later finds in
		// the view tree.
		view.setInstanceFactoryForMediaView(() -> new ExMediaPlayView(activity));
		view.setInstanceFactoryForMediaControlToolbar(() -> new ExMediaControlToolbar(activity));
		view.setMediaPlayStateListener(stateListener);
		// The clip spans x 50 to 210 and y 200 to 290. The floating PDF one spans 50 to 90 on both
		// axes.
		open(movie(50, 200, 160, 90, "clip.mp4", false), movie(50, 50, 40, 40, "lesson.pdf", true));

		tap(100, 250);
		// Playback starts asynchronously, so the test waits for the play-state event.
		waitFor(() -> events.contains("playing true"));
		assertEquals("[activated clip.mp4, playing true]", events.toString());
		assertTrue(view.isMediaActivated());
		ExMediaPlayView player = (ExMediaPlayView) find(view, ExMediaPlayView.class);
		assertTrue(player.isPlaying());
		assertNotNull(find(view, ExMediaControlToolbar.class));

		// Stopping deactivates the media, reports it last and removes the media view.
		view.mediaStop();
		idle();
		assertFalse(view.isMediaActivated());
		assertEquals("deactivated clip.mp4", events.get(events.size() - 1));
		assertNull(find(view, ExMediaPlayView.class));

		// a PDF as media goes to the media popup listener
		tap(70, 70);
		// The tap at (70, 70) hits the lesson rectangle. The popup listener gets its path resolved
		// against the PDF's folder, even though no such file was created.
		assertEquals(new File(folder.getRoot(), "lesson.pdf").getPath(), popups.get(0).getPath());
	}

	/**
	 * Depth-first search of the view tree for the first view of the given type; returns null if
	 * there is none.
	 */
	private static View find(View v, Class<?> type) {
		if(type.isInstance(v)) return v;
		for(int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			View found = find(((android.view.ViewGroup) v).getChildAt(i), type);
			if(found != null) return found;
		}
		return null;
	}

	/** A player as the app's: it records what the view asks of it and tells its state. */
	private class Player extends PDFMediaPlayerView {
		Uri uri;
		boolean playing;

		Player() { super(activity); }
		public void setControllerSetting(boolean has, int type, int style, RectF at) { events.add("controller " + type); }
		public int getControllerType() { return 1; }
		public RectF getMinimumViewRect() { return null; }
		/**
		 * Fixes the player at 200 x 40 at the requested origin, which the layout width check
		 * reads.
		 */
		public RectF updateViewPosition(View parent, RectF at) { return new RectF(at.left, at.top, at.left + 200, at.top + 40); }
		public void initResource(Uri uri, boolean isVideo, int from, int repeat) { this.uri = uri; events.add("init " + uri.getLastPathSegment() + " video " + isVideo()); }
		public void play() { playing = true; fireActivated(); firePlayStatusChanged(); }
		public void pause() {}
		public void resume() {}
		public void stop() { dispose(true); }
		public boolean dispose() { return dispose(true); }
		/**
		 * Deactivation fires at most once per play, because playing is cleared right after.
		 */
		public boolean dispose(boolean call) { if(call && playing) fireDeactivated(); playing = false; return true; }
		public boolean isMediaActivated() { return playing; }
		public boolean isPlaying() { return playing; }
		public boolean isPlayCompletion() { return true; }
		public boolean isRepeat() { return false; }
		public void setRepeat(boolean repeat) {}
		public int getDuration() { return 0; }
		public int getCurrentPosition() { return 0; }
		public Uri getCurrentMedia() { return uri; }
		public void seekBy(int value) {}
		public boolean seekTo(int msec) { return false; }
		public void setPreventTouch(boolean prevent) {}
		public boolean isMediaInFadeOut() { return false; }
		public boolean isMediaUseFadeOut() { return false; }
		public void setEffectUseFadeIn(boolean use) {}
		public void setEffectUseFadeOut(boolean use) {}
		public void setEffectFadeDuration(int millisec) {}
	}

	@Test
	public void playsATappedSoundInAPlayerFromTheAppsFactory() throws Exception {
		final List<Player> made = new ArrayList<Player>();
		// Each factory call makes and keeps a new Player, so the test can count how many the view
		// asked for.
		view.setInstanceFactoryForPDFMediaPlayerView(() -> {
			Player player = new Player();
			made.add(player);
			return player;
		}, false);
		view.setMediaPlayStateListener(stateListener);
		open(movie(50, 200, 160, 90, "song.mp3", false));
		tap(100, 250);
		idle();
		// Order: controller settings, then initResource with the mp3 reported as not video, then
		// the two events from play.
		assertEquals("[controller 1, init song.mp3 video false, activated song.mp3, playing true]", events.toString());
		Player player = made.get(0);
		assertEquals(new File(folder.getRoot(), "song.mp3").getPath(), player.uri.getPath());
		assertEquals(view, player.getParent());
		// The player's left edge sits at the view x of the rectangle's left edge, PDF x 50.
		assertEquals(at(50, 290)[0], player.getX(), 1);
		assertEquals(200, player.getLayoutParams().width);

		// each media gets a player of its own
		tap(100, 250);
		idle();
		// The second tap makes a second player, and the first is stopped and taken out of the
		// view.
		assertEquals(2, made.size());
		assertFalse(made.get(0).playing);
		assertNull(made.get(0).getParent());
		// Stopping removes the second player as well and reports its deactivation last.
		view.mediaStop();
		idle();
		assertFalse(view.isMediaActivated());
		assertNull(made.get(1).getParent());
		assertEquals("deactivated song.mp3", events.get(events.size() - 1));
	}
}
