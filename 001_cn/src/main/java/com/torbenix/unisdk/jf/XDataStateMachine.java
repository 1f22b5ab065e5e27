/*
 * Runs the analytics SDK's lifecycle as a four-state machine. NotInitState waits for MSG_INIT,
 * InitingState calls XDataSdk.onCreate, InittedState serves lifecycle, update, config, service and
 * event messages, and DestroyingState tears the SDK down before going back to NotInitState.
 * Internal codes 101 to 103 are sent by the machine to itself to report how init and destroy
 * ended, and these are what move it out of the two transitional states. A state that cannot yet
 * act on a message hands it to deferMessage. Foreground calls skip the queue and reach the SDK
 * directly.
 */
package com.torbenix.unisdk.jf;

import android.os.Message;

import cn.melbenex.sdk.export.AgaConfig;
import cn.melbenex.sdk.export.InitParam;
import cn.melbenex.sdk.export.XDataException;
import cn.melbenex.sdk.export.XDataSdk;

import com.torbenix.fenvevio.utils.LogUtil;
import com.torbenix.unisdk.jf.statemachine.State;
import com.torbenix.unisdk.jf.statemachine.StateMachine;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class XDataStateMachine extends StateMachine {
    private static final String TAG = "xdata#" + XDataStateMachine.class.getSimpleName();

    public static final String KEY_EVENT_INIT_PARAM = "initParam";
    public static final String KEY_EVENT_INIT_CONFIG = "initConfig";
    public static final String KEY_EVENT_MSG = "event";
    public static final String KEY_EVENT_PARAM = "param";
    public static final String KEY_PRIORITY_ENUM = "priorityEnum";


    public static final int MSG_INIT = 0x0001;
    public static final int MSG_ON_RESUME = 0x0002;
    public static final int MSG_ON_PAUSE = 0x0003;
    public static final int MSG_ON_DESTROY = 0x0004;
    public static final int MSG_ON_UPDATE = 0x0005;
    public static final int MSG_COMMIT_EVENT = 0x0006;
    public static final int MSG_START_SERVICE = 0x0007;
    public static final int MSG_ON_UPDATE_CONFIG = 0x0008;
    private static final int MSG_INIT_SUCCESS = 101;
    private static final int MSG_INIT_FAILED = 102;
    private static final int MSG_DESTROY_COMPLETE = 103;


    private NotInitState mNotInitState;
    private InitingState mInitingState;
    private InittedState mInitedState;
    private DestroyingState mDestroyingState;
    /**
     * Holds the names of events whose SDK call returned without throwing. onDestroy clears it, so
     * a re-initialised SDK starts with an empty set.
     */
    private Set<String> mCommittedXDataMsgSet = new HashSet<>();


    protected XDataStateMachine(String name) {
        super(name);
        mNotInitState = new NotInitState();
        mInitingState = new InitingState();
        mInitedState = new InittedState();
        mDestroyingState = new DestroyingState();

        addState(mNotInitState);
        addState(mInitingState);
        addState(mInitedState);
        addState(mDestroyingState);
        // Starting in NotInitState means that every message sent before MSG_INIT is deferred.
        setInitialState(mNotInitState);
    }

    private void init(InitParam initParam, AgaConfig config) {

        // config must not be null: this read sits outside the try, so a null config would throw
        // here instead of producing MSG_INIT_FAILED.
        XDataSdk.getInstance().setDebugMode(config.debuggable);

        LogUtil.i(TAG + " >> onCreate: " + initParam2String(initParam));
        try {
            XDataSdk.getInstance().onCreate(initParam, config);
            // Success is reported as a message, not as a direct transition, so InitingState moves
            // to InittedState only when it processes MSG_INIT_SUCCESS. Any exception from onCreate
            // sends MSG_INIT_FAILED instead and returns the machine to NotInitState, where a later
            // MSG_INIT starts over.
            sendMessage(obtainMessage(MSG_INIT_SUCCESS));
            LogUtil.i(TAG + " >> initServer finish");
        } catch (Exception e) {
            e.printStackTrace();
            sendMessage(obtainMessage(MSG_INIT_FAILED));
        }
    }

    private void onDestroy() {
        XDataSdk.getInstance().onDestroy();
        mCommittedXDataMsgSet.clear();
        // Works like init: the state change to NotInitState happens only when DestroyingState
        // receives MSG_DESTROY_COMPLETE. The committed-event set is cleared before that message is
        // sent.
        sendMessage(obtainMessage(MSG_DESTROY_COMPLETE));
        LogUtil.i(TAG + " >> onDestroy finish");
    }

    private void onResume() {
        XDataSdk.getInstance().onResume();
        LogUtil.i(TAG + " >> onResume finish");
    }

    private void onPause() {
        XDataSdk.getInstance().onPause();
        LogUtil.i(TAG + " >> onPause finish");
    }

    private void updateXDataParam(InitParam newInitParam) {
        LogUtil.i(TAG + " >> updateXDataParam: " + initParam2String(newInitParam));
        try {
            // A failed update is only logged, and the machine stays in InittedState with the SDK's
            // previous parameters.
            XDataSdk.getInstance().onUpdate(newInitParam);
        } catch (XDataException e) {
            LogUtil.e(TAG, " >> updateXDataParam failed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void commitEvent(String event, Map<String, ? extends Object> param, int priority) {
        StringBuilder sb = new StringBuilder();
        // Builds a log line of key=value pairs, each followed by a comma, e.g. {level=5} gives
        // "level=5,". A null map logs an empty string but is still passed to the SDK.
        if (param != null) {
            Set<String> keySet = param.keySet();
            for (String key : keySet) {
                sb.append(key).append("=").append(String.valueOf(param.get(key))).append(",");
            }
        }
        LogUtil.i(TAG + " >> commitEvent: " + event + ", params: " + sb.toString());
        try {
            // 3 goes to commitEventSync and 2 to commitEventPriorityHigh. Every other value,
            // including the default 1, goes to commitEvent.
            if (priority == 3) {
                XDataSdk.getInstance().commitEventSync(event, param);
            } else if (priority == 2) {
                XDataSdk.getInstance().commitEventPriorityHigh(event, param);
            } else {
                XDataSdk.getInstance().commitEvent(event, param);
            }
            // An event is recorded only after the SDK call returns. If the call throws, the event
            // is logged and not retried.
            mCommittedXDataMsgSet.add(event);
        } catch (Exception e) {
            LogUtil.e(TAG, " >> commitEvent failed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private String initParam2String(InitParam initParam) {
        if (initParam == null) {
            // Callers concatenate the result into a log message, so a null InitParam logs as
            // "null".
            return null;
        }
        StringBuilder sb = new StringBuilder("InitParam>");
        sb.append(" appId:").append(initParam.appId)
                .append(", channelId:").append(initParam.channelId)
                .append(", subChannelId:").append(initParam.subChannelId)
                .append(", si:").append(initParam.si)
                .append(", sdkVer:").append(initParam.sdkVer)
                .append(", bizSrc:").append(initParam.bizSrc)
                .append(", accountId:").append(initParam.accountId)
                .append(", chUserType:").append(initParam.chUserType)
                .append(", chuid:").append(initParam.chuid)
                .append(", accountId:").append(initParam.accountId)
                .append(", gameId:").append(initParam.gameId)
                .append(", serverId:").append(initParam.serverId)
                .append(", serverName:").append(initParam.serverName)
                .append(", roleId:").append(initParam.roleId)
                .append(", roleName:").append(initParam.roleName)
                .append(", roleLevel:").append(initParam.roleLevel);
        return sb.toString();
    }


    public void onForegroundStateChanged(boolean isForeground) {
        LogUtil.d(TAG, "onForegroundStateChanged:" + isForeground);
        // Called directly rather than through a message, so it reaches the SDK regardless of the
        // machine's state, even before onCreate.
        XDataSdk.getInstance().onForegroundStateChanged(isForeground);
    }

    public void enableInnerForegroundStateChecker() {
        LogUtil.d(TAG, "enableInnerForegroundStateChecker");
        XDataSdk.getInstance().enableInnerForegroundStateChecker();
    }

    public class NotInitState extends State {

        @Override
        public void enter() {
            LogUtil.i(TAG + "NotInitState enter >>");
        }

        @Override
        public void exit() {
            LogUtil.i(TAG + "NotInitState exit >>");
        }

        @Override
        public boolean processMessage(Message msg) {
            // Every message is deferred here, MSG_INIT included. Other codes return false, while
            // MSG_INIT also switches to InitingState, which reads its payload and calls init.
            if (msg.what != MSG_INIT) {
                deferMessage(msg);
                return false;
            } else {
                deferMessage(msg);
                transitionTo(mInitingState);
                return true;
            }
        }
    }

    public class InitingState extends State {

        @Override
        public void enter() {
            LogUtil.i(TAG + "InitingState enter >>");
        }

        @Override
        public void exit() {
            LogUtil.i(TAG + "InitingState exit >>");
        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT:
                    InitParam initParam;
                    AgaConfig config;
                    // A null obj falls back to fresh default objects. A map that lacks either key
                    // yields null for that value.
                    if (msg.obj != null) {
                        Map<String, Object> map = (Map<String, Object>) msg.obj;
                        initParam = (InitParam) map.get(KEY_EVENT_INIT_PARAM);
                        config = (AgaConfig) map.get(KEY_EVENT_INIT_CONFIG);
                    } else {
                        initParam = new InitParam();
                        config = new AgaConfig();
                    }
                    // init sends the outcome itself, so this state stays active until
                    // MSG_INIT_SUCCESS or MSG_INIT_FAILED is processed.
                    init(initParam, config);
                    return true;
                case MSG_INIT_SUCCESS:
                    transitionTo(mInitedState);
                    return true;
                case MSG_INIT_FAILED:
                    transitionTo(mNotInitState);
                    return true;
                default:
                    // Lifecycle, update and event messages that arrive during init are deferred,
                    // not dropped here.
                    deferMessage(msg);
                    return false;
            }
        }
    }

    public class InittedState extends State {

        @Override
        public void enter() {
            LogUtil.i(TAG + "InittedState enter >>");
        }

        @Override
        public void exit() {
            LogUtil.i(TAG + "InittedState exit >>");
        }

        @Override
        public boolean processMessage(Message msg) {
            boolean isHandled = true;
            switch (msg.what) {
                case MSG_ON_RESUME:
                    onResume();
                    break;
                case MSG_ON_PAUSE:
                    onPause();
                    break;
                case MSG_ON_UPDATE:
                    InitParam newInitParam;
                    if (msg.obj != null) {
                        newInitParam = (InitParam) msg.obj;
                    } else {
                        newInitParam = new InitParam();
                    }
                    updateXDataParam(newInitParam);
                    break;
                case MSG_ON_DESTROY:
                    // Deferred before the transition, so that DestroyingState receives
                    // MSG_ON_DESTROY and calls onDestroy.
                    deferMessage(msg);
                    transitionTo(mDestroyingState);
                    break;
                case MSG_COMMIT_EVENT:
                    // Expects the map built by XDataEngine.getEventParam. KEY_PRIORITY_ENUM must
                    // hold an Integer because it is unboxed, and a null event name would become
                    // the string "null".
                    Map<String, Object> params = (Map<String, Object>) msg.obj;
                    String event = String.valueOf(params.get(KEY_EVENT_MSG));
                    int priority = (Integer)params.get(KEY_PRIORITY_ENUM);
                    Map<String, Object> eventParam = (Map<String, Object>) params.get(KEY_EVENT_PARAM);
                    commitEvent(event, eventParam, priority);
                    break;
                case MSG_START_SERVICE:
                    AgaConfig config;
                    if (msg.obj != null) {
                        Map<String, Object> paramsMap = (Map<String, Object>)msg.obj;
                        config = (AgaConfig) paramsMap.get(KEY_EVENT_INIT_CONFIG);
                    } else {
                        // A null obj starts the service with a default AgaConfig. A map without
                        // the key passes null instead.
                        config = new AgaConfig();
                    }
                    XDataSdk.getInstance().startService(config);
                    break;
                case MSG_ON_UPDATE_CONFIG:
                    if (msg.obj != null) {
                        // Failures are only logged, so the SDK keeps its previous configuration.
                        AgaConfig newConfig = (AgaConfig)msg.obj;
                        try {
                            XDataSdk.getInstance().updateConfig(newConfig);
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtil.e(TAG, "MSG_ON_UPDATE_CONFIG failed:" + e.getMessage());
                        }
                    } else {
                        LogUtil.e(TAG, "MSG_ON_UPDATE_CONFIG failed, msg.obj is null");
                    }
                    break;
                default:
                    // Unlike the other states, this one does not defer unknown codes; it only
                    // returns false. That includes a repeated MSG_INIT and the internal result
                    // codes.
                    isHandled = false;
                    break;
            }
            return isHandled;
        }
    }

    public class DestroyingState extends State {

        @Override
        public void enter() {
            LogUtil.i(TAG + " DestroyingState enter >>");
        }

        @Override
        public void exit() {
            LogUtil.i(TAG + "DestroyingState exit >>");
        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                //destroy xdata
                case MSG_ON_DESTROY:
                    // onDestroy posts MSG_DESTROY_COMPLETE, which the next case turns into the
                    // move back to NotInitState.
                    onDestroy();
                    return true;
                case MSG_DESTROY_COMPLETE:
                    // Once the machine is back in NotInitState, a new MSG_INIT is needed before
                    // events reach the SDK again.
                    transitionTo(mNotInitState);
                    return true;
                // Anything else waits for the next state.
                default:
                    deferMessage(msg);
                    return false;
            }
        }
    }
}
