// Stand-in for the HMS agent's HMSAgentLog: the agent's log lines go to the callback the app sets.
package com.huawei.android.hms.agent.common;

public class HMSAgentLog {
    private static IHMSAgentLogCallback callback;

    public interface IHMSAgentLogCallback {
        void logD(String tag, String message);

        void logI(String tag, String message);

        void logW(String tag, String message);

        void logE(String tag, String message);

        void logV(String tag, String message);
    }

    public static void setHMSAgentLogCallback(IHMSAgentLogCallback logCallback) {
        callback = logCallback;
    }

    public static void d(String message) {
        if (callback != null) {
            callback.logD("HMSAgent", message);
        }
    }
}
