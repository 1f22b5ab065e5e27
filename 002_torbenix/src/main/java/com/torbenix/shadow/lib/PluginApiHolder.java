/*
 * Holds one process-wide binder in a volatile field, so a read on any thread sees the latest
 * clear.
 */
package com.torbenix.shadow.lib;

import android.os.IBinder;

/**
 * The binder of the plug-in's API, when one was handed over.
 */
public class PluginApiHolder {
    private static volatile IBinder sPluginApiBinder;

    public static IBinder getPluginApiBinder() {
        return sPluginApiBinder;
    }

    public static void clear() {
        sPluginApiBinder = null;
    }
}
