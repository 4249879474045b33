package com.rennemex.kdbib.mobile.ui.dl;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.AnyThread;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.zaldalia.p27.lib.lefu.CloseDeviceListener;
import com.zaldalia.p27.lib.lefu.DeviceInfo;
import com.zaldalia.p27.lib.lefu.DeviceSearchListener;
import com.zaldalia.p27.lib.lefu.GetUserDataListener;
import com.zaldalia.p27.lib.lefu.LoadMacKeyListener;
import com.zaldalia.p27.lib.lefu.LoadMasterKeyListener;
import com.zaldalia.p27.lib.lefu.LoadPinKeyListener;
import com.zaldalia.p27.lib.lefu.OpenDeviceListener;
import com.zaldalia.p27.lib.lefu.SetUserDataListener;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.machine.BaseBlueTools;
import com.rennemex.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.kdbib.mobile.client.bean.request.RequestUpdateParamBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseUpdateParamBean;
import com.rennemex.kdbib.mobile.client.business.BusinessTransImpl;
import com.rennemex.kdbib.mobile.client.business.BusinessUpdateParamsImpl;
import com.rennemex.kdbib.mobile.client.core1.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.DevizeInfo;
import com.rennemex.kdbib.mobile.utils.vo.DevizeMode;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;

import org.greenrobot.eventbus.EventBus;

/**
 * 动联P27管理工具类
 */
public class DongLianTools extends BaseBlueTools {
	/**
	 * Activity used for string resources, analytics calls and notices; it is final, so each
	 * instance serves one screen.
	 */
	private final Activity mContext;
	/**
	 * Set in startOpenDev and used to report the connection time in seconds when a connection ends
	 * successfully.
	 */
	private long startTime;
	/**
	 * Device given to the second constructor. connect opens only this device, and the short
	 * startInit path saves it as the current device; with the first constructor it stays null.
	 */
	private DevizeInfo mDeviceInfo;
	/**
	 * isNotBind is set by connect: true means a successful open runs startInit, false means it
	 * only reads the SN. isLinking is set true before opening and false on each failure path.
	 * initing gates every continuation to the next key or sign-in step.
	 */
	private boolean isSearching, isNotBind, isLinking,
			initing = true;
	/**
	 * Device most recently passed to startOpenDev; getSn saves it as the current device once the
	 * SN has been read.
	 */
	private DevizeInfo choseDevice;
	/**
	 * masterKeyValue from a "00" parameter reply; injectMasterKey converts it with keyProcess
	 * before loading it into the device.
	 */
	private String encMasterMsg;
	/**
	 * Stored by connect; startInit subtracts 200 from it to choose between the short path and the
	 * full initialization.
	 */
	private int requestCode;
	private String totalTime;
	private static String TAG = "init_err_dl";
	/**
	 * Sent with each parameter request and read by processUpdateArgs: "1" goes straight to
	 * sign-in, while "0" (set by reloadArgs) loads the master key first.
	 */
	private String needUpdateMasterKey = "1";// 0-否，1是
	/**
	 * Number of reloadArgs calls so far. Sign-in replies and key-load errors share this budget,
	 * and retries stop once it reaches 3; nothing in this class resets it.
	 */
	private int injectMkNum = 0;
	/**
	 * Batch number from a successful sign-in reply; processBatchNo compares it with the batch
	 * number read from the device.
	 */
	private String responseBatchNo;
	/**
	 * First and second halves of the sign-in reply's switching data, loaded into the device by
	 * injectPinkey and processSignIn respectively.
	 */
	private String pinKey;
	private String macKey;
	private String prefix = "dl";
	/**
	 * Description string built by the constructors. Each failure prepends prefix and a step label
	 * to it, so repeated failures on one instance make it longer each time.
	 */
	private String uMengValue = "";
	/**
	 * Set once the master key load succeeds; MAC and PIN load failures are sent to analytics only
	 * when it is true.
	 */
	private boolean isInjectMasterkey = false;


	/**
	 * Builds the analytics description from customer number, SN, app version and phone model and
	 * OS. Without a device, connect can only show a notice.
	 */
	public DongLianTools(Activity context) {
		this.mContext = context;
		uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn()
				+ ",版本: " + Tools.getUmengAppVersion(mContext) + ",手机型号: "
				+ Build.MODEL + ",SDK:" + Build.VERSION.SDK_INT + ",版本号:"
				+ Build.VERSION.RELEASE;
	}

	/**
	 * Same as the first constructor, but it also keeps the device so that connect can open it
	 * directly.
	 */
	public DongLianTools(Activity context, DevizeInfo devInfo) {
		this.mContext = context;
		mDeviceInfo = devInfo;
		uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn()
				+ ",版本: " + Tools.getUmengAppVersion(mContext) + ",手机型号: "
				+ Build.MODEL + ",SDK:" + Build.VERSION.SDK_INT + ",版本号:"
				+ Build.VERSION.RELEASE;
	}

	/**
	 * Runs the library search on the pool. Each discovered device whose name starts with the given
	 * prefix or with "L0" is posted on the EventBus as a DevizeInfo of type DL over Bluetooth, and
	 * the end of the search posts message 200. If startSearchDev throws, the exception is only
	 * logged and counted in analytics; no EventBus message is posted.
	 */
	@Override
	public void startSearchBlueTooth(final String type) {
		AppConfig2.e("P27进入搜索方法。。。。。。。。。。。。");
		AppContext.mPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					AppContext.dlController.startSearchDev(new DeviceSearchListener() {
								@Override
								public void discoverOneDevice(final DeviceInfo deviceInfo) {
									// Devices with no name are skipped because the prefix test
									// needs a name.
									if (deviceInfo != null && deviceInfo.getName() != null) {
										AppConfig2.i(deviceInfo.getName());
										// For example, with type "P27" both "P27-0001" and "L0123"
										// are posted, while "X9" is ignored.
										if (deviceInfo.getName().startsWith(type) || deviceInfo.getName().startsWith("L0")) {
											// Only the identifier and name are copied; they are
											// what startOpenDev needs to rebuild the library
											// DeviceInfo.
											DevizeInfo device = new DevizeInfo(DevizeType.DL, DevizeMode.BLUETOOTH);
											device.id = deviceInfo.getIdentifier();
											device.name = deviceInfo.getName();
											AppConfig2.i("蓝牙名==========" + device.name);
											EventBus.getDefault().post(device);
										}
									}
								}

								@Override
								public void discoverComplete() {
									AppConfig2.e("查找动联设备完成了");
									EventBus.getDefault().post(
											UIHelper.obtainMsg(200));
								}
							},
							false,
							true,
							6000L);
				} catch (Exception e) {
					uMengValue = prefix + "搜索机具失败" + uMengValue;
					Tools.dataCount(mContext,
							AppContext.event_search_dev_err_id, TAG, uMengValue);
					Tools.dataCount(mContext, AppContext.event_init_err_id,TAG, uMengValue);
					Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
							AppContext.event_search_dev_err_id,	uMengValue);
					AppConfig2.e("searchDevice,error:", e);
					Tools.figureCount(mContext, AppContext.event_machines_step_1_id,
							AppContext.event_search_error_id,AppContext.event_machines_p27_id);
					Tools.figureCount(mContext, AppContext.event_machines_type_id,
							AppContext.event_machines_p27_id,AppContext.event_search_error_id);
					Tools.figureCount(mContext, AppContext.event_version_id,
							Tools.getUmengAppCode(mContext),AppContext.event_search_error_id);
				}
			}
		});
	}

	/**
	 * Even though it is called on the UI thread, the library stop call is handed to the pool, like
	 * the search itself.
	 */
	@Override
	@UiThread
	public void stopSearchBlueTooth(String type) {
		AppContext.mPool.execute(new Runnable() {
			@Override
			public void run() {
				AppContext.dlController.stopSearchDev();
			}
		});
	}

	/**
	 * Records the start time and the chosen device, copies id and name into the library's
	 * DeviceInfo and opens it on the pool. Only exceptions thrown synchronously by openDev reach
	 * the catch here and post -300 with ":F02"; errors the library reports later arrive through
	 * openDev's onError as message 818.
	 */
	@UiThread()
	@Override
	public void startOpenDev(DevizeInfo device) {
		startTime = System.currentTimeMillis();
		choseDevice = device;
		final DeviceInfo devInfo = new DeviceInfo();
		devInfo.setIdentifier(device.getId());
		devInfo.setName(device.getName());
		AppConfig2.i("开始打开设备..." + device.name + ",address:" + device.id);
		// 在这里连接设备
		final String address = device.id;
		AppContext.mPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					isLinking = true;
					openDev(devInfo);
				} catch (Exception e) {
					isLinking = false;
					AppConfig2.e("openDev ,err:", e);
					uMengValue = prefix + "打开机具异常" + uMengValue;
					Tools.dataCount(mContext, AppContext.event_open_dev_err_id, TAG,
							uMengValue);
					Tools.dataCount(mContext, AppContext.event_init_err_id, TAG,
							uMengValue);
					Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
							AppContext.event_open_dev_err_id, uMengValue);
					Tools.figureCount(mContext, AppContext.event_machines_step_1_id,
							AppContext.event_open_exc_id, AppContext.event_machines_p27_id);
					Tools.figureCount(mContext, AppContext.event_machines_type_id,
							AppContext.event_machines_p27_id, AppContext.event_open_exc_id);
					Tools.figureCount(mContext, AppContext.event_version_id,
							Tools.getUmengAppCode(mContext), AppContext.event_open_exc_id);
					EventBus.getDefault().post(
							UIHelper.obtainMsg(-300,
									mContext.getString(R.string.bt_conn_fail)
											+ ":F02"));
				}
			}
		});
	}

	/**
	 * Asks the library to open the device. Whether the open succeeds or fails is reported only
	 * through the listener, so this method returns before the outcome is known.
	 */
	@WorkerThread
	private void openDev(DeviceInfo dev) {
		AppConfig2.i("open device..." + dev.getName());
		AppContext.dlController.openDevice(dev, new OpenDeviceListener() {

			@Override
			public void openSucc() {
				AppConfig2.i("open device success");
				try {
					// After a bind request (isNotBind true) the open leads into initialization;
					// otherwise the open only refreshes the stored SN.
					if (isNotBind) {
						startInit();
					} else {
						getSn();
					}
				} catch (Exception e) {
					isLinking = false;
					EventBus.getDefault().post(UIHelper.obtainMsg(818, "POS异常，错误码:E04"));
				}
			}

			@Override
			public void onError(int errCode, String errDesc) {
				isLinking = false;
				AppConfig2.i("open device failed");
				uMengValue = prefix + "打开机具失败" + errCode + " " + errDesc + uMengValue;
				Tools.dataCount(mContext, AppContext.event_open_dev_err_id, TAG,uMengValue);
				Tools.dataCount(mContext, AppContext.event_init_err_id, TAG,uMengValue);
				Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),AppContext.event_open_dev_err_id, uMengValue);
				Tools.figureCount(mContext, AppContext.event_machines_step_1_id,
						AppContext.event_open_error_id,
						AppContext.event_machines_p27_id);
				Tools.figureCount(mContext, AppContext.event_machines_type_id,
						AppContext.event_machines_p27_id,
						AppContext.event_open_error_id);
				Tools.figureCount(mContext, AppContext.event_version_id,
						Tools.getUmengAppCode(mContext),
						AppContext.event_open_error_id);

				EventBus.getDefault().post(
						UIHelper.obtainMsg(818,
								mContext.getString(R.string.bt_conn_fail)
										+ errCode + ":" + errDesc));

			}
		});
	}

	/**
	 * Reads device user data at index 1 with 6 * 1000 as the last argument. On success it stores
	 * the result as the SN, saves choseDevice as the current device and posts 817; on error it
	 * records analytics and posts 818 with the device's description.
	 */
	private void getSn() {
		AppContext.dlController.getUserData(1, new GetUserDataListener() {

			@Override
			public void onError(int errCode, String errDesc) {
				AppConfig2.i("get sn ,errCode:" + errCode + ",:errDesc"
						+ errDesc);
				uMengValue = prefix + "获得SN失败" + errCode + " " + errDesc
						+ uMengValue;
				Tools.dataCount(mContext, AppContext.event_get_sn_err_id, TAG,
						uMengValue);
				Tools.dataCount(mContext, AppContext.event_init_err_id, TAG,
						uMengValue);
				Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),
						AppContext.event_get_sn_err_id, uMengValue);
				Tools.figureCount(mContext, AppContext.event_machines_step_1_id,
						AppContext.event_get_sn_error_id,
						AppContext.event_machines_p27_id);
				Tools.figureCount(mContext, AppContext.event_machines_type_id,
						AppContext.event_machines_p27_id,
						AppContext.event_get_sn_error_id);
				Tools.figureCount(mContext, AppContext.event_version_id,
						Tools.getUmengAppCode(mContext),
						AppContext.event_get_sn_error_id);
				EventBus.getDefault().post(
						UIHelper.obtainMsg(818, "打开设备失败，原因：" + errDesc));
				isLinking = false;
			}

			@Override
			public void onGetUserDataSucc(String arg0) {
				AppConfig2.i("get the sn succ:" + arg0);
				AppContext.setSn(mContext, arg0);
				AppContext.setDeviceInfo(false, choseDevice, mContext);
				EventBus.getDefault().post(UIHelper.obtainMsg(817));
			}
		}, 6 * 1000);
	}

	/**
	 * 初始化动联设备
	 */
	@Override
	@UiThread
	public void startInit() {
		// requestCode values 200 to 206 become 0 to 6 and take the short path: they save the
		// device and report success (100) with no network or key steps. For example 203 gives 3,
		// while 100 gives -100 and goes to default.
		int reqCode = requestCode - 200;
		AppConfig2.e("是从交易界面发起的请求----" + reqCode);
		switch (reqCode) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				// mDeviceInfo is dereferenced here, so the short path relies on the device passed
				// to the second constructor.
				AppContext.setDeviceInfo(false, mDeviceInfo, mContext);
				AppConfig2.e("chooseDevice.id================" + mDeviceInfo.id);
				AppConfig2.e("chooseDevice.name================" + mDeviceInfo.name);
				AppConfig2.e("chooseDevice.mode================" + mDeviceInfo.devizeMode);
				AppConfig2.e("chooseDevice.type================" + mDeviceInfo.devizeType);
				AppConfig2.i("InitializationDralero---->JUST_RECONN_DEV..success");
				isLinking = false;
				AppContext.setCurrDevizeType(mContext, DevizeType.DL);
				// Elapsed milliseconds are turned into seconds before formatting; for example 2500
				// ms becomes 2.5, formatted by Tools.df.
				totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000.0);
				Tools.dataCount(mContext, "time_count2", "P27_connection_time", totalTime);
				EventBus.getDefault().post(UIHelper.obtainMsg(100));
				break;
			default:
				// Full initialization runs on the pool because it makes blocking network calls. If
				// parameters were not updated successfully before, updateArgs runs first;
				// otherwise sign-in starts straight away.
				AppContext.mPool.execute(new Runnable() {
					@Override
					public void run() {
						try {
							if (!AppContext.isUpdateArgsSucc()) {
								needUpdateMasterKey = "1";
								updateArgs();
							} else {
								startSignIn();
							}
						} catch (Exception e) {
							// Exceptions thrown synchronously by either branch post -100 with code
							// E07.
							EventBus.getDefault().post(UIHelper.obtainMsg(-100, ":E07"));
						}
					}
				});
				break;
		}
	}

	/**
	 * 更新参数
	 */
	@WorkerThread
	private void updateArgs() {
		// Sends the parameter request with the device id, login key, MAC key, operator code, SN
		// and master-key flag, and blocks until the response arrives. Only response code "00"
		// continues the chain. Other codes, timeouts, MAC check errors and other exceptions each
		// post -1 with a matching message, which ends the initialization.
		try {
			RequestUpdateParamBean request = new RequestUpdateParamBean();
			request.field5 = AppContext.getDevUniqueID();
			request.loginKey = AppContext.getLoginKey();
			request.macKey = AppContext.getMacKey();
			request.operatorCode = AppContext.getOperatorCode();
			// sn和更新主密钥标记
			request.setData(AppContext.getSn(), needUpdateMasterKey);
			AppConfig2.i("debug-2-------" + request.toString());
			AppConfig2.i("debug-3-------" + AppContext.getSn());
			ResponseUpdateParamBean response = new BusinessUpdateParamsImpl().send(request);
			// Terminal and store codes are saved before continuing because buildSigninData reads
			// them back from AppContext.
			if ("00".equals(response.responseCode)) {
				encMasterMsg = response.masterKeyValue;
				//终端号
				AppContext.setTerminalCode(mContext, response.terminalCode);
				//商户编号
				AppContext.setStoreCode(mContext, response.shopCode);
				// Message 1 tells the UI that the parameter step has finished before the key and
				// sign-in steps begin.
				EventBus.getDefault().post(
						UIHelper.obtainMsg(1));
				processUpdateArgs();
			} else if ("01".equals(response.responseCode)) {
				EventBus.getDefault().post(
						UIHelper.obtainMsg(-1,
								mContext.getString(R.string.login_overdue)));
			} else if ("02".equals(response.responseCode)) {
				EventBus.getDefault().post(
						UIHelper.obtainMsg(
								-1,
								mContext.getString(R.string.error_request,
										mContext.getString(R.string.error_phone_mac))));
			} else if ("03".equals(response.responseCode)) {
				EventBus.getDefault().post(
						UIHelper.obtainMsg(-1,
								mContext.getString(R.string.params_update_failed_01)));
			} else if ("04".equals(response.responseCode)) {
				EventBus.getDefault().post(
						UIHelper.obtainMsg(-1,
								mContext.getString(R.string.params_update_failed_02)));
			} else if ("05".equals(response.responseCode)) {
				EventBus.getDefault().post(
						UIHelper.obtainMsg(-1,
								mContext.getString(R.string.params_update_failed_03)));
			} else {
				EventBus.getDefault().post(
						UIHelper.obtainMsg(-1, "01?"
								+ response.responseCode));
			}
		} catch (TimeOutException e) {
			//获得主密钥超时
			uMengValue = prefix + "获得主密钥超时" + uMengValue;
			Tools.dataCount(mContext, AppContext.event_get_master_key_err_id,TAG, uMengValue);
			Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
			Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),AppContext.event_get_master_key_err_id, uMengValue);
			AppConfig2.e("Initialization-1", e);
			Tools.figureCount(mContext, AppContext.event_machines_step_1_id,
					AppContext.event_get_main_key_error_id,
					AppContext.event_machines_p27_id);
			Tools.figureCount(mContext, AppContext.event_machines_type_id,
					AppContext.event_machines_p27_id,
					AppContext.event_get_main_key_error_id);
			Tools.figureCount(mContext, AppContext.event_version_id,
					Tools.getUmengAppCode(mContext),
					AppContext.event_get_main_key_error_id);
			EventBus.getDefault().post(
					UIHelper.obtainMsg(-1,
							mContext.getString(R.string.network_not_connected)));
		} catch (MacCheckException e) {
			//获得主密钥,mac校验错
			uMengValue = prefix + "获得主密钥,mac校验错" + uMengValue;
			Tools.dataCount(mContext, AppContext.event_get_master_key_err_id,TAG, uMengValue);
			Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
			Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),AppContext.event_get_master_key_err_id, uMengValue);
			AppConfig2.e("Initialization-2", e);
			Tools.figureCount(mContext, AppContext.event_machines_step_1_id,
					AppContext.event_get_main_key_error_id,
					AppContext.event_machines_p27_id);
			Tools.figureCount(mContext, AppContext.event_machines_type_id,
					AppContext.event_machines_p27_id,
					AppContext.event_get_main_key_error_id);
			Tools.figureCount(mContext, AppContext.event_version_id,
					Tools.getUmengAppCode(mContext),
					AppContext.event_get_main_key_error_id);
			// errorType 1 selects the phone-side MAC message; every other type selects the 8583
			// message MAC message.
			if (1 == e.errorType) {
				EventBus.getDefault().post(
						UIHelper.obtainMsg(-1,
								mContext.getString(R.string.error_phone_mac)));
			} else {
				EventBus.getDefault().post(
						UIHelper.obtainMsg(-1,
								mContext.getString(R.string.error_msg_8583_mac)));
			}

		} catch (Exception e) {
			AppConfig2.e("Initialization-3", e);
			uMengValue = prefix + "获得主密钥异常" + uMengValue;
			Tools.dataCount(mContext, AppContext.event_get_master_key_err_id,TAG, uMengValue);
			Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
			Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),AppContext.event_get_master_key_err_id, uMengValue);
			Tools.figureCount(mContext, AppContext.event_machines_step_1_id,
					AppContext.event_get_main_key_error_id,
					AppContext.event_machines_p27_id);
			Tools.figureCount(mContext, AppContext.event_machines_type_id,
					AppContext.event_machines_p27_id,
					AppContext.event_get_main_key_error_id);
			Tools.figureCount(mContext, AppContext.event_version_id,
					Tools.getUmengAppCode(mContext),
					AppContext.event_get_main_key_error_id);
			// Unexpected exceptions show their message after ":E071#" so the cause reaches the
			// user.
			EventBus.getDefault()
					.post(UIHelper.obtainMsg(-1, ":E071#" + e.getMessage()));
		}
	}

	/**
	 * 处理参数更新
	 */
	@WorkerThread
	private void processUpdateArgs() {
		// Flag "1" (first attempt) skips loading the master key and goes straight to sign-in. Flag
		// "0" (after reloadArgs) loads the master key first, and its success callback then starts
		// sign-in.
		try {
			if ("1".equals(needUpdateMasterKey)) {
				startSignIn();
			} else {
				injectMasterKey();
			}
		} catch (Exception e) {
			// Exceptions thrown synchronously by either step post -100 with code E08.
			EventBus.getDefault().post(UIHelper.obtainMsg(-100, ":E08"));
		}
	}

	/**
	 * 注入主密钥
	 */
	@WorkerThread
	public void injectMasterKey() {
		// Converts the stored ciphertext with keyProcess and loads it at key index 0. On success
		// it sets isInjectMasterkey and continues to sign-in; on failure it posts -1 with E15 and
		// the device's code and description.
		AppConfig2.i("  ============ ============    loadMasterKey ");
		byte[] buf = keyProcess(encMasterMsg);
		AppContext.dlController.loadMasterKey((byte) 0, buf,
				new LoadMasterKeyListener() {

					@Override
					public void onLoadMasterKeySucc() {
						isInjectMasterkey = true;
						if (initing) {
							startSignIn();
						}
						AppConfig2.i("下载主密钥成功:" + encMasterMsg);
					}

					@Override
					public void onError(int errCode, String errDesc) {
						AppConfig2
								.i("下载主密钥失败:" + errCode + "," + errDesc);
						uMengValue = prefix + "注入主密钥失败" + errCode + "  " + errDesc
								+ uMengValue;
						Tools.dataCount(mContext, AppContext.event_inject_master_key_err_id,TAG, uMengValue);
						Tools.dataCount(mContext, AppContext.event_init_err_id, TAG,uMengValue);
						Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),AppContext.event_inject_master_key_err_id, uMengValue);
						Tools.figureCount(mContext,AppContext.event_machines_step_2_id,AppContext.event_into_main_key_error_id,AppContext.event_machines_p27_id);
						Tools.figureCount(mContext,AppContext.event_machines_type_id,AppContext.event_machines_p27_id,AppContext.event_into_main_key_error_id);
						Tools.figureCount(mContext, AppContext.event_version_id,Tools.getUmengAppCode(mContext),AppContext.event_into_main_key_error_id);
						EventBus.getDefault().post(UIHelper.obtainMsg(-1,mContext.getString(R.string.error_call_dev, ":E15#") + errCode + "#" + errDesc));
					}
				});
	}

	/**
	 * 签到
	 */
	@WorkerThread
	private void startSignIn() {
		AppConfig2.i("  ============ ============   zhixingdao startSignIn ");
		// Reads device user data at index 0, which holds the batch number and trace number joined
		// together. The value is split into two halves and stored in AppContext, and the sign-in
		// request is then built on the pool because it makes a blocking network call.
		AppContext.dlController.getUserData(0, new GetUserDataListener() {

			@Override
			public void onError(int errCode, String errDesc) {
				AppConfig2.i("读取批次号失败" + "errCode:" + errCode + ",errDesc:"
						+ errDesc);

				uMengValue = prefix + "获得批次流水失败" + errCode + " " + errDesc
						+ uMengValue;
				Tools.dataCount(mContext,AppContext.event_get_batch_serial_no_err_id,TAG,uMengValue);
				Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
				Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),AppContext.event_get_batch_serial_no_err_id, uMengValue);
				Tools.figureCount(mContext, AppContext.event_machines_step_1_id,
						AppContext.event_get_batch_number_error_id,
						AppContext.event_machines_p27_id);
				Tools.figureCount(mContext, AppContext.event_machines_type_id,
						AppContext.event_machines_p27_id,
						AppContext.event_get_batch_number_error_id);
				Tools.figureCount(mContext, AppContext.event_version_id,
						Tools.getUmengAppCode(mContext),
						AppContext.event_get_batch_number_error_id);
				EventBus.getDefault().post(UIHelper.obtainMsg(-100, mContext.getString(R.string.error_call_dev, ":E16#") + errCode + "#" + errDesc));
			}

			@Override
			public void onGetUserDataSucc(String batNo) {
				AppConfig2.i("读取批次号流水号成功" + batNo);
				if (TextUtils.isEmpty(batNo)) {
					// With nothing stored, both numbers start at "000001", so the split below
					// gives batch "000001" and trace "000001".
					batNo = "000001" + "000001";
				}
				// With 12 characters, for example "000123000045", length is 6, giving batch
				// "000123" and trace "000045". With an odd length the trace half gets the extra
				// character.
				int length = batNo.length() / 2;
				AppContext.batchNo = batNo.substring(0, length);
				AppContext.systemTrackingNumber = batNo.substring(length, batNo.length());
				AppContext.mPool.execute(new Runnable() {
					@Override
					public void run() {
						AppConfig2.i("debug-6");
						if (initing) {
							buildSigninData();
						}
					}
				});
			}
		}, 6 * 1000);
	}

	/**
	 * 动联报文下发数据构建
	 */
	@WorkerThread
	public void buildSigninData() {
		// Builds a SIGN_IN 8583 message from the current trace, terminal, store and batch numbers,
		// wraps it with the same credentials as the parameter request, and sends it, blocking
		// until the reply arrives. Two response codes are checked: the outer one from the service
		// and, when that is "00", the inner one from the decoded 8583 reply.
		try {
			ExtendPayBean posMessageBean = new ExtendPayBean();
			final UnionPayBean bean = new UnionPayBean();
			posMessageBean.setTransType(TransType.SIGN_IN);
			bean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			bean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			bean.setCardAcceptorId(AppContext.getStoreCode());
			bean.setMsgTypeCode("00");
			bean.setBatchNo(AppContext.batchNo);
			bean.setNetMngInfoCode("001");
			bean.setOperator("01 ");
			posMessageBean.setUnionPayBean(bean);
			// The null second argument is passed unchanged to the encoder, and the same null goes
			// to the decoder below.
			byte[] reqData = PosMessageEncoder.encoding(posMessageBean, null);
			BusinessTransImpl business = new BusinessTransImpl();
			RequestTransBean request = new RequestTransBean();
			request.field5 = AppContext.getDevUniqueID();
			request.loginKey = AppContext.getLoginKey();
			request.macKey = AppContext.getMacKey();
			request.operatorCode = AppContext.getOperatorCode();
			request.setData(reqData);
			ResponseTransBean response = business.send(request);
			if ("00".equals(response.responseCode)) {
				byte[] resData = response.msg8583;
				AppConfig2
						.i("resData length:" + (resData == null ? 0 : resData.length));
				UnionPayBean resBean = PosMessageDecoder.decoding(resData, null);
				if ("00".equals(resBean.getResponseCode())) {
					responseBatchNo = resBean.getBatchNo();
					String switchData = resBean.getSwitchingData();
					AppConfig2.i("switchData length:" + (switchData == null ? 0 : switchData.length()));
					// The first half of the switching data becomes the PIN key and the second half
					// the MAC key; for example 64 characters split into 32 and 32. A null field
					// makes length() throw, which ends up in the generic "055#" failure.
					int flag = switchData.length() / 2;
					pinKey = switchData.substring(0, flag).toString();
					macKey = switchData.substring(flag, switchData.length());
					EventBus.getDefault().post(
							UIHelper.obtainMsg(2));
					// Message 2 is posted before the keys are loaded, so the UI learns that the
					// server sign-in worked even if loading keys into the device later fails.
					startProcessSignIn();
				} else if ("97".equals(resBean.getResponseCode())
						|| "96".equals(resBean.getResponseCode())) {
					// "96" and "97" trigger a parameter reload that also reloads the master key.
					// After three reloads (injectMkNum equal to 3) the next such reply posts -2
					// instead.
					if (injectMkNum >= 3) {
						EventBus.getDefault().post(
								UIHelper.obtainMsg(
										-2,
										mContext.getString(R.string.init_sign_in_failed,
												mContext.getString(R.string.bind_dev_delay10))));
					} else {
						reloadArgs();
					}
				} else if ("03".equals(resBean.getResponseCode())) {
					// Clearing the update-success flag makes the next startInit run updateArgs
					// again instead of going straight to sign-in.
					AppContext.setUpdateArgsSucc(mContext, false);
					EventBus.getDefault().post(
							UIHelper.obtainMsg(
									-2,
									mContext.getString(R.string.init_sign_in_failed,
											mContext.getString(R.string.init_sign_in_err_03))));
				} else {
					// An unrecognized inner code is shown raw after "033?", and an unrecognized
					// outer code after "04f?".
					EventBus.getDefault().post(
							UIHelper.obtainMsg(-2,
									"033?" + resBean.getResponseCode()));
				}

			} else if ("01".equals(response.responseCode)) {
				EventBus.getDefault().post(
						UIHelper.obtainMsg(
								-2,
								mContext.getString(R.string.init_sign_in_failed,
										mContext.getString(R.string.login_overdue))));
			} else {
				EventBus.getDefault().post(
						UIHelper.obtainMsg(-2,
								"04f?" + response.responseCode));
			}
		} catch (TimeOutException e) {
			//获得工作秘钥超时
			uMengValue = prefix + "获得工作秘钥超时" + uMengValue;
			Tools.dataCount(mContext, AppContext.event_get_batch_serial_no_err_id,TAG, uMengValue);
			Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
			Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),AppContext.event_get_batch_serial_no_err_id, uMengValue);
			Tools.figureCount(mContext, AppContext.event_machines_step_1_id,
					AppContext.event_get_work_key_error_id,
					AppContext.event_machines_p27_id);
			Tools.figureCount(mContext, AppContext.event_machines_type_id,
					AppContext.event_machines_p27_id,
					AppContext.event_get_work_key_error_id);
			Tools.figureCount(mContext, AppContext.event_version_id,
					Tools.getUmengAppCode(mContext),
					AppContext.event_get_work_key_error_id);
			EventBus.getDefault().post(
					UIHelper.obtainMsg(-2,
							mContext.getString(R.string.init_sign_in_failed,
									mContext.getString(R.string.network_not_connected))));

		} catch (MacCheckException e) {
			//获得工作秘钥失败，MAC校验错
			uMengValue = prefix + "获得工作秘钥失败，MAC校验错" + uMengValue;
			Tools.dataCount(mContext, AppContext.event_get_batch_serial_no_err_id,TAG, uMengValue);
			Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
			Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),AppContext.event_get_batch_serial_no_err_id, uMengValue);
			AppConfig2.e("Initialization failed-2", e);
			Tools.figureCount(mContext, AppContext.event_machines_step_1_id,
					AppContext.event_get_work_key_error_id,
					AppContext.event_machines_p27_id);
			Tools.figureCount(mContext, AppContext.event_machines_type_id,
					AppContext.event_machines_p27_id,
					AppContext.event_get_work_key_error_id);
			Tools.figureCount(mContext, AppContext.event_version_id,
					Tools.getUmengAppCode(mContext),
					AppContext.event_get_work_key_error_id);
			if (1 == e.errorType) {
				EventBus.getDefault().post(
						UIHelper.obtainMsg(
								-2,
								mContext.getString(R.string.init_sign_in_failed,
										mContext.getString(R.string.error_phone_mac))));
			} else {
				EventBus.getDefault().post(
						UIHelper.obtainMsg(
								-2,
								mContext.getString(R.string.init_sign_in_failed,
										mContext.getString(R.string.error_msg_8583_mac))));
			}

		} catch (Exception e) {
			//获得工作秘钥异常
			uMengValue = prefix + "获得工作秘钥异常" + uMengValue;
			Tools.dataCount(mContext, AppContext.event_get_batch_serial_no_err_id,TAG, uMengValue);
			Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
			Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),AppContext.event_get_batch_serial_no_err_id, uMengValue);
			AppConfig2.e("Initialization failed-2", e);
			Tools.figureCount(mContext, AppContext.event_machines_step_1_id,
					AppContext.event_get_work_key_error_id,
					AppContext.event_machines_p27_id);
			Tools.figureCount(mContext, AppContext.event_machines_type_id,
					AppContext.event_machines_p27_id,
					AppContext.event_get_work_key_error_id);
			Tools.figureCount(mContext, AppContext.event_version_id,
					Tools.getUmengAppCode(mContext),
					AppContext.event_get_work_key_error_id);
			EventBus.getDefault().post(
					UIHelper.obtainMsg(-2, "055#" + e.getMessage()));
		}

	}

	/**
	 * 更新参数
	 */
	@AnyThread
	private void reloadArgs() {
		// Increments the retry count, then sets the flag to "0" so that the new parameter reply
		// leads processUpdateArgs into loading the master key before sign-in. The reload itself is
		// queued on the pool, so this can be called from a device callback as well as from a
		// worker thread.
		injectMkNum++;
		needUpdateMasterKey = "0";
		AppContext.mPool.execute(new Runnable() {
			@Override
			public void run() {
				updateArgs();
			}
		});
	}

	/**
	 * 处理签到
	 */
	@WorkerThread
	private void startProcessSignIn() {
		// Exceptions thrown synchronously while converting or loading the MAC key post -100 with
		// code E09; errors the device reports arrive through the listener instead.
		try {
			processSignIn();
		} catch (Exception e) {
			EventBus.getDefault().post(
					UIHelper.obtainMsg(-100,
							mContext.getString(R.string.error_call_dev, ":E09")));
		}
	}

	/**
	 * 签到过程
	 */
	@WorkerThread
	protected void processSignIn() {
		AppConfig2.i("  ============ ============   zhixingdao processSignIn ");
		// Loads the MAC key at index 0; on success the PIN key load follows.
		byte[] buf = keyProcess(macKey);
		AppContext.dlController.loadMacKey((byte) 0, buf,
				new LoadMacKeyListener() {

					@Override
					public void onLoadMacKeySucc() {
						AppConfig2.i("导入mac密钥成功");
						if (initing) {
							injectPinkey();
						}
					}

					@Override
					public void onError(int errCode, String errDesc) {
						AppConfig2.i("导入mac密钥失败:" + errCode + "," + errDesc);
						// These device error codes are handled by fetching parameters again and
						// reloading the keys, with no error report until injectMkNum reaches 3.
						// Each retry increases injectMkNum through reloadArgs.
						if ((51717 == errCode || 51714 == errCode
								|| 36357 == errCode || 2008 == errCode) && injectMkNum < 3) {
							reloadArgs();
						} else {
							// Whatever the analytics gate decides, the UI always receives -2 with
							// E10 and the device's code and description.
							if (isInjectMasterkey) {
								uMengValue = prefix + "注入mac秘钥失败 " + errCode + " "
										+ errDesc + uMengValue;
								Tools.dataCount(mContext, AppContext.event_inject_mac_key_err_id,TAG, uMengValue);
								Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
								Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),AppContext.event_inject_mac_key_err_id, uMengValue);
								Tools.figureCount(mContext, AppContext.event_machines_step_1_id,AppContext.event_into_work_key_error_id,AppContext.event_machines_p27_id);
								Tools.figureCount(mContext,AppContext.event_machines_type_id,AppContext.event_machines_p27_id,AppContext.event_into_work_key_error_id);
								Tools.figureCount(mContext,AppContext.event_version_id,Tools.getUmengAppCode(mContext),AppContext.event_into_work_key_error_id);
							}
							EventBus.getDefault()
									.post(UIHelper.obtainMsg(-2,
													mContext.getString(R.string.init_sign_in_failed,
															mContext.getString(R.string.error_call_dev, ":E10#") + errCode + "#" + errDesc)));
						}
					}
				});
	}

	/**
	 * 注入PinKey
	 */
	@WorkerThread
	protected void injectPinkey() {
		AppConfig2.i("  ============ ============  injectPinkey ");
		// Loads the PIN key at index 0. On success the batch and trace numbers are written; on
		// error the same listed codes retry through reloadArgs while injectMkNum is below 3, and
		// any other error posts -2 with E11.
		byte[] buf = keyProcess(pinKey);
		AppContext.dlController.loadPinKey((byte) 0, buf,
				new LoadPinKeyListener() {

					@Override
					public void onLoadPinKeySucc() {
						AppConfig2.i("导入Pin密钥成功");
						if (initing) {
							processBatchNo();
						}
					}

					@Override
					public void onError(int errCode, String errDesc) {
						AppConfig2.i("导入Pin密钥失败:" + errCode + "," + errDesc);
						if ((51717 == errCode || 51714 == errCode
								|| 36357 == errCode || 2008 == errCode) && injectMkNum < 3) {
							reloadArgs();
						} else {
							// Analytics are sent only if the master key was loaded earlier on this
							// instance. This PIN failure is recorded under the MAC key event id.
							if (isInjectMasterkey) {
								uMengValue = prefix + "注入pin秘钥失败" + errCode + " "
										+ errDesc + uMengValue;
								Tools.dataCount(mContext, AppContext.event_inject_mac_key_err_id,TAG, uMengValue);
								Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
								Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),AppContext.event_inject_mac_key_err_id, uMengValue);
								Tools.figureCount(mContext, AppContext.event_machines_step_2_id,AppContext.event_into_work_key_error_id,
										          AppContext.event_machines_p27_id);
								Tools.figureCount(mContext,AppContext.event_machines_type_id,AppContext.event_machines_p27_id,
										          AppContext.event_into_work_key_error_id);
								Tools.figureCount(mContext,AppContext.event_version_id,Tools.getUmengAppCode(mContext),
										          AppContext.event_into_work_key_error_id);
							}
							EventBus.getDefault()
									.post(UIHelper.obtainMsg(-2,
													mContext.getString(R.string.init_sign_in_failed,
															mContext.getString(R.string.error_call_dev, ":E11#") + errCode + ":" + errDesc)));

						}
					}
				});
	}

	/**
	 * 处理批次号流水号
	 */
	public void processBatchNo() {
		// If the server's batch differs from the device's, the trace number restarts at "000001"
		// and the batch is written first, with writeBatchNo chaining the trace write. Otherwise
		// the trace number is incremented and only it is written; for example "000045" becomes 46,
		// which is passed to Tools.formatSystemTrackingNo. A non-numeric trace number makes
		// parseInt throw NumberFormatException, which this method does not catch.
		if (!AppContext.batchNo.equals(responseBatchNo)) {
			AppContext.systemTrackingNumber = "000001";
			AppContext.batchNo = responseBatchNo;
			writeBatchNo(responseBatchNo);
		} else {
			AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer
					.parseInt(AppContext.systemTrackingNumber) + 1);
			writeSystemNo(AppContext.systemTrackingNumber);
		}
	}

	/**
	 * 写入批次号
	 */
	private void writeBatchNo(final String batchNo) {
		AppConfig2.i("  ============ ============   zhixingdao writeBatchNo ");
		// Writes the batch number to device user data index 0. The trace write is started only
		// from the success callback, so the two writes never overlap; an error posts -100 with E14
		// and writes no trace number.
		AppContext.dlController.setUserData(0, batchNo,
				new SetUserDataListener() {
					long temp = System.currentTimeMillis();

					@Override
					public void onSetUserDataSucc() {

						AppConfig2.i("保存批次号成功");
						writeSystemNo(AppContext.systemTrackingNumber);
					}

					@Override
					public void onError(int errCode, String errDesc) {

						uMengValue = prefix + "写入批次号失败" + errCode + " " + errDesc
								+ uMengValue;
						Tools.dataCount(mContext, AppContext.event_search_dev_err_id,TAG, uMengValue);
						Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
						Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),AppContext.event_inject_batch_err_id, uMengValue);
						AppConfig2.i("12保存流水号失败errCode:" + errCode + ",errDesc:" + errDesc);
						Tools.figureCount(mContext,AppContext.event_machines_step_2_id,AppContext.event_update_batch_number_error_id,
										         AppContext.event_machines_p27_id);
						Tools.figureCount(mContext,AppContext.event_machines_type_id,AppContext.event_machines_p27_id,
										         AppContext.event_update_batch_number_error_id);
						Tools.figureCount(mContext,AppContext.event_version_id,Tools.getUmengAppCode(mContext),
										         AppContext.event_update_batch_number_error_id);
						EventBus.getDefault()
								.post(UIHelper.obtainMsg(-100,
												mContext.getString(R.string.error_call_dev, ":E14#") + errCode + "#" + errDesc));
					}
				}, 6 * 1000);
	}

	/**
	 * 写入流水号
	 */
	private void writeSystemNo(final String systemNo) {
		AppConfig2.i("  ============ ============   zhixingdao writeSystemNo ");
		// Writes the trace number to device user data index 1. Its success ends the full
		// initialization: orders are marked for refresh, initialization is marked successful, the
		// device type is stored as DL, the connection time is reported and 100 is posted. An error
		// posts -100 with E13.
		AppContext.dlController.setUserData(1, systemNo,
				new SetUserDataListener() {
					@Override
					public void onSetUserDataSucc() {
						AppConfig2.i("1保存流水号成功");
						AppContext.updateOrders = true;
						AppContext.setInitSuccess(mContext, true);
						AppContext.setCurrDevizeType(mContext, DevizeType.DL);
						totalTime = Tools.df.format((System.currentTimeMillis() - startTime) / 1000.0);
						Tools.dataCount(mContext, "time_count2",
								"P27_connection_time", totalTime);
						EventBus.getDefault().post(UIHelper.obtainMsg(100));
					}

					@Override
					public void onError(int errCode, String errDesc) {

						uMengValue = prefix + "写入流水号失败" + errCode + " " + errDesc
								+ uMengValue;
						Tools.dataCount(mContext, AppContext.event_inject_serial_no_err_id,TAG, uMengValue);
						Tools.dataCount(mContext, AppContext.event_init_err_id, TAG, uMengValue);
						Tools.dataCount(mContext, Tools.getUmengAppVersion(mContext),AppContext.event_inject_serial_no_err_id, uMengValue);
						AppConfig2.i("保存批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
						Tools.figureCount(mContext,AppContext.event_machines_step_2_id,AppContext.event_update_batch_number_error_id,
								          AppContext.event_machines_p27_id);
						Tools.figureCount(mContext,AppContext.event_machines_type_id,AppContext.event_machines_p27_id,
								          AppContext.event_update_batch_number_error_id);
						Tools.figureCount(mContext,AppContext.event_version_id,Tools.getUmengAppCode(mContext),
								          AppContext.event_update_batch_number_error_id);
						EventBus.getDefault().post(
								UIHelper.obtainMsg(-100,
										mContext.getString(R.string.error_call_dev, ":E13#") + errCode
												+ "#" + errDesc));
					}
				}, 6 * 1000);
	}



	@UiThread()
	@Override
	public void connect(boolean isNotBind, int requestCode) {
		// Both values must be stored before the open starts, because openDev's success callback
		// and startInit read them later on other threads.
		this.isNotBind = isNotBind;
		this.requestCode = requestCode;
		// Without a device from the second constructor nothing is opened; only the tying_machine
		// notice is shown, and only if a context exists.
		if (null != mDeviceInfo) {
			Tools.showConnecting(mContext);
			startOpenDev(mDeviceInfo);
		} else {
			if (null != mContext){
			Tools.showNotify(mContext,
					mContext.getString(R.string.tying_machine));}
		}
	}

	/**
	 * 关闭动联设备连接
	 */
	@Override
	public void closeDev() {
		// Closes the device on the pool. The success callback is empty and errors have no handler,
		// so closing never posts an EventBus message.
		AppContext.mPool.execute(new Runnable() {
			@Override
			public void run() {
				AppContext.dlController
						.closeDevice(new CloseDeviceListener() {

							@Override
							public void closeSucc() {
							}

						});
			}
		});
	}
}
