/*
 * Supplies named daemon thread factories for the SDK's executors, and one process-wide cached pool
 * built on first use.
 */
package cn.melbenex.library.thread.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NGThreadPoolFactory {
    private static ExecutorService sGlobalThreadPool;

    /** Daemon threads, so pending work never keeps the process alive. */
    public static ThreadFactory daemonFactory(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // Every thread from one factory gets the same name; no counter tells them apart.
                Thread thread = new Thread(r, name);
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    /**
     * Synchronized so concurrent first callers share one pool; a cached pool makes threads on
     * demand and reuses idle ones.
     */
    public static synchronized ExecutorService getGlobalThreadPool() {
        if (sGlobalThreadPool == null) {
            sGlobalThreadPool = Executors.newCachedThreadPool(daemonFactory("ng-global"));
        }
        return sGlobalThreadPool;
    }
}
