package com.cmcm.sdk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.cmcm.brand.huawei.HuaweiPushPrefs;
import com.cmcm.brand.oppo.OppoPushPrefs;
import com.cmcm.brand.vivo.VivoPushPrefs;
import com.cmcm.brand.xiaomi.XiaomiPushPrefs;
import com.cmcm.sdk.core.PlatformRouter;
import com.cmcm.sdk.core.PrefsStore;
import com.cmcm.sdk.model.CommandResult;
import com.cmcm.sdk.model.PushMessage;
import com.cmcm.sdk.model.PushMessageReceiver;
import com.cmcm.sdk.model.PushSdk;
import com.cmcm.sdk.push.config.PushConfig;
import com.cmcm.sdk.push.config.SdkState;
import com.coloros.mcssdk.PushManager;
import com.vivo.push.PushClient;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import pushserver.PushServer;

/**
 * What the push SDK tests share: fresh SDK singletons, the push server stand-in, a caller's receiver that
 * records what reaches it, and bounded waits (5 s) for the broadcasts and posts that come later.
 */
public abstract class PushHarness {
    static final String FEEDBACK = "/rpc/feedback/android";
    static final String REGISTER = "/rpc/device/register";
    static final String BIND = "/rpc/user/bind";

    Application app;
    PushServer server;
    final Caller caller = new Caller();
    private final List<PushServer.Request> unread = new ArrayList<>();

    @Before
    public void startHarness() throws IOException {
        // The SDK's singletons outlive a test, holding the last test's context and state.
        for (Class<?> c : new Class<?>[]{SdkState.class, PlatformRouter.class, PushConfig.class, PrefsStore.class,
                XiaomiPushPrefs.class, HuaweiPushPrefs.class, OppoPushPrefs.class, VivoPushPrefs.class, PushClient.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        ReflectionHelpers.setStaticField(PlatformRouter.class, "registrar", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(PlatformRouter.class, "clients").clear();
        ReflectionHelpers.setField(PushManager.getInstance(), "callback", null);
        PushSdk.setDebug(false);
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"RECEIVE_REGISTER", "RECEIVE_THROUGH_MESSAGE", "NOTIFICATION_ARRIVED",
                "NOTIFICATION_CLICKED", "RECEIVE_COMMAND_RESULT"}) {
            filter.addAction("com.cm.push.sdk." + action);
        }
        app.registerReceiver(caller, filter, Context.RECEIVER_EXPORTED);
        server = new PushServer(PushServer.PORT);
    }

    @After
    public void stopHarness() {
        server.stop();
    }

    /** PushSdk.init for the given pairs of PlatformType and SwitchState, region DOMESTIC. */
    void start(Object... switches) {
        Map<PushSdk.PlatformType, PushSdk.SwitchState> platforms = new LinkedHashMap<>();
        for (int i = 0; i < switches.length; i += 2) {
            platforms.put((PushSdk.PlatformType) switches[i], (PushSdk.SwitchState) switches[i + 1]);
        }
        PushSdk.init(app, platforms, PushSdk.Region.DOMESTIC);
    }

    /** Makes the device one where HMS, OPPO and vivo push are all present. */
    void supportAll() {
        ShadowSystemProperties.override("ro.build.hw_emui_api_level", "9");
        install("com.huawei.hwid", 20401300);
        install("com.coloros.mcs", 1);
        install("com.vivo.pushservice", 1);
    }

    void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Runs the main looper until done holds. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("waited 5 s in vain", i < 500);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Entry n of the list once the caller has got it. */
    static <T> T await(List<T> list, int n) throws InterruptedException {
        until(() -> list.size() > n);
        return list.get(n);
    }

    /** The first command result not taken yet that contains part. */
    String result(String part) throws InterruptedException {
        String[] found = new String[1];
        until(() -> {
            for (String r : caller.results) {
                if (r.contains(part)) {
                    caller.results.remove(found[0] = r);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The body of the first request to path, not taken yet, whose body contains part. */
    String posted(String path, String part) throws InterruptedException {
        for (int i = 0; i < 50; ) {
            for (PushServer.Request r : unread) {
                if (r.path.equals(path) && r.body.contains(part)) {
                    unread.remove(r);
                    return r.body;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            PushServer.Request r = server.poll(100);
            if (r == null) {
                i++;
            } else {
                unread.add(r);
            }
        }
        fail("no post to " + path + " with " + part + " in " + unread);
        return null;
    }

    /** The SDK's caller: keeps what each callback gets. */
    static class Caller extends PushMessageReceiver {
        final List<PushMessage> registered = new ArrayList<>();
        final List<PushMessage> passed = new ArrayList<>();
        final List<PushMessage> arrived = new ArrayList<>();
        final List<PushMessage> clicked = new ArrayList<>();
        final List<String> results = new ArrayList<>();

        @Override
        public void onCommandResult(Context context, CommandResult result) {
            results.add(result.toString());
        }

        @Override
        public void onRegister(Context context, PushMessage message) {
            registered.add(message);
        }

        @Override
        public void onNotificationArrived(Context context, PushMessage message) {
            arrived.add(message);
        }

        @Override
        public void onReceivePassThroughMessage(Context context, PushMessage message) {
            passed.add(message);
        }

        @Override
        public void onNotificationClicked(Context context, PushMessage message) {
            clicked.add(message);
        }
    }
}
