/*
 * Writes log entries to text files from one background thread, so callers never wait on disk. init
 * picks a log directory and starting file, then starts the thread; enqueue adds to a shared
 * synchronized queue and wakes the thread through lock and ready. Each pass of run opens the
 * current file, rotates among five files at 1 MiB or past 10000 entries, writes a header when the
 * day changes, drains the queue and closes the file.
 */
package com.lorrero.presence.e;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class FileLogger extends Thread {
	private static File logDir;
	private static int fileIndex = 0;
	private static String logName = "";
	private static int lineCount = 0;
	private static SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd Z"),
			timeFormat = new SimpleDateFormat("");
	private static List<LogEntry> queue = Collections
			.synchronizedList(new LinkedList<LogEntry>());
	private static FileLogger instance = null;
	private static volatile boolean ready = true;
	private static final Object lock = new Object();
	private static File cacheDir;
	private static String lastDay;

	private FileLogger() {
		super("file-logger");
	}

	/**
	 * Text after the first colon names the file set, so "app:remote" writes log_remote_N.txt,
	 * while no colon or nothing after it uses "default". The first of files 1 to 5 that is missing
	 * or under 1 MiB is resumed; if all are full, file 1 is chosen and the first pass moves on to
	 * file 2. Any exception leaves instance null.
	 */
	public static void init(Context context, String fileName) {
		try {
			logDir = DirUtil.getStorageDir(context);
			cacheDir = context.getCacheDir();
			if (logDir == null)
				return;
			// A log directory that cannot be made sets fileIndex to 0, so enqueue ignores every
			// call.
			if (!DirUtil.ensureDir(new File(logDir, "log"))) {
				fileIndex = 0;
				return;
			}
			int flag = fileName.indexOf(":");
			if (flag >= 0) {
				logName = fileName.substring(flag + 1);
			} else {
				logName = "";
			}
			if (TextUtils.isEmpty(logName)) {
				logName = "default";
			}
			for (int i = 1; i <= 5; ++i) {
				File file = new File(new File(logDir, "log"), String.format("log_%s_%d.txt",
						logName, i));
				if (!file.exists()) {
					fileIndex = i;
					break;
				}
				if (file.length() < 1024 * 1024) {
					fileIndex = i;
					break;
				}
			}
            if (fileIndex == 0) {
				fileIndex = 1;
            }
			instance = new FileLogger();
			instance.start();
			log(Log.INFO, "FileLogger", String.format("%s start\n",
					dayFormat.format(new Date(System.currentTimeMillis()))));
		} catch (Exception ex) {
			Log.w("FileLogger", "file logger init failed", ex);
			instance = null;
		}
	}

	public static void log(int level, String tag, String msg) {
		enqueue(level, tag, msg, null);
	}

	/**
	 * Entries are dropped until init has succeeded; the unlocked ready check only avoids a
	 * redundant notify, since the entry is queued first either way.
	 */
	public static void enqueue(int level, String tag, String msg, Throwable tr) {
		if (instance == null || fileIndex == 0)
			return;
		LogEntry entry = new LogEntry();
		entry.timestamp = System.currentTimeMillis();
		entry.level = level;
		entry.tag = tag;
		entry.message = msg;
		entry.throwable = tr;
		queue.add(entry);
		if (ready) {
			synchronized (lock) {
				ready = false;
				lock.notify();
			}
		}
	}

	@Override
	public void run() {
		while (true) {
			// Set before the drain: a log call from here on clears it and notifies, so the wait
			// below is skipped and that entry is written on the next pass.
			ready = true;
			long now = System.currentTimeMillis();
			String day = null;
			try {
				day = dayFormat.format(new Date(now));
			} catch (Exception ex) {
			}
			String path = this.logDir + File.separator + "log"
					+ File.separator
					+ String.format("log_%s_%d.txt", logName, fileIndex);
			File file = new File(path);
			FileWriter writer = null;
			try {
				if (file.exists() && (file.length() >= 1024 * 1024
						|| lineCount > 10000)) {
					// switch file
					fileIndex = fileIndex % 5 + 1;
					lineCount = 0;
					path = this.logDir + File.separator + "log"
							+ File.separator
							+ String.format("log_%s_%d.txt", logName, fileIndex);
					writer = new FileWriter(path, false);
					writer.write(String.format("%s switch file\n", day));
				} else {
					writer = new FileWriter(path, true);
				}
				if (!day.equals(lastDay)) {
					String timezone = "Unknown TimeZone";
					try {
						timezone = TimeZone.getDefault().getID();
					} catch (Exception ex) {
					}
					writer.write(String.format("new day %s %s\n", day, timezone));
					lastDay = day;
				}
				// Each entry is removed only after it is written, so an entry whose write throws
				// stays queued for the next pass.
				while (!queue.isEmpty()) {
					LogEntry entry = queue.get(0);
					String msg = entry.message;
					if (entry.throwable != null) {
						StringWriter sw = new StringWriter();
						entry.throwable.printStackTrace(new PrintWriter(sw));
						msg = new StringBuilder(msg).append("\n")
								.append(sw.toString()).toString();
					}
					String ts = timeFormat.format(new Date(entry.timestamp));
					writer.write(String.format("", levelName(entry.level),
							ts, entry.tag, msg));
					++lineCount;
					queue.remove(0);
				}
			} catch (Exception ex) {
				// Falls back to the cache directory only when external storage is unavailable and
				// the cache is not already used; if its log directory cannot be made, the logger
				// disables itself, drops the queue and the thread ends. Otherwise the next pass
				// retries.
				Log.w("FileLogger", "write log throws exception", ex);
				if (!DirUtil.isExternalStorageAvailable() && !logDir.getAbsolutePath().equals(cacheDir.getAbsolutePath())) {
					if (DirUtil.ensureDir(new File(cacheDir, "log"))) {
						logDir = cacheDir;
					} else {
						this.fileIndex = 0;
						instance = null;
                        queue.clear();
						break;
					}
				}
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException ex) {
					}
				}
			}
			// Waits only if no enqueue cleared ready since this pass began; enqueue clears it and
			// notifies under the same lock, so a wakeup cannot be lost. Interrupts are ignored and
			// the loop goes on.
			synchronized (lock) {
				try {
					if (ready)
						lock.wait();
				} catch (InterruptedException ex) {
				}
			}
		}
	}

	private static String levelName(int level) {
		switch (level) {
		case Log.VERBOSE:
			return "";
		case Log.DEBUG:
			return "";
		case Log.INFO:
			return "";
		case Log.WARN:
			return "";
		case Log.ERROR:
			return "";
		case Log.ASSERT:
			return "";
		default:
			return "";
		}
	}

	private static class LogEntry {
		long timestamp;
		int level;
		String tag;
		String message;
		Throwable throwable;
	}
}
