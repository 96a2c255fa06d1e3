package com.lorrero.presence.e;

import android.content.Context;
import android.os.Environment;

import com.lorrero.presence.PresenceApplication;

import java.io.File;

/**
 * The class is used to find the app's storage folders
 */
public class DirUtil {

	public static File getStorageDir(Context context) {
		File dir = isExternalStorageAvailable() ? context.getExternalFilesDir(null) : null;
		return dir != null ? dir : context.getCacheDir();
	}

	public static boolean ensureDir(File dir) {
		return dir.isDirectory() || dir.mkdirs();
	}

	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getDir(String name) {
		File dir = new File(getStorageDir(PresenceApplication.getInstance()), name);
		ensureDir(dir);
		return dir.getAbsolutePath();
	}
}
