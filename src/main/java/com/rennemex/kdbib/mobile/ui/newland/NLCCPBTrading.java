/*
 * Runs the credit-card repayment screen for a card already read on the POS device. It builds an
 * ISO 8583 repayment request from card, PIN and terminal data held in AppContext and has the
 * device compute the MAC through generateMacWithPos. The request is sent on a worker thread, and
 * the outcome comes back to the UI thread as a code posted to handler. The handler switches to the
 * result view, ends the IC card session and, on success, starts the upload service. The sending
 * flag gates the back key, isSuccess picks the exit route, and requestDone, set by the worker,
 * tells the countdown whether to keep restarting.
 */
package com.rennemex.kdbib.mobile.ui.newland;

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
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.kdbib.mobile.service.UpLoadCreditCardInfoService;
import com.rennemex.kdbib.mobile.ui.UINavi;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.kdbib.mobile.utils.vo.NaviPage;
import com.rennemex.kdbib.okhttp.responseBean.CreditInfoForUpLoad;
import com.newland.controller.Listener.EndPBOCListener;
import com.newland.controller.Listener.GetMACListener;

public class NLCCPBTrading extends BasicActivity implements View.OnClickListener, InteractWithPos {

	/**
	 * Codes below travel as Message.what from the worker threads (sendTradeData, processIcCard) to
	 * handler, where each case picks the failure text and follow-up.
	 */
	private static final int TRADE_SUCCESS = 0;

	private static final int TRADE_FAILED = -1;

	private static final int TIME_OUT = -2;

	private static final int MAC_ERROR_PHONE = -6;

	private static final int MAC_ERROR_MSG8583 = -7;

	private static final int TRADE_AFTER_FAILED = -101;

	/**
	 * Last MAC returned by generateMacWithPos; a value from the device callback counts as new only
	 * when it differs from this one.
	 */
	private String mac = null;
	/**
	 * 新大陆加密方式是异步回调方式
	 */
	private String oldMac = null;

	/** 正在还款交易界面 */
	private RelativeLayout payBackingLayout;
	/** 还款交易结果 */
	private RelativeLayout paybackResultLayout;
	/** 倒计时 */
	private TextView countDown;
	/** 结果 */
	private TextView transactionResult;
	/** 返回按钮 */
	private Button resultback;

	/** 上传隐私域信息时需要的参数 */
	private CreditInfoForUpLoad infoForUpload;

	/**
	 * Shown while the request is in flight; both status methods cancel it so its onFinish cannot
	 * overwrite a shown result.
	 */
	private MyCountDown mc;

	/** 是否发送，发送过程中，返回按钮禁用 */
	private boolean sending = true;

	/** 是否交易成功 */
	private boolean isSuccess;

	/**
	 * Set only in sendTradeData's finally block on the worker thread; volatile so
	 * MyCountDown.onFinish on the UI thread sees the write.
	 */
	private volatile boolean requestDone = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ccpb_transaction_layout);

		// Views must be bound before startBusiness, because with no network it calls
		// tradeFailedStatus right away.
		setupView();

		startBusiness();
	}

	private void setupView() {
		payBackingLayout = (RelativeLayout) findViewById(R.id.payback_ing_layout);
		paybackResultLayout = (RelativeLayout) findViewById(R.id.payback_result_layout);
		countDown = (TextView) findViewById(R.id.second_change);
		transactionResult = (TextView) findViewById(R.id.transaction_result);
		resultback = (Button) findViewById(R.id.result_back);

		// May be null, in which case a successful trade starts no upload service.
		infoForUpload = (CreditInfoForUpLoad) getIntent().getSerializableExtra("infoForUpload");
		AppConfig2.logInfo("infoForUpload------" + (infoForUpload != null));

		resultback.setOnClickListener(this);
	}

	private void startBusiness() {
		if (Tools.isNetAvail(this)) {
			// The countdown is 60 s with 1 s ticks. If it finishes while the worker thread is still
			// waiting for the response, it starts again and waits for the reply.
			mc = new MyCountDown(60000, 1000);
			mc.start();
			// The send and the MAC polling block for many seconds, so they run off the UI thread
			// and report only through handler.
			new Thread() {
				public void run() {
					sendTradeData();
				};
			}.start();
		} else {
			// With no network no thread is started, so sending is cleared here to let the back key
			// leave the screen.
			sending = false;
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	@SuppressWarnings("deprecation")
	private void sendTradeData() {

		try {
			// 定义银联信息
			UnionPayBean unionPayBean = new UnionPayBean();
			// 定义的磁卡还款信息
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				// For a PIN block equal to the all-F value only entry mode 022 is set; any other
				// value also sets the PIN and security control info with mode 021.
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					unionPayBean.setPosEntryModeCode("022");
				} else {
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("1000000000000000");
					unionPayBean.setPosEntryModeCode("021");
				}
			} else if ("IC_CARD".equals(AppContext.cardType)) {
				// Same PIN split for IC cards (052, or 051 plus PIN capture code 12); expiry, card
				// sequence number and field 55 data are copied for IC cards only.
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					unionPayBean.setPosEntryModeCode("052");
				} else {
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

			// Set for every card type, including a cardType that matches neither branch above.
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

			// Only for this card group does sourceBatchNo carry idNoForCCPB instead of staying
			// unset.
			if (AppContext.isBigBankCCPB) {
				// 大行卡，sourceBatchNo就是身份证
				unionPayBean.setSourceBatchNo(AppContext.idNoForCCPB);
			}

			ExtendPayBean extendPayBean = new ExtendPayBean();
			extendPayBean.setUnionPayBean(unionPayBean);
			extendPayBean.setTransType(TransType.CREDIT_CARD_PAY);

			// 用pos接口计算mac
			byte[] msg8583 = PosMessageEncoder.encoding(extendPayBean, this);
			// Logs only the length, 0 when the encoder returns null.
			AppConfig2.logInfo("sendData length:" + (msg8583 == null ? 0 : msg8583.length));

			RequestTransBean transBean = new RequestTransBean();
			// 设备唯一标识
			transBean.field5 = AppContext.getDevUniqueID();
			transBean.loginKey = AppContext.getLoginKey();
			transBean.macKey = AppContext.getMacKey();
			transBean.operatorCode = AppContext.getOperatorCode();
			transBean.setData(msg8583);

			AppConfig2.logInfo("ccpb trading send..");
			// Blocks until a reply or an exception; TimeOutException and MacCheckException are
			// mapped to their own codes below.
			ResponseTransBean responseBean = new BusinessCCPBImpl().send(transBean);

			// Two response codes are checked: the one on the send result, then, when that is "00",
			// the code inside the decoded 8583 reply.
			if ("00".equals(responseBean.responseCode)) {

				UnionPayBean unionPay = PosMessageDecoder.decoding(responseBean.msg8583, this);

				if ("00".equals(unionPay.getResponseCode())) {
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {

					// A non-"00" reply code is turned into display text via the CCPB code table
					// and passed as msg.obj.
					String errorCode = AppContext.msgCodeMap.getByCode(unionPay.getResponseCode(),
							CodeType.CCPB);

					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorCode);
				}

			} else if ("01".equals(responseBean.responseCode)
					|| "02".equals(responseBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			} else if ("10".equals(responseBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));

			}

		}
		catch (TimeOutException e) {
			AppConfig2.logError("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		}
		// 8583mac校验失败
		catch (MacCheckException e) {
			AppConfig2.logError("Trading failed-2", e);
			// errorType 1 becomes MAC_ERROR_PHONE; every other value becomes MAC_ERROR_MSG8583,
			// which the handler words differently.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		}
		// 默认报错
		catch (Exception e) {
			AppConfig2.logError("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
		finally {
			// Runs on every path, so the countdown stops restarting once the worker is done.
			requestDone = true;
		}

	}

	private void tradeAfterProcess() {
		// Magnetic-stripe trades need no end step on the device.
		if ("IC_CARD".equals(AppContext.cardType)) {
			// IC卡需要调用POS结束当前交易
			processIcCard();
		}
	}

	/**
	 * 调用IC卡结束接口
	 */
	private void processIcCard() {

		// endPBOC runs on its own thread; its callback result is only logged, and only an
		// exception thrown by the call posts TRADE_AFTER_FAILED.
		new Thread() {
			public void run() {

				try {
					AppContext.newLandPos.endPBOC(new EndPBOCListener() {
						@Override
						public void result(int result) {
							if (result == 0) {
								AppConfig2.logInfo("ccpbtrading, endPBOC succ");
							} else {
								AppConfig2.logInfo("ccpbtrading, endPBOC fail");
							}
						}
					});
				} catch (Exception e) {
					// This text replaces whatever result was shown; the TRADE_AFTER_FAILED case
					// does not call tradeAfterProcess, so no second end call follows.
					UIHelper.sendMsgToHandler(
							handler,
							TRADE_AFTER_FAILED,
							getString(R.string.error_call_dev, ":D61")
									+ getString(R.string.error_conform_order));
					// 日志，捕获bug用
					AppConfig2.logError("onlineDataProcess error:", e);
				}

			};

		}.start();
	}

	/**
	 * Created as a field initializer on the thread constructing the activity, so the no-argument
	 * Handler binds to the main looper and handleMessage may touch views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message, even an unknown code, clears sending and flags repayment data and
			// history for refresh, keyed by the card number from field 48.
			sending = false;
			AppContext.needUpdatePayBackData = true;
			AppContext.whichCardNo = AppContext.creditCardNoField48;
			AppContext.needUpdatePayBackHistory = true;
			switch (msg.what) {
			case TRADE_SUCCESS:
				isSuccess = true;
				// Order on success: end the IC session, show the result, then start the upload if
				// infoForUpload was passed in.
				tradeAfterProcess();
				tradeSuccessStatus();

				// 上传数据到后台
				if (infoForUpload != null) {
					Intent intent = new Intent(NLCCPBTrading.this, UpLoadCreditCardInfoService.class);
					intent.putExtra("infoForUpload", infoForUpload);
					startService(intent);
				}

				break;
			case TRADE_FAILED:
				isSuccess = false;
				// A null msg.obj becomes an empty string, which tradeFailedStatus formats as an
				// empty detail.
				String errorMsg = (msg.obj == null ? "" : (String) msg.obj);
				tradeFailedStatus(errorMsg);
				tradeAfterProcess();
				break;
			// Comes from the end step itself, so only the text is updated.
			case TRADE_AFTER_FAILED:
				isSuccess = false;
				String errorMsg2 = (msg.obj == null ? "" : (String) msg.obj);
				tradeFailedStatus(errorMsg2);
				break;
			case TIME_OUT:
				isSuccess = false;
				tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
				tradeAfterProcess();
				break;

			case MAC_ERROR_PHONE:
				isSuccess = false;
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
				tradeAfterProcess();
				break;
			case MAC_ERROR_MSG8583:
				isSuccess = false;
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				tradeAfterProcess();
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Clears sending again because this is also reachable outside handleMessage.
	 */
	private void tradeSuccessStatus() {
		sending = false;
		if (mc != null) {
			mc.cancel();
		}
		payBackingLayout.setVisibility(View.INVISIBLE);
		paybackResultLayout.setVisibility(View.VISIBLE);
		transactionResult.setText(R.string.ccpb_pay_result_ok);
		transactionResult.setTextColor(getResources().getColor(R.color.login_orange));
		transactionResult.setBackgroundResource(R.drawable.traded_success_bg);
		resultback.setText("确定");

	}

	private void tradeFailedStatus(String errorMsg) {
		sending = false;// 重新还款，发送变false
		if (mc != null) {
			mc.cancel();
		}
		payBackingLayout.setVisibility(View.INVISIBLE);
		paybackResultLayout.setVisibility(View.VISIBLE);
		// An empty errorMsg is passed as "" into the failed-result format string.
		String text = getString(R.string.ccpb_pay_result_failed, TextUtils.isEmpty(errorMsg) ? "" : errorMsg);
		transactionResult.setText(text);
		transactionResult.setTextColor(getResources().getColor(R.color.black));
		transactionResult.setBackgroundResource(R.drawable.check_blank_bg);
		// Only the label changes; onClick chooses what happens from isSuccess.
		resultback.setText("重新还款");

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.result_back) {
			// After a failure the screen just finishes; after success it opens UINavi on the
			// SEARCH page first.
			if (!isSuccess) {
				finish();
			} else {
				Intent intent = new Intent(NLCCPBTrading.this, UINavi.class);
				AppContext.whichPage = NaviPage.SEARCH;
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * 禁用终端键盘
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 屏蔽声音键
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// Volume keys are consumed so they have no effect on this screen.
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}

		// Back is always consumed: while sending it only shows a notice, afterwards it takes the
		// same route as the result button.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (sending) {
				Tools.showNotify(NLCCPBTrading.this, getString(R.string.trading));
			} else {
				if (!isSuccess) {
					finish();
				} else {
					Intent intent = new Intent(NLCCPBTrading.this, UINavi.class);
					AppContext.whichPage = NaviPage.SEARCH;
					startActivity(intent);
					finish();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	class MyCountDown extends CountDownTimer {

		/**
		 * @param millisInFuture
		 *            倒计时时长
		 * @param countDownInterval
		 *            倒计时时间间隔。
		 */
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division, so 59,400 ms left shows "59".
			long temp = (millisUntilFinished / 1000);
			countDown.setText("" + temp);
		}

		@Override
		public void onFinish() {
			countDown.setText("0");
			// While the worker is still waiting another full 60 s cycle starts; otherwise the
			// timeout text is shown, and a result message handled later replaces it.
			if (!requestDone) {
				start();
				return;
			}
			if (mc != null) {
				mc.cancel();
			}
			tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}
	}

	@Override
	public String generateMacWithPos(String body) {

		// The device answers through a callback; result 0 stores the MAC in oldMac, any other
		// result logs the mapped error and leaves oldMac unchanged.
		AppContext.newLandPos.getMAC(body, new GetMACListener() {
			@Override
			public void result(String s, int result) {
				if (result == 0) {
					oldMac = s;
					AppConfig2.logInfo("get mac:" + oldMac);
				} else {
					AppConfig2.logInfo("计算mac失败:" + AppContext.msgCodeMap.getByCode(result, CodeType.NL));
				}
			}
		});

		// Polls up to 101 times at 200 ms, about 20.2 s; an interrupt skips the increment, so that
		// round is not counted.
		int timeout = 0;
		// 轮询等待异步计算出的新mac，每次200ms
		while (timeout <= 100) {
			try {
				Thread.sleep(200);
				AppConfig2.logInfo("sleep oldMac" + oldMac + ",mac:" + mac);
				// A value equal to the previous mac is treated as stale, so polling continues
				// until a different value arrives or the loop ends.
				if (null != oldMac && !oldMac.equals(mac)) {
					mac = oldMac;
					break;
				}
				timeout++;
			} catch (InterruptedException e) {

			}
		}

		AppConfig2.logInfo("generate mac: " + mac);
		// After the loop ends without a new value, this is the previous MAC, or null on the first
		// call.
		return mac;
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}
}
