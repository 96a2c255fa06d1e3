/*
 * Holds one push client per platform key in a static map, creating each on first get and recording
 * the key in SdkState. start calls register on the clients created so far, in the order they were
 * first requested, so get must come before start for a platform to register. report posts message
 * events (arrived, repeated, clicked) with the device's query to the feedback URL on a new thread,
 * and returns before the post is done.
 */
package com.cmcm.sdk.core;

import android.content.Context;

import com.cmcm.brand.huawei.HuaweiPushClient;
import com.cmcm.brand.oppo.OppoPushClient;
import com.cmcm.brand.vivo.VivoPushPlatform;
import com.cmcm.brand.xiaomi.XiaomiPushPlatform;
import com.cmcm.sdk.callback.DefaultPlatformRegistrar;
import com.cmcm.sdk.callback.PlatformRegistrar;
import com.cmcm.sdk.model.PushSdk;
import com.cmcm.sdk.push.config.PushConfig;
import com.cmcm.sdk.push.config.SdkState;
import com.cmcm.sdk.utils.ParamUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps one client per platform key, starts them, and reports message events to the push server.
 */
public class PlatformRouter {
    private static PlatformRouter instance;
    private static PlatformRegistrar registrar;
    /**
     * Static and insertion-ordered, so every caller shares the same clients and start visits them
     * in first-request order.
     */
    private static final Map<String, BasePushClient> clients = new LinkedHashMap<String, BasePushClient>();

    public static synchronized PlatformRouter getInstance() {
        if (instance == null) {
            instance = new PlatformRouter();
        }
        return instance;
    }

    /**
     * Creates the client on first use; unknown keys give null.
     */
    public static synchronized BasePushClient get(String key) {
        BasePushClient client = clients.get(key);
        if (client == null) {
            // Only the four keys "mipush", "huawei", "oppo" and "vivo" create a client; for any
            // other key nothing is stored or recorded.
            if ("mipush".equals(key)) {
                client = new XiaomiPushPlatform();
            } else if ("huawei".equals(key)) {
                client = new HuaweiPushClient();
            } else if ("oppo".equals(key)) {
                client = new OppoPushClient();
            } else if ("vivo".equals(key)) {
                client = new VivoPushPlatform();
            } else {
                return null;
            }
            clients.put(key, client);
            // The key is added to SdkState's seen keys only when its client is created, so
            // repeated gets add it once.
            SdkState.getInstance().getSeenKeys().add(key);
        }
        return client;
    }

    public static synchronized PlatformRegistrar getDefaultRegistrar() {
        if (registrar == null) {
            registrar = new DefaultPlatformRegistrar();
        }
        return registrar;
    }

    public synchronized void start(Context context) {
        // Iterating under the instance lock while get locks the class does not stop a concurrent
        // get from changing the map.
        for (BasePushClient client : clients.values()) {
            client.register(context);
        }
    }

    /**
     * status: 1 arrived, -1 repeated, 2 clicked. Posted to the feedback URL on a background thread.
     */
    public void report(Context context, int status, String pushId, String msgId, String platform, int flag) {
        // The URL and body are built on the caller's thread, so config and report data are read at
        // the moment of the call.
        final String url = PushConfig.getInstance(context).getFeedbackUrl();
        final String body = "status=" + status + "&pushid=" + ParamUtils.encode(pushId)
                + "&msgid=" + ParamUtils.encode(msgId) + "&platform=" + ParamUtils.encode(platform)
                + "&flag=" + flag + PushSdk.getReportData(context).buildQueryString();
        // Runs on a new thread because ParamUtils.post blocks; its result is not checked.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ParamUtils.post(url, body);
            }
        }).start();
    }
}
