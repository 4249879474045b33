/*
 * Voids an earlier card purchase through a BBPOS reader and shows the host's answer. onCreate
 * reads the PIN data, PIN block and IC flag from the launching intent, creatDATA packs them with
 * AppContext values into the JSON string sendData, and undoTrading posts it on a worker thread
 * while a countdown runs. The worker hands the parsed reply or a failure to the main-thread
 * handler, which clears the sending flag, stops the countdown and draws the success or failure
 * state. The sending flag also decides whether the back key may leave the screen.
 */
package com.rennemex.merchantedition.kdbib.mobile.bbpos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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
import com.rennemex.merchantedition.kdbib.mobile.client.bean.lefut.BBbtUndoTransResult;
import com.rennemex.merchantedition.kdbib.mobile.client.message.LefuTMsgParser;
import com.rennemex.kdbib.mobile.http.facade.Caller;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.MeOrderScreen;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BBUndoTranding extends Activity implements View.OnClickListener {
	/**
	 * Codes for messages sent to handler; TRADE_AFTER_FAILED is handled the same way as
	 * TRADE_FAILED.
	 */
	private static final int TRADE_SUCCESS=100;
	private static final int TRADE_FAILED=-100;
	private static final int TRADE_AFTER_FAILED=-101;
	private static final int TIME_OUT=-200;

	private RelativeLayout contentRL;
	private TextView tradeTitle;
	private ImageView transactionResult ;
	private ImageView contact ;
	private TextView countDownLabel ;
	private TextView second;
	private TextView secondLabel;
	private Button backBtn ;
	private TextView failLabel ;
	private TextView failReason ;
	private MyCountDown mc ;
	/**
	 * JSON request body built by creatDATA; it stays null if building it throws, and is then
	 * posted as a null "da" value.
	 */
	private String sendData=null;
	/**
	 * Starts true, so the back key is blocked from the first moment; it is set false only by the
	 * handler or when the network is unavailable.
	 */
	private boolean sending=true;
	
	private String ICFlag="";//ic卡标识字段

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_transaction_layout);
		
		// Missing extras arrive as null; creatDATA turns a null or empty pin into an empty string.
		String mzip=getIntent().getStringExtra("pinData");
		String pin=getIntent().getStringExtra("pinblock");
		ICFlag=getIntent().getStringExtra("ICFlag");
		// Views must be bound before undoTrading, which may call tradeFailedStatus at once, and
		// sendData must be built before the worker thread reads it.
		setupView();
		creatDATA(ICFlag,pin,mzip);
		undoTrading() ;
	}

	/*
	 * Get control's ID.
	 */
	private void setupView() {
		contentRL = (RelativeLayout) this.findViewById(R.id.content) ;

		tradeTitle = (TextView) this.findViewById(R.id.title) ;
		transactionResult = (ImageView)this.findViewById(R.id.transaction_result) ;
		contact = (ImageView) this.findViewById(R.id.contact) ;
		countDownLabel = (TextView) this.findViewById(R.id.count_down) ;
		second = (TextView) this.findViewById(R.id.second) ;
		secondLabel = (TextView) this.findViewById(R.id.secondLabel);
		backBtn = (Button) this.findViewById(R.id.swipe_continue) ;
		failLabel = (TextView) this.findViewById(R.id.fail_label) ;
		failReason = (TextView) this.findViewById(R.id.fail_reason) ;

		contact.setOnClickListener(this) ;
		backBtn.setOnClickListener(this) ;
	}
	/*
	 * Send the undo request to the server.
	 */

	private void undoTrading() {
		// The network is checked first, then the reader connection flag; if either check fails, a
		// failure state is shown and neither the timer nor the thread is started.
		if (MeTools.isNetAvail(this)) {
			if(AppContext.btBbposConnectState){
			// 60000 ms with 1000 ms ticks gives a visible countdown from 59 down to 0 seconds; on
			// expiry while the request is in flight the screen waits for its answer.
			mc = new MyCountDown(60000,1000) ;
			mc.start() ;
			sending=true;
			// The post runs off the main thread, and results come back only as handler messages,
			// so views are touched only on the main thread.
			new Thread(){
				@Override
				public void run() {
					try {
						sendUnTradingData();
					} catch (Exception e) {
						// The ":E54" text travels as msg.obj, but the handler ignores it and shows
						// its own fixed reason for TRADE_FAILED.
						UIHelper.sendMsgToHandler(handler, TRADE_FAILED,":E54");
					}
				}
			}.start();
			}else{
				tradeFailedStatus(getString(R.string.device_out));
			}
		}else{
			sending=false;
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}
	
	/**
	 * Posts the operator code, device id, login key and sendData to the bb/rv endpoint and parses
	 * the reply. TRADE_SUCCESS only means a reply was parsed, and the handler then checks its
	 * codes. Any exception, including one from parsing, becomes TRADE_FAILED.
	 */
	private void sendUnTradingData() {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("oc",AppContext.getOperatorCode());
			params.put("pm",AppContext.getDevUniqueID());
			params.put("lk",AppContext.getLoginKey());
			params.put("da",sendData);
			MeA.i("-BB--params--"+params.keySet());
			String response = Caller.doPost1(params,AppContext.getLoginKey(),MeA.LEFU_MES+"bb/rv");
			MeA.i("-BB--rev--"+response);
			BBbtUndoTransResult r = LefuTMsgParser.parseBBbtUndoTransResult(response);
			UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS,r);
		} catch (Exception e) {
			MeA.i("BBPOS撤销异常-----"+e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED);
		}
	}

	/**
	 * Created during field initialization on the main thread, so the no-argument Handler binds to
	 * the main looper. Every message ends the pending state and stops the countdown before the
	 * outcome is drawn.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			sending=false;
			if (mc != null) {
				mc.cancel();
			}
			switch (msg.what) {
			case TRADE_SUCCESS:
					BBbtUndoTransResult r = (BBbtUndoTransResult) msg.obj;
					// The void counts as done only when resultCode and responseCode both equal
					// "00". For example, resultCode "00" with responseCode "51" shows "51" as the
					// reason. updateOrders is set true only on the full-success path.
					if("00".equals(r.resultCode)){
						if ("00".equals(r.responseCode)){
							AppContext.updateOrders=true;
							tradeSuccessStatus();
						}else{
							AppContext.updateOrders=false;
							tradeFailedStatus(r.responseCode==null?"":r.responseCode);
							MeA.e("-bb-rusBBbtUndoTransResult.responseCode--"+r.responseCode);
						}
					}else{
						AppContext.updateOrders=false;
						// Shows resultCode when responseCode is non-null, and an empty reason when
						// responseCode is null.
						tradeFailedStatus(r.responseCode==null?"":r.resultCode);
					}
					break;
			case TRADE_FAILED:
			case TRADE_AFTER_FAILED:
				AppContext.updateOrders=false;
				tradeFailedStatus("请求异常");
				break;
			}
		}
	};

	@SuppressLint("ShowToast") 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed, so they have no effect on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
			return true;
		}else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){
			return true;
		}
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// While the request is pending, back only shows a toast. Afterwards it opens the order
			// screen and closes this one, the same as the continue button.
			if(sending){
				MeTools.showToast(this, getString(R.string.trading));
			}else{
				startActivity(new Intent(this, MeOrderScreen.class));
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * Count down.
	 */
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 59,999 ms left displays 59.
			long time = millisUntilFinished / 1000;
			second.setText(time + "");
		}

		@Override
		public void onFinish() {
			if (mc != null) {
				mc.cancel() ;
			}
			// While the request is still in flight the screen stays open, so a late host answer
			// still reaches the handler and the network timeout reports any failure.
			if(sending){
				return;
			}
			// The timeout message is built from the operator-timeout format with the network-error
			// text as its argument.
			tradeFailedStatus(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
		}
	}  
	
	/*
	 * Put bad status to UI.
	 */
	private void tradeFailedStatus(String message) {
		// Shared by every failure path: it hides the countdown and shows the back button, error
		// icon, contact icon and reason text. It does not cancel the timer, and the handler
		// cancels it before calling here.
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
		contact.setVisibility(View.VISIBLE);
		failReason.setText(message);
	}

	/*
	 * Put good status to UI.
	 */
	private void tradeSuccessStatus() {
		// Cancelling here stops a later onFinish from replacing the success state with the timeout
		// failure.
		if (mc != null) {
			mc.cancel();
		}
		contentRL.setBackgroundResource(R.drawable.traded_success_bg);
		tradeTitle.setText(getString(R.string.repeal_succecss));
		tradeTitle.setTextColor(Color.rgb(255, 108, 0));
		transactionResult.setVisibility(View.VISIBLE);
		transactionResult.setImageResource(R.drawable.success);

		countDownLabel.setVisibility(View.GONE);
		second.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		failLabel.setVisibility(View.GONE);
		failReason.setVisibility(View.GONE);
		backBtn.setVisibility(View.VISIBLE);
		contact.setVisibility(View.INVISIBLE);
	}


	@Override
	public void onClick(View v) {
		// setupView registers this listener only on contact and backBtn; swipe_continue is
		// backBtn's id and leads to the order screen.
		switch (v.getId()) {
		case R.id.main_head_back:
			this.finish();
			break;
		case R.id.swipe_continue:
			startActivity(new Intent(this, MeOrderScreen.class));
			finish();
			break;
		}
	}
	
	/**
	 * Picks one of two body layouts by ICFlag. With "Y", TLV carries mzip and no amount, track2 or
	 * random is sent. For any other flag, including null, TLV is empty and amount, track2 data and
	 * the random number are added. Both layouts carry the terminal and store codes, pin, the
	 * void's track and order numbers, location and reader uid.
	 */
	private void creatDATA(String ICFlag,String pin,String mzip){
		JSONObject itemObject=new JSONObject();
		if ("Y".equals(ICFlag)) {
			try {
				itemObject.put("posCati",AppContext.getTerminalCode());
				itemObject.put("shopNo", AppContext.getStoreCode());
				itemObject.put("pin", TextUtils.isEmpty(pin)?"":pin);
				itemObject.put("ICFlag",ICFlag);
				itemObject.put("TLV", mzip);
				itemObject.put("number",AppContext.purchaseVoidTrackNo);
				itemObject.put("externalId",AppContext.purchaseVoidOrderNo);
				// A missing location is sent as an empty string rather than left out.
				if (TextUtils.isEmpty(AppContext.getLocateData())) {
					itemObject.put("loc","");
				}else {
					itemObject.put("loc",AppContext.getLocateData());
				}
				itemObject.put("uuid", AppContext.getBBPOSuid());
				sendData=itemObject.toString();
				MeA.i("");
			} catch (JSONException e) {
				MeA.e("creatDATA--IC-"+e);
			}
		}else {
			try {
				pin=TextUtils.isEmpty(pin)?"":pin;
				itemObject.put("posCati", AppContext.getTerminalCode());
				itemObject.put("shopNo", AppContext.getStoreCode());
				itemObject.put("pin", pin);
				itemObject.put("ICFlag",ICFlag);
				itemObject.put("amount", AppContext.amount);
				itemObject.put("track2", AppContext.track2Data);
				itemObject.put("uuid", AppContext.getBBPOSuid());
				itemObject.put("TLV", "");
				itemObject.put("number",AppContext.purchaseVoidTrackNo);
				itemObject.put("externalId", AppContext.purchaseVoidOrderNo);
				itemObject.put("loc",TextUtils.isEmpty(AppContext.getLocateData())?"":AppContext.getLocateData());
				itemObject.put("random", AppContext.randomNumber);
				sendData=itemObject.toString();
				MeA.i("--流水号--"+AppContext.purchaseVoidTrackNo);
				MeA.i("--订单号--"+AppContext.purchaseVoidOrderNo);
				// The batch number is only logged and is not part of the request body.
				MeA.i("--批次号--"+AppContext.purchaseVoidbatchNo);
			} catch (Exception e) {
				MeA.e("creatDATA-MR--"+e);
			}
		}
	}
}
