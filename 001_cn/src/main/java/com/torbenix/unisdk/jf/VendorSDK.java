/*
 * Bridges the host SDK framework to the XDataEngine event-collection engine: it reads settings
 * from the launch config, the unisdk/sdkconfig.json asset and device channel data, builds an
 * InitParam and an AgaConfig, and passes events, user data and device data on to the engine. The
 * engine can be started by jsonCast with CAST_INIT_JF, which goes through startWithConfig, or by
 * the static initServer and initServerUrl helpers. Both paths fill the shared static sInitParam
 * through initParam and set sHasInitJF, so a later start updates the engine instead of
 * initializing it again. Events go through commitEvent; a sdk.startup.success event first triggers
 * checkEvent, which may send sdk.install. Activity lifecycle calls are forwarded to the engine,
 * and onDestroy clears sHasInitJF.
 */
package com.torbenix.unisdk.jf;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import cn.melbenex.sdk.export.AgaConfig;
import cn.melbenex.sdk.export.InitParam;

import com.torbenix.fenvevio.CoverageChecker;
import com.torbenix.fenvevio.EjoyPreference;
import com.torbenix.fenvevio.FenveVio;
import com.torbenix.fenvevio.utils.DeviceInfoUtil;
import com.torbenix.fenvevio.utils.IOUtils;
import com.torbenix.fenvevio.utils.JsonUtil;
import com.torbenix.fenvevio.utils.LogUtil;
import com.torbenix.unisdk.InitListener;
import com.torbenix.unisdk.SDKDelegate;
import com.torbenix.unisdk.SDKProxyBase;
import com.torbenix.unisdk.devinfo.DeviceInfoHelper;
import com.torbenix.unisdk.jf.utils.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 设备数据收集SDK 封装类
 */
public class VendorSDK extends SDKProxyBase {
    private static final String TAG = "JF";
    private static final String vendor_name = "JF";
    /**
     * Set from the launch config in vendorInit and OR-ed with the debuggable flag of the
     * CAST_INIT_JF config in startWithConfig, so either source can turn debug on.
     */
    private boolean mDebuggable = false;
    /**
     * Overwritten in initParam with optString, so after any init it holds the config value, or ""
     * when the key is missing, not this default.
     */
    private static String sCloudGameMode = "unknown";
    private static String sCloudGameRunMode = "run_in_unknown_mode";
    private static final String META_KEY_PTID = "LOGCOLLECT_JF_PTID";
    private static final String META_KEY_DEBUGGABLE = "debuggable";
    private static final String CONFIG_KEY_GAME_ID = "game_id";
    private static final String CONFIG_KEY_CHANNEL = "channel";
    private static final String CONFIG_KEY_SERVER_DOMAIN = "server_domain";
    private static final String EJOY_DOMAIN = ".torbenix.com";
    private static final String CONFIG_KEY_SEC_INFO = "secInfo";
    private static final String SP_KEY_LAST_UPDATE_TIME = "sp_key_last_update_time";
    private static final String CAST_INIT_JF = "CAST_INIT_JF";
    private static final String CAST_COMMIT_EVENT = "CAST_COMMIT_EVENT";
    private static final String CAST_UPDATE_DATA = "CAST_UPDATE_DATA";
    private static final String CAST_UPDATE_DEVICE_INFO = "CAST_UPDATE_DEVICE_INFO";
    private static final String BIZ_SRC = "hysdk";

    /**
     * Cache of the parsed sdkconfig.json asset, filled only when reading and parsing both succeed.
     */
    private static JSONObject sConfigJsonObj;
    /**
     * Last InitParam built by initParam; startWithConfig passes it to init or onUpdate, while
     * onUpdate and updateDeviceInfo build fresh InitParam objects and leave this one unchanged.
     */
    private static InitParam sInitParam;
    /**
     * Package install times captured in initParam; checkEvent reads them, and a value of 0 means
     * the package lookup failed.
     */
    private static long sFirstInstallTime;
    private static long sLastUpdateTime;
    /**
     * App 是否已经初始化过
     */
    private static boolean sHasInitJF;
    /**
     * ptid from the vendorInit config; when it is non-empty, initParam uses it in place of the
     * asset's ptid.
     */
    private static String sPtid = "";
    /**
     * -1 means not loaded yet, and getBiliGameChannelPkgType serves the cached value only when it
     * is 0 or higher.
     */
    private static int channelPkgType = -1;
    /**
     * secInfo object from the latest CAST_INIT_JF config; checkEvent attaches it to the
     * sdk.install event when it is present.
     */
    private static JSONObject sInstallEventSecInfoObj;

    /**
     * Reads the debug flag and ptid, reports vendor init success, and then chooses how the engine
     * learns whether the app is in the foreground or the background.
     */
    @Override
    protected void vendorInit(Activity act, JSONObject config, InitListener vendorCallback,
                              SDKDelegate delegate) {
        mDebuggable = config.optBoolean(META_KEY_DEBUGGABLE, false);
        sPtid = config.optString(META_KEY_PTID);
        LogUtil.d(TAG, "vendorInit ptid:" + sPtid);

        // Success is reported before the foreground tracking is set up, so callers are not held up
        // by the class probe below.
        onVendorInitSuccess();
        // 判断有没有CoverageChecker
        Class coverageClass = null;
        // Probes for CoverageChecker by reflection; when it exists, its background and foreground
        // callbacks drive the engine, and when it is absent the engine's own checker is turned on
        // instead.
        try {
            coverageClass = Class.forName("com.torbenix.fenvevio.CoverageChecker");
        } catch (ClassNotFoundException e) {
            LogUtil.i(TAG, "com.torbenix.fenvevio.CoverageChecker not found");
            coverageClass = null;
        }
        if (coverageClass != null) {
            LogUtil.d(TAG, "vendorInit has CoverageChecker");
            CoverageChecker.registerCoverageListener(new CoverageChecker.CoverageListener() {
                @Override
                public void onEnterBackground() {
                    LogUtil.d(TAG, "receive onEnterBackground");
                    XDataEngine.getInstance().onForegroundStateChanged(false);
                }

                @Override
                public void onEnterForeground() {
                    LogUtil.d(TAG, "receive onEnterForeground");
                    XDataEngine.getInstance().onForegroundStateChanged(true);
                }
            });
        } else {
            LogUtil.d(TAG, "vendorInit NOT has CoverageChecker, now enableInnerForegroundStateChecker");
            XDataEngine.getInstance().enableInnerForegroundStateChecker();
        }
    }

    /**
     * Convenience overload that passes a null channel, so getServerByType builds the URL from the
     * type alone.
     */
    public static boolean initServer(Context context, boolean enableDebug, String server) {
        return initServer(context, enableDebug, server, null);
    }

    /**
     * 直接初始化 api server url
     * @param context
     * @param enableDebug
     * @param server
     * @return
     */
    public static boolean initServerUrl(Context context, boolean enableDebug, String server) {
        // Unlike initServer, the given server string is used as the API URL as-is, with no lookup
        // through getServerByType.
        if (TextUtils.isEmpty(server)) {
            return false;
        }
        // An empty config JSON means the cloud-game, instantMode and installReferrer fields all
        // come out as "" from optString.
        InitParam initParam = initParam(context, new JSONObject());
        XDataEngine.getInstance().init(initParam,
                new AgaConfig.Builder()
                        .debuggable(enableDebug)
                        .setAgaApiServer(server)
                        .build());
        sHasInitJF = true;
        return true;
    }


    /**
     * @param context
     * @param enableDebug 是否开始debug模式
     * @param server      服务器类型
     * @param channel     默认空。用于区分不同channel的服务器
     * @return server为空时返回false，否则完成初始化并返回true
     */
    public static boolean initServer(Context context, boolean enableDebug, String server, String channel) {
        if (TextUtils.isEmpty(server)) {
            return false;
        }
        // Sets sHasInitJF after engine init, so a later CAST_INIT_JF goes down the onUpdate branch
        // of startWithConfig instead of calling init a second time.
        InitParam initParam = initParam(context, new JSONObject());
        XDataEngine.getInstance().init(initParam,
                new AgaConfig.Builder()
                        .debuggable(enableDebug)
                        .setAgaApiServer(getServerByType(context, server, channel))
                        .build());
        sHasInitJF = true;
        return true;
    }

    /**
     * 统计事件<br>
     *
     * @param eventName 事件名称
     * @param json      事件参数
     * @param flush     是否立马刷新
     */
    public static void commitEvent(String eventName, String json, boolean flush) {
        // toJson turns an empty or invalid string into an empty object, so the event is still
        // committed with no parameters; flush raises the priority from 1 to 3.
        JSONObject eventJson = toJson(json);
        int priority = 1;
        if (flush) {
            priority = 3;
        }
        XDataEngine.getInstance().commitEvent(eventName, eventJson, priority);
    }

    /**
     * Map variant that hands the map to the engine directly, with the same flush-to-priority rule:
     * false gives 1 and true gives 3.
     */
    public static void commitEvent(String eventName, Map<String, ? extends Object> json, boolean flush) {
        int priority = 1;
        if (flush) {
            priority = 3;
        }
        XDataEngine.getInstance().commitEvent(eventName, json, priority);
    }

    @Override
    public String getSDKVersionName() {
        return "2.0.42";
    }

    @Override
    public String getSDKName() {
        return vendor_name;
    }

    // 为monitor提供的生命周期回调。
    @Override
    public void onResume(Activity activity) {
        // The super call runs first, and the engine is notified afterward.
        super.onResume(activity);
        XDataEngine.getInstance().onResume();
    }

    @Override
    public void onPause(Activity activity) {
        super.onPause(activity);
        XDataEngine.getInstance().onPause();
    }

    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
        XDataEngine.getInstance().onDestroy();
        // The engine goes back to its first state, so the next start must init it again.
        sHasInitJF = false;
    }

    /**
     * Dispatches host calls by function name; the payload is parsed by toJson, so a handler always
     * receives an object (an empty one when the payload is empty or invalid), and unknown names
     * are ignored.
     */
    @Override
    public void jsonCast(final String function, final String jsonAsString, final byte[] data) {
        // 调用方法
        JSONObject json = toJson(jsonAsString);
        LogUtil.i(TAG, "jsonCast, callType:" + function + ", json:" + jsonAsString);
        switch (function) {
            case CAST_INIT_JF:
                startWithConfig(json);
                break;

            case CAST_COMMIT_EVENT:
                commitEvent(json);
                break;

            case CAST_UPDATE_DATA:
                onUpdate(json);
                break;

            case CAST_UPDATE_DEVICE_INFO:
                updateDeviceInfo(json);
                break;

            // 不能识别的方法。
            default:
                break;

        }
    }

    /**
     * Builds the log-collector URL from the server type; the type is lower-cased, and a non-empty
     * channel is appended after a dash, so "Test" with channel "cn" becomes "test-cn".
     */
    private static String getServerByType(Context context, String type, String channel) {
        String url;
        type = type.toLowerCase();
        if (!TextUtils.isEmpty(channel)) {
            type += "-" + channel;
        }

        String server_domain = loadJSONFromAsset(context).optString(CONFIG_KEY_SERVER_DOMAIN);
        LogUtil.d(TAG, "getServerByType serverDomain:" + server_domain);
        // A server_domain from sdkconfig.json that differs from EJOY_DOMAIN selects the pattern
        // type + "-platform" + domain with path /log-collector/log/gbi_log; an empty domain or
        // EJOY_DOMAIN falls back to the fixed torbenix host.
        if (!TextUtils.isEmpty(server_domain) && !EJOY_DOMAIN.equals(server_domain)) {
            LogUtil.d(TAG, "getServerByType sdkconfig has server_domain, now set with jf url");
            url = "https://" + type + "-platform" + server_domain + "/log-collector/log/gbi_log";
        } else {
            url = "https://" + type + "-log-collector.torbenix.com/log/gbi_log";
        }

        LogUtil.i(TAG, "getServerByType, url:" + url);
        return url;
    }

    /**
     * Turns the CAST_INIT_JF config into an AgaConfig, rebuilds sInitParam, then initializes or
     * updates the engine, and in every case ends by starting the service with the new config.
     */
    private void startWithConfig(JSONObject configJson) {
        if (configJson == null) {
            LogUtil.e(TAG, "startWithConfig failed, configJson is null!");
            return;
        }

        // Stored before the checks below so that a later sdk.startup.success can attach it to
        // sdk.install; a config without secInfo sets it back to null.
        sInstallEventSecInfoObj = configJson.optJSONObject(CONFIG_KEY_SEC_INFO);

        String apiServer = configJson.optString("api_server");
        String certBase64 = configJson.optString("cert_base64");
        String certName = configJson.optString("cert_name");

        // A missing cert_base64 gives "" and so an empty byte array; text that is not valid Base64
        // makes android.util.Base64 throw IllegalArgumentException, which ends the whole start.
        byte[] cert = Base64.decode(certBase64, Base64.DEFAULT);

        // sdk中的debug保持和统计中的debug一致
        boolean debug = configJson.optBoolean("debuggable", false);
        // 任意一个true，就是true
        debug = debug || mDebuggable;
        // Defaults are AgaConfig's: heart_time 120000 and upload_time 5000 ms, while
        // max_store_size is 10000, max_upload_count is 50, retry_count is 1 and expire_day is 7.
        int heartTime = configJson.optInt("heart_time", AgaConfig.DEFAULT_HEART_BEAT_INTERVAL);
        int maxStoreSize = configJson.optInt("max_store_size", AgaConfig.DEFAULT_MAX_STORE_SIZE);
        int maxUpload = configJson.optInt("max_upload_count", AgaConfig.DEFAULT_MAX_UPLOAD_COUNT);
        int retryCount = configJson.optInt("retry_count", AgaConfig.DEFAULT_RETRY_COUNT);
        int uploadTime = configJson.optInt("upload_time", AgaConfig.DEFAULT_HIGH_PRIORITY_SEND_INTERVAL);
        LogUtil.d(TAG, "upload_time:" + uploadTime);
        int expireDay = configJson.optInt("expire_day", AgaConfig.DEFAULT_DATABASE_EXPIRE_DAYS);
        boolean uploadInternalEvents = configJson.optBoolean("upload_internal_events_enable", false);

        // Passed to the builder as-is; the value is null when the key is missing or is not a JSON
        // object.
        JSONObject blackEvents = configJson.optJSONObject("black_event_arr");

        JSONArray privacyFieldsArr = configJson.optJSONArray("white_privacy_fields");
        int privacyFieldsNum = 0;
        if (privacyFieldsArr != null) {
            privacyFieldsNum = privacyFieldsArr.length();
        }
        // A missing array gives a zero-length String array rather than null; non-string items
        // become their string form through optString.
        String[] privacyFields = new String[privacyFieldsNum];
        for (int i = 0; i < privacyFieldsNum; i++) {
            privacyFields[i] = privacyFieldsArr.optString(i);
        }

        JSONArray eventPrefixArr = configJson.optJSONArray("white_event_prefix_arr");
        int eventPrefixNum = 0;
        if (eventPrefixArr != null) {
            eventPrefixNum = eventPrefixArr.length();
        }
        String[] eventPrefixes = new String[eventPrefixNum];
        for (int i = 0; i < eventPrefixNum; i++) {
            eventPrefixes[i] = eventPrefixArr.optString(i);
        }
        LogUtil.d(TAG, "startWithConfig debug:" + debug + ", meta debuggable:" + mDebuggable +
                ", config debuggable:" + configJson.optBoolean("debuggable", false));
        // Every setting comes from the config or the AgaConfig defaults above, and apiServer is ""
        // when api_server is missing.
        AgaConfig agaConfig = new AgaConfig.Builder()
                .setAgaApiServer(apiServer)
                .setCAData(certName, cert)
                .debuggable(debug)
                .setHeartTime(heartTime)
                .setMaxStoreSize(maxStoreSize)
                .setMaxUpload(maxUpload)
                .setRetryCount(retryCount)
                .setUploadTime(uploadTime)
                .setWhitePrivacyFields(privacyFields)
                .setWhiteEventPrefixArr(eventPrefixes)
                .setExpire(expireDay)
                .setUploadInternalEventsEnable(uploadInternalEvents)
                .setBlackEventObj(blackEvents)
                .build();

        // Called for its side effect of replacing sInitParam; the return value is not needed
        // because the static is read just below.
        initParam(getAppContext(), configJson);

        // The first start calls init with the new config; later starts only push sInitParam
        // through onUpdate, and the new agaConfig reaches the engine only through startService.
        if (!sHasInitJF) {
            XDataEngine.getInstance().init(sInitParam, agaConfig);
            sHasInitJF = true;
        } else {
            XDataEngine.getInstance().onUpdate(sInitParam);
        }
        XDataEngine.getInstance().startService(agaConfig);
    }

    /**
     * Builds a fresh InitParam from three sources (the app version, the sdkconfig.json asset and
     * device channel data) plus the given config, and stores it in sInitParam before returning it.
     */
    private static InitParam initParam(Context context, JSONObject configJson) {
        // Replaces, and does not merge with, any earlier sInitParam, so values set by a previous
        // init are lost.
        sInitParam = new InitParam();
        sInitParam.context = context;
        sInitParam.sdkVer = getVersionName(context);
        JSONObject jsonObject = loadJSONFromAsset(context);
        sInitParam.gameId = jsonObject.optString(CONFIG_KEY_GAME_ID);
        sInitParam.appId = sInitParam.gameId;

        String dssid = DeviceInfoUtil.getDSSubChannelId(context);
        String dsBrand = DeviceInfoUtil.getDSChannelBrand(context);
        String channelId = DeviceInfoUtil.getDSChannelId(context);
        // When the device gives no channel id, the asset's channel string is turned into bytes by
        // fromHexString, passed through StringUtil.reverseBit, and made into a String with the
        // platform default charset.
        if (TextUtils.isEmpty(channelId)) {
            channelId = jsonObject.optString(CONFIG_KEY_CHANNEL);
            channelId = new String(StringUtil.reverseBit(StringUtil.fromHexString(channelId)));
        }
        sInitParam.channelId = channelId;
        sInitParam.subChannelId = dssid;
        sInitParam.channelBrand = dsBrand;
        sInitParam.bizSrc = BIZ_SRC; // 统一为hysdk
        // Read from the passed config, not the asset, so the initServer paths, which pass an empty
        // object, set both cloud modes to "".
        sCloudGameMode = configJson.optString("cloud_game_mode");
        sInitParam.cloudGameMode = sCloudGameMode;
        sCloudGameRunMode = configJson.optString("cloud_game_run_mode");
        sInitParam.instantMode = configJson.optString("instantMode");
        sInitParam.installReferrer = configJson.optString("installReferrer");
        sInitParam.cloudRunMode = sCloudGameRunMode;
        sInitParam.apkBuildSeq = jsonObject.optString("apk_build_seq");
        // ptid需特殊处理，有两个地方配ptid：一个是assets中sdkconfig.json里配的ptid，
        // 一个是vendorInit传入配置中的ptid。
        // 这个地方要区别处理防止搞混。
        // 先读assets目录中的sdkconfig.json的ptid
        String orgPtid = jsonObject.optString("ptid");
        // 优先使用META中的ptid
        sInitParam.ptid = !TextUtils.isEmpty(sPtid) ? sPtid : orgPtid;
        LogUtil.d(TAG, "init xdata params with ptid: " + sInitParam.ptid + "， jf cfg:" + sPtid +
                ", asset cfg:" + orgPtid);

        // Cached after the first successful read, so later inits reuse the same package type.
        sInitParam.channelPkgType = getBiliGameChannelPkgType();

        LogUtil.d(TAG, "init xdata params with cloud info, cloudGameMode:"
                + sInitParam.cloudGameMode + ", cloudRunMode:" + sInitParam.cloudRunMode);
        LogUtil.d(TAG, "init xdata params with instant mode: " + sInitParam.instantMode
                + ", channelPkgType:" + sInitParam.channelPkgType);

        // 添加包的first install time和last update time;
        // 安装事件，首次运行时才会上报
        sFirstInstallTime = getPackageFirstInstallTime(context);
        // Refreshed on every init; checkEvent compares this value with the stored preference to
        // decide whether to send sdk.install.
        sLastUpdateTime = getPackageLastUpdateTime(context);
        LogUtil.d(TAG, "first install time >> " + sFirstInstallTime
                + ", last update time >> " + sLastUpdateTime);

        return sInitParam;
    }

    /**
     * 公司统一的event json格式。
     * <p>
     * {"event_name":"event_xx","params":{"xx":"xx"},"opts":{"is_upload_now":false,"is_priority_high":false}}
     */
    private void commitEvent(JSONObject eventJson) {
        // Expects the format shown above; a missing params object becomes an empty one, and a
        // missing opts object leaves both flags false.
        if (eventJson == null) {
            LogUtil.e(TAG, "commitEvent failed, data json is null!");
            return;
        }

        String eventName = eventJson.optString("event_name");
        if (TextUtils.isEmpty(eventName)) {
            LogUtil.e(TAG, "commitEvent failed, event_name is empty!");
            return;
        }

        JSONObject params = eventJson.optJSONObject("params");
        if (params == null) {
            params = new JSONObject();
        }

        JSONObject opts = eventJson.optJSONObject("opts");
        // 兼容立即发送和高优先级两个配置
        boolean isUploadNow = false;
        boolean isPriorityHigh = false;
        if (opts != null) {
            isUploadNow = opts.optBoolean("is_upload_now", false);
        }
        if (opts != null) {
            isPriorityHigh = opts.optBoolean("is_priority_high", false);
        }

        // Runs before the event itself is committed, so any sdk.install it sends is queued ahead
        // of sdk.startup.success.
        checkEvent(eventName);

        LogUtil.d(TAG, "begin commit event, name:" + eventName + ", isUploadNow:" + isUploadNow
                + ", isPriorityHigh:" + isPriorityHigh + ", params:" + params);
        // is_upload_now wins over is_priority_high: upload-now gives 3 (the same value that flush
        // gives in the public overloads), high priority gives 2, and everything else gives 1.
        if (isUploadNow) {
            XDataEngine.getInstance().commitEvent(eventName, params, 3);
        } else if (isPriorityHigh) {
            XDataEngine.getInstance().commitEvent(eventName, params, 2);
        } else {
            XDataEngine.getInstance().commitEvent(eventName, params, 1);
        }
    }

    /**
     * 收到sdk.startup.success时，若包的last update time有变化，则上报sdk.install
     */
    private void checkEvent(String eventName) {
        // Acts only on sdk.startup.success, and sends sdk.install at most once for each distinct
        // package lastUpdateTime.
        LogUtil.i(TAG, "enter checkEvent");
        if ("sdk.startup.success".equals(eventName)) {
            LogUtil.i(TAG, "checkEvent:sdk.startup.success");
            // For example, a stored 1000 with a current 2000 stores 2000 and sends the install
            // event; the next startup then reads 2000 and sends nothing.
            long lastUpdate = EjoyPreference.getLong(SP_KEY_LAST_UPDATE_TIME);
            long curUpdate = sLastUpdateTime;
            // The new time is written before the event is committed, so sending it again depends
            // only on the package time changing, not on whether the upload succeeds.
            if (curUpdate != lastUpdate) {
                EjoyPreference.setLong(SP_KEY_LAST_UPDATE_TIME, sLastUpdateTime);
                Map<String, Object> install = new HashMap<String, Object>();
                // first install time
                if (sFirstInstallTime > 0) {
                    install.put("installTime", sFirstInstallTime);
                } else {
                    LogUtil.e(TAG, "checkEvent failed, firstInstallTime is 0");
                }
                // last update time
                if (sLastUpdateTime > 0) {
                    install.put("updateTime", sLastUpdateTime);
                } else {
                    LogUtil.e(TAG, "checkEvent failed, lastUpdateTime is 0");
                }

                if (sInstallEventSecInfoObj != null) {
                    install.put(CONFIG_KEY_SEC_INFO, sInstallEventSecInfoObj);
                }

                LogUtil.i(TAG, "checkEvent:sdk.install start");
                XDataEngine.getInstance().commitEvent("sdk.install", install, 1);
            }
        }
    }

    /**
     * 更新用户数据<br>
     * {player_id，player_level，player_name，server_id，server_name，uid，chuid，chUserType，channel_id，
     *  sub_channel_id，api_server，cloud_game_run_mode，upload_time，system，dyScene，wxScene，openId}<br>
     *
     * @param dataJson 用户数据
     */
    private void onUpdate(JSONObject dataJson) {
        // Copies the known keys into a fresh InitParam and sends only that object to onUpdate, so
        // fields not given are left unset in this update; unknown keys are ignored.
        if (dataJson == null) {
            LogUtil.e(TAG, "onUpdate failed, data json is null!");
            return;
        }

        // 不要直接覆盖了原来的对象，要不然启动的时候需要读取json配置就会读不到了
        InitParam param = new InitParam();
        // Keys are handled in the JSON object's iteration order, and the api_server and
        // upload_time updates are sent at once as they are found.
        Iterator<String> keys = dataJson.keys();
        while(keys.hasNext()){
            String key = keys.next();
            // optString gives the string form of any value, so a numeric player_level of 12
            // becomes "12", and JSON null becomes "null".
            String value = dataJson.optString(key);
            // The role, server, account and channel-user fields turn an empty value into the
            // literal "empty".
            if("player_id".equals(key)){
                if(TextUtils.isEmpty(value)){
                    param.roleId = "empty";
                } else {
                    param.roleId = value;
                }
            } else if("player_level".equals(key)){
                if(TextUtils.isEmpty(value)){
                    param.roleLevel = "empty";
                } else {
                    param.roleLevel = value;
                }
            } else if("player_name".equals(key)){
                if(TextUtils.isEmpty(value)){
                    param.roleName = "empty";
                } else {
                    param.roleName = value;
                }
            } else if("server_id".equals(key)){
                if(TextUtils.isEmpty(value)){
                    param.serverId = "empty";
                } else {
                    param.serverId = value;
                }
            } else if("server_name".equals(key)){
                if(TextUtils.isEmpty(value)){
                    param.serverName = "empty";
                } else {
                    param.serverName = value;
                }
            } else if("uid".equals(key)){
                if(TextUtils.isEmpty(value)){
                    param.accountId = "empty";
                } else {
                    param.accountId = value;
                }
            } else if("chuid".equals(key)){
                if(TextUtils.isEmpty(value)){
                    param.chuid = "empty";
                } else {
                    param.chuid = value;
                }
            } else if("chUserType".equals(key)){
                if(TextUtils.isEmpty(value)){
                    param.chUserType = "empty";
                } else {
                    param.chUserType = value;
                }
            } else if("channel_id".equals(key)) {
                // The channel, subchannel, cloud run mode, system, scene and openId fields are
                // copied as-is, empty strings included.
                param.channelId = value;
            } else if("sub_channel_id".equals(key)) {
                param.subChannelId = value;
            } else if ("api_server".equals(key)) {
                LogUtil.i(TAG, "onUpdate api_server, key:" + key + ", value:" + value);
                if (!TextUtils.isEmpty(value)) {
                    // api_server and upload_time are applied at once through onUpdateConfig, each
                    // as its own partial config (the other field empty or zero, so it stays), and
                    // are not part of param.
                    AgaConfig tmpConfig = new AgaConfig.Builder().setAgaApiServer(value).setUploadTime(0).build();
                    XDataEngine.getInstance().onUpdateConfig(tmpConfig);
                } else {
                    LogUtil.e(TAG, "onUpdate api_server failed, apiServer is null");
                }
            }  else if ("cloud_game_run_mode".equals(key)) {
                LogUtil.i(TAG, "onUpdate cloudRunMode, key:" + key + ", value:" + value);
                param.cloudRunMode = value;
            } else if ("upload_time".equals(key)) {
                LogUtil.i(TAG, "onUpdate upload_time, key:" + key + ", value:" + value);
                if (!TextUtils.isEmpty(value)) {
                    // The value must parse as a decimal int; otherwise Integer.parseInt throws
                    // NumberFormatException, which stops the loop before onUpdate is reached.
                    AgaConfig tmpConfig = new AgaConfig.Builder().setAgaApiServer("").setUploadTime(Integer.parseInt(value)).build();
                    XDataEngine.getInstance().onUpdateConfig(tmpConfig);
                } else {
                    LogUtil.e(TAG, "onUpdate upload_time failed, upload_time is null");
                }
            } else if("system".equals(key)) {
                LogUtil.i(TAG, "onUpdate system, key:" + key + ", value:" + value);
                param.system = value;
            } else if("dyScene".equals(key)) {
                LogUtil.i(TAG, "onUpdate dyScene, key:" + key + ", value:" + value);
                param.dyScene = value;
            } else if("wxScene".equals(key)) {
                LogUtil.i(TAG, "onUpdate wxScene, key:" + key + ", value:" + value);
                param.wxScene = value;
            } else if("openId".equals(key)) {
                LogUtil.i(TAG, "onUpdate openId, key:" + key + ", value:" + value);
                param.openId = value;
            }
        }

        // Sent even when no recognized key was found, in which case the engine gets an InitParam
        // with default fields.
        XDataEngine.getInstance().onUpdate(param);
    }

    /**
     * @param dataJson: 设备信息，整理为如下格式后更新：{"base":{},"extra":{}}
     */
    private void updateDeviceInfo(JSONObject dataJson) {
        // Wraps the raw device data in DeviceInfoHelper and sends only targetDeviceInfo, shaped as
        // base and extra, on a fresh InitParam.
        if (dataJson == null) {
            LogUtil.w(TAG, "updateDeviceInfo failed, data is null");
            return;
        }

        // The base and extra objects both come from the helper; only the complete extra object is
        // used here.
        DeviceInfoHelper infoHelper = new DeviceInfoHelper(dataJson);

        InitParam param = new InitParam();
        JSONObject base = infoHelper.getBaseObject();
        JSONObject extra = infoHelper.getCompleteExtraObject();
        JSONObject result = new JSONObject();
        JsonUtil.putJSONObject(result, "base", base);
        JsonUtil.putJSONObject(result, "extra", extra);
        param.targetDeviceInfo = result;
        XDataEngine.getInstance().onUpdate(param);
    }

    /**
     * 获取应用的version name
     */
    private static String getVersionName(Context context) {
        // Any failure to look up the package info gives "", which becomes sdkVer.
        try {
            return context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取包的first install time
     */
    public static long getPackageFirstInstallTime(Context context) {
        // Goes through the application context, so any Context can be passed; any lookup failure
        // returns 0, which checkEvent logs and leaves out of sdk.install.
        Context appContext = context.getApplicationContext();
        String packageName = appContext.getPackageName();
        try {
            return appContext.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 获取包的last update time
     */
    public static long getPackageLastUpdateTime(Context context) {
        Context appContext = context.getApplicationContext();
        String packageName = appContext.getPackageName();
        try {
            return appContext.getPackageManager().getPackageInfo(packageName, 0).lastUpdateTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Never returns null: an empty input or a JSONException both give a new empty object.
     */
    private static JSONObject toJson(String jsonAsString) {
        JSONObject ret = new JSONObject();
        if (!TextUtils.isEmpty(jsonAsString)) {
            try {
                ret = new JSONObject(jsonAsString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    private static JSONObject loadJSONFromAsset(Context context) {
        // Only a successful parse is cached; after an IO or JSON error every call tries the asset
        // again and gets a new empty object, so callers can always use optString.
        if (sConfigJsonObj == null) {
            try {
                // 1.加载assets/unisdk/sdkconfig.json
                String fullName = "unisdk/sdkconfig.json";
                InputStream is = context.getAssets().open(fullName);
                // The buffer is sized from available() and filled by one read() call before being
                // decoded as UTF-8.
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                String json = new String(buffer, "UTF-8");
                sConfigJsonObj = new JSONObject(json);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (sConfigJsonObj == null) {
            return new JSONObject();
        }
        return sConfigJsonObj;
    }

    private static int getBiliGameChannelPkgType() {
        // A cached 0 or higher is returned at once; -1 from an earlier failed read leads to
        // another attempt.
        if (channelPkgType >= 0) {
            LogUtil.d(TAG, "getBilibiliChannelPkgType from cache:" + channelPkgType);
            return channelPkgType;
        }

        BufferedReader reader = null;
        // Stays -1 when the asset cannot be opened or read, or when JsonUtil.toJSONObject gives
        // null.
        int result = -1;
        try {
            // Reads through FenveVio's application context, not a passed-in context.
            InputStream is = FenveVio.getInstance().getAppCtx().getResources().getAssets().open("biligame_package_info.json");
            reader = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            String origin = sb.toString();
            LogUtil.d(TAG, "getBilibiliChannelPkgType origin content:" + origin);
            JSONObject packageInfo = JsonUtil.toJSONObject(origin);
            if (packageInfo != null) {
                // optInt gives 0 when "type" is missing or not numeric, and that 0 then gets
                // cached.
                result = packageInfo.optInt("type");
            }
        } catch (IOException e) {
            LogUtil.w("getBilibiliChannelPkgType not found:" + e.getMessage());
        } finally {
            IOUtils.closeQuietly(reader);
        }

        // Cached in every case; a -1 result still lets the next call try again because of the
        // check at the top.
        channelPkgType = result;
        LogUtil.d(TAG, "getBilibiliChannelPkgType channel pkg type:" + result);
        return channelPkgType;
    }

}
