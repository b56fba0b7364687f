/*
 * Records microphone audio as AAC in MPEG-4 into one fixed temporary file and hands that file to a
 * callback when recording ends. A non-null recorder marks an active recording. Each start reuses
 * the same file, so a new recording overwrites the previous one.
 */
package udk.android.reader.view.pdf;

import android.media.MediaRecorder;

import java.io.File;

import udk.android.reader.env.LibConfiguration;
import udk.android.util.LogUtil;
import udk.android.util.Workable;

public class MediaRecordingService {

	private PDFView pdfView;

	private MediaRecorder recorder;
	private File outputFile;

	private Workable<File> callback;

	public String getAudioContentType() {
		return "audio/mp4";
	}
	
	public boolean isNowAudioRecording() {
		return recorder != null;
	}

	public boolean startAudioRecordingForSDK10(Workable<File> callback) {
		// An active recording is stopped without its callback before the new one begins.
		if(isNowAudioRecording()) endAudioRecording(false);

		recorder = new MediaRecorder();

		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setOutputFile(outputFile.getAbsolutePath());
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

		try {
			recorder.prepare();
			recorder.start();
		} catch(Exception e) {
			// On failure the recorder is released, isNowAudioRecording turns false and no callback
			// is kept.
			LogUtil.e(e);

			recorder.release();
			recorder = null;

			return false;
		}

		this.callback = callback;

		return true;
	}

	public void endAudioRecording(boolean invokeCallback) {
		if(!isNowAudioRecording()) return;

		try {
			recorder.stop();
		} catch(RuntimeException e) {
			// No audio was captured, so the output file holds no valid recording.
			LogUtil.e(e);
			invokeCallback = false;
		}
		recorder.release();
		recorder = null;

		// invoke callback
		if(invokeCallback && callback != null) callback.work(outputFile);
		// The callback is cleared in every case, so it runs at most once per recording.
		callback = null;
	}

	/**
	 * <b>[ LIFE CYCLE ]</b>
	 */
	public MediaRecordingService(PDFView pdfView) {
		this.pdfView = pdfView;

		// The file name is fixed, so every recording of this service writes to the same path.
		outputFile = new File(LibConfiguration.getMediaTempDir(pdfView.getContext()) + File.separator + "rec.mp4");
	}

}
