// Stand-in for the OPPO push SDK's SubscribeResult: one alias or tag result, holding its content.
package com.coloros.mcssdk.mode;

public class SubscribeResult {
    private final String content;

    public SubscribeResult(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "SubscribeResult{" + content + "}";
    }
}
