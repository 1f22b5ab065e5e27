/*
 * Extends the Shadow host enter callback with a hook that receives asynchronous plugin results as
 * JSON.
 */
package com.torbenix.shadow.lib;

import com.tencent.shadow.dynamic.host.EnterCallback;

import org.json.JSONObject;

public interface EjoyEnterCallback extends EnterCallback {

    void onPluginAsyncResult(JSONObject result);

}
