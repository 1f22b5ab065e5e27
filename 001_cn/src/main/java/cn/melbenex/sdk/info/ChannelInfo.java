/*
 * Keeps channel settings in static fields, filled by init from an InitParam and written by toJson.
 * Unlike the other info classes, init has no "empty" value: an empty string keeps the old value,
 * so once set a string field cannot be cleared through init. A null context or null param logs and
 * leaves every field unchanged.
 */
package cn.melbenex.sdk.info;

import android.content.Context;
import android.text.TextUtils;

import cn.melbenex.sdk.export.InitParam;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelInfo {

    public final static String CH = "ch";
    public final static String SUB_CH = "subCh";
    public final static String AIRLINE = "airline";
    public final static String PACKAGE_TYPE = "package_type";
    private static String channelId = "";
    private static String subChannelId = "";
    private static String channelBrand = "";
    /**
     * -1 means unset; init accepts only values of 0 or more, so once set it cannot go back to
     * unset through init.
     */
    private static int channelPkgType = -1;

    public static String getChannelId() {
        return channelId;
    }

    public static String getSubChannelId() {
        return subChannelId;
    }

    public static String getChannelBrand() {
        return channelBrand;
    }

    public static void init(Context context, InitParam param) {
        // 渠道初始化
        if (context == null) {
            LogUtils.log("ChannelInfo", "context is null");
            return;
        }

        if (param == null) {
            LogUtils.log("ChannelInfo", "InitParam is null");
            return;
        } else {
            if (!TextUtils.isEmpty(param.channelId)) {
                channelId = param.channelId;
            }
            if (!TextUtils.isEmpty(param.subChannelId)) {
                subChannelId = param.subChannelId;
            }
            if (!TextUtils.isEmpty(param.channelBrand)) {
                channelBrand = param.channelBrand;
            }
            // Example: a param value of -1 leaves the current value, while 0 stores 0.
            if (param.channelPkgType >= 0) {
                channelPkgType = param.channelPkgType;
            }
        }
    }

    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        try {
            // channelBrand is written under the key "airline", not under a key named after it.
            jo.put(CH, channelId);
            jo.put(SUB_CH, subChannelId);
            jo.put(AIRLINE, channelBrand);
            // package_type is left out of the JSON while the value is negative; a stored 0 is
            // written as "package_type":0.
            if (channelPkgType >= 0) {
                jo.put(PACKAGE_TYPE, channelPkgType);
            }
        } catch (JSONException e) {

        }
        return jo;
    }
}
