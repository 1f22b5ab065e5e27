package com.torbenix.fenvevio;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells listeners when the app goes to the background or comes back, by counting the started
 * activities of the application that FenveVio holds: 0 to 1 is foreground, 1 to 0 background.
 */
public class CoverageChecker {

    public interface CoverageListener {
        void onEnterBackground();

        void onEnterForeground();
    }

    private static final List<CoverageListener> sListeners = new CopyOnWriteArrayList<>();
    private static Application sApplication;
    private static int sStartedCount = 0;

    public static void registerCoverageListener(CoverageListener listener) {
        Application app = (Application) FenveVio.getInstance().getAppCtx();
        if (app != null && app != sApplication) {
            sApplication = app;
            app.registerActivityLifecycleCallbacks(sCallbacks);
        }
        sListeners.add(listener);
    }

    private static final Application.ActivityLifecycleCallbacks sCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            if (++sStartedCount == 1) {
                for (CoverageListener listener : sListeners) {
                    listener.onEnterForeground();
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (sStartedCount > 0 && --sStartedCount == 0) {
                for (CoverageListener listener : sListeners) {
                    listener.onEnterBackground();
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };
}
