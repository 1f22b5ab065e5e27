/*
 * Keeps two scene values in static fields, filled by init from an InitParam and written by toJson
 * under the keys dyScene and wxScene. init uses the same rules for both: an empty value keeps the
 * current one, "empty" clears it to "", and anything else replaces it. A null param only logs.
 */
package cn.melbenex.sdk.info;

import android.content.Context;
import android.text.TextUtils;

import cn.melbenex.sdk.export.InitParam;

import org.json.JSONException;
import org.json.JSONObject;

public class CddpInfo {
    public static final String DY_SCENE = "dyScene";
    public static final String WX_SCENE = "wxScene";

    private static String dyScene = "";
    private static String wxScene = "";

    public static String getDyScene() {
        return dyScene;
    }

    public static String getWxScene() {
        return wxScene;
    }

    /**
     * Reads the statics directly, so every instance gives the same result; a JSONException is
     * ignored.
     */
    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        try {
            jo.put(DY_SCENE, dyScene);
            jo.put(WX_SCENE, wxScene);
        } catch (JSONException e) {
        }
        return jo;
    }

    public static void init(Context context, InitParam param) {

        if (param == null) {
            LogUtils.log("CddpInfo", "InitParam is null");
            return;
        }
        if (!TextUtils.isEmpty(param.dyScene)) {
            if ("empty".equals(param.dyScene)) {
                dyScene = "";
            } else {
                dyScene = param.dyScene;
            }
        }

        if (!TextUtils.isEmpty(param.wxScene)) {
            if ("empty".equals(param.wxScene)) {
                wxScene = "";
            } else {
                wxScene = param.wxScene;
            }
        }
    }


}
