package com.melmevia.utils;

import android.util.Log;

/**
 * Formatted logging; like LogUtils it logs only while AppUtils.isDebugMode() is true.
 */
public class CLog {

	public static void i(String tag, String format, Object... args) {
		if (AppUtils.isDebugMode()) {
			Log.i(tag, String.format(format, args));
		}
	}
}
