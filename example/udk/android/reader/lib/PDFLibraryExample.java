package udk.android.reader.lib;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * An example of a caller of the PDF library, run under Robolectric like the start (README):
 *   mvn -q test -Dtest=PDFLibraryExample -Dpdf=FILE [-Dout=DIR]
 * It opens FILE with PDFLibrary, prints its page count and page sizes, page 1's text and its
 * outline XML, renders page 1 to DIR/page1.png, closes it, and writes DIR/protected.pdf, a copy
 * that opens with the user password "user" and has every permission with the owner password
 * "owner". DIR is target/example unless given.
 *
 * This is an example, not a test: it holds no assertions.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PDFLibraryExample {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String path = new File(System.getProperty("pdf")).getAbsolutePath();
		File out = new File(System.getProperty("out", "target/example")).getAbsoluteFile();
		out.mkdirs();

		PDFLibrary library = PDFLibrary.getInstance();
		if (!library.open(context, path)) throw new IllegalArgumentException(path + " did not open (a password?)");
		int pages = library.getPageCount();
		System.out.println("pages: " + pages);
		for (int page = 1; page <= pages; page++)
			System.out.println("page " + page + ": " + library.getPageWidth(page, 1f) + " x " + library.getPageHeight(page, 1f) + " pt");
		System.out.println("page 1's text:\n" + library.getPageText(1));
		System.out.println("outline:\n" + library.getOutlineXML());
		Bitmap page1 = library.getRenderedBitmap(1, 1f);
		File png = new File(out, "page1.png");
		try (FileOutputStream stream = new FileOutputStream(png)) {
			page1.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("page 1 rendered: " + png + " (" + page1.getWidth() + " x " + page1.getHeight() + ")");
		library.close();

		File copy = new File(out, "protected.pdf");
		PDFLibrary.instantEncryptWithStandardMethod(context, path, copy.getPath(), "owner", "user", true, true, true, true);
		System.out.println("protected copy: " + copy + " (encrypted: " + PDFLibrary.instantIsEncryptedWithStandardMethod(context, copy.getPath()) + ")");
	}
}
