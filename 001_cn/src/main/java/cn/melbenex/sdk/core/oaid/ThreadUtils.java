/*
 * Gives the SDK one serial executor, created when the class loads and never shut down. A task that
 * throws does not stop later ones, because the executor replaces its thread.
 */
package cn.melbenex.sdk.core.oaid;

import cn.melbenex.library.thread.threadpool.NGThreadPoolFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared background thread: tasks run one after another, in the order given.
 */
public class ThreadUtils {
    private static final ExecutorService sExecutor =
            Executors.newSingleThreadExecutor(NGThreadPoolFactory.daemonFactory("xdata-serial"));

    public static void execute(Runnable task) {
        sExecutor.execute(task);
    }
}
