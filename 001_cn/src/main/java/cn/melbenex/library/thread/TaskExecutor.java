/*
 * Keeps one lazily built scheduled pool of four daemon "ng-task" threads in a static field. Every
 * submit goes through the synchronized executor(), so concurrent first calls still create only one
 * pool.
 */
package cn.melbenex.library.thread;

import cn.melbenex.library.thread.threadpool.NGThreadPoolFactory;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks now or after a delay on a shared pool; after shutdown the next task starts a new
 * pool. Shutdown lets running tasks end and drops the delayed ones.
 */
public class TaskExecutor {
    private static ScheduledThreadPoolExecutor sExecutor;

    private static synchronized ScheduledThreadPoolExecutor executor() {
        if (sExecutor == null) {
            sExecutor = new ScheduledThreadPoolExecutor(4, NGThreadPoolFactory.daemonFactory("ng-task"));
        }
        return sExecutor;
    }

    public static void executeTask(Runnable task) {
        executor().execute(task);
    }

    public static void scheduleTask(long delayMs, Runnable task) {
        // A delayMs of zero or less runs the task as soon as a thread is free, as
        // ScheduledThreadPoolExecutor treats such delays as zero.
        executor().schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }

    public static synchronized void shutdown() {
        if (sExecutor != null) {
            // Must come before shutdown(): the policy is read when shutdown runs to decide whether
            // queued delayed tasks still fire.
            sExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
            sExecutor.shutdown();
            sExecutor = null;
        }
    }
}
