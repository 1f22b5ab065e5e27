/*
 * Stand-in for the Tencent Shadow plug-in framework (not served by any registry).
 */
package com.tencent.shadow.dynamic.host;

import android.content.Context;

import com.tencent.shadow.core.common.LoggerFactory;

/**
 * Puts the plug-in runtime back after the plug-in process restarts. The runtime here is part of
 * the host, so there is nothing to load again: it only notes the process it recovered.
 */
public class DynamicRuntime {
    private static volatile String sRecoveredPackage;

    public static boolean recoveryRuntime(Context context) {
        sRecoveredPackage = context.getPackageName();
        LoggerFactory.getLogger(DynamicRuntime.class).info("runtime recovered for " + sRecoveredPackage);
        // Always true here; Shadow's returns false when there is no saved runtime to load.
        return true;
    }
}
