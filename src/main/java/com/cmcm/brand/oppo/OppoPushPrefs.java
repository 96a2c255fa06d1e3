/*
 * Process-wide store for the OPPO registration id and registration time, built on PrefsStore;
 * before a new id is saved, the current one is copied to the old-id key, so one earlier id is
 * kept. Unlike the Huawei store, its constructor is public, so instances can also be made outside
 * getInstance.
 */
package com.cmcm.brand.oppo;

import android.content.Context;

import com.cmcm.sdk.core.PrefsStore;

/**
 *   OPPO 平台对应的存储
 */
public class OppoPushPrefs extends PrefsStore {
    public OppoPushPrefs(Context context) {
        super(context);
    }

    private static OppoPushPrefs instance;
    private static Object lock = new Object();

    public static OppoPushPrefs getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null && context != null) {
                    instance = new OppoPushPrefs(context);
                }
            }
        }
        return instance;
    }

    public String getRegId() {
        return getString("oppo_push_reg_id", "");
    }

    public void setRegId(String regId) {
        setOldRegId(getRegId());
        putString("oppo_push_reg_id", regId);
    }

    public void setOldRegId(String regId) {
        putString("oppo_push_reg_id_old", regId);
    }

    public long getRegTime() {
        return getLong("oppo_push_reg_time", 0L);
    }

    public void setRegTime(long time) {
        putLong("oppo_push_reg_time", time);
    }
}
