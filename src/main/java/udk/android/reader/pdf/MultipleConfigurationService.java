package udk.android.reader.pdf;

import udk.android.reader.env.LibConfiguration;

/**
 * The settings of a PDF that may differ between views of documents; taken from LibConfiguration.
 */
public class MultipleConfigurationService {

	/** Double page (spread) viewing is allowed and on. */
	public boolean get_DOUBLE_PAGE_VIEWING() {
		return LibConfiguration.USE_DOUBLE_PAGE_VIEWING && LibConfiguration.DOUBLE_PAGE_VIEWING;
	}
}
