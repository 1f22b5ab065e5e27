/*
 * Singleton that loads one vendor class per channel by reflection, keeps it in a map keyed by the
 * channel string as given, and routes the host's calls to it. init must have succeeded for a
 * channel before jsonCast or jsonSyncCall reach that channel; until then the calls are logged and
 * dropped. Lifecycle calls go to every vendor held.
 */
package com.torbenix.unisdk;

import android.app.Activity;

import com.torbenix.fenvevio.FenveVio;
import com.torbenix.fenvevio.utils.LogUtil;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The host's entry: each channel is the vendor com.torbenix.unisdk.<channel in lower case>.VendorSDK,
 * made anew by each init of that channel.
 */
public class SDKProxy {
    private static final String TAG = "SDKProxy";
    private static final SDKProxy sInstance = new SDKProxy();

    /**
     * A concurrent map, so it can be read on other threads while init adds to it. Keys keep the
     * caller's case while the class name is lower-cased, so "Foo" and "foo" load the same class as
     * two separate entries.
     */
    private final Map<String, SDKProxyBase> mVendors = new ConcurrentHashMap<>();

    public static SDKProxy getInstance() {
        return sInstance;
    }

    public void init(Activity activity, String channel, JSONObject config, InitListener listener,
                     SDKDelegate delegate) {
        // FenveVio is set before the lookup, so even a failed lookup leaves the activity held.
        FenveVio.getInstance().init(activity);
        // Locale.ROOT keeps the lower-casing independent of the device locale; for example, "Abc"
        // loads com.torbenix.unisdk.abc.VendorSDK.
        String className = "com.torbenix.unisdk." + channel.toLowerCase(Locale.ROOT) + ".VendorSDK";
        SDKProxyBase vendor;
        try {
            // Needs a no-argument constructor. A missing class, a constructor that throws, or a
            // class that is not an SDKProxyBase all land in the catch.
            vendor = (SDKProxyBase) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            LogUtil.e(TAG, "no vendor " + className + ": " + e);
            // On failure, any earlier vendor of this channel stays in the map.
            return;
        }
        // Stored before the vendor's init, so calls made from within vendorInit already find it. A
        // re-init replaces the old instance without calling its onDestroy.
        mVendors.put(channel, vendor);
        vendor.init(activity, config, listener, delegate);
    }

    public void jsonCast(String channel, String callType, String json, byte[] data) {
        SDKProxyBase vendor = mVendors.get(channel);
        if (vendor == null) {
            LogUtil.w(TAG, "jsonCast to a vendor not inited: " + channel);
            return;
        }
        vendor.jsonCast(callType, json, data);
    }

    public String jsonSyncCall(String channel, String callType, String json, byte[] data) {
        SDKProxyBase vendor = mVendors.get(channel);
        if (vendor == null) {
            LogUtil.w(TAG, "jsonSyncCall to a vendor not inited: " + channel);
            // Null for an unknown channel, the same as a vendor that does not override
            // jsonSyncCall.
            return null;
        }
        return vendor.jsonSyncCall(callType, json, data);
    }

    public void onResume(Activity activity) {
        for (SDKProxyBase vendor : mVendors.values()) {
            vendor.onResume(activity);
        }
    }

    public void onPause(Activity activity) {
        for (SDKProxyBase vendor : mVendors.values()) {
            vendor.onPause(activity);
        }
    }

    public void onDestroy(Activity activity) {
        for (SDKProxyBase vendor : mVendors.values()) {
            vendor.onDestroy(activity);
        }
    }
}
