/*
 * Runs posted work on one lazily started background looper thread shared by the process;
 * getHandler and post create and start it on first use under the class lock, and it is never
 * stopped afterwards.
 */
package com.lorrero.presence.d;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

public class AudioThread extends HandlerThread {

	private static Handler handler;
	private static AudioThread instance;

	public AudioThread() {
		super("AudioThread", Process.THREAD_PRIORITY_DEFAULT);
	}

	/**
	 * Not locked itself, so it is only called with the class lock held; getLooper blocks until the
	 * new thread's looper exists, so the handler is never bound too early.
	 */
	private static void ensureStarted() {
		if (instance == null) {
			instance = new AudioThread();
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

	public static void post(Runnable r) {
		synchronized (AudioThread.class) {
			ensureStarted();
			handler.post(r);
		}
	}

}
