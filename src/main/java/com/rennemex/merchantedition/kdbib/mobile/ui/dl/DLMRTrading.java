/*
 * Runs one mobile-recharge payment for a card read through the DL device and shows its outcome.
 * onCreate lays out the sending screen. startBusiness then checks the network and the device link,
 * starts a visible 60-second countdown and runs sendTradeData on a worker thread. That thread
 * builds an ISO 8583 request from values held in AppContext, gets a MAC from the device through
 * generateMacWithPos, sends the request to the server and turns each outcome into a message for
 * the UI-thread handler. The handler and the result methods switch to the result layout and clear
 * the sending flag, which decides whether the back key may leave the screen.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.dl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldalia.p27.lib.lefu.CalcMacListener;
import com.zaldalia.p27.lib.util.DCCharUtils;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessMRImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeUINavi;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MobileRechargeScreen;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeNaviPage;

/**
 * As an InteractWithPos it supplies generateMacWithPos, which the 8583 encoder is given access to
 * when sendTradeData passes this activity in.
 */
public class DLMRTrading extends Activity
		implements View.OnClickListener, InteractWithPos {

	/**
	 * Negative codes are failure kinds and 0 is success; each is a Message.what value that the
	 * handler switches on.
	 */
	private static final int MAC_ERROR_MSG8583 = -7;
	private static final int MAC_ERROR_PHONE = -6;

	private static final int TIME_OUT = -2;
	private static final int TRADE_FAILED = -1;

	private static final int TRADE_SUCCESS = 0;

	private static final int TRADE_AFTER_FAILED = -101;

	private RelativeLayout sjczSendingLayout;
	private RelativeLayout sjczResultLayout;
	private RelativeLayout rl_sjcz;

	private TextView countDown;
	private TextView sjczResult;

	private TextView tv_state;
	private ImageView imv_sjcz;
	private MyCountDown tradeCountDown;

	private String icCardField55;
	private String code39;
	private ResponseTransBean responseTransBean;
	private String mac = null;
	private String oldMac = null;
	/**
	 * Written by the device's MAC error callback and read by the polling loop in
	 * generateMacWithPos, which may run on different threads, hence volatile.
	 */
	private volatile boolean macFailed = false;
	/**
	 * True while a trade may still be in flight; it blocks the back key and stops the countdown's
	 * onFinish from reporting a timeout.
	 */
	private boolean sending = true;
	/**
	 * Created on the activity's thread, so handleMessage runs on the UI thread and may touch
	 * views; every message first marks sending as over.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			sending = false;
			switch (msg.what) {
			case TIME_OUT:
				tradeFailedStatus(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				break;
			case TRADE_SUCCESS:
				tradeSuccessStatus();
				break;
			case TRADE_AFTER_FAILED:
				tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
				break;
			case MAC_ERROR_PHONE:
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			case TRADE_FAILED:
				String errorMsg = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedStatus(errorMsg);
				break;
			default:
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_sjcz_sending_layout);
		setupView();
		startBusiness();
	}

	private void setupView() {
		this.sjczSendingLayout = ((RelativeLayout) findViewById(R.id.sjcz_ing_layout));
		this.sjczResultLayout = ((RelativeLayout) findViewById(R.id.sjcz_result_layout));
		this.rl_sjcz = ((RelativeLayout) findViewById(R.id.rl_sjcz));

		this.countDown = ((TextView) findViewById(R.id.second_change));
		this.sjczResult = ((TextView) findViewById(R.id.sjcz_result_001));
		this.tv_state = (TextView) findViewById(R.id.tv_state);

		this.imv_sjcz = ((ImageView) findViewById(R.id.imv_sjcz));

		findViewById(R.id.swipe_continue).setOnClickListener(this);
		findViewById(R.id.result_back).setOnClickListener(this);
	}

	private void startBusiness() {

		// Both checks fail before any timer or thread starts; sending is cleared first so the back
		// key works on the failure screen.
		if (!MeTools.isNetAvail(this)) {
			this.sending = false;
			tradeFailedStatus(getString(R.string.network_not_connected));
			return;
		}
		if (!MeTools.checkBtLink(MeDevizeType.DL)) {
			this.sending = false;
			tradeFailedStatus(getString(R.string.device_out));
			return;
		}

		// The on-screen countdown runs for 60 seconds independently of the network thread; when it
		// ends while the trade is still in progress, it leaves the timeout to the network.
		this.tradeCountDown = new MyCountDown(60000L, 1000L);
		this.tradeCountDown.start();
		this.sending = true;
		// The network call and the MAC polling block, so they run off the UI thread; any exception
		// that escapes sendTradeData is reported as a failure with the text ":E45".
		new Thread() {

			public void run() {
				try {
					sendTradeData();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
				}
			}
		}.start();
	}

	/**
	 * Builds, signs and sends the recharge request, then maps every result to a handler message or
	 * to a jump to InitializationDL. TimeOutException maps to TIME_OUT, MacCheckException is
	 * mapped by its errorType, and anything else maps to the generic error text.
	 */
	private void sendTradeData() {
		try {
			UnionPayBean unionPayBean = new UnionPayBean();
			// field4
			unionPayBean.setAmount(AppContext.amount);
			// filed11
			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			// field22
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				// The all-F PIN block selects mode 022 with no PIN fields; any other value selects
				// 021 and sends the PIN block with security control info.
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					unionPayBean.setPosEntryModeCode("022");
				} else {
					unionPayBean.setPosEntryModeCode("021");
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("2000000000000000");
				}
			} else if ("IC_CARD".equals(AppContext.cardType)) {
				// Chip cards split the same way (052 vs 051, plus a PIN capture code); the card
				// number, expiry, sequence number and field 55 below are set in both cases.
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					unionPayBean.setPosEntryModeCode("052");
				} else {
					unionPayBean.setPosEntryModeCode("051");
					unionPayBean.setPosPinCaptureCode("12");
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("2000000000000000");
				}
			    //设置IC卡的信息
				unionPayBean.setPan(AppContext.debitCardNoField2);
				unionPayBean.setDateExpiration(AppContext.validity);
				unionPayBean.setCardSequenceNumber(AppContext.panSerial);
				unionPayBean.setICSystemRelated(AppContext.field55);
				unionPayBean.setNetMngInfoCode("000");
				unionPayBean.setTerminalAbility("5");
				unionPayBean.setCardConditionCode("0");
				MeA.i("23---" + AppContext.panSerial + "-----------------55==" + AppContext.field55);
			}
			// field25
			unionPayBean.setPosConditionCode("00");
			// field35
			unionPayBean.setTrack2(AppContext.track2Data);
			// field37
			unionPayBean.setRetrievalReferenceNumber(AppContext.rechargeId);
			// filed41
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			// filed42
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
			// field48
			unionPayBean.setAdditionalData48(AppContext.phonenumber);
			// filed49
			unionPayBean.setCurrencyCode("156");
			// filed3
			unionPayBean.setProcessCode("002000");
			unionPayBean.setMsgTypeCode("22");
			unionPayBean.setBatchNo(AppContext.batchNo);
			ExtendPayBean extendPayBean = new ExtendPayBean();
			extendPayBean.setUnionPayBean(unionPayBean);
			extendPayBean.setTransType(TransType.MOBILE_CHARGE);
			//pos 将任务进行8583编码
			byte[] tradeBytes = PosMessageEncoder.encoding(extendPayBean, this);

			RequestTransBean request = new RequestTransBean();
			// 设置请求参数
			request.field5 = AppContext.getDevUniqueID();
			request.loginKey = AppContext.getLoginKey();
			request.macKey = AppContext.getMacKey();
			request.operatorCode = AppContext.getOperatorCode();
			request.setData(tradeBytes);
			//将数据传输到服务器进行解析
			this.responseTransBean = new BusinessMRImpl().send(request);

			MeA.i("联迪手机充值返回值-----:" + this.responseTransBean.responseCode);
			
			MeA.i("联迪手机充值返回值-2----:" + request);

            //根据返回码判断服务端校验mac是否成功
			if ("00".equals(this.responseTransBean.responseCode)) {
				//服务端检验成功后进行返回8583的解码
				 UnionPayBean resBean = PosMessageDecoder.decoding(this.responseTransBean.msg8583, this);
				
				// The inner code comes from the decoded 8583 reply: 00 succeeds, A0 sends the user
				// to InitializationDL, and any other code is looked up in mEMsgCodeMap under
				// CodeType.RCG.
				if ("00".equals(resBean.responseCode)) {
					// Success is posted before this thread stores the reply's field 55 and
					// response code.
					this.handler.sendEmptyMessage(TRADE_SUCCESS);
					icCardField55 = resBean.ICSystemRelated;
					code39 = resBean.responseCode;
			
				} else if ("A0".equals(resBean.getResponseCode())) {
					startActivity(new Intent(this, InitializationDL.class));
					finish();
				} else {
					String errorCode39 = AppContext.mEMsgCodeMap.getByCode(
							resBean.getResponseCode(), CodeType.RCG);
					UIHelper.sendMsgToHandler(this.handler, TRADE_FAILED,
							errorCode39);
				}
			} else if (("01".equals(this.responseTransBean.responseCode))
					|| ("02".equals(this.responseTransBean.responseCode))) {
				UIHelper.sendMsgToHandler(this.handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			} else if ("10".equals(this.responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(this.handler, TRADE_FAILED,
						getString(R.string.error_trade_time_out));
			} else if ("08".equals(this.responseTransBean.responseCode)) {
				startActivity(new Intent(this, InitializationDL.class));
				finish();
			} else {
				UIHelper.sendMsgToHandler(this.handler, TRADE_FAILED,
						getString(R.string.error_trade_time_out));
			}
		} catch (TimeOutException e) {
			MeA.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(this.handler, TIME_OUT);
		} catch (MacCheckException e) {
			MeA.e("Trading failed-2", e);
			// errorType 1 maps to the phone-side MAC message; every other value maps to the 8583
			// MAC message.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(this.handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(this.handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			MeA.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(this.handler, TRADE_FAILED,
					getString(R.string.error_other_code));
		}
	}

	/**
	 * Reached through the handler; cancelling the countdown stops its onFinish from later
	 * replacing the result.
	 */
	private void tradeSuccessStatus() {
		this.sending = false;
		if (tradeCountDown != null) {
			tradeCountDown.cancel();
		}
		this.sjczSendingLayout.setVisibility(View.INVISIBLE);
		this.sjczResultLayout.setVisibility(View.VISIBLE);
		this.sjczResult.setText(R.string.sjcz_pay_result_ok);
		this.sjczResult.setTextColor(this.getResources().getColor(
				R.color.login_orange));
		this.sjczResult.setBackgroundResource(R.drawable.traded_success_bg);
	}

	/**
	 * Also called directly from startBusiness and onFinish. A null or empty failedItem is
	 * formatted into cz_result_failed as an empty string.
	 */
	private void tradeFailedStatus(String failedItem) {
		this.sending = false;
		if (tradeCountDown != null) {
			tradeCountDown.cancel();
		}
		this.sjczSendingLayout.setVisibility(View.INVISIBLE);
		this.sjczResultLayout.setVisibility(View.VISIBLE);
		String showError = getString(R.string.cz_result_failed,
				TextUtils.isEmpty(failedItem) ? "" : failedItem);
		this.imv_sjcz.setBackgroundResource(R.drawable.wrong);
		this.sjczResult.setText(showError);
		this.imv_sjcz.setImageResource(R.drawable.wrong);
		this.sjczResult.setTextColor(this.getResources().getColor(
				R.color.black));
		this.sjczResult.setBackgroundResource(R.drawable.check_blank_bg);
	}

	/**
	 * Continue returns to MobileRechargeScreen and resets the DL device for the next card; back
	 * goes to the tool page of MeUINavi. Both finish this screen.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.swipe_continue:
			startActivity(new Intent(this, MobileRechargeScreen.class));
			MeTools.resetDevice(MeDevizeType.DL);
			finish();
			break;
		case R.id.result_back:
			Intent intent = new Intent(this, MeUINavi.class);
			AppContext.mEWhichPage = MeNaviPage.TOOL;
			startActivity(intent);
			finish();
			break;
		}
	}

	/**
	 * Volume keys are swallowed. Back leaves, to the MeUINavi tool page, only once sending is
	 * false; during a trade it shows a toast and stays.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (this.sending) {
				MeTools.showToast(this, getString(R.string.trading));
			} else {
				Intent intent = new Intent(this, MeUINavi.class);
				AppContext.mEWhichPage = MeNaviPage.TOOL;
				startActivity(intent);
				finish();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Ticks once per second over the 60-second window set in startBusiness.
	 */
	class MyCountDown extends CountDownTimer {
		public MyCountDown(final long millisInFuture,
				final long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(final long millisUntilFinished) {
			// Integer division truncates: with 59,500 ms left the screen shows 59.
			long l = millisUntilFinished / 1000L;
			countDown.setText("" + l);
		}

		@Override
		public void onFinish() {
			countDown.setText("0");
			if (tradeCountDown != null) {
				tradeCountDown.cancel();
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

	/**
	 * Asks the DL controller for a MAC over macXORSource with 16 zero hex digits (8 zero bytes)
	 * appended, then polls every 200 ms for the callback's result. A device error returns null.
	 * Only a result that differs from the last accepted MAC is stored in mac and returned. After
	 * 101 uninterrupted sleeps, about 20.2 seconds, it returns whatever mac already held, which is
	 * null on first use.
	 */
	@Override
	public String generateMacWithPos(String macXORSource) {
		// Reset on each call so an error from an earlier request does not end this one at once.
		macFailed = false;
		AppContext.dlController.calculateMac(
				MeTools.hexString2ByteArray(macXORSource + "0000000000000000"),
				new CalcMacListener() {
					@Override
					public void onError(int errorCode, String errorMessage) {
						macFailed = true;
					}

					@Override
					public void onCalcMacSucc(byte[] macBytes) {
						// The listener only records the hex result; the loop below decides when
						// that result is new.
						oldMac = DCCharUtils.showResult16Str(macBytes);
					}
				});
		MeA.i("++++++++++++++++++ macXORSource MFMRTrading ------->  "
				+ macXORSource + "  oldMac -----> " + this.oldMac);
		// poll for the asynchronously computed MAC; an interrupted sleep does not count as an attempt
		int i = 0;
		while (i <= 100) {
			try {
				Thread.sleep(200L);
				if (macFailed) {
					return null;
				}
				if ((oldMac != null) && (!oldMac.equals(this.mac))) {
					this.mac = this.oldMac;
					break;
				}
				i++;
			} catch (InterruptedException ex) {
				this.sending = false;
			}
		}
		return this.mac;
	}

	@Override
	protected void onDestroy() {
		// Drops the handler reference before teardown; the worker thread reads this field each
		// time it posts.
		this.handler = null;
		super.onDestroy();
	}

}
