/*
 * Serves a manager apk that never changes: the file is reported only while it exists, and an
 * update finishes at once with the same file.
 */
package com.torbenix.shadow.host;

import com.tencent.shadow.dynamic.host.PluginManagerUpdater;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * The manager apk at a fixed path; there is nothing to update.
 */
public class FixedPathPmUpdater implements PluginManagerUpdater {
    private final File apk;

    public FixedPathPmUpdater(File apk) {
        this.apk = apk;
    }

    @Override
    public boolean wasUpdating() {
        return false;
    }

    @Override
    public File getLatest() {
        // Existence is checked on every call, so a file removed later gives null.
        return apk.exists() ? apk : null;
    }

    @Override
    public Future<File> update() {
        // The future is already done and holds the file even when it does not exist.
        return CompletableFuture.completedFuture(apk);
    }
}
