package com.cmcm.sdk;

import static com.cmcm.sdk.model.PushSdk.PlatformType.HUAWEI;
import static com.cmcm.sdk.model.PushSdk.PlatformType.OPPO;
import static com.cmcm.sdk.model.PushSdk.PlatformType.VIVO;
import static com.cmcm.sdk.model.PushSdk.PlatformType.XIAOMI;
import static com.cmcm.sdk.model.PushSdk.SwitchState.AUTO;
import static com.cmcm.sdk.model.PushSdk.SwitchState.OFF;
import static com.cmcm.sdk.model.PushSdk.SwitchState.ON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;

import com.cmcm.brand.huawei.HuaweiPushPrefs;
import com.cmcm.brand.huawei.HuaweiPushRevicer;
import com.cmcm.brand.oppo.OppoPushMessageService;
import com.cmcm.brand.oppo.OppoPushPrefs;
import com.cmcm.brand.vivo.VivoPushPrefs;
import com.cmcm.brand.vivo.VivoPushRevicer;
import com.cmcm.brand.xiaomi.MiPushMessageReceiver;
import com.cmcm.brand.xiaomi.XiaomiPushPrefs;
import com.cmcm.sdk.core.PlatformRouter;
import com.cmcm.sdk.core.PrefsStore;
import com.cmcm.sdk.model.PushMessage;
import com.cmcm.sdk.model.PushSdk;
import com.cmcm.sdk.push.config.DeviceParams;
import com.cmcm.sdk.push.config.SdkState;
import com.coloros.mcssdk.PushService;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The push SDK's jobs, each started as its caller starts it: PushSdk.init, then the vendors' broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PushSdkTest extends PushHarness {

    /** A message whose _cm_head carries pushId, msgid "m-" + pushId and the repeated flag. */
    static String message(String pushId, String repeated) {
        return "{\"title\":\"hi\",\"_cm_head\":{\"pushid\":\"" + pushId + "\",\"msgid\":\"m-" + pushId
                + "\",\"repeated\":\"" + repeated + "\"}}";
    }

    void mi(String action, String content) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName())
                .putExtra(MiPushMessageReceiver.EXTRA_MESSAGE, new MiPushMessage(content, new HashMap<>())));
    }

    void hms(String content) {
        app.sendBroadcast(new Intent(HuaweiPushRevicer.ACTION_PUSH_MSG).setPackage(app.getPackageName())
                .putExtra(HuaweiPushRevicer.EXTRA_MSG_DATA, content.getBytes(StandardCharsets.UTF_8)));
    }

    static void assertMessage(PushMessage m, String topic, String platform, String pushId) {
        assertEquals(topic, m.getTopic());
        assertEquals(platform, m.getMessageId());
        assertEquals(pushId, m.getMessageHead().getPushId());
    }

    @Test
    public void initRegistersEachStartedPlatform() throws Exception {
        supportAll();
        start(XIAOMI, ON, HUAWEI, AUTO, OPPO, AUTO, VIVO, AUTO);
        until(() -> caller.registered.size() == 4);
        Map<String, String> tokens = new HashMap<>();
        for (PushMessage m : caller.registered) {
            tokens.put(m.getMessageId(), m.getContent());
        }
        assertEquals(tokens.get("mipush"), XiaomiPushPrefs.getInstance(app).getRegId());
        assertEquals(tokens.get("huawei"), HuaweiPushPrefs.getInstance(app).getRegId());
        assertEquals(tokens.get("oppo"), OppoPushPrefs.getInstance(app).getRegId());
        assertEquals(tokens.get("vivo"), VivoPushPrefs.getInstance(app).getRegId());
        assertFalse(tokens.containsValue(""));
        // The register post carries the event and the device query; the first commit sends no token in it.
        String query = PushSdk.getReportData(app).buildQueryString();
        for (String[] p : new String[][]{{"mipush", "mi"}, {"huawei", "hw"}, {"oppo", "oppo"}, {"vivo", "vivo"}}) {
            assertTrue(posted(REGISTER, "event=sdk_register_" + p[1] + "&flag=0").contains(query));
            assertTrue(result("command={register}, platForm={" + p[0] + "}").contains("resultCode={0}"));
        }
    }

    @Test
    public void passThroughIsStrippedReportedAndRepeatsDropped() throws Exception {
        supportAll();
        start(XIAOMI, ON, HUAWEI, AUTO, OPPO, AUTO);
        mi(MiPushMessageReceiver.ACTION_RECEIVE_MESSAGE, message("p1", "0"));
        posted(FEEDBACK, "status=1&pushid=p1&msgid=m-p1&platform=mipush&flag=0");
        assertMessage(await(caller.passed, 0), "{\"title\":\"hi\"}", "mipush", "p1");
        mi(MiPushMessageReceiver.ACTION_RECEIVE_MESSAGE, message("p1", "1"));
        posted(FEEDBACK, "status=-1&pushid=p1&msgid=m-p1&platform=mipush&flag=0");

        hms(message("p2", "0"));
        posted(FEEDBACK, "status=1&pushid=p2&msgid=m-p2&platform=huawei&flag=0");
        assertMessage(await(caller.passed, 1), "{\"title\":\"hi\"}", "huawei", "p2");
        hms(message("p2", "1"));
        posted(FEEDBACK, "status=-1&pushid=p2&msgid=m-p2&platform=huawei&flag=0");
        assertEquals(2, caller.passed.size());

        // OppoPushMessageService forwards a new, empty PushMessage whatever arrives: only its delivery is checked.
        Robolectric.buildService(OppoPushMessageService.class, new Intent(PushService.ACTION_RECEIVE)
                .putExtra(PushService.EXTRA_TYPE, PushService.TYPE_SPT)
                .putExtra(PushService.EXTRA_CONTENT, message("p3", "0"))).create().startCommand(0, 1);
        await(caller.passed, 2);
    }

    @Test
    public void notificationArrivalIsReported() throws Exception {
        start(XIAOMI, ON);
        mi(MiPushMessageReceiver.ACTION_MESSAGE_ARRIVED, message("p4", "0"));
        posted(FEEDBACK, "status=1&pushid=p4&msgid=m-p4&platform=mipush&flag=1");
        assertMessage(await(caller.arrived, 0), "{\"title\":\"hi\"}", "mipush", "p4");
    }

    @Test
    public void clicksAreReportedWithStatus2() throws Exception {
        supportAll();
        start(XIAOMI, ON, HUAWEI, AUTO, VIVO, AUTO);
        mi(MiPushMessageReceiver.ACTION_NOTIFICATION_CLICKED, message("p5", "0"));
        posted(FEEDBACK, "status=2&pushid=p5&msgid=m-p5&platform=mipush&flag=1");
        assertMessage(await(caller.clicked, 0), "{\"title\":\"hi\"}", "mipush", "p5");

        app.sendBroadcast(new Intent(HuaweiPushRevicer.ACTION_EVENT).setPackage(app.getPackageName())
                .putExtra("pushMsg", "[{\"_cm_msg\":\"hello\",\"_cm_head\":{\"pushid\":\"p6\",\"msgid\":\"m-p6\"}}]"));
        posted(FEEDBACK, "status=2&pushid=p6&msgid=m-p6&platform=huawei&flag=1");
        assertMessage(await(caller.clicked, 1), "hello", "huawei", "p6");

        HashMap<String, String> params = new HashMap<>();
        params.put("_cm_msg", "hello");
        params.put("_cm_head", "{\"pushid\":\"p7\",\"msgid\":\"m-p7\"}");
        app.sendBroadcast(new Intent(VivoPushRevicer.ACTION_RECEIVE).setPackage(app.getPackageName())
                .putExtra(VivoPushRevicer.EXTRA_TYPE, VivoPushRevicer.TYPE_CLICK)
                .putExtra(VivoPushRevicer.EXTRA_PARAMS, params));
        posted(FEEDBACK, "status=2&pushid=p7&msgid=m-p7&platform=vivo&flag=1");
        assertMessage(await(caller.clicked, 2), "hello", "vivo", "p7");

        // Without _cm_msg the body is the payload less its head, and the head is still read.
        app.sendBroadcast(new Intent(HuaweiPushRevicer.ACTION_EVENT).setPackage(app.getPackageName())
                .putExtra("pushMsg", "[" + message("p8", "0") + "]"));
        posted(FEEDBACK, "status=2&pushid=p8&msgid=m-p8&platform=huawei&flag=1");
        assertMessage(await(caller.clicked, 3), "{\"title\":\"hi\"}", "huawei", "p8");
    }

    @Test
    public void aliasEndsInSetAliasResult() throws Exception {
        supportAll();
        start(XIAOMI, ON, VIVO, AUTO);
        PlatformRouter.get("mipush").setAlias(app, "");
        PlatformRouter.get("vivo").setAlias(app, "");
        PlatformRouter.get("mipush").setAlias(app, "alice");
        PlatformRouter.get("vivo").setAlias(app, "alice");
        assertTrue(result("command={set-alias}, platForm={mipush}, resultCode={0}").contains("{[alice]}"));
        result("command={set-alias}, platForm={vivo}, resultCode={0}");
        assertFalse(caller.results.toString().contains("set-alias"));
    }

    @Test
    public void bindAndUnbindALogin() throws Exception {
        start(XIAOMI, ON);
        PushSdk.getReportData(app).setClientId("wx");
        String login = "&login_token=tok+1&login_type=wx";
        PushSdk.bindDevice(app, "tok 1", "app");
        posted(BIND, "type=1" + login + "&source=app");
        assertTrue(result("command={bind-device }").contains("resultCode={0}"));
        assertTrue(PushSdk.getReportData(app).buildQueryString().endsWith(login));

        PushSdk.unbindDevice(app, "tok 1", "app");
        assertTrue(posted(BIND, "type=2" + login + "&source=app").endsWith(login));
        assertTrue(result("command={unbind-device }").contains("resultCode={0}"));
        assertFalse(PushSdk.getReportData(app).buildQueryString().contains("login_token"));

        server.setResponseCode(500);
        PushSdk.bindDevice(app, "tok 2", "app");
        posted(BIND, "type=1&login_token=tok+2");
        assertTrue(result("command={bind-device }").contains("resultCode={-1}"));
        assertFalse(PushSdk.getReportData(app).buildQueryString().contains("login_token"));

        PushSdk.setDebug(true);
        assertThrows(RuntimeException.class, () -> PushSdk.bindDevice(app, "", "app"));
        PushSdk.getReportData(app).setClientId(null);
        assertThrows(RuntimeException.class, () -> PushSdk.unbindDevice(app, "tok 1", "app"));
    }

    @Test
    public void platformSupportFollowsTheDevice() {
        assertTrue(PushSdk.isPlatformSupported(app, XIAOMI));
        for (PushSdk.PlatformType type : new PushSdk.PlatformType[]{HUAWEI, OPPO, VIVO}) {
            assertFalse(PushSdk.isPlatformSupported(app, type));
        }
        supportAll();
        for (PushSdk.PlatformType type : PushSdk.PlatformType.values()) {
            assertTrue(PushSdk.isPlatformSupported(app, type));
        }
        install("com.huawei.hwid", 20401299);
        assertFalse(PushSdk.isPlatformSupported(app, HUAWEI));
        install("com.huawei.hwid", 20401300);
        ShadowSystemProperties.override("ro.build.hw_emui_api_level", "8");
        assertFalse(PushSdk.isPlatformSupported(app, HUAWEI));
    }

    @Test
    public void reportDataBuildsQueriesAndNamesTheFirstChange() {
        DeviceParams params = PushSdk.getReportData(app);
        String device = params.buildDeviceParams();
        assertTrue(device, device.startsWith("&versioncode=1&versionname=1.0&osversion="));
        assertTrue(device.contains("&pushversion=1.2.4&brand="));
        assertTrue(params.buildAppParams().startsWith("&versioncode=1&versionname=1.0&brand="));
        String query = params.buildQueryString();
        assertTrue(query.startsWith(device) && query.endsWith("&pkg=com.lorrero.presence"));

        StringBuilder stored = new StringBuilder();
        assertEquals("versioncode", params.buildParams("", stored, null));
        String control = stored.toString();
        assertEquals("", params.buildParams(control, new StringBuilder(), null));
        assertEquals("ext_brand", params.appendExtraParams(control, new StringBuilder(), Map.of("brand", "b")));
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "OtherBrand");
        assertEquals("brand", params.buildParams(control, new StringBuilder(), null));

        PrefsStore.getInstance(app).putString("push_sdk_bind_login", "&login_token=t&login_type=wx");
        StringBuilder bound = new StringBuilder();
        assertEquals("bind_device", params.buildParams(control, bound, null));
        assertEquals("", params.buildParams(bound.toString(), new StringBuilder(), null));
        PrefsStore.getInstance(app).putString("push_sdk_bind_login", "");
        assertEquals("unBind_device", params.buildParams(bound.toString(), new StringBuilder(), null));
    }

    @Test
    public void dispatchMessageHandsTheKeyToStartedPlatforms() {
        Set<String> seen = SdkState.getInstance().getSeenKeys();
        start(XIAOMI, OFF);
        PushSdk.dispatchMessage(app, "vivo");
        assertTrue(seen.isEmpty());
        start(XIAOMI, ON);
        PushSdk.dispatchMessage(app, "vivo");
        assertEquals(Set.of("mipush", "vivo"), seen);
        assertSame(app, PlatformRouter.get("vivo").getContext());
    }
}
