/*
 * Drives PMPlayerView with Robolectric's MediaPlayer shadow: a 60 s file that is ready at once,
 * with SRT side files written next to it in a temp folder. start() wires a listener that records
 * "start", "end <isStop>" and "changed" into events, then plays the media and finds the control
 * toolbar. The tests click toolbar buttons or call the view and check position, volume, visibility
 * and subtitle text. Playback and the tick timer run on their own threads, so the checks either
 * poll with waitFor or idle the main looper first. The last test drives PMMediaControlServices on
 * its own, under a shadow that records the playback speed.
 */
package com.android.pdf.media.player;

import static com.android.pdf.media.player.view.PMPlayerControlToolbar.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.pdf.media.player.res.BitmapServices;
import com.android.pdf.media.player.service.PMMediaControlServices;
import com.android.pdf.media.player.view.PMPlayerControlToolbar;
import com.android.pdf.media.player.view.PMPlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays a 60 s media file (the MediaPlayer shadow) in PMPlayerView as PDFMediaPlayerViewEx does
 * (init, then play), through its control toolbar, with subtitle side files beside it.
 */
@RunWith(RobolectricTestRunner.class)
public class PMPlayerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Activity activity;
	private Uri media;
	private ShadowMediaPlayer player;
	private PMPlayerView view;
	private PMPlayerControlToolbar toolbar;
	/**
	 * Listener callbacks are added here in order, so the tests can check the last event or whether
	 * an event ever happened.
	 */
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		media = Uri.fromFile(tmp.newFile("lesson.mp4"));
		// The media info gives a duration of 60000 ms and a preparation delay of 0. The 60000 is
		// where "/01:00", the bar's maximum and the seek limit in the tests come from.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, media), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// This keeps the shadow of the latest player created, so the tests can read its volume.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
	}

	@After
	public void tearDown() {
		if (view != null)
			view.dispose();
	}

	private void srt(String lang, String text) throws Exception {
		// Side files are named after the media plus a language suffix, for example lesson_ENG.srt
		// beside lesson.mp4.
		Files.write(new File(tmp.getRoot(), "lesson_" + lang + ".srt").toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private void start(boolean video) throws Exception {
		view = new PMPlayerView(activity);
		activity.setContentView(view);
		view.addStatusChangeListener(new PMMediaControlServices.StatusChangeListener() {
			public void onPlayerStart() { events.add("start"); }
			public void onPlayerEnd(boolean isStop) { events.add("end " + isStop); }
			public void onPlayerStatusChanged() { events.add("changed"); }
		});
		// In video mode play waits for a surface, as the dispose test shows, so a holder from a
		// fresh SurfaceView is passed in by hand.
		view.init(media, video, 0);
		view.play();
		if (video)
			view.surfaceCreated(new SurfaceView(activity).getHolder());
		waitFor(() -> view.isPlaying());
		toolbar = find(view, PMPlayerControlToolbar.class);
	}

	private static <T> T find(View v, Class<T> type) {
		// This is a depth-first search that returns the first view of the given type, or null if
		// there is none.
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Runs the main looper until cond holds; the play thread and tick timer run meanwhile. */
	private static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// Polling gives up after 5 s, checking every 20 ms, and fails with "timed out".
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private static void advance(int ms) {
		// This moves the shadow clock forward by ms and runs everything due in that time, which is
		// how playback time passes in these tests.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Layout frames move the shadow clock a little, so positions are compared within 100 ms. */
	private boolean near(int ms) {
		return Math.abs(view.getCurrentPosition() - ms) < 100;
	}

	private void assertAt(int ms) {
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("at " + view.getCurrentPosition() + ", not " + ms, near(ms));
	}

	private View button(int id) {
		return toolbar.findViewById(id);
	}

	/** The subtitle line: the first child of the column laid over the video. */
	private TextView subtitle() {
		ViewGroup container = (ViewGroup) view.getChildAt(0);
		// The view's first child holds the video area; its second child is the column, and that
		// column's first child is the subtitle TextView.
		return (TextView) ((ViewGroup) container.getChildAt(1)).getChildAt(0);
	}

	@Test
	public void playsMediaFileWithToolbar() throws Exception {
		start(true);

		// Only the start event is expected; no "changed" or "end" event comes before the first
		// check.
		assertEquals(List.of("start"), events);
		assertEquals(View.VISIBLE, button(ID_VIEW_PAUSE).getVisibility());
		assertEquals(View.GONE, button(ID_VIEW_PLAY).getVisibility());
		// 60000 ms is shown as "/01:00", and after 5 s of play the elapsed time reads "00:05".
		waitFor(() -> "/01:00".contentEquals(((TextView) button(ID_VIEW_TOTOAL_TIME)).getText()));
		advance(5000);
		waitFor(() -> "00:05".contentEquals(((TextView) button(ID_VIEW_PLAY_TIME)).getText()));
	}

	@Test
	public void initAgainKeepsOneVideoArea() throws Exception {
		start(true);
		view.init(media, true, 0);
		// A second init with video must not add another child or build a second toolbar.
		assertEquals(1, view.getChildCount());
		assertSame(toolbar, find(view, PMPlayerControlToolbar.class));
	}

	@Test
	public void disposeBeforeTheSurfaceEndsTheWaitToPlay() throws Exception {
		// Threads that existed before the test are excluded, so only the player's new thread is
		// checked.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		view = new PMPlayerView(activity);
		view.init(media, true, 0);
		view.play();
		Thread.sleep(100);
		List<Thread> waiting = new ArrayList<Thread>();
		Thread.getAllStackTraces().forEach((t, stack) -> {
			// The thread counts when a frame of its stack belongs to PMPlayerView or a nested
			// class of it, since the prefix match includes names such as PMPlayerView$1. The test
			// expects exactly one such thread, parked while it waits for the surface.
			if (!before.contains(t) && Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith(PMPlayerView.class.getName())))
				waiting.add(t);
		});
		assertEquals(1, waiting.size());
		view.dispose();
		view = null;
		// dispose must wake that thread, so it ends within a second.
		waiting.get(0).join(1000);
		assertFalse(waiting.get(0).isAlive());
	}

	@Test
	public void pauseAndResumeKeepThePosition() throws Exception {
		start(true);
		advance(5000);

		button(ID_VIEW_PAUSE).performClick();
		assertFalse(view.isPlaying());
		assertEquals(View.VISIBLE, button(ID_VIEW_PLAY).getVisibility());
		advance(3000);
		// The 3 s that pass while paused do not move the position, so it stays at 5000.
		assertAt(5000);

		button(ID_VIEW_PLAY).performClick();
		assertTrue(view.isPlaying());
		assertEquals(View.VISIBLE, button(ID_VIEW_PAUSE).getVisibility());
		assertTrue(view.pause());
		// pause and resume called directly report success with true.
		assertTrue(view.resume());
		assertTrue(view.isPlaying());
		assertAt(5000);
	}

	@Test
	public void stopEndsPlaybackAndPlayStartsAgain() throws Exception {
		start(false);
		advance(5000);

		button(ID_VIEW_EXIT).performClick();
		// Exit reports "end true", while a natural end in the repeat test reports "end false".
		assertEquals("end true", events.get(events.size() - 1));
		assertFalse(view.isMediaPrepared());
		assertEquals(View.VISIBLE, button(ID_VIEW_PLAY).getVisibility());

		button(ID_VIEW_PLAY).performClick();
		waitFor(() -> view.isPlaying());
		// Playing after a stop prepares the media again and starts from 0, not from 5000.
		assertAt(0);
	}

	@Test
	public void seekButtonsAndBarMoveThePosition() throws Exception {
		start(true);

		button(ID_VIEW_FORWARD).performClick();
		// Forward jumps 10 s from 0; two backward clicks bring the position back to 0, because a
		// seek never goes below 0.
		assertAt(10000);
		button(ID_VIEW_BACKWARD).performClick();
		button(ID_VIEW_BACKWARD).performClick();
		assertAt(0);

		SeekBar bar = (SeekBar) button(ID_VIEW_PLAY_SEEKERBAR);
		// The bar's maximum is the duration in ms.
		assertEquals(60000, bar.getMax());
		// The tick timer sets the bar to the playing position from its own thread, so a drag that
		// it overtakes is lifted again, as a user would.
		for (int tries = 0; tries < 5 && !near(45000); tries++) {
			bar.setProgress(45000);
			toolbar.onStopTrackingTouch(bar);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertAt(45000);
		view.seekTo(75000);
		// A seek past the end is clamped to the 60000 ms duration.
		assertAt(60000);
	}

	@Test
	public void repeatPlaysAgainFromTheStart() throws Exception {
		start(true);
		view.setRepeat(true);

		// With repeat on, a full 60 s passes without playback stopping and without an "end false"
		// event.
		advance(60000);
		assertTrue(view.isPlaying());
		assertFalse(events.contains("end false"));

		view.setRepeat(false);
		advance(60000);
		assertFalse(view.isPlaying());
		assertEquals("end false", events.get(events.size() - 1));
	}

	@Test
	public void repeatSpanKeepsPlaybackBetweenItsEnds() throws Exception {
		// A cue whose text is "REP" becomes one span in the bookmark strip, here from 5 s to 8 s.
		srt("ENG", "1\n00:00:05,000 --> 00:00:08,000\nREP\n");
		start(true);
		ViewGroup strip = (ViewGroup) button(ID_VIEW_BOOKMARK);
		waitFor(() -> strip.getChildCount() == 1);
		View span = strip.getChildAt(0);

		span.performClick();
		// Clicking the span jumps to its start at 5000 ms.
		waitFor(() -> near(5000));
		advance(4000);
		// After 4 s, which would reach 9000, past the span's end at 8000, playback has gone back
		// to 5000.
		waitFor(() -> near(5000));

		// A second click releases the span, so the same 4 s now carries playback from 5000 to
		// 9000.
		span.performClick();
		advance(4000);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertAt(9000);
	}

	@Test
	public void roleChoiceMutesTheOtherRole() throws Exception {
		// The "A:" and "B:" prefixes mark the roles: A speaks from 1 s to 3 s and B from 3 s to 5
		// s.
		srt("ENG", "1\n00:00:01,000 --> 00:00:03,000\nA: Hello.\n\n2\n00:00:03,000 --> 00:00:05,000\nB: Hi.\n");
		start(true);

		button(ID_VIEW_INTERVAL_A).performClick();
		view.seekTo(3500);
		// With role A chosen, playback inside B's line at 3500 mutes the player, and playback
		// inside A's line at 1500 brings the volume back to 1.
		waitFor(() -> player.getLeftVolume() == 0f);
		view.seekTo(1500);
		waitFor(() -> player.getLeftVolume() == 1f);

		button(ID_VIEW_INTERVAL_B).performClick();
		// At 1500 ms it is A's line that is muted once role B is chosen, and the AB choice mutes
		// neither role.
		waitFor(() -> player.getLeftVolume() == 0f);
		button(ID_VIEW_INTERVAL_AB).performClick();
		waitFor(() -> player.getLeftVolume() == 1f);
	}

	@Test
	public void volumeBarAndMute() throws Exception {
		start(true);
		SeekBar volume = (SeekBar) button(ID_VIEW_VOLUME_SEEKBAR);

		volume.setProgress(350);
		toolbar.onStopTrackingTouch(volume);
		// The volume bar is scaled by 1000, so progress 350 gives a player volume of 0.35.
		assertEquals(0.35f, player.getLeftVolume(), 0.001f);

		CheckBox mute = (CheckBox) button(ID_VIEW_MUTE);
		mute.performClick();
		assertEquals(0f, player.getLeftVolume(), 0f);
		assertFalse(volume.isEnabled());
		// pressing the muted button shows its pressed icon
		mute.setPressed(true);
		assertSame(BitmapServices.getIcon("btn_player_sound_off_pre"), ((BitmapDrawable) mute.getBackground().getCurrent()).getBitmap());

		mute.performClick();
		// Unmuting brings back the level set before muting and enables the bar again.
		assertEquals(0.35f, player.getLeftVolume(), 0.001f);
		assertTrue(volume.isEnabled());
	}

	@Implements(MediaPlayer.class)
	public static class ShadowSpeedMediaPlayer extends ShadowMediaPlayer {
		static PlaybackParams params;

		@Implementation
		protected void setPlaybackParams(PlaybackParams p) {
			params = p;
		}
	}

	@Test
	@Config(shadows = ShadowSpeedMediaPlayer.class)
	public void speedGoesToThePlayerOnceItHasItsMedia() throws Exception {
		ShadowSpeedMediaPlayer.params = null;
		PMMediaControlServices services = new PMMediaControlServices(activity);
		services.init(media, 0);
		services.setSpeed(2f);
		// A speed set before play does not reach the player yet.
		assertNull(ShadowSpeedMediaPlayer.params);

		services.play();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(services.isPlaying());
		services.setSpeed(1.5f);
		// Once playing, a speed change goes straight to the player.
		assertEquals(1.5f, ShadowSpeedMediaPlayer.params.getSpeed(), 0f);
		services.dispose();
	}

	@Test
	public void subtitlesFromSideFilesWithLanguageChoice() throws Exception {
		// The ENG file starts with a BOM and uses CRLF line ends; its two-line cue is shown joined
		// with "\n".
		srt("ENG", "\uFEFF1\r\n00:00:01,000 --> 00:00:03,000\r\nA: Hello.\r\n\r\n2\r\n00:00:03,000 --> 00:00:05,000\r\nB: Hi,\r\nTom.\r\n");
		srt("KOR", "1\n00:00:01,000 --> 00:00:03,000\nA: 안녕.\n\n2\n00:00:03,000 --> 00:00:05,000\nB: 안녕, 톰.\n");
		start(true);
		// At 1500 ms playback is inside the first cue.
		advance(1500);
		assertEquals(View.VISIBLE, button(ID_VIEW_SUBTITLE_LANGUAGE).getVisibility());
		assertEquals(View.VISIBLE, button(ID_VIEW_INTERVAL_GROUP).getVisibility());

		// the subtitle button starts checked, which hides subtitles
		Thread.sleep(300);
		waitFor(() -> subtitle().getText().length() == 0);
		button(ID_VIEW_SUBTITLE).performClick();
		waitFor(() -> "A: Hello.".contentEquals(subtitle().getText()));
		button(ID_VIEW_SUBTITLE_LANGUAGE).performClick();
		// The language button switches to the KOR file, so the same cue is shown in Korean.
		waitFor(() -> "A: 안녕.".contentEquals(subtitle().getText()));
		advance(2000);
		// 2 s later, at 3500, the second cue is shown, and the next click switches back to ENG.
		waitFor(() -> "B: 안녕, 톰.".contentEquals(subtitle().getText()));
		button(ID_VIEW_SUBTITLE_LANGUAGE).performClick();
		waitFor(() -> "B: Hi,\nTom.".contentEquals(subtitle().getText()));
		advance(2000);
		// At 5500 no cue covers the position, so the line is empty.
		waitFor(() -> subtitle().getText().length() == 0);
	}

	@Test
	public void withoutSideFilesTheSubtitleControlsAreHidden() throws Exception {
		start(true);
		button(ID_VIEW_SUBTITLE).performClick();
		advance(1500);

		// With no side file, the subtitle, language and role controls are all hidden and no line
		// is shown.
		waitFor(() -> button(ID_VIEW_SUBTITLE).getVisibility() == View.GONE);
		assertEquals(View.GONE, button(ID_VIEW_SUBTITLE_LANGUAGE).getVisibility());
		assertEquals(View.GONE, button(ID_VIEW_INTERVAL_GROUP).getVisibility());
		assertEquals(0, subtitle().getText().length());
	}

	@Test
	public void malformedSideFileIsLeftOut() throws Exception {
		// The ENG times have no milliseconds, so that file is dropped and only KOR is used.
		srt("ENG", "1\n00:00:01 --> 00:00:03\nA: Hello.\n");
		srt("KOR", "1\n00:00:01,000 --> 00:00:03,000\n안녕.\n");
		start(true);
		button(ID_VIEW_SUBTITLE).performClick();
		advance(1500);

		waitFor(() -> "안녕.".contentEquals(subtitle().getText()));
		// With one language left, the language button is hidden; the role group is hidden as well,
		// while the subtitle button stays.
		assertEquals(View.GONE, button(ID_VIEW_SUBTITLE_LANGUAGE).getVisibility());
		assertEquals(View.GONE, button(ID_VIEW_INTERVAL_GROUP).getVisibility());
		assertEquals(View.VISIBLE, button(ID_VIEW_SUBTITLE).getVisibility());
	}

	@Test
	public void bookmarkMarkersOnTheSeekBar() throws Exception {
		// Cues 1 and 3 are REP spans and cue 2 is a zero-length, empty cue at 30 s that becomes a
		// marker. The strip expects exactly three children, so the "A: Hi." line adds none.
		srt("ENG", "1\n00:00:05,000 --> 00:00:08,000\nREP\n\n2\n00:00:30,000 --> 00:00:30,000\n\n\n"
				+ "3\n00:00:40,000 --> 00:00:50,000\nREP\n\n4\n00:00:41,000 --> 00:00:43,000\nA: Hi.\n");
		start(true);
		ViewGroup strip = (ViewGroup) button(ID_VIEW_BOOKMARK);
		waitFor(() -> strip.getChildCount() == 3);
		int w = strip.getWidth(), h = strip.getHeight();
		assertTrue(h > 10);

		View span1 = strip.getChildAt(0), mark = strip.getChildAt(1), span2 = strip.getChildAt(2);
		assertTrue(mark instanceof ImageView);
		// A span is its length scaled to the strip. For w = 600, the 3000 ms span is 3000 × 600 /
		// 60000 = 30 px wide.
		assertEquals((int) (3000 * ((float) w / 60000)), span1.getLayoutParams().width);
		assertEquals(h - 10, span1.getLayoutParams().height);
		assertEquals(h - 10, span2.getLayoutParams().height);
		assertEquals(h, mark.getLayoutParams().height);
		assertEquals(h / 2, mark.getLayoutParams().width);
		// The marker is h/2 wide and is moved left by h/4 so that it centres on its time. For w =
		// 600 and h = 40, the left margin is 300 − 10 = 290.
		assertEquals((int) (30000 * ((float) w / 60000) - h / 4f), ((ViewGroup.MarginLayoutParams) mark.getLayoutParams()).leftMargin, 1);

		mark.performClick();
		// Clicking the marker seeks to its time, 30000 ms.
		assertAt(30000);
	}
}
