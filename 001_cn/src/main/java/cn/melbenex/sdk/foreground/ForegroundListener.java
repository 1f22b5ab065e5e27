/*
 * Callback for changes in the app's foreground state.
 */
package cn.melbenex.sdk.foreground;

public interface ForegroundListener {
    /**
     * @param state ForegroundMonitor.STATE_FOREGROUND, STATE_BACKGROUND or STATE_STOPPED
     */
    void setForegroundState(int state);
}
