package com.cmcm.brand.xiaomi;

import android.content.Context;
import android.text.TextUtils;

import com.cmcm.sdk.core.BasePushClient;
import com.cmcm.sdk.push.config.PushConfig;
import com.cmcm.sdk.utils.LogUtils;
import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * Adapter for MiPushClient. Tokens and command results come back through MiPushMessageReceiver.
 */
public class XiaomiPushPlatform extends BasePushClient {

    public XiaomiPushPlatform() {
        super();
        this.regId = null;
    }

    @Override
    public void init(Context context) {
        super.init(context);

        // Both overloads of the listener send library log text to LogUtils.info. The throwable is
        // dropped.
        com.xiaomi.mipush.sdk.Logger.a(context, new com.xiaomi.a.a.a.a_2() {
            @Override
            public void a(String content, Throwable throwable) {
                LogUtils.info(content);
            }

            @Override
            public void a(String content) {
                LogUtils.info(content);
            }
        });

        XiaomiPushPrefs prefs = XiaomiPushPrefs.getInstance(context);
        if (null != prefs) {
            this.regId = prefs.getRegId();
            LogUtils.info("initialize: mOldReg_id:" + this.regId);
        }
    }

    @Override
    public void register(Context context) {
        // regId is refreshed before every register, so it holds the last stored token.
        XiaomiPushPrefs prefs = XiaomiPushPrefs.getInstance(context);
        if (null != prefs) {
            this.regId = prefs.getRegId();
        }

        // Settings come from the config asset. Without them, registration ends silently.
        PushConfig xiaomi = PushConfig.getInstance(context);
        if (null == xiaomi) {
            return;
        }

        // Registration needs both the app id and the app key
        if (xiaomi.getXiaomiAppKey() == null || xiaomi.getXiaomiAppId() == null) {
            return;
        } else {
            MiPushClient.a(context, xiaomi.getXiaomiAppId(), xiaomi.getXiaomiAppKey());
        }
    }


    @Override
    public void setAlias(Context context, String alias) {
        // A null or empty alias is dropped silently.
        if (TextUtils.isEmpty(alias)){
            return;
        }

        MiPushClient.b(context, alias, null);
    }

}
