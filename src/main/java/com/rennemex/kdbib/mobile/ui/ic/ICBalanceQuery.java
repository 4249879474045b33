/*
 * Runs a card balance inquiry screen. On creation it checks the network and the reader link,
 * starts a 60-second countdown and builds an ISO 8583 balance request on a worker thread from card
 * data held in AppContext, then sends it and decodes the reply. The worker reports every outcome
 * only by posting a code to the Handler, which runs on the main thread and swaps in a success or
 * failure layout. The encoder is handed this activity as its InteractWithPos, through which
 * generateMacWithPos can be reached to get a MAC from the card reader by polling shared fields.
 * For IC cards the host response code is passed back to the reader once the result is handled.
 */
package com.rennemex.kdbib.mobile.ui.ic;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvotro.android.lib.Logger;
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
import com.rennemex.kdbib.mobile.ui.UINavi;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.mobile.utils.vo.NaviPage;
import com.dornenex.pos.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;
import com.dornenex.pos.listener.CalcMacListener;
import com.dornenex.pos.listener.PBOCOnlineDataProcessListener;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ICBalanceQuery extends BasicActivity implements InteractWithPos,
		View.OnClickListener {


	private RelativeLayout balancingLayout;

	private RelativeLayout balanceResultLayout;

	private TextView countDown;

	private TextView transactionResult;

	private Button resultBack;

	/**
	 * Result codes posted by the worker thread and mapped to screens in the handler.
	 * TRADE_AFTER_FAILED goes straight to the failure layout, without cancelling the countdown or
	 * notifying the reader.
	 */
	private static final int TRADE_SUCCESS = 0;

	private static final int TRADE_FAILED = -1;

	private static final int TIME_OUT = -2;

	private static final int MAC_ERROR_PHONE = -6;

	private static final int MAC_ERROR_MSG8583 = -7;

	private static final int TRADE_AFTER_FAILED = -101;

	/**
	 * The reader callback writes oldMac, and mac keeps the value last returned. Comparing the two
	 * stops a MAC left over from an earlier call being returned again. macFailed is volatile
	 * because a callback thread sets it while the polling thread reads it.
	 */
	private String oldMac = null;
	private String mac = null;
	private volatile boolean macFailed = false;


	/**
	 * The worker thread sets these before posting its message. The main thread reads them in the
	 * success view and in processIcCard.
	 */
	private String cardBalance;
	private String responseCode;
	
	private MyCountDown mc;
	/**
	 * Stays true while a request is outstanding, so the back key shows a toast instead of leaving
	 * the screen.
	 */
	private boolean sending = true;



	/**
	 * Built during field initialisation, so it is bound to the main thread's looper. Every message
	 * clears sending, whatever its code.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			sending = false;
			switch (msg.what) {
			case TRADE_SUCCESS:
				tradeSuccessProcess();
				break;
			case TRADE_FAILED:
				// A missing cause becomes an empty string, so the failure text is still formatted.
				tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);

				break;
			case TRADE_AFTER_FAILED:
				tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
				break;
			case MAC_ERROR_PHONE:
				tradeFailedProcess(getString(
						R.string.error_trade,
						getString(R.string.error_phone_mac)));

				break;
			case MAC_ERROR_MSG8583:
				tradeFailedProcess(getString(
						R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));

				break;
			case TIME_OUT:
				tradeFailedProcess(getString(R.string.balance_out));
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance_query);
		Logger.getInstance(ICBalanceQuery.class).setDebug(true);
		setupView();
		this.startBusiness();
	}

	private void setupView() {
		balancingLayout = (RelativeLayout) this
				.findViewById(R.id.balance_ing_layout);
		balanceResultLayout = (RelativeLayout) this
				.findViewById(R.id.balance_result_layout);
		countDown = (TextView) this.findViewById(R.id.second_change);

		transactionResult = (TextView) this
				.findViewById(R.id.transaction_result);

		resultBack = (Button) this.findViewById(R.id.result_back);

		// Sets the target page before starting UINavi, so the navigation screen opens on the main
		// page.
		resultBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ICBalanceQuery.this, UINavi.class);
				AppContext.whichPage = NaviPage.MAIN;
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * Starts the countdown and the balance query when network and reader are available.
	 */
	private void startBusiness() {
		// Failures found here show the failure layout straight away through tradeFailedStatus. No
		// countdown exists yet and mc may still be null, and tradeFailedProcess would call
		// mc.cancel().
		if (Tools.isNetAvail(this)) {
			if (Tools.checkBtLink(DevizeType.IC)) {
				// 60000 ms in total, ticking every 1000 ms.
				mc = new MyCountDown(60 * 1000, 1000);
				mc.start();
				sending = true;
				new Thread() {
					public void run() {
						try {
							requestTrxPurchase();
						} catch (Exception e) {
							// Any exception that escapes requestTrxPurchase is shown as a failure
							// with the cause text ":E27".
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
									":E27");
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

	/**
	 * send balance query request.
	 */
	public void requestTrxPurchase() {
		UnionPayBean unionpay = new UnionPayBean();


			// The entry mode depends on the card type and the PIN block, where a block of all F
			// means no PIN was entered. For example, an IC card with a PIN gets "051", capture
			// code "12", the PIN and the security info, while a magnetic card without a PIN gets
			// only "022". Any other card type leaves the entry mode unset.
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				// Magnetic card trading
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					unionpay.setPosEntryModeCode("022");
					// Magnetic card nopin transaction
				} else {
					unionpay.setPosEntryModeCode("021");
					unionpay.setPin(AppContext.pinBlock);// Magnetic card pin
															// trading
					unionpay.setSecurityControlInfo("2000000000000000");
				}

			} else if ("IC_CARD".equals(AppContext.cardType)
					|| "NFC".equals(AppContext.cardType)) {
				// IC or NFC card trading
				AppConfig2.logError("pinBlock--" + ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock) ? "none" : "entered"));
				if ("IC_CARD".equals(AppContext.cardType)) {
					if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
						unionpay.setPosEntryModeCode("052");
						// IC card nopin trading
					} else {
						unionpay.setPosEntryModeCode("051");
						unionpay.setPosPinCaptureCode("12");
						unionpay.setPin(AppContext.pinBlock);// IC card pin
																// trading
						unionpay.setSecurityControlInfo("2000000000000000");
					}
				} else {
					if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
						unionpay.setPosEntryModeCode("072");
					} else {
						unionpay.setPosEntryModeCode("071");
						unionpay.setPosPinCaptureCode("12");
						unionpay.setPin(AppContext.pinBlock);// NFC pin trading
						unionpay.setSecurityControlInfo("2000000000000000");
					}
				}
				// Only IC and NFC cards carry the PAN, expiry, sequence number and field 55 data.
				unionpay.setPan(AppContext.debitCardNoField2);
				unionpay.setDateExpiration(AppContext.validity);
				unionpay.setCardSequenceNumber(AppContext.panSerial);
				unionpay.setICSystemRelated(AppContext.field55);
				unionpay.setNetMngInfoCode("000");
				unionpay.setTerminalAbility("5");
				unionpay.setCardConditionCode("0");

			}

			// These fields are set for every card type. Process code 310000 goes together with
			// TransType.BALANCE.
			unionpay.setProcessCode("310000");
			unionpay.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			unionpay.setPosConditionCode("00");
			unionpay.setTrack2(AppContext.track2Data);
			unionpay.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionpay.setCardAcceptorId(AppContext.getStoreCode());
			unionpay.setCurrencyCode("156");
			unionpay.setMsgTypeCode("01");
			unionpay.setBatchNo(AppContext.batchNo);
			unionpay.setOperator("01 ");






		ExtendPayBean epb = new ExtendPayBean();
		// balance query
		epb.setUnionPayBean(unionpay);

		epb.setTransType(TransType.BALANCE);

		try {

			
			// Passes this activity as the InteractWithPos for the encoder.
			byte[] msgbyte = PosMessageEncoder.encoding(epb, this);
		
			RequestTransBean rtb = new RequestTransBean();
			rtb.field5 = AppContext.getDevUniqueID();
			rtb.loginKey = AppContext.getLoginKey();
			rtb.macKey = AppContext.getMacKey();
			rtb.operatorCode = AppContext.getOperatorCode();

			rtb.setData(msgbyte);
			ResponseTransBean rtnRtb = new BusinessBSImpl().send(rtb);
			// There are two levels of response code. The transport code from the backend is
			// checked first, and only "00" leads to decoding the host 8583 reply and checking its
			// own code.
			if ("00".equals(rtnRtb.responseCode)) {
				UnionPayBean posrb = PosMessageDecoder
						.decoding(rtnRtb.msg8583, this);
				responseCode = posrb.getResponseCode();
				if ("00".equals(responseCode)) {
					// The balance comes from the additional amount field of the decoded reply.
					cardBalance = formatBalance(posrb.getAdditionalAmount());
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {

					// A host rejection is turned into text by looking up the code in msgCodeMap
					// under the BALANCE code type.
					String msg = AppContext.msgCodeMap.getByCode(responseCode,
							CodeType.BALANCE);
					
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED,msg);

				}

			} else if ("01".equals(rtnRtb.responseCode)
					|| "02".equals(rtnRtb.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			} else if ("10".equals(rtnRtb.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
			} else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}

		} catch (TimeOutException te) {
			AppConfig2.logError("Trading failed-2", te);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException me) {
			AppConfig2.logError("Trading failed-2", me);
			// An errorType of 1 is reported as a phone MAC error. Any other value is reported as
			// an 8583 MAC error.
			if (1 == me.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			AppConfig2.logError("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));
		}

	}

	/**
	 * Runs on the main thread from the handler. Cancelling the countdown keeps onFinish from later
	 * replacing the result view. mc is set because the worker only starts after it is created.
	 */
	private void tradeSuccessProcess() {

		sending = false;
		mc.cancel();
		// Only IC_CARD notifies the reader; NFC and magnetic cards skip it.
		if("IC_CARD".equals(AppContext.cardType))
		{
			processIcCard();
		} 
		tradeSuccessStatus();
	}

	private void processIcCard()
	{
		Thread onlineDataProcessThread = new Thread() {
			public void run() {
				try {

					// Hands the host response code to the reader's online data processing on a
					// separate thread. responseCode stays null when the failure came before a host
					// reply was decoded. Listener results are ignored, and errors are only logged.
					PBOCOnlineData pod = new PBOCOnlineData(responseCode, null);
					AppConfig2.logInfo("undo trading, responseCode:" + responseCode);
					AppContext.AcApi.acI21bOnlineDataProcess(pod,
							new PBOCOnlineDataProcessListener() {
								public void onError(int i, String s) {
								}

								public void onPBOCOnlineDataProcess(
										OnlineDataProcessResult opdr) {
								}
							});
				} catch (Exception e) {
					AppConfig2.logError("onlineDataProcess error:", e);
				}
			}
		};
		onlineDataProcessThread.start();
	}
	

	private void tradeSuccessStatus() {
		// Replaces the whole content view, so the views bound in setupView are no longer on
		// screen.
		setContentView(R.layout.balance_query_result);
		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.yecx_result_title));
		
		((TextView) findViewById(R.id.balance)).setText(cardBalance);
		
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		((TextView) findViewById(R.id.balance_time)).setText(sdf.format(new Date()));
		
		((TextView) findViewById(R.id.balance_cardno)).setText(AppContext.debitCardNoForShow);

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.balance_return).setOnClickListener(this);
		
	}
	
	/**
	 * Takes the last 12 characters as minor currency units and divides by 100. For example,
	 * "000000012345" parsed as 12345 gives "￥123.45". An input shorter than 12 characters makes
	 * substring throw, and requestTrxPurchase then reports a generic failure.
	 */
	private String formatBalance(String balance2)
	{

		String balance = balance2.substring(balance2.length() - 12, balance2.length());
		AppConfig2.logInfo("balance1="+balance);
		String payStr = "￥" +String.format("%.2f", Tools.parse(balance)  / 100.0d);	

		return payStr;
	}

	/**
	 * Unlike tradeFailedStatus, this also cancels the countdown and notifies an IC card reader, so
	 * it needs mc to be set.
	 */
	private void tradeFailedProcess(String reponseFailedCause) {

		sending = false;
		
		mc.cancel();
		if("IC_CARD".equals(AppContext.cardType))
		{
			processIcCard();
		} 

		tradeFailedStatus(reponseFailedCause);
	}

	/**
	 * Shows the failure layout with the given cause.
	 * 
	 * @param reponseFailedCause
	 */
	private void tradeFailedStatus(String reponseFailedCause) {
		// Inflates the layout again and rebinds the views, because the success layout may have
		// replaced it. The progress panel is hidden and the result panel is shown.
		setContentView(R.layout.balance_query);
		setupView();
		balancingLayout.setVisibility(View.INVISIBLE);
		balanceResultLayout.setVisibility(View.VISIBLE);

		final Resources resource = getResources();

		String transactionFailed = resource.getString(
				R.string.balance_failed, reponseFailedCause);

		transactionResult.setText(transactionFailed);
		transactionResult
				.setTextColor(getResources().getColor(R.color.black));
	}

	/**
	 * gene mac with the card reader (M7 or I21b) and wait for the result.
	 * 
	 */
	@Override
	public String generateMacWithPos(String macInputStr) {
		// Resets the flag each call so an error from an earlier call does not end this wait.
		macFailed = false;
		if(!"M7".equals(AppContext.getIcTag()))
		{
			// Any tag other than "M7" uses the I21b call. In both branches, 16 zero hex digits are
			// appended to the input before it is converted to bytes.
			AppContext.AcApi.acI21bCalculateMac(
					Tools.hexString2ByteArray(macInputStr + "0000000000000000"),

					new CalcMacListener() {
						public void onCalcMacSucc(byte[] keys) {
							try {
								oldMac = new String(keys, "US-ASCII");

							} catch (UnsupportedEncodingException e) {
							}
							AppConfig2.logInfo("get mac:" + oldMac);
						}

						public void onError(int i, String s) {
							macFailed = true;
						}
					});	
		} else {
			AppContext.AcApi.acM7CalculateMac(
					Tools.hexString2ByteArray(macInputStr + "0000000000000000"),

					new CalcMacListener() {
						public void onCalcMacSucc(byte[] keys) {
							try {
								oldMac = new String(keys, "US-ASCII");

							} catch (UnsupportedEncodingException e) {
							}
							AppConfig2.logInfo("get mac:" + oldMac);
						}

						public void onError(int i, String s) {
							macFailed = true;
						}
					});
		}


		// wait for the mac callback
		int i = 0;
		// Blocks the calling thread, polling every 200 ms up to 101 times, which is about 20
		// seconds. An error callback returns null at once. A new oldMac that differs from mac is
		// stored and returned. If the wait runs out, the current mac is returned as it stands. An
		// interrupted sleep does not advance the counter.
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

		AppConfig2.logInfo("generate mac: " + mac);
		return mac;
	}
	
	@Override
	public void onClick(View view) {
		// Both the return button and the header back button go to the main navigation page.
		switch (view.getId()) {
			case R.id.balance_return: {
				Intent intent = new Intent(this, UINavi.class);
				AppContext.whichPage = NaviPage.MAIN;
				startActivity(intent);
				finish();
				break;
			}
			case R.id.main_head_back: {
				Intent intent = new Intent(this, UINavi.class);
				AppContext.whichPage = NaviPage.MAIN;
				startActivity(intent);
				finish();
				break;
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The volume keys are consumed. Back is held while a request is in flight and navigates
		// home otherwise.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if(sending){
				Tools.showToast(this, getString(R.string.trading));
			}else{
				Intent intent = new Intent(this, UINavi.class);
				AppContext.whichPage = NaviPage.MAIN;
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
			// Whole seconds by integer division, so 59999 ms shows as 59.
			long time = millisUntilFinished / 1000;
			countDown.setText(time + "");
		}
 
		@Override
		public void onFinish() {
			countDown.setText("0");
			if (mc != null){
				mc.cancel();
			}
			// Shows the operator timeout failure. The worker thread keeps running, and a message
			// it posts later still reaches the handler and redraws the screen.
			tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}	    
	}


	

	@Override
	protected void onDestroy() {
		// Drops the activity's handler reference before the activity is destroyed.
		handler = null;
		super.onDestroy();
	}

}
