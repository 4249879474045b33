/*
 * Holds app-wide constants and a few mutable settings: business type codes, operation result
 * codes, key slot indexes, picture size limits, timer durations and file locations. Every
 * external-storage folder is derived from SDCARD_FOLDER, which is computed once when the class
 * loads, while the asset page URLs are fixed strings. The three log methods add no logic of their
 * own and pass each message straight to MeA.i or MeA.e.
 */
package com.rennemex.merchantedition.kdbib.mobile;

import android.os.Environment;

public class AppConfig {
    public static final String CONFIG_TAG = "config-info";

    /**
     * Not final, unlike most fields here, so productCode and telNumber can be reassigned at
     * runtime by any class.
     */
    public static String productCode = "M20141113529";

    public static String telNumber = "400-000-0000";

    public static final int BUSINESS_TYPE_PURCHASE = 21;// 消费

    public static final int BUSINESS_TYPE_PURCHASE_VOID = 31;// 消费撤销

    public static final int BUSINESS_TYPE_BALANCE = 41;// 余额查询

    public static final int BUSINESS_TYPE_CCPB = 51;//存零钱

    public static final int BUSINESS_TYPE_MR = 61;//免费吗

    public static final int BUSINESS_TYPE_KC = 71;//卡存

    public static final int BUSINESS_TYPE_ZZ = 81;//卡充（卡充值有便）

    public static final int BUSINESS_TYPE_LSY = 91;//连刷有

    public static final int BUSINESS_TYPE_RZ = 92;//认证

    public static final int BUSINESS_TYPE_ONLY_CARDNUM = 93;//仅仅获取卡号

    public static final int OPERATE_SUCCESS = 100;

    public static final int OPERATE_FAILED = -100;

    public static final int OPERATE_TIMEOUT = 240;

    public static final String NO_PIN_FLAG_F = "FFFFFFFFFFFFFFFF"; //无密码界面的初始值
    public static final String NO_PIN_FLAG_20 = "2020202020202020"; //无密码界面的初始值

    public static final int MASTERKEY_INDEX = 1;// 主密钥

    public static final int PIN_KEY_INDEX = 2;// PIN密钥

    public static final int MAC_KEY_INDEX = 3;// MAC密钥

    public static final float CCPB_FEE = 3f;

    /**
     * These failure codes run from -401 to -404 and OPERATE_FAILED is -100, all negative, so none
     * can equal OPERATE_SUCCESS or OPERATE_TIMEOUT.
     */
    public static final int UPDATE_ARGS_FAILED = -402;//没能更新pos主参数

    public static final int SIGN_IN_FAILED_NEED_MK = -403;//签到失败，需要重新下载密钥

    public static final int SIGN_IN_FAILED = -404;//签到失败

    public static final int NEXT_STEP_FAILED_LINK = -401;//保存关联信息失败

    public static final String LEFU_CUSTOMER_CODE = "0004";

    public static final int LIST_SIZE = 10;

    public static final long TOAST_LENGTH = 1000;

    /**
     * Concatenating the File uses its path; if the storage root were /sdcard this yields
     * /sdcard/lefu-ishua. The root is read once at class initialization, so later storage changes
     * are not seen.
     */
    public static final String SDCARD_FOLDER = Environment.getExternalStorageDirectory() + "/lefu-ishua";

    /**
     * Sub-folder paths end in a slash so a file name can be appended directly.
     */
    public static final String RAISE_LIMIT_PIC_FOLDER = SDCARD_FOLDER + "/raiseLimitPic/";

    public static final int DES_PIC_WIDTH = 1024;// 图片最大宽度

    public static final int DES_PIC_HEIGHT = 768;// 图片最大高度

    public static final int DES_PIC_MAX_SIZE = 200;// 压缩后大小上限

    public static final int DES_PIC_MIN_SIZE = 50;// 压缩后大小下线

    public static final String THAW_CUST_PIC_FOLDER = SDCARD_FOLDER + "/thawCustPic/";

    public static final String CCPB_CACHE_FOLDER = SDCARD_FOLDER + "/ccpbCache/";

    public static final String CACHE_FOLDER = SDCARD_FOLDER + "/cache/";

    /**
     * 60000 equals one minute when read in milliseconds, as APP_UPDATE is.
     */
    public static final long COUNT_DOWN_TIME = 60000;// 倒计时时间

    /**
     * 6 * 60 * 60 * 1000L = 21,600,000, six hours in milliseconds; the long factor makes the
     * product long before it is autoboxed to Long.
     */
    public static final Long APP_UPDATE = 6 * 60 * 60 * 1000L;// 更新时间

    //验证密码下发验证码的界面类型

    public static final short[] SHOW_PWD_TYPE = new short[]{
            1
    };

    public static final int MSG_CENTER_PAGE_SIZE = 20;//加载信息中心页数

    public static final String SAVEPATH = SDCARD_FOLDER + "/appUpdate/";// 保存路径

    /**
     * Needs no extra separator because SAVEPATH already ends in a slash.
     */
    public static final String SAVEFILENAME = SAVEPATH + "kaidianbao.apk";// 保存文件名

    public static final String PIC_FOLDER = SDCARD_FOLDER + "/tps/";

    /**
     * 初始化首页面
     */
    public static String INIT_PAGE_PATH = "file:///android_asset/initPages/resource/index.html";

    /**
     * 初始化错误页面
     */
    public static String INIT_ERROR_PAGE_PATH = "file:///android_asset/initPages/resource/error.html";

    /**
     * 初始化错误页面
     */
    public static String INIT_ERROR_INDIDE_PAGE_PATH = "file:///android_asset/initPages/resource/error_inside.html";

    /**
     * 初始化旧页面
     */
    public static String INIT_OLD_PAGE_PATH = INIT_PAGE_PATH;

    public static void logInfo(String msg) {
        MeA.i(msg);
    }

    public static void logError(String msg) {
        MeA.e(msg);
    }

    /**
     * Passes the throwable along with the message instead of only the text.
     */
    public static void logError(String msg, Throwable tr) {
        MeA.e(msg, tr);
    }
}
