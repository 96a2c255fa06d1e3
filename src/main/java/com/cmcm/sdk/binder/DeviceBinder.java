package com.cmcm.sdk.binder;

import android.content.Context;

import com.cmcm.sdk.core.PrefsStore;
import com.cmcm.sdk.listener.BindCallback;
import com.cmcm.sdk.model.PushSdk;
import com.cmcm.sdk.push.config.PushConfig;
import com.cmcm.sdk.utils.ParamUtils;

import java.util.Map;

/**
 * Tells the push server about the device: registration events, and logins bound or unbound.
 */
public class DeviceBinder {
    private static DeviceBinder instance;

    public static synchronized DeviceBinder getInstance() {
        if (instance == null) {
            instance = new DeviceBinder();
        }
        return instance;
    }

    /**
     * A registration event, posted to the register URL.
     */
    public void bind(Context context, String event, Map<String, String> params, int flag, BindCallback callback) {
        String body = "event=" + ParamUtils.encode(event) + "&flag=" + flag
                + PushSdk.getReportData(context).buildQueryString() + ParamUtils.encodeMap(params);
        post(context, PushConfig.getInstance(context).getRegisterUrl(), body, null, callback);
    }

    /**
     * type 1 binds the login, 2 unbinds it. On success the login that later device queries carry is
     * stored or cleared.
     */
    public void bind(Context context, int type, String loginToken, String loginType, String source, BindCallback callback) {
        String login = "&login_token=" + ParamUtils.encode(loginToken) + "&login_type=" + ParamUtils.encode(loginType);
        String body = "type=" + type + login + "&source=" + ParamUtils.encode(source)
                + PushSdk.getReportData(context).buildQueryString();
        post(context, PushConfig.getInstance(context).getBindUrl(), body, type == 1 ? login : "", callback);
    }

    /**
     * Posts on a background thread; when the server answers 200 and storedLogin is not null, it
     * becomes the stored login.
     */
    private void post(final Context context, final String url, final String body, final String storedLogin,
                      final BindCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = ParamUtils.post(url, body);
                if (ok && storedLogin != null) {
                    PrefsStore.getInstance(context).putString("push_sdk_bind_login", storedLogin);
                }
                if (callback != null) {
                    callback.onResult(ok);
                }
            }
        }).start();
    }
}
