/*
 * Runs one card repayment screen. On creation it starts a 60-second countdown and a background
 * thread that builds an ISO 8583 request from values held in AppContext, sends it, and turns the
 * host or network outcome into a message code posted to a main-thread handler. The handler flags
 * data for refresh, shows a success or failure panel, and for IC cards passes the host response
 * code back to the card reader on another thread. The shared sending flag controls the back key
 * and the countdown's timeout text. The activity gives itself to the encoder as an
 * InteractWithPos, whose generateMacWithPos asks the device for a MAC and polls for the answer.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.ic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvotro.android.lib.Logger;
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
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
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
import com.dornenex.pos.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;
import com.dornenex.pos.listener.CalcMacListener;
import com.dornenex.pos.listener.PBOCOnlineDataProcessListener;

import java.io.UnsupportedEncodingException;

public class ICCCPBTrading extends Activity implements View.OnClickListener,
		InteractWithPos {

	private TextView countDown, transactionResult;

	private RelativeLayout payBackingLayout, paybackResultLayout;

	/**
	 * These values are Message.what codes posted to the handler; all but TRADE_SUCCESS and
	 * TRADE_AFTER_FAILED end in the same failure panel with different text.
	 */
	private static final int TRADE_SUCCESS = 0;

	private static final int TRADE_FAILED = -1;

	private static final int TIME_OUT = -2;

	private static final int MAC_ERROR_PHONE = -6;

	private static final int MAC_ERROR_MSG8583 = -7;
	
	/**
	 * Posted only from the card reader step after a result, so its handler case shows the text
	 * without starting that step again.
	 */
	private static final int TRADE_AFTER_FAILED = -101;

	private MyCountDown mc;

	/**
	 * Keeps the MAC last returned, so the poll in generateMacWithPos can tell a fresh device
	 * callback from the previous value.
	 */
	private String mac = null;

	/**
	 * Written by the device callback thread and read by the polling thread.
	 */
	private String oldMac = null;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// The handler is created during activity construction, so it runs on the main thread;
			// clearing sending here lets the back key leave.
			sending = false;

			// These AppContext flags are set for every outcome, failures included, so other
			// screens reload payback data whatever the result.
			AppContext.needUpdatePayBackData = true;

			AppContext.whichCardNo = AppContext.creditCardNoField48;

			AppContext.needUpdatePayBackHistory = true;

			switch (msg.what) {

			// Both cases call tradeAfterProcess, which only starts a thread, so the panel is drawn
			// before or after it without waiting on the card.
			case TRADE_SUCCESS:

				tradeAfterProcess();
				
				tradeSuccessStatus();

				break;

			case TRADE_FAILED:
				// A null obj becomes an empty string, which tradeFailedStatus formats with no
				// detail.
				String message = msg.obj == null ? "" : (String) msg.obj;

				tradeFailedStatus(message);
				
				tradeAfterProcess();
				
				break;

			case TIME_OUT:

				tradeFailedStatus(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				
				tradeAfterProcess();
				
				break;

			case MAC_ERROR_PHONE:

				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				
				tradeAfterProcess();

				break;

			case MAC_ERROR_MSG8583:

				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				
				tradeAfterProcess();
				
				break;

			case TRADE_AFTER_FAILED:
                String messageAfter = msg.obj == null ? "" : (String) msg.obj;

                tradeFailedStatus(messageAfter);
                
                break;
				
			default:
				break;

			}

		}

	};

	/**
	 * Starts true so the back key is blocked from the first frame until an outcome or the
	 * no-network path clears it.
	 */
	private boolean sending = true;

	/**
	 * Stays "99" unless a host reply is decoded; on a timeout, for example, processIcCard hands
	 * "99" to the card.
	 */
	private String responseCode = "99";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.me_ccpb_transaction_layout);
		
		Logger.getInstance(ICCCPBTrading.class).setDebug(true);

		setupView();

		startBusiness();

	}

	private void setupView() {

		payBackingLayout = (RelativeLayout) findViewById(R.id.payback_ing_layout);

		paybackResultLayout = (RelativeLayout) findViewById(R.id.payback_result_layout);

		countDown = (TextView) findViewById(R.id.second_change);

		transactionResult = (TextView) findViewById(R.id.transaction_result);

		findViewById(R.id.swipe_continue).setOnClickListener(this);

		findViewById(R.id.result_back).setOnClickListener(this);

	}

	/**
	 * The 60-second countdown and the send run in parallel. The send's result sets the result
	 * layout; the countdown sets it only when it runs out with no request in flight. Without a
	 * network, nothing is sent and the failure is shown at once.
	 */
	private void startBusiness() {

		if (MeTools.isNetAvail(this)) {

			// 60 * 1000 = 60000 ms total with a tick every 1000 ms, so the label counts 59 down to
			// 0.
			mc = new MyCountDown(60 * 1000, 1000);

			mc.start();

			// Network I/O must stay off the main thread; results come back only through handler
			// messages.
			new Thread() {
				public void run() {

					sendTradeData();

				};
			}.start();

		} else {

			// No countdown was started here, so mc stays null and the cancel in tradeFailedStatus
			// is skipped.
			sending = false;

			tradeFailedStatus(getString(R.string.network_not_connected));

		}

	}

	
	private void sendTradeData() {

		try {

			UnionPayBean up = new UnionPayBean();
			
			// The entry-mode code depends on card type and on whether the PIN block equals the
			// fixed all-F string; PIN and security fields are set only when it differs.
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					up.setPosEntryModeCode("022");
				} else {
					up.setPosEntryModeCode("021");
					up.setPin(AppContext.pinBlock);
					up.setSecurityControlInfo("1000000000000000");
				}
			} else if ("IC_CARD".equals(AppContext.cardType)) {
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					up.setPosEntryModeCode("052");
				} else {
					up.setPosEntryModeCode("051");
					up.setPosPinCaptureCode("12");
					up.setPin(AppContext.pinBlock);
					up.setSecurityControlInfo("1000000000000000");
				}
				// Expiry, card sequence number and field55 chip data are sent only for IC cards.
				up.setDateExpiration(AppContext.validity);
				up.setCardSequenceNumber(AppContext.panSerial);
				up.setICSystemRelated(AppContext.field55);
				up.setNetMngInfoCode("000");
				up.setTerminalAbility("5");
				up.setCardConditionCode("0");
			}

			up.setAmount(AppContext.amount);

			up.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);

			up.setPosConditionCode("00");

			up.setTrack2(AppContext.track2Data);

			up.setCardAcceptorTerminalId(AppContext.getTerminalCode());

			up.setCardAcceptorId(AppContext.getStoreCode());

			up.setAdditionalData48(AppContext.creditCardNoField48);

			up.setCurrencyCode("156");

			up.setProcessCode("003000");

			up.setMsgTypeCode("22");

			up.setBatchNo(AppContext.batchNo);

			// The source batch number is filled from idNoForCCPB only when isBigBankCCPB is set.
			if (AppContext.isBigBankCCPB) {
				up.setSourceBatchNo(AppContext.idNoForCCPB);
			}

			ExtendPayBean ep = new ExtendPayBean();

			ep.setUnionPayBean(up);

			ep.setTransType(TransType.CREDIT_CARD_PAY);

			// Passing this lets the encoder reach generateMacWithPos during encoding.
			byte[] sendData = PosMessageEncoder.encoding(ep, this);

			MeA.i("sendData length:"
					+ (sendData == null ? 0 : sendData.length));
			
			RequestTransBean request = new RequestTransBean();

			// The request carries the device ID and the session keys alongside the encoded bytes.
			request.field5 = AppContext.getDevUniqueID();

			request.loginKey = AppContext.getLoginKey();

			request.macKey = AppContext.getMacKey();

			request.operatorCode = AppContext.getOperatorCode();

			request.setData(sendData);

			MeA.i("ccpb trading send..");

			ResponseTransBean retb = new BusinessCCPBImpl().send(request);

			// Two codes are checked in turn: the transport result in retb, then the decoded 8583
			// response code only when the transport result is "00".
			if ("00".equals(retb.responseCode)) {

				UnionPayBean rp = PosMessageDecoder.decoding(
						retb.msg8583, this);

				// Saved before branching so a decline still passes the host's own code to the card
				// in processIcCard.
				responseCode = rp.getResponseCode();
				
				if ("00".equals(rp
						.getResponseCode())) {
					
				    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
					
				} else if ("A0".equals(rp.getResponseCode())) {
					
					// "A0" here and transport "08" below open InitializationIC and finish without
					// posting to the handler, so no result panel or card step follows.
					startActivity(new Intent(ICCCPBTrading.this,
							InitializationIC.class));
					
					finish();
					
				} else {

					// The decline text is looked up by response code under CodeType.CCPB.
					String errorMsg = AppContext.mEMsgCodeMap.getByCode(
							rp.getResponseCode(), CodeType.CCPB);
					
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);

				}

			} else if ("01".equals(retb
					.responseCode)
					|| "02".equals(retb
							.responseCode)) {
				
				// Transport codes "01" and "02" reuse the phone MAC error text but go through
				// TRADE_FAILED, not MAC_ERROR_PHONE.
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
				
			} else if ("10".equals(retb
					.responseCode)) {
				
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_trade_time_out));

			} else if ("08".equals(retb
					.responseCode)) {
				
				startActivity(new Intent(ICCCPBTrading.this,
						InitializationIC.class));
				
				finish();
				
			} else {
				
				// Any other transport code is shown with the trade timeout text.
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_trade_time_out));

			}

		} catch (TimeOutException e) {

			MeA.e("Trading failed-2", e);

			UIHelper.sendMsgToHandler(handler, TIME_OUT);

		} catch (MacCheckException e) {

			MeA.e("Trading failed-2", e);

			// errorType 1 selects the phone MAC message; every other value selects the 8583 MAC
			// message.
			if (1 == e.errorType) {
				
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
				
			} else {
				
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
				
			}

		} catch (Exception e) {

			MeA.e("Trading failed-2", e);

			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));

		}

	}

	private void tradeAfterProcess() {
		
		// Magnetic card results need no step after the host reply.
		if ("IC_CARD".equals(AppContext.cardType)) {
			
			processIcCard();
			
		}
		
	}
	
	private void processIcCard() {
	    
	    
	    new Thread() {
	        
	        public void run() {

	            try {
	                
	                // The card receives the host response code, or "99" when none was decoded.
	                PBOCOnlineData pod = new PBOCOnlineData(responseCode, null); 
	                
	                MeA.i("ccpbtrading, responseCode:" + responseCode);
	                
	                // Only onError posts a message; a successful callback leaves the result panel
	                // as it is.
	                AppContext.AcApi.acI21bOnlineDataProcess(pod,new PBOCOnlineDataProcessListener() {
	                    
	                    @Override
	                    public void onPBOCOnlineDataProcess(OnlineDataProcessResult arg0) {

	                    }
	                    
	                    @Override
	                    public void onError(int errorCode, String msg) {
	                        
	                        // E58 marks an error the reader reported through the listener, while
	                        // E59 below marks an exception thrown by the call.
	                        String message = getString(R.string.error_call_dev, ":E58#") + errorCode + getString(R.string.error_conform_order);
	                        
	                        UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, message);
	                    }
	                });
	                
	                
	            } catch (Exception e) {
	                
	                String message = getString(R.string.error_call_dev, ":E59#") + getString(R.string.error_conform_order);
                    
                    UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, message);
	                
	                MeA.e("onlineDataProcess error:", e);
	                
	            }
	        }
	    }.start();
	    
	    
	}

	/**
	 * Counts down in whole seconds. On expiry it shows a timeout unless the request is still in
	 * flight; the send thread is not stopped, so a later handler message can replace the text.
	 */
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {

			super(millisInFuture, countDownInterval);

		}

		@Override
		public void onTick(long millisUntilFinished) {

			// Integer division drops the remainder, so 59999 ms displays as 59.
			long second = millisUntilFinished / 1000;

			countDown.setText(second + "");

		}

		@Override
		public void onFinish() {

			countDown.setText(0 + "");

			// Cancelling here stops the timer from firing again once the result panel is up.
			if (null != mc) {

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

	}

	private void tradeSuccessStatus() {

		// Also cleared by the handler; repeating it keeps the method usable on its own.
		sending = false;

		if (null != mc) {

			mc.cancel();

		}

		payBackingLayout.setVisibility(View.INVISIBLE);

		paybackResultLayout.setVisibility(View.VISIBLE);

		transactionResult.setText(R.string.ccpb_pay_result_ok);

		transactionResult.setTextColor(getResources().getColor(
				R.color.login_orange));

		transactionResult
				.setBackgroundResource(R.drawable.traded_success_bg);

	}

	private void tradeFailedStatus(String message) {
		
		sending = false;
		
		if (null != mc) {
			
			mc.cancel();
			
		}
		
		payBackingLayout.setVisibility(View.INVISIBLE);
		
		paybackResultLayout.setVisibility(View.VISIBLE);

		// An empty or null message gives the failure string with an empty detail part.
		String result = getString(R.string.ccpb_pay_result_failed,
                TextUtils.isEmpty(message) ? "" : message);

		transactionResult.setText(result);

		transactionResult.setTextColor(getResources().getColor(R.color.black));

		transactionResult.setBackgroundResource(R.drawable.check_blank_bg);

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.swipe_continue:

			// Here the IC reset runs on the pool thread before amount entry opens; result_back
			// below resets on the main thread instead.
			AppContext.mPool.execute(new Runnable() {

				public void run() {

					MeTools.resetDevice(MeDevizeType.IC);

				}
			});
			
			startActivity(new Intent(ICCCPBTrading.this,
					CCPBInputAmount.class));

			finish();

			break;

		case R.id.result_back:

			startActivity(new Intent(ICCCPBTrading.this, CCPBMain.class));

			MeTools.resetDevice(MeDevizeType.IC);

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

		}

		else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

			return true;

		}

		else if (KeyEvent.KEYCODE_BACK == keyCode) {

			// While a request is in flight, back only shows a toast and the screen stays.
			if (sending) {

				MeTools.showToast(this, getString(R.string.trading));

			} else {

				Intent intent = new Intent(this, MeUINavi.class);

				// Sets the page MeUINavi should show before it starts.
				AppContext.mEWhichPage = MeNaviPage.TOOL;

				startActivity(intent);

				finish();

			}

			return true;

		} else {

			return super.onKeyDown(keyCode, event);

		}

	}

	@Override
	public String generateMacWithPos(String tradeData8583) {

		// Sixteen hex zeros add 8 bytes of padding; the whole string must be hex for
		// hexString2ByteArray.
		String macData = tradeData8583 + "0000000000000000";
		
		AppContext.AcApi.acI21bCalculateMac(
				MeTools.hexString2ByteArray(macData), new CalcMacListener() {

					@Override
					public void onError(final int errorCode, final String msg) {

						MeA.i("计算mac失败:" + errorCode + "," + msg);

					}

					@Override
					public void onCalcMacSucc(byte[] mac) {

						try {

							// The MAC bytes are read as US-ASCII text; on an encoding error oldMac
							// keeps its previous value.
							oldMac = new String(mac, "US-ASCII");

						} catch (UnsupportedEncodingException e) {

						}

						MeA.i("get mac:" + oldMac);

					}

				});

		// Poll for the device's MAC result, up to about 20 seconds
		int count = 0;

		// count runs 0 to 100, 101 sleeps of 200 ms, about 20.2 s; if no new value arrives it
		// returns the previous mac, or null on the first call.
		while (count <= 100) {

			try {

				Thread.sleep(200);

				MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);

				if (oldMac != null && !oldMac.equals(mac)) {

					mac = oldMac;

					break;

				} else {

					count++;

				}
			} catch (InterruptedException e) {

				// An interrupt clears sending but does not end the loop; it only skips the count
				// increment for that pass.
				sending = false;

			}
		}

		MeA.i("generate mac: " + mac);

		return mac;

	}

	@Override
	protected void onDestroy() {

		// Dropping the handler reference detaches it from this activity as it is torn down.
		handler = null;

		super.onDestroy();

	}

}
