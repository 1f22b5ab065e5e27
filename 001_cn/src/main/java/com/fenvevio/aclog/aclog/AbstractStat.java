/*
 * Hooks that a statistics driver implements: send and flush do the work, and the three interval
 * getters supply its timings.
 */
package com.fenvevio.aclog.aclog;

/**
 * What StatService drives: intervals are in milliseconds.
 */
public abstract class AbstractStat {
    /** Uploads at most count stored lines. */
    public abstract void send(int count);

    public abstract int logFlushInterval();

    public abstract int lowPrioritySendInterval();

    public abstract int highPrioritySendInterval();

    /** Moves the cached lines into the store. */
    public abstract void flush();
}
