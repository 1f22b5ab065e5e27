/*
 * Process-wide store of two JSON config layers, defaults and overrides, where a key is looked up
 * in the override layer first and then in the defaults. get reads basic or collection values by
 * key, and getByAnnotation reads a POJO whose class carries ConfigKey. Both deserialize with Gson
 * and share one cache keyed by the config key string. Replacing either layer clears that cache and
 * then calls every registered ChangeListener while the store's lock is held.
 */
package cn.melbenex.sdk.config;

import android.util.Pair;

import cn.melbenex.sdk.utils.JsonUtils;
import cn.melbenex.sdk.utils.TypeUtils;

import com.fenvevio.aclog.log.NGLog;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigStore {

    private static NGLog LOG = NGLog.createNGLog(ConfigStore.class.getName());

    private static class InstanceHolder {
        /**
         * The holder class defers building the singleton until the first getInstance call, and the
         * JVM's class initialization keeps that to one instance.
         */
        private static ConfigStore INSTANCE = new ConfigStore();
    }

    /**
     * These indexes also set lookup priority: higher indexes are searched first, so overrides beat
     * defaults.
     */
    private static final int INDEX_DEFAULT = 0;
    private static final int INDEX_OVERRIDE = 1;

    /**
     * A cached object is returned as it is for its key, whatever type the caller asks for on a
     * later call.
     */
    private Map<String, Object> cache = new ConcurrentHashMap<>();
    private Gson gson = JsonUtils.getGson();
    private final JsonObject[] jsonSlots = new JsonObject[2];

    public static interface ChangeListener {
        void onChanged();
    }

    private HashSet<ChangeListener> listeners = new HashSet<>();

    public static ConfigStore getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void addListener(ChangeListener listener) {
        if (listener == null) {
            return;
        }

        // The listener set is guarded by its own monitor. Because it is a HashSet, adding the same
        // listener twice registers it once.
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(ChangeListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Needs an accessible no-argument constructor. Any failure is logged and yields null, which
     * callers then do not cache.
     */
    private Object createInstance(Class<?> clazz) {

        try {
            return clazz.newInstance();
        } catch (Exception e) {
            LOG.w(e);
            return null;
        }
    }

    private Pair<JsonElement, JsonObject> findSlotEntry(String key) {
        JsonObject slot = null;
        JsonElement element = null;

        // Slots are searched overrides (1) first, then defaults (0). The first slot holding the key
        // wins.
        for (int i = jsonSlots.length - 1; i >= 0; i--) {
            JsonObject jo = jsonSlots[i];
            if (jo == null) {
                continue;
            }
            // A key stored with a JSON null value still matches here and hides the same key in the
            // defaults.
            element = jo.get(key);
            if (element != null) {
                slot = jo;
                break;
            }
        }

        return new Pair<>(element, slot);
    }

    private JsonElement findJsonElement(String key) {
        return findSlotEntry(key).first;
    }

    private <T> T getFromSlots(String key, Class<T> clazz) {
        final Pair<JsonElement, JsonObject> result = findSlotEntry(key);
        final JsonElement element = result.first;
        final JsonObject slot = result.second;

        // A key missing from both layers yields a fresh default-constructed object instead of
        // null.
        if (element == null) {
            return (T) createInstance(clazz);
        }

        // When the key holds an array, the whole slot object is deserialized into the class, not
        // the array. This way a class with a field of that name picks up the array.
        if (element.isJsonArray()) {
            return gson.fromJson(slot, clazz);
        } else {
            return gson.fromJson(element, clazz);
        }
    }

    /**
     * Only cached objects are dropped; the JSON layers stay, and the next read parses them again.
     */
    public void clearCache() {
        cache.clear();
    }

    public synchronized void setDefaults(JsonObject config) {
        // The cache is cleared and the layer swapped under the same lock that get and
        // getByAnnotation use, so no read sees an object parsed from the old layer. A listener
        // that calls back into the store can re-enter because the lock is reentrant.
        cache.clear();
        jsonSlots[INDEX_DEFAULT] = config;

        synchronized (listeners) {
            for (ChangeListener listener : listeners) {
                listener.onChanged();
            }
        }
    }

    public synchronized void setOverrides(JsonObject config) {
        cache.clear();
        jsonSlots[INDEX_OVERRIDE] = config;

        synchronized (listeners) {
            for (ChangeListener listener : listeners) {
                listener.onChanged();
            }
        }
    }

    public JsonObject getDefaults() {
        return jsonSlots[INDEX_DEFAULT];
    }

    /**
     * A null or empty key, or a null type, returns null rather than the default.
     */
    public synchronized <T> T get(String key, Type clazz, T defaultValue) {
        if (key == null || key.isEmpty()) {
            return null;
        }

        if (clazz == null) {
            return null;
        }

        // Only plain classes are checked here; parameterized types such as those from TypeToken
        // skip this check.
        if (clazz instanceof Class) {
            Class rawClass = (Class) clazz;
            if (!TypeUtils.isCollectionType(rawClass) && !TypeUtils.isBasicType(rawClass)) {
                return null;
            }
        }

        Object instance = cache.get(key);
        if (instance == null) {
            JsonElement jsonElement = findJsonElement(key);
            if (jsonElement == null) {
                // The default is returned only when neither layer has the key, and it is not
                // cached.
                return defaultValue;
            }
            instance = gson.fromJson(jsonElement, clazz);
            // A JSON null gives null, which the map cannot hold; it is returned uncached.
            if (instance != null) {
                cache.put(key, instance);
            }
        }

        return (T) instance;
    }

    public synchronized <T> T getByAnnotation(Class<T> pojoClz) {
        if (pojoClz == null) {
            return null;
        }

        // POJO lookups exclude basic and collection types, the opposite of the rule in get.
        if (TypeUtils.isBasicType(pojoClz) || TypeUtils.isCollectionType(pojoClz)) {
            return null;
        }

        final ConfigKey annotation = pojoClz.getAnnotation(ConfigKey.class);
        if (annotation == null) {
            return null;
        }

        final String key = annotation.key();
        Object instance = cache.get(key);
        if (instance == null) {
            instance = getFromSlots(key, pojoClz);
            // A null from a failed construction is not cached, so the next call tries again.
            if (instance != null) {
                cache.put(key, instance);
            }
        }
        return (T) instance;
    }
}
