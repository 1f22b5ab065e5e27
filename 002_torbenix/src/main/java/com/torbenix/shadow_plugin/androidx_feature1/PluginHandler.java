/*
 * Dispatches action requests for this plugin. couldHandle reports whether an action string is
 * recognised, and onHandleAction carries it out and answers through the async callback. Only the
 * feature1 demo action is supported.
 */
package com.torbenix.shadow_plugin.androidx_feature1;

import android.content.Context;
import android.text.TextUtils;

import com.torbenix.fenvevio.utils.JsonUtil;
import com.torbenix.shadow.host.utils.AsyncCallback;
import com.torbenix.shadow_plugin.androidx_feature1.test.Test;
import com.tencent.shadow.core.runtime.ShadowActivity;

import org.json.JSONObject;

public class PluginHandler {

    public static final String ACTION_FEATURE1_DEMO = "feature1_demo";

    public boolean couldHandle(Context host, String action) {

        // A null or empty action is rejected here, before any comparison.
        if (TextUtils.isEmpty(action)) {
            return false;
        }

        if (ACTION_FEATURE1_DEMO.equals(action)) {
            return true;
        }

        return false;
    }

    public void onHandleAction(ShadowActivity shadowActivity, String action, JSONObject params, AsyncCallback<JSONObject> callback) {

        // The constant is the receiver, so a null action falls through to the failure branch
        // instead of throwing.
        if (ACTION_FEATURE1_DEMO.equals(action)) {

            Test.printHello(shadowActivity);

            JSONObject res = new JSONObject();
            JsonUtil.putString(res, "msg", "feature1_demo ok");
            // The callback is answered synchronously, after the toast has been requested.
            callback.onSuccess(res);

        } else {
            // Any other action fails with code 308, and the action text is included in the
            // message.
            callback.onFail(308, "androidx_feature1 unsupported action: " + action);
        }
    }
}
