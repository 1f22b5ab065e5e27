/*
 * Wraps one JSON object, reading null as empty, and derives two views from it without changing it:
 * the nested "base" object, and a flat object of the other fields.
 */
package com.torbenix.unisdk.devinfo;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splits the host's device info into its "base" object and everything else as "extra".
 */
public class DeviceInfoHelper {
    private static final String KEY_BASE = "base";
    private static final String KEY_EXTRA = "extra";

    private final JSONObject info;

    public DeviceInfoHelper(JSONObject info) {
        this.info = info != null ? info : new JSONObject();
    }

    public JSONObject getBaseObject() {
        JSONObject base = info.optJSONObject(KEY_BASE);
        // Returns the held object itself, not a copy, when present. A "base" that is not an object
        // also gives an empty one.
        return base != null ? base : new JSONObject();
    }

    /** The "extra" object plus every other top-level key. */
    public JSONObject getCompleteExtraObject() {
        JSONObject result = new JSONObject();
        try {
            JSONObject extra = info.optJSONObject(KEY_EXTRA);
            if (extra != null) {
                copy(extra, result);
            }
            // Top-level keys are put after the "extra" entries, so a key in both ends with the
            // top-level value. For example, extra {"a":1} with top-level "a":2 gives "a":2.
            Iterator<String> keys = info.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!KEY_BASE.equals(key) && !KEY_EXTRA.equals(key)) {
                    result.put(key, info.opt(key));
                }
            }
        } catch (JSONException ignored) {
        }
        return result;
    }

    private static void copy(JSONObject from, JSONObject to) throws JSONException {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Shallow: nested objects and arrays are shared with the source, not copied.
            to.put(key, from.opt(key));
        }
    }
}
