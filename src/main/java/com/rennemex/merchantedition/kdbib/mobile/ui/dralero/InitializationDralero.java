/*
 * Drives terminal initialisation as a chain of steps. Blocking network calls run on short-lived
 * threads, reader calls report through MPOSControllerCallback, and the main-thread handler moves
 * between steps by message code. When parameters have not been updated yet, updateArgs runs first.
 * Its success leads through processUpdateArgs to startSignIn, which reads batch and trace numbers
 * from the reader, and then to buildSigninData, which sends the sign-in and splits the returned
 * work keys. Next processSignIn loads those keys, processBatchNo writes the new batch and trace
 * back to the reader, and OPERATE_SUCCESS records the result. Steps pass data through fields and
 * AppContext. The initing flag is cleared on any result or exit, and it stops late messages and
 * callbacks from doing anything.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.dralero;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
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
import com.rennemex.merchantedition.kdbib.mobile.ui.common.CommonWebShow;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeInfo;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeMode;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.dralero.mpos.util.StringUtil;
import com.dralero.xysmpos.MPOSControllerCallback;

/**
 * C821 terminal initialisation: parameter update (and master key), sign-in, work keys, batch and
 * trace numbers kept on the reader.
 */
public class InitializationDralero extends Activity {

	// 配置参数成功
	private static final int UPDATE_ARGS_SUCCESS = 1;
	// 配置参数失败
	private static final int UPDATE_ARGS_FAILED = -1;
	// 签到成功
	private static final int SIGN_IN_SUCCESS = 2;
	// 签到失败
	private static final int SIGN_IN_FAILED = -2;
	// 签到失败，需要重新注入主密钥
	private static final int SIGN_IN_FAILED_NEED_MK = -3;

	/**
	 * Final outcomes of the whole chain; both show the result screen.
	 */
	private static final int OPERATE_SUCCESS = 100;

	private static final int OPERATE_FAILED = -100;


	/**
	 * Equals 83474. It is sent to the search screen both as the request code and as an extra, and
	 * it is checked in onActivityResult.
	 */
	public static final int REQUEST_CODE = 1000 * 83 + 474;

	private TextView initLabel;
	private Button backBtn;

	// 签到返回的批次号
	private String responseBatchNo;
	// 主密钥
	private String encMasterMsg;
	/**
	 * Hex strings written by buildSigninData from the two halves of the switching data.
	 * processSignIn reads them on a later thread.
	 */
	private String pinKey, macKey;
	/**
	 * Counts master-key attempts, starting at 1; each SIGN_IN_FAILED_NEED_MK adds one. When the
	 * count reaches 2 or 3, the parameters are requested again with a master key. At 4 the chain
	 * stops with "F1". buildSigninData also stops once this is 3 and the host answers 96 or 97.
	 */
	private int injectMkNum = 1;
	/**
	 * Set on handler failures, so that the result screen shows the change-password link.
	 */
	private boolean showLink = false;

	/**
	 * Stays true until a result screen is shown or the user leaves. The handler and several reader
	 * callbacks check it, so nothing continues afterwards.
	 */
	private boolean initing = true;
	// 参数更新请求中的主密钥更新标志
	private String needUpdateMasterKey = "1";

	/**
	 * Created on the main thread along with the activity. Every step posted from worker threads
	 * and reader callbacks therefore runs here on the main thread.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if (initing) {
				switch (msg.what) {
				case OPERATE_SUCCESS:
					initResultStatus(true,getString(R.string.init_success));
					AppContext.updateOrders = true;
					AppContext.setInitSuccess(InitializationDralero.this,true);
					AppContext.setMeCurrDevizeType(InitializationDralero.this,MeDevizeType.C821);
					initing = false;
					break;
				case OPERATE_FAILED:
					String errorMsg = (String)msg.obj;
					showLink = true;
					initResultStatus(false,getString(R.string.init_failed,errorMsg));
					AppContext.setInitSuccess(InitializationDralero.this,false);
					initing = false;
					break;
				case UPDATE_ARGS_SUCCESS:
					AppContext.setUpdateArgsSucc(InitializationDralero.this, true);
					// The update result is stored before the next step, so a later startInit skips
					// straight to sign-in.
					processUpdateArgs();
					break;
				case SIGN_IN_SUCCESS:
					// Posted after the host returns the work keys; loading them into the reader
					// comes next.
					startProcessSignIn();
					break;
				case UPDATE_ARGS_FAILED:
					String error = (String)msg.obj;
					showLink = true;
					initResultStatus(false,getString(R.string.params_update_failed,error));
					AppContext.setUpdateArgsSucc(InitializationDralero.this, false);
					// 初始化失败，重置终端信息
					AppContext.setInitSuccess(InitializationDralero.this, false);

					initing = false;
					// Unlike the other failure cases, a parameter failure also records a Bluetooth
					// C821 as the device and closes the link.
					AppContext.setMeDeviceInfo(true,new MeDevizeInfo(
							MeDevizeType.C821,MeDevizeMode.BLUETOOTH),
							InitializationDralero.this);
					closeDev();
					break;
				case SIGN_IN_FAILED_NEED_MK:
					injectMkNum++;
					if (injectMkNum > 3) {
						// Gives up: any queued retry is dropped, and the failure is reported with
						// code "F1".
						handler.removeMessages(SIGN_IN_FAILED_NEED_MK);
						Message sendMsg = new Message();
						sendMsg.what = SIGN_IN_FAILED;
						sendMsg.obj = "F1";
						handler.sendMessage(sendMsg);
					} else {
						// Retry path. Parameters are requested again with flag "0", which makes
						// processUpdateArgs inject the master key before signing in.
						redoUpdateArgs();
					}
					break;
				case SIGN_IN_FAILED:
					String error1 = (String)msg.obj;
					showLink = true;
					initResultStatus(false,getString(R.string.init_sign_in_failed,error1));
					AppContext.setInitSuccess(InitializationDralero.this,false);
					initing = false;
					break;
				default:
					break;
				}
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_initialization_layout);
		setupViews();
		// 校验蓝牙连接及SN
		if (MeTools.checkBtLink(MeDevizeType.C821)
				&& !"".equals(AppContext.getSn())) {
			startInit();
		} else {
			Intent intent = new Intent(this,BtSearchDralero.class);
			intent.putExtra("REQUEST_CODE", REQUEST_CODE);
			startActivityForResult(intent, REQUEST_CODE);
		}
	}

	// 开始终端初始化
	private void startInit() {
		// Runs off the main thread, because updateArgs and buildSigninData wait on the network.
		new Thread(){
			public void run() {
				try {
					// Once parameters have succeeded, later runs skip the parameter request and go
					// straight to sign-in.
					if (!AppContext.isUpdateArgsSucc()) {
						// With flag "1", processUpdateArgs goes on to sign-in without injecting a
						// master key.
						needUpdateMasterKey = "1";
						updateArgs();
					} else {
						startSignIn();
					}
				} catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler,OPERATE_FAILED,getString(R.string.error_call_dev,":F07"));
				}
			};
		}.start();
	};

	// 重新更新参数并注入主密钥
	private void redoUpdateArgs() {
		new Thread(){
			public void run() {
				// Flag "0" makes processUpdateArgs inject the returned master key before signing
				// in again.
				needUpdateMasterKey = "0";
				updateArgs();
			};
		}.start();
	}

	/**
	 * Blocking request on the calling worker thread. Code "00" keeps the master key and the
	 * terminal and shop codes, then posts UPDATE_ARGS_SUCCESS. Every other outcome posts
	 * UPDATE_ARGS_FAILED, with a message chosen by code or exception.
	 */
	private void updateArgs() {
		try {
			RequestUpdateParamBean request = new RequestUpdateParamBean();
			request.field5 = AppContext.getDevUniqueID();
			request.loginKey = AppContext.getLoginKey();
			request.macKey = AppContext.getMacKey();
			request.operatorCode = AppContext.getOperatorCode();
			request.setData(AppContext.getSn(),needUpdateMasterKey);
			MeA.e("sn------------"+AppContext.getSn());
			MeA.i("debug-2"+request.toString());
			ResponseUpdateParamBean response = new BusinessUpdateParamsImpl().send(request);
			if ("00".equals(response.responseCode)) {
				// Kept for injectMasterKey, which only runs on the flag "0" path.
				encMasterMsg = response.masterKeyValue;
				MeA.e("主秘钥------------");
				AppContext.setTerminalCode(this,response.terminalCode);
				AppContext.setStoreCode(this,response.shopCode);
				UIHelper.sendMsgToHandler(handler,UPDATE_ARGS_SUCCESS);
			} else if ("01".equals(response.responseCode)) {
				UIHelper.sendMsgToHandler(handler,UPDATE_ARGS_FAILED,getString(R.string.login_overdue));
			} else if ("02".equals(response.responseCode)) {
				UIHelper.sendMsgToHandler(handler,UPDATE_ARGS_FAILED,getString(R.string.error_request,getString(R.string.error_phone_mac)));
			}  else if ("03".equals(response.responseCode)) {
				UIHelper.sendMsgToHandler(handler,UPDATE_ARGS_FAILED,getString(R.string.params_update_failed_01));
			}else if ("04".equals(response.responseCode)) {
				UIHelper.sendMsgToHandler(handler,UPDATE_ARGS_FAILED,getString(R.string.params_update_failed_02));
			}else if ("05".equals(response.responseCode)) {
				UIHelper.sendMsgToHandler(handler,UPDATE_ARGS_FAILED,getString(R.string.params_update_failed_03));
			} else {
				// Unknown codes are shown raw behind a fixed prefix; for example, code "09" shows
				// "01?09".
				UIHelper.sendMsgToHandler(handler,UPDATE_ARGS_FAILED,"01?"+response.responseCode);
			}
		} catch (TimeOutException e) {
			MeA.e("Initialization-1",e);
			UIHelper.sendMsgToHandler(handler,UPDATE_ARGS_FAILED,getString(R.string.network_not_connected));
		} catch (MacCheckException e) {
			MeA.e("Initialization-2",e);
			// errorType 1 selects the phone MAC message; any other type selects the 8583 MAC
			// message.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler,UPDATE_ARGS_FAILED,getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler,UPDATE_ARGS_FAILED,getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			MeA.e("Initialization-3",e);
			UIHelper.sendMsgToHandler(handler,UPDATE_ARGS_FAILED,":F071");
		}
	}

	/**
	 * Runs after a successful update. Flag "1" goes straight to reading batch numbers and signing
	 * in. Flag "0" first loads the master key, and its success callback then calls startSignIn.
	 */
	private void processUpdateArgs() {
		new Thread(){
			public void run() {
				try {
					if ("1".equals(needUpdateMasterKey)) {
						startSignIn();
					} else {
						injectMasterKey();
					}
				} catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler,OPERATE_FAILED,getString(R.string.error_call_dev,":F08"));
				}
			};
		}.start();
	}

	// 开始注入工作密钥
	private void startProcessSignIn() {
		new Thread(){
			public void run() {
				try {
					processSignIn();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler,OPERATE_FAILED,getString(R.string.error_call_dev,":F09"));
				}
			};
		}.start();
	}

	// 注入工作秘钥
	protected void processSignIn() {
		// No master key is passed: the reader loads the work keys under the one it holds.
		byte[] macKeyBytes = StringUtil.hexStr2Bytes(macKey);
		byte[] pinKeyBytes = StringUtil.hexStr2Bytes(pinKey);
		// Uses key index 0, matching injectMasterKey. On success, the batch and trace are written
		// only while initialisation is still running.
		AppContext.controller.disperseWKey(0, null, macKeyBytes, pinKeyBytes, new MPOSControllerCallback() {
			@Override
			public void onDisperseWKSuc() {
				MeA.i("导入工作密钥成功");
				if (initing) {
					processBatchNo();
				}
			}

			@Override
			public void onError(int errCode, String errDesc) {
				MeA.i("导入工作密钥失败:" + errCode + "," + errDesc);
				// These codes need the master key downloaded again before signing in.
				if (1 == errCode || 3 == errCode || 4 == errCode || 7 == errCode) {
					// Goes to the retry counter in the handler rather than failing at once.
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
				} else {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_call_dev, ":F10") + AppContext.mEMsgCodeMap.getByCode(errCode, CodeType.ST));
				}
			}
		});
	}

	/**
	 * Runs after the work keys are loaded. If the stored batch is "000001" and the returned one is
	 * "000002", the trace resets to "000001" and the batch becomes "000002". If the batch is
	 * unchanged and the trace is "000041", it moves to 42, formatted by
	 * MeTools.formatSystemTrackingNo.
	 */
	public void processBatchNo() {
		// 批次号变化时流水号重置，否则流水号加1
		if (!AppContext.batchNo.equals(responseBatchNo)) {
			AppContext.systemTrackingNumber = "000001";
			AppContext.batchNo = responseBatchNo;
		} else {
			// 流水号＋1
			AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);
		}
		// Written as one string and split back in half by startSignIn, so batch and trace must
		// keep equal lengths. For example, "000002"+"000001" reads back as the same two parts.
		writeBatchNoSysNo(AppContext.batchNo + AppContext.systemTrackingNumber);
	}

	private void writeBatchNoSysNo(String batchNoSysNo) {
		AppContext.controller.setUserDefinedDataOne(batchNoSysNo, new MPOSControllerCallback() {
			@Override
			public void onSetDataOneSuc() {
				MeA.i("更新批次号+流水号，成功");
				// The only path to OPERATE_SUCCESS.
				UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
			}

			@Override
			public void onError(int errCode, String errDesc) {
				MeA.i("12保存流水号失败errCode:" + errCode + ",errDesc:" + errDesc);
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":F14") + AppContext.mEMsgCodeMap.getByCode(errCode, CodeType.ST));
			}
		});
	}

	public void injectMasterKey() {
		// Decodes the hex master key from updateArgs and loads it at index 0. A failure is
		// reported as a parameter failure, which also closes the Bluetooth link.
		AppContext.controller.disperseTMK(0, StringUtil.hexStr2Bytes(encMasterMsg), new MPOSControllerCallback() {
			@Override
			public void onDisperseTMKSuc() {
				// Sign-in follows from this callback directly, without passing through the
				// handler.
				if (initing) startSignIn();
				MeA.i("下载主密钥成功");
			}

			@Override
			public void onError(int errCode, String errDesc) {
				MeA.i("下载主密钥失败:" + errCode + "," + errDesc);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_call_dev, ":F15") + AppContext.mEMsgCodeMap.getByCode(errCode, CodeType.ST));
			}
		});
	}


	// 开始签到
	private void startSignIn() {
		// First step of sign-in: the reader's stored data supplies the batch and trace numbers
		// that the sign-in message carries.
		AppContext.controller.getUserDefinedDataOne(new MPOSControllerCallback() {
			@Override
			public void onGetDataOneSuc(String secureData) {
				MeA.i("读取批次号流水号成功" + secureData);
				// 未读到数据时使用默认批次号和流水号
				if (TextUtils.isEmpty(secureData))
					secureData = "000001000001";
				// Splits at half the length. The default "000001000001" gives batch "000001" and
				// trace "000001"; an odd length gives the trace the extra character.
				int temp = secureData.length() / 2;
				AppContext.batchNo = secureData.substring(0, temp);
				AppContext.systemTrackingNumber = secureData.substring(temp, secureData.length());
				// buildSigninData blocks on the network, so it gets its own thread instead of
				// running inside the reader callback.
				new Thread() {
					public void run() {
						if (initing) {
							buildSigninData();
						}
					};
				}.start();
			}

			@Override
			public void onError(int errCode, String errDesc) {
				MeA.i("读取批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":F16") + AppContext.mEMsgCodeMap.getByCode(errCode, CodeType.ST));
			}
		});
	}

	/**
	 * Checks two response codes: first the transport's responseCode, then the code inside the
	 * decoded 8583 reply. SIGN_IN_SUCCESS is posted only when both are "00".
	 */
	public void buildSigninData() {
		try {
			ExtendPayBean extendData = new ExtendPayBean();
			UnionPayBean msg = new UnionPayBean();
			extendData.setTransType(TransType.SIGN_IN);
			msg.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			msg.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			msg.setCardAcceptorId(AppContext.getStoreCode());
			msg.setMsgTypeCode("00");
			msg.setBatchNo(AppContext.batchNo);
			msg.setNetMngInfoCode("001");
			msg.setOperator("01 ");
			extendData.setUnionPayBean(msg);
			// Encodes the sign-in with the batch and trace read from the reader; the encoded bytes
			// become the request payload.
			byte[] impactResponse = PosMessageEncoder.encoding(extendData,null);
			// 签到业务
			BusinessTransImpl business = new BusinessTransImpl();
			RequestTransBean request = new RequestTransBean();
			request.field5 = AppContext.getDevUniqueID();
			request.loginKey = AppContext.getLoginKey();
			request.macKey = AppContext.getMacKey();
			request.operatorCode = AppContext.getOperatorCode();
			request.setData(impactResponse);
			// 发送签到请求
			ResponseTransBean response = business.send(request);
			if ("00".equals(response.responseCode)) {
				byte[] resData = response.msg8583;
				MeA.i("resData:"+ISO8583Utile.bytesToHexString(resData));
				// 解析8583报文
				UnionPayBean resultData = PosMessageDecoder.decoding(resData,null);
				if ("00".equals(resultData.getResponseCode())) {
					// Kept for processBatchNo, which compares it with the batch read before
					// sign-in.
					responseBatchNo = resultData.getBatchNo();
					String workKey = resultData.getSwitchingData();
					// The switching data holds both work keys: the first half is the PIN key and
					// the second the MAC key. For example, 64 characters split into 32 and 32.
					int temp = workKey.length() / 2;
					pinKey = workKey.substring(0,temp).toString();
					macKey = workKey.substring(temp,workKey.length());
					MeA.e("pinKey-----:");
					MeA.e("macKey-----:");
					UIHelper.sendMsgToHandler(handler,SIGN_IN_SUCCESS);
				} else if ("97".equals(resultData.getResponseCode())
						|| "96".equals(resultData.getResponseCode())) {
					// 需要重新注入主密钥
					if (injectMkNum == 3) {
						// At the third attempt no further master key is tried. Otherwise the
						// handler counts another retry.
						UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,getString(R.string.bind_dev_delay10));
					} else {
						UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
					}
				} else if ("03".equals(resultData.getResponseCode())) {
					// Clears the update flag, so the next startInit requests parameters again
					// before signing in.
					AppContext.setUpdateArgsSucc(InitializationDralero.this, false);
					UIHelper.sendMsgToHandler(handler,SIGN_IN_FAILED,getString(R.string.init_sign_in_err_03));
				} else {
					UIHelper.sendMsgToHandler(handler,SIGN_IN_FAILED,"033?"+resultData.getResponseCode());
				}
			} else if ("01".equals(response.responseCode)) {
				UIHelper.sendMsgToHandler(handler,SIGN_IN_FAILED,getString(R.string.login_overdue));
			} else {
				UIHelper.sendMsgToHandler(handler,SIGN_IN_FAILED,"04f?"+response.responseCode);
			}
		}  catch (TimeOutException e) {
			MeA.e("Initialization failed-22",e);
			UIHelper.sendMsgToHandler(handler,SIGN_IN_FAILED,getString(R.string.network_not_connected));
		} catch (MacCheckException e) {
			MeA.e("Initialization failed-2",e);
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler,SIGN_IN_FAILED,getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler,SIGN_IN_FAILED,getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			MeA.e("Initialization failed-2",e);
			UIHelper.sendMsgToHandler(handler,SIGN_IN_FAILED,"055?"+e.getMessage());
		}
	}

	// 初始化界面
	private void setupViews() {
		ImageView title = (ImageView)this.findViewById(com.jf.ocr.sdk.R.id.title);
		title.setImageResource(R.drawable.c821_face);

		initLabel = (TextView)this.findViewById(R.id.initialing_label);
		backBtn = (Button)this.findViewById(R.id.back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops the chain: later handler messages and reader callbacks see initing as
				// false and do nothing.
				initing = false;
				InitializationDralero.this.finish();
			}
		});
	}

	// 初始化结果页面
	private void initResultStatus(boolean success,String statusTxt) {
		// Replaces the whole layout, so the title, label and button are looked up again in the new
		// views.
		initing = false;
		setContentView(R.layout.me_initialization_result_layout);
		ImageView title = (ImageView)this.findViewById(com.jf.ocr.sdk.R.id.title);
		title.setImageResource(R.drawable.c821_face);
		backBtn = (Button)this.findViewById(R.id.back);
		initLabel = (TextView)this.findViewById(R.id.initialing_label);
		initLabel.setText(statusTxt);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On the result screen, back only closes, since nothing is left to stop.
				InitializationDralero.this.finish();
			}
		});
		// Only handler failures set showLink. The Bluetooth failures in onActivityResult show the
		// link only if an earlier failure had set it.
		if (!success && showLink) {
			// 修改密码的入口
			TextView link = (TextView)findViewById(R.id.initialing_failed_link);
			link.setVisibility(View.VISIBLE);
			link.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			link.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 跳转到修改密码界面
					Intent intent = new Intent(InitializationDralero.this,
							CommonWebShow.class);
					intent.putExtra("type", "changepwd");
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Closes the C821's Bluetooth link.
	 */
	private void closeDev() {
		// Runs the reader call off the main thread.
		new Thread() {
			public void run() {
				AppContext.controller.closeBluetooth();
			}
		}.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed here, and back stops initialisation and closes the screen.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
			return true;
		}
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){
			return true;
		}
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			initing = false;
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// BT扫描界面关闭返回
		if (REQUEST_CODE == requestCode) {
			// Only this result code from the search screen is handled; any other code leaves the
			// screen as it is.
			if (904352 == resultCode){
				MeA.i("data:"+data);
				// Without returned data, the result is shown as a connection failure.
				if(data == null){
					initing = false;
					initResultStatus(false,getString(R.string.conn_bt_divice_tips));
				}else{
					// 校验蓝牙连接
					boolean isBtLink = MeTools.checkBtLink(MeDevizeType.C821);
					// The link is checked again before starting; if it is missing, a connection
					// failure is shown.
					if (!isBtLink) {
						initResultStatus(false,getString(R.string.conn_bt_divice_tips));
					} else {
						MeA.i("onActivityResult...from BtSearchDralero, sn:" + data.getStringExtra("sn"));
						startInit();
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}
}
