/*
 * Keeps the vivo registration id, the id it replaced and the registration time in PrefsStore,
 * behind one lazily created instance shared by the platform and the receiver.
 */
package com.cmcm.brand.vivo;

import android.content.Context;

import com.cmcm.sdk.core.PrefsStore;

public class VivoPushPrefs extends PrefsStore {
    private static VivoPushPrefs instance = null;
    private static Object lock = new Object();

    public VivoPushPrefs(Context ctx) {
        super(ctx);
    }

    /**
     * 获取单例实例
     *
     * @param ctx
     * @return 配置对象实例
     */
    public static VivoPushPrefs getInstance(Context ctx) {
        // Before the first creation a null context returns null; once the instance exists, later
        // contexts are ignored.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null && ctx != null) {
                    instance = new VivoPushPrefs(ctx);
                }
            }
        }
        return instance;
    }

    private static final String KEY_REG_ID = "vivo_push_reg_id";
    private static final String KEY_OLD_REG_ID = KEY_REG_ID + "_old";
    private static final String KEY_REG_TIME = "vivo_push_reg_time";

    public  String getRegId(){
        return getString(KEY_REG_ID,"");
    }
    public void setRegId(String regid){
        // The current id is copied to the old key first, so after writing "a" then "b" the old key
        // holds "a"; the first write saves "" as old.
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
