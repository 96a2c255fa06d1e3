/*
 * Receives Huawei push callbacks and forwards them into the SDK. onToken stores a changed token
 * and binds the device; onPushMsg decodes a pass-through payload, strips the SDK head, reports
 * receipt or a duplicate and forwards the body; onEvent unwraps a clicked notification's JSON,
 * reports the click and forwards it. Each hands a token or PushMessage to PushSender with "huawei"
 * as the platform label.
 */
package com.cmcm.brand.huawei;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcm.sdk.binder.DeviceBinder;
import com.cmcm.sdk.core.PlatformRouter;
import com.cmcm.sdk.push.config.MessageHead;
import com.cmcm.sdk.model.PushMessage;
import com.cmcm.sdk.model.PushSender;
import com.cmcm.sdk.utils.LogUtils;
import com.huawei.hms.support.api.push.PushReceiver;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HuaweiPushRevicer extends PushReceiver {

    @Override
    public void onToken(Context ctx, String token, Bundle extras) {
        LogUtils.debug("======onToken==========" + "\n+regid:" + token);
        HuaweiPushPrefs prefs = HuaweiPushPrefs.getInstance(ctx);
        // A new token is saved with its time in seconds and bound with event "sdk_register_hw" and
        // flag 0; an unchanged token is bound with an empty event and flag 1. The register result
        // is sent in both cases.
        if (!token.equals(prefs.getRegId())) {
            prefs.setRegId(token);
            long time = System.currentTimeMillis() / 1000L;
            prefs.setRegTime(time);
            Map<String, String> trackerParams = new HashMap<String, String>();
            trackerParams.put("platform", "huawei");
            trackerParams.put("regtime", String.valueOf(time));
            DeviceBinder.getInstance().bind(ctx, "sdk_register_hw", trackerParams, 0, null);
        } else {
            DeviceBinder.getInstance().bind(ctx, "", null, 1, null);
        }

        PushSender.getInstance().sendRegisterResult(ctx, token, extras, "huawei");
    }

    /**
     * 接收透传消息
     */
    @Override
    public boolean onPushMsg(Context context, byte[] bytes, Bundle bundle) {
        LogUtils.debug("======onPushMsg==========");

        String content = null;
        // A failed decode leaves content null, which the empty check below turns into a false
        // return.
        try {
            content = new String(bytes, "UTF-8");
            LogUtils.debug("content:" + content);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        PushMessage data = new PushMessage();
        MessageHead head = null;
        try {
            if (TextUtils.isEmpty(content)) {
                return false;
            }
            com.cmcm.sdk.push.config.PushMessage pushMsg = new com.cmcm.sdk.push.config.PushMessage();
            // stripHead removes the SDK head from the payload and keeps it for getHead. A
            // duplicate is reported with status -1 and dropped by returning false, and a new
            // message is reported with status 1; without a head nothing is reported and the
            // message still goes through.
            content = pushMsg.stripHead(content);
            head = pushMsg.getHead();
            if (head != null) {
                if (pushMsg.isRepeated()) { // 重复的push，不展示
                    PlatformRouter.getInstance().report(context, -1, head.getPushId(), head.getMsgId(), "huawei", 0);
                    return false;
                } else {
                    PlatformRouter.getInstance().report(context, 1, head.getPushId(), head.getMsgId(), "huawei", 0);
                }
            }
        } catch (Exception e) {
            // A parse failure is only logged; the message is still forwarded with whatever content
            // and head were reached.
            e.printStackTrace();
        }

        // Pass-through messages are marked notified and carry "huawei" as their message id.
        data.setTopic(content);
        data.setMessageId("huawei");
        data.setNotified(true);
        data.setMessageHead(head);
        /*  透传由自有service接收处理  */
        PushSender.getInstance().sendPassThroughMessage(context, bundle, data);
        return true;
    }

    /**
     * 接收通知点击事件，和通知自定义消息内容
     */
    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        LogUtils.debug("======onEvent==========");
        super.onEvent(context, event, extras);
        // The extra is read as a JSON array whose first object may hold "_cm_msg" and "_cm_head".
        // For example, [{"_cm_head":"h","a":1}] gives content {"a":1} and a head parsed from "h";
        // an object holding only the head gives an empty string; an object with neither key leaves
        // content as the raw array text.
        String content = extras.getString("pushMsg");
        PushMessage data = new PushMessage();
        MessageHead head = null;
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONArray array = new JSONArray(content);
                JSONObject object = array.optJSONObject(0);
                if (object != null && (object.has("_cm_msg") || object.has("_cm_head"))) {
                    // The head is read before the body may drop it.
                    String headJson = object.optString("_cm_head");
                    if (object.has("_cm_msg")) {
                        content = object.optString("_cm_msg");
                    } else {
                        object.remove("_cm_head");
                        if (object.length() > 0) {
                            content = object.toString();
                        } else {
                            content = "";
                        }
                    }
                    com.cmcm.sdk.push.config.PushMessage pushMsg = new com.cmcm.sdk.push.config.PushMessage();
                    pushMsg.parseHead(headJson);
                    head = pushMsg.getHead();
                    // A parsed head is reported with status 2 and final argument 1, where
                    // onPushMsg passes 0.
                    if (head != null) {
                        PlatformRouter.getInstance().report(context, 2, head.getPushId(), head.getMsgId(), "huawei", 1);
                    }
                }
            } catch (JSONException e) {
                // Invalid JSON is only logged; the click is still forwarded with the raw extra as
                // content.
                e.printStackTrace();
            }
        }
        data.setTopic(content);
        data.setMessageId("huawei");
        data.setMessageHead(head);
        PushSender.getInstance().sendNotificationClicked(context, extras, data);
    }

    @Override
    public void onPushState(Context context, boolean pushState) {
        LogUtils.debug("======onPushState==========");
    }
}
