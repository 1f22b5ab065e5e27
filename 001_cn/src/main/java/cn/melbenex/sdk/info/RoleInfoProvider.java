/*
 * Stores the current player's server and role in static fields updated from InitParam, and renders
 * them as a JSON object under the constant key names. Instances hold no state of their own: toJson
 * reads the statics, so every instance reports the same values.
 */
package cn.melbenex.sdk.info;

import android.content.Context;
import android.text.TextUtils;

import cn.melbenex.sdk.export.InitParam;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the player's role in statics, with the merge rule of AccountInfo.
 */
public class RoleInfoProvider {
    public static final String SERVER_ID = "serverId";
    public static final String SERVER_NAME = "serverName";
    public static final String ROLE_ID = "roleId";
    public static final String ROLE_NAME = "roleName";
    public static final String ROLE_LEVEL = "roleLevel";

    /**
     * All start as "", so toJson never puts null and the getters never return null.
     */
    private static String serverId = "";
    private static String serverName = "";
    private static String roleId = "";
    private static String roleName = "";
    private static String roleLevel = "";

    public static String getServerId() {
        return serverId;
    }

    public static String getServerName() {
        return serverName;
    }

    public static String getRoleId() {
        return roleId;
    }

    public static String getRoleName() {
        return roleName;
    }

    public static String getRoleLevel() {
        return roleLevel;
    }

    public JSONObject toJson() {
        // A new object on each call, so callers can change it without affecting the stored values.
        JSONObject jo = new JSONObject();
        try {
            jo.put(SERVER_ID, serverId);
            jo.put(SERVER_NAME, serverName);
            jo.put(ROLE_ID, roleId);
            jo.put(ROLE_NAME, roleName);
            jo.put(ROLE_LEVEL, roleLevel);
        } catch (JSONException e) {
        }
        return jo;
    }

    /** Null or empty keeps the value, "empty" clears it, anything else replaces it. */
    private static String merge(String current, String value) {
        // For example, with current "r1": null or "" keep "r1", "empty" gives "", and "r2" gives
        // "r2".
        if (TextUtils.isEmpty(value)) {
            return current;
        }
        return "empty".equals(value) ? "" : value;
    }

    public static void init(Context context, InitParam param) {
        // Fields merge one by one, so a param with only roleLevel set changes just the level.
        if (param == null) {
            LogUtils.log("RoleInfoProvider", "InitParam is null");
            return;
        }
        serverId = merge(serverId, param.serverId);
        serverName = merge(serverName, param.serverName);
        roleId = merge(roleId, param.roleId);
        roleName = merge(roleName, param.roleName);
        roleLevel = merge(roleLevel, param.roleLevel);
    }
}
