/*
 * Records microphone audio into memory and then saves it as a WAV file. start opens an AudioRecord
 * and a thread that keeps reading 16 bit samples while capturing is true, turning each one into a
 * u-law byte kept in memory. stop clears the flag, waits for the thread, releases the recorder,
 * wraps the bytes in a WAV header and writes them to recordFilePath. capturing is volatile because
 * the reader thread polls it, and audioData keeps the last written file's bytes.
 */
package udk.android.reader.view.pdf.draw;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import udk.android.util.CloseUtil;
import udk.android.util.LogUtil;

/**
 * Records the microphone (android.media.AudioRecord, 8 kHz mono) into a file: with
 * CAPTURE_FORMAT_WAV_ULAW a WAV file of G.711 u-law samples, written when the capture stops.
 */
public class AudioCapture {

	public static final int CAPTURE_FORMAT_WAV_ULAW = 1;

	private static final int SAMPLE_RATE = 8000;

	private final String recordFilePath;
	private int recordFileFormat;
	private AudioRecord record;
	private Thread thread;
	private volatile boolean capturing;
	private ByteArrayOutputStream samples;
	private byte[] audioData;

	public AudioCapture(String recordFilePath) {
		this.recordFilePath = recordFilePath;
	}

	public boolean isCapturing() {
		return capturing;
	}

	/** Starts capturing in format; false when the microphone can't be had. */
	public boolean start(int format) {
		if(capturing) return true;
		// The size is in bytes: the platform minimum, but no less than SAMPLE_RATE / 5 = 1600
		// bytes, which is 800 samples or a tenth of a second.
		int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
		try {
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
			// A recorder that couldn't open reports an uninitialised state instead of throwing, so
			// this turns it into an exception that reaches the same cleanup.
			if(record.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException("AudioRecord not initialized");
			record.startRecording();
		} catch(Exception e) {
			LogUtil.e(e);
			if(record != null) record.release();
			record = null;
			return false;
		}
		recordFileFormat = format;
		samples = new ByteArrayOutputStream();
		audioData = null;
		capturing = true;
		final AudioRecord source = record;
		// Half the byte size, since each short sample takes two bytes.
		final short[] buffer = new short[size / 2];
		thread = new Thread("AudioCapture") {
			@Override
			public void run() {
				while(capturing) {
					int n = source.read(buffer, 0, buffer.length);
					// An error from read comes back as a negative count, so the loop then writes
					// nothing and goes on polling.
					for(int i = 0; i < n; i++) samples.write(ulaw(buffer[i]));
				}
			}
		};
		thread.start();
		return true;
	}

	/** Stops capturing and writes the file. */
	public void stop() {
		if(!capturing) return;
		capturing = false;
		try {
			// Joined before the recorder is stopped and the samples are read, so the thread is no
			// longer using either.
			thread.join();
		} catch(InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		record.stop();
		record.release();
		record = null;
		audioData = wav(samples.toByteArray());
		FileOutputStream out = null;
		try {
			new File(recordFilePath).getParentFile().mkdirs();
			out = new FileOutputStream(recordFilePath);
			out.write(audioData);
		} catch(IOException e) {
			LogUtil.e(e);
		} finally {
			CloseUtil.close(out);
		}
	}

	/** The last capture as its file's bytes; null before one ended. */
	public byte[] getAudioData() {
		return audioData;
	}

	public String getRecordFilePath() {
		return recordFilePath;
	}

	public int getRecordFileFormat() {
		return recordFileFormat;
	}

	/** G.711 u-law of a 16 bit sample (bias 132, clipped at 32635). */
	static byte ulaw(short pcm) {
		int v = pcm;
		int sign = v < 0 ? 0x80 : 0;
		if(v < 0) v = -v;
		v = Math.min(v, 32635) + 132;
		int exponent = 7;
		// Example: -1000 gives sign 0x80 and v = 1132; its top set bit is 0x400, so exponent
		// counts down from 7 to 3; mantissa = (1132 >> 6) & 0x0F = 1; the byte is ~0xB1 = 0x4E.
		for(int mask = 0x4000; (v & mask) == 0 && exponent > 0; mask >>= 1) exponent--;
		int mantissa = (v >> (exponent + 3)) & 0x0F;
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}

	/** A WAV file (format 7, u-law, 8 bit mono) holding data. */
	private static byte[] wav(byte[] data) {
		// A 58 byte header: 12 for RIFF/WAVE, 26 for fmt with its 18 byte body, 12 for fact and 8
		// for the data chunk header. The RIFF size counts everything after its first 8 bytes,
		// hence 50 plus the data.
		ByteBuffer b = ByteBuffer.allocate(58 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(50 + data.length).put("WAVE".getBytes());
		// The byte rate equals the sample rate because each mono sample is one byte, with a block
		// align of 1, 8 bits per sample and an empty extension.
		b.put("fmt ".getBytes()).putInt(18).putShort((short) 7).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short) 1).putShort((short) 8).putShort((short) 0);
		b.put("fact".getBytes()).putInt(4).putInt(data.length);
		b.put("data".getBytes()).putInt(data.length).put(data);
		return b.array();
	}
}
