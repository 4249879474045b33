/*
 * Runs one card purchase against the host while a one-minute countdown shows on screen, then
 * routes the outcome to signing, a failure view or a cardholder-verification round. startBusiness
 * sends the purchase on a worker thread. sendTradeData and sendVerifyData report back only by
 * posting codes to handler, which clears the sending flag and dispatches to the success, failure,
 * pause or continue paths. A C1 or C2 answer pauses the trade, copies host values into
 * dataContainer and opens the verification screen, whose result re-enters through onActivityResult
 * and continueTrade. Card data, amount, PIN block and keys are read from static AppContext state.
 */
package com.rennemex.merchantedition.kdbib.mobile.qpos;

import android.app.Activity;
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
import com.rennemex.kdbib.mobile.qpos.QPOSUtil;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessKcAccountImol;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessTransImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvModel;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvTools;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreenVip;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.TransCardHolderVerify;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.DataContainer;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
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

public class QPkcTrading extends Activity implements View.OnClickListener, InteractWithPos {

	/**
	 * Message codes posted to handler by the worker threads and reader callbacks; handleMessage
	 * switches on them, so each value must stay distinct.
	 */
	private static final int TRADE_SUCCESS = 100;
	private static final int TRADE_PAUSE = 50;
	private static final int TIME_OUT = -200;
	private static final int TRADE_FAILED = -100;
	private static final int MAC_ERROR_PHONE = -600;
	private static final int MAC_ERROR_MSG8583 = -700;
	private static final int TRADE_AFTER_FAILED = -101;
	private static final int START_SIGN = 300;
	private static final int TRADE_CONTINUE = 60;
	/**
	 * Countdown for the current send; startBusiness and continueTrade each create and start a
	 * fresh one, and the sign, failure and pause paths cancel it.
	 */
	private MyCountDown mc;
	/**
	 * True while a host request is outstanding. The back key refuses to leave and the countdown's
	 * onFinish shows no timeout while it is set; handleMessage clears it on any message, as do
	 * tradeFailedStatus and tradePause.
	 */
	private boolean sending = true;
	
	/**
	 * Response code of the last decoded host answer, "99" until one arrives; startInputData
	 * branches on it, so it must be set before TRADE_PAUSE is posted.
	 */
	private String responseCode = "99";
	private RelativeLayout contentRL;
	private TextView tradeTitle;
	private ImageView transactionResult;
	private TextView countDownLabel;
	private TextView second;
	private TextView secondLabel;
	private Button swipeContinue;
	private TextView failLabel;
	private TextView failReason;
	/**
	 * Set from the host's successful reply, or a fixed fallback when the reply lacks it;
	 * beginSignProcess joins it with dateSettlement to form uniqueSrc.
	 */
	private String retrievalReferenceNumber;
	private String dateSettlement;

	/**
	 * Field 55 of the host reply; for IC cards tradeSuccessProcess passes it back to the reader
	 * after a fixed prefix.
	 */
	private String ICSystemRelated;
	/**
	 * Host code for the last failure; tradeFailedStatus shows it when no message text is given.
	 */
	private String transErrCode;
	/**
	 * Hex TLV data handed back by the reader after online processing; makeSignIC55 parses it.
	 */
	private String TCvalue;
	/**
	 * Short field 55 built by makeSignIC55 for the sign screen; it is empty when parsing failed,
	 * and beginSignProcess then falls back to AppContext.field55.
	 */
	private String field55ForSign;
	/**
	 * Last MAC returned by generateMacWithPos; the polling loop treats an oldMac that differs from
	 * it as a fresh reader result.
	 */
	private String mac = null;
	/**
	 * Written by the reader callback onRequestCalculateMac and polled by generateMacWithPos on
	 * another thread.
	 */
	private  String oldMac = null;

    /**
     * Holds the verification inputs and the host values echoed back across pause and continue
     * rounds.
     */
    private DataContainer dataContainer = new DataContainer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_transaction_layout);
		setupView();
		// The purchase path never reads dataContainer, so replacing it on the next line after the
		// request thread has started does not affect that request; later verification rounds fill
		// the new instance.
		startBusiness();
		dataContainer = new DataContainer();

	}



	@Override
	protected void onResume() {
		super.onResume();
		// Registered on every resume so that the reader's callbacks during this trade reach the
		// listener below.
		AppContext.qpos.initListener(initlistener);

	}

    private QPOSService.QPOSServiceListener initlistener = new MyQPOSServiceListener();

	/**
	 * Receives reader callbacks; most bodies are empty, and the rest answer the reader's requests
	 * with fixed values or store results in fields and post to handler.
	 */
	class MyQPOSServiceListener implements QPOSService.QPOSServiceListener{

		// qPOS connection is successful
		@Override
		public void onRequestQposConnected() {


		}

		// qPOS connection failed
		@Override
		public void onRequestQposDisconnected() {

		}

		// no qPOS detected
		@Override
		public void onRequestNoQposDetected() {

		}

		// waiting for IC card or magnetic card
		@Override
		public void onRequestWaitingUser() {

		}

		// qPOS information
		@Override
		public void onQposInfoResult(Hashtable<String, String> posInfoData) {

		}

		// qPOS ID
		@Override
		public void onQposIdResult(Hashtable<String, String> posIdTable) {

		}

		@Override
		public void onRequestSetAmount() {
			String amount = AppContext.amount;
			// Strips leading zeros, so "000000001000" becomes "1000"; an amount made only of zeros
			// becomes an empty string.
			amount = amount.replaceAll("^(0+)", "");
			// Passes currency code "156" and a goods transaction type, the same currency sent in
			// the host request.
			AppContext.qpos.setAmount(amount, "", "156", QPOSService.TransactionType.GOODS);

		}

		@Override
		public void onRequestSelectEmvApp(ArrayList<String> arrayList) {
			// Always picks the first application in the list without prompting.
			AppContext.qpos.selectEmvApp(0);
		}

		@Override
		public void onDoTradeResult(QPOSService.DoTradeResult doTradeResult, Hashtable<String, String> decodeData) {

		}

		@Override
		public void onRequestIsServerConnected() {

			// Answers true without checking, because the host exchange is done by sendTradeData,
			// not by the reader.
			AppContext.qpos.isServerConnected(true);

		}

		@Override
		public void onRequestOnlineProcess(String tlv) {

		}

		@Override
		public void onRequestTime() {

			// Fourteen digits from year down to seconds, in the device's local time.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			String terminalTime = format.format(Calendar.getInstance().getTime());
			AppContext.qpos.sendTime(terminalTime);
		}

		@Override
		public void onRequestTransactionLog(String tlv) {

		}

		@Override
		public void onRequestBatchData(String tlv) {
			// When the batch data does not convert to bytes, signing starts without a new sign
			// field; beginSignProcess then uses AppContext.field55 instead.
			if (null == QPOSUtil.HexStringToByteArray(tlv)) {
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			} else {
				// Stored before building the sign field, because makeSignIC55 reads TCvalue.
				TCvalue = tlv;
				field55ForSign = makeSignIC55();
                UIHelper.sendMsgToHandler(handler, START_SIGN);
			}
		}

		@Override
		public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {

		}

		@Override
		public void onRequestCalculateMac(String calMac) {

            String macResult = QPOSUtil.byteArray2Hex(QPOSUtil.bcd2asc(QPOSUtil.HexStringToByteArray(calMac)));
            // Only the first eight characters are kept as the MAC; generateMacWithPos is polling
            // for this field to change.
            oldMac = calMac.substring(0,8);
		}

		@Override
		public void onRequestFinalConfirm() {

			// Confirms the reader's final prompt automatically.
			AppContext.qpos.finalConfirm(true);
		}

		@Override
		public void onRequestSetPin() {

			// Sends a fixed six-digit value when the reader asks for a PIN; the PIN sent to the
			// host comes from AppContext.pinBlock.
			AppContext.qpos.sendPin("000000");
		}

		@Override
		public void onError(QPOSService.Error errorState) {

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
		public void onRequestDisplay(QPOSService.Display displayMsg) {



		}

		@Override
		public void onGetPosComm(int amountAscii, String amountBin, String s) {

		}

		@Override
		public void onPinKey_TDES_Result(String encPin) {

		}


		// IC card operation result
		@Override
		public void onReturnApduResult(boolean arg0, String arg1, int arg2)
		{

		}

		// IC card power off result
		@Override
		public void onReturnPowerOffIccResult(boolean arg0)
		{

		}

		// NFC close result
		@Override
		public void onReturnPowerOffNFCResult(boolean arg0)
		{

		}

		// NFC open result
		@Override
		public void onReturnPowerOnNFCResult(boolean arg0, String arg1, String arg2, int arg3)
		{

		}

		// IC power on result
		@Override
		public void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3)
		{

		}

		@Override
		public void onLcdShowCustomDisplay(boolean arg0)
		{

		}

		@Override
		public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult arg0)
		{

		}


		@Override
		public void onReadBusinessCardResult(boolean b, String s)
		{

		}



		@Override
		public void onWriteBusinessCardResult(boolean b)
		{

		}


		@Override
		public void onUpdateMasterKeyResult(boolean arg0, Hashtable<String, String> arg1)
		{

		}

		@Override
		public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult arg0)
		{

		}

		@Override
		public void onReturnSetSleepTimeResult(boolean b)
		{

		}


        @Override
        public void onGetCardNoResult(String cardNo) {


        }

        @Override
        public void onRequestSignatureResult(byte[] arg0)
        {

        }

		@Override
		public void onSetParamsResult(boolean arg0, Hashtable<String, Object> arg1)
		{

		}

		@Override
		public void onGetInputAmountResult(boolean arg0, String arg1)
		{

		}


		@Override
		public void onReturniccCashBack(Hashtable<String, String> arg0)
		{

		}

		@Override
		public void onEmvICCExceptionData(String arg0)
		{

		}

		@Override
		public void onReturnSetMasterKeyResult(boolean b)
		{

		}
		
		@Override
		
		public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> arg0)
		{

		}

		@Override
		public void onReturnDownloadRsaPublicKey(HashMap<String, String> map)
		{

		}
		
		@Override
		
		public void onReturnGetPinResult(Hashtable<String, String> result)
		{

		}

		@Override
		public void onCbcMacResult(String result) {

		}


    	// NFC apdu指令交互接口
    	@Override
    	public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2)
    	{
    	
    	}


		@Override
		public void onConfirmAmountResult(boolean confirmResult) {
			
		}

	}


	/**
	 * Checks network first, then the reader link; if either is missing the failure view is shown
	 * at once and no thread starts. The countdown runs 60 s with 1 s ticks, and the blocking send
	 * runs off the main thread; an exception escaping sendTradeData posts failure ":E45".
	 */
	private void startBusiness() {
		if (MeTools.isNetAvail(QPkcTrading.this)) {
			if (MeTools.checkBtLink(MeDevizeType.Qpos)) {
				mc = new MyCountDown(60000, 1000);
				mc.start();
				sending = true;
				new Thread() {
					@Override
					public void run() {
						try {
							sendTradeData();

						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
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
	 * Builds and sends the purchase request and turns the result into one handler message. Entry
	 * mode depends on card type and PIN: a magnetic card with an all-F or empty block gets "022",
	 * otherwise "021" plus PIN and security info. For IC cards only the all-F block counts as
	 * skipped, so an empty block takes the "051" path. Any other card type gets no entry mode and
	 * no PAN or field 55.
	 */
	private void sendTradeData() {
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();

		extendPayBean.setTransType(TransType.PURCHASE);
		unionPayBean.setProcessCode("000000");
		unionPayBean.setAmount(AppContext.amount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {// 磁条卡

			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock) || TextUtils.isEmpty(AppContext.pinBlock)) {// 操作员跳过密码
                unionPayBean.setPosEntryModeCode("022");// 磁条卡交易不输入密码 022
			} else {
                unionPayBean.setPosEntryModeCode("021");// 磁条卡输入密码是 021
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}

		} else if ("IC_CARD".equals(AppContext.cardType)) {// IC卡

			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {// 操作员跳过密码

                unionPayBean.setPosEntryModeCode("052");// IC卡交易不输入密码 052

			} else {
                unionPayBean.setPosEntryModeCode("051");// IC卡输入密码是 051
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}

            // PAN, expiry, sequence number and field 55 are sent only for IC cards.
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setDateExpiration(AppContext.validity);
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);
            unionPayBean.setICSystemRelated(AppContext.field55);// 55域
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");

		}

        unionPayBean.setPosConditionCode("00");// 25 pos条件码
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
			byte[] data = PosMessageEncoder.encoding(extendPayBean, this);
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(data);
			BusinessTransImpl businessTransImpl = new BusinessTransImpl();
			AppContext.timeTrace = System.currentTimeMillis();
			// Blocking network call; timeTrace first holds the start time, then the elapsed
			// milliseconds.
			ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
			AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
			// This outer code is the transport result: "00" means a message arrived to decode,
			// "01" or "02" a phone-link MAC failure, anything else a generic error.
			if ("00".equals(responseTransBean.responseCode)) {

				UnionPayBean decoding = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
				responseCode = decoding.responseCode;
				ICSystemRelated = decoding.ICSystemRelated;

				if ("00".equals(responseCode)) {// 交易成功
					AppContext.TXisNeedrf = true;// 交易成功才设置改标示
					dateSettlement = decoding.getDateSettlement();
					// Fallbacks keep uniqueSrc and the sign screen from getting null when the host
					// omits these fields.
					dateSettlement = dateSettlement == null ? "1111" : dateSettlement;

					retrievalReferenceNumber = decoding.getRetrievalReferenceNumber();
					retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757" : retrievalReferenceNumber;
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					// The decoded reply travels with the message so remeberData and startInputData
					// can read it on the main thread.
					if ("C1".equals(responseCode) || "C2".equals(responseCode)) {// 二次验证

						UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, decoding);

					} else {
						// Without an error text the message is looked up by response code;
						// otherwise errMsg is converted from hex to text and used as the key into
						// transErrMsgMap, falling back to the response-code text when that map has
						// no entry.
						if (TextUtils.isEmpty(decoding.errMsg)) {// 通用情况下
							transErrCode = responseCode;
							String msg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, msg);
						} else {
							transErrCode = MeTools.convertHexToString(decoding.errMsg);
							String msg = AppContext.transErrMsgMap.get(transErrCode);

							msg = TextUtils.isEmpty(msg) ? AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS) : msg;
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, msg);
						}

					}
				}
			} else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {// 手机链路MAC验证失败
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
		} catch (TimeOutException t) {
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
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
	 * Opens the sign screen and closes this one. For IC cards the sign field falls back to
	 * AppContext.field55 when field55ForSign is empty. uniqueSrc is the settlement date followed
	 * by the reference number, for example "1111" and "123456789012" give "1111123456789012". The
	 * countdown is cancelled first so it cannot touch views after finish.
	 */
	private void beginSignProcess() {
        AppContext.updateOrders = true;// 无论成功失败都设置为true
		Intent intent = new Intent(QPkcTrading.this, QPSign.class);
		if ("IC_CARD".equals(AppContext.cardType)) {
			if (TextUtils.isEmpty(field55ForSign)) {
				intent.putExtra("field55ForSign", AppContext.field55);
			} else {
				intent.putExtra("field55ForSign", field55ForSign);
			}
		}
		intent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
		intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		if (mc != null) {
			mc.cancel();
		}
		startActivity(intent);
		finish();

	}

	/**
	 * Magnetic cards go straight to signing. For IC cards the host's field 55 is handed back to
	 * the reader on a worker thread, and the sign step is reached through onRequestBatchData
	 * instead of here; a reader exception shows failure ":E48".
	 */
	private void tradeSuccessProcess() {
        if ("IC_CARD".equals(AppContext.cardType)) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        AppContext.qpos.sendOnlineProcessResult("8A023030" + ICSystemRelated);
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E48") + getString(R.string.error_conform_order));
                    }
                }

            }.start();
        } else {
            beginSignProcess();
        }
	}

    /**
     * The failure view is shown at once; for IC cards the reader reset runs on a separate thread
     * in parallel, and its exception replaces the view with ":E51".
     */
    private void tradeFailedProcess(String msg) {
        if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread() {
				@Override
				public void run() {
					try {
						AppContext.qpos.resetPosStatus();
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E51") + getString(R.string.error_conform_order));
					}
				}

			}.start();
		}

        sending = false;
        tradeFailedStatus(msg);
        if (mc != null) {
            mc.cancel();
        }
    }

    /**
     * Second reader path: after the reader processes the host data, the sign field is built from
     * the returned ICC data, the PBOC flow is stopped, and only a successful stop posts
     * START_SIGN. Each error posts its own code followed by the reader's error number.
     */
    private void onlineProcessSucc(PBOCOnlineData pBOCOnlineData) {

        AppContext.landiMPOS.onlineDataProcess(pBOCOnlineData, new PBOCOnlineDataProcessListener() {
            @Override
            public void onError(int error, String message) {
                UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E52#") + error + getString(R.string.error_conform_order));

            }

            @Override
            public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {

                byte[] iccTLV = result.getICCardData();
                if (null == iccTLV) {
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E531") + getString(R.string.error_conform_order));
                } else {
                    TCvalue = ISO8583Utile.bytesToHexString(iccTLV);
                    field55ForSign = makeSignIC55();

                    AppContext.landiMPOS.PBOCStop(new PBOCStopListener() {
                        @Override
                        public void onPBOCStopSuccess() {
                            UIHelper.sendMsgToHandler(handler, START_SIGN);

                        }

                        @Override
                        public void onError(int error, String message) {
                            UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E53#") + error + getString(R.string.error_conform_order));

                        }
                    });
                }

            }
        });

    }

	/**
	 * Concatenates fixed tag and length prefixes with the values of tags 9F26, 95, 9F36, 82 and
	 * 9F37 from TCvalue, plus panSerial passed through ISO8583Utile.StringFillLeftZero with width
	 * 4. A missing tag makes get return null and throw, which is caught, so the result is then the
	 * empty string that beginSignProcess falls back on.
	 */
	private String makeSignIC55() {
		String field55 = "";
		try {
			Map<String, TlvModel> tlvMap = TlvTools.builderTlvMap(TCvalue);
			field55 = "9F2608" + tlvMap.get("9F26").getValue() + "9505" + tlvMap.get("95").getValue() + "5F3402"
					+ ISO8583Utile.StringFillLeftZero(AppContext.panSerial, 4) + "9F3602" + tlvMap.get("9F36").getValue() + "8202"
					+ tlvMap.get("82").getValue() + "9F3704" + tlvMap.get("9F37").getValue();
		} catch (Exception e) {

		}

		return field55;
	}

	/**
	 * Decides whether location data is due and records the current time when it answers true. It
	 * answers true on the first call, when the stored time is empty, and on the first call of a
	 * new day. On the same day it checks which band the stored time fell in: after 12:00 and up to
	 * 18:00, true once now is past 18:00; after 06:00 and up to 12:00, true once now is past
	 * 12:00. A stored time after 18:00, or at or before 06:00, gives false.
	 */
	private boolean needSendBaseStationInfo() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String lastLocateTime = AppContext.getLastLocateTime();
		if ("".equals(lastLocateTime)) {
			AppContext.setLastLocateTime(this);
			return true;
		}

		String newLocateDate = format.format(new Date());
		// The stored value must hold a date, a space, then a time; the time part is parsed below.
		String lastLocateDate = lastLocateTime.split(" ")[0];

		if (!newLocateDate.equals(lastLocateDate)) {
			AppContext.setLastLocateTime(this);
			return true;
		}
		format = new SimpleDateFormat("HH:mm:ss", Locale.US);
		Date lastDate = null;
		Date newDate = null;
		Date date18oclock = null;
		Date date12oclock = null;
		Date date6oclock = null;
		try {
			lastDate = format.parse(lastLocateTime.split(" ")[1]);
			newDate = format.parse(format.format(new Date()));
			date18oclock = format.parse("18:00:00");
			date12oclock = format.parse("12:00:00");
			date6oclock = format.parse("06:00:00");
		} catch (ParseException e) {
			// dates not parsed stay null
		}

		// Date.compareTo returns -1 when the argument is later, so this reads "the stored time is
		// after 18:00"; for example, stored 13:00 and now 19:00 fall through to the next branch
		// and return true.
		if (date18oclock.compareTo(lastDate) == -1) {
			return false;
		} else if (date12oclock.compareTo(lastDate) == -1) {
			if (date18oclock.compareTo(newDate) == -1) {
				AppContext.setLastLocateTime(this);
				return true;
			}

			return false;
		} else if (date6oclock.compareTo(lastDate) == -1) {
			if (date12oclock.compareTo(newDate) == -1) {
				AppContext.setLastLocateTime(this);
				return true;
			}

			return false;
		}

		return false;

	}

	@Override
	public String generateMacWithPos(String srcString) {

        byte[] dataByte = QPOSUtil.ecb(MeTools.hexString2ByteArray(srcString));
        String dataStr = QPOSUtil.byteArray2Hex(dataByte);
        AppContext.qpos.calcMacSingleAll(dataStr,5);
        for (int i = 0; i <= 100; i++) {
            try {

                Thread.sleep(200);
                if (oldMac != null && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
            } catch (InterruptedException e) {
                // an interrupted wait does not count as an attempt
                i--;
            }
        }
        return mac;
	}

	/**
	 * Touches views, so it must run on the main thread; it is called from handleMessage or
	 * directly from startBusiness and continueTrade. An empty msg becomes a default text that
	 * carries transErrCode when one is known. It hides the countdown and shows the result image,
	 * the reason and the retry button.
	 */
	private void tradeFailedStatus(String msg) {
		if (TextUtils.isEmpty(msg)) {
			msg = TextUtils.isEmpty(transErrCode) ? "交易失败 ：server err" : "交易失败 ：" + transErrCode;
		}

		AppContext.updateOrders = true;// 无论成功失败都设置为true，需要更新一下流水
        sending = false;
        if (mc != null) {
            mc.cancel();
        }
		contentRL.setBackgroundResource(R.drawable.check_blank_bg);

		countDownLabel.setVisibility(View.GONE);
		second.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		swipeContinue.setVisibility(View.VISIBLE);
		transactionResult.setVisibility(View.VISIBLE);
        tradeTitle.setText(getString(R.string.transaction_error));
		swipeContinue.setText(R.string.btn_continue_swipe);
		failLabel.setVisibility(View.VISIBLE);
		failReason.setVisibility(View.VISIBLE);

		transactionResult.setImageResource(R.drawable.wrong);
		failReason.setText(msg);
	}

	/**
	 * Only stops the countdown and marks the send finished; the verification screen opened next
	 * covers this one.
	 */
	private void tradePause() {
        AppContext.updateOrders = true;// 无论成功失败都设置为true，需要更新一下流水
		sending = false;
		second.setText("0");
		if (mc != null) {
			mc.cancel();
		}

	}

	/**
	 * Drives the on-screen seconds. With 60000/1000 the display counts down from about 59 to 0.
	 * Reaching the end shows the timeout failure unless a request is still in flight.
	 */
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Whole seconds left, truncated, so 59999 ms shows 59.
			long value = millisUntilFinished / 1000;
			second.setText(value + "");

		}

		@Override
		public void onFinish() {
			second.setText("0");
			if (mc != null) {
				mc.cancel();
			}
			// While the request is still in flight the screen stays open, so a late host answer
			// still reaches the handler and the network timeout reports any failure.
			if (sending) {
				return;
			}
			tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}

	}

	private void setupView() {
		// Views are looked up once here; tradeFailedStatus and the countdown use these fields.
		contentRL = (RelativeLayout) findViewById(R.id.content);
		tradeTitle = (TextView) findViewById(com.jf.ocr.sdk.R.id.title);
		transactionResult = (ImageView) findViewById(R.id.transaction_result);
		countDownLabel = (TextView) findViewById(R.id.count_down);
		second = (TextView) findViewById(R.id.second);
		secondLabel = (TextView) findViewById(R.id.secondLabel);
		swipeContinue = (Button) findViewById(R.id.swipe_continue);
		failLabel = (TextView) findViewById(R.id.fail_label);
		failReason = (TextView) findViewById(R.id.fail_reason);

		swipeContinue.setOnClickListener(this);

	}

	/**
	 * The retry button returns to the VIP consume screen, passing the VIP content, when the flag
	 * is "S" or "Y", and otherwise to the plain consume screen; this screen then finishes.
	 */
	@Override
	public void onClick(View arg0) {
		if (arg0.getId() == R.id.swipe_continue) {
			if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
				Intent intent = new Intent(QPkcTrading.this, ConsumeScreenVip.class);
				intent.putExtra("content", AppContext.getVipContent());
				startActivity(intent);
			} else {
				startActivity(new Intent(QPkcTrading.this, ConsumeScreen.class));
			}
			finish();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Volume keys are consumed so they do nothing on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

			return true;
		}

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Leaving is refused while a request is in flight; once it is done, back navigates as
			// the retry button does.
			if (sending) {
                MeTools.showToast(QPkcTrading.this, getString(R.string.trading));
			} else {
				if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
					Intent intent = new Intent(QPkcTrading.this, ConsumeScreenVip.class);
					intent.putExtra("content", AppContext.getVipContent());
					startActivity(intent);
				} else {
					startActivity(new Intent(QPkcTrading.this, ConsumeScreen.class));
				}
				finish();
			}
			return true;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Only request 144 from startInputData is handled. Result 256 stores the entered values (only
	 * the check code when pageNo is 2) and continues the trade. Result 1280 posts a failure.
	 * Result 1024 posts TRADE_CONTINUE with 1024, which handleMessage turns into a new
	 * verification-code request only when msg.arg1 is 1024. Any other result posts nothing, and
	 * the screen stays as it is.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (144 == requestCode) {
			if (256 == resultCode) {
				if (dataContainer.pageNo == 2) {
					dataContainer.setCheckCode(data.getStringExtra("checkCode"));
				} else {
					dataContainer.setCvv2(data.getStringExtra("cvv2"));
					dataContainer.setValidDate(data.getStringExtra("validDate"));
					dataContainer.setIDCardNo(data.getStringExtra("IDCardNo"));
					dataContainer.setPhoneNo(data.getStringExtra("phoneNo"));
				}

				UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE);
			} else if (1280 == resultCode) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.cv_input_t6));
			} else if (1024 == resultCode) {
				UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE, 1024);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Prepares dataContainer for the verification screen from the host's answer. C1 resets the
	 * field 51 data. C2 and C3 load the host's cardholder check request, failing with ":E67" if
	 * dataContainer rejects it. C2 also overrides the process code set by remeberData with
	 * "000809". A "00" here, which follows a code re-request, clears the entered check code. The
	 * result returns through onActivityResult with request 144.
	 */
	private void startInputData(UnionPayBean decoding) {

		if ("C1".equals(responseCode)) {
			dataContainer.reset51Data();
		}

		if ("C2".equals(responseCode)) {
			String cardholderIDCheck = decoding.getCardholderIDCheck();
			if (!dataContainer.pushInResetKey(cardholderIDCheck)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
				return;
			}

			dataContainer.processCode = "000809";
			dataContainer.setCheckCode("");

		} else if ("C3".equals(responseCode)) {
			String cardholderIDCheck = decoding.getCardholderIDCheck();
			if (!dataContainer.pushInResetKey(cardholderIDCheck)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
				return;
			}

		} else if ("00".equals(responseCode)) {
			dataContainer.setCheckCode("");
		}

		Intent intent = new Intent(QPkcTrading.this, TransCardHolderVerify.class);
		intent.putExtra("dataContainer", dataContainer);
		startActivityForResult(intent, 144);

	}

	/**
	 * Runs before startInputData, so the verification request echoes the host's amount, batch,
	 * reference and trace numbers and starts from process code "000909". The stored valid date is
	 * replaced only when AppContext has one.
	 */
	private void remeberData(UnionPayBean decoding) {
		dataContainer.amount = decoding.amount;
		dataContainer.batchNo = decoding.batchNo;
		dataContainer.retrievalReferenceNumber = decoding.retrievalReferenceNumber;
		dataContainer.systemsTraceAuditNumber = decoding.systemsTraceAuditNumber;
		dataContainer.processCode = "000909";
		if (!TextUtils.isEmpty(AppContext.validity)) {
            dataContainer.setValidDate(AppContext.validity);
        }

    }

    private void reReqVerifyCode() {
        // sendVerifyData treats a "00" reply to this process code as another pause rather than
        // success.
        dataContainer.processCode = "170809";
        continueTrade();
	}

	/**
	 * Same checks and countdown as startBusiness, but it sends the verification request, and an
	 * exception escaping it posts ":E68".
	 */
	private void continueTrade() {

		if (MeTools.isNetAvail(QPkcTrading.this)) {
			if (MeTools.checkBtLink(MeDevizeType.Qpos)) {
				mc = new MyCountDown(60000, 1000);
				mc.start();
				sending = true;
				new Thread() {
					@Override
					public void run() {
						try {
							sendVerifyData();
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E68");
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
	 * Builds the verification request from dataContainer, including the field 51 TLV of entered
	 * data, and sends it through BusinessKcAccountImol. Unlike the purchase path, a failure is
	 * always described by the response-code text.
	 */
	private void sendVerifyData() {
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();

		extendPayBean.setTransType(TransType.ID_RECOGNIZE);
        unionPayBean.setPan(AppContext.debitCardNoField2);// 2
        unionPayBean.setProcessCode(dataContainer.processCode);// 3
        unionPayBean.setAmount(dataContainer.amount);// 4
        unionPayBean.setSystemsTraceAuditNumber(dataContainer.systemsTraceAuditNumber);// 11
        unionPayBean.setDateExpiration(AppContext.validity);// validity
        unionPayBean.setPosConditionCode("00");// 25pos
        unionPayBean.setRetrievalReferenceNumber(dataContainer.retrievalReferenceNumber);// 37
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());// 41
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());// 42
        unionPayBean.setCardholderIDCheck(dataContainer.getTLV51Array());// CVD51
        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(dataContainer.batchNo);
        unionPayBean.setTerminalAbility("6");// 终端输入能力
        unionPayBean.setCardConditionCode("0");// 持卡人身份证件情况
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
			BusinessKcAccountImol businessKcAccountImol = new BusinessKcAccountImol();

            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean responseTransBean = businessKcAccountImol.send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            if ("00".equals(responseTransBean.responseCode)) {

				UnionPayBean decoding = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
				responseCode = decoding.responseCode;
				ICSystemRelated = decoding.ICSystemRelated;

				if ("00".equals(responseCode)) {
					// A "00" after a code re-request only means a new code was issued, so the
					// verification screen opens again.
					if ("170809".equals(dataContainer.processCode)) {
                        UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, decoding);
                    } else {
                        dateSettlement = decoding.getDateSettlement();
                        dateSettlement = dateSettlement == null ? "1111" : dateSettlement;

						retrievalReferenceNumber = decoding.getRetrievalReferenceNumber();
						retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757" : retrievalReferenceNumber;
                        UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                    }
                } else {
                    // Here C2 and C3 start another round, while C1 falls to the failure branch.
                    if ("C2".equals(responseCode) || "C3".equals(responseCode)) {// 二次验证

                        UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, decoding);

					} else {
						String msg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
						UIHelper.sendMsgToHandler(handler, TRADE_FAILED, msg);
					}
				}
			} else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {// 手机链路MAC验证失败
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
		} catch (TimeOutException t) {
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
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
	 * Created as a field on the main thread, so its messages run on the main thread. sending is
	 * cleared before each dispatch, so a countdown that finishes after any message shows the
	 * timeout view.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
            sending = false;
			switch (msg.what) {
			case TRADE_SUCCESS:
				tradeSuccessProcess();
				break;
			case TRADE_AFTER_FAILED:
                tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                break;
            case TRADE_FAILED:
                tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
                break;
            case MAC_ERROR_PHONE:
                tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                break;
            case START_SIGN:
                beginSignProcess();
                break;
            case MAC_ERROR_MSG8583:
                tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                break;
            case TIME_OUT:
                tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                break;
            case TRADE_PAUSE:
                tradePause();
                // Safe to cast: both senders of TRADE_PAUSE attach the decoded reply; remeberData
                // must run before startInputData, which may override the process code.
                UnionPayBean decoding = (UnionPayBean) msg.obj;
                remeberData(decoding);
                startInputData(decoding);
                break;
            case TRADE_CONTINUE:
                // A code re-request follows result 1024 from the verification screen; any other
                // continue resends the entered data.
                if (msg.arg1 == 1024) {
                    reReqVerifyCode();
                } else {
                    continueTrade();
                }
                break;

            default:
                break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Later posts from worker threads or reader callbacks receive null as their handler.
        handler = null;
        super.onDestroy();
    }
}
