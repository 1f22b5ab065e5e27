/*
 * Process-wide singleton, created when the class loads, that groups the info holders events read
 * from. Each accessor returns the same holder on every call.
 */
package cn.melbenex.sdk.core;

import cn.melbenex.sdk.info.CddpInfo;
import cn.melbenex.sdk.info.ChannelInfo;
import cn.melbenex.sdk.info.DeviceInfo;
import cn.melbenex.sdk.info.DeviceInfoProvider;
import cn.melbenex.sdk.info.RoleInfoProvider;

/**
 * The info holders that each event reads.
 */
public class SdkContext {
    private static final SdkContext sInstance = new SdkContext();

    private final ChannelInfo channelInfo = new ChannelInfo();
    private final CddpInfo cddpInfo = new CddpInfo();
    /**
     * RoleInfoProvider and DeviceInfoProvider keep their values in statics, so these instances see
     * the same state as any other instance.
     */
    private final RoleInfoProvider roleInfo = new RoleInfoProvider();
    private final DeviceInfoProvider deviceInfo = new DeviceInfoProvider();

    public static SdkContext get() {
        return sInstance;
    }

    /**
     * Not a field of this class: delegates to DeviceInfo's own getInstance on each call.
     */
    public DeviceInfo gameMachineInfo() {
        return DeviceInfo.getInstance();
    }

    public ChannelInfo channelInfo() {
        return channelInfo;
    }

    public CddpInfo cddpInfo() {
        return cddpInfo;
    }

    public RoleInfoProvider roleInfo() {
        return roleInfo;
    }

    public DeviceInfoProvider deviceInfo() {
        return deviceInfo;
    }
}
