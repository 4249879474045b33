/*
 * Runs the N38 device initialization. It asks the device whether a master key is present at type
 * 1, index 1, and requests parameters and an encrypted master key from the server. It then makes
 * sure the device holds that master key, either by comparing the device check value or by clearing
 * all keys and injecting it. Next it signs in with an ISO 8583 message to get PIN and MAC working
 * keys, injects both, and writes the batch and trace number back to the device. Device steps
 * finish in callbacks on AppContext.deviceDao, and the blocking network calls run on new threads.
 * Each outcome is posted as a message code to the handler, which shows the result screen. The
 * shared `initing` flag stops the handler and most callbacks once the flow has ended or been
 * cancelled, and the key fields pass server data from one step to the next.
 */
package com.rennemex.kdbib.mobile.ui.n38;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.zaldalia.p27.lib.bluetooth4.BlueService;
import com.rennemex.kdbib.A;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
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
import com.rennemex.kdbib.mobile.ui.common.CommonWebShow;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.umeng.analytics.MobclickAgent;

public class InitializationN38 extends BasicActivity {
	private TextView initLabel;
	private Button backBtn;
	/**
	 * Decides, together with a failed status, whether initResultStatus shows the underlined link.
	 * The UPDATE_ARGS_FAILED and SIGN_IN_FAILED cases set it before building the result screen;
	 * the OPERATE_FAILED case sets it afterwards.
	 */
	private boolean showLink = false;

	/**
	 * Message codes posted to handler. Failure codes carry a reason string in msg.obj, which is
	 * placed into the result text; success codes carry nothing.
	 */
	private static final int UPDATE_ARGS_FAILED = -1;
	private static final int SIGN_IN_SUCCESS = 2;
	private static final int SIGN_IN_FAILED = -2;
	private static final int UPDATE_ARGS_SUCCESS = 1;
	private static final int OPERATE_FAILED = -100;
	private static final int OPERATE_SUCCESS = 100;

	/**
	 * Set from masterKeyValue when the parameter reply is "00". Used both as the value compared
	 * with the device KVC in processUpdateArgs and as the data passed to injectEncryptMasterKey.
	 */
	private String encMasterMsg; // 加密报文
	/**
	 * Set by buildSigninData from the first half of the switching data, and injected by
	 * injectPinkey.
	 */
	private String pinKey;
	/**
	 * Set by buildSigninData from the second half of the switching data, and injected by
	 * processSignIn before the PIN key.
	 */
	private String macKey;

	/**
	 * Batch number from a successful sign-in reply. processBatchNo compares it with
	 * AppContext.batchNo to decide whether to start a new batch.
	 */
	private String responseBatchNo;
	private String prefix = "n38";// 初始化失败前缀
	/**
	 * Diagnostic context built once in startInit. Each failure path prepends prefix plus a step
	 * label before passing it to Tools.dataCount, so repeated failures in one run keep lengthening
	 * it.
	 */
	private String uMengValue = "";
	private static final String TAG = "init_err_n38";
	/**
	 * Starts true and goes false on any final result (initResultStatus), on the back button or on
	 * the back key. Checked before worker threads and device callbacks continue, so a cancelled
	 * flow stops at its next step.
	 */
	private boolean initing = true;// 初始化是否进行中

	/**
	 * Sent to the server with the SN in updateArgs, and read by processUpdateArgs. "1" means check
	 * the device KVC; "0" means clear and inject the master key. A KVC mismatch resets it to "0"
	 * and repeats updateArgs, so the second success goes to injectMasterKey.
	 */
	private String needUpdateMasterKey = "0";

	/**
	 * Built with no Looper argument, so it runs on the thread that creates the activity. Worker
	 * threads and device callbacks post their results here. After the first success or failure
	 * message sets initing to false, later messages are dropped.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!initing) {
				return;
			}
			switch (msg.what) {
			// Sent by updateArgs after a "00" reply. It moves on to the device key check on the
			// handler thread.
			case UPDATE_ARGS_SUCCESS:
				processUpdateArgs();
				break;
			// Sent by buildSigninData once pinKey and macKey are set. The MAC key is injected
			// first, then the PIN key.
			case SIGN_IN_SUCCESS:
				processSignIn();
				break;
			case OPERATE_FAILED:
				// startSignIn posts OPERATE_FAILED with no obj when the stored batch cannot be
				// parsed, so a null reason becomes an empty string.
				String reason = msg.obj == null ? "" : (String) msg.obj;
				initResultStatus(false,
						getString(R.string.init_sign_in_failed, reason));
				// Persists the failed state; OPERATE_SUCCESS persists true and also records the
				// device type as N38.
				AppContext.setInitSuccess(InitializationN38.this, false);
				showLink = true;
				initing = false;
				break;
			case OPERATE_SUCCESS:
				initResultStatus(true, getString(R.string.init_success));

				// 订单列表需要刷新
				AppContext.updateOrders = true;
				AppContext.setInitSuccess(InitializationN38.this, true);
				// 保存当前机具类型
				AppContext.setCurrDevizeType(InitializationN38.this,
						DevizeType.N38);
				initing = false;
				break;
			case UPDATE_ARGS_FAILED:
				// Reasons are either a localized string or a short code such as ":N11" or "N00#"
				// plus a server code.
				String reasonFailed = (String) msg.obj;
				showLink = true;
				initResultStatus(false,
						getString(R.string.params_update_failed, reasonFailed));
				AppContext.setInitSuccess(InitializationN38.this, false);
				initing = false;
				break;
			case SIGN_IN_FAILED:
				String reasonSign = (String) msg.obj;
				showLink = true;
				initResultStatus(false, getString(
						R.string.init_sign_in_failed, reasonSign));
				AppContext.setInitSuccess(InitializationN38.this, false);
				initing = false;
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Binds the progress layout before startInit, whose results later replace it with the
		// result layout in initResultStatus.
		setContentView(R.layout.initialization_layout);
		setupViews();
		startInit();
	}

	private void startInit() {
		// Joins customer number, SN, app version, phone model, SDK level and OS release into one
		// string that is attached to every diagnostic count in this flow.
		uMengValue = AppContext.getCustomerNo() + ",SN:" + AppContext.getSn()
				+ ",版本: " + Tools.getUmengAppVersion(BlueService.mContext)
				+ ",手机型号: " + Build.MODEL + ",SDK:" + Build.VERSION.SDK_INT
				+ ",版本号:" + android.os.Build.VERSION.RELEASE;
		// 检测设备连接
		if (AppContext.posExist) {
			if (initing) {
				// An empty stored SN is treated as an unbound device. The flow fails with the
				// connect-device text and closes after a delay. buildSigninData clears the SN on a
				// "03" reply, which leads here on the next attempt.
				if (!TextUtils.isEmpty(AppContext.getSn())) {
					// 1.检测主密钥是否需要更新
					initUpdateFlag();
				} else {
					// 设备未绑定
					UIHelper.sendMsgToHandler(handler,
							InitializationN38.OPERATE_FAILED,
							getString(R.string.connect_device_tips));
					closeThisDelay();
				}
			}
		} else {
			// N38设备未检测到
			UIHelper.sendMsgToHandler(handler,
					InitializationN38.OPERATE_FAILED,
					getString(R.string.connect_device_tips));
			closeThisDelay();
		}
	}

	// 初始化失败关闭当前界面
	private void closeThisDelay() {
		// Copied to a local because onDestroy sets the field to null. If the activity is already
		// destroyed, nothing is scheduled. Otherwise finish runs 1000 ms later, so the result
		// screen stays visible for about a second.
		Handler h = handler;
		if (h == null) {
			return;
		}
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				InitializationN38.this.finish();
			}
		}, 1000);
	}

	// 查询主密钥是否存在
	private void initUpdateFlag() {
		// Asks the device whether key type 1 exists at index 1. A timeout ends the flow; an answer
		// decides needUpdateMasterKey and starts the parameter request.
		AppContext.deviceDao.queryKeyStateListener(1, 1,
				new EventListener.KeyStateListener() {

					@Override
					public void isTimeout(boolean isTimeout) {
						if (isTimeout) {
							// Prepends the step label, so the value becomes prefix + label + the
							// context built in startInit.
							uMengValue = prefix + "搜索机具失败" + uMengValue;
							Tools.dataCount(BlueService.mContext,
									AppContext.event_search_dev_err_id, TAG,
									uMengValue);
							Tools.dataCount(BlueService.mContext,
									AppContext.event_init_err_id, TAG,
									uMengValue);
							Tools.dataCount(BlueService.mContext,
									Tools.getUmengAppVersion(BlueService.mContext),
									AppContext.event_search_dev_err_id,
									uMengValue);

							//汇总
							Tools.figureCount(
									BlueService.mContext,
									AppContext.event_machines_step_1_id,
									AppContext.event_search_error_id,
									AppContext.event_machines_n38_id);
							
							// The three figureCount calls record the same failure grouped by step,
							// by device type and by app code; the order of the last two arguments
							// changes with the grouping.
							Tools.figureCount(
									BlueService.mContext,
									AppContext.event_machines_type_id,
									AppContext.event_machines_n38_id,
									AppContext.event_search_error_id);
							
							Tools.figureCount(
									BlueService.mContext, 
									AppContext.event_version_id, 
									Tools.getUmengAppCode(BlueService.mContext),
									AppContext.event_search_error_id);
							
							UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
									getString(R.string.device_out));
							closeThisDelay();
						}
					}

					@Override
					public void isKeyExist(int keyType, int keyIndex,
							boolean isKeyExist) {
						// Only a report for type 1, index 1 reflects the real key state. A report
						// for any other slot is treated as "key present".
						if (keyType == 1 && keyIndex == 1) {
							if (isKeyExist) {
								// 存在主密钥
								needUpdateMasterKey = "1";
							} else {
								// 不存在主密钥
								needUpdateMasterKey = "0";
							}
						} else {
							needUpdateMasterKey = "1";
						}
						// 更新参数
						new Thread() {
							public void run() {
								if (initing) {
									updateArgs();
								}
							}
						}.start();
					}
				});
	}

	// 更新参数请求
	private void updateArgs() {
		// Runs on a worker thread. It sends the parameter request and turns the server response
		// code, or the exception thrown, into exactly one message to handler.
		try {
			// 构建更新参数请求bean
			RequestUpdateParamBean reqBean = new RequestUpdateParamBean();
			reqBean.field5 = AppContext.getDevUniqueID();
			reqBean.loginKey = AppContext.getLoginKey();
			reqBean.macKey = AppContext.getMacKey();
			reqBean.operatorCode = AppContext.getOperatorCode();
			reqBean.setData(AppContext.getSn(), needUpdateMasterKey);
			A.i("debug-2" + reqBean.toString());
			BusinessUpdateParamsImpl updateParamsBusinessImpl = new BusinessUpdateParamsImpl();
			// send blocks until a reply arrives. It throws TimeOutException or MacCheckException,
			// which are handled below, and any other exception lands in the generic catch.
			ResponseUpdateParamBean paramsBean = updateParamsBusinessImpl.send(reqBean);
			String responseCode = paramsBean.responseCode;
			// The master key value and the terminal and store codes are saved before the success
			// message is posted. processUpdateArgs and buildSigninData read them later on other
			// threads.
			if ("00".equals(responseCode)) {
				// 交易成功
				encMasterMsg = paramsBean.masterKeyValue;
				/** 设置终端编号、 设置商户代码 **/
				AppContext.setTerminalCode(this, paramsBean.terminalCode);
				AppContext.setStoreCode(this, paramsBean.shopCode);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_SUCCESS);
			} else if ("01".equals(responseCode)) {
				// "01" maps to the login-overdue text, and "02" to "05" each map to their own
				// string. Any other code is shown as "N00#" plus the code, for example a reply of
				// "12" shows "N00#12".
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.login_overdue));
				
				//初始化流程
				Tools.figureCount(
						BlueService.mContext, 
						AppContext.event_machines_step_1_id, 
						AppContext.event_get_main_key_error_id, 
						AppContext.event_machines_n38_id);

				Tools.figureCount(
						BlueService.mContext, 
						AppContext.event_machines_type_id, 
						AppContext.event_machines_n38_id, 
						AppContext.event_get_main_key_error_id);

				Tools.figureCount(
						BlueService.mContext, 
						AppContext.event_version_id, 
						Tools.getUmengAppCode(BlueService.mContext), 
						AppContext.event_get_main_key_error_id);
			} else if ("02".equals(responseCode)) {
				//初始化流程
				Tools.figureCount(
						BlueService.mContext, 
						AppContext.event_machines_step_1_id, 
						AppContext.event_get_main_key_error_id, 
						AppContext.event_machines_n38_id);

				Tools.figureCount(
						BlueService.mContext, 
						AppContext.event_machines_type_id, 
						AppContext.event_machines_n38_id, 
						AppContext.event_get_main_key_error_id);

				Tools.figureCount(
						BlueService.mContext, 
						AppContext.event_version_id, 
						Tools.getUmengAppCode(BlueService.mContext), 
						AppContext.event_get_main_key_error_id);

				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.error_phone_mac));
			} else if ("03".equals(responseCode)) {
				//初始化流程
				Tools.figureCount(
						BlueService.mContext, 
						AppContext.event_machines_step_1_id, 
						AppContext.event_get_main_key_error_id, 
						AppContext.event_machines_n38_id);

				Tools.figureCount(
						BlueService.mContext, 
						AppContext.event_machines_type_id, 
						AppContext.event_machines_n38_id, 
						AppContext.event_get_main_key_error_id);

				Tools.figureCount(
						BlueService.mContext, 
						AppContext.event_version_id, 
						Tools.getUmengAppCode(BlueService.mContext), 
						AppContext.event_get_main_key_error_id);

				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.params_update_failed_01));
			} else if ("04".equals(responseCode)) {
				//初始化流程
				Tools.figureCount(
						BlueService.mContext, 
						AppContext.event_machines_step_1_id, 
						AppContext.event_get_main_key_error_id, 
						AppContext.event_machines_n38_id);

				Tools.figureCount(
						BlueService.mContext, 
						AppContext.event_machines_type_id, 
						AppContext.event_machines_n38_id, 
						AppContext.event_get_main_key_error_id);

				Tools.figureCount(
						BlueService.mContext, 
						AppContext.event_version_id, 
						Tools.getUmengAppCode(BlueService.mContext), 
						AppContext.event_get_main_key_error_id);

				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.params_update_failed_02));
			} else if ("05".equals(responseCode)) {
				//初始化流程
				Tools.figureCount(
						BlueService.mContext, 
						AppContext.event_machines_step_1_id, 
						AppContext.event_get_main_key_error_id, 
						AppContext.event_machines_n38_id);

				Tools.figureCount(
						BlueService.mContext, 
						AppContext.event_machines_type_id, 
						AppContext.event_machines_n38_id, 
						AppContext.event_get_main_key_error_id);

				Tools.figureCount(
						BlueService.mContext, 
						AppContext.event_version_id, 
						Tools.getUmengAppCode(BlueService.mContext), 
						AppContext.event_get_main_key_error_id);
				
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.params_update_failed_03));
			} else {
				//初始化流程
				Tools.figureCount(
						BlueService.mContext, 
						AppContext.event_machines_step_1_id, 
						AppContext.event_get_main_key_error_id, 
						AppContext.event_machines_n38_id);

				// Reached for any response code not matched above; it records the same step-1
				// master-key error counts as the listed codes.
				Tools.figureCount(
						BlueService.mContext, 
						AppContext.event_machines_type_id, 
						AppContext.event_machines_n38_id, 
						AppContext.event_get_main_key_error_id);

				Tools.figureCount(
						BlueService.mContext, 
						AppContext.event_version_id, 
						Tools.getUmengAppCode(BlueService.mContext), 
						AppContext.event_get_main_key_error_id);
				
				// 请求更新参数失败
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						"N00#" + responseCode);
			}
		} catch (TimeOutException e) {
			// A network timeout is shown to the user as the not-connected text.
			uMengValue = prefix + "获得主密钥超时" + uMengValue;

			Tools.dataCount(BlueService.mContext,
					AppContext.event_get_master_key_err_id, TAG, uMengValue);
			Tools.dataCount(BlueService.mContext,
					AppContext.event_init_err_id, TAG, uMengValue);
			Tools.dataCount(BlueService.mContext,
					Tools.getUmengAppVersion(BlueService.mContext),
					AppContext.event_get_master_key_err_id, uMengValue);
			
			//初始化流程
			Tools.figureCount(
					BlueService.mContext, 
					AppContext.event_machines_step_1_id, 
					AppContext.event_get_main_key_error_id, 
					AppContext.event_machines_n38_id);

			Tools.figureCount(
					BlueService.mContext, 
					AppContext.event_machines_type_id, 
					AppContext.event_machines_n38_id, 
					AppContext.event_get_main_key_error_id);

			Tools.figureCount(
					BlueService.mContext, 
					AppContext.event_version_id, 
					Tools.getUmengAppCode(BlueService.mContext), 
					AppContext.event_get_main_key_error_id);
			
			UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
					getString(R.string.network_not_connected));
		} catch (MacCheckException e) {
			// MacCheckException.errorType 1 selects the phone-MAC message; any other type selects
			// the ISO 8583 MAC message.
			uMengValue = prefix + "获得主密钥,mac校验错" + uMengValue;

			Tools.dataCount(BlueService.mContext,
					AppContext.event_get_master_key_err_id, TAG, uMengValue);
			Tools.dataCount(BlueService.mContext,
					AppContext.event_init_err_id, TAG, uMengValue);
			Tools.dataCount(BlueService.mContext,
					Tools.getUmengAppVersion(BlueService.mContext),
					AppContext.event_get_master_key_err_id, uMengValue);
			
			//汇总
			Tools.figureCount(
					BlueService.mContext, 
					AppContext.event_machines_step_1_id, 
					AppContext.event_get_main_key_error_id, 
					AppContext.event_machines_n38_id);

			Tools.figureCount(
					BlueService.mContext, 
					AppContext.event_machines_type_id, 
					AppContext.event_machines_n38_id, 
					AppContext.event_get_main_key_error_id);

			Tools.figureCount(
					BlueService.mContext, 
					AppContext.event_version_id, 
					Tools.getUmengAppCode(BlueService.mContext), 
					AppContext.event_get_main_key_error_id);
			
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			// Any other failure, including one thrown while reading the reply fields, is reported
			// with the short code ":N01".
			uMengValue = prefix + "获得主密钥异常" + uMengValue;
			Tools.dataCount(BlueService.mContext,
					AppContext.event_get_master_key_err_id, TAG, uMengValue);
			Tools.dataCount(BlueService.mContext,
					AppContext.event_init_err_id, TAG, uMengValue);
			Tools.dataCount(BlueService.mContext,
					Tools.getUmengAppVersion(BlueService.mContext),
					AppContext.event_get_master_key_err_id, uMengValue);
			
			//汇总
			Tools.figureCount(
					BlueService.mContext, 
					AppContext.event_machines_step_1_id, 
					AppContext.event_get_main_key_error_id, 
					AppContext.event_machines_n38_id);

			Tools.figureCount(
					BlueService.mContext, 
					AppContext.event_machines_type_id, 
					AppContext.event_machines_n38_id, 
					AppContext.event_get_main_key_error_id);

			Tools.figureCount(
					BlueService.mContext, 
					AppContext.event_version_id, 
					Tools.getUmengAppCode(BlueService.mContext), 
					AppContext.event_get_main_key_error_id);
			
			//获得主密钥异常
			UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, ":" + "N01");
		}
	}

	/**
	 * Runs on the handler thread after a "00" parameter reply. With flag "1" it reads the device
	 * KVC for slot 1/1 and compares it, ignoring case, with encMasterMsg. A match goes straight to
	 * sign-in; a mismatch switches to flag "0" and repeats the request. With flag "0" it clears
	 * the device keys and injects the new master key.
	 */
	private void processUpdateArgs() {
		// 判断需要更新参数
		if ("1".equals(needUpdateMasterKey)) {
			AppContext.deviceDao.getKeyKVCListener(1, 1, new EventListener.KVCListener() {
				@Override
				public void isTimeout(boolean isTimeout) {
					if (isTimeout) {
						UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
								getString(R.string.device_out));
						closeThisDelay();
					}
				}

				@Override
				public void getKVC(String KVC) {
					// A null KVC posts no message, so the screen stays on the progress layout
					// until a timeout or the user leaves.
					if (KVC != null) {
						A.i("debug-4" + KVC.equalsIgnoreCase(encMasterMsg));
						if (initing) {
							if (!KVC.equalsIgnoreCase(encMasterMsg)) {
								// 更新主密钥
								needUpdateMasterKey = "0";
								A.i("重新发送更新参数请求，更新主密钥");
								// The repeated request blocks on the network, so it runs on a new
								// thread rather than in the device callback.
								new Thread() {
									@Override
									public void run() {
										updateArgs();
									}
								}.start();
							} else {
								// 开始签到
								startSignIn();
							}
						}
					}
				}
			});

		} else {
			injectMasterKey();
		}

	}

	// 注入MAC密钥
	protected void processSignIn() {
		// Injects macKey into the device with the arguments 1, 1, 3, 3. A result of 0 continues
		// with injectPinkey. Results -1, -3 and -4 fail with ":N02", ":N05" and ":N03"; any other
		// result posts no message.
		AppContext.deviceDao.injectKeyListener(1, 1, 3, 3, macKey,
				new EventListener.KeyListener() {

					@Override
					public void isTimeout(boolean isTimeout) {
						if (isTimeout) {
							UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
									getString(R.string.device_out));
							closeThisDelay();
						}
					}

					@Override
					public void injectKeyResult(int injectTingType) {
						if (!initing) {
							return;
						}
						Message msg = new Message();
						switch (injectTingType) {
						case 0:
							injectPinkey();
							break;
						case -1:
							// Records the MAC injection failure under its own event, the general
							// init event and the app version before posting the short code.
							uMengValue = prefix + "注入mac秘钥失败N02" + uMengValue;
							Tools.dataCount(BlueService.mContext,
									AppContext.event_inject_mac_key_err_id,
									TAG, uMengValue);
							Tools.dataCount(BlueService.mContext,
									AppContext.event_init_err_id, TAG,
									uMengValue);
							Tools.dataCount(BlueService.mContext,
									Tools.getUmengAppVersion(BlueService.mContext),
									AppContext.event_inject_mac_key_err_id,
									uMengValue);
							
							Tools.figureCount(
									BlueService.mContext, 
									AppContext.event_machines_step_1_id, 
									AppContext.event_into_work_key_error_id, 
									AppContext.event_machines_n38_id);

							Tools.figureCount(
									BlueService.mContext, 
									AppContext.event_machines_type_id, 
									AppContext.event_machines_n38_id, 
									AppContext.event_into_work_key_error_id);

							Tools.figureCount(
									BlueService.mContext, 
									AppContext.event_version_id, 
									Tools.getUmengAppCode(BlueService.mContext), 
									AppContext.event_into_work_key_error_id);
							UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
									":" + "N02");
							break;
						case -3:
							uMengValue = prefix + "注入mac秘钥失败N05" + uMengValue;
							Tools.dataCount(BlueService.mContext,
									AppContext.event_inject_mac_key_err_id,
									TAG, uMengValue);
							Tools.dataCount(BlueService.mContext,
									AppContext.event_init_err_id, TAG,
									uMengValue);
							Tools.dataCount(BlueService.mContext,
									Tools.getUmengAppVersion(BlueService.mContext),
									AppContext.event_inject_mac_key_err_id,
									uMengValue);
							
							Tools.figureCount(
									BlueService.mContext, 
									AppContext.event_machines_step_1_id, 
									AppContext.event_into_work_key_error_id, 
									AppContext.event_machines_n38_id);

							Tools.figureCount(
									BlueService.mContext, 
									AppContext.event_machines_type_id, 
									AppContext.event_machines_n38_id, 
									AppContext.event_into_work_key_error_id);

							Tools.figureCount(
									BlueService.mContext, 
									AppContext.event_version_id, 
									Tools.getUmengAppCode(BlueService.mContext), 
									AppContext.event_into_work_key_error_id);
							UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, ":N05");
							break;
						case -4:
							uMengValue = prefix + "注入mac秘钥失败N03" + uMengValue;
							Tools.dataCount(BlueService.mContext,
									AppContext.event_inject_mac_key_err_id,
									TAG, uMengValue);
							Tools.dataCount(BlueService.mContext,
									AppContext.event_init_err_id, TAG,
									uMengValue);
							Tools.dataCount(BlueService.mContext,
									Tools.getUmengAppVersion(BlueService.mContext),
									AppContext.event_inject_mac_key_err_id,
									uMengValue);
							
							Tools.figureCount(
									BlueService.mContext, 
									AppContext.event_machines_step_1_id, 
									AppContext.event_into_work_key_error_id, 
									AppContext.event_machines_n38_id);

							Tools.figureCount(
									BlueService.mContext, 
									AppContext.event_machines_type_id, 
									AppContext.event_machines_n38_id, 
									AppContext.event_into_work_key_error_id);

							Tools.figureCount(
									BlueService.mContext, 
									AppContext.event_version_id, 
									Tools.getUmengAppCode(BlueService.mContext), 
									AppContext.event_into_work_key_error_id);
							
							UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,	":N03");
							break;
						}
					}
				});

	}

	/**
	 * 注入PIN密钥
	 */
	protected void injectPinkey() {
		// Injects pinKey with the arguments 1, 1, 2, 2 after the MAC key has succeeded. A result
		// of 0 continues with processBatchNo. Results -1, -3 and -4 fail with ":N06", ":N08" and
		// ":N07"; other results post nothing.
		AppContext.deviceDao.injectKeyListener(1, 1, 2, 2, pinKey,
				new EventListener.KeyListener() {
					@Override
					public void isTimeout(boolean isTimeout) {
						if (isTimeout) {
							UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
									getString(R.string.device_out));
							closeThisDelay();
						}
					}

					@Override
					public void injectKeyResult(int injectTingType) {
						if (!initing) {
							return;
						}
						Message msg = new Message();
						// These two counts run for every injection result, including 0, before the
						// switch selects what happens next.
						Tools.figureCount(
								BlueService.mContext, 
								Tools.getUmengAppCode(BlueService.mContext), 
								AppContext.event_into_work_key_error_id, 
								AppContext.event_machines_n38_id);

						Tools.figureCount(
								BlueService.mContext, 
								Tools.getUmengAppCode(BlueService.mContext), 
								AppContext.event_machines_n38_id, 
								AppContext.event_into_work_key_error_id);
						
						
						switch (injectTingType) {
						case 0:
							processBatchNo();
							break;
						case -1:
							uMengValue = prefix + "注入pin秘钥失败N06" + uMengValue;
							Tools.dataCount(BlueService.mContext,
									AppContext.event_inject_pin_mac_err_id,
									TAG, uMengValue);
							Tools.dataCount(BlueService.mContext,
									AppContext.event_init_err_id, TAG,
									uMengValue);
							Tools.dataCount(BlueService.mContext,
									Tools.getUmengAppVersion(BlueService.mContext),
									AppContext.event_inject_pin_mac_err_id,
									uMengValue);
							
							Tools.figureCount(
									BlueService.mContext, 
									AppContext.event_machines_step_1_id, 
									AppContext.event_into_work_key_error_id, 
									AppContext.event_machines_n38_id);

							Tools.figureCount(
									BlueService.mContext, 
									AppContext.event_machines_type_id, 
									AppContext.event_machines_n38_id, 
									AppContext.event_into_work_key_error_id);

							Tools.figureCount(
									BlueService.mContext, 
									AppContext.event_version_id, 
									Tools.getUmengAppCode(BlueService.mContext), 
									AppContext.event_into_work_key_error_id);
							
							UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, ":N06");
							break;
						case -3:
							uMengValue = prefix + "注入pin秘钥失败N08" + uMengValue;
							Tools.dataCount(BlueService.mContext,
									AppContext.event_inject_pin_mac_err_id,
									TAG, uMengValue);
							Tools.dataCount(BlueService.mContext,
									AppContext.event_init_err_id, TAG,
									uMengValue);
							Tools.dataCount(BlueService.mContext,
									Tools.getUmengAppVersion(BlueService.mContext),
									AppContext.event_inject_pin_mac_err_id,
									uMengValue);
							
							Tools.figureCount(
									BlueService.mContext, 
									AppContext.event_machines_step_1_id, 
									AppContext.event_into_work_key_error_id, 
									AppContext.event_machines_n38_id);

							Tools.figureCount(
									BlueService.mContext, 
									AppContext.event_machines_type_id, 
									AppContext.event_machines_n38_id, 
									AppContext.event_into_work_key_error_id);

							Tools.figureCount(
									BlueService.mContext, 
									AppContext.event_version_id, 
									Tools.getUmengAppCode(BlueService.mContext), 
									AppContext.event_into_work_key_error_id);
							
							UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, ":N08");
							break;
						case -4:
							uMengValue = prefix + "注入pin秘钥失败N07" + uMengValue;
							Tools.dataCount(BlueService.mContext,
									AppContext.event_inject_pin_mac_err_id,
									TAG, uMengValue);
							Tools.dataCount(BlueService.mContext,
									AppContext.event_init_err_id, TAG,
									uMengValue);
							Tools.dataCount(BlueService.mContext,
									Tools.getUmengAppVersion(BlueService.mContext),
									AppContext.event_inject_pin_mac_err_id,
									uMengValue);
							
							Tools.figureCount(
									BlueService.mContext, 
									AppContext.event_machines_step_1_id, 
									AppContext.event_into_work_key_error_id, 
									AppContext.event_machines_n38_id);

							Tools.figureCount(
									BlueService.mContext, 
									AppContext.event_machines_type_id, 
									AppContext.event_machines_n38_id, 
									AppContext.event_into_work_key_error_id);

							Tools.figureCount(
									BlueService.mContext, 
									AppContext.event_version_id, 
									Tools.getUmengAppCode(BlueService.mContext), 
									AppContext.event_into_work_key_error_id);
							
							UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
									":N07");
							break;
						}
					}
				});
	}

	/**
	 * 签到流水
	 */
	public void processBatchNo() {
		// Picks the batch and trace to store on the device. If the signed-in batch equals the one
		// read from the device, the trace is incremented, for example "000045" becomes 46 and is
		// formatted by Tools.formatSystemTrackingNo. Otherwise the trace restarts at "000001"
		// under the new batch.
		A.i("debug-12" + responseBatchNo + "," + responseBatchNo);
		// AppContext.batchNo was set from the device data in startSignIn earlier in this flow, so
		// it is non-null here.
		if (AppContext.batchNo.equals(responseBatchNo)) {
			// 不需要切换批次
			AppContext.systemTrackingNumber = Tools
					.formatSystemTrackingNo(
							Integer.parseInt(AppContext.systemTrackingNumber) + 1);
		} else {
			// 需要切换批次
			AppContext.systemTrackingNumber = "000001";
			AppContext.batchNo = responseBatchNo;
		}
		// 写入第0位置上
		String writeData = AppContext.batchNo
				+ AppContext.systemTrackingNumber;
		// Writes batch followed by trace to position 0, the same position startSignIn reads the
		// pair from on the next initialization.
		AppContext.deviceDao.writeDataToTerminal(0, writeData,
				new EventListener.WriteDataListener() {
					@Override
					public void writeBytes(int status) {
						// Any status other than -1 counts as written and ends the flow with
						// OPERATE_SUCCESS.
						if (status != -1) {
							A.i(" write system tracking number and batch number to pos successfully ! ");
							UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
						} else {
							Tools.dataCount(InitializationN38.this,
									AppContext.event_id, TAG, "注入批次流水失败");
							UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
									getString(R.string.error_call_dev, ":N09"));
						}
					}

					@Override
					public void isTimeout(boolean isTimeout) {
						// This timeout posts OPERATE_FAILED but does not call closeThisDelay, so
						// the result screen stays open.
						if (isTimeout) {
							Tools.dataCount(InitializationN38.this,
									AppContext.event_id, TAG, "注入批次流水失败1");
							UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
									getString(R.string.error_device_out));
						}
					}
				});

	}

	/**
	 * 清除并注入主密钥
	 */
	public void injectMasterKey() {
		// Used when needUpdateMasterKey is "0". It clears every device key, then injects
		// encMasterMsg at index 1. Only a successful result for index 1 continues to sign-in; a
		// failed clear reports ":N12" and a failed injection reports ":N11".
		AppContext.deviceDao.cleanAllKeys(new EventListener.ClearAllKeysListener() {
			@Override
			public void isTimeout(boolean isTimeout) {
				if (isTimeout) {
					Tools.dataCount(InitializationN38.this,
							AppContext.event_id, TAG, "注入主密钥超时");
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
							getString(R.string.device_out));
					closeThisDelay();

				}
			}

			@Override
			public void isCleared(boolean isClear) {
				if (isClear) {
					AppContext.deviceDao.injectEncryptMasterKey(1, encMasterMsg,
							new EventListener.MasterKeyListener() {
								@Override
								public void isTimeout(boolean isTimeout) {
									if (isTimeout) {
										Tools.dataCount(InitializationN38.this,
												AppContext.event_id, TAG,
												"注入主密钥超时1");
										UIHelper.sendMsgToHandler(handler,
												OPERATE_FAILED,
												getString(R.string.device_out));
										closeThisDelay();
									}
								}

								@Override
								public void injectMkResult(int index,
										boolean isInjectSuccess) {
									if (!initing) {
										return;
									}
									// A success reported for any index other than 1 is treated as
									// a failure.
									if (index == 1 && isInjectSuccess) {
										// 开始签到
										startSignIn();
									} else {
										Tools.dataCount(InitializationN38.this,
												AppContext.event_id, TAG,
												"注入主密失败N11");
										UIHelper.sendMsgToHandler(handler,
												UPDATE_ARGS_FAILED, ":N11");
									}
								}
							});

				} else {
					Tools.dataCount(InitializationN38.this, AppContext.event_id,
							TAG, "注入主密失败N12");
					UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
							":N12");
				}
			}

		});
	}

	/**
	 * Reads the stored batch and trace from position 0. A non-zero status or a null string returns
	 * without posting anything. On a good read it builds and sends the sign-in message on a new
	 * thread.
	 */
	private void startSignIn() {
		AppContext.deviceDao.readDataFromTerminal(0, 6,
				new EventListener.ReadDataListener() {
					@Override
					public void readData(int statusCode, String msg) {
						if (statusCode != 0 || msg == null) {
							return;
						}
						// The first 6 characters are the batch. The rest is parsed as the trace,
						// for example "000123000045" gives batch "000123" and trace 45 before
						// formatting. A string shorter than 6 characters or a non-numeric trace
						// is reported as a failure.
						try {
							AppContext.batchNo = msg.substring(0, 6);
							AppContext.systemTrackingNumber = Tools
									.formatSystemTrackingNo(
											Integer.parseInt(msg.substring(6, msg.length())));
						} catch (RuntimeException e) {
							A.e("read batch err:", e);
							UIHelper.sendMsgToHandler(handler, OPERATE_FAILED);
							return;
						}
						// 构建签到报文
						new Thread() {
							public void run() {
								A.i("debug-6");
								if (initing) {
									buildSigninData();
								}
							}
						}.start();
					}

					@Override
					public void isTimeout(boolean isTimeout) {
						if (isTimeout) {
							uMengValue = prefix + "获得批次流水失败" + uMengValue;
							Tools.dataCount(BlueService.mContext,
									AppContext.event_inject_batch_err_id, TAG,
									uMengValue);
							Tools.dataCount(BlueService.mContext,
									AppContext.event_init_err_id, TAG,
									uMengValue);
							Tools.dataCount(BlueService.mContext,
									Tools.getUmengAppVersion(BlueService.mContext),
									AppContext.event_inject_batch_err_id,
									uMengValue);
							//汇总
							Tools.figureCount(
									BlueService.mContext, 
									AppContext.event_machines_step_1_id, 
									AppContext.event_get_serial_number_error_id, 
									AppContext.event_machines_n38_id);

							Tools.figureCount(
									BlueService.mContext, 
									AppContext.event_machines_type_id, 
									AppContext.event_machines_n38_id, 
									AppContext.event_get_serial_number_error_id);

							Tools.figureCount(
									BlueService.mContext, 
									AppContext.event_version_id, 
									Tools.getUmengAppCode(BlueService.mContext), 
									AppContext.event_get_serial_number_error_id);
							
							UIHelper.sendMsgToHandler(handler,
									OPERATE_FAILED,
									getString(R.string.device_out));
							closeThisDelay();
						}
					}
				});
	}

	// 构建签到数据
	public void buildSigninData() {
		// Runs on a worker thread. It builds a sign-in ISO 8583 message from the trace, terminal
		// code, store code and batch, and sends it through BusinessTransImpl. It checks two
		// response codes: the transport code in resb and the ISO code inside the decoded reply.
		try {
			ExtendPayBean eb = new ExtendPayBean();
			UnionPayBean ub = new UnionPayBean();
			eb.setTransType(TransType.SIGN_IN);
			// 流水号
			ub.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			// 终端号
			ub.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			// 商户号
			ub.setCardAcceptorId(AppContext.getStoreCode());
			// 消息码
			ub.setMsgTypeCode("00");
			// 批次号
			ub.setBatchNo(AppContext.batchNo);
			// 网络管理信息码
			ub.setNetMngInfoCode("001");
			// 柜员号
			ub.setOperator("01 ");
			eb.setUnionPayBean(ub);
			// 报文组装
			byte[] msg8583 = PosMessageEncoder.encoding(eb, null);
			BusinessTransImpl businessTransImpl = new BusinessTransImpl();
			RequestTransBean transBean = new RequestTransBean();
			transBean.field5 = AppContext.getDevUniqueID();
			transBean.loginKey = AppContext.getLoginKey();
			transBean.macKey = AppContext.getMacKey();
			transBean.operatorCode = AppContext.getOperatorCode();
			transBean.setData(msg8583);
			A.i("debug-7" + transBean.toString());
			ResponseTransBean resb = businessTransImpl.send(transBean);
			A.i("debug-8" + resb.toString());
			if ("00".equals(resb.responseCode)) {
				// 请求成功
				byte[] resData = resb.msg8583;
				A.i("resData:"+ ISO8583Utile.bytesToHexString(resData));
				/**
				 * 解析签到返回结果
				 */
				UnionPayBean ubBack = PosMessageDecoder.decoding(resData, null);
				A.i("debug-9,responseCode:" + ubBack.getResponseCode());
				// An ISO reply code of "00" is the only case that yields working keys; every other
				// code posts SIGN_IN_FAILED.
				if ("00".equals(ubBack.getResponseCode())) {
					// 获取批次号
					responseBatchNo = ubBack.getBatchNo();
					//获得互换数据
					String switchData = ubBack.getSwitchingData();
					A.i("switchData:" + switchData);
					// Splits the switching data in half by integer division. A 64-character value
					// gives pinKey its first 32 characters and macKey its last 32. For an odd
					// length such as 65, macKey gets 33 characters.
					int len = switchData.length() / 2;
					// 获取PIN key
					pinKey = (switchData.substring(0, len)).toString();
					// 获取MAC key
					macKey = switchData.substring(len, switchData.length());
					// 开始注入工作秘钥
					UIHelper.sendMsgToHandler(handler, SIGN_IN_SUCCESS);
				} else if ("97".equals(ubBack
						.getResponseCode())
						|| "96".equals(ubBack
								.getResponseCode())) {
					// ISO reply codes "96" and "97" show the bind-device delay text instead of a
					// raw code.
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
							getString(R.string.bind_dev_delay10));
				} else if ("03".equals(ubBack
						.getResponseCode())) {
					// Clears the stored SN, so the next startInit fails at the empty-SN check
					// until the device is bound again.
					AppContext.setSn(InitializationN38.this, "");//清空sn
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
							getString(R.string.init_sign_in_err_03));
				} else {
					// 签到失败
					UIHelper.sendMsgToHandler(
							handler,
							SIGN_IN_FAILED,
							":N13" + "#" + ubBack.getResponseCode());
				}
				
			} else if ("01".equals(resb.responseCode)) {
				// 登录过期
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
						getString(R.string.login_overdue));
			} else {
				// A transport code other than "00" or "01" is shown as ":N14#" plus that code; an
				// ISO code not handled above is shown as ":N13#" plus the code.
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, ":N14#"
						+ resb.responseCode);
			}
		} catch (TimeOutException e) {
			uMengValue = prefix + "获得工作秘钥超时" + uMengValue;
			Tools.dataCount(BlueService.mContext,
					AppContext.event_get_work_key_err_id, TAG, uMengValue);
			Tools.dataCount(BlueService.mContext,
					AppContext.event_init_err_id, TAG, uMengValue);
			Tools.dataCount(BlueService.mContext,
					Tools.getUmengAppVersion(BlueService.mContext),
					AppContext.event_get_work_key_err_id, uMengValue);
			
			//汇总
			Tools.figureCount(
					BlueService.mContext, 
					AppContext.event_machines_step_1_id, 
					AppContext.event_get_work_key_error_id, 
					AppContext.event_machines_n38_id);

			Tools.figureCount(
					BlueService.mContext, 
					AppContext.event_machines_type_id, 
					AppContext.event_machines_n38_id, 
					AppContext.event_get_work_key_error_id);

			Tools.figureCount(
					BlueService.mContext, 
					AppContext.event_version_id, 
					Tools.getUmengAppCode(BlueService.mContext), 
					AppContext.event_get_work_key_error_id);
			UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
					getString(R.string.network_not_connected));
		} catch (MacCheckException e) {
			uMengValue = prefix + "获得工作秘钥失败，MAC校验错" + uMengValue;
			Tools.dataCount(BlueService.mContext,
					AppContext.event_get_work_key_err_id, TAG, uMengValue);
			Tools.dataCount(BlueService.mContext,
					AppContext.event_init_err_id, TAG, uMengValue);
			Tools.dataCount(BlueService.mContext,
					Tools.getUmengAppVersion(BlueService.mContext),
					AppContext.event_get_work_key_err_id, uMengValue);
			
			Tools.figureCount(
					BlueService.mContext, 
					AppContext.event_machines_step_1_id, 
					AppContext.event_get_work_key_error_id, 
					AppContext.event_machines_n38_id);

			Tools.figureCount(
					BlueService.mContext, 
					AppContext.event_machines_type_id, 
					AppContext.event_machines_n38_id, 
					AppContext.event_get_work_key_error_id);

			Tools.figureCount(
					BlueService.mContext, 
					AppContext.event_version_id, 
					Tools.getUmengAppCode(BlueService.mContext), 
					AppContext.event_get_work_key_error_id);
			// Same errorType mapping as in updateArgs: type 1 gives the phone-MAC text, any other
			// type gives the ISO 8583 MAC text.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
						getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			uMengValue = prefix + "获得工作秘钥异常" + uMengValue;
			Tools.dataCount(BlueService.mContext,AppContext.event_get_work_key_err_id, TAG, uMengValue);
			Tools.dataCount(BlueService.mContext,AppContext.event_init_err_id, TAG, uMengValue);
			Tools.dataCount(BlueService.mContext,Tools.getUmengAppVersion(BlueService.mContext),AppContext.event_get_work_key_err_id, uMengValue);
			//汇总
			Tools.figureCount(
					BlueService.mContext, 
					AppContext.event_machines_step_1_id, 
					AppContext.event_get_work_key_error_id, 
					AppContext.event_machines_n38_id);

			Tools.figureCount(
					BlueService.mContext, 
					AppContext.event_machines_type_id, 
					AppContext.event_machines_n38_id, 
					AppContext.event_get_work_key_error_id);

			Tools.figureCount(
					BlueService.mContext, 
					AppContext.event_version_id, 
					Tools.getUmengAppCode(BlueService.mContext), 
					AppContext.event_get_work_key_error_id);
			
			// Any other failure while encoding, sending or decoding, such as null switching data,
			// is reported with ":N15".
			UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, ":N15");
		}
	}

	/**
	 * The back button on the progress layout clears initing before finishing. Pending device
	 * callbacks, worker threads and handler messages then stop at their initing checks.
	 */
	private void setupViews() {
		initLabel = (TextView) findViewById(R.id.initialing_label);
		backBtn = (Button) findViewById(R.id.back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initing = false;
				InitializationN38.this.finish();
			}
		});
	}

	/**
	 * 根据初始化流程中各个子流程完成情况，设置当前界面状态
	 * 
	 * @param status
	 *            初始化流程完成状态，true 成功 false 失败
	 * 
	 * @param value
	 *            提示显示文本
	 * 
	 */
	private void initResultStatus(boolean status, String value) {
		// Clears initing first, so the handler ignores any result that arrives after this screen
		// is shown.
		initing = false;// 初始化结束，无论成功/失败
		// Replaces the whole layout, so the button and label must be looked up again; the earlier
		// references belong to the progress layout.
		setContentView(R.layout.initialization_result_layout);
		backBtn = (Button) findViewById(R.id.back);
		initLabel = (TextView) findViewById(R.id.initialing_label);
		initLabel.setText(value);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InitializationN38.this.finish();
			}
		});
		// The link appears only for a failure while showLink is true. It opens CommonWebShow with
		// the extra "type" set to "changepwd".
		if (!status && showLink) {
			TextView link = (TextView) findViewById(R.id.initialing_failed_link);
			link.setVisibility(View.VISIBLE);
			link.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			link.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(InitializationN38.this,
							CommonWebShow.class);
					intent.putExtra("type", "changepwd");
					startActivity(intent);
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both volume keys are consumed by returning true, so they have no effect while this
		// screen is open.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			// The back key cancels the flow in the same way as the back button.
			initing = false;
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		// Cleared so that closeThisDelay schedules nothing after the activity is gone.
		handler = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts page and session tracking for this activity; onPause ends both.
		MobclickAgent.onPageStart(getLocalClassName()); // 保证当前Activity的名字
		MobclickAgent.onResume(this); // 基础指标统计，不能遗漏
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getLocalClassName()); // 保证当前Activity的名字
		MobclickAgent.onPause(this); // 基础指标统计，不能遗漏
	}
}
