/*
 * Persists numbered byte records as app-private files named "dr2_" plus the id, using
 * DrawRace2Native.appContext. A reader first calls getRecordLength, sizes a buffer to that length,
 * then calls readBuffer to fill it. writeBuffer opens the file in MODE_PRIVATE, so it replaces any
 * earlier content of the record.
 */
package util;

import android.content.Context;
import android.util.Log;

import com.dornetor.drawrace2.DrawRace2Native;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stores numbered records as private files of the application.
 */
public class RMS {
	
	private static final String RECORD_NAME = "dr2_";

	/**
	 * Counts the bytes one read at a time. It returns -1 when the file cannot be opened or read,
	 * such as a record never written, and 0 for an empty record.
	 */
	public static int getRecordLength(int recordId) {
		int length = -1;
		String name = RECORD_NAME + recordId;
		Context appContext = DrawRace2Native.appContext;
		try {
			FileInputStream iStream = appContext.openFileInput(name);
			int i = 0;
			int inp;
			do {
				inp = iStream.read();
				if (inp > -1)
					i++;
			} while (inp > -1);
			iStream.close();
			length = i;
		} catch (IOException e) {
		}
		return length;
	}
	
	/**
	 * outputBuffer must hold at least the record's length. A shorter buffer makes the index run
	 * past its end, and that exception is not an IOException, so it is not caught here.
	 */
	public static void readBuffer(int recordId, byte[] outputBuffer) {
		String name = RECORD_NAME + recordId;
		Context appContext = DrawRace2Native.appContext;
		try {
			FileInputStream iStream = appContext.openFileInput(name);
			int i = 0;
			int inp;
			while ((inp = iStream.read()) != -1) {
				outputBuffer[i] = (byte) inp;
				i++;
			}
			iStream.close();
		} catch (IOException e) {
			Log.e("drawrace2", "io exception occurred in readBuffer");
			e.printStackTrace();
		}
	}
	
	/**
	 * @param inputBuffer if null, an error is logged and nothing is written
	 */
	public static void writeBuffer(int recordId, byte[] inputBuffer) {
		if (inputBuffer == null) {
			Log.e("drawrace2", "writeBuffer: input buffer is null");
			return;
		}
		String name = RECORD_NAME + recordId;
		Context appContext = DrawRace2Native.appContext;
		try {
			FileOutputStream oStream = appContext
					.openFileOutput(name, Context.MODE_PRIVATE);
			// The inner finally closes the stream even when the write fails; the outer catch then
			// logs the error.
			try {
				oStream.write(inputBuffer);
			} finally {
				oStream.close();
			}
		} catch (IOException e) {
			Log.e("drawrace2", "io exception occurred in writeBuffer");
		}
	}
}
