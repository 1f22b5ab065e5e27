/*
 * Decides whether the app runs in an emulator. A flag set from outside, including through a JSON
 * message, wins over detection. Otherwise a native check is used, only below Android S and only
 * when its library loaded in the static block; then a scan for known emulator launcher packages. A
 * detected result is not stored, so each call repeats the checks, and any Throwable along the way
 * yields false.
 */
package com.torbenix.fenvevio.utils;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.torbenix.fenvevio.FenveVio;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.json.JSONObject;

/**
 * 用于检测当前环境是否为模拟器
 */
public class SimulatorUtil {
    private static final String TAG = "SimulatorUtil";
    /**
     * Launcher packages whose presence on the device is taken as a sign of an emulator.
     */
    private static final String[] PKG_NAMES = {
            "com.mumu.launcher",
            "com.blue.huang17.launcher",
            "cn.itools.vm.launcher",
            "com.bignox.launcher",
            "com.windroy.launcher",
            "com.microvirt.launcher",
            "com.microvirt.launcher2",
            "com.vphone.launcher",
            "com.bluestacks.home",
            "com.android.flysilkworm"
    };

    /**
     * Null means no override has been set; once set, detection is skipped for good.
     */
    private static Boolean isSimulatorFlag = null;
    private static boolean sLibraryLoaded = false;

    static {
        try {
            // Loaded once when the class initializes; on failure sLibraryLoaded stays false and
            // distinguishEmu is never called.
            System.loadLibrary("check_simu");
            sLibraryLoaded = true;
        } catch (Throwable e) {
            LogUtil.e(TAG, "load library check_match failed!");
        }
    }

    public static void setSimulatorFlagByLua(JSONObject data) {
        // A missing key reads as false, which still installs an override and disables detection.
        boolean isSimulator = data.optBoolean("is_simulator",false);
        LogUtil.i(TAG,"setSimulatorFlagByLua: " + isSimulator);

        setSimulatorFlag(isSimulator);
    }

    /**
     * Wraps only the native result as {"value": bool}, ignoring both the override and the package
     * scan.
     */
    public static JSONObject isSimulatorByCNative() {
        boolean isSimulator = detectSimulatorByCNative();
        LogUtil.i(TAG,"isSimulatorByCNative: " + isSimulator);
        JSONObject res = new JSONObject();
        try {
            res.put("value",isSimulator);
        } catch (Exception e) {
            LogUtil.e(TAG,"isSimulatorByNative failed:" + e.getMessage());
        }
        return res;
    }

    public static void setSimulatorFlag(boolean isSimulatorFlag) {
        SimulatorUtil.isSimulatorFlag = isSimulatorFlag;
    }

    public static boolean isSimulator() {
        try {
            if (isSimulatorFlag != null) {
                return isSimulatorFlag;
            }
            // The package scan runs only when the native check does not report an emulator.
            return detectSimulatorByCNative() || detectSimulatorByInstalledApp();
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage());
        }
        return false;
    }

    private static boolean detectSimulatorByCNative() {
        // C层判断设备是否为模拟器
        // Without the library there is no native answer, and the package scan decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && sLibraryLoaded) {
            return distinguishEmu() == 1;
        }else{
            return false;
        }
    }
    /**
     * Lists the network interfaces and returns true when any name contains "eth" in any case; a
     * SocketException gives false.
     */
    private boolean hasEthInterface() {
        Log.i(TAG, "begin");
        try {
            Enumeration < NetworkInterface > interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface nis = interfaces.nextElement();
                Log.i(TAG, nis.getName());
                if (nis.getName().toLowerCase().contains("eth")) {
                    Log.e(TAG, "dadada");
                    return true;
                }
            }
        } catch (SocketException ioException) {
            Log.e(TAG, "Get e data error.");
        }
        return false;
    }

    private static boolean detectSimulatorByInstalledApp() {
        // Without a current Activity there is no context for package lookups, so the scan reports
        // false.
        Activity ctx = FenveVio.getInstance().getCtx();
        if (ctx == null) {
            return false;
        }

        for (String pkgName : PKG_NAMES) {
            if (DeviceInfoUtil.hasPkgInstalled(ctx, pkgName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Implemented in the native library; only a return value of 1 is treated as an emulator.
     */
    private static native int distinguishEmu();
}
