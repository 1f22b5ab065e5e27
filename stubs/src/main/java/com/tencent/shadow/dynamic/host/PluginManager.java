/*
 * Stand-in for the Tencent Shadow plug-in framework (not served by any registry).
 */
package com.tencent.shadow.dynamic.host;

import android.content.Context;
import android.os.Bundle;

public interface PluginManager {
    void enter(Context context, long fromId, Bundle bundle, EnterCallback callback);
}
