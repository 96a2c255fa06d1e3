// Stand-in for the OPPO push SDK's AppMessage: an app message, holding its content.
package com.coloros.mcssdk.mode;

public class AppMessage {
    private final String content;

    public AppMessage(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "AppMessage{" + content + "}";
    }
}
