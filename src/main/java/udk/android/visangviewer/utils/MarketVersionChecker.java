/*
 * Fetches the Google Play details page for the given package over HTTPS and scrapes the version
 * text that follows a softwareVersion marker in the returned HTML. It returns null when the
 * connection cannot be made, any exception is thrown, the status is not 200, or the marker is
 * absent.
 */
package udk.android.visangviewer.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import udk.android.util.CloseUtil;

public class MarketVersionChecker {

	public static String getMarketVersionFast(String packageName) {
		String marketVersion = null;
		String url;
		String line;
		String temp = "";
		HttpURLConnection httpConnect = null;
		BufferedReader in = null;

		try {
			url = "https://play.google.com/store/apps/details?id="
					+ packageName;
			URL gpURL = new URL(url);
			httpConnect = (HttpURLConnection) gpURL.openConnection();
			if (httpConnect == null) {
				return null;
			}
			httpConnect.setConnectTimeout(5000);
			httpConnect.setUseCaches(false);
			httpConnect.setDoOutput(true);
			// Only a 200 response is read; any other status leaves temp empty, so the marker
			// search below finds nothing and null is returned.
			if (httpConnect.getResponseCode() == HttpURLConnection.HTTP_OK) {
				in = new BufferedReader(new InputStreamReader(
						httpConnect.getInputStream()));
				StringBuilder html = new StringBuilder();
				while ((line = in.readLine()) != null) {
					html.append(line);
				}
				in.close();

				temp = html.toString();
			}
			httpConnect.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			CloseUtil.close(in);
			if (httpConnect != null) {
				httpConnect.disconnect();
			}
		}

		int idx = temp.indexOf("softwareVersion\">");
		if (idx != -1) {
			// The offset 17 is the length of the marker text, so the window starts right after it;
			// up to 100 characters are taken, cut at the first '<' and trimmed.
			String correctIdxStr = temp.substring(idx + 17,
					idx + 17 + 100);
			String finalLast = correctIdxStr.substring(0, correctIdxStr.indexOf("<")).trim();
			marketVersion = finalLast;
		}
		return marketVersion;
	}
}
