/*
 * Holds app-wide settings for a payment client: service base URLs, socket endpoints, a timeout,
 * int status codes and string response codes, plus a logging wrapper over android.util.Log under
 * one tag. Each logging method compares the mutable LOG_LEVEL against its own threshold, so
 * changing LOG_LEVEL at runtime turns groups of calls on or off. getCheck builds a parameter map
 * and posts it on a new thread through Caller.doPost1 to a path under LEFU_MES_ME, then logs the
 * reply or the exception through i. Every member is static.
 */
package com.rennemex.merchantedition.kdbib.mobile;

import android.util.Log;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.mobile.http.facade.Caller;

import java.util.HashMap;
import java.util.Map;

public class MeA {
	private static final String LOG_TAG = "lefu";

    public static final boolean JPUSH_DEBUG = false;

    /**
     * These base URLs are not final, so any code can reassign them at runtime, while LEFU_MES_ME,
     * LEFU_PLUG, EXTRA_SERVER and INVESTORS_URL below are fixed; the plain and _NEW variants
     * currently hold identical values.
     */
    public static  String LEFU_CUSTOMERAPP = "https://v.paysvc.example/customerapp/";
    public static  String LEFU_CUSTOMERAPP_NEW = "https://v.paysvc.example/customerapp/";
    public static  String LEFU_MOBILELR = "https://v.paysvc.example/mobilelr/";
    //快开API实时到账地址
    public static String KKTURN_URL = "https://v.paysvc.example/customerapp/";
    public static  String LEFU_MES = "https://v.paysvc.example/mes/";
    public static  String LEFU_MES_NEW = "https://v.paysvc.example/mes/";
    public static final String LEFU_MES_ME = "https://wx.paysvc.example/wxcustfront/";
    public static final String LEFU_PLUG = "https://fin.paysvc.example/fp-plug/";
    public static  final String EXTRA_SERVER = "https://app.altpay.example/mes/";
    public static final String INVESTORS_URL = "https://fapp.paysvc.example/fp-app/";

	/**
	 * Thresholds for the log gate: a method logs only when LOG_LEVEL is strictly greater than its
	 * threshold. With LOG_LEVEL at 6, all five pass (6 > 5 for verbose), so everything logs; at 4,
	 * d is dropped (4 > 4 is false) but i still logs (4 > 3); at 1 or below, nothing logs. The
	 * thresholds are not final either, so reassigning one moves its gate.
	 */
	public static int VERBOS = 5;
	public static int INFO = 3;
	public static int DEBUG = 4;
	public static int WARN = 2;
	public static int ERROR = 1;
	public static int LOG_LEVEL = 6;
	
	/**
	 * These int codes are not ordered by value in declaration order, and pairs are not always
	 * adjacent or in the same order (MERCHANT_FUNC_SUCCESS is 777 while its failure is 784;
	 * HQB_OPEN__SUCCESS is 1044 and its failure 1043), so a new code must be checked against every
	 * existing value to avoid a collision.
	 */
	public static final int HANDLE_ERR = 512;
	public static final int INIT_BBPOS_SUCCESS = 1105;
	public static final int SERVER_ERR = 513;
	public static final int RECEIVE_MSG_FORMAT_ERR = 514;
	public static final int FINAL_ERR = 515;
	public static final int NET_UNAVAILABLE = 516;
    public static final int JSON_PARSE_ERROR=1124;

	public static final int LISTVIEW_ACTION_INIT = 257;
	public static final int LISTVIEW_ACTION_REFRESH = 258;
	public static final int LISTVIEW_ACTION_SCROLL = 259;
	

	public static final int TICKER_START = 265;
	public static final int TICKER_STOP = 272;

	public static final int TRANS_BBPOS_FAIL = 1108;
	
	/**
	 * String codes are separate from the int codes around them, so comparing a received code
	 * against these needs equals rather than ==.
	 */
	public static final String REQUEST_SUCCESS_CODE = "0000";
	public static final String REQUEST_ERROR_CODE = "0001";
	public static final String REQUEST_SUCCESS_LAST_PAGE_CODE = "S99";
	public static final String REQUEST_LOGIN_TIMEOUT_CODE = "L01";
    /**
     * REQUEST_SUCCEESS and REQUEST_SUCCEESS1 are distinct values, 1120 and 1121, so a check for
     * one does not match the other.
     */
    public static final int REQUEST_SUCCEESS = 1120;
    public static final int REQUEST_SUCCEESS1 = 1121;
	public static final int REQUEST_FAIL = 1122;
	public static final int LOGIC_ERROR = 1125;
	public static final int LOGIN_TIMEOUT = 1123;
	public static final int TRANS_BBPOS_SUCCESS = 1107;
	public static final int LOGIN_SUCCESS = 769;
	public static final int LOGIN_FAILED = 770;
	public static final int FIND_PWD_SUCCESS = 771;
	public static final int FIND_PWD_FAILED = 772;
	public static final int GET_MAIN_SCREEN_DATA_SUCCESS = 773;
	public static final int GET_MAIN_SCREEN_DATA_FAILED = 774;
	public static final int NOTICE_SUCCESS = 775;
	public static final int NOTICE_FAILED = 776;
	public static final int MERCHANT_FUNC_SUCCESS = 777;
	public static final int MERCHANT_FUNC_FAILED = 784;
	public static final int CHG_PWD_SUCCESS = 791;
	public static final int CHG_PWD_FAILED = 792;
	public static final int KC_TY_SUCCESS = 1097;//快餐提油
	public static final int KC_TY_FAILED = 1104;
	public static final int IMOORT_CODE_ERROR = 1128;//解析码失败
	public static final int LOAD_TRANS_ORDER_SUCCESS = 785; // 交易查询
	public static final int LOAD_TRANS_ORDER_FAILED = 786; // 交易查询
	public static final int LOAD_PAY_ORDER_SUCCESS = 787; // 还款记录
	public static final int LOAD_PAY_ORDER_FAILED = 788; // 还款记录
	public static final int TRANS_DETAIL_SUCCESS = 800; // 交易详情
	public static final int TRANS_DETAIL_FAILED = 801; // 交易详情
	public static final int LOGOUT_SUCCESS = 789; // 退出登录
	public static final int LOGOUT_FAILED = 790; // 退出登录
	public static final int APP_UPDATE_CHECK_SUCCESS = 802; // 应用更新检测
	public static final int APP_UPDATE_CHECK_FAILED = 803; // 应用更新检测
	public static final int GET_SETTLE_CARD_SUCCESS = 804; // 获取到账卡号
	public static final int GET_SETTLE_CARD_FAILED = 805; // 获取到账卡号
	public static final int LOAD_TRANS_SUM_SUCCESS = 806; // 获取汇总交易
	public static final int LOAD_TRANS_SUM_FAILED = 807; // 获取汇总交易
	public static final int LOAD_SIGN_PIC_SUCCESS = 808; // 获取电子签单图片
	public static final int LOAD_SIGN_PIC_FAILED = 809; // 获取电子签单图片
	public static final int FIND_USRNAME_SUCCESS_STEP01 = 818; // 找回用户名第一步
	public static final int FIND_USRNAME_SUCCESS_STEP02 = 819; // 找回用户名第二步
	public static final int FIND_USRNAME_SUCCESS_STEP03 = 820; // 找回用户名第三步
	public static final int FIND_USRNAME_VERIFYCODE_SUCCESS = 821; // 校验找回用户名验证码
	public static final int FIND_USRNAME_SUCCESS_STEP04 = 822; // 找回用户名第四步
	public static final int FIND_USRNAME_FAILED = 823; // 找回用户名失败
	public static final int UPLOAD_PIC_SUCCESS = 824; // 上传图片
	public static final int UPLOAD_PIC_FAILED = 825; // 上传图片
	public static final int DROID_QUESTION_SUCCESS = 832; //小助手
	public static final int DROID_QUESTION_FAILED = 833; //小助手
	public static final int DEV_STATISTIC_SUCCESS = 834; // 机具统计页面数据
	public static final int DEV_STATISTIC_FAILED = 835; // 机具统计页面数据
	public static final int GET_OWN_DEV_SUCCESS = 816; //商户拥有设备
	public static final int GET_OWN_DEV_FAILED = 817; //商户拥有设备
	public static final int HQB_MAIN_DATA_SUCCESS = 837; // 活期宝
	public static final int HQB_MAIN_DATA_FAILED = 838; // 活期宝
	public static final int HQB_ROLL_IN_SUCCESS = 839; //获取转入数据
	public static final int HQB_ROLL_IN_FAILED = 840;
	public static final int HQB_ROLL_OUT_SUCCESS = 841; // 活期宝
	public static final int HQB_ROLL_OUT_FAILED = 848; // 活期宝
	public static final int KJSK_ISBANK_SUCCESS = 1095;//是否绑定快捷收款卡
	public static final int KJSK_ISBANK_FAILED = 1096;
	public static final int KJSK_ORDER_LIST_SUCCESS=1093;//快捷收款订单查询
	public static final int KJSK_ORDER_LIST_FAILDE=1094;
	public static final int KJSK_XY_SUCCESS=1081;//快捷协议确认
	public static final int KJSK_XY_FAILED=1088;
	public static final int KJSK_SETORDER_SUCCESS=1089;//下单
	public static final int KJSK_SETORDER_FAILED=1090;
	public static final int OBJECT_SUCCESS=1091;//查询订单
	public static final int OBJECT_FAILED=1092;
	public static final int KJSK_GETBANKCARD_SUCCESS=1077;//管理永久码上的卡列表
	public static final int KJSK_GETBANKCARD_FAILED=1078;
	public static final int KJSK_PAY_SUCCESS=1079;//连连付款
	public static final int KJSK_PAY_FAILED=1080;
	//活期宝
	public static final int HQB_PROFIT_LIST_SUCCESS=1041;//获取代收管理首页数据
	public static final int HQB_PROFIT_LIST_FAILED=1042;
	public static final int HQB_OPEN__SUCCESS=1044;//账户开通
	public static final int HQB_OPEN__FAILED=1043;
	public static final int HQB_CALL__SUCCESS=1046;//账户调用
	public static final int HQB_CALL__FAILED=1045;
	public static final int HQB_ROLL_OUT_LIST_SUCCESS = 1033;//转出账户列表
	public static final int HQB_ROLL_OUT_LIST_FAILED= 1040;
	public static final int HQB_ROLL_IN_LIST_SUCCESS=1031;//转入账户列表
	public static final int HQB_ROLL_IN_LIST_FAILED= 1032;
	public static final int HQB_CANCEL_ORDER_SUCCESS=1029;//订单取消
	public static final int HQB_CANCEL_ORDER_FAILED=1030;
	public static final int HQB_CHECK_SUCCESS=1047;//活期宝查询
	public static final int HQB_CHECK_FAILED=1048;
	public static final int HQB_SETCHECK_SUCCESS=1056;//设置查询
	public static final int HQB_SETCHECK_FAILED=1049;
	public static final int HQB_GETBUY_SUCCESS = 1073;
	public static final int HQB_GETBUY_FAILED = 1074;
//卖出
	public static final int HQB_SELL_SUCCESS = 1075;
	public static final int HQB_SELL_FAILED = 1076;
	public static final int T0_PROGRESS_DATA_SUCCESS = 1110;
	public static final int CREDIT_CARD_FIRST_DATA = 1109;
	public static final int INIT_BBPOS_FAIL = 1106;
	public static final int LOAD_CASH_RECORD_SUCCESS = 1111;
	public static final int LOAD_CASH_RECORD_FAILED = 1112;
	public static final int GET_TRANS_FEE_FAIL = 1129;
	public static final int LOAD_IN_OUTSTATE = 1113;

	public static final int GETRZDATESUCCESS = 1126;
	public static final int GETRZDATEFAIL = 1127;

	/**
	 * Prefixes the message with the simple class name and a comma, so e(Foo.class, "x") logs
	 * "Foo,x"; passing a null clazz would fail on getSimpleName before anything is logged.
	 */
	public static void e(Class clazz, String msg) {
		if (LOG_LEVEL > MeA.ERROR)
			Log.e(LOG_TAG, clazz.getSimpleName() + "," + msg);

	}

	public static void e(String msg) {
		if (LOG_LEVEL > MeA.ERROR)
			Log.e(LOG_TAG, msg);

	}

	/**
	 * Passing the Throwable to Log.e makes the stack trace part of the entry, which the
	 * message-only overloads do not record.
	 */
	public static void e(String msg, Throwable tr) {
		if (LOG_LEVEL > MeA.ERROR)
			Log.e(LOG_TAG, msg, tr);

	}

	public static void w(String msg) {
		if (LOG_LEVEL > MeA.WARN)
			Log.w(LOG_TAG, msg);
	}

	/**
	 * Logs only while LOG_LEVEL exceeds 3; getCheck reports both its reply and its failures
	 * through this method, so at lower levels those reports vanish.
	 */
	public static void i(String msg) {
		if (LOG_LEVEL > MeA.INFO)
			Log.i(LOG_TAG, msg);
	}

	/**
	 * Delegates to i and so shares its gate exactly.
	 */
	public static void logInfo(String msg) {
		i(msg);
	}

	public static void d(String msg) {
		if (LOG_LEVEL > MeA.DEBUG)
			Log.d(LOG_TAG, msg);
	}

	/**
	 * Needs LOG_LEVEL above 5, the highest threshold, so this is the first method silenced when
	 * LOG_LEVEL is lowered.
	 */
	public static void v(String msg) {
		if (LOG_LEVEL > MeA.VERBOS)
			Log.v(LOG_TAG, msg);
	}

	//超时时间
	public static final int TIMEOUT = 15000;

	/**
	 * IP_G and IP are different hosts that share port 28003; PORT_LSY is a separate port, 28005.
	 */
	public static final String IP_G = "203.0.113.25";
	public static final int PORT_G = 28003;
	public static final String IP = "203.0.113.148";
	public static final int PORT = 28003;
    public static final int PORT_LSY = 28005;


	//在后台线程上报点击事件日志
	public static void getCheck(final String userNo, final String eventKey, final String version){

		// A new Thread is started for each call and the caller gets no result or error back, so
		// many calls in a row each create their own thread.
		new Thread() {
			public void run() {
				try {
					// All four values go in as given; a null userNo, eventKey or version is stored
					// as a null map value, since HashMap accepts nulls.
					Map<String,String> params =new HashMap<String,String>();
					params.put("userNo", userNo);
					params.put("eventKey", eventKey);
					// The platform tag is fixed here, so the server receives "ANDROID" whatever is
					// passed in.
					params.put("mobileType", "ANDROID");
					params.put("version", version);
					// The request is signed with the current login key from AppContext and sent to
					// LEFU_MES_ME plus "menu/writeLog", a fixed host because LEFU_MES_ME is final.
					String yzmno = Caller.doPost1(params, AppContext.getLoginKey(), MeA.LEFU_MES_ME+"menu/writeLog");
					// Appends the map's toString after the reply, so the log line shows the reply
					// text followed by the full parameter set.
					MeA.i("---getCheck返回----"+yzmno+params);

				} catch (Exception e) {

					// Any Exception from building or sending the request ends here and is only
					// logged at info level, so the call never reports failure; Errors are not
					// caught and would end the thread.
					MeA.i("getCheck-异常-" + e.toString());

				}

			}
		}.start();

	}



}
