/*
 * Runs a balance inquiry for the current card and shows the result. onCreate builds the waiting
 * view, then checks network and device presence; if both hold, a one-minute countdown starts and a
 * worker thread builds an 8583 request from AppContext state, encodes it, sends it and decodes the
 * reply. Every outcome is posted as TRADE_SUCCESS or TRADE_FAILED to the handler, including the
 * countdown expiring or the device going missing. The handler clears isSending, cancels the
 * countdown and switches the screen. isSending also blocks a second send and the back key while a
 * request is in flight.
 */
package com.rennemex.kdbib.mobile.ui.n38;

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
import com.rennemex.kdbib.mobile.client.business.BusinessBSImpl;
import com.rennemex.kdbib.mobile.client.core1.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 余额查询
 */
public class N38BalanceQuery extends BasicActivity implements InteractWithPos,View.OnClickListener {
	private TextView countDown;
	private Button resultBack;
	private RelativeLayout balancingLayout;
	private RelativeLayout balanceResultLayout;
	private TextView transactionResult;
	/**
	 * Message what codes posted by the worker thread, the countdown and the MAC callback; the
	 * handler switches on them.
	 */
	private static final int TRADE_SUCCESS = 0;
	private static final int TRADE_FAILED = -1;
	
	/**
	 * Written on the worker thread just before TRADE_SUCCESS is posted, and read by
	 * tradeSuccessStatus on the UI thread.
	 */
	private String cardBalance;//余额
	

	/**
	 * True from the start of a send until the handler takes any result message.
	 */
	private boolean isSending;
	private MyCountDown mc;

	/**
	 * oldMac is written by the device callback, and mac keeps the value last returned, so
	 * generateMacWithPos can tell a fresh MAC from an old one.
	 */
	private String oldMac = null;
	private String mac = null;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance_query);
		
		setupView();
		
		bananceQuery();
		
	}
	private void setupView(){
		balancingLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
		balanceResultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);
		countDown = (TextView) findViewById(R.id.second_change);
		transactionResult = (TextView)findViewById(R.id.transaction_result);
		resultBack = (Button) findViewById(R.id.result_back);
		resultBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				N38BalanceQuery.this.finish();
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	private void bananceQuery(){
		// Network is checked before device presence. Either failing posts TRADE_FAILED with its
		// own message and starts no countdown, so mc stays null, which the handler allows for.
		if (Tools.isNetAvail(this)){
			if (AppContext.posExist) {

				startBananceQuery();

			} else {
				UIHelper.sendMsgToHandler(handler,TRADE_FAILED,getString(R.string.device_out));
			}
		}else {
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.network_not_connected));
		}
	}
	
	private void startBananceQuery(){
		if (!isSending) {
			// 60 000 ms counted in 1000 ms steps, so about sixty ticks show the seconds left.
			mc = new MyCountDown(1 * 60 * 1000, 1000);
			mc.start();

			isSending = true;
			
			// The send blocks, so it runs off the UI thread and reports back only through handler
			// messages. ":N13" marks an exception that escaped sendTradeData.
			new Thread(){
				public void run(){
					try{
						sendTradeData();
					}catch(Exception e){
						
						UIHelper.sendMsgToHandler(handler, TRADE_FAILED,":N13");
					}
				}
			}.start();
		}
	}
	
	public void sendTradeData() {
		UnionPayBean unionPayBean = new UnionPayBean();

		// A pin block equal to this fixed value uses entry mode 022 and sets no PIN fields. Any
		// other value is sent with the PIN, a capture code and security control data.
		if ("2020202020202020".equals(AppContext.pinBlock)) {
			unionPayBean.setPosEntryModeCode("022");
		} else {
			unionPayBean.setPosEntryModeCode("021");
			unionPayBean.setPosPinCaptureCode("12");
			unionPayBean.setPin(AppContext.pinBlock);
			unionPayBean
					.setSecurityControlInfo("2000000000000000");
		}
		// 处理码
		unionPayBean.setProcessCode("310000");
		// 流水号
		unionPayBean
				.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		unionPayBean.setPosConditionCode("00");
		unionPayBean.setTrack2(AppContext.track2Data);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode()); // 终端编码
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setCurrencyCode("156");
		unionPayBean.setMsgTypeCode("01");
		unionPayBean.setBatchNo(AppContext.batchNo);// 批次号
		unionPayBean.setOperator("01 ");

		ExtendPayBean extendPayBean = new ExtendPayBean();
		extendPayBean.setUnionPayBean(unionPayBean);

		extendPayBean.setTransType(TransType.BALANCE);
		// 请求交易服务
		try {
			// Passing this hands the encoder the activity as its InteractWithPos.
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);

			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(sendData);
			BusinessBSImpl impl = new BusinessBSImpl();
			// Results are judged in two layers: first the transport responseCode, then, only when
			// that is "00", the response code inside the decoded 8583 message.
			ResponseTransBean responseTransBean = impl.send(requestTransBean);
			// 处理主机返回结果
			if ("00".equals(responseTransBean.responseCode)) {
				// 对返回的8583报文进行解码
				UnionPayBean ret8583Bean = PosMessageDecoder
						.decoding(responseTransBean.msg8583, this);

				if ("00".equals(ret8583Bean.getResponseCode())) {// 盒子交易成功

					// The balance is formatted here on the worker thread, so the handler only has
					// to display it.
					cardBalance = formatBalance(ret8583Bean
							.getAdditionalAmount());

					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					UIHelper.sendMsgToHandler(
							handler,
							TRADE_FAILED,
							AppContext.msgCodeMap.getByCode(
									ret8583Bean.getResponseCode(),
									CodeType.BALANCE));
				}
			} else if ("01"
					.equals(responseTransBean.responseCode)
					|| "02"
							.equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));

			} else {
				// Response codes other than "00", "01" and "02" ("10" among them) are reported as
				// a generic failure.
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_other_code));
			}

		} catch (TimeOutException timeoutException) {
			// A transport timeout shows the same network error as an expired countdown.
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_net));
		} catch (MacCheckException e1) {
			// MAC errorType 1 shows the same message as transport codes 01 and 02; any other
			// errorType gets the 8583 MAC message.
			if (1 == e1.errorType) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			// Any other exception ends here as ":N14". This includes a balance shorter than 12
			// characters in formatBalance.
			A.e("fatal err:", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N14");

		}
	}
	
	
	/**
	 * Shows the seconds left and can end the wait. Expiry posts a network error. On N38 devices,
	 * each tick while the device is absent posts device-out.
	 */
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			countDown.setText("0");

			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_net));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates; for example, 42 500 ms left shows 42.
			long counDown = millisUntilFinished / 1000;
			countDown.setText(counDown + "");

			if (AppContext.getCurrDevizeType() == DevizeType.N38
					&& !AppContext.posExist) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.device_out));
			}

		}
	}
	
	private void tradeSuccessStatus() {
		// Replaces the content view with the result layout. Its back and return buttons both
		// finish through onClick.
		setContentView(R.layout.balance_query_result);
		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.yecx_result_title));
		((TextView) findViewById(R.id.balance)).setText(cardBalance);
		// The time shown is the phone clock at the moment the result screen is built, not a time
		// taken from the reply.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		((TextView) findViewById(R.id.balance_time)).setText(sdf.format(new Date()));
		((TextView) findViewById(R.id.balance_cardno)).setText(AppContext.debitCardNoForShow);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.balance_return).setOnClickListener(this);

	}

	/**
	 * 
	 * formatBalance:余额格式化
	 * 
	 */
	private String formatBalance(String balance) {
		// Keeps only the last 12 characters and treats them as cents. For example, if Tools.parse
		// reads "000000012345" as 12345, the result is ￥123.45. Input shorter than 12 characters
		// makes substring throw.
		balance = balance.substring(balance.length() - 12, balance.length());
		A.i("balance1=" + balance);
		double aInt = Tools.parse(balance) / 100d;
		return "￥" + String.format("%.2f", Double.valueOf(aInt));
	}
	/**
	 * Created during construction on the UI thread, so messages from the worker thread, the timer
	 * and the device callback are all handled there. Every message, success or failure, first
	 * clears isSending and stops the countdown.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			isSending = false;
			if (mc != null) {
				mc.cancel();
			}

			switch (msg.what) {

			case TRADE_SUCCESS:

				tradeSuccessStatus();
				break;
			case TRADE_FAILED:
				
				// A failure posted without text fills the failure format with an empty reason.
				String tipInfo = msg.obj==null?"":(String)msg.obj;
				tradeFailedStatus(tipInfo);

				break;

			default:
				break;
			}
		}

	};
	
	private void tradeFailedStatus(String error) {
		balancingLayout.setVisibility(View.INVISIBLE);
		balanceResultLayout.setVisibility(View.VISIBLE);

		// balance_failed is a format string, and the reason fills its argument.
		String status = getResources().getString(R.string.balance_failed,error);
		transactionResult.setText(status);
		transactionResult.setTextColor(getResources().getColor(R.color.black));
	}
	/**
	 * Asks the device for a MAC over the given data, then polls every 200 ms for up to 101 checks,
	 * about 20.2 s in all. It takes the callback value only if it differs from the MAC last
	 * returned. Otherwise it returns the earlier mac, or null. A device timeout posts a failure
	 * and clears mac.
	 */
	@Override
	public String generateMacWithPos(String pin) {

		EventListener.MacListener listener = new EventListener.MacListener() {

			@Override
			public void isTimeout(boolean value) {
				if (value) {
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_device_out));
					mac = null;
				}
			}

			@Override
			public void getMacValue(String value) {
				oldMac = value;
			}
		};
		int i = 0;
		AppContext.deviceDao.getMACValue(pin, 3, listener);
		// i runs from 0 to 100 inclusive. An interrupted sleep does not advance it.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				if (oldMac != null && !oldMac.equals(mac)) {
					mac = oldMac;
					break;
				} else {
					i++;
				}

			} catch (InterruptedException e1) {
			}
		}
		return mac;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) 
		{
			case R.id.main_head_back:
			case R.id.balance_return:
				finish();
				break;

			default:
				break;
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed so they do nothing on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		if (KeyEvent.KEYCODE_BACK == keyCode) {

			// While a request runs, back only shows a notice; otherwise it closes the screen.
			if (isSending) {
				Tools.showToast(this, getString(R.string.trading));
				return true;
			} else {
				this.finish();
				return true;
			}

		}
		return super.onKeyDown(keyCode, event);
	}
	
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}
}
