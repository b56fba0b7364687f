/*
 * Wraps a single Android MediaPlayer for one media Uri, adding playback speed, volume with two
 * mute flags, whole-track repeat and A-B interval repeat, and tells registered listeners about
 * start, end and status changes. A caller runs init, then play, which sets the data source and
 * prepares asynchronously. onPrepared then seeks to the start offset, starts playback and applies
 * the speed. The initState field and whether the player reference is null gate the control
 * methods, so calls made before preparation return false or zero. A-B repeat needs an outside
 * timer calling workTickTimerTask, while the MediaPlayer callbacks finish seeks, completions and
 * errors.
 */
package com.android.pdf.media.player.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.view.SurfaceHolder;

import com.android.pdf.media.player.util.LogUtil;

import java.util.ArrayList;

public class PMMediaControlServices implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnTimedTextListener, MediaPlayer.OnInfoListener
{
  /**
   * Tolerance in milliseconds around the A-B bounds; with A at 5000, a position of 4950 is left
   * alone but 4850 triggers a seek.
   */
  private static final int INTERVAL_REPEAT_CHECK_TIME = 100;
  
  /**
   * The states are compared with < and >=, so their numeric order NONE < DATA_SET < MEDIA_PREPARED
   * must be kept.
   */
  private static final int INIT_STATE_NONE = 101;
  private static final int INIT_STATE_DATA_SET = 102;
  private static final int INIT_STATE_MEDIA_PREPARED = 103;
  
  /**
   * Read in play() only when the data source is first set, so a change takes effect on the next
   * fresh preparation.
   */
  public static boolean USE_CROP_FITTING = false;
  
  private Context context = null;
  
  /**
   * Callbacks run on the thread that raised the event, whether a control call or a MediaPlayer
   * callback, while the listener list lock is held.
   */
  public static interface StatusChangeListener
  {
    public void onPlayerStart();
    /**
     * isStop is true when stop() ended playback and false when the track ran to its end without
     * repeat.
     */
    public void onPlayerEnd(boolean isStop);
    public void onPlayerStatusChanged();
  };
  
  /**
   * Guarded by its own monitor, separate from the lock on this that some control methods take.
   */
  private ArrayList<StatusChangeListener> statusChangeListeners = null;
  
  public PMMediaControlServices(Context context)
  {
    this.context = context;
    this.statusChangeListeners = new ArrayList<StatusChangeListener>();
  }
  
  /**
   * Adding the same listener twice has no effect, so each listener is notified once per event.
   */
  public void addStatusChangeListener(StatusChangeListener statusChangeListener)
  {
    synchronized(this.statusChangeListeners)
    {
      if (!this.statusChangeListeners.contains(statusChangeListener)) this.statusChangeListeners.add(statusChangeListener);
    }
  }
  
  public void removeStatusChangeListener(StatusChangeListener statusChangeListener)
  {
    synchronized(this.statusChangeListeners)
    {
      if (this.statusChangeListeners.contains(statusChangeListener)) this.statusChangeListeners.remove(statusChangeListener);
    }
  }
  
  private MediaPlayer mediaPlayer = null;
  private Uri uri = null;
  private float speed;
  private float volume;
  private boolean isMute;
  private boolean isIntervalMute;
  private boolean isRepeat;
  /**
   * A-B bounds in milliseconds; -1 or 0 disables a bound, since the checks require a value above
   * zero.
   */
  private int intervalRepeatStart;
  private int intervalRepeatEnd;
  /**
   * Set while an interval seek is pending, so ticks skip checking until onSeekComplete clears it.
   */
  private boolean inIntervalRepeatSeek;
  /**
   * Start offset in milliseconds, applied once preparation finishes.
   */
  private int from;
  private int initState;
  
  /**
   * Returns false for a null Uri and leaves any existing player untouched. Otherwise it resets the
   * settings, releases the old player and creates a new idle one with its listeners wired to this
   * object.
   */
  public boolean init(Uri uri, int from)
  {
    LogUtil.info("DCSMediaControlServices init()");
    
    if (uri == null) return false;
    
    this.uri = uri;
    this.speed = 1.0f;
    this.volume = 1.0f;
    this.isMute = false;
    this.isIntervalMute = false;
    this.isRepeat = false;
    this.intervalRepeatStart = -1;
    this.intervalRepeatEnd = -1;
    this.inIntervalRepeatSeek = false;
    this.from = from;
    
    // dispose() only releases the player and resets initState, so the fields set above survive it.
    dispose();
    this.initState = this.INIT_STATE_NONE;
    this.mediaPlayer = new MediaPlayer();
    
    this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    this.mediaPlayer.setOnErrorListener(this);
    this.mediaPlayer.setOnCompletionListener(this);
    this.mediaPlayer.setOnPreparedListener(this);
    this.mediaPlayer.setOnSeekCompleteListener(this);
    this.mediaPlayer.setOnTimedTextListener(this);
    this.mediaPlayer.setOnInfoListener(this);
    
    return true;
  }
  
  public boolean dispose()
  {
    LogUtil.info("DCSMediaControlServices dispose()");
    
    if (!this.isPlayerActivated()) return false;
    
    try
    {
      if (this.isMediaPrepared()) this.mediaPlayer.stop();
      this.mediaPlayer.release();
    }
    catch (Throwable ex)
    {
      LogUtil.error(ex);
    }
    this.initState = this.INIT_STATE_NONE;
    this.mediaPlayer = null;
    return true;
  }
  
  /**
   * Returns true while preparation is still pending, even though nothing plays until onPrepared
   * runs.
   */
  public boolean play()
  {
    LogUtil.info("DCSMediaControlServices play()");
    
    if (!this.isPlayerActivated()) return false;
    
    try
    {
      // On the first call after init or stop, sets the source and starts async preparation, and
      // playback begins in onPrepared. A call made while in DATA_SET matches neither branch and
      // only reapplies the volume.
      if (this.initState < this.INIT_STATE_DATA_SET)
      {
        mediaPlayer.setDataSource(this.context, this.uri);
        mediaPlayer.setVideoScalingMode((USE_CROP_FITTING ? MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING : MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT));
        this.initState = this.INIT_STATE_DATA_SET;
        mediaPlayer.prepareAsync();
      }
      else if (this.initState >= this.INIT_STATE_MEDIA_PREPARED)
      {
        // Also reached from onCompletion for repeat, where start on a finished track plays it
        // again from the beginning.
        this.mediaPlayer.start();
        this.fireOnPlayerStarted();
      }
      
      // Runs on every successful path, so the mute flags and volume apply to a new or restarted
      // player.
      this.controlVolume();
    }
    catch (Throwable ex)
    {
      LogUtil.error(ex);
      return false;
    }
    
    return true;
  }
  
  public boolean pause()
  {
    LogUtil.info("DCSMediaControlServices pause()");
    
    // The lock on this serializes pause, resume, stop, setDisplay and setSpeed with each other,
    // but not with play or the callbacks.
    synchronized (this)
    {
      if (!this.isPlaying()) return false;
      
      try
      {
        this.mediaPlayer.pause();
        this.fireonPlayerStatusChanged();
      }
      catch (Throwable ex)
      {
        LogUtil.error(ex);
        return false;
      }
      
      return true;
    }
  }
  
  public boolean resume()
  {
    LogUtil.info("DCSMediaControlServices resume()");
    
    synchronized (this)
    {
      if (!this.isMediaPrepared()) return false;
      if (this.isPlaying()) return false;
      
      try
      {
        this.mediaPlayer.start();
        this.fireonPlayerStatusChanged();
      }
      catch (Throwable ex)
      {
        LogUtil.error(ex);
        return false;
      }
      
      return true;
    }
  }
  
  public boolean stop()
  {
    LogUtil.info("DCSMediaControlServices stop()");

    synchronized (this)
    {
      if (!this.isMediaPrepared()) return false;
      
      try
      {
        this.mediaPlayer.stop();
        // reset returns the player to idle and initState goes back to NONE, so the next play()
        // sets the data source and prepares again instead of calling start.
        this.mediaPlayer.reset();
        this.initState = this.INIT_STATE_NONE;
        this.fireonPlayerEnd(true);
      }
      catch (Throwable ex)
      {
        LogUtil.error(ex);
        return false;
      }
      
      return true;
    }
  }

  /**
   * Must be called periodically from outside; A-B repeat is only enforced on these ticks.
   */
  public void workTickTimerTask()
  {
    this.checkPositionIntervalRepeat();
  }
  
  /**
   * Returns 0 when the media is not prepared or the player throws, so callers cannot tell the
   * start of the track from an unavailable position.
   */
  public int getCurrentPosition()
  {
    try
    {
      if (!this.isMediaPrepared()) return 0;
      
      return this.mediaPlayer.getCurrentPosition();
    }
    catch (Throwable ex)
    {
      LogUtil.error(ex);
      return 0;
    }
  }
  
  public int getDuration()
  {
    try
    {
      if (!this.isMediaPrepared()) return 0;
      
      return this.mediaPlayer.getDuration();
    }
    catch (Throwable ex)
    {
      LogUtil.error(ex);
      return 0;
    }
  }
  
  public boolean isPlayerActivated()
  {
    if (this.mediaPlayer == null) return false;
    return true;
  }
  
  public boolean isMediaPrepared()
  {
    if (!this.isPlayerActivated()) return false;
    if (this.initState == this.INIT_STATE_MEDIA_PREPARED) return true;
    return false;
  }
  
  public boolean isPlaying()
  {
    if (!this.isMediaPrepared()) return false;
    return this.mediaPlayer.isPlaying();
  }
  
  /**
   * Adds the offset to the current position and leaves range limits to seekTo, so seeking past
   * either end lands on that end.
   */
  public boolean seekBy(int sec)
  {
    LogUtil.info("DCSMediaControlServices seekBy() : " + sec);
    
    return this.seekTo(this.getCurrentPosition() + sec);
  }
  
  public boolean seekTo(int msec)
  {
    LogUtil.info("DCSMediaControlServices seekTo() : " + msec);
    
    try
    {
      if (!this.isMediaPrepared()) return false;
      
      // Clamped to the range from 0 to the duration: with a 60000 ms track, 75000 becomes 60000
      // and -200 becomes 0. Any exception makes the method return false.
      if (msec < 0) msec = 0;
      if (msec > this.mediaPlayer.getDuration()) msec = this.mediaPlayer.getDuration();
      
      this.mediaPlayer.seekTo(msec);
    }
    catch (Throwable ex)
    {
      return false;
    }
    
    return true;
  }
  
  public void setDisplay(SurfaceHolder surfaceHolder)
  {
    LogUtil.info("DCSMediaControlServices setDisplay() : " + (surfaceHolder != null));
  
    synchronized (this)
    {
      try
      {
        if (mediaPlayer != null)
        {
          // Keeps the screen on only while a surface is attached; passing null detaches the video
          // and drops that flag.
          mediaPlayer.setScreenOnWhilePlaying((surfaceHolder != null));
          mediaPlayer.setDisplay(surfaceHolder);
        }
      }
      catch (Throwable ex)
      {
        LogUtil.error(ex);
      }
    }
  }
  
  public void setSpeed(float speed)
  {
    LogUtil.info("DCSMediaControlServices setSpeed() : " + speed + ", " + Build.VERSION.SDK_INT);
    // Stored first, so that if the player is not ready yet, onPrepared applies it later through
    // setSpeedParams.
    this.speed = speed;
    
    synchronized (this)
    {
      if (this.mediaPlayer != null && this.initState >= this.INIT_STATE_DATA_SET) this.setSpeedParams();
    }
  }
  
  private void setSpeedParams()
  {
    // PlaybackParams exists from API 23; on older versions the speed is stored but never applied.
    if (Build.VERSION.SDK_INT >= 23)
    {
      try
      {
        PlaybackParams params = this.mediaPlayer.getPlaybackParams();
        if (params == null) params = new PlaybackParams();
        
        params.setSpeed(this.speed);
        this.mediaPlayer.setPlaybackParams(params);
      }
      catch (Throwable ex)
      {
        LogUtil.error(ex);
      }
    }
  }
  
  public float getVolume()
  {
    return this.volume;
  }
  
  public void setVolume(float volume)
  {
    LogUtil.info("DCSMediaControlServices setVolume() : " + volume);
    
    // Unchanged values are skipped, so repeated calls do not touch the player.
    if (this.volume == volume) return;
    
    this.volume = volume;
    this.controlVolume();
  }
  
  public void setMute(boolean mute)
  {
    if (this.isMute == mute) return;
    
    this.isMute = mute;
    this.controlVolume();
  }
  
  public boolean isMute()
  {
    return this.isMute;
  }
  
  /**
   * Kept separate from the user mute, so either flag silences output and clearing one leaves the
   * other in force.
   */
  public void setIntervalABMute(boolean mute)
  {
    if (this.isIntervalMute == mute) return;
    
    this.isIntervalMute = mute;
    this.controlVolume();
  }
  
  public void setRepeat(boolean isRepeat)
  {
    this.isRepeat = isRepeat;
  }
  
  public boolean isRepeat()
  {
    return this.isRepeat;
  }

  public void setIntervalRepeat(int startPosition, int endPosition)
  {
    this.intervalRepeatStart = startPosition;
    this.intervalRepeatEnd = endPosition;
  }
  
  /**
   * Opens a separate retriever on the same Uri for each call, whatever the player state.
   * Exceptions from setDataSource or frame extraction reach the caller, and the retriever is
   * released either way.
   */
  public Bitmap getThumbnail(long msec)
  {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      retriever.setDataSource(this.context, this.uri);
      return retriever.getFrameAtTime(msec);
    }
    finally
    {
      try
      {
        retriever.release();
      }
      catch (Throwable ex)
      {
        LogUtil.error(ex);
      }
    }
  }
  
  public int getVideoWidth()
  {
    try
    {
      if (this.isMediaPrepared()) return this.mediaPlayer.getVideoWidth();
    }
    catch (Throwable ex)
    {
      LogUtil.error(ex);
    }
    return 0;
  }

  public int getVideoHeight()
  {
    try
    {
      if (this.isMediaPrepared()) return this.mediaPlayer.getVideoHeight();
    }
    catch (Throwable ex)
    {
      LogUtil.error(ex);
    }
    return 0;
  }
  
  /**
   * The list is iterated directly under its lock, so a listener must not add or remove listeners
   * from inside a callback.
   */
  private void fireOnPlayerStarted()
  {
    synchronized(this.statusChangeListeners)
    {
      if (this.statusChangeListeners.size() > 0)
      {
        for (StatusChangeListener statusChangeListener : this.statusChangeListeners)
        {
          statusChangeListener.onPlayerStart();
        }
      }
    }
  }
  
  private void fireonPlayerEnd(boolean isStop)
  {
    synchronized(this.statusChangeListeners)
    {
      if (this.statusChangeListeners.size() > 0)
      {
        for (StatusChangeListener statusChangeListener : this.statusChangeListeners)
        {
          statusChangeListener.onPlayerEnd(isStop);
        }
      }
    }
  }
  
  private void fireonPlayerStatusChanged()
  {
    synchronized(this.statusChangeListeners)
    {
      if (this.statusChangeListeners.size() > 0)
      {
        for (StatusChangeListener statusChangeListener : this.statusChangeListeners)
        {
          statusChangeListener.onPlayerStatusChanged();
        }
      }
    }
  }

  /**
   * Either mute flag forces 0; otherwise the stored volume goes to both channels, so volume 0.6
   * with both flags off gives 0.6 left and right.
   */
  private void controlVolume()
  {
    float sampleVolume = this.volume;
    if (this.isIntervalMute) sampleVolume = 0.0f;
    if (this.isMute) sampleVolume = 0.0f;
    
    try
    {
      if (this.mediaPlayer != null) this.mediaPlayer.setVolume(sampleVolume, sampleVolume);
    }
    catch (Throwable ex)
    {
      LogUtil.error(ex);
    }
  }

  private boolean checkPositionIntervalRepeat()
  {
    if (!this.isMediaPrepared()) return false;
    // While a seek is still in flight the position is stale, so no new seek is issued and true is
    // reported.
    if (this.inIntervalRepeatSeek) return true;
    
    int currentPosition = this.getCurrentPosition();
    
    // Before A minus the tolerance, jump forward to A: with A=5000 and B=9000, position 4850 seeks
    // to 5000.
    if (this.intervalRepeatStart > 0 && currentPosition < this.intervalRepeatStart - this.INTERVAL_REPEAT_CHECK_TIME)
    {
      if (this.seekTo(this.intervalRepeatStart)) this.inIntervalRepeatSeek = true;
      return true;
    }
    
    // Past B plus the tolerance, loop back to A rather than to B: with B=9000, position 9150 seeks
    // to 5000, while 9050 waits for a later tick.
    if (this.intervalRepeatEnd > 0 && currentPosition > this.intervalRepeatEnd + this.INTERVAL_REPEAT_CHECK_TIME)
    {
      if (this.seekTo(this.intervalRepeatStart)) this.inIntervalRepeatSeek = true;
      return true;
    }
    
    return false;
  }

  @Override
  public void onPrepared(MediaPlayer player)
  {
    LogUtil.info("DCSMediaControlServices onPrepared()");
    
    // Seeks to the requested offset before marking the media prepared and starting, so playback
    // begins at from rather than at zero.
    this.mediaPlayer.seekTo(this.from);
    this.initState = this.INIT_STATE_MEDIA_PREPARED;
    
    try{
      this.mediaPlayer.start();
      // Applies any speed that was set before preparation finished.
      this.setSpeedParams();
      this.fireOnPlayerStarted();
    }
    catch (Throwable ex)
    {
      LogUtil.error(ex);
    }
  }
  
  @Override
  public void onSeekComplete(MediaPlayer player)
  {
    LogUtil.info("DCSMediaControlServices onSeekComplete()");
    
    if (this.inIntervalRepeatSeek)
    {
      // Records where the seek actually landed as the new A, so later ticks compare against the
      // real position.
      this.intervalRepeatStart = player.getCurrentPosition();
      this.inIntervalRepeatSeek = false;
    }
  }
  
  @Override
  public void onCompletion(MediaPlayer player)
  {
    LogUtil.info("DCSMediaControlServices onCompletion()");
    
    // With repeat on, play() finds the player prepared and restarts it, firing onPlayerStart
    // instead of onPlayerEnd.
    if (this.isRepeat)
    {
      this.play();
    }
    else
    {
      this.fireonPlayerEnd(false);
    }
  }

  @Override
  public void onTimedText(MediaPlayer player, TimedText text)
  {
    LogUtil.info("DCSMediaControlServices onTimedText() : " + text);
  }

  @Override
  public boolean onInfo(MediaPlayer player, int what, int extra)
  {
    LogUtil.info("DCSMediaControlServices onInfo() : " + what + ", " + extra);
    
    return false;
  }

  @Override
  public boolean onError(MediaPlayer player, int what, int extra)
  {
    LogUtil.info("DCSMediaControlServices onError() : " + what + ", " + extra);
    
    // Returning false marks the error as unhandled, and MediaPlayer then calls onCompletion, so an
    // error is reported like an end or triggers repeat.
    return false;
  }
}
