/*
 * Runs a card balance query: onCreate checks the network and the C821 device link, starts a
 * 60-second on-screen countdown and runs requestTrxPurchase on a worker thread. That thread builds
 * a UnionPayBean from card data held in AppContext, encodes it, sends it through BusinessBSImpl,
 * decodes the reply and posts the outcome code to the main-thread handler. The handler swaps
 * layouts to show the balance or a reason, and for IC cards processIcCard asks the device to
 * finish the card session and show the result. This activity is passed to the encoder and decoder
 * as the InteractWithPos, whose generateMacWithPos asks the device for a MAC and polls until a
 * reply arrives. The fields sending, mac, oldMac, macFailed, responseCode and cardBalance are
 * written on background or callback threads and read on the main thread.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.dralero;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralero.lefumpos.MPOSController;
import com.dralero.xysmpos.MPOSControllerCallback;
import com.dralero.mpos.util.StringUtil;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessBSImpl;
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

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 描述: 余额查询界面
 */
public class STBalanceQuery extends Activity implements InteractWithPos, View.OnClickListener {

	/**
	 * Shown while the query runs; tradeFailedStatus hides it and shows balanceResultLayout in its
	 * place.
	 */
	private RelativeLayout balancingLayout;// 查询余额中页面
	private RelativeLayout balanceResultLayout;// 查询余额结果页面

	/**
	 * 交易超时时间
	 */
	private MyCountDown mc;// 60秒

	/**
	 * UI控件
	 */
	private TextView countDown;// 倒计时控件
	private TextView transactionResult;// 交易失败信息控件
	private Button resultBack; // 返回按钮

	/**
	 * pos计算的mac
	 */
	private String mac = null;
	/**
	 * Written by the device callback; the polling loop in generateMacWithPos treats a value that
	 * differs from mac as a new result, so mac keeps the last returned MAC across calls.
	 */
	private String oldMac = null;
	/**
	 * Set on the device callback thread and read by the polling thread, hence volatile.
	 */
	private volatile boolean macFailed = false;
	/**
	 * 查询余额结果
	 */
	private String responseCode;// pos返回code
	private String cardBalance;// 余额

	/**
	 * 页面状态 定义
	 */
	private static final int TRADE_SUCCESS = 0x00000000;
	/**
	 * Message codes for the handler; TRADE_FAILED and TRADE_AFTER_FAILED carry their reason text
	 * in msg.obj.
	 */
	private static final int TRADE_FAILED = 0xFFFFFFFF;
	private static final int TIME_OUT = 0xFFFFFFFE;
	private static final int MAC_ERROR_PHONE=0xFFFFFFFa;
	private static final int MAC_ERROR_MSG8583=0xFFFFFFF9;

	/**
	 * 刷卡后处理失败:需要刷pos界面做出相应
	 */
	private static final int TRADE_AFTER_FAILED = 0xFFFFFF9B;

	// 交易是否正在进行
	private boolean sending = true;

	// 请求消息发送到外部处理模块
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			// Cleared for every message, even an unknown code, so after any result the back key
			// closes the screen instead of showing the toast.
			sending = false;// 交易结束

			switch (msg.what) {
			case TRADE_SUCCESS:
				tradeSuccessProcess();
				break;
			case TIME_OUT:
				tradeFailedProcess(getString(R.string.balance_out));
				break;
			case TRADE_FAILED:
				// A missing reason becomes an empty string, which is then placed into the
				// balance_failed text.
				String errorMsg = (msg.obj == null) ? "" : (String) msg.obj;
				tradeFailedProcess(errorMsg);
				break;
			case TRADE_AFTER_FAILED:
				// Only redraws the failure view; the timer is not cancelled and processIcCard is
				// not called again, since this code is itself posted from processIcCard's failure
				// path.
				tradeFailedStatus((msg.obj == null) ? "" : (String) msg.obj);
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedProcess(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			case MAC_ERROR_PHONE:
				tradeFailedProcess(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_balance_query);

		// 界面初始
		setupView();

		// 开始交易
		startBusiness();

	}

	/**
	 * UI初始
	 */
	private void setupView() {

		balancingLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
		balanceResultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);

		countDown = (TextView) findViewById(R.id.second_change);
		transactionResult = (TextView) findViewById(R.id.transaction_result);
		resultBack = (Button) findViewById(R.id.result_back);

		// 返回主界面
		resultBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 开始交易
	 */
	private void startBusiness() {

		// If either check fails, only the reason is shown; no countdown is started, so mc stays
		// null.
		if (MeTools.isNetAvail(this)) {

			if (MeTools.checkBtLink(MeDevizeType.C821)) {

				// 到计时60S
				mc = new MyCountDown(60 * 1000, 1000);
				mc.start();

				// 后台线程发起交易
				sending = true;
				Thread execution = new Thread() {
					@Override
					public void run() {
						try {
							requestTrxPurchase();
						} catch (Exception e) {
							// Any exception escaping requestTrxPurchase is reported as
							// TRADE_FAILED with the reason ":E27".
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
									":E27");
						}
					}
				};
				execution.start();

			} else {
				tradeFailedStatus(getString(R.string.device_out));
			}
		} else {
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	/**
	 * 交易
	 */
	public void requestTrxPurchase() {

		UnionPayBean unionpayBean = new UnionPayBean();

		// The entry-mode code depends on the card type and on whether the PIN block equals the
		// all-F string. The PIN and security info are set only when it differs. IC cards also
		// carry PAN, expiry, sequence number and field55 data.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionpayBean.setPosEntryModeCode("022");
			} else {
				unionpayBean.setPosEntryModeCode("021");
				unionpayBean.setPin(AppContext.pinBlock);
				unionpayBean.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionpayBean.setPosEntryModeCode("052");
			} else {
				unionpayBean.setPosEntryModeCode("051");
				unionpayBean.setPosPinCaptureCode("12");
				unionpayBean.setPin(AppContext.pinBlock);
				unionpayBean.setSecurityControlInfo("2000000000000000");
			}

			unionpayBean.setPan(AppContext.debitCardNoField2);

			unionpayBean.setDateExpiration(AppContext.validity);

			unionpayBean.setCardSequenceNumber(AppContext.panSerial);

			unionpayBean.setICSystemRelated(AppContext.field55);

			unionpayBean.setNetMngInfoCode("000");
			unionpayBean.setTerminalAbility("5");
			unionpayBean.setCardConditionCode("0");

		}
		// Common fields set for every card type; a type that is neither magnetic nor IC gets these
		// but no entry mode.
		unionpayBean.setProcessCode("310000");
		unionpayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		unionpayBean.setPosConditionCode("00");
		unionpayBean.setTrack2(AppContext.track2Data);
		unionpayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionpayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionpayBean.setCurrencyCode("156");
		unionpayBean.setMsgTypeCode("01");
		unionpayBean.setBatchNo(AppContext.batchNo);
		unionpayBean.setOperator("01 ");

		ExtendPayBean extendPayEntity = new ExtendPayBean();
		extendPayEntity.setUnionPayBean(unionpayBean);
		extendPayEntity.setTransType(TransType.BALANCE);


		String returnMsg="";

			try {
				// Passing this as the InteractWithPos gives the encoder access to
				// generateMacWithPos.
				byte[] body = PosMessageEncoder.encoding(extendPayEntity, this);

				RequestTransBean data = new RequestTransBean();
				data.field5 = AppContext.getDevUniqueID();
				data.loginKey = AppContext.getLoginKey();
				data.macKey = AppContext.getMacKey();
				data.operatorCode = AppContext.getOperatorCode();
				data.setData(body);

				BusinessBSImpl c = new BusinessBSImpl();
				ResponseTransBean res = c.send(data);

				// There are two levels of result: res.responseCode from the transport, then the
				// host code inside the decoded 8583 message. Only "00" at both levels gives
				// TRADE_SUCCESS.
				if ("00".equals(res.responseCode)) {

					UnionPayBean unionPayBean = PosMessageDecoder.decoding(res.msg8583, this);

						responseCode = unionPayBean.getResponseCode();

						if ("00".equals(responseCode)) {

							cardBalance = unionPayBean.getAdditionalAmount();
							cardBalance = formatBalance(cardBalance);
							UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);

						} else {

							// A host code other than "00" is turned into text through
							// mEMsgCodeMap, looked up as a BALANCE code.
							returnMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.BALANCE);

							UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
									returnMsg);

						}
				} else if ("01".equals(res.responseCode)
						|| "02".equals(res.responseCode)) {

					// Transport codes "01" and "02" both show the phone-MAC error text, "10" shows
					// the timeout text, and any other code shows the generic text.
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
							getString(R.string.error_phone_mac));

				} else if ("10".equals(res.responseCode)) {
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
							getString(R.string.error_trade_time_out));
				} else {
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
							getString(R.string.error_other_code));
				}

			}
			catch (TimeOutException e) {
				MeA.e("Trading failed-2", e);

				// The handler maps TIME_OUT to the balance_out text.
				UIHelper.sendMsgToHandler(handler, TIME_OUT);
			}
			catch (MacCheckException e) {
				MeA.e("Trading failed-2", e);

				// errorType 1 means the phone-side MAC message; any other value means the 8583 MAC
				// message.
				if(1==e.errorType){
					UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
				}
				else{
					UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
				}
			}
			 catch (Exception e) {
				MeA.e("Trading failed-2", e);
				 UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
				 getString(R.string.error_other_code));
			}


	}

	/**
	 * 交易成功后处理
	 */
	private void tradeSuccessProcess() {

		sending = false;

		// Stops the countdown so that its onFinish cannot later replace the result with the
		// timeout screen.
		mc.cancel();

		// For IC cards the device notification runs on its own thread, while the result screen is
		// drawn at once below.
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard(true);// 成功
		}
		tradeSuccessStatus();

	}

	// 异步驱动pos：结果显示
	private void processIcCard(final boolean flag) {
		// 异步线程通知交易结果
		Thread endPBOCThread = new Thread() {
			@Override
			public void run() {
				try {

					MeA.i("balance query, responseCode:"
							+ responseCode);

					// onEndPBOCSuc shows the success or failure pair of texts depending on flag,
					// and onError always shows the failure pair.
					AppContext.controller.endPBOC(0,
							new MPOSControllerCallback() {
								@Override
								public void onError(int errCode,
										String errMsg) {
									// 刷pos：操作失败
									MeTools.c821Show(
											getString(R.string.pos_show_warning_04),
											getString(R.string.pos_show_warning_05),
											3);

								}

								@Override
								public void onEndPBOCSuc() {
									if (flag) {// 交易成功
										MeTools.c821Show(
												getString(R.string.pos_show_warning_03),
												getString(R.string.pos_show_warning_05),
												3);
									} else {// 交易失败

										MeTools.c821Show(
												getString(R.string.pos_show_warning_04),
												getString(R.string.pos_show_warning_05),
												3);
									}
								}
							});

				} catch (Exception e) {

					// 刷pos：操作失败
					MeTools.c821Show(
							getString(R.string.pos_show_warning_04),
							getString(R.string.pos_show_warning_05), 3);

					// UI界面提示交易失败
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
							getString(R.string.error_call_dev, ":F60"));
					// A failure here posts TRADE_AFTER_FAILED, which redraws the failure view even
					// if the success screen is already showing.
					MeA.e("onlineDataProcess error:",
							e);
				}
			}
		};
		endPBOCThread.start();
	}

	/**
	 * 查询结果 UI处理
	 */
	private void tradeSuccessStatus() {

		// Switches to a different layout, so views bound by setupView, such as countDown, are no
		// longer part of the screen. The time shown is the phone clock at display time.
		setContentView(R.layout.me_balance_query_result);

		TextView title_tView = (TextView) (findViewById(R.id.main_head_title));
		title_tView.setText(getString(R.string.yecx_result_title));

		TextView balance_name_balance = (TextView) findViewById(R.id.balance);
		balance_name_balance.setText(cardBalance);

		SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String date = format.format(new Date());
		TextView balance_name_time = (TextView) findViewById(R.id.balance_time);
		balance_name_time.setText(date);

		TextView balance_name_cardNo = (TextView) findViewById(R.id.balance_cardno);
		balance_name_cardNo.setText(AppContext.debitCardNoForShow);

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.balance_return).setOnClickListener(this);

	}

	/**
	 * 格式化余额
	 */
	private String formatBalance(String balance) {
		// The last 12 characters are taken as an amount in fen. For example, "000000012345" gives
		// 12345 / 100, which is shown as "¥123.45" with the U+FFE5 sign. A null value or one
		// shorter than 12 characters throws, and the generic catch in requestTrxPurchase then
		// reports error_other_code.
		String balance1 = balance.substring(balance.length() - 12,
				balance.length());
		MeA.i("balance1=" + balance1);

		// 后12位以分为单位，保留两位小数
		return "\uFFE5" + String.format("%.2f", Double.valueOf(Double.parseDouble(balance1) / 100.0));
	}

	/**
	 * 交易失败后处理
	 */
	private void tradeFailedProcess(String message) {

		sending = false;

		mc.cancel();

		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard(false);// 失败
		}

		tradeFailedStatus(message);// 交易失败，显示原因
	}

	/**
	 * 查询结果：非成功，返回原因
	 */
	private void tradeFailedStatus(String info) {
		// Inflates the query layout again and rebinds its views, because the success layout may
		// have replaced it. It then hides the progress view and shows the result view.
		setContentView(R.layout.me_balance_query);

		setupView();

		balancingLayout.setVisibility(View.INVISIBLE);
		balanceResultLayout.setVisibility(View.VISIBLE);

		String text = getResources().getString(R.string.balance_failed, info);
		transactionResult.setText(text);
		transactionResult.setTextColor(getResources().getColor(R.color.black));
	}

	/**
	 * 通过pos计算mac
	 */
	@Override
	public String generateMacWithPos(String macOrign) {
		// Only macFailed is reset for each call; oldMac keeps its last value, so the loop waits
		// for a value that differs from the previous mac.
		macFailed = false;
		byte[] message = StringUtil.hexStr2Bytes(macOrign);
		MPOSController controller2 = AppContext.controller;

		MPOSControllerCallback callCB = new MPOSControllerCallback() {

			@Override
			public void onCalMACSuc(byte[] macBytes) {

				try {
					oldMac = new String(macBytes, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
				MeA.i("get mac:" + oldMac);
			}

			@Override
			public void onError(int errCode, String errMsg) {

				MeA.i("计算mac失败:" + errCode + "," + errMsg);
				macFailed = true;
			}

		};

		controller2.calMac(0, message, callCB);

		// Up to 101 sleeps of 200 ms, about 20 s. If no reply arrives in time, the method returns
		// whatever mac already holds, which is the previous call's MAC or null.
		int i = 0;

		// 轮询等待pos返回新的mac
		while (true) {

			if (i > 100) {
				break;
			}

			try {

				Thread.sleep(200);
				if (macFailed) {
					MeA.i("generate mac failed");
					return null;
				}
				MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);

				// A reply counts as new only when oldMac is non-null and differs from mac.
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

	/**
	 * 监听拦截 用于处理返回按钮
	 */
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



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		/**
		 * 屏蔽音量键
		 */
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}

		/**
		 * 屏蔽 返回键
		 */
		else if (KeyEvent.KEYCODE_BACK == keyCode) {

			// While the query is running, the back key shows a toast instead of closing; in both
			// cases the key is consumed.
			if (sending) {
				/**
				 * Toast显示交易中
				 */
				MeTools.showToast(STBalanceQuery.this, getString(R.string.trading));

			} else {
				finish();//非交易，返回产品菜单
			}

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

	/**
	 * 查询余额倒计时
	 */
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {

			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {

			// Integer division, so 59999 ms remaining shows as 59.
			long second = millisUntilFinished / 1000;

			countDown.setText("" + second);
		}

		@Override
		public void onFinish() {

			countDown.setText("0");

			if (mc != null) {
				mc.cancel(); // 取消计时
			}

			// Shows the operator-timeout failure view but leaves sending and the worker thread as
			// they are, so a later handler message can still redraw the screen.
			tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}
	}

}
