/*
 * Exercises PDFLibrary's public calls on small PDFs that PDFBox builds on the fly, under
 * Robolectric so Android Bitmap, RectF, Color and dialog classes work on the plain JVM. The
 * fixture builders textPdf and formPdf write a file into the per-test temporary folder and return
 * its path. Each test hands that path to library.open or to a static instant call, asserts on the
 * results, and then calls close. The library instance carries the open document from open to
 * close, and getPageCount and getPageText throw ERROR_PDF_IS_NOT_OPENED outside that span. Files
 * the library saves are reread with PDFBox to check what actually reached the disk.
 */
package udk.android.reader.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.widget.EditText;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.action.type.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquareCircle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import udk.android.reader.pdf.PDFRevision;
import udk.android.reader.pdf.fileattachment.DocumentAttachedFile;
import udk.android.reader.pdf.form.PDFSignData;
import udk.android.reader.res.Message;
import udk.android.util.ProcessCallback;

/** PDFLibrary's public calls on small PDFs made here with PDFBox. */
@RunWith(RobolectricTestRunner.class)
public class PDFLibraryTest {

	/**
	 * Gives each test a new empty directory that is removed afterwards, so tests can reuse fixture
	 * names such as "a.pdf" without clashing.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Assigned in setUp from PDFLibrary.getInstance(); it holds whichever document was last
	 * opened, so every test closes it before reopening a file or finishing.
	 */
	private PDFLibrary library;

	@Before
	public void setUp() {
		library = PDFLibrary.getInstance();
	}

	private String path(String name) {
		// Only joins the name onto the temporary root; subfolders in the name, such as "thumbs/"
		// or "missing/", are not created here.
		return new File(folder.getRoot(), name).getPath();
	}

	/**
	 * Page 1 (300 x 150): a black square at (10,10)-(30,30); rendered pages hold no text, which
	 * would need the machine's fonts. Page 2 (200 x 100): "Hello World" at (50,60), "Second line"
	 * below it, a paragraph "Far away" further down, a link, a note and a square over "World".
	 * Two outline items.
	 */
	private String textPdf(String name) throws Exception {
		PDDocument d = new PDDocument();
		PDPage p1 = new PDPage(new PDRectangle(300, 150));
		PDPage p2 = new PDPage(new PDRectangle(200, 100));
		d.addPage(p1);
		d.addPage(p2);
		PDPageContentStream cs = new PDPageContentStream(d, p1);
		// PDF space has its origin at the bottom left, so this square sits near the bottom of the
		// page when rendered top-down.
		cs.fillRect(10, 10, 20, 20);
		cs.close();
		cs = new PDPageContentStream(d, p2);
		cs.beginText();
		cs.setFont(PDType1Font.HELVETICA, 10);
		// Puts the first baseline at y 60 on the 100-high page, which is 40 from the top in view
		// coordinates.
		cs.moveTextPositionByAmount(50, 60);
		cs.drawString("Hello World");
		// Moves are relative to the previous line start, so "Second line" sits at baseline 48 and
		// "Far away" at 48 - 30 = 18.
		cs.moveTextPositionByAmount(0, -12);
		cs.drawString("Second line");
		cs.moveTextPositionByAmount(0, -30);
		cs.drawString("Far away");
		cs.endText();
		cs.close();

		PDAnnotationLink link = new PDAnnotationLink();
		// With Helvetica 10, "Hello" runs from 50 to about 72.8, so this link covers that word.
		link.setRectangle(rect(50, 58, 75, 68));
		PDActionURI uri = new PDActionURI();
		uri.setURI("http://localhost/x");
		link.setAction(uri);
		PDAnnotationText note = new PDAnnotationText();
		note.setRectangle(rect(150, 80, 170, 95));
		note.setAnnotationName("note-1");
		note.setContents("Remember this");
		PDAnnotationSquareCircle square = new PDAnnotationSquareCircle(PDAnnotationSquareCircle.SUB_TYPE_SQUARE);
		// Covers x 76 to 106, which overlaps most of "World" (75.6 to 101.7) but not its first
		// fraction of a point.
		square.setRectangle(rect(76, 57, 106, 69));
		square.setAnnotationName("quiz-1");
		// All three annotations go on page 2; page 1 has none.
		p2.getAnnotations().addAll(Arrays.asList(link, note, square));

		PDDocumentOutline outline = new PDDocumentOutline();
		d.getDocumentCatalog().setDocumentOutline(outline);
		// Item i points at page i + 1, so the outline XML is expected to report "Chapter 2" with
		// page="2".
		for(int i = 0; i < 2; i++) {
			PDOutlineItem item = new PDOutlineItem();
			item.setTitle("Chapter " + (i + 1));
			item.setDestination((PDPage) d.getDocumentCatalog().getAllPages().get(i));
			outline.appendChild(item);
		}
		d.getDocumentInformation().setTitle("Test book");
		d.getDocumentInformation().setCreator("edupdf maker");
		// The document is closed right after saving, so the library reads only what reached the
		// file.
		d.save(path(name));
		d.close();
		return path(name);
	}

	/**
	 * Arguments are left, bottom, right, top in PDF units with the origin at the bottom left.
	 */
	private static PDRectangle rect(float l, float b, float r, float t) {
		PDRectangle rect = new PDRectangle();
		rect.setLowerLeftX(l);
		rect.setLowerLeftY(b);
		rect.setUpperRightX(r);
		rect.setUpperRightY(t);
		return rect;
	}

	/** One page with a text field "name" (default "none") and a check box "agree" (on state "Yes"). */
	private String formPdf(String name) throws Exception {
		PDDocument d = new PDDocument();
		PDPage page = new PDPage(new PDRectangle(200, 100));
		d.addPage(page);
		PDAcroForm form = new PDAcroForm(d);
		PDResources dr = new PDResources();
		dr.addFont(PDType1Font.HELVETICA, "Helv");
		form.setDefaultResources(dr);
		// The default appearance and the Helv font resource let the library render text field
		// values when it sets or flattens them.
		form.getDictionary().setString(COSName.DA, "/Helv 10 Tf 0 g");
		d.getDocumentCatalog().setAcroForm(form);

		// Each widget dictionary also carries the field keys (T, FT, V), so field and widget are
		// one object.
		COSDictionary text = widget(page, rect(10, 60, 150, 80));
		text.setName(COSName.FT, "Tx");
		text.setString(COSName.T, "name");
		text.setString(COSName.DV, "none");
		text.setString(COSName.DA, "/Helv 10 Tf 0 g");
		COSDictionary check = widget(page, rect(10, 20, 25, 35));
		check.setName(COSName.FT, "Btn");
		check.setString(COSName.T, "agree");
		// Both the value and the appearance state start at Off, leaving the box unchecked.
		check.setName(COSName.V, "Off");
		check.setName(COSName.AS, "Off");
		COSDictionary states = new COSDictionary();
		// Every state gets an empty "q Q" stream; the non-Off key "Yes" is the on state that
		// getFormFieldExportValue reports.
		for(String state : new String[] {"Yes", "Off"}) {
			states.setItem(COSName.getPDFName(state), new PDStream(d, new ByteArrayInputStream("q Q".getBytes(StandardCharsets.US_ASCII))).getStream());
		}
		COSDictionary ap = new COSDictionary();
		ap.setItem(COSName.N, states);
		check.setItem(COSName.AP, ap);
		COSArray fields = new COSArray();
		fields.add(text);
		fields.add(check);
		// The order in this array is the order getFormFieldTitles is expected to return: name,
		// then agree.
		form.getDictionary().setItem(COSName.FIELDS, fields);
		d.save(path(name));
		d.close();
		return path(name);
	}

	private static COSDictionary widget(PDPage page, PDRectangle r) throws Exception {
		COSDictionary w = new COSDictionary();
		w.setName(COSName.TYPE, "Annot");
		w.setName(COSName.SUBTYPE, "Widget");
		w.setItem(COSName.RECT, r.getCOSArray());
		w.setItem(COSName.P, page.getCOSDictionary());
		COSArray annots = (COSArray) page.getCOSDictionary().getDictionaryObject(COSName.ANNOTS);
		// Creates the page's annotation array on the first call, so the second widget is appended
		// to the same array.
		if(annots == null) page.getCOSDictionary().setItem(COSName.ANNOTS, annots = new COSArray());
		annots.add(w);
		return w;
	}

	private static PDDocument load(String path) throws Exception {
		return PDDocument.load(path);
	}

	private static String text(String path) throws Exception {
		PDDocument d = load(path);
		try {
			// The stripper reads only text drawn into page content streams, so field values appear
			// here only after they are flattened into the page.
			return new org.apache.pdfbox.util.PDFTextStripper().getText(d);
		} finally {
			d.close();
		}
	}

	//------------------------------------------------------------------------------------------

	@Test
	public void openReadsPagesSizesAndDocumentInfo() throws Exception {
		// Sizes scale with the zoom: page 2 is 200 wide, so a single-page width of 400 at zoom 2
		// comes from 200 × 2.
		assertTrue(library.open(context, textPdf("a.pdf")));
		assertEquals(2, library.getPageCount());
		assertEquals(300, library.getPageWidth(1, 1f));
		assertEquals(200, library.getPageHeight(2, 2f));
		assertEquals(400, library.getSinglePageWidth(2, 2f));
		assertEquals("Test book", library.getDocumentInfo("Title"));
		assertNotNull(library.lookupOriginalDocumentIDInTrailer());
		library.close();
		try {
			library.getPageCount();
			fail();
		} catch(Exception e) {
			assertEquals(Message.ERROR_PDF_IS_NOT_OPENED, e.getMessage());
		}
	}

	@Test
	public void rendersPagesRegionsAndThumbnails() throws Exception {
		library.open(context, textPdf("a.pdf"));
		// At zoom 2 the 300 x 150 page becomes 600 x 300; the y flip gives 2 × (150 - 30) = 240
		// and 2 × (150 - 10) = 280.
		Bitmap page = library.getRenderedBitmap(1, 2f);
		assertEquals(600, page.getWidth());
		assertEquals(300, page.getHeight());
		// the square (10,10)-(30,30) in PDF space is (20,240)-(60,280) at zoom 2
		assertEquals(Color.BLACK, page.getPixel(40, 260));
		assertEquals(Color.WHITE, page.getPixel(100, 20));
		// region: height 20, from (20, 240), width 40 -- all of it inside the square
		Bitmap region = library.getRenderedBitmap(1, 2f, 20, 20, 240, 40);
		assertEquals(40, region.getWidth());
		assertEquals(20, region.getHeight());
		assertEquals(Color.BLACK, region.getPixel(39, 19));
		// Unlike the zoom-2 render above, zoom 1 leaves page 1 at its own width of 300.
		assertEquals(300, library.getRenderedSinglePageBitmap(1, 1f).getWidth());
		library.close();

		String png = path("thumbs/t.png");
		// The "thumbs" folder does not exist beforehand, and length() of a missing file is 0, so
		// the assertion only passes if the call creates the folder and writes the image.
		PDFLibrary.instantThumbnail(context, path("a.pdf"), png, 50);
		assertTrue(new File(png).length() > 0);
	}

	@Test
	public void readsPageTextCaretRangeAndHighlights() throws Exception {
		library.open(context, textPdf("a.pdf"));
		String text = library.getPageText(2);
		assertTrue(text.contains("Hello World") && text.contains("Second line"));
		// "World" starts at x = 50 + width of "Hello " (25.6); the line is 60 - 67 from the bottom
		assertArrayEquals(new int[] {1, 0}, library.findCaretPosition(2, 1f, 81, 36));
		// Point (100, 5) is in the blank band above the first line, so no caret is found.
		assertNull(library.findCaretPosition(2, 1f, 100, 5));
		// Positions read as (word, character) pairs, the shape findCaretPosition returns; the
		// range runs from "Hello" across the line break to character 5, the last letter of
		// "Second".
		assertEquals("Hello World\nSecond", library.getTextInRange(2, 0, 0, 2, 5));
		// Both ends lie on the first line, so one rectangle: left is 50 × 2 = 100, and bottom is
		// the baseline at 100 - 60 = 40 from the top, doubled to 80.
		RectF[] areas = library.getHighlightInRange(2, 2f, 0, 0, 1, 4);
		assertEquals(1, areas.length);
		assertEquals(100, areas[0].left, 0.5);
		assertEquals(2 * (100 - 60), areas[0].bottom, 0.5);
		// From the start of "World" to the start of "Second" spans two lines, giving one rectangle
		// per line.
		assertEquals(2, library.getHighlightInRange(2, 1f, 1, 0, 2, 0).length);
		library.close();
	}

	@Test
	public void writesOutlineLinkAndNoteXML() throws Exception {
		library.open(context, textPdf("a.pdf"));
		String outline = library.getOutlineXML();
		// No outline item gets an open attribute, whether or not it has children.
		assertFalse(outline.contains("open="));
		assertTrue(outline.contains("<item title=\"Chapter 2\" page=\"2\"/>"));
		assertTrue(library.getLinkXML().contains("<link page=\"2\" rect=\"50.0,58.0,75.0,68.0\" type=\"uri\" uri=\"http://localhost/x\"/>"));
		String notes = library.getAnnotationNoteXML();
		// The note on the second page is expected with page="1", while the link and outline XML
		// above use page="2" for the same page.
		assertTrue(notes.contains("<text page=\"1\"") && notes.contains("name=\"note-1\"") && notes.contains("<contents>Remember this</contents>"));
		// Only text annotations go into the note XML; the link and the square are left out.
		assertFalse(notes.contains("<link") || notes.contains("<square"));
		library.close();
	}

	@Test
	public void findsQuizWordBlocksOfEdupdfDocuments() throws Exception {
		library.open(context, textPdf("a.pdf"));
		// Only the square's name is listed; the link and the note are not quiz word blocks.
		assertEquals(Arrays.asList("quiz-1"), library.getAnnotationQuizWordBlockIds(2));
		assertEquals("World", library.getTextForAnnotationQuizWordBlock(2, "quiz-1"));
		// The bounds widen to whole glyphs: the square starts at 76, yet the word "World" starts
		// at 75.6 and ends at 75.6 + 26.11 = 101.7 (Helvetica widths 944 + 556 + 333 + 222 + 556
		// at size 10).
		RectF bounds = library.getTextBlockBoundsForAnntotaionQuizWordBlock(2, "quiz-1", 1f);
		// the whole word "World": x 75.6 to 101.7
		assertEquals(75.6, bounds.left, 0.1);
		assertEquals(101.7, bounds.right, 0.1);
		library.close();
	}

	@Test
	public void encryptsChecksPermissionsAndDecrypts() throws Exception {
		String plain = textPdf("a.pdf");
		String enc = path("enc.pdf");
		assertFalse(PDFLibrary.instantIsEncrypted(context, plain));
		// The four flags line up, in order, with the print, copy, change and add-notes checks
		// below: false, true, false, true.
		PDFLibrary.instantEncryptWithStandardMethod(context, plain, enc, "own", "usr", false, true, false, true);
		assertTrue(PDFLibrary.instantIsEncrypted(context, enc));
		assertTrue(PDFLibrary.instantIsEncryptedWithStandardMethod(context, enc));
		assertFalse(PDFLibrary.instantIsEncryptedWithUnidocsMethod(context, enc));
		assertFalse(PDFLibrary.instantIsEncryptedWithEzPDFDRMMethod(context, enc));
		assertFalse(PDFLibrary.instantOkToPrint(context, enc));
		assertTrue(PDFLibrary.instantOkToCopy(context, enc));
		assertFalse(PDFLibrary.instantOkToChange(context, enc));
		assertTrue(PDFLibrary.instantOkAddNodes(context, enc));
		assertTrue(PDFLibrary.instantIsOwnerPasswordOK(context, enc, "own"));
		assertFalse(PDFLibrary.instantIsOwnerPasswordOK(context, enc, "usr"));

		// The third and fourth arguments are the owner and the user password, as the next test
		// shows by opening with "own" in the third place; a wrong user password returns false
		// instead of throwing.
		assertFalse(library.open(context, enc, "", "wrong"));
		assertTrue(library.open(context, enc, "", "usr"));
		assertTrue(library.getPageText(2).contains("Hello World"));
		library.close();

		// an open password alone protects with it as the owner password too
		String ownerOnly = path("owner.pdf");
		PDFLibrary.instantEncryptWithStandardMethod(context, plain, ownerOnly, "own", null, true, true, true, true);
		assertTrue(PDFLibrary.instantIsOwnerPasswordOK(context, ownerOnly, "own"));

		String dec = path("dec.pdf");
		// Decrypting with the user password writes a file with no encryption, so every permission
		// check passes again, printing included.
		PDFLibrary.instantDecryptWithStandardMethod(context, enc, "usr", dec);
		assertFalse(PDFLibrary.instantIsEncrypted(context, dec));
		assertTrue(PDFLibrary.instantOkToPrint(context, dec));
	}

	@Test
	public void savesAProtectedDocumentOpenedWithItsOwnerPassword() throws Exception {
		String enc = path("enc.pdf");
		PDFLibrary.instantEncryptWithStandardMethod(context, textPdf("a.pdf"), enc, "own", "usr", false, true, false, true);
		// Opened with the owner password, so the page edit and the save are allowed.
		library.open(context, enc, "own", "");
		library.addEmptyPageAfter(2);
		// A null path saves over the file that was opened, which is why the reopened file has 3
		// pages.
		library.saveAs(null);
		library.close();
		// Reopening without a password fails, showing the saved file is still encrypted and keeps
		// its user password and its no-print permission.
		assertFalse(library.open(context, enc));
		assertTrue(library.open(context, enc, "", "usr"));
		assertEquals(3, library.getPageCount());
		library.close();
		assertFalse(PDFLibrary.instantOkToPrint(context, enc));
	}

	@Test
	public void listsRevisionsAndSavesOne() throws Exception {
		String file = textPdf("a.pdf");
		library.open(context, file);
		// The committed signature is appended as a new revision, so the file now has two
		// revisions, and the last one ends at the file's end.
		PDFSignData data = library.signDetachedPrepare("approved");
		data.setSigned(new byte[] {1, 2, 3});
		library.signDetachedCommit(data);
		library.close();

		List<PDFRevision> revisions = PDFLibrary.instantGetPDFRevisions(context, file);
		assertEquals(2, revisions.size());
		assertEquals(new File(file).length(), revisions.get(1).getDocLength());
		// The copy of the first revision is named after the source with ".r1" before the extension
		// and holds neither the signature nor the second revision.
		String first = PDFLibrary.instantSavePDFRevision(context, file, null, null, revisions.get(0), null);
		assertEquals(path("a.r1.pdf"), first);
		PDDocument d = load(first);
		assertTrue(d.getSignatureDictionaries().isEmpty());
		d.close();
		assertEquals(1, PDFLibrary.instantGetPDFRevisions(context, first).size());
	}

	@Test
	public void promptsForThePasswordOfProtectedRevisions() throws Exception {
		String enc = path("enc.pdf");
		PDFLibrary.instantEncryptWithStandardMethod(context, textPdf("a.pdf"), enc, "own", "usr", true, true, true, true);
		final List<Object> results = new ArrayList<Object>();
		ProcessCallback<List<PDFRevision>, Throwable> callback = new ProcessCallback<List<PDFRevision>, Throwable>() {
			@Override
			public void onSuccess(List<PDFRevision> result) {
				results.add(result);
			}

			@Override
			public void onFailure(Throwable error) {
				results.add(error);
			}
		};
		// Each round asks for the revisions, types the password into the dialog, presses OK and
		// runs the main looper, so the callback result arrives before the next round and results
		// keeps the order wrong, then usr.
		for(String password : new String[] {"wrong", "usr"}) {
			PDFLibrary.uiInstantGetPDFRevisions(context, enc, callback);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) Shadows.shadowOf(dialog).getView()).setText(password);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
		assertEquals(Message.INVALID_CERTIFICATE_OR_WRONG_PASSWORD, ((Throwable) results.get(0)).getMessage());
		// On success the listed revisions carry the password that opened them.
		assertEquals("usr", ((List<PDFRevision>) results.get(1)).get(0).getOpenPassword());
	}

	@Test
	public void makesNewPdfsFromTheTemplateAndImages() throws Exception {
		String made = path("new.pdf");
		// Arguments are width, height, page count and output path; every page gets the same 300 x
		// 400 size.
		PDFLibrary.instantNewPDF(context, 300, 400, 3, made);
		library.open(context, made);
		assertEquals(3, library.getPageCount());
		assertEquals(300, library.getPageWidth(3, 1f));
		assertEquals(400, library.getPageHeight(1, 1f));
		assertNotEquals("129E7ADA26A73CCDF74867B1F7C8DAA2", library.lookupOriginalDocumentIDInTrailer());
		library.close();

		BufferedImage image = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
		for(int x = 0; x < 80; x++) for(int y = 0; y < 60; y++) image.setRGB(x, y, 0x0000FF);
		File png = new File(path("blue.png"));
		ImageIO.write(image, "png", png);
		String fromImage = path("image.pdf");
		// The page takes the image's pixel size, 80 x 60, as its size in PDF units.
		PDFLibrary.instantImage2PDF(context, png.getPath(), fromImage);
		library.open(context, fromImage);
		assertEquals(80, library.getPageWidth(1, 1f));
		assertEquals(60, library.getPageHeight(1, 1f));
		// Color.BLUE is opaque 0xFF0000FF, so the rendered pixel must carry full alpha as well as
		// the image's RGB 0x0000FF.
		assertEquals(Color.BLUE, library.getRenderedBitmap(1, 1f).getPixel(40, 30));
		library.close();
	}

	@Test
	public void editsPagesAndSavesAsAndWrites() throws Exception {
		String file = textPdf("a.pdf");
		String other = path("other.pdf");
		PDFLibrary.instantNewPDF(context, 120, 90, 1, other);
		library.open(context, file);
		Bitmap red = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		// Without a position the image is fitted into the middle of the page; the second call
		// places 20 x 20 at (250, 0) in top-down view coordinates at zoom 1.
		library.appendImage(red, 1);
		library.appendImage(red, 1, 1f, 250, 0, 20, 20);
		// The page count goes 2, then 3 after the empty page, then 4 after the import, which lands
		// at position 1 and shifts the old pages down.
		assertTrue(library.addEmptyPageAfter(1));
		assertTrue(library.importSinglePagePDF(1, other));
		assertEquals(4, library.getPageCount());
		String copy = path("copy.pdf");
		library.saveAs(copy);
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		library.saveWrite(written);
		library.close();

		library.open(context, copy);
		assertEquals(4, library.getPageCount());
		assertEquals(120, library.getPageWidth(1, 1f));
		// The empty page added after page 1 takes page 1's width of 300; the old page 2 keeps its
		// 200.
		assertEquals(300, library.getPageWidth(3, 1f));
		assertEquals(200, library.getPageWidth(4, 1f));
		// the first red image is fitted into the middle of page 1 (now 2), the second at (250, 0)
		Bitmap page = library.getRenderedBitmap(2, 1f);
		assertEquals(Color.RED, page.getPixel(150, 75));
		assertEquals(Color.RED, page.getPixel(260, 10));
		// (40, 75) is right of the black square, which spans x 10 to 30 and y 120 to 140 in view
		// space, and left of the centred red image.
		assertEquals(Color.WHITE, page.getPixel(40, 75));
		library.close();
		assertTrue(library.open(context, new ByteArrayInputStream(written.toByteArray())));
		assertEquals(4, library.getPageCount());
		library.close();
		// saveAs to another path leaves the source file with its 2 pages.
		PDDocument original = load(file);
		assertEquals(2, original.getNumberOfPages());
		original.close();
	}

	@Test
	public void throwsWhenASaveCannotBeWritten() throws Exception {
		String file = textPdf("a.pdf");
		// The "missing" folder is never created, so writing there must fail.
		String nowhere = path("missing/copy.pdf");
		library.open(context, file);
		try {
			library.saveAs(nowhere);
			fail();
		} catch(Exception expected) {
		}
		try {
			// The stream fails on its first byte, so the save throws instead of reporting success.
			library.saveWrite(new java.io.OutputStream() {
				public void write(int b) throws java.io.IOException { throw new java.io.IOException("disk full"); }
			});
			fail();
		} catch(Exception expected) {
		}
		library.close();
		try {
			PDFLibrary.instantDecryptWithStandardMethod(context, file, "", nowhere);
			fail();
		} catch(Exception expected) {
		}
		try {
			PDFLibrary.instantEncryptWithStandardMethod(context, file, nowhere, "own", null, true, true, true, true);
			fail();
		} catch(Exception expected) {
		}
		// No failed call leaves a file behind at the unwritable path.
		assertFalse(new File(nowhere).exists());
	}

	@Test
	public void readsAndWritesFormFieldsAndFormXML() throws Exception {
		library.open(context, formPdf("form.pdf"));
		assertArrayEquals(new String[] {"name", "agree"}, library.getFormFieldTitles());
		assertEquals("Text", library.getFormFieldTypeName("name"));
		assertEquals("CheckBox", library.getFormFieldTypeName("agree"));
		assertEquals("none", library.getFormFieldDefaultValue("name"));
		assertEquals("Yes", library.getFormFieldExportValue("agree", 0));
		assertEquals(1, library.getFormFieldBounds("name").get(0).getPage());
		// PDF rect (10, 60)-(150, 80) on the 100-high page turns into view top 100 - 80 = 20 and
		// bottom 100 - 60 = 40.
		assertEquals(new RectF(10, 20, 150, 40), library.getFormFieldBounds("name").get(0).area(1f));

		library.setFormFieldValue("name", "Kim");
		assertEquals("Kim", library.getFormFieldValue("name"));
		library.setFormFieldFlagReadOnly(new String[] {"name"}, true);
		library.setFormFieldFlagRequired(new String[] {"agree"}, true);
		library.setFormFieldFlagHidden(new String[] {"agree"}, true);
		assertTrue(library.getFormFieldFlagReadOnly("name") && library.getFormFieldFlagRequired("agree") && library.getFormFieldFlagHidden("agree"));
		assertFalse(library.getFormFieldFlagHidden("name"));

		StringWriter xml = new StringWriter();
		assertTrue(library.exportUnidocsFormDataXML(xml, null));
		assertTrue(xml.toString().contains("<field name=\"name\" type=\"Text\" page=\"1\">Kim</field>"));
		String other = "<formdata><field name=\"name\">Lee</field><field name=\"missing\">x</field></formdata>";
		// The XML names a field the form lacks; with the flag false the import returns false, and
		// with it true the import succeeds and fills the known field.
		assertFalse(library.importUnidocsFormDataXML(new ByteArrayInputStream(other.getBytes(StandardCharsets.UTF_8)), false));
		assertTrue(library.importUnidocsFormDataXML(new ByteArrayInputStream(other.getBytes(StandardCharsets.UTF_8)), true));
		assertEquals("Lee", library.getFormFieldValue("name"));

		// Extra bytes stored with the document come back unchanged from getAddData.
		assertTrue(library.putAddData(new ByteArrayInputStream("extra".getBytes(StandardCharsets.UTF_8))));
		ByteArrayOutputStream add = new ByteArrayOutputStream();
		assertTrue(library.getAddData(add));
		assertEquals("extra", add.toString("UTF-8"));
		library.close();
	}

	@Test
	public void flattensFormFieldsIntoThePage() throws Exception {
		String form = formPdf("form.pdf");
		library.open(context, form);
		library.setFormFieldValue("name", "Kim");
		library.setFormFieldFlagHidden(new String[] {"agree"}, true);
		// Going by the reopened titles, flatten(false) merges the visible field and keeps the
		// hidden "agree".
		library.flatten(false);
		library.saveAs(null);
		library.close();
		library.open(context, form);
		assertArrayEquals(new String[] {"agree"}, library.getFormFieldTitles());
		// This flatten removes the remaining field too, and after saving the form dictionary and
		// the widget annotations are gone.
		library.flatten();
		library.saveAs(null);
		library.close();

		PDDocument d = load(form);
		assertNull(d.getDocumentCatalog().getAcroForm());
		assertTrue(((PDPage) d.getDocumentCatalog().getAllPages().get(0)).getAnnotations().isEmpty());
		d.close();
		// The field value survives only as page text, which the stripper can now read.
		assertTrue(text(form).contains("Kim"));
	}

	@Test
	public void attachesListsExportsAndDeletesFiles() throws Exception {
		String file = textPdf("a.pdf");
		File data = folder.newFile("data.txt");
		Files.write(data.toPath(), "attached data".getBytes(StandardCharsets.UTF_8));
		library.open(context, file);
		assertTrue(library.attachFile("notes", data, "text/plain"));
		library.saveAs(null);
		library.close();

		library.open(context, file);
		List<DocumentAttachedFile> files = library.getAttachedFileList();
		assertEquals(1, files.size());
		// The listed name comes from the attached file, not from the "notes" description passed to
		// attachFile.
		assertEquals("data.txt", files.get(0).getFileName());
		assertEquals("text/plain", files.get(0).getMimeType());
		String out = path("out.txt");
		assertTrue(library.exportAttachedFileData(files.get(0), out));
		assertEquals("attached data", new String(Files.readAllBytes(new File(out).toPath()), StandardCharsets.UTF_8));
		assertTrue(library.deleteAttachedFile(files.get(0)));
		assertTrue(library.getAttachedFileList().isEmpty());
		library.close();
	}

	@Test
	public void keepsUserDataInTheDocument() throws Exception {
		String file = textPdf("a.pdf");
		library.open(context, file);
		library.putUserData("ICON_NAME", new ByteArrayInputStream("board 1".getBytes(StandardCharsets.UTF_8)), true, true);
		library.putUserData("memo", "page1", new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)), false, true);
		try {
			// A second put for the same key and sub key, with the last flag false, throws, and the
			// earlier "hello" is what is read back below.
			library.putUserData("memo", "page1", new ByteArrayInputStream(new byte[1]), false, false);
			fail();
		} catch(Exception expected) {
		}
		library.saveAs(null);
		library.close();

		library.open(context, file);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		library.getUserData("ICON_NAME", out);
		assertEquals("board 1", out.toString("UTF-8"));
		out.reset();
		library.getUserData("memo", "page1", out);
		assertEquals("hello", out.toString("UTF-8"));
		try {
			// A sub key that was never stored throws instead of writing nothing.
			library.getUserData("memo", "page2", out);
			fail();
		} catch(Exception expected) {
		}
		library.close();
	}

	@Test
	public void signsDetachedAndRollsBack() throws Exception {
		String file = textPdf("a.pdf");
		long length = new File(file).length();
		library.open(context, file);
		PDFSignData rolledBack = library.signDetachedPrepare("draft");
		// Rollback deletes the prepared copy and leaves the source file at its old length.
		library.signDetachedRollback(rolledBack);
		assertFalse(new File(rolledBack.getPreparedPath()).exists());
		assertEquals(length, new File(file).length());

		PDFSignData data = library.signDetachedPrepare("approved", new RectF(10, 10, 110, 50), null, null, null, null, 8, Color.BLUE, 0, null);
		// The prepared bytes exceed the source length because they add the signature dictionary
		// and field.
		assertTrue(data.getData().length > length);
		try {
			// Committing before any signed bytes are set throws ERROR_INCORRECT_SIGNED_DATA.
			library.signDetachedCommit(data);
			fail();
		} catch(Exception e) {
			assertEquals(Message.ERROR_INCORRECT_SIGNED_DATA, e.getMessage());
		}
		data.setSigned(new byte[] {(byte) 0xCA, (byte) 0xFE});
		library.signDetachedCommit(data);
		library.close();

		PDDocument d = load(file);
		assertEquals("approved", d.getLastSignatureDictionary().getReason());
		assertEquals(0xCA, d.getLastSignatureDictionary().getContents(new java.io.FileInputStream(file))[0] & 0xFF);
		PDRectangle shown = d.getSignatureFields().get(0).getWidget().getRectangle();
		assertEquals(10, shown.getLowerLeftX(), 0.01);
		// The view rect (10, 10)-(110, 50) on the 150-high page 1 gets PDF lower-left y 150 - 50 =
		// 100.
		assertEquals(150 - 50, shown.getLowerLeftY(), 0.01);
		d.close();
	}

	@Test
	public void failsOnWhatCantBeOpened() throws Exception {
		File notPdf = folder.newFile("x.pdf");
		Files.write(notPdf.toPath(), "plain text".getBytes(StandardCharsets.UTF_8));
		try {
			library.open(context, notPdf.getPath());
			fail();
		} catch(Exception expected) {
		}
		// The standard-encrypted file does not open through openCSP, which returns false instead
		// of throwing, and no document is left open.
		assertFalse(library.openCSP(context, encrypted()));
		try {
			library.getPageText(1);
			fail();
		} catch(Exception e) {
			assertEquals(Message.ERROR_PDF_IS_NOT_OPENED, e.getMessage());
		}
	}

	private String encrypted() throws Exception {
		String enc = path("csp.pdf");
		PDFLibrary.instantEncryptWithStandardMethod(context, textPdf("plain.pdf"), enc, "k1", "k2", true, true, true, true);
		return enc;
	}
}
