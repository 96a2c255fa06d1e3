// Stand-in for the MiPush SDK's MiPushCommandMessage: a() command, b() arguments, c() result code,
// d() reason, e() category.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.List;

public class MiPushCommandMessage implements Serializable {
    private final String command;
    private final List<String> arguments;
    private final long resultCode;
    private final String reason;
    private final String category;

    public MiPushCommandMessage(String command, List<String> arguments, long resultCode, String reason,
                                String category) {
        this.command = command;
        this.arguments = arguments;
        this.resultCode = resultCode;
        this.reason = reason;
        this.category = category;
    }

    public String a() {
        return command;
    }

    public List<String> b() {
        return arguments;
    }

    public long c() {
        return resultCode;
    }

    public String d() {
        return reason;
    }

    public String e() {
        return category;
    }
}
