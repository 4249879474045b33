/*
 * Runs a credit card repayment on one screen. On create it checks the network, starts a 60 s
 * countdown, and starts a background thread that builds an ISO 8583 bean from card data in
 * AppContext, encodes it and sends it through BusinessCCPBImpl. Encoding calls back into
 * generateMacWithPos for a MAC from the card device. The thread posts an outcome code to the
 * handler, which switches the layout to a success or failure view, and for IC cards also passes
 * the reply code back to the device. Threads share the flags sending (it blocks the back key) and
 * requestDone (it lets the countdown end).
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.mf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.dornenex.pos.listener.CalcMacListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;

import java.io.UnsupportedEncodingException;

/**
 * 
 * mf信用卡还款
 * 
 */
public class MFCCPBTrading extends Activity implements View.OnClickListener,
		InteractWithPos {

	/**
	 * Outcome codes the send thread posts as msg.what; the handler maps each one to a result view.
	 */
	private static final int TRADE_SUCCESS = 0; // 交易成功
	private static final int TRADE_FAILED = -1; // 交易失败
	private static final int TIME_OUT = -2; // 超时

	private static final int MAC_ERROR_PHONE = -6; // phone计算mac失败
	private static final int MAC_ERROR_MSG8583 = -7;// 8583信息mac校验出错

	/**
	 * Posted by IC post-processing after success was already shown, so its failure text replaces
	 * the success view.
	 */
	private static final int TRADE_AFTER_FAILED = -101; // 交易后结果处理失败

	private TextView countDown;
	private MyCountDown mc;
	private RelativeLayout payBackingLayout;
	private RelativeLayout paybackResultLayout;
	private TextView transactionResult;

	/**
	 * oldMac is written by the device callback and mac by the polling loop. A call counts as
	 * answered only when oldMac differs from the previous mac.
	 */
	private String mac = null;
	private String oldMac = null;

	/**
	 * sending stays true until a result is shown. requestDone is volatile because the send thread
	 * writes it and the countdown reads it on the main thread.
	 */
	private boolean sending = true;
	private volatile boolean requestDone = false;

	/**
	 * Response code of the decoded 8583 reply, kept for IC post-processing; it stays "99" if no
	 * reply was decoded.
	 */
	private String responseCode = "99";

	/** handler接收交易响应结果 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			sending = false;
			AppContext.needUpdatePayBackData = true;
			AppContext.whichCardNo = AppContext.creditCardNoField48;
			AppContext.needUpdatePayBackHistory = true;
			switch (msg.what) {
			case MAC_ERROR_MSG8583:
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			case MAC_ERROR_PHONE:
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;

			case TIME_OUT:
				tradeFailedStatus(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				break;
			case TRADE_FAILED:
				// A null obj becomes empty text, and tradeFailedStatus then formats that as an
				// empty detail.
				String returnMsg = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedStatus(returnMsg);
				break;
			case TRADE_AFTER_FAILED:
				String afterFailedMsg = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedStatus(afterFailedMsg);
				break;
			// tradeAfterProcess only starts the IC thread, so the success view appears first and
			// may later be replaced by a TRADE_AFTER_FAILED result.
			case TRADE_SUCCESS:
				tradeAfterProcess();
				tradeSuccessStatus();
				break;
			default:
				break;
			}
		}
	};

	/** 倒计时 */
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shows whole seconds left, e.g. 59 400 ms shows 59.
			long mint = millisUntilFinished / 1000;
			countDown.setText(mint + "");
		}

		@Override
		public void onFinish() {
			countDown.setText("0");
			// While the send thread is still running, the full 60 s countdown is started again
			// rather than reporting a timeout.
			if (!requestDone) {
				start();
				return;
			}
			if (mc != null) {
				mc.cancel();
			}
			// A timeout shows the same network timeout text as the TIME_OUT message, once the
			// request thread has ended without an answer.
			tradeFailedStatus(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views must be bound before startBusiness, because the no-network path writes to them at
		// once.
		setContentView(R.layout.me_ccpb_transaction_layout);
		setupView();
		startBusiness();
	}

	/** 初始化 */
	private void setupView() {
		payBackingLayout = (RelativeLayout) findViewById(R.id.payback_ing_layout);
		paybackResultLayout = (RelativeLayout) findViewById(R.id.payback_result_layout);
		countDown = (TextView) findViewById(R.id.second_change);
		transactionResult = (TextView) findViewById(R.id.transaction_result);
		findViewById(R.id.swipe_continue).setOnClickListener(this);
		findViewById(R.id.result_back).setOnClickListener(this);
	}

	private void startBusiness() {
		if (MeTools.isNetAvail(this)) {
			// The countdown is 60 s with 1 s ticks. It runs alongside the send thread. If it
			// finishes while the request is still in flight, it starts again and waits for the
			// reply.
			mc = new MyCountDown(60000, 1000);
			mc.start();

			new Thread() {
				@Override
				public void run() {
					sendTradeData();
				}
			}.start();
		} else {
			// Without a network neither the countdown nor the send thread starts.
			sending = false;
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	/**
	 * Runs on the background thread. Each caught exception posts an outcome, and finally sets
	 * requestDone on every path so the countdown can finish.
	 */
	private void sendTradeData() {
		try {
			UnionPayBean unionPayBean = new UnionPayBean();

			// A card type other than these two sets no entry mode, PIN or IC fields.
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				// 磁条卡
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					// When pinBlock is the all-F string, only entry mode "022" is set; any other
					// pinBlock adds the PIN and security control info with mode "021".
					unionPayBean.setPosEntryModeCode("022");
				} else {
					unionPayBean.setPosEntryModeCode("021");
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("1000000000000000");
				}
			} else if ("IC_CARD".equals(AppContext.cardType)) {
				// 芯片卡
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					// IC cards use the same all-F test with modes "052"/"051". Expiry, sequence
					// number, field 55 and the fixed IC fields are set whatever the PIN.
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

			unionPayBean.setAmount(AppContext.amount);
			unionPayBean
					.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);

			unionPayBean.setPosConditionCode("00"); // 固定为00
			unionPayBean.setTrack2(AppContext.track2Data);
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
			// The same field 48 card number is copied to whichCardNo by the handler.
			unionPayBean.setAdditionalData48(AppContext.creditCardNoField48);
			// 交易货币代码,固定值
			unionPayBean.setCurrencyCode("156");
			// 交易处理码
			unionPayBean.setProcessCode("003000");
			// 信用卡还款，发送22信息类型
			unionPayBean.setMsgTypeCode("22");
			unionPayBean.setBatchNo(AppContext.batchNo);

			// 大行还款时带上idNoForCCPB
			if (AppContext.isBigBankCCPB) {
				// Only big-bank repayments put idNoForCCPB into the source batch number field.
				unionPayBean.setSourceBatchNo(AppContext.idNoForCCPB);
			}

			ExtendPayBean extendPayBean = new ExtendPayBean();
			extendPayBean.setUnionPayBean(unionPayBean);
			extendPayBean.setTransType(TransType.CREDIT_CARD_PAY);

			// 与POS交互
			byte[] requestData = PosMessageEncoder.encoding(extendPayBean, this);
			// encoding receives this as InteractWithPos, so it may call generateMacWithPos on this
			// thread, which then blocks while polling the device.
			RequestTransBean requestTransBean = new RequestTransBean();

			// 发给后台的Phone设备号
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(requestData);

			printLog(requestTransBean);

			// 与服务端交互
			BusinessCCPBImpl businessCCPBImpl = new BusinessCCPBImpl();
			// send may throw TimeOutException or MacCheckException, which are handled in their own
			// catch blocks below.
			ResponseTransBean responseTransBean = businessCCPBImpl
					.send(requestTransBean);

			// Checked on two levels: the server code first, then the 8583 code. E.g. server "00"
			// with 8583 code "12" looks up the CCPB text for "12" and posts TRADE_FAILED. A server
			// code other than 00, 01, 02 or 10 posts nothing, so the countdown ends with the
			// timeout text.
			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean resultUnionPayBean = PosMessageDecoder.decoding(
						responseTransBean.msg8583, this);
				// Stored before branching so that IC post-processing sends the actual reply code
				// to the device.
				responseCode = resultUnionPayBean.getResponseCode();
				if ("00".equals(resultUnionPayBean.getResponseCode())) {
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					String errorCode = resultUnionPayBean.getResponseCode();
					String message = AppContext.mEMsgCodeMap.getByCode(
							errorCode, CodeType.CCPB);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, message);
				}
			} else {
				//其他类
				if ("01".equals(responseTransBean.responseCode)
						|| "02".equals(responseTransBean.responseCode)) {
					// phone计算mac校验出错
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
							getString(R.string.error_phone_mac));
				} else if ("10".equals(responseTransBean.responseCode)) {
					// 交易超时
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
							getString(R.string.error_trade_time_out));
				}
			}
		} catch (TimeOutException e) {
			MeA.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			MeA.e("Trading failed-2", e);
			// errorType 1 is reported as a phone MAC error; any other value is reported as an 8583
			// MAC error.
			if (1 == e.errorType) {
				// phone计算mac校验出错
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				// 8583信息mac校验出错
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			// Catches everything else, including decode failures and a null response bean
			// dereferenced above.
			MeA.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));
		} finally {
			requestDone = true;
		}
	}

	private void printLog(RequestTransBean requestTransBean) {
		// Logs identifiers and the amount only; the PIN block and track data are not included.
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("requestTransBean.operatorCode:"
						+ requestTransBean.operatorCode)
				.append(" requestTransBean.field5 " + requestTransBean.field5)
				.append(" .idNoForCCPB " + AppContext.idNoForCCPB)
				.append(" .batchNo " + AppContext.batchNo)
				.append(" .getStoreCode " + AppContext.getStoreCode())
				.append(" .getTerminalCode " + AppContext.getTerminalCode())
				.append(" .systemTrackingNumber "
						+ AppContext.systemTrackingNumber)
				.append(" .amount " + AppContext.amount);
		MeA.i(stringBuffer.toString());
	}

	/** 交易后处理 */
	private void tradeAfterProcess() {
		// Magnetic stripe cards need no step after success.
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}
	}

	/** 处理ic卡 with mf */
	private void processIcCard() {
		// Runs on its own thread. A device error posts TRADE_AFTER_FAILED with ":E58#" plus the
		// device error code, and an exception from the call posts it with ":E59#".
		new Thread() {
			@Override
			public void run() {
				try {
					PBOCOnlineData onlineData = new PBOCOnlineData();
					onlineData.setAuthRespCode(responseCode);
					onlineData.setOnlineData(AppContext.field55);

					AppContext.mfapi.MfonlineDataProcess(onlineData,
							new PBOCOnlineDataProcessListener() {

								@Override
								public void onPBOCOnlineDataProcess(
										OnlineDataProcessResult result) {
									// The success callback only logs; the success view already
									// shown stays.
									Log.i("121212", "onPBOCOnlineDataProcess");
								}

								@Override
								public void onError(int errorCode, String errorMsg) {
									UIHelper.sendMsgToHandler(
											handler,
											TRADE_AFTER_FAILED,
											getString(
													R.string.error_call_dev,
													":E58#")
													+ errorCode
													+ getString(R.string.error_conform_order));
								}
							});
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
							getString(R.string.error_call_dev, ":E59#")
									+ getString(R.string.error_conform_order));
					MeA.e("onlineDataProcess error:", e);
				}
			}
		}.start();
	}

	/** 成功 */
	private void tradeSuccessStatus() {
		sending = false;
		// Cancelling here keeps onFinish from showing the timeout text over the result.
		if (mc != null)
			mc.cancel();

		payBackingLayout.setVisibility(View.INVISIBLE);
		paybackResultLayout.setVisibility(View.VISIBLE);
		transactionResult.setText(R.string.ccpb_pay_result_ok);
		transactionResult.setTextColor(getResources().getColor(
				R.color.login_orange));
		transactionResult.setBackgroundResource(R.drawable.traded_success_bg);
	}

	/** 失败 */
	private void tradeFailedStatus(String error) {
		sending = false;
		if (mc != null)
			mc.cancel();
		payBackingLayout.setVisibility(View.INVISIBLE);
		paybackResultLayout.setVisibility(View.VISIBLE);
		// A null or empty error formats the failure string with an empty detail.
		String errorMsg = getString(R.string.ccpb_pay_result_failed,
				TextUtils.isEmpty(error) ? "" : error);
		transactionResult.setText(errorMsg);
		transactionResult.setTextColor(getResources().getColor(R.color.black));
		transactionResult.setBackgroundResource(R.drawable.check_blank_bg);
	}

	@Override
	public void onClick(View v) {
		// Both buttons reset the MF device and close this screen; they differ only in the screen
		// opened next.
		switch (v.getId()) {
		case R.id.result_back:// 返回
			startActivity(new Intent(this, CCPBMain.class));
			MeTools.resetDevice(MeDevizeType.MF);
			MFCCPBTrading.this.finish();
			break;
		case R.id.swipe_continue:// 继续扫卡
			startActivity(new Intent(this, CCPBInputAmount.class));
			MeTools.resetDevice(MeDevizeType.MF);
			MFCCPBTrading.this.finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 音量减
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}
		// 音量加
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		// 返回
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// While sending, back only shows a toast. After a result, it opens the navigation
			// screen on the tool page.
			if (sending) {
				MeTools.showToast(MFCCPBTrading.this,
						getString(R.string.trading));
			} else {
				Intent naviIntent = new Intent(this, MeUINavi.class);
				AppContext.mEWhichPage = MeNaviPage.TOOL;
				startActivity(naviIntent);
				MFCCPBTrading.this.finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public String generateMacWithPos(String preMacData) {
		// Appends 16 zero hex digits, i.e. 8 zero bytes, to preMacData before sending it to the
		// device. onError does nothing, so a device error leaves the loop below to wait.
		AppContext.mfapi.MfcalculateMac(
				MeTools.hexString2ByteArray(preMacData + "0000000000000000"),
				new CalcMacListener() {
					@Override
					public void onError(int errorCode, String errorMsg) {
					}

					@Override
					public void onCalcMacSucc(byte[] macData) {
						try {
							oldMac = new String(macData, "US-ASCII");
						} catch (UnsupportedEncodingException e) {
						}
					}

				});
		// 等待设备回调新的mac，中断时不计次数
		int i = 0;
		// Polls every 200 ms for up to 101 counted sleeps, about 20.2 s. If no new MAC arrives, it
		// returns the previous mac, which is null on the first call. i grows only after an
		// uninterrupted sleep, so interruptions are not counted and clear sending.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				if (oldMac != null && !oldMac.equals(mac)) {
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
				sending = false;
			}
		}
		return mac;
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}
}
