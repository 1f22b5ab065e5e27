/*
 * Builds a single device and app snapshot for Gson; @Expose marks which fields are serialised and
 * @SerializedName gives their short JSON keys. Every field is filled by its initializer when the
 * object is built, reading DeviceInfoProvider, AppInfo, AccountInfo, ChannelInfo and Build once,
 * and nothing updates it afterwards. So the snapshot holds whatever those sources contain at the
 * first getInstance call, such as the "" defaults if AccountInfo or ChannelInfo init has not run
 * yet. getInstance puts a SystemInfo under the "ex" key.
 */
package cn.melbenex.sdk.info;

import android.os.Build;

import cn.melbenex.sdk.core.XDataSdkImpl;
import cn.melbenex.sdk.utils.AppContextHolder;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceInfo {

    /**
     * Created by the first getInstance call and returned by every later call.
     */
    private static DeviceInfo instance;

    /**
     * Declared as Object so it can hold a nested info object; getInstance sets it to a SystemInfo,
     * which is written under "ex".
     */
    @Expose
    @SerializedName("ex")
    private Object extra;

    @Expose
    @SerializedName("ve")
    private String version = XDataSdkImpl.getSdkVersion();

    /**
     * android系统、iOS系统
     */
    @Expose
    @SerializedName("os")
    private String os = DeviceInfoProvider.getOsName();

    /**
     * api level
     */
    @Expose
    @SerializedName("fr")
    private String framework = "API Level-" + Build.VERSION.SDK;

    /**
     * 游戏项目标识
     */
    @Expose
    @SerializedName("gameId")
    private String gameId = AppInfo.getGameId();

    /**
     * 终端来源
     */
    @Expose
    @SerializedName("src")
    private String src = AppInfo.getSrc();

    /**
     * 配置的国家信息
     */
    @Expose
    @SerializedName("country")
    private String country = DeviceInfoProvider.getCountry();

    /**
     * A null from AccountInfo becomes "", so si is never null once the instance is built.
     */
    @Expose
    @SerializedName("si")
    private String si = (AccountInfo.getSi() == null) ? "" : AccountInfo.getSi();

    /**
     * Later calls return the cached object unchanged, even after account or channel data changes.
     * The framework field is built from the API level; for example, API 28 gives "API Level-28".
     */
    public static DeviceInfo getInstance() {

        if (instance == null) {
            instance = new DeviceInfo();
            // extra is set after construction, so the SystemInfo fields are read right after the
            // DeviceInfo fields during this same first call.
            instance.extra = new DeviceInfo.SystemInfo();
        }

        return instance;
    }

    public String getVersion() {
        return version;
    }

    public String getOs() {
        return os;
    }

    public String getFramework() {
        return framework;
    }

    public String getGameId() {
        return gameId;
    }

    public String getSi() {
        return si;
    }

    /**
     * Returns the same field as getOs; getFrameworkName below likewise matches getFramework.
     */
    public String getOperatingSystem() {
        return os;
    }

    public String getFrameworkName() {
        return framework;
    }

    /**
     * Has every key of SystemInfo plus imei, imsi, net, mobile and mac; each value is read when an
     * instance is built.
     */
    public static class ExtraDeviceInfo {
        @Expose
        @SerializedName("imei")
        private String imei = DeviceInfoProvider.getImei(AppContextHolder.getContext());

        @Expose
        @SerializedName("imsi")
        private String imsi = DeviceInfoProvider.getImsi();

        @Expose
        @SerializedName("model")
        private String model = Build.MODEL;

        @Expose
        @SerializedName("mf")
        private String manufacturer = Build.MANUFACTURER;

        @Expose
        @SerializedName("net")
        private String net = DeviceInfoProvider.getNetworkType();

        /**
         * Always written as an empty string; no source fills it.
         */
        @Expose
        @SerializedName("mobile")
        private String mobile = "";

        @Expose
        @SerializedName("resX")
        private String resX = DeviceInfoProvider.getResX();

        @Expose
        @SerializedName("resY")
        private String resY = DeviceInfoProvider.getResY();

        @Expose
        @SerializedName("mac")
        private String mac = DeviceInfoProvider.getMac();

        /**
         * 横竖屏情况
         */
        @Expose
        @SerializedName("orient")
        private String orient = AppInfo.getOrientation();

        /**
         * 小渠道号
         */
        @Expose
        @SerializedName("subChannelId")
        private String subChannelId = ChannelInfo.getSubChannelId();

        @Expose
        @SerializedName("dpfr")
        private String dpfr = Build.VERSION.RELEASE;

        @Expose
        @SerializedName("utdid")
        private String utdid = DeviceInfoProvider.getUtdid();

        @Expose
        @SerializedName("versionName")
        private String versionName = AppInfo.getVersionName(AppContextHolder.getContext());

        @Expose
        @SerializedName("versionCode")
        private String versionCode = AppInfo.getVersionCode(AppContextHolder.getContext());

        public String getNetwork() {
            return net;
        }

        public String getImei() {
            return imei;
        }

        public String getImsi() {
            return imsi;
        }

        public String getMac() {
            return mac;
        }

        public String getDeviceModel() {
            return model;
        }
    }

    /**
     * Has the same keys as ExtraDeviceInfo except imei, imsi, net, mobile and mac; getInstance
     * stores one of these under "ex".
     */
    public static class SystemInfo {

        @Expose
        @SerializedName("model")
        private String model = Build.MODEL;

        @Expose
        @SerializedName("mf")
        private String manufacturer = Build.MANUFACTURER;

        @Expose
        @SerializedName("resX")
        private String resX = DeviceInfoProvider.getResX();

        @Expose
        @SerializedName("resY")
        private String resY = DeviceInfoProvider.getResY();

        /**
         * 横竖屏情况
         */
        @Expose
        @SerializedName("orient")
        private String orient = AppInfo.getOrientation();

        /**
         * 小渠道号
         */
        @Expose
        @SerializedName("subChannelId")
        private String subChannelId = ChannelInfo.getSubChannelId();

        @Expose
        @SerializedName("dpfr")
        private String dpfr = Build.VERSION.RELEASE;

        @Expose
        @SerializedName("utdid")
        private String utdid = DeviceInfoProvider.getUtdid();

        @Expose
        @SerializedName("versionName")
        private String versionName = AppInfo.getVersionName(AppContextHolder.getContext());

        @Expose
        @SerializedName("versionCode")
        private String versionCode = AppInfo.getVersionCode(AppContextHolder.getContext());

        public String getModel() {
            return model;
        }

    }
}
