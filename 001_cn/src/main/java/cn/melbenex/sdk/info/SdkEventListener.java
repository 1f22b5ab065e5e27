/*
 * Receives the upload counters that ServerSessionManager reports after each upload.
 */
package cn.melbenex.sdk.info;

public interface SdkEventListener {
    /**
     * @param logData one JSON object whose values are strings
     */
    void commitStatInfo(String logData);
}
