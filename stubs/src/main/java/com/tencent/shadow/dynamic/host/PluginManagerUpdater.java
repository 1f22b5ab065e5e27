/*
 * Stand-in for the Tencent Shadow plug-in framework (not served by any registry).
 */
package com.tencent.shadow.dynamic.host;

import java.io.File;
import java.util.concurrent.Future;

/** Where the manager apk comes from. */
public interface PluginManagerUpdater {
    boolean wasUpdating();

    File getLatest();

    Future<File> update();
}
