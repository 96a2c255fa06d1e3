/*
 * Gathers device and app facts that are sent to the push server, most as strings. Lookups that can
 * throw are wrapped, so they return "PARAM_ERROR" (or -1 for the network type) instead of
 * throwing. Build and TimeZone values are returned as they are, and their context parameter is not
 * used.
 */
package com.cmcm.sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.TimeZone;

/**
 * Device and app facts for the push server. A lookup that throws gives "PARAM_ERROR".
 */
public class DeviceUtils {
    private static final String PARAM_ERROR = "PARAM_ERROR";

    public static String getMcc(Context context) {
        try {
            // MCC is the first three characters of the network operator, e.g. "310260" gives
            // "310"; an operator shorter than three characters, or a missing service, throws and
            // gives PARAM_ERROR.
            return getNetworkOperator(context).substring(0, 3);
        } catch (Exception e) {
            return PARAM_ERROR;
        }
    }

    public static String getMnc(Context context) {
        try {
            // MNC is everything after the first three characters, e.g. "310260" gives "260"; a
            // 3-character operator gives "".
            return getNetworkOperator(context).substring(3);
        } catch (Exception e) {
            return PARAM_ERROR;
        }
    }

    private static String getNetworkOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkOperator();
    }

    public static String getLanguage(Context context) {
        try {
            return context.getResources().getConfiguration().locale.getLanguage();
        } catch (Exception e) {
            return PARAM_ERROR;
        }
    }

    /**
     * versionName when name is true, else versionCode as text.
     */
    public static String getVersion(Context context, boolean name) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionCode is an int, so it is turned into text to give both cases the same return
            // type.
            return name ? info.versionName : String.valueOf(info.versionCode);
        } catch (Exception e) {
            return PARAM_ERROR;
        }
    }

    public static String getOsVersion(Context context) {
        return Build.VERSION.RELEASE;
    }

    public static String getBuildNumber(Context context) {
        return Build.DISPLAY;
    }

    /**
     * ConnectivityManager's type of the active network, -1 when there is none or it cannot be read.
     */
    public static int getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // No active network gives -1, which is also the value returned when the lookup throws.
            return info == null ? -1 : info.getType();
        } catch (Exception e) {
            return -1;
        }
    }

    public static String getBrand(Context context) {
        return Build.BRAND;
    }

    public static String getModel(Context context) {
        return Build.MODEL;
    }

    public static String getAid(Context context) {
        try {
            // The ANDROID_ID setting; a null result is returned as null, since only exceptions map
            // to PARAM_ERROR.
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return PARAM_ERROR;
        }
    }

    public static String getTimezone() {
        // Returns the zone ID such as "Europe/Paris", not an offset.
        return TimeZone.getDefault().getID();
    }
}
