/*
 * Opens a one-page PDF whose Movie annotation names a clip beside it, taps inside the annotation
 * and checks that the PDFView hosts a PDFMediaPlayerViewEx from the installed factory, plays the
 * clip and reports it through its MediaPlayStateListener. Robolectric's ShadowMediaPlayer is told
 * the clip's duration so the player can prepare it, and the test creates the player's surface
 * itself. Stopping the media must then deactivate it, report that last and remove the player view.
 */
package udk.android.visangviewer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static udk.android.visangviewer.Fixture.idle;
import static udk.android.visangviewer.Fixture.ownProcess;
import static udk.android.visangviewer.Fixture.waitFor;

import android.app.Activity;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.android.pdf.media.player.view.PMPlayerView;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.view.pdf.PDFView;

/** A movie annotation tapped in a PDFView plays in the player of the viewer's factory. */
@RunWith(RobolectricTestRunner.class)
public class PDFMediaPlayerViewExTest {

	@Rule
	public TestRule ownProcess = ownProcess();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Filled by the listener and read by the test; a copy-on-write list lets the two interleave
	 * without a ConcurrentModificationException, even if the listener runs on another thread.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();

	/** One 300 x 400 page holding a Movie annotation over 50, 200 - 210, 290 that plays file. */
	private File pdf(String file) throws Exception {
		// The annotation is built as a raw COS dictionary: Type Annot, Subtype Movie, the Rect,
		// and a Movie entry whose F string is the file name exactly as passed in.
		COSDictionary movie = new COSDictionary();
		movie.setItem(COSName.TYPE, COSName.ANNOT);
		movie.setName(COSName.SUBTYPE, "Movie");
		COSArray rect = new COSArray();
		for (float v : new float[] {50, 200, 210, 290}) rect.add(new COSFloat(v));
		movie.setItem(COSName.RECT, rect);
		COSDictionary media = new COSDictionary();
		media.setString(COSName.F, file);
		movie.setItem(COSName.getPDFName("Movie"), media);
		COSArray annots = new COSArray();
		annots.add(movie);
		PDDocument d = new PDDocument();
		PDPage page = new PDPage(new PDRectangle(300, 400));
		page.getCOSDictionary().setItem(COSName.ANNOTS, annots);
		d.addPage(page);
		// The folder's root holds both book.pdf and the clip, so a bare file name in F can point
		// at the clip beside the book.
		File pdf = new File(folder.getRoot(), "book.pdf");
		d.save(pdf.getPath());
		d.close();
		return pdf;
	}

	/**
	 * Depth-first, parent before children: returns v itself if it matches, otherwise the first
	 * match among its descendants in child order, or null when there is none, as for a leaf that
	 * does not match.
	 */
	private static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void playsATappedMovieInThePlayerTheViewerFragmentHandsOn() throws Exception {
		// Single-page layout, so the first shown page is page 1 and the tap coordinates below land
		// on it.
		LibConfiguration.DOUBLE_PAGE_VIEWING = false;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PDFView view = new PDFView(activity);
		activity.setContentView(view);
		Uri clip = Uri.fromFile(folder.newFile("clip.mp4"));
		// MediaInfo(20000, 0) gives the clip's data source a 20 s duration and no preparation
		// delay in the shadow player.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, clip), new ShadowMediaPlayer.MediaInfo(20000, 0));
		// as PdfViewerFragment.init sets it
		view.setInstanceFactoryForPDFMediaPlayerView(() -> new PDFMediaPlayerViewEx(activity), false);
		view.setMediaPlayStateListener(new PDFView.MediaPlayStateListener() {
			public void onMediaActivated(Uri media) { events.add("activated " + media.getLastPathSegment()); }
			public void onMediaPlayStateChanged(Uri media, boolean playing) { events.add("playing " + playing); }
			public void onMediaDeactivated(Uri media) { events.add("deactivated " + media.getLastPathSegment()); }
		});
		view.openPDF(pdf("clip.mp4").getPath(), 1);
		// The annotation lookup for page 1 has to be done before tapping, or the tap could find no
		// Movie annotation under it.
		waitFor(() -> view.isOpened() && !view.getRenderedPDF().getShownPages(true).isEmpty()
				&& view.getAnnotationService().isAnnotationsLookupProcessed(1));

		RectF page = view.getRenderedPDF().getShownPages(true).get(0).getBounds();
		// View coordinates count down from the page's top: 100, 150 scaled by the zoom is PDF
		// point x 100, y 400 - 150 = 250, inside the annotation's 50..210 by 200..290.
		float x = page.left + 100 * view.getZooming(), y = page.top + 150 * view.getZooming();
		long down = SystemClock.uptimeMillis();
		// Same down time, up 50 ms later at the same point: a single tap, not a drag or a long
		// press.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // past the double-tap wait
		waitFor(() -> find(view, PMPlayerView.class) != null);
		PDFMediaPlayerViewEx player = find(view, PDFMediaPlayerViewEx.class);
		// Calls surfaceCreated itself with a fresh SurfaceView's holder, as the window would once
		// the player's surface exists; playback is awaited only after this.
		find(player, PMPlayerView.class).surfaceCreated(new SurfaceView(activity).getHolder());
		waitFor(player::isPlaying);
		assertTrue(events.contains("activated clip.mp4"));
		// The F name clip.mp4 is expected to resolve to the clip file created in the same folder
		// as book.pdf.
		assertEquals(clip.getPath(), player.getCurrentMedia().getPath());
		assertTrue(view.isMediaActivated());

		// After mediaStop and an idle, the listener's last event names the clip again and the
		// player view is gone from the hierarchy.
		view.mediaStop();
		idle();
		assertFalse(view.isMediaActivated());
		assertEquals("deactivated clip.mp4", events.get(events.size() - 1));
		assertNull(find(view, PDFMediaPlayerViewEx.class));
	}
}
