/*
 * Stand-in for the Tencent Shadow plug-in framework (not served by any registry).
 */
package com.tencent.shadow.dynamic.host;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/** The service of the plug-in process; the host binds to it. */
public class PluginProcessService extends Service {
    private final Binder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        // A bare Binder; Shadow's service returns a binder that serves the plug-in loading calls.
        return binder;
    }
}
