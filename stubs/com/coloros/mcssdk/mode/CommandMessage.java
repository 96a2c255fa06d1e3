// Stand-in for the OPPO push SDK's CommandMessage: a command message, holding its content.
package com.coloros.mcssdk.mode;

public class CommandMessage {
    private final String content;

    public CommandMessage(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "CommandMessage{" + content + "}";
    }
}
