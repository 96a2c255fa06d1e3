/*
 * Static helpers that read facts about the app and device from a Context: the Android ID, the
 * package's version code, name and label, the configured country, and the mobile country and
 * network codes. The version, label and country lookups give 0 or an empty string on failure
 * instead of throwing.
 */
package com.lorrero.presence.e;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/**
 * The class is used to get the device info
 */
public class DeviceInfo {
	private static final String TAG = "";

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * The ComponentName only serves to take the context's package name; if the package manager
	 * cannot find it, 0 is returned.
	 */
	public static int getVersionCode(Context context) {
		int verCode = 0;
		try {
			ComponentName cn = new ComponentName(context, context.getClass());
			verCode = context.getPackageManager().getPackageInfo(cn.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			verCode = 0;
		}
		return verCode;
	}

	public static String getVersionName(Context context) {
		String verName = "";
		try {
			ComponentName cn = new ComponentName(context, context.getClass());
			verName = context.getPackageManager().getPackageInfo(cn.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			verName = "";
		}
		return verName;
	}

	/**
	 * Any failure is logged through Logger.error and leaves the label empty.
	 */
	public static String getAppLabel(Context context){
		String label = "";
		try {
			int resId = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0)
					.applicationInfo.labelRes;
			// A label given as literal text has no resource id.
			label = resId != 0 ? context.getResources().getString(resId)
					: context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
		return label;
	}

	/**
	 * From API 24 the configuration holds a locale list and its first, highest-priority entry is
	 * used; older releases expose a single locale. A locale with no region, or any exception,
	 * gives an empty code.
	 */
	public static String getCountryCode(Context context){
		String country = "";
		try {
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
				country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
			}else {
				Locale locale = context.getResources().getConfiguration().locale;
				country = locale.getCountry();
			}
		} catch (Exception e){
			Logger.error(TAG, e);
		}
		return country;
	}

	/**
	 * Read from the resource configuration, where 0 means the code is undefined.
	 */
	public static int getMcc(Context context){
		return context.getResources().getConfiguration().mcc;
	}

	public static int getMnc(Context context){
		return context.getResources().getConfiguration().mnc;
	}
}
