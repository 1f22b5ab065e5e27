/*
 * Eager singleton whose init and update do the same work: they pass one InitParam to each info
 * holder in turn.
 */
package cn.melbenex.sdk.utils;

import android.content.Context;

import cn.melbenex.sdk.export.InitParam;
import cn.melbenex.sdk.info.AccountInfo;
import cn.melbenex.sdk.info.AppInfo;
import cn.melbenex.sdk.info.CddpInfo;
import cn.melbenex.sdk.info.ChannelInfo;
import cn.melbenex.sdk.info.DeviceInfoProvider;
import cn.melbenex.sdk.info.RoleInfoProvider;

/**
 * Hands the host's values to the info holders, whose values every later event carries.
 */
public class SdkInitManager {
    private static final SdkInitManager sInstance = new SdkInitManager();

    public static SdkInitManager getInstance() {
        return sInstance;
    }

    public void init(Context context, InitParam param) {
        update(context, param);
    }

    public void update(Context context, InitParam param) {
        // A null param is passed on too; AppInfo and RoleInfoProvider log it and change nothing.
        AccountInfo.init(context, param);
        ChannelInfo.init(context, param);
        CddpInfo.init(context, param);
        AppInfo.init(context, param);
        RoleInfoProvider.init(context, param);
        // Only a non-null targetDeviceInfo is passed on, so an update without one keeps the host
        // device info set earlier.
        if (param != null && param.targetDeviceInfo != null) {
            DeviceInfoProvider.setTargetDeviceInfo(param.targetDeviceInfo);
        }
    }
}
