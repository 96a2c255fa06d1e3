package com.cmcm.brand.xiaomi;

import android.content.Context;
import android.text.TextUtils;

import com.cmcm.sdk.core.PlatformRouter;
import com.cmcm.sdk.core.PushPlatform;
import com.cmcm.sdk.push.config.PushConfig;
import com.cmcm.sdk.utils.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * Adapter for MiPushClient. Tokens and command results come back through MiPushMessageReceiver.
 */
public class XiaomiPushPlatform extends PushPlatform {

    public XiaomiPushPlatform() {
        super();
        this.oldRegId = null;
    }

    @Override
    public void initialize(Context context) {
        super.initialize(context);

        // Both overloads of the listener send library log text to Logger.info. The throwable is
        // dropped.
        com.xiaomi.mipush.sdk.Logger.a(context, new com.xiaomi.a.a.a.a_2() {
            @Override
            public void a(String content, Throwable throwable) {
                Logger.info(content);
            }

            @Override
            public void a(String content) {
                Logger.info(content);
            }
        });

        XiaomiPushPrefs prefs = XiaomiPushPrefs.getInstance(context);
        if (null != prefs) {
            this.oldRegId = prefs.getRegId();
            Logger.info("initialize: mOldReg_id:" + this.oldRegId);
        }
    }

    @Override
    public void register(Context context) {
        // oldRegId is refreshed before every register, so it holds the last stored token.
        XiaomiPushPrefs prefs = XiaomiPushPrefs.getInstance(context);
        if (null != prefs) {
            this.oldRegId = prefs.getRegId();
        }

        // Settings come from the "mipush" platform entry. If they fail to parse, registration ends
        // silently.
        PushConfig xiaomi = PushConfig.parseConfig(PlatformRouter.getPlatform("mipush").getConfig());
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
