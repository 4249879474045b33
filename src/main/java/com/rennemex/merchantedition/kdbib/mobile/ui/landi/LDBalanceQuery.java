/*
 * Runs a bank-card balance inquiry against the card reader and the payment backend. After checking
 * the network and the reader link it starts a 60-second countdown, and on a worker thread builds
 * an ISO 8583 balance request from card data held in AppContext, sends it, and decodes the reply.
 * Outcomes go back to the UI thread as handler message codes, which swap the screen to a success
 * layout showing the balance or to a failure layout showing a message. For IC cards the response
 * code is passed back to the reader after either outcome. The activity is handed to the encoder
 * and decoder as an InteractWithPos, and its generateMacWithPos asks the reader for a MAC and
 * polls for the asynchronous answer.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.landi;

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
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.landicorp.mpos.reader.BasicReaderListeners;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LDBalanceQuery extends Activity implements InteractWithPos, View.OnClickListener {
	/** 交易成功-- */
	private static final int TRADE_SUCCESS = 0;
	/** 交易失败-- */
	private static final int TRADE_FAILED = -1;
	/** 秒数到- */
	private static final int TIME_OUT = -2;
	/** 交易失败处理-- */
	private static final int TRADE_AFTER_FAILED = -101;
	/** 校验8583的mac错误:1为手机mac错误，2为8583的mac错误 */
	private static final int MAC_ERROR_PHONE = -6, MAC_ERROR_MSG8583 = -7;

	/**
	 * True while the request is in flight; the back key finishes the activity only when this is
	 * false, and every handler message clears it.
	 */
	private boolean sending = true;

	private TextView countDown;// 倒计时区域
	/**
	 * Created only once the network and device checks pass; the handler paths that cancel it are
	 * reached only after that.
	 */
	private MyCountDown mc;
	private RelativeLayout balancingLayout, balanceResultLayout;
	private Button resultBack;
	/**
	 * Written on the worker thread before TRADE_SUCCESS is posted, then read on the UI thread by
	 * tradeSuccessStatus.
	 */
	private String cardBalance;
	/**
	 * Result code from the decoded 8583 reply, also handed to the reader for IC cards; it stays
	 * unset if no reply was decoded.
	 */
	private String responseCode;
	private TextView transactionResult;

	/**
	 * oldMac holds the latest value delivered by the reader callback, while mac holds the value
	 * last returned. A MAC is accepted only when it differs from the previous call's result.
	 */
	private String oldMac = null;
	private String mac = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_balance_query);
		setupView();
		startBusiness();
	}

	/**
	 * Must run again after every setContentView of the query layout, because the earlier view
	 * references point at replaced views.
	 */
	private void setupView() {
		balancingLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
		balanceResultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);
		countDown = (TextView) findViewById(R.id.second_change);
		transactionResult = (TextView) findViewById(R.id.transaction_result);
		resultBack = (Button) findViewById(R.id.result_back);
		resultBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Built during activity construction, so it handles messages on the main thread. TRADE_FAILED,
	 * TIME_OUT and both MAC codes go through tradeFailedProcess, which cancels the timer and
	 * notifies the reader. TRADE_AFTER_FAILED only redraws the failure screen, so an error raised
	 * while notifying the reader does not trigger a second notification.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			sending = false;
			switch (msg.what) {
			case TRADE_FAILED:
				// 交易失败——
				String obj = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedProcess(obj);
				break;
			case TRADE_AFTER_FAILED:
				String errMsg = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedStatus(errMsg);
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

	private void startBusiness() {

		// Network is checked first, then the M35 reader link. Either failure shows the failure
		// screen directly, without starting the timer or the worker thread.
		if (MeTools.isNetAvail(this)) {
			if (MeTools.checkBtLink(MeDevizeType.M35)) {
				// 60,000 ms counted down in 1,000 ms ticks.
				mc = new MyCountDown(1000 * 60, 1000);
				mc.start();
				sending = true;
				new Thread() {
					public void run() {
						try {
							requestTrxPurchase();
						} catch (Exception e) {
							// Exceptions that escape requestTrxPurchase are reported with the code
							// ":E27".
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E27");
						}
					};
				}.start();
			} else {
				tradeFailedStatus(getString(R.string.device_out));
			}
		} else {
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	/** 请求余额查询交易 */
	public void requestTrxPurchase() {
		UnionPayBean unionPayBean = new UnionPayBean();
		// The entry mode depends on card type and the PIN block. A pinBlock equal to the all-F
		// value selects 022 or 052 and sends no PIN; any other value is sent as the PIN along with
		// security control info. A card type other than these two gets no entry mode, only the
		// common fields.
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
				unionPayBean.setSecurityControlInfo("2000000000000000");// 安全控制信息是16
			}
			// IC cards also carry PAN, expiry, sequence number and the field55 chip data.
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setDateExpiration(AppContext.validity);
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);
			unionPayBean.setICSystemRelated(AppContext.field55);
			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
		}

		// Common fields set for every card type.
		unionPayBean.setProcessCode("310000");
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		unionPayBean.setPosConditionCode("00");

		unionPayBean.setTrack2(AppContext.track2Data);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setCurrencyCode("156");

		unionPayBean.setMsgTypeCode("01");
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setOperator("01 ");

		ExtendPayBean extendPayBean = new ExtendPayBean();
		extendPayBean.setUnionPayBean(unionPayBean);
		extendPayBean.setTransType(TransType.BALANCE);
		try {
			// Passing this lets the encoder reach generateMacWithPos.
			byte[] temp = PosMessageEncoder.encoding(extendPayBean, this);

			RequestTransBean requestTransBean = new RequestTransBean();
			// The transport wrapper carries the device id and session keys alongside the encoded
			// message.
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(temp);
			ResponseTransBean bs = new BusinessBSImpl().send(requestTransBean);

			// This outer code is the transport result from BusinessBSImpl. "00" means a reply
			// arrived and the 8583 message still has to be decoded and its own response code
			// checked. Any other code not listed below is reported as a generic failure.
			if ("00".equals(bs.responseCode)) {
				unionPayBean = PosMessageDecoder.decoding(bs.msg8583, this);
				responseCode = unionPayBean.getResponseCode();// 应答码
				if ("00".equals(responseCode)) {
					cardBalance = formatBalance(unionPayBean.getAdditionalAmount());
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					// The text is looked up by response code within the BALANCE category.
					String msg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.BALANCE);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, msg);
				}
			} else if ("01".equals(bs.responseCode)
					|| "02".equals(bs.responseCode)) {
				// Outer codes 01 and 02 are both shown as a phone MAC error.
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			} else if ("10".equals(bs.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
			} else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			MeA.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			MeA.e("Trading failed-2", e);

			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}

		} catch (Exception e) {
			MeA.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}

	/** 联机交易成功处理 */
	private void tradeSuccessProcess() {
		// The timer is cancelled before the screen changes, so onFinish cannot overwrite the
		// result.
		sending = false;
		mc.cancel();
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}
		tradeSuccessStatus();
	}

	/**
	 * On its own thread, gives responseCode to the reader's onlineDataProcess as the authorization
	 * response code. The success callback does nothing; only errors post TRADE_AFTER_FAILED, which
	 * replaces whatever screen is showing with the failure layout.
	 */
	private void processIcCard() {
		new Thread() {
			@Override
			public void run() {
				try {
					PBOCOnlineData data = new PBOCOnlineData();
					data.setAuthRespCode(MeTools.getBytes(responseCode));// 应答码
					MeA.i("undo trading, responseCode:" + responseCode);
					AppContext.landiMPOS.onlineDataProcess(data, new PBOCOnlineDataProcessListener() {

						@Override
						public void onPBOCOnlineDataProcess(
								OnlineDataProcessResult result) {
						}

						@Override
						public void onError(int errorCode, String msg) {
							UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
									getString(R.string.error_call_dev, ":E30#") + errorCode);					
						}
					});
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
							getString(R.string.error_call_dev, ":E31"));
					MeA.e("onlineDataProcess error:", e);
				}
			}
		}.start();
	}

	private void tradeSuccessStatus() {
		// Switches to a separate result layout whose back and return buttons route to onClick.
		setContentView(R.layout.me_balance_query_result);
		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.yecx_result_title));
		((TextView) findViewById(R.id.balance)).setText(cardBalance);
		// The time shown is the device's local time at display, not a time taken from the reply.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		((TextView) findViewById(R.id.balance_time)).setText(format.format(new Date()));
		((TextView) findViewById(R.id.balance_cardno)).setText(AppContext.debitCardNoForShow);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.balance_return).setOnClickListener(this);
	}

	/**
	 * Takes the last 12 characters as an amount in cents. For example, "000000012345" becomes
	 * 12345 / 100, giving "￥123.45". A string shorter than 12 characters throws, and that
	 * exception is caught in requestTrxPurchase as a generic failure.
	 */
	private String formatBalance(String balance) {
		String pay = balance.substring(balance.length() - 12, balance.length());
		MeA.i("balance1=" + pay);
		return "￥" + String.format("%.2f", Double.parseDouble(pay) / 100);
	}

	/** 结果状态---交易失败 */
	private void tradeFailedProcess(String msg) {
		// Follows the same order as the success path: clear the flag, cancel the timer, notify the
		// reader, then draw.
		sending = false;
		mc.cancel();
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}
		tradeFailedStatus(msg);
	}

	/**
	 * Reloads the query layout, rebinds it, hides the progress area and shows the message inside
	 * the balance_failed format. startBusiness and the timer call this directly, skipping the
	 * timer cancel and the reader notification.
	 */
	private void tradeFailedStatus(String errorMsg) {
		setContentView(R.layout.me_balance_query);
		setupView();
		balancingLayout.setVisibility(View.INVISIBLE);
		balanceResultLayout.setVisibility(View.VISIBLE);
		String result = getResources().getString(R.string.balance_failed, errorMsg);
		transactionResult.setText(result);
		transactionResult.setTextColor(getResources().getColor(R.color.black));
	}

	@Override
	public String generateMacWithPos(String hexString) {
		// Appends 16 hex zeros (8 bytes) to the input before converting it to bytes. The result
		// arrives asynchronously and is stored in oldMac as ASCII text.
		AppContext.landiMPOS.calculateMac(MeTools.hexString2ByteArray(hexString + "0000000000000000"), new BasicReaderListeners.CalcMacListener() {

			@Override
			public void onError(int errorCode, String errorMsg) {
				MeA.i("计算mac失败:"+errorCode+","+errorMsg);
			}

			@Override
			public void onCalcMacSucc(byte[] mac) {
				try {
					oldMac = new String(mac, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
				MeA.i("get mac:" + oldMac);
			}
		});

		// 等待deal完成，最长等待时间20s
		for (int i = 0; i <= 100;) {
			try {
				Thread.sleep(200);
				MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
				if (oldMac != null) {
					if (!oldMac.equals(mac)) {
						mac = oldMac;
						break;
					}
				}
				i++;
			} catch (InterruptedException e) {
				// interrupted waits are not counted
			}
		}

		MeA.i("generate mac: " + mac);
		return mac;
	}

	/** 定义一个倒计时的内部类 */
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// For example, 59,400 ms left shows "59".
			long second = millisUntilFinished / 1000;
			countDown.setText("" + second);
		}

		@Override
		public void onFinish() {
			// Shows a timeout failure without notifying the reader; a result the worker posts
			// later can still replace this screen.
			countDown.setText("0");
			if (null != mc) {
				mc.cancel();
			}
			tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}
	}

	/**
	 * Shared by the two back buttons on the success layout.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.main_head_back:
		case R.id.balance_return:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed. Back finishes the activity only when no request is in flight;
		// other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (sending) {
				MeTools.showToast(this, getString(R.string.trading));
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Worker threads read this field at the moment they post, so posts made after destruction
		// pass null to UIHelper.sendMsgToHandler.
		handler = null;
		super.onDestroy();
	}
}
