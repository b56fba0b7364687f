package udk.android.widget.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.concurrent.CopyOnWriteArrayList;

import udk.android.util.LogUtil;

/**
 * Plays one media Uri at a time through MediaPlayer, showing video on a surface that fills the
 * view, and tells its listeners when the media is activated, starts or stops playing, and is
 * deactivated.
 */
public class MediaPlayView extends FrameLayout implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public interface Listener {
		/** The media is prepared and starts playing; getDuration is valid from here. */
		void onActivated(MediaPlayView mediaPlayView);

		/** Playing started or stopped, or the repeat setting changed. */
		void onPlayStateChanged(MediaPlayView mediaPlayView, boolean playing);

		void onDeactivated(MediaPlayView mediaPlayView);
	}

	private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	private SurfaceHolder surfaceHolder;
	private MediaPlayer player;
	private Uri media;
	private boolean activated;
	private boolean repeat;

	public MediaPlayView(Context context) {
		super(context);
		SurfaceView surfaceView = new SurfaceView(context);
		surfaceView.getHolder().addCallback(this);
		addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
	}

	public void addListener(Listener listener) {
		listeners.addIfAbsent(listener);
	}

	/**
	 * Releases any media playing here and prepares uri; onActivated follows once it is prepared.
	 * Returns false when uri cannot be opened.
	 */
	public boolean activateMedia(Uri uri) {
		release();
		media = uri;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			player.setDataSource(getContext(), uri);
			player.setLooping(repeat);
			if (surfaceHolder != null)
				player.setDisplay(surfaceHolder);
			player.prepareAsync();
			return true;
		} catch (Exception e) {
			LogUtil.e(e);
			uiDeactivateMedia();
			return false;
		}
	}

	/**
	 * Stops and releases the media, then calls onDeactivated. Does nothing when nothing is active.
	 */
	public void uiDeactivateMedia() {
		if (player == null)
			return;
		release();
		for (Listener l : listeners)
			l.onDeactivated(this);
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		activated = false;
	}

	public void pauseMedia() {
		if (isPlaying()) {
			player.pause();
			firePlayStateChanged();
		}
	}

	/** Starts again where paused, or from the beginning after the media has played to its end. */
	public void resumeMedia() {
		if (activated && !player.isPlaying()) {
			player.start();
			firePlayStateChanged();
		}
	}

	/** msec is clamped to the media's range. */
	public void seekTo(int msec) {
		if (activated)
			player.seekTo(Math.max(0, Math.min(msec, player.getDuration())));
	}

	public void seekBy(int msec) {
		seekTo(getCurrentPosition() + msec);
	}

	public boolean isRepeat() {
		return repeat;
	}

	/** A repeated media starts again from the beginning when it ends. */
	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
		if (player != null)
			player.setLooping(repeat);
		firePlayStateChanged();
	}

	public Uri getCurrentMedia() {
		return media;
	}

	public int getDuration() {
		return activated ? player.getDuration() : 0;
	}

	public int getCurrentPosition() {
		return activated ? player.getCurrentPosition() : 0;
	}

	public boolean isMediaActivated() {
		return activated;
	}

	public boolean isPlaying() {
		return activated && player.isPlaying();
	}

	private void firePlayStateChanged() {
		boolean playing = isPlaying();
		for (Listener l : listeners)
			l.onPlayStateChanged(this, playing);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		activated = true;
		mp.start();
		for (Listener l : listeners)
			l.onActivated(this);
		firePlayStateChanged();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		firePlayStateChanged();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		LogUtil.d("MediaPlayView error " + what + ", " + extra);
		uiDeactivateMedia();
		return true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		if (player != null)
			player.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceHolder = null;
		if (player != null)
			player.setDisplay(null);
	}
}
