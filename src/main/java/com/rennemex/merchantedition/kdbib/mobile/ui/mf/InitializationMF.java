/*
 * Initialises an MF card reader over Bluetooth. If a linked device and stored serial exist it
 * starts at once; otherwise it opens BtSearchMF for a result. The sequence updates parameters from
 * the server, which returns an encrypted master key, and loads that key into the device. It then
 * reads batch and trace numbers from the device and sends an ISO 8583 sign-in. The returned MAC
 * and PIN keys are loaded, and the new batch and trace numbers are written back. Server calls run
 * on new threads and each step reports to `handler`, which starts the next step or shows the
 * result, while the shared `initing` flag stops the chain once the user leaves or a final result
 * is shown.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.mf;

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

// MF设备初始化：更新参数、下载主密钥、签到并导入工作密钥
public class InitializationMF extends Activity {


	/**
	 * Sent to BtSearchMF both as the request code and as an extra; onActivityResult acts only when
	 * this code comes back with result code 904833.
	 */
	public static final int REQUEST_CODE = 904830;

	/**
	 * Sent with the parameter request and read by processUpdateArgs: "1" goes straight to sign-in,
	 * anything else loads the master key first.
	 */
	private String needUpdateMasterKey = "0";//设置是否需要更新主密钥的默认值  0:不需要

	/**
	 * Values for msg.what in handler; negative values are failures, positive values are successes.
	 */
	private static final int UPDATE_ARGS_FAILED = -1;
	private static final int UPDATE_ARGS_SUCCESS = 1;

	private static final int SIGN_IN_FAILED = -2;
	private static final int SIGN_IN_SUCCESS = 2;
	private static final int SIGN_IN_FAILED_NEED_MK = -3;
	private static final int OPERATE_FAILED=-100;
	private static final int OPERATE_SUCCESS=100;


	private TextView initLabel;
	private Button backBtn;

    /**
     * Starts at 1 and is raised by each SIGN_IN_FAILED_NEED_MK. For example, sign-in code 96 gives
     * 2 and a retry, a second 96 gives 3 and a retry, and a third 96 with the count at 3 makes
     * buildSigninData report bind_dev_delay10 directly.
     */
    private int injectMkNum=1;//记录下载主密钥次数
	/**
	 * Master key text from updateArgs, consumed by injectMasterKey after the handler sees
	 * UPDATE_ARGS_SUCCESS.
	 */
	private String encMasterMsg;
	/**
	 * Batch number from the sign-in reply; processBatchNo compares it with the device's stored
	 * batch.
	 */
	private String responseBatchNo;
	/**
	 * pinKey and macKey are the two halves of the sign-in reply's switching data, loaded into the
	 * device after SIGN_IN_SUCCESS.
	 */
	private String pinKey;

	private String macKey;

	private boolean showLink = false;

	/**
	 * Cleared by the back button, back key, failed Bluetooth result and every final handler case;
	 * device callbacks and handleMessage check it, so work still in flight stops advancing.
	 */
	private boolean initing = true;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_initialization_layout);
		setupViews();

		// Both a live MF Bluetooth link and a non-empty stored serial are required; missing either
		// sends the user to device search first.
		if (MeTools.checkBtLink(MeDevizeType.MF) && !"".equals(AppContext.getSn())) {
			startInit();
		} else {
			Intent intent = new Intent(this, BtSearchMF.class);
			intent.putExtra("REQUEST_CODE", REQUEST_CODE);
			startActivityForResult(intent, REQUEST_CODE);
		}
	}


	//开始初始化

	private void startInit() {
		// The server calls in updateArgs and buildSigninData block, so they run on this thread
		// rather than the main thread.
		Thread t = new Thread(){
			public void run(){
				try {
					// The persisted flag set in handler's UPDATE_ARGS_SUCCESS; when true, both the
					// parameter update and the master-key load are skipped and sign-in starts at
					// once.
					if (!AppContext.isUpdateArgsSucc()) {
						updateArgs();
					} else {
						startSignIn();
					}
				} catch(Exception e){
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev,":E07"));
				}
			}
		};
		t.start();
	}

	/**
	 * 签到需要重新下载主密钥时，重新更新参数
	 */
	private void redoUpdateArgs() {
		Thread t = new Thread(){
			public void run(){
				// With "0", processUpdateArgs takes the master-key branch, so the masterKeyValue
				// returned by this new update is loaded before signing in again.
				needUpdateMasterKey = "0";
				updateArgs();
			}
		};
		t.start();
	}

	//更新参数
	private void updateArgs() {
		// Runs on the calling worker thread; every outcome, including exceptions, ends in exactly
		// one UPDATE_ARGS_* message to the handler.
		try {
			RequestUpdateParamBean requestUpdateParamBean = new RequestUpdateParamBean();
			requestUpdateParamBean.field5 = AppContext.getDevUniqueID();// 获取设备特征
			requestUpdateParamBean.loginKey = AppContext.getLoginKey();
			requestUpdateParamBean.macKey = AppContext.getMacKey();
			requestUpdateParamBean.operatorCode = AppContext.getOperatorCode();
			requestUpdateParamBean.setData(AppContext.getSn(),needUpdateMasterKey); // needUpdateMasterKey=0是不更新，1是更新
			MeA.i("debug-2" + requestUpdateParamBean.toString());

			BusinessUpdateParamsImpl businessQueryImpl = new BusinessUpdateParamsImpl();
			final ResponseUpdateParamBean responseUpdateParamBean = businessQueryImpl.send(requestUpdateParamBean);
			// Only "00" stores the master key and the terminal and shop codes later used in the
			// sign-in message; codes "01" to "05" map to fixed texts.
			if ("00".equals(responseUpdateParamBean.responseCode)) {
				encMasterMsg = responseUpdateParamBean.masterKeyValue;
				AppContext.setTerminalCode(this, responseUpdateParamBean.terminalCode);
				AppContext.setStoreCode(this, responseUpdateParamBean.shopCode);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_SUCCESS);
			} else if ("01".equals(responseUpdateParamBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.login_overdue));
			} else if ("02".equals(responseUpdateParamBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_request, getString(R.string.error_phone_mac)));
			} else if ("03".equals(responseUpdateParamBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_01));
			} else if ("04".equals(responseUpdateParamBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_02));
			} else if ("05".equals(responseUpdateParamBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_03));
			} else {
				// Any other code is shown raw behind the "01?" prefix, so the failing stage can be
				// told apart from sign-in codes.
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,"01?"+ responseUpdateParamBean.responseCode);
			}
		} catch (TimeOutException e) {
			MeA.e("Initialization-1", e);
			UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.network_not_connected));
		} catch (MacCheckException e) {
			MeA.e("Initialization-2", e);
			// errorType 1 is reported as the phone-side MAC text; any other type is reported as an
			// 8583 MAC error.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			MeA.e("Initialization-3", e);
			UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,":E071");
		}
	}

	/**
	 * Called from handleMessage on the main thread; device loading and sign-in are moved to a
	 * worker thread.
	 */
	private void processUpdateArgs() {
		Thread t = new Thread(){
			public void run(){
				try {
					if ("1".equals(needUpdateMasterKey)) {
						startSignIn();
					} else {
						injectMasterKey();
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev,":E08"));
				}
			}
		};
		t.start();
	}


	private void startProcessSignIn() {
		Thread t = new Thread(){
			public void run(){
				try {
					processSignIn();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev,":E09"));
				}
			}
		};
		t.start();
	}

	/**
	 * 签到成功后导入mac密钥
	 */
	protected void processSignIn() {
		// The MAC key is loaded first; its success loads the PIN key, whose success runs
		// processBatchNo, so each device step starts only after the previous one succeeds.
		byte[] loadMacKey = keyProcess(macKey);
		String tranEntryMode = "0";
		// The "0" entry mode is passed to the device as byte 0.
		AppContext.mfapi.MfloadMacKey(Byte.parseByte(tranEntryMode), loadMacKey, new LoadMacKeyListener() {
			@Override
			public void onLoadMacKeySucc() {
				MeA.i("导入mac密钥成功");
                if (initing) {    //用户未退出重新初始化才执行下面的初始化pin的操作
                    injectPinkey();
                }
            }

		    @Override
		    public void onError(int i, String s) {
				MeA.i("导入mac密钥失败:" + i + "," + s);
				// These three device error codes are treated as a bad master key and trigger the
				// retry path; other codes end initialisation with E10 plus the code.
				if (51717 == i || 51714 == i || 36357 == i) {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
				} else {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_call_dev,":E10#") + i);
				}
		    }
		});
	}

	/**导入Pin密钥**/
	protected void injectPinkey() {
		byte[] loadPinKey = keyProcess(pinKey);
		String tranEntryMode = "0";
		AppContext.mfapi.MfloadPinKey(Byte.parseByte(tranEntryMode), loadPinKey, new LoadPinKeyListener() {

			@Override
			public void onLoadPinKeySucc() {
				MeA.i("导入Pin密钥成功");
                if (initing) { //用户未退出重新初始化才执行下面的初始化批次号的操作
					processBatchNo();
                }
            }

			@Override
			public void onError(int i, String s) {
				MeA.i("导入Pin密钥失败:" + i + "," + s);
				if (51717 == i || 51714 == i || 36357 == i) {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
				} else {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_call_dev,":E11#") + i);
				}
			}
		});
	}

	/**
	 * 流水号，批次号处理方式
	 */
	public void processBatchNo() {
		// If the server's batch equals the device's batch, only the trace number advances, e.g.
		// "000123" gives formatSystemTrackingNo(124) and only slot 1 is written. Otherwise the
		// trace restarts at "000001", the new batch is written to slot 0, and its success then
		// writes the trace. Both paths end in writeSystemNo, whose success is the only source of
		// OPERATE_SUCCESS.
		if (AppContext.batchNo.equals(responseBatchNo)) {
			int sysTrack = Integer.parseInt(AppContext.systemTrackingNumber);
			AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(sysTrack + 1);
			writeSystemNo(AppContext.systemTrackingNumber);
		} else {
			AppContext.systemTrackingNumber = "000001";
			AppContext.batchNo = responseBatchNo;
			writeBatchNo(responseBatchNo);
		}
	}

	private void writeBatchNo(String batchNo) {
		// Slot 0 holds the batch; on success it chains to writing the trace so the two updates are
		// stored in order.
		AppContext.mfapi.MfsetUserData(0, batchNo, new SetUserDataListener() {

			@Override
			public void onSetUserDataSucc() {
				MeA.i("保存批次号成功");
				writeSystemNo(AppContext.systemTrackingNumber);
			}

			@Override
			public void onError(int errCode, String errDesc) {
				MeA.i("12保存流水号失败errCode:" + errCode + ",errDesc:" + errDesc);
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev,":E14#") + errCode);
			}
		}, 6000);
	}

	private void writeSystemNo(String sysNo) {
		// Slot 1 holds the trace number; success here completes the whole initialisation.
		AppContext.mfapi.MfsetUserData(1, sysNo, new SetUserDataListener() {

			@Override
			public void onSetUserDataSucc() {
				MeA.i("1保存流水号成功");
				UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
			}

			@Override
			public void onError(int errCode, String errDesc) {
				MeA.i("保存批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,  getString(R.string.error_call_dev,":E13#") + errCode);
			}
		}, 6000);
	}


	public void injectMasterKey() {

		// keyProcess pads the server's master key text before the device load; success proceeds to
		// sign-in only while initing is still set.
		byte[] loadMasterKey = keyProcess(encMasterMsg);
		String tranEntryMode = "0";
		AppContext.mfapi.MfloadMasterKey(Byte.parseByte(tranEntryMode), loadMasterKey, new LoadMasterKeyListener() {

			@Override
			public void onLoadMasterKeySucc() {
				if (initing) {      //用户未退出重新初始化才执行下面的签到
					startSignIn();
				}
			}

            @Override
            public void onError(int i, String s) {
				MeA.i("下载主密钥失败:" + i + "," + s);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,  getString(R.string.error_call_dev,":E15#") + i);
            }
        });
	}

	private void startSignIn() {
		// Slot 0 is read as batch and trace joined together and split in half. An empty value
		// falls back to "000001000001", giving batch "000001" and trace "000001". An odd length
		// such as 13 gives the extra character to the trace.
		AppContext.mfapi.MfgetUserData(0, new GetUserDataListener() {
			@Override
			public void onGetUserDataSucc(String s) {
				MeA.i("读取批次号流水号成功" + s);
				if (TextUtils.isEmpty(s)) {
					s = "000001000001";
				}

				int leg = s.length() / 2;
				AppContext.batchNo = s.substring(0, leg);
				AppContext.systemTrackingNumber = s.substring(leg, s.length());

				// The callback hands the sign-in server call to a new thread, and the call is
				// skipped if the user has already left.
				Thread t = new Thread(){
					public void run(){
						MeA.i("debug-6");
						if (initing) {   // 如果有退出初始化的，就不进行签到了
							buildSigninData();
                        }
                    }
                };
                t.start();
            }

			@Override
			public void onError(int errCode, String errDesc) {
				MeA.i("读取批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev,":E16#") + errCode);
			}
		}, 6000);

	}

	public void buildSigninData() {
		try {
			ExtendPayBean epb = new ExtendPayBean();
			UnionPayBean unionPayBean = new UnionPayBean();
			epb.setTransType(TransType.SIGN_IN); // 签到
			// The message carries the device's trace and batch numbers with the terminal and shop
			// codes saved by updateArgs.
			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
			unionPayBean.setMsgTypeCode("00");
			unionPayBean.setBatchNo(AppContext.batchNo);
			unionPayBean.setNetMngInfoCode("001");
			unionPayBean.setOperator("01 ");

			epb.setUnionPayBean(unionPayBean);
			byte[] reqMsg = PosMessageEncoder.encoding(epb, null);

			BusinessTransImpl businessTransImpl = new BusinessTransImpl();
			RequestTransBean requestTransBean = new RequestTransBean();

			requestTransBean.field5 = AppContext.getDevUniqueID();//设备特征
			requestTransBean.loginKey = AppContext.getLoginKey();//登录KEY
			requestTransBean.macKey = AppContext.getMacKey();//传输密钥
			requestTransBean.operatorCode = AppContext.getOperatorCode();//操作员号
			requestTransBean.setData(reqMsg);
			final ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);

			// There are two levels of response code: the outer transport code ("00" ok, "01" login
			// expired) and the inner 8583 code checked below.
			if ("00".equals(responseTransBean.responseCode)) {
				byte[] resData = responseTransBean.msg8583;
				MeA.i("resData:" + ISO8583Utile.bytesToHexString(resData));
				UnionPayBean _111_unionPayBean = PosMessageDecoder.decoding(resData, null);
				if ("00".equals(_111_unionPayBean.getResponseCode())) {
					responseBatchNo = _111_unionPayBean.getBatchNo();

					String switchData = _111_unionPayBean.getSwitchingData();
					MeA.i("switchData:" + "MF  liu shui -----" + responseBatchNo);
					// 拿pin key
					int legth = switchData.length() / 2;
					pinKey = switchData.substring(0, legth).toString();
					//拿mac key
					macKey = switchData.substring(legth, switchData.length());

					MeA.i(pinKey.length() + "---pinkey--------mackey-----" + macKey.length());
					UIHelper.sendMsgToHandler(handler, SIGN_IN_SUCCESS);
                } else if ("97".equals(_111_unionPayBean.getResponseCode())
						|| "96".equals(_111_unionPayBean.getResponseCode())) {
					// At the third attempt, sign-in codes 96 and 97 stop with an error instead of
					// requesting another master-key download.
					if (injectMkNum==3) {
						UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.bind_dev_delay10));
					}else{
						UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
					}
				} else if ("03".equals(_111_unionPayBean.getResponseCode())) {
					// Clears the persisted update flag so the next start runs the parameter update
					// and master-key load again.
					AppContext.setUpdateArgsSucc(this, false);
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.init_sign_in_err_03));
				} else {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,"033?" + _111_unionPayBean.getResponseCode());
				}
			} else if ("01".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.login_overdue));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "04f?" + responseTransBean.responseCode);
			}
		} catch (TimeOutException e) {
			UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.network_not_connected));
		} catch (MacCheckException e) {
			MeA.e("Initialization failed-2", e);
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			MeA.e("Initialization failed-2", e);
			UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,"055?"+ e.getMessage());
		}
	}


	/**
	 * Created on the main thread, so every step's message is handled there. Once initing is false,
	 * stray late messages are dropped.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
            if (!initing) { //如果用户已退出  就直接return
				return;
			}
			switch (msg.what) {
			case OPERATE_FAILED:
				String remark2=(String) msg.obj;
				showLink=true;
                initResultStatus(false, getString(R.string.init_failed, remark2));
                AppContext.setInitSuccess(InitializationMF.this, false);
                initing = false;
                break;
            case OPERATE_SUCCESS:
                initResultStatus(true, getString(R.string.init_success));
                AppContext.updateOrders = true;
                AppContext.setInitSuccess(InitializationMF.this, true);
                AppContext.setMeCurrDevizeType(InitializationMF.this, MeDevizeType.MF);
                initing = false;
                break;

            case SIGN_IN_FAILED_NEED_MK:
            	// After the count passes 3, queued need-MK messages are removed and the failure is
            	// reported as SIGN_IN_FAILED with "R1". That message is still handled because
            	// initing is unchanged at this point.
            	injectMkNum++;
            	if(injectMkNum>3){
            		handler.removeMessages(SIGN_IN_FAILED_NEED_MK);
            		Message	msg2=new Message();
   					msg2.what=SIGN_IN_FAILED;
   					msg2.obj="R1";
   					handler.sendMessage(msg2);
            	}else{
	            	// 通知检查设备，并作更新主密钥的处理
	    			redoUpdateArgs();
            	}
            	break;
            case SIGN_IN_FAILED:
            	String remark = (String) msg.obj;
                showLink = true;
                initResultStatus(false, getString(R.string.init_sign_in_failed, remark));
                AppContext.setInitSuccess(InitializationMF.this, false);
                initing = false;
                break;

            case SIGN_IN_SUCCESS:
                startProcessSignIn();
                break;
            case UPDATE_ARGS_FAILED:
            	String remark1 = (String) msg.obj;
                showLink = true;
                initResultStatus(false, getString(R.string.params_update_failed, remark1));
                // Besides showing the error, this clears the persisted update flag, stores the MF
                // Bluetooth device info and closes the device.
                AppContext.setUpdateArgsSucc(InitializationMF.this, false);
                AppContext.setInitSuccess(InitializationMF.this, false);
                initing = false;
                AppContext.setMeDeviceInfo(true, new MeDevizeInfo(MeDevizeType.MF, MeDevizeMode.BLUETOOTH), InitializationMF.this);
                closeDev();
                break;

            case UPDATE_ARGS_SUCCESS:
                // Persisting success means a later start goes straight to startSignIn.
                AppContext.setUpdateArgsSucc(InitializationMF.this, true);
                processUpdateArgs();
                break;
            }
        };
    };

	
	private void setupViews() {
		((ImageView)findViewById(com.jf.ocr.sdk.R.id.title)).setImageResource(R.drawable.mf60_face);
		
		initLabel = (TextView) findViewById(R.id.initialing_label);
		
		backBtn = (Button) findViewById(R.id.back);
		backBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Clearing the flag before finishing stops pending device callbacks and handler
				// messages from starting further steps.
				initing = false;
				finish();
			}
		});
	}

	/**
	 * Replaces the whole layout, so the title image, label and back button are looked up again;
	 * the new back button only finishes the activity.
	 */
	private void initResultStatus(boolean success, String retultStr) {
        initing = false;
		setContentView(R.layout.me_initialization_result_layout);
		((ImageView)findViewById(com.jf.ocr.sdk.R.id.title)).setImageResource(R.drawable.mf60_face);
		backBtn = (Button) findViewById(R.id.back);
		initLabel = (TextView) findViewById(R.id.initialing_label);
		initLabel.setText(retultStr);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
        		finish();
			}
		});
		if (!success) {
            boolean updateArgsSucc = showLink;
		}
	}

	private void closeDev() {
		// The device is closed on a worker thread and both callbacks ignore the outcome.
		Thread t = new Thread(){
			public void run(){
				AppContext.mfapi.MfcloseDevice(new CloseDeviceListener() {

					@Override
					public void onError(int errCode, String errDesc) {
					}

					@Override
					public void closeSucc() {
					}
				});
			}
		};
		t.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed; back clears initing before finishing, like the back button.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}

		if (KeyEvent.KEYCODE_BACK == keyCode ) {
			initing = false;
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE && resultCode == 904833) {
			MeA.i("data:"+data);
			// No data means no device was chosen: the failure is shown and the activity closes
			// shortly after.
			if (data == null) {
				initing = false;
				initResultStatus(false, getString(R.string.conn_bt_divice_tips));
				closeThisDelay();
			} else {
				// The link is checked again before starting; the returned sn is only logged.
				if (MeTools.checkBtLink(MeDevizeType.MF)) {
					String sn = data.getStringExtra("sn");
					MeA.i("onActivityResult...from BtSearch, sn:" + sn);
					startInit();
				} else {
					initResultStatus(false, getString(R.string.conn_bt_divice_tips));
					closeThisDelay();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	//延迟关闭Activity
	private void closeThisDelay() {
		// Posted as a Runnable rather than a message, so it runs even though initing is already
		// false.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 1000);
	}

	// 在密钥前16位后插入16个0
	private byte[] keyProcess(String key) {
		MeA.i("rawKey----MF----:"+key.length());
		String targetKey = "";
		String head = key.substring(0, 16);
		String zero = "0000000000000000";
		String tail = key.substring(16, key.length());
		targetKey = head + zero + tail;
		MeA.i("rawKey:"+targetKey.length());
		return MeTools.hexString2ByteArray(targetKey);
	}

	@Override
	protected void onDestroy() {
		// Drops the activity's handler reference when the activity is destroyed.
		handler = null;
		super.onDestroy();
	}
}
