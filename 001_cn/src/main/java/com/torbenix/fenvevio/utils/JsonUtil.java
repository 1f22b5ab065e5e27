/*
 * Wraps org.json so callers never handle JSONException: parsing falls back to an empty object, and
 * failed puts are logged and skipped.
 */
package com.torbenix.fenvevio.utils;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    private static final String TAG = "JsonUtil";

    /**
     * Null, empty or malformed text gives an empty object, never null.
     */
    public static JSONObject toJSONObject(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                LogUtil.w(TAG, "toJSONObject failed: " + e.getMessage());
            }
        }
        return new JSONObject();
    }

    /**
     * Typed front doors onto put; a failed put leaves json unchanged.
     */
    public static void putJSONObject(JSONObject json, String key, JSONObject value) {
        put(json, key, value);
    }

    public static void putString(JSONObject json, String key, String value) {
        put(json, key, value);
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            // In Android's org.json, a null key throws and is logged here. A null value removes
            // the key instead of storing it.
            json.put(key, value);
        } catch (JSONException e) {
            LogUtil.w(TAG, "put " + key + " failed: " + e.getMessage());
        }
    }
}
