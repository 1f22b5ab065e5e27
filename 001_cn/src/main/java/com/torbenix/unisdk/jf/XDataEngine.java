/*
 * Gives the app one object that turns SDK lifecycle calls and analytics events into messages for a
 * single XDataStateMachine, which makes the real XDataSdk calls when it processes them. Public
 * methods only pack their arguments into a Map, an InitParam, an AgaConfig or a bare message code
 * and send it, so they return before any SDK work is done. Every event overload ends in
 * innerCommitEvent, which wraps the name, the parameters and a priority (1 by default, 3 for
 * server commits) into one map. The two foreground methods are the exception: they skip the queue
 * and call through directly.
 */
package com.torbenix.unisdk.jf;

import android.os.Message;

import cn.melbenex.sdk.export.AgaConfig;
import cn.melbenex.sdk.export.InitParam;

import com.torbenix.fenvevio.utils.LogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * XDataEngine is a singleton.
 */
public class XDataEngine {
    private static final String TAG = "xdata";

    /**
     * Built eagerly when the class loads, so the state machine is constructed and started once and
     * getInstance needs no locking.
     */
    private static final XDataEngine engine = new XDataEngine();

    private XDataStateMachine mXDataStateMachine;
    private XDataEngine() {
        mXDataStateMachine = new XDataStateMachine(TAG);
        mXDataStateMachine.start();
    }

    public static XDataEngine getInstance() {
        return engine;
    }

    /**
     * init xdata with method "init"
     * @param initParam 初始化参数
     */
    public void init(InitParam initParam, AgaConfig config) {
        // Both values travel under the machine's key constants, and InitingState reads them back
        // by the same keys. It substitutes fresh objects only when the whole map is absent, so a
        // null argument here arrives as null.
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put(XDataStateMachine.KEY_EVENT_INIT_PARAM, initParam);
        paramsMap.put(XDataStateMachine.KEY_EVENT_INIT_CONFIG, config);
        mXDataStateMachine.sendMessage(XDataStateMachine.MSG_INIT, paramsMap);
    }

    public void startService(AgaConfig initConfig) {
        Map<String, Object> paramsMap = new HashMap<>();
        // Only InittedState acts on MSG_START_SERVICE, so a call made before init completes is
        // deferred, not run.
        paramsMap.put(XDataStateMachine.KEY_EVENT_INIT_CONFIG, initConfig);
        mXDataStateMachine.sendMessage(XDataStateMachine.MSG_START_SERVICE, paramsMap);
    }

    /**
     * call xdata's onResume.
     */
    public void onResume() {
        LogUtil.i(TAG + " >> onResume call begin");
        mXDataStateMachine.sendMessage(XDataStateMachine.MSG_ON_RESUME);
    }

    /**
     * call xdata's onPause.
     */
    public void onPause() {
        LogUtil.i(TAG + " >> onPause call begin");
        mXDataStateMachine.sendMessage(XDataStateMachine.MSG_ON_PAUSE);
    }

    /**
     * call xdata's onDestroy.
     */
    public void onDestroy() {
        LogUtil.i(TAG + " >> onDestroy call begin");
        mXDataStateMachine.sendMessage(XDataStateMachine.MSG_ON_DESTROY);
    }

    /**
     * call xdata's onUpdate(InitParam),
     * update xdata's InitParam.
     * @param newInitParam 最新的InitParam实例
     */
    public void onUpdate(InitParam newInitParam) {
        LogUtil.i(TAG + " >> onUpdate call begin");
        // The InitParam itself is the message object, unlike init which wraps it in a map, because
        // InittedState casts msg.obj directly to InitParam.
        mXDataStateMachine.sendMessage(XDataStateMachine.MSG_ON_UPDATE, newInitParam);
    }

    /**
     * call xdata's updateConfig(AgaConfig),
     * update xdata's AgaConfig
     * @param newConfig 最新的AgaConfig实例
     */
    public void onUpdateConfig(AgaConfig newConfig) {
        LogUtil.i(TAG + " >> onUpdateConfig call begin");
        mXDataStateMachine.sendMessage(XDataStateMachine.MSG_ON_UPDATE_CONFIG, newConfig);
    }

    public void commitEvent(String event, JSONObject jsonObject) {
        commitEvent(event, jsonObject, 1);
    }

    public void commitEvent(String event, JSONObject jsonObject, int priorityEnum) {
        Map<String, Object> param = new HashMap<>();
        if (jsonObject != null) {
            //角色事件时，将角色信息转换成InitParam
            if (event.startsWith("sdk.role")) {
                // Role events both update the SDK's InitParam and commit the event, and the
                // onUpdate message is sent before the event's own message. Absent keys take
                // defaults: server_id and player_level become "1", while a missing server_name or
                // player_id gives an empty string from optString.
                String serverId = jsonObject.optString("server_id", "1");
                String serverName = jsonObject.optString("server_name");
                String roleId = jsonObject.optString("player_id");
                // All whitespace is stripped from the player name, e.g. "Red Fox" becomes
                // "RedFox", and the stripped name goes into both the event map and the InitParam.
                String roleName = replaceBlank(jsonObject.optString("player_name", ""));
                String roleLevel = jsonObject.optString("player_level", "1");
                String uid = jsonObject.optString("uid", "");
                param.put("roleId", roleId);
                param.put("roleName", roleName);
                param.put("serverId", serverId);
                param.put("serverName", serverName);
                param.put("roleLevel", roleLevel);

                InitParam initParam = new InitParam();
                initParam.serverId = serverId;
                initParam.serverName = serverName;
                initParam.roleId = roleId;
                initParam.roleName = roleName;
                initParam.roleLevel = roleLevel;
                // uid reaches only InitParam.accountId, not the event parameters.
                initParam.accountId = uid;
                this.onUpdate(initParam);
            } else {
                // Each JSON key and its raw value is copied as is, so nested JSONObject or
                // JSONArray values stay unconverted.
                Iterator<String> iteratorKeys = jsonObject.keys();
                while (iteratorKeys.hasNext()) {
                    String key = iteratorKeys.next();
                    param.put(key, jsonObject.opt(key));
                }
            }
        }
        // param is a Map here, so this resolves to the Map overload that copies it and adds
        // is_upload_now. A null jsonObject still commits the event, with an empty map.
        this.commitEvent(event, param, priorityEnum);
    }

    public void commitEvent(String event, Map<String, ? extends Object> param) {
        // Unlike the three-argument overload, this passes the caller's map straight through,
        // without copying it or adding is_upload_now, and a null map stays null.
        innerCommitEvent(event, param, 1);
    }

    public void commitEvent(String event, Map<String, ? extends Object> param, int priorityEnum) {
        if (param == null) {
            param = new HashMap<>();
        } else {
            // A copy, so the caller's map is neither changed nor required to be modifiable.
            param = new HashMap<String, Object>(param);
        }
        ((Map)param).put("is_upload_now", ((priorityEnum == 3)));
        innerCommitEvent(event, param, priorityEnum);
    }

    public void commitEventToServer(String event, JSONObject jsonObject) {
        Map<String, Object> param = new HashMap<>();
        if (jsonObject != null) {
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                param.put(key, jsonObject.opt(key));
            }
        }
        this.commitEventToServer(event, param);
    }

    public void commitEventToServer(String event, Map<String, ? extends Object> param) {
        // Priority 3 makes the machine send this event to XDataSdk.commitEventSync. The map goes
        // through uncopied and without is_upload_now.
        innerCommitEvent(event, param, 3);
    }

    public void onForegroundStateChanged(boolean isForeground) {
        LogUtil.d(TAG, "onForegroundStateChanged:" + isForeground);
        // Runs on the caller's thread whatever state the machine is in.
        mXDataStateMachine.onForegroundStateChanged(isForeground);
    }

    public void enableInnerForegroundStateChecker() {
        LogUtil.d(TAG, "enableInnerForegroundStateChecker");
        mXDataStateMachine.enableInnerForegroundStateChecker();
    }


    private void innerCommitEvent(String event, Map<String, ? extends Object> param, int priority) {
        // getEventParam throws on a null event name, so nothing is sent for it.
        Map<String, Object> xdataParam = getEventParam(event, param, priority);
        Message msg = mXDataStateMachine.obtainMessage(XDataStateMachine.MSG_COMMIT_EVENT);
        msg.obj = xdataParam;
        mXDataStateMachine.sendMessage(msg);
    }

    /**
     * commit an event
     */
    private void commitEvent(String event) {
        innerCommitEvent(event, null, 1);
    }

    private void commitOnceEvent(String event) {
        innerCommitEvent(event, null, 1);
    }

    /**
     * remove all character of \s|\t|\r|\n
     */
    private static String replaceBlank(String src) {
        if (null != src) {
            // Because \s* also matches empty runs, which are replaced with nothing, the net effect
            // is that every whitespace character is removed.
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(src);
            return m.replaceAll("");
        }
        return "";
    }

    /**
     * The three entries are unpacked by the same keys in InittedState. The priority is boxed as an
     * Integer, which the handler unboxes.
     */
    private Map<String, Object> getEventParam(String event, Map<String, ? extends Object> param, int priorityEnum) {
        if (event == null) {
            throw new RuntimeException("event key should not be null!");
        }
        Map<String, Object> eventParam = new HashMap<>();
        eventParam.put(XDataStateMachine.KEY_EVENT_MSG, event);
        eventParam.put(XDataStateMachine.KEY_EVENT_PARAM, param);
        eventParam.put(XDataStateMachine.KEY_PRIORITY_ENUM, priorityEnum);
        return eventParam;
    }
}
