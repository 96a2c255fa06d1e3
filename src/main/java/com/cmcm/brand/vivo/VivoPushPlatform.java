/*
 * Connects the SDK's base push client to the vivo push service. init starts the vivo client and
 * loads the last stored reg id from VivoPushPrefs. register turns push on and setAlias binds an
 * alias. Both answer through a vivo listener that turns the integer state into a CommandResult and
 * hands it to ParamUtils.sendCommandResult.
 */
package com.cmcm.brand.vivo;

import android.content.Context;
import android.text.TextUtils;

import com.cmcm.sdk.core.BasePushClient;
import com.cmcm.sdk.model.CommandResult;
import com.cmcm.sdk.utils.LogUtils;
import com.cmcm.sdk.utils.ParamUtils;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;

public class VivoPushPlatform extends BasePushClient {
    public VivoPushPlatform() {
        super();
        // regId stays null here until init reads it from VivoPushPrefs.
        this.regId = null;
    }

    @Override
    public void init(Context context) {
        super.init(context);

        PushClient.getInstance(context).initialize();
        VivoPushPrefs prefs = VivoPushPrefs.getInstance(context);
        // prefs is null only when no instance exists and the context is null. regId then keeps
        // its previous value.
        if (null != prefs) {
            this.regId = prefs.getRegId();
            LogUtils.info("initialize: vivo  mOldReg_id:" + this.regId);
        }
    }

    @Override
    public void register(final Context context) {
        PushClient.getInstance(context).turnOnPush(new IPushActionListener() {
            @Override
            public void onStateChanged(int state) {
                // State 0 counts as success. Any other value, for example 101, becomes a failure
                // whose reason and log line end with the number in brackets, as "[101]".
                CommandResult commandResult = new CommandResult();
                commandResult.setResultCode(state);
                commandResult.setCommand("register");
                commandResult.setPlatform("vivo");
                if (state != 0) {
                    LogUtils.warn("vivo打开push异常[" + state + "]");
                    commandResult.setReason("vivo打开push异常[" + state + "]");
                } else {
                    LogUtils.info("vivo打开push成功");
                    commandResult.setReason("vivo打开push成功");
                }
                // The outcome leaves only through this callback, with the context captured from
                // the caller, never as a return value of register.
                ParamUtils.sendCommandResult(context, commandResult);
            }
        });
    }

    @Override
    public void setAlias(final Context context, String alias) {
        // TextUtils.isEmpty is true for both null and "", so either alias returns with no vivo
        // call and no CommandResult sent.
        if (TextUtils.isEmpty(alias)) {
            return;
        }

        PushClient.getInstance(context).bindAlias(alias, new IPushActionListener() {
            @Override
            public void onStateChanged(int state) {
                // Same state mapping as register, tagged with command "set-alias" so the two kinds
                // of result can be told apart.
                CommandResult commandResult = new CommandResult();
                commandResult.setResultCode(state);
                commandResult.setCommand("set-alias");
                commandResult.setPlatform("vivo");
                if (state != 0) {
                    LogUtils.warn("vivo设置别名异常[" + state + "]");
                    commandResult.setReason("vivo设置别名异常[" + state + "]");
                } else {
                    LogUtils.info("vivo设置别名成功");
                    commandResult.setReason("vivo设置别名成功");
                }

                ParamUtils.sendCommandResult(context, commandResult);
            }
        });
    }

}
