/*
 * Eager singleton holding one heartbeat timer. start builds a single-thread daemon timer; each
 * tick calls the listener only while foreground is true, so ticks in the background pass without
 * sending.
 */
package cn.melbenex.sdk.core.upload;

import cn.melbenex.library.thread.threadpool.NGThreadPoolFactory;
import cn.melbenex.sdk.core.XDataSdkImpl;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Sends the heartbeat every config.heartTime ms while the app is in the foreground.
 */
public class UploadScheduler {
    private static final UploadScheduler sInstance = new UploadScheduler();

    private HeartbeatListener listener;
    private ScheduledExecutorService timer;
    /**
     * Volatile because onForeground and onBackground run on the caller's thread while the timer
     * thread reads it; it starts true, so beats go out before any state arrives.
     */
    private volatile boolean foreground = true;

    public static UploadScheduler getInstance() {
        return sInstance;
    }

    public void setHeartbeatListener(HeartbeatListener listener) {
        this.listener = listener;
    }

    /** (Re)starts the beat with the current heartTime. */
    public synchronized void start() {
        // Any earlier timer is stopped first, so repeated starts never leave two beats running.
        stop();
        // Read only here, so a later heartTime change takes effect at the next start; a period of
        // zero or less makes scheduleAtFixedRate throw.
        long period = XDataSdkImpl.getInstance().getConfig().heartTime;
        timer = Executors.newSingleThreadScheduledExecutor(NGThreadPoolFactory.daemonFactory("xdata-heartbeat"));
        // The first beat comes one period after start: with heartTime 30000, beats fall at 30 s,
        // 60 s, 90 s and so on.
        timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Copied to a local so that a concurrent setHeartbeatListener(null) cannot land
                // between the null check and the call.
                HeartbeatListener l = listener;
                if (foreground && l != null) {
                    l.sendHeartbeat();
                }
            }
        }, period, period, TimeUnit.MILLISECONDS);
    }

    public void onForeground() {
        foreground = true;
    }

    public void onBackground() {
        foreground = false;
    }

    public synchronized void stop() {
        if (timer != null) {
            // shutdownNow also interrupts a beat that is running at that moment.
            timer.shutdownNow();
            timer = null;
        }
    }
}
