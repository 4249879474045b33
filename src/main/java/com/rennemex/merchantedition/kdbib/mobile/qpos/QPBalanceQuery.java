/*
 * Runs a card balance inquiry on the card reader held in AppContext.qpos. startBusiness checks the
 * network and the Bluetooth link, starts a one-minute countdown and runs requestTrxPurchase on a
 * worker thread. That method builds a UnionPayBean from the card data in AppContext, encodes it,
 * sends it through BusinessBSImpl and decodes the reply, then posts a result code to handler. The
 * handler stops the countdown, resets an IC card and shows either the balance screen or the
 * failure layout. The encoder and decoder receive this activity as InteractWithPos;
 * generateMacWithPos waits for the MAC that MyQPOSServiceListener stores in oldMac, and that
 * listener is registered in onResume.
 */
package com.rennemex.merchantedition.kdbib.mobile.qpos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dspread.xpos.QPOSService.Display;
import com.dspread.xpos.QPOSService.DoTradeResult;
import com.dspread.xpos.QPOSService.Error;
import com.dspread.xpos.QPOSService.QPOSServiceListener;
import com.dspread.xpos.QPOSService.TransactionResult;
import com.dspread.xpos.QPOSService.UpdateInformationResult;
import com.rennemex.kdbib.mobile.qpos.QPOSUtil;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessBSImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.ui.MeUINavi;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeNaviPage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * 余额查询
 * */
public class QPBalanceQuery extends Activity implements InteractWithPos, OnClickListener {

	/**
	 * 8583报文MAC 校验异常
	 */
	private static final int MAC_ERROR_MSG8583 = -7;
	/**
	 * 本地MAC校验异常
	 */
	private static final int MAC_ERROR_PHONE = -6;

	/**
	 * Result code for failures reported by the reader's reversal callback. The handler only shows
	 * the failure layout for it and neither cancels the countdown nor resets the card.
	 */
	private static final int TRADE_AFTER_FAILED = -101;

	
	/**
	 * 请求超时
	 */
	private static final int TIME_OUT = -2;
	/**
	 * 交易失败
	 */
	private static final int TRADE_FAILED = -1;
	/**
	 * 交易成功
	 */
	private static final int TRADE_SUCCESS = 0;

	/**
	 * The progress layout and the result layout share one screen; tradeFailedStatus hides the
	 * first and shows the second.
	 */
	private RelativeLayout balancingLayout, balanceResultLayout;
	private TextView countDown;
	private TextView transactionResult;
	private Button resultBack;
	/**
	 * Host response code from the decoded reply, set on the worker thread before any result is
	 * posted.
	 */
	private String responseCode;// 应答码
	/**
	 * oldMac is written by onRequestCalculateMac on the reader's callback thread; mac is the last
	 * value generateMacWithPos returned, so a new MAC is detected when the two differ.
	 */
	private String oldMac = null;
	private String mac = null;
	private MyCountDown mc;
	/**
	 * Read by onKeyDown to block Back while the request runs; every handler message clears it.
	 */
	private boolean sending = true;// 交易进行标识
	/**
	 * Written on the worker thread before TRADE_SUCCESS is posted, so it is set when
	 * tradeSuccessStatus reads it.
	 */
	private String cardBalance;// 卡余额

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.me_balance_query);
		this.setupView();
		this.startBusiness();
	}

	/**
	 * 绑定页面元素
	 */
	private void setupView() {
		// 计算中
		balancingLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
		// 结果显示
		balanceResultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);
		// 计时器
		countDown = (TextView) findViewById(R.id.second_change);
		// 交易结果
		transactionResult = (TextView) findViewById(R.id.transaction_result);
		// 结果返回
		resultBack = (Button) findViewById(R.id.result_back);
		// Leaves for the navigation screen with the tool page selected, the same target used by
		// onClick and by Back.
		resultBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(QPBalanceQuery.this, MeUINavi.class);
				AppContext.mEWhichPage = MeNaviPage.TOOL;
				startActivity(intent);
				QPBalanceQuery.this.finish();
			}
		});
	}

	/**
	 * 开始计时、交易
	 */
	private void startBusiness() {
		// Either failed check shows the failure layout at once, without starting the timer or the
		// worker, so mc stays null on those paths.
		if (MeTools.isNetAvail(this)) {// 判断是否连接到网络
			if (MeTools.checkBtLink(MeDevizeType.Qpos)) {// 判断蓝牙是否连接
				// 开始计时，限时1分钟
				mc = new MyCountDown(1 * 60 * 1000, 1000);
				// Ticks every second for 60 000 ms; onFinish shows the operator-timeout failure if
				// no result arrived first.
				mc.start();
				sending = true;
				// The network send blocks, so it runs off the UI thread and reports back only
				// through handler messages.
				new Thread() {
					@Override
					public void run() {
						try {
							requestTrxPurchase();
						} catch (Exception e) {
							// requestTrxPurchase catches its own failures once it reaches its try
							// block, so this catch covers exceptions thrown earlier, while the
							// bean is being filled.
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E27");
						}
					}
				}.start();
			} else {// 设备已断开连接
				tradeFailedStatus(getString(R.string.device_out));
			}
		} else {// 网络不可用
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	/**
	 * 余额查询交易
	 */
	public void requestTrxPurchase() {
		// 1、组装报文
		UnionPayBean unionPayBean = new UnionPayBean();

		// The PIN block that is all F characters is treated as the no-PIN case, so no PIN or
		// security control field is set.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {// 磁条卡
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {// 磁条卡消费、无密
				unionPayBean.setPosEntryModeCode("022");// PosEntryModeCode-服务点输入方式-（必须）；
			} else {
				unionPayBean.setPosEntryModeCode("021");// PosEntryModeCode-服务点输入方式-（必须）；
				unionPayBean.setPin(AppContext.pinBlock);// PIN-个人标识码-（必须）；
				unionPayBean.setSecurityControlInfo("2000000000000000");// SecurityControlInformation-安全管理控制信息-（必须）；
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {// IC卡
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {// IC卡消费、无密
				unionPayBean.setPosEntryModeCode("052");// PosEntryModeCode-服务点输入方式-（必须）；
			} else {
				unionPayBean.setPosEntryModeCode("051");// PosEntryModeCode-服务点输入方式-（必须）；
				unionPayBean.setPosPinCaptureCode("12");// PIN捕获能力-（IC卡必填）；
				unionPayBean.setPin(AppContext.pinBlock);// PIN-个人标识码-（必须）；
				unionPayBean.setSecurityControlInfo("2000000000000000");// SecurityControlInformation-安全管理控制信息-（必须）；
			}
			// Only the IC branch sets the PAN, expiry, sequence number and field 55 data; a
			// magnetic card is identified by the track 2 data set below for every card type.
			unionPayBean.setPan(AppContext.debitCardNoField2);// Pan-主账号-（必须）；
			unionPayBean.setDateExpiration(AppContext.validity);// DateExpiration-卡有效期-（IC卡必填）；
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);// CardSequenceNumber-卡片序列号-（IC卡必填）；
			unionPayBean.setICSystemRelated(AppContext.field55);// ICSystemRelated-IC卡系统相关数据-（IC卡必填）；
			unionPayBean.setNetMngInfoCode("000");// NetMngInfoCode-网络管理信息码-（必须）；
			unionPayBean.setTerminalAbility("5");// TerminalAbility-终端能力-（IC卡必填）；
			unionPayBean.setCardConditionCode("0");// CardConditionCode-卡条件代码-（IC卡必填）；
		}

		// These fields are set for every card type, including an unknown cardType, which gets no
		// entry mode.
		unionPayBean.setProcessCode("310000");// ProcessCode-处理码-（必须）；
		unionPayBean.setSystemsTraceAuditNumber(AppContext
						.systemTrackingNumber);// SystemsTraceAuditNumber-系统跟踪号-（必须）；
		unionPayBean.setPosConditionCode("00");// PosConditionCode-服务点条件码-（必须）；
		unionPayBean.setTrack2(AppContext.track2Data);// Track2-磁道2等效数据-（磁条卡交易必填）；
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());// CardAcceptorTerminalId-终端号-（必须）；
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());// CardAcceptorId-商户号-（必须）；
		unionPayBean.setCurrencyCode("156");// CurrencyCode-货币代码-（必须）；
		unionPayBean.setMsgTypeCode("01");
		unionPayBean.setBatchNo(AppContext.batchNo);// BatchNo-批次号-（必须）；
		unionPayBean.setOperator("01 ");// Operator-操作员-（必须）；

		ExtendPayBean extendPayBean = new ExtendPayBean();
		extendPayBean.setUnionPayBean(unionPayBean);
		extendPayBean.setTransType(TransType.BALANCE);

		// TimeOutException and MacCheckException get their own result codes; any other exception,
		// including a malformed balance field, becomes TRADE_FAILED with the generic error text.
		try {
			// 2.组装8583
			byte[] poseCheckData = PosMessageEncoder.encoding(extendPayBean,
					this);

			// 3.组装POST报文
			RequestTransBean postRequest = new RequestTransBean();

			// The session fields travel beside the encoded 8583 bytes in the POST request.
			postRequest.field5 = (AppContext.getDevUniqueID());
			postRequest.loginKey = (AppContext.getLoginKey());
			postRequest.macKey = AppContext.getMacKey();
			postRequest.operatorCode = AppContext.getOperatorCode();

			postRequest.setData(poseCheckData);

			// 4.发送报文
			ResponseTransBean responseBean = new BusinessBSImpl()
					.send(postRequest);
			
			// 5.处理响应
			if ("00".equals(responseBean.responseCode)) {// 交易成功
				// Only a transport code of "00" leads to decoding; the balance is read only when
				// the decoded ISO response code is also "00".
				UnionPayBean posDetailBean = PosMessageDecoder.decoding(
						responseBean.msg8583, this);
				responseCode = posDetailBean.getResponseCode();
				if ("00".equals(responseCode)) {// 交易成功
					// 获取卡余额
					this.cardBalance = formatBalance(posDetailBean
							.getAdditionalAmount());
					// Any other ISO code is looked up in the balance message table and the
					// resulting text is shown in the failure layout.
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {// 交易失败

					// 获取应答码信息
					String msg = AppContext.mEMsgCodeMap.getByCode(responseCode,
							CodeType.BALANCE);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, msg);
				}

			} else if ("01".equals(responseBean.responseCode)
					|| "02".equals(responseBean.responseCode)) {
				// Transport codes "01" and "02" both show the phone MAC error, "10" shows the
				// trade timeout text, and all others show the generic error.
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			} else if ("10".equals(responseBean.responseCode)) {
				String msg = getString(R.string.error_trade_time_out);
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, msg);
			} else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			// Each result here goes through tradeFailedProcess, so the countdown stops and an IC
			// card is reset.
			MeA.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			MeA.e("Trading failed-2", e);
			// errorType 1 marks the local MAC check; any other value is treated as a MAC error in
			// the 8583 message.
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

	/**
	 * 余额查询成功处理
	 */
	private void tradeSuccessProcess() {
		// Stopping the timer here keeps onFinish from replacing the balance screen with a timeout
		// failure.
		sending = false;
		mc.cancel();
		// Only IC cards are reset; magnetic card flows skip the reader reset.
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}
		tradeSuccessStatus();
	}

	/**
	 * 复位IC卡
	 */
	private void processIcCard() {
		// The reset runs on its own thread and any exception is swallowed, so a reader error never
		// reaches the UI after the result is shown.
		new Thread() {
			@Override
			public void run() {
				try {
					AppContext.qpos.resetPosStatus();
				} catch (Exception e) {
				}
			}
		}.start();
	}

	/**
	 * 余额查询交易成功时的状态
	 */
	private void tradeSuccessStatus() {
		// Switching layouts makes the views bound in setupView stale; the back button and the
		// return button now route through onClick.
		this.setContentView(R.layout.me_balance_query_result);
		((TextView) this.findViewById(R.id.main_head_title)).setText(this
				.getString(R.string.yecx_result_title));
		((TextView) this.findViewById(R.id.balance)).setText(cardBalance);
		// The time shown is the phone's local time when the result is displayed, not a time taken
		// from the host reply.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String balanceTime = sdf.format(new Date()); // 当前时间
		((TextView) this.findViewById(R.id.balance_time)).setText(balanceTime);
		((TextView) this.findViewById(R.id.balance_cardno))
				.setText(AppContext.debitCardNoForShow);

		this.findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		this.findViewById(R.id.main_head_back).setOnClickListener(this);
		this.findViewById(R.id.balance_return).setOnClickListener(this);
	}

	/**
	 * 格式化余额：取末12位，以分为单位转换为元
	 */
	private String formatBalance(String str) {
		// Keeps the last 12 characters and divides by 100, e.g. "000000012345" gives 123.45 and
		// "￥123.45". A value shorter than 12 characters throws, which the caller reports as
		// TRADE_FAILED.
		str = str.substring(str.length() - 12, str.length());
		Double d1 = Double.parseDouble(str) / 100;
		str = String.format("%.2f", d1);
		str = "\uffe5" + str;
		return str;
	}

	/**
	 * 交易失败后处理
	 * 
	 * @param msg
	 *            错误提示
	 */
	private void tradeFailedProcess(String msg) {
		// Requires mc to be set; it is reached only from handler messages posted by the worker,
		// which starts after the timer is created.
		sending = false;
		mc.cancel();
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}
		tradeFailedStatus(msg);
	}

	/**
	 * 余额查询交易失败状态
	 * 
	 * @param msg
	 *            错误提示
	 */
	private void tradeFailedStatus(String msg) {
		// Re-inflating and rebinding lets this run from any state, including before the timer
		// exists or after the timer ends.
		this.setContentView(R.layout.me_balance_query);
		this.setupView();
		this.balancingLayout.setVisibility(View.INVISIBLE);
		this.balanceResultLayout.setVisibility(View.VISIBLE);

		// balance_failed is formatted with msg, so an empty msg still yields the generic failure
		// sentence.
		String resultTransaction = this.getResources().getString(
				R.string.balance_failed, msg); // 余额查询交易失败
		this.transactionResult.setText(resultTransaction);
		this.transactionResult.setTextColor(this.getResources().getColor(
				R.color.black));
	}

	@Override
	public String generateMacWithPos(String data) {
		// The hex data is converted to bytes and passed through QPOSUtil.ecb; the reader then
		// computes the MAC using key index 5.
		byte[] sendMa = QPOSUtil.ecb(MeTools.hexString2ByteArray(data));
		AppContext.qpos.calcMacSingleAll(
				QPOSUtil.byteArray2Hex(sendMa), 5);//配置密钥索引
		// 轮询等待设备回调返回新的MAC
		int count = 0;
		// Polls every 200 ms, giving up after 101 checks, about 20 seconds. On timeout the
		// previous mac is returned, which is null if no MAC was ever received.
		while (true) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				// An interrupted sleep does not advance count, so interrupts extend the wait.
				continue;
			}
			// A MAC equal to the previous result counts as not yet received, so a repeated request
			// must produce a different value to end the wait early.
			if (null == oldMac || oldMac.equals(mac)) {
				if (count >= 100) {
					break;
				}
				count++;
				continue;
			} else {
				// Recording the value in mac lets the next call tell a fresh callback from this
				// one.
				mac = oldMac;
				break;
			}
		}
		return mac;
	}

	/**
	 * 点击
	 */
	public void onClick(View v) {
		// Both buttons on the result layout lead to the same navigation page and close this
		// activity.
		switch (v.getId()) {
		case R.id.main_head_back:// 头部返回事件
			Intent intentBack = new Intent(QPBalanceQuery.this,
					MeUINavi.class);
			AppContext.mEWhichPage = MeNaviPage.TOOL;
			startActivity(intentBack);
			QPBalanceQuery.this.finish();
			break;
		case R.id.balance_return:
			Intent intentReturn = new Intent(this, MeUINavi.class);
			AppContext.mEWhichPage = MeNaviPage.TOOL;
			startActivity(intentReturn);
			this.finish();
			break;
		}
	}

	/**
	 * 定时器实现
	 * 
	 */
	class MyCountDown extends CountDownTimer {
		/**
		 * onTick and onFinish run on the thread that started the timer, the UI thread here, so
		 * they can update views directly.
		 */
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shows whole seconds left, rounded down, e.g. 59 500 ms shows 59.
			long i = millisUntilFinished / 1000;
			countDown.setText(i + "");
		}

		@Override
		public void onFinish() {
			// onFinish shows the failure layout but does not clear sending or stop the worker; a
			// later handler message can still replace the screen.
			countDown.setText("0");
			if (mc != null) {
				mc.cancel();
			}
			String msg = getString(R.string.error_operator_timeout,
					getString(R.string.error_net));
			tradeFailedStatus(msg);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed so they do nothing on this screen.
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
			return true;
		} else if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back is refused with a toast while a request is running; once it finishes, Back
			// leads to the tool page.
			if (sending) {
				MeTools.showToast(this, getString(R.string.trading));
			} else {
				Intent intent = new Intent(this, MeUINavi.class);
				AppContext.mEWhichPage = MeNaviPage.TOOL;
				startActivity(intent);
				this.finish();
			}

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * handler实现
	 */
	private Handler handler = new Handler() {
		// Runs on the UI thread, so the layout changes made by the result methods are done there.
		public void handleMessage(Message message) {
			sending = false;
			switch (message.what) {
			case TRADE_SUCCESS:// 交易成功
				tradeSuccessProcess();
				break;
			case TRADE_FAILED:// 交易失败
				// A null message object gives an empty detail string rather than failing the cast.
				String failedInfo = message.obj == null ? "" : (String) message.obj;
				tradeFailedProcess(failedInfo);
				break;
			// The timeout and MAC cases, like TRADE_FAILED, cancel the countdown and reset an IC
			// card.
			case TIME_OUT:// 请求超时
				String timeOutInfo = getString(R.string.balance_out);
				tradeFailedProcess(timeOutInfo);
				break;
			case MAC_ERROR_PHONE:
				String macErrorInfo = getString(R.string.error_trade,
						getString(R.string.error_phone_mac));
				tradeFailedProcess(macErrorInfo);
				break;
			case MAC_ERROR_MSG8583:
				String macErrorInfo8583 = getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac));
				tradeFailedProcess(macErrorInfo8583);
				break;
			// Unlike the other failures, this case only redraws the failure layout.
			case TRADE_AFTER_FAILED:
				String errorInfo = message.obj == null ? "" : (String) message.obj;
				tradeFailedStatus(errorInfo);
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		// After this, late results from the worker or the reader are posted to a null handler.
		handler = null;
		super.onDestroy();
	}

	/**
	 * Answers requests from the reader during the trade. Most callbacks do nothing; the ones that
	 * act confirm, supply time, PIN or app choice, or capture the MAC.
	 */
	class MyQPOSServiceListener implements QPOSServiceListener{
		/**
		 * Always confirms, so the reader continues without asking the user.
		 */
		@Override
		public void onRequestFinalConfirm() {
			/**
			 * 继续接下来的操作:
			 * true: 确认
			 * false: 取消
			 */
			AppContext.qpos.finalConfirm(true);
		}

		@Override
		public void onRequestWaitingUser() {

		}

		@Override
		public void onReturnReversalData(String arg0) {
			// Only a null result after hex decoding is reported; a non-null reversal payload is
			// not used further.
			byte[] reverseData = QPOSUtil.HexStringToByteArray(arg0);
			if(reverseData == null){
				UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
						getString(R.string.error_call_dev,
								":E531")
								+ getString(R.string.error_conform_order));
			}
		}

		@Override
		public void onError(Error errorState) {
			MeA.i("onError: " + errorState);
		}

		@Override
		public void onDoTradeResult(DoTradeResult result,
				Hashtable<String, String> decodeData) {

		}

		@Override
		public void onGetCardNoResult(String cardNo) {

		}

		/**
		 * A fixed PIN string is sent whenever the reader asks for one.
		 */
		@Override
		public void onRequestSetPin() {
			// 发送PIN给QPOS
			AppContext.qpos.sendPin("000000");
		}

		@Override
		public void onQposIdResult(Hashtable<String, String> posId) {

		}

		@Override
		public void onRequestQposConnected() {

		}

		@Override
		public void onRequestQposDisconnected() {

		}

		@Override
		public void onRequestSignatureResult(byte[] arg0) {

		}

		@Override
		public void onRequestIsServerConnected() {
			// Always reports the server as connected, without checking the network again.
			AppContext.qpos.isServerConnected(true);
		}

		@Override
		public void onRequestOnlineProcess(String tlvData) {

		}

		@Override
		public void onReturniccCashBack(Hashtable<String, String> result) {

		}


		@Override
		public void onLcdShowCustomDisplay(boolean arg0) {

		}

		@Override
		public void onUpdatePosFirmwareResult(UpdateInformationResult arg0) {

		}

		@Override
		public void onPinKey_TDES_Result(String arg0) {

		}

		@Override
		public void onRequestDisplay(Display arg0) {
			MeA.i("onRequestDisplay: " + arg0);
		}

		@Override
		public void onRequestNoQposDetected() {

		}

		@Override
		public void onRequestTime() {


			// Sends the phone's current local time as a 14-digit string.
			String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
			AppContext.qpos.sendTime(terminalTime);
		}

		@Override
		public void onRequestTransactionLog(String tlv) {

		}

		@Override
		public void onRequestTransactionResult(TransactionResult arg0) {
			MeA.i("------arg0-------" + arg0);

		}

		@Override
		public void onReturnApduResult(boolean arg0, String arg1, int arg2) {

		}

		@Override
		public void onReturnPowerOffIccResult(boolean arg0) {

		}

		@Override
		public void onReturnPowerOnNFCResult(boolean arg0, String arg1,
				String arg2, int arg3) {

		}

		@Override
		public void onBluetoothBondFailed() {

		}

		@Override
		public void onBluetoothBonded() {

		}

		@Override
		public void onBluetoothBonding() {

		}

		@Override
		public void onReadBusinessCardResult(boolean arg0, String arg1) {

		}

		@Override
		public void onRequestCalculateMac(String calMac) {
			QPOSUtil.byteArray2Hex(QPOSUtil.bcd2asc(QPOSUtil.HexStringToByteArray(calMac)));
			// Only the first 8 characters are kept; storing them in oldMac ends the wait in
			// generateMacWithPos.
			oldMac = calMac.substring(0, 8);
		}

		@Override
		public void onRequestSelectEmvApp(ArrayList<String> appList) {
			// Always selects the first application in the list offered by the reader.
			AppContext.qpos.selectEmvApp(0);
		}

		@Override
		public void onCbcMacResult(String result) {

		}

		@Override
		public void onWriteBusinessCardResult(boolean arg0) {

		}

		@Override
		public void onRequestSetAmount() {

		}

		@Override
		public void onRequestUpdateWorkKeyResult(
				UpdateInformationResult arg0) {


		}


		@Override
		public void onEmvICCExceptionData(String arg0) {

		}

		@Override
		public void onGetInputAmountResult(boolean arg0, String arg1) {

		}

		@Override
		public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {

		}

		@Override
		public void onReturnPowerOffNFCResult(boolean arg0) {

		}

		@Override
		public void onGetPosComm(int arg0, String arg1, String arg2) {

		}

		@Override
		public void onReturnCustomConfigResult(boolean isSuccess, String result) {

		}

		@Override
		public void onRequestBatchData(String tlv) {

		}

		@Override
		public void onQposInfoResult(Hashtable<String, String> posInfoData) {

		}

		@Override
		public void onBluetoothBondTimeout() {

		}

		@Override
		public void onConfirmAmountResult(boolean arg0) {

		}

		@Override
		public void onSetParamsResult(boolean arg0,
									  Hashtable<String, Object> arg1) {

		}

		@Override
		public void onUpdateMasterKeyResult(boolean isSuccess, Hashtable<String, String> arg1) {

		}

		@Override
		public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> arg0) {

		}

		@Override
		public void onReturnDownloadRsaPublicKey(HashMap<String, String> arg0) {

		}

		@Override
		public void onReturnGetPinResult(Hashtable<String, String> result) {

		}

		@Override
		public void onReturnPowerOnIccResult(boolean arg0, String arg1,
											 String arg2, int arg3) {

		}

		@Override
		public void onReturnSetMasterKeyResult(boolean arg0) {

		}

		@Override
		public void onReturnSetSleepTimeResult(boolean result) {

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on each resume so the reader's callbacks come to this activity and not an
		// earlier screen; the MAC wait depends on this listener.
		AppContext.qpos.initListener(initlistener);
	}

	/**
	 * Created when the activity is constructed, so it exists before the first onResume uses it.
	 */
	private QPOSServiceListener initlistener = new MyQPOSServiceListener();
}
