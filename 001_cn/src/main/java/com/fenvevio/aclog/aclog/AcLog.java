/*
 * Joins four parts: an appender that turns fields into a line, a cache for new lines, a store of
 * rows keyed by id, and a report that sends lines. commit and uploadNow produce lines;
 * triggerPersist moves the cache into the store and trims it; upload sends the oldest rows and
 * deletes them on success. upload and triggerPersist share the object lock, so store work on one
 * AcLog never overlaps.
 */
package com.fenvevio.aclog.aclog;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * The log store: committed lines wait in the cache, are persisted, and are uploaded oldest first.
 * Rows leave the store only after the server took them.
 */
public class AcLog {
    /**
     * How long upload waits for the server's answer before giving up; the rows then stay in the
     * store for a later upload.
     */
    private static final long UPLOAD_WAIT_SECONDS = 60;

    private final IAcLogCache cache;
    private final IAcLogPersist persist;
    private final IAcLogReport report;
    private final IAcLogAppender appender;
    private Executor uploadAsyncExecutor;
    /**
     * -1 until setAcGroupId is called; AcLog itself only stores the value.
     */
    private long acGroupId = -1;
    /**
     * Default keep time of 7 days, which is 604,800,000 ms.
     */
    private long logExpiredTimeMillis = 7L * 24 * 60 * 60 * 1000;
    /**
     * Store cap applied by triggerPersist: only the newest 10000 rows survive.
     */
    private int persistLogLimitCount = 10000;
    /**
     * Per-upload cap: with this default, upload(200) sends at most 50 rows.
     */
    private int uploadLogOnceLimitCount = 50;

    public AcLog(IAcLogCache cache, IAcLogPersist persist, IAcLogReport report, IAcLogAppender appender) {
        this.cache = cache;
        this.persist = persist;
        this.report = report;
        this.appender = appender;
    }

    /** Stores the line of an item; a high-priority one asks StatService for an early send. */
    public void commit(Map<String, String> fields, boolean highPriority) {
        cache.add(appender.append(fields));
        if (highPriority) {
            StatService.onHighPriorityCommitted();
        }
    }

    /** Sends the line of an item at once; it is stored when that fails. */
    public void uploadNow(Map<String, String> fields) {
        final String line = appender.append(fields);
        report.upload(line, new IAcLogReportListener() {
            @Override
            public void onUploadSuccess() {
            }

            @Override
            public void onUploadFailed(Exception e) {
                // The line was never stored, so on failure it enters the cache and goes out with a
                // later upload; on success nothing more is needed.
                cache.add(line);
            }
        });
    }

    public synchronized void triggerPersist() {
        cache.persist();
        // Trimming comes after the cache is persisted, so the new rows are counted and the store
        // holds at most the cap.
        persist.keepNewest(persistLogLimitCount);
    }

    public void triggerRemoveExpires() {
        // With the default keep time, this drops every row stored more than 7 days ago.
        persist.removeBefore(System.currentTimeMillis() - logExpiredTimeMillis);
    }

    /**
     * Persists the cache, then uploads at most min(uploadCount, the upload limit) oldest rows and
     * waits for the answer; the rows are deleted only when the upload succeeded.
     */
    public synchronized void upload(int uploadCount) {
        triggerPersist();
        final Map<Long, String> rows = persist.queryOldest(Math.min(uploadCount, uploadLogOnceLimitCount));
        // When nothing is stored, no request is sent.
        if (rows.isEmpty()) {
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        report.upload(rows.values(), new IAcLogReportListener() {
            @Override
            public void onUploadSuccess() {
                // Deletes exactly the ids that were sent, so rows added meanwhile survive.
                persist.delete(rows.keySet());
                done.countDown();
            }

            @Override
            public void onUploadFailed(Exception e) {
                done.countDown();
            }
        });
        try {
            // Blocks the caller, still holding the lock, until the report answers or 60 s pass; a
            // timeout leaves the rows in the store.
            done.await(UPLOAD_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller's thread still sees the interruption.
            Thread.currentThread().interrupt();
        }
    }

    public void uploadAsync(final int uploadCount) {
        // setUploadAsyncExecutor must be called first; with no executor set, this call throws.
        uploadAsyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                upload(uploadCount);
            }
        });
    }

    public void setUploadAsyncExecutor(Executor executor) {
        this.uploadAsyncExecutor = executor;
    }

    public void setAcGroupId(long acGroupId) {
        this.acGroupId = acGroupId;
    }

    public long getAcGroupId() {
        return acGroupId;
    }

    public void setLogExpiredTimeMillis(long millis) {
        this.logExpiredTimeMillis = millis;
    }

    public void setPersistLogLimitCount(int limitCount) {
        this.persistLogLimitCount = limitCount;
    }

    public void setUploadLogOnceLimitCount(int limitCount) {
        this.uploadLogOnceLimitCount = limitCount;
    }

    public IAcLogCache getAcLogCache() {
        return cache;
    }

    public IAcLogPersist getAcLogPersist() {
        return persist;
    }

    public IAcLogReport getAcLogReport() {
        return report;
    }

    public IAcLogAppender getAcLogAppender() {
        return appender;
    }
}
