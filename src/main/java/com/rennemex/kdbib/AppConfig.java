/*
 * Holds the app's shared settings: tag strings, business-type codes, result and status codes,
 * analytics and page-load event ids, storage paths, request codes, host names and asset page
 * paths, plus three logging helpers. Most members are static final, but productCode, telNumber,
 * the four page paths and platforms are plain mutable statics that any class can reassign, so
 * every reader shares whatever value was last written. The storage paths are computed once, when
 * the class is first initialized, from the external storage directory, and each derived path is
 * built on SDCARD_FOLDER. The log helpers only pass their arguments on to A.
 */
package com.rennemex.kdbib;

import android.os.Environment;

public class AppConfig {
	public static final String APPINFO = "DF53";//应用信息
	public static final String PHONEUUID = "DF52";//设备标识号
	public static final String QUICKPAY_DF26 = "DF26";//生成二维码的参数  开店宝
	public static final String CONSUME_DF42 = "DF42";//固话

	/**
	 * The codes from 0x15 to 0x5B step by ten, from 21 up to 91; BUSINESS_TYPE_RZ and
	 * BUSINESS_TYPE_ONLY_CARDNUM follow as 92 and 93 in decimal, so every code in this group is
	 * distinct and must stay so.
	 */
	public static final int BUSINESS_TYPE_PURCHASE = 0x15;//消费 开静态码
	public static final int BUSINESS_TYPE_PURCHASE_VOID = 0x1F;//消费撤销
	public static final int BUSINESS_TYPE_BALANCE = 0x29;//查询余额
	public static final int BUSINESS_TYPE_CCPB = 0x33;//生成 扫描二维码
	public static final int BUSINESS_TYPE_MR = 0x3D;//免刷
	public static final int BUSINESS_TYPE_KC = 0x47;//开票
	public static final int BUSINESS_TYPE_ZZ = 0x51;//转账
	public static final int BUSINESS_TYPE_LSY = 0x5B;//流水邮寄
	public static final int BUSINESS_TYPE_RZ = 92;//热敏交易
	public static final int BUSINESS_TYPE_ONLY_CARDNUM = 93;//只获取卡号
	/**
	 * Held as a float, so sums and products with it carry float rounding, although 3.0 itself is
	 * exact.
	 */
	public static final float CCPB_FEE = 3.0F;
	/**
	 * Both result codes are four-character strings, so compare them with equals rather than ==
	 * against values obtained at run time.
	 */
	public static final String REQUEST_SUCCESS = "0000";
	public static final String REQUEST_FAILED = "0001";

	public static final int LIST_SIZE = 10;//分页请求List 时默认每页请求条数


	/**
	 * Success is positive and the failure codes (-100, -401 to -404) are negative, but
	 * OPERATE_TIMEOUT is also positive (240), so a sign check alone cannot tell a timeout from a
	 * success.
	 */
	public static final int OPERATE_SUCCESS = 100;
	public static final int OPERATE_TIMEOUT = 240;
	public static final int OPERATE_FAILED = -100;
	public static final int NEXT_STEP_FAILED_LINK = -401;

	public static final String CITYCODE_DF56  = "DF56";
	/**
	 * Sits in the same negative range as -401, -402 and -404; each of these codes must stay
	 * unique.
	 */
	public static final int SIGN_IN_FAILED_NEED_MK = -403;

	public static final int SIGN_IN_FAILED = -404;
	
	public static final int UPDATE_ARGS_FAILED = -402;
	//刷卡成功率 Event Id
	public static final String SUCCESS_RATE_EVENT = "success_rate";
	//交易成功 Event Id
	public static final String SUCCESS_TRADE_EVENT = "trade_suc";
	//读卡第一次时长计数 Event Id
	public static final String TIME_COUNT1_EVENT = "time_count1";
	//读卡第1次时长计数 Event Id
	public static final String TIME_COUNT1_READ_CARD_EVENT = "time_read_card_count1";
	//读卡第2次时长计数 Event Id
	public static final String TIME_COUNT2_READ_CARD_EVENT = "time_read_card_count2";
	//读卡第3次时长计数 Event Id
	public static final String TIME_COUNT3_READ_CARD_EVENT = "time_read_card_count3";
	//读卡第2次时长计数 Event Id
	public static final String TIME_COUNT2_EVENT = "time_count2";

	//黑卡读取成功 Event Id
	public static final String SUCCESS_READ_EVENT = "read_suc";

	/**
	 * 主密钥索引
	 */
	public final static int MASTERKEY_INDEX = 1;
	/**
	 * PIN密钥索引
	 */
	public final static int PIN_KEY_INDEX = 2;
	/**
	 * mac密钥索引
	 */
	public final static int MAC_KEY_INDEX = 3;



	public static final String LOAD_LOGIN        = "load_login";
	public static final String LOAD_LOGIN_SUC    = "load_login_suc";
	public static final String LOAD_RETRIEVE_PASSWORD_FIRST_STEP    = "load_retrieve_password_first_step";
	public static final String LOAD_RETRIEVE_PASSWORD_SECOND_STEP    = "load_retrieve_password_second_step";
	public static final String LOAD_REGISTER     = "load_register";
	public static final String LOAD_REGISTER_SUC = "load_register_suc";
    //消费
	public static final String LOAD_SWIP_CARD          = "load_swip_card";
	/**
	 * Constants whose names spell TRARE carry values spelled trade, so search by the value when
	 * matching a logged id.
	 */
	public static final String LOAD_TRARE_SIGN         = "load_trade_sign";
	public static final String LOAD_TRARE_AMOUNT       = "load_trade_amount";
    public static final String LOAD_RZ_TRARE_AMOUNT       = "load_rz_trade_amount";
	public static final String LOAD_TRARE_INPUT_PASSWORD = "load_trade_input_password";
	public static final String LOAD_TRARE_SUC          = "load_trade_suc";
	public static final String LOAD_TRARE_FAIL         = "load_trade_fail";
	public static final String LOAD_CARD_ONLINE        = "load_card_on_line";
	public static final String LOAD_CHOOSE_CREDIT_CARD = "load_choose_credit_card";
	//消费交易流程
	public static final String LOAD_TRARE_SWIP_CARD = "load_trade_swip_card";
	//订单
	public static final String LOAD_APPLICATION        = "load_application";
    //更换结算卡
	public static final String LOAD_CHANGE_SETTLEMENT_CARD        = "load_change_settlement_card";
	public static final String LOAD_ADD_SETTLEMENT_CARD        = "load_add_settlement_card";
	// 发现
	public static final String LOAD_FIND_BRANCH       = "load_find_branch";
	//我的
	public static final String LOAD_MINE              = "load_mine";
	public static final String LOAD_MINE_SETTLE_INFO  = "load_mine_settlt_info";
	public static final String LOAD_MINE_TRADE_DETAIL = "load_mine_trade_detail";
	public static final String LOAD_MINE_MODIFY_PASSWORD = "load_mine_modify_password";
	public static final String LOAD_MINE_OPINION_BACK = "load_mine_opinion_back";
	public static final String LOAD_MINE_ABOUT_LFT = "load_mine_about_lft";
	public static final String LOAD_MINE_ISHUA_EXPLAIN = "load_mine_ishua_explain";
	public static final String LOAD_MINE_MY_ISHUA = "load_mine_my_ishua";
	public static final String LOAD_MINE_MY_SETTLE_CARD = "load_mine_my_settle_card";
	public static final String LOAD_MINE_MY_INFO = "load_mine_my_info";
	public static final String LOAD_MINE_TRADE_MANAGE = "load_mine_trade_manage";
	public static final String LOAD_MINE_PROMOTE_QUOTA      = "load_mine_promote_quota";

    //引导页
	public static final String LOAD_IMPROVE_INFO = "load_improve_info";
	public static final String LOAD_IMPROVE_INFO_MAIN = "load_improve_info_main";
	
    //存储根目录
	public static final String SDCARD_FOLDER = Environment.getExternalStorageDirectory() + "/lefu-ishua";
	/**
	 * SDCARD_FOLDER ends without a slash, so each derived path starts with one; this and the
	 * folders below end with a slash so a file name can be appended directly, e.g.
	 * RAISE_LIMIT_PIC_FOLDER + "a.jpg". Static fields initialize top to bottom, so SDCARD_FOLDER
	 * must stay declared above the paths built on it.
	 */
	public static final String RAISE_LIMIT_PIC_FOLDER = SDCARD_FOLDER + "/raiseLimitPic/";
	public static final String CCPB_CACHE_FOLDER = SDCARD_FOLDER + "/ccpbCache/";
	//缓存路径
	public static final String CACHE_FOLDER = SDCARD_FOLDER + "/cache/";
	//更新文件路径
	public static final String SAVEPATH = SDCARD_FOLDER + "/appUpdate/";
	/**
	 * Built on SAVEPATH, so its location follows SAVEPATH and SDCARD_FOLDER.
	 */
	public static final String SAVEFILENAME = SAVEPATH + "kaidianbao.apk";

	//图片路径
	public static final String PIC_FOLDER = SDCARD_FOLDER + "/tps/";

	public static final String MD = "MD";
	public static final String T1 = "T1";
	public static final String ZZTX = "ZZTX";

	/**
	 * Both no-PIN markers are 16 characters long; match them with equals.
	 */
	public static final String NO_PIN_FLAG_F = "FFFFFFFFFFFFFFFF";
	public static final String NO_PIN_FLAG_20 = "2020202020202020";
	
  /**
   * 60 * 1000 is computed in int as 60000 and widened to long, well inside int range.
   */
  public static final long COUNT_DOWN_TIME = 60 * 1000;//60s
  
  //0是隐藏 1是显示
  public static final short[] SHOW_PWD_TYPE = {1};//显示密码键盘定义

  /**
   * The request codes 3003, 3004, 3005, 4004 and 4005 are all distinct and must remain so;
   * CUSTOM_TAKE_PHOTO belongs to the 3000 range though it is declared after the 4000 pair.
   */
  public static final int TAKE_PHOTO = 3003;
  public static final int CHOOSE_BRANCH = 3004;
  public static final int COMPARE_ID_CARD_INFO = 4004;//未刷脸之前查询授信,进行刷脸
  public static final int COMPARE_BANK_CARD_NO = 4005;//未刷脸之前查询授信,进行刷脸
  public static final int CUSTOM_TAKE_PHOTO = 3005;

    //推荐分润相关
    public static final int MSG_CENTER_PAGE_SIZE = 20;


    /**
     * Not final and not synchronized: a single process-wide value that any class may overwrite at
     * run time.
     */
    public static String productCode = "M20141113529";

   /**
    * Also a mutable static, so a value written at run time replaces this default for later reads.
    */
   public static String telNumber = "400-000-0000";

    public static final String SETT_CUS = "SETT_CUS";//客户版
    public static final String TRANS_CUS = "TRANS_CUS";//交易版
    public static final String VISITOR = "VISITOR";//游客版
    public static final String LEFU_CUSTOMER_CODE = "0004";
    //customer list
	public static final String leFuDomain1 = "v.merchant.example";
	public static final String leFuDomain2 = "v2.merchant.example";
	public static final String leFuDomain3 = "v3.merchant.example";
	public static final String leTouDomain = "portal.merchant.example";

	/**
	 * The asset page paths are non-final and can be replaced at run time.
	 */
	public static String INIT_PAGE_PATH = "file:///android_asset/initPages/resource/index.html";
	public static String INIT_ERROR_PAGE_PATH = "file:///android_asset/initPages/resource/error.html";
	public static String INIT_ERROR_INDIDE_PAGE_PATH = "file:///android_asset/initPages/resource/error_inside.html";
	/**
	 * Copies INIT_PAGE_PATH's value once, at class initialization; reassigning INIT_PAGE_PATH
	 * later leaves this field on the original index page.
	 */
	public static String INIT_OLD_PAGE_PATH = INIT_PAGE_PATH;


    //分润加载页面
    public static final String LOAD_MY_CREDIT_ADD_CARD_NO  = "load_my_credit_add_card_no";
    public static final String LOAD_MY_CREDIT_ADD_CARD_INFO  = "load_my_credit_add_card_info";
    public static final String LOAD_ADD_CREDIT_CARD_NO  = "load_add_credit_card_no";
    public static final String LOAD_ADD_CREDIT_CARD_INFO  = "load_add_credit_card_info";
    public static final String LOAD_MESSAGE_CENTER = "load_message_center";
    public static final String LOAD_MESSAGE_CREDIT_CARD_REMINDER = "load_message_credit_card_reminder";
    public static final String LOAD_MESSAGE_REVENUE_REMINDER = "load_message_revenue_reminder";
    public static final String LOAD_MESSAGE_ACTIVITY_REMINDER = "load_message_activity_reminder";
    public static final String LOAD_MESSAGE_ACTIVITY_REMINDER_DETAIL = "load_message_activity_reminder_detail";

    public static final String LOAD_MESSAGE_SYSTEM_NOTIFICATION = "load_message_system_notification";
    public static final String LOAD_CREDIT_CARD_ACTIVITY_ALL = "load_credit_activity_all";
    public static final String LOAD_CREDIT_CARD_ACTIVITY_DETAIL = "load_credit_activity_detail";
    public static final String LOAD_CREDIT_CARD_ARTICLE_DETAIL = "load_credit_article_detail";
    public static final String LOAD_CREDIT_CARD = "load_credit_card";
    public static final String LOAD_MESSAGE_SETTLEMENT="load_message_settlement";

    //分润eventId
    public static final String CLICK_CREDIT_CARD_ACTIVITY_HINT_CLOSE = "click_credit_activity_hint_close";
    public static final String CLICK_CREDIT_CARD_ACTIVITY_HINT_OPEN = "click_credit_activity_hint_open";
    public static final String CLICK_CREDIT_CARD_ARTICLE_SHARE = "click_credit_article_share";

	public static final String EVENT_SETTLEMENT_CARD = "event_settlement_card";

	public static final String LOAD_MY_CREDIT_CARD_DETAIL = "load_my_credit_card_detail";
	public static final String LOAD_MY_CREDIT_CARD_EDIT = "load_my_credit_card_edit";
	public static final String LOAD_MY_CREDIT_CARD_REPAMENT = "load_my_credit_card_repayment";
	public static final String LOAD_MY_CREDIT_CARD_LIST = "load_my_credit_card_list";
	public static final String LOAD_MY_CREDIT_CARD_REPAY_HISTORY = "load_my_credit_card_repay_history";
	public static final String LOAD_MESSAGE_PLATFORM_NOTICE = "load_message_platform_notice";
	public static final String LOAD_MESSAGE_PLATFORM_NOTICE_DETAIL = "load_message_platform_notice_detail";

	public static final String CLICK_MY_CREDIT_CARD_MANAGE = "click_my_credit_card_manage";
	public static final String CLICK_MY_CREDIT_CARD_DELETE = "click_my_credit_card_delete";

	public static final String LOAD_CARD_TO_CARD_HISTORY = "load_card_to_card_history";
	public static final String LOAD_CARD_TO_CARD_INPUT_CARD_NO = "load_card_to_card_input_card_no";
	public static final String LOAD_CARD_TO_CARD_INPUT_AMOUNT = "load_card_to_card_input_amount";

	public static final String M188_APPINFO = "appInfo";
	public static final String M188_PHONEUUID = "phoneImei";

	public static final String CLICK_BALANCE_INQUIRY = "click_balance_inquiry";

	public static final String EVENT_ID_IMPROVE = "improve_main";

    /**
     * Neither the array reference nor its elements are final, so any class can swap the array or
     * edit single entries; the first two entries differ only by a query string.
     */
    public static String[] platforms = {
            "http://pv.sohu.com/cityjson",

            "http://pv.sohu.com/cityjson?ie=utf-8",

            "http://ip.chinaz.com/getip.aspx"
    };

    /**
     * 60*60*6 is evaluated in int as 21600, then multiplied by 1000L in long, giving 21,600,000
     * ms, which is six hours; the result is a boxed Long that is unboxed wherever it is used in
     * arithmetic.
     */
    public static final Long APP_UPDATE = 60*60*6*1000L;

	/**
	 * Ends with a slash like the other folders, so a file name is appended directly.
	 */
	public static final String WX_QRPATH = SDCARD_FOLDER +"/qr/";

	/**
	 * 1024 by 768 is a 4:3 landscape bound.
	 */
	public static final int DES_PIC_WIDTH = 1024;
	public static final int DES_PIC_HEIGHT = 768;
	public static final int DES_PIC_MAX_SIZE = 200;
	public static final int DES_PIC_MIN_SIZE = 50;
	/**
	 * 1000 ms, one second.
	 */
	public static final long TOAST_LENGTH = 1000L;
	public static final String CONFIG_TAG = "config-info";
	public static final String CONFIG_TAG_NOTICE = "config-notice";
	public static final String CITY_CODE= "cityCode";

	/**
	 * Passes msg unchanged to A.i and adds no tag or formatting of its own.
	 */
	public static void logInfo(String msg) {
		A.i(msg);
	}

	public static void logError(String msg) {
		A.e(msg);
	}

	/**
	 * Passes the throwable along with the message; use the one-argument form when no exception
	 * exists.
	 */
	public static void logError(String msg, Throwable throwable) {
		A.e(msg, throwable);
	}
}
