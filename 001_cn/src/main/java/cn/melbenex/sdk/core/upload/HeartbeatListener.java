/*
 * Callback that UploadScheduler calls on its timer thread at each beat sent while the app is in
 * the foreground.
 */
package cn.melbenex.sdk.core.upload;

public interface HeartbeatListener {
    void sendHeartbeat();
}
