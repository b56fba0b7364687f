/*
 * Checks MediaPlayView against Robolectric's ShadowMediaPlayer. A URI registered with a 20 s
 * duration is activated, played, seeked, paused, repeated and deactivated while a listener records
 * its events in order. A URI registered to throw an IOException fails to activate and deactivates
 * the media already playing. The main looper is idled or advanced so that posted callbacks run and
 * the shadow player's clock moves.
 */
package udk.android.widget.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayViewTest {

	/** What the view's listener hears, in order. */
	private static List<String> heard(MediaPlayView mpv) {
		List<String> events = new ArrayList<String>();
		mpv.addListener(new MediaPlayView.Listener() {
			// Activated events carry the duration, so the registered 20000 ms shows up in the log.
			public void onActivated(MediaPlayView v) { events.add("activated " + v.getDuration()); }
			public void onPlayStateChanged(MediaPlayView v, boolean playing) { events.add("playing " + playing); }
			public void onDeactivated(MediaPlayView v) { events.add("deactivated"); }
		});
		return events;
	}

	@Test
	public void playsUriAndTellsItsListener() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Uri uri = Uri.parse("file:///sdcard/sound.mp3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, uri), new ShadowMediaPlayer.MediaInfo(20000, 0));
		MediaPlayView mpv = new MediaPlayView(activity);
		List<String> events = heard(mpv);

		assertTrue(mpv.activateMedia(uri));
		shadowOf(Looper.getMainLooper()).idle();
		// activateMedia returns true at once, but the activated and playing events arrive only
		// after the looper idles.
		assertEquals(List.of("activated 20000", "playing true"), events);
		assertTrue(mpv.isMediaActivated());
		assertEquals(uri, mpv.getCurrentMedia());

		// Four seconds of play plus a 3000 ms seek gives 7000, within 100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
		mpv.seekBy(3000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(7000, mpv.getCurrentPosition(), 100);
		mpv.pauseMedia();
		// Pausing and setting repeat each report playing false; resuming reports playing true.
		mpv.setRepeat(true);
		mpv.resumeMedia();
		assertEquals(List.of("playing false", "playing false", "playing true"), events.subList(2, 5));
		// 20 s runs past the 20000 ms end; with repeat on, the view is still playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20000));
		assertTrue(mpv.isPlaying());

		mpv.uiDeactivateMedia();
		assertEquals("deactivated", events.get(5));
		assertFalse(mpv.isMediaActivated());
		// Deactivation resets the position to 0.
		assertEquals(0, mpv.getCurrentPosition());
	}

	@Test
	public void mediaThatCannotOpenDeactivatesThePlayingOne() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Uri good = Uri.parse("file:///sdcard/sound.mp3"), bad = Uri.parse("file:///sdcard/missing.mp3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, good), new ShadowMediaPlayer.MediaInfo(20000, 0));
		// The shadow player throws this IOException when it is given this data source.
		ShadowMediaPlayer.addException(DataSource.toDataSource(activity, bad), new IOException());
		MediaPlayView mpv = new MediaPlayView(activity);
		List<String> events = heard(mpv);
		assertTrue(mpv.activateMedia(good));
		shadowOf(Looper.getMainLooper()).idle();

		// The failed activation returns false and deactivates the playing media; the bad URI adds
		// no activated event.
		assertFalse(mpv.activateMedia(bad));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("activated 20000", "playing true", "deactivated"), events);
		assertFalse(mpv.isMediaActivated());
	}
}
