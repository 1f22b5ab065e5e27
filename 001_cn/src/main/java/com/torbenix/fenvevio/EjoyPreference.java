/*
 * Reads and writes longs in one private SharedPreferences file of the application that FenveVio
 * holds. FenveVio must be initialized first, since getAppCtx is null before. A missing key reads
 * as 0, and setLong writes asynchronously with apply.
 */
package com.torbenix.fenvevio;

import android.content.Context;
import android.content.SharedPreferences;

public class EjoyPreference {
    private static final String PREF_NAME = "ejoy_preference";

    private static SharedPreferences prefs() {
        return FenveVio.getInstance().getAppCtx().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static long getLong(String key) {
        return prefs().getLong(key, 0);
    }

    public static void setLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }
}
