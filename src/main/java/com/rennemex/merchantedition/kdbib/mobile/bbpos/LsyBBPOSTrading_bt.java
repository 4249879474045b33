/*
 * Sends one payment request built from card data in the Intent and in AppContext, then either
 * opens LsyBTBBPOSSign or shows a failure view. onCreate reads the Intent extras and calls
 * startBusiness, which checks network and device connection, starts a 60-second countdown and
 * launches the request on a worker thread. The worker stores the parsed reply in fields and posts
 * a code to the handler, which reads those fields on the main thread. The sending flag, shared by
 * the countdown, the back key and tradeFailedStatus, tells whether the request still counts as in
 * flight.
 */
package com.rennemex.merchantedition.kdbib.mobile.bbpos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.ui.UILeShouYin;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LsyBBPOSTrading_bt extends Activity implements
		View.OnClickListener {

	private static final int TRADE_SUCCESS = 100;
	private static final int TIME_OUT = -200;
	private static final int TRADE_FAILED = -100;
	private static final int TRADE_PAUSE = 50;
	private static final int TRADE_CONTINUE = 60;
	private static final int TRADE_AFTER_FAILED = -101;
	private static final int START_SIGN = 300;
	/**
	 * True from the start until tradeFailedStatus runs; the success path never clears it, so back
	 * stays blocked until LsyBTBBPOSSign replaces this screen.
	 */
	private boolean sending = true;
	private String sendData = null;
	private MyCountDown mc;
	private RelativeLayout contentRL;
	private TextView tradeTitle, countDownLabel, second, secondLabel,
			failLabel, failReason;
	private ImageView transactionResult;
	private Button swipeContinue;
	/**
	 * ICFlag is sent to the server and forwarded to the next screen as card_type.
	 */
	private String retrievalReferenceNumber,  ICFlag = "";
	/**
	 * Written by the worker thread from the server reply and read by the handler after the posted
	 * message arrives.
	 */
	private String dateSettlement,resultCode,resultMsg,responseCode,externalId,responseTlv,settleData;
	private String tLV;
	private String pinblock;
	private JSONObject mJsonResult;
	private String field55ForSign;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_transaction_layout);
		setupView(); 
		
	
		// The card data come from the intent of the previous step. The PIN block, the TLV and
		// field 55 are masked in the log line below.
		tLV = getIntent().getStringExtra("pinData");
		pinblock=getIntent().getStringExtra("pinblock");
		ICFlag=getIntent().getStringExtra("ICFlag");
		field55ForSign=getIntent().getStringExtra("field55ForSign");
		MeA.i("FLOSG---"+ICFlag+"-----TLV----***"+"----PINBLOK---"+(TextUtils.isEmpty(pinblock) ? "" : "****")+"field55ForSign---***");
		startBusiness();
	}
	
	/**
	 * Without network or device connection no countdown or thread starts, and the failure view is
	 * shown at once with sending cleared.
	 */
	private void startBusiness() {
		if (MeTools.isNetAvail(this)) {
			if (AppContext.btBbposConnectState) {

				// This gives a 60-second limit counted down once per second; when it runs out while
				// no request is in flight, the timeout failure view is shown.
				mc = new MyCountDown(60 * 1000, 1000);
				mc.start();
				sending = true;
				// The outer thread only starts another thread in sendTradeData, so its catch
				// covers starting that thread, not the request; the handler ignores the message
				// object and shows resultMsg.
				new Thread() {
					public void run() {
						// prepare the online trading data
						try {

							sendTradeData();
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
									":T46");
						}
					};
				}.start();
			} else {
				sending = false;

				tradeFailedStatus(getString(R.string.device_out));
			}
		} else {
			sending = false;

			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	private void setupView() {
		contentRL = (RelativeLayout) findViewById(R.id.content);

		tradeTitle = (TextView) findViewById(com.jf.ocr.sdk.R.id.title);
		transactionResult = (ImageView) findViewById(R.id.transaction_result);

		countDownLabel = (TextView) findViewById(R.id.count_down);
		second = (TextView) findViewById(R.id.second);
		secondLabel = (TextView) findViewById(R.id.secondLabel);
		swipeContinue = (Button) findViewById(R.id.swipe_continue);
		failLabel = (TextView) findViewById(R.id.fail_label);
		failReason = (TextView) findViewById(R.id.fail_reason);

		swipeContinue.setOnClickListener(this);

	}

	// ********BBPOS数据处理 *********
	private void sendTradeData() {
		new Thread() {
			@Override
			public void run() {
				try {
					  
					Map<String, String> params = new HashMap<String, String>();
					
					// The body holds terminal and store codes, ICFlag, the TLV (empty string when
					// the Intent had none), amount, track 2, PIN block and random number from
					// AppContext, location, the fixed transType and urlType, and the order number;
					// it is sent as the single form field da.
					JSONObject jsonParams = new JSONObject();
					jsonParams.put("posCati", AppContext.getLsyTerminalCode());
					jsonParams.put("shopNo", AppContext.getLsyStoreCode());
					jsonParams.put("ICFlag", ICFlag);
					jsonParams.put("TLV", tLV == null ? "" : tLV);
					jsonParams.put("amount", AppContext.amount);
					MeA.i("amount------------->"+AppContext.amount);
					jsonParams.put("track2", AppContext.track2Data);
					jsonParams.put("uuid", AppContext.getBBPOSuid());
					jsonParams.put("pin", AppContext.pinBlock);
					jsonParams.put("random", AppContext.randomNumber);
					jsonParams.put("loc", AppContext.getLocateData());
					jsonParams.put("transType", "B02");
					jsonParams.put("extOrderNo", AppContext.extOrderNo);
					MeA.i("extOrderNo---------》"+AppContext.extOrderNo);
					jsonParams.put("urlType", "LSY");
					params.put("da", jsonParams.toString());
					// Posted with the login key and a platform label; the reply must be JSON with
					// resultCode and resultMsg, or the parse throws and the catch reports a
					// failure.
					String ret = Caller.convertStreamToString(Caller.doPost2(
					
								params, AppContext.getLoginKey(), "Android",
								MeA.LEFU_MES + "bbp/tr"));
					MeA.e(ret);

					JSONObject jsonObject = new JSONObject(ret);
					 resultCode = jsonObject.getString("resultCode");
					 resultMsg = jsonObject
							.getString("resultMsg");

				// Only resultCode "00" reads the nested result object; a missing key there throws
				// and also ends in TRADE_FAILED with the exception message as resultMsg.
				if ("00".equals(resultCode)) {
					mJsonResult = jsonObject.getJSONObject("result");
					 responseCode = mJsonResult.getString("responseCode");
					 externalId = mJsonResult.getString("externalId");
					 responseTlv = mJsonResult.getString("TLV");
					 settleData = mJsonResult.getString("settleData");

						UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED);
				}
				} catch (Exception e) {
					MeA.e(getClass().toString() + " sendTradeData error "+e.getMessage());
					resultMsg = e.getMessage();
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED);
				}

			}
		}.start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			case TRADE_FAILED:
				// resultMsg is whatever the worker stored last, either the server message or the
				// exception text.
				tradeFailedStatus("交易失败:"+resultMsg);
				break;

			case TRADE_SUCCESS:
				if ("00".equals(resultCode)) {
					// Transport success still needs responseCode "00" from the host before
					// LsyBTBBPOSSign opens; for example settleData "0612" and externalId
					// "123456789012" give uniqueSrc "0612123456789012".
					if ("00".equals(responseCode)) {
						retrievalReferenceNumber=externalId;
						MeA.i("retrievalReferenceNumber---="+retrievalReferenceNumber);
						dateSettlement=settleData; 
						MeA.i("BBPOS-TRANS_SUCC-------");

						Intent intent = new Intent(
								LsyBBPOSTrading_bt.this, LsyBTBBPOSSign.class);
						intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
					
						intent.putExtra("uniqueSrc", dateSettlement+retrievalReferenceNumber);
						intent.putExtra("field55ForSign", field55ForSign);
						intent.putExtra("card_type", ICFlag);
						startActivity(intent);
						finish();
					} else {
						// Other response codes are turned into text through the code map for
						// transactions; if that yields no text, tradeFailedStatus uses its default
						// message.
						String errorUpdateStr =AppContext.mEMsgCodeMap
								.getByCode(responseCode, CodeType.TRANS);
						tradeFailedStatus(errorUpdateStr);
						
					}
				} else {
					MeTools.showToast(LsyBBPOSTrading_bt.this,
							getString(R.string.no_net));
				}

				break;

			}
		};
	};

	/**
	 * Every failure ends here. It stops the countdown, clears sending so the back key is allowed
	 * and marks the orders for refresh, and an empty message falls back to a default text.
	 */
	private void tradeFailedStatus(String errMsg) {
		if (TextUtils.isEmpty(errMsg)) {
			errMsg = "交易失败 server err";// 默认err
		}
		if (mc != null) {
			mc.cancel();
		}
		AppContext.updateOrders = true;
		sending = false;
		// Turns the countdown screen into the failure view with the continue button visible.
		contentRL.setBackgroundResource(R.drawable.check_blank_bg);
		countDownLabel.setVisibility(View.GONE);
		second.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		swipeContinue.setVisibility(View.VISIBLE);
		transactionResult.setVisibility(View.VISIBLE);

		tradeTitle.setText(getString(R.string.transaction_error));
		swipeContinue.setText(R.string.btn_continue_swipe);
		failLabel.setVisibility(View.VISIBLE);
		failReason.setVisibility(View.VISIBLE);

		transactionResult.setImageResource(R.drawable.wrong);
		failReason.setText(errMsg);
	}

	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Whole seconds left by integer division, e.g. 59,400 ms shows 59.
			long sec = millisUntilFinished / 1000;

			second.setText(sec + "");
		}

		@Override
		public void onFinish() {
			second.setText("0");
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

	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		// The continue button opens UILeShouYin and closes this screen.
		case R.id.swipe_continue:
			startActivity(new Intent(LsyBBPOSTrading_bt.this, UILeShouYin.class));
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are swallowed on this screen; back is blocked with a notice while sending is
		// set and otherwise opens UILeShouYin like the continue button.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (sending) {
				MeTools.showToast(this, getString(R.string.trading));
				return true;
			} else {
				startActivity(new Intent(LsyBBPOSTrading_bt.this, UILeShouYin.class));
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending messages are dropped, the countdown stopped and the device disconnected whenever
		// the screen goes away, after success or failure.
		handler.removeCallbacksAndMessages(null);
		handler = null;
		if (mc != null) {
			mc.cancel();
		}
		// 交易完成 解除蓝牙
		AppContext.mEBTbbposCaller.disconnectBTv2();
	}

}
