/*
 * Keeps a static list of AbstractStat objects and one single-thread scheduler. startStat creates
 * the scheduler and schedules every registered stat, registerStat schedules late arrivals only
 * while the scheduler runs, and stopStat discards it. All tasks share one thread, so the flushes
 * and sends of different stats never overlap. Shared state is guarded by the class lock, and the
 * copy-on-write list gives every loop over it a fixed snapshot.
 */
package com.fenvevio.aclog.aclog;

import android.content.Context;
import android.util.Log;

import cn.melbenex.library.thread.threadpool.NGThreadPoolFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Drives the registered stats on one timer thread: flush() every logFlushInterval(), send() every
 * lowPrioritySendInterval(), and once highPrioritySendInterval() after a high-priority line is
 * committed. Registrations outlive stopStat, so the next startStat drives them again.
 */
public class StatService {
    private static final String TAG = "StatService";
    /** send() takes every stored line; the store's upload limit caps it. */
    private static final int SEND_ALL = Integer.MAX_VALUE;

    private static final List<AbstractStat> sStats = new CopyOnWriteArrayList<>();
    private static ScheduledExecutorService sTimer;
    /**
     * True from scheduling a high-priority round until the first of its tasks runs, so a burst of
     * commits yields one round.
     */
    private static boolean sHighPrioritySendPending;

    public static synchronized void startStat(Context context) {
        // A second start does nothing, so tasks are never scheduled twice on one timer.
        if (sTimer != null) {
            return;
        }
        sTimer = Executors.newSingleThreadScheduledExecutor(NGThreadPoolFactory.daemonFactory("aclog-stat"));
        for (AbstractStat stat : sStats) {
            schedule(stat);
        }
    }

    public static synchronized void registerStat(AbstractStat stat) {
        sStats.add(stat);
        // Scheduled here only while running; otherwise the next startStat picks the stat up from
        // the list. Registering the same stat twice schedules it twice.
        if (sTimer != null) {
            schedule(stat);
        }
    }

    public static synchronized void stopStat() {
        if (sTimer != null) {
            // shutdownNow cancels the pending periodic and one-shot tasks and interrupts a running
            // one.
            sTimer.shutdownNow();
            sTimer = null;
        }
        // Reset because a cancelled task can no longer clear the flag, and the first commit after
        // a restart must be able to schedule a send.
        sHighPrioritySendPending = false;
    }

    /** Called when a high-priority line is committed: one send follows soon, not one per line. */
    public static synchronized void onHighPriorityCommitted() {
        // Ignored while stopped, and while a round is already pending.
        if (sTimer == null || sHighPrioritySendPending) {
            return;
        }
        sHighPrioritySendPending = true;
        // One delayed task per stat, each after that stat's own highPrioritySendInterval.
        for (final AbstractStat stat : sStats) {
            sTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    synchronized (StatService.class) {
                        // Cleared under the class lock before the send, so a commit arriving
                        // during the send schedules a new round instead of being folded into this
                        // one.
                        sHighPrioritySendPending = false;
                    }
                    flushAndSend(stat);
                }
            }, stat.highPrioritySendInterval(), TimeUnit.MILLISECONDS);
        }
    }

    private static void schedule(final AbstractStat stat) {
        // Fixed delay: each run is timed from the end of the previous one, so a slow flush pushes
        // later runs back instead of stacking them.
        sTimer.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // The catch keeps the task alive, since an exception escaping a periodic task
                // would cancel all its later runs.
                try {
                    stat.flush();
                } catch (Exception e) {
                    Log.w(TAG, "flush failed", e);
                }
            }
        }, stat.logFlushInterval(), stat.logFlushInterval(), TimeUnit.MILLISECONDS);
        // Same fixed-delay scheme for the regular send; flushAndSend catches its own exceptions.
        sTimer.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                flushAndSend(stat);
            }
        }, stat.lowPrioritySendInterval(), stat.lowPrioritySendInterval(), TimeUnit.MILLISECONDS);
    }

    /**
     * Flush comes first, so what it moves is in place before send runs. If flush throws, send is
     * skipped for this run and the error is logged.
     */
    private static void flushAndSend(AbstractStat stat) {
        try {
            stat.flush();
            stat.send(SEND_ALL);
        } catch (Exception e) {
            Log.w(TAG, "send failed", e);
        }
    }
}
