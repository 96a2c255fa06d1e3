package com.cmcm.sdk.utils;

import android.util.Log;

import com.cmcm.sdk.model.PushSdk;

/**
 * Logs of the push SDK. debug and info are written only in debug mode.
 */
public class LogUtils {
    private static final String TAG = "CmPushSdk";

    public static void debug(String msg) {
        if (PushSdk.isDebug()) {
            Log.d(TAG, msg);
        }
    }

    public static void info(String msg) {
        if (PushSdk.isDebug()) {
            Log.i(TAG, msg);
        }
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
