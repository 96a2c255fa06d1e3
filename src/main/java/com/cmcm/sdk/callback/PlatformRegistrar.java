/*
 * Contract for registering a push platform, named by a string key, with a context.
 */
package com.cmcm.sdk.callback;

import android.content.Context;

public interface PlatformRegistrar {
    void register(Context context, String pushKey);
}
