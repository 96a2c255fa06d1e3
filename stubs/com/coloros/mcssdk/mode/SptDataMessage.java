// Stand-in for the OPPO push SDK's SptDataMessage: a pass-through data message, holding its content.
package com.coloros.mcssdk.mode;

public class SptDataMessage {
    private final String content;

    public SptDataMessage(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "SptDataMessage{" + content + "}";
    }
}
