/*
 * Runs terminal setup for a DL Bluetooth device in four stages. It fetches parameters and an
 * encrypted master key from the server, loads that key into the device, signs in with an ISO 8583
 * message to get PIN and MAC keys, loads those, and stores batch and trace numbers on the device.
 * Network calls run on plain background threads, while device calls report back through listener
 * callbacks, and each step posts a message code to the handler, which starts the next step or
 * shows the result screen. The initing flag is the shared stop signal, and the steps must run in
 * order because each reads fields the one before filled: encMasterMsg from updateArgs, and pinKey,
 * macKey and responseBatchNo from buildSigninData.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.dl;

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

import com.zaldalia.p27.lib.lefu.CloseDeviceListener;
import com.zaldalia.p27.lib.lefu.GetUserDataListener;
import com.zaldalia.p27.lib.lefu.LoadMacKeyListener;
import com.zaldalia.p27.lib.lefu.LoadMasterKeyListener;
import com.zaldalia.p27.lib.lefu.LoadPinKeyListener;
import com.zaldalia.p27.lib.lefu.SetUserDataListener;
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

public class InitializationDL extends Activity {

	/**
	 * 操作成功标志
	 */
	private static final int OPERATE_SUCCESS = 100;
	/**
	 * 操作失败标志
	 */
	private static final int OPERATE_FAILED = -100;
	/**
	 * 参数更新成功标志
	 */
	private static final int UPDATE_ARGS_SUCCESS = 1;
	/**
	 * 参数更新失败标志
	 */
	private static final int UPDATE_ARGS_FAILED = -1;
	/**
	 * 签到成功标志
	 */
	private static final int SIGN_IN_SUCCESS = 2;
	/**
	 * 签到失败标志
	 */
	private static final int SIGN_IN_FAILED = -2;

	/**
	 * Posted when a key load or the sign-in reply asks for the master key to be loaded again; the
	 * handler counts these in injectMkNum and re-runs the parameter update.
	 */
	private static final int SIGN_IN_FAILED_NEED_MK = -3;

	/**
	 * Encrypted master key text from a successful parameter update; injectMasterKey passes it
	 * through keyProcess, so it must be non-null and hold at least 16 characters.
	 */
	private String encMasterMsg;

	/**
	 * 重新签到的次数，默认值为1，超过3次则签到失败
	 */
	private int injectMkNum=1;
	private Button backBtn;
	private TextView initLabel;
	private boolean showLink;
	/**
	 * While true the flow may go on; once false the handler drops every message and the key-load
	 * success callbacks stop before the next step. The result screen, the back button and the back
	 * key all clear it.
	 */
	private boolean initing = true;
	/**
	 * Request code for the Bluetooth search screen; onActivityResult reacts only to results
	 * carrying it.
	 */
	public static final int REQUEST_CODE = 904830;

	/**
	 * Sent to the server by updateArgs and checked by processUpdateArgs: "1" goes straight to
	 * sign-in, anything else loads the master key first. redoUpdateArgs resets it to "0" before
	 * each retry.
	 */
	private String needUpdateMasterKey = "0";
	
	/**
	 * Created with the activity on its thread, so UI changes and the next device call happen there
	 * even when the message was posted from a background thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Late messages after the flow stopped or finished are ignored, so a slow callback
			// cannot replace the result screen.
			if (!initing) return;
			switch (msg.what) {

			case UPDATE_ARGS_FAILED :
				// Failures from updateArgs and injectMasterKey end here; besides marking both the
				// parameter update and setup as failed, this case stores a DL Bluetooth device
				// info and closes the device.
				String error = (String) msg.obj;
				showLink = true;
				
				initResultStatus(false,getString(R.string.params_update_failed, error));
				
				AppContext.setUpdateArgsSucc(InitializationDL.this, false);
				AppContext.setInitSuccess(InitializationDL.this, false);
				initing = false;
				AppContext.setMeDeviceInfo(true, new MeDevizeInfo(MeDevizeType.DL, MeDevizeMode.BLUETOOTH),InitializationDL.this);				
				closeDev();
				break;

			// Sign-in failures leave the saved parameter-update flag alone and do not close the
			// device, so a later start can skip straight to sign-in.
			case SIGN_IN_FAILED :
				String info = (String) msg.obj;
				showLink = true;
				initResultStatus(false,getString(R.string.init_sign_in_failed,info));
				
				AppContext.setInitSuccess(InitializationDL.this, false);
				initing = false;
				break;

			// Marking the update done lets a later startInit skip the network parameter fetch.
			case UPDATE_ARGS_SUCCESS :
				AppContext.setUpdateArgsSucc(InitializationDL.this, true);
				processUpdateArgs();
				break;

			// The sign-in reply has filled pinKey and macKey; the device key loads start from
			// here.
			case SIGN_IN_SUCCESS :
				startProcessSignIn();
				break;

			// Final step after the trace number is written: records success, sets the orders
			// refresh flag and saves DL as the current device type.
			case OPERATE_SUCCESS :
				initResultStatus(true,getString(R.string.init_success));
				AppContext.updateOrders = true;
				AppContext.setInitSuccess(InitializationDL.this, true);
				AppContext.setMeCurrDevizeType(InitializationDL.this, MeDevizeType.DL);
				initing = false;
				break;

			case OPERATE_FAILED :
				// Covers device write and read failures in the batch and trace steps and
				// exceptions thrown while starting a step.
				String _error = (String) msg.obj;
				showLink = true;
				initResultStatus(false,getString(R.string.init_failed,_error));
				AppContext.setInitSuccess(InitializationDL.this, false);
				initing = false;
				break;
				
			case SIGN_IN_FAILED_NEED_MK:
				// Trace with injectMkNum starting at 1: the first request makes it 2 and retries,
				// the second makes it 3 and retries, the third makes it 4 and becomes a sign-in
				// failure, so this path allows two retries.
				injectMkNum++;
				if(injectMkNum>3){
					// Clears any retry requests still queued before posting the single failure.
					handler.removeMessages(SIGN_IN_FAILED_NEED_MK);
					Message m = new Message();
					m.what = SIGN_IN_FAILED;
					m.obj = "R1";
					handler.sendMessage(m);	
				}else{
					redoUpdateArgs();
				}
				break;
				
			default :
				break;
			}

		};

	};
	/**
	 * Batch number from the sign-in reply; processBatchNo compares it with the stored batch to
	 * choose between a new batch and the next trace number.
	 */
	private String responseBatchNo;

	/**
	 * Logs the tag with the milliseconds elapsed since t, called at the end of each step for
	 * timing.
	 */
	private void timeAnalysis(String tag, long t) {
		MeA.i("  ============ ============  " + tag + "  " + (System.currentTimeMillis() - t));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The flow starts at once only when a DL Bluetooth link is up and a serial number is
		// known; otherwise the search screen opens and startInit waits for onActivityResult.
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.me_initialization_layout);
		setupViews();
		
		if (MeTools.checkBtLink(MeDevizeType.DL) && !"".equals(AppContext.getSn())) {
			startInit();
		} else{
			Intent it = new Intent(InitializationDL.this, BtSearchDL.class);
			it.putExtra("REQUEST_CODE", REQUEST_CODE);
			startActivityForResult(it, REQUEST_CODE);
		}
	}

	/**
	 * Entry into the flow. A pending parameter update runs on a new thread because updateArgs
	 * blocks on the server call; if the update already succeeded, sign-in starts on this thread.
	 */
	private void startInit(){
		try {
			if (!AppContext.isUpdateArgsSucc()) {
				new Thread () {
					@Override
					public void run() {
						updateArgs();
					}
				}.start();
			} else {
				startSignIn();
			}
		} catch(Exception e) {
			// Only exceptions thrown while starting the thread or startSignIn land here; errors
			// inside updateArgs are handled there.
			UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E07"));
		}
	}
	
	/**
	 * Retry path after a master-key request: reruns updateArgs on a new thread with the flag back
	 * at "0", so a good reply again leads to injectMasterKey.
	 */
	private void redoUpdateArgs(){
		new Thread () {
				@Override
				public void run() {
					needUpdateMasterKey = "0";
					updateArgs();
				}
			}.start();
	}

	/**
	 * to update args
	 */
	private void updateArgs() {
		// Blocks on the server call, so callers run it on a background thread. Response "00" saves
		// the master key and the terminal and store codes before signalling success; "01" to "05"
		// and each exception type map to their own message, any other code is shown after "01?",
		// and every path posts one message.
		long t_s=System.currentTimeMillis() ;
		MeA.i("  ============ ============   zhixingdao updateArgs+++++++ " );
		try {
			RequestUpdateParamBean req = new RequestUpdateParamBean();
			req.field5 = AppContext.getDevUniqueID();
			req.loginKey = AppContext.getLoginKey();
			req.macKey = AppContext.getMacKey();
			req.operatorCode = AppContext.getOperatorCode();
			req.setData(AppContext.getSn(),needUpdateMasterKey);
			MeA.i("debug-2"+req.toString());
			ResponseUpdateParamBean resp = new BusinessUpdateParamsImpl() .send(req);
			if ("00".equals(resp.responseCode)) {
				encMasterMsg = resp.masterKeyValue; 
				MeA.e("主密钥");
				// The terminal and store codes saved here go into the sign-in message in
				// buildSigninData.
				AppContext.setTerminalCode(InitializationDL.this,resp.terminalCode);
				AppContext.setStoreCode(InitializationDL.this,resp.shopCode);
				timeAnalysis("updateArgs+++++++  ", t_s);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_SUCCESS);
			} else if ("01".equals(resp.responseCode)) {
				timeAnalysis("updateArgs error+++++++  ", t_s);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.login_overdue));
			} else if ("02".equals(resp.responseCode)) {
				timeAnalysis("updateArgs error+++++++  ", t_s);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_request,getString(R.string.error_phone_mac)));
			}else if ("03".equals(resp.responseCode)) {
				timeAnalysis("updateArgs error+++++++  ", t_s);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_01));
			}else if ("04".equals(resp.responseCode)) {
				timeAnalysis("updateArgs error+++++++  ", t_s);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_02));
			}else if ("05".equals(resp.responseCode)) {
				timeAnalysis("updateArgs error+++++++  ", t_s);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_03));
			}  else {
				timeAnalysis("updateArgs error+++++++  ", t_s);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, "01?" + resp.responseCode);
			}
		} catch (TimeOutException toe) {
			timeAnalysis("updateArgs error+++++++  ", t_s);
			MeA.e("Initialization-1",toe);
			UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.network_not_connected));
		} catch(MacCheckException mce) {
			timeAnalysis("updateArgs error+++++++  ", t_s);
			MeA.e("Initialization-2",mce);
			// errorType 1 gets its own message; every other MAC check failure shares a second one.
			if(1 == mce.errorType) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			timeAnalysis("updateArgs error+++++++  ", t_s);
			MeA.e("Initialization-3",e);
			UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, ":E071");
		}
	}

	/**
	 * process update args response
	 */
	private void processUpdateArgs() {
		// With needUpdateMasterKey at "0" this takes the injectMasterKey branch, whose success
		// callback then calls startSignIn.
		try {
			if ("1".equals(needUpdateMasterKey)) {
				startSignIn();
			} else {
				injectMasterKey();
			}
		} catch(Exception e) {
			UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E08"));
		}
	}

	/**
	 * Wraps processSignIn so an exception while starting the device call becomes an OPERATE_FAILED
	 * result instead of escaping the handler.
	 */
	private void startProcessSignIn(){
		try {
			processSignIn();
		} catch(Exception e) {
			UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E09"));
		}
	}
	
	private String macKey;
	private String pinKey;
	/**
	 * to process sign in
	 */
	protected void processSignIn() {
		// First working-key load; macKey comes from buildSigninData, so this must follow a
		// successful sign-in reply. Success moves on to injectPinkey unless the flow was stopped
		// meanwhile.
		MeA.i("  ============ ============   zhixingdao processSignIn " );
		byte[] keyByteData = keyProcess(macKey); 
		AppContext.dlController.loadMacKey((byte)0x00, keyByteData, new LoadMacKeyListener(){
			final long temp = System.currentTimeMillis() ;
			@Override
			public void onLoadMacKeySucc() {
				timeAnalysis("loadMacKey    onLoadMacKeySucc ", temp);
				MeA.i("导入mac密钥成功");
				if (!initing) return;
				injectPinkey();
			}

			@Override
			public void onError(int errCode, String errDesc) {
				timeAnalysis("loadMacKey    onError ", temp);
				MeA.i("导入mac密钥失败:"+errCode+","+errDesc);
				
				// Three specific device error codes send the flow back to re-fetch and reload the
				// master key, counted in the handler; any other code ends sign-in with the code
				// appended to the message.
				if(51717 == errCode || 51714 == errCode||36357 == errCode){
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
				}else{
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_call_dev, ":E10#") + errCode);
				}
			}
		});
	}
	
	/**
	 * Second working-key load, same pattern with pinKey; success moves on to processBatchNo, and
	 * the same three error codes ask for a master-key reload.
	 */
	protected void injectPinkey() {
		MeA.i("  ============ ============   zhixingdao injectPinkey " );
		byte[] keyByteData = keyProcess(pinKey); 
		AppContext.dlController.loadPinKey((byte)0x00, keyByteData, new LoadPinKeyListener() {
			long temp = System.currentTimeMillis() ;
			@Override
			public void onLoadPinKeySucc() {
				timeAnalysis("loadPinKey onLoadPinKeySucc ", temp);
				MeA.i("导入Pin密钥成功");
				if (!initing) return;
				processBatchNo();
			}
			@Override
			public void onError(int errCode, String errDesc) {
				timeAnalysis("loadPinKey onError ", temp);
				MeA.i("导入Pin密钥失败:"+errCode+","+errDesc);
				if(51717 == errCode || 51714 == errCode||36357 == errCode){
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
				}else{
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_call_dev, ":E11#") + errCode);
				}
			}
		});
	}

	/**
	 * A new batch from the server resets the trace to "000001" and writes the batch, then the
	 * trace. The same batch increments the stored trace, for example "000041" parses to 41 and 42
	 * goes to formatSystemTrackingNo, and only the trace is written. AppContext.batchNo was set by
	 * startSignIn.
	 */
	public void processBatchNo() {
		if (!AppContext.batchNo.equals(responseBatchNo)) {
			AppContext.systemTrackingNumber = "000001";
			AppContext.batchNo = responseBatchNo;
			writeBatchNo(responseBatchNo);
		} else {
			AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber)+1);
			writeSystemNo(AppContext.systemTrackingNumber);
		}
	}

	/**
	 * Writes the batch to user-data index 0 with 6000 as the last argument; the trace write starts
	 * only from its success callback, so the two writes run one after the other.
	 */
	private void writeBatchNo(String batchNo) {
		MeA.i("  ============ ============   zhixingdao writeBatchNo " );
		AppContext.dlController.setUserData(0, batchNo, new SetUserDataListener() {
			long temp = System.currentTimeMillis() ;
			@Override
			public void onSetUserDataSucc() {
				timeAnalysis("setUserData  onSetUserDataSucc ", temp);
				MeA.i("保存批次号成功");
				writeSystemNo(AppContext.systemTrackingNumber);
			}
			@Override
			public void onError(int errCode, String errDesc) {
				timeAnalysis("setUserData  onError ", temp);
				MeA.i("12保存流水号失败errCode:"+errCode+",errDesc:"+errDesc);
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E14#") + errCode);
			}
		}, 60 * 100);
	}

	/**
	 * Writes the trace to user-data index 1; success is the last step and posts OPERATE_SUCCESS,
	 * and a failure posts OPERATE_FAILED with the device's error code.
	 */
	private void writeSystemNo(String systemNo) {
		MeA.i("  ============ ============   zhixingdao writeSystemNo " );
		AppContext.dlController.setUserData(1, systemNo, new SetUserDataListener() {
			long temp = System.currentTimeMillis() ;
			@Override
			public void onSetUserDataSucc() {
				timeAnalysis("setUserData onSetUserDataSucc 1111 ", temp);
				MeA.i("1保存流水号成功");
				UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
			}
			@Override
			public void onError(int errCode, String errDesc) {
				timeAnalysis("setUserData onError 1111 ", temp);
				MeA.i("保存批次号失败errCode:"+errCode+",errDesc:"+errDesc);
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E13#") + errCode);
			}
		}, 60 * 100);
	}

	/**
	 * Loads the encrypted master key from updateArgs; success continues to startSignIn unless
	 * stopped, and failure goes through UPDATE_ARGS_FAILED, which also closes the device.
	 */
	public void injectMasterKey() {
		MeA.i("  ============ ============   zhixingdao loadMasterKey " );
		byte[] keyByteData = keyProcess(encMasterMsg);
		AppContext.dlController.loadMasterKey((byte)0x00, keyByteData, new LoadMasterKeyListener() {
			long temp = System.currentTimeMillis() ;
			@Override
			public void onLoadMasterKeySucc() {
        		timeAnalysis("loadMasterKey onLoadMasterKeySucc ", temp);
				if (!initing) return;
				startSignIn();
			}

			@Override
			public void onError(int errCode, String errDesc) {
				timeAnalysis("loadMasterKey onError ", temp);
				MeA.i("下载主密钥失败:"+errCode+","+errDesc);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_call_dev, ":E15#") + errCode);
			}
		});
	}

	/**
	 * Reads user-data index 0 and splits it in half, the first half as batch and the second as
	 * trace. An empty read falls back to "000001000001": length 12 splits at 6 into "000001" and
	 * "000001". The network sign-in then runs on a new thread.
	 */
	private void startSignIn() {
		MeA.i("  ============ ============   zhixingdao startSignIn " );
		AppContext.dlController.getUserData(0, new GetUserDataListener() {
			long temp = System.currentTimeMillis() ;
			@Override
			public void onGetUserDataSucc(String strData) {
				timeAnalysis("getUserData onGetUserDataSucc ", temp);
				MeA.i("读取批次号流水号成功"+strData);
				if (TextUtils.isEmpty(strData)) { 
					strData = "000001000001"; 
				}
				final int indexNo = strData.length()/2;
				AppContext.batchNo = strData.substring(0, indexNo);
				AppContext.systemTrackingNumber = strData.substring(indexNo, strData.length());
				new Thread() {
					public void run() {
						MeA.i("debug-6" );
						if (!initing) return;
						buildSigninData();
					};
				}.start();
			}
			@Override
			public void onError(int errCode, String errDesc) {
				timeAnalysis("getUserData onError ", temp);
				MeA.i("读取批次号失败errCode:"+errCode+",errDesc:"+errDesc);
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E16#") + errCode);
			}
		}, 60 * 100);
	}
	
	/**
	 * Sends the ISO 8583 sign-in request with the current trace, batch, terminal and store codes,
	 * blocking, so it runs on its own thread. On success the switching data is split in half, for
	 * example 64 characters give a 32-character pinKey from the front and a 32-character macKey
	 * from the back, and each half then needs at least 16 characters for keyProcess.
	 */
	public void buildSigninData() {
		MeA.i("  ============ ============   zhixingdao buildSigninData+++++++ " );
		long t_s=System.currentTimeMillis() ;
		
		try {
			ExtendPayBean extPayBean = new ExtendPayBean();
			UnionPayBean union = new UnionPayBean();
			extPayBean.setTransType(TransType.SIGN_IN); // 签到
			union.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			union.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			union.setCardAcceptorId(AppContext.getStoreCode());
			union.setMsgTypeCode("00");
			union.setBatchNo(AppContext.batchNo);
			union.setNetMngInfoCode("001");
			union.setOperator("01 ");
			extPayBean.setUnionPayBean(union);
			byte[] _8583_byte = PosMessageEncoder.encoding(extPayBean, null);
			BusinessTransImpl business = new BusinessTransImpl();
			RequestTransBean req = new RequestTransBean();
			req.field5 = AppContext.getDevUniqueID();
			req.loginKey = AppContext.getLoginKey();
			req.macKey = AppContext.getMacKey();
			req.operatorCode = AppContext.getOperatorCode();
			req.setData(_8583_byte);
			ResponseTransBean resp =  business.send(req);
			if ("00".equals(resp.responseCode)) {
				byte[] unionPayDataMsg = resp.msg8583;
				MeA.i("resData:"+ISO8583Utile.bytesToHexString(unionPayDataMsg));
				UnionPayBean bean = PosMessageDecoder .decoding(unionPayDataMsg, null);
				if ("00".equals(bean.getResponseCode())) {
					responseBatchNo = bean.getBatchNo();
					String switchData = bean.getSwitchingData();
					MeA.i("switchData length:"+switchData.length());
					int indexNo = switchData.length() / 2;
					pinKey = switchData.substring(0, indexNo).toString();
					macKey = switchData.substring(indexNo, switchData.length());
					MeA.i("pinKey--"+pinKey.length()+"---macKey---"+ macKey.length());
					timeAnalysis("buildSigninData+++++++ ", t_s);
					UIHelper.sendMsgToHandler(handler, SIGN_IN_SUCCESS);
				}  else if ("97".equals(bean.getResponseCode()) || "96".equals(bean.getResponseCode())) {
					timeAnalysis("buildSigninData error +++++++ ", t_s);
					if(injectMkNum == 3){
						UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.bind_dev_delay10));
					}else{
						UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);// 下载主密钥
					}
				} else if ("03".equals(bean.getResponseCode())) {
					timeAnalysis("buildSigninData error +++++++ ", t_s);
					// Clears the saved update success so the next startInit fetches parameters
					// again before signing in.
					AppContext.setUpdateArgsSucc(this, false);
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.init_sign_in_err_03));
				} else {
					timeAnalysis("buildSigninData error +++++++ ", t_s);
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "033?" + bean.getResponseCode()); 
				}
			} else if ("01".equals(resp.responseCode)) { 
				timeAnalysis("buildSigninData error +++++++ ", t_s);
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,getString(R.string.login_overdue));
			} else {
				timeAnalysis("buildSigninData error +++++++ ", t_s);
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "04f?" + resp.responseCode);
			}
		} catch (TimeOutException toe) {
			timeAnalysis("buildSigninData error +++++++ ", t_s);
			UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.network_not_connected));
		} catch(MacCheckException mce) {
			timeAnalysis("buildSigninData error +++++++ ", t_s);
			MeA.e("Initialization failed-2",mce);
			if(1 == mce.errorType) {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			timeAnalysis("buildSigninData error +++++++ ", t_s);
			MeA.e("Initialization failed-2",e);
			UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "055?"+e.getMessage());
		} 
	}
	
	/**
	 * The back button clears initing before finishing, so callbacks and messages still on their
	 * way stop the flow.
	 */
	private void setupViews() {	
		((ImageView)findViewById(com.jf.ocr.sdk.R.id.title)).setImageResource(R.drawable.p27_face);
		initLabel = (TextView)findViewById(R.id.initialing_label);
		backBtn = (Button)findViewById(R.id.back);
        backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initing = false;	
				finish();
			}
        });
	}
	
	/**
	 * Swapping the layout replaces the views, so both view fields are looked up again; this back
	 * button only finishes, since initing is already false.
	 */
	private void initResultStatus(boolean status, String information) {
		initing = false;
		setContentView(R.layout.me_initialization_result_layout);
		
		((ImageView)findViewById(com.jf.ocr.sdk.R.id.title)).setImageResource(R.drawable.p27_face);
		backBtn = (Button)findViewById(R.id.back);
		initLabel = (TextView)findViewById(R.id.initialing_label);
		initLabel.setText(information);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
        });
	}
	
	/**
	 * The close callback is empty; nothing waits for the device to close.
	 */
	private void closeDev() {
		AppContext.dlController.closeDevice(new CloseDeviceListener() {
			
			@Override
			public void closeSucc() {
			}
		});
	}
	
	/**
	 * Volume keys are consumed and ignored; the back key stops the flow the same way the back
	 * button does.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			
			initing = false;
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only on a search-screen result with code 906666. A missing intent or a link still
		// down shows the connection hint and closes after a delay; otherwise the flow starts.
		if (requestCode == REQUEST_CODE && resultCode == 906666) {
			MeA.i("data:"+data);
			if (data == null) {
				initing = false;
				initResultStatus(false, getString(R.string.conn_bt_divice_tips));
				closeThisDelay();
			} else {
				if (!MeTools.checkBtLink(MeDevizeType.DL)) {
					initResultStatus(false, getString(R.string.conn_bt_divice_tips));
					closeThisDelay();
				} else {
					MeA.i("onActivityResult...from BtSearch, sn:"+data.getStringExtra("sn"));
					startInit();
				}
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Finishes the activity 1000 ms later through the handler, so the hint stays visible until
	 * then.
	 */
	private void closeThisDelay() {
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				finish();
			}
		}, 1000);
	}
	
	/**
	 * Inserts sixteen '0' characters after the first 16 of the key before conversion; a
	 * 32-character key becomes 48, with its first 16, then the zeros, then its last 16. A null key
	 * or one shorter than 16 characters throws.
	 */
	private byte[] keyProcess(String rawKey) {
		rawKey = rawKey.substring(0, 16) + "0000000000000000" + rawKey.substring(16, rawKey.length());
		MeA.i("rawKey length:" + rawKey.length());
		return MeTools.hexString2ByteArray(rawKey);
	}
	
	@Override
	protected void onPause() {
		// Holds the calling thread for 1000 ms before the base class pauses.
		try {
			new Thread();
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Drops the handler reference before the base teardown.
		if (handler != null) {
			handler = null;
		}
		
		super.onDestroy();
	}
	
}
