/*
 * The contract the host calls: lifecycle hooks, config changes, and event commits in normal,
 * high-priority and synchronous forms, plus foreground reporting and a flush. XDataSdk.getInstance
 * hands out the implementation typed as this interface.
 */
package cn.melbenex.sdk.export;

import java.util.Map;

public interface IXDataSdk {
    void onCreate(InitParam param, AgaConfig config);

    void startService(AgaConfig config);

    void onUpdate(InitParam param) throws XDataException;

    void updateConfig(AgaConfig config);

    void onDestroy();

    void onResume();

    void onPause();

    void setDebugMode(boolean enable);

    boolean isDebugMode();

    String getRunId();

    void commitEvent(String event, Map<String, ? extends Object> data) throws XDataException;

    void commitEventPriorityHigh(String event, Map<String, ? extends Object> data) throws XDataException;

    void commitEventSync(String event, Map<String, ? extends Object> data) throws XDataException;

    void flush();

    void onForegroundStateChanged(boolean isForeground);

    void enableInnerForegroundStateChecker();
}
