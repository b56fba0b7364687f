package udk.android.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

/**
 * Stream and connection helpers.
 */
public class IOUtil {

	private IOUtil() {
	}

	public static void writeStreamToFile(String path, InputStream in) throws IOException {
		writeStreamToFile(new File(path), in);
	}

	/**
	 * Copies in to file, replacing any old content, and closes in. Missing parent folders are
	 * created. A null stream (e.g. a resource that was not found) throws IOException.
	 */
	public static void writeStreamToFile(File file, InputStream in) throws IOException {
		if(in == null) throw new IOException("no input stream for " + file);
		OutputStream out = null;
		try {
			File parent = file.getParentFile();
			if(parent != null && !parent.exists()) parent.mkdirs();
			out = new BufferedOutputStream(new FileOutputStream(file));
			byte[] buffer = new byte[8192];
			int read;
			while((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
		} finally {
			CloseUtil.close(in, out);
		}
	}

	/**
	 * Opens a connection to url. Each entry of requestProperties, which may be null, is set as a
	 * request header. The connection is not
	 * connected yet; getInputStream or getHeaderField does that.
	 */
	public static URLConnection openURLConnection(URL url, Map<String, String> requestProperties) throws IOException {
		URLConnection conn = url.openConnection();
		if(requestProperties != null) {
			for(Map.Entry<String, String> e : requestProperties.entrySet()) {
				conn.setRequestProperty(e.getKey(), e.getValue());
			}
		}
		return conn;
	}
}
