/*
 * Store contract: insert adds a batch, queryOldest and delete take rows out by id, and
 * removeBefore and keepNewest trim by age or count. DefaultAcLogDao implements it with SQLite.
 */
package com.fenvevio.aclog.aclog;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The store of log lines, each with the time it was stored; row ids grow with age.
 */
public interface IAcLogPersist {
    void insert(List<String> lines);

    int getCount();

    /** At most limit of the oldest rows, id to line, oldest first. */
    Map<Long, String> queryOldest(int limit);

    void delete(Collection<Long> ids);

    /** Drops the rows stored before the given time (ms). */
    void removeBefore(long timeMillis);

    /** Drops the oldest rows beyond the newest limit. */
    void keepNewest(int limit);

    /**
     * DefaultAcLogDao satisfies this with SQLiteOpenHelper.close().
     */
    void close();
}
