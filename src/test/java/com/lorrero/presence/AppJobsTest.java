/*
 * Checks app-wide jobs of the running Presence app under Robolectric: the time-of-day alarm
 * notification, the rolling file log, opening an app market, the preinstall channel and device
 * facts. Each test starts from FlutterHost.reset(), which clears static singletons, worker threads
 * and market flags left by an earlier test. Time-dependent checks move Robolectric's shadow clock
 * forward instead of waiting.
 */
package com.lorrero.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.provider.Settings;

import com.lorrero.presence.audio.AudioNotifier;
import com.lorrero.presence.e.AppDebugUtils;
import com.lorrero.presence.e.DeviceInfo;
import com.lorrero.presence.e.DirUtil;
import com.lorrero.presence.e.FileLogger;
import com.lorrero.presence.e.Logger;
import com.lorrero.presence.e.MarketUtils;
import com.lorrero.presence.e.PreinstallChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/** The Presence app's alarm, file log, market, channel and device jobs, in the running app. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    private Application app;

    @Before
    public void setUp() {
        FlutterHost.reset();
        app = PresenceApplication.getInstance();
    }

    /** Moves the clock on to half past the hour (UTC). */
    private static void advanceToHour(int hour) {
        // The advance is the gap from now to hour:30 UTC, taken modulo one day so it is never
        // negative, since the clock only moves forward: at 10:00 with hour 5, 19,800,000 −
        // 36,000,000 = −16,200,000 ms, and floorMod with 86,400,000 gives 70,200,000 ms, landing
        // on 05:30 the next day; at the target already, it advances by zero.
        long day = Duration.ofDays(1).toMillis();
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.floorMod(hour * 3600_000L + 1800_000L - ShadowSystemClock.currentTimeMillis(), day)));
    }

    @Test
    public void alarmNotificationMorningAndOtherTime() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TimeZone zone = TimeZone.getDefault();
        // UTC makes the hour the app reads match the hour advanceToHour aims at; the finally block
        // restores the earlier zone so later tests are not affected.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            advanceToHour(5);
            // Both show() calls post under notification id 20, so the second notification replaces
            // the first and its title is read from the same id.
            AudioNotifier.getInstance().show();
            Notification morning = shadowOf(manager).getNotification(20);
            assertEquals("Good morning", morning.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Start the day with a few minutes of presence.", morning.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

            advanceToHour(12);
            AudioNotifier.getInstance().show();
            Notification other = shadowOf(manager).getNotification(20);
            assertEquals("Time for a pause", other.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Take a few minutes to breathe and be present.", other.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

            AudioNotifier.getInstance().cancel();
            assertNull(shadowOf(manager).getNotification(20));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static File waitForLog(File dir, long longerThan) throws InterruptedException {
        // Each pass logs a fresh line and then looks, giving the writer up to 250 passes 20 ms
        // apart, about 5 s. Exactly one numbered file must exist and exceed longerThan bytes, so
        // passing an earlier size waits for growth, not just for the file.
        for (int i = 0; i < 250; i++) {
            Logger.warn("AppJobsTest", "line " + i);
            File[] files = dir.listFiles((d, name) -> name.matches("log_default_[1-5]\\.txt"));
            if (files != null && files.length == 1 && files[0].length() > longerThan) {
                return files[0];
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no log written in " + dir);
    }

    @Test
    public void fileLogKeepsLogFile() throws InterruptedException, IOException {
        File dir = new File(DirUtil.getStorageDir(app), "log");
        File log = waitForLog(dir, 0);
        long size = log.length();
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        Logger.error("AppJobsTest", "next day", new IllegalStateException());
        // A second log file would make the wait fail, so passing means the next day's lines went
        // on into the same file.
        assertEquals(log, waitForLog(dir, size));

        // A restart after file 1 filled up goes on appending to file 2.
        try (RandomAccessFile full = new RandomAccessFile(log, "rw")) {
            full.setLength(1024 * 1024);
        }
        File next = new File(dir, "log_default_2.txt");
        Files.write(next.toPath(), "previous run\n".getBytes());
        // Calling init again acts as a restart, with file 1 at 1,048,576 bytes and file 2 already
        // holding an earlier run's line.
        FileLogger.init(app, app.getPackageName());
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        // 13 is the byte length of "previous run\n", so the loop stops as soon as file 2 grows
        // past it.
        for (int i = 0; i < 250 && next.length() <= 13; i++) {
            Logger.warn("AppJobsTest", "after restart");
            Thread.sleep(20);
        }
        // The regex's .+ cannot cross a newline, so file 2 must hold the old line followed by
        // exactly one new one.
        assertTrue(new String(Files.readAllBytes(next.toPath())).matches("previous run\n.+\n"));
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private Intent launchMarket() {
        // The markets are checked before each launch so the launch sees the packages installed
        // right now; the result is the next started activity, or null if none.
        MarketUtils.checkInstalledMarkets(app);
        MarketUtils.launchMarket(app);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void marketOpensFirstMarketFoundElseWebsite() {
        Intent web = launchMarket();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.app-vendor.example/", web.getDataString());
        assertNull(web.getPackage());

        install("com.tencent.android.qqdownloader");
        Intent tencent = launchMarket();
        assertEquals("com.tencent.android.qqdownloader", tencent.getPackage());
        assertEquals("market://details?id=com.example.presence", tencent.getDataString());

        shadowOf(app.getPackageManager()).removePackage("com.tencent.android.qqdownloader");
        // reset sets both MarketUtils found flags back to false before the other market is
        // installed and expected as the target.
        FlutterHost.reset();
        install("com.oppo.market");
        assertEquals("com.oppo.market", launchMarket().getPackage());
    }

    @Test
    public void preinstallChannelFromManifestMetaData() {
        PreinstallChannel.initChannel(app);
        assertEquals("", PreinstallChannel.getPreinstallId());

        Bundle metaData = new Bundle();
        metaData.putString("CHANNEL", "store42");
        // The meta-data goes on Robolectric's stored package info for the app itself, and
        // initChannel must run again to read it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        PreinstallChannel.initChannel(app);
        assertEquals("store42", PreinstallChannel.getPreinstallId());
    }

    @Test
    @Config(qualifiers = "mcc310-mnc260-en-rGB")
    public void deviceFactsOfRunningApp() {
        // The qualifiers give mcc 310, mnc 260 and region GB, the last three expected facts; the
        // Android id is stored first so it has a known value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        List<Object> facts = Arrays.asList(DeviceInfo.getAndroidId(app), DeviceInfo.getVersionCode(app),
                DeviceInfo.getVersionName(app), DeviceInfo.getAppLabel(app), DeviceInfo.getCountryCode(app),
                DeviceInfo.getMcc(app), DeviceInfo.getMnc(app));
        assertEquals(Arrays.asList("a1b2c3", 1, "1.0", "Presence", "GB", 310, 260), facts);

        assertFalse(AppDebugUtils.isDebuggable());
        // The answer changes once the flag is set, so isDebuggable reads the flags on each call.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(AppDebugUtils.isDebuggable());
    }
}
