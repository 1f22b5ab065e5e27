/*
 * Maps the host's resume and pause onto the SDK's foreground state through XDataSdkImpl.
 */
package cn.melbenex.sdk.oaid;

import cn.melbenex.sdk.core.XDataSdkImpl;
import cn.melbenex.sdk.foreground.ForegroundMonitor;

/**
 * Tells the SDK of the host's resume and pause; it starts in the foreground.
 */
public class LifecycleTracker {
    public static void init() {
        // Reports foreground at once, so the state is set before the first pause arrives.
        onResume();
    }

    public static void onResume() {
        XDataSdkImpl.getInstance().setForegroundState(ForegroundMonitor.STATE_FOREGROUND);
    }

    public static void onPause() {
        XDataSdkImpl.getInstance().setForegroundState(ForegroundMonitor.STATE_BACKGROUND);
    }
}
