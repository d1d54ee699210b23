package com.fentavik.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class StreamUtils {
	public static final int IO_BUFFER_SIZE = 8 * 1024;

	/**
	 * Copies everything from in to out and flushes out, so a buffer underneath can be read right
	 * after. Neither stream is closed. Returns the number of bytes copied.
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		long total = 0;
		byte[] buffer = new byte[IO_BUFFER_SIZE];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
			total += read;
		}
		out.flush();
		return total;
	}

	/**
	 * Returns the whole file, or null when it does not exist or cannot be read.
	 */
	public static byte[] readBytesFromFileIfExists(File file) {
		if (file == null || !file.isFile()) return null;
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] result = new byte[(int) file.length()];
			int offset = 0;
			while (offset < result.length) {
				int read = in.read(result, offset, result.length - offset);
				if (read == -1) return null;
				offset += read;
			}
			return result;
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignore) {
					// ignored
				}
			}
		}
	}
}
