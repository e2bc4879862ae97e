package com.velteno.crystal.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers: closing without caring about errors, and reading a stream whole.
 */
public class StreamUtils {

	/**
	 * A null stream is skipped and an IOException from close is dropped, so this can run in a
	 * finally block without hiding the error that got there first.
	 */
	public static void closeInPutStreamIgnoringErrors(InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}

	public static void closeOutPutStreamIgnoringErrors(OutputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] inputStreamToByteArray(InputStream stream) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Reads in 4 KB chunks until read() returns -1 at the end of the stream.
			byte[] buffer = new byte[4096];
			int read;
			while ((read = stream.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
			return bytes.toByteArray();
		} finally {
			// The stream is closed even when a read throws, so callers must not use it afterwards.
			closeInPutStreamIgnoringErrors(stream);
		}
	}

	/**
	 * Reads the stream to its end as UTF-8 text and closes it.
	 */
	public static String inputStreamToString(InputStream stream) throws IOException {
		return new String(inputStreamToByteArray(stream), "UTF-8");
	}
}
