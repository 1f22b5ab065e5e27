/*
 * Connects the host to a Shadow dynamic plugin manager. `init` builds one shared
 * `DynamicPluginManager` from the manager apk under files/plugin. After that, preload,
 * single-plugin load and Lua-call requests go through `PluginManager.enter` as a Bundle that
 * carries a fresh request id and a reply Messenger. Replies arrive on the main looper: preload
 * replies go to `deliverPreloadResult`, Lua replies go to `deliverAsyncJsonFromManager`, and
 * activity results come through `onActivityResult`. Each of these removes the pending callback
 * stored under that request id. When the adapter class can be loaded, a `luaCall` for a plugin
 * that `PluginReadiness` does not mark ready is queued per plugin name, then replayed or failed
 * once a preload finish is reported.
 */
package com.torbenix.shadow.host;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;

import com.torbenix.shadow.host.utils.AsyncCallback;
import com.torbenix.shadow.lib.EjoyEnterCallback;
import com.torbenix.shadow.lib.PluginApiHolder;
import com.torbenix.shadow.lib.PluginAsyncResultHelper;
import com.torbenix.shadow.lib.PluginReadiness;
import com.tencent.shadow.dynamic.host.DynamicPluginManager;
import com.tencent.shadow.dynamic.host.PluginManager;

import java.io.File;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 宿主侧 Shadow 插件交互入口：初始化 Shadow 框架、预载 {@code shadow_plugin.zip} 内的插件，并执行 {@link #luaCall}。
 * <p>类路径上存在 {@code shadow_plugin_adapter} 时，{@link #luaCall} 会查询 {@link PluginReadiness}，插件未就绪时先排队等待预载完成。
 */
public class EjoyPluginManager {
    private static final String TAG = "EjoyPluginManager";

    /**
     * Created lazily by `getInstance`; all per-request maps and queues live on this one instance.
     */
    private static EjoyPluginManager sInstance;

    /**
     * Lua-call callbacks keyed by request id. `onActivityResult` looks entries up by its
     * requestCode, so an activity result only matches when that code equals the id stored here.
     */
    private final ConcurrentHashMap<Integer, EjoyEnterCallback> mPendingCallbacks =
            new ConcurrentHashMap<>();
    /**
     * Preload and single-load callbacks keyed by request id; `deliverPreloadResult` removes an
     * entry when its reply arrives.
     */
    private final ConcurrentHashMap<Integer, AsyncCallback<Void>> mPendingPreloadCallbacks =
            new ConcurrentHashMap<>();
    /**
     * Lua calls waiting for a plugin to become ready, kept as one FIFO queue per plugin name. The
     * whole queue is removed when that plugin's preload is reported finished.
     */
    private final ConcurrentHashMap<String, ConcurrentLinkedQueue<PendingLua>> mDeferredLuaByPlugin =
        new ConcurrentHashMap<>();
    /** {@link #preloadInstallLoadAllPluginsInZip} 提交的 preload requestId，结果返回时按 zip 批量预载处理。 */
    private final Set<Integer> mZipBatchPreloadRequestIds = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * One counter serves preloads, single loads and Lua calls, so an id is not handed out twice
     * until the int wraps. The first request gets 8192, the next 8193.
     */
    private final AtomicInteger mRequestIdGen = new AtomicInteger(PLUGIN_REQUEST_CODE_BASE);
    /**
     * Used to move callbacks and readiness updates onto the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until `performInitInternal` succeeds. Every request method treats non-null as
     * "initialized" and fails with 305 otherwise.
     */
    private static PluginManager sPluginManager;

    /**
     * Of these three ids, only `FROM_ID_START_ACTIVITY_FOR_RESULT` is passed to `enter` in this
     * class; preloads use the literal ids 1005 and 1006.
     */
    public static final int FROM_ID_START_ACTIVITY = 1001;
    public static final int FROM_ID_CALL_SERVICE = 1002;
    public static final int FROM_ID_START_ACTIVITY_FOR_RESULT = 1003;

    private static final int PLUGIN_REQUEST_CODE_BASE = 8192;
    private static final String PLUGIN_MAIN_ACTIVITY_PREFIX = "com.torbenix.shadow_plugin.";
    private static final String PLUGIN_MAIN_ACTIVITY_SUFFIX = ".PluginEntryActivity";
    /**
     * Looked up only by name through reflection. When the class is absent, each adapter hook below
     * does nothing and `luaCall` never queues.
     */
    private static final String PLUGIN_ADAPTER_CLASS = "com.torbenix.shadow_plugin_adapter.PluginAdapter";
    private static final String SHADOW_ADAPTER_LOG = "ShadowPluginAdapter";

    /**
     * Reply channel for Lua calls. Its handler runs on the main looper and reads the request id
     * and result JSON from the message data.
     */
    private final Messenger mResultMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            if (data == null) {
                return;
            }
            // A reply without "requestId" gives -1, which matches no pending entry because ids
            // start at 8192, so the reply is dropped.
            int requestId = data.getInt("requestId", -1);
            String resultJson = data.getString("pluginAsyncResultJson");
            deliverAsyncJsonFromManager(requestId, resultJson);
        }
    });

    /** 接收预载请求（{@link #preloadInstall} 等）结果的 Messenger。 */
    private final Messenger mPreloadMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        // Same message layout as the Lua reply Messenger, but routed to the preload bookkeeping,
        // which also handles zip batch ids.
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            if (data == null) {
                return;
            }
            int requestId = data.getInt("requestId", -1);
            String resultJson = data.getString("pluginAsyncResultJson");
            deliverPreloadResult(requestId, resultJson);
        }
    });

    private EjoyPluginManager() {
    }

    /**
     * Checks, then takes the class lock and checks again, so at most one instance is built even
     * when the first calls race.
     */
    public static EjoyPluginManager getInstance() {
        if (sInstance == null) {
            synchronized (EjoyPluginManager.class) {
                if (sInstance == null) {
                    sInstance = new EjoyPluginManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 由宿主在 {@link Application#attachBaseContext} 中调用，转发给 {@link InitApplication#onAttachBaseContext}。
     */
    public static void onAttachBaseContext(Context base) {
        InitApplication.onAttachBaseContext(base);
    }

    /**
     * 由宿主在 {@link Application#onCreate()} 中调用，转发给 {@link InitApplication#onApplicationCreate}。
     */
    public static void onApplicationCreate(Application app) {
        InitApplication.onApplicationCreate(app);
    }

    /**
     * 初始化 Shadow 框架：要求 {@code files/plugin/} 下已有 {@code shadow_plugin_manager.apk} 与 {@code shadow_plugin.zip}。
     * <p>多次调用安全，{@link #sPluginManager} 非 null 时直接回调成功。</p>
     */
    public void init(Context context, AsyncCallback<PluginManager> callback) {
        // `callback` must be non-null: every path below calls it directly without a null check.
        if (null != sPluginManager) {
            callback.onSuccess(sPluginManager);
            return;
        }
        // Both files are required here, while `performInitInternal` rechecks only the apk. A
        // missing file fails with 304 before any updater work starts.
        if (!areHostShadowPluginFilesPresent(context)) {
            callback.onFail(304,
                    "shadow_plugin files not in files/plugin/; run PluginAdapter.preload first (it releases assets then invokes init internally)");
            return;
        }
        performInitInternal(context, callback);
    }

    private static boolean areHostShadowPluginFilesPresent(Context context) {
        if (context == null) {
            return false;
        }
        File dir = new File(context.getFilesDir(), "plugin");
        File manager = new File(dir, "shadow_plugin_manager.apk");
        File plugins = new File(dir, "shadow_plugin.zip");
        return manager.exists() && plugins.exists();
    }

    /**
     * 校验 manager apk 是否存在；需要时等待更新完成，再创建 {@link DynamicPluginManager}。
     */
    private void performInitInternal(Context context, AsyncCallback<PluginManager> callback) {
        // Runs on the caller's thread and can block it. Failure codes are 303 for a missing apk
        // and 302 when waiting for the update throws.
        File pmApk = new File(context.getFilesDir(), "plugin/shadow_plugin_manager.apk");
        if (!pmApk.exists()) {
            callback.onFail(303, "manager apk not exists");
            return;
        }
        FixedPathPmUpdater updater = new FixedPathPmUpdater(pmApk);
        // Waits only when the updater was mid-update or has no latest file yet; otherwise the
        // future from `update()` is not awaited.
        final boolean needWait = updater.wasUpdating() || updater.getLatest() == null;
        Future<File> future = updater.update();
        if (needWait) {
            try {
                future.get();
            } catch (Exception e) {
                callback.onFail(302, e.getMessage());
                return;
            }
        }
        // Assigned only after a successful wait, so a failed init leaves it null and a later
        // `init` call tries again.
        sPluginManager = new DynamicPluginManager(updater);
        callback.onSuccess(sPluginManager);
    }

    /**
     * 异步预载宿主 {@code shadow_plugin.zip}；{@code pluginResultMessenger} 绑定 {@link #mPreloadMessenger}，
     * 结果在主线程回调 callback。
     *
     * @param pluginNames 可选的 partKey 列表，作为 {@code preloadPartKeys} 传给 manager；
     *                    预载 zip 内全部插件请使用 {@link #preloadInstallLoadAllPluginsInZip(Context, AsyncCallback)}。
     */
    public void preloadInstall(Context context, String[] pluginNames, AsyncCallback<Void> callback) {
        // Every early failure here is posted to the main thread, so the callback never runs inside
        // this call.
        if (sPluginManager == null) {
            notifyPreloadFailedOnMainThread(callback, 305, "preloadInstall before init()");
            return;
        }
        if (context == null) {
            notifyPreloadFailedOnMainThread(callback, 305, "preloadInstall missing context");
            return;
        }
        String pluginZipPath = new File(context.getFilesDir().getAbsolutePath(), "plugin/shadow_plugin.zip").getAbsolutePath();
        if (!new File(pluginZipPath).exists()) {
            notifyPreloadFailedOnMainThread(callback, 310,
                    "shadow_plugin.zip not exists: " + pluginZipPath);
            return;
        }

        // The callback is stored before `enter` so the reply can find it. With a null callback
        // nothing is stored, and `deliverPreloadResult` drops the reply.
        final int requestId = mRequestIdGen.getAndIncrement();
        if (callback != null) {
            mPendingPreloadCallbacks.put(requestId, callback);
        }

        Bundle bundle = new Bundle();
        bundle.putString("pluginZipPath", pluginZipPath);
        // `pluginNames` is passed as given, null included. The false all-plugins flag is what
        // tells this request apart from `preloadInstallLoadAllPluginsInZip`, which sends the same
        // action 1005.
        bundle.putStringArray("preloadPartKeys", pluginNames);
        bundle.putBoolean("preloadLoadAllPluginsFromZip", false);
        bundle.putInt("requestId", requestId);
        bundle.putParcelable("pluginResultMessenger", mPreloadMessenger);
        // Action 1005 with no enter callback: the only result path is `mPreloadMessenger`.
        sPluginManager.enter(context, 1005L, bundle, null);
    }

    /**
     * 异步预载宿主 {@code shadow_plugin.zip} 内的全部插件；成功后按返回的 {@code loadedPluginNames} 标记插件就绪，
     * 并通知 PluginAdapter 批量预载结果。
     */
    public void preloadInstallLoadAllPluginsInZip(Context context, AsyncCallback<Void> callback) {
        if (sPluginManager == null) {
            notifyPreloadFailedOnMainThread(callback, 305, "preloadInstallLoadAllPluginsInZip before init()");
            return;
        }
        if (context == null) {
            notifyPreloadFailedOnMainThread(callback, 305, "preloadInstallLoadAllPluginsInZip missing context");
            return;
        }
        String pluginZipPath = new File(context.getFilesDir().getAbsolutePath(), "plugin/shadow_plugin.zip").getAbsolutePath();
        if (!new File(pluginZipPath).exists()) {
            notifyPreloadFailedOnMainThread(callback, 310,
                    "shadow_plugin.zip not exists: " + pluginZipPath);
            return;
        }

        final int requestId = mRequestIdGen.getAndIncrement();
        // Recorded before `enter` so the reply is handled as a batch even when no callback was
        // given.
        mZipBatchPreloadRequestIds.add(requestId);
        if (callback != null) {
            mPendingPreloadCallbacks.put(requestId, callback);
        }

        Bundle bundle = new Bundle();
        bundle.putString("pluginZipPath", pluginZipPath);
        bundle.putBoolean("preloadLoadAllPluginsFromZip", true);
        // No part keys are sent, because the all-plugins flag replaces them.
        bundle.putStringArray("preloadPartKeys", null);
        bundle.putInt("requestId", requestId);
        bundle.putParcelable("pluginResultMessenger", mPreloadMessenger);
        sPluginManager.enter(context, 1005L, bundle, null);
    }

    /**
     * <b>加载单个 shadow 插件</b>，经 {@link PluginManager#enter} 按 {@code pluginPartKey} 加载。
     * 完成回调与 {@link #preloadInstall} 相同：绑定 {@link #mPreloadMessenger}，经 {@link #deliverPreloadResult} 排回主线程。
     *
     * @param pluginName 插件的 partKey
     * @param callback 在<b>主线程</b>收到加载完成或失败
     */
    public void preloadLoadSinglePlugin(Context context, String pluginName, AsyncCallback<Void> callback) {
        if (sPluginManager == null) {
            notifyPreloadFailedOnMainThread(callback, 305, "preloadLoadSinglePlugin before init()");
            return;
        }
        // Unlike the zip preloads, this method does not check that shadow_plugin.zip exists.
        if (context == null || pluginName == null || pluginName.isEmpty()) {
            notifyPreloadFailedOnMainThread(callback, 305, "preloadLoadSinglePlugin missing context or plugin_name");
            return;
        }
        final int requestId = mRequestIdGen.getAndIncrement();
        if (callback != null) {
            mPendingPreloadCallbacks.put(requestId, callback);
        }
        Bundle bundle = new Bundle();
        bundle.putString("pluginPartKey", pluginName);
        bundle.putInt("requestId", requestId);
        bundle.putParcelable("pluginResultMessenger", mPreloadMessenger);
        // Action 1006. No batch id is recorded, so the reply only reaches the callback and does
        // not mark the plugin ready in `PluginReadiness`.
        sPluginManager.enter(context, 1006L, bundle, null);
    }

    /** 返回 {@link PluginApiHolder} 中保存的插件 API Binder。 */
    public static IBinder getPluginApiBinder() {
        return PluginApiHolder.getPluginApiBinder();
    }

    /** 清理 {@link PluginApiHolder} 中保存的插件 API。 */
    public static void clear() {
        PluginApiHolder.clear();
    }

    // =============== 插件预载成功/失败：就绪信号 + luaCall 延后逻辑 ===============

    /**
     * 插件预载完成时调用；在主线程更新 {@link PluginReadiness} 并处理等待中的 luaCall。
     *
     * @param errorCode 失败时的错误码；成功用 0
     * @param errorMessage 失败说明；成功可为 {@code ""}
     */
    public static void notifyPluginLoadFinishedFromPreloader(
            String pluginName,
            boolean success,
            int errorCode,
            String errorMessage
    ) {
        // Entry point for preload finishes. The work is moved to the main thread, so readiness
        // updates and queue flushes never run concurrently with each other.
        final EjoyPluginManager mgr = getInstance();
        final Runnable task = () -> mgr.handlePluginPreloadFinished(pluginName, success, errorCode, errorMessage != null ? errorMessage : "");
        // Runs inline when already on the main looper, for example when called from the batch
        // reply in `deliverPreloadResult`; otherwise it is posted.
        if (Looper.myLooper() == mgr.mMainHandler.getLooper()) {
            task.run();
        } else {
            mgr.mMainHandler.post(task);
        }
    }

    /**
     * Everything needed to replay one deferred `luaCall`. It keeps a reference to the Activity
     * until the queue is flushed.
     */
    private static final class PendingLua {
        final Activity activity;
        final String pluginName;
        final String action;
        final Bundle actionParams;
        final EjoyEnterCallback callback;

        PendingLua(
                Activity activity,
                String pluginName,
                String action,
                Bundle actionParams,
                EjoyEnterCallback callback
        ) {
            this.activity = activity;
            this.pluginName = pluginName;
            this.action = action;
            this.actionParams = actionParams;
            this.callback = callback;
        }
    }

    /**
     * 启动插件的 PluginEntryActivity 执行 Lua action。
     * 仅在类路径上存在 PluginAdapter 且插件未就绪时排队等待预载；否则直接执行。
     */
    public void luaCall(
            Activity activity,
            String pluginName,
            String action,
            Bundle actionParams,
            EjoyEnterCallback callback
    ) {
        if (sPluginManager == null) {
            notifyFailedOnMainThread(callback, 305, "luaCall before init() or init failed");
            return;
        }
        // When the adapter reports the zip batch failed, calls for plugins not yet ready fail at
        // once with 310 instead of queuing for a preload.
        if (isPluginAdapterOnClasspath() && reflectAdapterZipPreloadFailed()
            && !PluginReadiness.isPluginReady(pluginName)) {
            notifyFailedOnMainThread(callback, 310,
                    "luaCall blocked: zip batch preload failed; fix assets and retry preload");
            return;
        }
        if (pluginName == null || pluginName.isEmpty()) {
            notifyFailedOnMainThread(callback, 305, "luaCall missing pluginName");
            return;
        }
        if (activity == null) {
            notifyFailedOnMainThread(callback, 305, "luaCall missing activity");
            return;
        }
        // A ready plugin is called at once, whether or not the adapter is present.
        if (PluginReadiness.isPluginReady(pluginName)) {
            executeLuaCallInternal(activity, pluginName, action, actionParams, callback);
            return;
        }
        // The call is queued before the adapter is asked to start the preload, so a finish
        // reported during that request still finds the entry.
        if (isPluginAdapterOnClasspath()) {
            deferLuaCall(activity, pluginName, action, actionParams, callback);
            // The application context is preferred, with the activity used only when it has none.
            final Context app = activity.getApplicationContext() != null
                    ? activity.getApplicationContext() : activity;
            reflectPluginAdapterEnsureZipPreloadRunning(app);
        } else {
            // Without the adapter the call is not queued; it goes to the plugin even though the
            // plugin is not marked ready.
            executeLuaCallInternal(activity, pluginName, action, actionParams, callback);
        }
    }

    /**
     * Builds the enter request for one Lua action and sends it with the caller's callback
     * attached. Replies come back through `mResultMessenger` or `onActivityResult`.
     */
    private void executeLuaCallInternal(
            Activity activity,
            String pluginName,
            String action,
            Bundle actionParams,
            EjoyEnterCallback callback
    ) {
        // Example: pluginName "foo" gives "com.torbenix.shadow_plugin.foo.PluginEntryActivity".
        String mainActivityClassName = PLUGIN_MAIN_ACTIVITY_PREFIX + pluginName + PLUGIN_MAIN_ACTIVITY_SUFFIX;
        // The zip path is derived from the activity's files directory, so it is the same
        // files/plugin/shadow_plugin.zip used by the preloads.
        String pluginZipFileName = new File(activity.getFilesDir().getAbsolutePath(), "plugin/shadow_plugin.zip").getAbsolutePath();
        int requestId = mRequestIdGen.getAndIncrement();
        // The same callback is also handed to enter. The pending entry is removed by whichever
        // reply arrives first. A null callback has no entry, and its replies are dropped.
        if (callback != null) {
            mPendingCallbacks.put(requestId, callback);
        }

        Bundle bundle = new Bundle();
        // The caller's params are copied, so adding requestAction and pluginPartKey does not
        // change the caller's Bundle. Those keys override entries with the same names.
        Bundle extras = actionParams != null ? new Bundle(actionParams) : new Bundle();
        extras.putString("requestAction", action);
        extras.putString("pluginPartKey", pluginName);
        bundle.putBundle("KEY_EXTRAS", extras);
        bundle.putString("pluginZipPath", pluginZipFileName);
        bundle.putString("pluginPartKey", pluginName);
        bundle.putString("KEY_ACTIVITY_CLASSNAME", mainActivityClassName);
        bundle.putString("requestAction", action);
        bundle.putInt("requestId", requestId);
        bundle.putParcelable("pluginResultMessenger", mResultMessenger);

        sPluginManager.enter(activity, FROM_ID_START_ACTIVITY_FOR_RESULT, bundle, callback);
    }

    /**
     * Adds the call to the plugin's queue, creating the queue on first use.
     */
    private void deferLuaCall(
            Activity activity,
            String pluginName,
            String action,
            Bundle actionParams,
            EjoyEnterCallback callback
    ) {
        ConcurrentLinkedQueue<PendingLua> q = mDeferredLuaByPlugin.get(pluginName);
        if (q == null) {
            q = new ConcurrentLinkedQueue<>();
            // If another thread created the queue first, `putIfAbsent` returns that queue and it
            // is used instead, so neither call is lost.
            ConcurrentLinkedQueue<PendingLua> prev = mDeferredLuaByPlugin.putIfAbsent(pluginName, q);
            if (prev != null) {
                q = prev;
            }
        }
        q.add(new PendingLua(activity, pluginName, action, actionParams, callback));
    }

    private void handlePluginPreloadFinished(String pluginName, boolean success, int errorCode, String errorMessage) {
        // Reports without a name are ignored. Queues never exist under such a name, because
        // `luaCall` rejects empty names before deferring.
        if (pluginName == null || pluginName.isEmpty()) {
            return;
        }
        if (success) {
            PluginReadiness.markPluginReady(pluginName);
            flushDeferredLuaCallsSuccess(pluginName);
        } else {
            PluginReadiness.clearPluginReady(pluginName);
            // A zero code becomes 310 and an empty message becomes "plugin preload failed". For
            // example, (false, 0, "") fails each queued call with 310 and "plugin preload failed".
            flushDeferredLuaCallsFailure(pluginName, errorCode != 0 ? errorCode : 310,
                    TextUtils.isEmpty(errorMessage) ? "plugin preload failed" : errorMessage);
        }
    }

    private void flushDeferredLuaCallsSuccess(String pluginName) {
        // The queue is removed before replay. Because the plugin was marked ready first, new
        // `luaCall`s bypass the queue from this point.
        ConcurrentLinkedQueue<PendingLua> q = mDeferredLuaByPlugin.remove(pluginName);
        if (q == null) {
            return;
        }
        PendingLua p;
        while ((p = q.poll()) != null) {
            Activity a = p.activity;
            // A queued call whose activity is finishing is failed with 305 instead of being
            // started.
            if (a == null || a.isFinishing()) {
                notifyFailedOnMainThread(p.callback, 305,
                        "activity finished while waiting for plugin load");
                continue;
            }
            executeLuaCallInternal(a, p.pluginName, p.action, p.actionParams, p.callback);
        }
    }

    private void flushDeferredLuaCallsFailure(String pluginName, int code, String message) {
        ConcurrentLinkedQueue<PendingLua> q = mDeferredLuaByPlugin.remove(pluginName);
        if (q == null) {
            return;
        }
        PendingLua p;
        while ((p = q.poll()) != null) {
            notifyFailedOnMainThread(p.callback, code, message);
        }
    }

    /**
     * 将 Activity 结果分发给 requestCode 对应的回调。
     */
    public void onActivityResult(
            Activity activity,
            int requestCode,
            int resultCode,
            Intent data
    ) {
        // The host must forward its `onActivityResult` here. `RESULT_OK` yields the business data;
        // any other code, such as `RESULT_CANCELED` (0), is passed with the Intent to build the
        // error result.
        EjoyEnterCallback callback = mPendingCallbacks.remove(requestCode);
        if (callback == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            callback.onPluginAsyncResult(PluginAsyncResultHelper.extractBusinessData(data));
        } else {
            callback.onPluginAsyncResult(PluginAsyncResultHelper.extractErrorData(resultCode, data));
        }
    }

    private void deliverPreloadResult(int requestId, String resultJson) {
        // The id is dropped from the batch set before the callback check. A batch preload started
        // with a null callback is still handled below: its plugins are marked ready and the
        // adapter is notified.
        final boolean zipBatch = mZipBatchPreloadRequestIds.remove(requestId);
        AsyncCallback<Void> callback = mPendingPreloadCallbacks.remove(requestId);
        if (callback == null && !zipBatch) {
            return;
        }
        // These defaults are reported when the JSON is null, empty or unparsable. A parsed object
        // without "succ" also counts as failure, and without "code" it reports 306.
        boolean succ = false;
        int code = 306;
        String msg = "invalid preload result json";
        JSONObject parsed = null;
        if (resultJson != null && !resultJson.isEmpty()) {
            try {
                parsed = new JSONObject(resultJson);
                succ = parsed.optBoolean("succ", false);
                code = parsed.optInt("code", 306);
                msg = parsed.optString("msg", msg);
            } catch (Exception e) {
                Log.w(TAG, "invalid preload json", e);
            }
        }
        // Final copies let the posted lambda read the parsed values.
        final JSONObject resultCopy = parsed;
        final boolean ok = succ;
        final int fc = code;
        final String fmsg = msg;
        mMainHandler.post(() -> {
            if (zipBatch) {
                // `ok` is true only when parsing succeeded, so `resultCopy` is non-null here. Each
                // non-empty name in `loadedPluginNames` is marked ready, and its queued calls are
                // replayed inline before the adapter is told.
                if (ok && resultCopy != null) {
                    JSONArray names = resultCopy.optJSONArray("loadedPluginNames");
                    int nLoaded = names != null ? names.length() : 0;
                    Log.i(SHADOW_ADAPTER_LOG, "[preload] zip batch reply succ loadedNames=" + nLoaded);
                    if (names != null) {
                        for (int i = 0; i < names.length(); i++) {
                            String pn = names.optString(i);
                            if (!TextUtils.isEmpty(pn)) {
                                Log.i(SHADOW_ADAPTER_LOG, "[preload][plugin] loadPlugin ok partKey=" + pn);
                                notifyPluginLoadFinishedFromPreloader(pn, true, 0, "");
                            }
                        }
                    }
                    reflectPluginAdapterZipPreloadFinished(true, 0, "");
                    Log.i(SHADOW_ADAPTER_LOG, "[preload] zip batch → onZipPreloadFinishedFromHost(true)");
                } else {
                    Log.w(SHADOW_ADAPTER_LOG, "[preload] zip batch FAIL code=" + fc + " msg=" + fmsg);
                    // On failure all readiness marks are cleared and the adapter is told. The
                    // queued Lua calls stay where they are, because they are flushed only per
                    // plugin.
                    PluginReadiness.clearAll();
                    reflectPluginAdapterZipPreloadFinished(false, fc, fmsg);
                }
            }
            // The caller's callback runs after the batch bookkeeping, so by then readiness already
            // reflects the result.
            if (callback == null) {
                return;
            }
            if (ok) {
                callback.onSuccess(null);
                return;
            }
            callback.onFail(fc, fmsg);
        });
    }

    /**
     * Resolved on every call; `ClassNotFoundException` means the adapter is not bundled.
     */
    private static boolean isPluginAdapterOnClasspath() {
        try {
            Class.forName(PLUGIN_ADAPTER_CLASS);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Calls the adapter's static finish hook. A missing class is silent; any other reflection or
     * invocation error is only logged, so the preload callback still runs.
     */
    private static void reflectPluginAdapterZipPreloadFinished(
            boolean succeeded,
            int errorCode,
            String errorMessage
    ) {
        try {
            Class<?> c = Class.forName(PLUGIN_ADAPTER_CLASS);
            java.lang.reflect.Method m = c.getMethod(
                    "onZipPreloadFinishedFromHost",
                    boolean.class,
                    int.class,
                    String.class
            );
            m.invoke(null, succeeded, errorCode, errorMessage != null ? errorMessage : "");
        } catch (ClassNotFoundException ignored) {
            // 未集成 adapter
        } catch (Throwable t) {
            Log.w(TAG, "PluginAdapter.onZipPreloadFinishedFromHost reflect failed", t);
        }
    }

    /**
     * Any non-Boolean return or any error counts as "not failed", so `luaCall` is not blocked when
     * the hook is missing or broken.
     */
    private static boolean reflectAdapterZipPreloadFailed() {
        try {
            Class<?> c = Class.forName(PLUGIN_ADAPTER_CLASS);
            java.lang.reflect.Method m = c.getMethod("isZipPreloadFailed");
            Object v = m.invoke(null);
            return v instanceof Boolean && (Boolean) v;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (Throwable t) {
            Log.w(TAG, "PluginAdapter.isZipPreloadFailed reflect failed", t);
            return false;
        }
    }

    private static void reflectPluginAdapterEnsureZipPreloadRunning(Context context) {
        // With a null context the adapter is not asked to start a preload, and the queued call
        // waits for a finish reported by other means.
        if (context == null) {
            return;
        }
        try {
            Class<?> c = Class.forName(PLUGIN_ADAPTER_CLASS);
            java.lang.reflect.Method m = c.getMethod("ensureZipPreloadRunning", Context.class);
            m.invoke(null, context);
        } catch (ClassNotFoundException e) {
            // 未集成 shadow_plugin_adapter 时无操作
        } catch (Throwable t) {
            Log.w(TAG, "PluginAdapter.ensureZipPreloadRunning reflect failed", t);
        }
    }

    /**
     * Posted even when already on the main thread, so the failure is always delivered after the
     * calling method returns.
     */
    private void notifyPreloadFailedOnMainThread(AsyncCallback<Void> callback, int code, String msg) {
        if (callback == null) {
            return;
        }
        mMainHandler.post(() -> callback.onFail(code, msg));
    }

    private void notifyFailedOnMainThread(EjoyEnterCallback callback, int code, String msg) {
        if (callback == null) {
            return;
        }
        // The failure is turned into the same JSON result shape a plugin reply has, built by
        // `PluginAsyncResultHelper` from the code and message.
        mMainHandler.post(() -> callback.onPluginAsyncResult(PluginAsyncResultHelper.buildFailedResult(code, msg)));
    }

    /**
     * Handles a Lua reply from the manager; a reply whose id was already removed by
     * `onActivityResult` is dropped here.
     */
    private void deliverAsyncJsonFromManager(int requestId, String resultJson) {
        EjoyEnterCallback callback = mPendingCallbacks.remove(requestId);
        if (callback == null) {
            return;
        }
        JSONObject parsed;
        // A missing or empty body and an unparsable body both become a 306 failure, with different
        // messages, so the callback always gets a JSON object.
        if (resultJson == null || resultJson.isEmpty()) {
            parsed = PluginAsyncResultHelper.buildFailedResult(306, "empty manager result json");
        } else {
            try {
                parsed = new JSONObject(resultJson);
            } catch (Exception e) {
                Log.w(TAG, "invalid async json from manager", e);
                parsed = PluginAsyncResultHelper.buildFailedResult(
                        306,
                        "invalid manager result json"
                );
            }
        }
        final JSONObject result = parsed;
        mMainHandler.post(() -> callback.onPluginAsyncResult(result));
    }
}
