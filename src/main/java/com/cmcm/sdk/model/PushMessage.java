/*
 * Parcelable carrier for one push message: id, topic, content, timestamp, extras, a notified flag,
 * a type code, an optional MessageHead and an optional miMessage object. PushSender fills it and
 * puts it into an intent extra, and PushMessageReceiver reads it back and reattaches the parts
 * that were sent as separate extras. The Parcel constructor and writeToParcel must keep the same
 * field order, since a parcel carries no field names.
 */
package com.cmcm.sdk.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.cmcm.sdk.push.config.MessageHead;
import com.xiaomi.mipush.sdk.j;

public class PushMessage implements Parcelable {
    private String messageId;//消息Id
    private String topic;   //消息主题
    private String content;//消息内容
    /**
     * Has no setter, so it stays 0 unless it is restored from a parcel.
     */
    private long timestamp;
    private Bundle extras;
    private boolean notified = false;        //是否已通知
    private int messageType;        //消息类型
    private MessageHead messageHead;   //消息头
    private j miMessage;        //小米消息

    public PushMessage() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side would
     * shift every later value. The boolean comes back from one byte, and any nonzero byte means
     * true.
     */
    protected PushMessage(Parcel in) {
        this.messageId = in.readString();
        this.topic = in.readString();
        this.content = in.readString();
        this.timestamp = in.readLong();
        this.notified = in.readByte() != 0;
        this.messageType = in.readInt();
        this.extras = in.readBundle();
        // MessageHead's class loader is passed so that its Creator can be resolved when the parcel
        // is read.
        this.messageHead = in.readParcelable(MessageHead.class.getClassLoader());
        // Last field, read through Java serialization and cast; a null that was written reads back
        // as null.
        this.miMessage = (j) in.readSerializable();
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public Bundle getExtras() {
        return extras;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public MessageHead getMessageHead() {
        return messageHead;
    }

    public void setMessageHead(MessageHead messageHead) {
        this.messageHead = messageHead;
    }

    public j getMiMessage() {
        return miMessage;
    }

    public void setMiMessage(j miMessage) {
        this.miMessage = miMessage;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.messageId);
        dest.writeString(this.topic);
        dest.writeString(this.content);
        dest.writeLong(this.timestamp);
        // The boolean is stored as one byte, 1 or 0, to match the readByte in the constructor.
        dest.writeByte(this.notified ? (byte) 1 : (byte) 0);
        dest.writeInt(this.messageType);
        dest.writeBundle(this.extras);
        dest.writeParcelable(this.messageHead, flags);
        // Serialized last. PushSender clears this field before it adds the message to an intent
        // and sends the object as its own extra instead.
        dest.writeSerializable(this.miMessage);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Creator required by the Parcelable contract; it rebuilds instances through the Parcel
     * constructor.
     */
    public static final Creator<PushMessage> CREATOR = new Creator<PushMessage>() {
        @Override
        public PushMessage createFromParcel(Parcel in) {
            return new PushMessage(in);
        }

        @Override
        public PushMessage[] newArray(int size) {
            return new PushMessage[size];
        }
    };
}
