/*
 * Voids an earlier card purchase on a full-screen Activity. onCreate builds the view and calls
 * undoTrading, which checks the network and the reader link, starts a 60-second countdown and runs
 * sendUnTradingData on a worker thread. That method builds an ISO 8583 void request from values
 * held in AppContext, sends it and decodes the reply, then posts one result code to the handler.
 * The handler runs on the UI thread: it stops the timer, clears the shared sending flag and
 * switches the screen to success or failure. For IC cards the reader's PBOC flow is then ended and
 * a notice is shown on the device.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.dralero;

import android.app.Activity;
import android.content.Intent;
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

import com.dralero.xysmpos.MPOSControllerCallback;
import com.dralero.mpos.util.StringUtil;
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
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MeOrderScreen;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.kdbib.mobile.widget.ContactDialog;

import java.io.UnsupportedEncodingException;

public class STUndoTrading extends Activity implements View.OnClickListener, InteractWithPos {

	/**
	 * Result codes posted to the handler as Message.what. Only TRADE_SUCCESS is positive; each
	 * negative code leads to the failure screen.
	 */
	private static final int MAC_ERROR_PHONE = -600;
	private static final int MAC_ERROR_MSG8583 = -700;
	private static final int TIME_OUT = -200;
	private static final int TRADE_SUCCESS = 100;
	/**
	 * Posted only from processIcCard's catch block. The handler therefore skips tradeFailedProcess
	 * for this code, which keeps a failing endPBOC from starting another endPBOC call.
	 */
	private static final int TRADE_AFTER_FAILED = -101;
	private static final int TRADE_FAILED = -100;

	private RelativeLayout contentRL;
	private TextView tradeTitle, countDownLabel, second, secondLabel;
	private TextView failLabel, failReason;
	private ImageView transactionResult, contact;
	private Button backBtn;
	/**
	 * The response code decoded from the host reply. It is written on the send thread and only
	 * logged by processIcCard.
	 */
	private String responseCode;
	/**
	 * mac holds the last MAC that generateMacWithPos accepted. oldMac holds the latest value
	 * written by the reader callback. The polling loop compares the two so it can tell a new
	 * result apart from a stale one.
	 */
	private String mac = null;
	private String oldMac = null;
	/**
	 * Starts as true and stays true while a request may still be in flight. While it is set, Back
	 * shows a toast instead of leaving, and the countdown's onFinish leaves the screen as it is.
	 */
	private boolean sending = true;
	private MyCountDown countDownTimer;// 60秒失效判断

	/**
	 * Created on the Activity's main thread, so handleMessage runs on the UI thread and may touch
	 * views, even though the messages come from worker threads.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each result ends the wait. The flag is cleared and the countdown is cancelled first,
			// so onFinish cannot later overwrite the result screen.
			sending = false;
			if (null != countDownTimer) {
				countDownTimer.cancel();
			}
			switch (msg.what) {
				case MAC_ERROR_PHONE:
					tradeFailedProcess();
					tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
					break;
				case MAC_ERROR_MSG8583:
					tradeFailedProcess();
					tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
					break;
				case TRADE_SUCCESS:
					tradeSuccessProcess();
					// Set on both TRADE_SUCCESS and TRADE_FAILED, so the order list is refreshed
					// when the user returns to it.
					AppContext.updateOrders = true;
					tradeSuccessStatus();
					break;
				case TRADE_AFTER_FAILED:
					String afterInfo = "";
					if (msg.obj != null) {
						afterInfo = (String) msg.obj;
					}
					tradeFailedStatus(afterInfo);
					break;
				case TRADE_FAILED:
					tradeFailedProcess();
					AppContext.updateOrders = true;
					String info = "";
					if (msg.obj != null) {
						info = (String) msg.obj;
					}
					tradeFailedStatus(info);
					break;
				case TIME_OUT:
					tradeFailedProcess();
					tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
					break;
			}

		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_transaction_layout);
		setupView();
		// Sending starts at once. There is no user step between opening the screen and submitting
		// the void.
		undoTrading();
	}

	/**
	 * 撤销交易数据发送
	 * 
	 */
	private void undoTrading() {
		// When there is no network, the request is never sent. Clearing sending lets Back leave
		// the failure screen straight away.
		if (MeTools.isNetAvail(this)) {
			if (MeTools.checkBtLink(MeDevizeType.C821)) {
				// Runs for 60 seconds and updates the visible second count once per second. If it
				// runs out while no request is in flight, onFinish shows the timeout failure.
				countDownTimer = new MyCountDown(60000, 1000);
				countDownTimer.start();
				sending = true;
				new Thread() {
					public void run() {
						try {
							sendUnTradingData();
						} catch (Exception e) {
							// Catches anything that escapes sendUnTradingData's own handlers, so
							// the screen always leaves the waiting state.
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E54");
						}
					};
				}.start();
			} else {
				tradeFailedStatus(getString(R.string.device_out));
			}
		} else {
			sending = false;
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	/**
	 * 撤销交易和消费撤销的 数据处理
	 */
	private void sendUnTradingData() {

		// 消费撤销的 数据处理
		ExtendPayBean extendPayBean = new ExtendPayBean();
		// Builds the void request. The card-type branches decide the entry mode and the PIN
		// fields. When pinBlock equals the all-F value, only an entry mode is set. Otherwise the
		// PIN and the security control info are added, and IC cards also get a PIN capture code.
		// IC cards also carry the PAN, expiry and sequence number. Any other cardType gets no
		// entry mode and no PIN fields.
		UnionPayBean unionPayBean = new UnionPayBean();
		extendPayBean.setTransType(TransType.PURCHASE_VOID);
		unionPayBean.setProcessCode("200000");

		unionPayBean.setAmount(AppContext.purchaseVoidAmount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("022");
			} else {
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("052");
			} else {
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setDateExpiration(AppContext.validity);
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);
			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
		}
		unionPayBean.setPosConditionCode("00");
		unionPayBean.setTrack2(AppContext.track2Data);
		// These fields point at the original purchase: its order number, batch number and trace
		// number, all taken from AppContext.
		unionPayBean.setRetrievalReferenceNumber(AppContext.purchaseVoidOrderNo);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setCurrencyCode("156");
		unionPayBean.setMsgTypeCode("23");
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setSourceBatchNo(AppContext.purchaseVoidbatchNo);
		unionPayBean.setSourcePosRequestId(AppContext.purchaseVoidTrackNo);

		extendPayBean.setUnionPayBean(unionPayBean);

		try {
			// The encoder is given this Activity as its InteractWithPos. That gives it access to
			// generateMacWithPos, which computes the MAC on the reader.
			byte[] Msg8583 = PosMessageEncoder.encoding(extendPayBean, this);

			RequestTransBean request = new RequestTransBean();

			// Session credentials and the device ID travel with the encoded message in the
			// transport request.
			request.field5 = AppContext.getDevUniqueID();
			request.loginKey = AppContext.getLoginKey();
			request.macKey = AppContext.getMacKey();
			request.operatorCode = AppContext.getOperatorCode();
			request.setData(Msg8583);

			BusinessTransImpl businessImpl = new BusinessTransImpl();

			ResponseTransBean responseTransBean = businessImpl.send(request);

			// Two levels of response code are checked. The outer code comes from the transport
			// layer. The inner code comes from the decoded 8583 reply. For example, outer "00"
			// with inner "51" leads to a failure whose text is looked up from mEMsgCodeMap.
			if ("00".equals(responseTransBean.responseCode)) {
				ExtendPayBean extendPayBeanR = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
				responseCode = extendPayBeanR.getResponseCode();
				if ("00".equals(responseCode)) {
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					String msg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, msg);
				}
			} else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			} else {
				MeA.e("UndoTrading-641");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}

		} catch (TimeOutException e) {
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			// errorType 1 is shown as a phone-side MAC error. Every other errorType is shown as an
			// 8583 message MAC error.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			MeA.e("UndoTrading-23", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}

	@Override
	public String generateMacWithPos(String macSourceData) {
		// Converts the hex text to bytes and asks the reader to compute the MAC. The reader
		// answers through a callback on another thread, so this method polls for that answer
		// instead of returning it directly.
		byte[] data = StringUtil.hexStr2Bytes(macSourceData);
		AppContext.controller.calMac(0, data, new MPOSControllerCallback() {
			@Override
			public void onError(int flag, String err) {
				MeA.i("计算mac失败:" + flag + "," + err);
			}

			@Override
			public void onCalMACSuc(byte[] macValue) {
				try {
					oldMac = new String(macValue, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
				MeA.i("get mac:" + oldMac);
			}
		});
		// 获取计算端mac值
		int i = 0;
		// Polls up to 101 times with 200 ms sleeps, which is about 20 seconds. A value is accepted
		// only when it is non-null and differs from the previously accepted mac. If none arrives,
		// the previous mac is returned, which is null on the first call. An interrupted sleep does
		// not use up an attempt.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
				if (oldMac == null || oldMac.equals(mac)) {
					i++;
				} else {
					mac = oldMac;
					break;
				}
			} catch (InterruptedException e1) {
				continue;
			}
		}
		MeA.i("generate mac: " + mac);
		return mac;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.contact:
				new ContactDialog(STUndoTrading.this, R.style.check_device_dialog).show();
				break;
			case R.id.swipe_continue:
				// After a result is shown, leaving goes back to the order screen and finishes this
				// one, so it is not left on the back stack.
				Intent intent = new Intent(this, MeOrderScreen.class);
				startActivity(intent);
				finish();
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed, so they do nothing on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back is blocked while a request is in flight. Otherwise it acts like the return
			// button.
			if (sending) {
				MeTools.showToast(this, getString(R.string.trading));
			} else {
				Intent intent = new Intent(this, MeOrderScreen.class);
				startActivity(intent);
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Only IC cards have a PBOC session on the reader that must be closed after the void.
	 */
	private void tradeFailedProcess() {
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard(false);
		}
	}

	/**
	 * 撤销失败
	 */
	private void tradeFailedStatus(String failReason) {
		// Hides the countdown and shows the reason, the return button and the contact icon. The
		// text may be empty when a failure message carried no text.
		contentRL.setBackgroundResource(R.drawable.check_blank_bg);
		countDownLabel.setVisibility(View.GONE);
		second.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		backBtn.setVisibility(View.VISIBLE);
		transactionResult.setVisibility(View.VISIBLE);
		tradeTitle.setText(getString(R.string.transaction_error));
		failLabel.setVisibility(View.VISIBLE);
		this.failReason.setVisibility(View.VISIBLE);
		transactionResult.setImageResource(R.drawable.wrong);
		contact.setVisibility(View.VISIBLE);
		this.failReason.setText(failReason);
	}

	private void tradeSuccessProcess() {
		// 如果是ic卡交易，交易成功后结束PBOC流程
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard(true);
		}
	}

	private void tradeSuccessStatus() {
		contentRL.setBackgroundResource(R.drawable.traded_success_bg);
		tradeTitle.setText(getString(R.string.repeal_succecss));
		tradeTitle.setTextColor(Color.rgb(0xff, 0x6c, 0x00));
		transactionResult.setVisibility(View.VISIBLE);
		transactionResult.setImageResource(R.drawable.success);
		countDownLabel.setVisibility(View.GONE);
		second.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		failLabel.setVisibility(View.GONE);
		failReason.setVisibility(View.GONE);
		backBtn.setVisibility(View.VISIBLE);
		contact.setVisibility(View.INVISIBLE);
	}

	/**
	 * 处理 ic 卡 交易结束，结束PBOC流程并在pos上提示
	 * 
	 * @param isSuccess 交易是否成功
	 */
	private void processIcCard(final boolean isSuccess) {
		// Runs on a worker thread because the reader calls are made off the UI thread. Both
		// callbacks and the catch show a three-argument notice on the device. Only the success
		// callback of a successful void uses the success text.
		new Thread() {
			public void run() {
				try {
					MeA.i("undo trading, responseCode:" + responseCode);
					AppContext.controller.endPBOC(0, new MPOSControllerCallback() {

						@Override
						public void onEndPBOCSuc() {
							if (isSuccess) {
								MeTools.c821Show(getString(R.string.pos_show_warning_03), getString(R.string.pos_show_warning_05), 3);
							} else {
								MeTools.c821Show(getString(R.string.pos_show_warning_04), getString(R.string.pos_show_warning_05), 3);
							}
						}

						@Override
						public void onError(int flag, String err) {
							MeTools.c821Show(getString(R.string.pos_show_warning_04), getString(R.string.pos_show_warning_05), 3);
						}
					});
				} catch (Exception e) {
					MeTools.c821Show(getString(R.string.pos_show_warning_04), getString(R.string.pos_show_warning_05), 3);
					// Only an exception thrown while calling endPBOC reaches the screen. Errors
					// reported through onError are shown on the device only.
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E59"));
					MeA.e("onlineDataProcess error:", e);
				}
			};
		}.start();
	}

	private void setupView() {
		contentRL = (RelativeLayout) findViewById(R.id.content);
		tradeTitle = (TextView) findViewById(com.jf.ocr.sdk.R.id.title);
		transactionResult = (ImageView) findViewById(R.id.transaction_result);
		contact = (ImageView) findViewById(R.id.contact);
		countDownLabel = (TextView) findViewById(R.id.count_down);
		second = (TextView) findViewById(R.id.second);
		secondLabel = (TextView) findViewById(R.id.secondLabel);
		backBtn = (Button) findViewById(R.id.swipe_continue);
		failLabel = (TextView) findViewById(R.id.fail_label);
		failReason = (TextView) findViewById(R.id.fail_reason);

		contact.setOnClickListener(this);
		backBtn.setOnClickListener(this);
	}

	/**
	 * Clears the handler reference when the Activity is destroyed, while send threads may still
	 * try to post results to it.
	 */
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

	/**
	 * Counts down on the UI thread. Each tick shows the whole seconds left: 59 999 ms shows 59. It
	 * ends through onFinish.
	 */
	class MyCountDown extends CountDownTimer {
		/**
		 * @param millisInFuture
		 *            The number of millis in the future from the call to
		 *            {@link #start()} until the countdown is done and
		 *            {@link #onFinish()} is called.
		 * @param countDownInterval
		 *            The interval along the way to receive
		 *            {@link #onTick(long)} callbacks.
		 */
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// The timer has already finished at this point, so this cancel has no effect on the
			// count.
			if (null != countDownTimer) {
				countDownTimer.cancel();
			}
			// While the request is still in flight the screen stays open, so a late host answer
			// still reaches the handler and the network timeout reports any failure.
			if (sending) {
				return;
			}
			tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			long temp = millisUntilFinished / 1000;
			second.setText(temp + "");
		}
	}

}
