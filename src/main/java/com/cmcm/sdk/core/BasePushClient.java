package com.cmcm.sdk.core;

import android.content.Context;

import com.cmcm.sdk.callback.PlatformRegistrar;

/**
 * One push platform: keeps the context it was initialized with and its registration id.
 */
public abstract class BasePushClient {
    protected String regId;
    private Context context;

    public void init(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setRegistrationId(String regId) {
        this.regId = regId;
    }

    public PlatformRegistrar getRegistrar() {
        return PlatformRouter.getDefaultRegistrar();
    }

    public abstract void register(Context context);

    public abstract void setAlias(Context context, String alias);
}
