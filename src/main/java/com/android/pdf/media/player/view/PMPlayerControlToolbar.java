/*
 * Builds a media player control bar entirely in code, with one of two layouts: a video layout (a
 * seek bar with a bookmark overlay, transport buttons, an A/B interval selector, time labels,
 * mute, volume, subtitle, language and full-screen toggles) or a compact audio row ending in an
 * exit button. Every child view gets a fixed id, and later code finds it again with findViewById
 * rather than keeping a field for it. initView supplies the PMMediaControlServices and registers
 * this bar as its status listener. From then on, the player callbacks and periodic
 * workTickTimerTask calls refresh the bars, buttons and time labels. User input goes back out to
 * the service (play, seek, volume, repeat) or to the Viewer (subtitles, interval mute, full
 * screen). Bookmarks given through setExtraInfoData are drawn only once the overlay has a measured
 * size and the service reports a duration.
 */
package com.android.pdf.media.player.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.pdf.media.player.extra.ExtraInfo;
import com.android.pdf.media.player.res.BitmapServices;
import com.android.pdf.media.player.service.ExtraInfoServices;
import com.android.pdf.media.player.service.PMMediaControlServices;
import com.android.pdf.media.player.util.ScreenUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PMPlayerControlToolbar extends RelativeLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, PMMediaControlServices.StatusChangeListener, RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Shared counter that hands out view ids during class initialisation, in declaration order.
	 * ID_VIEW_PLAY_SEEKERBAR gets 1000, ID_VIEW_BOOKMARK 1001, and so on up to
	 * ID_VIEW_ROOT_CONTAINER at 1020. The constants are final, so a later change to VIEW_IDS does
	 * not alter them. Reordering the declarations only renumbers them, because all lookups go
	 * through the constants.
	 */
	public static int VIEW_IDS = 1000;
	public static final int ID_VIEW_PLAY_SEEKERBAR = VIEW_IDS++;
	public static final int ID_VIEW_BOOKMARK = VIEW_IDS++;
	public static final int ID_VIEW_PLAY = VIEW_IDS++;
	public static final int ID_VIEW_PAUSE = VIEW_IDS++;
	public static final int ID_VIEW_STOP = VIEW_IDS++;
	public static final int ID_VIEW_FORWARD = VIEW_IDS++;
	public static final int ID_VIEW_BACKWARD = VIEW_IDS++;
	public static final int ID_VIEW_INTERVAL_AB = VIEW_IDS++;
	public static final int ID_VIEW_INTERVAL_A = VIEW_IDS++;
	public static final int ID_VIEW_INTERVAL_B = VIEW_IDS++;
	public static final int ID_VIEW_PLAY_TIME = VIEW_IDS++;
	public static final int ID_VIEW_TOTOAL_TIME = VIEW_IDS++;
	public static final int ID_VIEW_INTERVAL_GROUP = VIEW_IDS++;
	public static final int ID_VIEW_MUTE = VIEW_IDS++;
	public static final int ID_VIEW_VOLUME_SEEKBAR = VIEW_IDS++;
	public static final int ID_VIEW_SUBTITLE = VIEW_IDS++;
	public static final int ID_VIEW_SUBTITLE_LANGUAGE = VIEW_IDS++;
	public static final int ID_VIEW_FULL_SCREEN = VIEW_IDS++;
	public static final int ID_VIEW_VOLUME = VIEW_IDS++;
	public static final int ID_VIEW_EXIT = VIEW_IDS++;
	public static final int ID_VIEW_ROOT_CONTAINER = VIEW_IDS++;
	/**
	 * Range of both volume seek bars, 0..1000. The service's float volume is multiplied by it for
	 * display and a bar position is divided by it before being sent back. For example, 0.35 shows
	 * as 350.
	 */
	private static final int VOLUME_DISPLAY_MAX = 1000;
	
	/**
	 * Receives interval-mute, subtitle, language and full-screen requests. It is null until
	 * initView runs, and each use is null-checked.
	 */
	private Viewer viewer;
	/**
	 * Set only by initView with a non-null argument. Every method that touches it checks for null
	 * first, so the bar does nothing before initView.
	 */
	private PMMediaControlServices controlServices;
	/**
	 * Chooses the layout in initLayout and the button drawable style in getImageButton. It must be
	 * assigned before any button is created, which is why initLayout sets it first.
	 */
	private boolean isVideo;
	private boolean ForceInvisible;
	/**
	 * When this list is null at the time setInvisibleButton's posted task runs, the subtitle and
	 * interval controls are hidden.
	 */
	private List<String> subtitleLanguage;
	private List<ExtraInfo> bookmarkInfos;
	/**
	 * Position in bookmarkInfos of the last tapped bookmark, or -1 for none. Tapping the same
	 * bookmark again sets it back to -1.
	 */
	private int idxBookmarkSelected;
	/**
	 * Makes updateBookmarkView build the markers at most once. It is set to true only after a
	 * successful build and reset to false by initView.
	 */
	private boolean isBookmarkViewUpdated;
	
	/**
	 * This constructor and every constructor below other than the Boolean one build the video
	 * layout.
	 */
	public PMPlayerControlToolbar(Context context) {
		super(context);
		initLayout(context, true);
	}
	
	/**
	 * The Boolean is unboxed when initLayout assigns the primitive field, so passing null throws a
	 * NullPointerException. Passing false selects the audio layout.
	 */
	public PMPlayerControlToolbar(Context context, Boolean isVideo) {
		super(context);
		initLayout(context, isVideo);
	}

	public PMPlayerControlToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout(context, true);
	}

	public PMPlayerControlToolbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLayout(context, true);
	}
	
	/**
	 * The four-argument RelativeLayout constructor exists only on newer API levels. The annotation
	 * only silences the lint check, so callers must not use this constructor on older platforms.
	 */
	@SuppressLint("NewApi")
	public PMPlayerControlToolbar(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		initLayout(context, true);
	}
	
	/**
	 * Must be called before the player starts so that onPlayerStart and the other callbacks reach
	 * this bar. A null service leaves any earlier one in place and registers nothing. Resetting
	 * the bookmark flag lets the next updateBookmarkView call redraw the markers.
	 */
	public void initView(PMMediaControlServices controlServices, Viewer viewer){
		if(controlServices != null) {
			this.controlServices = controlServices;
			this.controlServices.addStatusChangeListener(this);
		}
		this.viewer = viewer;
		isBookmarkViewUpdated = false;
	}
	
	/**
	 * Runs from every constructor, before initView, so viewer and controlServices are still null
	 * here. Any listener that fires while the layout is being built therefore forwards nothing.
	 */
	private void initLayout(Context context, Boolean isVideo){
		this.isVideo = isVideo;
		if(isVideo){
			@SuppressWarnings("unused")
			int height = (int)ScreenUtils.convertDpToPixel(context, 50);
			int buttonSize = (int)ScreenUtils.convertDpToPixel(context, 35);
			int smallButtonSize = (int)ScreenUtils.convertDpToPixel(context, 30);
			int radioButtonSize = (int)ScreenUtils.convertDpToPixel(context, 45);
			int muteButtonSize = (int)ScreenUtils.convertDpToPixel(context, 25);
			int volumeBarSize = (int)ScreenUtils.convertDpToPixel(context, 35);
			int intervalRadioButtonSize = (int)ScreenUtils.convertDpToPixel(context, 63);
			int buttonPadding = (int)ScreenUtils.convertDpToPixel(context, 5);
			int smallMargin = (int)ScreenUtils.convertDpToPixel(context, 4);
			int four = (int) ScreenUtils.convertDpToPixel(context, 1);
			int two = (int) ScreenUtils.convertDpToPixel(context, 2);
			int twoFontSize = (int) ScreenUtils.convertDpToPixel(context, 8);
			
			// Devices that the property check does not report as tablets get smaller sizes, for
			// example 28dp buttons instead of 35dp. This check launches a process each time a
			// video toolbar is constructed.
			if(!checkTabletDeviceWithProperties()){
				height = (int)ScreenUtils.convertDpToPixel(context, 40);
				buttonSize = (int)ScreenUtils.convertDpToPixel(context, 28);
				smallButtonSize = (int)ScreenUtils.convertDpToPixel(context, 24);
				radioButtonSize = (int)ScreenUtils.convertDpToPixel(context, 36);
				muteButtonSize = (int)ScreenUtils.convertDpToPixel(context, 20);
				volumeBarSize = (int)ScreenUtils.convertDpToPixel(context, 28);
				intervalRadioButtonSize = (int)ScreenUtils.convertDpToPixel(context, 50);
				buttonPadding = (int)ScreenUtils.convertDpToPixel(context, 3);
				smallMargin = (int)ScreenUtils.convertDpToPixel(context, 1);
				four = (int) ScreenUtils.convertDpToPixel(context, 1);
				two = (int) ScreenUtils.convertDpToPixel(context, 1);
				twoFontSize = (int) ScreenUtils.convertDpToPixel(context, 4);
			}
			
			/* Layout ViewGroup */
			LinearLayout playLayout = new LinearLayout(context);
			// Stacks two rows vertically: the seek bar row on top and the dark control row
			// underneath.
			playLayout.setOrientation(LinearLayout.VERTICAL);
			addView(playLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			// The FrameLayout lets the bookmark layer lie directly over the play seek bar, so
			// marker x-positions line up with the bar's timeline. The layer is added second, so it
			// draws above the bar.
			FrameLayout seekbarLayout = new FrameLayout(context);
			playLayout.addView(seekbarLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			/* Play Seekbar */
			SeekBar playSeekbar = new android.widget.SeekBar(context, null, android.R.attr.progressBarStyleHorizontal);
			playSeekbar.setId(ID_VIEW_PLAY_SEEKERBAR);
			playSeekbar.setOnSeekBarChangeListener(this);
			FrameLayout.LayoutParams sekkParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			// The top margin is 10 raw pixels, not dp, so it does not scale with screen density.
			sekkParams.setMargins(0, 10, 0, 0);
			seekbarLayout.addView(playSeekbar, sekkParams);
			
			RelativeLayout bookMarkView = new RelativeLayout(context);
			bookMarkView.setId(ID_VIEW_BOOKMARK);
			seekbarLayout.addView(bookMarkView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			
			/* Bottom Layout */
			LinearLayout playControllerLayout = new LinearLayout(context);
			playControllerLayout.setBackgroundColor(Color.DKGRAY);
			playControllerLayout.setPadding(buttonPadding, 0, buttonPadding, 0); 
			playControllerLayout.setGravity(Gravity.CENTER_VERTICAL);
			playLayout.addView(playControllerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			/* Play Button */
			ImageButton playButton = getImageButton(context, "btn_player_play", ID_VIEW_PLAY);
			// Play and pause occupy the same slot. Pause starts GONE, and updateControllers(false)
			// shows exactly one of the two depending on isPlaying.
			LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
			playParams.setMargins(buttonPadding, buttonPadding, 0, buttonPadding); 
			playControllerLayout.addView(playButton, playParams);
			
			/* Pause Button */
			ImageButton pauseButton = getImageButton(context, "btn_player_pause", ID_VIEW_PAUSE);
			pauseButton.setVisibility(GONE);
			LinearLayout.LayoutParams pausePrarams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
			pausePrarams.setMargins(buttonPadding, buttonPadding, 0, buttonPadding); 
			playControllerLayout.addView(pauseButton, pausePrarams);
			
			/* Stop Button */
			ImageButton stopButton = getImageButton(context, "btn_player_stop", ID_VIEW_STOP);
			LinearLayout.LayoutParams stopParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
			stopParams.setMargins(smallMargin, buttonPadding, 0, buttonPadding); 
			playControllerLayout.addView(stopButton, stopParams);
			
			/* Rewind Button */
			ImageButton backwardButton = getImageButton(context, "btn_player_backward", ID_VIEW_BACKWARD);
			LinearLayout.LayoutParams backwardParams = new LinearLayout.LayoutParams(smallButtonSize, smallButtonSize);
			backwardParams.setMargins(four, buttonPadding, 0, buttonPadding); 
			playControllerLayout.addView(backwardButton, backwardParams);
			
			/* FF Button */
			ImageButton forwardButton = getImageButton(context, "btn_player_forward", ID_VIEW_FORWARD);
			LinearLayout.LayoutParams forwardParams = new LinearLayout.LayoutParams(smallButtonSize, smallButtonSize);
			forwardParams.setMargins(four, buttonPadding, 0, buttonPadding); 
			playControllerLayout.addView(forwardButton, forwardParams);
			
			/* Interval Radio Button */
			RadioGroup intervalRadioGroup = new RadioGroup(context);
			intervalRadioGroup.setOrientation(LinearLayout.HORIZONTAL);
			intervalRadioGroup.setId(ID_VIEW_INTERVAL_GROUP);
			playControllerLayout.addView(intervalRadioGroup);
			
			// getRadioButton sets no id or listener, so each radio gets its id here and the group
			// listener handles selection.
			RadioButton intervalRadio_AB = getRadioButton(context, "btn_iplayer_stening_A_B");
			intervalRadio_AB.setId(ID_VIEW_INTERVAL_AB);
			intervalRadio_AB.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
			RadioGroup.LayoutParams intervalParams_AB = new RadioGroup.LayoutParams(intervalRadioButtonSize, radioButtonSize);
			intervalParams_AB.setMargins(two, buttonPadding, 0, buttonPadding); 
			intervalRadioGroup.addView(intervalRadio_AB, intervalParams_AB);
			
			RadioButton intervalRadio_A = getRadioButton(context, "btn_iplayer_stening_A");
			intervalRadio_A.setId(ID_VIEW_INTERVAL_A);
			intervalRadio_A.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
			RadioGroup.LayoutParams intervalParams_A = new RadioGroup.LayoutParams(radioButtonSize, radioButtonSize);
			intervalParams_A.setMargins(four, buttonPadding, 0, buttonPadding); 
			intervalRadioGroup.addView(intervalRadio_A, intervalParams_A);
			
			RadioButton intervalRadio_B = getRadioButton(context, "btn_iplayer_stening_B");
			intervalRadio_B.setId(ID_VIEW_INTERVAL_B);
			intervalRadio_B.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
			RadioGroup.LayoutParams intervalParams_B = new RadioGroup.LayoutParams(radioButtonSize, radioButtonSize);
			intervalParams_B.setMargins(four, buttonPadding, two, buttonPadding); 
			intervalRadioGroup.addView(intervalRadio_B, intervalParams_B);
			// The default is checked before the listener is attached, so this initial selection
			// does not reach onCheckedChanged.
			intervalRadioGroup.check(ID_VIEW_INTERVAL_AB);
			intervalRadioGroup.setOnCheckedChangeListener(this);
			
			/* Time */
			TextView playTimeView = getTimeTextView(context, "", Color.WHITE, ID_VIEW_PLAY_TIME);
			playTimeView.setTextSize(twoFontSize);
			playControllerLayout.addView(playTimeView);
			TextView totalTimeView = getTimeTextView(context, "/", Color.LTGRAY, ID_VIEW_TOTOAL_TIME);
			totalTimeView.setTextSize(twoFontSize);
			// A weight of 1 makes the total-time label take all the leftover width. This pushes
			// the mute, volume, subtitle and full-screen controls to the right edge.
			playControllerLayout.addView(totalTimeView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));

			/* Volume */
			CheckBox muteButton = getMuteCheckBox(context, "btn_player_sound", ID_VIEW_MUTE);
			LinearLayout.LayoutParams muteParams = new LinearLayout.LayoutParams(muteButtonSize, muteButtonSize);
			muteParams.setMargins(buttonPadding, buttonPadding, four, buttonPadding); 
			playControllerLayout.addView(muteButton, muteParams);
			
			SeekBar volumeSeekbar = new android.widget.SeekBar(context, null, android.R.attr.progressBarStyleHorizontal);
			volumeSeekbar.setId(ID_VIEW_VOLUME_SEEKBAR);
			volumeSeekbar.setOnSeekBarChangeListener(this);
			// Both the max and the initial progress are set here, so the bar shows full volume
			// until the first updateControllers call reads the real value.
			volumeSeekbar.setMax(VOLUME_DISPLAY_MAX);
			volumeSeekbar.setProgress(VOLUME_DISPLAY_MAX);
			LinearLayout.LayoutParams volumeParams = new LinearLayout.LayoutParams(volumeBarSize, LayoutParams.WRAP_CONTENT);
			volumeParams.gravity = Gravity.CENTER_VERTICAL;
			playControllerLayout.addView(volumeSeekbar, volumeParams);	
			
			/* Subtitle */
			CheckBox subtitleButton = getSubtitleCheckBox(context, "btn_player_subtitle", ID_VIEW_SUBTITLE);
			LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(muteButtonSize, muteButtonSize);
			subtitleParams.setMargins(smallMargin, buttonPadding, smallMargin, buttonPadding); 
			playControllerLayout.addView(subtitleButton, subtitleParams);
			// The listener is already attached, so this fires onCheckedChanged, which maps checked
			// to setShowSubtitle(false). Because viewer is still null during construction, the
			// change reaches nothing until the user toggles the box.
			subtitleButton.setChecked(true);
			
			CheckBox subtitleLanguageButton = getLanguageCheckBox(context, "btn_iplayer_stening", ID_VIEW_SUBTITLE_LANGUAGE);
			LinearLayout.LayoutParams subtitleLanguageParams = new LinearLayout.LayoutParams(muteButtonSize, muteButtonSize);
			subtitleLanguageParams.setMargins(0, buttonPadding, smallMargin, buttonPadding); 
			playControllerLayout.addView(subtitleLanguageButton, subtitleLanguageParams);
			
			/* Full Screen Button */
			CheckBox fullscreenButton = getFullScreenCheckBox(context, "btn_player", ID_VIEW_FULL_SCREEN);
			LinearLayout.LayoutParams fullscreenParams = new LinearLayout.LayoutParams(muteButtonSize, muteButtonSize);
			fullscreenParams.setMargins(0, buttonPadding, buttonPadding, buttonPadding); 
			playControllerLayout.addView(fullscreenButton, fullscreenParams);

		} else {
			int sound_width = (int)ScreenUtils.convertDpToPixel(context, 20);
			int five = (int)ScreenUtils.convertDpToPixel(context, 9);
			int width = (int)ScreenUtils.convertDpToPixel(context, 31);

			/** background **/
			FrameLayout background = new FrameLayout(context);
			// The background frame fills the toolbar. The control row inside it is pinned to the
			// bottom at a height of 31dp.
			addView(background, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

			/** root layout **/
			LinearLayout rootView = new LinearLayout(context);
			rootView.setId(ID_VIEW_ROOT_CONTAINER);
			// getBitmapDrawable returns null when the icon is missing, and setting a null
			// background leaves the row without one.
			rootView.setBackground(getBitmapDrawable(context, "background_sound"));
			rootView.setGravity(Gravity.CENTER_VERTICAL);
			rootView.setOrientation(LinearLayout.HORIZONTAL);
			FrameLayout.LayoutParams rootViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, width);
			rootViewParams.gravity = Gravity.BOTTOM;
			background.addView(rootView, rootViewParams);

			/** play button **/
			ImageButton playButton = getImageButton(context, "btn_play_sound", ID_VIEW_PLAY);
			LinearLayout.LayoutParams playButtonParams = new LinearLayout.LayoutParams(sound_width, sound_width);
			playButtonParams.setMargins(five, 0, 0, 0);
			rootView.addView(playButton, playButtonParams);

			/** pause button **/
			ImageButton pauseButton = getImageButton(context, "btn_pause_sound", ID_VIEW_PAUSE);
			pauseButton.setVisibility(GONE);
			LinearLayout.LayoutParams pauseButtonParams = new LinearLayout.LayoutParams(sound_width, sound_width);
			pauseButtonParams.setMargins(five, 0, 0, 0);
			rootView.addView(pauseButton, pauseButtonParams);

			/** stop button **/
			ImageButton stopButton = getImageButton(context, "btn_stop_sound", ID_VIEW_STOP);
			LinearLayout.LayoutParams stopButtonParams = new LinearLayout.LayoutParams(sound_width, sound_width);
			stopButtonParams.setMargins(five, 0, 0, 0);
			rootView.addView(stopButton, stopButtonParams);

			/** progress bar **/
			SeekBar progressBar = new android.widget.SeekBar(context, null, android.R.attr.progressBarStyleHorizontal);
			// It reuses the video seek bar's id so that initProgreesBar, updateControllers and
			// onStopTrackingTouch work the same in both layouts.
			progressBar.setId(ID_VIEW_PLAY_SEEKERBAR);
			progressBar.setOnSeekBarChangeListener(this);
			LinearLayout.LayoutParams progressBarParams = new LinearLayout.LayoutParams((int)ScreenUtils.convertDpToPixel(context, 60), RelativeLayout.LayoutParams.WRAP_CONTENT);
			progressBarParams.setMargins(five, 0, five, 0);
			rootView.addView(progressBar, progressBarParams);

			/** progress time **/
			TextView time1 = getTimeTextView(context, "", Color.WHITE, ID_VIEW_PLAY_TIME);
			time1.setTextSize(8);
			time1.setGravity(Gravity.CENTER_VERTICAL);
			rootView.addView(time1, new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

			/** duration time **/
			TextView time2 = getTimeTextView(context, "/", Color.LTGRAY, ID_VIEW_TOTOAL_TIME);
			time2.setTextSize(8);
			time2.setGravity(Gravity.CENTER_VERTICAL);
			rootView.addView(time2, new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

			/** empty view **/
			View emptyView = new View(context);
			// A weighted empty view takes the leftover width, which pushes the sound bar and exit
			// button to the right.
			rootView.addView(emptyView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));

			/** sound bar **/
			SeekBar soundBar = new android.widget.SeekBar(context, null, android.R.attr.progressBarStyleHorizontal);
			// It shares the video volume bar's id and its 0..1000 range, so the same update and
			// release code drives it.
			soundBar.setId(ID_VIEW_VOLUME_SEEKBAR);
			soundBar.setOnSeekBarChangeListener(this);
			soundBar.setMax(VOLUME_DISPLAY_MAX);
			soundBar.setProgress(VOLUME_DISPLAY_MAX);
			LinearLayout.LayoutParams soundBarParams = new LinearLayout.LayoutParams((int)ScreenUtils.convertDpToPixel(context, 40), LayoutParams.WRAP_CONTENT);
			soundBarParams.gravity = Gravity.CENTER_VERTICAL;
			soundBarParams.setMargins(0, 0, five, 0);
			rootView.addView(soundBar, soundBarParams);

			/** exit button **/
			ImageButton exitButton = getImageButton(context, "btn_exit_sound", ID_VIEW_EXIT);
			LinearLayout.LayoutParams exitButtonParams = new LinearLayout.LayoutParams(sound_width, sound_width);
			exitButtonParams.setMargins(0, 0, five, 0);
			rootView.addView(exitButton, exitButtonParams);
		}
	}

	/**
	 * Keeps the given lists, resets the bookmark selection and tries to draw the markers right
	 * away. If the overlay is not measured yet or the duration is unknown, the attempt returns
	 * early and onPlayerStart retries. Once markers have been drawn, new data is not shown until
	 * initView clears the flag.
	 */
	public void setExtraInfoData(ArrayList<String> subtitleLanguage, ArrayList<ExtraInfo> bookmarkInfos){
		this.subtitleLanguage = subtitleLanguage;
		this.bookmarkInfos = bookmarkInfos;
		idxBookmarkSelected = -1;
		updateBookmarkView();
	}

	/**
	 * Meant for periodic calls. It refreshes only the seek bars (onlySeekbar is true) and the time
	 * labels, not play/pause visibility. updateControllers sets progress on the calling thread,
	 * while updateTime posts its text change to the view's queue.
	 */
	public void workTickTimerTask() {
		updateControllers(true);
		updateTime();
	}

	/**
	 * Posted so it runs on the UI thread. subtitleLanguage is tested when the task runs, not when
	 * this method is called. These ids exist only in the video layout.
	 */
	public void setInvisibleButton(){
		post(new Runnable() {		
			@Override
			public void run() {
				if(subtitleLanguage == null){
					findViewById(ID_VIEW_SUBTITLE).setVisibility(GONE);
					findViewById(ID_VIEW_SUBTITLE_LANGUAGE).setVisibility(GONE);
					findViewById(ID_VIEW_INTERVAL_GROUP).setVisibility(GONE);
				}
			}
		});
		
	}

	/**
	 * Hides only the subtitle language toggle, on the UI thread via post. This id exists only in
	 * the video layout.
	 */
	public void setInvisibleSubtitleButton(){
		post(new Runnable() {		
			@Override
			public void run() {
				findViewById(ID_VIEW_SUBTITLE_LANGUAGE).setVisibility(GONE);
			}
		});
		
	}

	/**
	 * Hides the whole A/B/AB radio group at once, on the UI thread.
	 */
	public void setInvisibleIntervalGroupButton(){
		post(new Runnable() {		
			@Override
			public void run() {
				findViewById(ID_VIEW_INTERVAL_GROUP).setVisibility(GONE);
			}
		});
		
	}

	/**********************************
	 * View
	 **********************************/
	private ImageButton getImageButton(Context context, String iconName, int id){
		StateListDrawable drawable = new StateListDrawable();
		BitmapDrawable normal = getBitmapDrawable(context, iconName+"_nor");
		if(normal != null){
			drawable.addState(new int[] {-android.R.attr.state_pressed, android.R.attr.state_enabled}, normal);
		}
		BitmapDrawable pressed = getBitmapDrawable(context, iconName+"_pre");
		if(pressed != null){
			drawable.addState(new int[] {android.R.attr.state_pressed, android.R.attr.state_enabled}, pressed);
		}
		
		ImageButton imageButton = new ImageButton(context);
		imageButton.setImageDrawable(null);
		if(!isVideo) {
			imageButton.setBackground(getBitmapDrawable(context, iconName));
		} else {
			imageButton.setBackground(drawable);
		}
		imageButton.setId(id);
		imageButton.setOnClickListener(this);
		
		return imageButton;
	}
	
	/**
	 * The state list has three entries: "_nor" when unchecked and not pressed, "_pre" when
	 * unchecked and pressed, and "_sel" when checked and not pressed. StateListDrawable uses the
	 * first entry whose conditions match.
	 */
	private RadioButton getRadioButton(Context context, String iconName){
		StateListDrawable drawable = new StateListDrawable();
		BitmapDrawable normal = getBitmapDrawable(context, iconName+"_nor");
		if(normal != null){
			drawable.addState(new int[] {-android.R.attr.state_pressed, -android.R.attr.state_checked}, normal);
		}
		BitmapDrawable pressed = getBitmapDrawable(context, iconName+"_pre");
		if(pressed != null){
			drawable.addState(new int[] {android.R.attr.state_pressed, -android.R.attr.state_checked}, pressed);
		}
		BitmapDrawable checked = getBitmapDrawable(context, iconName+"_sel");
		if(checked != null){
			drawable.addState(new int[] {-android.R.attr.state_pressed, android.R.attr.state_checked}, checked);
		}
		
		RadioButton radioButton = new RadioButton(context);
		// A transparent button drawable removes the standard radio circle, so only the background
		// image marks the state.
		radioButton.setButtonDrawable(android.R.color.transparent);
		radioButton.setBackground(drawable);
		
		return radioButton;
	}
	
	private TextView getTimeTextView(Context context, String timeString, int textColor, int id){
		TextView textView = new TextView(context);
		// Every label starts from its prefix plus the formatted zero time, giving "00:00" or
		// "/00:00".
		textView.setText(timeString+getFormattedTime(0));
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setTextColor(textColor);
		textView.setId(id);
		
		return textView;
	}
	
	/**
	 * Unchecked shows the "_on" images and checked shows the "_off" images. This matches
	 * onCheckedChanged, which passes isChecked straight to setMute.
	 */
	private CheckBox getMuteCheckBox(Context context, String iconName, int id){
		StateListDrawable drawable = new StateListDrawable();
		BitmapDrawable onNormalDrawable = getBitmapDrawable(context, iconName+"_on_nor");
		if(onNormalDrawable != null){
			drawable.addState(new int[] {-android.R.attr.state_pressed, -android.R.attr.state_checked}, onNormalDrawable);
		}
		BitmapDrawable onPressedDrawable = getBitmapDrawable(context, iconName+"_on_pre");
		if(onPressedDrawable != null){
			drawable.addState(new int[] {android.R.attr.state_pressed, -android.R.attr.state_checked}, onPressedDrawable);
		}
		BitmapDrawable offNormalDrawable = getBitmapDrawable(context, iconName+"_off_nor");
		if(offNormalDrawable != null){
			drawable.addState(new int[] {-android.R.attr.state_pressed, android.R.attr.state_checked}, offNormalDrawable);
		}
		BitmapDrawable offPressedDrawable = getBitmapDrawable(context, iconName+"_off_pre");
		if(offPressedDrawable != null){
			drawable.addState(new int[] {android.R.attr.state_pressed, android.R.attr.state_checked}, offPressedDrawable);
		}
		
		CheckBox checkBox = new CheckBox(context);
		checkBox.setButtonDrawable(android.R.color.transparent);
		checkBox.setBackground(drawable);
		checkBox.setOnCheckedChangeListener(this);
		checkBox.setId(id);
		return checkBox; 
	}

	/**
	 * The entries are checked in order: unchecked and not pressed, then pressed in any checked
	 * state, then checked and not pressed. So "_pre" shows during any press.
	 */
	private CheckBox getSubtitleCheckBox(Context context, String iconName, int id){
		StateListDrawable drawable = new StateListDrawable();
		BitmapDrawable onNormalDrawable = getBitmapDrawable(context, iconName+"_nor");
		if(onNormalDrawable != null){
			drawable.addState(new int[] {-android.R.attr.state_pressed, -android.R.attr.state_checked}, onNormalDrawable);
		}	
		BitmapDrawable onPressedDrawable = getBitmapDrawable(context, iconName+"_pre");
		if(onPressedDrawable != null){
			drawable.addState(new int[] {android.R.attr.state_pressed}, onPressedDrawable);
		}
		BitmapDrawable offNormalDrawable = getBitmapDrawable(context, iconName+"_off_nor");
		if(offNormalDrawable != null){
			drawable.addState(new int[] {-android.R.attr.state_pressed, android.R.attr.state_checked}, offNormalDrawable);
		}	
		CheckBox checkBox = new CheckBox(context);
		checkBox.setButtonDrawable(android.R.color.transparent);
		checkBox.setBackground(drawable);
		checkBox.setOnCheckedChangeListener(this);
		checkBox.setId(id);
		return checkBox; 
	}

	/**
	 * Only two images, chosen by checked state and with no pressed variant. The checked state
	 * selects index 1 of FILE_LANGUAGE in onCheckedChanged.
	 */
	private CheckBox getLanguageCheckBox(Context context, String iconName, int id){
		StateListDrawable drawable = new StateListDrawable();
		BitmapDrawable onNormalDrawable = getBitmapDrawable(context, iconName+"_ENG_pre");
		if(onNormalDrawable != null){
			drawable.addState(new int[] {-android.R.attr.state_pressed, -android.R.attr.state_checked}, onNormalDrawable);
		}	
		BitmapDrawable onPressedDrawable = getBitmapDrawable(context, iconName+"_KOR_nor");
		if(onPressedDrawable != null){
			drawable.addState(new int[] {-android.R.attr.state_pressed, android.R.attr.state_checked}, onPressedDrawable);
		}	
		CheckBox checkBox = new CheckBox(context);
		checkBox.setButtonDrawable(android.R.color.transparent);
		checkBox.setBackground(drawable);
		checkBox.setOnCheckedChangeListener(this);
		checkBox.setId(id);
		return checkBox; 
	}

	/**
	 * Unchecked shows the "_fullscreen" images and checked shows the "_windowed" ones. Checked is
	 * passed as true to requestFullScreen.
	 */
	private CheckBox getFullScreenCheckBox(Context context, String iconName, int id){
		StateListDrawable drawable = new StateListDrawable();
		BitmapDrawable onNormalDrawable = getBitmapDrawable(context, iconName+"_fullscreen_nor");
		if(onNormalDrawable != null){
			drawable.addState(new int[] {-android.R.attr.state_pressed, -android.R.attr.state_checked}, onNormalDrawable);
		}
		BitmapDrawable onPressedDrawable = getBitmapDrawable(context, iconName+"_fullscreen_pre");
		if(onPressedDrawable != null){
			drawable.addState(new int[] {android.R.attr.state_pressed, -android.R.attr.state_checked}, onPressedDrawable);
		}
		BitmapDrawable offNormalDrawable = getBitmapDrawable(context, iconName+"_windowed_nor");
		if(offNormalDrawable != null){
			drawable.addState(new int[] {-android.R.attr.state_pressed, android.R.attr.state_checked}, offNormalDrawable);
		}
		BitmapDrawable offPressedDrawable = getBitmapDrawable(context, iconName+"_windowed_pre");
		if(offPressedDrawable != null){
			drawable.addState(new int[] {android.R.attr.state_pressed, android.R.attr.state_checked}, offPressedDrawable);
		}
		
		CheckBox checkBox = new CheckBox(context);
		checkBox.setButtonDrawable(android.R.color.transparent);
		checkBox.setBackground(drawable);
		checkBox.setOnCheckedChangeListener(this);
		checkBox.setId(id);
		return checkBox; 
	}
	
	/**
	 * Returns null when BitmapServices has no icon under this name. The state-list builders skip
	 * null images instead of adding empty states.
	 */
	private BitmapDrawable getBitmapDrawable(Context context, String iconName){
		Bitmap bitmap = BitmapServices.getIcon(iconName);
		if(bitmap == null)
			return null;
		
		return new BitmapDrawable(context.getResources(), bitmap);
	}
	
	/**
	 * Sets the seek bar maximum to the duration in milliseconds, so progress equals the playback
	 * position. For example, a max of 180000 puts a position of 90000 at the halfway point.
	 */
	private void initProgreesBar(){
		if(controlServices != null) {
			SeekBar playSeekbar = (SeekBar)findViewById(ID_VIEW_PLAY_SEEKERBAR);
			playSeekbar.setMax(controlServices.getDuration());
		}
	}
	
	/**
	 * The periodic tick passes true and only moves the bars. Player callbacks pass false, which
	 * also shows pause while playing and play otherwise.
	 */
	private void updateControllers(boolean onlySeekbar){
		if(controlServices != null) {
			if(!onlySeekbar){
				findViewById(ID_VIEW_PLAY).setVisibility(controlServices.isPlaying()?GONE:VISIBLE);
				findViewById(ID_VIEW_PAUSE).setVisibility(controlServices.isPlaying()?VISIBLE:GONE);
			}		
			SeekBar playSeekbar = (SeekBar)findViewById(ID_VIEW_PLAY_SEEKERBAR);
			playSeekbar.setProgress(controlServices.getCurrentPosition());
			SeekBar volumeSeekbar = (SeekBar)findViewById(ID_VIEW_VOLUME_SEEKBAR);
			// The cast truncates: a volume of 0.3456 becomes progress 345.
			volumeSeekbar.setProgress((int) (controlServices.getVolume()*VOLUME_DISPLAY_MAX));
		}
	}
	
	private void updateTime(){
		if(controlServices != null){
			// Both values are read on the caller's thread and captured as finals, so the posted
			// task shows the values from this moment.
			final int current = controlServices.getCurrentPosition();
			final int total = controlServices.getDuration();
			
			post(new Runnable() {
				@Override
				public void run() {
					((TextView)findViewById(ID_VIEW_PLAY_TIME)).setText(getFormattedTime(current));
					((TextView)findViewById(ID_VIEW_TOTOAL_TIME)).setText("/"+getFormattedTime(total));
				}
			});
		}
	}
	
	/**
	 * Converts milliseconds to "mm:ss". Minutes wrap at 60, so hours are dropped: 3725000 ms is
	 * 3725 s, giving second 5 and minute 62 % 60 = 2, so "02:05".
	 */
	private String getFormattedTime(int time){
		int second = (time/1000)%60;
		int min = (time/(1000*60))%60;
		
		return String.format("%02d:%02d", min, second);
	}
	
	/**
	 * Each early return leaves the flag false so that a later call can try again. That happens in
	 * the audio layout (no overlay), before the first measure pass, before the duration is known,
	 * and when there are no bookmarks. onPlayerStart posts a call so that it runs after pending
	 * layout.
	 */
	private void updateBookmarkView() {
		if (isBookmarkViewUpdated) return;
		RelativeLayout bookmarkLayout = (RelativeLayout)findViewById(ID_VIEW_BOOKMARK);
		if (bookmarkLayout == null) return;
		
		int bookmarkViewWidth = bookmarkLayout.getWidth();
		int bookmarkViewHeight = bookmarkLayout.getHeight();
		if (bookmarkViewWidth <= 0 || bookmarkViewHeight <= 0) return;
		
		int totalMilliSecond = controlServices != null ? controlServices.getDuration() : 0;
		if (totalMilliSecond <= 0) return;
		if (bookmarkInfos == null || bookmarkInfos.size() == 0)	return;

		bookmarkLayout.removeAllViews();
		// Scales time to overlay pixels. For example, a 600 px overlay over 300000 ms gives 0.002
		// px per ms, so 150000 ms lands at x = 300.
		float milliToPixel = (float) bookmarkViewWidth / totalMilliSecond;
		float repeatBookmarkViewHeightOffset = 10;
		float xPos; 
		float ypos;
		
		// The loop reuses bookmarkViewWidth and bookmarkViewHeight for each marker's size. The
		// scale factor was computed before the loop, so overwriting them here does not affect it.
		for(ExtraInfo info: bookmarkInfos) {
			View bookmarkView;
			// A "REP" entry becomes a blue bar from timeStart to timeEnd that starts 10 px below
			// the top. For example, 60000..90000 ms at 0.002 px per ms gives a 60 px wide bar at x
			// = 120.
			if ("REP".equals(info.identifier)) {
				bookmarkView = new View(getContext());
				bookmarkView.setBackgroundColor(Color.BLUE);
				
				bookmarkViewWidth = (int) ((info.timeEnd - info.timeStart) * milliToPixel);
				xPos = info.timeStart * milliToPixel;
				ypos = repeatBookmarkViewHeightOffset;
				bookmarkViewHeight = (int) (bookmarkLayout.getHeight() - repeatBookmarkViewHeightOffset);
				
			} else {
				// Any other entry becomes the bookmark icon, scaled to the overlay height with its
				// aspect ratio kept and centred on timeStart. For example, a 20x40 icon at a
				// height of 30 is 15 wide, so at 150000 ms its left margin is (int)(300 - 7.5) =
				// 292.
				ImageView imageView = new ImageView(getContext());
				Bitmap b = BitmapServices.getIcon("icon_player_bookmark");
				imageView.setImageBitmap(b);
				bookmarkViewHeight = bookmarkLayout.getHeight();
				
				bookmarkViewWidth =  b.getWidth ()* bookmarkViewHeight / b.getHeight();
				xPos = info.timeStart * milliToPixel - bookmarkViewWidth/2.0f;
				ypos = 0;
				bookmarkView = imageView;
			}
			
			// selcetBookmark uses this tag as a position in bookmarkInfos. It therefore points at
			// this entry only when the index values count from 1 in list order.
			bookmarkView.setTag(info.index -1);
			bookmarkView.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View view) {
					selcetBookmark(view, (Integer)view.getTag());
				}
			});
			LayoutParams paramLayout = new RelativeLayout.LayoutParams(bookmarkViewWidth, bookmarkViewHeight);	
			paramLayout.setMargins((int)xPos, (int)ypos, 0, 0);
			bookmarkLayout.addView(bookmarkView, paramLayout);
		}
		isBookmarkViewUpdated = true;
	}
	
	/**
	 * A "REP" tap turns repeat on for that span and marks it red. Tapping the same one again sends
	 * (-1, -1) and turns it blue. Any other bookmark seeks to its start. For example, tapping REP
	 * at position 2 sets red, repeat on and idx 2, and a second tap sets blue, repeat off and idx
	 * -1.
	 */
	private void selcetBookmark(View view, int idx) {
		if (bookmarkInfos == null || bookmarkInfos.size() < idx) return;
		
		ExtraInfo info = bookmarkInfos.get(idx);
		if (info == null) return;
		
		if ("REP".equals(info.identifier)) {
			if(controlServices != null) {
				if (idxBookmarkSelected == idx) {
					view.setBackgroundColor(Color.BLUE);
					controlServices.setIntervalRepeat(-1,  -1);
				} else {
					view.setBackgroundColor(Color.RED);
					controlServices.setIntervalRepeat(info.timeStart, info.timeEnd);
				}
			}
		} else {
			if(controlServices != null) {
				controlServices.seekTo(info.timeStart);
			}
		}
		
		// The selection toggles even for plain bookmarks, so a second tap on the same one clears
		// the selection.
		if (idxBookmarkSelected != idx) {
			idxBookmarkSelected = idx;
		} else {
			idxBookmarkSelected = -1;
		}
	}

	/**********************************
	 * Event Listener
	 **********************************/
	@Override
	public void onClick(View v) {
		// Dispatches by view id. Forward and backward seek by a relative 10000 ms, and
		// ID_VIEW_VOLUME toggles the volume bar's visibility.
		if(v.getId() == ID_VIEW_PLAY){
			if(controlServices != null) {
				controlServices.play();
			}
		} else if(v.getId() == ID_VIEW_PAUSE) {
			if(controlServices != null) {
				controlServices.pause();
			}
		} else if(v.getId() == ID_VIEW_STOP){
			if(controlServices != null) {
				controlServices.stop();
			}
		} else if(v.getId() == ID_VIEW_FORWARD){
			if(controlServices != null) {
				controlServices.seekBy(10000);//10sec
			}
		} else if(v.getId() == ID_VIEW_BACKWARD){
			if(controlServices != null) {
				controlServices.seekBy(-10000);//10sec
			}
		} else if(v.getId() == ID_VIEW_VOLUME){
			View volumeBar = findViewById(ID_VIEW_VOLUME_SEEKBAR);
			if(volumeBar.getVisibility() == VISIBLE) {
				volumeBar.setVisibility(GONE);
			} else {
				volumeBar.setVisibility(VISIBLE);
			}
		} else if (v.getId() == ID_VIEW_EXIT) {
			if (controlServices != null)
				controlServices.stop();
		}
	}

	/**
	 * Progress changes are ignored while dragging. Seeking and volume changes happen only when the
	 * finger lifts, in onStopTrackingTouch.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * On release, the play bar's progress is sent as an absolute position, but only once the media
	 * is prepared. The volume bar is scaled back to a 0..1 float: 500 becomes 0.5.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if(seekBar.getId() == ID_VIEW_PLAY_SEEKERBAR){
			if(controlServices != null && controlServices.isMediaPrepared())
				controlServices.seekTo(seekBar.getProgress());
		}
		else if(seekBar.getId() == ID_VIEW_VOLUME_SEEKBAR){
			if(controlServices != null)
				controlServices.setVolume((float)seekBar.getProgress()/VOLUME_DISPLAY_MAX);
		}
	}

	/**
	 * The maximum is set before progress so the first position is not clamped to the bar's
	 * previous maximum. The bookmark update is posted so that it runs on the UI thread after
	 * pending layout, when the overlay may have its size.
	 */
	@Override
	public void onPlayerStart() {
		initProgreesBar();
		updateControllers(false);
		post(new Runnable() {
			@Override
			public void run() {
				updateBookmarkView();
			}
		});
	}

	/**
	 * Ending only refreshes the controls, which shows play again once the service no longer
	 * reports playing. needFinishPlayer is not read here.
	 */
	@Override
	public void onPlayerEnd(boolean needFinishPlayer) {
		updateControllers(false);
	}

	@Override
	public void onPlayerStatusChanged() {
		updateControllers(false);
	}

	/**
	 * Builds the list passed to setIntervalMute: AB gives an empty list, A gives ["B"], and B
	 * gives ["A"]. The list always names the side that was not chosen.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		ArrayList<String> mute = new ArrayList<String>();
		if(checkedId != ID_VIEW_INTERVAL_AB){
			if(checkedId == ID_VIEW_INTERVAL_A)
				mute.add("B");
			else if(checkedId == ID_VIEW_INTERVAL_B)
				mute.add("A");
		}
		
		if(viewer != null)
			viewer.setIntervalMute(mute);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(buttonView.getId() == ID_VIEW_MUTE){
			if(controlServices != null) {
				controlServices.setMute(isChecked);
				findViewById(ID_VIEW_VOLUME_SEEKBAR).setEnabled(!isChecked);
			}
		}
		else if(buttonView.getId() == ID_VIEW_SUBTITLE){
			if(viewer != null)
				viewer.setShowSubtitle(!isChecked);
		}
		else if(buttonView.getId() == ID_VIEW_SUBTITLE_LANGUAGE){
			if(viewer != null)
				viewer.setSubtitleLanguage(ExtraInfoServices.FILE_LANGUAGE[isChecked? 1 : 0]);
		}
		else if(buttonView.getId() == ID_VIEW_FULL_SCREEN){
			if(viewer != null)
				viewer.requestFullScreen(isChecked);
		}
	} 

	/**
	 * Runs the getprop shell command and reads its output with a single read of up to 1024 bytes.
	 * It reports a tablet when that output contains "tablet" in any case, and any exception
	 * returns false, which selects phone sizes.
	 */
	public static boolean checkTabletDeviceWithProperties() {
		try {
			String command = "getprop ro.build.characteristics";
			Process process = Runtime.getRuntime().exec(command);
			InputStream is = process.getInputStream();

			byte[] res = new byte[1024];
			is.read(res);
			is.close();
			process.destroy();
			// Bytes that the single read did not fill stay zero and become NUL characters in the
			// string. They do not affect the contains check.
			String strRet = new String(res);
			
			 return strRet.toLowerCase().contains("tablet");
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return false;
	}
}
