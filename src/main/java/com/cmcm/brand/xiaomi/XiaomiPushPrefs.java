/*
 * Stores the Xiaomi token, the token it replaced and the registration time in PrefsStore, through
 * one lazily created instance used by XiaomiPushPlatform and MiPushMessageReceiver.
 */
package com.cmcm.brand.xiaomi;

import android.content.Context;

import com.cmcm.sdk.core.PrefsStore;

public class XiaomiPushPrefs extends PrefsStore {
    private static XiaomiPushPrefs instance = null;
    private static Object lock = new Object();

    public XiaomiPushPrefs(Context ctx) {
        super(ctx);
    }

    /**
     * 获取单例实例
     *
     * @param ctx
     * @return 配置对象实例
     */
    public static XiaomiPushPrefs getInstance(Context ctx) {
        // A null context before the first creation returns null; once created, the context
        // argument is ignored.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null && ctx != null) {
                    instance = new XiaomiPushPrefs(ctx);
                }
            }
        }
        return instance;
    }

    private static final String KEY_REG_ID = "mi_push_reg_id";
    /**
     * Derived key: "mi_push_reg_id" + "_old" gives "mi_push_reg_id_old".
     */
    private static final String KEY_OLD_REG_ID = KEY_REG_ID + "_old";
    private static final String KEY_REG_TIME = "mi_push_reg_time";

    public  String getRegId(){
        return getString(KEY_REG_ID,"");
    }

    public void setRegId(String regid){
        // The previous token, "" on the first write, is saved as old before the new one overwrites
        // it.
        setOldRegId(getRegId());
        putString(KEY_REG_ID,regid);
    }

    public void setOldRegId(String regid){
        putString(KEY_OLD_REG_ID,regid);
    }

    public long getRegTime(){
        return getLong(KEY_REG_TIME,0L);
    }
    public void setRegTime(long requestTime){
        putLong(KEY_REG_TIME ,requestTime);
    }
}
