/*
 * Tests EjoyPluginManager under Robolectric, with DynamicPluginManager answering for the manager
 * apk: the application hooks, init, the preloads, the luaCall round trip and activity results
 * without a plug-in result. The manager is a singleton, so setUp clears its static sPluginManager
 * and PluginReadiness before each test. The checked codes are 304 for missing files at init, 305
 * before init or for an empty plug-in name, 306 for a result without plug-in JSON, 308 for an
 * unsupported action, 310 for a missing zip and 320 for a failure that DynamicPluginManager
 * replies.
 */
package com.torbenix.shadow.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.tencent.shadow.core.common.LoggerFactory;
import com.tencent.shadow.dynamic.host.DynamicRuntime;
import com.tencent.shadow.dynamic.host.PluginManager;
import com.torbenix.shadow.host.utils.AsyncCallback;
import com.torbenix.shadow.lib.EjoyEnterCallback;
import com.torbenix.shadow.lib.PluginReadiness;
import com.torbenix.shadow_plugin.androidx_feature1.PluginEntryActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EjoyPluginManagerTest {
    /**
     * One instance for all tests; only the static state reset in setUp keeps the tests apart.
     */
    private final EjoyPluginManager manager = EjoyPluginManager.getInstance();
    private Application app;
    private File pluginDir;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pluginDir = new File(app.getFilesDir(), "plugin");
        // Without this, a manager from an earlier test would stay set, and init would answer with
        // it at once whatever the files, as initNeedsBothFilesAndThenAnswersAtOnce shows.
        setStatic(EjoyPluginManager.class, "sPluginManager", null);
        PluginReadiness.clearAll();
    }

    private static Object getStatic(Class<?> c, String name) throws Exception {
        // getDeclaredField finds only fields that c itself declares, not inherited ones.
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A manager apk and a plug-in zip whose config.json names androidx_feature1. */
    static void installPluginFiles(File dir) throws Exception {
        dir.mkdirs();
        Files.write(new File(dir, "shadow_plugin_manager.apk").toPath(), new byte[]{'P', 'K'});
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "shadow_plugin.zip")))) {
            zip.putNextEntry(new ZipEntry("config.json"));
            zip.write("{\"version\":1,\"plugins\":[{\"partKey\":\"androidx_feature1\",\"apkName\":\"feature1.apk\"}]}"
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records outcomes and on which thread they came. */
    private static class Outcome<T> implements AsyncCallback<T> {
        final List<String> calls = new ArrayList<>();
        T result;
        int code;
        boolean onMainThread = true;

        @Override
        public void onSuccess(T result) {
            this.result = result;
            calls.add("success");
            onMainThread &= Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        public void onFail(int errorCode, String errorMessage) {
            code = errorCode;
            calls.add("fail " + errorCode);
            onMainThread &= Looper.myLooper() == Looper.getMainLooper();
        }
    }

    /**
     * entered turns true when DynamicPluginManager calls onEnterComplete after
     * startActivityForResult.
     */
    private static class LuaResult implements EjoyEnterCallback {
        JSONObject result;
        boolean entered;

        @Override
        public void onPluginAsyncResult(JSONObject result) {
            this.result = result;
        }

        @Override
        public void onShowLoadingView(View view) {
        }

        @Override
        public void onCloseLoadingView() {
        }

        @Override
        public void onEnterComplete() {
            entered = true;
        }
    }

    /**
     * Reads init.result without idling, so it relies on init answering synchronously; otherwise it
     * returns null.
     */
    private PluginManager initWithFiles() throws Exception {
        installPluginFiles(pluginDir);
        Outcome<PluginManager> init = new Outcome<>();
        manager.init(app, init);
        return init.result;
    }

    @Test
    public void applicationHooksSetTheLoggerAndRecoverThePluginProcess() throws Exception {
        // In the main process the hooks set the logger factory but neither apply the WebView
        // suffix nor recover the runtime.
        EjoyPluginManager.onAttachBaseContext(app);
        EjoyPluginManager.onApplicationCreate(app);
        // The logger is compared through its enclosing class, since LoggerFactory hands out a
        // class nested in AndroidLoggerFactory.
        assertEquals(AndroidLoggerFactory.class, LoggerFactory.getLogger(getClass()).getClass().getEnclosingClass());
        assertEquals(false, getStatic(InitApplication.class, "sWebViewSuffixApplied"));
        assertNull(getStatic(DynamicRuntime.class, "sRecoveredPackage"));

        // A process name ending in :plugin makes the same hooks act as the plug-in process.
        ShadowApplication.setProcessName(app.getPackageName() + ":plugin");
        EjoyPluginManager.onAttachBaseContext(app);
        assertEquals(true, getStatic(InitApplication.class, "sWebViewSuffixApplied"));
        EjoyPluginManager.onApplicationCreate(app);
        // DynamicRuntime.recoveryRuntime records the package it recovered, so this proves the hook
        // called it.
        assertEquals(app.getPackageName(), getStatic(DynamicRuntime.class, "sRecoveredPackage"));
    }

    @Test
    public void initNeedsBothFilesAndThenAnswersAtOnce() throws Exception {
        // Neither file exists yet, so init answers 304.
        Outcome<PluginManager> missing = new Outcome<>();
        manager.init(app, missing);
        assertEquals(304, missing.code);

        PluginManager first = initWithFiles();
        assertNotNull(first);
        // The zip is gone, yet a second init answers with the same manager, so init does not check
        // the files once it has one.
        new File(pluginDir, "shadow_plugin.zip").delete();
        Outcome<PluginManager> again = new Outcome<>();
        manager.init(app, again);
        assertSame(first, again.result);
    }

    @Test
    public void preloadsAnswerOnTheMainThreadFromTheZip() throws Exception {
        Outcome<Void> early = new Outcome<>();
        manager.preloadInstall(app, new String[]{"androidx_feature1"}, early);
        manager.preloadLoadSinglePlugin(app, "androidx_feature1", early);
        idle();
        // Before init both calls answer 305, and only once the main looper runs.
        assertEquals("[fail 305, fail 305]", early.calls.toString());

        initWithFiles();
        Outcome<Void> some = new Outcome<>();
        manager.preloadInstall(app, new String[]{"androidx_feature1"}, some);
        manager.preloadInstall(app, new String[]{"androidx_missing"}, some);
        manager.preloadLoadSinglePlugin(app, "androidx_feature1", some);
        manager.preloadLoadSinglePlugin(app, "", some);
        // Nothing arrives synchronously; results are posted to the main looper.
        assertTrue(some.calls.isEmpty());
        idle();
        // 320 is what DynamicPluginManager replies for a part key missing from config.json, which
        // fits androidx_missing, and 305 also answers an empty plug-in name in luaCall below, so
        // the list need not follow call order.
        assertEquals("[fail 305, success, fail 320, success]", some.calls.toString());
        assertTrue(some.onMainThread);
        // Single preloads leave the plug-in not ready; only the batch below marks it.
        assertFalse(PluginReadiness.isPluginReady("androidx_feature1"));

        Outcome<Void> all = new Outcome<>();
        manager.preloadInstallLoadAllPluginsInZip(app, all);
        idle();
        assertEquals("[success]", all.calls.toString());
        assertTrue(PluginReadiness.isPluginReady("androidx_feature1"));
        // Without a callback the batch still marks its plug-ins ready.
        PluginReadiness.clearAll();
        // A null callback must not stop the batch from marking readiness.
        manager.preloadInstallLoadAllPluginsInZip(app, null);
        idle();
        assertTrue(PluginReadiness.isPluginReady("androidx_feature1"));

        // A new manager, as after a restart, loads from the zip that an earlier preload installed.
        setStatic(EjoyPluginManager.class, "sPluginManager", null);
        initWithFiles();
        Outcome<Void> restarted = new Outcome<>();
        manager.preloadLoadSinglePlugin(app, "androidx_feature1", restarted);
        // androidx_feature9 is not in config.json, so it answers 320.
        manager.preloadLoadSinglePlugin(app, "androidx_feature9", restarted);
        idle();
        assertEquals("[success, fail 320]", restarted.calls.toString());

        new File(pluginDir, "shadow_plugin.zip").delete();
        Outcome<Void> noZip = new Outcome<>();
        manager.preloadInstallLoadAllPluginsInZip(app, noZip);
        manager.preloadInstall(app, null, noZip);
        idle();
        // Without the zip both the batch and preloadInstall with null keys answer 310.
        assertEquals("[fail 310, fail 310]", noZip.calls.toString());
    }

    /** Runs the plug-in activity that the manager started and hands its result back. */
    private LuaResult luaCall(Activity host, String plugin, String action) {
        Bundle params = new Bundle();
        params.putString("from", "test");
        LuaResult callback = new LuaResult();
        manager.luaCall(host, plugin, action, params, callback);
        idle();
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        if (started != null) {
            Activity plugin1 = Robolectric.buildActivity(PluginEntryActivity.class, started.intent).setup().get();
            // The plug-in finishes inside onCreate, so the handler answered synchronously.
            assertTrue(plugin1.isFinishing());
            ShadowActivity shadow = shadowOf(plugin1);
            manager.onActivityResult(host, started.requestCode, shadow.getResultCode(), shadow.getResultIntent());
            assertTrue(callback.entered);
        }
        idle();
        return callback;
    }

    @Test
    public void luaCallRunsThePluginActionAndBringsItsResultBack() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Before init the call fails with 305 without starting anything.
        assertEquals(305, luaCall(host, "androidx_feature1", "feature1_demo").result.getInt("code"));

        initWithFiles();
        JSONObject ok = luaCall(host, "androidx_feature1", "feature1_demo").result;
        assertEquals("{\"msg\":\"feature1_demo ok\"}", ok.toString());
        // The toast comes from the plug-in's handler, which shows that the action really ran.
        assertEquals("Hello featrue1", ShadowToast.getTextOfLatestToast());

        JSONObject unknownAction = luaCall(host, "androidx_feature1", "feature9").result;
        // 308 comes from PluginEntryActivity when couldHandle refuses the action.
        assertEquals(308, unknownAction.getInt("code"));
        assertFalse(unknownAction.getBoolean("succ"));
        JSONObject unknownPlugin = luaCall(host, "androidx_feature9", "feature1_demo").result;
        // An unknown plug-in reaches DynamicPluginManager, which replies 320.
        assertEquals(320, unknownPlugin.getInt("code"));
        assertEquals(305, luaCall(host, "", "feature1_demo").result.getInt("code"));

        // Without a callback the plug-in still runs, and its result is dropped.
        manager.luaCall(host, "androidx_feature1", "feature1_demo", null, null);
        idle();
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        Activity plugin = Robolectric.buildActivity(PluginEntryActivity.class, started.intent).setup().get();
        manager.onActivityResult(host, started.requestCode, shadowOf(plugin).getResultCode(),
                shadowOf(plugin).getResultIntent());
        assertTrue(plugin.isFinishing());
    }

    @Test
    public void activityResultsWithoutAPluginResultBecomeFailures() throws Exception {
        initWithFiles();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LuaResult callback = new LuaResult();
        manager.luaCall(host, "androidx_feature1", "feature1_demo", null, callback);
        idle();
        int requestCode = shadowOf(host).getNextStartedActivityForResult().requestCode;
        // RESULT_OK with an empty Intent carries no result JSON, which becomes 306.
        manager.onActivityResult(host, requestCode, Activity.RESULT_OK, new Intent());
        assertEquals(306, callback.result.getInt("code"));

        LuaResult cancelled = new LuaResult();
        manager.luaCall(host, "androidx_feature1", "feature1_demo", null, cancelled);
        idle();
        manager.onActivityResult(host, shadowOf(host).getNextStartedActivityForResult().requestCode,
                Activity.RESULT_CANCELED, null);
        // A cancel with null data reports the result code itself, here RESULT_CANCELED, which is
        // 0.
        assertEquals(Activity.RESULT_CANCELED, cancelled.result.getInt("code"));
        // A result is delivered once.
        manager.onActivityResult(host, requestCode, Activity.RESULT_OK, new Intent());
        assertEquals(306, callback.result.getInt("code"));
    }
}
