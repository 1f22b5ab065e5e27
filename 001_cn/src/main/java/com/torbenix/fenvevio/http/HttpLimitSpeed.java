/*
 * One byte counter shared by all callers: receiveBytes adds to it, checkSleep rolls the window
 * over and decides the wait, and setLimit restarts the window with an empty count. A kps of zero
 * or less turns pacing off.
 */
package com.torbenix.fenvevio.http;

/**
 * Paces downloads: within each window of intervalSeconds at most kps KiB per second may arrive.
 * checkSleep gives the milliseconds left in the current window once its bytes are used up; bytes
 * beyond a window's share are carried into the next.
 */
public class HttpLimitSpeed {
    private static final HttpLimitSpeed sInstance = new HttpLimitSpeed();

    private double kpsLimit = 0;
    private long intervalMs = 1000;
    private long windowStart = 0;
    private long windowBytes = 0;

    public static HttpLimitSpeed getInstance() {
        return sInstance;
    }

    public synchronized void setLimit(double kps, float intervalSeconds) {
        kpsLimit = kps;
        // Non-positive intervals fall back to one second; for example, 0.5 gives 500 ms.
        intervalMs = intervalSeconds > 0 ? (long) (intervalSeconds * 1000) : 1000;
        windowStart = System.currentTimeMillis();
        windowBytes = 0;
    }

    public synchronized void receiveBytes(int priority, int n) {
        windowBytes += n;
    }

    public synchronized long checkSleep(int priority, boolean beforeRead) {
        if (kpsLimit <= 0) {
            return 0;
        }
        long now = System.currentTimeMillis();
        // Bytes allowed per window. For example, 100 kps over 1000 ms is 102400 bytes, and over
        // 500 ms it is 51200.
        double allowed = kpsLimit * 1024 * intervalMs / 1000;
        if (now - windowStart >= intervalMs) {
            windowStart = now;
            // What a read took beyond the window's share counts in the next window.
            windowBytes = (long) Math.max(0, windowBytes - allowed);
        }
        if (windowBytes < allowed) {
            return 0;
        }
        // Example: with 102400 allowed and 110000 counted 300 ms into the window, the wait is 700
        // ms. At rollover, 7600 bytes carry into the next window.
        return windowStart + intervalMs - now;
    }
}
