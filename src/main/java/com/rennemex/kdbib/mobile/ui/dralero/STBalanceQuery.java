/*
 * Runs a card balance inquiry as an Android screen. onCreate shows the waiting layout, and
 * startBusiness checks the network and the C821 Bluetooth link, starts a 60-second countdown and,
 * on a worker thread, builds an ISO 8583 balance request from the card data held in AppContext,
 * encodes it, sends it and decodes the reply. The worker never touches views; it posts result
 * codes to handler, which runs on the main thread and swaps in the result or failure layout. The
 * activity is also the InteractWithPos handed to the encoder and decoder, so MAC values come from
 * the card reader through generateMacWithPos, which blocks the worker until the device answers.
 * The sending flag, shared by the worker path, handler and back key, keeps the user from leaving
 * during a transaction.
 */
package com.rennemex.kdbib.mobile.ui.dralero;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralero.xysmpos.MPOSControllerCallback;
import com.dralero.mpos.util.StringUtil;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.kdbib.mobile.client.business.BusinessBSImpl;
import com.rennemex.kdbib.mobile.client.core1.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class STBalanceQuery extends BasicActivity implements InteractWithPos, View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance_query);

		setupView();
		// Must follow setupView, because the countdown ticks write into countDown.
		startBusiness();
	}

	private RelativeLayout balancingLayout;
	private RelativeLayout balanceResultLayout;
	private TextView countDown;
	private TextView transactionResult;
	private Button resultBack;

	private void setupView() {

		balancingLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
		balanceResultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);
		countDown = (TextView) findViewById(R.id.second_change);
		transactionResult = (TextView) findViewById(R.id.transaction_result);
		resultBack = (Button) findViewById(R.id.result_back);

		// setupView runs again after each failure layout rebuild, so this listener is reattached
		// to the new button every time.
		resultBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
	}

	private void startBusiness() {
		if (Tools.isNetAvail(this)) {
			if (Tools.checkBtLink(DevizeType.C821)) {
				// 60 000 ms with one tick per second, so countDown shows the seconds left, falling
				// toward 0.
				countDownTimer = new MyCountDown(60 * 1000, 1000);
				countDownTimer.start();
				// Set before the worker starts, so the back key is already blocked while the
				// request is in flight.
				sending = true;
				new Thread() {
					public void run() {
						try {
							// 发起8583消息
							requestTrxPurchase();
						} catch (Exception e) {
							// Catches what escapes requestTrxPurchase, such as failures while
							// building the bean before its own try block; ":E27" becomes the shown
							// error text.
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E27");
						}
					};
				}.start();
			} else {
				// The timer does not exist yet on these paths, so tradeFailedStatus is used
				// directly; tradeFailedProcess would call cancel on a null countDownTimer.
				tradeFailedStatus(getString(R.string.device_out));
			}
		} else {
			tradeFailedStatus(getString(R.string.network_not_connected));
		}

	}

	/**
	 * Message codes posted to handler from worker threads; they only need to be distinct and to
	 * match the switch cases.
	 */
	private static final int TRADE_FAILED = -1;// 交易失败
	private static final int TRADE_SUCCESS = 0;// 交易成功
	private static final int TIME_OUT = -2;
	private static final int TRADE_AFTER_FAILED = -101;
	private static final int MAC_ERROR_PHONE = -6;
	private static final int MAC_ERROR_MSG8583 = -7;// 8583报文验证mac错误
	/**
	 * 请求的响应码
	 */
	private String responseCode;
	/**
	 * 主账户余额
	 */
	private String cardBalance;

	/**
	 * Created in a field initializer on the main thread, so handleMessage runs there and may
	 * change views. sending is cleared first for every code, so the back key works again after any
	 * outcome.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			sending = false;
			switch (msg.what) {
			case TRADE_FAILED:
				String error = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedProcess(error);
				break;
			// Goes straight to the failure screen, skipping tradeFailedProcess, so a failure
			// inside processIcCard does not start processIcCard again.
			case TRADE_AFTER_FAILED:
				String error2 = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedStatus(error2);
				break;
			case TRADE_SUCCESS:
				tradeSuccessProcess();
				break;
			case TIME_OUT:
				tradeFailedProcess(getString(R.string.balance_out));
				break;
			case MAC_ERROR_PHONE:
				tradeFailedProcess(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedProcess(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Runs on the worker thread and reports only through handler messages: TRADE_SUCCESS after
	 * cardBalance is filled, otherwise TRADE_FAILED with a text, TIME_OUT, or one of the MAC error
	 * codes.
	 */
	public void requestTrxPurchase() {

		// pos参数
		UnionPayBean unionBean = new UnionPayBean();
		// For a magnetic card with the all-F pinBlock only entry mode "022" is set; any other PIN
		// block gives "021" plus the PIN and security control info. The card number reaches the
		// request only through track 2.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionBean.setPosEntryModeCode("022");
			} else {
				unionBean.setPosEntryModeCode("021");
				unionBean.setPin(AppContext.pinBlock);
				unionBean.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionBean.setPosEntryModeCode("052");
			} else {
				unionBean.setPosEntryModeCode("051");
				unionBean.setPosPinCaptureCode("12");
				unionBean.setPin(AppContext.pinBlock);
				unionBean.setSecurityControlInfo("2000000000000000");
			}
			unionBean.setPan(AppContext.debitCardNoField2);
			unionBean.setDateExpiration(AppContext.validity);
			unionBean.setCardSequenceNumber(AppContext.panSerial);
			unionBean.setICSystemRelated(AppContext.field55);
			unionBean.setNetMngInfoCode("000");
			unionBean.setTerminalAbility("5");
			unionBean.setCardConditionCode("0");
		}
		// Set for every card type, and the only card fields when cardType is neither of the two
		// values above.
		unionBean.setProcessCode("310000");
		unionBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		unionBean.setPosConditionCode("00");
		unionBean.setTrack2(AppContext.track2Data);// 二磁道
		unionBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionBean.setCardAcceptorId(AppContext.getStoreCode());
		unionBean.setCurrencyCode("156");
		unionBean.setMsgTypeCode("01");

		unionBean.setBatchNo(AppContext.batchNo);
		unionBean.setOperator("01 ");
		ExtendPayBean epbean = new ExtendPayBean();
		epbean.setUnionPayBean(unionBean);
		epbean.setTransType(TransType.BALANCE);

		// The encoder receives this activity as InteractWithPos and may call generateMacWithPos on
		// this thread; a MacCheckException from encoding or decoding is routed by errorType below.
		try {
			// 8583加密(加mac)
			byte[] smsg8583 = PosMessageEncoder.encoding(epbean, this);
			// 发送8583请求
			RequestTransBean rep = new RequestTransBean();
			rep.field5 = AppContext.getDevUniqueID();
			rep.loginKey = AppContext.getLoginKey();
			rep.macKey = AppContext.getMacKey();
			rep.operatorCode = AppContext.getOperatorCode();
			rep.setData(smsg8583);
			// Two codes are checked in turn: response.responseCode is the server's own result, and
			// only when it is "00" is the 8583 reply decoded and its response code tested.
			ResponseTransBean response = new BusinessBSImpl().send(rep);
			// 8583请求 发送完毕

			if ("00".equals(response.responseCode)) {
				byte[] backMsg = response.msg8583;
				// 交易流程处理
				UnionPayBean bean = PosMessageDecoder.decoding(backMsg, this);
				String responseCode2 = bean.getResponseCode();
				// Kept in a field so processIcCard can log it later from its own thread.
				responseCode = responseCode2;

				if ("00".equals(responseCode2)) {
					String briefBalance = bean.getAdditionalAmount();
					// formatBalance throws on a null or shorter-than-12 amount; the catch below
					// then reports error_other_code.
					cardBalance = formatBalance(briefBalance);
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					// The reply code is turned into display text through msgCodeMap under
					// CodeType.BALANCE.
					String msg = AppContext.msgCodeMap.getByCode(responseCode2, CodeType.BALANCE);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, msg);
				}
			} else if ("01".equals(response.responseCode) || "02".equals(response.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			} else if ("10".equals(response.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
			} else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
		} catch (TimeOutException t) {
			AppConfig2.logError("Trading failed-2", t);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException t) {
			AppConfig2.logError("Trading failed-2", t);
			// errorType 1 maps to the phone MAC message; any other value maps to the 8583 MAC
			// message.
			if (1 == t.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			AppConfig2.logError("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}

	/**
	 * 交易成功
	 */
	private void tradeSuccessProcess() {
		sending = false;
		// Stopping the timer keeps onFinish from replacing the result screen with a timeout
		// message.
		countDownTimer.cancel();
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard(true);
		}
		tradeSuccessStatus();
	}

	/**
	 * 处理ic卡
	 * 
	 * @param success
	 *            是否交易成功
	 */
	private void processIcCard(final boolean success) {
		// Called from handler on the main thread, so the device call runs on a separate thread.
		new Thread() {
			public void run() {
				try {
					AppConfig2.logInfo("balance query, responseCode:" + responseCode);
					// warning_03 is shown only when endPBOC succeeds on a successful trade; a
					// failed trade, an error callback or a thrown exception all show warning_04.
					AppContext.controller.endPBOC(0, new MPOSControllerCallback() {
						@Override
						public void onEndPBOCSuc() {
							if (success) {
								Tools.c821Show(getString(R.string.pos_show_warning_03), getString(R.string.pos_show_warning_05), 3);
							} else {
								Tools.c821Show(getString(R.string.pos_show_warning_04), getString(R.string.pos_show_warning_05), 3);
							}
						}

						@Override
						public void onError(int error, String message) {
							Tools.c821Show(getString(R.string.pos_show_warning_04), getString(R.string.pos_show_warning_05), 3);
						}
					});
				} catch (final Exception e) {
					Tools.c821Show(getString(R.string.pos_show_warning_04), getString(R.string.pos_show_warning_05), 3);
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":F60"));
					AppConfig2.logError("onlineDataProcess error:", e);
				}
			}
		}.start();
	}

	/**
	 * 交易成功界面
	 */
	private void tradeSuccessStatus() {

		// Replaces the whole layout, so countDown and the other views bound in setupView are no
		// longer on screen.
		setContentView(R.layout.balance_query_result);

		TextView title = (TextView) findViewById(R.id.main_head_title);
		title.setText(getString(R.string.yecx_result_title));

		TextView balance = (TextView) findViewById(R.id.balance);
		balance.setText(cardBalance);

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		TextView dateString = (TextView) findViewById(R.id.balance_time);
		dateString.setText(df.format(new Date()));

		TextView debitNoString = (TextView) findViewById(R.id.balance_cardno);
		debitNoString.setText(AppContext.debitCardNoForShow);

		// The header back arrow and the return button both end in onClick, which finishes the
		// activity.
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.balance_return).setOnClickListener(this);

	}

	/**
	 * 格式化金额
	 */
	private String formatBalance(String balance) {
		// Keeps the last 12 characters as an amount in cents: for "...000000012345", balance1 is
		// "000000012345", and if Tools.parse gives 12345 the result is "￥123.45" (fullwidth yen
		// sign, two decimals).
		String balance1 = balance.substring(balance.length() - 12, balance.length());
		AppConfig2.logInfo("balance1=" + balance1);
		return "\uffe5" + String.format("%.2f", Tools.parse(balance1) / 100.0);
	}

	private MyCountDown countDownTimer;

	/**
	 * 交易执行失败界面
	 */
	private void tradeFailedProcess(String error) {
		// Used for failures that happen after the timer started, so the timer exists to be
		// cancelled.
		sending = false;
		countDownTimer.cancel();
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard(false);
		}
		tradeFailedStatus(error);
	}

	/**
	 * 交易失败界面
	 */
	private void tradeFailedStatus(String error) {
		// The layout is inflated again because the success layout may have replaced it, and
		// setupView rebinds the fields to the new views.
		setContentView(R.layout.balance_query);
		setupView();
		balancingLayout.setVisibility(View.INVISIBLE);
		balanceResultLayout.setVisibility(View.VISIBLE);

		String string = getResources().getString(R.string.balance_failed, error);
		transactionResult.setText(string);
		transactionResult.setTextColor(this.getResources().getColor(R.color.black));
	}

	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the remainder, so 59 400 ms shows "59".
			long second = millisUntilFinished / 1000;
			countDown.setText("" + second);
		}

		@Override
		public void onFinish() {
			countDown.setText("0");
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			// The worker thread keeps running; a handler message arriving later will replace this
			// screen.
			tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}

	}

	/**
	 * oldMac is written by the device callback and mac holds the value last returned; a difference
	 * between them marks a fresh result.
	 */
	private String oldMac = null;
	private String mac = null;
	private volatile boolean macFailed = false;

	@Override
	public String generateMacWithPos(String data) {
		// Cleared on each call so an error from an earlier request does not end this wait.
		macFailed = false;
		byte[] dataBytes = StringUtil.hexStr2Bytes(data);
		AppContext.controller.calMac(0, dataBytes, new MPOSControllerCallback() {

			@Override
			public void onCalMACSuc(byte[] result) {

				try {
					// US-ASCII is a charset every Java platform supports, so the empty catch is
					// not reached.
					oldMac = new String(result, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
				AppConfig2.logInfo("get mac:" + oldMac);

			}

			@Override
			public void onError(int code, String message) {
				AppConfig2.logInfo("计算mac失败:" + code + "," + message);
				macFailed = true;
			}
		});
		// 等待设备回调返回新的mac,被中断时不计入次数
		int i = 0;
		// Waits up to about 101 polls of 200 ms (about 20 s) for the device callback. A poll ends
		// when the device reports an error (returning null) or when oldMac differs from the last
		// returned mac, so two equal MACs in a row run the
		// full wait and return the previous value. An interrupted sleep skips i++, so it does not
		// count toward the limit.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				if (macFailed) {
					AppConfig2.logInfo("generate mac failed");
					return null;
				}
				AppConfig2.logInfo("sleep oldMac" + oldMac + ",mac:" + mac);
				if (oldMac != null && !oldMac.equals(mac)) {
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}
		// When the wait runs out, this is the previous call's MAC, or null on the first call.
		AppConfig2.logInfo("generate mac: " + mac);
		return mac;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.balance_return:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Starts true so the back key is blocked until the first handler message or failure path runs.
	 */
	private boolean sending = true;// 是否正在交易

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed so they do nothing on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		// While a trade is running, back only shows a toast; otherwise it closes the screen.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (sending) {
				Tools.showToast(this, getString(R.string.trading));
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Dropped on destroy; worker threads may still post to this field afterwards.
		handler = null;
		super.onDestroy();
	}
}
