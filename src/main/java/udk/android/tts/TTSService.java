package udk.android.tts;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.res.Message;
import udk.android.util.LogUtil;

/**
 * Speaks text with the platform's TextToSpeech. init readies it for a language; play speaks a
 * text and runs its callback on the UI thread once the text was spoken; stop drops what is being
 * spoken, without its callback.
 */
public class TTSService {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private TextToSpeech tts;
	private boolean ready;
	private int utterance;
	private Runnable onDone;

	/** Readies speech in locale, then runs onReady; nothing happens when there is no voice for it. */
	public void init(Context context, Locale locale, Runnable onReady) {
		init(context, locale, onReady, null);
	}

	/**
	 * Readies speech in LibConfiguration.TTS_LANGUAGE, then runs onReady; when the device has no
	 * voice data for it the user is told so, with ptSetting opening the voice data installer and
	 * ptClose closing. The other labels are those of reading controls this service does not show.
	 */
	public void uiInit(final Context context, Runnable onReady, String pt1, String pt2, String ptSkip, final String ptSetting, final String ptClose,
			String ptLastPage, String ptFirstPage) {
		init(context, new Locale(LibConfiguration.TTS_LANGUAGE), onReady, new Runnable() {
			public void run() {
				new AlertDialog.Builder(context)
					.setMessage(Message.THERE_IS_NO_LANGUAGE_DATA_FOR_VOICE_READING_IN_THIS_DEVICE)
					.setPositiveButton(ptSetting, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								context.startActivity(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
							} catch(ActivityNotFoundException e) {
								LogUtil.e(e);
							}
						}
					})
					.setNegativeButton(ptClose, null)
					.show();
			}
		});
	}

	private void init(Context context, final Locale locale, final Runnable onReady, final Runnable onNoLanguage) {
		if(tts != null && ready) {
			languageSet(locale, onReady, onNoLanguage);
			return;
		}
		if(tts != null) tts.shutdown();
		tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			public void onInit(int status) {
				if(status != TextToSpeech.SUCCESS) {
					if(onNoLanguage != null) onNoLanguage.run();
					return;
				}
				ready = true;
				languageSet(locale, onReady, onNoLanguage);
			}
		});
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			public void onStart(String utteranceId) {}

			public void onDone(String utteranceId) {
				spoken(utteranceId);
			}

			public void onError(String utteranceId) {
				spoken(utteranceId);
			}
		});
	}

	private void languageSet(Locale locale, Runnable onReady, Runnable onNoLanguage) {
		if(tts.setLanguage(locale) < TextToSpeech.LANG_AVAILABLE) {
			if(onNoLanguage != null) onNoLanguage.run();
		} else if(onReady != null) {
			onReady.run();
		}
	}

	private void spoken(final String utteranceId) {
		handler.post(new Runnable() {
			public void run() {
				Runnable done = onDone;
				if(done == null || !String.valueOf(utterance).equals(utteranceId)) return;
				onDone = null;
				done.run();
			}
		});
	}

	/** Speaks text in place of what is being spoken; onDone runs once it was spoken. */
	public void play(Context context, String text, Runnable onDone) {
		if(tts == null || !ready) return;
		utterance++;
		this.onDone = onDone;
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, String.valueOf(utterance));
	}

	public void stop(Context context) {
		utterance++;
		onDone = null;
		if(tts != null && ready) tts.stop();
	}

	public void dispose() {
		stop(null);
		if(tts != null) tts.shutdown();
		tts = null;
		ready = false;
	}
}
