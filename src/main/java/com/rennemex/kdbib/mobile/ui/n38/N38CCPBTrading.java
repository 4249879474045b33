/*
 * Sends a credit card repayment for the amount and card data held in AppContext and shows the
 * outcome. setupView reads optional upload data from the launching intent. The screen then checks
 * network and device, and starts a one-minute countdown plus a worker thread. That thread encodes
 * the 8583 message, with this activity as its InteractWithPos, then sends it and decodes the
 * reply. Each result reaches the handler, which clears isSending, stops the countdown, flags
 * AppContext so repayment data and history refresh, and sets isSuccess. isSuccess then decides
 * whether the result button and back key return to the navigation page or only close.
 */
package com.rennemex.kdbib.mobile.ui.n38;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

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
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.mobile.utils.vo.NaviPage;
import com.rennemex.kdbib.okhttp.responseBean.CreditInfoForUpLoad;

/**
 * 信用卡还款
 */
public class N38CCPBTrading extends BasicActivity implements View.OnClickListener,InteractWithPos{
	/**
	 * Null when the intent carries no such extra; the upload service is started only when it is
	 * present.
	 */
	private CreditInfoForUpLoad infoForUpload;
	private TextView countDown;
	private RelativeLayout payBackingLayout;
	private RelativeLayout paybackResultLayout;
	private TextView transactionResult;
	private static final int TRADE_SUCCESS = 0;
	private static final int TRADE_FAILED = -1;

	private Button resultback;
	/**
	 * isSending spans from the start of a send until the handler takes a result. isSuccess records
	 * whether the last result was TRADE_SUCCESS.
	 */
	private boolean isSending;
	private boolean isSuccess;
	private MyCountDown mc;

	/**
	 * mac is the value last returned to the encoder, and oldMac is the latest device callback
	 * value. Comparing them lets a stale MAC be told apart from a new one.
	 */
	private String mac = null;
	private String oldMac = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ccpb_transaction_layout);
		
		setupView();
		
		CCPBTrade();
		
	}
	
	private void setupView(){
		payBackingLayout = (RelativeLayout) findViewById(R.id.payback_ing_layout);
		paybackResultLayout = (RelativeLayout) findViewById(R.id.payback_result_layout);
		countDown = (TextView) findViewById(R.id.second_change);
		transactionResult = (TextView)findViewById(R.id.transaction_result);
		resultback = (Button) findViewById(R.id.result_back);
		infoForUpload = (CreditInfoForUpLoad) getIntent().getSerializableExtra("infoForUpload");//信用卡还款下上传的数据
		A.i("infoForUpload------"+infoForUpload);
		resultback.setOnClickListener(this);
		
	}
	
	@SuppressWarnings("deprecation")
	private void CCPBTrade(){
		// Network is checked first, then device presence. Either failure posts TRADE_FAILED
		// without starting the countdown, leaving mc null.
		if (Tools.isNetAvail(this)){
			if (AppContext.posExist) {
				startCCPBTrade();
			} else {
				UIHelper.sendMsgToHandler(handler,TRADE_FAILED,getString(R.string.device_out));
			}
		}else {
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.network_not_connected));
		}
	}
	
	private void startCCPBTrade(){
		if (!isSending) {
			// One-minute count ticking each second; the worker thread's result ends the waiting
			// state through the handler.
			mc = new MyCountDown(1 * 60 * 1000, 1000);
			mc.start();

			isSending = true;
			
			new Thread(){
				public void run(){
					try{
						sendTradeData();
					}catch(Exception e){
						// ":N15" marks an exception that escaped sendTradeData.
						UIHelper.sendMsgToHandler(handler, TRADE_FAILED,":N15");
					}
				}
			}.start();
		}
	}
	
	
	
	private void sendTradeData() {
		UnionPayBean unionPayBean = new UnionPayBean();

		// A pin block equal to this fixed value uses entry mode 022 without PIN fields. Any other
		// value carries the PIN and security control data.
		if ("2020202020202020".equals(AppContext.pinBlock)) {
			unionPayBean.setPosEntryModeCode("022");
		} else {
			unionPayBean.setPosEntryModeCode("021");
			unionPayBean.setPin(AppContext.pinBlock);
			unionPayBean.setSecurityControlInfo("2600000000000000");
		}
		// 交易金额
		unionPayBean.setAmount(AppContext.amount);
		// 流水号
		unionPayBean
				.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		unionPayBean.setPosConditionCode("00");
		unionPayBean.setTrack2(AppContext.track2Data);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode()); // 终端编码
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		// The credit card number kept in field 48 is also what the handler later copies to
		// AppContext.whichCardNo.
		unionPayBean.setAdditionalData48(AppContext.creditCardNoField48);
		unionPayBean.setCurrencyCode("156");
		unionPayBean.setProcessCode("003000");
		unionPayBean.setMsgTypeCode("22");
		unionPayBean.setBatchNo(AppContext.batchNo);// 批次号
		// idNoForCCPB goes into the source batch number field only when isBigBankCCPB is set.
		if(AppContext.isBigBankCCPB){
			unionPayBean.setSourceBatchNo(AppContext.idNoForCCPB);//发送时用作原批次号
		}
		
		ExtendPayBean extendPayBean = new ExtendPayBean();
		extendPayBean.setUnionPayBean(unionPayBean);

		extendPayBean.setTransType(TransType.CREDIT_CARD_PAY);
		// 请求交易服务
		try {
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
			A.i("sendData length:"+sendData.length);
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(sendData);
			BusinessCCPBImpl impl = new BusinessCCPBImpl();
			A.i("ccpb trading send..");
			ResponseTransBean responseTransBean = impl.send(requestTransBean);
			// 处理主机返回结果
			A.i("ccpb trading receive,responseTransBean.responseCode:"+responseTransBean.responseCode);
			// The decoded 8583 response code is examined only after the transport code is "00".
			if ("00".equals(responseTransBean.responseCode)) {
				// 对返回的8583报文进行解码
				UnionPayBean ret8583Bean = PosMessageDecoder
						.decoding(responseTransBean.msg8583, this);
				A.i("ret8583Bean responseCode:"+ret8583Bean.getResponseCode());

				if ("00".equals(ret8583Bean.getResponseCode())) {// 盒子交易成功

					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					UIHelper.sendMsgToHandler(
							handler,
							TRADE_FAILED,
							AppContext.msgCodeMap.getByCode(
									ret8583Bean.getResponseCode(),
									CodeType.CCPB));
				}
			} else if ("01"
					.equals(responseTransBean.responseCode)
					|| "02"
							.equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));

			} else {

				// Transport code "10" gets its own trade-timeout message; every other unmatched
				// code gets the generic one.
				if ("10"
						.equals(responseTransBean.responseCode)) {
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
							getString(R.string.error_trade_time_out));
				} else {
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
							getString(R.string.error_other_code));
				}

			}

		} catch (TimeOutException timeoutException) {
			// A transport timeout shows the same network error as an expired countdown.
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_net));
		} catch (MacCheckException e1) {
			// MAC errorType 1 shares the message used for transport codes 01 and 02; other MAC
			// errors get the 8583 MAC message.
			if (1 == e1.errorType) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			// ":N16" covers every other exception from encoding, sending or decoding.
			A.e("fatal err:", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N16");

		}
	}
	
	/**
	 * Toggles the two layouts found in setupView rather than replacing the content view. The
	 * button is relabelled for confirming.
	 */
	private void tradeSuccessStatus() {
		payBackingLayout.setVisibility(View.INVISIBLE);
		paybackResultLayout.setVisibility(View.VISIBLE);

		transactionResult.setText(R.string.ccpb_pay_result_ok);
		transactionResult.setTextColor(getResources().getColor(
				R.color.login_orange));
		transactionResult.setBackgroundResource(R.drawable.traded_success_bg);
		resultback.setText("确定");

	}

	/**
	 * The button is relabelled for retrying, but onClick only closes the screen while isSuccess is
	 * false.
	 */
	private void tradeFailedStatus(String error) {
		payBackingLayout.setVisibility(View.INVISIBLE);
		paybackResultLayout.setVisibility(View.VISIBLE);

		String status = getString(R.string.ccpb_pay_result_failed, error);
		transactionResult.setText(status);
		transactionResult.setTextColor(getResources().getColor(R.color.black));
		transactionResult.setBackgroundResource(R.drawable.check_blank_bg);
		resultback.setText("重新还款");

	}
	
	
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// After success the button opens UINavi on the SEARCH page before finishing; after failure
		// it only finishes.
		if (id==R.id.result_back) {

			if (!isSuccess) {
				N38CCPBTrading.this.finish();

			} else {
				Intent intent = new Intent(this, UINavi.class);
				AppContext.whichPage = NaviPage.SEARCH;
				startActivity(intent);
				N38CCPBTrading.this.finish();
			}
		}
	}
	
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			countDown.setText("0");

			// While the repayment is still in flight, the worker thread posts the result itself.
			if (!isSending) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_net));
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates; for example, 42 500 ms left shows 42.
			long counDown = millisUntilFinished / 1000;
			countDown.setText(counDown + "");

			// On N38 devices each tick posts device-out while the device is absent, and the
			// handler then cancels this timer.
			if (AppContext.getCurrDevizeType() == DevizeType.N38
					&& !AppContext.posExist) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.device_out));
			}

		}
	}
	
	/**
	 * Created on the UI thread during construction, so results from the worker thread, timer and
	 * device callback are handled there.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			isSending = false;
			if (mc != null) {
				mc.cancel();
			}
			// These AppContext flags and whichCardNo are set on every result, success or failure,
			// so the repayment screens refresh either way.
			AppContext.needUpdatePayBackData = true;
			AppContext.whichCardNo = AppContext.creditCardNoField48;
			AppContext.needUpdatePayBackHistory = true;

			switch (msg.what) {

			case TRADE_SUCCESS:
				isSuccess = true;
				tradeSuccessStatus();

                // Upload data goes to UpLoadCreditCardInfoService only after success and only when
                // the intent supplied it.
                if(infoForUpload!=null) {
                    Intent i = new Intent(N38CCPBTrading.this, UpLoadCreditCardInfoService.class);
                    i.putExtra("infoForUpload", infoForUpload);
                    startService(i);
                }
				break;
			case TRADE_FAILED:
				isSuccess = false;

				// A failure posted without text shows the failure format with an empty reason.
				String tipInfo = msg.obj==null?"":(String)msg.obj;
				tradeFailedStatus(tipInfo);

				break;
			default:
				break;
			}
		}

	};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		// Once the request has finished, back acts the same as the result button. While sending it
		// only shows a notice, and the key is always consumed.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (isSending) {
				Tools.showNotify(this, getString(R.string.trading));
				return true;
			} else if (!isSuccess) {
				N38CCPBTrading.this.finish();
			} else {
				Intent intent = new Intent(this, UINavi.class);
				AppContext.whichPage = NaviPage.SEARCH;
				startActivity(intent);
				N38CCPBTrading.this.finish();
			}
			
			return true;
		
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 生成mac
	 */
	@Override
	public String generateMacWithPos(String macKey) {

		// The device answers through this listener. A timeout posts a failure but leaves mac
		// unchanged, and a value arrives in oldMac for the polling loop below.
		EventListener.MacListener listener = new EventListener.MacListener() {

			@Override
			public void isTimeout(boolean value) {
				if (value) {
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_device_out));
				}
			}

			@Override
			public void getMacValue(String value) {
				oldMac = value;
				A.i("call back oldMac"+oldMac);

			}
		};
		int i = 0;
		AppContext.deviceDao.getMACValue(macKey, 3, listener);
		
		// Polls every 200 ms for up to 101 checks, about 20.2 s, and an interrupted sleep does not
		// advance i. It takes oldMac only when it differs from the MAC last returned, so a value
		// left from an earlier call is not reused. If none arrives, it returns the earlier mac or
		// null.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				A.i("sleep oldMac"+oldMac+",mac:"+mac);
				if (oldMac != null && !oldMac.equals(mac)) {
					mac = oldMac;
					break;
				} else {
					i++;
				}

			} catch (InterruptedException e1) {
			}
		}
		
		A.i("generate mac: " + mac);

		return mac;
	}
	
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}
}
