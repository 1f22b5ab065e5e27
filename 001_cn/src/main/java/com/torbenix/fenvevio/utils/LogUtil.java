/*
 * Static pass-throughs to android.util.Log by level. Only i and w have a one-argument form; d and
 * e always need a tag.
 */
package com.torbenix.fenvevio.utils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log; the one-argument forms log under the default tag.
 */
public class LogUtil {
    private static final String TAG = "fenvevio";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void w(String msg) {
        w(TAG, msg);
    }
}
