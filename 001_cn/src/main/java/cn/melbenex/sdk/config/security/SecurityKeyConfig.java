/*
 * Reads the "securityKey" string out of a response's JSON data with the shared Gson instance, and
 * reports the data as handled only when that key is present and non-empty; getSecurityKey returns
 * the last value read.
 */
package cn.melbenex.sdk.config.security;

import cn.melbenex.sdk.net.ResponseHandler;
import cn.melbenex.sdk.utils.JsonUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * 安全密钥配置实体
 */
public class SecurityKeyConfig extends ResponseHandler {

    private String securityKey;

    @Override
    protected boolean handleData(JsonObject responseData) {
        Gson gson = JsonUtils.getGson();
        securityKey = gson.fromJson(responseData.get("securityKey"), String.class);
        return securityKey!= null && !securityKey.isEmpty();
    }

    public String getSecurityKey() {
        return securityKey;
    }
}
