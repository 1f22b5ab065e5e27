/*
 * Process-wide singleton holding the last activity passed to init. getAppCtx derives the
 * application context from that activity and is null until init has run.
 */
package com.torbenix.fenvevio;

import android.app.Activity;
import android.content.Context;

/**
 * Holds the host's current activity for the utilities that need one.
 */
public class FenveVio {
    private static final FenveVio sInstance = new FenveVio();

    private Activity mActivity;

    public static FenveVio getInstance() {
        return sInstance;
    }

    public void init(Activity activity) {
        // Each call replaces the held activity; SDKProxy.init calls this before loading a vendor.
        mActivity = activity;
    }

    public Activity getCtx() {
        return mActivity;
    }

    public Context getAppCtx() {
        return mActivity == null ? null : mActivity.getApplicationContext();
    }
}
