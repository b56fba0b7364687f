/*
 * Drives a PDFView inside a Robolectric activity, on PDF files that PDFBox builds in a temporary
 * folder, and checks what the app relies on: opening, paging and labels, double-page spreads, zoom
 * and tiles, thumbnails, the outline, text selection, search, links, bookmarks, page user data and
 * saving, the navigation bar, reading aloud and key input. setUp resets the static
 * LibConfiguration switches, builds a fresh activity and view, and installs a listener that logs
 * open, page, zoom, tap, long-press and save events as strings in a shared list. The open helper
 * waits on that list, so a test can assert right after opening.
 */
package udk.android.reader.view.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static udk.android.visangviewer.Fixture.idle;
import static udk.android.visangviewer.Fixture.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDPageLabelRange;
import org.apache.pdfbox.pdmodel.common.PDPageLabels;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDSimpleFileSpecification;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.action.type.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.type.PDActionLaunch;
import org.apache.pdfbox.pdmodel.interactive.action.type.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import udk.android.ime.KeyInputConsumer;
import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.ExtraOpenOptions;
import udk.android.reader.pdf.TextSearchEvent;
import udk.android.reader.pdf.TextSearchListener;
import udk.android.reader.pdf.TextSearchService;
import udk.android.reader.pdf.selection.QuadrangleSelection;
import udk.android.reader.view.pdf.ui.PDFUIViewEnvironment;

/** PDFView in an activity, on a book made here with PDFBox, used as the app uses it. */
@RunWith(RobolectricTestRunner.class)
public class PDFViewTest {

	/**
	 * Each test gets its own directory for the generated PDFs and the saved copies, and JUnit
	 * deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Activity activity;
	private PDFView view;
	/**
	 * Copy-on-write, so count() can iterate it while listener callbacks append, without a
	 * ConcurrentModificationException.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() {
		// LibConfiguration fields are static and outlive a test, so every switch a test changes is
		// set back here before the view is built: double-page viewing is allowed but off, there is
		// no cover, and link actions are handled inside the view.
		LibConfiguration.USE_DOUBLE_PAGE_VIEWING = true;
		LibConfiguration.DOUBLE_PAGE_VIEWING = false;
		LibConfiguration.DOUBLE_PAGE_COVER_EXISTS = false;
		LibConfiguration.ZOOM_MIN_DEFAULT_METHOD = 3;
		LibConfiguration.USE_SMART_NAVIGATION = false;
		LibConfiguration.USE_DEFAULT_LINK_ACTION = true;
		LibConfiguration.USE_DEFAULT_LINK_ACTION_LAUNCH_EXTERN = false;
		// setup() takes the activity through create, start and resume, so the view is attached to
		// a live window when it becomes the content.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new PDFView(activity);
		activity.setContentView(view);
		view.setPDFViewListener(new PDFViewListener() {
			public void onViewUpdated(PDFViewEvent e) {}
			public void onSingleTapUp(PDFViewEvent e) { events.add("tap"); }
			public void onDoubleTapUp(PDFViewEvent e) {}
			public void onLongPress(PDFViewEvent e) { events.add("longPress"); }
			public void onColumnFitActivated(PDFViewEvent e) {}
			public void onColumnFitDeactivated(PDFViewEvent e) {}
			// "open N" and "page N" carry the page number, and count() matches them by their
			// prefix.
			public void onOpenCompleted(PDFViewEvent e) { events.add("open " + e.page); }
			public void onPageChanged(PDFViewEvent e) { events.add("page " + e.page); }
			public void onSavedAs(PDFViewEvent e) { events.add("savedAs"); }
			public void onZoomChanged(PDFViewEvent e) { events.add("zoom"); }
			public void onLinkTapped(PDFViewEvent e) {}
		});
		idle();
	}

	@After
	public void tearDown() {
		// Only an opened view is closed, because the broken-file test leaves the view unopened.
		if(view.isOpened()) view.closePDF();
	}

	/**
	 * Four 300 x 400 pages labelled "Cover", " 1", " 2", " 3". Each has a black square at
	 * (20,20)-(60,60) and two paragraphs: "Page N apple tree" over "second line here", and lower
	 * "Another paragraph banana". Outline: Part A (page 2, with Section A1 on page 3), Part B (page 4).
	 */
	private String book() throws Exception {
		PDDocument d = new PDDocument();
		for(int i = 1; i <= 4; i++) {
			// A 300 x 400 point page: PDF y grows upwards from the bottom, so the square at y 20
			// to 60 sits low on the page and the first text baseline at 350 sits near the top.
			PDPage page = new PDPage(new PDRectangle(300, 400));
			d.addPage(page);
			PDPageContentStream cs = new PDPageContentStream(d, page);
			cs.fillRect(20, 20, 40, 40);
			cs.beginText();
			cs.setFont(PDType1Font.HELVETICA, 14);
			cs.moveTextPositionByAmount(30, 350);
			cs.drawString("Page " + i + " apple tree");
			// The moves are relative, so the baselines are 350, 350 - 16 = 334 and 334 - 150 =
			// 184.
			cs.moveTextPositionByAmount(0, -16);
			cs.drawString("second line here");
			cs.moveTextPositionByAmount(0, -150);
			cs.drawString("Another paragraph banana");
			cs.endText();
			cs.close();
		}
		// The range at index 0 has a prefix but no style, so page 1 is labelled just "Cover"; the
		// decimal range from index 1 restarts at 1 with prefix " ", giving " 1", " 2" and " 3" for
		// pages 2 to 4.
		PDPageLabels labels = new PDPageLabels(d);
		PDPageLabelRange cover = new PDPageLabelRange();
		cover.setPrefix("Cover");
		labels.setLabelItem(0, cover);
		PDPageLabelRange numbered = new PDPageLabelRange();
		numbered.setStyle(PDPageLabelRange.STYLE_DECIMAL);
		numbered.setPrefix(" ");
		labels.setLabelItem(1, numbered);
		d.getDocumentCatalog().setPageLabels(labels);
		PDDocumentOutline outline = new PDDocumentOutline();
		d.getDocumentCatalog().setDocumentOutline(outline);
		// The list is zero-based, so get(1) is page 2, the target of Part A.
		List<?> pages = d.getDocumentCatalog().getAllPages();
		PDOutlineItem partA = item("Part A", (PDPage) pages.get(1));
		partA.appendChild(item("Section A1", (PDPage) pages.get(2)));
		outline.appendChild(partA);
		outline.appendChild(item("Part B", (PDPage) pages.get(3)));
		File file = new File(folder.getRoot(), "book.pdf");
		d.save(file.getPath());
		d.close();
		return file.getPath();
	}

	/**
	 * Builds one outline entry whose destination is the given page object.
	 */
	private static PDOutlineItem item(String title, PDPage page) {
		PDOutlineItem item = new PDOutlineItem();
		item.setTitle(title);
		item.setDestination(page);
		return item;
	}

	private void open(String path, int page, ExtraOpenOptions options) throws Exception {
		// The number of "open" events is taken before the call, so the wait is for this open's
		// event even when the test already opened a file before.
		int opened = count("open");
		view.openPDF(path, page, options);
		waitFor(() -> count("open") > opened);
	}

	/**
	 * Counts the logged events that start with the prefix, e.g. 2 for "open" after a close and
	 * reopen.
	 */
	private int count(String prefix) {
		int n = 0;
		for(String e : events) if(e.startsWith(prefix)) n++;
		return n;
	}

	/** Draws the view until a frame was drawn from all the page images it needs. */
	private Canvas waitForFrame() throws Exception {
		// Each poll draws the view into a fresh bitmap of its size; the render listener collects
		// every canvas drawn, and the wait ends once a frame exists and the render data manager
		// reports that all needed images are complete.
		final List<Canvas> frames = new ArrayList<Canvas>();
		view.setPDFViewRenderListener(canvas -> frames.add(canvas));
		waitFor(() -> {
			view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
			return !frames.isEmpty() && view.getRenderDataManager().isComplete();
		});
		return frames.get(frames.size() - 1);
	}

	/**
	 * Bounds, in view pixels, of the page at this position among those currently shown.
	 */
	private RectF shown(int index) {
		return view.getRenderedPDF().getShownPages(true).get(index).getBounds();
	}

	/**
	 * All events of one gesture share the down time, so the view sees DOWN, MOVE and UP as one
	 * gesture; the event time is now and the meta state is 0.
	 */
	private MotionEvent touch(int action, float x, float y, long downTime) {
		return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
	}

	@Test
	public void opensReadOnlyAndShowsThePage() throws Exception {
		String path = book();
		ExtraOpenOptions options = new ExtraOpenOptions();
		options.documentReadOnly = true;
		// Page 0 is asked for, yet the first event is "open 1": the view opens on page 1.
		open(path, 0, options);
		assertEquals("open 1", events.get(0));
		assertEquals(4, view.getPageCount());
		assertEquals(path, view.getPdfPath());
		assertNotNull(waitForFrame());
		// the square at (20,20)-(60,60) of the page image the frame was drawn from
		RenderDataSet basic = view.getRenderDataManager().getBasic(1);
		float zoom = view.getZoom();
		// The basic page image is rendered at the view's current zoom.
		assertEquals(zoom, basic.c, 0.001f);
		// Page point (40, 40) is the square's centre; the image's y runs downwards, so it is read
		// at row 400 - 40 = 360, both scaled by the zoom, e.g. (60, 540) at zoom 1.5.
		assertEquals(Color.BLACK, basic.getPart(0).g.getPixel(Math.round(40 * zoom), Math.round(360 * zoom)));
		RectF bounds = view.getPageBounds();
		// At the opening zoom the whole page fits in the view; the extra pixel allows for
		// rounding.
		assertTrue(bounds.width() <= view.getWidth() + 1 && bounds.height() <= view.getHeight() + 1);
		// A document opened read-only is not saved, so save() reports false.
		assertFalse(view.save());
	}

	@Test
	public void turnsPagesByNumberAndLabel() throws Exception {
		final List<Integer> viewPages = new ArrayList<Integer>();
		// Collects the page numbers that the view reports on each page turn.
		view.setOnViewPageChangeListener(page -> viewPages.add(page));
		open(book(), 2, null);
		assertEquals(2, view.getPage());
		// Page 2 carries the label " 1", from the second label range.
		assertEquals(" 1", view.getPageLabel());
		// " 3" is the label of page 4; the three turns report 4, 3 and 4, and the opening itself
		// adds no entry to viewPages.
		view.page(view.getPageForLabel(" 3"));
		view.prevPage();
		view.nextPage();
		idle();
		assertEquals(4, view.getPage());
		assertTrue(events.contains("page 3"));
		assertEquals(3, viewPages.size());
		assertEquals(Integer.valueOf(4), viewPages.get(2));
	}

	@Test
	public void pageBoundsAndLabelLookups() throws Exception {
		// Page 9 of a four-page book opens on page 1.
		open(book(), 9, null);
		assertEquals(1, view.getPage());
		// Pages 0 and 5 are out of range and change nothing, and prevPage on page 1 stays there;
		// page(4) goes to 4, and nextPage on the last page keeps 4.
		view.page(0);
		view.page(5);
		view.prevPage();
		view.page(4);
		view.nextPage();
		assertEquals(4, view.getPage());
		assertEquals("Cover", view.getPageLabel(1));
		// Page 5 does not exist, so it has no label.
		assertNull(view.getPageLabel(5));
		assertEquals(3, view.getPageForLabel(" 2"));
		// Labels match exactly, so "2" without the leading space and the unused " 9" both give 0.
		assertEquals(0, view.getPageForLabel("2"));
		assertEquals(0, view.getPageForLabel(" 9"));
	}

	@Test
	public void showsDoublePagesWithTheCoverAlone() throws Exception {
		// With a cover, page 1 stands alone and the pages after it pair up as 2-3 and 4.
		LibConfiguration.DOUBLE_PAGE_COVER_EXISTS = true;
		open(book(), 1, null);
		// Width of a single page, compared at the end once spreads are off again.
		float single = view.getPageBounds().width();
		view.setDoublePageViewing(true);
		assertTrue(view.isDoublePageViewing());
		RectF spread = view.getPageBounds();
		// Only the cover is shown in the spread.
		assertEquals(1, view.getRenderedPDF().getShownPages(true).size());
		// the cover stands on the right half of a two pages wide spread
		assertEquals(spread.centerX(), shown(0).left, 1);
		// From the cover the next spread is pages 2 and 3, with page 3 second.
		view.nextPage();
		assertEquals(2, view.getPage());
		assertEquals(2, view.getRenderedPDF().getShownPages(true).size());
		assertEquals(3, view.getRenderedPDF().getShownPages(true).get(1).getPageNo());
		// From spread 2-3 the next page is 4; two steps back go 4 to 2 to 1.
		view.nextPage();
		assertEquals(4, view.getPage());
		view.prevPage();
		view.prevPage();
		assertEquals(1, view.getPage());
		// After spreads are turned off, nextPage from 1 moves one page, and the page gets its
		// single width back.
		view.setDoublePageViewing(false);
		view.nextPage();
		assertEquals(2, view.getPage());
		assertEquals(single, view.getPageBounds().width(), 1);
	}

	@Test
	public void zoomsAndFits() throws Exception {
		open(book(), 1, null);
		// The opening zoom is the fit zoom that the other zooms are measured against.
		float fit = view.getZoom();
		view.zoom(fit * 2, true);
		idle();
		assertEquals(fit * 2, view.getZoom(), 0.001f);
		assertTrue(events.contains("zoom"));
		// the page is larger than the view now: its visible part is rendered in tiles
		waitForFrame();
		// At twice the fit zoom the page is larger than the view, so the visible part is rendered
		// in tiles and page 1 has at least one tile.
		assertTrue(view.getRenderDataManager().getTiles(1).getPartCount() > 0);
		// Fit to width makes the page as wide as the view, within one pixel.
		view.updateFitDirectly(PDFView.FIT_WIDTH);
		assertEquals(view.getWidth(), view.getPageBounds().width(), 1);
		// A zoom of 100 is clamped to ZOOM_MAX.
		view.zoom(100, false);
		assertEquals(PDFView.ZOOM_MAX, view.getZoom(), 0.001f);
	}

	@Test
	public void makesThumbnails() throws Exception {
		open(book(), 1, null);
		// The 300 x 400 page scaled to a height of 100 is 100 * 300 / 400 = 75 wide.
		Bitmap thumbnail = view.getThumbnailedBitmap(2, 100);
		assertEquals(100, thumbnail.getHeight());
		assertEquals(75, thumbnail.getWidth());
		// Page 5 does not exist, so there is no thumbnail.
		assertNull(view.getThumbnailedBitmap(5, 100));
	}

	@Test
	public void readsTheOutline() throws Exception {
		open(book(), 1, null);
		// A null parent gives the top level: Part A and Part B.
		List<PDFView.Outline> top = view.outlineGetKidObjects(null);
		assertEquals(2, top.size());
		assertEquals("Part A", top.get(0).getTitle());
		assertTrue(top.get(0).isHasKids());
		// Destination pages are one-based, so Part A, on the second page, gives 2.
		assertEquals(2, view.outlineGetDestPage(top.get(0).getId()));
		// Children are asked for with the parent object; Section A1 has no children and points at
		// a page.
		List<PDFView.Outline> kids = view.outlineGetKidObjects(top.get(0));
		assertEquals("Section A1", kids.get(0).getTitle());
		assertFalse(kids.get(0).isHasKids());
		assertTrue(kids.get(0).isTypePage());
		assertEquals(3, view.outlineGetDestPage(kids.get(0).getId()));
		assertEquals(4, view.outlineGetDestPage(top.get(1).getId()));
	}

	@Test
	public void selectsTextByLongPressAndByWork() throws Exception {
		final List<RectF> menus = new ArrayList<RectF>();
		// The text callback records the selection rectangle and returns true; deactivation empties
		// the list, so its size tells whether a menu is showing.
		view.setPDFViewContextMenuListener(new PDFViewContextMenuListener() {
			public boolean onActivateContextMenuForSelectedAnnotation(RectF r) { return false; }
			public boolean onActivateContextMenuForSelectedText(RectF r) { menus.add(r); return true; }
			public void onDeactivateContextMenu() { menus.clear(); }
		});
		open(book(), 2, null);
		float zoom = view.getZoom();
		RectF page = shown(0);
		// "apple" is the third word of the first line: x 78 to 112 on the baseline y 350 (zoom 1)
		float y = page.top + (400 - 354) * zoom;
		long down = SystemClock.uptimeMillis();
		// x 80 lies inside "apple".
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, page.left + 80 * zoom, y, down));
		// The main looper advances by one second with the finger still down, so the long press
		// fires before the move and the release.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, page.left + 110 * zoom, y, down));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, page.left + 110 * zoom, y, down));
		idle();
		assertTrue(events.contains("longPress"));
		assertTrue(view.isTextSelected());
		assertEquals("apple", view.getSelectedText());
		// The selected text opened the context menu exactly once.
		assertEquals(1, menus.size());
		// Disposing the selection also closes the menu, which empties menus.
		view.disposeTextSelection();
		assertFalse(view.isTextSelected());
		assertNull(view.getSelectedText());
		assertTrue(menus.isEmpty());

		final List<String> worked = new ArrayList<String>();
		// The runnable records the selection when the work ends.
		view.textSelectionWorkStart(() -> worked.add(view.getSelectedText()), false, true);
		down = SystemClock.uptimeMillis();
		// A drag from x 32, the start of "Page", to x 110 selects "Page 2 apple" without a long
		// press, and opens no context menu.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, page.left + 32 * zoom, y, down));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, page.left + 110 * zoom, y, down));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, page.left + 110 * zoom, y, down));
		assertEquals("Page 2 apple", worked.get(0));
		assertTrue(menus.isEmpty());
	}

	@Test
	public void searchesPagesAndTellsTheListeners() throws Exception {
		open(book(), 1, null);
		final List<String> heard = new CopyOnWriteArrayList<String>();
		TextSearchService search = view.getTextSearchService();
		search.addListener(new TextSearchListener() {
			public void onTextSearchStarted(TextSearchEvent e) { heard.add("started"); }
			public void onTextSearchedInPage(TextSearchEvent e) { heard.add("page " + e.page); }
			public void onTextSearchFinished(TextSearchEvent e) { heard.add("finished"); }
			public void onTextSearchDisposed(TextSearchEvent e) { heard.add("disposed"); }
		});
		// The query differs in case and spacing, yet the test expects it to match "apple tree" on
		// all four pages, each with its own page event.
		search.startSearch("APPLE  tree", false, false, 0);
		waitFor(() -> heard.contains("finished"));
		assertEquals("[started, page 1, page 2, page 3, page 4, finished]", heard.toString());
		assertFalse(search.isSearchingNow());
		List<QuadrangleSelection> hits = search.getSearchedForPage(3);
		assertEquals(1, hits.size());
		// The hit holds the page's own text, in lower case with one space.
		assertEquals("apple tree", hits.get(0).getContent());
		assertEquals(4, search.getNowSearchedTotal());
		// Disposing drops the results, so page 3 gives null, and the listeners hear "disposed"
		// last.
		search.disposeSearch();
		assertNull(search.getSearchedForPage(3));
		assertEquals("disposed", heard.get(heard.size() - 1));
	}

	@Test
	public void searchWithoutHits() throws Exception {
		open(book(), 1, null);
		final List<String> heard = new CopyOnWriteArrayList<String>();
		view.getTextSearchService().addListener(new TextSearchListener() {
			public void onTextSearchStarted(TextSearchEvent e) { heard.add("started"); }
			public void onTextSearchedInPage(TextSearchEvent e) { heard.add("page " + e.page); }
			public void onTextSearchFinished(TextSearchEvent e) { heard.add("finished"); }
			public void onTextSearchDisposed(TextSearchEvent e) {}
		});
		// No page holds "cherry", so only the start and the end are heard.
		view.getTextSearchService().startSearch("cherry", false, false, 0);
		waitFor(() -> heard.contains("finished"));
		assertEquals("[started, finished]", heard.toString());
		assertNull(view.getTextSearchService().getSearchedForPage(1));
		// All four pages were processed although none matched.
		assertEquals(4, view.getTextSearchService().getNowProcessingTotal());
	}

	/** A link over (50, y)-(250, y + 40) of page 1 to the page destination or running the action. */
	private static PDAnnotationLink link(float y, PDPageFitDestination destination, PDAction action) {
		PDAnnotationLink link = new PDAnnotationLink();
		// A 200 x 40 rectangle moved to (50, y), so it covers x 50 to 250 and y to y + 40.
		PDRectangle area = new PDRectangle(200, 40);
		area.move(50, y);
		link.setRectangle(area);
		link.setDestination(destination);
		link.setAction(action);
		return link;
	}

	private void tap(float x, float y) {
		// Turns a page point into view pixels with the current zoom, flipping y around the page
		// height of 400.
		RectF page = shown(0);
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, page.left + x * view.getZooming(), page.top + (400 - y) * view.getZooming(), down));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, page.left + x * view.getZooming(), page.top + (400 - y) * view.getZooming(), down));
		// Advances the main looper by 400 ms, so work the view posts after the tap runs before the
		// test checks the result.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	@Test
	public void runsATappedLinkItselfWithTheDefaultLinkAction() throws Exception {
		PDDocument d = new PDDocument();
		PDPage first = new PDPage(new PDRectangle(300, 400));
		d.addPage(first);
		d.addPage(new PDPage(new PDRectangle(300, 400)));
		PDPageFitDestination second = new PDPageFitDestination();
		second.setPageNumber(1);
		PDActionURI uri = new PDActionURI();
		uri.setURI("http://localhost/page");
		PDActionLaunch launch = new PDActionLaunch();
		launch.setFile(new PDSimpleFileSpecification(new COSString("sheet.pdf")));
		// Three links stacked on page 1, at y 300, 200 and 100; the taps at y 320, 220 and 120
		// land inside each.
		first.getAnnotations().add(link(300, second, null));
		first.getAnnotations().add(link(200, null, uri));
		first.getAnnotations().add(link(100, null, launch));
		File file = new File(folder.getRoot(), "links.pdf");
		d.save(file.getPath());
		d.close();
		open(file.getPath(), 1, null);

		// The page link is followed by the view itself, to page 2.
		tap(150, 320);
		assertEquals(2, view.getPage());
		view.page(1);
		tap(150, 220);
		// The URI link starts an activity whose data is the link's URI.
		assertEquals("http://localhost/page", shadowOf(activity).getNextStartedActivity().getDataString());
		// With LAUNCH_EXTERN off, the launch link starts nothing.
		tap(150, 120);
		assertNull(shadowOf(activity).getNextStartedActivity());
		LibConfiguration.USE_DEFAULT_LINK_ACTION_LAUNCH_EXTERN = true;
		tap(150, 120);
		// With it on, the launched file is resolved next to the opened PDF, in the temporary
		// folder.
		assertEquals(new File(folder.getRoot(), "sheet.pdf").getPath(), shadowOf(activity).getNextStartedActivity().getData().getPath());
		// off: the app handles its links itself
		LibConfiguration.USE_DEFAULT_LINK_ACTION = false;
		tap(150, 320);
		assertEquals(1, view.getPage());
	}

	@Test
	public void addsAndRemovesBookmarks() throws Exception {
		String path = book();
		open(path, 1, null);
		// Page 3 gets a bookmark and page 2 does not.
		view.addBookmarkAtPage(3);
		assertTrue(view.hasBookmarkAtPage(3));
		assertFalse(view.hasBookmarkAtPage(2));
		// The bookmark is still there after the same path is closed and opened again.
		view.closePDF();
		open(path, 1, null);
		assertTrue(view.hasBookmarkAtPage(3));
		view.removeBookmarkAtPage(3);
		assertFalse(view.hasBookmarkAtPage(3));
		// Removing the only bookmark leaves the bookmark service's list for this activity empty.
		assertTrue(view.getBookmarkService().getBookmarks(activity).isEmpty());
	}

	@Test
	public void keepsPageUserDataAndSavesAs() throws Exception {
		String path = book();
		open(path, 1, null);
		view.putUserDataForPage(1, "ICON_NAME", "board one");
		// The book was opened writable, so save() reports true.
		assertTrue(view.save());
		view.closePDF();
		open(path, 1, null);
		assertEquals("board one", view.getUserDataForPage(1, "ICON_NAME"));
		// User data is kept per page, so page 2 has no entry for the key.
		assertNull(view.getUserDataForPage(2, "ICON_NAME"));
		final File copy = new File(folder.getRoot(), "copy.pdf");
		final List<Boolean> after = new ArrayList<Boolean>();
		// The callback records whether the copy exists when it runs, and the save also raises
		// onSavedAs.
		view.savePdf(copy.getPath(), () -> after.add(copy.exists()));
		waitFor(() -> !after.isEmpty());
		assertTrue(after.get(0));
		assertTrue(events.contains("savedAs"));
		final List<String> reopened = new ArrayList<String>();
		view.setPDFViewReopenListener(path2 -> reopened.add(path2));
		// Save-as shows a dialog whose view is an EditText; the path typed there is used when OK
		// is pressed, and the reopen listener gets the new path.
		view.uiSaveAs(true, null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(new File(folder.getRoot(), "other.pdf").getPath());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !reopened.isEmpty());
		assertTrue(new File(reopened.get(0)).exists());
	}

	@Test
	public void tellsReadyAndAsksToCloseWhatCannotOpen() throws Exception {
		final List<String> told = new ArrayList<String>();
		view.setOnPDFReadyListener(() -> told.add("ready"));
		view.setPDFCloseListener(() -> told.add("close"));
		open(book(), 1, null);
		// A good open tells the ready listener once.
		assertEquals("[ready]", told.toString());
		File broken = folder.newFile("broken.pdf");
		Files.write(broken.toPath(), "not a pdf".getBytes());
		// A file that is not a PDF makes the view call the close listener, and the view is left
		// unopened.
		view.openPDF(broken.getPath(), 1);
		waitFor(() -> told.size() == 2);
		assertEquals("close", told.get(1));
		assertFalse(view.isOpened());
	}

	@Test
	public void drivesTheNavigationBar() throws Exception {
		// The flag is set after setUp built the view; setting a placeholder as content and then
		// the view again detaches and reattaches the view with the flag on.
		LibConfiguration.USE_SMART_NAVIGATION = true;
		activity.setContentView(new android.widget.FrameLayout(activity));
		activity.setContentView(view);
		final android.view.View root = view;
		open(book(), 1, null);
		view.page(3);
		idle();
		// The current page shows the page number, not its label.
		assertEquals("3", ((TextView) root.findViewById(PDFUIViewEnvironment.ID_NAV_DISP_CURRENT_PAGE)).getText().toString());
		assertEquals("/4", ((TextView) root.findViewById(PDFUIViewEnvironment.ID_NAV_DISP_TOTAL_PAGE)).getText().toString());
		final TextView label = (TextView) ((ViewGroup) root.findViewById(PDFUIViewEnvironment.ID_NAV_QUICKBAR)).getChildAt(0);
		// The quick bar's first child is filled in later, with the label " 2" of page 3, hence the
		// wait.
		waitFor(() -> label.getText().toString().startsWith(" 2"));
		ViewGroup thumbnails = (ViewGroup) ((ViewGroup) root.findViewById(PDFUIViewEnvironment.ID_NAV_SUBMODE_THUMB)).getChildAt(0);
		// One thumbnail per page, the first described by its label "Cover".
		assertEquals(4, thumbnails.getChildCount());
		assertEquals("Cover", ((TextView) thumbnails.getChildAt(0).findViewById(PDFUIViewEnvironment.ID_NAV_PAGE_DESC)).getText().toString());
		// its buttons show the library's icons (BitmapService's, from the class path)
		assertNotNull(((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) root.findViewById(PDFUIViewEnvironment.ID_NAV_MENU_HISTORY_BACKWARD)).getDrawable()).getBitmap());
		// History back returns from page 3 to page 1, where the test was before page(3).
		root.findViewById(PDFUIViewEnvironment.ID_NAV_MENU_HISTORY_BACKWARD_HIT).performClick();
		idle();
		assertEquals(1, view.getPage());
		view.getTextSearchService().startSearch("banana", false, false, 1);
		// The search panel shows while the search runs; stopping it brings the page panel back.
		waitFor(() -> root.findViewById(PDFUIViewEnvironment.ID_NAV_SEARCH).getVisibility() == android.view.View.VISIBLE
				&& !view.getTextSearchService().isSearchingNow());
		root.findViewById(PDFUIViewEnvironment.ID_NAV_SEARCH_STOP).performClick();
		idle();
		assertEquals(android.view.View.VISIBLE, root.findViewById(PDFUIViewEnvironment.ID_NAV_PAGE).getVisibility());
	}

	@Test
	public void readsPagesAloud() throws Exception {
		// The shadow TTS must report the configured language as available before reading starts.
		ShadowTextToSpeech.addLanguageAvailability(new Locale(LibConfiguration.TTS_LANGUAGE));
		open(book(), 3, null);
		view.getReadingService().startReading(null, "", "", "skip", "setting", "close", "last", "first", "no text", "no column");
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The shadow's init listener is called with SUCCESS by the test itself.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		idle();
		List<String> spoken = shadowOf(tts).getSpokenTextList();
		// Reading begins on page 3, with the two lines of the first paragraph joined into one
		// utterance, then the second paragraph, then page 4, to which the view turns.
		assertEquals("Page 3 apple tree second line here", spoken.get(0));
		assertEquals("Another paragraph banana", spoken.get(1));
		assertEquals("Page 4 apple tree second line here", spoken.get(2));
		assertEquals(4, view.getPage());
		// Ending reading deactivates the reading service.
		view.endReading();
		assertFalse(view.getReadingService().isActivated());
	}

	@Test
	public void takesKeyInput() throws Exception {
		open(book(), 1, null);
		// Input starts as "a"; the consumer caps it at 3 characters and accepts any string.
		final StringBuilder text = new StringBuilder("a");
		KeyInputConsumer consumer = new KeyInputConsumer() {
			int fromLast;
			public String getCurrentInputString() { return text.toString(); }
			public void setCurrentInputString(String s) { text.setLength(0); text.append(s); }
			public int getMaxLength() { return 3; }
			public boolean isValidInputString(String s, int cursor) { return true; }
			public int getCursorFromLast() { return fromLast; }
			public void setCursorFromLast(int n) { fromLast = n; }
			public boolean isMultiline() { return false; }
			public void onDirectInputInitAfter() {}
			public void onDirectInputFinalizeBefore() {}
		};
		view.getKeyInputService().clearInit(consumer, InputType.TYPE_CLASS_TEXT, null, null);
		idle();
		// B and 1 fill the text to "ab1", so C, beyond the maximum of 3, is dropped.
		for(int code : new int[] {KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_C}) {
			view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
		assertEquals("ab1", text.toString());
		// Finalizing ends the key input session, so the service is no longer inited.
		view.getKeyInputService().clearFinalize(null, true);
		assertFalse(view.getKeyInputService().isInited());
	}
}
