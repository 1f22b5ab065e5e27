/*
 * Keeps the app id, the game id and the event source in statics filled by init, and reads
 * orientation and version values from Android on demand. init overwrites a field only with a
 * non-empty value, so an update may carry just the fields that changed; unlike RoleInfoProvider,
 * nothing here can clear a field.
 */
package cn.melbenex.sdk.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import cn.melbenex.sdk.export.InitParam;
import cn.melbenex.sdk.utils.AppContextHolder;

/**
 * The game's ids from the InitParam; bizSrc is the event source.
 */
public class AppInfo {
    /**
     * These fields start as "", so the getters never return null before init.
     */
    private static String appId = "";
    private static String gameId = "";
    private static String source = "";

    public static String getAppId() {
        return appId;
    }

    public static String getGameId() {
        return gameId;
    }

    public static String getSource() {
        return source;
    }

    /**
     * Returns the same value as getSource.
     */
    public static String getSrc() {
        return source;
    }

    public static void init(Context context, InitParam param) {
        // A null param is logged and changes nothing.
        if (param == null) {
            LogUtils.log("AppInfo", "InitParam is null");
            return;
        }
        if (!TextUtils.isEmpty(param.appId)) {
            appId = param.appId;
        }
        if (!TextUtils.isEmpty(param.gameId)) {
            gameId = param.gameId;
        }
        if (!TextUtils.isEmpty(param.bizSrc)) {
            source = param.bizSrc;
        }
    }

    public static String getOrientation() {
        Context context = AppContextHolder.getContext();
        if (context == null) {
            return "";
        }
        int orientation = context.getResources().getConfiguration().orientation;
        // ORIENTATION_UNDEFINED, or any value other than landscape, is reported as "portrait".
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // On API 28 and later getLongVersionCode includes the major part in its high bits, so
            // it can differ from versionCode; older releases have only the int.
            return String.valueOf(Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode);
        } catch (Exception e) {
            return "";
        }
    }
}
