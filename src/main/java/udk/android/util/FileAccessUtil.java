package udk.android.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

/**
 * Byte level edits of files.
 */
public class FileAccessUtil {

	private FileAccessUtil() {
	}

	/**
	 * Replaces the last occurrence of target in the file at path with replacement. A replacement
	 * of the same length is written in place; otherwise the file is rewritten. Nothing changes
	 * when target does not occur.
	 *
	 * @return whether a replacement was made
	 */
	public static boolean replaceLast(String path, byte[] target, byte[] replacement) throws IOException {
		File file = new File(path);
		byte[] data = Files.readAllBytes(file.toPath());

		int found = lastIndexOf(data, target);
		if(found < 0) return false;

		if(replacement.length == target.length) {
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			try {
				raf.seek(found);
				raf.write(replacement);
			} finally {
				CloseUtil.close(raf);
			}
		} else {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data, 0, found);
				out.write(replacement);
				int tail = found + target.length;
				out.write(data, tail, data.length - tail);
			} finally {
				CloseUtil.close(out);
			}
		}
		return true;
	}

	private static int lastIndexOf(byte[] data, byte[] target) {
		if(target.length == 0) return -1;
		outer:
		for(int i = data.length - target.length; i >= 0; i--) {
			for(int j = 0; j < target.length; j++) {
				if(data[i + j] != target[j]) continue outer;
			}
			return i;
		}
		return -1;
	}
}
