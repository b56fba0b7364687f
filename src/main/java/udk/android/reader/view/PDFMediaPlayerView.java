package udk.android.reader.view;

import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;

import udk.android.reader.view.pdf.PDFView;

/**
 * A player for one media of a PDF (a movie or sound annotation), shown by a PDFView over the
 * annotation, in a popup or full screen. The app subclasses it; the PDFView makes one per media
 * through the factory the app sets (PDFView.setInstanceFactoryForPDFMediaPlayerView), hands it
 * its place with setUp, then calls setControllerSetting, initResource, updateViewPosition and
 * play. The subclass tells the PDFView of the player's state with fireActivated,
 * firePlayStatusChanged and fireDeactivated.
 */
public abstract class PDFMediaPlayerView extends RelativeLayout {

	/** What the player's state changes are told to (the PDFView showing it). */
	public interface Listener {
		void onActivated(PDFMediaPlayerView player);

		void onPlayStatusChanged(PDFMediaPlayerView player);

		void onDeactivated(PDFMediaPlayerView player);
	}

	private PDFView pdfView;
	private boolean inParentView;
	private boolean video;
	private Listener listener;

	public PDFMediaPlayerView(Context context) {
		super(context);
	}

	/** The PDFView playing the media, whether the player is shown in its parent PDFView, and whether the media is a video. */
	public void setUp(PDFView pdfView, boolean inParentView, boolean video, Listener listener) {
		this.pdfView = pdfView;
		this.inParentView = inParentView;
		this.video = video;
		this.listener = listener;
	}

	public PDFView getPDFView() {
		return pdfView;
	}

	/** Whether the player is shown in the PDFView's parent PDFView (PDFView.getParentPDFView) rather than in the PDFView. */
	public boolean isInParentView() {
		return inParentView;
	}

	public boolean isVideo() {
		return video;
	}

	/** Moves the player to x, y of the view holding it. */
	public void setViewPosition(float x, float y) {
		setX(x);
		setY(y);
	}

	protected void fireActivated() {
		if(listener != null) listener.onActivated(this);
	}

	protected void firePlayStatusChanged() {
		if(listener != null) listener.onPlayStatusChanged(this);
	}

	protected void fireDeactivated() {
		if(listener != null) listener.onDeactivated(this);
	}

	/**
	 * Whether the player shows its controls, their type (0 above the media, 1 a toolbar the user
	 * drags, 2 over the media at its size), style, and the place they were given (view pixels).
	 */
	public abstract void setControllerSetting(boolean hasController, int controllerType, int controllerStyle, RectF orignalControllerPosition);

	public abstract int getControllerType();

	/** The least size the player needs, or null for none. */
	public abstract RectF getMinimumViewRect();

	/** The place (view pixels of the view holding it) the player takes when given viewPosition; parentView is the player's view. */
	public abstract RectF updateViewPosition(View parentView, RectF viewPosition);

	/** Prepares uri (a video or a sound) to play from the millisecond from, repeated repeatCount times. */
	public abstract void initResource(Uri uri, boolean isVideo, int from, int repeatCount);

	public abstract void play();

	public abstract void pause();

	public abstract void resume();

	public abstract void stop();

	public abstract boolean dispose();

	/** Ends the player; with enableCallEvent it tells fireDeactivated. */
	public abstract boolean dispose(boolean enableCallEvent);

	public abstract boolean isMediaActivated();

	public abstract boolean isPlaying();

	public abstract boolean isPlayCompletion();

	public abstract boolean isRepeat();

	public abstract void setRepeat(boolean isRepeat);

	public abstract int getDuration();

	public abstract int getCurrentPosition();

	public abstract Uri getCurrentMedia();

	public abstract void seekBy(int value);

	public abstract boolean seekTo(int msec);

	public abstract void setPreventTouch(boolean preventTouch);

	public abstract boolean isMediaInFadeOut();

	public abstract boolean isMediaUseFadeOut();

	public abstract void setEffectUseFadeIn(boolean useFadeIn);

	public abstract void setEffectUseFadeOut(boolean useFadeOut);

	public abstract void setEffectFadeDuration(int millisec);
}
