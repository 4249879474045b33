/*
 * Runs a card purchase on this screen. A worker thread builds an ISO 8583 purchase message from
 * card data kept in AppContext, sends it, decodes the reply and posts an outcome code to a
 * main-thread Handler, which updates the UI, talks to the QPOS device and opens the next screen. A
 * host code of C1 or C2 pauses the trade: TransCardHolderVerify collects cardholder data into
 * dataContainer, then a follow-up identity request is sent. For IC cards a success is first
 * reported to the device, whose callbacks build signature IC data and post START_SIGN to open
 * QPSign. Message MACs come from the device: generateMacWithPos asks QPOS and polls for the value
 * that onRequestCalculateMac stores. The sending flag, the response fields and a 60 s countdown
 * are shared between the worker threads, the device callbacks and the handler.
 */
package com.rennemex.kdbib.mobile.qpos;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dspread.xpos.QPOSService;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.kdbib.mobile.client.business.BusinessKcAccountImol;
import com.rennemex.kdbib.mobile.client.business.BusinessTransImpl;
import com.rennemex.kdbib.mobile.client.core1.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvModel;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvTools;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.kdbib.mobile.ui.common.TransCardHolderVerify;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.kdbib.mobile.utils.vo.DataContainer;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.dornenex.pos.listener.PBOCStopListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 交易进度条
 * 
 */
public class QPkcTrading extends BasicActivity implements View.OnClickListener,
		InteractWithPos {
	/**
	 * 开始签名
	 */
	private static final int START_SIGN = 300;
	/**
	 * 继续交易
	 */
	private static final int TRADE_CONTINUE = 60;
	/**
	 * 暂停交易
	 */
	private static final int TRADE_PAUSE = 50;
	/**
	 * 交易失败，仅显示失败状态
	 */
	private static final int TRADE_AFTER_FAILED = -101;
	/**
	 * 交易成功
	 */
	private static final int TRADE_SUCCESS = 100;

	/**
	 * 交易失败
	 */
	private static final int TRADE_FAILED = -100;

	/**
	 * 超时错误
	 */
	private static final int TIME_OUT = -200;
	/**
	 * 手机MAC校验异常错误
	 */
	private static final int MAC_ERROR_PHONE = -600;
	/**
	 * 8583MAC校验异常错误
	 */
	private static final int MAC_ERROR_MSG8583 = -700;

	/**
	 * Built with the no-argument Handler constructor during activity creation, so it runs on the
	 * main looper; worker threads and device callbacks reach the UI only by posting these codes
	 * through UIHelper.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Any posted outcome ends the in-flight phase first, so the back key leaves the screen
			// again whatever case follows.
			sending = false;
			switch (msg.what) {
			case TRADE_CONTINUE:
				// onActivityResult posts TRADE_CONTINUE with 1024 when the verify screen asks for
				// a new check code; that path resends with the re-request process code instead of
				// the collected data.
				if (msg.arg1 == 1024) {
					reReqVerifyCode();
				} else {
					continueTrade();
				}
				break;
			case TRADE_SUCCESS:
				tradeSuccessProcess();
				break;

			case TRADE_AFTER_FAILED:
				tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
				break;
			case TRADE_FAILED:
				tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
				break;
			case TIME_OUT:
				tradeFailedStatus(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				break;
			case START_SIGN:
				beginSignProcess();
				break;
			case TRADE_PAUSE:
				tradePause();
				// remeberData must run before startInputData, because startInputData may overwrite
				// the process code that remeberData sets.
				UnionPayBean unionPayBean = (UnionPayBean) msg.obj;
				remeberData(unionPayBean);
				startInputData(unionPayBean);
				break;
			case MAC_ERROR_PHONE:
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			default:
				break;
			}
		};
	};

	private ImageView transactionResult;
	private TextView tradeTitle;

	private RelativeLayout contentRL;
	private Button swipeContinue;
	private TextView countDownLabel;
	private TextView second;

	private TextView secondLabel;

	// 失败才有
	private TextView failLabel;
	private TextView failReason;

	/**
	 * Last host ISO 8583 response code, written by the worker thread and read on the main thread
	 * by startInputData; it starts as "99" until a reply is decoded.
	 */
	private String responseCode = "99";

	// 倒计时
	private MyCountDown mc;

	/**
	 * True while a host request is in flight; it blocks the back key and makes the countdown's
	 * onFinish leave the failure display to the request thread.
	 */
	private boolean sending = true;

	/**
	 * Registered with the device in onResume; most callbacks are empty, and the ones with bodies
	 * answer device prompts or carry the post-transaction IC data to the signing step.
	 */
	private QPOSService.QPOSServiceListener initlistener=new MyQPOSServiceListener();
	class MyQPOSServiceListener implements QPOSService.QPOSServiceListener{

		@Override
		public void onRequestWaitingUser() {

		}

		@Override
		public void onQposIdResult(Hashtable<String, String> hashtable) {

		}

		@Override
		public void onQposInfoResult(Hashtable<String, String> posInfoData) {

		}

		@Override
		public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {

		}

		@Override
		public void onRequestSelectEmvApp(ArrayList<String> appList) {
			// Always picks the first EMV application offered.
			AppContext.qpos.selectEmvApp(0);
		}

		@Override
		public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {

		}

		@Override
		public void onRequestIsServerConnected() {
			AppContext.qpos.isServerConnected(true);
		}

		@Override
		public void onRequestOnlineProcess(String tlv) {

		}

		@Override
		public void onRequestTime() {
			// Sends the phone's local time as 14 digits: year, month, day, hour, minute and
			// second.
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyyMMddHHmmss");
			Calendar c = Calendar.getInstance();
			String terminalTime = dateFormat.format(c.getTime());
			AppContext.qpos.sendTime(terminalTime);
		}

		@Override
		public void onRequestDisplay(QPOSService.Display displayMsg) {

		}

		@Override
		public void onGetPosComm(int mod, String amount, String posid) {

		}

		@Override
		public void onPinKey_TDES_Result(String pinBlock) {

		}

		@Override
		public void onUpdateMasterKeyResult(boolean arg0, Hashtable<String, String> arg1) {

		}

		@Override
		public void onEmvICCExceptionData(String tlv) {

		}

		@Override
		public void onRequestCalculateMac(String calMac) {
			String result=QPOSUtil.byteArray2Hex(QPOSUtil.bcd2asc(QPOSUtil.HexStringToByteArray(calMac)));
			// Only the first 8 hex characters are kept; generateMacWithPos polls oldMac to notice
			// that the device has answered.
			oldMac=calMac.substring(0,8);
		}

		@Override
		public void onRequestSetAmount() {
			// Leading zeros are stripped before the amount goes to the device, so "000000001000"
			// becomes "1000"; 156 is the same ISO 4217 currency code that sendTradeData puts in
			// the host request.
			String amount= AppContext.amount.replaceAll("^(0+)", "");
			AppContext.qpos.setAmount(amount,"","156", QPOSService.TransactionType.GOODS);
		}

		@Override
		public void onReturnReversalData(String tlv) {
			// A TLV that does not parse as hex ends the trade with a device error; otherwise the
			// signature IC data is built from AppContext.field55 rather than from this TLV.
			if (QPOSUtil.HexStringToByteArray(tlv) == null) {
				UIHelper.sendMsgToHandler(
						handler,
						TRADE_AFTER_FAILED,
						getString(R.string.error_call_dev, ":E531"
								+ "") + getString(R.string.error_conform_order));
			} else {
				TCvalue=AppContext.field55;
				field55ForSign = makeSignIC55();
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			}
		}

		@Override
		public void onReturnGetPinResult(Hashtable<String, String> result) {

		}

		@Override
		public void onConfirmAmountResult(boolean arg0) {

		}

		@Override
		public void onSetParamsResult(boolean arg0, Hashtable<String, Object> arg1) {

		}

		@Override
		public void onGetInputAmountResult(boolean arg0, String arg1) {

		}

		@Override
		public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {

		}

		@Override
		public void onReturnPowerOffNFCResult(boolean arg0) {

		}

		@Override
		public void onReturnPowerOnNFCResult(boolean arg0, String arg1, String arg2, int arg3) {

		}

		@Override
		public void onCbcMacResult(String arg0) {

		}

		@Override
		public void onReadBusinessCardResult(boolean arg0, String arg1) {

		}

		@Override
		public void onWriteBusinessCardResult(boolean arg0) {

		}

		@Override
		public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult arg0) {

		}

		@Override
		public void onLcdShowCustomDisplay(boolean arg0) {

		}

		@Override
		public void onGetCardNoResult(String arg0) {

		}

		@Override
		public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult arg0) {

		}

		@Override
		public void onRequestSetPin() {
			AppContext.qpos.sendPin("000000");
		}

		@Override
		public void onReturnSetMasterKeyResult(boolean arg0) {

		}

		@Override
		public void onReturnSetSleepTimeResult(boolean arg0) {

		}

		@Override
		public void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3) {

		}

		@Override
		public void onReturnPowerOffIccResult(boolean arg0) {

		}

		@Override
		public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> arg0) {

		}

		@Override
		public void onReturnDownloadRsaPublicKey(HashMap<String, String> arg0) {

		}

		@Override
		public void onReturnApduResult(boolean arg0, String arg1, int arg2) {

		}

		@Override
		public void onReturnCustomConfigResult(boolean isSuccess, String result) {

		}

		@Override
		public void onReturniccCashBack(Hashtable<String, String> arg0) {

		}

		@Override
		public void onRequestFinalConfirm() {
			AppContext.qpos.finalConfirm(true);
		}

		@Override
		public void onError(QPOSService.Error errState) {

		}

		@Override
		public void onBluetoothBonding() {

		}

		@Override
		public void onBluetoothBonded() {

		}

		@Override
		public void onBluetoothBondFailed() {

		}

		@Override
		public void onBluetoothBondTimeout() {

		}

		@Override
		public void onRequestBatchData(String tlv) {
			// Unparsable batch data still goes on to signing, and beginSignProcess then falls back
			// to AppContext.field55 because field55ForSign stays empty.
			if(QPOSUtil.HexStringToByteArray(tlv)== null){
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			}else{
				// makeSignIC55 reads TCvalue, so it must be set before the call.
				TCvalue=tlv;
				field55ForSign = makeSignIC55();
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			}
		}

		@Override
		public void onRequestQposConnected() {

		}

		@Override
		public void onRequestQposDisconnected() {

		}

		@Override
		public void onRequestTransactionLog(String s) {

		}

		@Override
		public void onRequestSignatureResult(byte[] arg0) {

		}

		@Override
		public void onRequestNoQposDetected() {

		}
	}

	/**
	 * Host error code shown by tradeFailedStatus when no message text is passed.
	 */
	private String transErrCode;

	/**
	 * IC data returned by the host; tradeSuccessProcess forwards it to the device.
	 */
	private String ICSystemRelated;
	/**
	 * Settlement date and retrieval reference number form the uniqueSrc extra passed to QPSign.
	 */
	private String dateSettlement;
	private String retrievalReferenceNumber;
	/**
	 * TLV source parsed by makeSignIC55; field55ForSign holds its output for QPSign.
	 */
	private String TCvalue;
	private String field55ForSign;

	/**
	 * mac is the value generateMacWithPos last returned, and oldMac is the latest one from the
	 * device; a new answer is detected when the two differ.
	 */
	private String mac=null;
	private String oldMac=null;
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		// Views are bound before startBusiness, because startBusiness can call tradeFailedStatus
		// right away.
		setContentView(R.layout.transaction_layout);
		setupView();
		startBusiness();
		// This replaces the field's container; nothing reads it until a posted message is handled
		// on the main looper after onCreate returns.
		dataContainer = new DataContainer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on every resume so that device callbacks reach this screen's listener.
		AppContext.qpos.initListener(initlistener);
	}

	/**
	 * Checks the network first and then the Bluetooth device link; if either check fails the
	 * failure is shown without starting the timer or the request thread.
	 */
	private void startBusiness() {
		if (Tools.isNetAvail(QPkcTrading.this)) {
			if (Tools.checkBtLink(DevizeType.Qpos)) {
				// 60 s timeout with 1 s ticks. On expiry onFinish shows the timeout failure unless
				// the request thread is still running.
				mc = new MyCountDown(60000, 1000);
				mc.start();
				sending = true;
				new Thread() {
					public void run() {
						try {
							sendTradeData();
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
									":E45");
						}
					}

				}.start();
			} else {
				tradeFailedStatus(getString(R.string.device_out));
			}
		} else {
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	/**
	 * Runs on the worker thread, so it must talk to the UI only through handler messages; each
	 * branch of the reply handling posts exactly one outcome code.
	 */
	private void sendTradeData() {
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();
		extendPayBean.setTransType(TransType.PURCHASE);

		unionPayBean.setProcessCode("000000");
		unionPayBean.setAmount(AppContext.amount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		// For a magnetic card, a PIN block that is neither empty nor the all-F string adds the PIN
		// with entry mode 021; otherwise mode 022 is sent without a PIN.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			if (!"FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock) && !TextUtils.isEmpty(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			} else {
				unionPayBean.setPosEntryModeCode("022");
			}
		} else if("IC_CARD".equals(AppContext.cardType)) {
			// The IC branch tests only for the all-F value: that value gives mode 052 with no PIN,
			// and any other value is sent as a PIN with mode 051.
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("052");
			} else {
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
			// PAN, expiry, card sequence number and the IC data field are set only for IC cards;
			// any other card type sends just the common fields below.
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setDateExpiration(AppContext.validity);
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);

			unionPayBean.setICSystemRelated(AppContext.field55);
			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
		}


		// Fields common to every card type, including track 2 data and the terminal and store
		// codes.
		unionPayBean.setPosConditionCode("00");
		unionPayBean.setTrack2(AppContext.track2Data);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setCurrencyCode("156");
		unionPayBean.setMsgTypeCode("22");
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setOperator("01 ");
		unionPayBean.setCustomField632(AppContext.getLocateData());
		extendPayBean.setUnionPayBean(unionPayBean);
		try {
			// The encoder receives this activity as its InteractWithPos, so generateMacWithPos can
			// be called from inside it, blocking this worker thread while the device computes the
			// MAC.
			byte[] data = PosMessageEncoder.encoding(extendPayBean, this);
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(data);
			// 发包
			BusinessTransImpl businessImpl = new BusinessTransImpl();
			// timeTrace ends up holding the round trip of send in milliseconds.
			AppContext.timeTrace = System.currentTimeMillis();
			ResponseTransBean resp = businessImpl.send(requestTransBean);
			AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;

			// Two levels of codes: resp.responseCode belongs to the phone-to-server layer, and the
			// decoded 8583 responseCode is the host's answer to the purchase.
			if ("00".equals(resp.responseCode)) {
				UnionPayBean unionpayBeanRet = PosMessageDecoder.decoding(resp.msg8583, this);
				responseCode = unionpayBeanRet.responseCode;
				ICSystemRelated = unionpayBeanRet.ICSystemRelated;
				// "00" is success, C1 and C2 ask for cardholder verification, and every other code
				// is a failure.
				if ("00".equals(responseCode)) {

					// 保存结算信息
					AppContext.TXisNeedrf=true;
					dateSettlement = unionpayBeanRet.getDateSettlement();
					// A null settlement date or reference number is replaced by a fixed string, so
					// the uniqueSrc built in beginSignProcess never contains the text null.
					dateSettlement = dateSettlement == null ? "1111"
							: dateSettlement;
					retrievalReferenceNumber = unionpayBeanRet.getRetrievalReferenceNumber();
					retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757"
							: retrievalReferenceNumber;
					UIHelper.sendMsgToHandler(handler,TRADE_SUCCESS);
				} else if ("C1".equals(responseCode)
						|| "C2".equals(responseCode)) {
					UIHelper.sendMsgToHandler(handler,TRADE_PAUSE,	unionpayBeanRet);

				} else {
					// Without a host error message the code is looked up in msgCodeMap; otherwise
					// the hex errMsg is turned into a string and looked up in transErrMsgMap,
					// falling back to msgCodeMap when that lookup gives nothing.
					if (TextUtils.isEmpty(unionpayBeanRet.errMsg)) {
						transErrCode = responseCode;
						String errMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
						UIHelper.sendMsgToHandler(handler,	TRADE_FAILED, errMsg);
					} else {
						transErrCode = Tools.convertHexToString(unionpayBeanRet.errMsg);
						String encodeMsg = AppContext.transErrMsgMap.get(transErrCode);
						if (TextUtils.isEmpty(encodeMsg)) {
							encodeMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
						}

						UIHelper.sendMsgToHandler(handler, TRADE_FAILED, encodeMsg);

					}
				}
			} else if ("01".equals(resp.responseCode)
					|| "02".equals(resp.responseCode)) {
				// Server-layer codes 01 and 02 are both shown as a phone MAC error.
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
		} catch (TimeOutException timeOut) {
			// A timeout posts TIME_OUT, which shows the network timeout text without resetting the
			// IC device.
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			// errorType 1 is reported as a phone MAC error; any other value as an 8583 MAC error.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}


	/**
	 * Marks orders for refresh, hands the signing data to QPSign and closes this screen.
	 */
	private void beginSignProcess() {
		AppContext.updateOrders = true;
		Intent intent = new Intent(QPkcTrading.this, QPSign.class);
		if ("IC_CARD".equals(AppContext.cardType)) {
			// field55ForSign is empty when makeSignIC55 failed or never ran; the raw
			// AppContext.field55 is sent instead.
			if (TextUtils.isEmpty(field55ForSign)) {
				intent.putExtra("field55ForSign", AppContext.field55);
			} else {
				intent.putExtra("field55ForSign", field55ForSign);
			}
		}
		// For example, a settlement date "0612" and reference "123456789012" give a 16-character
		// uniqueSrc of "0612123456789012".
		intent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
		intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		// The timer is cancelled before finish so that onFinish cannot update a closed screen.
		if (mc != null) {
			mc.cancel();
		}
		startActivity(intent);
		finish();
	}

	/**
	 * Magnetic cards go straight to signing. For IC cards the host result is sent to the device,
	 * and signing then starts from onRequestBatchData or onReturnReversalData.
	 */
	private void tradeSuccessProcess() {
		if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread() {
				public void run() {
					try {
						// Prefixes a fixed hex TLV element to the host's IC data before sending it
						// to the device.
						String script = "8A023030" + ICSystemRelated;
						AppContext.qpos.sendOnlineProcessResult(script);
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, START_SIGN);
					}
				}
			}.start();
		} else {
			beginSignProcess();
		}
	}

	/**
	 * 交易失败，直接调用此方法
	 */
	private void tradeFailedProcess(String errStr) {
		// For IC cards the device is reset on a separate thread. If the reset throws, a
		// TRADE_AFTER_FAILED message later replaces the shown reason with the generic transaction
		// error.
		if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread() {
				public void run() {
					try {
						AppContext.qpos.resetPosStatus();
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(
								handler,
								TRADE_AFTER_FAILED,
								getString(R.string.transaction_error)
										+ "");
					}
				}
			}.start();
		}
		// The failure screen is shown at once, without waiting for the device reset.
		sending = false;
		tradeFailedStatus(errStr);
		if(mc != null) {
			mc.cancel();
		}
	}

	private void onlineProcessSucc(PBOCOnlineData tlv){
		AppContext.landiMPOS.onlineDataProcess(tlv, new PBOCOnlineDataProcessListener() {

			@Override
			public void onPBOCOnlineDataProcess(OnlineDataProcessResult td) {
				byte[] replyBytes=td.getICCardData();
				if (replyBytes == null) {
					UIHelper.sendMsgToHandler(handler, START_SIGN);
				}else{
					TCvalue=ISO8583Utile.bytesToHexString(replyBytes);
					field55ForSign=makeSignIC55();
					AppContext.landiMPOS.PBOCStop(new PBOCStopListener() {
						@Override
						public void onError(int errorCode, String errorMessage) {
							UIHelper.sendMsgToHandler(handler, START_SIGN);
						}

						@Override
						public void onPBOCStopSuccess() {
							UIHelper.sendMsgToHandler(handler, START_SIGN);
						}
					});
				}
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,getString(R.string.error_call_dev, ":E52#") + errorCode + getString(R.string.error_conform_order));
			}

		});
	}

	/**
	 * Rebuilds a reduced IC field for the receipt by taking five EMV tags from TCvalue and joining
	 * them with fixed tag and length headers, plus the card sequence number.
	 */
	private String makeSignIC55(){
		String msg="";
		try {

			Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);
			String cryptogram = tlvmap.get("9F26").getValue();
			String tvr = tlvmap.get("95").getValue();
			// The card sequence number is padded to width 4 by StringFillLeftZero to fit the
			// 02-byte length of tag 5F34.
			String panSerial = ISO8583Utile.StringFillLeftZero(AppContext.panSerial,4);
			String atc = tlvmap.get("9F36").getValue();
			String aip = tlvmap.get("82").getValue();
			String recognitionCode = tlvmap.get("9F37").getValue();
			// If TCvalue does not parse or any of the five tags is missing, the exception is
			// caught and an empty string is returned.
			msg = "9F2608"+cryptogram+"9505"+tvr+"5F3402"+panSerial+"9F3602"+atc+"8202"+aip+"9F3704"+recognitionCode;
		} catch (Exception e) {
		}
		return msg;
	}

	private boolean needSendBaseStationInfo() {
		String lastLocateTime =  AppContext.getLastLocateTime();
		if ("".equals(lastLocateTime)) {
			AppContext.setLastLocateTime(this);
			return true;
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			String nowDate = sdf.format(new Date());
			//noinspection ConstantConditions
			String lastDate = lastLocateTime.split(" ")[0];
			if (nowDate.equals(lastDate)) {
				sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
				Date date18=null;
				Date date12 = null;
				Date date6=null;
				Date timeLast=null;
				Date nowDateTime=null;
				try {
					timeLast = sdf.parse(lastLocateTime.split(" ")[1]);
					nowDateTime = sdf.parse(sdf.format(new Date()));
					date18 = sdf.parse("18:00:00");
					date12 = sdf.parse("12:00:00");
					date6 = sdf.parse("06:00:00");
				} catch (ParseException e) {
				}

				if(date18.compareTo(timeLast)==-1) {
					return false;
				}else if(date12.compareTo(timeLast) == -1){
					if(date18.compareTo(nowDateTime) == -1){
						AppContext.setLastLocateTime(this);
						return true;
					} else{
						return false;
					}
				}else if(date6.compareTo(timeLast) == -1) {
					if (date12.compareTo(nowDateTime) == -1) {
						AppContext.setLastLocateTime(this);
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else {
				AppContext.setLastLocateTime(this);
				return true;
			}
		}
	}

	@Override
	public String generateMacWithPos(String msg) {
		// Called by the message encoder on the request thread; it blocks until the device callback
		// delivers a new MAC.
		byte[] bt= Tools.hexString2ByteArray(msg);
		//获取ecb加密后的结果
		byte[] j=QPOSUtil.ecb(bt);
		msg=QPOSUtil.byteArray2Hex(j);
		// The device answers through onRequestCalculateMac on the listener, which sets oldMac.
		AppContext.qpos.calcMacSingleAll( msg,5);
		// Up to 101 polls of 200 ms, about 20.2 s in total; an interrupted sleep does not count as
		// a poll.
		int sleepTime=200;
		int sleep=0;
		// 轮询等待设备回调写入新的MAC
		while (sleep<=100) {
			try {
				Thread.sleep(sleepTime);
				// The loop waits until oldMac is set and differs from the previously returned mac,
				// so a second message does not reuse the first answer.
				if (null==oldMac||oldMac.equals(mac))
				{
					sleep++;
					continue;
				}else {
					mac=oldMac;
					break;
				}
			} catch (InterruptedException e) {
				continue;
			}
		}
		// If the loop times out, the previous mac is returned, which is null on the first call.
		return mac;
	}


	private void tradeFailedStatus(String errStr) {
		// An empty reason is replaced by a default that includes transErrCode when one was
		// recorded.
		if (TextUtils.isEmpty(errStr)) {
			if (TextUtils.isEmpty(transErrCode)) {
				errStr = "交易失败 ：server err";
			} else {
				errStr = "交易失败 ：" + transErrCode;
			}
		}
		// Touches views, so it must run on the main thread: it is called from the handler, from
		// onCreate and from the timer's onFinish.
		AppContext.updateOrders = true;
		sending = false;
		if (mc != null) {
			mc.cancel();
		}
		contentRL.setBackgroundResource(R.drawable.check_blank_bg);
		countDownLabel.setVisibility(View.GONE);
		second.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		// 出现按钮
		swipeContinue.setVisibility(View.VISIBLE);
		transactionResult.setVisibility(View.VISIBLE);

		tradeTitle.setText(getString(R.string.transaction_error));

		swipeContinue.setText(R.string.btn_continue_swipe);
		failLabel.setVisibility(View.VISIBLE);
		failReason.setVisibility(View.VISIBLE);

		transactionResult.setImageResource(R.drawable.wrong);
		failReason.setText(errStr);
	}

	/**
	 * 暂停交易
	 */
	private void tradePause() {
		// Stops the countdown and clears sending, so the back key works while the verification
		// screen is open.
		AppContext.updateOrders = true;
		sending = false;
		second.setText("0");
		if (mc != null) {
			mc.cancel();
		}
	}

	// 初始化视图
	private void setupView() {
		// The continue button is hidden until tradeFailedStatus shows it; it leads back to
		// ConsumeScreen.
		contentRL = (RelativeLayout) findViewById(R.id.content);
		tradeTitle = (TextView) findViewById(R.id.title);
		transactionResult = (ImageView) findViewById(R.id.transaction_result);
		countDownLabel = (TextView) findViewById(R.id.count_down);// 超时时间
		second = (TextView) findViewById(R.id.second);// 剩余秒数
		secondLabel = (TextView) findViewById(R.id.secondLabel);// “秒”
		swipeContinue = (Button) findViewById(R.id.swipe_continue);// 继续刷卡

		failLabel = (TextView) findViewById(R.id.fail_label);
		failReason = (TextView) findViewById(R.id.fail_reason);
		swipeContinue.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The continue button starts a new purchase from ConsumeScreen and closes this screen.
		switch (v.getId()) {
		case R.id.swipe_continue:
			Intent consumeScreen = new Intent(this, ConsumeScreen.class);
			startActivity(consumeScreen);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed so they do nothing on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			// While a request is in flight, back only shows a toast; afterwards it returns to
			// ConsumeScreen like the continue button.
			if (sending) {
				Tools.showToast(this, getString(R.string.trading));
			} else {
				Intent consumeScreen = new Intent(this, ConsumeScreen.class);
				startActivity(consumeScreen);
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Holds the original purchase identifiers and the cardholder verification input across the
	 * pause, the verify screen and the follow-up request.
	 */
	private DataContainer dataContainer = new DataContainer();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 144 is the request code used by startInputData.
		if (144 == requestCode) {

			if (256 == resultCode) {
				// Page 2 of the verify screen returns only a check code; any other page returns
				// CVV2, validity, ID number and phone number.
				if (dataContainer.pageNo == 2) {
					dataContainer.setCheckCode(data
							.getStringExtra("checkCode"));
				} else {
					dataContainer.setCvv2(data.getStringExtra("cvv2"));
					dataContainer.setValidDate(data
							.getStringExtra("validDate"));
					dataContainer
							.setIDCardNo(data.getStringExtra("IDCardNo"));
					dataContainer.setPhoneNo(data.getStringExtra("phoneNo"));

				}

				// Each of these results resumes the trade through the handler, which runs
				// continueTrade on the main thread.
				UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE);
			} else if (1280 == resultCode) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.cv_input_t6));
			} else if (1024 == resultCode) {
				// Result 1024 arrives in the handler as arg1 and triggers reReqVerifyCode; any
				// other result code posts nothing.
				UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE,
						1024);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Copies the paused purchase's amount, batch, reference and trace numbers so the follow-up
	 * request refers to the same transaction.
	 */
	private void remeberData(UnionPayBean unionPayBean) {
		dataContainer.amount = unionPayBean.amount;

		dataContainer.batchNo = unionPayBean.batchNo;
		dataContainer.retrievalReferenceNumber = unionPayBean.retrievalReferenceNumber;
		dataContainer.systemsTraceAuditNumber = unionPayBean.systemsTraceAuditNumber;
		// Default process code; startInputData changes it for C2, and reReqVerifyCode changes it
		// when a new check code is requested.
		dataContainer.processCode = "000909";
		if (!TextUtils.isEmpty(AppContext.validity)) {
			dataContainer.setValidDate(AppContext.validity);
		}
	}

	/**
	 * Branches on the responseCode field, which holds the latest host reply, not on the bean
	 * passed in.
	 */
	private void startInputData(UnionPayBean responseBean) {

		// C1 clears any earlier TLV51 data and then goes straight to the verify screen.
		if ("C1".equals(responseCode)) {
			dataContainer.reset51Data();
		}

		// C2 loads the host's TLV51 request into the container; if that fails the trade ends with
		// :E67, otherwise the process code becomes 000809 and the check code is cleared.
		if ("C2".equals(responseCode)) {
			String TLV51Str = responseBean.getCardholderIDCheck();
			boolean success = dataContainer.pushInResetKey(TLV51Str);
			if (!success) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
				return;
			}
			dataContainer.processCode = "000809";
			dataContainer.setCheckCode("");

		} else if ("C3".equals(responseCode)) {
			// C3 loads the TLV51 request the same way but keeps the current process code.
			String TLV51Str = responseBean.getCardholderIDCheck();
			boolean success = dataContainer.pushInResetKey(TLV51Str);
			if (!success) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
				return;
			}

		} else if ("00".equals(responseCode)) {
			// A "00" reply gets here only after a check code re-request; the old check code is
			// cleared so a new one is entered.
			dataContainer.setCheckCode("");
		}

		// The container is passed as an extra, and the reply comes back to onActivityResult with
		// request code 144.
		Intent cvIntent = new Intent(this, TransCardHolderVerify.class);
		cvIntent.putExtra("dataContainer", dataContainer);
		startActivityForResult(cvIntent, 144);

	}

	/**
	 * 170809 makes sendVerifyData treat a "00" reply as another pause instead of success.
	 */
	private void reReqVerifyCode() {
		dataContainer.processCode = "170809";
		continueTrade();
	}

	/**
	 * Does the same checks and starts a new 60 s timer as startBusiness, but the worker thread
	 * sends the verification request.
	 */
	private void continueTrade() {
		if (Tools.isNetAvail(QPkcTrading.this)) {
			if (Tools.checkBtLink(DevizeType.Qpos)) {
				mc = new MyCountDown(60000, 1000);
				mc.start();
				sending = true;
				new Thread() {
					public void run() {
						try {
							sendVerifyData();
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
									":E68");
						}
					}

				}.start();
			} else {
				tradeFailedStatus(getString(R.string.device_out));
			}

		} else {
			tradeFailedStatus(getString(R.string.network_not_connected));
		}

	}

	/**
	 * Builds the identity-recognition request from the saved purchase identifiers in dataContainer
	 * and the collected TLV51 data, then maps the reply to outcome codes the same way
	 * sendTradeData does.
	 */
	private void sendVerifyData() {
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();
		// ID_RECOGNIZE with terminal ability 6 and no track data, unlike the purchase message.
		extendPayBean.setTransType(TransType.ID_RECOGNIZE);
		unionPayBean.setPan(AppContext.debitCardNoField2);

		unionPayBean.setProcessCode(dataContainer.processCode);
		unionPayBean.setAmount(dataContainer.amount);
		unionPayBean
				.setSystemsTraceAuditNumber(dataContainer.systemsTraceAuditNumber);
		unionPayBean.setDateExpiration(AppContext.validity);
		unionPayBean.setPosConditionCode("00");


		unionPayBean
				.setRetrievalReferenceNumber(dataContainer.retrievalReferenceNumber);

		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		// The cardholder answers collected by TransCardHolderVerify travel in this field.
		unionPayBean.setCardholderIDCheck(dataContainer.getTLV51Array());
		unionPayBean.setMsgTypeCode("22");
		unionPayBean.setBatchNo(dataContainer.batchNo);
		unionPayBean.setTerminalAbility("6");

		unionPayBean.setCardConditionCode("0");
		unionPayBean.setOperator("01 ");
		unionPayBean.setCustomField632(AppContext.getLocateData());
		extendPayBean.setUnionPayBean(unionPayBean);
		try {
			byte[] data = PosMessageEncoder.encoding(extendPayBean, this);
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(data);
			// 发包
			BusinessKcAccountImol businessImpl = new BusinessKcAccountImol();
			AppContext.timeTrace = System.currentTimeMillis();
			// Sent through BusinessKcAccountImol rather than the purchase's BusinessTransImpl.
			ResponseTransBean respSign = businessImpl.send(requestTransBean);
			AppContext.timeTrace = System.currentTimeMillis()
					- AppContext.timeTrace;

			if ("00".equals(respSign.responseCode)) {
				UnionPayBean unionpayBeanSign = PosMessageDecoder.decoding(
						respSign.msg8583, this);
				responseCode = unionpayBeanSign.responseCode;
				ICSystemRelated = unionpayBeanSign.ICSystemRelated;
				if ("00".equals(responseCode)) {

					// After a check code re-request, success means a new code was issued, so
					// verification input resumes instead of the trade finishing.
					if ("170809".equals(dataContainer.processCode)) {
						UIHelper.sendMsgToHandler(handler, TRADE_PAUSE,
								unionpayBeanSign);

					} else {
						// 保存结算信息
						dateSettlement = unionpayBeanSign.getDateSettlement();
						dateSettlement = dateSettlement == null ? "1111"
								: dateSettlement;
						retrievalReferenceNumber = unionpayBeanSign
								.getRetrievalReferenceNumber();
						retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757"
								: retrievalReferenceNumber;

						UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
					}
				} else if ("C2".equals(responseCode)
						|| "C3".equals(responseCode)) {

					// C2 and C3 send the user back to the verify screen, where startInputData
					// loads the new TLV51 request.
					UIHelper.sendMsgToHandler(handler, TRADE_PAUSE,
							unionpayBeanSign);

				} else {
					// Here only msgCodeMap is used for the failure text; the host errMsg and
					// transErrCode are not read.
					String msgInChinese = AppContext.msgCodeMap.getByCode(
							responseCode, CodeType.TRANS);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
							msgInChinese);

				}
			} else if ("01".equals(respSign.responseCode)
					|| "02".equals(respSign.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_other_code));
			}
		} catch (TimeOutException timeOut) {
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {

			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {

				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {

			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));
		}
	}

	/**
	 * Countdown shown on screen; onTick and onFinish run on the main thread, so they can update
	 * the views directly.
	 */
	class MyCountDown  extends CountDownTimer {
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Whole seconds left, rounded down: 59999 ms shows as 59.
			long s = millisUntilFinished / 1000;
			second.setText("" + s);
		}

		@Override
		public void onFinish() {
				// The label is forced to 0 because the last tick can arrive with more than a
				// second left.
				second.setText("0");
				if(mc != null) {
					mc.cancel();
				}
				// While the request is still in flight the screen stays open, so a late host answer
				// still reaches the handler and the network timeout reports any failure.
				if (sending) {
					return;
				}
				tradeFailedStatus(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));

		}
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}


}
