/*
 * Runs one credit card repayment as an Android screen. On open it checks the network, starts a 60
 * second on-screen countdown and sends the payment on a worker thread. The worker builds an ISO
 * 8583 message from card, PIN and merchant values held in AppContext, sends it, decodes the reply
 * and posts a result code to the UI handler. The handler swaps the in-progress layout for the
 * result text. The encoder and decoder receive this activity as their InteractWithPos, whose
 * generateMacWithPos blocks the worker while polling the card reader. The sending flag, shared by
 * worker, handler, timer and back key, marks a request still in flight.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.dl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldalia.p27.lib.lefu.CalcMacListener;
import com.zaldalia.p27.lib.lefu.OnlineDataProcessResult;
import com.zaldalia.p27.lib.lefu.PBOCOnlineData;
import com.zaldalia.p27.lib.lefu.PBOCOnlineDataProcessListener;
import com.zaldalia.p27.lib.util.DCCharUtils;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessCCPBImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeUINavi;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.CCPBInputAmount;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.CCPBMain;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeNaviPage;

public class DLCCPBTrading extends Activity implements View.OnClickListener, InteractWithPos {
	
	
	/**
	 * Result codes posted to the handler and routed by its switch: 0 is success, negatives are
	 * failures. TRADE_AFTER_FAILED comes only from reader processing run after a host approval.
	 */
	private static final int TRADE_FAILED = -1;
	private static final int TIME_OUT = -2;
	private static final int TRADE_SUCCESS = 0;
	private static final int MAC_ERROR_PHONE = -6; // 手机mac校验失败
	private static final int MAC_ERROR_MSG8583 = -7; // 8583域的MAC校验失败

	private static final int TRADE_AFTER_FAILED = -101;

	private TextView transactionResult;
	private RelativeLayout payBackingLayout, paybackResultLayout;

	private TextView countDown; // 倒计时

	private MyCountDown countDownTimer;

	/**
	 * mac keeps the last MAC returned across calls, while oldMac is written by the reader
	 * callback. The polling loop takes a reading as new only when it differs from mac, so a
	 * reading equal to the previous MAC is not taken as new.
	 */
	private String mac = null;
	private String oldMac = null;
	/**
	 * Set by the reader's error callback and read in the worker's polling loop; volatile makes the
	 * write visible to that loop.
	 */
	private volatile boolean macFailed = false;

	/**
	 * Starts true and is cleared by every handler message and by both status methods. While true,
	 * the back key only shows a toast and the timer's onFinish shows nothing.
	 */
	private boolean sending = true;
	/**
	 * Holds "99" until a decoded reply overwrites it; processIcCard hands this value to the reader
	 * as authRespCode.
	 */
	private String responseCode = "99";

	/**
	 * 交易按钮响应过程
	 * 
	 */
	private Handler handler = new Handler() {
		// Runs on the UI thread for every outcome. Before branching it ends the sending state and
		// sets AppContext flags so payback data and history are reloaded, taking the card number
		// from field 48.
		public void handleMessage(Message head) {
			sending = false;
			AppContext.needUpdatePayBackData = true;
			AppContext.whichCardNo = AppContext.creditCardNoField48;
			AppContext.needUpdatePayBackHistory = true;

			switch (head.what) {

			case TRADE_AFTER_FAILED:
				String creditCodeAfterFailed = "";
				// A null obj becomes an empty reason, so the failure text has no detail.
				if (null != head.obj) {
					creditCodeAfterFailed = (String) head.obj;
				}

				tradeFailedStatus(creditCodeAfterFailed);
				break;

			case TRADE_SUCCESS:

				// IC processing starts before the success layout shows. A later reader error posts
				// TRADE_AFTER_FAILED, and its failure text then replaces the success text.
				tradeAfterProcess();

				tradeSuccessStatus();

				break;

			case TRADE_FAILED:
				String creditCode = "";
				if (null != head.obj) {
					creditCode = (String) head.obj;
				}

				tradeFailedStatus(creditCode);
				break;
			// Posted when the send throws TimeOutException.
			case TIME_OUT:
				tradeFailedStatus(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				break;
			// Both MAC cases are chosen in the MacCheckException handler by its errorType.
			case MAC_ERROR_MSG8583:
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			case MAC_ERROR_PHONE:
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));

				break;
			}

		}
	};

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_ccpb_transaction_layout);

		setupView();
		startBusiness();

	}

	/**
	 * 加载控件资源
	 */
	private void setupView() {

		payBackingLayout = (RelativeLayout) findViewById(R.id.payback_ing_layout);

		paybackResultLayout = (RelativeLayout) findViewById(R.id.payback_result_layout);

		countDown = (TextView) findViewById(R.id.second_change);

		transactionResult = (TextView) findViewById(R.id.transaction_result);

		findViewById(R.id.swipe_continue).setOnClickListener(this);
		findViewById(R.id.result_back).setOnClickListener(this);

	}

	/**
	 * 开始进行交易过程
	 */
	private void startBusiness() {

		// Without a network neither timer nor thread starts. sending is cleared first so the back
		// key works at once.
		if (MeTools.isNetAvail(this)) {

			// The 60 second countdown runs on the UI thread while the request runs on a new
			// thread. The request's answer or the network timeout shows the result.
			countDownTimer = new MyCountDown(60000, 1000);
			countDownTimer.start();
			new Thread() {
				public void run() {
					sendTradeData();
				};
			}.start();
		} else {
			sending = false;

			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	/**
	 * 交易过程
	 */
	private void sendTradeData() {

		try {

			// Each request field comes from AppContext, filled by earlier screens.
			UnionPayBean unionPayBean = new UnionPayBean();

			// Entry mode depends on card type and PIN. For a magnetic card whose pinBlock is the
			// all-F string, only entry mode "022" is set. Any other pinBlock gives "021" plus the
			// PIN and security control info. Other card types set no entry mode or PIN.
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					unionPayBean.setPosEntryModeCode("022");
				} else {
					unionPayBean.setPosEntryModeCode("021");

					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("1000000000000000");
				}
			} else if ("IC_CARD".equals(AppContext.cardType)) {
				// IC cards follow the same rule with "052"/"051" plus PIN capture code "12", then
				// add the IC fields below.
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					unionPayBean.setPosEntryModeCode("052");
				} else {
					unionPayBean.setPosEntryModeCode("051");

					unionPayBean.setPosPinCaptureCode("12");
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("1000000000000000");
				}

				// 加入IC卡所需tag
				unionPayBean.setDateExpiration(AppContext.validity);
				unionPayBean.setCardSequenceNumber(AppContext.panSerial);
				unionPayBean.setICSystemRelated(AppContext.field55);
				unionPayBean.setNetMngInfoCode("000");
				unionPayBean.setTerminalAbility("5");
				unionPayBean.setCardConditionCode("0");

			}

			unionPayBean.setAmount(AppContext.amount);
			unionPayBean
					.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			unionPayBean.setPosConditionCode("00");
			unionPayBean.setTrack2(AppContext.track2Data);
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
			unionPayBean.setAdditionalData48(AppContext.creditCardNoField48);
			unionPayBean.setCurrencyCode("156");
			unionPayBean.setProcessCode("003000");
			unionPayBean.setMsgTypeCode("22");
			unionPayBean.setBatchNo(AppContext.batchNo);

			// 大额还款用户
			if (AppContext.isBigBankCCPB) {
				unionPayBean.setSourceBatchNo(AppContext.idNoForCCPB);
			}

			ExtendPayBean extendPayBean = new ExtendPayBean();
			extendPayBean.setUnionPayBean(unionPayBean);
			extendPayBean.setTransType(TransType.CREDIT_CARD_PAY);

			// Passing this gives the encoder access to generateMacWithPos.
			byte[] msg8583 = PosMessageEncoder.encoding(extendPayBean, this);

			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();

			// Here the call logs only the request length.
			bytesToHexString(msg8583, 1);

			requestTransBean.setData(msg8583);

			printLog(requestTransBean);

			BusinessCCPBImpl b = new BusinessCCPBImpl();
			ResponseTransBean responseTransBean = b.send(requestTransBean);

			// Two levels of codes are read. First the client layer's code: "00" means a reply
			// arrived to decode, "01"/"02" phone MAC errors, "08" reinitialisation, and "10" or
			// anything else a time-out message. Then the host code inside the decoded message.
			if ("00".equals(responseTransBean.responseCode)) {

				bytesToHexString(responseTransBean.msg8583, 2);
				MeA.i("++++++++++++++++++ MFCCPBTrading  ------->   PosMessageDecoder.decoding ");
				UnionPayBean obj = PosMessageDecoder.decoding(
						responseTransBean.msg8583, this);

				// Stored before branching so processIcCard can pass the host code to the reader.
				responseCode = obj.getResponseCode();
				if ("00".equals(obj.getResponseCode())) {

					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);

				} else if ("A0".equals(obj.getResponseCode())) {
					// "A0" from the host leads, like client code "08", to InitializationDL. This
					// branch posts nothing to the handler.
					this.startActivity(new Intent(this,
							InitializationDL.class));
					this.finish();
				} else {// 请求中断
					// Any other host code is turned into text through the CCPB code map and shown
					// as a failure.
					String errorMsg = AppContext.mEMsgCodeMap.getByCode(
							obj.getResponseCode(), CodeType.CCPB);

					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);

				}

			} else if ("01".equals(responseTransBean.responseCode)
					|| "02".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			} else if ("10".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_trade_time_out));
			} else if ("08".equals(responseTransBean.responseCode)) {
				this.startActivity(new Intent(this,
						InitializationDL.class));
				this.finish();
			} else {
				// 超时及其他错误
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_trade_time_out));
			}
		} catch (TimeOutException e) {
			MeA.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			MeA.e("Trading failed-2", e);

			// errorType 1 is reported as a phone MAC error; every other type as an 8583 field MAC
			// error.
			if (null != e && 1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);

			}
		} catch (Exception e) {

			// Any other exception ends with the generic error text.
			MeA.e("Trading failed-2", e);

			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));
		}

	}

	/**
	 * Logs identifiers and the amount from the request and AppContext; PIN and track data are not
	 * written.
	 */
	private void printLog(RequestTransBean requestTransBean) {

		StringBuffer sb = new StringBuffer();
		sb.append("requestTransBean.operatorCode:"
				+ requestTransBean.operatorCode);
		sb.append(" requestTransBean.field5 " + requestTransBean.field5);

		sb.append(" .batchNo " + AppContext.batchNo);
		sb.append(" .getStoreCode " + AppContext.getStoreCode());
		sb.append(" .getTerminalCode " + AppContext.getTerminalCode());
		sb.append(" .systemTrackingNumber " + AppContext.systemTrackingNumber);
		sb.append(" .amount " + AppContext.amount);

		MeA.i("====================  transaction data -------> "
				+ sb.toString());

	}

	@SuppressLint("DefaultLocale")
	public String bytesToHexString(byte[] src, int sort) {
		String stmp = "";
		StringBuilder sb = new StringBuilder("");
		for (int n = 0; n < src.length; n++) {
			stmp = Integer.toHexString(src[n] & 0xFF);
			sb.append((stmp.length() == 1) ? ("0" + stmp) : stmp);
		}

		String data = sb.toString().toUpperCase().trim();

		if (1 == sort) {
			MeA.i("====================  request 8583  data length : "
					+ src.length);

		} else {
			MeA.i("====================   response 8583  data length : "
					+ src.length);

		}

		return data;
	}

	/**
	 * 处理IC卡
	 */
	private void tradeAfterProcess() {

		// Only IC cards go back to the reader after a host approval.
		if ("IC_CARD".equals(AppContext.cardType)) {

			processIcCard();
		}
	}

	/**
	 * 还款成功后处理IC卡
	 */
	private void processIcCard() {

		try {
			// Success from the reader is left empty, so the success screen stays. A reader error
			// posts TRADE_AFTER_FAILED with ":E58#" and its cause, and an exception thrown by the
			// call posts ":E59#".
			PBOCOnlineData pbocOnlineData = new PBOCOnlineData();
			pbocOnlineData.authRespCode = responseCode;

			AppContext.dlController.onlineDataProcess(pbocOnlineData,
					new PBOCOnlineDataProcessListener() {
						@Override
						public void onError(int cause, String extra) {
							UIHelper.sendMsgToHandler(
									handler,
									TRADE_AFTER_FAILED,
									getString(R.string.error_call_dev, ":E58#")
											+ cause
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
			MeA.e("onlineDataProcess error:", e);
		}

	}

	/**
	 * 交易成功后的状态处理
	 */
	private void tradeSuccessStatus() {
		// Cancelling the timer keeps onFinish from later overwriting this result.
		sending = false;
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		payBackingLayout.setVisibility(View.INVISIBLE);

		paybackResultLayout.setVisibility(View.VISIBLE);

		transactionResult.setText(R.string.ccpb_pay_result_ok);
		transactionResult.setTextColor(getResources().getColor(
				R.color.login_orange));
		transactionResult.setBackgroundResource(R.drawable.traded_success_bg);

	}

	/**
	 * 交易失败后的状态处理
	 */
	private void tradeFailedStatus(String failedReason) {
		sending = false;
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		payBackingLayout.setVisibility(View.INVISIBLE);
		paybackResultLayout.setVisibility(View.VISIBLE);
		// A null or empty reason becomes "", so the formatted text never shows "null".
		if (TextUtils.isEmpty(failedReason)) {
			failedReason = "";
		}
		String text = getString(R.string.ccpb_pay_result_failed, failedReason);

		transactionResult.setText(text);
		transactionResult.setTextColor(getResources().getColor(R.color.black));
		transactionResult
				.setBackgroundResource(R.drawable.check_blank_bg);

	}

	// OnClickListener
	@Override
	public void onClick(View v) {

		// Both buttons reset the DL reader before leaving. Continue returns to amount input, back
		// returns to the repayment main screen.
		switch (v.getId()) {
		case R.id.swipe_continue:
			this.startActivity(new Intent(this, CCPBInputAmount.class));
			MeTools.resetDevice(MeDevizeType.DL);
			this.finish();
			break;
		case R.id.result_back:
			this.startActivity(new Intent(this, CCPBMain.class));
			MeTools.resetDevice(MeDevizeType.DL);
			this.finish();

			break;
		default:
			break;

		}

	}

	// 倒数60秒时间
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Whole seconds left, rounded down: 59400 ms shows 59.
			long leftTime = millisUntilFinished / 1000;
			countDown.setText(leftTime + "");

		}

		@Override
		public void onFinish() {
			countDown.setText("0");
			if (countDownTimer != null) {
				countDownTimer.cancel();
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Volume keys are consumed. Back is refused with a toast while sending, otherwise it opens
		// the navigation screen on the tool page. Other keys use the default handling.
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
			return true;
		} else if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {

			return true;

		} else if (KeyEvent.KEYCODE_BACK == keyCode) {

			if (sending) {
				MeTools.showToast(this, getString(R.string.trading));
			} else {
				Intent intent = new Intent(this, MeUINavi.class);
				AppContext.mEWhichPage = MeNaviPage.TOOL;
				startActivity(intent);
				finish();
			}

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public String generateMacWithPos(String macXORSource) {
		// 调用刷卡器生成MAC的接口

		// 刷卡器MAC运算的数据末尾需追加
		String macData = macXORSource + "0000000000000000";

		// 将字符串转byte
		byte[] data = MeTools.hexString2ByteArray(macData);
		// Cleared before each request so an error from an earlier call cannot end this one.
		macFailed = false;

		AppContext.dlController.calculateMac(data, new CalcMacListener() {

			@Override
			public void onError(int code, String message) {

				macFailed = true;
				MeTools.showToast(DLCCPBTrading.this,
						getString(R.string.mac_err));

			}

			@Override
			public void onCalcMacSucc(byte[] mac) {

				// The MAC is kept as a string so the polling loop can compare it with the previous
				// one.
				oldMac = DCCharUtils.showResult16Str(mac);

			}
		});

		MeA.i("++++++++++++++++++ MFCCPBTrading  ------->  calculateMac requested");
		// 轮询等待刷卡器返回新的MAC，最多约100次
		int lastNum = 0;
		// Blocks the calling thread for up to 101 rounds of 200 ms, about 20 seconds. It returns
		// null once the reader reports an error and the new MAC once it differs from mac. After
		// the last round it returns mac unchanged, the previous MAC or null. An interrupted sleep
		// skips the increment, so that round is repeated.
		while (lastNum <= 100) {
			try {
				Thread.sleep(200);
				if (macFailed) {
					return null;
				}
				if (null != oldMac && !oldMac.equals(mac)) {

					mac = oldMac;
					break;
				}
				lastNum++;
			} catch (InterruptedException e) {

			}
		}

		return mac;
	}

	protected void onDestroy() {
		// Nulls the handler when the screen is destroyed.
		handler = null;
		super.onDestroy();
	}

}
