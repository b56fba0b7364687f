package udk.android.drm;

import android.content.Context;

/**
 * Stand-in for the maker's DRM service. It holds no keys: the keys for CSP files are none, so a
 * file protected with them can't be opened here.
 */
public class DRMService {

	private static final DRMService INSTANCE = new DRMService();

	private DRMService() {
	}

	public static DRMService getInstance() {
		return INSTANCE;
	}

	public String getKeys1ForCSP(Context context) {
		return null;
	}

	public String getKeys2ForCSP(Context context) {
		return null;
	}
}
