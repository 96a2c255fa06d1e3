/*
 * Handles four Xiaomi push callbacks: command results, clicks, pass-through messages and arrivals.
 * Clicks and pass-through messages run their content through stripHead, report the head's push and
 * message ids to PlatformRouter, then go to PushSender with the stripped content as topic.
 * Arrivals go to PushSender raw. A "register" command with one argument also stores a changed
 * token in XiaomiPushPrefs, binds the device and sends a register result.
 */
package com.cmcm.brand.xiaomi;

import android.content.Context;
import android.text.TextUtils;

import com.cmcm.sdk.core.PlatformRouter;
import com.cmcm.sdk.push.config.MessageHead;
import com.cmcm.sdk.push.config.SdkState;
import com.cmcm.sdk.model.CommandResult;
import com.cmcm.sdk.model.PushMessage;
import com.cmcm.sdk.model.PushSdk;
import com.cmcm.sdk.model.PushSender;
import com.cmcm.sdk.binder.DeviceBinder;
import com.cmcm.sdk.utils.LogUtils;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MiPushMessageReceiver extends PushMessageReceiver {

    @Override
    public void a(Context context, MiPushCommandMessage cmdMessage) {
        LogUtils.info("receive :   onCommandResult" + System.currentTimeMillis());
        // A null command message returns after the first log line, with nothing forwarded.
        if (cmdMessage == null) {
            return;
        }

        String command = cmdMessage.a();
        LogUtils.info("command:" + command);
        LogUtils.info("MiPushMessageReceiver  Process.myPid():" + android.os.Process.myPid() + "    Process.myTid():" + android.os.Process.myTid());
        List<String> arguments = cmdMessage.b();


        // The register branch needs a non-null list, the "register" command and exactly one
        // argument, taken as the token; any other command goes straight to the CommandResult
        // below.
        if (arguments != null && "register".equals(command) && 1 == arguments.size()) {
            String token = arguments.get(0);
            XiaomiPushPrefs prefs = XiaomiPushPrefs.getInstance(context);

            // Only a changed token is stored and reported as a new registration
            if (!token.equals(prefs.getRegId())) {
                prefs.setRegId(token);
                long timeStamp = System.currentTimeMillis() / 1000L;
                prefs.setRegTime(timeStamp);
                Map<String, String> info = new HashMap<String, String>();
                info.put("platform", "mipush");
                info.put("regtime", String.valueOf(timeStamp));

                DeviceBinder.getInstance().bind(context, "sdk_register_mi", info,
                        0, null);
                // Only a changed token also dispatches the device payload from SdkState through
                // PushSdk.
                PushSdk.dispatchMessage(context, SdkState.getInstance().getDeviceParams(context).getPayload());
            } else {
                DeviceBinder.getInstance().bind(context, "", null,
                        1, null);
            }

            // Runs for changed and unchanged tokens alike.
            PushSender.getInstance().sendRegisterResult(context, token, null,  "mipush");
        }

        // Every non-null command, register or not, is forwarded as a CommandResult, so a register
        // command produces both this and the register result above.
        CommandResult commandResult = new CommandResult();
        commandResult.setReason(cmdMessage.d());
        commandResult.setCategory(cmdMessage.e());
        commandResult.setPlatform("mipush");
        commandResult.setCommand(cmdMessage.a());
        commandResult.setResultCode(cmdMessage.c());
        commandResult.setCommandArguments(cmdMessage.b());
        PushSender.getInstance().forwardCommandResult(context, commandResult);
    }

    @Override
    public void a(Context context, MiPushMessage miPushMessage) {
        super.a(context, miPushMessage);
        String sContent = miPushMessage.c();
        LogUtils.info("======onNotificationMessageClicked======");
        LogUtils.info("sContent:" + sContent);
        PushMessage pushMessage = new PushMessage();
        pushMessage.setMiMessage(miPushMessage);
        MessageHead messageHead = null;

        // Exceptions are swallowed: if stripHead throws, the topic keeps the raw content and the
        // head stays null; if the report throws, the stripped content and head are still
        // forwarded.
        try {
            if (!TextUtils.isEmpty(sContent)) {
                com.cmcm.sdk.push.config.PushMessage parsedMessage = new com.cmcm.sdk.push.config.PushMessage();
                sContent = parsedMessage.stripHead(sContent);
                messageHead = parsedMessage.getHead();

                if (null != messageHead) {
                    // Clicks report 2 with trailing argument 1.
                    PlatformRouter.getInstance().report(context, 2, messageHead.getPushId(), messageHead.getMsgId(), "mipush", 1);
                }
            }
        } catch (Exception e) {
        }

        pushMessage.setTopic(sContent);
        pushMessage.setMessageId("mipush");
        pushMessage.setMessageHead(messageHead);
        PushSender.getInstance().sendNotificationClicked(context, miPushMessage.j(), pushMessage);
    }

    @Override
    public void b(Context context, MiPushMessage miPushMessage) {
        super.b(context, miPushMessage);
        String pushMsg = miPushMessage.c();
        LogUtils.info("======onReceivePassThroughMessage======");
        LogUtils.info("pushMsg:" + pushMsg);
        PushMessage pushMessage = new PushMessage();
        pushMessage.setMiMessage(miPushMessage);
        MessageHead messageHead = null;

        try {
            // Empty content returns from inside the try, so nothing is reported or forwarded,
            // unlike the click handler, which forwards empty content.
            if (TextUtils.isEmpty(pushMsg)) {
                return;
            }

            com.cmcm.sdk.push.config.PushMessage parsedMessage = new com.cmcm.sdk.push.config.PushMessage();
            pushMsg = parsedMessage.stripHead(pushMsg);
            messageHead = parsedMessage.getHead();

            if (null != messageHead) {
                // A repeated message is reported with -1 and dropped without reaching PushSender.
                if (parsedMessage.isRepeated()) {
                    PlatformRouter.getInstance().report(context, -1, messageHead.getPushId(), messageHead.getMsgId(), "mipush", 0);
                    return;
                }

                // A first delivery reports 1 with trailing argument 0.
                PlatformRouter.getInstance().report(context, 1, messageHead.getPushId(), messageHead.getMsgId(), "mipush", 0);
            }

        } catch (Exception e) {
            // After a printed exception, processing continues with whatever topic and head were
            // set before the failure.
            e.printStackTrace();
        }

        pushMessage.setTopic(pushMsg);
        pushMessage.setMessageId("mipush");
        pushMessage.setNotified(true);
        pushMessage.setMessageHead(messageHead);
        PushSender.getInstance().sendPassThroughMessage(context, miPushMessage.j(), pushMessage);
    }

    @Override
    public void c(Context context, MiPushMessage miPushMessage) {
        super.c(context, miPushMessage);
        PushMessage pushMessage = new PushMessage();
        pushMessage.setMiMessage(miPushMessage);

        // Arrivals skip head parsing; the raw content and the "mipush" tag go to PushSender as
        // they are.
        String sContent = miPushMessage.c();
        LogUtils.info("======onNotificationMessageArrived======");
        LogUtils.info("sContent:" + sContent);
        PushSender.getInstance().sendNotificationArrived(context, sContent, miPushMessage.j(), pushMessage, "mipush");
    }
}
