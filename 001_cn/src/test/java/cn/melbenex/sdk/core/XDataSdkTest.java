/*
 * Robolectric tests that drive the XDataSdk singleton end to end against a local LogCollector.
 * Each test builds an InitParam and an AgaConfig that point at the collector and starts the sdk
 * with onCreate followed by startService. It then commits events and reads back what arrived
 * through CollectedEvents.events. The singleton and the XDataLog row store keep their state across
 * calls within a test, and tearDown destroys the sdk so the next test begins from a stopped
 * instance. Some tests swap process-wide state to force an order of work or a foreground
 * condition: the global thread pool, the ActivityManager process list and the network type.
 */
package cn.melbenex.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import cn.melbenex.library.thread.threadpool.NGThreadPoolFactory;
import cn.melbenex.sdk.aclog.XDataLog;
import cn.melbenex.sdk.core.oaid.ThreadUtils;
import cn.melbenex.sdk.export.AgaConfig;
import cn.melbenex.sdk.export.IXDataSdk;
import cn.melbenex.sdk.export.InitParam;
import cn.melbenex.sdk.export.XDataException;
import cn.melbenex.sdk.export.XDataSdk;
import cn.melbenex.sdk.foreground.ForegroundMonitor;

import com.fenvevio.aclog.aclog.DefaultAcLogDao;
import com.torbenix.stubs.LogCollector;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class XDataSdkTest {
    /**
     * Every test uses this same singleton, so anything set by onCreate or onUpdate lasts until the
     * onDestroy in tearDown.
     */
    private final IXDataSdk sdk = XDataSdk.getInstance();
    private Context context;
    private LogCollector collector;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // A fresh collector per test keeps one test's received events from showing up in another.
        collector = new LogCollector();
        collector.setPrint(false);
    }

    @After
    public void tearDown() {
        // The sdk is destroyed before the collector stops, because destroy can still be finishing
        // an upload to it (see the role event in the last test).
        sdk.onDestroy();
        collector.stop();
    }

    /**
     * Only accountId varies between calls, so each test can tell its events apart by account while
     * the app, game, source and channel ids stay fixed.
     */
    private InitParam param(String accountId) {
        InitParam param = new InitParam();
        param.context = context;
        param.appId = "app-1";
        param.gameId = "game-1";
        param.bizSrc = "hysdk";
        param.channelId = "chan-1";
        param.accountId = accountId;
        return param;
    }

    private AgaConfig.Builder config(String server) {
        // A one-hour heart time keeps heartbeats out of tests that don't set their own; the
        // heartbeat tests override it with 200 ms.
        return new AgaConfig.Builder().setAgaApiServer(server).setHeartTime(3600000);
    }

    /**
     * onCreate must come before startService; the startup event is sent by this pair without any
     * commit.
     */
    private void start(InitParam param, AgaConfig config) {
        sdk.onCreate(param, config);
        sdk.startService(config);
    }

    /**
     * The tests call this with atLeast 0 and timeout 0 to read the current matches without
     * waiting, and with a positive count to wait for arrivals.
     */
    private List<JSONObject> events(String name, int atLeast, long timeoutMs) throws Exception {
        return CollectedEvents.events(collector, name, atLeast, timeoutMs);
    }

    private static Map<String, String> data(String key, String value) {
        return Collections.singletonMap(key, value);
    }

    /**
     * Passes only when the call throws XDataException with exactly this status code; a normal
     * return fails the test, and any other exception escapes it.
     */
    private static void assertCode(int code, ThrowingRunnable call) {
        try {
            call.run();
            fail("expected " + code);
        } catch (XDataException e) {
            assertEquals(code, e.getStatusCode());
        }
    }

    /**
     * Needed because Runnable cannot throw the checked XDataException that the sdk calls declare.
     */
    private interface ThrowingRunnable {
        void run() throws XDataException;
    }

    @Test
    public void startSendsTheStartupEventAndNeedsAnAppId() throws Exception {
        // An empty appId makes onCreate throw IllegalArgumentException, which leaves the sdk
        // uncreated: a commit then fails with 100000 and there is no run id.
        InitParam bad = param("acc-0");
        bad.appId = "";
        try {
            sdk.onCreate(bad, config(collector.url()).build());
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertCode(100000, () -> sdk.commitEvent("game.level", null));
        assertEquals(null, sdk.getRunId());

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets the active network's type name to "WIFI" so that devInfo.net can be checked; the
        // sdk reports it in lower case.
        ReflectionHelpers.setField(connectivity.getActiveNetworkInfo(), "mTypeName", "WIFI");
        start(param("acc-1"), config(collector.url()).build());
        JSONObject startup = events("sdk.startup.native", 1, 5000).get(0);
        assertEquals("app-1", startup.getString("appId"));
        assertEquals("hysdk", startup.getString("src"));
        JSONObject env = startup.getJSONObject("envInfo");
        assertEquals(sdk.getRunId(), env.getString("runId"));
        assertEquals("acc-1", env.getJSONObject("accInfo").getString("accountId"));
        assertEquals("chan-1", env.getJSONObject("chInfo").getString("ch"));
        assertEquals("game-1", env.getJSONObject("gmInfo").getString("gameId"));
        assertTrue(env.getJSONObject("devInfo").has("model"));
        assertEquals("wifi", env.getJSONObject("devInfo").getString("net"));
    }

    @Test
    public void eventsArriveAtOnceOrWithTheNextSendAndFilteredOnesNever() throws Exception {
        start(param("acc-2"), config(collector.url())
                .setUploadTime(1000)
                .setBlackEventObj(new JSONObject("{\"type\":\"event_prefix\",\"data\":[\"game.secret\"]}"))
                .build());
        // A sync commit and an sdk.role.online commit both reach the collector without waiting for
        // the upload timer.
        sdk.commitEventSync("game.sync", data("k", "v"));
        sdk.commitEvent("sdk.role.online", data("k", "v"));
        assertEquals("v", events("game.sync", 1, 5000).get(0).getJSONObject("params").getString("k"));
        assertEquals(1, events("sdk.role.online", 1, 5000).size());

        // Each of these four names is committed but never reaches the collector; this is checked
        // at the end, after several uploads have run.
        sdk.commitEvent("game.secret.x", null);
        sdk.commitEvent("other.event", null);
        sdk.commitEvent("runid", null);
        sdk.commitEventSync("event", null);
        // An empty event name is rejected on the spot with 100001, whereas the filtered names
        // above are dropped silently.
        assertCode(100001, () -> sdk.commitEvent("", null));

        // With an upload time of 1000 ms floored to 5000, the high-priority event is still absent
        // after 3 s and arrives only after 5 s have passed since begin. game.low then follows
        // within a second, which shows it went in the same send.
        long begin = System.currentTimeMillis();
        sdk.commitEventPriorityHigh("game.high", data("n", "1"));
        sdk.commitEvent("game.low", null);
        // An upload time under 5000 is floored to 5000: nothing comes before it.
        assertTrue(events("game.high", 1, 3000).isEmpty());
        assertEquals(1, events("game.high", 1, 8000).size());
        assertTrue(System.currentTimeMillis() - begin >= 5000);
        assertEquals(1, events("game.low", 1, 1000).size());

        sdk.commitEvent("game.flushed", null);
        // flush followed by XDataLog.upload(50) forces a send without waiting for the timer.
        sdk.flush();
        XDataLog.upload(50);
        assertEquals(1, events("game.flushed", 1, 5000).size());
        // These absence checks come last, after the timed send and the forced one, so a missing
        // name means it was dropped rather than still queued.
        for (String name : new String[]{"game.secret.x", "other.event", "runid", "event"}) {
            assertTrue(name, events(name, 0, 0).isEmpty());
        }
    }

    @Test
    public void updatesReachTheNextEventsAndANewServerTheNextUpload() throws Exception {
        start(param("acc-3"), config(collector.url()).build());
        // A partial InitParam: only the fields set here are expected to change, and the appId and
        // the rest stay from the start.
        InitParam update = new InitParam();
        update.accountId = "acc-4";
        update.channelId = "chan-2";
        update.roleId = "role-1";
        update.roleLevel = "9";
        update.dyScene = "scene-1";
        sdk.onUpdate(update);
        sdk.commitEventSync("game.after", null);
        sdk.commitEventSync("sdk.role.levelup", null);

        JSONObject env = events("game.after", 1, 5000).get(0).getJSONObject("envInfo");
        assertEquals("acc-4", env.getJSONObject("accInfo").getString("accountId"));
        assertEquals("chan-2", env.getJSONObject("chInfo").getString("ch"));
        assertEquals("scene-1", env.getJSONObject("cddpInfo").getString("dyScene"));
        // accInfo of a role event holds the account while there is one, else the role.
        JSONObject role = events("sdk.role.levelup", 1, 5000).get(0).getJSONObject("envInfo");
        assertEquals("acc-4", role.getJSONObject("accInfo").getString("accountId"));
        // The account id "empty" clears the account. The next role event then carries the role id
        // in accInfo and no accountId.
        InitParam logout = new InitParam();
        logout.accountId = "empty";
        sdk.onUpdate(logout);
        sdk.commitEventSync("sdk.role.online", null);
        role = events("sdk.role.online", 1, 5000).get(0).getJSONObject("envInfo");
        assertEquals("role-1", role.getJSONObject("accInfo").getString("roleId"));
        assertFalse(role.getJSONObject("accInfo").has("accountId"));

        LogCollector other = new LogCollector();
        other.setPrint(false);
        try {
            // A new server with upload time 0: the next sync event goes to the other collector,
            // and the first one sees nothing within 500 ms.
            sdk.updateConfig(new AgaConfig.Builder().setAgaApiServer(other.url()).setUploadTime(0).build());
            sdk.commitEventSync("game.moved", null);
            assertEquals(1, other.awaitLines(1, 5000).size());
            assertTrue(events("game.moved", 0, 500).isEmpty());
        } finally {
            other.stop();
        }
    }

    @Test
    public void rowsLeaveTheStoreOnlyAfterASuccessfulUploadWithinTheLimits() throws Exception {
        // Rows older than the expiry are dropped at start.
        DefaultAcLogDao dao = new DefaultAcLogDao(context, "agalog_stat.db", "");
        dao.insert(Collections.singletonList("{\"event\":\"game.old\"}"));
        dao.getWritableDatabase().execSQL("UPDATE aclog SET time = ?", new Object[]{1000L});
        dao.close();

        // maxStoreSize 3 caps the stored rows and maxUpload 2 caps the rows taken per upload.
        start(param("acc-5"), config(collector.url()).setMaxStoreSize(3).setMaxUpload(2).build());
        events("sdk.startup.native", 1, 5000);
        // Waits until the startup row has been uploaded and the expired row dropped, so the counts
        // below start from an empty store.
        long end = System.currentTimeMillis() + 5000;
        while (XDataLog.getPersist().getCount() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(0, XDataLog.getPersist().getCount());
        // Five commits against a cap of 3 leave 3 rows after the flush. Because game.row2 and
        // game.row3 are the ones sent next, the store kept the newest three (rows 2 to 4).
        for (int i = 0; i < 5; i++) {
            sdk.commitEvent("game.row" + i, null);
        }
        sdk.flush();
        assertEquals(3, XDataLog.getPersist().getCount());

        // A non-zero answer code counts as a failed upload, so all 3 rows stay.
        collector.setAnswerCode(7);
        XDataLog.upload(50);
        assertEquals(3, XDataLog.getPersist().getCount());

        // With answer 0, one upload takes 2 rows (row2 and row3), which leaves row4: 3 - 2 = 1.
        collector.clear();
        collector.setAnswerCode(0);
        XDataLog.upload(50);
        assertEquals(1, XDataLog.getPersist().getCount());
        assertEquals(1, events("game.row2", 1, 1000).size());
        assertEquals(1, events("game.row3", 1, 1000).size());

        // With the collector stopped the upload cannot connect, and the remaining row stays in the
        // store.
        collector.stop();
        XDataLog.upload(50);
        assertEquals(1, XDataLog.getPersist().getCount());
    }

    @Test
    public void expiredRowsGoEvenWhenTheSdkStopsRightAfterItsStart() throws Exception {
        DefaultAcLogDao dao = new DefaultAcLogDao(context, "agalog_stat.db", "");
        dao.insert(Collections.singletonList("{\"event\":\"game.old\"}"));
        dao.getWritableDatabase().execSQL("UPDATE aclog SET time = ?", new Object[]{1000L});
        // The pool is held busy until the stop is done, so the expiry task runs after it.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        CountDownLatch stopped = new CountDownLatch(1);
        pool.execute(() -> {
            try {
                stopped.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        Object global = ReflectionHelpers.getStaticField(NGThreadPoolFactory.class, "sGlobalThreadPool");
        ReflectionHelpers.setStaticField(NGThreadPoolFactory.class, "sGlobalThreadPool", pool);
        try {
            sdk.onCreate(param("acc-11"), config(collector.url()).build());
            sdk.onDestroy();
            // The blocker is released only after onDestroy, so the expiry task runs on a stopped
            // sdk and must still empty the table.
            stopped.countDown();
            long end = System.currentTimeMillis() + 5000;
            while (dao.getCount() > 0 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertEquals(0, dao.getCount());
        } finally {
            // The global pool is restored even on failure, because it is static and would
            // otherwise leak into later tests.
            ReflectionHelpers.setStaticField(NGThreadPoolFactory.class, "sGlobalThreadPool", global);
            pool.shutdown();
            dao.close();
        }
    }

    @Test
    public void heartbeatBeatsInTheForegroundOnly() throws Exception {
        start(param("acc-6"), config(collector.url()).setHeartTime(200).build());
        assertFalse(events("sdk.heartbeat", 1, 3000).isEmpty());

        // The 300 ms wait lets a beat already in flight land; after that the count must not grow
        // for 800 ms while paused.
        sdk.onPause();
        Thread.sleep(300);
        int count = events("sdk.heartbeat", 0, 0).size();
        Thread.sleep(800);
        assertEquals(count, events("sdk.heartbeat", 0, 0).size());

        // Reporting the foreground again restarts the beats, so the count goes beyond the frozen
        // one.
        sdk.onForegroundStateChanged(true);
        assertTrue(events("sdk.heartbeat", count + 1, 3000).size() > count);
    }

    @Test
    public void innerMonitorSeesTheBackgroundAgainAfterARestart() throws Exception {
        // Checks that the inner foreground monitor works again after a destroy and a restart.
        sdk.enableInnerForegroundStateChecker();
        start(param("acc-10"), config(collector.url()).build());
        sdk.onDestroy();
        CountDownLatch stopped = new CountDownLatch(1);
        // Waits until ThreadUtils has run a task queued after the destroy, before the sdk starts
        // again.
        ThreadUtils.execute(stopped::countDown);
        assertTrue(stopped.await(5, TimeUnit.SECONDS));

        start(param("acc-10"), config(collector.url()).setHeartTime(200).build());
        sdk.onResume();
        assertFalse(events("sdk.heartbeat", 1, 3000).isEmpty());
        // Reporting this process as cached stands for the app going to the background. The inner
        // monitor must notice this within 1.5 s and stop the heartbeats.
        ActivityManager.RunningAppProcessInfo cached = new ActivityManager.RunningAppProcessInfo();
        cached.pid = android.os.Process.myPid();
        cached.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(cached));
        Thread.sleep(1500);
        int count = events("sdk.heartbeat", 0, 0).size();
        Thread.sleep(800);
        assertEquals(count, events("sdk.heartbeat", 0, 0).size());
    }

    @Test
    public void innerMonitorKeepsAStoppedStartThroughScreenOffAndUnlock() throws Exception {
        // Drains work already queued on ThreadUtils from earlier tests before the process list is
        // changed.
        CountDownLatch idle = new CountDownLatch(1);
        ThreadUtils.execute(idle::countDown);
        assertTrue(idle.await(5, TimeUnit.SECONDS));
        ActivityManager.RunningAppProcessInfo cached = new ActivityManager.RunningAppProcessInfo();
        cached.pid = android.os.Process.myPid();
        cached.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(cached));
        sdk.enableInnerForegroundStateChecker();
        start(param("acc-12"), config(collector.url()).build());
        events("sdk.startup.native", 1, 5000);
        assertEquals(ForegroundMonitor.STATE_STOPPED, ForegroundMonitor.getInstance().getState());

        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // Idling the main looper delivers the two broadcasts before the state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ForegroundMonitor.STATE_STOPPED, ForegroundMonitor.getInstance().getState());
    }

    @Test
    public void uploadCountsArriveAsStatInfoWhenAsked() throws Exception {
        // With internal events enabled, the sdk commits sdk.log.statinfo events that carry upload
        // counts.
        start(param("acc-7"), config(collector.url()).setUploadInternalEventsEnable(true).build());
        events("sdk.startup.native", 1, 5000);
        // The count of the startup upload is committed once its answer is in.
        List<JSONObject> stats;
        long end = System.currentTimeMillis() + 5000;
        // The count is committed only after the upload answer is in and then needs a send of its
        // own, so this loop flushes and uploads until the stat arrives or 5 s pass.
        do {
            sdk.flush();
            XDataLog.upload(50);
            stats = events("sdk.log.statinfo", 1, 100);
        } while (stats.isEmpty() && System.currentTimeMillis() < end);
        JSONObject stat = stats.get(0).getJSONObject("params");
        assertTrue(Integer.parseInt(stat.getString("uploadSuccess")) >= 1);
    }

    @Test
    public void httpsUploadTrustsTheConfiguredCertificate() throws Exception {
        File dir = Files.createTempDirectory("tls").toFile();
        File keystore = new File(dir, "server.p12");
        File cert = new File(dir, "server.pem");
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        run(keytool, "-genkeypair", "-keystore", keystore.getPath(), "-storetype", "PKCS12",
                "-storepass", "secret", "-alias", "collector", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2");
        run(keytool, "-exportcert", "-rfc", "-keystore", keystore.getPath(), "-storepass", "secret",
                "-alias", "collector", "-file", cert.getPath());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // The key managers serve the server side; no trust managers are given because the
        // collector does not check clients.
        ssl.init(kmf.getKeyManagers(), null, null);

        // The plain collector is stopped and replaced, so tearDown stops the TLS one.
        collector.stop();
        collector = new LogCollector(ssl);
        collector.setPrint(false);
        start(param("acc-8"), config(collector.url())
                .setCAData("CN=127.0.0.1", Files.readAllBytes(cert.toPath())).build());
        assertEquals(1, events("sdk.startup.native", 1, 10000).size());
    }

    private static void run(String... command) throws Exception {
        // stderr is merged into stdout, and the call fails unless keytool exits with 0.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        assertEquals(0, process.waitFor());
    }

    @Test
    public void destroyPersistsClosesAndStopsTheSdk() throws Exception {
        start(param("acc-9"), config(collector.url()).build());
        sdk.commitEvent("game.kept", null);
        // Sent at once; destroy lets its upload end.
        sdk.commitEvent("sdk.role.create", null);
        // After destroy, commits fail with 100000 and XDataLog reports itself uninitialized.
        sdk.onDestroy();
        assertCode(100000, () -> sdk.commitEvent("game.late", null));
        assertFalse(XDataLog.isInitialized());

        // The one stored row is game.kept, since the role event was sent rather than stored.
        DefaultAcLogDao dao = new DefaultAcLogDao(context, "agalog_stat.db", "");
        assertEquals(1, dao.getCount());
        dao.close();

        // After a restart, the row kept from the previous run is uploaded together with the new
        // event.
        start(param("acc-9"), config(collector.url()).build());
        sdk.commitEvent("game.again", null);
        sdk.flush();
        XDataLog.upload(50);
        assertEquals(1, events("sdk.role.create", 1, 5000).size());
        assertEquals(1, events("game.kept", 1, 5000).size());
        assertEquals(1, events("game.again", 1, 5000).size());
    }
}
