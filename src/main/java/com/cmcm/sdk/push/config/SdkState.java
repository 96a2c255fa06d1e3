/*
 * Process-wide singleton holding one DeviceParams and the recent push and message id lists that
 * PushMessage uses for repeat checks. getInstance creates it lazily with double-checked locking,
 * and each id list is created on first access.
 */
package com.cmcm.sdk.push.config;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds the shared device parameters and the recently seen push and message ids.
 */

public class SdkState {

    private DeviceParams deviceParams;

    private SdkState() {
    }

    private static SdkState instance;
    private Set<String> seenKeys = new HashSet<String>();

    private ArrayList<String> recentPushIds;

    private ArrayList<String> recentMsgIds;


    /**
     * Reuses one DeviceParams, replacing its context on every call so lookups use the latest
     * context passed in.
     */
    public DeviceParams getDeviceParams(Context context) {
        if (deviceParams == null) {
            deviceParams = new DeviceParams(context);
        } else {
            deviceParams.setContext(context);
        }
        return deviceParams;
    }


    public static SdkState getInstance() {
        if (instance == null) {
            synchronized (SdkState.class) {
                if (instance == null) {
                    instance = new SdkState();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the live set, so callers' changes are seen by every other user of the singleton.
     */
    public Set<String> getSeenKeys() {
        return seenKeys;
    }

    /**
     * Returns the same mutable list on every call; PushMessage.recordId keeps it at 20 entries or
     * fewer when it adds.
     */
    public ArrayList<String> getRecentPushIds() {
        if (recentPushIds == null) {
            recentPushIds = new ArrayList<>();
        }
        return recentPushIds;
    }

    public ArrayList<String> getRecentMsgIds() {
        if (recentMsgIds == null) {
            recentMsgIds = new ArrayList<>();
        }
        return recentMsgIds;
    }
}
