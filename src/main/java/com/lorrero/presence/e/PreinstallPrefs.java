/*
 * Process-wide singleton over a private SharedPreferences file holding the preinstall id; it keeps
 * the application context, so the first caller's context is not retained, and a missing id reads
 * as "".
 */
package com.lorrero.presence.e;

import android.content.Context;
import android.content.SharedPreferences;

public class PreinstallPrefs {
	private static PreinstallPrefs instance;
	private SharedPreferences prefs;

	public static synchronized PreinstallPrefs getInstance(Context context) {
		if (instance == null) {
			instance = new PreinstallPrefs(context);
		}
		return instance;
	}

	private PreinstallPrefs(Context context) {
		this.prefs = context.getApplicationContext().getSharedPreferences(
				"infoc", Context.MODE_PRIVATE);
	}

	private String getString(String key, String defaultValue) {
		return this.prefs.getString(key, defaultValue);
	}

	private void putString(String key, String value) {
		this.prefs.edit().putString(key, value).apply();
	}

	public String getPreinstallId() {
		return getString("infoc_preinstall_id", "");
	}

	/**
	 * apply updates memory at once and writes to disk asynchronously, so a following
	 * getPreinstallId already sees the new value.
	 */
	public void setPreinstallId(String id) {
		putString("infoc_preinstall_id", id);
	}
}
