/*
 * Base class that stores the activity and init listener, then hands setup to vendorInit. A
 * subclass reports readiness through onVendorInitSuccess, which calls the stored listener. The
 * lifecycle hooks and jsonSyncCall have empty defaults, while jsonCast and the name and version
 * getters must be written by each vendor.
 */
package com.torbenix.unisdk;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

/**
 * One vendor behind SDKProxy: the host's calls arrive as a call type with JSON.
 */
public abstract class SDKProxyBase {
    private Activity mActivity;
    private InitListener mInitListener;

    public void init(Activity activity, JSONObject config, InitListener listener, SDKDelegate delegate) {
        mActivity = activity;
        mInitListener = listener;
        // A null config becomes an empty object, so vendorInit never receives null.
        vendorInit(activity, config != null ? config : new JSONObject(), listener, delegate);
    }

    protected abstract void vendorInit(Activity activity, JSONObject config, InitListener listener,
                                       SDKDelegate delegate);

    /**
     * Does nothing when no listener was given to init.
     */
    protected void onVendorInitSuccess() {
        if (mInitListener != null) {
            mInitListener.onSuccess();
        }
    }

    public Activity getActivity() {
        return mActivity;
    }

    public Context getAppContext() {
        // Valid only after init; before then mActivity is null.
        return mActivity.getApplicationContext();
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public abstract void jsonCast(String callType, String json, byte[] data);

    public String jsonSyncCall(String callType, String json, byte[] data) {
        return null;
    }

    public abstract String getSDKName();

    public abstract String getSDKVersionName();
}
