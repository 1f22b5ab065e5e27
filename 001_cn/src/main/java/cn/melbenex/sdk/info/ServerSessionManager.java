/*
 * Eager singleton that counts uploads for this run. Counter updates hold the object lock. After
 * each success or failure, a snapshot is built under the lock and handed to the listeners outside
 * it, so a listener's own work never blocks counting.
 */
package cn.melbenex.sdk.info;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counts the uploads of this run and the rows of the store; after each upload it hands the counts
 * to the listeners.
 */
public class ServerSessionManager {
    private static final ServerSessionManager sInstance = new ServerSessionManager();

    /**
     * Copy-on-write so commitStatInfo can iterate while another thread adds a listener.
     */
    private final List<SdkEventListener> listeners = new CopyOnWriteArrayList<>();
    private int uploadStart;
    private int uploadSuccess;
    private int uploadFailed;
    private int expiredRemoved;
    private int persistedCount;

    public static ServerSessionManager getInstance() {
        return sInstance;
    }

    public void addListener(SdkEventListener listener) {
        // A listener added twice, judged by equals, is kept once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void onUploadStart() {
        // Only counts; unlike success and failure, it reports nothing to the listeners.
        uploadStart++;
    }

    public void onUploadSuccess() {
        synchronized (this) {
            uploadSuccess++;
        }
        commitStatInfo();
    }

    public void onUploadFailed() {
        synchronized (this) {
            uploadFailed++;
        }
        commitStatInfo();
    }

    public synchronized void onExpiredRemoved(int count) {
        // Adds up across calls, while setPersistedCount replaces its value.
        expiredRemoved += count;
    }

    public synchronized void setPersistedCount(int count) {
        persistedCount = count;
    }

    private void commitStatInfo() {
        JSONObject stat = new JSONObject();
        synchronized (this) {
            try {
                // Counts go in as strings, so 3 becomes "3", as SdkEventListener expects.
                stat.put("uploadStart", String.valueOf(uploadStart));
                stat.put("uploadSuccess", String.valueOf(uploadSuccess));
                stat.put("uploadFailed", String.valueOf(uploadFailed));
                stat.put("expiredRemoved", String.valueOf(expiredRemoved));
                stat.put("persistedCount", String.valueOf(persistedCount));
            } catch (JSONException ignored) {
            }
        }
        for (SdkEventListener listener : listeners) {
            listener.commitStatInfo(stat.toString());
        }
    }
}
