/*
 * Android screen that runs one credit card repayment and shows its outcome. onCreate checks the
 * network, starts a 60 s countdown and a worker thread that builds an ISO 8583 request from the
 * static AppContext fields. The worker encodes the request with this activity as its
 * InteractWithPos, sends it through BusinessCCPBImpl, decodes the reply and posts one result code
 * to the handler. On the main thread the handler swaps the waiting layout for the result layout.
 * On success it also runs the IC card step and starts the upload service. The sending flag, shared
 * by the worker's results, the timer and the back key, stays true until a result is shown.
 */
package com.rennemex.kdbib.mobile.ui.dl;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldalia.p27.lib.lefu.CalcMacListener;
import com.zaldalia.p27.lib.lefu.OnlineDataProcessResult;
import com.zaldalia.p27.lib.lefu.PBOCOnlineData;
import com.zaldalia.p27.lib.lefu.PBOCOnlineDataProcessListener;
import com.zaldalia.p27.lib.util.DCCharUtils;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.kdbib.mobile.client.business.BusinessCCPBImpl;
import com.rennemex.kdbib.mobile.client.core1.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.kdbib.mobile.service.UpLoadCreditCardInfoService;
import com.rennemex.kdbib.mobile.ui.UINavi;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.kdbib.mobile.utils.vo.NaviPage;
import com.rennemex.kdbib.okhttp.responseBean.CreditInfoForUpLoad;

/**
 * 信用卡还款
 */
public class DLCCPBTrading extends BasicActivity implements View.OnClickListener,
		InteractWithPos {
	/**
	 * Result codes the worker and the IC card callbacks post as msg.what; handleMessage maps each
	 * to a screen state.
	 */
	private static final int MAC_ERROR_MSG8583 = -7;
	private static final int MAC_ERROR_PHONE = -6;
	private static final int TIME_OUT = -2;
	private static final int TRADE_AFTER_FAILED = -101;
	private static final int TRADE_FAILED = -1;
	private static final int TRADE_SUCCESS = 0;
	private TextView countDown;
	private CreditInfoForUpLoad infoForUpload;
	private boolean isSuccess;
	private MyCountDown mc;
	/**
	 * Last MAC returned by generateMacWithPos; a value delivered by the device counts as new only
	 * when it differs from this.
	 */
	private String mac = null;
	/**
	 * Written by the device's calculateMac callback and read by the polling loop in
	 * generateMacWithPos.
	 */
	private String oldMac = null;
	private RelativeLayout payBackingLayout;
	private RelativeLayout paybackResultLayout;
	private Button resultback;
	/**
	 * Starts true so the back key is blocked from the first frame; every path that shows a result
	 * sets it false.
	 */
	private boolean sending = true;
	/**
	 * Stays at its default unless a host reply is decoded; it is passed on as the IC card
	 * authorisation response code.
	 */
	private String responseCode = "99";
	private TextView transactionResult;
	private Handler handler = new Handler() {

		// Every posted result first sets the AppContext refresh flags and the card number,
		// whatever the outcome.
		public void handleMessage(Message msg) {
			sending = false;
			AppContext.needUpdatePayBackData = true;
			AppContext.whichCardNo = AppContext.creditCardNoField48;
			AppContext.needUpdatePayBackHistory = true;
			switch (msg.what) {
			case TRADE_SUCCESS:
				isSuccess = true;
				// On an IC card, onlineDataProcess can later post TRADE_AFTER_FAILED, which turns
				// this success screen into a failure and clears isSuccess.
				tradeAfterProcess();
				tradeSuccessStatus();
				// infoForUpload comes from the launching intent and may be absent; the upload
				// service starts only after a successful trade that carried it.
				if (infoForUpload != null) {
					Intent intent = new Intent(DLCCPBTrading.this,
							UpLoadCreditCardInfoService.class);
					intent.putExtra("infoForUpload", infoForUpload);
					startService(intent);
				}
				break;
			case TRADE_FAILED:
				isSuccess = false;
				// A failure without text still shows the failed template, filled with an empty
				// string.
				String errMsg = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedStatus(errMsg);
				break;
			case TIME_OUT:
				isSuccess = false;
				tradeFailedStatus(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				break;
			case MAC_ERROR_PHONE:
				isSuccess = false;
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				isSuccess = false;
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			case TRADE_AFTER_FAILED:
				isSuccess = false;
				String msg_err = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedStatus(msg_err);
				break;
			}
		}

	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ccpb_transaction_layout);
		setupView();
		// setupView must run first, because startBusiness can call tradeFailedStatus at once, and
		// that method uses the views.
		startBusiness();
	}

	private void setupView() {
		payBackingLayout = ((RelativeLayout) findViewById(R.id.payback_ing_layout));
		paybackResultLayout = ((RelativeLayout) findViewById(R.id.payback_result_layout));
		countDown = ((TextView) findViewById(R.id.second_change));
		transactionResult = ((TextView) findViewById(R.id.transaction_result));
		resultback = ((Button) findViewById(R.id.result_back));
		infoForUpload = (CreditInfoForUpLoad) getIntent()
				.getSerializableExtra("infoForUpload");

		AppConfig2.logInfo("infoForUpload------" + infoForUpload);

		resultback.setOnClickListener(this);
	}

	private void startBusiness() {
		// Without a network no timer or thread is started and sending is cleared, so the back key
		// closes the screen at once.
		if (!Tools.isNetAvail(this)) {
			sending = false;
			tradeFailedStatus(getString(R.string.network_not_connected));
			return;
		}
		// The 60 s countdown runs out without a failure while the worker thread still sends, so
		// its result, or its network timeout, is what the screen shows.
		mc = new MyCountDown(60 * 1000, 1000);
		mc.start();
		new Thread() {
			public void run() {
				sendTradeData();
			}
		}.start();

	}

	private void sendTradeData() {
		try {
			// ISO 8583
			UnionPayBean unionPayBean = new UnionPayBean();
			// A pin block of all F characters gets entry mode 022 or 052 and no PIN fields. Any
			// other pin block gets 021 or 051 plus the PIN and security control fields.
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock))
					unionPayBean.setPosEntryModeCode("022");
				else {
					unionPayBean.setPosEntryModeCode("021");
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("1000000000000000");
				}
			} else if ("IC_CARD".equals(AppContext.cardType)) {
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock))
					unionPayBean.setPosEntryModeCode("052");
				else {
					unionPayBean.setPosEntryModeCode("051");
					unionPayBean.setPosPinCaptureCode("12");
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("1000000000000000");
				}
				unionPayBean.setDateExpiration(AppContext.validity);
				unionPayBean.setCardSequenceNumber(AppContext.panSerial);
				unionPayBean.setICSystemRelated(AppContext.field55);
				unionPayBean.setNetMngInfoCode("000");
				unionPayBean.setTerminalAbility("5");
				unionPayBean.setCardConditionCode("0");
			}
			unionPayBean.setAmount(AppContext.amount);
			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			unionPayBean.setPosConditionCode("00");
			unionPayBean.setTrack2(AppContext.track2Data);
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
			unionPayBean.setAdditionalData48(AppContext.creditCardNoField48);
			unionPayBean.setCurrencyCode("156");
			unionPayBean.setProcessCode("003000");
			unionPayBean.setMsgTypeCode("22");
			unionPayBean.setBatchNo(AppContext.batchNo);
			// For this card type the idNoForCCPB value travels in the source batch number field.
			if (AppContext.isBigBankCCPB) {
				unionPayBean.setSourceBatchNo(AppContext.idNoForCCPB);
			}
			ExtendPayBean extendPayBean = new ExtendPayBean();
			extendPayBean.setUnionPayBean(unionPayBean);
			extendPayBean.setTransType(TransType.CREDIT_CARD_PAY);
			// This activity is passed in as the InteractWithPos, the interface whose
			// generateMacWithPos is implemented below.
			byte[] data8583 = PosMessageEncoder.encoding(extendPayBean,
					DLCCPBTrading.this);
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			// The hex string is dropped; the call only logs the request length, with flag 1
			// choosing the request label.
			bytesToHexString(data8583, 1);
			requestTransBean.setData(data8583);
			printLog(requestTransBean);
			BusinessCCPBImpl businessImpl = new BusinessCCPBImpl();
			ResponseTransBean transBean = businessImpl.send(requestTransBean);
			// The outer responseCode reports the transport; only when it is "00" is the 8583 reply
			// decoded and its own response code examined.
			if ("00".equals(transBean.responseCode)) {
				bytesToHexString(transBean.msg8583, 2);
				AppConfig2
						.logInfo("++++++++++++++++++ MFCCPBTrading  ------->   PosMessageDecoder.decoding ");
				UnionPayBean decodeBean = PosMessageDecoder.decoding(
						transBean.msg8583, DLCCPBTrading.this);
				responseCode = decodeBean.getResponseCode();
				if ("00".equals(decodeBean
						.getResponseCode())) {
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else if ("A0".equals(decodeBean
						.getResponseCode())) {
					// On "A0" the screen shows a notice and closes without posting to the handler,
					// so the AppContext refresh flags are not set.
					Tools.showNotify(this, getString(R.string.trans_error_tips));
					this.finish();
				} else {
					// Any other host code is turned into text through msgCodeMap under
					// CodeType.CCPB.
					String msg = AppContext.msgCodeMap.getByCode(
							decodeBean.getResponseCode(), CodeType.CCPB);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, msg);
				}
			} else {
				// Outer codes "01" and "02" report a phone MAC error and "10" a timeout. Any code
				// not listed also falls back to the timeout text.
				if ("01".equals(transBean.responseCode)||
						"02".equals(transBean.responseCode)) {
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
				}else if("10".equals(transBean.responseCode)){
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
				}else if("08".equals(transBean.responseCode)) {
					// "08" closes the screen the same way as "A0", with no handler message.
					Tools.showNotify(this, getString(R.string.trans_error_tips));
					this.finish();
				}else {
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
							getString(R.string.error_trade_time_out));
				}
			}
		} catch (TimeOutException e) {
			AppConfig2.logError("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			AppConfig2.logError("Trading failed-2", e);
			// errorType 1 marks a MAC failure on the phone side; any other value is reported as a
			// MAC error in the 8583 message.
			if (e != null && 1 == e.errorType)
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			AppConfig2.logError("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));
		}
	}

	// Keys, PIN block, track 2 data and IC card data are masked in the log
	private void printLog(RequestTransBean requestTransBean) {
		AppConfig2.logInfo("====================  transaction data -------> "
				+ new StringBuffer()
						.append("requestTransBean.operatorCode:"
								+ requestTransBean.operatorCode)
						.append("  requestTransBean.macKey : ***")
						.append(" requestTransBean.loginKey ***")
						.append(" requestTransBean.field5 "
								+ requestTransBean.field5)
						.append(" .idNoForCCPB ***")
						.append(" .batchNo " + AppContext.batchNo)
						.append(" .creditCardNoField48 ***")
						.append(" .getStoreCode "
								+ AppContext.getStoreCode())
						.append(" .getTerminalCode "
								+ AppContext.getTerminalCode())
						.append(" .track2Data ***")
						.append(" .systemTrackingNumber "
								+ AppContext.systemTrackingNumber)
						.append(" .amount " + AppContext.amount)
						.append(" .field55 ***")
						.append(" .panSerial ***")
						.append(" .validity ***")
						.append(" .pinBlock ***")
						.toString());
	}

	@SuppressLint("DefaultLocale")
	public String bytesToHexString(byte[] bytes, int flag) {
		String dstr = "";
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xff maps negative bytes to 0–255, and single digits are padded, so -1
			// gives "FF" and 10 gives "0A".
			String d = Integer.toHexString(bytes[i] & 0xff);
			if (d.length() == 1) {
				d = "0" + d;
			}
			dstr = dstr + d.toUpperCase();
		}
		if (flag == 1) {
			AppConfig2.logInfo(
					"====================  request 8583  data length : " + bytes.length);
		} else {
			AppConfig2.logInfo(
					"====================   response 8583  data length : " + bytes.length);
		}
		return dstr;
	}

	private void tradeAfterProcess() {
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}
	}

	private void processIcCard() {
		try {
			PBOCOnlineData onlineData = new PBOCOnlineData();
			// The host's decoded response code is handed to the card reader as the authorisation
			// result of the online step.
			onlineData.authRespCode = responseCode;
			AppContext.dlController.onlineDataProcess(onlineData,
					new PBOCOnlineDataProcessListener() {

						@Override
						public void onError(int errorCode, String errorMsg) {
							// Reader errors are reported with the tag ":E58#" followed by the
							// numeric error code. An exception thrown by the call itself gets
							// ":E59#" instead.
							UIHelper.sendMsgToHandler(handler,
									TRADE_AFTER_FAILED,
									getString(R.string.error_call_dev,
											":E58#") + errorCode
											+ getString(R.string.error_conform_order));
						}

						@Override
						public void onPBOCOnlineDataProcess(
								OnlineDataProcessResult result) {

						}

					});
		} catch (Exception e) {
			UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
					getString(R.string.error_call_dev, ":E59#")
							+ getString(R.string.error_conform_order));
			AppConfig2.logError("onlineDataProcess error:", e);
		}
	}

	private void tradeSuccessStatus() {
		sending = false;
		// mc is null when the network check failed, as the timer was never created.
		if (mc != null)
			mc.cancel();
		payBackingLayout.setVisibility(View.INVISIBLE);
		paybackResultLayout.setVisibility(View.VISIBLE);
		transactionResult.setText(R.string.ccpb_pay_result_ok);
		transactionResult.setTextColor(getResources().getColor(
				R.color.login_orange));
		transactionResult
				.setBackgroundResource(R.drawable.traded_success_bg);
		resultback.setText("确定");
	}

	private void tradeFailedStatus(String errorMsg) {
		sending = false;
		if (mc != null)
			mc.cancel();
		payBackingLayout.setVisibility(View.INVISIBLE);
		paybackResultLayout.setVisibility(View.VISIBLE);
		String text = getString(R.string.ccpb_pay_result_failed,
				TextUtils.isEmpty(errorMsg) ? "" : errorMsg);
		transactionResult.setText(text);
		transactionResult.setTextColor(getResources()
				.getColor(R.color.black));
		transactionResult
				.setBackgroundResource(R.drawable.check_blank_bg);
		resultback.setText("重新还款");
	}

	public void onClick(View view) {
		// After a failure, finish closes this screen. After a success, the navigation screen opens
		// on its search page.
		if (view.getId() == R.id.result_back)
			if (!isSuccess) {
				this.finish();
			} else {
				Intent intent = new Intent(this, UINavi.class);
				AppContext.whichPage = NaviPage.SEARCH;
				startActivity(intent);
				this.finish();
				return;
			}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both volume keys are swallowed on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// While the request is in flight back only shows a notice. Otherwise it behaves like
			// the result button; the key is consumed in every case.
			if (sending)
				Tools.showNotify(this, getString(R.string.trading));
			else if (!isSuccess) {
				this.finish();
			} else {
				Intent intent = new Intent(this, UINavi.class);
				AppContext.whichPage = NaviPage.SEARCH;
				startActivity(intent);
				this.finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public String generateMacWithPos(String macXORSource) {
		// Sixteen "0" hex digits, eight zero bytes, are appended to the XOR source before it goes
		// to the device as bytes.
		String content = macXORSource
				+ "0000000000000000";
		byte[] srcBytes = Tools.hexString2ByteArray(content);
		// calculateMac reports through callbacks. On error only a notice is shown, and the loop
		// below then runs out and returns the previous mac.
		AppContext.dlController.calculateMac(srcBytes, new CalcMacListener() {

			@Override
			public void onError(int retCode, String errMsg) {
				Tools.showNotify(DLCCPBTrading.this,
						getString(R.string.mac_err));
			}

			@Override
			public void onCalcMacSucc(byte[] resultMac) {
				oldMac = DCCharUtils.showResult16Str(
						resultMac);
			}
		});
		AppConfig2.logInfo(
				"++++++++++++++++++ macXORSource  MFCCPBTrading  ------->  "
						+ macXORSource + "  oldMac -----> " + oldMac);
		// Poll for the MAC computed by the device; an interrupted sleep does not count as an attempt
		int i = 0;
		// At most 101 counted sleeps of 200 ms, about 20.2 s, block the calling thread. If no new
		// MAC arrives, the value returned is the previous one, or null on the first call.
		while (i <= 100) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				continue;
			}
			if (oldMac != null
					&& !oldMac.equals(mac)) {
				mac = oldMac;
				break;
			}
			i++;
		}
		return mac;
	}

	protected void onDestroy() {
		// The worker thread and the device callbacks read this field when they post, so any result
		// arriving after destruction passes null to UIHelper.sendMsgToHandler.
		handler = null;
		super.onDestroy();
	}

	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture,
				long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Remaining time is shown in whole seconds, so 59 500 ms left displays 59.
			long second = millisUntilFinished / 1000;
			countDown.setText(second + "");
		}

		@Override
		public void onFinish() {
			countDown.setText(0 + "");
			if (mc != null)
				mc.cancel();
			// While the request is still in flight the screen stays open, so a late host answer
			// still reaches the handler and the network timeout reports any failure.
			if (sending) {
				return;
			}
			// Once sending is false, running out shows the network timeout failure.
			tradeFailedStatus(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}
	}
}
