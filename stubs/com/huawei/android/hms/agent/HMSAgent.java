// Stand-in for the HMS agent's HMSAgent: keeps the app context and hands out fresh push tokens,
// answering the handler and broadcasting the token to the app's PushReceiver.
package com.huawei.android.hms.agent;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.huawei.android.hms.agent.common.HMSAgentLog;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.huawei.hms.support.api.push.PushReceiver;
import com.huawei.hms.support.api.push.TokenResult;

import java.util.UUID;

public class HMSAgent {
    private static Context context;

    public static void init(Application application) {
        context = application.getApplicationContext();
        HMSAgentLog.d("init " + context.getPackageName());
    }

    public static class Push {
        public static void getToken(GetTokenHandler handler) {
            String token = UUID.randomUUID().toString().replace("-", "");
            HMSAgentLog.d("getToken " + token);
            handler.onResult(0, new TokenResult(0, "success", token));
            context.sendBroadcast(new Intent(PushReceiver.ACTION_TOKEN)
                    .setPackage(context.getPackageName())
                    .putExtra(PushReceiver.EXTRA_TOKEN, token));
        }
    }
}
