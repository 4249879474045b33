/*
 * Runs a card balance enquiry through a card reader and a remote server, then shows the result on
 * screen. On create it checks the network and the Bluetooth link, and starts a 60-second on-screen
 * countdown. A worker thread then builds an ISO 8583 balance request from card data held in
 * AppContext, encodes it, sends it and decodes the reply. The worker reports each outcome as a
 * Message code to a Handler, which stops the countdown and switches to the success or failure
 * view; IC-card outcomes also reset the reader in the background. Device callbacks hand MAC
 * results to generateMacWithPos through the shared oldMac field. This activity is passed as
 * InteractWithPos to the encoder and decoder.
 */
package com.rennemex.kdbib.mobile.qpos;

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

import com.dspread.xpos.QPOSService;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

public class QPBalanceQuery extends BasicActivity implements InteractWithPos,
		View.OnClickListener {
	/**
	 * balancingLayout is the waiting view with the countdown. balanceResultLayout is made visible
	 * only by tradeFailedStatus. Both fields are looked up again by setupView each time that
	 * method re-inflates the layout.
	 */
	private RelativeLayout balancingLayout, balanceResultLayout;
	private TextView countDown, transactionResult;
	private Button resultBack;

	private static final int TIME_OUT = -2; // 超时错误信息

	private static final int TRADE_SUCCESS = 0; // 交易成功

	private static final int TRADE_FAILED = -1;// 交易失败

	private static final int TRADE_AFTER_FAILED = -101;// 交易上送之后返回的结果有问题

	private static final int MAC_ERROR_PHONE = -6;// 与手机的通信MAC验证错误的报文

	private static final int MAC_ERROR_MSG8583 = -7;// 8583报文验证错误报文过程

	/**
	 * Created only in startBusiness once both checks pass, so it stays null when the screen opens
	 * straight into a failure. handleMessage and onDestroy check it for null for that reason.
	 */
	private MyCountDown mc;
	private String responseCode; // 银联返回的响应码
	private String cardBalance; // 卡余额

	/**
	 * oldMac is written by the device callback onRequestCalculateMac. mac is the last value
	 * generateMacWithPos returned. A new MAC is recognised only when the two differ.
	 */
	private String oldMac = null;
	private String mac = null;
	/**
	 * Starts true, so the back key is refused with a toast until handleMessage clears it.
	 * tradeSuccessProcess and tradeFailedProcess also clear it.
	 */
	private boolean sending = true;

	/**
	 * Registered with the shared AppContext.qpos on every onResume, so reader events reach this
	 * screen while it is in front.
	 */
	private QPOSService.QPOSServiceListener initlistener=new MyQPOSServiceListener();//回调

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance_query);
		setupView();
		// The layout must be set and setupView run before startBusiness, because a failed check
		// calls tradeFailedStatus, which uses the view fields.
		startBusiness();
	}

	/**
	 * 初始化前台界面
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
				// 跳转至首页
				Intent it = new Intent(QPBalanceQuery.this, UINavi.class);
				AppContext.whichPage = NaviPage.MAIN;
				startActivity(it);
				QPBalanceQuery.this.finish();
			}
		});
	}

	/**
	 * 开始交易业务 先检查网络，再检查蓝牙是否链接，然后开启新线程去做后面的业务逻辑
	 */
	private void startBusiness() {
		// Network is checked before Bluetooth. Either failure shows the failure view at once, with
		// no countdown and no worker thread.
		if (Tools.isNetAvail(QPBalanceQuery.this)) {
			// 判断蓝牙链接
            if (Tools.checkBtLink(DevizeType.Qpos)) {
				// 开始计时
				mc = new MyCountDown(60 * 1000, 1000);
				mc.start();
				sending = true;
				// 开始业务逻辑
				new Thread() {
					public void run() {
						try {
							requestTrxPurchase();
						} catch (Exception e) {
							// requestTrxPurchase catches its own exceptions, so this only fires
							// for something thrown outside that try block, such as while filling
							// the bean. It reports the fixed code ":E27".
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
	 * 请求查余额交易网络请求
	 */
	public void requestTrxPurchase() {
		// -------------------------------- 封装结构数据
		// ----------------------------------------
		UnionPayBean unionPayBean = new UnionPayBean();

		// Only magnetic and IC cards get an entry mode and PIN fields. Any other cardType value
		// sends only the common fields set below. The PIN block and security control info are
		// added only when a PIN was entered.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {// 磁条卡信息组包
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) { // 未输入密码
				unionPayBean.setPosEntryModeCode("022");
			} else {
				unionPayBean.setPosEntryModeCode("021"); // pos 输入方式
				unionPayBean.setPin(AppContext.pinBlock); // 用户的pin
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {// IC卡信息组包
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) { // 未输入密码
				unionPayBean.setPosEntryModeCode("052");
			} else {
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
			// PAN, expiry, sequence number and field 55 data are sent for IC cards only. A
			// magnetic card relies on the track 2 data set below.
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setDateExpiration(AppContext.validity);
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);
			unionPayBean.setICSystemRelated(AppContext.field55);
			unionPayBean.setNetMngInfoCode("000");// 网络管理信息码
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
		}
		unionPayBean.setProcessCode("310000");// 处理码
		unionPayBean
				.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);// 受卡方系统跟踪号
		unionPayBean.setPosConditionCode("00"); // 服务点条件码
		unionPayBean.setTrack2(AppContext.track2Data); // 二磁道数据
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode()); // 终端号
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode()); // 商户号
		unionPayBean.setCurrencyCode("156"); // 人民币
		unionPayBean.setMsgTypeCode("01");
		unionPayBean.setBatchNo(AppContext.batchNo); // 批次号
		unionPayBean.setOperator("01 ");
		ExtendPayBean extendPayBean = new ExtendPayBean(); // 扩展包报文信息
		extendPayBean.setUnionPayBean(unionPayBean);
		extendPayBean.setTransType(TransType.BALANCE); // 交易类型

		// Encoding, sending and decoding share one try block. A failure at any step becomes
		// exactly one handler message, chosen by the catch clauses.
		try {
			// ---------------------------- 8583报文编码
			byte[] fixISO8583Msg = PosMessageEncoder.encoding(extendPayBean,
					this);

			// ---------------------------- 整理需要发送的数据
			RequestTransBean requestBean = new RequestTransBean();
			// The unique device ID, login key, MAC key and operator code go with the 8583 bytes so
			// the server can identify this terminal and session.
			requestBean.field5 = AppContext.getDevUniqueID(); // 终端唯一编号
			requestBean.loginKey = AppContext.getLoginKey();
			requestBean.macKey = AppContext.getMacKey();
			requestBean.operatorCode = AppContext.getOperatorCode();
			requestBean.setData(fixISO8583Msg); // 8583报文数据

			// --------------------------------请求pos查余额网络交易
			BusinessBSImpl businessBSImpl = new BusinessBSImpl();
			// Blocks this worker thread until the server replies or BusinessBSImpl throws, for
			// example TimeOutException.
			ResponseTransBean responseBean = businessBSImpl.send(requestBean);

			// --------------------------------判断网络请求是否成功
			if ("00".equals(responseBean.responseCode)) {
				// 成功
				UnionPayBean bean = PosMessageDecoder.decoding(
						responseBean.msg8583, this);
				// Two response codes are checked in turn. The transport code "00" is checked
				// first, and only then the code carried inside the decoded 8583 reply.
				responseCode = bean.getResponseCode();
				// 判断银联返回结果
				if ("00".equals(responseCode)) {
					// Reached only when both codes are "00". A formatBalance exception here falls
					// to the generic catch and is reported as error_other_code.
					cardBalance = formatBalance(bean.getAdditionalAmount());
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					// Maps the bank's code to a message from the BALANCE table, which becomes the
					// failure text.
					String msg = AppContext.msgCodeMap.getByCode(responseCode,
							CodeType.BALANCE);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, msg);
				}

			} else if ("01".equals(responseBean.responseCode)
					|| "02".equals(responseBean.responseCode)) {
				// 失败
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			} else if ("10".equals(responseBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_trade_time_out));
			} else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			// Distinct from the countdown: this timeout comes from the network layer and shows
			// balance_out.
			A.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			A.e("Trading failed-2", e);

			// errorType 1 is the phone-side MAC check. Every other value is treated as an 8583
			// message MAC failure.
			if (1 == e.errorType) {
				// 与手机的通信MAC验证错误的报文
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				// 8583报文验证错误报文过程
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}

		} catch (Exception e) {
			A.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));
		}
	}

	/**
	 * The Handler is built with the activity on the UI thread, so handleMessage may change views
	 * even though messages come from the worker and device threads.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// Clearing sending and cancelling the countdown come before the switch. This enables
			// the back key and keeps onFinish from replacing the result shown here.
			sending = false;
			if (mc != null) {
				mc.cancel();
			}
			switch (message.what) {
			case TRADE_SUCCESS: // 交易成功
				tradeSuccessProcess();
				break;
			case TRADE_FAILED:// 交易失败
				tradeFailedProcess(message.obj == null ? "" : (String) message.obj);
				break;
			// Posted from onReturnReversalData. It goes straight to the failure view without the
			// IC reader reset that tradeFailedProcess performs.
			case TRADE_AFTER_FAILED:
				tradeFailedStatus(message.obj == null ? "" : (String) message.obj);
				break;
			case TIME_OUT: // 超时错误
				tradeFailedProcess(getString(R.string.balance_out));
				break;
			case MAC_ERROR_PHONE: // 与手机的通信MAC验证错误的报文
				tradeFailedProcess(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583: // 8583报文验证错误报文过程
				tradeFailedProcess(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			}
		}
	};

	/**
	 * 交易成功的逻辑处理
	 */
	private void tradeSuccessProcess() {
		sending = false;
		// mc is non-null here, because the messages that lead to this method are only posted by
		// the worker thread started after mc is created.
		mc.cancel();
		if ("IC_CARD".equals(AppContext.cardType)) {// 如果是IC卡信息组包
			processIcCard();
		}
		tradeSuccessStatus();
	}

	/**
	 * IC卡交易时需要执行的方法
	 */
	private void processIcCard() {
		// The reader reset runs on its own thread so the UI is not held up. Any exception it
		// throws is ignored, and the result view is shown regardless.
		new Thread() {
			public void run() {
				try {
					AppContext.qpos.resetPosStatus();
				} catch (Exception e) {
					;
				}
			};
		}.start();
	}

	/**
	 * 交易成功的状态
	 */
	private void tradeSuccessStatus() {
		// Replaces the whole content view, so the earlier view fields no longer point at views on
		// screen. Everything below is looked up in the new layout.
		setContentView(R.layout.balance_query_result); // 更换布局
		TextView head = (TextView) findViewById(R.id.main_head_title);
		head.setText(getString(R.string.yecx_result_title));
		TextView balance = (TextView) findViewById(R.id.balance);
		balance.setText(cardBalance);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		TextView balance_time = (TextView) findViewById(R.id.balance_time);
		balance_time.setText(sdf.format(new Date()));
		TextView balance_cardno = (TextView) findViewById(R.id.balance_cardno);
		// Shows AppContext.debitCardNoForShow, not the debitCardNoField2 sent in the request.
		balance_cardno.setText(AppContext.debitCardNoForShow);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		// Both the header back button and the return button lead to onClick, which opens the main
		// page.
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.balance_return).setOnClickListener(this);
	}

	private String formatBalance(String bal) {
		// Takes the last 12 characters as the amount in minor units. If the field ends in
		// 000000012345 and Tools.parse yields 12345, the text is ￥123.45. An input shorter than 12
		// characters throws StringIndexOutOfBoundsException.
		String monetary = bal.substring(bal.length() - 12, bal.length()); // 12为金额的长度
		return "￥" + String.format("%.2f",
				(Double) (Tools.parse(monetary) / 100.0));
	}

	/**
	 * 交易失败的逻辑处理
	 */
	private void tradeFailedProcess(String msg) {
		sending = false;
		mc.cancel();
		if ("IC_CARD".equals(AppContext.cardType)) {// 如果是IC卡信息组包
			processIcCard();
		}
		tradeFailedStatus(msg);
	}

	/**
	 * 交易失败的状态
	 * 
	 * @param msg
	 */
	private void tradeFailedStatus(String msg) {
		// Re-inflates the waiting layout and runs setupView again, so the fields work even after
		// tradeSuccessStatus or an earlier failure swapped the view. The waiting part is then
		// hidden.
		setContentView(R.layout.balance_query);
		setupView();
		balancingLayout.setVisibility(View.INVISIBLE);
		balanceResultLayout.setVisibility(View.VISIBLE);
		// The message is placed into the balance_failed format string, so an empty msg still gives
		// the generic failure text.
		String str = getResources().getString(R.string.balance_failed, msg);
		transactionResult.setText(str);
		transactionResult.setTextColor(getResources().getColor(R.color.black));
	}

	@Override
	public void onClick(View v) {
		// Both buttons do the same thing: set whichPage to MAIN, open UINavi and finish this
		// screen.
		switch (v.getId()) {
		case R.id.balance_return:
			// 返回首页
			Intent it = new Intent(QPBalanceQuery.this, UINavi.class);
			AppContext.whichPage = NaviPage.MAIN;
			startActivity(it);
			QPBalanceQuery.this.finish();
			break;
		case R.id.main_head_back:
			// 返回首页
			Intent it1 = new Intent(QPBalanceQuery.this, UINavi.class);
			AppContext.whichPage = NaviPage.MAIN;
			startActivity(it1);
			QPBalanceQuery.this.finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both volume keys are consumed here, so they have no effect on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			
			// While a request is in flight, back only shows a toast. Afterwards it opens the main
			// page instead of just closing this screen.
			if (sending) {
				Tools.showToast(this, getString(R.string.trading));
			} else {
				Intent it = new Intent(QPBalanceQuery.this, UINavi.class);
				AppContext.whichPage = NaviPage.MAIN;
				startActivity(it);
				QPBalanceQuery.this.finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown so onFinish cannot touch views after the activity is gone. Dropping
		// the handler reference comes before super.onDestroy.
		if (mc != null) {
			mc.cancel();
		}
		handler = null;
		super.onDestroy();
	}

	// 计时器
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the fraction, so 59 800 ms shows as 59.
			long time = millisUntilFinished / 1000;
			countDown.setText(time + "");
		}

		@Override
		public void onFinish() {
			countDown.setText("0");
			if (mc != null) {
				mc.cancel();
			}
			// The countdown ends in the failure view with a network timeout message. It does not
			// change sending or tell the worker thread to stop.
			tradeFailedStatus(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}
	}

	@Override
	public String generateMacWithPos(String macInfo) {
		// macInfo is read as hex and run through QPOSUtil.ecb. The result goes back to hex for the
		// reader's calcMacSingleAll with mode 0x05. The answer arrives later through
		// onRequestCalculateMac.
		byte[] data = QPOSUtil.ecb(Tools.hexString2ByteArray(macInfo));

		AppContext.qpos.calcMacSingleAll(QPOSUtil.byteArray2Hex(data), 0x05);
		// 轮询等待设备回调返回新的MAC，被中断时不计入次数
		int i = 0;
		// Polls every 200 ms for up to 101 counted rounds, about 20 seconds. If no new MAC
		// arrives, the method returns the previous mac, which is null on the first call.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				if ((oldMac != null) && (!oldMac.equals(mac))) {
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}
		return mac;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Must run on each resume, since another screen may have registered its own listener on
		// the shared AppContext.qpos.
		AppContext.qpos.initListener(initlistener);
	}

	/**
	 * Most callbacks are empty, so those reader events are ignored here. The others answer reader
	 * requests automatically, log, or pass results back to this activity.
	 */
	class MyQPOSServiceListener implements QPOSService.QPOSServiceListener {

		@Override
		public void onRequestSetAmount() {
			
		}

		@Override
		public void onRequestTransactionLog(String tlv) {
			
		}

		@Override
		public void onRequestBatchData(String tlv) {
			
		}

		@Override
		public void onQposInfoResult(Hashtable<String, String> posInfoData) {
			
		}

		@Override
		public void onQposIdResult(Hashtable<String, String> posIdTable) {
			
		}

		@Override
		public void onPinKey_TDES_Result(String arg0) {
			
		}

		@Override
		public void onLcdShowCustomDisplay(boolean arg0) {
			
		}

		@Override
		public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult arg0) {
			
		}

		@Override
		public void onEmvICCExceptionData(String arg0) {
			
		}

		@Override
		public void onSetParamsResult(boolean arg0, Hashtable<String, Object> arg1) {
			
		}

		@Override
		public void onGetInputAmountResult(boolean arg0, String arg1) {
			
		}

		@Override
		public void onReturnGetPinResult(Hashtable<String, String> arg0) {
			
		}

		@Override
		public void onRequestWaitingUser() {
			
		}

		@Override
		public void onGetCardNoResult(String arg0) {
			
		}

		@Override
		public void onRequestDisplay(QPOSService.Display arg0) {
			A.i("onRequestDisplay: " + arg0);
		}

		@Override
		public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult arg0) {
			
		}

		@Override
		public void onUpdateMasterKeyResult(boolean arg0, Hashtable<String, String> arg1) {
			
		}

		@Override
		public void onReturnCustomConfigResult(boolean arg0, String arg1) {
			
		}

		@Override
		public void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3) {
			
		}

		@Override
		public void onRequestSelectEmvApp(ArrayList<String> arg0) {
			// Always chooses the first EMV application offered, without asking the user.
			AppContext.qpos.selectEmvApp(0);
		}

		@Override
		public void onReturnPowerOffIccResult(boolean arg0) {
			
		}

		@Override
		public void onReturnApduResult(boolean arg0, String arg1, int arg2) {
			
		}

		@Override
		public void onReturnPowerOnNFCResult(boolean arg0, String arg1, String arg2, int arg3) {
			
		}

		@Override
		public void onCbcMacResult(String arg0) {
			
		}

		@Override
		public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {
			
		}

		@Override
		public void onRequestIsServerConnected() {
			// Tells the reader the server is reachable without checking the network.
			AppContext.qpos.isServerConnected(true);
		}

		@Override
		public void onGetPosComm(int arg0, String arg1, String arg2) {
			
		}

		@Override
		public void onReturnSetMasterKeyResult(boolean arg0) {
			
		}

		@Override
		public void onRequestQposConnected() {
			
		}

		@Override
		public void onRequestQposDisconnected() {
			
		}

		@Override
		public void onRequestOnlineProcess(String tlv) {
			
		}

		@Override
		public void onRequestFinalConfirm() {
			// Confirms the reader's final confirmation request automatically.
			AppContext.qpos.finalConfirm(true);
		}

		@Override
		public void onRequestSetPin() {
			// Answers the reader's PIN request with the fixed string "000000".
			AppContext.qpos.sendPin("000000");
		}

		/**
		 * Runs when the reader returns a MAC. Storing the first 8 characters in oldMac ends the
		 * wait in generateMacWithPos, but only if they differ from the last mac returned.
		 */
		@Override
		public void onRequestCalculateMac(String calMac) {
			QPOSUtil.byteArray2Hex(QPOSUtil.bcd2asc(QPOSUtil.HexStringToByteArray(calMac)));
			// 取前8位作为MAC，供generateMacWithPos轮询读取
			oldMac = calMac.substring(0, 8);
		}

		@Override
		public void onRequestTransactionResult(QPOSService.TransactionResult arg0) {
			A.i("------arg0-------" + arg0);
		}

		@Override
		public void onRequestSignatureResult(byte[] arg0) {
			
		}

		@Override
		public void onReadBusinessCardResult(boolean arg0, String arg1) {
			
		}

		@Override
		public void onWriteBusinessCardResult(boolean arg0) {
			
		}

		@Override
		public void onConfirmAmountResult(boolean arg0) {
			
		}

		@Override
		public void onRequestNoQposDetected() {
			
		}

		@Override
		public void onRequestTime() {
			// Sends the phone's local time as yyyyMMddHHmmss, for example 20240105143000.
			String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
			AppContext.qpos.sendTime(terminalTime);
		}

		@Override
		public void onReturnSetSleepTimeResult(boolean arg0) {
			
		}

		@Override
		public void onReturnDownloadRsaPublicKey(HashMap<String, String> arg0) {
			
		}

		@Override
		public void onError(QPOSService.Error arg0) {
			A.i("onError: "+arg0);
		}

		@Override
		public void onReturnPowerOffNFCResult(boolean arg0) {
			
		}

		@Override
		public void onReturniccCashBack(Hashtable<String, String> arg0) {
			
		}

		@Override
		public void onDoTradeResult(QPOSService.DoTradeResult arg0, Hashtable<String, String> arg1) {
			
		}

		@Override
		public void onReturnReversalData(String tlv) {
			// Only a tlv that converts to null posts a failure. Any reversal data that converts is
			// not used further.
			byte[] data = QPOSUtil.HexStringToByteArray(tlv);
			if (data == null) {
				UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev,":E531")+getString(R.string.error_conform_order));
			}
		}

		@Override
		public void onBluetoothBonding() {
			
		}

		@Override
		public void onBluetoothBonded() {
			
		}

		@Override
		public void onBluetoothBondFailed() {
			
		}

		@Override
		public void onBluetoothBondTimeout() {
			
		}

		@Override
		public void onReturnBatchSendAPDUResult(
				LinkedHashMap<Integer, String> batchAPDUResult) {
			
		}
		
	}

}
