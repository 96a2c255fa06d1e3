/*
 * Receives callbacks from the vivo push library. On a click, the "_cm_head" parameter is parsed
 * into a message head, reported to PlatformRouter and forwarded through PushSender with "_cm_msg"
 * as topic. A new registration id is compared with the one in VivoPushPrefs, stored with a seconds
 * timestamp when it differs, bound through DeviceBinder, and always passed on as a register
 * result.
 */
package com.cmcm.brand.vivo;

import android.content.Context;
import android.os.Bundle;

import com.cmcm.sdk.core.PlatformRouter;
import com.cmcm.sdk.push.config.MessageHead;
import com.cmcm.sdk.model.PushMessage;
import com.cmcm.sdk.model.PushSender;
import com.cmcm.sdk.binder.DeviceBinder;
import com.cmcm.sdk.utils.LogUtils;
import com.cmcm.sdk.utils.ParamUtils;
import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import java.util.HashMap;
import java.util.Map;

public class VivoPushRevicer extends OpenClientPushMessageReceiver {

    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage msg) {
        LogUtils.info("=====VivoPushRevicer======onNotificationMessageClicked======\n" + msg.toString());

        Bundle bundle = ParamUtils.toBundle(msg);
        Map<String, String> params = msg.getParams();
        String topic = null;
        MessageHead messageHead = null;

        // With no params the click is still forwarded, with null topic and null head, and nothing
        // is reported.
        if (params != null) {
            String _cm_head = params.get("_cm_head");
            topic = params.get("_cm_msg");
            com.cmcm.sdk.push.config.PushMessage pushMessage = new com.cmcm.sdk.push.config.PushMessage();
            pushMessage.parseHead(_cm_head);
            messageHead = pushMessage.getHead();

            if (null != messageHead) {
                // Clicks report 2 with trailing argument 1, carrying the head's push and message
                // ids.
                PlatformRouter.getInstance().report(context, 2, messageHead.getPushId(), messageHead.getMsgId(), "vivo", 1);
            }
        }

        PushMessage pushMessage = new PushMessage();
        pushMessage.setTopic(topic);
        // The message id is the fixed platform tag "vivo", not a value from the payload.
        pushMessage.setMessageId("vivo");
        pushMessage.setMessageHead(messageHead);
        PushSender.getInstance().sendNotificationClicked(context, bundle, pushMessage);
    }


    @Override
    public void onReceiveRegId(Context context, String regId) {
        LogUtils.info("=====VivoPushRevicer======onReceiveRegId:" + regId);
        VivoPushPrefs prefs = VivoPushPrefs.getInstance(context);

        // Only a changed reg id is stored and reported as a new registration
        if (!regId.equals(prefs.getRegId())) {
            prefs.setRegId(regId);
            // Stored in seconds: 1,234,567 ms becomes 1234.
            long timeStamp = System.currentTimeMillis() / 1000L;
            prefs.setRegTime(timeStamp);
            Map<String, String> info = new HashMap<String, String>();
            info.put("platform", "vivo");
            info.put("regtime", String.valueOf(timeStamp));
            DeviceBinder.getInstance().bind(context, "sdk_register_vivo", info,
                    0, null);
        } else {
            // An unchanged id still calls bind, but with an empty event name, no info map and flag
            // 1.
            DeviceBinder.getInstance().bind(context, "", null,
                    1, null);
        }

        // Runs in both branches, so listeners get the id even when it did not change.
        PushSender.getInstance().sendRegisterResult(context, regId, null,  "vivo");
    }

}
