/*
 * Keeps account identifiers in static fields, so every instance reads the same values. init copies
 * them from an InitParam, and toJson writes them out. Each field starts as "" and follows one
 * rule: an empty param value keeps the current value, the literal "empty" clears it to "", and
 * anything else replaces it. si works differently: it falls back to a stored preference and is
 * left out of toJson.
 */
package cn.melbenex.sdk.info;

import android.content.Context;
import android.text.TextUtils;

import cn.melbenex.sdk.export.InitParam;
import cn.melbenex.sdk.utils.storage.prefs.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfo {

    public final static String CHUID = "chuid";
    public final static String PERSON_ID = "personId";
    public final static String CH_USER_TYPE = "chUserType";
    public final static String ACCOUNT_ID = "accountId";
    public final static String OPEN_ID = "openId";
    public final static String UCID = "ucid";

    private static String si = "";
    private static String extraValue = "";
    private static String chUserType = "";
    private static String chuid = "";
    private static String accountId = "";
    private static String openId = "";
    private static String personId = "";
    private static String ucId = "";

    /**
     * An instance method over static data, so any AccountInfo gives the same JSON. A JSONException
     * is ignored, and the object is returned with whatever was put so far.
     */
    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        try {
            jo.put(CH_USER_TYPE, getChUserType());
            jo.put(CHUID, getChuid());
            jo.put(ACCOUNT_ID, getAccountId());
            jo.put(OPEN_ID, getOpenId());
            jo.put(PERSON_ID, getPersonId());
            jo.put(UCID, getUcId());
        } catch (JSONException e) {
        }

        return jo;
    }

    public static String getSi() {
        return si;
    }

    public static void setSi(String si) {
        AccountInfo.si = si;
    }

    public static String getChUserType() {
        return chUserType;
    }

    public static String getChuid() {
        return chuid;
    }

    public static String getAccountId() {
        return accountId;
    }

    public static String getOpenId() {
        return openId;
    }

    public static String getPersonId() {
        return personId;
    }

    public static String getUcId() {
        return ucId;
    }

    public static void init(Context context, InitParam param) {
        // A null param logs and returns, leaving every field unchanged.
        if (param == null) {
            LogUtils.log("AccountInfo", "InitParam is null");
            return;
        }
        // Example: param.si is empty and the preference holds "abc", so si becomes "abc"; with no
        // stored value it falls back to "".
        if (TextUtils.isEmpty(param.si)) {
            si = Prefs.getString("cn.melbenex.xdatasdk.pref.si", "");
        } else {
            si = param.si;
        }

        if (!TextUtils.isEmpty(param.chUserType)) {
            // "empty" is how a caller clears a value, since an empty string means keep. For
            // example, if chUserType is "vip", init with "" keeps "vip", while init with "empty"
            // sets it to "".
            if ("empty".equals(param.chUserType)) {
                chUserType = "";
            } else {
                chUserType = param.chUserType;
            }
        }

        if (!TextUtils.isEmpty(param.chuid)) {
            if ("empty".equals(param.chuid)) {
                chuid = "";
            } else {
                chuid = param.chuid;
            }
        }

        if (!TextUtils.isEmpty(param.ucId)) {
            if ("empty".equals(param.ucId)) {
                ucId = "";
            } else {
                ucId = param.ucId;
            }
        }
        if (!TextUtils.isEmpty(param.accountId)) {
            if ("empty".equals(param.accountId)) {
                accountId = "";
            } else {
                accountId = param.accountId;
            }
        }
        if (!TextUtils.isEmpty(param.openId)) {
            if ("empty".equals(param.openId)) {
                openId = "";
            } else {
                openId = param.openId;
            }
        }
        if (!TextUtils.isEmpty(param.personId)) {
            if ("empty".equals(param.personId)) {
                personId = "";
            } else {
                personId = param.personId;
            }
        }
    }

}
