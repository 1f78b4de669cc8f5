/*
 * Null-tolerant readers for org.json values: each returns the given default, null or 0 when the
 * container is null, and otherwise delegates to the matching opt method, which also falls back to
 * the default for a missing entry.
 */
package com.melmevia.utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil {

    public static int getInt(JSONObject json, String name, int defValue) {
        if (json != null) {
            return json.optInt(name, defValue);
        }

        return defValue;
    }

    public static float getFloat(JSONObject json, String name, float defValue) {
        if (json != null) {
            // optDouble is narrowed to float, so a value such as 0.1 comes back as the nearest
            // float, not the exact double.
            return (float) json.optDouble(name, defValue);
        }

        return defValue;
    }

    public static String getString(JSONObject json, String name, String defValue) {
        if (json != null) {
            return json.optString(name, defValue);
        }

        return defValue;
    }

    public static long getLong(JSONObject json, String name, long defValue) {
        if (json != null) {
            return json.optLong(name, defValue);
        }

        return defValue;
    }

    public static JSONObject getJSONObject(JSONObject json, String name) {
        if (json == null) {
            return null;
        }

        return json.optJSONObject(name);
    }

    public static JSONArray getJSONArray(JSONObject json, String name) {
        if (json == null) {
            return null;
        }

        return json.optJSONArray(name);
    }

    public static String getString(JSONArray json, int idx, String defValue) {
        if (json != null) {
            return json.optString(idx, defValue);
        }

        return defValue;
    }

    public static boolean getBoolean(JSONObject json, String name, boolean defValue) {
        if (json != null) {
            return json.optBoolean(name, defValue);
        }

        return defValue;
    }

    public static int getArraySize(JSONArray json) {
        if (json != null) {
            return json.length();
        }

        return 0;
    }

    /**
     * JSON null and an out-of-range index both give null, but any other non-object element, such
     * as a string, makes the cast throw ClassCastException.
     */
    public static JSONObject getAt(JSONArray json, int idx) {
        if (json != null) {
            Object obj = json.opt(idx);
            if (JSONObject.NULL.equals(obj)) {
                return null;
            }

            return (JSONObject) obj;
        }

        return null;
    }
}
