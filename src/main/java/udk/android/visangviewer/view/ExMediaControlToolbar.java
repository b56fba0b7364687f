/*
 * Builds and drives an on-screen control bar for a MediaPlayView, in one of two layouts: a video
 * layout or a compact audio layout. The video layout has a seek strip above a row of backward,
 * play, pause, stop, forward, time labels and fullscreen buttons; the audio layout is a small bar
 * that can be dragged. initFor must run first: it stores the context and player, registers the
 * toolbar as the player's listener and builds the chosen layout. The player then calls
 * onActivated, which starts a polling thread that moves the seek bar, and onPlayStateChanged,
 * which swaps the play and pause icons. Button taps in onClick and seek-bar drags call back into
 * the same player.
 */
package udk.android.visangviewer.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.visang.smart_teaching.R;

import udk.android.reader.view.pdf.PDFView;
import udk.android.reader.view.pdf.menu.bottomtoolbar.PDFMediaControlToolbar;
import udk.android.util.ThreadUtil;
import udk.android.visangviewer.conf.LayoutConfig;
import udk.android.visangviewer.utils.LogEx;
import udk.android.widget.media.MediaPlayView;

public class ExMediaControlToolbar extends PDFMediaControlToolbar implements View.OnClickListener, View.OnTouchListener {
	// ================================================================================================
	// CONSTANT
	// ================================================================================================
    private static final String TAG = ExMediaControlToolbar.class.getSimpleName();

	// ================================================================================================
	// VARIABLE
	// ================================================================================================
	private Context context;
	/**
	 * Player this bar controls; set by initFor and read by every button and seek handler, so
	 * neither layout may be built before it is assigned.
	 */
	private MediaPlayView mediaPlayView;
	/**
	 * Selects the video or audio layout and, when true, makes onActivated hide the bar one second
	 * after activation.
	 */
	private boolean isVideo;

	/**
	 * Total length as zero-padded minutes and seconds, shown after the current position in the
	 * video layout.
	 */
	private String totalPlayTime;
	/**
	 * Media length in milliseconds, read once when the video layout is built.
	 */
	private int duration;

	/**
	 * Created by whichever attach method runs; backwardIv, forwardIv and fullscreenIv stay null in
	 * the audio layout, so onClick never matches them there.
	 */
	private ImageView playIv, pauseIv, stopIv, backwardIv, forwardIv, fullscreenIv;
	private TextView currentPosTv, durationTv;
	private SeekBar seekBar;

	/**
	 * Touch offset inside the toolbar recorded on ACTION_DOWN and subtracted from the raw pointer
	 * while dragging, so the grip point stays under the finger.
	 */
	float oldXvalue, oldYvalue;

	public ExMediaControlToolbar (Context context) {
		super(context);
	}

	/**
	 * 멀티미디어 컨트롤 뷰 (비디오용)
	 */
	private void attachVideoControlView () {
		// The outer bar is transparent; only the seek strip background and the button row below
		// carry colour.
		setBackgroundColor(0);
		setOrientation(LinearLayout.VERTICAL);
		setClickable (true);

		duration = mediaPlayView.getDuration();

		// Converts milliseconds to mm:ss. For 125000 ms, 125.0 s gives 2 whole minutes and 125 -
		// 120 = 5 seconds, so the label reads 02:05. Minutes are not capped, so 100 minutes prints
		// as three digits.
		float tempTotalPlayTime = ((float)duration / 1000);
		int totalTimeInt = (int)(tempTotalPlayTime / 60);
		totalPlayTime = String.format("%02d", totalTimeInt) + ":" + String.format("%02d", (int)(tempTotalPlayTime - (totalTimeInt * 60)));

		// The seek area is an 11dp frame that layers a 9.5dp seek-bar row, 1.5dp down from the
		// top, with a 3dp translucent strip 8dp down.
		FrameLayout seekBarLayout = new FrameLayout(context);
		seekBarLayout.setBackgroundColor (0);
		this.addView(seekBarLayout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutConfig.getDipToPixel(context, 11)));

		LinearLayout seekBarSubLayout = new LinearLayout(context);
		seekBarSubLayout.setOrientation(LinearLayout.HORIZONTAL);
		seekBarSubLayout.setGravity(Gravity.CENTER_VERTICAL);
		seekBarSubLayout.setPadding(0, 0, 0, 0);
		seekBarSubLayout.setBackgroundColor(0);
		FrameLayout.LayoutParams seekBarSubLayoutParam = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutConfig.getDipToPixel(context, 9.5f));
		seekBarSubLayoutParam.topMargin = LayoutConfig.getDipToPixel(context, 1.5f);
		seekBarLayout.addView(seekBarSubLayout, seekBarSubLayoutParam);

		View seekBackground = new FrameLayout(context);
		seekBackground.setBackgroundColor(0x99414141);
		FrameLayout.LayoutParams seekBackParam = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutConfig.getDipToPixel(context, 3));
		seekBackParam.topMargin = LayoutConfig.getDipToPixel(context, 8);
		seekBarLayout.addView(seekBackground, seekBackParam);

		seekBar = new SeekBar (context);
		seekBar.setProgressDrawable (context.getResources().getDrawable (R.drawable.seekbar_video_progress));
		seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener () {
			@Override
			public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
				// Progress is in milliseconds because onActivated sets the max to the duration.
				// Only user drags seek the player, while updates from the polling thread in
				// onActivated just refresh the label. Both paths rewrite currentPosTv from the
				// player's own position, in the same mm:ss form as totalPlayTime.
				if (fromUser) {	// 사용자 조작
					mediaPlayView.seekTo(progress);
				}

				float currentTime = ((float)mediaPlayView.getCurrentPosition() / 1000);
				int totalTimeInt = (int)(currentTime / 60);
				String currentPlayTimeStr = String.format("%02d", totalTimeInt) + ":" + String.format("%02d", (int)(currentTime - (totalTimeInt * 60)));

				currentPosTv.setText(currentPlayTimeStr);
			}
			public void onStartTrackingTouch (SeekBar seekBar) { }
			public void onStopTrackingTouch (SeekBar seekBar) { }
		});

		// Zero horizontal padding and a transparent thumb make the progress fill run edge to edge
		// with no visible knob.
		seekBar.setPadding(0, seekBar.getPaddingTop(), 0, seekBar.getPaddingBottom());
		seekBar.setThumb(new ColorDrawable(0));
		LinearLayout.LayoutParams seekBarParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		seekBarSubLayout.addView(seekBar, seekBarParams);

		LinearLayout buttonsLayout = new LinearLayout(context);
		buttonsLayout.setOrientation(LinearLayout.VERTICAL);
		buttonsLayout.setBackgroundColor(0x99414141);
		this.addView(buttonsLayout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		// Used as the width and height of each 20dp square icon, not as a margin.
		int margin = LayoutConfig.getDipToPixel(context, 20);

		int buttonLayoutVerticalPadding = LayoutConfig.getDipToPixel(context, 1);
		int buttonLayoutVerticalPadding2 = LayoutConfig.getDipToPixel(context, 4);
		LinearLayout buttonSubLayout = null;
		buttonSubLayout = new LinearLayout(context);
		buttonSubLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonSubLayout.setGravity(Gravity.CENTER_VERTICAL);
		buttonSubLayout.setPadding(0, buttonLayoutVerticalPadding, 0, buttonLayoutVerticalPadding2);
		buttonsLayout.addView(buttonSubLayout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		// The row runs backward, play, pause, stop, forward, the position and duration labels, a
		// 180dp blank spacer, then fullscreen. Both play and pause start visible until onActivated
		// or onPlayStateChanged hides one of them.
		backwardIv = new ImageView (context);
		backwardIv.setImageResource (R.drawable.btn_player_backward);
		backwardIv.setOnClickListener (this);
		LinearLayout.LayoutParams backwardWrapperIvParam = new LinearLayout.LayoutParams(margin, margin);
		backwardWrapperIvParam.leftMargin = LayoutConfig.getDipToPixel(context, 8);
		buttonSubLayout.addView(backwardIv, backwardWrapperIvParam);

		playIv = new ImageView (context);
		playIv.setImageResource (R.drawable.btn_player_play);
		playIv.setOnClickListener (this);
		LinearLayout.LayoutParams playIvParam = new LinearLayout.LayoutParams(margin, margin);
		playIvParam.leftMargin = LayoutConfig.getDipToPixel(context, 4);
		buttonSubLayout.addView(playIv, playIvParam);

		pauseIv = new ImageView (context);
		pauseIv.setImageResource (R.drawable.btn_player_pause);
		pauseIv.setOnClickListener (this);
		LinearLayout.LayoutParams pauseIvParam = new LinearLayout.LayoutParams(margin, margin);
		pauseIvParam.leftMargin = LayoutConfig.getDipToPixel(context, 4);
		buttonSubLayout.addView(pauseIv, pauseIvParam);

		stopIv = new ImageView (context);
		stopIv.setImageResource (R.drawable.btn_player_stop);
		stopIv.setOnClickListener (this);
		LinearLayout.LayoutParams stopIvParam = new LinearLayout.LayoutParams(margin, margin);
		stopIvParam.leftMargin = LayoutConfig.getDipToPixel(context, 4);
		buttonSubLayout.addView(stopIv, stopIvParam);

		forwardIv = new ImageView (context);
		forwardIv.setImageResource (R.drawable.btn_player_forward);
		forwardIv.setOnClickListener (this);
		LinearLayout.LayoutParams forwardwardIvParam = new LinearLayout.LayoutParams(margin, margin);
		forwardwardIvParam.leftMargin = LayoutConfig.getDipToPixel(context, 4);
		buttonSubLayout.addView(forwardIv, forwardwardIvParam);

		// Starts empty and is filled by the seek bar listener on each progress change.
		currentPosTv = new TextView (context); 
		currentPosTv.setSingleLine ();
		currentPosTv.setText ("");
		currentPosTv.setTextColor (Color.WHITE);
		currentPosTv.setTextSize (TypedValue.COMPLEX_UNIT_DIP, 10);
		currentPosTv.setGravity (Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams currentPosTvParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		currentPosTvParam.leftMargin = LayoutConfig.getDipToPixel(context, 8);
		buttonSubLayout.addView(currentPosTv, currentPosTvParam);

		durationTv = new TextView (context);
		durationTv.setSingleLine ();
		// Prefixed with a slash so the two labels read as position / total, for example 00:10 /
		// 02:05.
		durationTv.setText (" / " + totalPlayTime);
		durationTv.setTextColor (0xffd3d3d3);	// 색변경
		durationTv.setTextSize (TypedValue.COMPLEX_UNIT_DIP, 10);
		durationTv.setGravity (Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams durationTvParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonSubLayout.addView(durationTv, durationTvParam);

		// A blank text view with a fixed width that pushes the fullscreen icon away from the time
		// labels.
		TextView tempTv = new TextView (context);
		tempTv.setText("");
		tempTv.setWidth(LayoutConfig.getDipToPixel(context, 180));
		buttonSubLayout.addView(tempTv);

		fullscreenIv = new ImageView (context);
		fullscreenIv.setImageResource (R.drawable.btn_player_fullscreen);
		fullscreenIv.setOnClickListener (this);
		LinearLayout.LayoutParams fullescreenWrapperIvParam = new LinearLayout.LayoutParams(margin, margin);
		fullescreenWrapperIvParam.rightMargin = LayoutConfig.getDipToPixel(context, 8);
		buttonSubLayout.addView(fullscreenIv, fullescreenWrapperIvParam);
	}

	/**
	 * 멀티미디어 컨트롤 뷰 (오디오용)
	 */
	private void attachAudioControlView () {
		// In this layout margin is the 15dp icon size, smallMediumPadding is the 10dp thumb size
		// and mediumPadding is the 2dp spacing.
		int margin = LayoutConfig.getDipToPixel(context, 15);
		int mediumPadding = LayoutConfig.getDipToPixel(context, 2);
		int smallMediumPadding =  LayoutConfig.getDipToPixel(context, 10);

		setBackgroundColor(0xaa414141);
		setOrientation(LinearLayout.HORIZONTAL);
		setClickable (true);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding (mediumPadding, 0, mediumPadding, 0);

		// Only the audio bar gets this touch listener, so only it can be dragged within its parent
		// by onTouch.
		setOnTouchListener(this);

		playIv = new ImageView (context);
		playIv.setImageResource(R.drawable.btn_player_play);
		playIv.setOnClickListener(this);
		LinearLayout.LayoutParams playIvParam = new LinearLayout.LayoutParams(margin, margin);
		playIvParam.leftMargin = mediumPadding;
		addView (playIv, playIvParam);

		pauseIv = new ImageView (context);
		pauseIv.setImageResource(R.drawable.btn_player_pause);
		pauseIv.setOnClickListener(this);
		LinearLayout.LayoutParams pauseIvParam = new LinearLayout.LayoutParams(margin, margin);
		pauseIvParam.leftMargin = mediumPadding;
		addView (pauseIv, pauseIvParam);

		stopIv = new ImageView (context);
		stopIv.setImageResource(R.drawable.btn_player_stop);
		stopIv.setOnClickListener(this);
		LinearLayout.LayoutParams stopIvParam = new LinearLayout.LayoutParams(margin, margin);
		stopIvParam.leftMargin = mediumPadding;
		addView (stopIv, stopIvParam);

		seekBar = new SeekBar (context);
		seekBar.setProgressDrawable (context.getResources().getDrawable (R.drawable.seekbar_popup_progress));

		// The thumb is the control bitmap scaled to a 10dp square; the cast requires the resource
		// to load as a BitmapDrawable.
		Drawable tempDrawable = context.getResources().getDrawable(R.drawable.bar_popup_tool_bar_control);
		Bitmap tempBitmap = ((BitmapDrawable)tempDrawable).getBitmap();
		Bitmap resizedBitmap = Bitmap.createScaledBitmap(tempBitmap, smallMediumPadding, smallMediumPadding, true);
		BitmapDrawable resizedDrawable = new BitmapDrawable(context.getResources(), resizedBitmap);

		seekBar.setThumb(resizedDrawable);

		// Padding of half the thumb width on each side leaves room for the thumb at both ends of
		// the track.
		seekBar.setPadding(smallMediumPadding / 2, seekBar.getPaddingTop(), smallMediumPadding / 2, seekBar.getPaddingBottom());

		// Unlike the video bar, this listener only seeks on user drags; there is no position label
		// to refresh.
		seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener () {
			@Override
			public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {	// 사용자 조작
					mediaPlayView.seekTo (progress);
				}
			}

			@Override
			public void onStartTrackingTouch (SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch (SeekBar seekBar) {
			}
		});
		// A fixed 50dp wide seek bar that fills the bar's height, with 2dp spacing on both sides.
		LinearLayout.LayoutParams seekBarParams = new LinearLayout.LayoutParams(LayoutConfig.getDipToPixel(context, 50), LayoutParams.FILL_PARENT);
		seekBarParams.leftMargin = mediumPadding;
		seekBarParams.rightMargin = mediumPadding;
		addView (seekBar, seekBarParams);
	}

	// ================================================================================================
	// INIT
	// ================================================================================================
	@Override
	public void initFor (PDFView pdfView, MediaPlayView mediaPlayView, String tagId, int currentPage, boolean isVideo, int elementSn, int runtime, int responseType) {
		// These fields must be set before building, since both attach methods read context and
		// mediaPlayView.
		this.context = getContext();
		this.mediaPlayView = mediaPlayView;
		this.isVideo = isVideo;

		LogEx.d (TAG, "title : " + tagId + ", page : " + currentPage + ", isVideo : " + isVideo);

		// Registering as listener is what makes the player call onActivated and
		// onPlayStateChanged. removeAllViews lets a reused toolbar rebuild without stacking old
		// controls.
		mediaPlayView.addListener(this);
		removeAllViews();

		if (isVideo) {
			attachVideoControlView();
		} else {
			attachAudioControlView();
		}
	}

	@Override
	public void onActivated (final MediaPlayView mediaPlayView) {
		final MediaPlayView mpv = mediaPlayView;

		// Shows the bar, then, once a layout exists, sizes the seek bar in milliseconds and hides
		// the play icon so pause is the one visible.
		setVisibility(View.VISIBLE);

		if (seekBar != null && playIv != null) {
			seekBar.setMax(mpv.getDuration());
			playIv.setVisibility(View.GONE);

            // 미디어가 활성 상태인 동안 진행 위치를 주기적으로 반영
            new Thread () {
                @Override
                public void run () {
                    // Polls every 300 ms until the player reports it is no longer active. Updates
                    // are skipped while the seek bar is not on screen, for example once the video
                    // bar is hidden.
                    while ((mpv != null) && (mpv.isMediaActivated())) {
                        ThreadUtil.sleepQuietly(300);
                        if ((seekBar != null) && (seekBar.isShown())) {
                            seekBar.setProgress(mpv.getCurrentPosition());
                        }
                    }
                }
            }.start ();

			// Video controls appear for one second on activation and are then hidden by a delayed
			// post on this view.
			if (isVideo) {
				postDelayed(new Runnable() {
					@Override
					public void run() {
						setVisibility(View.GONE);
					}
				}, 1000);
			}
		}
	}

	@Override
	public void onPlayStateChanged(final MediaPlayView mpv, boolean playing) {
		// Posted so the change runs through this view's message queue. It reads mpv.isPlaying() at
		// run time instead of the playing argument, and exactly one of play and pause ends up
		// visible.
		post(new Runnable () {
			@Override
			public void run () {
				if ((playIv != null) && (pauseIv != null)) {
					playIv.setVisibility (mpv.isPlaying () ? View.GONE : View.VISIBLE);
					pauseIv.setVisibility (mpv.isPlaying () ? View.VISIBLE : View.GONE);
				}
			}
		});
	}

	@Override
	public void onClick (View v) {
		if (v == backwardIv) {
			// Jumps back 10 s, clamped at 0: from 7000 ms, 7000 - 10000 = -3000 becomes 0.
			int time = mediaPlayView.getCurrentPosition() - (10 * 1000 /* 10초 */);
			if (time < 0) time = 0;

			mediaPlayView.seekTo(time);
		} else if (v == forwardIv) {
			// Jumps ahead 10 s, clamped at the duration: at 118000 ms of 125000, 128000 becomes
			// 125000.
			int time = mediaPlayView.getCurrentPosition() + (10 * 1000 /* 10초 */);

			if (time > mediaPlayView.getDuration()) time = mediaPlayView.getDuration();
			mediaPlayView.seekTo(time);
		} else if (v == playIv) {
			mediaPlayView.resumeMedia();
		} else if (v == pauseIv) {
			mediaPlayView.pauseMedia();

			LogEx.d(TAG, "action pause");
		} else if (v == stopIv) {
			// Stop deactivates the media through the player's UI call rather than pausing it.
			mediaPlayView.uiDeactivateMedia();
		} else if (v == fullscreenIv) {
				// Fullscreen hands the current media URI to any activity that views video, then
				// deactivates in-app playback.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(mediaPlayView.getCurrentMedia(), "video/*");

                context.startActivity(intent);

			mediaPlayView.uiDeactivateMedia();
		}
	}


	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Largest X and Y that keep the toolbar inside its parent: a 200px wide bar in an 800px
		// parent gives boundRight 600.
		int boundRight = ((ViewGroup) view.getParent()).getWidth() - view.getWidth();
		int boundBottom = ((ViewGroup) view.getParent()).getHeight() - view.getHeight();

		LogEx.d(TAG, "action ontouch");

		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			// Offset of the touch point inside the toolbar.
			oldXvalue = event.getX();
			oldYvalue = event.getY();
		} else if(event.getAction() == MotionEvent.ACTION_MOVE) {
			// Places the bar so the grip point follows the raw screen pointer; Y is raised by a
			// further bar height.
			view.setX(event.getRawX() - oldXvalue);
			view.setY(event.getRawY() - (oldYvalue + view.getHeight()));
		} else if(event.getAction() == MotionEvent.ACTION_UP) {
			// 부모 영역을 벗어난 경우 경계 안으로 되돌림
			if(view.getX() > boundRight && view.getY() > boundBottom) {
				// The four corner cases come first and snap both coordinates. For example, a
				// release at x=650, y=-20 with boundRight 600 lands at (600, 0).
				view.setX(boundRight);
				view.setY(boundBottom);
			} else if(view.getX() < 0 && view.getY() > boundBottom) {
				view.setX(0);
				view.setY(boundBottom);
			} else if(view.getX() > boundRight && view.getY() < 0) {
				view.setX(boundRight);
				view.setY(0);
			} else if (view.getX() < 0 && view.getY() < 0) {
				view.setX(0);
				view.setY(0);
			} else if (view.getX() < 0 || view.getX() > boundRight) {
				// Only X is out of range here. X snaps to 0 or boundRight, and Y is recomputed
				// from the release point; for example, x=650 with a bound of 600 becomes 600.
				if (view.getX() < 0) {
					view.setX(0);
					view.setY(event.getRawY() - oldYvalue - view.getHeight());
				} else {
					view.setX(boundRight);
					view.setY(event.getRawY() - oldYvalue - view.getHeight());
				}
			} else if (view.getY() < 0 || view.getY() > boundBottom) {
				if (view.getY() < 0) {
					// Only Y is out of range: Y snaps to 0 or boundBottom and X is recomputed from
					// the release point.
					view.setX(event.getRawX() - oldXvalue);
					view.setY(0);
				} else {
					view.setX(event.getRawX() - oldXvalue);
					view.setY(boundBottom);
				}
			}
		}
		// Consumes every event, so the whole gesture stays with this listener and the bar's own
		// touch handling does not run.
		return true;
	}
}
