/*
 * Adds one set of lifecycle callbacks to the application and tracks started activities in an
 * identity set. It announces foreground when the set grows from empty to one, and background when
 * a stop leaves it empty. The callbacks are attached by the first registerCoverageListener that
 * finds FenveVio holding an activity. Listeners registered before that are kept, but hear nothing
 * until a later registration attaches the callbacks.
 */
package com.torbenix.fenvevio;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells listeners when the app goes to the background or comes back, by keeping the started
 * activities of the application that FenveVio holds: the first one started is foreground, and a
 * stop that leaves none started (an activity started before registration too) is background.
 */
public class CoverageChecker {

    public interface CoverageListener {
        void onEnterBackground();

        void onEnterForeground();
    }

    /**
     * Copy-on-write, so the callbacks loop over a snapshot while registrations add to it.
     */
    private static final List<CoverageListener> sListeners = new CopyOnWriteArrayList<>();
    private static Application sApplication;
    /**
     * Activities are matched by reference, never by equals; the set has no lock of its own and is
     * touched only from the lifecycle callbacks.
     */
    private static final Set<Activity> sStarted = Collections.newSetFromMap(new IdentityHashMap<Activity, Boolean>());

    public static void registerCoverageListener(CoverageListener listener) {
        Application app = (Application) FenveVio.getInstance().getAppCtx();
        // Compared by reference, so the same application never gets the callbacks twice.
        if (app != null && app != sApplication) {
            sApplication = app;
            app.registerActivityLifecycleCallbacks(sCallbacks);
        }
        // Duplicate listeners are kept, and each copy is called.
        sListeners.add(listener);
    }

    private static final Application.ActivityLifecycleCallbacks sCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            // add returns false for an activity already in the set, so a repeated start never
            // reports foreground twice; size 1 means it is the only started one.
            if (sStarted.add(activity) && sStarted.size() == 1) {
                for (CoverageListener listener : sListeners) {
                    listener.onEnterForeground();
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // remove does nothing for an activity the set does not hold, so once the set is empty,
            // each further stop reports background again.
            sStarted.remove(activity);
            if (sStarted.isEmpty()) {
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
