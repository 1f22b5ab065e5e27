/*
 * Reads channel values from the app's manifest meta-data and checks whether a package is
 * installed. Each call asks PackageManager anew, with nothing cached. Failures become false or an
 * empty string.
 */
package com.torbenix.fenvevio.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class DeviceInfoUtil {
    private static final String TAG = "DeviceInfoUtil";

    public static boolean hasPkgInstalled(Context context, String pkgName) {
        try {
            // Flag 0 asks for the bare package info. Only NameNotFoundException means "not
            // installed"; any other exception propagates to the caller.
            context.getPackageManager().getPackageInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getDSChannelId(Context context) {
        return getMetaData(context, "DS_CHANNEL_ID");
    }

    public static String getDSSubChannelId(Context context) {
        return getMetaData(context, "DS_SUB_CHANNEL_ID");
    }

    public static String getDSChannelBrand(Context context) {
        return getMetaData(context, "DS_CHANNEL_BRAND");
    }

    /**
     * The application's manifest meta-data value as text, "" when absent.
     */
    private static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null && metaData.get(key) != null) {
                // String.valueOf also covers non-text meta-data: an integer value in the manifest,
                // such as 12, comes back as "12".
                return String.valueOf(metaData.get(key));
            }
        } catch (Exception e) {
            // A failure is logged and then gives "" just like a missing key, so callers cannot
            // tell the two apart.
            LogUtil.w(TAG, "getMetaData " + key + " failed: " + e.getMessage());
        }
        return "";
    }
}
