/*
 * Carries out one plug-in action named by the launching intent and returns its outcome as this
 * activity's result. onCreate builds a callback, loads the PluginHandler class next to the running
 * class by reflection, asks its couldHandle and then calls its onHandleAction with the action, the
 * non-launch extras as JSON and the callback. Every outcome ends in finishWith through that
 * callback, so the activity stays open until the handler answers.
 */
package com.torbenix.shadow.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.shadow.core.runtime.ShadowActivity;
import com.torbenix.shadow.host.utils.AsyncCallback;
import com.torbenix.shadow.lib.PluginAsyncResultHelper;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plug-in side of luaCall: runs the requested action on the plug-in's PluginHandler (in the
 * package of the plug-in's subclass) and hands its result back as this activity's result.
 */
public class PluginEntryActivity extends ShadowActivity {
    /**
     * Failure code when PluginHandler, its no-argument constructor or its methods cannot be found
     * or called, or when one of them throws.
     */
    private static final int CODE_NO_HANDLER = 307;
    /**
     * Failure code when couldHandle answers false; onHandleAction is then never called.
     */
    private static final int CODE_UNSUPPORTED = 308;
    /** Keys of the launch that are not the action's params. */
    private static final Set<String> LAUNCH_KEYS = new HashSet<>(Arrays.asList(
            "requestAction", "pluginPartKey", "requestId", "pluginResultMessenger"));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getStringExtra("requestAction");
        AsyncCallback<JSONObject> callback = new AsyncCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                JSONObject json = new JSONObject();
                try {
                    json.put("succ", true);
                    json.put("code", 0);
                    // succ true with code 0 marks success; failures instead carry the error code,
                    // e.g. 308 with succ false.
                    json.put("data", result);
                } catch (JSONException ignored) {
                }
                finishWith(RESULT_OK, json);
            }

            @Override
            public void onFail(int errorCode, String errorMessage) {
                finishWith(RESULT_CANCELED, PluginAsyncResultHelper.buildFailedResult(errorCode, errorMessage));
            }
        };
        try {
            // getClass() is the runtime class, so a subclass declared in package p loads
            // p.PluginHandler rather than one in this package.
            Class<?> handlerClass = Class.forName(getClass().getPackage().getName() + ".PluginHandler");
            Object handler = handlerClass.getDeclaredConstructor().newInstance();
            Method couldHandle = handlerClass.getMethod("couldHandle", Context.class, String.class);
            if (!(Boolean) couldHandle.invoke(handler, this, action)) {
                callback.onFail(CODE_UNSUPPORTED, "unsupported action: " + action);
                return;
            }
            handlerClass.getMethod("onHandleAction", ShadowActivity.class, String.class, JSONObject.class,
                    AsyncCallback.class).invoke(handler, this, action, paramsOf(intent.getExtras()), callback);
        } catch (ReflectiveOperationException e) {
            // Also reached when couldHandle or onHandleAction throws, because Method.invoke wraps
            // that in an InvocationTargetException.
            callback.onFail(CODE_NO_HANDLER, "no plugin handler: " + e);
        }
    }

    /**
     * Copies every extra except LAUNCH_KEYS, and a null Bundle gives an empty object; e.g. extras
     * {from=test, requestId=3, requestAction=feature1_demo} give {"from":"test"}.
     */
    private static JSONObject paramsOf(Bundle extras) {
        JSONObject params = new JSONObject();
        if (extras != null) {
            for (String key : extras.keySet()) {
                if (!LAUNCH_KEYS.contains(key)) {
                    try {
                        params.put(key, JSONObject.wrap(extras.get(key)));
                    } catch (JSONException ignored) {
                    }
                }
            }
        }
        return params;
    }

    /**
     * The result travels as a JSON string under KEY_RESULT_JSON to whoever started this activity
     * for result; setResult has to come before finish to be delivered.
     */
    private void finishWith(int resultCode, JSONObject result) {
        Intent data = new Intent();
        data.putExtra(PluginAsyncResultHelper.KEY_RESULT_JSON, result.toString());
        setResult(resultCode, data);
        finish();
    }
}
