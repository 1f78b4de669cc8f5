package com.melmevia.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores single values in the app's "app" preferences, the file AppUtils keeps its own settings in.
 */
public class SPUtils {
	private static final String FILE_NAME = "app";

	/**
	 * The value's type picks the setter; any other type is stored as its toString().
	 */
	public static void put(Context context, String key, Object value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
		if (value instanceof String) {
			editor.putString(key, (String) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else {
			editor.putString(key, String.valueOf(value));
		}
		editor.apply();
	}
}
