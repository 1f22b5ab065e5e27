/*
 * Write side of the in-memory buffer; DefaultAcLogCache implements it over an IAcLogPersist.
 */
package com.fenvevio.aclog.aclog;

/**
 * Lines kept in memory until they are persisted.
 */
public interface IAcLogCache {
    void add(String line);

    /** Moves every cached line into the store. */
    void persist();
}
