/*
 * Process-wide store for the Huawei push token and its registration time, built on PrefsStore;
 * setRegId first copies the current token to the old-token key, so one earlier token is kept.
 */
package com.cmcm.brand.huawei;

import android.content.Context;

import com.cmcm.sdk.core.PrefsStore;

public class HuaweiPushPrefs extends PrefsStore {

    private HuaweiPushPrefs(Context context) {
        super(context);

    }

    private static HuaweiPushPrefs instance;
    private static Object lock = new Object();

    /**
     * Yields null until it is first called with a non-null context; later calls ignore the context
     * passed.
     */
    public static HuaweiPushPrefs getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null && context != null) {
                    instance = new HuaweiPushPrefs(context);
                }
            }
        }
        return instance;
    }

    public String getRegId() {
        return getString("hw_push_reg_id", "");
    }

    public void setRegId(String regId) {
        setOldRegId(getRegId());
        putString("hw_push_reg_id", regId);
    }

    public void setOldRegId(String regId) {
        putString("hw_push_reg_id_old", regId);
    }

    public long getRegTime() {
        return getLong("hw_push_reg_time", 0L);
    }

    public void setRegTime(long time) {
        putLong("hw_push_reg_time", time);
    }
}
