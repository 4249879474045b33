/*
 * Runs first-time setup for the TY card reader. It checks the Bluetooth link and serial number,
 * then fetches terminal and store codes and an encrypted master key from the server, and loads the
 * master key into the reader. Next it sends an ISO 8583 sign-in, loads the returned PIN and MAC
 * keys, and updates the batch and trace numbers kept on the reader. Each network or device step
 * runs on a worker thread or in a reader callback and reports one message code to handler, which
 * picks the next step on the main thread. The shared initing flag stops the chain once a result is
 * shown or the user leaves. Sign-in replies that call for a new master key restart from the
 * parameter download, with injectMkNum limiting how often.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.ty;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestUpdateParamBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseUpdateParamBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessTransImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessUpdateParamsImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeInfo;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeMode;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.cylalix.lfmposlib.listener.CloseDeviceListener;
import com.dornenex.pos.listener.GetUserDataListener;
import com.dornenex.pos.listener.LoadMacKeyListener;
import com.dornenex.pos.listener.LoadMasterKeyListener;
import com.dornenex.pos.listener.LoadPinKeyListener;
import com.dornenex.pos.listener.SetUserDataListener;

/**
 * 参数下发和签到
 *
 */

public class InitializationTy extends Activity {
	/**
	 * Passed both as the request code and as an extra to BtSearchTy; onActivityResult acts only
	 * when this code comes back with result code 904833.
	 */
	public static final int REQUEST_CODE = 904830;

	/**
	 * Values of Message.what that the workers and device callbacks send to handler. Failures are
	 * negative and successes positive, and each value selects one case of handleMessage.
	 */
	private static final int UPDATE_ARGS_FAILED = -1;
	private static final int UPDATE_ARGS_SUCCESS = 1;
	private static final int SIGN_IN_FAILED_NEED_MK = -3;
	private static final int SIGN_IN_FAILED = -2;
	private static final int SIGN_IN_SUCCESS = 2;
	private static final int OPERATE_SUCCESS = 100;
	private static final int OPERATE_FAILED = -100;

	private TextView initLabel;
	private Button backBtn;

	/**
	 * Starts at 1 and is raised by every SIGN_IN_FAILED_NEED_MK message. A 96 or 97 sign-in reply
	 * fails outright once it reaches 3, and above 3 handler turns the retry request into a plain
	 * sign-in failure.
	 */
	private int injectMkNum = 1;// 下载主密钥次数
	private boolean showLink = false;
	/**
	 * True while the setup chain may go on. The back button, the back key, initResultStatus and
	 * every final handler case clear it, so late device callbacks and queued messages then do
	 * nothing.
	 */
	private boolean initing = true;

	// 为"1"时跳过主密钥下载，直接签到
	private String needUpdateMasterKey = "0";

	/**
	 * Master key text from the parameter reply, read by injectMasterKey. The next three fields are
	 * filled from the sign-in reply and used by the key loaders and processBatchNo.
	 */
	private String encMasterMsg;
	private String macKey;
	private String pinKey;
	private String responseBatchNo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_initialization_layout);
		setupViews();
		// Setup starts at once only when the TY link is up and a serial number is known. Otherwise
		// the Bluetooth search screen opens and onActivityResult resumes the flow.
		if(MeTools.checkBtLink(MeDevizeType.TY) && !"".equals(AppContext.getSn())){
			startInit();
		}else{
			Intent intent = new Intent(InitializationTy.this, BtSearchTy.class);
			intent.putExtra("REQUEST_CODE", REQUEST_CODE);
			startActivityForResult(intent,REQUEST_CODE);
		}
	}

	/**
	 *         启动
	 */
	private void startInit() {
		new Thread() {
			public void run() {
				try {
					// When parameters were already saved, the download and master key load are
					// skipped and the flow goes straight to reading batch numbers. Exceptions
					// thrown here synchronously end as OPERATE_FAILED with E07.
					if (!AppContext.isUpdateArgsSucc()) {
						updateArgs();
					} else {
						startSignIn();
					}
				} catch (Exception t) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
							getString(R.string.error_call_dev, ":E07"));
				}
			}
		}.start();
	}

	/**
	 * 下载主密钥。
	 */
	private void redoUpdateArgs() {
		new Thread() {
			public void run() {
				// Reset to "0" before downloading again, so that after the new parameters arrive
				// processUpdateArgs loads the master key again instead of going straight to
				// sign-in.
				needUpdateMasterKey = "0";
				updateArgs();
			}
		}.start();
	}

	/**
	 * 更新商店信息、终端号等信息。
	 *
	 */
	private void updateArgs() {

		try {
			RequestUpdateParamBean request = new RequestUpdateParamBean();
			request.field5 = AppContext.getDevUniqueID();
			request.loginKey = AppContext.getLoginKey();
			request.macKey = AppContext.getMacKey();
			request.operatorCode = AppContext.getOperatorCode();
			// The serial number and needUpdateMasterKey go into the request body. This method
			// blocks on send, which is why every caller runs it off the main thread.
			request.setData(AppContext.getSn(), needUpdateMasterKey);

			MeA.i("debug-2" + request.toString());
			BusinessUpdateParamsImpl business = new BusinessUpdateParamsImpl();
			ResponseUpdateParamBean response = business.send(request);

			// Only "00" keeps the reply: it stores the master key text and saves the terminal and
			// store codes that buildSigninData later reads. Codes "01" to "05" map to fixed
			// messages, and any other code is shown after "01?". Every failure is sent as
			// UPDATE_ARGS_FAILED, which ends setup and closes the reader.
			if ("00".equals(response.responseCode)) {
				encMasterMsg = response.masterKeyValue;
				MeA.i("encMasterMsg-TY-- received");
				AppContext.setTerminalCode(this, response.terminalCode);
				AppContext.setStoreCode(this, response.shopCode);

				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_SUCCESS);
			} else if ("01".equals(response.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.login_overdue));
			} else if ("02".equals(response.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.error_request,
								getString(R.string.error_phone_mac)));
			} else if ("03".equals(response.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.params_update_failed_01));
			} else if ("04".equals(response.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.params_update_failed_02));
			} else if("05".equals(response.responseCode)){
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.params_update_failed_03));
			}else {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, "01?"
						+ response.responseCode);
			}

		} catch (TimeOutException e) {
			MeA.e("Initialization-1", e);
			UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
					getString(R.string.network_not_connected));
		} catch (MacCheckException e) {
			MeA.e("Initialization-2", e);
			// errorType 1 gets the local encryption message; any other type gets the ISO 8583 MAC
			// message.
			if (1 == e.errorType) {// 本地数据加密相关发生错误,
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			MeA.e("Initialization-3", e);
			UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, ":E071");
		}
	}

	private void processUpdateArgs() {
		new Thread() {
			public void run() {
				try {
					// "1" skips the master key load. Otherwise the key from the last parameter
					// reply is loaded, and its success callback starts sign-in.
					if ("1".equals(needUpdateMasterKey)) {// 已经完成了主密钥下载，直接进行签到操作。
						startSignIn();
					} else {
						injectMasterKey();// 下载主密钥
					}
				} catch (Exception t) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
							getString(R.string.error_call_dev, ":E08"));
				}
			}

		}.start();

	}

	private void startProcessSignIn() {
		new Thread() {
			public void run() {
				try {
					processSignIn();
				} catch (Exception t) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
							getString(R.string.error_call_dev, ":E09"));
				}
			}
		}.start();
	}

	protected void processSignIn() {
		// The MAC key is loaded first, and only its success callback goes on to the PIN key, so
		// the two loads never overlap.
		byte[] macKeyBytes = keyProcess(macKey);
		AppContext.lfMposApi.TYMposLoadMacKey((byte) 0, macKeyBytes,
				new LoadMacKeyListener() {
					@Override
					public void onLoadMacKeySucc() {
						MeA.i("导入mac密钥成功");
						if (initing) {
							injectPinkey();
						}
					}

					@Override
					public void onError(int errorCode, String errDesc) {
						MeA.i("导入mac密钥失败:" + errorCode + "," + errDesc);
						// These three reader codes are treated as needing a new master key, which
						// sends the flow back through the parameter download. Any other code ends
						// setup with E10 and the code.
						if (51717 == errorCode
								|| 51714 == errorCode
								|| 36357 == errorCode) {
							UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
						} else {
							UIHelper.sendMsgToHandler(handler,
									SIGN_IN_FAILED,
									getString(R.string.error_call_dev, ":E10#") + errorCode);
						}
					}
				});
	}

	protected void injectPinkey() {
		byte[] pinKeyBytes = keyProcess(pinKey);
		AppContext.lfMposApi.TYMposLoadPinKey((byte) 0, pinKeyBytes,
				new LoadPinKeyListener() {
					@Override
					public void onLoadPinKeySucc() {
						MeA.i("导入Pin密钥成功");
						if (initing) {
							processBatchNo();
						}
					}

					@Override
					public void onError(int errorCode, String errDesc) {
						MeA.i("导入Pin密钥失败:" + errorCode + "," + errDesc);
						// Same split as for the MAC key: the listed codes lead to a master key
						// retry, and others fail with E11.
						if (51717 == errorCode
								|| 51714 == errorCode
								|| 36357 == errorCode) {
							UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
						} else {
							UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
									getString(R.string.error_call_dev, ":E11#") + errorCode);
						}
					}
				});
	}

	/**
	 * 对flash里的批次号和存储号进行递增处理。 处理批次号和流水号
	 */

	public void processBatchNo() {
		// A batch number from the server that differs from the stored one resets the trace number
		// to 000001 and writes the batch first, and writeBatchNo then writes the trace. A matching
		// batch only raises the trace number by one, for example "000041" parsed as 41 becomes 42
		// before MeTools formats it. Both paths end in writeSystemNo, whose success sends
		// OPERATE_SUCCESS.
		if (!AppContext.batchNo.equals(responseBatchNo)) {
			AppContext.systemTrackingNumber = "000001";// 流水号置为000001
			AppContext.batchNo = responseBatchNo;
			writeBatchNo(responseBatchNo);
		} else {
			AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer
					.parseInt(AppContext.systemTrackingNumber) + 1);
			writeSystemNo(AppContext.systemTrackingNumber);
		}
	}

	private void writeBatchNo( String batchNo) {
		// Writes user data slot 0. On success it goes on to write slot 1, so setup is reported
		// successful only after both writes.
		AppContext.lfMposApi.TYMposSetUserData(0,
				batchNo, new SetUserDataListener() {


					@Override
					public void onSetUserDataSucc() {
						MeA.i("保存批次号成功");
						writeSystemNo(AppContext.systemTrackingNumber);

					}

					@Override
					public void onError(int errCode, String errDesc) {
						MeA.i("12保存流水号失败" + "errCode:" + errCode
								+ "," + "errDesc:" + errDesc);

						UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
								getString(R.string.error_call_dev, ":E14#") + errCode);
					}
				}, 6000);

	}

	private void writeSystemNo(String systemNo) {
		// Writes user data slot 1. Its success is the only place that sends OPERATE_SUCCESS.
		AppContext.lfMposApi.TYMposSetUserData(1,
				systemNo, new SetUserDataListener() {

					@Override
					public void onSetUserDataSucc() {
						MeA.i("1保存流水号成功");
						UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
					}

					@Override
					public void onError(int errCode, String errDesc) {
						MeA.i("保存批次号失败" + "errCode:" + errCode + ","
								+ "errDesc:" + errDesc);
						UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
								getString(R.string.error_call_dev, ":E13#") + errCode);
					}
				}, 6000);

	}

	public void injectMasterKey() {

		byte[] masterKeyBytes = keyProcess(encMasterMsg);
		// A load error here counts as a parameter failure rather than a sign-in failure, so
		// handler closes the reader and clears the parameter flag.
		AppContext.lfMposApi.TYMposLoadMasterKey((byte) 0, masterKeyBytes,
				new LoadMasterKeyListener() {
					@Override
					public void onLoadMasterKeySucc() {
						if (initing) {
							startSignIn();
						}
					}

					@Override
					public void onError(int errorCode, String errDesc) {
						MeA.i("下载主密钥失败:" + errorCode + "," + errDesc);

						UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
								getString(R.string.error_call_dev, ":E15#") + errorCode);
					}
				});
	}

	private void startSignIn() {
		// Reads slot 0 and splits the text in half. For example "000003000057" gives batch
		// "000003" and trace "000057"; with an odd length the first part is one character shorter.
		// Empty data falls back to "000001000001". The sign-in runs on a new thread because
		// buildSigninData blocks on the network.
		AppContext.lfMposApi.TYMposGetUserData(0, new GetUserDataListener() {
			@Override
			public void onGetUserDataSucc(String data) {
				MeA.i("读取批次号流水号成功" + data);
				if(TextUtils.isEmpty(data)) data = "000001000001";
				int index = data.length() / 2;
				AppContext.batchNo = data.substring(0, index);
				AppContext.systemTrackingNumber = data.substring(index, data.length());
				new Thread() {
					public void run() {
						MeA.i("debug-6");
						if (initing) {
							buildSigninData();
						}
					}
				}.start();
			}

			@Override
			public void onError(int errorCode, String errDesc) {
				MeA.i("读取批次号失败" + "errCode:" + errorCode + ","
						+ "errDesc:" + errDesc);

				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
						getString(R.string.error_call_dev, ":E16#") + errorCode);

			}
		}, 6000);
	}

	/**
	 * 签到动作。
	 */
	public void buildSigninData() {

		try {
			ExtendPayBean extendPayBean = new ExtendPayBean();
			UnionPayBean unionPayBean = new UnionPayBean();

			// Builds the sign-in message from the stored trace, terminal, store and batch values
			// plus fixed codes, encodes it as ISO 8583 and wraps it in a RequestTransBean.
			extendPayBean.setTransType(TransType.SIGN_IN);
			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
			unionPayBean.setMsgTypeCode("00");
			unionPayBean.setBatchNo(AppContext.batchNo);
			unionPayBean.setNetMngInfoCode("001");
			unionPayBean.setOperator("01 ");
			extendPayBean.setUnionPayBean(unionPayBean);
			byte[] msg8583 = PosMessageEncoder.encoding(extendPayBean, null);

			BusinessTransImpl business = new BusinessTransImpl();
			RequestTransBean request = new RequestTransBean();
			request.field5 = AppContext.getDevUniqueID();
			request.loginKey = AppContext.getLoginKey();
			request.macKey = AppContext.getMacKey();
			request.operatorCode = AppContext.getOperatorCode();
			request.setData(msg8583);

			ResponseTransBean response = business.send(request);
			// The outer code reports the server exchange itself. Only "00" leads to decoding the
			// returned ISO 8583 bytes and checking their own response code.
			if ("00".equals(response.responseCode)) {
				byte[] resData = response.msg8583;

				MeA.i("resData:" + ISO8583Utile.bytesToHexString(resData));

				UnionPayBean tyyBean = PosMessageDecoder.decoding(resData, null);

				if ("00".equals(tyyBean.getResponseCode())) {
					responseBatchNo = tyyBean.getBatchNo();
					String switchData = tyyBean.getSwitchingData();
					MeA.i("switchData received, TY" + "  liu shui -----" + responseBatchNo);
					// The first half of the switching data is taken as the PIN key and the second
					// half as the MAC key. For example, 64 hex characters give 32 for each, which
					// keyProcess later expands.
					int position = switchData.length() / 2;
					pinKey = switchData.substring(0, position).toString();
					macKey = switchData.substring(position, switchData.length());


					MeA.i("---pinkey--------mackey----- received");
					UIHelper.sendMsgToHandler(handler, SIGN_IN_SUCCESS);
				} else if ("97".equals(tyyBean.getResponseCode()) || "96".equals(tyyBean.getResponseCode())) {
					// {签到失败，服务器提示需要重新执行安全控制器下装子密钥操作};
					if (injectMkNum == 3) {
						UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
								getString(R.string.bind_dev_delay10));
					} else {
						UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
					}
				} else if ("03".equals(tyyBean.getResponseCode())) {// 参数过期。
					// Clears the saved parameter flag so the next startInit downloads parameters
					// again instead of going straight to sign-in.
					AppContext.setUpdateArgsSucc(this,false);
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
							getString(R.string.init_sign_in_err_03));
				} else {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
							"033?" + tyyBean.getResponseCode());
				}
			} else if ("01".equals(response.responseCode)) {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
						getString(R.string.login_overdue));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
						"04f?" + response.responseCode);
			}
		} catch (TimeOutException e) {
			UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
					getString(R.string.network_not_connected));
		} catch (MacCheckException e) {
			MeA.e("Initialization failed-2", e);
			if (1 == e.errorType) {// 本地数据加密相关发生错误,
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
						getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			MeA.e("Initialization failed-2", e);
			UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "055?"+ e.getMessage());
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after initing is cleared are dropped, so no step runs after a
			// result is shown or the screen is left.
			if (initing) {
				switch (msg.what) {
				case UPDATE_ARGS_SUCCESS:
					// The parameter flag is saved before processUpdateArgs runs, so a later
					// startInit can skip the download even if the later steps fail.
					AppContext.setUpdateArgsSucc(InitializationTy.this, true);
					processUpdateArgs();
					break;
				case UPDATE_ARGS_FAILED:// 参数更新失败
					String tips = (String) msg.obj;
					showLink = true;
					initResultStatus(false, getString(R.string.params_update_failed, tips));
					AppContext.setUpdateArgsSucc(InitializationTy.this, false);
					AppContext.setInitSuccess(InitializationTy.this, false);
					initing = false;
					// On a parameter failure the TY Bluetooth device info is still saved, and then
					// the reader is closed.
					AppContext.setMeDeviceInfo(true,new MeDevizeInfo(MeDevizeType.TY,MeDevizeMode.BLUETOOTH), InitializationTy.this);
					closeDev();
					break;
				case SIGN_IN_FAILED_NEED_MK:
					// Worked count: the first retry request raises 1 to 2 and the second raises it
					// to 3, and both restart the download. The third raises it to 4, which removes
					// any queued retry requests and sends a sign-in failure carrying "R1".
					injectMkNum++;
					if (injectMkNum > 3) {
						handler.removeMessages(SIGN_IN_FAILED_NEED_MK);
						Message signInFailedNeedMkMsg = new Message();
						signInFailedNeedMkMsg.what = SIGN_IN_FAILED;
						signInFailedNeedMkMsg.obj = "R1";
						handler.sendMessage(signInFailedNeedMkMsg);
					} else {
						// 需重新下载主密钥、签到处理。
						redoUpdateArgs();
					}
					break;
				case SIGN_IN_FAILED:// 签到
					String signError = (String) msg.obj;
					showLink = true;
					initResultStatus(false, getString(R.string.init_sign_in_failed,signError));
					AppContext.setInitSuccess(InitializationTy.this, false);
					initing = false;
					break;
				case SIGN_IN_SUCCESS:// 签到成功
					// Key loading and the batch update start on a worker thread, using the keys
					// and batch number stored by buildSigninData.
					startProcessSignIn();
					break;
				case OPERATE_SUCCESS:// 签到成功
					initResultStatus(true,getString(R.string.init_success));
					// Only this case marks setup successful, saves TY as the current device type
					// and sets the order refresh flag.
					AppContext.updateOrders = true;
					AppContext.setInitSuccess(InitializationTy.this, true);
					AppContext.setMeCurrDevizeType(InitializationTy.this, MeDevizeType.TY);
					initing = false;
					break;
				case OPERATE_FAILED:// 参数下载失败或者签到失败
					String failed = (String) msg.obj;
					showLink = true;
					initResultStatus(false, getString(R.string.init_failed, failed));
					AppContext.setInitSuccess(InitializationTy.this, false);
					initing = false;
					break;
				}
			}

		}
	};

	private void setupViews() {
		// The title view id comes from a different R class than the one used for the other views.
		ImageView title = (ImageView) findViewById(com.jf.ocr.sdk.R.id.title);
		title.setImageResource(R.drawable.ty_face);
		initLabel = (TextView) findViewById(R.id.initialing_label);
		backBtn = (Button) findViewById(R.id.back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing initing before finishing makes pending callbacks and messages stop the
				// chain.
				initing = false;
				finish();
			}
		});
	}

	private void initResultStatus(boolean isSuccess, String label) {
		initing = false;
		// The content view is replaced, so the title, label and back button are looked up again
		// from the result layout. This back button only finishes and does not touch initing, which
		// was already cleared above.
		setContentView(R.layout.me_initialization_result_layout);
		ImageView title = (ImageView) findViewById(com.jf.ocr.sdk.R.id.title);
		title.setImageResource(R.drawable.ty_face);
		backBtn = (Button) findViewById(R.id.back);
		initLabel = (TextView) findViewById(R.id.initialing_label);
		initLabel.setText(label);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		if (isSuccess) {

		} else {
			if (showLink) {

			} else {

			}
		}
	}

	private void closeDev() {
		// The close result is ignored: both listener methods are empty.
		new Thread() {
			public void run() {
				AppContext.lfMposApi.TYMposCloseDevice(new CloseDeviceListener() {
					@Override
					public void closeSucc() {
					}

					@Override
					public void onError(int errCode, String errDesc) {
					}
				});
			}
		}.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both volume keys are consumed so they do nothing on this screen. Back stops the setup
		// chain and leaves.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// 屏蔽音量键-
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// 屏蔽音量键+
			return true;
		}
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			initing = false;
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request or result code does nothing here, and the screen stays on the progress
		// layout.
		if(requestCode == REQUEST_CODE && resultCode == 904833){
			MeA.i("data:" + data);
			// With no result data or no live TY link, a failure is shown and the screen closes
			// after a delay. Otherwise setup starts as it would in onCreate.
			if (data == null) {
				initing = false;
				initResultStatus(false, getString(R.string.conn_bt_divice_tips));
				closeThisDelay();
			} else if (!MeTools.checkBtLink(MeDevizeType.TY)) {
				initResultStatus(false, getString(R.string.conn_bt_divice_tips));
				closeThisDelay();
			} else {
                MeA.i("onActivityResult...from BtSearch, sn:" + data.getStringExtra("sn"));
				startInit();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void closeThisDelay() {
		// Finishes after 1000 milliseconds through handler, so the failure message stays visible
		// briefly.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 1000);
	}

	private byte[] keyProcess(String key) {
		MeA.i("rawKey----TY----");
		// Puts sixteen '0' characters after the first 16 key characters. For example, a
		// 32-character key becomes 48 hex characters, which MeTools turns into 24 bytes. A key
		// shorter than 16 characters makes substring throw.
		String rawKey = key.substring(0, 16)
				+ "0000000000000000"
				+ key.substring(16, key.length());
		MeA.i("rawKey built");
		return MeTools.hexString2ByteArray(rawKey);
	}

	@Override
	protected void onDestroy() {
		// Releases the handler field when the activity is destroyed.
		handler = null;
		super.onDestroy();
	}
}
