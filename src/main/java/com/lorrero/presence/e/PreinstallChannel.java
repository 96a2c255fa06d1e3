/*
 * Stores a channel id for the app and reads it back. initChannel prefers the manifest meta-data
 * value "CHANNEL", then the trimmed first line of a bundled asset, and saves whichever is
 * non-empty through PreinstallPrefs; when both are empty the stored id is left as it was.
 * getPreinstallId returns the stored id, or an empty string.
 */
package com.lorrero.presence.e;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lorrero.presence.PresenceApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PreinstallChannel {
	/**
	 * Both the prefs object and the stored value are checked, so callers never get null.
	 */
	public static String getPreinstallId() {
		PreinstallPrefs prefs = PreinstallPrefs
				.getInstance(PresenceApplication.getInstance());
		if (prefs != null) {
			String id = prefs.getPreinstallId();
			if( TextUtils.isEmpty(id)){
				return "";
			} else {
				return id;
			}
		}
		return "";
	}

	/**
	 * Synchronized on the class so concurrent calls cannot interleave their reads and writes.
	 */
	public synchronized static void initChannel(Context context) {
		PreinstallPrefs prefs = PreinstallPrefs
				.getInstance(PresenceApplication.getInstance());
		if (prefs != null) {
			String metaChannel = getMetaValue(context, "CHANNEL");
			if (!TextUtils.isEmpty(metaChannel))
				prefs.setPreinstallId(metaChannel);
			else {
				String assetChannel = readAssetLine("");
				if (!TextUtils.isEmpty(assetChannel))
					prefs.setPreinstallId(assetChannel);
			}
		}
	}

	/**
	 * Gives null for a null context or key, an unknown package, or no meta-data; Bundle.getString
	 * also gives null when the value is not a string, such as a number stored without quotes in
	 * the manifest.
	 */
	private static String getMetaValue(Context context, String metaKey) {
		if (context == null || metaKey == null) {
			return null;
		}
		String resultData = null;
		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = packageManager
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (applicationInfo != null) {
				if (applicationInfo.metaData != null) {
					resultData = applicationInfo.metaData.getString(metaKey);
				}
			}

		} catch (PackageManager.NameNotFoundException e) {
		    Log.e("getMetaValue","error "+e.getMessage());
		}

		return resultData;
	}

	/**
	 * Reads only the first line of the asset, trimmed; a missing asset or read error prints a
	 * message and gives null.
	 */
	private static String readAssetLine(String filePathName) {
		Context context = PresenceApplication.getInstance();
		String resultString = null;
		if (context == null)
			return null;

		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			AssetManager am = context.getAssets();
			is = am.open(filePathName);
			if (is != null) {
				isr = new InputStreamReader(is);
				br = new BufferedReader(isr);
				resultString = br.readLine();
				if (resultString != null) {
					resultString = resultString.trim();
				}
			}
		} catch (IOException e) {
			System.err.println("Commons.readAssetsFileLineString :"
					+ filePathName + "");
		} finally {
			IoUtils.close(br);
			IoUtils.close(isr);
			IoUtils.close(is);
		}

		return resultString;
	}
}
