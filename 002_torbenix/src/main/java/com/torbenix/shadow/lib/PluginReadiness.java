/*
 * Keeps a thread-safe set of names backed by a ConcurrentHashMap. markPluginReady fills it and the
 * two clear methods empty it, so a name stays ready until one of them removes it.
 */
package com.torbenix.shadow.lib;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The plug-ins whose preload finished, by name.
 */
public class PluginReadiness {
    private static final Set<String> sReady = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public static boolean isPluginReady(String pluginName) {
        // A null name is answered false before the set is touched, since a set backed by
        // ConcurrentHashMap throws on a null lookup.
        return pluginName != null && sReady.contains(pluginName);
    }

    public static void markPluginReady(String pluginName) {
        sReady.add(pluginName);
    }

    public static void clearPluginReady(String pluginName) {
        sReady.remove(pluginName);
    }

    public static void clearAll() {
        sReady.clear();
    }
}
