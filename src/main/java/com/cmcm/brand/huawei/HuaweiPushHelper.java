/*
 * Checks whether a device can use Huawei push, and routes HMSAgent's log output into LogUtils.
 * isHuaweiPushSupported needs both an EMUI API level of at least 9, read through reflection on
 * android.os.SystemProperties, and an installed com.huawei.hwid package with versionCode at least
 * 20401300. initHmsAgentLog installs a callback that forwards debug, info and error lines and
 * drops warning and verbose ones.
 */
package com.cmcm.brand.huawei;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cmcm.sdk.utils.LogUtils;
import com.huawei.android.hms.agent.common.HMSAgentLog;

public class HuaweiPushHelper {

    public static boolean isHuaweiPushSupported(Context context) {
        int apiVersion;
        try {
            // SystemProperties is a hidden platform class, so get(String) is found by reflection;
            // an absent or empty property, a non-numeric value or any reflection failure makes the
            // device count as unsupported.
            Class<?> classType = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method getDefaultMethod = classType.getDeclaredMethod("get", new Class[]{String.class});
            Object emuiVerAPI = getDefaultMethod.invoke(classType, new Object[]{"ro.build.hw_emui_api_level"});
            if (emuiVerAPI == null || "".equals(emuiVerAPI)) {
                return false;
            }
            apiVersion = Integer.parseInt((String) emuiVerAPI);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        PackageManager packageManager = context.getPackageManager();
        // A missing package leaves the version at 0, which fails the check below.
        int hmsVersionCode = 0;
        try {
            PackageInfo pi = packageManager.getPackageInfo("com.huawei.hwid", 0);
            if (pi != null) {
                hmsVersionCode = pi.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            hmsVersionCode = 0;
        }

        if (apiVersion >= 9 && hmsVersionCode >= 20401300) {
            return true;
        }
        return false;
    }

    public static void initHmsAgentLog() {
        HMSAgentLog.setHMSAgentLogCallback(new HMSAgentLog.IHMSAgentLogCallback() {
            @Override
            public void logD(String tag, String message) {
                LogUtils.debug(tag + " :: " + message);
            }

            @Override
            public void logI(String tag, String message) {
                LogUtils.info(tag + " :: " + message);
            }

            @Override
            public void logW(String tag, String message) {
            }

            @Override
            public void logE(String tag, String message) {
                LogUtils.error(tag + " :: " + message);
            }

            @Override
            public void logV(String tag, String message) {
            }
        });
    }
}
