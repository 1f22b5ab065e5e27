package cn.melbenex.library.thread;

import cn.melbenex.library.thread.threadpool.NGThreadPoolFactory;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks now or after a delay on a shared pool; after shutdown the next task starts a new
 * pool.
 */
public class TaskExecutor {
    private static ScheduledExecutorService sExecutor;

    private static synchronized ScheduledExecutorService executor() {
        if (sExecutor == null) {
            sExecutor = Executors.newScheduledThreadPool(4, NGThreadPoolFactory.daemonFactory("ng-task"));
        }
        return sExecutor;
    }

    public static void executeTask(Runnable task) {
        executor().execute(task);
    }

    public static void scheduleTask(long delayMs, Runnable task) {
        executor().schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }

    public static synchronized void shutdown() {
        if (sExecutor != null) {
            sExecutor.shutdownNow();
            sExecutor = null;
        }
    }
}
