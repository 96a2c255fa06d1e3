// Stand-in for the OPPO push SDK's PushManager: registers with a fresh token and sets aliases,
// answering through the PushCallback given to register.
package com.coloros.mcssdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.coloros.mcssdk.callback.PushCallback;
import com.coloros.mcssdk.mode.SubscribeResult;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    private PushCallback callback;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public static boolean isSupportPush(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.coloros.mcs", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Calls onRegister before returning, with -1 and an empty id or 0 and a random UUID; the real
     * SDK delivers its registration result asynchronously.
     */
    public void register(Context context, String appKey, String appSecret, PushCallback pushCallback) {
        callback = pushCallback;
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            callback.onRegister(-1, "");
        } else {
            callback.onRegister(0, UUID.randomUUID().toString());
        }
    }

    public void setAliases(List<String> aliases) {
        if (callback == null) {
            return;
        }
        List<SubscribeResult> results = new ArrayList<SubscribeResult>();
        for (String alias : aliases) {
            results.add(new SubscribeResult(alias));
        }
        callback.onSetAliases(0, results);
    }
}
