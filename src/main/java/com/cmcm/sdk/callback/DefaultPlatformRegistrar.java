/*
 * Registers one push platform by key: it looks up the router entry for that key, initializes it
 * with the context, then sets its registration id. Any failure is logged, and a null context does
 * nothing.
 */
package com.cmcm.sdk.callback;

import android.content.Context;

import com.cmcm.sdk.core.PlatformRouter;
import com.cmcm.sdk.utils.LogUtils;

public class DefaultPlatformRegistrar implements PlatformRegistrar {
    private boolean initialized = false;

    @Override
    public void register(Context context, String pushKey) {
        if (context != null) {
            try {
                PlatformRouter.get(pushKey).init(context);
                PlatformRouter.get(pushKey).setRegistrationId(pushKey);
            } catch (Exception e) {
                LogUtils.error("register " + pushKey + " failed: " + e);
            }
        }
    }
}
