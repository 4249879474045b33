/*
 * Runs a purchase-void for the card in the current session and shows the result on one screen.
 * onCreate binds the views and calls undoTrading, which checks the network and the DL Bluetooth
 * link, starts a 60-second countdown and runs sendUnTradingData on a worker thread. That method
 * builds the ISO 8583 request from values held in AppContext, encodes it with this activity as its
 * InteractWithPos, sends it, decodes the reply and posts a result code to the handler. The handler
 * runs on the main thread, stops the countdown, clears the sending flag and picks the success or
 * failure screen; for IC cards it also passes the host response code back to the device. The
 * sending flag decides whether the back key and the countdown's end may close or fail the screen.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.dl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessTransImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

public class DLUndoTrading extends Activity implements View.OnClickListener,
		InteractWithPos {

	private TextView second;
	private TextView countDownLabel;
	private TextView secondLabel;
	private Button backBtn;
	private RelativeLayout contentRL;
	private TextView tradeTitle;
	private ImageView transactionResult;

	/**
	 * Starts true, so the back key is refused from the moment the screen opens until a result or a
	 * network failure clears it.
	 */
	private boolean sending = true;

	// returned from pos
	private String mac = null;
	/**
	 * Latest MAC reported by the device callback; generateMacWithPos compares it with mac to tell
	 * a new result from the one already returned.
	 */
	private String oldMac = null;
	/**
	 * Volatile because the device callback sets it while the worker thread polls it.
	 */
	private volatile boolean macFailed = false;

	/**
	 * Created only when the request is actually sent, so it stays null when the network or device
	 * check fails.
	 */
	private MyCountDown mc;

	private TextView failLabel;
	private TextView failReason;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_transaction_layout);

		setupView();

		undoTrading();

	}

	/**
	 * The network check runs before the device check, and each failure shows its own message
	 * without starting the timer or the worker thread.
	 */
	private void undoTrading() {
		if (!MeTools.isNetAvail(this)) {
			sending = false;
			tradeFailedStatus(getString(R.string.network_not_connected));
		} else {

			if (!MeTools.checkBtLink(MeDevizeType.DL)) {
				tradeFailedStatus(getString(R.string.device_out));
			} else {
				// 60,000 ms total with a tick each 1,000 ms, so the label counts down from 59 to
				// 0.
				mc = new MyCountDown(60 * 1000, 1000);
				mc.start();

				sending = true;
				// The send does network and device I/O, so it runs off the main thread; any
				// exception that escapes it is reported as a failure tagged :E54.
				new Thread() {
					@Override
					public void run() {
						try {
							sendUnTradingData();
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler,
									TRADE_FAILED, ":E54");
						}
					}
				}.start();
			}
		}
	}

	/**
	 * 发送撤销交易
	 */
	private void sendUnTradingData() {
		// The void request carries the original order's amount, reference number, batch and trace
		// number from AppContext alongside this void's own trace and batch numbers.
		final ExtendPayBean extendPayBean = new ExtendPayBean();
		final UnionPayBean unionPayBean = new UnionPayBean();

		extendPayBean.setTransType(TransType.PURCHASE_VOID);

		unionPayBean.setProcessCode("200000");

		unionPayBean.setAmount(AppContext.purchaseVoidAmount); // 采购撤消原订单的金额

		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber); // 这一笔采购撤消交易的流水号

		// The entry mode depends on card type and on whether a PIN block was captured; a card type
		// other than these two gets no entry mode, PIN or IC fields at all.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {// 无PIN
				unionPayBean.setPosEntryModeCode("022");
			} else { // 有PIN
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {// 无PIN
				unionPayBean.setPosEntryModeCode("052");
			} else { // 有PIN
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12"); // PIN码最多接受的字符数
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}

			// Only IC cards send PAN, expiry and card sequence number; a magnetic card is
			// identified through track 2 alone, which both card types send.
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setDateExpiration(AppContext.validity);
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);

			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
		}

		unionPayBean.setPosConditionCode("00");
		unionPayBean.setTrack2(AppContext.track2Data);

		unionPayBean.setRetrievalReferenceNumber(AppContext.purchaseVoidOrderNo);// 原交易的流水号

		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());// 刷卡设备编号
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());// 商户编号

		unionPayBean.setCurrencyCode("156");
		unionPayBean.setMsgTypeCode("23");
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setSourceBatchNo(AppContext.purchaseVoidbatchNo);
		unionPayBean.setSourcePosRequestId(AppContext.purchaseVoidTrackNo);

		extendPayBean.setUnionPayBean(unionPayBean);

		try {
			// The encoder receives this activity as its InteractWithPos, so building the message
			// can call generateMacWithPos and block this worker thread while the device computes a
			// MAC.
			byte[] message8583 = PosMessageEncoder.encoding(extendPayBean,
					this);

			final RequestTransBean rt = new RequestTransBean();

			rt.field5 = AppContext.getDevUniqueID();
			rt.loginKey = AppContext.getLoginKey();
			rt.macKey = AppContext.getMacKey();
			rt.operatorCode = AppContext.getOperatorCode();
			rt.setData(message8583);

			BusinessTransImpl bti = new BusinessTransImpl();
			ResponseTransBean bean = bti.send(rt);

			// Two levels of response code: bean.responseCode is the wrapper result, and only when
			// it is "00" is the inner 8583 reply decoded and its own code checked.
			if ("00".equals(bean.responseCode)) {

				byte[] responseMsg = bean.msg8583;
				ExtendPayBean payBean = PosMessageDecoder.decoding(responseMsg,
						this);
				responseCode = payBean.getResponseCode();
				if ("00".equals(responseCode)) {
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					String msg = AppContext.mEMsgCodeMap.getByCode(
							responseCode, CodeType.TRANS);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, msg);
				}

			} else if ("01".equals(bean.responseCode)
					|| "02".equals(bean.responseCode)) {
				// Wrapper codes "01" and "02" are both shown as a phone MAC error.
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				MeA.e("UndoTrading-641");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_other_code));
			}

		} catch (TimeOutException e) {
			// A timeout posts no text, so the handler shows an empty reason.
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED);
		} catch (MacCheckException e) {

			// errorType 1 selects the phone MAC message; every other value is treated as an 8583
			// MAC error.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			MeA.e("UndoTrading-23", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));
		}

	}

	/**
	 * 处理结果为成功时的界面变化
	 */
	private void tradeSuccessProcess() {
		// Runs before the status screen is drawn; the device call happens on its own thread, so
		// the screen does not wait for it.
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}
		sending = false;
		// Set for both success and failure, so the shared order flag is raised whatever the host
		// answered.
		AppContext.updateOrders = true;
		tradeSuccessStatus();

	}

	/**
	 * 处理结果为失败时的界面变化
	 */
	private void tradeFailedProcess(String rspMsg) {
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}
		sending = false;

		AppContext.updateOrders = true;
		tradeFailedStatus(rspMsg);
	}

	/**
	 * Resets the countdown views and shows the back button, so the user can leave after any
	 * failure, including ones that occur before a request is sent.
	 */
	private void tradeFailedStatus(String reason) {
		contentRL.setBackgroundResource(R.drawable.check_blank_bg);
		countDownLabel.setVisibility(View.GONE);
		second.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		backBtn.setVisibility(View.VISIBLE);

		transactionResult.setVisibility(View.VISIBLE);
		tradeTitle.setText(getString(R.string.transaction_error));

		failLabel.setVisibility(View.VISIBLE);
		failReason.setVisibility(View.VISIBLE);

		transactionResult.setImageResource(R.drawable.wrong);
		failReason.setText(reason);
	}

	private void tradeSuccessStatus() {
		contentRL.setBackgroundResource(R.drawable.traded_success_bg);
		tradeTitle.setText(getString(R.string.repeal_succecss));
		tradeTitle.setTextColor(Color.rgb(255, 108, 0));
		transactionResult.setVisibility(View.VISIBLE);
		transactionResult.setImageResource(R.drawable.success);
		countDownLabel.setVisibility(View.GONE);
		second.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		failLabel.setVisibility(View.GONE);
		failReason.setVisibility(View.GONE);
		backBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * Written by the worker thread after decoding the reply and read by processIcCard's thread as
	 * the authorisation code sent to the card; it keeps its earlier value when the wrapper code is
	 * not "00".
	 */
	private String responseCode;

	private void processIcCard() {
		new Thread() {
			@Override
			public void run() {
				try {
					PBOCOnlineData pbocOnlineData = new PBOCOnlineData();
					// The host's answer is handed back to the IC card through the device
					// controller.
					pbocOnlineData.authRespCode = responseCode;

					PBOCOnlineDataProcessListener pbOnlineDatListener = new PBOCOnlineDataProcessListener() {

						@Override
						public void onPBOCOnlineDataProcess(
								OnlineDataProcessResult res) {

						}

						@Override
						public void onError(int arg0, String arg1) {
							// Posts TRADE_AFTER_FAILED rather than TRADE_FAILED, so the handler
							// only redraws the failure screen and does not call processIcCard
							// again.
							UIHelper.sendMsgToHandler(
									handler,
									TRADE_AFTER_FAILED,
									getString(R.string.error_call_dev, ":E58#")
											+ arg0
											+ getString(R.string.error_conform_order));
						}
					};
					AppContext.dlController.onlineDataProcess(pbocOnlineData,
							pbOnlineDatListener);
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(
							handler,
							TRADE_AFTER_FAILED,
							getString(R.string.error_call_dev, ":E59")
									+ getString(R.string.error_conform_order));
					MeA.e("onlineDataProcess error:", e);
				}
			}
		}.start();
	}

	private void setupView() {
		contentRL = (RelativeLayout) findViewById(R.id.content);
		tradeTitle = (TextView) findViewById(R.id.title);
		transactionResult = (ImageView) findViewById(R.id.transaction_result);
		countDownLabel = (TextView) findViewById(R.id.count_down);
		second = (TextView) findViewById(R.id.second);
		secondLabel = (TextView) findViewById(R.id.secondLabel);
		backBtn = (Button) findViewById(R.id.swipe_continue);

		failLabel = (TextView) findViewById(R.id.fail_label);
		failReason = (TextView) findViewById(R.id.fail_reason);

		backBtn.setOnClickListener(this);
	}

	@Override
	public String generateMacWithPos(String data) {

		macFailed = false;
		// The hex data is padded with sixteen '0' characters, eight zero bytes, before conversion
		// to bytes for the device.
		AppContext.dlController.calculateMac(MeTools
						.hexString2ByteArray(data + "0000000000000000"),
				new CalcMacListener() {

					@Override
					public void onError(int arg0, String arg1) {
						macFailed = true;
					}

					@Override
					public void onCalcMacSucc(byte[] mac) {
						// Written on the device's callback thread and read only by the polling
						// loop. onError leaves it unchanged and marks the MAC as failed.
						oldMac = DCCharUtils.showResult16Str(mac);
					}
				});

		// poll until the device delivers a new MAC; an interrupted sleep does not count as an attempt
		int i = 0;
		while (i <= 100) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				continue;
			}
			if (macFailed) {
				return null;
			}

			// A value equal to the last returned MAC counts as not yet arrived; each such check
			// adds one, so the wait ends after 101 checks of 200 ms, about 20.2 seconds, without
			// counting interrupted sleeps.
			if (oldMac == null || oldMac.equals(mac)) {
				i++;
				continue;
			}
			mac = oldMac;
			break;
		}
		// If no new MAC arrived in time, this is whatever mac held before the call, which is null
		// on the first call.
		return mac;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.swipe_continue:
				this.finish();
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Volume keys are consumed so they have no effect on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		if (KeyEvent.KEYCODE_BACK == keyCode) {

			// While the request is in flight the back key only shows a toast, keeping the screen
			// open for the handler's result.
			if (sending) {
				MeTools.showToast(this, getString(R.string.trading));
			} else {
				this.finish();
			}

			return true;

		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Result codes posted by the worker threads and switched on in handleMessage.
	 */
	private static final int TRADE_SUCCESS = 100;
	private static final int TRADE_FAILED = -100;
	private static final int TRADE_AFTER_FAILED = -101;
	private static final int DEVICE_ERROR = -102;
	private static final int TIME_OUT = -200;
	private static final int MAC_ERROR_PHONE = -600;
	private static final int MAC_ERROR_MSG8583 = -700;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			Object obj = msg.obj;
			// Any message ends the sending state and stops the countdown, so onFinish cannot later
			// overwrite a result with a timeout message.
			sending = false;

			if (mc != null) {
				mc.cancel();
			}

			switch (msg.what) {
				case TRADE_SUCCESS:
					// 交易成功
					tradeSuccessProcess();
					break;

				case TRADE_FAILED:
					// 交易失败
					tradeFailedProcess(null == obj ? "" : (String) obj);
					break;
				case TRADE_AFTER_FAILED:
					if (obj == null) {
						obj = "";
					}
					// Goes straight to the status view, skipping tradeFailedProcess and the device
					// call it makes for IC cards.
					tradeFailedStatus((String) obj);
					break;

				case DEVICE_ERROR:
					obj = getString(R.string.error_call_dev, "") + (null == obj ? "" : (String) obj);
					tradeFailedStatus((String) obj);
					break;

				case TIME_OUT:
					tradeFailedStatus(getString(R.string.error_operator_timeout,
							getString(R.string.error_net)));
					break;
				case MAC_ERROR_PHONE:
					tradeFailedStatus(getString(R.string.error_trade,
							getString(R.string.error_phone_mac)));
					break;
				case MAC_ERROR_MSG8583:
					tradeFailedStatus(getString(R.string.error_trade,
							getString(R.string.error_msg_8583_mac)));
					break;

			}
		}
	};

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

	class MyCountDown extends CountDownTimer {

		/**
		 * @param millisInFuture    The number of millis in the future from the call to {@link #start()}
		 *                          until the countdown is done and {@link #onFinish()} is called.
		 * @param countDownInterval The interval along the way to receive
		 *                          {@link #onTick(long)} callbacks.
		 */
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 59,800 ms left shows as 59.
			long second = (millisUntilFinished / 1000);

			DLUndoTrading.this.second.setText("" + second);
		}

		@Override
		public void onFinish() {
			if (mc != null) {
				mc.cancel();
			}
			// While the request is still in flight the screen stays open, so a late host answer
			// still reaches the handler and the network timeout reports any failure.
			if (sending) {
				return;
			}
			// Reached only when nothing is in flight, so the timeout message replaces the
			// countdown without hiding a pending result.
			tradeFailedStatus(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));

		}
	}
}
