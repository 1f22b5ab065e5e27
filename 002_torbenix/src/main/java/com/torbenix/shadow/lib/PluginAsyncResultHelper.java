/*
 * Turns the result Intent of a plug-in activity into JSON. Both extract methods parse the extra
 * through resultOf, which gives null for a missing Intent, a missing extra or unparsable text.
 * When the parse gives nothing usable, both answer with a buildFailedResult object instead.
 * Callers therefore never get null back.
 */
package com.torbenix.shadow.lib;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and builds the plug-in results: {"succ":..,"code":..,"msg":..,"data":{..}} in the extra
 * pluginAsyncResultJson.
 */
public class PluginAsyncResultHelper {
    public static final String KEY_RESULT_JSON = "pluginAsyncResultJson";
    private static final int CODE_BAD_RESULT = 306;

    /**
     * With these fixed keys put does not fail, so the empty catch only satisfies the checked
     * exception.
     */
    public static JSONObject buildFailedResult(int code, String msg) {
        JSONObject result = new JSONObject();
        try {
            result.put("succ", false);
            result.put("code", code);
            result.put("msg", msg);
        } catch (JSONException ignored) {
        }
        return result;
    }

    private static JSONObject resultOf(Intent data) {
        String json = data != null ? data.getStringExtra(KEY_RESULT_JSON) : null;
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The data of a successful result, or a 306 failure when there is none. */
    public static JSONObject extractBusinessData(Intent data) {
        JSONObject result = resultOf(data);
        // optJSONObject gives null when data is missing or is not an object, as in {"data":"x"},
        // and that case also becomes the failure.
        JSONObject business = result != null ? result.optJSONObject("data") : null;
        if (business == null) {
            return buildFailedResult(CODE_BAD_RESULT, "missing or invalid plugin result data");
        }
        return business;
    }

    /** The plug-in's failure, or one with the result code when it sent none. */
    public static JSONObject extractErrorData(int resultCode, Intent data) {
        JSONObject result = resultOf(data);
        // A parsed result counts as the plug-in's own failure when succ is false or missing. A
        // result saying succ true is replaced: resultCode 0 gives code 0 and msg "plugin activity
        // result 0".
        if (result != null && !result.optBoolean("succ", false)) {
            return result;
        }
        return buildFailedResult(resultCode, "plugin activity result " + resultCode);
    }
}
