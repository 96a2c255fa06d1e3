package com.cmcm.brand.vivo;

import android.content.Context;
import android.text.TextUtils;

import com.cmcm.sdk.core.PushPlatform;
import com.cmcm.sdk.model.CommandResult;
import com.cmcm.sdk.utils.Logger;
import com.cmcm.sdk.utils.ParamUtils;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;

/**
 * Adapter for the vivo PushClient. The outcome of each asynchronous call is sent through
 * ParamUtils.sendCommandResult.
 */
public class VivoPushPlatform extends PushPlatform {
    public VivoPushPlatform() {
        super();
        // Stays null until initialize reads the stored id.
        this.oldRegId = null;
    }

    @Override
    public void initialize(Context context) {
        super.initialize(context);

        PushClient.getInstance(context).initialize();
        VivoPushPrefs prefs = VivoPushPrefs.getInstance(context);
        // prefs is null only when no instance exists and the context is null. oldRegId then keeps
        // its previous value.
        if (null != prefs) {
            this.oldRegId = prefs.getRegId();
            Logger.info("initialize: vivo  mOldReg_id:" + this.oldRegId);
        }
    }

    @Override
    public void register(final Context context) {
        // context is final so the listener can use it. The result comes back later, and code 0 is
        // success. Any other code is reported as a failure with the code in the reason.
        PushClient.getInstance(context).turnOnPush(new IPushActionListener() {
            @Override
            public void onStateChanged(int i) {
                CommandResult commandResult = new CommandResult();
                commandResult.setResultCode(i);
                commandResult.setCommand("register");
                commandResult.setPlatform("vivo");
                // The result code is passed through unchanged in both branches.
                if (i != 0) {
                    Logger.warn("vivo打开push异常[" + i + "]");
                    commandResult.setReason("vivo打开push异常[" + i + "]");
                } else {
                    Logger.info("vivo打开push成功");
                    commandResult.setReason("vivo打开push成功");
                }
                ParamUtils.sendCommandResult(context, commandResult);
            }
        });
    }

    @Override
    public void setAlias(final Context context, String alias) {
        // A null or empty alias is dropped silently, and no command result is sent.
        if (TextUtils.isEmpty(alias)) {
            return;
        }

        PushClient.getInstance(context).bindAlias(alias, new IPushActionListener() {
            @Override
            public void onStateChanged(int i) {
                CommandResult commandResult = new CommandResult();
                commandResult.setResultCode(i);
                commandResult.setCommand("set-alias");
                commandResult.setPlatform("vivo");
                if (i != 0) {
                    Logger.warn("vivo设置别名异常[" + i + "]");
                    commandResult.setReason("vivo设置别名异常[" + i + "]");
                } else {
                    Logger.info("vivo设置别名成功");
                    commandResult.setReason("vivo设置别名成功");
                }

                ParamUtils.sendCommandResult(context, commandResult);
            }
        });
    }

}
