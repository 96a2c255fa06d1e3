/*
 * Gives the process one lazily started background looper thread; post starts it on first use and
 * queues the runnable there, so posted tasks run one at a time in posting order.
 */
package com.lorrero.presence.d;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

/**
 * A thread for background activity
 */
public class BackgroundThread extends HandlerThread {

	private static BackgroundThread instance;
	private static Handler handler;

	public BackgroundThread() {
		super("BackgroundThread", Process.THREAD_PRIORITY_DEFAULT);
	}

	/**
	 * Called only from post inside the class lock; getLooper waits for the started thread's
	 * looper.
	 */
	private static void ensureStarted() {
		if (instance == null) {
			instance = new BackgroundThread();
			instance.start();
			handler = new Handler(instance.getLooper());
		}
	}

	public static void post(Runnable r) {
		synchronized (BackgroundThread.class) {
			ensureStarted();
			handler.post(r);
		}
	}

}
