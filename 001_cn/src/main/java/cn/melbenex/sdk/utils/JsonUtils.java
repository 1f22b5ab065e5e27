/*
 * Wraps one shared Gson and converts maps, org.json objects and beans into Gson trees. A Gson
 * instance is thread-safe, so the single static one serves all callers.
 */
package cn.melbenex.sdk.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import org.json.JSONObject;

public class JsonUtils {
    /** Serializes only the fields marked @Expose of a bean; maps and JSON trees whole. */
    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    public static Gson getGson() {
        return GSON;
    }

    public static JsonElement toJsonTree(Object value) {
        return GSON.toJsonTree(value);
    }

    public static JsonObject toJsonObject(Map<String, ? extends Object> map) {
        // Throws IllegalStateException when the tree is not an object; a null map, for example,
        // gives JsonNull.
        return GSON.toJsonTree(map).getAsJsonObject();
    }

    public static JsonObject toJsonObject(JSONObject json) {
        // Goes through the text form, so the Gson tree is independent of the org.json object it
        // came from.
        return JsonParser.parseString(json.toString()).getAsJsonObject();
    }

    public static JsonObject toJsonObject(Object bean) {
        return GSON.toJsonTree(bean).getAsJsonObject();
    }

    /**
     * The JSON value that the text holds, or null when it is no JSON text.
     */
    public static JsonElement parseValue(String value) {
        if (value == null) {
            return null;
        }
        try {
            return JsonParser.parseString(value);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
