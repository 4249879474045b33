/*
 * Runs a bank-card balance inquiry for magnetic-stripe and IC cards and shows either the balance
 * or an error on screen. onCreate shows the progress layout, and startBusiness checks the network
 * and the reader link, starts a 60-second countdown and runs requestTrxPurchase on a worker
 * thread. That method fills a UnionPayBean from AppContext, encodes it, sends it through
 * BusinessBSImpl and reports the outcome to handler as a message code. The handler then switches
 * to the success or failure screen. The worker writes responseCode and cardBalance before sending
 * its message, and the UI side reads them afterwards.
 */
package com.rennemex.kdbib.mobile.ui.ty;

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
import com.rennemex.kdbib.mobile.ui.UINavi;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.mobile.utils.vo.NaviPage;
import com.dornenex.pos.listener.CalcMacListener;
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 余额查询：磁条卡/IC卡
 */

public class TYBalanceQuery extends BasicActivity implements InteractWithPos,
		View.OnClickListener {

	private static final int TRADE_FAILED = -1;
	private static final int TRADE_SUCCESS = 0;
	private static final int TIME_OUT = -2;

	private static final int MAC_ERROR_PHONE = -6;//手机端MAC校验失败
	private static final int MAC_ERROR_MSG8583 = -7; //后台返回的8583包MAC校验失败

	/**
	 * Routed to tradeFailedStatus rather than tradeFailedProcess, so it neither cancels the
	 * countdown nor passes anything back to the card reader.
	 */
	private static final int TRADE_AFTER_FAILED = -101;

	private TextView transactionResult;
	private Button resultBack;
	private RelativeLayout balancingLayout;
	private RelativeLayout balanceResultLayout;
	private TextView countDown;
	private MyCountDown countDownTimer;

	/**
	 * The reader's MAC callback writes oldMac; mac holds the last MAC returned by
	 * generateMacWithPos, so a new result is recognised only when it differs from the previous
	 * one.
	 */
	private String oldMac = null;
	private String mac = null;

	/**
	 * True while a request is in flight; onKeyDown blocks the back key while it is set, and every
	 * handler message clears it.
	 */
	private boolean sending = true;
	private String responseCode;

	private String cardBalance;

	/**
	 * Created during activity construction on the main thread, so handleMessage runs there and may
	 * touch views. The two MAC failure codes wrap a fixed description in the error_trade string.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			sending = false;
			switch (msg.what) {
				case TRADE_FAILED:
					// A null obj becomes an empty string so the failure text still formats.
					String errorInfo = (msg.obj == null ? "" : (String) msg.obj);
					tradeFailedProcess(errorInfo);
					break;
				case TRADE_SUCCESS:
					tradeSuccessProcess();
					break;
				case TIME_OUT:
					tradeFailedProcess(getString(R.string.balance_out));
					break;
				case TRADE_AFTER_FAILED:
					errorInfo = msg.obj == null ? "" : (String) msg.obj;
					tradeFailedStatus(errorInfo);
					break;
				case MAC_ERROR_PHONE:
					errorInfo = getString(R.string.error_phone_mac);
					tradeFailedProcess(getString(R.string.error_trade, errorInfo));
					break;
				case MAC_ERROR_MSG8583:
					errorInfo = getString(R.string.error_msg_8583_mac);
					tradeFailedProcess(getString(R.string.error_trade, errorInfo));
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
		setupView();
		startBusiness();
	}

	/**
	 * Binds the views of balance_query. It must run again after each setContentView on that
	 * layout, because earlier references point to the replaced views.
	 */
	private void setupView() {

		balancingLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
		balanceResultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);

		countDown = (TextView) findViewById(R.id.second_change);

		transactionResult = (TextView) findViewById(R.id.transaction_result);
		resultBack = (Button) findViewById(R.id.result_back);

		resultBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TYBalanceQuery.this, UINavi.class);
				// whichPage is set before startActivity so that UINavi opens its main page.
				AppContext.whichPage = NaviPage.MAIN;
				startActivity(intent);
				TYBalanceQuery.this.finish();
			}
		});

	}

	/**
	 * Checks the network first, then the reader link. Either failure goes straight to
	 * tradeFailedStatus, because no countdown exists yet for tradeFailedProcess to cancel.
	 */
	private void startBusiness() {
		if (Tools.isNetAvail(TYBalanceQuery.this)) {
			if (Tools.checkBtLink(DevizeType.TY)) {
				// 60 seconds in 1-second ticks; MyCountDown shows the remaining seconds and
				// switches to a failure screen when it expires.
				countDownTimer = new MyCountDown(60000, 1000);
				countDownTimer.start();
				sending = true;
				new Thread() {
					public void run() {
						try {
							requestTrxPurchase();
						} catch (Exception e) {
							// Any exception that escapes requestTrxPurchase is reported as a
							// failure with the fixed text :E27.
							UIHelper.sendMsgToHandler(TYBalanceQuery.this.handler, TRADE_FAILED, ":E27");
						}
					}
				}.start();
			} else {
				tradeFailedStatus(getString(R.string.device_out));
			}
		} else {
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	/**
	 * Runs on the worker thread. It blocks on impl.send, touches no views and passes every outcome
	 * to handler as a message.
	 */
	public void requestTrxPurchase() {

		//填装request8583 bean
		UnionPayBean unionPayBean = new UnionPayBean();

		// An all-F pin block is treated as no PIN entered, so no PIN or security info is set. The
		// entry mode code differs between the with-PIN and without-PIN cases.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			//磁条卡交易
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				//无密码
				unionPayBean.setPosEntryModeCode("022");
			} else {
				//磁条卡->密码
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");//16位 密码加密方式为密钥索引
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			//ic卡交易
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {//ic卡->无密码/签名
				unionPayBean.setPosEntryModeCode("052");
			} else {
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");//2位
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");//16位 密码加密方式为密钥索引
			}
			// Only IC cards send PAN, expiry, sequence number and chip data (field55); magnetic
			// cards rely on the track 2 data set below.
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setDateExpiration(AppContext.validity);
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);
			unionPayBean.setICSystemRelated(AppContext.field55);
			unionPayBean.setNetMngInfoCode("000");//3
			unionPayBean.setTerminalAbility("5");//1
			unionPayBean.setCardConditionCode("0");//1
		}

		//磁条卡、IC卡共有的
		unionPayBean.setProcessCode("310000");
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		unionPayBean.setPosConditionCode("00");
		unionPayBean.setTrack2(AppContext.track2Data);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setCurrencyCode("156");
		unionPayBean.setMsgTypeCode("01");
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setOperator("01 ");

		//编码8583
		ExtendPayBean extendPayBean = new ExtendPayBean();
		extendPayBean.setUnionPayBean(unionPayBean);
		extendPayBean.setTransType(TransType.BALANCE);
		try {
			// Passing this as InteractWithPos gives the encoder access to generateMacWithPos,
			// which blocks while the reader computes the MAC.
			byte[] request8583 = PosMessageEncoder.encoding(extendPayBean,this);

			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(request8583);
			BusinessBSImpl impl = new BusinessBSImpl();
			ResponseTransBean responseTransBean = impl.send(requestTransBean);
			// Two response codes are checked: first the transport's responseCode, then, on 00, the
			// decoded 8583 response code. Only when both are 00 is the balance stored and success
			// reported; any other 8583 code is turned into text through msgCodeMap.
			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean bean = PosMessageDecoder.decoding(responseTransBean.msg8583,this);
				responseCode = bean.getResponseCode();

				if ("00".equals(responseCode)) {
					// cardBalance is set before the message is sent, so tradeSuccessStatus finds
					// it filled.
					cardBalance = formatBalance(bean.getAdditionalAmount());
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					String error = AppContext.msgCodeMap.getByCode(responseCode, CodeType.BALANCE);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, error);
				}
			}else if ("01".equals(responseTransBean.responseCode)||"02".equals(responseTransBean.responseCode)) {
				//mac校验错误
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			}else if ("10".equals(responseTransBean.responseCode)) {//连接超时
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
			}else{
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
		} catch(TimeOutException e){
			A.e("Trading failed-2",e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			A.e("Trading failed-2",e);
			// errorType 1 is shown as a phone-side MAC failure; any other value is shown as an
			// 8583 MAC failure.
			if(1 == e.errorType){
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			}else{
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			A.e("Trading failed-2",e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}

	/**
	 * Cancels the countdown so its onFinish cannot overwrite the result screen. For IC cards it
	 * then returns the host response to the reader before showing the result layout.
	 */
	private void tradeSuccessProcess() {
		sending = false;

		countDownTimer.cancel();
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}

		tradeSuccessStatus();
	}

	/**
	 * Passes the host responseCode and field55 back to the reader on a separate thread. The
	 * callbacks and any exception are only logged, so the screen shown does not depend on them.
	 */
	private void processIcCard() {
		new Thread() {
			@Override
			public void run() {
				try {

					PBOCOnlineData pbocOnlineData = new PBOCOnlineData();
					pbocOnlineData.setAuthRespCode(responseCode);
					pbocOnlineData.setOnlineData(AppContext.field55);
					A.i("undo trading, responseCode:" + responseCode);
					AppContext.lfMposApi.TYMposOnlineDataProcess(pbocOnlineData, new PBOCOnlineDataProcessListener() {
						@Override
						public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
							A.i("cdsccsa");
						}

						@Override
						public void onError(int arg0, String arg1) {
							A.i("arg1=========:" + arg1);
						}
					});
				} catch (Exception e) {
					A.e("onlineDataProcess error:", e);
				}
			}
		}.start();
	}

	/**
	 * Replaces the whole layout with balance_query_result and fills in the balance, the current
	 * local time and AppContext's display card number. Both back controls route to onClick.
	 */
	private void tradeSuccessStatus() {
		setContentView(R.layout.balance_query_result);

		this.<TextView> findViewById(R.id.main_head_title).setText(getString(R.string.yecx_result_title));
		this.<TextView> findViewById(R.id.balance).setText(cardBalance);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		this.<TextView> findViewById(R.id.balance_time).setText(sdf.format(new Date()));
		this.<TextView> findViewById(R.id.balance_cardno).setText(AppContext.debitCardNoForShow);

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.balance_return).setOnClickListener(this);

	}

	/**
	 * Takes the last 12 characters as an amount in cents. For example, if Tools.parse reads
	 * 000000012345 as 12345, the result is ￥123.45. The input must be at least 12 characters long,
	 * or substring throws.
	 */
	private String formatBalance(String cardBalance) {
		String rBalance = cardBalance;
		int start = cardBalance.length() - 12;
		int end = cardBalance.length();
		rBalance = cardBalance.substring(start, end);
		double rValue = Tools.parse(rBalance) / 100.0;
		rBalance = "￥" + String.format("%.2f", rValue);
		return rBalance;
	}

	/**
	 * Does the same cleanup as tradeSuccessProcess: it clears sending, cancels the countdown and,
	 * for IC cards, notifies the reader, then shows the error.
	 */
	private void tradeFailedProcess(String error) {
		sending = false;

		countDownTimer.cancel();

		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}

		tradeFailedStatus(error);
	}

	/**
	 * Reloads balance_query and rebinds its views. It then hides the progress area and shows the
	 * result area, with the error inserted into balance_failed.
	 */
	private void tradeFailedStatus(String error) {
		setContentView(R.layout.balance_query);
		setupView();

		balancingLayout.setVisibility(View.INVISIBLE);
		balanceResultLayout.setVisibility(View.VISIBLE);

		String content = getResources().getString(R.string.balance_failed, error);
		transactionResult.setText(content);
		transactionResult.setTextColor(getResources().getColor(R.color.black));
	}

	/**
	 * Appends sixteen '0' characters to the hex request, converts it to bytes and asks the reader
	 * for a MAC asynchronously; the callback stores the ASCII result in oldMac. The method then
	 * polls every 200 ms for at most 101 checks, about 20 seconds. It accepts oldMac only when it
	 * is non-null and differs from the previous mac, so a value left from an earlier call is not
	 * reused. If no new MAC arrives, it returns the previous mac, which is null on the first call.
	 */
	@Override
	public String generateMacWithPos(String request8583) {

		request8583 = request8583 + "0000000000000000";

		byte[] datas = Tools.hexString2ByteArray(request8583);

		AppContext.lfMposApi.TYMposCalculateMac(datas, new CalcMacListener() {
			@Override
			public void onError(int errCode, String errInfo) {
			}

			@Override
			public void onCalcMacSucc(byte[] data) {
				try {
					oldMac = new String(data, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
			}
		});

		// 轮询等待POS返回新的MAC
		int i = 0;
		while (i <= 100) {
			try {
				Thread.sleep(200);
				if (oldMac == null || oldMac.equals(mac)) {
					i++;
				} else {
					// Remembering the accepted value lets the next call tell a fresh callback
					// result from this one.
					mac = oldMac;
					break;
				}
			} catch (InterruptedException e) {
			}
		}

		return mac;
	}

	@Override
	public void onClick(View v) {
		// Both the bottom return button and the header back arrow go to the main navigation page
		// and close this screen.
		switch (v.getId()) {
			case R.id.balance_return:
			case R.id.main_head_back:
				Intent i = new Intent(this, UINavi.class);
				AppContext.whichPage = NaviPage.MAIN;
				startActivity(i);
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed so that they do nothing on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// While a request is in flight, back only shows a toast. Afterwards it goes to the
			// main page, like the return buttons.
			if (sending) {
				Tools.showToast(this, getString(R.string.trading));
				return true;
			} else {
				Intent intent = new Intent(this, UINavi.class);
				AppContext.whichPage = NaviPage.MAIN;
				startActivity(intent);
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

	/**
	 * Drives the visible countdown; each tick writes the whole seconds left, so 59500 ms shows 59.
	 */
	class MyCountDown extends CountDownTimer {
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * On expiry it shows 0 and a timeout error built from error_operator_timeout and
		 * error_net, displayed through tradeFailedStatus.
		 */
		@Override
		public void onFinish() {
			countDown.setText("0");

			if (countDownTimer != null) {
				countDownTimer.cancel();
			}

			String error = getString(R.string.error_operator_timeout, getString(R.string.error_net));
			tradeFailedStatus(error);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			long l = millisUntilFinished / 1000;
			countDown.setText(l + "");
		}
	}
}
