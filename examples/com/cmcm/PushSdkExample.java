/*
 * Drives the push SDK end to end inside Robolectric and prints what the app's receiver and a local
 * push server see at each step. run sets up a fake device, registers ExampleReceiver for the SDK's
 * broadcast actions and initialises the SDK. It then delivers MiPush, HMS, vivo and OPPO messages
 * the way each vendor's component receives them, sets aliases, and binds and unbinds a login.
 * After each step, settle runs the main looper and drains the server's request queue, so
 * background posts are printed under the step that caused them. The server is stopped and stderr
 * restored in a finally block, even when a step throws.
 */
package com.cmcm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;

import com.cmcm.brand.huawei.HuaweiPushRevicer;
import com.cmcm.brand.oppo.OppoPushMessageService;
import com.cmcm.brand.vivo.VivoPushRevicer;
import com.cmcm.brand.xiaomi.MiPushMessageReceiver;
import com.cmcm.sdk.core.PlatformRouter;
import com.cmcm.sdk.model.CommandResult;
import com.cmcm.sdk.model.PushMessage;
import com.cmcm.sdk.model.PushMessageReceiver;
import com.cmcm.sdk.model.PushSdk;
import com.cmcm.sdk.model.PushSdk.PlatformType;
import com.cmcm.sdk.model.PushSdk.SwitchState;
import com.coloros.mcssdk.PushService;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pushserver.PushServer;

/**
 * A caller of the push SDK: starts the push server stand-in, initialises the SDK, delivers one message of each
 * kind as the vendors do, sets aliases, binds and unbinds a login, and prints what its receiver and the server get.
 * Run: mvn -B -q test -Dtest=PushSdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class PushSdkExample {
    private Application app;
    private PushServer server;

    /** The caller's receiver. */
    public static class ExampleReceiver extends PushMessageReceiver {
        @Override
        public void onCommandResult(Context context, CommandResult result) {
            // Each callback prints the message on stdout, so the receiver's output appears between
            // the step headings in arrival order.
            System.out.println("  receiver onCommandResult: " + result);
        }

        @Override
        public void onRegister(Context context, PushMessage message) {
            // For registration the SDK puts the platform in the message id and the token in the
            // content, so the line prints those two fields under those labels.
            System.out.println("  receiver onRegister: platform=" + message.getMessageId() + " token=" + message.getContent());
        }

        @Override
        public void onNotificationArrived(Context context, PushMessage message) {
            System.out.println("  receiver onNotificationArrived: " + describe(message));
        }

        @Override
        public void onReceivePassThroughMessage(Context context, PushMessage message) {
            System.out.println("  receiver onReceivePassThroughMessage: " + describe(message));
        }

        @Override
        public void onNotificationClicked(Context context, PushMessage message) {
            System.out.println("  receiver onNotificationClicked: " + describe(message));
        }

        private static String describe(PushMessage message) {
            // The message head can be absent, so the push id is printed as null rather than
            // dereferencing a missing head.
            return "platform=" + message.getMessageId() + " content=" + message.getTopic() + " head pushid="
                    + (message.getMessageHead() == null ? null : message.getMessageHead().getPushId());
        }
    }

    @Test
    public void run() throws Exception {
        PrintStream err = System.err;
        // Robolectric writes a line to stderr for every broadcast; leave those out.
        System.setErr(new PrintStream(err, true) {
            @Override
            public PrintStream format(String format, Object... args) {
                return format.startsWith("Intent = ") ? this : super.format(format, args);
            }
        });
        // The server must be listening before init, because init and the later reports post to it
        // at once on background threads.
        server = new PushServer(PushServer.PORT);
        try {
            app = RuntimeEnvironment.getApplication();
            step("push server stand-in listening on port " + PushServer.PORT);

            step("device: Xiaomi brand, EMUI 9 with HMS core, OPPO and vivo push services");
            // The brand is Xiaomi, the EMUI level is 9 and the HMS, OPPO and vivo service packages
            // are installed, so the platform checks have something to find for every platform.
            ReflectionHelpers.setStaticField(Build.class, "BRAND", "Xiaomi");
            ShadowSystemProperties.override("ro.build.hw_emui_api_level", "9");
            install("com.huawei.hwid", 20401300);
            install("com.coloros.mcs", 1);
            install("com.vivo.pushservice", 1);
            for (PlatformType type : PlatformType.values()) {
                // Prints one support line per PlatformType, in enum order.
                System.out.println("  isPlatformSupported(" + type + ") = " + PushSdk.isPlatformSupported(app, type));
            }

            IntentFilter filter = new IntentFilter();
            for (String action : new String[]{"RECEIVE_REGISTER", "RECEIVE_THROUGH_MESSAGE", "NOTIFICATION_ARRIVED",
                    "NOTIFICATION_CLICKED", "RECEIVE_COMMAND_RESULT"}) {
                // These are the five actions the SDK broadcasts; without them in the filter, the
                // receiver would print nothing.
                filter.addAction("com.cm.push.sdk." + action);
            }
            app.registerReceiver(new ExampleReceiver(), filter, Context.RECEIVER_EXPORTED);

            step("PushSdk.init(XIAOMI=AUTO, HUAWEI=AUTO, OPPO=AUTO, VIVO=AUTO, DOMESTIC)");
            // LinkedHashMap keeps the platforms in enum order, so init sees them in the same order
            // each run.
            Map<PlatformType, SwitchState> platforms = new LinkedHashMap<>();
            for (PlatformType type : PlatformType.values()) {
                platforms.put(type, SwitchState.AUTO);
            }
            PushSdk.init(app, platforms, PushSdk.Region.DOMESTIC);
            // Drains whatever init triggered, such as registration posts, before the first message
            // step begins.
            settle();

            step("MiPush pass-through message " + message("101", "0"));
            mi(MiPushMessageReceiver.ACTION_RECEIVE_MESSAGE, message("101", "0"));
            // Same push id 101, but with repeated set to "1"; the step heading states that the
            // receiver drops it.
            step("the same MiPush message again, flagged repeated: dropped");
            mi(MiPushMessageReceiver.ACTION_RECEIVE_MESSAGE, message("101", "1"));
            step("MiPush notification arrived " + message("102", "0"));
            mi(MiPushMessageReceiver.ACTION_MESSAGE_ARRIVED, message("102", "0"));
            step("MiPush notification clicked " + message("103", "0"));
            mi(MiPushMessageReceiver.ACTION_NOTIFICATION_CLICKED, message("103", "0"));

            step("HMS pass-through message " + message("104", "0"));
            send(new Intent(HuaweiPushRevicer.ACTION_PUSH_MSG)
                    .putExtra(HuaweiPushRevicer.EXTRA_MSG_DATA, message("104", "0").getBytes(StandardCharsets.UTF_8)));
            // HMS click events carry a JSON array whose first object holds the text under
            // "_cm_msg" and the head under "_cm_head".
            String hmsClick = "[{\"_cm_msg\":\"Open the app\",\"_cm_head\":{\"pushid\":\"105\",\"msgid\":\"m105\"}}]";
            step("HMS notification clicked " + hmsClick);
            send(new Intent(HuaweiPushRevicer.ACTION_EVENT).putExtra("pushMsg", hmsClick));

            HashMap<String, String> params = new HashMap<>();
            params.put("_cm_msg", "Open the app");
            params.put("_cm_head", "{\"pushid\":\"106\",\"msgid\":\"m106\"}");
            step("vivo notification clicked " + params);
            // vivo delivers a click as a typed intent whose params map carries the same "_cm_msg"
            // and "_cm_head" keys as a string map.
            send(new Intent(VivoPushRevicer.ACTION_RECEIVE).putExtra(VivoPushRevicer.EXTRA_TYPE, VivoPushRevicer.TYPE_CLICK)
                    .putExtra(VivoPushRevicer.EXTRA_PARAMS, params));

            step("OPPO pass-through message " + message("107", "0"));
            // OPPO delivers through a service rather than a broadcast, so the service is built,
            // created and sent one start command directly; settle is then called by hand because
            // send is not used.
            Robolectric.buildService(OppoPushMessageService.class, new Intent(PushService.ACTION_RECEIVE)
                    .putExtra(PushService.EXTRA_TYPE, PushService.TYPE_SPT)
                    .putExtra(PushService.EXTRA_CONTENT, message("107", "0"))).create().startCommand(0, 1);
            settle();

            step("setAlias \"alice\" on mipush and vivo, \"alice,bob\" on oppo");
            PlatformRouter.get("mipush").setAlias(app, "alice");
            PlatformRouter.get("vivo").setAlias(app, "alice");
            PlatformRouter.get("oppo").setAlias(app, "alice,bob");
            List<ShadowLog.LogItem> oppoLog = ShadowLog.getLogsForTag("OPPO_PUSH");
            // Prints the latest line logged under the OPPO_PUSH tag, which is the OPPO client's
            // answer to the two-name alias.
            System.out.println("  OPPO answers: " + oppoLog.get(oppoLog.size() - 1).msg);
            settle();

            step("bindDevice(\"tok-42\", \"example\") with client id \"wechat\"");
            // The client id is set on the report data before binding, so the bind body built from
            // buildQueryString carries it.
            PushSdk.getReportData(app).setClientId("wechat");
            PushSdk.bindDevice(app, "tok-42", "example");
            settle();
            // Shows the device query after the bind; DeviceBinder stores the login only when the
            // server answers 200, so it shows up here.
            printLogin();

            step("unbindDevice(\"tok-42\", \"example\")");
            PushSdk.unbindDevice(app, "tok-42", "example");
            // Unbind passes an empty stored login, so a 200 answer clears the login that the query
            // carried after the bind.
            settle();
            printLogin();

            step("bindDevice(\"tok-43\", \"example\") while the server refuses (500)");
            // From here on the server answers 500; ParamUtils.post returns false, so the login for
            // tok-43 is not stored.
            server.setResponseCode(500);
            PushSdk.bindDevice(app, "tok-43", "example");
            settle();
        } finally {
            // Runs even if a step throws, so the port is freed and the original stderr comes back.
            server.stop();
            System.setErr(err);
        }
    }

    private static void step(String text) {
        System.out.println("* " + text);
    }

    /**
     * Builds the JSON body used for the MiPush, HMS and OPPO messages; for example message("101",
     * "0") gives a head with pushid 101, msgid m101 and repeated "0".
     */
    private static String message(String pushId, String repeated) {
        return "{\"title\":\"Hello\",\"_cm_head\":{\"pushid\":\"" + pushId + "\",\"msgid\":\"m" + pushId
                + "\",\"repeated\":\"" + repeated + "\"}}";
    }

    private void printLogin() {
        String query = PushSdk.getReportData(app).buildQueryString();
        // Prints the query from its "&pkg=" parameter to the end, which is the part that changes
        // with bind and unbind.
        System.out.println("  device query carries: " + query.substring(query.indexOf("&pkg=")));
    }

    private void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        // Registers the package with the shadow PackageManager, so version lookups for it succeed
        // during the platform checks.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void mi(String action, String content) throws InterruptedException {
        // Wraps the content in a MiPushMessage with no extras, as the extra that
        // MiPushMessageReceiver reads.
        send(new Intent(action).putExtra(MiPushMessageReceiver.EXTRA_MESSAGE, new MiPushMessage(content, new HashMap<>())));
    }

    private void send(Intent intent) throws InterruptedException {
        // Limiting the broadcast to this app's package makes only the app's own receivers get it;
        // settle then lets the receiver run and prints any reports it posts.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        settle();
    }

    /** Runs the main looper and prints what reaches the server until it has been quiet for 0.3 s (5 s at most). */
    private void settle() throws InterruptedException {
        // Each round idles the looper and waits up to 100 ms for a request; three empty rounds in
        // a row end the loop, and any request resets the count. For example, a single report
        // arriving in round 2 gives quiet counts 1, 0, 1, 2, 3, so the loop stops after round 5.
        for (int quiet = 0, i = 0; quiet < 3 && i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            PushServer.Request request = server.poll(100);
            if (request == null) {
                quiet++;
            } else {
                quiet = 0;
                System.out.println("  server got: " + request);
            }
        }
        // One last idle delivers anything that was posted to the main looper during the final
        // poll.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
