/*
 * Wraps the SDK's private preferences file "cm_push_sdk" with string and long getters and setters.
 * A single shared instance is built from the first context passed in; later contexts are ignored.
 */
package com.cmcm.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The push SDK's SharedPreferences file. The platform stores extend it with their own keys.
 */
public class PrefsStore {
    private static PrefsStore instance;
    private final SharedPreferences prefs;

    public PrefsStore(Context context) {
        // Subclasses use the same file name, so their keys share one preferences file with these.
        prefs = context.getSharedPreferences("cm_push_sdk", Context.MODE_PRIVATE);
    }

    public static synchronized PrefsStore getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsStore(context);
        }
        return instance;
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes to disk later; a read right after the put
        // already sees the new value.
        prefs.edit().putString(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }
}
