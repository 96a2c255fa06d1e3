// Stand-in for the MiPush SDK's MiPushMessage: c() is the content, j() the extras as a Bundle.
package com.xiaomi.mipush.sdk;

import android.os.Bundle;

import java.util.Map;

public class MiPushMessage extends j {
    private final String content;
    private final Map<String, String> extra;

    public MiPushMessage(String content, Map<String, String> extra) {
        this.content = content;
        this.extra = extra;
    }

    public String c() {
        return content;
    }

    public Bundle j() {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : extra.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }
}
