/*
 * Receives OPPO message callbacks for command, app and SptData messages. Each handler first runs
 * the superclass handling and logs the message, then forwards an empty PushMessage with no Bundle
 * through PushSender's pass-through path, so no message content reaches the SDK from here.
 */
package com.cmcm.brand.oppo;

import android.content.Context;

import com.cmcm.sdk.model.PushMessage;
import com.cmcm.sdk.model.PushSender;
import com.cmcm.sdk.utils.LogUtils;
import com.coloros.mcssdk.PushService;
import com.coloros.mcssdk.mode.AppMessage;
import com.coloros.mcssdk.mode.CommandMessage;
import com.coloros.mcssdk.mode.SptDataMessage;

public class OppoPushMessageService extends PushService {
    @Override
    public void processMessage(Context applicationContext, CommandMessage commandMessage) {
        super.processMessage(applicationContext, commandMessage);
        LogUtils.debug("=====OppoPushMessageService=====CommandMessage======" + "\n" + commandMessage.toString());
        PushSender.getInstance().sendPassThroughMessage(applicationContext, null, new PushMessage());
    }

    @Override
    public void processMessage(Context applicationContext, AppMessage appMessage) {
        super.processMessage(applicationContext, appMessage);
        LogUtils.debug("=====OppoPushMessageService=====AppMessage======" + "\n" + appMessage.toString());
        PushSender.getInstance().sendPassThroughMessage(applicationContext, null, new PushMessage());
    }

    @Override
    public void processMessage(Context applicationContext, SptDataMessage sptDataMessage) {
        // Only this handler passes the application context to the superclass; the other two pass
        // the given context as is.
        super.processMessage(applicationContext.getApplicationContext(), sptDataMessage);
        LogUtils.debug("=====OppoPushMessageService=====SptDataMessage======" + "\n" + sptDataMessage.toString());
        PushSender.getInstance().sendPassThroughMessage(applicationContext, null, new PushMessage());
    }
}
