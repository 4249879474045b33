/*
 * Voids an earlier card purchase and shows whether the void succeeded. onCreate builds the views,
 * checks the network and the reader link, then starts a 60-second countdown and a worker thread.
 * The worker builds the void request from the original purchase's values held in AppContext,
 * encodes it, sends it and decodes the reply. It posts a result code to a main-thread Handler,
 * which stops the countdown and draws the success or failure screen. For IC cards, once the host
 * has answered, its response code and the stored chip data go back to the reader. The encoder gets
 * this activity as its InteractWithPos callback, so the reader can produce the message MAC.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.ty;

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
import com.dornenex.pos.listener.CalcMacListener;
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;

import java.io.UnsupportedEncodingException;

public class TYUndoTrading extends Activity implements View.OnClickListener, InteractWithPos {

	/**
	 * Takes result codes posted by the worker thread and by reader callbacks, and runs them on the
	 * main thread, where the views may be changed.
	 */
	private Handler handler;
	/**
	 * mac is the last MAC returned. oldMac is written by the reader callback. generateMacWithPos
	 * compares the two to tell whether a new MAC has arrived.
	 */
	private String mac = null;
	private String oldMac = null;
	private TextView countDownLabel;
	private TextView second;
	private TextView secondLabel;

	/**
	 * Result codes posted to handler. Each one selects one branch of handleMessage.
	 */
	private static final int TRADE_SUCCESS = 100;
	private static final int TRADE_FAILED = -100;
	private static final int TRADE_AFTER_FAILED = -101;
	private static final int DEVICE_ERROR = -102;
	private static final int TIME_OUT = -200;
	private static final int MAC_ERROR_MSG8583 = -700;
	private static final int MAC_ERROR_PHONE = -600;

	private TextView tradeTitle;
	private ImageView transactionResult;
	private Button backBtn;
	private RelativeLayout contentRL;
	private TextView failLabel;
	private TextView failReason;
	

	/**
	 * The host response code decoded from the reply, read later by processIcCard. On paths where
	 * no decoding ran, it keeps its earlier value, which is null at first.
	 */
	private String responseCode;
	private MyCountDown mc;
	/**
	 * True while a request is in flight. It makes the back key show a toast instead of closing,
	 * and makes the countdown's onFinish return early.
	 */
	private boolean sending;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_transaction_layout);
		// Set before the view setup and the request, so a back press during startup is blocked.
		sending = true;
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// Every result ends the in-flight state and cancels the countdown, so its onFinish
				// cannot replace the result screen afterwards.
				sending = false;
				if (mc != null) {
					mc.cancel();
				}
				switch (msg.what) {
				case MAC_ERROR_MSG8583:
					tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
					break;
				case MAC_ERROR_PHONE:
					tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
					break;
				case TRADE_SUCCESS:
					tradeSuccessProcess();
					break;
				case DEVICE_ERROR:
					String str = getString(R.string.error_call_dev, "");
					tradeFailedStatus(str
							+ (msg.obj == null ? "" : (String) msg.obj));
					break;
				// TRADE_FAILED goes through tradeFailedProcess, which may call processIcCard.
				// TRADE_AFTER_FAILED only shows text, so errors posted by processIcCard do not
				// start it again.
				case TRADE_FAILED:
					tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
					break;
				case TRADE_AFTER_FAILED:
					tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
					break;
				case TIME_OUT:
					tradeFailedStatus(getString(R.string.error_operator_timeout,
							getString(R.string.error_net)));
					break;
				default:
					break;
				}
			}
		};
		// setupView must run first, because undoTrading can call tradeFailedStatus on the main
		// thread at once.
		setupView();
		undoTrading();
	}

	private void undoTrading() {
		// The network is checked first and the reader link second. If either check fails, a
		// failure screen is shown and neither the timer nor the worker thread starts.
		if (MeTools.isNetAvail(this)) {
			if (MeTools.checkBtLink(MeDevizeType.TY)) {
				// 60,000 ms in total with 1,000 ms ticks. onTick shows the whole seconds left.
				mc = new MyCountDown(60000, 1000);
				mc.start();
				sending = true;
				// Network and encoding work runs off the main thread, and results come back only
				// through handler.
				new Thread() {
					public void run() {
						try {
							sendUnTradingData();
						} catch (Exception e) {
							// Catches exceptions thrown while the request beans are built, which
							// happens before sendUnTradingData's own try block.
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
	 * Runs on the worker thread. It fills the void request from AppContext, then turns each
	 * outcome of the exchange into exactly one handler message.
	 */
	private void sendUnTradingData() {
		ExtendPayBean epb = new ExtendPayBean();
		UnionPayBean switchPayBean = new UnionPayBean();
		epb.setTransType(TransType.PURCHASE_VOID);
		switchPayBean.setProcessCode("200000");
		switchPayBean.setAmount(AppContext.purchaseVoidAmount);
		switchPayBean
				.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		// The entry mode depends on the card type and on whether pinBlock equals the all-F value.
		// For that value, no PIN or security info is set. Other card types get neither an entry
		// mode nor a PIN.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				switchPayBean.setPosEntryModeCode("022");
			} else {
				switchPayBean.setPosEntryModeCode("021");
				switchPayBean.setPin(AppContext.pinBlock);
				switchPayBean.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				switchPayBean.setPosEntryModeCode("052");
			} else {
				switchPayBean.setPosEntryModeCode("051");
				switchPayBean.setPosPinCaptureCode("12");
				switchPayBean.setPin(AppContext.pinBlock);
				switchPayBean.setSecurityControlInfo("2000000000000000");
			}
			// Only IC cards carry PAN, expiry, card sequence number and the fixed chip fields.
			// Every card type gets the track 2 data below.
			switchPayBean.setPan(AppContext.debitCardNoField2);
			switchPayBean.setDateExpiration(AppContext.validity);
			switchPayBean.setCardSequenceNumber(AppContext.panSerial);
			switchPayBean.setNetMngInfoCode("000");
			switchPayBean.setTerminalAbility("5");
			switchPayBean.setCardConditionCode("0");
		}
		switchPayBean.setPosConditionCode("00");
		switchPayBean.setTrack2(AppContext.track2Data);
		
		// The reference number, source batch and source trace number of the original purchase
		// identify the transaction being voided.
		switchPayBean.setRetrievalReferenceNumber(AppContext.purchaseVoidOrderNo);

		switchPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		switchPayBean.setCardAcceptorId(AppContext.getStoreCode());
		switchPayBean.setCurrencyCode("156");
		switchPayBean.setMsgTypeCode("23");
		switchPayBean.setBatchNo(AppContext.batchNo);
		switchPayBean.setSourceBatchNo(AppContext.purchaseVoidbatchNo);
		switchPayBean.setSourcePosRequestId(AppContext.purchaseVoidTrackNo);
		epb.setUnionPayBean(switchPayBean);
		try {
			byte[] bytes = PosMessageEncoder.encoding(epb, this);
			RequestTransBean requestBean = new RequestTransBean();
			requestBean.field5 = AppContext.getDevUniqueID();
			requestBean.loginKey = AppContext.getLoginKey();
			requestBean.macKey = AppContext.getMacKey();
			requestBean.operatorCode = AppContext.getOperatorCode();
			requestBean.setData(bytes);
			ResponseTransBean response = new BusinessTransImpl().send(requestBean);
			// There are two levels of response code. An outer "00" means the transport succeeded,
			// and only then is the 8583 reply decoded and its own code checked. An outer "01" or
			// "02" is reported as a phone MAC error, and any other value as a generic error.
			if ("00".equals(response.responseCode)) {
				responseCode = PosMessageDecoder.decoding(response.msg8583, this).getResponseCode();
				if ("00".equals(responseCode)) {
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					// A failed host code is turned into display text through the TRANS code table.
					String failReason = AppContext.mEMsgCodeMap.getByCode(
							responseCode, CodeType.TRANS);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, failReason);
				}
			} else if ("01".equals(response.responseCode)||"02".equals(response.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				MeA.e("UndoTrading-641");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_other_code));
			}
		} catch (TimeOutException TOE) {
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		}catch (MacCheckException mce) {
			// A MacCheckException with errorType 1 is reported as a phone MAC error. Any other
			// errorType is reported as an 8583 MAC error.
			if (1 == mce.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		}catch (Exception ex) {
			// 类型转换异常、错误拼包、拆包异常
			MeA.e("UndoTrading-23", ex);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}

	@Override
	public String generateMacWithPos(String data) {
		byte[] srcByte = MeTools.hexString2ByteArray(data + "0000000000000000");
		AppContext.lfMposApi.TYMposCalculateMac(srcByte, new CalcMacListener() {

			@Override
			public void onError(int arg0, String arg1) {
			}

			@Override
			public void onCalcMacSucc(byte[] mac) {
				try {
					// The reader's MAC bytes are read as US-ASCII text.
					oldMac = new String(mac, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
			}
		});
		// poll for the asynchronously computed MAC; an interrupted sleep does not count as an attempt
		int i = 0;
		while (i <= 100) {
			try {
				Thread.sleep(200);
				// A value equal to the previous call's MAC counts as not yet arrived, so each call
				// waits for a fresh MAC.
				if (oldMac == null || oldMac.equals(mac)) {
					i++;
					continue;
				} else {
					mac = oldMac;
					break;
				}
			} catch (InterruptedException e) {
				continue;
			}
		}
		return mac;
	}
	
	/**
	 * Only the continue button is handled, and it closes the screen.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.swipe_continue) {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed. The back key closes the screen only when no request is in
		// flight.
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

	/**
	 * Host failures first hand the outcome to the IC card reader. They then clear sending, raise
	 * AppContext.updateOrders and show the reason.
	 */
	private void tradeFailedProcess(String reason) {
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}
		sending = false;
		AppContext.updateOrders = true;
		tradeFailedStatus(reason);
	}

	/**
	 * Only changes views: it hides the countdown and shows the error icon, the reason and the
	 * continue button. Local failures call it directly, and host failures reach it through the
	 * handler.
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

	

	/**
	 * Same order as the failure path: the IC card step, clearing sending and updateOrders are done
	 * before the success views are drawn.
	 */
	private void tradeSuccessProcess() {
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}
		sending = false;
		AppContext.updateOrders = true;
		tradeSuccessStatus();
	}

	private void tradeSuccessStatus() {
		contentRL.setBackgroundResource(R.drawable.traded_success_bg);
		tradeTitle.setText(getString(R.string.repeal_succecss));
		tradeTitle.setTextColor(Color.rgb(255,108,0));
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
	 * On its own thread, passes the host response code and the stored field55 data to the reader.
	 * A successful result is ignored. Reader errors and thrown exceptions post TRADE_AFTER_FAILED
	 * with a device error code and a prompt to check the order.
	 */
	private void processIcCard() {
		new Thread(){
			public void run() {
				try {
					PBOCOnlineData onlineData = new PBOCOnlineData();
					onlineData.setAuthRespCode(responseCode);
					onlineData.setOnlineData(AppContext.field55);
					MeA.e("onlineData.getOnlineData():"+onlineData.getOnlineData());
					AppContext.lfMposApi.TYMposOnlineDataProcess(onlineData,
							new PBOCOnlineDataProcessListener() {
								
								@Override
								public void onPBOCOnlineDataProcess(
										OnlineDataProcessResult arg0) {
								}
								
								@Override
								public void onError(int arg0, String arg1) {
									MeA.e("arg1==========="+arg1);
									UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,getString(R.string.error_call_dev, ":E58#")+arg0+getString(R.string.error_conform_order));
								}
							});
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,getString(R.string.error_call_dev, ":E59")+getString(R.string.error_conform_order));
					MeA.e(
							"onlineDataProcess error:", e);
				}
			};
		}.start();
	
	}

	

	/**
	 * Caches the result views used by both status methods and wires the continue button to
	 * onClick.
	 */
	private void setupView() {
		contentRL = (RelativeLayout) findViewById(R.id.content);
		tradeTitle = (TextView) findViewById(com.jf.ocr.sdk.R.id.title);
		transactionResult = (ImageView) findViewById(R.id.transaction_result);
		countDownLabel = (TextView) findViewById(R.id.count_down);
		second = (TextView) findViewById(R.id.second);
		secondLabel = (TextView) findViewById(R.id.secondLabel);
		backBtn = (Button) findViewById(R.id.swipe_continue);
		failLabel = (TextView) findViewById(R.id.fail_label);
		failReason = (TextView) findViewById(R.id.fail_reason);
		backBtn.setOnClickListener(this);
	}

	// 触发器
	class MyCountDown extends CountDownTimer {
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// On expiry with no request in flight the timeout result is shown directly on the UI
			// thread.
			if (mc != null) {
				mc.cancel();
			}
			// While the request is still in flight the screen stays open, so a late host answer
			// still reaches the handler and the network timeout reports any failure.
			if (sending) {
				return;
			}
			tradeFailedStatus(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 59,500 ms left shows 59.
			long remainSec = millisUntilFinished / 1000;
			second.setText("" + remainSec);
		}
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

}
