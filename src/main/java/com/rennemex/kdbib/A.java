/*
 * Holds the app's global network configuration, a leveled logging wrapper and many shared int and
 * string constants. The static initializer runs on first use of A. It picks an environment and
 * fills the socket IP/PORT and every HTTP base URL, writing MeA's URL fields as well in the
 * PRODUCT branch. It reads AppContext and Tools at that moment, so their state then decides the
 * hosts. A JVM system property, read last, can re-point everything through pointAt, which callers
 * may also invoke later. The e/w/i/d/v methods forward to Logger only when LOG_LEVEL exceeds that
 * method's threshold.
 */
package com.rennemex.kdbib;

import android.text.TextUtils;

import com.rennemex.kdbib.mobile.utils.Tools;
import com.orhanobut.logger.Logger;

public class A {

	public static final boolean JPUSH_DEBUG = true;
	/**
	 * A log method prints when LOG_LEVEL is greater than its threshold (ERROR 1, WARN 2, INFO 3,
	 * DEBUG 4, VERBOS 5). For example, LOG_LEVEL 6 lets all five through, while 3 lets only e and
	 * w through (3 > 1 and 3 > 2, but not 3 > 3).
	 */
	public static int DEBUG = 4;
	public static int INFO = 3;
	public static int WARN = 2;
	public static int VERBOS = 5;
	public static int ERROR = 1;

	public static final String T = "app";
	/**
	 * Assigned only in the true branch at the top of the static block. Otherwise it keeps Java's
	 * default 0, and no log method passes its check.
	 */
	public static int LOG_LEVEL;

	public static String ENVIRONMENT;
	public static String IP;
	/**
	 * Default 28003 equals PORT_G. Only the TEST branch (1238) and pointAt change it, so GRAY and
	 * PRODUCT keep the default.
	 */
	public static int PORT = 28003;
	public static String LEFU_PLUG;
	public static String KKTURN_URL;
	public static String LEFU_MOBILELR;
	public static String LEFU_MES;
	public static String LEFU_SMES;
	public static String LEFU_NOTICE;
	public static String LEFU_CUSTOMERAPP;
	public static String LEFU_CUSTOMERAPP_SERVICE;
	public static String INVESTORS_URL;
	public static String LE_TOU;

	public static final String LEFUTONG_SUCCESS_CODE = "00";
	public static final String LEFUTONG_TIME_OUT = "E0|23";

	public static final String REQUEST_SUCCESS_CODE = "0000";

	public static final String IP_G = "203.0.113.25";
	public static final int PORT_G = 28003;

	public static final int PORT_LSY = 28005;

	// 正式地址
	public static final String LEFU_MES_ME = "https://wx.payhost.example/wxcustfront/";
	// 缺省地址
	public static final String LEFU_WEBSITE = "https://v.payhost.example/";
	public static final String LEFU_WEBSITE_SPARE_1 = "https://v2.payhost.example/";
	public static final String LEFU_WEBSITE_SPARE_2 = "https://v3.payhost.example/";
	public static final String COMMON_DOMAIN = "https://v.";
	public static final String COMMON_DOMAIN_1 = "https://v2.";
	public static final String COMMON_DOMAIN_2 = "https://v3.";

	static {
		// The two literals differ, so this test is false. The else branch sets ENVIRONMENT to
		// PRODUCT, and LOG_LEVEL 6 and the TEST/GRAY choice are reached only when the test is
		// true.
		if ("debug-false".equalsIgnoreCase("release")) {
			LOG_LEVEL = 6;

			if ("debug2_gray".equalsIgnoreCase("")) {
				ENVIRONMENT = "GRAY";
			}  else if ("debug3_product".equalsIgnoreCase("")) {
				ENVIRONMENT = "PRODUCT";
			} else {
				ENVIRONMENT = "TEST";
			}
		} else {
			ENVIRONMENT = "PRODUCT";
		}

		// 环境修改
		if ("TEST".equals(ENVIRONMENT)) {
			IP = "203.0.113.114";
			PORT = 1238;
			LEFU_PLUG = "https://fin.payhost.example/fp-plug/";
			INVESTORS_URL="https://fapp.payhost.example/fp-app/";
			KKTURN_URL = "http://192.168.6.52:8080/customerapp/";
			LEFU_MES = "http://192.168.6.52:8081/mes/";
			LEFU_CUSTOMERAPP = "http://192.168.6.52:8080/customerapp/";
			LEFU_MOBILELR = "http://192.168.6.52:8082/mobilelr/";
			LEFU_SMES = "https://v.payhost.example/mes/";
			LEFU_NOTICE = "http://10.10.111.172:8088/jp-communication/";
			LE_TOU = "http://invest.payhost.example/";
			LEFU_CUSTOMERAPP_SERVICE = "http://192.168.6.44/customerapp/";
		} else if ("GRAY".equals(ENVIRONMENT)) {
			IP = "203.0.113.133";
			LEFU_PLUG = "http://fin.payhost.example/fp-plug/";
			INVESTORS_URL="http://fapp.payhost.example/fp-app/";
			KKTURN_URL = "http://v9.payhost.example/customerapp/";
			LEFU_MOBILELR = "https://v.payhost.example/mobilelr/";
			LEFU_CUSTOMERAPP = "http://v9.payhost.example/customerapp/";
			LEFU_MES = "http://v9.payhost.example/mes/";
			LEFU_SMES = "http://v9.payhost.example/mes/";
			LEFU_NOTICE = "http://v9.payhost.example/customerapp/";
			LE_TOU = "http://invest.payhost.example/";
			LEFU_CUSTOMERAPP_SERVICE = "https://v.payhost.example/customerAppService/";
		} else {
			// PRODUCT sets IP and four fixed bases first. All other bases derive from a common
			// domain chosen from AppContext's spare-url flag.
			IP = "203.0.113.148";
			// 域名
			LEFU_PLUG = "https://fin.payhost.example/fp-plug/";
			INVESTORS_URL="https://fapp.payhost.example/fp-app/";

			LE_TOU = "https://invest.payhost.example/";
			// Overwritten below in both flag branches with commonDomain + "customerAppService/".
			LEFU_CUSTOMERAPP_SERVICE = "https://v.payhost.example/customerAppService/";
			// A non-empty flag of "0", "1" or "2" selects the main, first spare or second spare
			// base. Any other non-empty value leaves commonDomain empty, so every base becomes
			// just its path, e.g. LEFU_MES = "mes/".
			if (AppContext.getSpareUrlFlag()!=null&&
					!TextUtils.isEmpty(AppContext.getSpareUrlFlag())){
				String commonDomain = "";
				if (AppContext.getSpareUrlFlag().equals("0")) {
					// Tools.checkTransfer chooses between a host built on
					// AppContext.getNewDomain() and the fixed constant. For example, flag "1" with
					// checkTransfer false gives LEFU_MES = LEFU_WEBSITE_SPARE_1 + "mes/".
					if (Tools.checkTransfer()){
						commonDomain = "https://v." + AppContext.getNewDomain()+"/";

					}else {
						commonDomain = LEFU_WEBSITE;
					}

				} else if (AppContext.getSpareUrlFlag().equals("1")) {
					if (Tools.checkTransfer()){
						commonDomain = "https://v2." + AppContext.getNewDomain()+"/";
					}else {
						commonDomain = LEFU_WEBSITE_SPARE_1;
					}


				} else if (AppContext.getSpareUrlFlag().equals("2")) {
					if (Tools.checkTransfer()){
						commonDomain = "https://v3." + AppContext.getNewDomain()+"/";
					}else {
						commonDomain = LEFU_WEBSITE_SPARE_2;
					}
				}
				// Each base keeps a fixed path suffix. KKTURN_URL, LEFU_CUSTOMERAPP and
				// LEFU_NOTICE share customerapp/, and LEFU_MES and LEFU_SMES share mes/.
				LEFU_MES = commonDomain + "mes/";
				KKTURN_URL = commonDomain + "customerapp/";
				LEFU_MOBILELR = commonDomain + "mobilelr/";
				LEFU_CUSTOMERAPP = commonDomain + "customerapp/";
				LEFU_NOTICE = commonDomain + "customerapp/";
				LEFU_SMES = commonDomain + "mes/";
				LEFU_CUSTOMERAPP_SERVICE = commonDomain+"customerAppService/";

				// MeA receives the same bases so both classes reach one host. MeA has no NOTICE,
				// SMES or SERVICE counterpart here.
				com.rennemex.merchantedition.kdbib.mobile.MeA.LEFU_MOBILELR = commonDomain+"mobilelr/";
				com.rennemex.merchantedition.kdbib.mobile.MeA.LEFU_MES = commonDomain + "mes/";
				com.rennemex.merchantedition.kdbib.mobile.MeA.LEFU_MES_NEW = commonDomain + "mes/";
				com.rennemex.merchantedition.kdbib.mobile.MeA.LEFU_CUSTOMERAPP = commonDomain + "customerapp/";
				com.rennemex.merchantedition.kdbib.mobile.MeA.LEFU_CUSTOMERAPP_NEW = commonDomain + "customerapp/";
				com.rennemex.merchantedition.kdbib.mobile.MeA.KKTURN_URL = commonDomain + "customerapp/";
			}else {
				A.e((Tools.checkTransfer())+"1111111111111111111111111111111111");
				String commonDomain = "";
				if (Tools.checkTransfer()){
					commonDomain = "https://v." + AppContext.getNewDomain()+"/";

				}else {
					commonDomain = LEFU_WEBSITE;
				}
				LEFU_MES = commonDomain + "mes/";
				KKTURN_URL = commonDomain + "customerapp/";
				LEFU_MOBILELR = commonDomain + "mobilelr/";
				LEFU_CUSTOMERAPP = commonDomain + "customerapp/";
				LEFU_SMES = commonDomain + "mes/";
				LEFU_NOTICE = commonDomain + "customerapp/";
				LEFU_CUSTOMERAPP_SERVICE = commonDomain+"customerAppService/";
				com.rennemex.merchantedition.kdbib.mobile.MeA.LEFU_MOBILELR = commonDomain+"mobilelr/";
				com.rennemex.merchantedition.kdbib.mobile.MeA.LEFU_MES = commonDomain + "mes/";
				com.rennemex.merchantedition.kdbib.mobile.MeA.LEFU_MES_NEW = commonDomain + "mes/";
				com.rennemex.merchantedition.kdbib.mobile.MeA.LEFU_CUSTOMERAPP = commonDomain + "customerapp/";
				com.rennemex.merchantedition.kdbib.mobile.MeA.LEFU_CUSTOMERAPP_NEW = commonDomain + "customerapp/";
				com.rennemex.merchantedition.kdbib.mobile.MeA.KKTURN_URL = commonDomain + "customerapp/";
			}

			// Runs only when the constant is "true"; it is declared "false" below. Being a
			// compile-time constant, it can be read here although it is declared later in the
			// class.
			if (A.USING_TEST_CUSTOMER_SERVER.equals("true")) {
				//调用外部测试环境
				String ip = "192.168.6.52";
				String port = ":8080/";
				String prefix = "http://";
				LEFU_MES = prefix + ip + ":8081/mes/";
				KKTURN_URL = prefix + ip + port + "customerapp/";
				LEFU_MOBILELR = prefix + ip + ":8082/mobilelr/";
				LEFU_CUSTOMERAPP = prefix + ip + port + "customerapp/";
				LEFU_SMES = prefix + ip + ":8081/mes/";
				LEFU_NOTICE = prefix + ip + port + "customerapp/";
				LEFU_CUSTOMERAPP_SERVICE = prefix + "192.168.6.44/customerapp/";

				com.rennemex.merchantedition.kdbib.mobile.MeA.LEFU_MOBILELR = prefix+ip+":8082/mobilelr/";
				com.rennemex.merchantedition.kdbib.mobile.MeA.LEFU_MES = prefix + ip + ":8081/mes/";
				com.rennemex.merchantedition.kdbib.mobile.MeA.LEFU_MES_NEW = prefix + ip + ":8081mes/";
				com.rennemex.merchantedition.kdbib.mobile.MeA.LEFU_CUSTOMERAPP = prefix + ip + port + "customerapp/";
				com.rennemex.merchantedition.kdbib.mobile.MeA.LEFU_CUSTOMERAPP_NEW = prefix + ip + port + "customerapp/";
				com.rennemex.merchantedition.kdbib.mobile.MeA.KKTURN_URL = prefix + ip + port + "customerapp/";
			}
		}

		// Runs and tests point the payment host at this machine with
		// -Dkdbib.payhost=127.0.0.1:<socket port>:<http port>; the addresses above stay as they are.
		String payhost = System.getProperty("kdbib.payhost");
		// The value must split into exactly three parts. For example, "h:9000:8080" gives IP "h",
		// PORT 9000 and a LEFU_MES ending in ":8080/mes/". A non-numeric port makes parseInt throw
		// inside the static initializer, so loading A fails.
		if (payhost != null && payhost.split(":").length == 3) {
			String[] parts = payhost.split(":");
			// Running last, this overrides whatever the environment branches set.
			pointAt(parts[0], Integer.parseInt(parts[1]), "http://" + parts[0] + ":" + parts[2] + "/");
		}
	}

	/**
	 * Points the ISO 8583 socket at ip:port and every HTTP base of A and MeA at httpBase (ending in
	 * "/"), keeping each base's path (mes/, customerapp/, mobilelr/ ...).
	 */
	public static void pointAt(String ip, int port, String httpBase) {
		// Unlike the static block, it rewrites MeA in every environment and sets LE_TOU to the
		// bare base with no path. These are plain static writes, so strings other code has already
		// copied keep the old host.
		IP = ip;
		PORT = port;
		LEFU_PLUG = httpBase + "fp-plug/";
		INVESTORS_URL = httpBase + "fp-app/";
		LE_TOU = httpBase;
		LEFU_CUSTOMERAPP_SERVICE = httpBase + "customerAppService/";
		LEFU_MES = httpBase + "mes/";
		LEFU_SMES = httpBase + "mes/";
		KKTURN_URL = httpBase + "customerapp/";
		LEFU_CUSTOMERAPP = httpBase + "customerapp/";
		LEFU_NOTICE = httpBase + "customerapp/";
		LEFU_MOBILELR = httpBase + "mobilelr/";
		com.rennemex.merchantedition.kdbib.mobile.MeA.LEFU_MOBILELR = httpBase + "mobilelr/";
		com.rennemex.merchantedition.kdbib.mobile.MeA.LEFU_MES = httpBase + "mes/";
		com.rennemex.merchantedition.kdbib.mobile.MeA.LEFU_MES_NEW = httpBase + "mes/";
		com.rennemex.merchantedition.kdbib.mobile.MeA.LEFU_CUSTOMERAPP = httpBase + "customerapp/";
		com.rennemex.merchantedition.kdbib.mobile.MeA.LEFU_CUSTOMERAPP_NEW = httpBase + "customerapp/";
		com.rennemex.merchantedition.kdbib.mobile.MeA.KKTURN_URL = httpBase + "customerapp/";
	}

	/**
	 * The simple class name prefixes the message. A null clazz throws NullPointerException, but
	 * only when error logging is enabled.
	 */
	public static void e(Class<?> clazz, String msg) {
		if (LOG_LEVEL > ERROR) {
			Logger.e(clazz.getSimpleName() + "," + msg);
		}
	}

	public static void e(String msg) {
		if (LOG_LEVEL > ERROR) {
			Logger.e(msg);
		}
	}
	/**
	 * The throwable is handed to Logger together with the message, under the same level check as
	 * the other e overloads.
	 */
	public static void e(String msg,Throwable throwable) {
		if (LOG_LEVEL > ERROR) {
			Logger.e(msg,throwable);
		}
	}

	public static void w(String msg) {
		if (LOG_LEVEL > WARN) {
			Logger.w(msg);
		}
	}

	public static void i(String msg) {
		if (LOG_LEVEL > INFO) {
			Logger.i(msg);
		}
	}

	public static void d(String msg) {
		if (LOG_LEVEL > DEBUG) {
			Logger.d(msg);
		}
	}

	/**
	 * Passes only when LOG_LEVEL is at least 6, since VERBOS is 5.
	 */
	public static void v(String msg) {
		if (LOG_LEVEL > VERBOS) {
			Logger.v(msg);
		}
	}

	/**
	 * Holds the broadcast action name; senders and receivers must use this same string.
	 */
	public static class string{
		public static final String TIMEOUT_BROADCAST = "com.rennemex.kdbib.mobile.timeout_broadcast";
	}

	public static final int HANDLE_ERR = 512;
	public static final int SERVER_ERR = 513;
	public static final int FINAL_ERR = 515;
	public static final int NET_UNAVAILABLE = 516;


    /**
     * Three consecutive codes, 0x101 to 0x103; the ticker codes below are derived from the last
     * one.
     */
    public static final int LISTVIEW_ACTION_INIT = 0x00000101;// 初始化操作
    public static final int LISTVIEW_ACTION_REFRESH = 0x00000102;// 刷新操作
    public static final int LISTVIEW_ACTION_SCROLL = 0x00000103;// 滚动条滚动到底操作

	/**
	 * TICKER_START = 0x103 + 6 = 265 and TICKER_STOP = 265 + 7 = 272, placing both just past the
	 * list-view action codes.
	 */
	public static final int TICKER_START = LISTVIEW_ACTION_SCROLL + 6;
	public static final int TICKER_STOP = TICKER_START + 7;


	public static final int TIMEOUT = 30000;

	public static final String WEI_XIN_PAY_APPID = "YOUR_WECHAT_APP_ID";


    public static final int NOTICE_SUCCESS = 775;
    public static final int NOTICE_FAILED = 776;
    /**
     * 是否使用测试环境的服务器 测试服务器true,正式服务器false
     */
    public static final String USING_TEST_CUSTOMER_SERVER = "false";
    //交易成功订单提交失败
    public static final int LOAD_TRANS_ORDER_FAILED = 786;
    //商户功能失败
    public static final int MERCHANT_FUNC_FAILED = 784;
    //退出登录失败
    public static final int LOGOUT_FAILED = 790;
    //修改密码结果失败
    public static final int CHG_PWD_FAILED = 792;
    //上传照片失败
    public static final int UPLOAD_PIC_FAILED = 825;
    //获取自己的设备失败
    public static final int GET_OWN_DEV_FAILED = 817;
    //获取自己的设备成功
    public static final int GET_OWN_DEV_SUCCESS = 816;
    //获取手机防丢安全问题成功
    public static final int DROID_QUESTION_SUCCESS = 832;
    //获取手机防丢安全问题失败
    public static final int DROID_QUESTION_FAILED = 833;
    //PLUS获取餐宝余额失败
    public static final int HQB_MAIN_DATA_FAILED = 838;
    //转入成功
    public static final int HQB_ROLL_IN_SUCCESS = 839;
    //转入失败
    public static final int HQB_ROLL_IN_FAILED = 840;
    //转入列表成功
    public static final int HQB_ROLL_IN_LIST_SUCCESS = 1031;
    //转出列表成功
    public static final int HQB_ROLL_OUT_LIST_SUCCESS = 1033;
    //转出失败
    public static final int HQB_ROLL_OUT_FAILED = 848;
    //达标签名成功
    public static final int HQB_SETCHECK_SUCCESS = 1056;
    //取消转入
    public static final int HQB_CANCEL_ORDER_FAILED = 1030;
    //获取收益列表失败
    public static final int HQB_PROFIT_LIST_FAILED = 1042;
    //随便刷加载信息
    public static final int GET_TRANS_FEE_FAIL = 0x460;
    //购买失败
    public static final int HQB_GETBUY_FAILED = 1074;
    //出售失败
    public static final int HQB_SELL_FAILED = 1076;
    //ICC
    public static final int KJSK_GETBANKCARD_FAILED = 1078;
    public static final int KJSK_PAY_FAILED = 1080;
    public static final int KJSK_XY_FAILED = 1088;
    public static final int KJSK_SETORDER_FAILED = 1090;
    public static final int OBJECT_FAILED = 1092;
    public static final int KJSK_ORDER_LIST_SUCCESS = 1093;
    public static final int KJSK_ORDER_LIST_FAILDE = 1094;
    public static final int KJSK_ISBANK_FAILED = 1096;
    //随便刷导入书面订单
    public static final int IMOORT_CODE_ERROR = 1097;
    //KTY提交失败
    public static final int KC_TY_FAILED = 1104;
    //安卓读取秘钥失败
    public static final int INIT_BBPOS_FAIL = 1106;
    //获取t0进度条成功
    public static final int T0_PROGRESS_DATA_SUCCESS = 1110;
    //加载现金流记录成功
    public static final int LOAD_CASH_RECORD_SUCCESS = 1111;
    public static final int LOAD_IN_OUTSTATE = 1113;


}
