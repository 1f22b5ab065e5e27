/*
 * Tests the JF vendor by pointing its api_server at a local LogCollector and reading back what
 * arrives. events(collector, name, count, timeout) waits until that many events of the name came
 * or the time ran out, then returns them. setUp inits JF through SDKProxy on a started activity;
 * the data SDK itself starts only on CAST_INIT_JF. tearDown destroys it before stopping the
 * collector. SDKProxy, XDataSdkImpl and RoleInfoProvider are shared singletons, so each test
 * relies on the destroy that ended the one before.
 */
package com.torbenix.unisdk.jf;

import static cn.melbenex.sdk.core.CollectedEvents.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import cn.melbenex.sdk.core.XDataSdkImpl;
import cn.melbenex.sdk.info.RoleInfoProvider;

import com.torbenix.stubs.LogCollector;
import com.torbenix.unisdk.SDKProxy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class JfVendorTest {
    private static final String JF = "JF";
    private final SDKProxy proxy = SDKProxy.getInstance();
    private ActivityController<Activity> controller;
    private Activity activity;
    private LogCollector collector;
    /**
     * Counts init-success callbacks; the first test expects exactly one from setUp.
     */
    private final AtomicInteger initSuccess = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        collector = new LogCollector();
        // Keeps the received lines off standard output.
        collector.setPrint(false);
        // A game inits its SDKs once its activity runs.
        controller = Robolectric.buildActivity(Activity.class).create().start();
        activity = controller.get();
        proxy.init(activity, JF, new JSONObject(), initSuccess::incrementAndGet, null);
    }

    @After
    public void tearDown() throws Exception {
        proxy.onDestroy(activity);
        // Lets the destroy end before the collector stops.
        Thread.sleep(500);
        collector.stop();
    }

    /**
     * heart_time is the heartbeat period in milliseconds. 3600000 keeps beats out of the way,
     * while 200 makes them come quickly in the lifecycle test.
     */
    private String initConfig(int heartTime) {
        return "{\"api_server\":\"" + collector.url() + "\",\"heart_time\":" + heartTime + "}";
    }

    private void cast(String callType, String json) {
        proxy.jsonCast(JF, callType, json, null);
    }

    private static String event(String name, String params, String opts) {
        return "{\"event_name\":\"" + name + "\",\"params\":" + params + ",\"opts\":" + opts + "}";
    }

    private PackageInfo packageInfo() {
        // The app's own Robolectric package info, changed in place so the SDK sees new metaData or
        // install times.
        return shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
    }

    @Test
    public void initCastStartsTheSdkWithTheShippedGameAndChannel() throws Exception {
        assertEquals(1, initSuccess.get());
        // Without DS_CHANNEL_ID metadata, the startup event carries appId demo_game and channel
        // official.
        cast("CAST_INIT_JF", initConfig(3600000));
        JSONObject startup = events(collector, "sdk.startup.native", 1, 5000).get(0);
        assertEquals("demo_game", startup.getString("appId"));
        assertEquals("official", startup.getJSONObject("envInfo").getJSONObject("chInfo").getString("ch"));

        Bundle metaData = new Bundle();
        metaData.putString("DS_CHANNEL_ID", "meta_channel");
        // Metadata set after the first start is read by the next CAST_INIT_JF and becomes the
        // channel of later events.
        packageInfo().applicationInfo.metaData = metaData;
        cast("CAST_INIT_JF", initConfig(3600000));
        cast("CAST_COMMIT_EVENT", event("game.after", "{}", "{\"is_upload_now\":true}"));
        JSONObject after = events(collector, "game.after", 1, 5000).get(0);
        assertEquals("meta_channel", after.getJSONObject("envInfo").getJSONObject("chInfo").getString("ch"));
    }

    @Test
    public void commitEventCastsKeepTheirPriorityAndTheInstallEventComesOnce() throws Exception {
        // Install times are set before init; sdk.install later reports lastUpdateTime 2000 as
        // updateTime.
        packageInfo().firstInstallTime = 1000;
        packageInfo().lastUpdateTime = 2000;
        // An event committed before CAST_INIT_JF is kept and still arrives after the start.
        cast("CAST_COMMIT_EVENT", event("game.early", "{\"n\":1}", "{\"is_upload_now\":true}"));
        cast("CAST_INIT_JF", initConfig(3600000));
        assertEquals(1, events(collector, "game.early", 1, 5000).get(0).getJSONObject("params").getInt("n"));

        // A high-priority event is not sent at once: nothing arrives within 2 s, but it does
        // within 8 s.
        cast("CAST_COMMIT_EVENT", event("game.high", "{}", "{\"is_priority_high\":true}"));
        cast("CAST_COMMIT_EVENT", event("game.plain", "{}", "{}"));
        // An event with an empty name never reaches the collector.
        cast("CAST_COMMIT_EVENT", event("", "{}", "{\"is_upload_now\":true}"));
        // Both sdk.startup.success commits arrive, while sdk.install arrives only once.
        cast("CAST_COMMIT_EVENT", event("sdk.startup.success", "{}", "{\"is_upload_now\":true}"));
        cast("CAST_COMMIT_EVENT", event("sdk.startup.success", "{}", "{\"is_upload_now\":true}"));
        cast("CAST_COMMIT_EVENT", event("sdk.role.login",
                "{\"player_id\":\"p1\",\"player_name\":\"A b\",\"uid\":\"u1\"}", "{\"is_upload_now\":true}"));

        JSONObject login = events(collector, "sdk.role.login", 1, 5000).get(0);
        // The role name loses its space ("A b" becomes "Ab"), serverId comes out as "1" though
        // none was sent, and uid becomes accountId.
        assertEquals("Ab", login.getJSONObject("params").getString("roleName"));
        assertEquals("1", login.getJSONObject("params").getString("serverId"));
        assertEquals("u1", login.getJSONObject("envInfo").getJSONObject("accInfo").getString("accountId"));
        assertTrue(events(collector, "game.high", 1, 2000).isEmpty());
        assertEquals(1, events(collector, "game.high", 1, 8000).size());
        assertEquals(1, events(collector, "game.plain", 1, 1000).size());
        assertEquals(2, events(collector, "sdk.startup.success", 2, 1000).size());
        List<JSONObject> install = events(collector, "sdk.install", 1, 1000);
        assertEquals(1, install.size());
        assertEquals("2000", install.get(0).getJSONObject("params").getString("updateTime"));
        assertTrue(events(collector, "", 0, 0).isEmpty());
    }

    @Test
    public void updateCastsReachTheNextEventsAndTheRunningConfig() throws Exception {
        cast("CAST_INIT_JF", initConfig(3600000));
        LogCollector other = new LogCollector();
        other.setPrint(false);
        try {
            // One update carries player, channel, scene, upload time and a new api_server, so the
            // events that follow go to the other collector.
            cast("CAST_UPDATE_DATA", "{\"player_id\":\"p2\",\"player_level\":12,\"uid\":\"u2\","
                    + "\"channel_id\":\"ch2\",\"dyScene\":\"d2\",\"upload_time\":\"6000\","
                    + "\"api_server\":\"" + other.url() + "\"}");
            // base becomes devInfo on ordinary events, while oaid and the extra imei show up in
            // sdk.startup's devInfo.
            cast("CAST_UPDATE_DEVICE_INFO", "{\"base\":{\"model\":\"M1\"},\"extra\":{\"imei\":\"i1\"},\"oaid\":\"o1\"}");
            cast("CAST_COMMIT_EVENT", event("game.updated", "{}", "{\"is_upload_now\":true}"));
            cast("CAST_COMMIT_EVENT", event("sdk.startup", "{}", "{\"is_upload_now\":true}"));

            JSONObject env = events(other, "game.updated", 1, 5000).get(0).getJSONObject("envInfo");
            assertEquals("u2", env.getJSONObject("accInfo").getString("accountId"));
            assertEquals("ch2", env.getJSONObject("chInfo").getString("ch"));
            assertEquals("d2", env.getJSONObject("cddpInfo").getString("dyScene"));
            assertEquals("{\"model\":\"M1\"}", env.getJSONObject("devInfo").toString());
            JSONObject startup = events(other, "sdk.startup", 1, 5000).get(0).getJSONObject("envInfo");
            assertEquals("o1", startup.getJSONObject("devInfo").getString("oaid"));
            assertEquals("i1", startup.getJSONObject("devInfo").getString("imei"));
            // upload_time sent as the string "6000" becomes the int 6000 of the running config.
            assertEquals(6000, XDataSdkImpl.getInstance().getConfig().uploadTime);
            assertEquals("12", RoleInfoProvider.getRoleLevel());
        } finally {
            other.stop();
        }
    }

    @Test
    public void lifecycleReachesTheSdkAndDestroyAllowsANewStart() throws Exception {
        cast("CAST_INIT_JF", initConfig(200));
        assertFalse(events(collector, "sdk.heartbeat", 1, 3000).isEmpty());

        // A pause stops the heartbeat: the count taken after 400 ms is unchanged 800 ms later, and
        // resume brings new beats.
        proxy.onPause(activity);
        Thread.sleep(400);
        int paused = events(collector, "sdk.heartbeat", 0, 0).size();
        Thread.sleep(800);
        assertEquals(paused, events(collector, "sdk.heartbeat", 0, 0).size());
        proxy.onResume(activity);
        assertTrue(events(collector, "sdk.heartbeat", paused + 1, 3000).size() > paused);

        // CoverageChecker: the activity, started before init, going to the background stops the beat.
        controller.stop();
        Thread.sleep(400);
        int stopped = events(collector, "sdk.heartbeat", 0, 0).size();
        Thread.sleep(800);
        assertEquals(stopped, events(collector, "sdk.heartbeat", 0, 0).size());
        controller.start();
        assertTrue(events(collector, "sdk.heartbeat", stopped + 1, 3000).size() > stopped);

        // An init straight after destroy, behind a batch of events, starts JF again.
        for (int i = 0; i < 300; i++) {
            cast("CAST_COMMIT_EVENT", event("game.batch", "{}", "{}"));
        }
        proxy.onDestroy(activity);
        cast("CAST_INIT_JF", initConfig(3600000));
        cast("CAST_COMMIT_EVENT", event("game.restarted", "{}", "{\"is_upload_now\":true}"));
        assertEquals(2, events(collector, "sdk.startup.native", 2, 5000).size());
        assertEquals(1, events(collector, "game.restarted", 1, 5000).size());
    }

    @Test
    public void staticStartsBuildTheServerAndCommitEvents() throws Exception {
        // The static calls start the SDK against the collector without any proxy cast.
        // game.static, committed with true, arrives; game.stored, committed with false, is not
        // seen within 500 ms.
        VendorSDK.initServerUrl(activity, false, collector.url());
        VendorSDK.commitEvent("game.static", "{\"a\":\"b\"}", true);
        Map<String, Object> stored = new HashMap<>();
        stored.put("c", "d");
        VendorSDK.commitEvent("game.stored", stored, false);
        assertEquals(1, events(collector, "sdk.startup.native", 1, 5000).size());
        assertEquals("b", events(collector, "game.static", 1, 5000).get(0).getJSONObject("params").getString("a"));
        assertTrue(events(collector, "game.stored", 1, 500).isEmpty());

        proxy.onDestroy(activity);
        Thread.sleep(500);
        // An empty server name refuses to start, while Release with region cn builds the release
        // url checked below.
        assertFalse(VendorSDK.initServer(activity, false, ""));
        assertTrue(VendorSDK.initServer(activity, false, "Release", "cn"));
        long end = System.currentTimeMillis() + 5000;
        while (!XDataSdkImpl.getInstance().getConfig().apiServer.startsWith("https://release")
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("https://release-cn-log-collector.torbenix.com/log/gbi_log",
                XDataSdkImpl.getInstance().getConfig().apiServer);
    }
}
