/*
 * Keeps the application context in a static for code that has no context at hand. Every other
 * method reads that field, so setContext must run first: getContext returns null before it, and
 * the other calls throw.
 */
package cn.melbenex.sdk.utils;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

public class AppContextHolder {
    private static Context sContext;

    public static void setContext(Context context) {
        // Keeps the application context rather than the one passed, so an activity is not held
        // after it ends; a null argument throws.
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }

    public static ActivityManager getActivityManager() {
        return (ActivityManager) sContext.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Registers for system broadcasts, which come from outside the app.
     */
    public static void registerReceiver(BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The overload that takes a flag exists from API 33 on; older releases use the
        // two-argument call.
        if (Build.VERSION.SDK_INT >= 33) {
            sContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            sContext.registerReceiver(receiver, filter);
        }
    }
}
