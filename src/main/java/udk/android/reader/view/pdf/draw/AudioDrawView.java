package udk.android.reader.view.pdf.draw;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import java.io.File;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.res.Message;
import udk.android.util.SystemUtil;

/**
 * The audio record tool's view over the pages: it records through an AudioCapture into the media
 * temp folder and shows that it is recording.
 */
public class AudioDrawView extends TextView {

	private final AudioCapture audioCapture;

	public AudioDrawView(Context context) {
		super(context);
		audioCapture = new AudioCapture(LibConfiguration.getMediaTempDir(context) + File.separator + "record.wav");
		int space = SystemUtil.dipToPixel(context, 8);
		setPadding(space, space, space, space);
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(0xCCC62828);
		setVisibility(GONE);
	}

	public boolean isRecordingInProgress() {
		return audioCapture.isCapturing();
	}

	public void startRecording(int format) {
		if(!audioCapture.start(format)) return;
		setText(Message.NOW_RECORDING);
		setVisibility(VISIBLE);
	}

	public void stopRecording() {
		audioCapture.stop();
		setVisibility(GONE);
	}

	public AudioCapture getAudioCapture() {
		return audioCapture;
	}
}
