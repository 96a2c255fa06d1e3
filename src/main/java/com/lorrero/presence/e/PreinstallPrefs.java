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
				"infoc", 0);
	}

	private String getString(String key, String defaultValue) {
		return this.prefs.getString(key, defaultValue);
	}

	private void putString2(String key, String defaultValue) {
		this.prefs.edit().putString(key, defaultValue).apply();
	}

	public String getPreinstallId() {
		return getString("infoc_preinstall_id", "");
	}

	public void setPreinstallId(String id) {
		putString2("infoc_preinstall_id", id);
	}
}
