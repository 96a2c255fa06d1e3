/*
 * Carries a push message's "_cm_head" fields as strings and makes them Parcelable so they can
 * travel in intents. The protected constructor reads the four fields in the same order
 * writeToParcel writes them, and CREATOR builds instances through that constructor.
 */
package com.cmcm.sdk.push.config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The "_cm_head" of a push message: its raw JSON, push id, message id and repeated flag.
 */
public class MessageHead implements Parcelable {
    private String raw;
    private String pushId;
    private String msgId;
    private String repeated;

    public MessageHead() {
    }

    /**
     * Field order here must match writeToParcel exactly, or values come back in the wrong fields.
     */
    protected MessageHead(Parcel in) {
        raw = in.readString();
        pushId = in.readString();
        msgId = in.readString();
        repeated = in.readString();
    }

    public void setRaw(String raw) {
        this.raw = raw;
    }

    public String getPushId() {
        return pushId;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getRepeated() {
        return repeated;
    }

    public void setRepeated(String repeated) {
        this.repeated = repeated;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(raw);
        dest.writeString(pushId);
        dest.writeString(msgId);
        dest.writeString(repeated);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static CREATOR field by name to unparcel the class.
     */
    public static final Creator<MessageHead> CREATOR = new Creator<MessageHead>() {
        @Override
        public MessageHead createFromParcel(Parcel in) {
            return new MessageHead(in);
        }

        @Override
        public MessageHead[] newArray(int size) {
            return new MessageHead[size];
        }
    };
}
