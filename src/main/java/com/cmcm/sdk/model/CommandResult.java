/*
 * Serializable outcome of an SDK command, filled through setters and read back by
 * PushMessageReceiver from a broadcast's "message" extra. The fields have no getters, so toString
 * is the only place their values are read.
 */
package com.cmcm.sdk.model;

import java.io.Serializable;
import java.util.List;

public class CommandResult implements Serializable {
    private long resultCode; // 结果 0 成功 -1 失败
    private String category;
    private String command; //指定操作
    private String platform;
    private String reason;
    /**
     * Stored as passed, so this object and the caller share the same list.
     */
    private List<String> commandArguments;

    public void setCommand(String command) {
        this.command = command;
    }

    public void setCommandArguments(List<String> commandArguments) {
        this.commandArguments = commandArguments;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setResultCode(long resultCode) {
        this.resultCode = resultCode;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    public String toString() {
        // Built for logging; null fields print as "null", and the list prints through its own
        // toString.
        return "command={" + command + "}, platForm={" + platform + "}, resultCode={" + resultCode
                + "}, reason={" + reason + "}, category={" + category + "}, commandArguments={" + commandArguments + "}";
    }
}
