/*
 * Runs one repayment transaction and shows its result. On creation it checks the network, starts
 * an on-screen countdown and starts a worker thread. The worker builds an ISO 8583 request from
 * values held in AppContext, sends it, decodes the reply and posts an outcome code to the handler.
 * The handler runs on the main thread, sets the refresh flags and switches the screen to a success
 * or failure result. The activity is passed to the encoder and decoder as the InteractWithPos,
 * whose generateMacWithPos asks the card reader for a MAC and polls shared fields until it
 * arrives. The countdown and requestDone together decide whether a timeout failure is shown.
 */
package com.rennemex.kdbib.mobile.ui.mf;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdbib.A;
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
import com.dornenex.pos.listener.CalcMacListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;

import java.io.UnsupportedEncodingException;

/**
 * 信用卡还款界面<br>
 * 
 */
public class MFCCPBTrading extends BasicActivity implements View.OnClickListener,
		InteractWithPos {

	/**
	 * Outcome codes that the worker thread posts as Message.what; each case in handleMessage turns
	 * one of them into a result screen.
	 */
	private final static int TRADE_SUCCESS = 0;// 交易成功

	private final static int TRADE_FAILED = -1;// 交易失败

	private final static int TIME_OUT = -2;// 交易超时

	private final static int MAC_ERROR_PHONE = -6;// 客户端mac校验不通过

	private final static int MAC_ERROR_MSG8583 = -7;// 8583报文mac校验不通过

	/**
	 * Posted only from processIcCard, after the success screen is already showing, so handling it
	 * replaces that screen with a failure.
	 */
	private final static int TRADE_AFTER_FAILED = -101;// 交易后执行失败

	/**
	 * 是否发送请求中
	 */
	private boolean sending = true;

	/**
	 * 返回码
	 */
	private String responseCode = "99";

	/**
	 * MAC returned by the previous generateMacWithPos call; a reader result is accepted only when
	 * it differs from this value.
	 */
	private String mac = null;

	/**
	 * Written by the card reader's callback and read by the polling loop in generateMacWithPos.
	 */
	private String oldMac = null;

	/**
	 * Volatile because the worker thread sets it in its finally block and MyCountDown.onFinish
	 * reads it on the main thread.
	 */
	private volatile boolean requestDone = false;

	/**
	 * Built in a field initializer with no Looper argument, so it binds to the thread that creates
	 * the activity and all view changes below run there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(final Message message) {
			// Clearing sending lets the back key leave the screen; the refresh flags are set
			// before the switch, so they are set for every outcome, failures included.
			sending = false;
			// 更新还款历史记录和粉币显示的标志
			AppContext.needUpdatePayBackData = true;
			AppContext.whichCardNo = AppContext.creditCardNoField48;
			AppContext.needUpdatePayBackHistory = true;
			switch (message.what) {
			case TRADE_AFTER_FAILED:// 如果交易后执行失败 -101
				isSuccess = false;
				String msg = null;
				if (message.obj == null) {
					msg = "";
				} else {
					msg = (String) message.obj;
				}
				tradeFailedStatus(msg);
				break;
			case TRADE_SUCCESS:// 交易成功
				// 交易成功后
				isSuccess = true;
				// For an IC card this only starts a background thread, so the success screen
				// appears first and can later be replaced by TRADE_AFTER_FAILED.
				tradeAfterProcess();
				tradeSuccessStatus();
				// Taken from the launching intent; the upload service is started only after a
				// successful trade.
				if (infoForUpload != null) {
					Intent intp = new Intent(MFCCPBTrading.this,
							UpLoadCreditCardInfoService.class);
					intp.putExtra("infoForUpload", infoForUpload);
					startService(intp);
				}
				break;
			case TRADE_FAILED:// 交易失败
				isSuccess = false;
				String message1 = "";
				if (message.obj == null) {
					message1 = "";
				} else {
					message1 = (String) message.obj;
				}
				tradeFailedStatus(message1);
				break;
			case TIME_OUT:
				isSuccess = false;
				// The network error text is formatted into the timeout text, giving one combined
				// message.
				String errMsg = getString(R.string.error_operator_timeout,
						getString(R.string.error_net));
				tradeFailedStatus(errMsg);
				break;
			case MAC_ERROR_PHONE:
				isSuccess = false;
				String eMsg1 = getString(R.string.error_phone_mac);
				// The MAC error text is formatted into the generic trade error text.
				eMsg1 = getString(R.string.error_trade, eMsg1);
				tradeFailedStatus(eMsg1);
				break;
			case MAC_ERROR_MSG8583:
				isSuccess = false;
				String eMsg2 = getString(R.string.error_msg_8583_mac);
				eMsg2 = getString(R.string.error_trade, eMsg2);
				tradeFailedStatus(eMsg2);
				break;
			}
		}
	};

	private TextView countDown;// 倒计时提示信息

	private MyCountDown countDownTimer;

	private RelativeLayout payBackingLayout;

	private RelativeLayout paybackResultLayout;

	private Button resultback;

	private TextView transactionResult;

	/**
	 * 是否交易成功
	 */
	private boolean isSuccess;

	/**
	 * Null when the launching intent carries no "infoForUpload" extra.
	 */
	private CreditInfoForUpLoad infoForUpload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ccpb_transaction_layout);
		setupView();
		// Must follow setupView, because the no-network path in startBusiness writes to the views
		// at once.
		startBusiness();
	}

	private void setupView() {
		payBackingLayout = (RelativeLayout) findViewById(R.id.payback_ing_layout);
		paybackResultLayout = (RelativeLayout) findViewById(R.id.payback_result_layout);
		countDown = (TextView) findViewById(R.id.second_change);
		transactionResult = (TextView) findViewById(R.id.transaction_result);
		Intent intent = getIntent();
		resultback = (Button) findViewById(R.id.result_back);
		this.infoForUpload = (CreditInfoForUpLoad) intent.getSerializableExtra("infoForUpload");
		A.i("infoForUpload------" + (infoForUpload != null));
		resultback.setOnClickListener(this);

	}

	/**
	 * 开始进行业务流程 <br>
	 */
	private void startBusiness() {
		if (Tools.isNetAvail(MFCCPBTrading.this)) {
			// A 60-second on-screen countdown with 1-second ticks. The worker thread is not
			// stopped. If it runs out while the request is still in flight, it starts again and
			// waits for the reply.
			countDownTimer = new MyCountDown(1 * 60 * 1000, 1000);
			countDownTimer.start();
			// The send blocks, so it runs off the main thread and reports back only through the
			// handler.
			new Thread() {
				public void run() {
					sendTradeData();
				}
			}.start();
		} else {
			// No timer is started on this path, so countDownTimer stays null, which
			// tradeFailedStatus allows for.
			sending = false;
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	/**
	 * 发送交易
	 */
	private void sendTradeData() {
		try {
			UnionPayBean unionPayBean = new UnionPayBean();
			// 刷卡方式
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {// 如果是刷卡
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {// 未输入密码
					unionPayBean.setPosEntryModeCode("022");
				} else {// 输入了密码
					unionPayBean.setPosEntryModeCode("021");
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("1000000000000000");
				}
			} else if ("IC_CARD".equals(AppContext.cardType)) {// 如果是插卡
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {// 未输入密码
					unionPayBean.setPosEntryModeCode("052");
				} else {// 输入了密码
					unionPayBean.setPosEntryModeCode("051");
					unionPayBean.setPosPinCaptureCode("12");
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("1000000000000000");
				}
				unionPayBean.setDateExpiration(AppContext.validity);// 卡有效期
				unionPayBean.setCardSequenceNumber(AppContext.panSerial);// 序列号
				unionPayBean.setICSystemRelated(AppContext.field55);// PBOC数据域
				unionPayBean.setNetMngInfoCode("000");// 网络管理信息码
				unionPayBean.setTerminalAbility("5");// 终端读取能力
				unionPayBean.setCardConditionCode("0");// IC卡条件码

			}

			unionPayBean.setAmount(AppContext.amount);
			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			unionPayBean.setPosConditionCode("00");// 交易环境
			unionPayBean.setTrack2(AppContext.track2Data);
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
			unionPayBean.setAdditionalData48(AppContext.creditCardNoField48);
			unionPayBean.setCurrencyCode("156");// 交易货币代码
			unionPayBean.setProcessCode("003000");// 交易储蓄卡往信用卡还款
			unionPayBean.setMsgTypeCode("22");// 消息类型
			unionPayBean.setBatchNo(AppContext.batchNo);// 批次号
			// When isBigBankCCPB is set, the ID number goes into the source batch field.
			if (AppContext.isBigBankCCPB) {
				// 证件号
				unionPayBean.setSourceBatchNo(AppContext.idNoForCCPB);
			}
			ExtendPayBean extendPayBean = new ExtendPayBean();
			extendPayBean.setUnionPayBean(unionPayBean);
			extendPayBean.setTransType(TransType.CREDIT_CARD_PAY);

			// 组装8583报文
			byte[] responseData = PosMessageEncoder.encoding(extendPayBean,
					this);// 调用8583库取到报文
			// Wraps the encoded 8583 bytes together with the device ID and the session login key,
			// MAC key and operator code.
			RequestTransBean requestTransBean = new RequestTransBean();

			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(responseData);

			printLog(requestTransBean);

			// Blocks until a reply arrives; a timeout surfaces as TimeOutException and is handled
			// below.
			ResponseTransBean responseTransBean = new BusinessCCPBImpl()
					.send(requestTransBean);
			// There are two levels of response code: the transport code must be "00" before the
			// 8583 reply is decoded and its own code checked. Any transport code other than 00,
			// 01, 02 or 10 posts nothing, and the countdown's onFinish then shows the timeout
			// failure.
			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean responseBean = PosMessageDecoder.decoding(
						responseTransBean.msg8583, this);

				// Saved in a field because processIcCard passes it back to the reader after
				// success.
				responseCode = responseBean.getResponseCode();
				if ("00".equals(responseBean.getResponseCode())) {
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					// 交易失败
					String errorMsg = AppContext.msgCodeMap.getByCode(
							responseBean.getResponseCode(), CodeType.CCPB);
					// The failure text is looked up in msgCodeMap from the 8583 response code
					// under CodeType.CCPB.
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			} else if ("01".equals(responseTransBean.responseCode)
					|| "02".equals(responseTransBean.responseCode)) {
				// Transport codes 01 and 02 both show the phone MAC text, but they are posted as
				// TRADE_FAILED and not as MAC_ERROR_PHONE.
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			} else if ("10".equals(responseTransBean.responseCode)) {
				String err = getString(R.string.error_trade_time_out);
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, err);
			}
		} catch (TimeOutException e) {
			A.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			A.e("Trading failed-2", e);
			// An errorType of 1 selects the phone MAC message; any other value selects the 8583
			// MAC message.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			A.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));
		} finally {
			// Runs on every path, including after a message is posted, so the countdown stops
			// restarting itself once the worker has ended.
			requestDone = true;
		}
	}

	/**
	 * Joins the request identifiers and the batch, store, terminal, trace and amount values into
	 * one line and passes it to A.i.
	 */
	private void printLog(RequestTransBean requestTransBean) {
		StringBuffer mssg = new StringBuffer();

		mssg.append("requestTransBean.operatorCode:"
				+ requestTransBean.operatorCode);
		mssg.append(" requestTransBean.field5 "
				+ requestTransBean.field5);
		mssg.append(" .batchNo " + AppContext.batchNo);
		mssg.append(" .getStoreCode " + AppContext.getStoreCode());
		mssg.append(" .getTerminalCode " + AppContext.getTerminalCode());
		mssg.append(" .systemTrackingNumber "
				+ AppContext.systemTrackingNumber);
		mssg.append(" .amount " + AppContext.amount);
		A.i(mssg.toString());

	}

	/**
	 * 交易后执行的业务<br>
	 */
	private void tradeAfterProcess() {

		// ic卡特殊处理
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}
	}

	/**
	 * IC卡特殊处理<br>
	 */
	private void processIcCard() {

		// Hands the issuer response code and field55 back to the reader through mfapi. The success
		// callback only logs. A reader error is reported with tag ":E58#" plus the reader's error
		// number, and an exception thrown by the call is reported with ":E59#".
		new Thread() {
			public void run() {
				try {
					PBOCOnlineData pData = new PBOCOnlineData();
					pData.setAuthRespCode(responseCode);
					pData.setOnlineData(AppContext.field55);
					AppContext.mfapi.MfonlineDataProcess(pData,
							new PBOCOnlineDataProcessListener() {

								@Override
								public void onPBOCOnlineDataProcess(
										OnlineDataProcessResult arg0) {
									Log.i("121212", "onPBOCOnlineDataProcess");
								}

								@Override
								public void onError(int arg0, String arg1) {
									UIHelper.sendMsgToHandler(
											handler,
											TRADE_AFTER_FAILED,
											getString(R.string.error_call_dev,
													":E58#")
													+ arg0
													+ getString(R.string.error_conform_order));
								}
							});

				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
							getString(R.string.error_call_dev, ":E59#")
									+ getString(R.string.error_conform_order));
					A.e("onlineDataProcess error:", e);
				}
			}
		}.start();
	}

	/**
	 * 交易成功后处理<br>
	 */
	private void tradeSuccessStatus() {
		// Cancelling the timer keeps onFinish from later replacing this result with the timeout
		// text.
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
		resultback.setText("确定");
	}

	/**
	 * 交易失败后处理<br>
	 */
	private void tradeFailedStatus(String message) {
		sending = false;
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		payBackingLayout.setVisibility(View.INVISIBLE);
		paybackResultLayout.setVisibility(View.VISIBLE);
		// A null or empty message becomes "", so the format string never shows "null".
		if (TextUtils.isEmpty(message)) {
			message = "";
		}
		String msgContent = getString(R.string.ccpb_pay_result_failed, message);
		transactionResult.setText(msgContent);
		transactionResult.setTextColor(getResources().getColor(R.color.black));
		transactionResult.setBackgroundResource(R.drawable.check_blank_bg);
		// The label changes, but onClick decides what to do from isSuccess, not from the label.
		resultback.setText("重新还款");
	}

	@Override
	public void onClick(View v) {
		// After a failure the activity just finishes, which returns to the previous screen for a
		// retry. After a success it opens UINavi with whichPage set to SEARCH.
		switch (v.getId()) {
		case R.id.result_back:// 返回按钮
			if (!isSuccess) {// 交易不成功
				finish();
			} else {// 交易成功
				Intent intent = new Intent(MFCCPBTrading.this, UINavi.class);
				AppContext.whichPage = NaviPage.SEARCH;
				startActivity(intent);
				finish();
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Volume keys are swallowed. Back shows a notice while sending is true; otherwise it does the
	 * same as the result button.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (sending) {
				Tools.showNotify(this, getString(R.string.trading));
			} else {
				if (!isSuccess) {// 交易不成功
					finish();
				} else {
					Intent intent = new Intent(MFCCPBTrading.this, UINavi.class);
					AppContext.whichPage = NaviPage.SEARCH;
					startActivity(intent);
					finish();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public String generateMacWithPos(String data) {
		// Sixteen hex zeros are appended to data before conversion to bytes. The reader call
		// returns at once, and its success callback stores the MAC bytes as ASCII text in oldMac.
		AppContext.mfapi.MfcalculateMac(
				Tools.hexString2ByteArray(data + "0000000000000000"),
				new CalcMacListener() {

					@Override
					public void onError(int arg0, String arg1) {

					}

					@Override
					public void onCalcMacSucc(byte[] arg0) {
						try {
							oldMac = new String(arg0, "US-ASCII");
						} catch (UnsupportedEncodingException e) {

						}
					}
				});
		// 轮询等待刷卡器返回新的mac
		for (int i = 0; i <= 100;) {
			try {
				// Each pass sleeps 200 ms, and i rises only after a sleep that was not
				// interrupted. After 101 such passes, about 20 s, the method returns mac
				// unchanged, which is the previous call's value or null on the first call.
				Thread.sleep(200);
				if (oldMac != null) {
					// oldMac still holds the previous result until the callback overwrites it, so
					// only a value that differs from mac counts as new.
					if (!oldMac.equals(mac)) {
						mac = oldMac;
						break;
					}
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

	/**
	 * Counts down on the main thread and shows whole seconds left: a tick at 59,500 ms shows 59.
	 */
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			long downTime = millisUntilFinished / 1000;
			countDown.setText(downTime + "");
		}

		@Override
		public void onFinish() {
			countDown.setText("0");
			// While the worker has not finished, the timer restarts for another 60 s. Once
			// requestDone is set and no result has cancelled the timer, the timeout failure is
			// shown.
			if (!requestDone) {
				start();
				return;
			}
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			String errMsg = getString(R.string.error_operator_timeout,
					getString(R.string.error_net));
			tradeFailedStatus(errMsg);

		}

	}
}
