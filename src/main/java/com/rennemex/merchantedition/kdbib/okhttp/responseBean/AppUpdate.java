/*
 * Holds an update check response: update type, new app version, description, download address and
 * MD5, plus a version, address and MD5 for the secure keyboard. toString prints all eight of these
 * fields.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

public class AppUpdate extends BaseResponseBean {

    /**
     * Single-letter codes N, O and F, named for no update, optional update and forced update.
     */
    public static final String UPDATE_NONE = "N";
    public static final String UPDATE_OPTIONAL = "O";
    public static final String UPDATE_FORCE = "F";

    /**
     * 升级类型
     */
    public String appUpdateType;

    /**
     * 新MD5值
     */
    public String appMD5;

    /**
     * 升级最新版本号
     */
    public String appNewVer;

    /**
     * 升级描述
     */
    public String appUpdateContent;

    /**
     * 新APP升级路径
     */
    public String appUpdateURL;

    /**
     * 新安全键盘MD5
     */
    public String pageMD5;

    /**
     * 新安全键盘版本
     */
    public String pageVer;

    /**
     * 新安全键盘升级路径
     */
    public String pageURL;

    @Override
    public String toString() {
        return "AppUpdate [appUpdateType=" + appUpdateType + ", appMD5="
                + appMD5 + ", appNewVer=" + appNewVer + ", appUpdateContent="
                + appUpdateContent + ", appUpdateURL=" + appUpdateURL
                + ", pageMD5=" + pageMD5 + ", pageVer=" + pageVer
                + ", pageURL=" + pageURL + "]";
    }
}
