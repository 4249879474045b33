/*
 * Runs a purchase-void for a card payment on a connected card reader and shows the outcome on one
 * result screen. onCreate binds the views, checks the network and the ME30 Bluetooth link, then
 * starts a 60-second countdown and a worker thread. The worker builds and encodes the void
 * message, sends it through BusinessTransImpl and posts an outcome code to the handler. The
 * handler runs the IC-card follow-up and the success or failure display. The sending flag, the
 * countdown and the handler together decide whether the back key may close the screen and whether
 * a timeout is shown.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.newland;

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
import com.newland.controller.Listener.EndPBOCListener;
import com.newland.controller.Listener.GetMACListener;

/**
 * Implements InteractWithPos so that this activity can be handed to the encoder and decoder as the
 * object that supplies MACs from the reader.
 */
public class NLUndoTrading extends Activity implements View.OnClickListener, InteractWithPos {
	private Button backBtn;
	private RelativeLayout contentRL;
	private TextView countDownLabel;
	private TextView second;
	private TextView secondLabel;
	private ImageView transactionResult;
	private TextView tradeTitle;
	private TextView failLabel;
	private TextView failReason;
	/**
	 * Message codes posted to the handler from the worker thread and from processIcCard; each maps
	 * to one branch of handleMessage.
	 */
	private static final int TRADE_SUCCESS = 100;
	private static final int TRADE_FAILED = -100;
	private static final int TRADE_AFTER_FAILED = -101;

	private static final int MAC_ERROR_PHONE = -600;
	private static final int MAC_ERROR_MSG8583 = -700;
	private static final int TIME_OUT = -200;
	/**
	 * Written on the worker thread from the decoded reply and read later when processIcCard logs
	 * it.
	 */
	private String responseCode;

	// 倒计时信息
	private MyCountDown mc;
	// 获取mac键用到的
	private String mac = null;
	/**
	 * Set by the reader's MAC callback; comparing it with mac is how the polling loop notices that
	 * a fresh result has arrived.
	 */
	private String oldMac = null;
	private ImageView contact;
	/**
	 * Starts true, so the back key only shows a toast until the handler or a network failure
	 * clears it.
	 */
	private boolean sending = true;// 发送数据中标志位

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_transaction_layout);

		setupView();
		// Must run after setupView, because the failure path writes straight into the bound views.
		undoTrading();

	}

	private void undoTrading() {
		if (MeTools.isNetAvail(this)) {
			if (MeTools.checkBtLink(MeDevizeType.ME30)) {
				// 开始倒计时
				mc = new MyCountDown(60000, 1000);
				mc.start();
				sending = true;
				// The blocking send and the MAC polling run off the UI thread; the only way
				// results come back is a message posted to the handler.
				new Thread() {
					@Override
					public void run() {
						try {
							sendUnTradingData();
						} catch (Exception e) {
							// Anything that escapes sendUnTradingData is shown as a plain failure
							// whose reason text is ":D54".
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":D54");
						}
					}
				}.start();

			} else {
				tradeFailedStatus(getString(R.string.device_out));
			}
		} else {
			// Nothing was sent, so the back key is allowed to close the screen at once.
			sending = false;
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	private void sendUnTradingData() {
		ExtendPayBean bean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();

		bean.setTransType(TransType.PURCHASE_VOID);
		unionPayBean.setProcessCode("200000");
		unionPayBean.setAmount(AppContext.purchaseVoidAmount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);

		// The magnetic and IC branches differ only in entry-mode and PIN fields; a card type
		// matching neither gets no entry mode and no PIN.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			// A pin block equal to this fixed value picks the entry code without a PIN; only the
			// other branch attaches the PIN and the security control info.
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
			// Only IC cards carry the PAN, expiry, sequence number and the chip-related codes.
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setDateExpiration(AppContext.validity);
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);
			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
		}
		// Set for every card type, including the stored track 2 data and the references to the
		// original sale that is being voided.
		unionPayBean.setPosConditionCode("00");
		unionPayBean.setTrack2(AppContext.track2Data);
		unionPayBean.setRetrievalReferenceNumber(AppContext.purchaseVoidOrderNo);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setCurrencyCode("156");
		unionPayBean.setMsgTypeCode("23");
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setSourceBatchNo(AppContext.purchaseVoidbatchNo);
		unionPayBean.setSourcePosRequestId(AppContext.purchaseVoidTrackNo);

		bean.setUnionPayBean(unionPayBean);

		try {
			// Passes this activity as the InteractWithPos callback for the encoding step.
			byte[] msg8583 = PosMessageEncoder.encoding(bean, NLUndoTrading.this);

			RequestTransBean transBean = new RequestTransBean();

			transBean.field5 = AppContext.getDevUniqueID();
			transBean.loginKey = AppContext.getLoginKey();
			transBean.macKey = AppContext.getMacKey();
			transBean.operatorCode = AppContext.getOperatorCode();
			transBean.setData(msg8583);
			// Blocks the worker thread until the host answers or the transport throws
			// TimeOutException.
			ResponseTransBean transBeans = new BusinessTransImpl().send(transBean);
			// There are two levels of result: the transport code must be "00" before the 8583
			// reply is decoded, and then the decoded code must also be "00" for success.
			if ("00".equals(transBeans.responseCode)) {
				msg8583 = transBeans.msg8583;
				bean = PosMessageDecoder.decoding(msg8583, NLUndoTrading.this);
				responseCode = bean.getResponseCode();
				if ("00".equals(responseCode)) {
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					// A host rejection is shown with the text that mEMsgCodeMap maps to the
					// response code.
					String msg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, msg);
				}
			} else if ("01".equals(transBeans.responseCode) || "02".equals(transBeans.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			} else {
				MeA.e("UndoTrading-641");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			// errorType 1 selects the phone-MAC message; any other value selects the 8583-MAC
			// message.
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
	public String generateMacWithPos(final String data) {

		// getMAC answers through a callback, so the method below polls the field that the callback
		// fills instead of returning the value directly.
		AppContext.newLandPos.getMAC(data, new GetMACListener() {
			@Override
			public void result(String mac, int status) {
				if (status == 0) {
					oldMac = mac;
					MeA.i("get mac:" + oldMac);
				} else {
					MeA.i("计算mac失败:" + AppContext.mEMsgCodeMap.getByCode(status, CodeType.NL));
				}
			}
		});

		// 轮询等待POS返回新的mac
		int i = 0;
		// Up to 101 rounds of 200 ms, about 20.2 s in all, before giving up.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
				// A result counts as new only if it differs from the last value returned. If the
				// reader yields the same MAC twice, or reports a failure, the loop runs to its
				// limit and returns the previous value, which is null on the first call.
				if (oldMac != null && !oldMac.equals(mac)) {
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}
		MeA.i("generate mac: " + mac);
		return mac;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contact:
			ContactDialog cd = new ContactDialog(this, R.style.check_device_dialog);
			cd.show();
			break;
		case R.id.swipe_continue:
			startActivity(new Intent(this, MeOrderScreen.class));
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Created on the UI thread, so handleMessage can touch views. Each message stops the countdown
	 * and clears sending, which prevents onFinish from overwriting the result.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			sending = false;
			// 停止倒计时
			if (mc != null) {
				mc.cancel();
			}
			switch (msg.what) {
			case TRADE_SUCCESS:
				tradeSuccessProcess();
				// Both a success and a host-level failure set updateOrders; the after-failure and
				// MAC or timeout branches do not.
				AppContext.updateOrders = true;
				tradeSuccessStatus();
				break;
			case TRADE_FAILED:
				tradeFailedProcess();
				AppContext.updateOrders = true;
				tradeFailedStatus(null == msg.obj ? "" : (String) msg.obj);
				break;
			// Posted by processIcCard when ending PBOC throws; it only updates the display, so it
			// does not start processIcCard again.
			case TRADE_AFTER_FAILED:
				tradeFailedStatus(null == msg.obj ? "" : (String) msg.obj);
				break;
			case MAC_ERROR_PHONE:
				tradeFailedProcess();
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedProcess();
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				break;
			case TIME_OUT:
				tradeFailedProcess();
				tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 屏蔽"音量-"键
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
			return true;
		}
		// 屏蔽"音量+"键
		if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			return true;
		}
		// Back is always consumed: while sending it only shows a toast, otherwise it finishes the
		// activity.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (sending) {
				// 单据发送中,退出提示
				MeTools.showToast(NLUndoTrading.this, getString(R.string.trading));
			} else {
				finish();
			}

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 交易失败做的相关操作
	 */
	private void tradeFailedProcess() {
		// IC卡交易需结束PBOC流程
		if ("IC_CARD".equals(AppContext.cardType)) {
			// For IC cards, every failure branch that calls this first ends the reader's PBOC
			// session.
			processIcCard(false);
		}
	}

	// 界面显示
	private void tradeFailedStatus(String mess) {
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
		contact.setVisibility(View.VISIBLE);

		failReason.setText(mess);
	}

	/**
	 * 交易成功做的相关操作
	 */
	private void tradeSuccessProcess() {
		// IC卡交易需结束PBOC流程
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard(true);
		}
	}

	// 界面显示
	private void tradeSuccessStatus() {
		contentRL.setBackgroundResource(R.drawable.traded_success_bg);
		// 撤销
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
		contact.setVisibility(View.INVISIBLE);
	}

	/**
	 * 连接完成,后续流程
	 */
	private void processIcCard(final boolean isSuccess) {
		// Ends the reader's PBOC session off the UI thread. isSuccess is not used, so success and
		// failure take the same path.
		new Thread() {
			@Override
			public void run() {
				try {

					MeA.i("undo trading, responseCode:" + responseCode);

					// The result code passed to the listener is ignored; only an exception thrown
					// by the call is reported.
					AppContext.newLandPos.endPBOC(new EndPBOCListener() {

						@Override
						public void result(int retCode) {
						}
					});
				} catch (Exception e) {
					// The reason text joins the device-call error with ":D61" and the
					// confirm-order hint.
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":D61") + getString(R.string.error_conform_order));
					MeA.e("onlineDataProcess error:", e);
				}
			}
		}.start();
	}

	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division turns the remaining milliseconds into whole seconds, for example
			// 59,400 becomes 59.
			long min = millisUntilFinished / 1000;
			second.setText("" + min);

		}

		@Override
		public void onFinish() {
			// Fires after 60 s with no handler result and shows a timeout unless the void is still
			// in flight; it does not clear sending or stop the worker thread.
			if (mc != null)
				mc.cancel();
			// While the request is still in flight the screen stays open, so a late host answer
			// still reaches the handler and the network timeout reports any failure.
			if (sending) {
				return;
			}
			// 倒计时结束,超时状态
			tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}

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

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}
	
}
