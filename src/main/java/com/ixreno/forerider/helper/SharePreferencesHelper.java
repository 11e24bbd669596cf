/*
 * Reads and writes single values in a private SharedPreferences file that is named on each call,
 * so a caller must pass the same file name to save a key and to read it back. saveData picks the
 * editor method from the value's runtime type, and each getter returns its default when the key is
 * absent.
 */
package com.ixreno.forerider.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences by file name and key. Safe to call from any thread.
 */
public class SharePreferencesHelper {

    /**
     * Stores the value under its own type: Integer, Long, Float, Boolean or String.
     */
    public static void saveData(Context context, String fileName, String key, Object data) {
        SharedPreferences.Editor editor = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
        if (data instanceof Integer) {
            editor.putInt(key, (Integer) data);
        } else if (data instanceof Long) {
            editor.putLong(key, (Long) data);
        } else if (data instanceof Float) {
            editor.putFloat(key, (Float) data);
        } else if (data instanceof Boolean) {
            editor.putBoolean(key, (Boolean) data);
        } else if (data instanceof String) {
            editor.putString(key, (String) data);
        } else {
            // A null value also ends up here, because instanceof is false for null, so nothing is
            // written.
            throw new IllegalArgumentException("unsupported preference type for " + key);
        }
        // apply updates the in-memory copy at once and writes the file in the background, so a
        // read right after this sees the new value.
        editor.apply();
    }

    public static int getDataInt(Context context, String fileName, String key, int defValue) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getInt(key, defValue);
    }

    public static String getDataString(Context context, String fileName, String key, String defValue) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static boolean getDataBoolean(Context context, String fileName, String key, boolean defValue) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }
}
