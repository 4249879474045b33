/*
 * Runs the screen that voids an earlier purchase made by magnetic stripe or IC card. onCreate
 * binds the views and calls undoTrading, which checks the network and the reader link, starts a
 * 60-second countdown and sends the request on a worker thread. sendUnTradingData builds an ISO
 * 8583 bean from shared AppContext fields, encodes it with this activity as the InteractWithPos,
 * sends it and decodes the reply. Results reach the UI only as messages to handler, which clears
 * the sending flag, stops the countdown and shows success or failure. For IC cards the host
 * response code is then passed back to the card reader on another thread.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.ic;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessTransImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.dornenex.pos.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;
import com.dornenex.pos.listener.CalcMacListener;
import com.dornenex.pos.listener.PBOCOnlineDataProcessListener;

import java.io.UnsupportedEncodingException;

/**
 * 商户版手机pos机 撤销交易界面
 * 
 */
public class ICUndoTrading extends Activity implements View.OnClickListener,
		InteractWithPos {
	/**
	 * Message.what codes that handler switches on; positive for success and negative for each kind
	 * of failure.
	 */
	private static final int TRADE_SUCCESS = 100;
	private static final int TRADE_FAILED = -100;
	private static final int TRADE_AFTER_FAILED = -101;
	private static final int TIME_OUT = -200;
	private static final int MAC_ERROR_PHONE = -600;
	private static final int MAC_ERROR_MSG8583 = -700;
	private static final int DEVICE_ERROR = -102;

	// 控件
	private RelativeLayout contentRL; // 背景
	private TextView tradeTitle; // 框上面的说明
	private ImageView transactionResult; // 交易图标
	private TextView countDownLabel; // 倒计时标签
	private TextView second; // 倒计时秒数
	private TextView secondLabel; // 秒
	private Button backBtn; // 返回按钮
	private TextView failLabel; // 失败
	private TextView failReason; // 失败原因

	// 数据类
	private MyCountDown countDownTimer; // 倒计时
	/**
	 * Written by the worker thread from the decoded reply and read later by processIcCard, which
	 * hands it to the card reader; it stays null if no ISO 8583 reply was decoded.
	 */
	private String responseCode; // 响应码

	/**
	 * mac holds the value last returned by generateMacWithPos and oldMac the latest value written
	 * by the device callback; a callback value counts as new only when it differs from mac.
	 */
	private String mac = null;
	private String oldMac = null;

	/**
	 * Makes the back key show a toast instead of closing; every handler message clears it, and so
	 * does the no-network path.
	 */
	private boolean sending = true; // 是否正在发送中

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_transaction_layout);
		setupView();
		undoTrading();
	}

	/**
	 * 撤销交易
	 */
	private void undoTrading() {
		// The network is checked before the reader link; either failure shows the failure box at
		// once, with no countdown and no worker thread.
		if (MeTools.isNetAvail(this)) {
			boolean isLink = MeTools.checkBtLink(MeDevizeType.IC);
			if (isLink) {
				// 60 s in total with 1 s ticks; each tick shows the whole seconds left.
				countDownTimer = new MyCountDown(60 * 1000, 1000);
				countDownTimer.start();
				sending = true;
				// Network I/O runs off the UI thread; any exception escaping sendUnTradingData
				// still reaches handler as a failure, so the screen leaves the sending state.
				new Thread() {
					@Override
					public void run() {
						try {
							sendUnTradingData();
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
									":E54");
						}
					}
				}.start();
			} else {
				tradeFailedStatus(getString(R.string.device_out));
			}
		} else {
			sending = false;
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	/**
	 * 发送撤销交易
	 */
	private void sendUnTradingData() {
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();

		extendPayBean.setTransType(TransType.PURCHASE_VOID); // 交易类型　：　消费撤销
		unionPayBean.setProcessCode("200000"); // 处理码
		unionPayBean.setAmount(AppContext.purchaseVoidAmount); // 交易金额
		unionPayBean
				.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber); // 系统追踪号

		// 刷卡方式
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			// Card type picks the entry-mode family, 02x for magnetic and 05x for IC, and the last
			// digit is 1 with a PIN or 2 without; with no PIN the request carries neither a PIN
			// nor security control info.
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) { // 无密码
				unionPayBean.setPosEntryModeCode("022");
			} else {
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock); // 请求磁条的PIN
				// 加密PIN数据块(PIN BLOCK DATA)
				unionPayBean.setSecurityControlInfo("2000000000000000"); // 安全性控制信息
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("052"); // 服务点输入方式（无密码）
			} else {
				unionPayBean.setPosEntryModeCode("051"); // 服务点输入方式（联机pin）
				unionPayBean.setPosPinCaptureCode("12"); // 服务点PIN获取码
				unionPayBean.setPin(AppContext.pinBlock); // 请求的PIN
				// 加密PIN数据块(PIN BLOCK DATA)
				unionPayBean.setSecurityControlInfo("2000000000000000"); // 安全性控制信息
			}
			// Only IC cards send PAN, expiry, card sequence number and the chip condition fields;
			// both card types send track 2 below.
			unionPayBean.setPan(AppContext.debitCardNoField2); // 主账号
			unionPayBean.setDateExpiration(AppContext.validity); // 卡有效期
			unionPayBean.setCardSequenceNumber(AppContext.panSerial); // 卡片序列号
			unionPayBean.setNetMngInfoCode("000"); // 网络管理信息码
			unionPayBean.setTerminalAbility("5"); // 终端性能
			unionPayBean.setCardConditionCode("0"); // 卡的状况
		}
		unionPayBean.setPosConditionCode("00"); // 服务点条件码
		unionPayBean.setTrack2(AppContext.track2Data); // 二磁道信息
		// The retrieval reference, original batch and original trace number tell the host which
		// purchase to void; all of them come from AppContext.
		unionPayBean
				.setRetrievalReferenceNumber(AppContext.purchaseVoidOrderNo); // 检索参考号（-->用于核对交易）
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode()); // 受卡机终端标识码（终端号）
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode()); // 受卡机标识码（商户号）
		unionPayBean.setCurrencyCode("156"); // 交易货币代码(-->人民币： 156)
		unionPayBean.setMsgTypeCode("23"); // 消息类型码
		unionPayBean.setBatchNo(AppContext.batchNo); // 批次号
		unionPayBean.setSourceBatchNo(AppContext.purchaseVoidbatchNo); // 原交易批次号（-->即原消费的批次号）
		unionPayBean
				.setSourcePosRequestId(AppContext.purchaseVoidTrackNo); // 原交易标识ID

		extendPayBean.setUnionPayBean(unionPayBean);

		try {
			byte[] data8583 = PosMessageEncoder.encoding(extendPayBean, this);
			RequestTransBean requestBean = new RequestTransBean();
			requestBean.field5 = AppContext.getDevUniqueID();
			requestBean.loginKey = AppContext.getLoginKey();
			requestBean.macKey = AppContext.getMacKey();
			requestBean.operatorCode = AppContext.getOperatorCode();
			requestBean.setData(data8583);

			ResponseTransBean responseTransBean = new BusinessTransImpl()
					.send(requestBean);
			// There are two layers of codes: the transport responseCode, then the ISO 8583
			// response code inside msg8583. Only "00" at both levels posts TRADE_SUCCESS, and an
			// outer "01" or "02" is shown as a phone MAC error.
			if ("00".equals(responseTransBean.responseCode)) {
				ExtendPayBean response8583 = PosMessageDecoder.decoding(
						responseTransBean.msg8583, this);
				responseCode = response8583.getResponseCode();
				if ("00".equals(responseCode)) {
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					// The host code is turned into display text through the transaction code
					// table.
					String responseMessage = AppContext.mEMsgCodeMap.getByCode(
							responseCode, CodeType.TRANS);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
							responseMessage);
				}
			} else if ("01".equals(responseTransBean.responseCode)
					|| "02".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				MeA.e("UndoTrading-641");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_other_code));
			}

		} catch (TimeOutException tpe) {
			// 超时
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED);
		} catch (MacCheckException me) {
			// errorType 1 is reported as a phone-side MAC error and any other value as a message
			// MAC error.
			int type = me.errorType;
			if (1 == type) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			MeA.e("UndoTrading-23", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));
		}
	}

	/**
	 * 生成MAC
	 */
	@Override
	public String generateMacWithPos(String macData) {

		// The MAC data gets 16 hex zeros (8 bytes) appended before hex decoding. The reader
		// computes the MAC asynchronously, and the result arrives in oldMac on the callback
		// thread.
		AppContext.AcApi.acI21bCalculateMac(MeTools.hexString2ByteArray(macData
				+ "0000000000000000"), new CalcMacListener() {

			@Override
			public void onError(int errorCode, String errorMessage) {
				MeA.i("\u8ba1\u7b97mac\u5931\u8d25:" + errorCode + "," + errorMessage);
			}

			@Override
			public void onCalcMacSucc(byte[] macBytes) {
				try {
					// If the conversion throws, oldMac keeps its previous value.
					oldMac = new String(macBytes, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
				MeA.i("get mac:" + oldMac);
			}
		});

		// 等待设备回调新的MAC；被中断的等待不计入次数
		int i = 0;
		// Polls every 200 ms for at most 101 counted rounds, about 20.2 s. If no differing value
		// arrives, the previous mac is returned unchanged, which is null on the first call; an
		// error callback only logs.
		while (i <= 100) {
			try {
				Thread.sleep(200L);
				MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
				if (null != oldMac) {
					if (!oldMac.equals(mac)) {
						mac = oldMac;
						break;
					}
				}
				i++;
			} catch (InterruptedException e) {
			}
		}

		MeA.i("generate mac: " + mac);
		return mac;
	}

	@Override
	public void onClick(View v) {
		// Only the back button is registered with this listener, and it closes the screen.
		switch (v.getId()) {
		case R.id.swipe_continue:
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//屏蔽物理键的音量键
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
			return true;
		}
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){
			return true;
		}
		// Back is consumed in both branches: while sending it only shows a toast, otherwise it
		// finishes the activity.
		if ((KeyEvent.KEYCODE_BACK == keyCode)) {
			if (sending) {
				MeTools.showToast(this, getString(R.string.trading));
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Created on the UI thread, so handleMessage runs there and may touch views; worker threads
	 * and device callbacks post into it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message ends the sending state and cancels the countdown, so onFinish will not
			// replace a result already shown.
			sending = false;
			if (null != countDownTimer) {
				countDownTimer.cancel();
			}
			switch (msg.what) {
			case TRADE_SUCCESS:
				tradeSuccessProcess();
				break;
			case TRADE_FAILED:
				// A null obj shows an empty reason.
				tradeFailedProcess(null == msg.obj ? "" : (String) msg.obj);
				break;
			case TRADE_AFTER_FAILED:
				tradeFailedStatus(null == msg.obj ? "" : (String) msg.obj);
				break;
			case TIME_OUT:
				tradeFailedStatus(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				break;
			case MAC_ERROR_PHONE:
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			case DEVICE_ERROR:
				String errorSting = getString(R.string.error_call_dev, "");
				tradeFailedStatus(errorSting
						+ (null == msg.obj ? "" : (String) msg.obj));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 交易失败的处理流程
	 * 
	 * @param responseMessage
	 */
	private void tradeFailedProcess(String responseMessage) {
		// IC卡流程（确认订单）
		if ("IC_CARD".equals(AppContext.cardType)) {
			// IC card completion also runs on failure, passing whatever host response code was
			// stored.
			processIcCard();
		}

		sending = false;
		// The same flag is set on both success and failure.
		AppContext.updateOrders = true;

		tradeFailedStatus(responseMessage);
	}

	/**
	 * 交易失败的框显示
	 * 
	 * @param responseMessage
	 */
	private void tradeFailedStatus(String responseMessage) {
		// Shows the failure layout and hides the countdown. A TRADE_AFTER_FAILED from the IC
		// completion can call this after the success screen, replacing it.
		contentRL.setBackgroundResource(R.drawable.check_blank_bg);
		countDownLabel.setVisibility(View.GONE); // 隐藏倒计时
		second.setVisibility(View.GONE); // 隐藏倒计时
		secondLabel.setVisibility(View.GONE); // 隐藏倒计时
		backBtn.setVisibility(View.VISIBLE);
		transactionResult.setVisibility(View.VISIBLE);
		tradeTitle.setText(getString(R.string.transaction_error));
		failLabel.setVisibility(View.VISIBLE);
		failReason.setVisibility(View.VISIBLE);
		transactionResult.setImageResource(R.drawable.wrong);
		failReason.setText(responseMessage);

	}

	/**
	 * 交易成功的处理流程
	 */
	private void tradeSuccessProcess() {
		// IC卡流程(消费确认)
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}

		sending = false;
		AppContext.updateOrders = true;

		tradeSuccessStatus();
	}

	/**
	 * 交易成功的框显示
	 */
	private void tradeSuccessStatus() {
		// Counterpart of tradeFailedStatus for success: the title text and colour change, and the
		// failure labels are hidden.
		contentRL.setBackgroundResource(R.drawable.traded_success_bg);
		tradeTitle.setText(getString(R.string.repeal_succecss));
		tradeTitle.setTextColor(Color.rgb(255, 108, 0));
		transactionResult.setVisibility(View.VISIBLE);
		transactionResult.setImageResource(R.drawable.success);
		countDownLabel.setVisibility(View.GONE); // 隐藏倒计时
		second.setVisibility(View.GONE); // 隐藏倒计时
		secondLabel.setVisibility(View.GONE); // 隐藏倒计时
		failLabel.setVisibility(View.GONE);
		failReason.setVisibility(View.GONE);
		backBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * IC卡后台处理
	 */
	private void processIcCard() {
		new Thread() {
			@Override
			public void run() {
				try {
					// Gives the reader the host response code with null as the second argument.
					// The success callback does nothing, while a reader error or thrown exception
					// posts TRADE_AFTER_FAILED with the error text.
					PBOCOnlineData pboc = new PBOCOnlineData(responseCode, null);
					AppContext.AcApi.acI21bOnlineDataProcess(pboc,new PBOCOnlineDataProcessListener() {
								@Override
								public void onPBOCOnlineDataProcess(final OnlineDataProcessResult pbocResult) {
								}

								@Override
								public void onError(int errorCode, String errorMessage) {
									UIHelper
											.sendMsgToHandler(
													handler,
													TRADE_AFTER_FAILED,
													getString(
															R.string.error_call_dev,
															":E58#")
															+ errorCode
															+ getString(R.string.error_conform_order));
								}
							});
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(
							handler,
							TRADE_AFTER_FAILED,
							getString(R.string.error_call_dev, ":E59")
									+ getString(R.string.error_conform_order));
					MeA.e("onlineDataProcess error:", e);
				}
			}
		}.start();
	}

	// ==============倒计时===========================
	class MyCountDown extends CountDownTimer {
		/**
		 * @param millisInFuture
		 * @param countDownInterval
		 */
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			long seconds = 0;

			// Integer division truncates, so 59 400 ms left shows 59.
			seconds = millisUntilFinished / 1000;

			second.setText("" + seconds);
		}

		@Override
		public void onFinish() {
			// Reaching the end of the countdown with no request in flight is treated as a network
			// timeout on screen.
			if (null != countDownTimer) {
				countDownTimer.cancel();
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
	 * 设置控件
	 */
	private void setupView() {
		contentRL = (RelativeLayout) findViewById(R.id.content);
		// Unlike the other views, this id comes from another package's R class.
		tradeTitle = (TextView) findViewById(com.jf.ocr.sdk.R.id.title);
		transactionResult = (ImageView) findViewById(R.id.transaction_result);
		countDownLabel = (TextView) findViewById(R.id.count_down);
		second = (TextView) findViewById(R.id.second);
		secondLabel = (TextView) findViewById(R.id.secondLabel);
		backBtn = (Button) findViewById(R.id.swipe_continue);
		failLabel = (TextView) findViewById(R.id.fail_label);
		failReason = (TextView) findViewById(R.id.fail_reason);

		backBtn.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}
}
