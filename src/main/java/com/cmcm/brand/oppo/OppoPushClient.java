/*
 * Registers the app with OPPO push and handles the platform's callbacks. init and register load
 * the stored id from OppoPushPrefs into regId; register then reads the OPPO app key and secret
 * from PushConfig, starts registration with pushCallback, and at once sends a "register"
 * CommandResult that carries no code or id. The real id arrives later in pushCallback.onRegister,
 * which stores it, binds the device and sends the register result. setAlias splits a delimited
 * string into aliases, and the other callbacks only log their outcome.
 */
package com.cmcm.brand.oppo;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.cmcm.sdk.binder.DeviceBinder;
import com.cmcm.sdk.core.BasePushClient;
import com.cmcm.sdk.core.PlatformRouter;
import com.cmcm.sdk.push.config.PushConfig;
import com.cmcm.sdk.model.CommandResult;
import com.cmcm.sdk.model.PushSender;
import com.cmcm.sdk.utils.LogUtils;
import com.cmcm.sdk.utils.ParamUtils;
import com.coloros.mcssdk.PushManager;
import com.coloros.mcssdk.callback.PushAdapter;
import com.coloros.mcssdk.callback.PushCallback;
import com.coloros.mcssdk.mode.SubscribeResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OppoPushClient extends BasePushClient {

    /**
     * regId starts null and becomes the stored id, or the prefs fallback, once init or register
     * runs.
     */
    public OppoPushClient() {
        super();
        this.regId  = null;
    }

    @Override
    public void init(Context context) {
        super.init(context);
        OppoPushPrefs prefs = OppoPushPrefs.getInstance(context);
        if (prefs != null) {
            regId = prefs.getRegId();
        }
    }

    @Override
    public void register(final Context context) {
        OppoPushPrefs prefs = OppoPushPrefs.getInstance(context);
        if (prefs != null) {
            regId = prefs.getRegId();
        }

        // A missing config or OPPO app key ends registration silently, with no CommandResult sent.
        PushConfig pushConfig = PushConfig.getInstance(context);
        if (pushConfig == null) {
            return;
        }
        String app_key = pushConfig.getOppoAppKey();
        if (app_key == null) {
            return;
        }
        // The CommandResult below is sent as soon as the request is made, not when the callback
        // fires, so it reports only that registration was started.
        PushManager.getInstance().register(context, pushConfig.getOppoAppKey(), pushConfig.getOppoAppSecret(), pushCallback);
        CommandResult result = new CommandResult();
        result.setCommand("register");
        result.setPlatform("oppo");
        LogUtils.debug("oppo打开push成功");
        ParamUtils.sendCommandResult(context, result);
    }

    @Override
    public void setAlias(final Context context, String alias) {
        PushManager.getInstance().setAliases(splitAliases(alias));
    }

    /**
     * Receives OPPO's asynchronous results; only onRegister feeds the SDK, and every other
     * callback just logs whether its code is 0.
     */
    private PushCallback pushCallback = new PushAdapter() {
        @Override
        public void onRegister(int code, String registerId) {
            Bundle bundle = new Bundle();
            bundle.putInt("code", code);
            bundle.putString("result", registerId);

            // The callback has no Context of its own, so it takes the one held by the client
            // registered under "oppo" in PlatformRouter.
            Context context = PlatformRouter.get("oppo").getContext();
            OppoPushPrefs prefs = OppoPushPrefs.getInstance(context);
            // A changed id is saved with its time in seconds and bound with event
            // "sdk_register_oppo" and flag 0, an unchanged one with an empty event and flag 1; the
            // result is forwarded with a Bundle of code and id in both cases.
            if (!registerId.equals(prefs.getRegId())) {
                prefs.setRegId(registerId);
                long time = System.currentTimeMillis() / 1000L;
                prefs.setRegTime(time);
                Map<String, String> trackerParams = new HashMap<String, String>();
                trackerParams.put("platform", "oppo");
                trackerParams.put("regtime", String.valueOf(time));
                DeviceBinder.getInstance().bind(context, "sdk_register_oppo", trackerParams, 0, null);
            } else {
                DeviceBinder.getInstance().bind(context, "", null, 1, null);
            }
            PushSender.getInstance().sendRegisterResult(context, registerId, bundle, "oppo");
        }

        @Override
        public void onUnRegister(int code) {
            if (code == 0) {
                Log.w("OPPO_PUSH", "注销成功 code=" + code);
            } else {
                Log.w("OPPO_PUSH", "注销失败 code=" + code);
            }
        }

        @Override
        public void onGetAliases(int code, List<SubscribeResult> list) {
            if (code == 0) {
                Log.w("OPPO_PUSH", "获取别名成功 code=" + code + ",msg=" + Arrays.toString(list.toArray()));
            } else {
                Log.w("OPPO_PUSH", "获取别名失败 code=" + code);
            }
        }

        @Override
        public void onSetAliases(int code, List<SubscribeResult> list) {
            if (code == 0) {
                Log.w("OPPO_PUSH", "设置别名成功 code=" + code + ",msg=" + Arrays.toString(list.toArray()));
            } else {
                Log.w("OPPO_PUSH", "设置别名失败 code=" + code);
            }
        }

        @Override
        public void onUnsetAliases(int code, List<SubscribeResult> list) {
            if (code == 0) {
                Log.w("OPPO_PUSH", "取消别名成功 code=" + code + ",msg=" + Arrays.toString(list.toArray()));
            } else {
                Log.w("OPPO_PUSH", "取消别名失败 code=" + code);
            }
        }

        @Override
        public void onSetTags(int code, List<SubscribeResult> list) {
            if (code == 0) {
                Log.w("OPPO_PUSH", "设置标签成功 code=" + code + ",msg=" + Arrays.toString(list.toArray()));
            } else {
                Log.w("OPPO_PUSH", "设置标签失败 code=" + code);
            }
        }

        @Override
        public void onUnsetTags(int code, List<SubscribeResult> list) {
            if (code == 0) {
                Log.w("OPPO_PUSH", "取消标签成功 code=" + code + ",msg=" + Arrays.toString(list.toArray()));
            } else {
                Log.w("OPPO_PUSH", "取消标签失败 code=" + code);
            }
        }

        @Override
        public void onGetTags(int code, List<SubscribeResult> list) {
            if (code == 0) {
                Log.w("OPPO_PUSH", "获取标签成功 code=" + code + ",msg=" + Arrays.toString(list.toArray()));
            } else {
                Log.w("OPPO_PUSH", "获取标签失败 code=" + code);
            }
        }

        @Override
        public void onGetPushStatus(int code, int status) {
            // Push and notification status count as normal only when both code and status are 0.
            if (code == 0 && status == 0) {
                Log.w("OPPO_PUSH", "Push状态正常 code=" + code + ",status=" + status);
            } else {
                Log.w("OPPO_PUSH", "Push状态错误 code=" + code + ",status=" + status);
            }
        }

        @Override
        public void onGetNotificationStatus(int code, int status) {
            if (code == 0 && status == 0) {
                Log.w("OPPO_PUSH", "通知状态正常 code=" + code + ",status=" + status);
            } else {
                Log.w("OPPO_PUSH", "通知状态错误 code=" + code + ",status=" + status);
            }
        }

        @Override
        public void onSetPushTime(int code, String result) {
            Log.w("OPPO_PUSH", "SetPushTime code=" + code + ",result:" + result);
        }
    };

    /**
     * 转换设置别名
     */
    private List<String> splitAliases(String str) {
        // Splits on any single ASCII or full-width punctuation mark or whitespace, so "a,b c"
        // gives [a, b, c]; adjacent or leading separators yield empty strings, while trailing ones
        // are dropped by split.
        return Arrays.asList(str.split("[,;`~!?\\s.，。；？！·]"));
    }
}
