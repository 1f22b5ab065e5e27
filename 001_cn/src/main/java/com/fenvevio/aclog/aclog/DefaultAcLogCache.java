/*
 * Buffers lines in memory and moves them to the store in one batch on persist(). Both methods hold
 * the cache's lock, so no line added during a persist is cleared without being saved.
 */
package com.fenvevio.aclog.aclog;

import java.util.ArrayList;
import java.util.List;

public class DefaultAcLogCache implements IAcLogCache {
    private final IAcLogPersist persist;
    private final List<String> lines = new ArrayList<>();

    public DefaultAcLogCache(IAcLogPersist persist) {
        this.persist = persist;
    }

    @Override
    public synchronized void add(String line) {
        lines.add(line);
    }

    @Override
    public synchronized void persist() {
        if (lines.isEmpty()) {
            return;
        }
        persist.insert(new ArrayList<>(lines));
        // Reached only after insert returns, so if insert throws, the lines stay here for the next
        // persist.
        lines.clear();
    }
}
