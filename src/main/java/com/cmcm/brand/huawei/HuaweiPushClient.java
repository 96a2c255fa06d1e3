/*
 * Registers the app with Huawei push. register loads the stored token from HuaweiPushPrefs into
 * regId, then asks HMSAgent for a token asynchronously; the callback packs the status code,
 * message and token into a "register" CommandResult and hands it to ParamUtils.sendCommandResult.
 * setAlias does nothing for this platform.
 */
package com.cmcm.brand.huawei;

import android.content.Context;

import com.cmcm.sdk.core.BasePushClient;
import com.cmcm.sdk.model.CommandResult;
import com.cmcm.sdk.utils.LogUtils;
import com.cmcm.sdk.utils.ParamUtils;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.huawei.hms.support.api.push.TokenResult;

import java.util.ArrayList;

public class HuaweiPushClient extends BasePushClient {

    @Override
    public void setAlias(final Context context, String alias) {
    }


    @Override
    public void register(final Context context) {
        // getInstance returns null only while no instance exists and context is null, hence the
        // check; regId then holds the stored token, with "" passed as the fallback.
        HuaweiPushPrefs prefs = HuaweiPushPrefs.getInstance(context);
        if (prefs != null) {
            regId = prefs.getRegId();
        }
        // 异步获取PUSH_TOKEN
        HMSAgent.Push.getToken(new GetTokenHandler() {
            @Override
            public void onResult(int rtnCode, TokenResult tokenResult) {
                CommandResult result = new CommandResult();
                result.setCommand("register");
                result.setPlatform("huawei");
                // A null tokenResult or a missing status leaves the code and reason unset, and a
                // missing token leaves the arguments unset, but the result is still sent.
                if (tokenResult != null) {
                    if (tokenResult.getStatus() != null) {
                        result.setResultCode(tokenResult.getStatus().getStatusCode());
                        result.setReason(tokenResult.getStatus().getStatusMessage());
                    }
                    if (null != tokenResult.getTokenRes()) {
                        ArrayList<String> args = new ArrayList<String>();
                        args.add(tokenResult.getTokenRes().getToken());
                        result.setCommandArguments(args);
                    }
                }
                LogUtils.debug("华为打开push " + " \n+rtnCode" + rtnCode);
                ParamUtils.sendCommandResult(context, result);
            }
        });
    }

}
