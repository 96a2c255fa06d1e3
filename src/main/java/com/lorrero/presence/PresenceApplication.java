package com.lorrero.presence;

import android.app.Application;

import com.lorrero.presence.e.FileLogger;

public class PresenceApplication extends Application {

    private static PresenceApplication instance;

    public static PresenceApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FileLogger.init(this, getProcessName());
    }
}
