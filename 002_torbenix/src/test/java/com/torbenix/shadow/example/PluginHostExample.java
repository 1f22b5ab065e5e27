/*
 * Runs the whole host flow once under Robolectric: it writes a manager apk and a plug-in zip,
 * copies both into filesDir/plugin, inits the EjoyPluginManager singleton, preloads every plug-in
 * of the zip, calls one action and then plays the started plug-in activity by hand. Callbacks
 * arrive through the main looper, so each step is followed by an idle before the next one relies
 * on it. Nothing is asserted; outcomes are only printed.
 */
package com.torbenix.shadow.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.tencent.shadow.dynamic.host.PluginManager;
import com.torbenix.fenvevio.utils.FileUtil;
import com.torbenix.shadow.host.EjoyPluginManager;
import com.torbenix.shadow.host.utils.AsyncCallback;
import com.torbenix.shadow.lib.EjoyEnterCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The README's start for 002: a host app under Robolectric that installs the plug-in files,
 * inits Shadow, preloads the zip, calls the androidx_feature1 action and prints what its callback
 * received. Only the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHostExample {

    /** The host's activity: plug-in results come back through its onActivityResult. */
    public static class HostActivity extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Without this forward the manager never sees the plug-in's result, and the luaCall
            // callback is never called.
            EjoyPluginManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
        }
    }

    private static void log(String what) {
        System.out.println("[host] " + what);
    }

    /** Prints the outcome of a step. */
    private static <T> AsyncCallback<T> logging(final String step) {
        return new AsyncCallback<T>() {
            @Override
            public void onSuccess(T result) {
                log(step + " success");
            }

            @Override
            public void onFail(int errorCode, String errorMessage) {
                log(step + " failed " + errorCode + " " + errorMessage);
            }
        };
    }

    @Test
    public void run() throws Exception {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();

        // The files that a host release would ship: a manager apk and the plug-in zip.
        File shipped = new File(host.getCacheDir(), "shipped");
        shipped.mkdirs();
        File apk = new File(shipped, "shadow_plugin_manager.apk");
        Files.write(apk.toPath(), "manager".getBytes(StandardCharsets.UTF_8));
        File zip = new File(shipped, "shadow_plugin.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("config.json"));
            // DynamicPluginManager reads the part keys from this config.json; androidx_feature1 is
            // the key that the preload and luaCall below rely on.
            out.write("{\"plugins\":[{\"partKey\":\"androidx_feature1\"}]}".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        // filesDir/plugin is where init looks for both files; EjoyPluginManagerTest shows init
        // failing with 304 while they are absent.
        File pluginDir = new File(host.getFilesDir(), "plugin");
        pluginDir.mkdirs();
        FileUtil.copyFile(apk, new File(pluginDir, apk.getName()));
        FileUtil.copyFile(zip, new File(pluginDir, zip.getName()));

        EjoyPluginManager manager = EjoyPluginManager.getInstance();
        // The explicit type arguments fix the T of logging to the type each call expects.
        manager.init(host, PluginHostExample.<PluginManager>logging("init"));
        manager.preloadInstallLoadAllPluginsInZip(host, PluginHostExample.<Void>logging("preload"));
        // Runs the preload's posted callbacks, so preloading has answered before luaCall starts.
        shadowOf(Looper.getMainLooper()).idle();

        Bundle params = new Bundle();
        params.putString("scene", "lobby");
        manager.luaCall(host, "androidx_feature1", "feature1_demo", params, new EjoyEnterCallback() {
            @Override
            public void onPluginAsyncResult(JSONObject result) {
                System.out.println("luaCall result: " + result);
            }

            @Override
            public void onShowLoadingView(View view) {
            }

            @Override
            public void onCloseLoadingView() {
            }

            @Override
            public void onEnterComplete() {
                log("plugin activity started");
            }
        });
        // Runs what luaCall posted, up to DynamicPluginManager calling startActivityForResult on
        // the host.
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric records the start; here the plug-in activity runs and its result returns.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // The class name comes from the component that DynamicPluginManager set from
        // KEY_ACTIVITY_CLASSNAME; setup runs its onCreate, where the plug-in carries out the
        // action.
        Activity plugin = Robolectric.buildActivity(
                Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class),
                started.intent).setup().get();
        // receiveResult matches the started intent to its request code and calls
        // HostActivity.onActivityResult, which forwards to the manager.
        shadowOf(host).receiveResult(started.intent, shadowOf(plugin).getResultCode(),
                shadowOf(plugin).getResultIntent());
        // Delivers whatever the manager posted for the result, such as the call that prints it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
