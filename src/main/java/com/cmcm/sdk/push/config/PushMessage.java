/*
 * Holds a push message's ids and its optional head, and uses the head to decide whether the
 * message was seen recently. stripHead or parseHead fills the head from JSON first. isRepeated
 * then checks and updates the shared recent-id lists in SdkState, each kept to at most 20 entries
 * by recordId. The class is Parcelable, writing pushId, msgId and head in the order the Parcel
 * constructor reads them back.
 */
package com.cmcm.sdk.push.config;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mainly used to describe the push message which consists of basic information
 * such as PushId, MsgId, head,etc.
 */

public class PushMessage implements Parcelable {

    private String pushId;
    private String msgId;
    private MessageHead head;

    public MessageHead getHead() {
        return head;
    }

    /**
     * Builds the head from a standalone head JSON. Empty input or a parse error leaves any
     * previous head unchanged.
     */
    public void parseHead(String json) {
        try {
            if (!TextUtils.isEmpty(json)) {
                JSONObject jsonObject = new JSONObject(json);
                head = new MessageHead();
                head.setRaw(json);
                head.setPushId(jsonObject.optString("pushid"));
                head.setMsgId(jsonObject.optString("msgid"));
                head.setRepeated(jsonObject.optString("repeated"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the top-level pushid and msgid and builds the head from the nested "_cm_head" object
     * when it is an object. It then returns the message JSON with "_cm_head" removed, whatever
     * that key's type. Empty input returns null, and unparseable input is returned unchanged.
     */
    public String stripHead(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject msgJO = new JSONObject(json);
            this.pushId = msgJO.optString("pushid");
            this.msgId = msgJO.optString("msgid");

            JSONObject headJO = msgJO.optJSONObject("_cm_head");

            if (headJO != null) {
                head = new MessageHead();
                head.setRaw(headJO.toString());
                head.setPushId(headJO.optString("pushid"));
                head.setMsgId(headJO.optString("msgid"));
                head.setRepeated(headJO.optString("repeated"));
            }

            if (msgJO.has("_cm_head")) {
                msgJO.remove("_cm_head");
            }

            return msgJO.toString();

        } catch (JSONException e) {
            e.printStackTrace();

            return json;
        }

    }

    /**
     * Only a head whose repeated value is "1" can report a repeat. Its pushId is looked up first;
     * if found, the message counts as repeated and its msgId is not recorded, otherwise the msgId
     * decides. Any other repeated value just records both ids and returns false, as does a missing
     * head.
     */
    public boolean isRepeated() {

        if (head == null) {
            return false;
        }

        if (!TextUtils.isEmpty(head.getRepeated())) {
            if ("1".equals(head.getRepeated())) {
                if (recordId(head.getPushId(), SdkState.getInstance().getRecentPushIds())) {
                    return true;
                } else {
                    return recordId(head.getMsgId(), SdkState.getInstance().getRecentMsgIds());
                }

            } else {
                recordHead();
            }
        } else {
            recordHead();
        }

        return false;
    }

    private void recordHead() {
        String pushId = head.getPushId();
        if (!TextUtils.isEmpty(pushId)) {
            recordId(pushId, SdkState.getInstance().getRecentPushIds());
        }
        String msgId = head.getMsgId();
        if (!TextUtils.isEmpty(msgId)) {
            recordId(msgId, SdkState.getInstance().getRecentMsgIds());
        }
    }

    /**
     * Moves the id to the end of the recent list, keeping at most 20 entries.
     *
     * @return whether repeated or not
     */
    private boolean recordId(String id, ArrayList<String> recentIds) {
        boolean repeated;
        // With recent ids [a, b, c], recording b gives [a, c, b] and returns true. A new id on a
        // full list of 20 drops index 0 first, so the size stays 20. A known id is removed before
        // it is re-added, so in that case the oldest entry survives.
        if (!TextUtils.isEmpty(id)) {
            if (recentIds.contains(id)) {
                repeated = true;
                recentIds.remove(id);
            } else {
                repeated = false;
            }
            if (recentIds.size() < 20) {
                recentIds.add(id);
            } else {
                recentIds.remove(0);
                recentIds.add(id);
            }

        } else {
            repeated = false;
        }

        return repeated;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(pushId);
        parcel.writeString(msgId);
        parcel.writeParcelable(head, flags);
    }

    public static final Parcelable.Creator<PushMessage> CREATOR = new Parcelable.Creator<PushMessage>() {
        @Override
        public PushMessage createFromParcel(Parcel in) {
            return new PushMessage(in);
        }

        @Override
        public PushMessage[] newArray(int size) {
            return new PushMessage[size];
        }
    };

    public PushMessage() {
    }

    /**
     * Must read fields in the same order writeToParcel writes them; MessageHead's class loader is
     * passed so the head can be rebuilt.
     */
    protected PushMessage(Parcel parcel) {
        pushId = parcel.readString();
        msgId = parcel.readString();
        head = parcel.readParcelable(MessageHead.class.getClassLoader());
    }

}
