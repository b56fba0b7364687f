/*
 * Media player view that builds its layout in code and hands playback to a PMMediaControlServices
 * instance and subtitle and segment data to an ExtraInfoServices instance. A caller runs init with
 * a media Uri and then play; for video, play waits on a background thread until the surface
 * exists. When the control service reports a start, a fixed-rate timer drives the service, the
 * toolbar, the subtitle text and interval muting until the player ends or dispose runs.
 * requestFullScreen moves the surface and overlay between this view and the host given to
 * setFullScreen, and a synchronized block on this guards those rebuilds. isInitialized and
 * controlServices are volatile because the play thread and the timer thread read them.
 */
package com.android.pdf.media.player.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.pdf.media.player.extra.ExtraInfo;
import com.android.pdf.media.player.service.ExtraInfoServices;
import com.android.pdf.media.player.service.PMMediaControlServices;
import com.android.pdf.media.player.util.LogUtil;
import com.android.pdf.media.player.util.ScreenUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PMPlayerView extends LinearLayout implements
        Viewer,
        SurfaceHolder.Callback,
        PMMediaControlServices.StatusChangeListener,
        ExtraInfoServices.ExtraInfoListener,
        View.OnClickListener {
    /**
     * When false, updateVideoScale never resizes the surface, so it keeps its MATCH_PARENT params
     * and fills its container instead of keeping the video's aspect ratio.
     */
    public static boolean USE_VIDEO_FITTING = true;
    /**
     * Tick period in milliseconds for startTickTimer; 200 gives 1000 / 200 = 5 ticks per second.
     */
    public static long TICK_TIEMR_PEROID = 200;

    /**
     * Kept for the dp-to-pixel conversion of the subtitle text size.
     */
    private Context Context;
    private PMPlayerControlToolbar controlToolbar;
    /**
     * In normal mode this is a FrameLayout in this view holding the surface and containerView2; in
     * full-screen mode it is a bottom-aligned column inside fullScreen holding the subtitle and
     * toolbar.
     */
    private ViewGroup containerView;
    /**
     * Bottom-gravity column laid over the surface for the subtitle and toolbar; used only in
     * normal mode and null in full screen.
     */
    private ViewGroup containerView2;
    /**
     * Host given by setFullScreen; it stays GONE except while full screen is shown, and
     * updateVideoScale uses its visibility to tell the two modes apart.
     */
    private ViewGroup fullScreen;
    private SurfaceView mediaDisplayView;
    private TextView subtitleView;

    private Uri uri;
    private boolean isVideo;
    /**
     * Set by surfaceCreated for video or by init for audio; the play thread polls it.
     */
    private volatile boolean isInitialized;
    /**
     * Applied to the toolbar only when prepareControlToolbarView runs.
     */
    private boolean toolbarvisibility = true;

    /**
     * Set to null by dispose; every delegate checks for null, so calls made after dispose return
     * false or 0 or do nothing.
     */
    private volatile PMMediaControlServices controlServices;
    private ExtraInfoServices extraInfoServices;

    /**
     * Reset to false by init; while it is false, setSubtitle clears the text even when a cue is
     * found.
     */
    private boolean isShowSubtitle;
    /**
     * Lock that guards creating and cancelling tickTimer.
     */
    private Object tickTimerObject;
    private Timer tickTimer;
    /**
     * When true, workTickTimerTask skips the service and toolbar ticks but still updates the
     * subtitle and mute state; startTickTimer clears it.
     */
    private boolean isTickTimerPasued;
    /**
     * Identifiers of extra-info entries during which audio is muted, matched against
     * ExtraInfo.identifier on each tick.
     */
    private List<String> intervalABMute;
    private int from;

    /**
     * Every constructor ends in initView, so the control and extra-info services exist before init
     * is called.
     */
    public PMPlayerView(Context context) {
        super(context);
        initView(context);
    }

    public PMPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PMPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public PMPlayerView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        controlServices = new PMMediaControlServices(context);
        // Registering here lets onPlayerStart and onPlayerEnd start and stop the tick timer.
        controlServices.addStatusChangeListener(this);
        extraInfoServices = new ExtraInfoServices();
        tickTimerObject = new Object();

        Context = context;
    }

    /**
     * Mirrors the value onto the surface, because in full-screen mode it is a child of fullScreen
     * and would not follow this view's visibility.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (mediaDisplayView != null)
            mediaDisplayView.setVisibility(visibility);
    }

    /**
     * Stores the list by reference; a null or empty list means no muting, because
     * setIntervalABMute then never finds a match.
     */
    @Override
    public void setIntervalMute(List<String> names) {
        LogUtil.info("DCSPlayerView setIntervalMute()");
        if (names != null && names.size() > 0) {
            for (String name : names) {
                LogUtil.info("DCSPlayerView setIntervalMute() : " + name);
            }
        }

        this.intervalABMute = names;
    }

    /**
     * The service is set up before the toolbar, which receives it in initView, and the child views
     * are created before prepareScreenView arranges them. A second init reuses the existing views
     * but rebuilds the containers.
     */
    public void init(Uri uri, boolean isVideo, int from) {
        LogUtil.info("DCSPlayerView init() : " + uri.toString() + ", " + isVideo);

        this.isVideo = isVideo;
        this.uri = uri;

        // Cleared so play waits again until surfaceCreated or the audio branch below sets it.
        isInitialized = false;
        isShowSubtitle = false;

        if (controlServices != null) {
            controlServices.init(uri, from);
        }

        if (isVideo == true) {
            prepareSurfaceView();
            prepareSubtitleView();
            prepareControlToolbarView();
        } else {
            // audio has no surface, so it is ready right away
            prepareControlToolbarView();
            isInitialized = true;
        }

        // Always lays out in normal mode; it empties and hides fullScreen if one was set.
        prepareScreenView();

        if (extraInfoServices != null) {
            // Loads extra info for the same Uri, and this view is told through
            // onExtraInfoInitialized when it is ready.
            extraInfoServices.init(uri, this);
        }

    }

    /**
     * Returns false when already disposed. Nulling the service before stopping the timer ends any
     * waiting play thread's loop without playback. Audio views are left in place.
     */
    public boolean dispose() {
        if (controlServices == null) {
            return false;
        }

        controlServices.dispose();
        controlServices = null;

        stopTickTimer();

        if (isVideo == true) {
            disposeAllView();
        }

        return true;
    }

    /**
     * v must be non-null; the host starts hidden with a black background and is filled only by
     * prepareFullScreenView.
     */
    public void setFullScreen(ViewGroup v) {
        LogUtil.info("DCSPlayerView setFullScreen() : " + (v != null));
        fullScreen = v;
        fullScreen.setVisibility(View.GONE);
        fullScreen.setBackgroundColor(Color.BLACK);
    }

    /**
     * Returns true at once. Playback starts later on a background thread once isInitialized is
     * set, by surfaceCreated for video or by init for audio. The thread polls every 50 ms, and an
     * interrupt is logged without ending the wait. A dispose ends the wait without playing.
     */
    public boolean play() {
        // uri must already be set by init, because it is dereferenced here.
        LogUtil.info("DCSPlayerView play() : " + uri.toString() + ", " + isVideo);
        final Runnable play = new Runnable() {
            public void run() {
                if (controlServices != null) {
                    // This check runs on the background thread at the moment playback would start,
                    // not when play was called.
                    if (isPlaying() == false) {
                        controlServices.play();
                    }
                }
            }
        };

        // wait until the display surface is ready before starting playback
        new Thread(new Runnable() {
            public void run() {
                while (isInitialized == false && controlServices != null) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        LogUtil.error(e);
                    }
                }

                play.run();
            }
        }).start();

        return true;
    }

    /**
     * This and the delegates that follow forward to the control service and return false or 0 once
     * dispose has nulled it.
     */
    public boolean pause() {
        LogUtil.info("DCSPlayerView pause()");
        if (controlServices != null) {
            return controlServices.pause();
        }

        return false;
    }

    public boolean resume() {
        LogUtil.info("DCSPlayerView resume()");
        if (controlServices != null) {
            return controlServices.resume();
        }
        return false;
    }

    public boolean stop() {
        LogUtil.info("DCSPlayerView stop()");
        if (controlServices != null) {
            return controlServices.stop();
        }

        return false;
    }


    public boolean isRepeat() {
        if (controlServices != null) {
            return controlServices.isRepeat();
        }

        return false;
    }

    public boolean isMediaPrepared() {
        if (controlServices != null) {
            return controlServices.isMediaPrepared();
        }
        return false;
    }

    public boolean isPlayerActivated() {
        if (controlServices != null) {
            return controlServices.isPlayerActivated();
        }
        return false;
    }

    public boolean isPlaying() {
        if (controlServices != null) {
            return controlServices.isPlaying();
        }
        return false;
    }

    public int getDuration() {
        if (controlServices != null) {
            return controlServices.getDuration();
        }

        return 0;
    }

    public int getCurrentPosition() {
        if (controlServices != null) {
            return controlServices.getCurrentPosition();
        }

        return 0;
    }

    public void setRepeat(Boolean isRepeat) {
        if (controlServices != null) {
            controlServices.setRepeat(isRepeat);
        }
    }

    public boolean seekBy(int msec) {
        if (controlServices != null) {
            return controlServices.seekBy(msec);
        }
        return false;
    }

    public boolean seekTo(int msec) {
        if (controlServices != null) {
            return controlServices.seekTo(msec);
        }

        return false;
    }

    /**
     * Registers on the current service; after dispose the call is ignored.
     */
    public void addStatusChangeListener(PMMediaControlServices.StatusChangeListener listener) {
        if (controlServices != null) {
            controlServices.addStatusChangeListener(listener);
        }
    }

    /**
     * Takes effect on the next prepareControlToolbarView, which runs during init; an existing
     * toolbar keeps its visibility until then.
     */
    public void setControlToolbarVisibility(Boolean isVisible) {
        this.toolbarvisibility = isVisible;
    }

    ////////////////////////////////////////////////////////////////////
    // media view

    private void prepareScreenView() {
        LogUtil.info("DCSPlayerView prepareScreenView()");
        // Both containers are torn down and fullScreen is emptied before rebuilding, so the
        // surface, subtitle and toolbar have no parent when re-added; addView throws for a child
        // that already has one.
        synchronized (this) {
            if (containerView != null) {
                containerView.removeAllViews();
                removeView(containerView);
                containerView = null;
            }

            if (containerView2 != null) {
                containerView2.removeAllViews();
                containerView2 = null;
            }

            if (fullScreen != null) {
                fullScreen.removeAllViews();
                fullScreen.setVisibility(View.GONE);
            }

            setOrientation(LinearLayout.VERTICAL);
            containerView = new FrameLayout(getContext());
            // Weight 1 lets the container take the remaining height of this vertical layout.
            addView(containerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));

            if (mediaDisplayView != null) {
                FrameLayout.LayoutParams layout1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                layout1.gravity = Gravity.CENTER;
                containerView.addView(mediaDisplayView, layout1);
            }

            // Overlay column stacked over the surface in the FrameLayout; bottom gravity puts the
            // subtitle just above the toolbar at the bottom edge.
            containerView2 = new LinearLayout(getContext());

            ((LinearLayout) containerView2).setOrientation(LinearLayout.VERTICAL);
            ((LinearLayout) containerView2).setGravity(Gravity.BOTTOM);
            containerView.addView(containerView2, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            // For audio there is no subtitle or surface, so only the toolbar is added.
            if (subtitleView != null) {
                LinearLayout.LayoutParams layout1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                containerView2.addView(subtitleView, layout1);
            }

            if (controlToolbar != null) {
                LinearLayout.LayoutParams layout1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                containerView2.addView(controlToolbar, layout1);
            }
        }
    }

    private void prepareFullScreenView() {
        LogUtil.info("DCSPlayerView prepareFullScreenView()");
        synchronized (this) {
            // For audio, or when no host was set, nothing changes and the normal layout stays.
            if (mediaDisplayView == null || fullScreen == null)
                return;

            if (containerView != null) {
                containerView.removeAllViews();
                containerView = null;
            }

            if (containerView2 != null) {
                containerView2.removeAllViews();
                containerView2 = null;
            }

            // Detaching every child of this view frees the surface so it can be added to
            // fullScreen.
            removeAllViews();
            FrameLayout.LayoutParams layout1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            layout1.gravity = Gravity.CENTER;
            fullScreen.addView(mediaDisplayView, layout1);

            // In this mode containerView is the overlay column inside fullScreen, and
            // containerView2 stays null.
            containerView = new LinearLayout(getContext());
            ((LinearLayout) containerView).setOrientation(LinearLayout.VERTICAL);
            ((LinearLayout) containerView).setGravity(Gravity.BOTTOM);
            fullScreen.addView(containerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            containerView.addView(subtitleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            containerView.addView(controlToolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            fullScreen.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created once, using isVideo and the service current at that moment; later init calls only
     * reapply visibility.
     */
    private void prepareControlToolbarView() {
        if (controlToolbar == null) {
            controlToolbar = new PMPlayerControlToolbar(getContext(), Boolean.valueOf(isVideo));
            Log.e("", "prepareControlToolbarView ");
            controlToolbar.initView(controlServices, this);
        }
        controlToolbar.setVisibility(toolbarvisibility ? View.VISIBLE : View.GONE);
    }

    /**
     * Created once; this view receives the surface callbacks, and clicks on the surface toggle the
     * toolbar through onClick.
     */
    private void prepareSurfaceView() {
        LogUtil.info("DCSPlayerView prepareSurfaceView()");
        synchronized (this) {
            if (mediaDisplayView == null) {
                mediaDisplayView = new SurfaceView(getContext());

                mediaDisplayView.getHolder().addCallback(this);
                mediaDisplayView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                mediaDisplayView.setZOrderMediaOverlay(true);
                mediaDisplayView.setOnClickListener(this);
            }
        }
    }

    private void prepareSubtitleView() {
        if (subtitleView == null) {
            subtitleView = new TextView(getContext());
            // Tablets pass 15 and other devices 6 into the dp-to-pixel conversion, and setTextSize
            // reads its single argument in sp.
            if (PMPlayerControlToolbar.checkTabletDeviceWithProperties()) {
                subtitleView.setTextSize((int) ScreenUtils.convertDpToPixel(Context, 15));
            } else {
                subtitleView.setTextSize((int) ScreenUtils.convertDpToPixel(Context, 6));
            }
            subtitleView.setTypeface(Typeface.DEFAULT_BOLD);
            subtitleView.setTextColor(Color.WHITE);
            subtitleView.setShadowLayer(5, 5, 5, Color.DKGRAY);
            subtitleView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        }
    }

    private void disposeAllView() {
        LogUtil.info("DCSPlayerView disposeSurfaceView()");

        synchronized (this) {
            if (containerView != null) {
                containerView.removeAllViews();
                containerView = null;
            }

            if (containerView2 != null) {
                containerView2.removeAllViews();
                containerView2 = null;
            }

            // Nested locking on this is allowed because Java monitors are reentrant. This runs
            // prepareScreenView, which empties and hides fullScreen; removeAllViews then detaches
            // whatever that rebuilt in this view.
            requestFullScreen(false);
            removeAllViews();

            // Dropping the references makes a later video init create new views.
            if (mediaDisplayView != null) {

                mediaDisplayView = null;
            }

            if (subtitleView != null) {
                subtitleView = null;
            }

            if (controlToolbar != null) {

                controlToolbar = null;
            }
        }
    }

    //////////////////////////////////////////////////////////////////////
    // tick event
    private void startTickTimer() {
        LogUtil.info("DCSPlayerView startTickTimer()");
        // Cancelling first means repeated onPlayerStart calls leave only one timer running.
        stopTickTimer();

        synchronized (tickTimerObject) {
            TimerTask t = new TimerTask() {
                @Override
                public void run() {
                    workTickTimerTask();
                }
            };

            tickTimer = new Timer();
            // Delay 0 runs the first tick at once, and ticks run on the Timer's own thread rather
            // than the UI thread, which is why setSubtitle posts to the view.
            tickTimer.scheduleAtFixedRate(t, 0, TICK_TIEMR_PEROID);
            isTickTimerPasued = false;
        }
    }

    private void stopTickTimer() {
        LogUtil.info("DCSPlayerView stopTickTimer()");
        synchronized (tickTimerObject) {
            if (tickTimer != null) {
                // cancel lets a tick that is already running finish; purge removes the cancelled
                // task from the queue.
                tickTimer.cancel();
                tickTimer.purge();
                tickTimer = null;
            }
        }
    }

    private void workTickTimerTask() {
        if (isTickTimerPasued == false) {
            if (controlServices != null) {
                controlServices.workTickTimerTask();
            }

            if (controlToolbar != null) {
                controlToolbar.workTickTimerTask();
            }
        }

        // Runs even while paused: the cue at the current playback position drives both the
        // subtitle text and interval muting.
        if (extraInfoServices != null && controlServices != null) {
            ExtraInfo info = extraInfoServices.getSeletedLanguageExtraInfo(controlServices.getCurrentPosition());
            setSubtitle(info);
            setIntervalABMute(info);
        }
    }

    //////////////////////////////////////////////////////////////////////
    // subtitle
    private void setSubtitle(ExtraInfo info) {
        final String subtitle;
        if (info != null) {
            subtitle = info.contents;
        } else {
            subtitle = null;
        }

        if (subtitleView != null) {
            // Posted because this runs on the Timer thread while the TextView must change on the
            // UI thread; subtitleView is checked again inside, since dispose may null it before
            // the post runs.
            subtitleView.post(new Runnable() {
                @Override
                public void run() {
                    if (subtitleView != null) {
                        if (isShowSubtitle == true && subtitle != null) {
                            // 0x55000000 is black at 0x55 / 0xFF, about one third opacity, behind
                            // shown text; otherwise it is fully transparent.
                            subtitleView.setBackgroundColor(0x55000000);
                        } else {
                            subtitleView.setBackgroundColor(0x00000000);
                        }
                        subtitleView.setText(isShowSubtitle == true ? subtitle : null);
                    }
                }
            });
        }
    }

    /**
     * Called on every tick, so the service gets a mute state five times a second at the default
     * period; for example, a list containing "A" and a cue with identifier "A" gives need_mute
     * true.
     */
    private void setIntervalABMute(ExtraInfo info) {
        boolean need_mute;

        if (info != null && intervalABMute != null) {
            need_mute = intervalABMute.contains(info.identifier);
        } else {
            need_mute = false;
        }

        if (controlServices != null) {
            controlServices.setIntervalABMute(need_mute);
        }
    }


    ////////////////////////////////////////////////////////////////////
    // media event
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        LogUtil.info("DCSPlayerView surfaceChanged()");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtil.info("DCSPlayerView surfaceCreated()");
        // Ends the wait in play; the service then gets the holder, and the surface is fitted to
        // the video's aspect ratio.
        isInitialized = true;

        if (controlServices != null) {
            controlServices.setDisplay(holder);
        }

        updateVideoScale();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtil.info("DCSPlayerView surfaceDestroyed()");
        if (controlServices != null && controlServices.isMediaPrepared()) {
            controlServices.setDisplay(null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Only when size or position changed, to recompute the fit for the new bounds.
        if (changed == true) {
            updateVideoScale();
        }
    }

    @Override
    public void onPlayerStart() {
        LogUtil.info("DCSPlayerView onPlayerStart()");
        // Tick updates begin with actual playback, and the fit is tried again because
        // updateVideoScale does nothing while the service reports a zero video size.
        startTickTimer();
        updateVideoScale();
    }

    @Override
    public void onPlayerEnd(boolean isCompletePlay) {
        LogUtil.info("DCSPlayerView onPlayerEnd()");
        // Ticks stop on any end, so the subtitle and mute state keep their last values.
        stopTickTimer();
    }

    @Override
    public void onPlayerStatusChanged() {
        LogUtil.info("DCSPlayerView onPlayerStatusChanged()");
    }

    @Override
    public void onExtraInfoInitialized() {
        Log.e("", "onExtraInfoInitialized " + (controlToolbar == null));

        // Languages and bookmarks go to the toolbar for both audio and video; the button calls
        // below are made only for video.
        if (controlToolbar != null) {
            controlToolbar.setExtraInfoData(extraInfoServices.getLanguages(), extraInfoServices.getBookmarkInfos());
        }

        if (isVideo == false) {
            return;
        }

        if (controlToolbar != null) {
            // With identifier info, one SRT calls setInvisibleSubtitleButton. Without it, two call
            // setInvisibleIntervalGroupButton and one calls both. Zero SRTs call
            // setInvisibleButton either way.
            if (extraInfoServices.getIdentifierInfo()) {
                if (extraInfoServices.getHasSRTCount() == 1) {
                    controlToolbar.setInvisibleSubtitleButton();
                }
            } else {
                if (extraInfoServices.getHasSRTCount() == 2) {
                    controlToolbar.setInvisibleIntervalGroupButton();
                } else if (extraInfoServices.getHasSRTCount() == 1) {
                    controlToolbar.setInvisibleIntervalGroupButton();
                    controlToolbar.setInvisibleSubtitleButton();
                }
            }

            if (extraInfoServices.getHasSRTCount() == 0) {
                controlToolbar.setInvisibleButton();
            }
        }

    }

    private void updateVideoScale() {
        if (USE_VIDEO_FITTING == true && mediaDisplayView != null && controlServices != null) {
            // fit the SurfaceView to the video aspect ratio

            int video_w = controlServices.getVideoWidth();
            int video_h = controlServices.getVideoHeight();
            int screen_w, screen_h;

            // Skipped while the service reports no video size or the target area has not been laid
            // out.
            if (video_w > 0 && video_h > 0) {
                // Full-screen mode is detected by the host being visible, and the host's size is
                // used then.
                boolean is_fullscreen = fullScreen != null && fullScreen.getVisibility() == View.VISIBLE;

                screen_w = is_fullscreen ? fullScreen.getWidth() : getWidth();
                screen_h = is_fullscreen ? fullScreen.getHeight() : getHeight();

                if (screen_w > 0 && screen_h > 0) {
                    // The smaller scale makes the whole frame fit: a 1920x1080 video in a
                    // 1080x1920 area gives scales 0.5625 and about 1.78, so min is 0.5625 and the
                    // surface becomes 1080x607, centered by its gravity.
                    float scale_x = screen_w / (float) video_w;
                    float scale_y = screen_h / (float) video_h;
                    float min = Math.min(scale_x, scale_y);
                    ViewGroup.LayoutParams lp = mediaDisplayView.getLayoutParams();

                    lp.width = (int) ((float) video_w * min);
                    lp.height = (int) ((float) video_h * min);

                    Log.e("updatevideoscale", "video w=" + video_w + "     video h=" + video_h + "     screen w="
                            + screen_w + "     screen h=" + screen_h);
                    Log.e("updatevideoscale", "lp w=" + lp.width + "     lp h=" + lp.height);
                    mediaDisplayView.setLayoutParams(lp);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Tapping the surface toggles the video toolbar directly; toolbarvisibility applies only
        // when prepareControlToolbarView runs.
        if (isVideo == true && controlToolbar != null) {
            if (controlToolbar.getVisibility() == VISIBLE) {
                controlToolbar.setVisibility(GONE);
            } else {
                controlToolbar.setVisibility(VISIBLE);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////
    // viewer interface

    @Override
    public void requestFullScreen(boolean isFullScreen) {
        LogUtil.info("DCSPlayerView requestFullScreen()");
        // Each switch rebuilds the whole hierarchy; going full screen needs both a surface and a
        // host, otherwise nothing changes.
        if (isFullScreen == true) {
            prepareFullScreenView();
        } else {
            prepareScreenView();
        }
    }

    @Override
    public void setShowSubtitle(boolean isShowSubtitle) {
        // Takes effect on the next tick, when setSubtitle applies the text again.
        this.isShowSubtitle = isShowSubtitle;
    }

    @Override
    public void setSubtitleLanguage(final String lang) {
        // Changes which language getSeletedLanguageExtraInfo looks up on later ticks.
        if (extraInfoServices != null) {
            extraInfoServices.setSeletedLanguageExtraInfo(lang);
        }
    }


}
