/*
 * Acts as the one entry point of the analytics SDK. onCreate validates the InitParam, applies the
 * AgaConfig, sets up the log module and sends a startup event; startService then starts the upload
 * scheduler, sets the storage and upload limits and can start a foreground monitor. Event calls
 * pass keyword, blacklist and prefix-whitelist checks, have their values turned into strings, get
 * shared account and device fields added, and are then queued or uploaded at once through
 * XDataLog. The shared initialized flag gates sending and is cleared by onDestroy, which also
 * persists pending data and stops the scheduler and monitor. Foreground changes, whether reported
 * by the host or by the internal monitor, switch the scheduler between its foreground and
 * background modes.
 */
package cn.melbenex.sdk.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.melbenex.sdk.aclog.XDataLog;
import cn.melbenex.sdk.foreground.ForegroundListener;
import cn.melbenex.sdk.foreground.ForegroundMonitor;
import cn.melbenex.sdk.info.AccountInfo;
import cn.melbenex.sdk.info.DeviceInfoProvider;
import cn.melbenex.sdk.info.RoleInfoProvider;
import cn.melbenex.sdk.info.SdkEventListener;
import cn.melbenex.sdk.info.ServerSessionManager;
import cn.melbenex.sdk.oaid.LifecycleTracker;
import cn.melbenex.sdk.core.upload.HeartbeatListener;
import cn.melbenex.sdk.core.upload.UploadScheduler;
import cn.melbenex.sdk.export.AgaConfig;
import cn.melbenex.sdk.export.IXDataSdk;
import cn.melbenex.sdk.export.InitParam;
import cn.melbenex.sdk.export.XDataException;
import cn.melbenex.sdk.utils.AppContextHolder;
import cn.melbenex.sdk.utils.JsonUtils;
import cn.melbenex.sdk.utils.SdkInitManager;

import com.fenvevio.aclog.aclog.IAcLogReport;
import com.fenvevio.aclog.aclog.IAcLogReportListener;
import com.fenvevio.aclog.log.NGLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * X-Data SDK 门面类。单例。
 */
public class XDataSdkImpl implements ForegroundListener, SdkEventListener, HeartbeatListener, IXDataSdk {

    private static final String TAG = "XDataSdkImpl#";

    /**
     * Static, so every caller shares it; setDebugMode replaces it after loading the DEBUG level
     * map.
     */
    private static NGLog logger = NGLog.createNGLog(XDataSdkImpl.class.getName());

    /**
     * SDK 单例
     */
    private static XDataSdkImpl instance = null;

    /**
     * Written by checkInitParam and onUpdate and cleared by onDestroy; no other method in this
     * class reads it.
     */
    private InitParam initParam = null;

    //手动设置DEBUG模式
    private boolean debugMode = false;

    //SDK初始化标志
    private boolean initialized = false;

    /**
     * Holds defaults until applyConfig swaps in the caller's object; updateConfig then edits that
     * object in place.
     */
    private AgaConfig config = new AgaConfig();

    /** 是否在前台 */
    boolean inForeground = true;

    /** SDK自动检测前后台状态 */
    boolean innerForegroundChecker = false;

    /**
     * SDK 版本号
     *
     * @return 获取SDK版本。
     */
    public static String getSdkVersion() {
        return "2.0.42";
    }

    /**
     * 私有构造函数
     */
    private XDataSdkImpl() {
        initialized = false;
    }

    /**
     * 获取SDK实例
     *
     * @return XDataSdkImpl
     */
    public static synchronized XDataSdkImpl getInstance() {
        // Created lazily on first use; the method is synchronized, so two threads calling it
        // together cannot create two instances.
        if (instance == null) {
            instance = new XDataSdkImpl();
        }
        return instance;
    }


    public AgaConfig getConfig() {
        return config;
    }

    /**
     * 检查初始化参数合法性
     *
     * @param param 初始化参数
     */
    private void checkInitParam(InitParam param) {
        //检查参数
        if (param == null) {
            throw new IllegalArgumentException("参数错误：初始化参数为空");
        } else {
            // Checks run in a fixed order and only the first failure is thrown, so a null context
            // with an empty appId reports the context error.
            if (param.context  == null) {
                throw new IllegalArgumentException("参数错误：context为空");
            } else if (TextUtils.isEmpty(param.appId)) {
                throw new IllegalArgumentException("参数错误：appId为空");
            } else if (TextUtils.isEmpty(param.bizSrc)) {
                throw new IllegalArgumentException("参数错误：bizSrc为空");
            } else {
                // Stored only after all three checks pass.
                this.initParam = param;
            }
        }
    }

    /**
     * SDK初始化
     *
     * @param param 初始化参数
     */
    private void initialize(InitParam param) {
        logger.d("Initialize XData begin....");
        try {
            // The context is stored first because startServices later reads it back through
            // AppContextHolder.getContext().
            AppContextHolder.setContext(param.context);
            Context context = param.context.getApplicationContext();
            //汇报模块初始化
            XDataLog.init(context);
            LifecycleTracker.init();
            // 注册SdkEventListener监听器
            ServerSessionManager.getInstance().addListener(this);
            //初始化标志位
            this.initialized = true;
            logger.d("Initialize XData end.");
        } catch (Exception e) {
            // Any setup failure leaves the flag false, so sendEvent and commitEventSync throw code
            // 100000 and a later onCreate call runs setup again.
            this.initialized = false;
            e.printStackTrace();
        }
    }

    private void startServices(AgaConfig agaConfig) {
        // The listener is set before start so that scheduler heartbeats reach sendHeartbeat.
        UploadScheduler.getInstance().setHeartbeatListener(this);
        UploadScheduler.getInstance().start();
        // Sets a floor of 5000 ms (5 s): uploadTime 3000 gives 5000, 8000 stays 8000, and 0 gives
        // 5000.
        XDataLog.setHighPrioritySendInterval(agaConfig.uploadTime >= 5000 ? agaConfig.uploadTime : 5000);
        // expire is in days. The product is taken as a long, so 30 days gives 2,592,000,000 ms
        // instead of wrapping past the int maximum.
        XDataLog.setExpiredMillis((long) agaConfig.expire * XDataLog.ONE_DAY);
        XDataLog.setPersistLimit(agaConfig.maxStoreSize);
        XDataLog.setUploadLimit(agaConfig.maxUploadCount);
        // Uses the context stored by initialize, so startService is meant to run after onCreate.
        XDataLog.startStat(AppContextHolder.getContext());
        // Only enableInnerForegroundStateChecker sets this flag, so it has to be called before
        // startService; enabling it later does nothing until startService runs again.
        if (innerForegroundChecker) {
            logger.d("doStartService init xdata ForeBackgroundState");
            ForegroundMonitor.getInstance().startMonitoring();
            ForegroundMonitor.getInstance().setListener(this);
        } else {
            logger.d("doStartService skip init xdata ForeBackgroundState");
        }
        logger.d("Initialize XData end.");
    }

    public void applyConfig(AgaConfig config) {
        // The whole object is replaced, so earlier updateConfig edits made to the previous config
        // are lost.
        this.config = config;
        this.debugMode = config.debuggable;
        setDebugMode(config.debuggable);
    }

    @Override
    public synchronized void onCreate(InitParam param, AgaConfig config) {
        logger.d("onCreate");
        // Validation comes before the initialized check, so a bad param throws even when the SDK
        // is already set up.
        checkInitParam(param);
        // Repeat calls return here without applying the new config.
        if (this.initialized) {
            logger.d("已初始化成功.");
            return;
        }
        // Config is applied before initialize so that debug logging is already on during setup.
        applyConfig(config);
        initialize(param);
        SdkInitManager.getInstance().init(param.context, param);
        // The startup event is uploaded at once through commitEventSync. If initialize failed, it
        // throws XDataException, which is caught and logged, so onCreate itself does not fail. If
        // the event is blacklisted or fails the prefix whitelist, it is skipped without any error.
        try {
            //发送启动事件
            commitEventSync("sdk.startup.native", null);
        } catch (Exception e) {
            logger.e(e);
        }
    }

    @Override
    public void startService(AgaConfig config) {
        // Applies the config again, so the config passed here overrides the one given to onCreate.
        applyConfig(config);
        startServices(config);
    }

    /**
     * 外部更新参数。
     *
     * @param param 初始化参数
     * @throws XDataException SDK未初始化
     */
    @Override
    public void onUpdate(InitParam param) throws XDataException {
        // A null param is ignored without error.
        if (null != param) {
            // The param is stored before the initialized check, so it is kept even when the
            // exception is thrown.
            this.initParam = param;
            if (!this.initialized) {
                throw new XDataException("SDK未初始化", 100000);
            }
            // The update is skipped while no context has been stored yet.
            if (AppContextHolder.getContext() != null) {
                SdkInitManager.getInstance().update(AppContextHolder.getContext(), param);
            }
        }
    }

    /**
     * 外部动态更新config，目前仅支持更新
     * 1、apiServer
     * 2、uploadTime，最小为5s
     */
    @Override
    public void updateConfig(AgaConfig config) {
        //config 与当前配置均不为null
        if (config != null && this.config != null) {
            // An empty or null apiServer keeps the current value.
            if (!TextUtils.isEmpty(config.apiServer)) {
                this.config.apiServer = config.apiServer;
                logger.d("updateConfig apiServer:" + config.apiServer);
            }

            // A value of 0 means not given. The raw value is stored while the send interval is
            // clamped, so 2000 is stored but the interval becomes 5000.
            if (config.uploadTime != 0) {
                this.config.uploadTime = config.uploadTime;
                logger.d("updateConfig uploadTime:" + config.uploadTime);
                XDataLog.setHighPrioritySendInterval(config.uploadTime >= 5000 ? config.uploadTime : 5000);
            }
        } else {
            logger.w("updateConfig config is null or mAgaConfig is null!");
        }

    }

    /**
     * SDK 退出。
     */
    @Override
    public synchronized void onDestroy() {
        logger.d("onDestroy");
        // 退出刷新当前数据库写入
        XDataLog.persist();
        //退出关闭数据库
        XDataLog.stopStat();
        // Clearing the flag lets a later onCreate run the full setup again.
        this.initParam = null;
        this.initialized = false;
        // 停止定时任务
        UploadScheduler.getInstance().stop();
        ForegroundMonitor.getInstance().stopMonitoring();
    }

    @Override
    public void onResume() {
        LifecycleTracker.onResume();
    }

    @Override
    public void onPause() {
        LifecycleTracker.onPause();
    }

    /**
     * 设置DEBUG模式。开启后输出调试日志。
     *
     * @param enable 是否开启
     */
    @Override
    public void setDebugMode(boolean enable) {
        this.debugMode = enable;
        Log.d(TAG, "setDebugMode:" + enable);
        // Only enabling changes logger levels; calling with false after true leaves the DEBUG map
        // loaded.
        if (debugMode) {
            Map<String, String> loggers = new HashMap<String, String>();
            loggers.put("cn.melbenex.sdk", "DEBUG");
            loggers.put("cn.melbenex.library", "DEBUG");
            NGLog.loadConfig(loggers);
            // The static logger is recreated after the new level map has been loaded.
            logger = NGLog.createNGLog(XDataSdkImpl.class.getName());
        }
    }

    /**
     * @return 获取设置的debugMode
     */
    @Override
    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * 填充公共参数
     *
     * @param data 事件数据
     */
    private void fillCommonParams(Map<String, String> data) {
        // A null map is left as is, with nothing added.
        if (data == null) {
            return;
        }
        // These puts overwrite same-named keys already in the map, so caller values such as "time"
        // or "uuid" are replaced; time is epoch milliseconds written as a decimal string.
        data.put("time", "" + System.currentTimeMillis());
        data.put("uuid", AccountInfo.getSi());
        data.put("accountId", AccountInfo.getAccountId());
        data.put("openId", AccountInfo.getOpenId());
        data.put("personId", AccountInfo.getPersonId());
        data.put("chUserType", AccountInfo.getChUserType());
        data.put("chuid", AccountInfo.getChuid());
        data.put("ucid", AccountInfo.getUcId());
        data.put("runid", DeviceInfoProvider.getRunId());
    }

    //是否在事件黑名单中
    private boolean isBlackListed(String event) {
        // Reads the config through the singleton, which is this same instance.
        if (getInstance().getConfig().isEventInBlackList(event)) {
            logger.e(TAG + event + "在事件黑名单，跳过打点!100003");
            return true;
        }
        return false;
    }

    //是否为事件关键字|事件黑名单
    private boolean isEventFiltered(String event) throws XDataException {
        // The keyword check runs before the blacklist, and a match in either returns true, so the
        // event is dropped.
        if (SecurityKeyFilter.isKeyword(event)) {
            logger.e(TAG + event + "是关键字，禁止使用!100001");
            return true;
        }
        return isBlackListed(event);
    }

    //是否在事件白名单中
    private boolean isWhiteListed(String event) throws XDataException {
        // Passes only events whose name meets the config's prefix rule; a rejection is logged.
        if (getInstance().getConfig().isEventPrefixValid(event)) {
            return true;
        }
        logger.e(TAG + "not conform white event=" + event);
        return false;
    }

    /**
     * 获取RunId
     */
    @Override
    public String getRunId() {
        // Returns null before onCreate succeeds and after onDestroy.
        if (!this.initialized) {
            return null;
        }
        return DeviceInfoProvider.getRunId();
    }

    /**
     * 发送心跳包
     */
    @Override
    public void sendHeartbeat() {
        logger.d("XDataSdk beep");
        // 检测事件黑名单
        String event_heartbeat = "sdk.heartbeat";
        // Heartbeats are checked against the blacklist only, not against the keyword list or the
        // prefix whitelist.
        if (isBlackListed(event_heartbeat)) {
            logger.w(TAG + "beep event:" + event_heartbeat + " is in black list, now return");

            return;
        }
        IAcLogReport acLog = XDataLog.getReport();
        // With no reporter available, the heartbeat is dropped without error.
        if (acLog != null) {
            Map<String, String> event = new HashMap<String, String>();
            //公用参数填充
            fillCommonParams(event);
            // 业务参数填充
            event.put("country", DeviceInfoProvider.getCountry());
            event.put("language", DeviceInfoProvider.getLanguage());
            event.put("timeZone", DeviceInfoProvider.getTimeZone());
            // Role fields are added only when non-empty, so with no role set those keys are absent
            // rather than blank.
            if (!TextUtils.isEmpty(RoleInfoProvider.getServerId())) {
                event.put("serverId", RoleInfoProvider.getServerId());
            }
            if (!TextUtils.isEmpty(RoleInfoProvider.getServerName())) {
                event.put("serverName", RoleInfoProvider.getServerName());
            }
            if (!TextUtils.isEmpty(RoleInfoProvider.getRoleId())) {
                event.put("roleId", RoleInfoProvider.getRoleId());
            }
            if (!TextUtils.isEmpty(RoleInfoProvider.getRoleName())) {
                event.put("roleName", RoleInfoProvider.getRoleName());
            }
            if (!TextUtils.isEmpty(RoleInfoProvider.getRoleLevel())) {
                event.put("roleLevel", RoleInfoProvider.getRoleLevel());
            }
            // Put last so that the event name cannot be overwritten by the fields added above.
            event.put("event", event_heartbeat);
            String eventStr = JsonUtils.getGson().toJson(event);
            // Sent straight through the reporter rather than as a queued XDataLog item; both
            // callbacks are empty, so nothing here reacts to a failed upload.
            acLog.upload(eventStr, new IAcLogReportListener() {
                @Override
                public void onUploadSuccess() {

                }

                @Override
                public void onUploadFailed(Exception e) {

                }
            });
        }
    }

    @Override
    public void commitStatInfo(String logData) {
        // Null or empty input is ignored.
        if (!TextUtils.isEmpty(logData)) {
            try {
                Gson gson = new Gson();
                java.lang.reflect.Type type = new TypeToken<Map<String, String>>() {
                }.getType();

                // The input must be a flat JSON object of string values; a parse failure is caught
                // below and nothing is committed.
                Map<String, String> statDataMap = gson.fromJson(logData, type);
                fillCommonParams(statDataMap);
                // Committed only when uploadInternalEvents is on; the common fields are filled in
                // either way.
                if (XDataSdkImpl.getInstance().getConfig().uploadInternalEvents) {
                    XDataLog.newLogItem("commit_event").add("event", "sdk.log.statinfo").add(statDataMap).commit();
                }
            } catch (Throwable e) {
                logger.e(e);
            }
        }
    }

    /**
     * 设置前后台状态
     *
     * @param state 状态
     *              0 前台
     *              1、2 后台
     */
    @Override
    public void setForegroundState(int state) {
        // States 1 and 2 both mean background. Any other state keeps the previous value, but the
        // scheduler is still notified: state 5 while in the foreground calls onForeground again.
        switch (state) {
            case 0:
                this.inForeground = true;
                break;
            case 1:
                this.inForeground = false;
                break;
            case 2:
                this.inForeground = false;
                break;
            default:
                break;
        }

        if (inForeground) {
            UploadScheduler.getInstance().onForeground();
        } else {
            UploadScheduler.getInstance().onBackground();
        }

    }

    @Override
    public void commitEvent(String event, Map<String, ? extends Object> data) throws XDataException {
        // An empty event name throws code 100001 before any filtering.
        if (TextUtils.isEmpty(event)) {
            throw new XDataException("event参数为空", 100001);
        }
        // Null data becomes an empty map, so the common fields are still sent.
        if (data == null) {
            logger.w("参数数据为空!");
            data = new HashMap<String, String>();
        }
        // 检测事件关键字
        if (isEventFiltered(event)) {
            logger.w(TAG + "event is in black list and filtered, event:" + event);
            return;
        }

        // Events dropped by the blacklist or the whitelist return without an exception, even
        // before initialization.
        if (!isWhiteListed(event)) {
            logger.w(TAG + "event is not in white list and filtered, event:" + event);
            return;
        }

        if (debugMode) {
            Log.d("XDataSdk", "event:[" + event + "] data:[" + JsonUtils.getGson().toJson(data) + "]");
        }
        // Initialization is checked inside sendEvent, after all filtering.
        sendEvent(event, toStringMap(data), false);
    }

    /**
     * 事件打点（高优先级）
     */
    @Override
    public void commitEventPriorityHigh(String event, Map<String, ? extends Object> data) throws XDataException {

        // Same checks as commitEvent; the only difference is the priority flag passed to
        // sendEvent.
        if (TextUtils.isEmpty(event)) {
            throw new XDataException("event参数为空", 100001);
        }
        if (data == null) {
            logger.w("参数数据为空!");
            data = new HashMap<String, String>();
        }
        // 检测事件关键字
        if (isEventFiltered(event)) {
            logger.w(TAG + "event is in black list and filtered, event:" + event);
            return;
        }

        if (!isWhiteListed(event)) {
            logger.w(TAG + "event is not in white list and filtered, event:" + event);
            return;
        }
        if (debugMode) {
            Log.d("XDataSdk", "event:[" + event + "] data:[" + JsonUtils.getGson().toJson(data) + "]");
        }
        sendEvent(event, toStringMap(data), true);

    }

    /**
     * 设置数据落地
     */
    @Override
    public void flush() {
        // Only writes pending data to storage; it does not trigger an upload.
        XDataLog.persist();
    }

    /**
     * SDK内部监控前后台状态使用的监听器
     * 监控到前后台切换则加快或降低数据上报
     *
     * @param isForeground 是否是前台
     */
    @Override
    public void onForegroundStateChanged(boolean isForeground) {
        logger.d(TAG + "onForegroundStateChanged:" + isForeground);
        // Switches the scheduler the same way setForegroundState does, but leaves the inForeground
        // field unchanged.
        if (isForeground) {
            UploadScheduler.getInstance().onForeground();
        } else {
            UploadScheduler.getInstance().onBackground();
        }
    }

    /**
     * 开启SDK的前后台状态监测器
     */
    @Override
    public void enableInnerForegroundStateChecker() {
        logger.d("enableInnerForegroundStateChecker");
        // Read only in startServices.
        innerForegroundChecker = true;
    }

    private void sendEvent(String event, Map<String, String> eventMap, boolean priority) throws XDataException {
        // Runs after the caller's filtering, so a filtered event never reaches this check.
        if (!this.initialized) {
            throw new XDataException("SDK未初始化", 100000);
        }

        // Common fields are added after the caller's values have been converted, so they override
        // any caller keys with the same names.
        fillCommonParams(eventMap);

        // The immediate list takes precedence over priority: "sdk.install" with priority false is
        // still uploaded at once, with addLt.
        if (isImmediateEvent(event)) {
            XDataLog.newLogItem("commit_event").add("event", event).add(eventMap).addLt().upload();
            if (debugMode) {
                Log.d("XDataSdk", "upload now:" + event);
            }
        } else {
            if (priority) {
                // High priority adds addLt and queues the item through commit rather than
                // uploading it.
                XDataLog.newLogItem("commit_event").add("event", event).add(eventMap).addLt().commit();
                if (debugMode) {
                    Log.d("XDataSdk", "priority high commit:" + event);
                }
            } else {
                // Low priority queues the item without addLt.
                XDataLog.newLogItem("commit_event").add("event", event).add(eventMap).commit();
                if (debugMode) {
                    Log.d("XDataSdk", "priority low commit:" + event);
                }
            }
        }
    }

    /**
     * 同步上报事件
     */
    @Override
    public void commitEventSync(String event, Map<String, ? extends Object> data) throws XDataException {
        //检测事件关键字
        if (isEventFiltered(event)) {
            logger.w(TAG + "commitEventSync skip, event is in black list and filtered, event:" + event);
            return;
        }

        if (!isWhiteListed(event)) {
            logger.w(TAG + "commitEventSync skip, event is not white list and filtered, event:" + event);
            return;
        }

        // The event name is validated and null data is replaced here. Initialization is checked
        // after this, so an empty name reports 100001 before any 100000.
        data = prepareEventData(event, data);

        if (!this.initialized) {
            throw new XDataException("SDK未初始化", 100000);
        }

        //公用参数填充
        Map<String, String> eventMap = toStringMap(data);
        fillCommonParams(eventMap);
        // Always uploaded at once with addLt, whether or not the event is on the immediate list.
        XDataLog.newLogItem("commit_event").add("event", event).add(eventMap).addLt().upload();
    }

    /**
     * 准备事件数据
     */
    private Map<String, ? extends Object> prepareEventData(String event, Map<String, ? extends Object> data) throws XDataException {
        if (TextUtils.isEmpty(event)) {
            throw new XDataException("event参数为空", 100001);
        }
        //data为空时使用空map
        if (data == null) {
            logger.w("参数数据为空!");
            data = new HashMap<String, String>();
        }

        if (debugMode) {
            Log.d("XDataSdk", "event:[" + event + "] data:[" + JsonUtils.getGson().toJson(data) + "]");
        }
        return data;
    }

    /**
     * 检测是否为需要即时上报的事件。
     * sdk.role.online 上线
     * sdk.role.create 创角
     * sdk.startup     启动
     * sdk.startup.native  原生sdk启动
     * sdk.install     安装
     *
     * @param event 事件参数名
     * @return 是否为即时上报事件
     */
    private boolean isImmediateEvent(String event) {
        if (TextUtils.isEmpty(event)) {
            return false;
        } else {
            // Exact, case-sensitive matches; "sdk.startup.native" is the event onCreate sends.
            if ("sdk.role.online".equals(event) ||
                    "sdk.role.create".equals(event) ||
                    "sdk.startup".equals(event) ||
                    "sdk.startup.native".equals(event) ||
                    "sdk.install".equals(event)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 将map<String，Object>转换为Map<String,String>
     */
    private Map<String, String> toStringMap(Map<String, ? extends Object> data) {
        // Builds a new map; the input map is only read.
        Map<String, String> obj = new HashMap<String, String>();
        if (data != null) {
            Iterator<String> keyItor = data.keySet().iterator();
            while (keyItor.hasNext()) {
                String key = keyItor.next();
                Object value = data.get(key);
                try {
                    // Lists are written as JSON text with Gson, so a list holding 1 and "a"
                    // becomes [1,"a"].
                    if (value instanceof List) {
                        java.lang.reflect.Type type = new TypeToken<List<Object>>() {
                        }.getType();
                        String json_value = JsonUtils.getGson().toJson(value, type);
                        obj.put(key, json_value);
                    } else if (value instanceof JSONObject) {
                        obj.put(key, value.toString());
                    } else if (value instanceof JSONArray) {
                        obj.put(key, value.toString());
                    } else {
                        // Any other value goes through JsonUtils.toJsonTree and is stored as that
                        // tree's string form.
                        obj.put(key, JsonUtils.toJsonTree(value).toString());
                    }
                } catch (Exception exception) {
                    // If a conversion throws, String.valueOf(value) is stored instead, so one bad
                    // entry does not drop the rest.
                    obj.put(key, String.valueOf(value));
                }
            }
        }
        return obj;
    }

}
