/*
 * Holds one Handler on the main looper, made at class load, so any thread can post work to run on
 * the UI thread.
 */
package com.lorrero.presence.e;

import android.os.Handler;
import android.os.Looper;

public class MainThreadHandler {

	private static Handler mainHandler;

	static {
		mainHandler = new Handler(Looper.getMainLooper());
	}

	public static Handler getMainHandler() {
		return mainHandler;
	}
}
