/*
 * Thin wrapper over a HashMap of request parameters, with a chainable put and typed lookups that
 * fall back to a default value.
 */
package cn.melbenex.sdk.net;

import java.util.HashMap;
import java.util.Map;

public class ParamMap {
    private Map<String, Object> values = new HashMap<>();

    public ParamMap() {

    }

    /**
     * A null or empty source gives an empty map; otherwise the entries are copied shallowly.
     */
    public ParamMap(ParamMap other) {
        if (other != null && !other.isEmpty()) {
            values.putAll(other.values);
        }
    }
	
    public ParamMap(String key, Object value) {
        values.put(key, value);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public boolean hasKey(String key) {
        return values.containsKey(key);
    }

    public ParamMap put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    /**
     * A missing key and a stored null both return defaultValue. The cast is unchecked, so a wrong
     * T fails with ClassCastException only where the caller uses the result.
     */
    public <T> T get(String key, T defaultValue) {
        Object value = values.get(key);
        if (value == null) {
            return defaultValue;
        }
        return (T)value;
    }

    @Override
    public String toString() {
        return values.toString();
    }

    public static <V> V getOrDefault(ParamMap map, String key, V defaultValue){
        if (map == null) {
            return defaultValue;
        }
        return map.get(key,defaultValue);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
