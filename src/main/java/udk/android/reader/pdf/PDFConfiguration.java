package udk.android.reader.pdf;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The reader's stored settings (e.g. the strings skipped when reading aloud), kept in the app's
 * SharedPreferences. Without a Context nothing is stored and defaults are read.
 */
public class PDFConfiguration {

	private static final String NAME = "udk.android.reader.pdf.configuration";

	private final PDF pdf;

	PDFConfiguration(PDF pdf) {
		this.pdf = pdf;
	}

	private SharedPreferences preferences() {
		Context context = pdf.getContext();
		return context == null ? null : context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public String getString(String key, String defaultValue) {
		SharedPreferences preferences = preferences();
		return preferences == null ? defaultValue : preferences.getString(key, defaultValue);
	}

	/** Stores value at once. */
	public void updateSettingDirectly(String key, String value) {
		SharedPreferences preferences = preferences();
		if(preferences != null) preferences.edit().putString(key, value).commit();
	}
}
