/*
 * Sets up Shadow from the host `Application`'s `attachBaseContext` and `onCreate` hooks.
 * `onCreate` installs the logger factory in every process. Both hooks then test the process name
 * for ":plugin", and only a matching process gets the WebView "plugin" data-directory suffix and,
 * on create, `DynamicRuntime.recoveryRuntime`. A flag makes the suffix call succeed at most once
 * per process even though both hooks reach it.
 */
package com.torbenix.shadow.host;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.tencent.shadow.core.common.LoggerFactory;
import com.tencent.shadow.dynamic.host.DynamicRuntime;

import java.util.List;

/**
 * Shadow 框架在宿主 {@link android.app.Application} 中的初始化入口。
 *
 * <p>插件进程（进程名含 {@code :plugin}）中为 WebView 数据目录设置 {@code plugin} 后缀，
 * 并在 {@link #onApplicationCreate(Application)} 中恢复动态 Runtime。</p>
 */
public class InitApplication {

    /**
     * Set only after `setDataDirectorySuffix` returns. If that call throws, the flag stays false
     * and the next hook tries again.
     */
    private static volatile boolean sWebViewSuffixApplied;

    /**
     * 由宿主在 {@code attachBaseContext} 中调用；仅在插件进程中设置 WebView 数据目录后缀。
     */
    public static void onAttachBaseContext(Context base) {
        if (base == null) {
            return;
        }
        if (!isPluginProcess(base)) {
            return; // 宿主/管理端不要改 WebView 数据目录
        }
        applyPluginProcessWebViewSuffix();
    }

    /**
     * SDK 28+ 为 WebView 数据目录设置 {@code plugin} 后缀，只执行一次。
     */
    private static void applyPluginProcessWebViewSuffix() {
        if (sWebViewSuffixApplied) {
            return;
        }
        // The suffix API exists only from API 28, so older devices skip it and are not marked
        // done.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        try {
            // WebView rejects this call once a WebView is in use in the process; the exception is
            // swallowed and the default directory stays.
            WebView.setDataDirectorySuffix("plugin");
            sWebViewSuffixApplied = true;
        } catch (Exception ignored) {
        }
    }

    /**
     * 设置 Shadow 日志工厂；插件进程中再设置 WebView 数据目录后缀并恢复动态 Runtime。
     *
     * <p>请在 {@link android.app.Application#onCreate()} 内调用。
     */
    public static void onApplicationCreate(Application application) {
        LoggerFactory.setILoggerFactory(new AndroidLoggerFactory());
        // The logger is installed first, so the runtime recovery below already logs through it.
        if (isPluginProcess(application)) {
          applyPluginProcessWebViewSuffix();
          DynamicRuntime.recoveryRuntime(application);
        }
    }

    /**
     * 判定当前进程名是否含 {@code :plugin}
     */
    static boolean isPluginProcess(Context context) {
        // A substring test: "pkg:plugin" matches and "pkg" does not. An unknown name (null) is
        // treated as not a plugin process.
        String pn = resolveProcessName(context);
        return pn != null && pn.contains(":plugin");
    }

    private static String resolveProcessName(Context context) {
        // On API 28+ the platform name is used when non-empty. Otherwise the running-process list
        // is scanned for this pid, and the result is null if it is absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String pn = android.app.Application.getProcessName();
            if (!TextUtils.isEmpty(pn)) {
                return pn;
            }
        }
        if (context == null) {
            return null;
        }
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }
        final List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        if (list == null) {
            return null;
        }
        final int pid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo e : list) {
            if (e.pid == pid) {
                return e.processName;
            }
        }
        return null;
    }

}
