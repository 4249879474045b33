/*
 * Describes an update for both the app package and its H5 pages, each with a version, download URL
 * and MD5, next to the shared response status. appUpdateType is compared against the three
 * constants to choose between no update, a forced one and an optional one.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

public class AppUpdate extends BaseResponseBean implements Serializable {
    
    /***
     * 更新类型；N-无更新；F-强制更新；O-自由更新
     */

    public final static String UPDATE_NONE = "N";
    public final static String UPDATE_FORCE = "F";
    public final static String UPDATE_OPTIONAL = "O";
    
    /***
     * 平台下发随机串
     */
    public String key;
    /***
     * 更新类型；N-无更新；F-强制更新；O-自由更新
     */        
    public String appUpdateType;
    /***
     * APP升级下载文件的md5
     */        
    public String appMD5;
    /***
     * APP升级的新版本号
     */        
    public String appNewVer;
    /***
     * 更新文字说明
     */        
    public String appUpdateContent;
    /***
     * APP升级下载文件的url
     */        
    public String appUpdateURL;
    /***
     * H5页面升级下载文件的md5
     */        
    public String pageMD5;
    /***
     * H5页面升级的新版本号
     */        
    public String pageVer;
    /***
     * H5页面升级下载文件的url
     */        
    public String pageURL;

    @Override
    public String toString() {
        // Includes every update field except key, and none of the inherited status fields.
        return "AppUpdate [appUpdateType=" + appUpdateType + ", appMD5=" + appMD5 + ", appNewVer=" + appNewVer
                + ", appUpdateContent=" + appUpdateContent + ", appUpdateURL=" + appUpdateURL + ", pageMD5=" + pageMD5
                + ", pageVer=" + pageVer + ", pageURL=" + pageURL + "]";
    }
}
