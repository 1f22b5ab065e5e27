/*
 * Builds one analytics event record for Gson serialization. create stamps the time, app id and
 * source, then takes override keys out of the caller's params map, folds SDK context snapshots
 * into an EnvInfo block, and keeps the remaining entries as typed params. create changes the map
 * it is given, so afterwards the caller's map no longer holds time, runid, the account keys or the
 * network keys. The order of steps inside create matters: every key meant for envInfo has to be
 * removed before parseParams copies what is left.
 */
package cn.melbenex.sdk.event;

import android.text.TextUtils;

import cn.melbenex.sdk.core.SdkContext;
import cn.melbenex.sdk.info.AppInfo;
import cn.melbenex.sdk.info.DeviceInfoProvider;
import cn.melbenex.sdk.utils.JsonUtils;

import com.fenvevio.aclog.log.NGLog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志.
 */
public class EventLog {

    /**
     * Milliseconds since the epoch. It defaults to the creation time, and a numeric "time" param
     * replaces it.
     */
    @SerializedName("time")
    @Expose
    private long timestamp;
    @SerializedName("appId")
    @Expose
    private String appId;
    @SerializedName("src")
    @Expose
    private String source;
    @SerializedName("event")
    @Expose
    private String event;
    @SerializedName("envInfo")
    @Expose
    private EnvInfo envInfo;
    @SerializedName("params")
    @Expose
    private JsonObject params;

    /**
     * The map must be mutable because keys are removed from it. The asserts only run when
     * assertions are enabled; otherwise a null map fails at the first remove call.
     */
    public static EventLog create(String event, Map<String, String> params) {
        assert event != null;
        assert params != null;

        EventLog eventLog = new EventLog();
        eventLog.timestamp = System.currentTimeMillis();
        eventLog.appId = AppInfo.getAppId();
        eventLog.source = AppInfo.getSource();
        eventLog.event = event;
        eventLog.envInfo = new EnvInfo();
        eventLog.envInfo.runId = DeviceInfoProvider.getRunId();

        String novaRunId;

        // A non-numeric value makes Long.parseLong throw NumberFormatException out of create. For
        // example, "123" sets timestamp to 123.
        String time = params.remove("time");
        if (!TextUtils.isEmpty(time)) {
            eventLog.timestamp = Long.parseLong(time);
        }

        // A non-empty runid param replaces the device run id set a few lines above.
        novaRunId = params.remove("runid");
        if (!TextUtils.isEmpty(novaRunId)) {
            eventLog.envInfo.runId = novaRunId;
        }
        eventLog.envInfo.gmInfo = JsonUtils.toJsonObject(SdkContext.get().gameMachineInfo());

        eventLog.envInfo.chInfo = JsonUtils.toJsonObject(SdkContext.get().channelInfo().toJson());

        // params 里面优先于 默认的acc info
        JSONObject accInfo = new JSONObject();
        // Account fields are read only when accountId is not empty. Otherwise personId, ucid and the
        // rest stay in params and are sent as ordinary parameters. An absent field is left out,
        // because JSONObject.put with a null value removes the key.
        String accountId = params.remove("accountId");
        if(!TextUtils.isEmpty(accountId)){
            try {
                accInfo.put("accountId", accountId);
                accInfo.put("personId", params.remove("personId"));
                accInfo.put("ucid", params.remove("ucid"));
                accInfo.put("chUserType", params.remove("chUserType"));
                accInfo.put("chuid", params.remove("chuid"));
                accInfo.put("openId", params.remove("openId"));
            } catch (JSONException e) {
                logger.e(e);
            }
        }

        // When no account fields were collected, an event whose name starts with "sdk.role" (e.g.
        // "sdk.role.login") falls back to the SDK's role info. Any other event gets an empty
        // accInfo object.
        eventLog.envInfo.accInfo = JsonUtils.toJsonObject(
                (accInfo.length() == 0 && event.startsWith("sdk.role"))
                        ? SdkContext.get().roleInfo().toJson():accInfo);

        // The network keys leave params in buildNetworkInfo before params are copied.
        JsonObject devInfoObj = JsonUtils.toJsonObject(buildNetworkInfo(event, params));
        eventLog.params = JsonUtils.toJsonObject(parseParams(params));
        eventLog.envInfo.devInfo = devInfoObj;

        eventLog.envInfo.cddpInfo = JsonUtils.toJsonObject(SdkContext.get().cddpInfo().toJson());

        return eventLog;
    }

    /**
     * Each remaining value goes through JsonUtils.parseValue. When that returns null the raw
     * string is stored instead, so every key stays in the result.
     */
    private static Map<String, Object> parseParams(Map<String, String> params) {
        Map<String, Object> result = new HashMap<>();
        if (params != null) {
            for (String key : params.keySet()) {
                String rawValue = params.get(key);
                Object value = JsonUtils.parseValue(rawValue);
                if (value != null) {
                    result.put(key, value);
                } else {
                    result.put(key, rawValue);
                }
            }
        }
        return result;
    }

    /**
     * 从参数列表中创建网络请求信息.
     */
    private static JSONObject buildNetworkInfo(String event, Map<String, String> params) {
        JSONObject deviceInfo;
        // The startup snapshot is used only for sdk.startup, sdk.startup.native and sdk.install.
        // Every other event uses the normal snapshot.
        if (isStartupEvent(event)) {
            deviceInfo = SdkContext.get().deviceInfo().startupInfo();
        } else {
            deviceInfo = SdkContext.get().deviceInfo().normalInfo();
        }

        // Each override key is removed from params even when its value is empty, so none of them
        // reaches the event's params. Only a non-empty value replaces the snapshot's field.
        String newNet = params.remove("net");
        if (!TextUtils.isEmpty(newNet)) {
            try {
                deviceInfo.put("net", newNet);
            } catch (JSONException e) {
                logger.e(e);
            }
        }

        String ip = params.remove("ip");
        if (!TextUtils.isEmpty(ip)) {
            try {
                deviceInfo.put("ip", ip);
            } catch (JSONException e) {
                logger.e(e);
            }
        }

        String latitude = params.remove("latitude");
        if (!TextUtils.isEmpty(latitude)) {
            try {
                deviceInfo.put("latitude", latitude);
            } catch (JSONException e) {
                logger.e(e);
            }
        }

        String longitude = params.remove("longitude");
        if (!TextUtils.isEmpty(longitude)) {
            try {
                deviceInfo.put("longitude", longitude);
            } catch (JSONException e) {
                logger.e(e);
            }
        }

        String uuid = params.remove("uuid");
        if (!TextUtils.isEmpty(uuid)) {
            try {
                deviceInfo.put("uuid", uuid);
            } catch (JSONException e) {
                logger.e(e);
            }
        }

        return deviceInfo;
    }

    private static boolean isStartupEvent(String event) {
        return !TextUtils.isEmpty(event) && ("sdk.startup".equals(event) || "sdk.startup.native".equals(event) || "sdk.install".equals(event));
    }

    /**
     * The nested envInfo block. Each info field is a Gson tree, so it is written as a JSON object
     * and not as an escaped string.
     */
    private static class EnvInfo {
        @Expose
        @SerializedName("runId")
        private String runId;
        @Expose
        @SerializedName("devInfo")
        private JsonObject devInfo;
        @Expose
        @SerializedName("accInfo")
        private JsonObject accInfo;
        @Expose
        @SerializedName("gmInfo")
        private JsonObject gmInfo;
        @Expose
        @SerializedName("chInfo")
        private JsonObject chInfo;
        @Expose
        @SerializedName("cddpInfo")
        private JsonObject cddpInfo;
    }

    private static NGLog logger = NGLog.createNGLog(EventLog.class.getName());

    private static JsonParser jsonParser = new JsonParser();
}
