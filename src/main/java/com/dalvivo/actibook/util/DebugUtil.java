/*
 * Writes diagnostic messages to the Android log under the caller's tag, always at error level.
 */
package com.dalvivo.actibook.util;

import android.util.Log;

public class DebugUtil {

	/**
	 * Writes a message to the log. Callers often pass the message of an OutOfMemoryError, which
	 * can be null, so the message is turned into a string first.
	 */
	public static void writeLog(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
