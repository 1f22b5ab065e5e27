/*
 * Holds the settings of the event-logging SDK: upload and heartbeat timing, retry and size limits,
 * server address, certificate data and event filters. Builder writes public fields on one
 * instance, and build returns that same instance, so later Builder calls still change an object
 * that has already been built. Three checks read the filters: a privacy-field whitelist, an event
 * blacklist by exact name or by prefix, and an event-prefix whitelist that always includes the
 * built-in prefixes. The two blacklist sets can be filled only through setBlackEventObj.
 */
package cn.melbenex.sdk.export;

import android.text.TextUtils;
import android.util.Pair;

import com.fenvevio.aclog.log.NGLog;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgaConfig {
    private static final NGLog L = NGLog.createNGLog(AgaConfig.class.getName());
    private static final String TAG = "AgaConfig";

    /**
     * These values are matched against the "type" key of the JSON object given to
     * setBlackEventObj.
     */
    interface BlackEventType {
        String TYPE_EVENT_ARR = "event_arr";  // 过滤某几个事件
        String TYPE_PREFIX = "event_prefix";  // 过滤某几类事件前缀
    }

    // 不易修改的配置值
    public static final int DEFAULT_HEART_BEAT_INTERVAL = 120000; // 心跳间隔
    public static final int DEFAULT_HIGH_PRIORITY_SEND_INTERVAL = 5000; // 高优先级时，各操作的发送间隔
    public static final int DEFAULT_LOW_PRIORITY_SEND_INTERVAL = 120000; // 低优先级时，各操作的发送间隔
    public static final int DEFAULT_RETRY_COUNT = 1; // 重试次数
    public static final int DEFAULT_LOG_FLUSH_INTERVAL = 5000;
    public static final int DEFAULT_MAX_UPLOAD_COUNT = 50; // 日志上传时最大的条数
    public static final int DEFAULT_DATABASE_EXPIRE_DAYS = 7; // 数据库中日志保存的天数
    public static final int DEFAULT_MAX_STORE_SIZE = 10000; // 数据库中日志最大条目
    public static final int DEFAULT_UPLOAD_TIME = 30000;

    /**
     * 证书配置
     */
    public Pair<String, byte[]> caData;

    // 是否允许打印Log，默认为false
    public boolean debuggable;

    // 日志主动上报的间隔，毫秒，默认 2min
    public int heartTime = DEFAULT_HEART_BEAT_INTERVAL;
    // 数据库缓存日志的写入时机，毫秒，默认5s
    public int uploadTime = DEFAULT_HIGH_PRIORITY_SEND_INTERVAL;
    // 重试次数
    public int retryCount = DEFAULT_RETRY_COUNT;
    // 数据上报最大条目
    public int maxUploadCount = DEFAULT_MAX_UPLOAD_COUNT;
    // 直接上报的数据隐私字白名单，null 和 长度为0代表不起作用
    public String[] whitePrivacyFields = null;
    // 数据最大保存条目，默认10000
    public int maxStoreSize = DEFAULT_MAX_STORE_SIZE;
    // 数据过期天数，默认7天
    public int expire = DEFAULT_DATABASE_EXPIRE_DAYS;
    // 服务器接口域名
    public String apiServer = "http://log-collector.example/client/";
    // 额外的事件前缀白名单，null 和 长度为0代表不起作用
    public String[] whiteEventPrefixArr = null;
    // 默认的打点白名单前缀
    public static final String[] WHITE_EVENT_PREFIX_ARR = {"game.", "client.", "sdk."};
    // 特殊内部事件打点标志
    public static final String NOT_CORE_EVENT = "NOT_CORE_EVENT";

    // 是否上传内部统计事件
    public boolean uploadInternalEvents = false;

    /**
     * 是否发送gps数据
     */
    public boolean gpsEnable = false;

    /**
     * Both blacklist sets start empty, so no event is blocked until setBlackEventObj fills one of
     * them.
     */
    private Set<String> blackEventPrefixSet = new HashSet<>();
    private Set<String> blackEventSet = new HashSet<>();

    /**
     * A null or empty whitelist lets every field through; otherwise the match must be exact, and
     * TextUtils.equals also treats two nulls as equal.
     */
    public boolean isFieldInWhiteList(String field) {
        if (whitePrivacyFields == null || whitePrivacyFields.length == 0) {
            return true;
        }
        for (String item : whitePrivacyFields) {
            if (TextUtils.equals(item, field)) {
                return true;
            }
        }
        return false;
    }

    /*
        同时支持两种黑名单匹配
        1、全等字符串
        2、前缀字符串
     */
    public boolean isEventInBlackList(String event) {
        // A null or empty event name is never blacklisted.
        if (TextUtils.isEmpty(event)) {
            L.w("AgaConfigisEventInBlackList skip, event is null");
            return false;
        }

        // 前缀
        if (blackEventPrefixSet.size() > 0) {
            for (String prefix : blackEventPrefixSet) {
                if (event.startsWith(prefix)) {
                    L.w("AgaConfigisEventInBlackList true event:" + event + ", prefix:" + prefix);
                    return true;
                }
            }
        }

        // 完全匹配
        if (blackEventSet.size() > 0) {
            for (String blackEvent : blackEventSet) {
                if (blackEvent.equals(event)) {
                    L.w("AgaConfigisEventInBlackList true event:" + event + ", blackEvent:" + blackEvent);
                    return true;
                }
            }
        }

        L.d("AgaConfigevent NOT in black event set, now return false, event:" + event);
        return false;
    }

    // 已内置WHITE_EVENT_PREFIX_ARR前缀
    public boolean isEventPrefixValid(String event){
        // "game.start" passes on the built-in "game." prefix, while "foo.x" passes only if
        // whiteEventPrefixArr holds a prefix such as "foo."; entries must be non-null because
        // startsWith(null) throws.
        if (TextUtils.isEmpty(event)) {
            return false;
        }
        // first white
        for (String item: WHITE_EVENT_PREFIX_ARR){
            if(event.startsWith(item)){
                return true;
            }
        }
        // external white
        int length = whiteEventPrefixArr != null ? whiteEventPrefixArr.length : 0;
        if (length > 0) {
            for (String item: whiteEventPrefixArr){
                if(event.startsWith(item)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every setter writes straight into the one AgaConfig created in the constructor and returns
     * the Builder for chaining.
     */
    public static class Builder {
        private AgaConfig mConfig;

        public Builder() {
            mConfig = new AgaConfig();
        }

        /**
         * 是否允许打印sdk的Log
         */
        public Builder debuggable(boolean debuggable) {
            mConfig.debuggable = debuggable;
            return this;
        }

        /**
         * 设置心跳包的间隔
         */
        public Builder setHeartTime(Integer heartTime) {
            // The Integer setters unbox their argument, so passing null throws
            // NullPointerException.
            mConfig.heartTime = heartTime;
            return this;
        }

        /**
         * 设置数据上传的间隔
         */
        public Builder setUploadTime(Integer uploadTime) {
            mConfig.uploadTime = uploadTime;
            return this;
        }

        /**
         * 设置数据上传的重试次数
         */
        public Builder setRetryCount(Integer count) {
            mConfig.retryCount = count;
            return this;
        }

        /**
         * 单次上传最大条数
         */
        public Builder setMaxUpload(Integer count) {
            mConfig.maxUploadCount = count;
            return this;
        }

        /**
         * 直接上报的数据，隐私字段的白名单过滤
         */
        public Builder setWhitePrivacyFields(String[] data) {
            mConfig.whitePrivacyFields = data;
            return this;
        }


        /**
         * 设置最大存储上限
         */
        public Builder setMaxStoreSize(Integer size) {
            mConfig.maxStoreSize = size;
            return this;
        }

        /**
         * 设置日志数据过期时间
         */
        public Builder setExpire(Integer expire) {
            mConfig.expire = expire;
            return this;
        }

        // 业务服务器域名
        public Builder setAgaApiServer(String server) {
            mConfig.apiServer = server;
            return this;
        }

        // 证书配置
        public Builder setCAData(String certificate, byte[] keyBytes) {
            // Stores the certificate string and the key array as given in a raw Pair.
            mConfig.caData = new Pair(certificate,
                    keyBytes);
            return this;
        }

        // 事件打点白名单配置
        public Builder setWhiteEventPrefixArr(String[] prefixArr) {
            mConfig.whiteEventPrefixArr = prefixArr;
            return this;
        }

        // 是否上传内部统计事件
        public Builder setUploadInternalEventsEnable(boolean enable) {
            mConfig.uploadInternalEvents = enable;
            return this;
        }

        public Builder setGpsEnable(boolean enable) {
            mConfig.gpsEnable = enable;
            return this;
        }

        public Builder setBlackEventObj(JSONObject blackEventObj) {
            if (blackEventObj != null) {
                // Both sets are cleared before filling, so each call replaces the whole blacklist
                // and leaves only one kind active; a null object leaves both as they were.
                mConfig.blackEventPrefixSet.clear();
                mConfig.blackEventSet.clear();
                String type = blackEventObj.optString("type");
                Set<String> set = null;
                if (BlackEventType.TYPE_PREFIX.equals(type)) {
                    set = mConfig.blackEventPrefixSet;
                } else if (BlackEventType.TYPE_EVENT_ARR.equals(type)) {
                    set = mConfig.blackEventSet;
                }
                JSONArray data = blackEventObj.optJSONArray("data");
                // An unknown type or a missing "data" array leaves both sets empty after the
                // clear; for example, {"type":"event_prefix","data":["debug."]} blocks
                // "debug.click".
                int len = data == null || set == null ? 0 : data.length();
                for (int i = 0; i < len; i++) {
                    set.add(data.optString(i));
                }

            }
            return this;
        }


        public AgaConfig build() {
            // Returns the Builder's own instance rather than a copy.
            return mConfig;
        }
    }

}
