/*
 * Logging front end: error and warn, on by default, append the caller's class and line and send
 * the message to FileLogger and logcat, while debug goes only to logcat and, like info and report,
 * is on only in debuggable builds. The flags are public and may be changed at run time.
 */
package com.lorrero.presence.e;

import android.util.Log;

/**
 * The class is used to log the information for debug
 */
public class Logger {
	public static final String TAG = "";
	/**
	 * Read once at class load.
	 */
	private static final boolean debuggable = AppDebugUtils.isDebuggable();
	public static String extraInfo = "";

	public static boolean warnEnabled;
	public static boolean errorEnabled;
	public static boolean infoEnabled;
	public static boolean debugEnabled;
	public static boolean reportEnabled;

	static {
		errorEnabled = true;
		warnEnabled = true;
		debugEnabled = infoEnabled = reportEnabled = debuggable;
	}

	public static void debug(String tag, String msg) {
		if (!debugEnabled) {
			return;
		}
		Log.d(tag, msg);
	}

	public static void error(String tag, String msg) {
		if (!errorEnabled) {
			return;
		}
		msg += formatCaller(getCallerElement());
		FileLogger.log(Log.ERROR, tag, msg);
		Log.e(tag, msg);
	}

	public static void error(String tag, Throwable tr) {
		error(tag, "", tr);
	}

	public static void error(String tag, String msg, Throwable tr) {
		if (!errorEnabled) {
			return;
		}
		msg += formatCaller(getCallerElement());
		FileLogger.enqueue(Log.ERROR, tag, msg, tr);
		Log.e(tag, msg, tr);
	}

	public static void warn(String tag, String msg) {
		if (!warnEnabled) {
			return;
		}
		msg += formatCaller(getCallerElement());
		FileLogger.log(Log.WARN, tag, msg);
		Log.w(tag, msg);
	}

	/**
	 * Takes a fixed depth of the current thread's stack, so the result depends on how many logging
	 * frames sit above the caller; a failure is logged to logcat and gives null.
	 */
	private static StackTraceElement getCallerElement() {
		try {
			return Thread.currentThread().getStackTrace()[4];
		} catch (Throwable tr) {
			Log.e(TAG, "" + tr);
		}
		return null;
	}

	private static String formatCaller(StackTraceElement callerElement) {
		if (callerElement == null) {
			return "defaultTag";
		}
		String className = callerElement.getClassName();
		return String.format(" (%s.java:%d)",
				className.substring(className.lastIndexOf(".") + 1),
				callerElement.getLineNumber());
	}
}
