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

    private ArrayList<String> recentMessageIds;

    private ArrayList<String> recentTags;


    /**
     * One DeviceParams is shared, and each call replaces its context with the latest one, so
     * earlier holders also see the new context.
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

    public Set<String> getSeenKeys() {
        return seenKeys;
    }

    /**
     * Created on first use. PushMessage adds to this list and trims it to the 20 most recent ids.
     */
    public ArrayList<String> getRecentMessageIds() {
        if (recentMessageIds == null) {
            recentMessageIds = new ArrayList<>();
        }
        return recentMessageIds;
    }

    public ArrayList<String> getRecentTags() {
        if (recentTags == null) {
            recentTags = new ArrayList<>();
        }
        return recentTags;
    }
}
