/*
 * Plain holder that the host fills and passes to onCreate and onUpdate; SdkInitManager copies its
 * fields into the info holders.
 */
package cn.melbenex.sdk.export;

import android.content.Context;

import org.json.JSONObject;

/**
 * Start and update values from the host. An empty field leaves the SDK's current value as it is.
 */
public class InitParam {
    public Context context;
    public String appId;
    public String bizSrc;
    public String si;
    public String sdkVer;
    public String gameId;
    public String accountId;
    public String openId;
    public String personId;
    public String ucId;
    public String chUserType;
    public String chuid;
    public String channelId;
    public String subChannelId;
    public String channelBrand;
    /**
     * Starts at -1 rather than 0 when the host leaves it unset.
     */
    public int channelPkgType = -1;
    public String serverId;
    public String serverName;
    /**
     * For the server and role fields, the text "empty" clears the stored value instead of being
     * stored; see RoleInfoProvider.merge.
     */
    public String roleId;
    public String roleName;
    public String roleLevel;
    public String dyScene;
    public String wxScene;
    public String system;
    public String cloudGameMode;
    public String cloudRunMode;
    public String instantMode;
    public String installReferrer;
    public String apkBuildSeq;
    public String ptid;
    /** {"base":{..},"extra":{..}} from the host, sent in place of the SDK's own device info. */
    public JSONObject targetDeviceInfo;
}
