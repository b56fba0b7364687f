/*
 * Builds a one-page PDF with PDFBox in a temporary folder, opens it in a PDFView hosted by a
 * Robolectric activity, and drives each ToolMenuCommand the way a user would. Each test runs a
 * command's action or activates its submenu, sends touches and key events converted from PDF
 * points, answers the dialogs that appear, and then checks the annotations cached for page 1, the
 * files written or the intents started. Reflection reads private state that the commands do not
 * expose: submenus, menus, activated and the quiz marks. LibConfiguration fields are static, so
 * setUp sets them before the view is built and tearDown resets the one a test changes.
 */
package udk.android.reader.view.pdf.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static udk.android.visangviewer.Fixture.idle;
import static udk.android.visangviewer.Fixture.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.AnnotationService;
import udk.android.reader.pdf.annotation.FileAttachmentAnnotation;
import udk.android.reader.pdf.annotation.FreeTextTypeWriterAnnotation;
import udk.android.reader.pdf.annotation.HighlightAnnotation;
import udk.android.reader.pdf.annotation.ImageAnnotation;
import udk.android.reader.pdf.annotation.Reply;
import udk.android.reader.pdf.annotation.StrikeOutAnnotation;
import udk.android.reader.pdf.annotation.TextAnnotation;
import udk.android.reader.pdf.annotation.TextMarkupAnnotation;
import udk.android.reader.pdf.annotation.UnderlineAnnotation;
import udk.android.reader.res.Message;
import udk.android.reader.view.pdf.AnnotationContentsView;
import udk.android.reader.view.pdf.AnnotationReplyListView;
import udk.android.reader.view.pdf.PDFView;
import udk.android.reader.view.pdf.PDFViewEvent;
import udk.android.reader.view.pdf.PDFViewListener;
import udk.android.reader.view.pdf.draw.AudioDrawView;
import udk.android.reader.view.pdf.draw.BrushSettingView;
import udk.android.reader.view.pdf.draw.DrawView;
import udk.android.util.vo.menu.ToolMenuCommand;
import udk.android.util.vo.menu.ToolSubMenuSpec;

/** Each tool of ToolMenuCommandFactory at work on a PDFView in an activity, holding a PDF made here. */
@RunWith(RobolectricTestRunner.class)
public class ToolMenuTest {

	/**
	 * Each test gets a fresh directory for the PDF, images, attachments and saved copies, and
	 * JUnit deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Activity activity;
	private PDFView view;

	@Before
	public void setUp() {
		// Static flags outlive the test, so they are set before the PDFView is built and before
		// any other test's values can leak in.
		LibConfiguration.DOUBLE_PAGE_VIEWING = false;
		LibConfiguration.USE_SMART_NAVIGATION = false; // no navigation bar over the page
		// setup() takes the activity through create, start and resume, so the view set as content
		// can be laid out.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new PDFView(activity);
		activity.setContentView(view);
		idle();
	}

	@After
	public void tearDown() {
		// palmRejectionLetsOnlyAStylusDraw turns this static flag on and back off; resetting it
		// here keeps it from reaching later tests if that test fails partway.
		LibConfiguration.PALM_REJECTION = false;
		// Removes the fake microphone installed by recordsAudioIntoAnAttachment.
		ShadowAudioRecord.clearSource();
		// Tests that fail before open() never load a PDF, so the view is closed only when it is
		// open.
		if(view.isOpened()) view.closePDF();
	}

	/**
	 * One 300 x 400 page with "Page one apple tree" on the baseline y 350 from x 30 (14 pt; "apple"
	 * is x 94 to 128, "tree" 132 to 156); with quiz, two text fields answered: q1 right, q2 wrong.
	 */
	private void open(boolean quiz) throws Exception {
		PDDocument d = new PDDocument();
		// PDF space starts at the bottom-left corner, so this page runs from y 0 at the bottom to
		// y 400 at the top.
		PDPage page = new PDPage(new PDRectangle(300, 400));
		d.addPage(page);
		PDPageContentStream cs = new PDPageContentStream(d, page);
		cs.beginText();
		cs.setFont(PDType1Font.HELVETICA, 14);
		// Puts the text baseline at (30, 350), 50 points below the top edge.
		cs.moveTextPositionByAmount(30, 350);
		cs.drawString("Page one apple tree");
		cs.endText();
		cs.close();
		if(quiz) {
			PDAcroForm form = new PDAcroForm(d);
			d.getDocumentCatalog().setAcroForm(form);
			COSArray fields = new COSArray();
			// q1's expected answer (DV) and its value (V) are both "apple", while q2 expects
			// "pear" but holds "plum", so grading gives the "1 / 2" asserted in
			// gradesAndUngradesTheQuiz.
			fields.add(field(page, "q1", "apple", "apple", 200));
			fields.add(field(page, "q2", "pear", "plum", 150));
			// The widget dictionaries also serve as the form's fields, because field() merges
			// widget and field into one dictionary.
			form.getDictionary().setItem(COSName.FIELDS, fields);
		}
		File file = new File(folder.getRoot(), "book.pdf");
		d.save(file.getPath());
		d.close();
		view.openPDF(file.getPath(), 1);
		// at() reads the first shown page's bounds, so no touch can be sent until at least one
		// page is shown.
		waitFor(() -> view.isOpened() && !view.getRenderedPDF().getShownPages(true).isEmpty());
	}

	/**
	 * Builds one merged text field and widget: a 100 x 20 box from (30, y), DV as the expected
	 * answer and V as the entered value, already added to the page's Annots.
	 */
	private static COSDictionary field(PDPage page, String name, String answer, String value, float y) {
		COSDictionary w = new COSDictionary();
		w.setName(COSName.TYPE, "Annot");
		w.setName(COSName.SUBTYPE, "Widget");
		COSArray rect = new COSArray();
		for(float f : new float[] {30, y, 130, y + 20}) rect.add(new org.apache.pdfbox.cos.COSFloat(f));
		w.setItem(COSName.RECT, rect);
		w.setItem(COSName.P, page.getCOSDictionary());
		w.setName(COSName.FT, "Tx");
		w.setString(COSName.T, name);
		w.setString(COSName.DV, answer);
		w.setString(COSName.V, value);
		COSArray annots = (COSArray) page.getCOSDictionary().getDictionaryObject(COSName.ANNOTS);
		// The first field creates the page's Annots array, and later calls append to the same
		// array.
		if(annots == null) page.getCOSDictionary().setItem(COSName.ANNOTS, annots = new COSArray());
		annots.add(w);
		return w;
	}

	/** The view point of x, y of page 1 (PDF space). */
	private float[] at(double x, double y) {
		RectF page = view.getRenderedPDF().getShownPages(true).get(0).getBounds();
		// Page y grows upward and view y grows downward, so y is flipped against the 400-point
		// height before scaling. With zoom 2 and the page's top-left at (10, 20), the point (94,
		// 350) maps to (10 + 188, 20 + 100) = (198, 120).
		return new float[] {page.left + (float) x * view.getZooming(), page.top + (float) (400 - y) * view.getZooming()};
	}

	/** A one finger drag on target through the points (PDF space x, y pairs of page 1), by a finger or a stylus. */
	private void drag(View target, int toolType, double... xy) {
		// Every event of one gesture shares this down time, so the view reads them as one stroke.
		long down = SystemClock.uptimeMillis();
		for(int i = 0; i < xy.length; i += 2) {
			// The first pair is ACTION_DOWN and every later pair is ACTION_MOVE; a single pair
			// therefore becomes a tap of DOWN then UP at one point.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			target.dispatchTouchEvent(touch(action, at(xy[i], xy[i + 1]), down, toolType));
		}
		// The lift is sent again at the last point, after its move.
		target.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, at(xy[xy.length - 2], xy[xy.length - 1]), down, toolType));
		idle();
	}

	private void drag(double... xy) {
		drag(view, MotionEvent.TOOL_TYPE_FINGER, xy);
	}

	/**
	 * Builds a one-pointer event whose tool type is the only way the view can tell a finger from a
	 * stylus, which the palm rejection test relies on.
	 */
	private static MotionEvent touch(int action, float[] p, long down, int toolType) {
		MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
		properties.toolType = toolType;
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		coords.x = p[0];
		coords.y = p[1];
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 1, new MotionEvent.PointerProperties[] {properties},
				new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private void tap(double x, double y) {
		drag(x, y);
		// Advances the main looper's clock 400 ms, so callbacks that the tap posted with a delay
		// run before the test goes on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private void type(int... codes) {
		for(int code : codes) {
			// Each code is sent as a down followed by an up, straight to the view rather than to a
			// focused child.
			view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
	}

	@SuppressWarnings("unchecked")
	private <T extends Annotation> List<T> all(Class<T> type) {
		List<T> found = new ArrayList<T>();
		// The class must match exactly, so subclasses of type are not collected.
		for(Annotation a : view.getAnnotationService().getAnnotationsFromCached(1)) if(a.getClass() == type) found.add((T) a);
		return found;
	}

	private <T extends Annotation> T only(Class<T> type) {
		List<T> found = all(type);
		// Uses the class name as the failure message, so a wrong count says which kind of
		// annotation was expected.
		assertEquals(type.getSimpleName(), 1, found.size());
		return found.get(0);
	}

	/** Fills the latest dialog's text field with text and confirms it. */
	private static void answer(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Presses command, then picks color in the ColorPickerDialog it opens. */
	private static void pickColor(ToolMenuCommand command, int color) {
		command.getAction().run();
		idle();
		Dialog picker = ShadowDialog.getLatestDialog();
		// Finds the colour swatch by its tag, which is the colour int itself; the assertion below
		// checks that picking closes the dialog.
		picker.getWindow().getDecorView().findViewWithTag(color).performClick();
		idle();
		assertFalse(picker.isShowing());
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object o, String name) {
		for(Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch(NoSuchFieldException e) {
				// declared higher up
			} catch(IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError(name);
	}

	private static ToolSubMenuSpec submenu(ToolMenuCommand command) {
		return field(command, "submenus");
	}

	private static List<ToolMenuCommand> menus(ToolMenuCommand command) {
		return field(submenu(command), "menus");
	}

	private static boolean activated(ToolMenuCommand command) {
		return field(command, "activated");
	}

	/**
	 * Depth-first search that returns the root itself if it matches, otherwise the first match
	 * among its children in order, or null.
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

	private Intent sharedIntent() {
		// getNextStartedActivity removes the intent it returns, so each call checks the next
		// share, which must be a chooser wrapping ACTION_SEND.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	@Test
	public void marksTextContinuouslyInThePickedColourAndUndoes() throws Exception {
		open(false);
		ToolMenuCommand[] tools = {ToolMenuCommandFactory.forAnnotationCreateHighlightContinuously(view),
				ToolMenuCommandFactory.forAnnotationCreateStrikeOutContinuously(view), ToolMenuCommandFactory.forAnnotationCreateUnderlineContinuously(view)};
		List<Class<? extends TextMarkupAnnotation>> kinds = List.of(HighlightAnnotation.class, StrikeOutAnnotation.class, UnderlineAnnotation.class);
		int[] colors = {Color.GREEN, Color.BLUE, Color.MAGENTA};
		AnnotationService service = view.getAnnotationService();
		for(int i = 0; i < tools.length; i++) {
			// In each markup tool's submenu, item 0 picks the colour and item 1 undoes.
			submenu(tools[i]).onActivate();
			pickColor(menus(tools[i]).get(0), colors[i]);
			// y 354 lies 4 points above the baseline, inside 14-point glyphs. The first drag spans
			// x 96 to 126, inside "apple" (94 to 128), and the second spans 134 to 154, inside
			// "tree" (132 to 156).
			drag(96, 354, 126, 354);
			drag(134, 354, 154, 354);
			assertEquals(2, all(kinds.get(i)).size());
			// Index 1 is the second mark made, the one on "tree".
			assertEquals(colors[i], all(kinds.get(i)).get(1).getArgb());
			// undo takes the last mark back
			menus(tools[i]).get(1).getAction().run();
			assertEquals("apple", service.getMarkedTextString(only(kinds.get(i))));
			submenu(tools[i]).onDeactivate();
			// Once the submenu is deactivated, a drag over the start of the line marks nothing, so
			// the count stays 1.
			drag(31, 354, 60, 354);
			assertEquals(1, all(kinds.get(i)).size());
		}
		// Each picked colour is stored in a static LibConfiguration default, one for each markup
		// kind.
		assertEquals(Color.GREEN, LibConfiguration.ANNOTATION_COLOR_HIGHLIGHT);
		assertEquals(Color.BLUE, LibConfiguration.ANNOTATION_COLOR_STRIKEOUT);
		assertEquals(Color.MAGENTA, LibConfiguration.ANNOTATION_COLOR_UNDERLINE);
	}

	@Test
	public void placesAnImageFile() throws Exception {
		open(false);
		// A 40 x 20 bitmap has a width-to-height ratio of 2, which the placed box must keep.
		Bitmap black = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		black.eraseColor(Color.BLACK);
		File png = folder.newFile("photo.png");
		FileOutputStream out = new FileOutputStream(png);
		black.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		ToolMenuCommandFactory.forAnnotationCreateImage(view).getAction().run();
		// The action first asks for the image path in a dialog, and the next tap places the image.
		answer(png.getPath());
		tap(100, 100);
		double[] box = only(ImageAnnotation.class).getPgPts();
		// The checks read pgPts as x1, y1, x2, y2 in page points; the box must be centred on the
		// tap at (100, 100) within 1 point and must keep the 2 : 1 ratio.
		assertEquals(100, (box[0] + box[2]) / 2, 1);
		assertEquals(100, (box[1] + box[3]) / 2, 1);
		assertEquals(2, (box[2] - box[0]) / (box[3] - box[1]), 0.1);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void drawsWithBrushAndEraserIntoAnImage() throws Exception {
		open(false);
		ToolMenuCommand draw = ToolMenuCommandFactory.forAnnotationCreateImageDraw(view);
		ToolMenuCommand brush = menus(draw).get(0);
		ToolMenuCommand eraser = menus(draw).get(1);
		submenu(draw).onActivate();
		// Advances the looper clock, so the activation's delayed work runs before the draw view is
		// looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		DrawView drawView = (DrawView) view.getDrawService().getDrawViewSpec();
		// Activating the drawing submenu selects the brush and leaves the eraser off.
		assertTrue(activated(brush));
		assertFalse(activated(eraser));

		// the pen current: the brush opens its settings
		brush.getAction().run();
		AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
		BrushSettingView settingView = find(shadowOf(settings).getView(), BrushSettingView.class);
		// Progress 5 gives a stroke width of 6, as asserted below.
		find(settingView, SeekBar.class).setProgress(5);
		settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(6, drawView.getCurrentBrush().getStrokeWidth(), 0);

		// Draws two horizontal lines from x 50 to 150, one at y 300 and one at y 100.
		drag(drawView, MotionEvent.TOOL_TYPE_FINGER, 50, 300, 100, 300, 150, 300);
		drag(drawView, MotionEvent.TOOL_TYPE_FINGER, 50, 100, 100, 100, 150, 100);
		eraser.getAction().run();
		assertTrue(activated(eraser));
		assertFalse(activated(brush));
		// The eraser pass along y 100 runs from x 30 to 170, past both ends of the lower line.
		drag(drawView, MotionEvent.TOOL_TYPE_FINGER, 30, 100, 90, 100, 170, 100);
		// Deactivating turns the strokes into one ImageAnnotation and removes the draw overlay, as
		// the next assertion shows.
		submenu(draw).onDeactivate();

		assertNull(view.getDrawService().getDrawViewSpec());
		double[] box = only(ImageAnnotation.class).getPgPts();
		assertEquals(50, box[0], 5);
		assertEquals(150, box[2], 5);
		// A bottom edge above 290 proves the box holds only the y 300 line; the 5-point tolerances
		// on x allow for the stroke width.
		assertTrue("the erased line is left out", box[1] > 290);
		assertEquals(300, (box[1] + box[3]) / 2, 2);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void palmRejectionLetsOnlyAStylusDraw() throws Exception {
		open(false);
		ToolMenuCommand draw = ToolMenuCommandFactory.forAnnotationCreateImageDrawSimple(view);
		// In this submenu, item 0 picks the colour and item 2 toggles palm rejection.
		ToolMenuCommand palmRejection = menus(draw).get(2);
		submenu(draw).onActivate();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		pickColor(menus(draw).get(0), Color.BLUE);
		palmRejection.getAction().run();
		assertTrue(LibConfiguration.PALM_REJECTION);
		assertTrue(activated(palmRejection));

		View drawView = view.getDrawService().getDrawViewSpec();
		// The finger line at y 300 must be ignored, and the stylus line at y 100 must be drawn.
		drag(drawView, MotionEvent.TOOL_TYPE_FINGER, 50, 300, 150, 300);
		drag(drawView, MotionEvent.TOOL_TYPE_STYLUS, 50, 100, 100, 100, 150, 100);
		submenu(draw).onDeactivate();
		ImageAnnotation image = only(ImageAnnotation.class);
		assertEquals(100, image.getPgPts()[1], 4);
		Bitmap drawn = image.getImage();
		// If the finger line had been drawn as well, the middle of the image would fall between
		// the lines at about y 200 and would not be blue. A blue centre pixel therefore shows that
		// only the stylus line was kept.
		assertEquals(Color.BLUE, drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2));

		// Running the same command a second time turns the flag off.
		palmRejection.getAction().run();
		assertFalse(LibConfiguration.PALM_REJECTION);
	}

	@Test
	public void typesWithTheTypeWriter() throws Exception {
		open(false);
		ToolMenuCommandFactory.forAnnotationCreateTypeWriter(view).getAction().run();
		tap(40, 200);
		type(KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_I);
		view.deselectAnnotation();
		assertEquals("hi", only(FreeTextTypeWriterAnnotation.class).getContents());
	}

	@Test
	public void attachesAFileAskedFor() throws Exception {
		open(false);
		File memo = folder.newFile("memo.txt");
		Files.write(memo.toPath(), "notes".getBytes());
		ToolMenuCommandFactory.forAnnotationCreateFileAttachment(view).getAction().run();
		// Unlike the image tool, this tool takes the tap first and then asks for the file path.
		tap(60, 200);
		answer(memo.getPath());
		FileAttachmentAnnotation attached = only(FileAttachmentAnnotation.class);
		assertEquals(memo.getAbsolutePath(), attached.getSrcPath());
		assertEquals(60, attached.getPgPts()[0], 1.5);
	}

	@Test
	public void recordsAudioIntoAnAttachment() throws Exception {
		open(false);
		final AtomicInteger reads = new AtomicInteger();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				// Fills every buffer with samples alternating 1000 and -1000, sleeps 5 ms, and
				// counts the call, so the test can wait until real reads have happened.
				for(int i = 0; i < sizeInShorts; i++) audioData[offsetInShorts + i] = (short) (i % 2 == 0 ? 1000 : -1000);
				SystemClock.sleep(5);
				reads.incrementAndGet();
				return sizeInShorts;
			}
		});
		ToolMenuCommand record = ToolMenuCommandFactory.forAnnotationCreateAudioRecord(view);
		record.getAction().run();
		// The command renames itself while recording and takes back "audio record" when stopped.
		assertEquals("Stop Record", record.getName());
		AudioDrawView recording = (AudioDrawView) view.getDrawService().getDrawViewSpec();
		assertTrue(recording.isRecordingInProgress());
		assertEquals(Message.NOW_RECORDING, recording.getText().toString());
		// Waits for more than two reads, so the file holds samples before recording stops.
		waitFor(() -> reads.get() > 2);
		record.getAction().run();
		assertEquals("audio record", record.getName());
		assertNull(view.getDrawService().getDrawViewSpec());

		String path = recording.getAudioCapture().getRecordFilePath();
		byte[] wav = Files.readAllBytes(new File(path).toPath());
		assertEquals("RIFF", new String(wav, 0, 4));
		assertEquals("WAVE", new String(wav, 8, 4));
		// Byte 20 holds the WAVE format tag, 7 being μ-law, and bytes 24 and 25 hold the low two
		// bytes of the little-endian sample rate, 8000.
		assertEquals(7, wav[20]);
		assertEquals(8000, (wav[24] & 0xFF) | (wav[25] & 0xFF) << 8);
		// The data chunk id sits at byte 50, so the samples begin at byte 58, after the 4-byte id
		// and the 4-byte chunk size.
		assertEquals("data", new String(wav, 50, 4));
		assertTrue(wav.length > 58);
		// u-law of 1000 and -1000
		assertEquals((byte) 0xCE, wav[58]);
		// The two bytes differ only in the sign bit: 0xCE ^ 0x80 = 0x4E.
		assertEquals((byte) 0x4E, wav[59]);

		// Confirming the dialog shown after stopping leads to the tap that places an attachment
		// holding the recorded file.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		tap(60, 200);
		assertEquals(path, only(FileAttachmentAnnotation.class).getSrcPath());
	}

	@Test
	public void listsAPagesNotesWithTheirReplies() throws Exception {
		open(false);
		AnnotationService service = view.getAnnotationService();
		TextAnnotation note = service.addTextAnnotation(1, view.getZoom(), 100, 100, "first note", null);
		service.addReply(note, "seen");
		ToolMenuCommandFactory.forAnnotationList(view).getAction().run();
		idle();
		ExpandableListView list = (ExpandableListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		ExpandableListAdapter pages = list.getExpandableListAdapter();
		// The list groups notes by page: one group for page 1, holding the single note.
		assertEquals(1, pages.getGroupCount());
		assertEquals(1, pages.getChildrenCount(0));
		assertEquals(note.getNm(), ((Annotation) pages.getChild(0, 0)).getNm());

		// Clicking the note's row opens its contents dialog, which lists the replies.
		pages.getChildView(0, 0, true, null, list).performClick();
		idle();
		AnnotationContentsView contents = (AnnotationContentsView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		AnnotationReplyListView replies = find(contents, AnnotationReplyListView.class);
		assertEquals(1, replies.getAdapter().getCount());
		assertEquals("seen", ((Reply) replies.getAdapter().getItem(0)).getContents());
		// find returns the first TextView depth-first, which here is the row's "re : " label and
		// not the reply text.
		TextView row = find(replies.getAdapter().getView(0, null, replies), TextView.class);
		assertEquals("re : ", row.getText().toString());

		// reply() asks for the text in a dialog, and confirming it adds a second row to the same
		// adapter.
		contents.reply();
		answer("thanks");
		assertEquals(2, replies.getAdapter().getCount());
	}

	@Test
	public void savesAsACopyAndShares() throws Exception {
		open(false);
		final File copy = new File(folder.getRoot(), "copy.pdf");
		ToolMenuCommandFactory.forFileSaveAs(view).getAction().run();
		answer(copy.getPath());
		// Saving as reopens the view on the copy, so the test waits until the view's path is the
		// copy and the view is open again.
		waitFor(() -> copy.getPath().equals(view.getPdfPath()) && view.isOpened());
		assertTrue(copy.exists());

		ToolMenuCommandFactory.forFileShare(view).getAction().run();
		// Sharing sends the file the view currently has open, which is now the copy.
		assertEquals(Uri.fromFile(copy), sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void gradesAndUngradesTheQuiz() throws Exception {
		open(true);
		ToolMenuCommand grade = ToolMenuCommandFactory.forQuizGrade(view);
		assertEquals("QuizGrade", grade.getName());
		grade.getAction().run();
		// The toast reports the number of right fields over all fields.
		assertEquals("1 / 2", ShadowToast.getTextOfLatestToast());
		Map<?, ?> marks = field(view.getQuizService(), "marks");
		assertEquals(2, marks.size());
		ToolMenuCommand ungrade = ToolMenuCommandFactory.forQuizDegrade(view);
		assertEquals("QuizDegrade", ungrade.getName());
		ungrade.getAction().run();
		// The map was fetched before degrading, so its being empty shows that degrading clears the
		// same map in place.
		assertTrue(marks.isEmpty());
	}

	@Test
	public void scrapsThePageIntoASharedImage() throws Exception {
		open(false);
		ToolMenuCommandFactory.forScrapFree(view).getAction().run();
		// The free scrap takes a four-corner path around the top of the page, x 20 to 200 and y
		// 320 to 380, and shares the cut-out as a PNG.
		drag(20, 380, 200, 380, 200, 320, 20, 320);
		File scrap = new File(((Uri) sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(scrap.getName().endsWith(".png"));
		assertTrue(scrap.length() > 0);

		ToolMenuCommandFactory.forScrapRightangle(view).getAction().run();
		// The right-angle scrap takes three points, the middle one 2 points off a true corner; the
		// test still expects a shared file.
		drag(20, 380, 200, 382, 198, 320);
		assertTrue(new File(((Uri) sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void signsIntoASavedCopyItAttaches() throws Exception {
		open(false);
		final List<String> saved = new ArrayList<String>();
		// The listener must implement every callback; only onSavedAs records anything, so the test
		// can wait for the save to finish.
		view.setPDFViewListener(new PDFViewListener() {
			public void onViewUpdated(PDFViewEvent e) {}
			public void onSingleTapUp(PDFViewEvent e) {}
			public void onDoubleTapUp(PDFViewEvent e) {}
			public void onLongPress(PDFViewEvent e) {}
			public void onColumnFitActivated(PDFViewEvent e) {}
			public void onColumnFitDeactivated(PDFViewEvent e) {}
			public void onOpenCompleted(PDFViewEvent e) {}
			public void onPageChanged(PDFViewEvent e) {}
			public void onSavedAs(PDFViewEvent e) { saved.add("saved"); }
			public void onZoomChanged(PDFViewEvent e) {}
			public void onLinkTapped(PDFViewEvent e) {}
		});
		ToolMenuCommand sign = ToolMenuCommandFactory.forSign(view);
		submenu(sign).onActivate();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		drag(view.getDrawService().getDrawViewSpec(), MotionEvent.TOOL_TYPE_FINGER, 50, 100, 100, 110, 150, 100);
		// Deactivating the sign tool asks for a path, saves a signed copy there and attaches it to
		// the next tapped point.
		submenu(sign).onDeactivate();
		File signed = new File(folder.getRoot(), "signed.pdf");
		answer(signed.getPath());
		waitFor(() -> !saved.isEmpty());
		idle();
		tap(60, 200);
		assertEquals(signed.getAbsolutePath(), only(FileAttachmentAnnotation.class).getSrcPath());
		// A separate PDF instance reads the saved file apart from the view, showing the signature
		// was written into the file as an image annotation on page 1.
		PDF copy = new PDF(activity);
		copy.open(activity, signed.getPath(), null, null);
		assertEquals(ImageAnnotation.class, copy.getAnnotations(1).get(0).getClass());
		copy.close();
	}
}
