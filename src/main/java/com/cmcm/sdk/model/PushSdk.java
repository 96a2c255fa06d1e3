/*
 * Static entry point of the push SDK. init reads a map of platform to switch state, decides for
 * each platform whether to register it through the default registrar, and starts the platform
 * router if at least one platform was registered. Static flags hold global settings: debug makes
 * bad arguments throw instead of returning quietly, and receiverClassName lets PushSender address
 * the app's receiver directly. dispatchMessage forwards a payload to the platforms recorded in
 * SdkState, and bindDevice and unbindDevice report their outcome as CommandResult broadcasts.
 */
package com.cmcm.sdk.model;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.cmcm.brand.huawei.HuaweiPushHelper;
import com.cmcm.sdk.binder.DeviceBinder;
import com.cmcm.sdk.listener.BindCallback;
import com.cmcm.sdk.core.PlatformRouter;
import com.cmcm.sdk.callback.PlatformRegistrar;
import com.cmcm.sdk.push.config.DeviceParams;
import com.cmcm.sdk.push.config.PushConfig;
import com.cmcm.sdk.push.config.SdkState;
import com.cmcm.sdk.utils.ParamUtils;
import com.coloros.mcssdk.PushManager;
import com.huawei.android.hms.agent.HMSAgent;
import com.vivo.push.PushClient;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class PushSdk {

    /**
     * Defaults to false, so the argument checks in init, dispatchMessage and the bind methods
     * return quietly instead of throwing unless setDebug(true) is called first.
     */
    private static boolean debug;
    private static boolean pushEnabled;
    /**
     * Fully qualified class name of the app's receiver. When it is set, PushSender addresses its
     * broadcasts to that component on Android 8.0 and later.
     */
    private static String receiverClassName;

    public enum PlatformType {
        /**
         * Each name string matches the literal key that init passes to the registrar for the same
         * platform, and toString returns it.
         */
        XIAOMI("mipush"),
        HUAWEI("huawei"),
        OPPO("oppo"),
        VIVO("vivo");

        private String platformName;

        PlatformType(String platformName) {
            this.platformName = platformName;
        }

        @Override public String toString() {
            return platformName;
        }
    }

    public enum Region {
        DOMESTIC,//国内
        OVERSEAS //国外
    }

    public enum SwitchState {
        /**
         * AUTO registers a platform only when the device supports it, and OFF skips it. ON forces
         * registration, which init accepts only for XIAOMI; for the other platforms ON throws in
         * debug mode and is otherwise skipped.
         */
        AUTO, ON, OFF
    }

    public static boolean isPushEnabled() {
        return pushEnabled;
    }

    public static void setPushEnabled(boolean pushEnabled) {
        PushSdk.pushEnabled = pushEnabled;
    }
    
    /**
     * Checks support without registering anything: XIAOMI is always true, the others ask their
     * vendor library, and any exception counts as unsupported.
     */
    public static boolean isPlatformSupported(Context context, PlatformType type) {
        boolean supported = false;
        try {
            switch (type) {
                case XIAOMI:
                    supported = true;
                    break;
                case HUAWEI:
                    supported = HuaweiPushHelper.isHuaweiPushSupported(context);
                    break;
                case OPPO:
                    supported = PushManager.isSupportPush(context);
                    break;
                case VIVO:
                    supported = PushClient.getInstance(context).isSupport();
                    break;
                default:
                    supported = false;
            }
        } catch (Exception e) {
            supported = false;
        }
        return supported;
    }

    public static void init(final Application application, Map<PlatformType, SwitchState> platforms,
                            Region region) {
        // A null application or a null or empty map is rejected: it throws in debug mode and
        // otherwise returns without doing anything.
        if (application == null || platforms == null || platforms.size() == 0) {
            if (PushSdk.isDebug()) {
                throw new RuntimeException(
                        "params error ,application == null or platforms == null");
            }
            return;
        }

        boolean pushSupport = false;

        Context context = application.getApplicationContext();

        // One registrar instance serves every platform, and each call passes the platform's key.
        PlatformRegistrar registrar = PlatformRouter.getDefaultRegistrar();

        // The region is stored before the loop, even if no platform ends up registered.
        PushConfig.getInstance(context).setRegion(region);

        Set<Entry<PlatformType, SwitchState>> entrySet = platforms.entrySet();
        // 遍历所有平台
        for (Entry<PlatformType, SwitchState> entry : entrySet) {
            // Example: with debug off, {XIAOMI: AUTO, OPPO: ON} on a device whose brand differs
            // from the one checked registers nothing, because XIAOMI AUTO needs the brand match
            // and OPPO ON is only rejected, so the router is not started.
            switch (entry.getKey()) {
                case XIAOMI:
                    // AUTO compares Build.BRAND ignoring case; ON registers whatever the device
                    // is.
                    if (SwitchState.AUTO == entry.getValue() && Build.BRAND.equalsIgnoreCase("Xiaomi")) {
                        registrar.register(context, "mipush");
                        pushSupport = true;
                    } else if (SwitchState.ON == entry.getValue()) {
                        registrar.register(context, "mipush");
                        pushSupport = true;
                    }
                    break;
                case HUAWEI:
                    if (SwitchState.AUTO == entry.getValue() && HuaweiPushHelper.isHuaweiPushSupported(context)) {
                        // HMS logging and agent setup run before registration, and the agent is
                        // given the Application itself rather than its context.
                        HuaweiPushHelper.initHmsAgentLog();
                        HMSAgent.init(application);
                        registrar.register(context, "huawei");
                        pushSupport = true;
                    } else if (SwitchState.ON == entry.getValue()) {
                        if (isDebug()) {
                            throw new RuntimeException(
                                    "Hua wei platform state can't be ON");
                        }
                    }
                    break;
                case OPPO:
                    if (SwitchState.AUTO == entry.getValue() && PushManager.isSupportPush(context)) {
                        registrar.register(context, "oppo");
                        pushSupport = true;
                    } else if (SwitchState.ON == entry.getValue()) {
                        if (isDebug()) {
                            throw new RuntimeException(
                                    "OPPO platform state can't be ON");
                        }
                    }
                    break;
                case VIVO:
                    if (SwitchState.AUTO == entry.getValue() && PushClient.getInstance(context).isSupport()) {
                        registrar.register(context, "vivo");
                        pushSupport = true;
                    } else if (SwitchState.ON == entry.getValue()) {
                        if (isDebug()) {
                            throw new RuntimeException(
                                    "Vivo platform state can't be ON");
                        }
                    }
                    break;

                default:
                    if (isDebug()) {
                        throw new RuntimeException("platform error ,please check !");
                    }
                    break;
            }
        }
        // The router is started once, after the loop, and only if at least one platform
        // registered.
        if (pushSupport) {
            PlatformRouter.getInstance().start(context);
        }
    }

    public static void dispatchMessage(Context context, String payload) {
        if (context == null || TextUtils.isEmpty(payload)) {
            if (isDebug()) {
                throw new RuntimeException("params can not be null");
            }
            return;
        }
        // Only platforms recorded as seen in SdkState receive the payload, checked in the order
        // mipush, oppo, vivo; huawei is not among the keys checked.
        Set<String> initKeys = SdkState.getInstance().getSeenKeys();
        if (initKeys.contains("mipush")) {
            PlatformRouter.get("mipush").getRegistrar().register(context, payload);
        }
        if (initKeys.contains("oppo")) {
            PlatformRouter.get("oppo").getRegistrar().register(context, payload);
        }
        if (initKeys.contains("vivo")) {
            PlatformRouter.get("vivo").getRegistrar().register(context, payload);
        }
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        PushSdk.debug = debug;
    }

    public static DeviceParams getReportData(Context context) {
        // Returns SdkState's DeviceParams for this context; bindDevice and unbindDevice read the
        // clientId from it.
        return SdkState.getInstance().getDeviceParams(context);
    }

    public static String getReceiverClassName() {
        return receiverClassName;
    }

    public static void setReceiverClassName(String receiverClassName) {
        PushSdk.receiverClassName = receiverClassName;
    }

    /**
     * Needs a nonempty loginToken and a clientId in the report data, which is passed as loginType.
     * With debug off, a missing value returns quietly and no command result is sent. Otherwise
     * DeviceBinder runs operation 1, and its callback broadcasts a CommandResult with code 0 on
     * success, -1 on failure and command "bind-device ".
     */
    public static void bindDevice(final Context context, String loginToken, String source) {
        if (TextUtils.isEmpty(loginToken)) {
            if (PushSdk.isDebug()) {
                throw new RuntimeException("调用bindDevice错误：login_token不可为空！");
            }
        } else {
            String loginType = PushSdk.getReportData(context).getClientId();
            if (TextUtils.isEmpty(loginType)) {
                if (PushSdk.isDebug()) {
                    throw new RuntimeException("调用bindDevice错误：loginType不可为空，请在初始化是调用CMPushSDK.getReportData(context).setLoginType设置");
                }
                return;
            }
            // The context is final because the anonymous callback uses it when the result arrives.
            DeviceBinder.getInstance().bind(context, 1, loginToken, loginType, source, new BindCallback() {
                @Override public void onResult(boolean succeeded) {
                    CommandResult result = new CommandResult();
                    result.setResultCode(succeeded ? 0 : -1);
                    result.setCommand("bind-device ");
                    ParamUtils.sendCommandResult(context, result);
                }
            });
        }
    }

    /**
     * Same flow as bindDevice, but it passes operation 2 and reports the command "unbind-device ".
     */
    public static void unbindDevice(final Context context, String loginToken, String source) {
        if (TextUtils.isEmpty(loginToken)) {
            if (PushSdk.isDebug()) {
                throw new RuntimeException("调用bindDevice错误：login_token不可为空！");
            }
        } else {
            String loginType = PushSdk.getReportData(context).getClientId();
            if (TextUtils.isEmpty(loginType)) {
                if (PushSdk.isDebug()) {
                    throw new RuntimeException("调用bindDevice错误：loginType不可为空，请在初始化是调用CMPushSDK.getReportData(context).setLoginType设置");
                }
                return;
            }
            DeviceBinder.getInstance().bind(context, 2, loginToken, loginType, source, new BindCallback() {
                @Override public void onResult(boolean succeeded) {
                    CommandResult result = new CommandResult();
                    result.setResultCode(succeeded ? 0 : -1);
                    result.setCommand("unbind-device ");
                    ParamUtils.sendCommandResult(context, result);
                }
            });
        }
    }

    /**
     * Returns a hard-coded version string.
     */
    public static String getVersion() {
        return "1.2.4";
    }
}
