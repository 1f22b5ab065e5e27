/*
 * Gives events their device values. Static getters read locale, network and screen from Android
 * through AppContextHolder, while normalInfo and startupInfo build the JSON device blocks. Once
 * setTargetDeviceInfo stores a host object, both blocks come from it instead of the DeviceInfo
 * beans. That object is static, so every instance, including the one in SdkContext, sees it.
 */
package cn.melbenex.sdk.info;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import cn.melbenex.sdk.utils.AppContextHolder;
import cn.melbenex.sdk.utils.JsonUtils;

import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device values for the events. Ids that Android gives only with extra permissions are "". The
 * host may hand its own device info ({"base":{..},"extra":{..}}), which then replaces the SDK's.
 */
public class DeviceInfoProvider {
    /**
     * Made once when the class loads, so every event of one process shares it and a new process
     * gets a new one.
     */
    private static final String RUN_ID = UUID.randomUUID().toString();
    /**
     * Null until the host passes targetDeviceInfo; the shown code only ever replaces it and never
     * clears it.
     */
    private static JSONObject sTargetDeviceInfo;

    public static void setTargetDeviceInfo(JSONObject targetDeviceInfo) {
        sTargetDeviceInfo = targetDeviceInfo;
    }

    /** One id for this process. */
    public static String getRunId() {
        return RUN_ID;
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static String getOsName() {
        return "android";
    }

    public static String getImei(Context context) {
        return "";
    }

    public static String getImsi() {
        return "";
    }

    public static String getMac() {
        return "";
    }

    public static String getUtdid() {
        return "";
    }

    /** The type of the active network in lower case (wifi, mobile), "" when there is none. */
    public static String getNetworkType() {
        Context context = AppContextHolder.getContext();
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        String type = info == null ? null : info.getTypeName();
        // Any missing link (no context yet, no manager, no active network) gives "". Lowering with
        // Locale.US keeps "WIFI" as "wifi" whatever the device locale is.
        return type == null ? "" : type.toLowerCase(Locale.US);
    }

    /**
     * Null before AppContextHolder has a context; the callers turn that into "".
     */
    private static DisplayMetrics metrics() {
        Context context = AppContextHolder.getContext();
        return context == null ? null : context.getResources().getDisplayMetrics();
    }

    public static String getResX() {
        DisplayMetrics metrics = metrics();
        // The pixel size in the current orientation, so width and height swap when the device
        // rotates.
        return metrics == null ? "" : String.valueOf(metrics.widthPixels);
    }

    public static String getResY() {
        DisplayMetrics metrics = metrics();
        return metrics == null ? "" : String.valueOf(metrics.heightPixels);
    }

    /**
     * Builds a fresh object by going through the text form, so callers can add keys without
     * touching the host's object; a missing part gives {}.
     */
    private static JSONObject copy(JSONObject source) {
        try {
            return new JSONObject(source == null ? "{}" : source.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public JSONObject normalInfo() {
        if (sTargetDeviceInfo != null) {
            // Only the base part is used; a host object without "base" gives {}.
            return copy(sTargetDeviceInfo.optJSONObject("base"));
        }
        return beanToJson(new DeviceInfo.SystemInfo());
    }

    public JSONObject startupInfo() {
        if (sTargetDeviceInfo == null) {
            // With no host object, the extended bean is used on its own and is not merged with
            // normalInfo.
            return beanToJson(new DeviceInfo.ExtraDeviceInfo());
        }
        // Starts from a copy of base and lays each extra key over it, so extra wins on a clash:
        // base {"a":"1"} with extra {"a":"2","b":"3"} gives {"a":"2","b":"3"}.
        JSONObject info = normalInfo();
        JSONObject extra = sTargetDeviceInfo.optJSONObject("extra");
        if (extra != null) {
            Iterator<String> keys = extra.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    // put throws only for values such as non-finite numbers; such a key is skipped
                    // and the other keys still merge.
                    info.put(key, extra.opt(key));
                } catch (JSONException ignored) {
                }
            }
        }
        return info;
    }

    private static JSONObject beanToJson(Object bean) {
        try {
            // Goes through Gson text and back into org.json; a parse failure gives an empty object
            // rather than an exception.
            return new JSONObject(JsonUtils.getGson().toJson(bean));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
