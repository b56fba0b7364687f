/*
 * Builds a vertical media control bar for a MediaPlayView: a title row that jumps the PDF view to
 * the media's page, a seek bar, and a row of icon buttons that drive the player. initFor must run
 * before the player reports events, because it registers this toolbar as a listener and creates
 * every view that onActivated and onPlayStateChanged touch. While building, it adds padding, row
 * heights and the widths of the visible icons into a fixed minimum size, which getMinimumViewRect
 * returns. onActivated starts a background thread that copies the playback position into the seek
 * bar while the media stays activated. Play-state changes swap which button of the play/pause pair
 * and of the repeat pair is shown.
 */
package udk.android.visangviewer.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import udk.android.reader.res.DrawingResourceService;
import udk.android.reader.view.pdf.PDFView;
import udk.android.reader.view.pdf.menu.bottomtoolbar.BottomToolbar;
import udk.android.util.LayoutUtil;
import udk.android.util.LogUtil;
import udk.android.util.ThreadUtil;
import udk.android.widget.media.MediaPlayView;

public class MediaControlToolbarEx extends BottomToolbar implements MediaPlayView.Listener {
    private TextView tvTitle;
    private View btnResume;
    private View btnPause;
    private View btnStop;
    private View btnRepeatOn;
    private View btnRepeatOff;
    private View btnFullscreen;
    private View btnFastBackward;
    private View btnFastForward;
    private SeekBar seekBar;
    private OnLongClickListener onLongClickListener;

    public MediaControlToolbarEx(Context context) {
        super(context);
    }

    /**
     * Returns a rectangle at the origin sized by the sums built in initFor; both are zero until
     * initFor has run.
     */
    public RectF getMinimumViewRect() {
        return new RectF(0, 0, viewFixedWidth, viewFixedHeight);
    }

    /**
     * Minimum width: twice the outer padding, four paddings for the button row's inner padding,
     * and one iconSize per visible button. Example with padding 8, iconSize 40 and no fullscreen
     * button: 16 + 32 + 4 × 40 (pause, stop, back, forward) + 40 (one repeat button) = 248.
     */
    private float viewFixedWidth;
    /**
     * Minimum height: twice the padding, plus the 20dp title row, the seek thumb bitmap's height
     * and one iconSize for the button row.
     */
    private float viewFixedHeight;

    /**
     * Stores the listener instead of attaching it to the toolbar itself, so only long presses on
     * the title reach it.
     */
    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        this.onLongClickListener = l;
    }

    /**
     * Clears all child views and resets both size sums, so a repeated call rebuilds the bar rather
     * than stacking rows; the player listener is added again on each call.
     */
    public void initFor(PDFView pdfView, final MediaPlayView mpv, String title, final int page, boolean fullscreenMode, int entireHeight) {
        final Context context = getContext();
        mpv.addListener(this);
        removeAllViews();
        setGravity(Gravity.CENTER_HORIZONTAL);
        DrawingResourceService drawingResourceService = DrawingResourceService.getInstance();
        int padding = drawingResourceService.getSizePxDefaultPadding(context);
        int iconSize = drawingResourceService.getSizePxIcon(context);
        setPadding(padding, padding, padding, padding);
        setOrientation(LinearLayout.VERTICAL);
        viewFixedWidth = (padding + padding);
        viewFixedHeight = (padding + padding);
        tvTitle = new TextView(context);
        tvTitle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                if (MediaControlToolbarEx.this.onLongClickListener != null) {
                    return MediaControlToolbarEx.this.onLongClickListener.onLongClick(v);
                } else {
                    return false;
                }
            }
        });
        // Example: page 3 with title "intro" shows "3page - intro".
        tvTitle.setText(page + "page" + " - " + title);
        tvTitle.setPadding(padding + padding, 0, padding + padding, 0);
        tvTitle.setEllipsize(TextUtils.TruncateAt.END);
        tvTitle.setSingleLine();
        tvTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pdfView.page(page);
            }
        });
        tvTitle.setTextSize(15.0f);
        int fileNameTextViewHeight = (int) LayoutUtil.convertDpToPixel(context, 20);
        addView(tvTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, fileNameTextViewHeight));
        viewFixedHeight += fileNameTextViewHeight;
        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek the player; without this check, the polling thread's
                // setProgress calls would trigger seeks back into the player.
                if (fromUser) {
                    mpv.seekTo(progress);
                }
            }
        });
        BitmapDrawable thumbDrawable = drawingResourceService.createGetDrawableForForSeekBarThumb(context);
        seekBar.setThumb(thumbDrawable);
        // The cast fails if the progress drawable is not a LayerDrawable; the error is logged and
        // the bar keeps its default colors, otherwise the played part is tinted orange-red and the
        // secondary part white.
        try {
            ((LayerDrawable) seekBar.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress).setColorFilter(0xffea3e02, PorterDuff.Mode.SRC_IN);
            ((LayerDrawable) seekBar.getProgressDrawable()).findDrawableByLayerId(android.R.id.secondaryProgress).setColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);
        } catch (Throwable e) {
            LogUtil.e(e);
        }
        // The seek bar row is exactly as tall as the thumb bitmap, so the thumb fits without
        // clipping.
        int seekBarSize = (int) thumbDrawable.getBitmap().getHeight();
        LinearLayout.LayoutParams seekBarParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, seekBarSize);
        seekBarParam.gravity = Gravity.CENTER_VERTICAL;
        addView(seekBar, seekBarParam);
        viewFixedHeight += seekBarSize;
        LinearLayout controllerLayout = new LinearLayout(context);
        controllerLayout.setPadding(padding + padding, 0, padding + padding, 0);
        // Accounts for the button row's left and right padding of two paddings each.
        viewFixedWidth += (padding * 4);
        controllerLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(controllerLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        btnResume = drawingResourceService.getIconForMediaPlay(context);
        btnResume.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mpv.resumeMedia();
            }
        });
        // Resume starts hidden and pause visible; only one of the pair is ever shown, so only
        // pause is counted in the width.
        btnResume.setVisibility(View.GONE);
        controllerLayout.addView(btnResume, new LinearLayout.LayoutParams(iconSize, iconSize));
        btnPause = drawingResourceService.getIconForMediaPause(context);
        btnPause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mpv.pauseMedia();
            }
        });
        controllerLayout.addView(btnPause, new LinearLayout.LayoutParams(iconSize, iconSize));
        viewFixedWidth += iconSize;
        btnStop = drawingResourceService.getIconForMediaStop(context);
        btnStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mpv.uiDeactivateMedia();
            }
        });
        controllerLayout.addView(btnStop, new LinearLayout.LayoutParams(iconSize, iconSize));
        viewFixedWidth += iconSize;
        btnFastBackward = drawingResourceService.getIconForMediaFastBackward(context);
        btnFastBackward.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Skips by a tenth of the seek bar's maximum, which onActivated sets to the media
                // duration; a duration of 60000 gives seekBy(-6000).
                mpv.seekBy(0 - seekBar.getMax() / 10);
            }
        });
        controllerLayout.addView(btnFastBackward, new LinearLayout.LayoutParams(iconSize, iconSize));
        viewFixedWidth += iconSize;
        btnFastForward = drawingResourceService.getIconForMediaFastForward(context);
        btnFastForward.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mpv.seekBy(seekBar.getMax() / 10);
            }
        });
        controllerLayout.addView(btnFastForward, new LinearLayout.LayoutParams(iconSize, iconSize));
        viewFixedWidth += iconSize;
        btnRepeatOn = drawingResourceService.getIconForMediaRepeatOn(context);
        // The repeat-on button shows only while repeat is off, and repeat-off only while it is on,
        // so exactly one is visible and only that one is added to the width.
        btnRepeatOn.setVisibility(mpv.isRepeat() ? View.GONE : View.VISIBLE);
        btnRepeatOn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mpv.setRepeat(true);
            }
        });
        controllerLayout.addView(btnRepeatOn, new LinearLayout.LayoutParams(iconSize, iconSize));
        if (!mpv.isRepeat()) {
            viewFixedWidth += iconSize;
        }
        btnRepeatOff = drawingResourceService.getIconForMediaRepeatOff(context);
        btnRepeatOff.setVisibility(mpv.isRepeat() ? View.VISIBLE : View.GONE);
        btnRepeatOff.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mpv.setRepeat(false);
            }
        });
        controllerLayout.addView(btnRepeatOff, new LinearLayout.LayoutParams(iconSize, iconSize));
        if (mpv.isRepeat()) {
            viewFixedWidth += iconSize;
        }
        // The fullscreen button exists only in fullscreen mode; otherwise btnFullscreen keeps
        // whatever it held before.
        if (fullscreenMode) {
            btnFullscreen = drawingResourceService.getIconForMediaFullscreen(context);
            btnFullscreen.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (pdfView.getOnFullScreenVideoListener() != null) {
                        pdfView.getOnFullScreenVideoListener().onFullScreenVideoStart(mpv.getCurrentMedia());
                    } else {
                        try {
                            // Fallback
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(mpv.getCurrentMedia(), "video/*");
                            context.startActivity(intent);
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                    }
                    // In both branches the inline player is deactivated after handing the media
                    // off.
                    mpv.uiDeactivateMedia();
                }
            });
            controllerLayout.addView(btnFullscreen, new LinearLayout.LayoutParams(iconSize, iconSize));
            viewFixedWidth += iconSize;
        }
        // The button row is one iconSize tall.
        viewFixedHeight += iconSize;
    }

    @Override
    public void onActivated(MediaPlayView mediaPlayView) {
        // Max becomes the duration so progress maps directly to player positions; secondary
        // progress is set to the full length, filling the whole track with the white layer.
        seekBar.setMax(mediaPlayView.getDuration());
        seekBar.setSecondaryProgress(seekBar.getMax());

        final MediaPlayView mpv = mediaPlayView;
        // A new polling thread starts on each activation and ends by itself once isMediaActivated
        // returns false; between reads it waits via ThreadUtil.sleepQuietly(300).
        new Thread() {
            @Override
            public void run() {
                while (mpv.isMediaActivated()) {
                    ThreadUtil.sleepQuietly(300);
                    seekBar.setProgress(mpv.getCurrentPosition());
                }
            }
        }.start();
    }

    @Override
    public void onPlayStateChanged(final MediaPlayView mediaPlayView, final boolean playing) {
        final MediaPlayView mpv = mediaPlayView;
        // Posted so the view changes happen on the UI thread; the visibilities are read from the
        // player's current state rather than the playing argument.
        post(new Runnable() {
            @Override
            public void run() {
                btnPause.setVisibility(mpv.isPlaying() ? View.VISIBLE : View.GONE);
                btnResume.setVisibility(mpv.isPlaying() ? View.GONE : View.VISIBLE);
                btnRepeatOn.setVisibility(mpv.isRepeat() ? View.GONE : View.VISIBLE);
                btnRepeatOff.setVisibility(mpv.isRepeat() ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Nothing to do here: the polling thread stops once the media is no longer activated.
     */
    @Override
    public void onDeactivated(MediaPlayView mediaPlayView) {
    }

}
