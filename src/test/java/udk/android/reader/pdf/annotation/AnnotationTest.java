/*
 * Builds a one-page PDF with PDFBox in a temp file, opens it through the app's PDF class under
 * Robolectric, and drives its AnnotationService to add, edit, remove and import notes. Most tests
 * save and reopen through reopen, so the assertions read what the saved file gave back, not the
 * objects held in memory. The pdf field is shared state: reopen replaces it with a fresh instance,
 * and tearDown closes whichever instance is current. Draw calls take view pixels at a given zoom
 * with y running down, while stored points are PDF space with y running up from the bottom of the
 * 300-high page, so read-back values show that flip.
 */
package udk.android.reader.pdf.annotation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDSimpleFileSpecification;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.action.type.PDActionLaunch;
import org.apache.pdfbox.pdmodel.interactive.action.type.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.TextAnnotationUserData;
import udk.android.reader.pdf.action.Action;
import udk.android.reader.pdf.selection.QuadrangleSelection;

/** The app's note kinds on a PDF made here: through the saved file, through XFDF, deleted, hit. */
@RunWith(RobolectricTestRunner.class)
public class AnnotationTest {

	/**
	 * A fresh temp folder per test holds the generated PDF, so one test's saves never touch
	 * another test's file.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Not final because reopen swaps in a new instance after saving.
	 */
	private PDF pdf = new PDF(context);

	@After
	public void tearDown() {
		// Closes the current instance, which after a reopen is the replacement rather than the one
		// made at construction.
		pdf.close();
	}

	/** One 200 x 300 page with "Hello World" at (50, 250) and, with links, three links; opened. */
	private AnnotationService open(boolean links) throws Exception {
		// The text run gives the highlight check real glyphs to mark. The link rectangles are 10 x
		// 10 squares at x 10, 30 and 50, all at y 10, away from everything the other tests draw.
		PDDocument d = new PDDocument();
		PDPage page = new PDPage(new PDRectangle(200, 300));
		d.addPage(page);
		PDPageContentStream cs = new PDPageContentStream(d, page);
		cs.beginText();
		cs.setFont(PDType1Font.HELVETICA, 10);
		cs.moveTextPositionByAmount(50, 250);
		cs.drawString("Hello World");
		cs.endText();
		cs.close();
		if(links) {
			PDActionURI uri = new PDActionURI();
			uri.setURI("http://localhost/x");
			PDSimpleFileSpecification file = new PDSimpleFileSpecification();
			file.setFile("media/a.mp4");
			PDActionLaunch launch = new PDActionLaunch();
			launch.setFile(file);
			PDPageFitDestination dest = new PDPageFitDestination();
			dest.setPage(page);
			PDAnnotationLink[] link = new PDAnnotationLink[3];
			for(int i = 0; i < 3; i++) {
				link[i] = new PDAnnotationLink();
				PDRectangle r = new PDRectangle(10, 10);
				// move sets the lower-left corner, so for i = 2 the square spans x 50 to 60 and y
				// 10 to 20.
				r.move(10 + 20 * i, 10);
				link[i].setRectangle(r);
				page.getAnnotations().add(link[i]);
			}
			// Each link gets one kind of target, in page order URI, launch, go-to, which is the
			// order the delete test expects back.
			link[0].setAction(uri);
			link[1].setAction(launch);
			link[2].setDestination(dest);
		}
		String path = folder.newFile().getPath();
		d.save(path);
		d.close();
		// open must report true, or the service returned below would belong to a document that
		// never loaded.
		assertTrue(pdf.open(context, path, null, null));
		return pdf.getAnnotationService();
	}

	/**
	 * Saves, closes and opens the same path in a new PDF, so annotations come back only through
	 * what was written to disk. Callers must use the returned service, because the old one belongs
	 * to the closed document.
	 */
	private AnnotationService reopen() throws Exception {
		String path = pdf.getFilePath();
		assertTrue(pdf.save());
		pdf.close();
		pdf = new PDF(context);
		assertTrue(pdf.open(context, path, null, null));
		return pdf.getAnnotationService();
	}

	private static void assertRect(RectF expected, RectF actual) {
		// RectF.equals compares floats exactly, so the four edges are checked with a 0.01
		// tolerance to absorb rounding between page and view space.
		assertArrayEquals(new float[] {expected.left, expected.top, expected.right, expected.bottom}, new float[] {actual.left, actual.top, actual.right, actual.bottom}, 0.01f);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Annotation> T only(List<Annotation> annotations, Class<T> type) {
		T found = null;
		for(Annotation a : annotations) {
			// Matches the exact class, so a subclass instance never counts as its parent type. A
			// second match fails the assertNull, and no match fails the assertNotNull.
			if(a.getClass() == type) {
				assertNull("one " + type.getSimpleName(), found);
				found = (T) a;
			}
		}
		assertNotNull(type.getSimpleName(), found);
		return found;
	}

	/**
	 * Builds a text note's extra data: an icon name, a 24 x 24 icon size and a URL. The test later
	 * reads these back by key as user data.
	 */
	private static TextAnnotationUserData exData(String icon, String url) {
		TextAnnotationUserData exData = new TextAnnotationUserData();
		exData.exIcon = icon;
		exData.exIconWidth = 24;
		exData.exIconHeight = 24;
		exData.exURL = url;
		return exData;
	}

	@Test
	public void eachKindTheAppMakesRoundTripsThroughTheSavedFile() throws Exception {
		AnnotationService service = open(false);

		// Placed at zoom 2 at view point (100, 100). Read back at the same zoom, it is a 24-wide
		// square centred on that point.
		TextAnnotation note = service.addTextAnnotation(1, 2f, 100, 100, "board one", exData("PANSEO", "/boards/1.pdf"));
		service.addReply(note, "seen");

		InkAnnotation ink = service.startFreehand(1);
		ink.newLineStart(10, 10, 1f);
		ink.newLineUpdate(20, 30, 1f);
		ink.newLineUpdate(40, 35, 1f);
		ink.newLineStart(70, 70, 1f);
		// Undo removes the (70, 70) line. The redo and the second undo leave it on the redo stack
		// until the next newLineStart clears it.
		ink.undo();
		assertTrue(ink.canRedo());
		ink.redo();
		ink.undo();
		ink.newLineStart(50, 50, 1f);
		assertFalse("a new line drops what was undone", ink.canRedo());
		assertEquals(2, ink.getPathList().size());
		assertEquals(ink, service.endFreehand(true));
		assertNull(service.getNowCreatingFreehand());

		// A null point array leaves the shape to the draw calls that follow.
		LineAnnotation line = new LineAnnotation(pdf, 1, null);
		line.setBorderWidth(2);
		// Points are view pixels at zoom 1, so (10, 100) and (80, 120) become PDF (10, 200) and
		// (80, 180) on the 300-high page.
		line.newDrawStart(10, 100, 1f);
		line.newDrawUpdate(80, 120, 1f);
		service.addAnnotation(line);
		// The start head stays None and the end head becomes OpenArrow; the read-back checks only
		// the end.
		service.updateLineAnnotationHead(null, line, "None", "OpenArrow");

		SquareAnnotation square = new SquareAnnotation(pdf, 1, null);
		// At zoom 2 the drag from (20, 140) to (120, 240) halves to page (10, 70) to (60, 120),
		// then flips to the stored box 10, 180, 60, 230.
		square.newDrawStart(20, 140, 2f);
		square.newDrawUpdate(120, 240, 2f);
		square.newDrawEnd(120, 240, 2f);
		square.setArgb(0xFF00FF00);
		service.addAnnotation(square);
		// True switches the fill on, so isHasInnerArgb reads back true next to the blue fill.
		service.updateAnnotationInnerColor(null, square, true, 0xFF0000FF);

		CircleAnnotation circle = new CircleAnnotation(pdf, 1, null);
		circle.newDrawStart(100, 140, 1f);
		circle.newDrawUpdate(140, 160, 1f);
		circle.newDrawEnd(140, 160, 1f);
		service.addAnnotation(circle);
		// Alpha 0x80 in the same int sets half transparency together with the red.
		service.updateAnnotationColorAndTransparency(null, circle, 0x80FF0000);

		PolygonAnnotation polygon = new PolygonAnnotation(pdf, 1, null);
		// Seven vertices. The drag start (100, 200) is the centre that the read-back angles are
		// measured from.
		polygon.setVertexCount(7);
		polygon.newDrawStart(100, 200, 1f);
		polygon.newDrawUpdate(140, 240, 1f);
		polygon.newDrawEnd(140, 240, 1f);
		service.addAnnotation(polygon);

		FreeTextTypeWriterAnnotation typeWriter = new FreeTextTypeWriterAnnotation(pdf, 1, new double[] {20, 20, 120, 40});
		typeWriter.setContents("typed");
		typeWriter.setArgb(0xFF0000FF);
		service.addAnnotation(typeWriter);
		service.updateFreeTextAnnotationFontSize(null, typeWriter, 14);

		HighlightAnnotation highlight = new HighlightAnnotation(pdf, 1, null);
		// The quad corners enclose the 10-point "Hello World" run on baseline 250, from x 49 to
		// 110, so the marked text reads back as the whole string.
		highlight.setQuads(Arrays.asList(new QuadrangleSelection(pdf, 1, new double[] {49, 259, 110, 259, 49, 248, 110, 248})));
		highlight.setArgb(0xFFFFFF00);
		service.addAnnotation(highlight);
		service.updateAnnotationSubject(highlight, "key words");

		ImageAnnotation image = new ImageAnnotation(pdf, 1, new double[] {150, 10, 190, 40});
		// Pixels are row-major, so the fourth value lands at (1, 1). It is the one pixel that
		// differs, and it is checked after reopen.
		image.setImage(Bitmap.createBitmap(new int[] {0xFF123456, 0xFF123456, 0xFF123456, 0xFF654321}, 2, 2, Bitmap.Config.ARGB_8888));
		service.addAnnotation(image);

		service = reopen();
		List<Annotation> all = pdf.getAnnotations(1);
		// Nine, one per kind added. The reply is read through instantLookupAnnotationReplies and
		// is not among these.
		assertEquals(9, all.size());

		note = only(all, TextAnnotation.class);
		assertEquals("Text", note.getTypeName());
		assertEquals("board one", note.getContents());
		assertEquals("PANSEO", note.getUserData("EX_ICON"));
		assertEquals("/boards/1.pdf", note.getUserData("EX_URL"));
		assertRect(new RectF(88, 88, 112, 112), note.area(2f));
		List<Reply> replies = service.instantLookupAnnotationReplies(note);
		assertEquals(1, replies.size());
		assertEquals("seen", replies.get(0).getContents());

		ink = only(all, InkAnnotation.class);
		assertEquals(2, ink.getPathList().size());
		// Each ink path is a flat x, y list in PDF space: view y 10, 30 and 35 flip to 290, 270
		// and 265.
		assertArrayEquals(new double[] {10, 290, 20, 270, 40, 265}, ink.getPathList().get(0), 0.01);
		// The line kept is the one started after the undo, at view (50, 50), stored as (50, 250).
		assertArrayEquals(new double[] {50, 250}, ink.getPathList().get(1), 0.01);

		line = only(all, LineAnnotation.class);
		assertArrayEquals(new double[] {10, 200, 80, 180}, line.getHeadPts(), 0.01);
		assertEquals("OpenArrow", line.getEndHeadType());
		assertEquals(2f, line.getBorderWidth(), 0);

		square = only(all, SquareAnnotation.class);
		assertArrayEquals(new double[] {10, 180, 60, 230}, square.getPgPts(), 0.01);
		assertEquals(0xFF00FF00, square.getArgb());
		assertTrue(square.isHasInnerArgb());
		assertEquals(0xFF0000FF, square.getInnerArgb());

		circle = only(all, CircleAnnotation.class);
		assertRect(new RectF(100, 140, 140, 160), circle.area(1f));
		assertEquals(0x80FF0000, circle.getArgb());

		polygon = only(all, PolygonAnnotation.class);
		int[] v = polygon.getPathList();
		assertEquals(14, v.length);
		// A polygon's getPathList holds view-space ints, so the centre is scaled by the polygon's
		// own zoom state to match.
		double[] c = {100 * polygon.getZoomState(), 200 * polygon.getZoomState()};
		for(int i = 1; i < 7; i++) {
			// Takes the angle of vertex i about the centre minus the angle of vertex 0, with y
			// negated. For a regular 7-gon, vertex i sits i times about 51.43 degrees round, and
			// the check allows half a degree.
			double turn = Math.toDegrees(Math.atan2(c[1] - v[i * 2 + 1], v[i * 2] - c[0]) - Math.atan2(c[1] - v[1], v[0] - c[0]));
			assertEquals("vertex " + i + " of a regular 7-gon", 360.0 / 7 * i, (turn + 360) % 360, 0.5);
		}

		typeWriter = only(all, FreeTextTypeWriterAnnotation.class);
		assertEquals("typed", typeWriter.getContents());
		assertEquals(14f, typeWriter.getFontSize(), 0);
		assertEquals(0xFF0000FF, typeWriter.getArgb());

		highlight = only(all, HighlightAnnotation.class);
		assertEquals(1, highlight.getQuads().size());
		assertEquals("key words", highlight.getSubject());
		// The marked text is recovered from the page text under the quad, not stored on the
		// annotation.
		assertEquals("Hello World", service.getMarkedTextString(highlight));

		image = only(all, ImageAnnotation.class);
		assertEquals(0xFF654321, image.getImage().getPixel(1, 1));
	}

	@Test
	public void xfdfExportThenImportGivesTheSameAnnotation() throws Exception {
		AnnotationService service = open(false);
		// The recorder appends one word per event in firing order, and the assertion after the
		// imports checks that sequence.
		final List<String> heard = new ArrayList<String>();
		service.addListener(new Recorder(heard));
		TextAnnotation note = service.addTextAnnotation(1, 1f, 50, 50, "my link", exData("MYLINK", "http://localhost/page"));
		// Captured before removal, so the same name and rectangle can come back by import.
		String xfdf = note.exportToXFDF();
		assertTrue(service.removeAnnotation(note));
		assertTrue(pdf.getAnnotations(1).isEmpty());

		service.importXFDF(xfdf.getBytes(StandardCharsets.UTF_8));
		// A second import with the same name updates the existing note instead of adding another.
		// The event list shows added, imported for the first call and updated, appearance,
		// imported for the second.
		service.importXFDF(xfdf.getBytes(StandardCharsets.UTF_8));
		TextAnnotation back = only(pdf.getAnnotations(1), TextAnnotation.class);
		assertEquals(1, pdf.getAnnotations(1).size());
		assertEquals(note.getNm(), back.getNm());
		assertEquals("my link", back.getContents());
		assertEquals("MYLINK", back.getUserData("EX_ICON"));
		assertEquals("http://localhost/page", back.getUserData("EX_URL"));
		// Compared at zoom 3, a zoom the note was not made at, so the match holds in page space
		// and not only at one scale.
		assertRect(note.area(3f), back.area(3f));
		assertEquals(Arrays.asList("added", "removed", "added", "imported", "updated", "appearance", "imported"), heard);

		// the freehand XFDF the app's pen builds
		service.importXFDF(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><xfdf xmlns=\"http://ns.adobe.com/xfdf/\" xml:space=\"preserve\"><annots>"
				+ "<ink title=\"teacher\" width=\"3.0\" subject=\"Pen\" opacity=\"0.5019608\" creationdate=\"D:20240101100000+09'00'\" rect=\"10.0,200.0,60.0,250.0\" "
				+ "name=\"ink-1\" date=\"D:20240101100000+09'00'\" color=\"#0aff00\" page=\"0\"><inklist><gesture>10.0,250.0;30.0,220.0;60.0,200.0</gesture>"
				+ "</inklist></ink></annots><fields/><f href=\"book.pdf\"/><ids original=\"A\" modified=\"B\"/></xfdf>").getBytes(StandardCharsets.UTF_8));
		// The XFDF imported above uses page 0 for the first page. Its opacity 0.5019608 is
		// 128/255, so the reopened ink has alpha 0x80 over color #0aff00. Gesture points are
		// already in PDF space and come back unchanged, and export writes the same gesture string.
		reopen();
		InkAnnotation ink = only(pdf.getAnnotations(1), InkAnnotation.class);
		assertEquals("ink-1", ink.getNm());
		assertEquals("teacher", ink.getAuthor());
		assertEquals("Pen", ink.getSubject());
		assertEquals(0x800AFF00, ink.getArgb());
		assertEquals(3f, ink.getBorderWidth(), 0.001);
		assertArrayEquals(new double[] {10, 250, 30, 220, 60, 200}, ink.getPathList().get(0), 0.001);
		assertTrue(ink.exportToXFDF().contains("<gesture>10.0,250.0;30.0,220.0;60.0,200.0</gesture>"));
	}

	@Test
	public void deleteTakesOnlyUserAnnotationsAndLinksKeepTheirActions() throws Exception {
		AnnotationService service = open(true);
		// Two notes with null user data, the second one with a reply, all added before history
		// starts.
		service.addTextAnnotation(1, 1f, 100, 100, "a", null);
		TextAnnotation second = service.addTextAnnotation(1, 1f, 150, 100, "b", null);
		service.addReply(second, "reply");
		// History starts here, so the undo below reverts only the square added after it.
		service.instantHistoryInit();
		SquareAnnotation square = new SquareAnnotation(pdf, 1, new double[] {10, 10, 20, 20});
		service.addAnnotation(square);
		service.instantHistoryUndo();
		// Undo removes the square from the service itself, so a lookup by its name finds nothing.
		assertNull(service.getAnnotation(1, square.getNm()));

		assertTrue(service.removeAnnotation(second));
		// A second removal of the same note reports false.
		assertFalse(service.removeAnnotation(second));
		// Removes the remaining user notes on page 1. The three links survive, both in the service
		// list and in the page's own annotation array.
		service.removeAnnotations(1);
		service = reopen();
		List<Annotation> left = pdf.getAnnotations(1);
		assertEquals(3, left.size());
		assertEquals(3, pdf.getPDPage(1).getAnnotations().size());
		int[] kinds = new int[3];
		// Links come back in page order, each giving its action for a null argument.
		for(int i = 0; i < 3; i++) kinds[i] = ((LinkAnnotation) left.get(i)).getAction(null).getKind();
		assertArrayEquals(new int[] {Action.KIND_URI, Action.KIND_LAUNCH, Action.KIND_GOTO}, kinds);
		assertEquals("http://localhost/x", left.get(0).getAction(null).getDestURI());
		// The launch action's file specification path is reported through getDestURI, the same
		// getter the URI action uses.
		assertEquals("media/a.mp4", left.get(1).getAction(null).getDestURI());
		// The fit destination names the page, read back as page 1.
		assertEquals(1, left.get(2).getAction(null).getDestPage());
	}

	@Test
	public void areaAndHitTestFollowTheZoom() throws Exception {
		AnnotationService service = open(false);
		LineAnnotation line = new LineAnnotation(pdf, 1, null);
		line.setBorderWidth(2);
		// PDF points (50, 250) and (150, 150) are view (50, 50) and (150, 150) at zoom 1 on the
		// 300-high page.
		line.setHeadPts(new double[] {50, 250, 150, 150});
		service.addAnnotation(line);

		// The area is the segment's bounds grown by the border width 2 on each side. At zoom 2
		// everything doubles, giving 96 to 304.
		assertEquals(new RectF(48, 48, 152, 152), line.area(1f));
		assertEquals(new RectF(96, 96, 304, 304), line.area(2f));
		// View (100, 100) at zoom 1 and (200, 200) at zoom 2 are both the segment's midpoint.
		assertTrue(line.hitTest(1f, 100, 100));
		assertTrue(line.hitTest(2f, 200, 200));
		// (280, 120) at zoom 2 lies inside 96 to 304 but far from the diagonal, so the hit test
		// follows the stroke and not the box.
		assertFalse("inside the box, off the line", line.hitTest(2f, 280, 120));

		// The area's corner (304, 304) at zoom 2 counts as a scale handle.
		assertEquals(Annotation.TransformingType.SCALE, line.hitTestTransformCursor(new PointF(304, 304), 2f));
	}

	/**
	 * Records a word for each add, remove, import, update, appearance or flatten event. Lookup,
	 * tap and selection events are ignored, and onSelectedAnnotationChanging returns false.
	 */
	private static class Recorder implements AnnotationListener {
		private final List<String> heard;

		Recorder(List<String> heard) {
			this.heard = heard;
		}

		public void onAnnotationAdded(AnnotationEvent e) { heard.add("added"); }
		public void onAnnotationFlattened(AnnotationEvent e) { heard.add("flattened"); }
		public void onAnnotationAppearenceChanged(AnnotationEvent e) { heard.add("appearance"); }
		public void onAnnotationImported(AnnotationEvent e) { heard.add("imported"); }
		public void onAnnotationLookuped(AnnotationEvent e) { }
		public void onAnnotationRemoved(AnnotationEvent e) { heard.add("removed"); }
		public void onAnnotationUpdated(AnnotationEvent e) { heard.add("updated"); }
		public void onAnnotationTapped(AnnotationEvent e, MotionEvent motionEvent) { }
		public void onAnnotationsAllInvalidated() { }
		public void onPredrawnAnnotationBitmapInvalidated(AnnotationEvent e) { }
		public void onSelectedAnnotationChanged(AnnotationEvent e) { }
		public boolean onSelectedAnnotationChanging(AnnotationEvent e) { return false; }
	}
}
