/*
 * Lazily starts one looper thread and lets callers get its handler or post delayed work to it.
 * Both entry points hold AudioThread's class lock rather than NetThread's, so they are serialized
 * with AudioThread's own calls.
 */
package com.lorrero.presence.d;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

public class NetThread extends HandlerThread {

	private static NetThread instance;
	private static Handler handler;

	public NetThread() {
		super("NetThread", Process.THREAD_PRIORITY_DEFAULT);
	}

	private static void ensureStarted() {
		if (instance == null) {
			instance = new NetThread();
			instance.start();
			handler = new Handler(instance.getLooper());
		}
	}

	public static Handler getHandler() {
		synchronized (AudioThread.class) {
			ensureStarted();
			return handler;
		}
	}

	/**
	 * The runnable runs on this thread after at least millis milliseconds.
	 */
	public static void postDelayed(Runnable r, long millis) {
		synchronized (AudioThread.class) {
			ensureStarted();
			handler.postDelayed(r, millis);
		}
	}

}
