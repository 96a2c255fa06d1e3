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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.Parcel;

import com.cmcm.sdk.core.BasePushClient;
import com.cmcm.sdk.core.PlatformRouter;
import com.cmcm.sdk.model.PushSdk;
import com.cmcm.sdk.push.config.DeviceParams;
import com.cmcm.sdk.push.config.PushMessage;
import com.cmcm.sdk.push.config.SdkState;
import com.cmcm.sdk.utils.ParamUtils;
import com.xiaomi.mipush.sdk.j;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The rules the push SDK's jobs rest on: message heads and repeats, the register-control choice, the alias split
 * and PushSdk.init's switches.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest extends PushHarness {

    static PushMessage head(String pushId, String msgId, String repeated) {
        PushMessage message = new PushMessage();
        message.stripHead("{\"_cm_head\":{\"pushid\":\"" + pushId + "\",\"msgid\":\"" + msgId
                + "\",\"repeated\":\"" + repeated + "\"}}");
        return message;
    }

    @Test
    public void headIsStrippedAndOnlyAFlaggedKnownIdIsARepeat() {
        PushMessage message = new PushMessage();
        assertNull(message.stripHead(""));
        assertEquals("not json", message.stripHead("not json"));
        assertFalse(message.isRepeated());
        assertEquals("{\"a\":1}", message.stripHead("{\"a\":1,\"_cm_head\":{\"pushid\":\"p1\",\"msgid\":\"m1\",\"repeated\":\"1\"}}"));
        assertEquals("m1", message.getHead().getMsgId());
        assertFalse(message.isRepeated());
        assertTrue(message.isRepeated());

        assertFalse(head("p2", "m2", "0").isRepeated());
        assertFalse(head("p2", "m2", "0").isRepeated());
        assertTrue(head("p3", "m2", "1").isRepeated());
        for (int i = 0; i < 20; i++) {
            head("q" + i, "n" + i, "0").isRepeated();
        }
        assertFalse(head("p1", "m1", "1").isRepeated());
    }

    @Test
    public void registerControlNamesTheFirstChangeInOrder() {
        DeviceParams params = PushSdk.getReportData(app);
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "abc");
        StringBuilder stored = new StringBuilder();
        params.buildParams("", stored, null);
        String control = stored + "&k=v";
        Map<String, String> extras = new HashMap<>();
        extras.put("k", "v");
        assertEquals("", params.appendExtraParams(control, new StringBuilder(), extras));
        extras.put("k", "v2");
        assertEquals("k", params.appendExtraParams(control, new StringBuilder(), extras));

        ReflectionHelpers.setStaticField(Build.class, "BRAND", "ab");
        assertEquals("brand", params.buildParams(control, new StringBuilder(), null));
        assertEquals("brand", params.appendExtraParams(control, new StringBuilder(), extras));
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "other");
        assertEquals("brand", params.buildParams(control, new StringBuilder(), null));
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "abc");
        assertEquals("model", params.buildParams(control, new StringBuilder(), null));
    }

    @Test
    public void matchesParamOnlyWhenEveryOccurrenceIsAPrefix() {
        assertTrue(ParamUtils.matchesParam("&brand=abc&model=x", "&brand=ab"));
        assertFalse(ParamUtils.matchesParam("&brand=ab&model=x", "&brand=ab"));
        assertFalse(ParamUtils.matchesParam("&model=x&brand=ab", "&brand=ab"));
        assertFalse(ParamUtils.matchesParam("&brand=abc&brand=ab", "&brand=ab"));
        assertFalse(ParamUtils.matchesParam("&model=x", "&brand=ab"));
    }

    @Test
    public void oppoSplitsAliasesOnSpacesAndPunctuation() {
        install("com.coloros.mcs", 1);
        start(OPPO, AUTO);
        BasePushClient oppo = PlatformRouter.get("oppo");
        String[][] cases = {{"a,b；c d", "[{a}, {b}, {c}, {d}]"}, {"a, b", "[{a}, {}, {b}]"}, {"a.b..", "[{a}, {b}]"}};
        for (String[] c : cases) {
            oppo.setAlias(app, c[0]);
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("OPPO_PUSH");
            assertEquals(c[1], logs.get(logs.size() - 1).msg.replaceAll(".*msg=|SubscribeResult", ""));
        }
    }

    @Test
    public void initFollowsEachSwitch() {
        Set<String> started = SdkState.getInstance().getSeenKeys();
        start(XIAOMI, AUTO, HUAWEI, AUTO, OPPO, AUTO, VIVO, AUTO);
        start(HUAWEI, ON, OPPO, ON, VIVO, ON);
        supportAll();
        start(XIAOMI, OFF, HUAWEI, OFF, OPPO, OFF, VIVO, OFF);
        assertTrue(started.isEmpty());
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "Xiaomi");
        start(XIAOMI, AUTO);
        assertEquals(Set.of("mipush"), started);

        PushSdk.init(null, Map.of(XIAOMI, ON), PushSdk.Region.DOMESTIC);
        PushSdk.init(app, new HashMap<>(), PushSdk.Region.DOMESTIC);
        PushSdk.setDebug(true);
        for (PushSdk.PlatformType type : new PushSdk.PlatformType[]{HUAWEI, OPPO, VIVO}) {
            assertThrows(RuntimeException.class, () -> start(type, ON));
        }
        assertThrows(RuntimeException.class, () -> PushSdk.init(null, Map.of(XIAOMI, ON), PushSdk.Region.DOMESTIC));
        assertThrows(RuntimeException.class, () -> PushSdk.init(app, new HashMap<>(), PushSdk.Region.DOMESTIC));
        assertEquals(Set.of("mipush"), started);
    }

    @Test
    public void parcelsCarryTheHeadAndKeepWhatFollows() {
        com.cmcm.sdk.model.PushMessage message = new com.cmcm.sdk.model.PushMessage();
        message.setMessageHead(head("p1", "m1", "0").getHead());
        message.setMiMessage(new j());
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(message, 0);
        parcel.writeParcelable(head("p2", "m2", "1"), 0);
        parcel.writeString("after");
        parcel.setDataPosition(0);
        com.cmcm.sdk.model.PushMessage read = parcel.readParcelable(PushMessage.class.getClassLoader());
        assertEquals("m1", read.getMessageHead().getMsgId());
        assertNotNull(read.getMiMessage());
        assertEquals("p2", parcel.<PushMessage>readParcelable(PushMessage.class.getClassLoader()).getHead().getPushId());
        assertEquals("after", parcel.readString());
        parcel.recycle();
    }
}
