/*
 * The Android application object. onCreate stores the application context, reads the version name
 * and loads the cached account values before building the message code maps and image loaders. All
 * lasting settings live in one private SharedPreferences file: getters read it through appContext,
 * and setters write through the given context, falling back to appContext. Card reader controllers
 * are static fields that initDevice and initMeDevice create at most once each, keyed by the type's
 * name. HTTP services are Retrofit proxies cached per interface and base address, all sharing one
 * OkHttpClient, until clearApiModel drops them.
 */
package com.rennemex.kdbib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.rennemex.kdbib.mobile.api.AdApi;
import com.rennemex.kdbib.mobile.api.CommonAPI;
import com.rennemex.kdbib.mobile.bbpos.BTbbposCaller;
import com.rennemex.kdbib.mobile.httpdns.HttpDnsService;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.widget.CheckDialog;
import com.rennemex.merchantedition.kdbib.mobile.bbpos.MeBTbbposCaller;
import com.rennemex.merchantedition.kdbib.mobile.widget.MeCheckDialog;
import com.rennemex.merchantedition.kdbib.mobile.addsection.DebitChange.MyDebitCardRes;
import com.rennemex.merchantedition.kdbib.mobile.widget.MeADInfo;
import com.baidu.location.LocationClient;
import com.cylalix.lfmposlib.api.LFMposApi;
import com.dornenex.pos.AcDeviceControl;
import com.dralero.lefumpos.MPOSController;
import com.landicorp.android.mpos.reader.LandiMPOS;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.mf.mpos.lefu.MfMposApi;
import com.dspread.xpos.QPOSService;
import com.newland.controller.BTDeviceController;
import com.newland.controller.BTDeviceControllerImpl;
import com.rennemex.kdbib.mobile.utils.vo.DevizeInfo;
import com.rennemex.kdbib.mobile.utils.vo.MsgCodeMap;
import com.zaldalia.p27.lib.lefu.CDCSwiperControolerForLeFu;

import cn.welvimex.tech.api.dao.DeviceDao;
import cn.welvimex.tech.api.dao.impl.DeviceImpl;
import com.rennemex.kdbib.mobile.utils.vo.DevizeMode;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.mobile.utils.vo.NaviPage;
import com.rennemex.kdbib.okhttp.responseBean.PerfectInfoBean;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.api.MeCustomerAppAPI;
import com.rennemex.merchantedition.kdbib.mobile.api.MesAPI;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeInfo;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeMode;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeMsgCodeMap;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeNaviPage;
import com.rennemex.merchantedition.kdbib.okhttp.responseBean.MePerfectInfoBean;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * The application: holds the state that the screens share while the app runs (static fields) and
 * the settings that outlive it (SharedPreferences, one getter and one setter per setting under one
 * key).
 */
public class AppContext extends Application {

	/**
	 * Every setting below is read from and written to this one file, so changing the name leaves
	 * everything saved under the old name unread.
	 */
	private static final String PREFS = "kdbib_settings";

	/**
	 * Set first thing in onCreate; until then the getters have no context and return their
	 * defaults.
	 */
	public static Context appContext;
	/**
	 * Stays "" if the package lookup in onCreate fails.
	 */
	public static String versionName = "";
	/**
	 * A cached pool creates threads on demand and reuses idle ones; nothing in this class shuts it
	 * down, so it lives for the whole process.
	 */
	public static final ExecutorService mPool = Executors.newCachedThreadPool();
	public static final Map<Object, Object> mPmCatch = new HashMap<Object, Object>();
	public static final Map<String, String> transErrMsgMap = new HashMap<String, String>();
	/**
	 * Both maps are built in onCreate and are null before it runs.
	 */
	public static MsgCodeMap msgCodeMap;
	public static MeMsgCodeMap mEMsgCodeMap;
	public static LocationClient locClient;

	// The card readers, each created by initDevice/initMeDevice when its type is chosen.
	public static DeviceDao deviceDao;
	/**
	 * Created for type "C821"; DisplayDev also writes to the reader's display whenever this field
	 * is non-null.
	 */
	public static MPOSController controller;
	public static BTDeviceController newLandPos;
	public static CDCSwiperControolerForLeFu dlController;
	public static LFMposApi lfMposApi;
	public static QPOSService qpos;
	/**
	 * One instance serves both type names "M35" and "LD18".
	 */
	public static LandiMPOS landiMPOS;
	public static AcDeviceControl AcApi;
	public static MfMposApi mfapi;
	/**
	 * Created through createReader for DevizeType M188, while the merchant edition's M188 uses
	 * mEBTbbposCaller below, which initMeDevice creates directly.
	 */
	public static BTbbposCaller bTbbposCaller;
	public static MeBTbbposCaller mEBTbbposCaller;

	/** The HTTP DNS of the service hosts (see HttpDnsService). */
	public static final HttpDnsService httpdns = new HttpDnsService();

	/** The debit card whose change the merchant is tracing. */
	public static MyDebitCardRes mTraceMyDebitCardRes;

	// Addresses resolved through HTTP DNS; empty until looked up.
	public static String LEFU_WEBSITE = "";
	/**
	 * Like LEFU_WEBSITE, these are "" until something assigns them.
	 */
	public static String LEFU_WEBSITE_SPARE_1 = "";
	public static String LEFU_WEBSITE_SPARE_2 = "";
	public static String LEFU_LETOU = "";

	// Navigation and list state.
	public static NaviPage whichPage = NaviPage.MAIN;
	public static MeNaviPage mEWhichPage = MeNaviPage.MAIN;
	/**
	 * The flags here live only in memory and are back at their defaults (false or null) after the
	 * process restarts, except KCisNeedLoad and isfirst, which start out true.
	 */
	public static boolean ACTIVITY_IS_FLASH;
	public static boolean ACTIVITY_IS_LOARMORE;
	public static boolean ACTIVITY_IS_RESUME;
	public static boolean TRADE_IS_FLASH;
	public static boolean TRADE_IS_LOARMORE;
	public static boolean IS_RESUME;
	public static boolean KCisNeedLoad = true;
	public static boolean isNeedLoad;
	public static boolean updateOrders;
	public static boolean isReLoadFirstPage;
	public static boolean needUpdatePayBackBindCardList;
	public static boolean needUpdatePayBackData;
	public static boolean needUpdatePayBackHistory;
	public static boolean hasNewHeaderImg;
	public static boolean isFirstIn;
	public static boolean isfirst = true;
	public static boolean isFromMain;
	public static boolean isCheckingUpdate;
	public static boolean isNotification;
	public static boolean isSpinnerOpen;
	public static String FIND_SET_PSW;
	public static String isFrom;
	public static String isFromBrowser;
	public static String isFromInvite;
	public static String isNeedClear;
	public static String showRisk;
	public static String lsy_url;
	public static String yunpiao_url;

	// Account state.
	public static String customerNo;
	public static String userName;
	public static String devUniqueID;
	/**
	 * customerNo, userName, devUniqueID and this flag are in-memory copies of saved settings,
	 * loaded in onCreate; their setters update the field and the saved value together, so read the
	 * field for speed or the getter for the stored value.
	 */
	public static boolean loginStatus;
	public static String LoginkeyType;
	public static String idCardNo;
	public static String isAuthentication;
	public static boolean isAllAuth;
	public static boolean isAuditing;
	public static boolean isPerfectAuth;
	public static boolean isT0Product;
	public static boolean isCanNotTransWithoutSettleCard;
	/**
	 * These fields are separate from the saved "latitude" and "longitude" settings: setlatitude
	 * and setlongitude write only the settings, not these fields.
	 */
	public static String latitude;
	public static String longitude;
	public static byte[] mPackageByteArray;

	// Device state.
	public static String choseDevice;
	/**
	 * Independent of the saved "qposType" setting; setQposType does not touch this field.
	 */
	public static String QPOS_TYPE;
	public static String qposisKeyboard;
	public static boolean posExist;
	public static boolean btBbposConnectState;
	public static boolean isBinding;
	public static boolean isBindOneDevice;

	// The trade in progress.
	public static String amount;
	public static String amountForShow;
	public static String ccpbAmountForShow;
	public static String rcgAmountForShow;
	public static String lsyAmountForShow;
	public static String purchaseVoidAmount;
	public static String purchaseVoidOrderNo;
	public static String purchaseVoidTrackNo;
	public static String purchaseVoidbatchNo;
	public static String bankName;
	public static String batchNo;
	public static String systemTrackingNumber;
	public static String cardType;
	public static String consumeType;
	public static String transFeeType;
	public static String df42;
	public static String creditCardNoField48;
	public static String creditCardNoForShow;
	public static String debitCardNoField2;
	public static String debitCardNoForShow;
	public static String whichCardNo;
	public static String KKOpenCode;
	public static String kkpinbloctype;
	public static String idNoForCCPB;
	public static String phonenumber;
	public static String extOrderNo;
	public static String externalId;
	public static String rechargeId;
	public static String field55;
	public static String field55ForSign;
	public static String panSerial;
	public static String pinBlock;
	public static String track2Data;
	public static String validity;
	public static String randomNumber;
	public static String uniqueSrc;
	public static String lsy_Amount;
	public static String lsy_Device;
	/**
	 * Starts as "", while the other String fields in this group start as null.
	 */
	public static String lsy_Isopen = "";
	public static long timeTrace;
	public static int undoCount;
	public static boolean isBigBankCCPB;
	public static boolean isQuickPay;
	public static boolean offlineConsume;
	public static boolean TXisNeedrf;

	// Analytics event ids.
	public static final String event_id = "event_id";
	/**
	 * Each constant's value is its own name, so comparing a received id with these constants works
	 * by plain equals.
	 */
	public static final String event_version_id = "event_version_id";
	public static final String event_statistics_id = "event_statistics_id";
	public static final String event_statistic_other_id = "event_statistic_other_id";
	public static final String event_login_calc_id = "event_login_calc_id";
	public static final String event_login_count_id = "event_login_count_id";
	public static final String req_trans_err_calc = "req_trans_err_calc";
	public static final String event_machines_type_id = "event_machines_type_id";
	public static final String event_machines_step_1_id = "event_machines_step_1_id";
	public static final String event_machines_step_2_id = "event_machines_step_2_id";
	public static final String event_machines_step_3_id = "event_machines_step_3_id";
	public static final String event_machines_step_4_id = "event_machines_step_4_id";
	public static final String event_machines_a19_id = "event_machines_a19_id";
	public static final String event_machines_i21b_id = "event_machines_i21b_id";
	public static final String event_machines_m188_id = "event_machines_m188_id";
	public static final String event_machines_me30_id = "event_machines_me30_id";
	public static final String event_machines_mf60_id = "event_machines_mf60_id";
	public static final String event_machines_n38_id = "event_machines_n38_id";
	public static final String event_machines_p27_id = "event_machines_p27_id";
	public static final String event_machines_ty633_id = "event_machines_ty633_id";
	public static final String event_count_mac_error_id = "event_count_mac_error_id";
	public static final String event_gd_get_location_err_id = "event_gd_get_location_err_id";
	public static final String event_gd_get_location_err_msg_id = "event_gd_get_location_err_msg_id";
	public static final String event_gd_get_location_null_id = "event_gd_get_location_null_id";
	public static final String event_gd_get_location_null_msg_id = "event_gd_get_location_null_msg_id";
	public static final String event_get_batch_number_error_id = "event_get_batch_number_error_id";
	public static final String event_get_batch_serial_no_err_id = "event_get_batch_serial_no_err_id";
	public static final String event_get_card_no_error_id = "event_get_card_no_error_id";
	public static final String event_get_card_type_error_id = "event_get_card_type_error_id";
	public static final String event_get_card_type_exc_id = "event_get_card_type_exc_id";
	public static final String event_get_cart_type_err_id = "event_get_cart_type_err_id";
	public static final String event_get_cart_type_exc_id = "event_get_cart_type_exc_id";
	public static final String event_get_mac_err_id = "event_get_mac_err_id";
	public static final String event_get_magnetic_card_no_err_id = "event_get_magnetic_card_no_err_id";
	public static final String event_get_main_key_error_id = "event_get_main_key_error_id";
	public static final String event_get_master_key_err_id = "event_get_master_key_err_id";
	public static final String event_get_pic_error_id = "event_get_pic_error_id";
	public static final String event_get_pinblock_err_id = "event_get_pinblock_err_id";
	public static final String event_get_pinblock_error_id = "event_get_pinblock_error_id";
	public static final String event_get_serial_number_error_id = "event_get_serial_number_error_id";
	public static final String event_get_sn_err_id = "event_get_sn_err_id";
	public static final String event_get_sn_error_id = "event_get_sn_error_id";
	public static final String event_get_two_track_err_id = "event_get_two_track_err_id";
	public static final String event_get_work_key_err_id = "event_get_work_key_err_id";
	public static final String event_get_work_key_error_id = "event_get_work_key_error_id";
	public static final String event_init_err_id = "event_init_err_id";
	public static final String event_init_exc_id = "event_init_exc_id";
	public static final String event_inject_batch_err_id = "event_inject_batch_err_id";
	public static final String event_inject_batch_serial_no_err_id = "event_inject_batch_serial_no_err_id";
	public static final String event_inject_mac_key_err_id = "event_inject_mac_key_err_id";
	public static final String event_inject_master_key_err_id = "event_inject_master_key_err_id";
	public static final String event_inject_pin_mac_err_id = "event_inject_pin_mac_err_id";
	public static final String event_inject_serial_no_err_id = "event_inject_serial_no_err_id";
	public static final String event_into_main_key_error_id = "event_into_main_key_error_id";
	public static final String event_into_work_key_error_id = "event_into_work_key_error_id";
	public static final String event_no_card_error_id = "event_no_card_error_id";
	public static final String event_open_dev_err_id = "event_open_dev_err_id";
	public static final String event_open_error_id = "event_open_error_id";
	public static final String event_open_exc_id = "event_open_exc_id";
	public static final String event_open_pboc_error_id = "event_open_pboc_error_id";
	public static final String event_pboc_error_id = "event_pboc_error_id";
	public static final String event_pboc_listener_err_id = "event_pboc_listener_err_id";
	public static final String event_pinblock_null_id = "event_pinblock_null_id";
	public static final String event_search_dev_err_id = "event_search_dev_err_id";
	public static final String event_search_error_id = "event_search_error_id";
	public static final String event_search_timeout_error_id = "event_search_timeout_error_id";
	public static final String event_second_track_id = "event_second_track_id";
	public static final String event_sign_err_id = "event_sign_err_id";
	public static final String event_start_pboc_err_id = "event_start_pboc_err_id";
	public static final String event_statistics_cancel_location_id = "event_statistics_cancel_location_id";
	public static final String event_statistics_cancel_location_on_input_amount_id = "event_statistics_cancel_location_on_input_amount_id";
	public static final String event_statistics_city1_id = "event_statistics_city1_id";
	public static final String event_statistics_city_code_id = "event_statistics_city_code_id";
	public static final String event_statistics_city_code_io_ex_id = "event_statistics_city_code_io_ex_id";
	public static final String event_statistics_city_code_json_ex_id = "event_statistics_city_code_json_ex_id";
	public static final String event_statistics_city_id = "event_statistics_city_id";
	public static final String event_statistics_empty_location_id = "event_statistics_empty_location_id";
	public static final String event_statistics_gd_location_succ_id = "event_statistics_gd_location_succ_id";
	public static final String event_statistics_get_baidu_code_er_id = "event_statistics_get_baidu_code_er_id";
	public static final String event_statistics_get_baidu_code_msg_er_id = "event_statistics_get_baidu_code_msg_er_id";
	public static final String event_statistics_trading_equipment_branch_id = "event_statistics_trading_equipment_branch_id";
	public static final String event_statistics_trading_equipment_id = "event_statistics_trading_equipment_id";
	public static final String event_swing_err_id = "event_swing_err_id";
	public static final String event_swip_card_error_id = "event_swip_card_error_id";
	public static final String event_swip_card_no_good_error_id = "event_swip_card_no_good_error_id";
	public static final String event_update_batch_number_error_id = "event_update_batch_number_error_id";
	public static final String event_update_serial_number_error_id = "event_update_serial_number_error_id";

	/**
	 * Called by Android once per process, before any screen, so the account fields and code maps
	 * are ready by the time the first screen reads them.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// This assignment must come before the getters below, because they reach the settings file
		// through appContext and would return their defaults while it is null.
		appContext = this;
		try {
			// Looks up the app's own package, so the catch below only guards the checked
			// exception; if it is thrown, versionName stays "".
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "";
		}
		// Copies the saved account values into their static fields; each setter keeps the two in
		// step from here on.
		customerNo = getCustomerNo();
		userName = getUserName();
		devUniqueID = getDevUniqueID();
		loginStatus = isLoginStatus();
		// The code maps are built from this context at start-up, and the merchant edition gets its
		// own map.
		msgCodeMap = new MsgCodeMap(this);
		mEMsgCodeMap = new MeMsgCodeMap(this);
		// The image loader uses the library's default configuration; Fresco is initialised here so
		// image views can use it from the first screen.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		Fresco.initialize(this);
	}

	// ---- settings store ----

	private static SharedPreferences prefs(Context context) {
		// A given context wins, otherwise appContext is used; the result is null only when both
		// are null.
		Context ctx = context != null ? context : appContext;
		return ctx == null ? null : ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Reads use appContext alone, so before onCreate every getter returns its default, such as ""
	 * or false.
	 */
	private static String getString(String key, String def) {
		SharedPreferences sp = prefs(null);
		return sp == null ? def : sp.getString(key, def);
	}

	private static boolean getBoolean(String key, boolean def) {
		SharedPreferences sp = prefs(null);
		return sp == null ? def : sp.getBoolean(key, def);
	}

	private static int getInt(String key, int def) {
		SharedPreferences sp = prefs(null);
		return sp == null ? def : sp.getInt(key, def);
	}

	/**
	 * apply() updates the in-memory settings at once, so a getter called straight after sees the
	 * new value, while the write to disk happens in the background.
	 */
	private static void putString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}

	private static void putBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).apply();
	}

	private static void putInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).apply();
	}

	public static void commonSaveData(Context context, String key, String value) {
		putString(context, key, value);
	}

	/**
	 * A key that was never saved reads as "".
	 */
	public static String commonReadData(Context context, String key) {
		return prefs(context).getString(key, "");
	}

	/**
	 * Removing a key makes the next commonReadData of it return "".
	 */
	public static void commonDelData(Context context, String key) {
		prefs(context).edit().remove(key).apply();
	}

	// ---- account ----

	public static String getCustomerNo() { return getString("customerNo", ""); }
	/**
	 * The static field is set before the write, so code reading customerNo sees the new value at
	 * once.
	 */
	public static void setCustomerNo(Context context, String value) {
		customerNo = value;
		putString(context, "customerNo", value);
	}

	public static String getUserName() { return getString("userName", ""); }
	/**
	 * Keeps the static userName in step with the saved "userName".
	 */
	public static void setUerName(Context context, String value) {
		userName = value;
		putString(context, "userName", value);
	}

	public static String getDevUniqueID() { return getString("devUniqueID", ""); }
	/**
	 * Keeps the static devUniqueID in step with the saved "devUniqueID".
	 */
	public static void setDevUniqueID(Context context, String value) {
		devUniqueID = value;
		putString(context, "devUniqueID", value);
	}

	public static boolean isLoginStatus() { return getBoolean("loginStatus", false); }
	/**
	 * Updates both the static loginStatus and the saved flag that onCreate reads back at the next
	 * start.
	 */
	public static void setLoginStatus(Context context, boolean value) {
		loginStatus = value;
		putBoolean(context, "loginStatus", value);
	}

	/**
	 * Ends the session: the login state and the keys that the server handed out are dropped.
	 */
	public static void logout(Context context) {
		// Clears loginStatus in memory and in the settings first, then removes four keys in one
		// edit. customerNo, userName and every other setting are kept as they are.
		setLoginStatus(context, false);
		prefs(context).edit().remove("loginKey").remove("ltLoginKey").remove("macKey")
				.remove("nfcPK").apply();
	}

	public static String getCustomerName() { return getString("customerName", ""); }
	public static void setCustomerName(Context context, String value) { putString(context, "customerName", value); }

	public static String getCustomerType() { return getString("customerType", ""); }
	public static void setCustomerType(Context context, String value) { putString(context, "customerType", value); }

	public static String getMerchantName() { return getString("merchantName", ""); }
	public static void setMerchantName(Context context, String value) { putString(context, "merchantName", value); }

	public static String getOperatorCode() { return getString("operatorCode", ""); }
	public static void setOperatorCode(Context context, String value) { putString(context, "operatorCode", value); }

	public static String getOperatorType() { return getString("operatorType", ""); }
	public static void setOperatorType(Context context, String value) { putString(context, "operatorType", value); }

	/**
	 * loginKey, ltLoginKey, macKey and nfcPK are the four keys that logout removes.
	 */
	public static String getLoginKey() { return getString("loginKey", ""); }
	public static void setLoginKey(Context context, String value) { putString(context, "loginKey", value); }

	public static String getLtLoginKey() { return getString("ltLoginKey", ""); }
	public static void setLtLoginKey(Context context, String value) { putString(context, "ltLoginKey", value); }

	public static String getMacKey() { return getString("macKey", ""); }
	public static void setMacKey(Context context, String value) { putString(context, "macKey", value); }

	/**
	 * The getter and setter have different names but use the same key, "nfcPK".
	 */
	public static String getnfcPK() { return getString("nfcPK", ""); }
	public static void setPKey(Context context, String value) { putString(context, "nfcPK", value); }

	public static String getMCC() { return getString("mcc", ""); }
	public static void setMCC(Context context, String value) { putString(context, "mcc", value); }

	public static String getIdCard() { return getString("idCard", ""); }
	public static void setIdCard(Context context, String value) { putString(context, "idCard", value); }

	public static String getIsFormal() { return getString("isFormal", ""); }
	public static void setIsFormal(Context context, String value) { putString(context, "isFormal", value); }

	public static String getIsNewPerson() { return getString("isNewPerson", ""); }
	public static void setIsNewPerson(Context context, String value) { putString(context, "isNewPerson", value); }

	public static String getProductType() { return getString("productType", ""); }
	public static void setProductType(Context context, String value) { putString(context, "productType", value); }

	public static String getRate() { return getString("rate", ""); }
	public static void setRate(Context context, String value) { putString(context, "rate", value); }

	public static String getservRate() { return getString("servRate", ""); }
	public static void setServRate(Context context, String value) { putString(context, "servRate", value); }

	public static String getVipFlag() { return getString("vipFlag", ""); }
	public static void setVipFlag(Context context, String value) { putString(context, "vipFlag", value); }

	public static String getVipContent() { return getString("vipContent", ""); }
	public static void setVipContent(Context context, String value) { putString(context, "vipContent", value); }

	public static String getActFlag() { return getString("actFlag", ""); }
	public static void setActFlag(Context context, String value) { putString(context, "actFlag", value); }

	public static String getActivityTime() { return getString("activityTime", ""); }
	public static void setActivityTime(Context context, String value) { putString(context, "activityTime", value); }

	public static String getSettleCareFlag() { return getString("settleCareFlag", ""); }
	public static void setSettleCareFlag(Context context, String value) { putString(context, "settleCareFlag", value); }

	public static String getSettleCareName() { return getString("settleCareName", ""); }
	public static void setSettleCareName(Context context, String value) { putString(context, "settleCareName", value); }

	public static String getCashAbleAmount() { return getString("cashAbleAmount", ""); }
	public static void setCashAbleAmount(Context context, String value) { putString(context, "cashAbleAmount", value); }

	public static String getCanotCashReason() { return getString("canotCashReason", ""); }
	public static void setCanotCashReason(Context context, String value) { putString(context, "canotCashReason", value); }

	/**
	 * The shown code has no setter for "isPlugUser", so it reads false unless something else
	 * writes that key.
	 */
	public static boolean getIsPlugUser() { return getBoolean("isPlugUser", false); }

	public static String getJpushRegistionId() { return getString("jpushRegistionId", ""); }
	public static void setJpushRegistionId(Context context, String value) { putString(context, "jpushRegistionId", value); }

	public static void setMsgCenterRegisterJpushState(Context context, String value) { putString(context, "msgCenterRegisterJpushState", value); }

	public static void setPerfectInformationErrorData(Context context, String value) { putString(context, "perfectInformationErrorData", value); }

	/**
	 * Stored as Gson JSON, so an empty or missing value gives null rather than an empty bean.
	 */
	public static PerfectInfoBean getPerfectInfo() {
		String json = getString("perfectInfo", "");
		return TextUtils.isEmpty(json) ? null : new Gson().fromJson(json, PerfectInfoBean.class);
	}
	public static void setPerfectInfo(Context context, PerfectInfoBean value) {
		// Passing null saves "", which the getter then reads back as null.
		putString(context, "perfectInfo", value == null ? "" : new Gson().toJson(value));
	}

	public static MePerfectInfoBean getMePerfectInfo() {
		// Works the same way as getPerfectInfo, under its own key "mePerfectInfo".
		String json = getString("mePerfectInfo", "");
		return TextUtils.isEmpty(json) ? null : new Gson().fromJson(json, MePerfectInfoBean.class);
	}
	public static void setMePerfectInfo(Context context, MePerfectInfoBean value) {
		putString(context, "mePerfectInfo", value == null ? "" : new Gson().toJson(value));
	}

	public static String getGesture() { return getString("gesture", ""); }
	public static void setGesture(Context context, String value) { putString(context, "gesture", value); }

	/** Whether the gesture lock is on: "Y" or "N", as the settings screen sent it to the server. */
	public static void setIsGesture(Context context, String value) { putString(context, "isGesture", value); }

	/**
	 * The method's name is spelled as it stands, but it writes the key "needGesture".
	 */
	public static void setNeedGuesture(Context context, boolean value) { putBoolean(context, "needGesture", value); }

	/**
	 * Reads 5 until a value has been saved.
	 */
	public static int getTryTime() { return getInt("tryTime", 5); }
	public static void setTryTime(Context context, int value) { putInt(context, "tryTime", value); }

	/**
	 * The phone numbers that logged in on this device, newest last, joined by commas.
	 */
	public static void setPhoneList(String phone) {
		// For example, with the saved value "111,222", adding "333" saves "111,222,333". Adding
		// "222" again, or passing null or "", saves nothing.
		List<String> list = getPhoneList();
		if (!TextUtils.isEmpty(phone) && !list.contains(phone)) {
			list.add(phone);
			// A null context makes putString fall back to appContext.
			putString(null, "phoneList", TextUtils.join(",", list));
		}
	}

	/**
	 * position indexes the list that getPhoneList returns, oldest first; any index out of range is
	 * ignored and nothing is saved.
	 */
	public static void removePhoneList(int position) {
		List<String> list = getPhoneList();
		if (position >= 0 && position < list.size()) {
			list.remove(position);
			putString(null, "phoneList", TextUtils.join(",", list));
		}
	}

	public static List<String> getPhoneList() {
		// An empty value is checked first because "".split(",") gives one empty element, which
		// would show as a blank phone number.
		String joined = getString("phoneList", "");
		// The result is copied into a new ArrayList because Arrays.asList has a fixed size, and
		// setPhoneList and removePhoneList add to and remove from it.
		return TextUtils.isEmpty(joined) ? new ArrayList<String>()
				: new ArrayList<String>(Arrays.asList(joined.split(",")));
	}

	// ---- app and pages ----

	public static boolean isFirstStart() { return getBoolean("firstStart", true); }
	public static void setFirstStart(Context context, boolean value) { putBoolean(context, "firstStart", value); }

	/**
	 * Both of these flags default to true, so the banner or dialog shows until it is switched off.
	 */
	public static boolean getFirstBillAdv() { return getBoolean("firstBillAdv", true); }
	public static void setFirstBillAdv(Context context, boolean value) { putBoolean(context, "firstBillAdv", value); }

	public static boolean getNeedShowAutoRollinDialog() { return getBoolean("needShowAutoRollinDialog", true); }
	public static void setNeedShowAutoRollinDialog(Context context, boolean value) { putBoolean(context, "needShowAutoRollinDialog", value); }

	/**
	 * Saved as a long; no getter for it is shown here.
	 */
	public static void setAppUpdateTime(Context context, long value) {
		prefs(context).edit().putLong("appUpdateTime", value).apply();
	}

	/**
	 * Width and height read 0 until they are saved.
	 */
	public static int getDisplayWidth() { return getInt("displayWidth", 0); }
	public static void setDisplayWidth(Context context, int value) { putInt(context, "displayWidth", value); }

	public static int getDisplayHeight() { return getInt("displayHeight", 0); }
	public static void setDisplayHeight(Context context, int value) { putInt(context, "displayHeight", value); }

	public static String getPageVersion() { return getString("pageVersion", ""); }
	public static void setPageVersion(Context context, String value) { putString(context, "pageVersion", value); }

	/**
	 * Until a value is saved, this returns the merchant edition AppConfig's INIT_OLD_PAGE_PATH.
	 */
	public static String getOldPageIndex() { return getString("oldPageIndex", com.rennemex.merchantedition.kdbib.mobile.AppConfig.INIT_OLD_PAGE_PATH); }
	public static void setOldPageIndex(Context context, String value) { putString(context, "oldPageIndex", value); }
	/**
	 * Writes the same "oldPageIndex" key, so both setters change the one setting.
	 */
	public static void setPageIndex(Context context, String value) { setOldPageIndex(context, value); }

	/**
	 * The exposure list of the home banners, kept as Base64 of its Java serialisation.
	 */
	public static String getImaListpm() { return getString("imaListpm", ""); }
	/**
	 * The list is cast to Serializable, so it must be a serializable type such as an ArrayList of
	 * HashMaps; otherwise the cast throws ClassCastException.
	 */
	public static void setImaListpm(Context context, List<Map<String, String>> value) throws IOException {
		putString(context, "imaListpm", serialize((Serializable) value));
	}

	/**
	 * Writes the object with Java serialisation into a byte buffer and returns that buffer as
	 * Base64 text.
	 */
	private static String serialize(Serializable value) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(value);
		// Closing flushes the object stream, so the buffer holds the whole object before it is
		// encoded.
		out.close();
		// Base64.DEFAULT breaks the text into lines, so the value saved under "imaListpm" contains
		// newlines.
		return android.util.Base64.encodeToString(bytes.toByteArray(), android.util.Base64.DEFAULT);
	}

	/**
	 * The merchant edition's home banners, kept as JSON.
	 */
	public static void setMeImaList(Context context, List<MeADInfo> value) throws IOException {
		// Unlike the Base64 form of setImaListpm, this list is saved as Gson JSON text.
		putString(context, "meImaList", new Gson().toJson(value));
	}

	public static String getWebus() { return getString("webus", ""); }
	public static void setWebus(Context context, String value) { putString(context, "webus", value); }

	/**
	 * No setter for "outIp" is shown here, and the same holds for "newDomain" below.
	 */
	public static String getOutIp() { return getString("outIp", ""); }

	public static String getSpareUrlFlag() { return getString("spareUrlFlag", ""); }
	public static void setSpareUrlFlag(Context context, String value) { putString(context, "spareUrlFlag", value); }

	public static String getNewDomain() { return getString("newDomain", ""); }

	public static String getRiskData() { return getString("riskData", ""); }
	/**
	 * Takes no context, so it writes through appContext.
	 */
	public static void setRiskData(String value) { putString(null, "riskData", value); }

	// ---- location ----

	public static String getlatitude() { return getString("latitude", ""); }
	/**
	 * Writes only the setting; the static latitude field is left unchanged.
	 */
	public static void setlatitude(Context context, String value) { putString(context, "latitude", value); }

	public static String getlongitude() { return getString("longitude", ""); }
	public static void setlongitude(Context context, String value) { putString(context, "longitude", value); }

	public static String getLocateData() { return getString("locateData", ""); }
	public static void setLocateData(Context context, String value) { putString(context, "locateData", value); }

	/**
	 * The location in a form that an HTTP header can carry (URL-encoded UTF-8).
	 */
	public static String getHeaderLocateData() {
		try {
			// Spaces become "+" and non-ASCII characters become %XX bytes, so "a b" gives "a+b".
			// UTF-8 is always supported in Java, so the catch below only satisfies the checked
			// exception.
			return URLEncoder.encode(getLocateData(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	public static String getLocateCity() { return getString("locateCity", ""); }
	public static void setLocateCity(Context context, String value) { putString(context, "locateCity", value); }

	/**
	 * Time of the last location upload, "yyyy-MM-dd HH:mm:ss", or "" before the first one.
	 */
	public static String getLastLocateTime() { return getString("lastLocateTime", ""); }
	public static void setLastLocateTime(Context context) {
		// Uses the device's current time in its default time zone. Locale.US keeps the digits
		// ASCII whatever the device language is.
		putString(context, "lastLocateTime",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
	}
	/**
	 * Saves "" rather than removing the key, so the getter reads the same as it did before the
	 * first upload.
	 */
	public static void clearLastLocateTime(Context context) { putString(context, "lastLocateTime", ""); }

	// ---- device ----

	public static DevizeType getCurrDevizeType() {
		// A saved int is turned back into an enum. When getDevizeType gives null, as it may for a
		// stored value, the method returns DevizeType.NULL, so callers never get null.
		DevizeType type = DevizeType.getDevizeType(getInt("currDevizeType", DevizeType.NULL.getValue()));
		return type == null ? DevizeType.NULL : type;
	}
	public static void setCurrDevizeType(Context context, DevizeType type) {
		// A null type is saved as DevizeType.NULL's value, so it reads back as NULL.
		putInt(context, "currDevizeType", (type == null ? DevizeType.NULL : type).getValue());
	}

	public static MeDevizeType getMeCurrDevizeType() {
		// Same scheme as getCurrDevizeType, under "meCurrDevizeType" with MeDevizeType.
		MeDevizeType type = MeDevizeType.getDevizeType(getInt("meCurrDevizeType", MeDevizeType.NULL.getValue()));
		return type == null ? MeDevizeType.NULL : type;
	}
	public static void setMeCurrDevizeType(Context context, MeDevizeType type) {
		putInt(context, "meCurrDevizeType", (type == null ? MeDevizeType.NULL : type).getValue());
	}

	/**
	 * The device saved for this type and mode, or null when none is saved; one saved without its
	 * address (the device screens save the bound reader with its name only, its MAC kept in
	 * machineUniqueID) is the bound reader at that MAC; its name is empty when it was not saved.
	 */
	public static DevizeInfo getDevizeInfo(Context context, DevizeType type, DevizeMode mode) {
		// The key is built from the type's and mode's string forms, so type X and mode Y use
		// "dev_X_Y_id" and "dev_X_Y_name".
		String key = "dev_" + type + "_" + mode;
		String id = prefs(context).getString(key + "_id", null);
		// A missing key means nothing was ever saved for this type and mode, so the method returns
		// null. A saved "" is a different case, handled below.
		if (id == null) {
			return null;
		}
		DevizeInfo info = new DevizeInfo(type, mode);
		// An empty id is filled in from machineUniqueID. For example, setDeviceInfo(true, ...)
		// saves "" here, and the next read returns whatever MAC machineUniqueID holds at that
		// moment.
		info.id = id.isEmpty() ? getMachineUniqueID() : id;
		info.name = prefs(context).getString(key + "_name", "");
		return info;
	}

	/**
	 * Saves the device under its type and mode; with onlyTypeAndMode its address and name are
	 * dropped (saved empty).
	 */
	public static void setDeviceInfo(boolean onlyTypeAndMode, DevizeInfo info, Context context) {
		String key = "dev_" + info.devizeType + "_" + info.devizeMode;
		// With onlyTypeAndMode set, or with a null id or name, "" is saved. For these keys that
		// still counts as saved, so getDevizeInfo returns a DevizeInfo rather than null.
		prefs(context).edit().putString(key + "_id", onlyTypeAndMode || info.id == null ? "" : info.id)
				.putString(key + "_name", onlyTypeAndMode || info.name == null ? "" : info.name).apply();
	}

	public static MeDevizeInfo getMeDevizeInfo(Context context, MeDevizeType type, MeDevizeMode mode) {
		String key = "meDev_" + type + "_" + mode;
		// Unlike getDevizeInfo, a missing id and an empty one both give null here. So
		// setMeDeviceInfo(true, ...) makes the merchant entry read as if nothing were saved.
		String id = prefs(context).getString(key + "_id", "");
		if (TextUtils.isEmpty(id)) {
			return null;
		}
		MeDevizeInfo info = new MeDevizeInfo(type, mode);
		info.id = id;
		info.name = prefs(context).getString(key + "_name", "");
		return info;
	}

	public static void setMeDeviceInfo(boolean onlyTypeAndMode, MeDevizeInfo info, Context context) {
		String key = "meDev_" + info.devizeType + "_" + info.devizeMode;
		// Uses the same key scheme as setDeviceInfo, but with the "meDev_" prefix, so the two
		// editions' entries never collide.
		prefs(context).edit().putString(key + "_id", onlyTypeAndMode || info.id == null ? "" : info.id)
				.putString(key + "_name", onlyTypeAndMode || info.name == null ? "" : info.name).apply();
	}

	/**
	 * Forgets every saved device (after another operator logged in).
	 */
	public static void delAllDev(Context context) {
		SharedPreferences sp = prefs(context);
		SharedPreferences.Editor editor = sp.edit();
		// getAll lists every key in the file. Only the editor is changed, never that map, and the
		// prefixes catch both the _id and _name entries of each saved device.
		for (String key : sp.getAll().keySet()) {
			if (key.startsWith("dev_") || key.startsWith("meDev_")) {
				editor.remove(key);
			}
		}
		// Also drops the current reader types and the bound reader's name, MAC and sn. Other
		// reader settings, such as bbposUid, tck and ld18tag, are kept.
		editor.remove("currDevizeType").remove("meCurrDevizeType").remove("devName")
				.remove("machineUniqueID").remove("sn").apply();
	}

	/**
	 * Makes type the current reader and creates its controller if there is none yet.
	 */
	public static void initDevice(Context context, DevizeType type) {
		// The type is saved before its controller is made. createReader gets name(), while the
		// device keys above use the string form; a null type saves NULL and creates nothing.
		setCurrDevizeType(context, type);
		createReader(context, type == null ? null : type.name());
	}

	public static void initMeDevice(Context context, MeDevizeType type) {
		setMeCurrDevizeType(context, type);
		// The merchant M188 takes its own caller and never reaches createReader. Any other
		// merchant type is created by the same name-based switch as the main edition's types.
		if (type == MeDevizeType.M188) {
			mEBTbbposCaller = MeBTbbposCaller.getInstance(context.getApplicationContext());
		} else {
			createReader(context, type == null ? null : type.name());
		}
	}

	/**
	 * Built once, from the first caller's application context, and then reused. Each enable call
	 * attaches it to the screen that is showing.
	 */
	private static CheckDialog checkDialog;

	/**
	 * While a screen that takes the audio-jack N38 is shown, plugging the reader in checks it
	 * (and sets it up if needed) in a dialog over that screen; false when the screen goes away.
	 */
	public static void isEnableCheckDialog(boolean enable, Activity activity) {
		if (checkDialog == null) {
			// Created even when the first call is a disable, so a later enable finds it ready.
			checkDialog = new CheckDialog(activity.getApplicationContext());
		}
		if (enable) {
			checkDialog.enable(activity);
		} else {
			checkDialog.disable();
		}
	}

	private static MeCheckDialog meCheckDialog;

	/** The same for the merchant edition's screens. */
	public static void isMeEnableCheckDialog(boolean enable, Activity activity) {
		if (meCheckDialog == null) {
			// Works the same way as checkDialog, with its own instance for the merchant edition.
			meCheckDialog = new MeCheckDialog(activity.getApplicationContext());
		}
		if (enable) {
			meCheckDialog.enable(activity);
		} else {
			meCheckDialog.disable();
		}
	}

	/**
	 * Each branch runs only while its field is still null, so calling again for the same type
	 * keeps the existing controller. A type name that matches none of the branches, or null,
	 * creates nothing. "M35" and "LD18" share landiMPOS.
	 */
	private static void createReader(Context context, String type) {
		Context app = context.getApplicationContext();
		// Calling equals on the constant keeps a null type from throwing.
		if ("N38".equals(type) && deviceDao == null) {
			deviceDao = new DeviceImpl(app);
		} else if ("C821".equals(type) && controller == null) {
			controller = MPOSController.getInstance(app);
		} else if ("ME30".equals(type) && newLandPos == null) {
			newLandPos = BTDeviceControllerImpl.getInstance(app);
		} else if ("DL".equals(type) && dlController == null) {
			dlController = new CDCSwiperControolerForLeFu(app);
		} else if ("TY".equals(type) && lfMposApi == null) {
			lfMposApi = new LFMposApi(app);
		} else if ("Qpos".equals(type) && qpos == null) {
			qpos = new QPOSService();
		} else if (("M35".equals(type) || "LD18".equals(type)) && landiMPOS == null) {
			landiMPOS = LandiMPOS.getInstance(app);
		} else if ("IC".equals(type) && AcApi == null) {
			AcApi = AcDeviceControl.getInstance(app);
		} else if ("MF".equals(type) && mfapi == null) {
			mfapi = new MfMposApi();
		} else if ("M188".equals(type) && bTbbposCaller == null) {
			bTbbposCaller = BTbbposCaller.getInstance(app);
		}
	}

	/**
	 * Shows a line of text on the display of the connected reader, for the readers that have one
	 * (the Landi M35/M18 and the C821); nothing for the others.
	 */
	public static void DisplayDev(String text) {
		// The Landi reader is used only while it is connected. Otherwise the C821 path is taken
		// whenever controller exists, and if neither applies nothing is shown.
		if (landiMPOS != null && landiMPOS.isConnected()) {
			landiMPOS.displayLines(2, 0, text, true, 0, new BasicReaderListeners.DisplayLinesListener() {
				@Override
				public void onDisplayLinesSucc() {
				}

				@Override
				public void onError(int code, String msg) {
					// A failure is only logged; the caller gets no notice.
					A.e("DisplayDev " + code + " " + msg);
				}
			});
		} else if (controller != null) {
			Tools.c821Show(text, "", 3);
		}
	}

	public static String getUserDevizeType() { return getString("userDevizeType", ""); }
	public static void setUserDevizeType(Context context, String value) { putString(context, "userDevizeType", value); }

	/**
	 * Reads -1 until a value is saved, which tells "never saved" apart from a saved 0.
	 */
	public static int getDeviceAmount() { return getInt("deviceAmount", -1); }
	public static void setDeviceAmount(Context context, int value) { putInt(context, "deviceAmount", value); }

	/**
	 * devName, machineUniqueID and sn are removed by delAllDev.
	 */
	public static String getDevName() { return getString("devName", ""); }
	public static void setDevName(Context context, String value) { putString(context, "devName", value); }

	public static String getMachineUniqueID() { return getString("machineUniqueID", ""); }
	public static void setMachineUniqueID(Context context, String value) { putString(context, "machineUniqueID", value); }

	public static String getSn() { return getString("sn", ""); }
	public static void setSn(Context context, String value) { putString(context, "sn", value); }

	public static String getBBPOSuid() { return getString("bbposUid", ""); }
	public static void setBBPOSuid(Context context, String value) { putString(context, "bbposUid", value); }

	public static String getTck() { return getString("tck", ""); }
	public static void setTck(Context context, String value) { putString(context, "tck", value); }

	public static String getIcTag() { return getString("icTag", ""); }
	public static void setIcTag(Context context, String value) { putString(context, "icTag", value); }

	public static String getTyTag() { return getString("tyTag", ""); }
	public static void setTyTag(Context context, String value) { putString(context, "tyTag", value); }

	public static String getQposType() { return getString("qposType", ""); }
	public static void setQposType(Context context, String value) { putString(context, "qposType", value); }

	public static String getLiandiType() { return getString("liandiType", ""); }

	/**
	 * Unlike most getters, this one reads through the given context, so it works even before
	 * onCreate if a context is passed.
	 */
	public static String getLd18tag(Context context) { return prefs(context).getString("ld18tag", ""); }
	public static void setLd18tag(Context context, String value) { putString(context, "ld18tag", value); }

	public static boolean isActivityDevice() { return getBoolean("activityDevice", false); }
	public static void setActivityDevice(Context context, boolean value) { putBoolean(context, "activityDevice", value); }

	public static boolean isDeviceIsBind() { return getBoolean("deviceIsBind", false); }
	public static void setDeviceIsBind(Context context, boolean value) { putBoolean(context, "deviceIsBind", value); }

	public static boolean isDeviceIsConfiged() { return getBoolean("deviceIsConfiged", false); }
	public static void setDeviceIsConfiged(Context context, boolean value) { putBoolean(context, "deviceIsConfiged", value); }

	public static boolean isInitSuccess() { return getBoolean("initSuccess", false); }
	public static void setInitSuccess(Context context, boolean value) { putBoolean(context, "initSuccess", value); }

	public static boolean isUpdateArgsSucc() { return getBoolean("updateArgsSucc", false); }
	public static void setUpdateArgsSucc(Context context, boolean value) { putBoolean(context, "updateArgsSucc", value); }

	public static boolean isLsyInitSuccess() { return getBoolean("lsyInitSuccess", false); }
	public static void setLsyInitSuccess(Context context, boolean value) { putBoolean(context, "lsyInitSuccess", value); }

	public static boolean isLsyUpdateArgsSucc() { return getBoolean("lsyUpdateArgsSucc", false); }
	public static void setLsyUpdateArgsSucc(Context context, boolean value) { putBoolean(context, "lsyUpdateArgsSucc", value); }

	public static String getStoreCode() { return getString("storeCode", ""); }
	public static void setStoreCode(Context context, String value) { putString(context, "storeCode", value); }

	public static String getTerminalCode() { return getString("terminalCode", ""); }
	public static void setTerminalCode(Context context, String value) { putString(context, "terminalCode", value); }

	public static String getLsyStoreCode() { return getString("lsyStoreCode", ""); }
	public static void setLsyStoreCode(Context context, String value) { putString(context, "lsyStoreCode", value); }

	public static String getLsyTerminalCode() { return getString("lsyTerminalCode", ""); }
	public static void setLsyTerminalCode(Context context, String value) { putString(context, "lsyTerminalCode", value); }

	public static void setPosConnState(Context context, String value) { putString(context, "posConnState", value); }

	public static void setPosPairState(Context context, String value) { putString(context, "posPairState", value); }

	// ---- HTTP services ----

	private static final Map<String, Object> apis = new HashMap<String, Object>();
	private static OkHttpClient httpClient;

	/**
	 * The service of this interface at this base address, built once until clearApiModel().
	 */
	private static synchronized <T> T api(Class<T> service, String baseUrl) {
		// The interface name and base address together form the cache key, so CommonAPI at two
		// different addresses gives two proxies, while asking twice for the same pair returns the
		// same one. The method is synchronized so two threads cannot build the same proxy at once.
		String key = service.getName() + "@" + baseUrl;
		Object api = apis.get(key);
		if (api == null) {
			if (httpClient == null) {
				// One client is shared by every proxy, and clearApiModel does not drop it.
				// A.TIMEOUT is read only here, so the timeouts stay as they were when the client
				// was first built.
				httpClient = new OkHttpClient.Builder().connectTimeout(A.TIMEOUT, TimeUnit.MILLISECONDS)
						.readTimeout(A.TIMEOUT, TimeUnit.MILLISECONDS).build();
			}
			// Retrofit uses the first converter that accepts a type, so String bodies go through
			// the scalars converter as plain text and everything else goes through Gson. Retrofit
			// rejects a base address that does not end in "/".
			api = new Retrofit.Builder().baseUrl(baseUrl).client(httpClient)
					.addConverterFactory(ScalarsConverterFactory.create())
					.addConverterFactory(GsonConverterFactory.create())
					.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
					.build().create(service);
			apis.put(key, api);
		}
		return service.cast(api);
	}

	/**
	 * Drops the services built so far, so the next request starts afresh at the current addresses.
	 */
	public static synchronized void clearApiModel() {
		// The cache key already includes the address, so a changed address gets a new proxy even
		// without this. Clearing drops the old proxies and rebuilds even the ones whose address
		// has not changed.
		apis.clear();
	}

	/**
	 * The base address is read from A at every call, so a changed address takes effect at the next
	 * call.
	 */
	public static CommonAPI getCaAPI() { return api(CommonAPI.class, A.LEFU_CUSTOMERAPP); }

	public static CommonAPI getMobileLRAPI() { return api(CommonAPI.class, A.LEFU_MOBILELR); }

	public static CommonAPI getMobileEsAPI() { return api(CommonAPI.class, A.LEFU_MES); }

	/**
	 * Goes through getCustomerMsgAppAPIUrl, so it uses A.LEFU_NOTICE.
	 */
	public static CommonAPI getMessageAPI() { return api(CommonAPI.class, getCustomerMsgAppAPIUrl()); }

	/**
	 * The message centre (mc/...) service.
	 */
	public static String getCustomerMsgAppAPIUrl() { return A.LEFU_NOTICE; }

	/**
	 * Uses a fixed base address rather than one of the address fields, so changing those fields
	 * does not affect it.
	 */
	public static AdApi getAdApi() { return api(AdApi.class, "https://ads.example/"); }

	/**
	 * Both merchant edition services take their base address from MeA, not from A.
	 */
	public static MesAPI getMeForMesAPI() { return api(MesAPI.class, MeA.LEFU_MES); }

	public static MeCustomerAppAPI getMeForCustomerAppAPI() { return api(MeCustomerAppAPI.class, MeA.LEFU_CUSTOMERAPP); }
}
