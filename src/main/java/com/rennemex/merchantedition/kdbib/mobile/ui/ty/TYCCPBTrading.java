/*
 * Runs a credit-card payment screen. On creation it checks the network, starts a 60-second
 * on-screen countdown and, on a background thread, builds an 8583 payment message from card and
 * amount values held in AppContext, sends it and decodes the reply. The worker thread never
 * touches views; it posts result codes to the handler, which updates shared AppContext flags and
 * switches to the success or failure layout on the main thread. For IC cards a successful reply is
 * followed by handing the response code and chip data back to the card reader. The activity is
 * passed to the encoder and decoder as their InteractWithPos, whose generateMacWithPos asks the
 * reader for a MAC.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.ty;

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
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;

import java.io.UnsupportedEncodingException;

/**
 * 信用卡POS
 * 	交易处理画面
 */
public class TYCCPBTrading extends Activity implements View.OnClickListener, InteractWithPos {
	/**
	 * Result codes carried in Message.what from the worker threads to the handler: zero is success
	 * and every negative value shows the failure layout.
	 */
	private static final int TRADE_FAILED = -1;
	private static final int TIME_OUT = -2;
	private static final int MAC_ERROR_PHONE = -6;
	private static final int MAC_ERROR_MSG8583 = -7;
	private static final int TRADE_SUCCESS = 0;
	private static final int TRADE_AFTER_FAILED = -101;//交易已经发送，后续操作失败
	private TextView countDown;
	/**
	 * Created only when the network is available, so it stays null otherwise; both result methods
	 * cancel it before showing a result.
	 */
	private MyCountDown mc;
	// 支付中,支付成功,支付失败
	private RelativeLayout payBackingLayout, paybackResultLayout;
	// 交易结果
	private TextView transactionResult;
	/**
	 * mac keeps the last MAC returned by generateMacWithPos, while oldMac is written by the reader
	 * callback; a reply counts as new only when it differs from mac.
	 */
	private String mac = null;
	private String oldMac = null;
	/**
	 * Stays true from creation until a result is shown, so the back key shows a toast instead of
	 * leaving mid-payment.
	 */
	private boolean sending = true;
	/**
	 * Stays "99" until a decoded reply sets it; processIcCard passes it to the reader as the
	 * authorization response code.
	 */
	private String responseCode = "99";
	/**
	 * Volatile because the worker thread sets it in a finally block while the countdown's onFinish
	 * reads it on the main thread.
	 */
	private volatile boolean requestDone = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setupView must run before startBusiness, because the no-network path writes to the
		// result views at once.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_ccpb_transaction_layout);
		setupView();
		startBusiness();
	}

	/**
	 * setup the view in the layout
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
	 * 开始业务
	 */
	private void startBusiness() {
		// Without a network no timer or thread is started, and sending is cleared so the back key
		// works on the failure screen.
		if (MeTools.isNetAvail(this)) {
			// The 60 s countdown runs in parallel with the network thread. If it finishes while
			// the request is still in flight, it starts again and waits for the reply.
			mc = new MyCountDown(60 * 1000, 1000);
			mc.start();
			new Thread() {

				public void run() {
					sendTradeData();
				}

			}.start();
		} else {
			sending = false;
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	/**
	 * send trade data
	 *  透传银行8583数据
	 */
	private void sendTradeData() {
		
		try {
			// 按8583格式组装数据
			UnionPayBean bean = new UnionPayBean();
			// The card type and PIN block choose the entry mode. For example, a magnetic card
			// whose block is not the sixteen-F value gets "021" plus PIN and security control
			// info; with that value it gets "022" and no PIN. IC cards also add expiry, sequence
			// number and field 55 data.
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					bean.setPosEntryModeCode("022");

				} else {
					bean.setPosEntryModeCode("021");
					bean.setPin(AppContext.pinBlock);
					bean.setSecurityControlInfo("1000000000000000");
				}

			} else if ("IC_CARD".equals(AppContext.cardType)) {
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					bean.setPosEntryModeCode("052");

				} else {
					bean.setPosEntryModeCode("051");
					bean.setPosPinCaptureCode("12");
					bean.setPin(AppContext.pinBlock);
					bean.setSecurityControlInfo("1000000000000000");

				}
				bean.setDateExpiration(AppContext.validity);
				bean.setCardSequenceNumber(AppContext.panSerial);
				bean.setICSystemRelated(AppContext.field55);
				bean.setNetMngInfoCode("000");
				bean.setTerminalAbility("5");
				bean.setCardConditionCode("0");
			}
			// These fields are set for every card type; if cardType matches neither value, only
			// these are set and no entry mode is given.
			bean.setAmount(AppContext.amount);
			bean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			bean.setPosConditionCode("00");
			bean.setTrack2(AppContext.track2Data);
			bean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			bean.setCardAcceptorId(AppContext.getStoreCode());
			bean.setAdditionalData48(AppContext.creditCardNoField48);
			bean.setCurrencyCode("156");
			bean.setProcessCode("003000");
			bean.setMsgTypeCode("22");
			bean.setBatchNo(AppContext.batchNo);
			/*大机构交易批次号传的是身份证号*/
			if (AppContext.isBigBankCCPB) {
				bean.setSourceBatchNo(AppContext.idNoForCCPB);
			}
			ExtendPayBean extendPayBean = new ExtendPayBean();
			extendPayBean.setUnionPayBean(bean);
			extendPayBean.setTransType(TransType.CREDIT_CARD_PAY);
			byte[] msg8583 = PosMessageEncoder.encoding(extendPayBean, this);
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(msg8583);
			printLog(requestTransBean);
			BusinessCCPBImpl businessImpl = new BusinessCCPBImpl();
			ResponseTransBean responseTransBean = businessImpl
					.send(requestTransBean);
			// The result has two layers: the service's outer code, and the 8583 response code
			// decoded only when the outer code is "00". For an outer code other than 00, 01, 02 or
			// 10 no message is posted, and the countdown's onFinish later shows the timeout
			// failure.
			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean unionPayBean = PosMessageDecoder.decoding(
						responseTransBean.msg8583, this);
				// Stored before branching so the IC-card post-processing can report the host's
				// answer to the reader.
				responseCode = unionPayBean.getResponseCode();
				if ("00".equals(unionPayBean.getResponseCode())) {
					// 交易成功
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					// 交易失败
					String errorMsg = AppContext.mEMsgCodeMap.getByCode(
							unionPayBean.getResponseCode(), CodeType.CCPB);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			} else if ("01".equals(responseTransBean.responseCode)
					|| "02".equals(responseTransBean.responseCode)) {
				// "01"手机mac验证失败、"02"终端mac验证失败
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			} else if ("10".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_trade_time_out));
			}
		} catch (TimeOutException e) {
			// A network timeout is reported separately so the handler can show the
			// operator-timeout text.
			MeA.e("Trading failed-2", e);
			// 交易超时功能来确定
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			MeA.e("Trading failed-2", e);
			// errorType 1 marks a phone-side MAC failure; any other value is treated as a failure
			// of the 8583 message MAC.
			if (1 == e.errorType) {
				// 手机端Mac错误
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				// 8583Mac错误
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			MeA.e("Trading failed-2", e);

			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));

		} finally {
			// Set on every path, including exceptions, so the countdown stops restarting and can
			// end the wait.
			requestDone = true;
		}

	}

	/**
	 * 打印发送之前的日志（密钥、磁道和PIN数据不输出）
	 * @param requestTransBean
	 */
	private void printLog(RequestTransBean requestTransBean) {
		// Writes one info line before sending; keys, ID number, field 48, track 2, field 55,
		// validity and PIN block are replaced by "***".
		MeA.i(new StringBuffer().append(
				"requestTransBean.operatorCode:"
						+ requestTransBean.operatorCode) 
				.append( "  requestTransBean.macKey : "
								+ "***") 
				.append( " requestTransBean.loginKey "
								+ "***") 
				.append( " requestTransBean.field5 "
								+ requestTransBean.field5)
						
				.append( " .idNoForCCPB " + "***") 
				.append( " .batchNo " + AppContext.batchNo)
				.append( " .creditCardNoField48 "
								+ "***")
						
				.append( " .getStoreCode " + AppContext.getStoreCode())
				.append( " .getTerminalCode " + AppContext.getTerminalCode()) 
				.append( " .track2Data " + "***") 
				.append( " .systemTrackingNumber "
								+ AppContext.systemTrackingNumber) 
				.append( " .amount " + AppContext.amount)
				.append( " .field55 " + "***") 
				.append( " .panSerial " + AppContext.panSerial) 
				.append( " .validity " + "***") 
				.append( " .pinBlock " + "***").toString());
	}

	/**
	 * process after trade
	 */
	private void tradeAfterProcess() {
		// Only IC cards get a post-payment step; magnetic-card payments end with the success
		// screen.
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}
	}

	/**
	 * 交易完成后上送脚本
	 */
	private void processIcCard() {
		// The reader call runs on its own thread. A listener error and a thrown exception are both
		// posted as TRADE_AFTER_FAILED, tagged E58 and E59 respectively, with the reader's error
		// code appended for E58.
		new Thread() {
			public void run() {
				try {
					PBOCOnlineData onlineData = new PBOCOnlineData();
					onlineData.setAuthRespCode(responseCode);
					onlineData.setOnlineData(AppContext.field55);
					AppContext.lfMposApi
							.TYMposOnlineDataProcess(onlineData,
									new PBOCOnlineDataProcessListener() {

										@Override
										public void onPBOCOnlineDataProcess(
												OnlineDataProcessResult result) {
											// A completed reader step is only logged; the success
											// screen is already showing.
											Log.i("121212", "onPBOCOnlineDataProcess");
										}
										@Override
										public void onError(int errorCode,
												String errorMsg) {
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
					UIHelper.sendMsgToHandler(
							handler,
							TRADE_AFTER_FAILED,
							getString(R.string.error_call_dev,
									":E59#")
									+ getString(R.string.error_conform_order));
					MeA.e("onlineDataProcess error:",
							e);
				}
			}
		}.start();
	}

	/**
	 * Created in a field initializer on the main thread, so it handles messages on the main
	 * looper. Every message, success or failure, sets the AppContext refresh flags and the card
	 * number so other screens reload payment data.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			sending = false;
			AppContext.needUpdatePayBackData = true;
			AppContext.whichCardNo = AppContext.creditCardNoField48;
			AppContext.needUpdatePayBackHistory=true;
			switch (msg.what) {
			case TRADE_FAILED:
				// A failure posted without text still shows the generic failed message, with an
				// empty detail.
				String error = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedStatus(error);
				break;
			case TRADE_SUCCESS:
				// The IC-card step starts before the success screen is drawn. If it fails later,
				// TRADE_AFTER_FAILED replaces the success text with a failure message.
				tradeAfterProcess();
				tradeSuccessStatus();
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

			case TRADE_AFTER_FAILED:
				tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
			default:
				break;
			}
		};
	};


	/**
	 *  处理交易成功的业务
	 */
	private void tradeSuccessStatus() {
		// Cancelling the timer keeps its onFinish from replacing this result with the timeout
		// message.
		sending = false;
		if (mc != null) {
			mc.cancel();
		}
		payBackingLayout.setVisibility(View.INVISIBLE);
		paybackResultLayout.setVisibility(View.VISIBLE);
		transactionResult.setText(R.string.ccpb_pay_result_ok);
		transactionResult.setTextColor(getResources()
				.getColor(R.color.login_orange));
		transactionResult
				.setBackgroundResource(R.drawable.traded_success_bg);
	}

	/**
	 * 交易失败时显示错误信息
	 * @param additionalMsg
	 */
	private void tradeFailedStatus(String additionalMsg) {
		sending = false;
		if (mc != null) {
			mc.cancel();
		}
		payBackingLayout.setVisibility(View.INVISIBLE);
		paybackResultLayout.setVisibility(View.VISIBLE);
		// The detail is inserted into the failed-result string; null or empty input becomes an
		// empty detail.
		String result = getString(R.string.ccpb_pay_result_failed, (TextUtils.isEmpty(additionalMsg)?"":additionalMsg));
		transactionResult.setText(result);
		transactionResult.setTextColor(getResources()
				.getColor(R.color.black));
		transactionResult.setBackgroundResource(R.drawable.check_blank_bg);
	}

	@Override
	public void onClick(View v) {
		// Both buttons reset the reader before leaving: swipe_continue opens amount input for
		// another payment, result_back returns to the credit-card main screen.
		switch (v.getId()) {
		case R.id.swipe_continue:
			startActivity(new Intent(TYCCPBTrading.this, CCPBInputAmount.class));
			MeTools.resetDevice(MeDevizeType.TY);
			finish();
			break;
		case R.id.result_back:
			startActivity(new Intent(TYCCPBTrading.this, CCPBMain.class));
			MeTools.resetDevice(MeDevizeType.TY);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed so they have no effect on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (sending) {
				MeTools.showToast(this, getString(R.string.trading));
			} else {
				// After a result, back goes to the navigation screen with the tool page selected
				// rather than to the previous activity.
				Intent intent = new Intent(TYCCPBTrading.this, MeUINavi.class);
				AppContext.mEWhichPage = MeNaviPage.TOOL;
				startActivity(intent);
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 59,999 ms left shows as 59.
			long seconds = millisUntilFinished / 1000;
			countDown.setText(seconds + "");
		}

		@Override
		public void onFinish() {
			countDown.setText("0");
			// While the request is still open the full 60 s restarts, so the display counts down
			// again rather than failing early. Once requestDone is true, the timeout failure is
			// shown.
			if (!requestDone) {
				start();
				return;
			}
			if (mc != null) {
				mc.cancel();
			}
			tradeFailedStatus(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));

		}
	}

	@Override
	public String generateMacWithPos(String hexString) {
		String str16 = hexString + "0000000000000000";
		byte[] byte8 = MeTools.hexString2ByteArray(str16);
		AppContext.lfMposApi.TYMposCalculateMac(byte8,
				new CalcMacListener() {

					@Override
					public void onError(int errcode, String msg) {
					}

					@Override
					public void onCalcMacSucc(byte[] returnMac) {
						try {
							oldMac = new String(returnMac, "US-ASCII");
						} catch (UnsupportedEncodingException e) {

						}

					}
				});

		// 等待设备回调返回新的MAC，最多约100次、每次200毫秒
		int i = 0;
		while (i <= 100) {
			try {
				Thread.sleep(200);
				if (oldMac != null && !oldMac.equals(mac)) {
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
				sending=false;
			}
		}
		return mac;

	}
	
	@Override
	protected void onDestroy() {
		// Drops the handler reference when the screen is destroyed.
		handler = null;
		super.onDestroy();
	}
	
}
