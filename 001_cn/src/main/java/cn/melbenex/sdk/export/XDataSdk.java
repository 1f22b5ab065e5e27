/*
 * Static accessor that returns whatever XDataSdkImpl.getInstance() gives, typed as the public
 * interface.
 */
package cn.melbenex.sdk.export;

import cn.melbenex.sdk.core.XDataSdkImpl;

/**
 * Entry point of the SDK.
 */
public class XDataSdk {
    public static IXDataSdk getInstance() {
        return XDataSdkImpl.getInstance();
    }
}
