/*
 * Runs the credit card repayment screen. On create it starts a restarting 60 s countdown and a
 * worker thread that builds an 8583 payment message from card data held in AppContext, sends it
 * and decodes the reply. The worker reports each outcome as a message code to the handler, which
 * switches to the success or failure layout and, for IC cards, ends the PBOC flow on the card
 * reader from another thread. The encoder is handed this activity as its InteractWithPos, whose
 * generateMacWithPos polls the shared mac and oldMac fields for the device's answer. The sending
 * and isSuccess flags then decide what the back key and the result button do.
 */
package com.rennemex.kdbib.mobile.ui.dralero;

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

import com.dralero.xysmpos.MPOSControllerCallback;
import com.dralero.mpos.util.StringUtil;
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

import java.io.UnsupportedEncodingException;

/**
 * 信用卡还款交易界面
 */
public class STCCPBTrading extends BasicActivity implements View.OnClickListener, InteractWithPos
{

	/**
	 * Message codes posted to the handler. TRADE_AFTER_FAILED comes only from the IC card end
	 * step, and its case does not run the after-process again.
	 */
	private static final int TRADE_SUCCESS = 0;
	private static final int TRADE_FAILED = -1;
	private static final int TIME_OUT = -2;
	private static final int MAC_ERROR_PHONE = -6;
	private static final int MAC_ERROR_MSG8583 = -7;
	private static final int TRADE_AFTER_FAILED = -101;

	private MyCountDown mc;
	private RelativeLayout payBackingLayout;
	private RelativeLayout paybackResultLayout;
	private TextView countDown;
	private TextView transactionResult;
	private Button resultback;
	/**
	 * mac keeps the last MAC returned by generateMacWithPos, and oldMac is written by the device
	 * callback. A device value counts as new only when it differs from mac.
	 */
	private String mac = null;
	private String oldMac = null;
	private boolean isSuccess;
	/**
	 * Starts true so the back key is blocked from the moment the screen opens. It turns false once
	 * any result is shown.
	 */
	private boolean sending = true;
	private CreditInfoForUpLoad infoForUpload;
	/**
	 * Stays "99" unless a reply was decoded. processIcCard reads it to pick the reader message,
	 * and only "00" picks the success text.
	 */
	private String responseCode = "99";
	/**
	 * Volatile because the worker thread writes it in its finally block and the countdown reads it
	 * on the main thread.
	 */
	private volatile boolean requestDone = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ccpb_transaction_layout);
		setupView();

		startBusiness();
	}

	/**
	 * 绑定视图及对应的事件
	 */
	private void setupView() {
		payBackingLayout = (RelativeLayout) findViewById(R.id.payback_ing_layout);
		paybackResultLayout = (RelativeLayout) findViewById(R.id.payback_result_layout);
		countDown = (TextView) findViewById(R.id.second_change);
		transactionResult = (TextView) findViewById(R.id.transaction_result);
		resultback = (Button) findViewById(R.id.result_back);
		// May be null. The upload service is started only for a non-null value after a successful
		// trade.
		infoForUpload = (CreditInfoForUpLoad) getIntent().getSerializableExtra("infoForUpload");
		A.i("infoForUpload------" + infoForUpload);
		resultback.setOnClickListener(this);
	}

	/**
	 * 开始交易
	 */
	private void startBusiness() {
		// Without a network, neither the timer nor the thread is started. sending goes false at
		// once, so the back key leaves the screen.
		if (Tools.isNetAvail(this)) {
			// A 60 s countdown with 1 s ticks. It does not stop the trade thread. If it finishes
			// while the request is still in flight, it starts again and waits for the reply.
			mc = new MyCountDown(60000L, 1000L);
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
	 * 发送8583报文到服务器，进行交易。
	 */
	private void sendTradeData() {
		try {
			UnionPayBean bean = new UnionPayBean();
			// Only magnetic and IC cards get an entry mode and PIN fields. Any other cardType
			// sends only the common fields set below.
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) //刷卡
			{
				// Per the existing comment, a PIN block equal to this value means no PIN was
				// entered, so no PIN or security control field is set.
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) //磁条卡 无密码
				{
					bean.setPosEntryModeCode("022");
				} else //磁条卡有密码输入
				{
					bean.setPosEntryModeCode("021");
					bean.setPin(AppContext.pinBlock);
					bean.setSecurityControlInfo("1000000000000000");
				}
			} else if ("IC_CARD".equals(AppContext.cardType)) //IC卡
			{
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) //IC无密码
				{
					bean.setPosEntryModeCode("052");
				} else //IC卡有密码输入
				{
					bean.setPosEntryModeCode("051");
					bean.setPosPinCaptureCode("12");
					bean.setPin(AppContext.pinBlock);
					bean.setSecurityControlInfo("1000000000000000");
				}
				// Expiry, card sequence number and field 55 chip data are sent for IC cards only.
				bean.setDateExpiration(AppContext.validity);
				bean.setCardSequenceNumber(AppContext.panSerial);
				bean.setICSystemRelated(AppContext.field55);
				bean.setNetMngInfoCode("000");
				bean.setTerminalAbility("5");
				bean.setCardConditionCode("0");
			}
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
			// The source batch number carries idNoForCCPB only when isBigBankCCPB is set.
			if(AppContext.isBigBankCCPB) {
				bean.setSourceBatchNo(AppContext.idNoForCCPB);
			}

			ExtendPayBean extendBean = new ExtendPayBean();
			extendBean.setUnionPayBean(bean);
			extendBean.setTransType(TransType.CREDIT_CARD_PAY);

			byte[] encoded = PosMessageEncoder.encoding(extendBean, this);
			A.i("sendData length:" + encoded.length);
			RequestTransBean requestBean = new RequestTransBean();
			requestBean.field5 = AppContext.getDevUniqueID();
			requestBean.loginKey = AppContext.getLoginKey();
			requestBean.macKey = AppContext.getMacKey();
			requestBean.operatorCode = AppContext.getOperatorCode();
			requestBean.setData(encoded);
			A.i("ccpb trading send..");
			BusinessCCPBImpl business = new BusinessCCPBImpl();
			ResponseTransBean responseBean = business.send(requestBean);
			// The outer code is the transport result, and only "00" means there is an 8583 reply
			// to decode. The decoded response code then decides success. For any outer code other
			// than 00, 01, 02 or 10, nothing is posted. The countdown's finish then shows the
			// timeout failure once requestDone is true.
			if ("00".equals(responseBean.responseCode)) {
				UnionPayBean unionResponse = PosMessageDecoder.decoding(responseBean.msg8583, this);
				responseCode = unionResponse.getResponseCode();
				if ("00".equals(unionResponse.getResponseCode())) {
					//成功
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					//失败，获取错误码对应的描述
					String byCode = AppContext.msgCodeMap.getByCode(unionResponse.getResponseCode(), CodeType.CCPB);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, byCode);
				}
			} else if ("01".equals(responseBean.responseCode) || "02".equals(responseBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			} else if ("10".equals(responseBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
			}
		} catch (TimeOutException e) {
			A.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			A.e("Trading failed-2", e);
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			A.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		} finally {
			// Set after the result is posted. Both status methods cancel the countdown, so
			// onFinish shows its failure only while the timer is still running after the request
			// ended.
			requestDone = true;
		}

	}

	/**
	 * Magnetic stripe trades need no follow-up. IC trades must close the PBOC session whatever the
	 * result.
	 */
	private void tradeAfterProcess() {
		if("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}
	}

	/**
	 * 处理IC卡
	 */
	private void processIcCard() {
		// Runs on its own thread, and its callbacks only show reader text or post to the handler.
		// An error here posts TRADE_AFTER_FAILED, which replaces even a success screen with a
		// failure and clears isSuccess.
		new Thread() {
			@Override
			public void run() {
				try {
					A.i("undo trading, responseCode:" + responseCode);
					AppContext.controller.endPBOC(0, new MPOSControllerCallback() {
						@Override
						public void onError(int id, String msg) {
							Tools.c821Show(getString(R.string.pos_show_warning_04),
									getString(R.string.pos_show_warning_05), 3);
							// The F66 and F59 suffixes tell a controller error callback apart from
							// an exception thrown while calling endPBOC.
							UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":F66") + getString(R.string.error_conform_order));
						}

						@Override
						public void onEndPBOCSuc() {
							if("00".equals(responseCode)) {
								Tools.c821Show(getString(R.string.pos_show_warning_03),
										getString(R.string.pos_show_warning_05), 3);
							} else {
								Tools.c821Show(getString(R.string.pos_show_warning_04),
								getString(R.string.pos_show_warning_05), 3);
							}
						}
					});
				} catch (Exception e) {
					Tools.c821Show(getString(R.string.pos_show_warning_04),
							getString(R.string.pos_show_warning_05), 3);
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":F59") + getString(R.string.error_conform_order));
					A.e("onlineDataProcess error:", e);
				}
			}
		}.start();
	}

	/**
	 * 交易成功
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


	/**
	 * 交易失败
	 */
	private void tradeFailedStatus(String msg) {
		sending = false;

		if (mc != null) {
			mc.cancel();
		}

		payBackingLayout.setVisibility(View.INVISIBLE);
		paybackResultLayout.setVisibility(View.VISIBLE);
		// A null or empty reason is formatted as an empty string, so the failure text still
		// appears.
		String paybackFailedReason = getString(R.string.ccpb_pay_result_failed, TextUtils.isEmpty(msg) ? "" : msg);
		transactionResult.setText(paybackFailedReason);
		transactionResult.setTextColor(getResources().getColor(R.color.black));
		transactionResult.setBackgroundResource(R.drawable.check_blank_bg);
		resultback.setText("重新还款");
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every result sets the refresh flags and the card number so other screens reload
			// repayment data and history. This happens even on failure.
			sending = false;
			AppContext.needUpdatePayBackData = true;
			AppContext.whichCardNo = AppContext.creditCardNoField48;
			AppContext.needUpdatePayBackHistory = true;
			Intent intent = null;
			switch (msg.what) {
				case TRADE_FAILED:
					//"交易失败:"
					isSuccess = false;
					String errorResult = msg.obj == null ? "" : (String)msg.obj;
					tradeFailedStatus(errorResult);
					tradeAfterProcess();
					break;
				case TIME_OUT:
					isSuccess = false;
					tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
					tradeAfterProcess();
					break;
				case TRADE_SUCCESS:
					isSuccess = true;
					// The after-process runs before the success layout. A failing IC end step can
					// therefore still turn the screen to failure later.
					tradeAfterProcess();
					tradeSuccessStatus();
					if(infoForUpload != null){
						intent = new Intent(STCCPBTrading.this, UpLoadCreditCardInfoService.class);
						intent.putExtra("infoForUpload", infoForUpload);
						startService(intent);
					}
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
				// No after-process here, so an IC end-step failure cannot start another end step.
				case TRADE_AFTER_FAILED: {
					isSuccess = false;
					String error = msg.obj == null ? "" : (String)msg.obj;
					tradeFailedStatus(error);
				}
				break;
			}
		}
	};

	//计时器
	class MyCountDown extends CountDownTimer {
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Integer division truncates. For example, 59,500 ms left shows 59.
			long counter = millisUntilFinished / 1000;
			countDown.setText(counter + "");
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			countDown.setText("0");
			// Restarts the full 60 s while the worker has not finished, so the screen never times
			// out before the request returns.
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
	public void onClick(View v) {
		if (v.getId() == R.id.result_back) {
			// On failure, finishing returns to the previous screen, where the "重新还款" button lets
			// the user try again. On success, it opens UINavi on the SEARCH page.
			if (!isSuccess) {
				finish();
			} else {
				Intent intent = new Intent(STCCPBTrading.this, UINavi.class);
				AppContext.whichPage = NaviPage.SEARCH;
				startActivity(intent);
				finish();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//如果是下音量键 不做任何事
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}
		//如果是上音量键 不做任何事
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		//如果是back键
		if (KeyEvent.KEYCODE_BACK == keyCode) {

			// While a trade is in flight, back only shows a notice. Otherwise it behaves like the
			// result button.
			if (sending) {
				Tools.showNotify(this, getString(R.string.trading));
			} else {
				if (!isSuccess) {
					STCCPBTrading.this.finish();
				} else {
					Intent intent = new Intent(STCCPBTrading.this, UINavi.class);
					AppContext.whichPage = NaviPage.SEARCH;
					startActivity(intent);
					STCCPBTrading.this.finish();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}



	@Override
	public String generateMacWithPos(String data) {
		// calMac answers asynchronously through the callback. This method blocks its caller, the
		// encoding worker thread, until a new value shows up.
		byte[] bytes = StringUtil.hexStr2Bytes(data);
		AppContext.controller.calMac(0, bytes, new MPOSControllerCallback() {

			@Override
			public void onError(int code, String message) {
				A.i("计算mac失败:" + code + "," + message);
			}

			@Override
			public void onCalMACSuc(byte[] result) {
				try {
					// Decodes the device result as US-ASCII. If decoding throws, oldMac keeps its
					// previous value.
					oldMac = new String(result, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
				A.i("get mac:" + oldMac);
			}
		});
		// 轮询等待设备回调给出新的mac；被中断时不计入次数
		int i = 0;
		// Counted sleeps run for i from 0 to 100, which is 101 × 200 ms, about 20.2 s. If no new
		// value arrives, the previous mac is returned, and that is null on the first call.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				A.i("sleep oldMac" + oldMac + ",mac:" + mac);
				if (oldMac == null) {
					i++;
					continue;
				} else if (oldMac.equals(mac)) {
					i++;
					continue;
				} else {
					// Stores the value so that on the next call, the same device value counts as
					// stale.
					mac = oldMac;
					break;
				}
			} catch (InterruptedException e1) {
				// An interrupt also clears sending, which lets the back key leave while the
				// request is still running.
				sending = false;
				continue;
			}
		}
		A.i("generate mac: " + mac);
		return mac;
	}

	@Override
	protected void onDestroy() {
		// The worker threads read this field when they post. Any post made after this point passes
		// null instead of this handler.
		handler = null;
		super.onDestroy();
	}
}
