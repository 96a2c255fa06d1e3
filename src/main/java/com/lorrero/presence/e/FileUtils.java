package com.lorrero.presence.e;

import android.text.TextUtils;

import java.io.File;

/**
 * The class is used to manage the file
 */
public class FileUtils {

	public static boolean deleteFile(String strFile) {
		if( TextUtils.isEmpty(strFile)){
			return false;
		}
		File file = new File(strFile);
		if (file.exists() && file.isFile()) {
			return file.delete();
		}
		return false;
	}
}
