/*
 * Runs one credit-card repayment charge for a swiped magnetic-stripe or IC card and shows its
 * result on screen. onCreate builds the views and, when the network is up, starts a 60-second
 * countdown and a worker thread. That thread packs the card data held in AppContext into an 8583
 * message, sends it through BusinessCCPBImpl and reports the outcome to the main-thread handler by
 * message code. For IC cards the handler then passes the host's answer code back to the card
 * reader on another thread. The shared `sending` flag keeps the back key blocked and the countdown
 * from showing a timeout while the request is in flight.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.landi;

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
import com.rennemex.merchantedition.kdbib.mobile.ui.common.CCPBInputAmount;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.CCPBMain;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.landicorp.mpos.reader.BasicReaderListeners;

import java.io.UnsupportedEncodingException;

/**
 * 刷卡还款交易（IC，磁条）
 */
public class LDCCPBTrading extends Activity implements View.OnClickListener, InteractWithPos {

	/**
	 * 交易进行中的布局
	 */
	private RelativeLayout payBackingLayout;

	/**
	 * 显示下次刷卡按钮
	 */
	private RelativeLayout paybackResultLayout;

	/**
	 * 显示倒计时秒数
	 */
	private TextView countDown;

	/**
	 * 显示充值结果
	 */
	private TextView transactionResult;

	/**
	 * 是否发送交易请求
	 */
	private boolean sending = true;

	/**
	 * Message codes that the worker threads post to the handler. TRADE_AFTER_FAILED only shows the
	 * failure text, so a reader error after the trade does not start another reader call.
	 */
	private static final int TRADE_FAILED = -1;
	private static final int TIME_OUT = -2;
	private static final int MAC_ERROR_PHONE = -6;
	private static final int MAC_ERROR_MSG8583 = -7;
	private static final int TRADE_AFTER_FAILED = -101;
	private static final int TRADE_SUCCESS = 0;

	/**
	 * 倒计时
	 */
	private MyCountDown mc;

	// 手机端生成的mac
	private String mac = null;

	/**
	 * Holds the last value returned by the reader's MAC callback. generateMacWithPos compares it
	 * with `mac` to tell when a new result has arrived.
	 */
	private String oldMac = null; // pos端生成的mac值
	
	// 返回码
	private String responseCode = "99";

	/**
	 * Runs on the thread that created it, which is the main thread in onCreate. It is the only
	 * path by which worker results reach the views. Every message clears `sending` and marks the
	 * AppContext repayment data and history for refresh before any view changes.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			sending = false;
			//进入刷卡mpos界面，更新AppContext中数据，以及历史流水数据
			AppContext.needUpdatePayBackData = true;
			AppContext.whichCardNo = AppContext.creditCardNoField48;// 刷了哪张卡
			AppContext.needUpdatePayBackHistory = true;
			switch (msg.what) {
			case TRADE_FAILED:
				// A null payload becomes "", so the failure text is formatted with an empty reason
				// rather than the word "null".
				String message = (String) (msg.obj == null ? "" : msg.obj);
				tradeFailedStatus(message);
				// For IC cards this also reports `responseCode` to the reader. After a timeout
				// that is still the initial "99", because no reply was decoded.
				tradeAfterProcess();
				break;
			case TIME_OUT:
				// 超时的情况下显示交易失败
				tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
				tradeAfterProcess();
				break;
			case MAC_ERROR_PHONE:
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
				tradeAfterProcess();
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				tradeAfterProcess();
				break;
			case TRADE_AFTER_FAILED:
				String afterFailedMsg = (String) (msg.obj == null ? "" : msg.obj);
				tradeFailedStatus(afterFailedMsg);
				break;
			case TRADE_SUCCESS:
				// The reader call starts on its own thread before the success view is drawn. If it
				// fails later, a TRADE_AFTER_FAILED message replaces this success text with the
				// failure text.
				tradeAfterProcess();

				tradeSuccessStatus();

				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_ccpb_transaction_layout);
		setupView();
		// Runs in onCreate, so a recreated activity sends the trade again.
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
	 * With no network, the failure is shown at once and neither the timer nor the worker thread is
	 * started.
	 */
	private void startBusiness() {
		// 判断网络是否连接
		if (MeTools.isNetAvail(this)) {
			// 启动一个秒表
			mc = new MyCountDown(60 * 1000, 1000);
			mc.start();

			// 网络正常，则进行交易数据的传递
			new Thread() {
				@Override
				public void run() {
					// The network call is made off the main thread. All UI changes go back through
					// the handler.
					sendTradeData();
				}
			}.start();
		} else {
			sending = false;
			// 网络未连接，则显示错误信息
			tradeFailedStatus(getString(R.string.network_not_connected));
		}

	}

	/**
	 * 8583交易的发送方法
	 */
	private void sendTradeData() {
		// Collects the 8583 fields, encodes them, sends them and maps the outcome to one handler
		// message. Each exception type is caught here, so every path that reaches the send posts a
		// message.
		try {
			UnionPayBean unionPayBean = new UnionPayBean();
			// 1、判断是磁条卡还是IC卡
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {// 磁条卡

				// When the pin block equals this all-F value, no PIN, PIN capture code or security
				// control field is added. Only the entry mode differs.
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					unionPayBean.setPosEntryModeCode("022");
				} else {
					unionPayBean.setPosEntryModeCode("021");
					unionPayBean.setPin(AppContext.pinBlock); // 加密的银行卡的密码
					unionPayBean.setSecurityControlInfo("1000000000000000");
				}
			} else if ("IC_CARD".equals(AppContext.cardType)) {// IC卡
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					unionPayBean.setPosEntryModeCode("052");
				} else {
					unionPayBean.setPosEntryModeCode("051");
					unionPayBean.setPosPinCaptureCode("12"); // 有效pin最大长度12
					unionPayBean.setPin(AppContext.pinBlock); // 加密的银行卡的密码
					unionPayBean.setSecurityControlInfo("1000000000000000");
				}

				// Only the IC branch sends expiry, PAN sequence number and field 55. A magnetic
				// card sends just its entry mode and PIN fields.
				unionPayBean.setDateExpiration(AppContext.validity);// 卡有效期
				unionPayBean.setCardSequenceNumber(AppContext.panSerial);
																			// PAN序列号
				unionPayBean.setICSystemRelated(AppContext.field55);// IC卡系统相关数据

				unionPayBean.setNetMngInfoCode("000");
				unionPayBean.setTerminalAbility("5");
				unionPayBean.setCardConditionCode("0");
			}

			// 2、交易时有别的其他数据
			// 1>交易金额：元为单位，小数点后面两位
			unionPayBean.setAmount(AppContext.amount);
			// 2>设置n6为系统跟踪号
			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			// 3>服务点条件代码
			unionPayBean.setPosConditionCode("00");
			// 4>2磁道的所有数据
			unionPayBean.setTrack2(AppContext.track2Data);
			// 5>终端号
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			// 6>商户号
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
			// 7>field48：由于交易的类型也在该属性字段中，所以该属性字段必须设置为
			// 刷卡交易必送的标识
			unionPayBean.setAdditionalData48(AppContext.creditCardNoField48);
			// 8>货币代码
			unionPayBean.setCurrencyCode("156");
			// 9>处理代码
			unionPayBean.setProcessCode("003000");
			// 10>消息类型
			unionPayBean.setMsgTypeCode("22");
			// 11>批次号
			unionPayBean.setBatchNo(AppContext.batchNo);
			// 12>大行信用卡还款时设置原批次号字段
			if(AppContext.isBigBankCCPB){
				// The original-batch-number field is sent only for this repayment type, and is
				// filled from idNoForCCPB.
				unionPayBean.setSourceBatchNo(AppContext.idNoForCCPB);
			}
			// 生成8583数据包
			ExtendPayBean extendPayBean = new ExtendPayBean();
			extendPayBean.setUnionPayBean(unionPayBean);
			extendPayBean.setTransType(TransType.CREDIT_CARD_PAY);
			// The encoder is given this activity as its InteractWithPos, so it can reach
			// generateMacWithPos.
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
			MeA.i("sendData length:" + sendData.length);

			// 交易请求数据
			RequestTransBean request = new RequestTransBean();
			request.field5 = AppContext.getDevUniqueID();
			request.loginKey = AppContext.getLoginKey();
			request.macKey = AppContext.getMacKey();
			request.operatorCode = AppContext.getOperatorCode();
			request.setData(sendData);
			// 发送到交易服务器，获取数据
			MeA.i("ccpb trading send..");
			ResponseTransBean response = new BusinessCCPBImpl().send(request);
			// This is the gateway's own code. Only "00" means a usable 8583 reply is present.
			// Codes 01 and 02 are mac errors, and 10 is a timeout. Any other code is reported as
			// a generic failure.
			if ("00".equals(response.responseCode)) {
				// 8583报文解析
				UnionPayBean unionPayBeanRespone = PosMessageDecoder.decoding(response.msg8583, this);
				// 返回码
				responseCode = unionPayBeanRespone.getResponseCode();
				// A host code other than "00" is looked up in the CCPB code table, and the
				// resulting text becomes the failure reason.
				if ("00".equals(unionPayBeanRespone.getResponseCode())) {
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);// 交易成功
				} else {
					// 查找错误码
					String errorCodeResponse = AppContext.mEMsgCodeMap.getByCode(
							unionPayBeanRespone.getResponseCode(), CodeType.CCPB);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorCodeResponse);
				}
			} else if ("01".equals(response.responseCode)
					|| "02".equals(response.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			} else if ("10".equals(response.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
			} else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			MeA.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			MeA.e("Trading failed-2", e);
			// The exception's errorType chooses the message: 1 selects the phone-side MAC text,
			// and any other value the 8583 MAC text.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			MeA.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}

	private void tradeAfterProcess() {
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}
	}

	/**
	 * 将交易返回码送回IC卡设备做联机数据处理
	 */
	private void processIcCard() {
		// The reader call runs on its own thread, off the main thread that invoked it. Its errors
		// come back as TRADE_AFTER_FAILED.
		new Thread() {
			@Override
			public void run() {
				try {
					PBOCOnlineData pbocOnlineData = new PBOCOnlineData();
					// Sends the host's 8583 answer code as the authorisation response. Example:
					// host code "05" is sent as the bytes of "05".
					pbocOnlineData.setAuthRespCode(MeTools.getBytes(responseCode));
					MeA.i("ccpbtrading, responseCode:" + responseCode);
					AppContext.landiMPOS.onlineDataProcess(pbocOnlineData, new PBOCOnlineDataProcessListener() {

						@Override
						public void onPBOCOnlineDataProcess(OnlineDataProcessResult onlineDataProcessResult) {
							// do nothing
						}

						@Override
						public void onError(int code, String msg) {
							// The reader's error code is placed between the E58 prefix text and
							// the order-check text, so the user sees which reader call failed.
							UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev,":E58#")
									+ code + getString(R.string.error_conform_order));
						}
					});
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev,":E59#")
							+ getString(R.string.error_conform_order));
					MeA.e("onlineDataProcess error:", e);
				}
			}
		}.start();
	}

	/**
	 * Stops the countdown so that onFinish cannot later replace the success text with a timeout.
	 */
	private void tradeSuccessStatus() {
		sending = false;
		if (mc != null) {
			mc.cancel();
		}
		payBackingLayout.setVisibility(RelativeLayout.INVISIBLE);// 显示交易结果
		paybackResultLayout.setVisibility(RelativeLayout.VISIBLE);
		transactionResult.setText(R.string.ccpb_pay_result_ok);
		transactionResult.setTextColor(getResources().getColor(R.color.login_orange));
		transactionResult.setBackgroundResource(R.drawable.traded_success_bg);
	}

	private void tradeFailedStatus(String message) {
		sending = false;
		if (mc != null) {
			mc.cancel();
		}
		payBackingLayout.setVisibility(RelativeLayout.INVISIBLE);// 显示交易结果
		paybackResultLayout.setVisibility(RelativeLayout.VISIBLE);
		// Null or empty becomes "" before it is put into the failure format string.
		message = TextUtils.isEmpty(message) ? "" : message;
		String result = getString(R.string.ccpb_pay_result_failed, message);
		transactionResult.setText(result);
		transactionResult.setTextColor(getResources().getColor(R.color.black));
		transactionResult.setBackgroundResource(R.drawable.check_blank_bg);
	}

	/**
	 * Both buttons open the next screen, reset the M35 reader and then close this one. The only
	 * difference is the target screen.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 显示继续刷卡页面
		case R.id.swipe_continue:
			startActivity(new Intent(this, CCPBInputAmount.class));
			// 重置设备
			MeTools.resetDevice(MeDevizeType.M35);
			finish();
			break;
		// 断开连接，并且跳转到主页
		case R.id.result_back:
			Intent backIntent = new Intent(this, CCPBMain.class);
			startActivity(backIntent);
			// 重置设备
			MeTools.resetDevice(MeDevizeType.M35);
			finish();
			break;

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed so they have no effect on this screen.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}else if (KeyEvent.KEYCODE_BACK == keyCode) {
			// `sending` starts true, so back is refused from creation until a result, a no-network
			// failure or an interrupted MAC wait clears it.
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
	 * 刷卡交易界面的倒计时
	 * 
	 * @see android.os.CountDownTimer
	 */
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division rounds down. For example, 59 500 ms left shows "59".
			long leftTime = millisUntilFinished / 1000;
			countDown.setText("" + leftTime);
		}

		@Override
		public void onFinish() {
			countDown.setText("0");
			// mc is the outer field, which is this timer when it was started by startBusiness.
			if (null != mc) {
				mc.cancel();
			}
			// While the request is still in flight the screen stays open, so a late host answer
			// still reaches the handler and the network timeout reports any failure.
			if (sending) {
				return;
			}
			// Reached only when `sending` is already false. The failure text is the same as for a
			// network timeout.
			tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}

	}

	/**
	 * 由pos设备计算mac，轮询等待结果
	 */
	@Override
	public String generateMacWithPos(String data_mac) {
		// Appends 16 hex zeros, which is 8 zero bytes after conversion, to the data before the
		// reader computes the MAC.
		data_mac += "0000000000000000";
		AppContext.landiMPOS.calculateMac(MeTools.hexString2ByteArray(data_mac), new BasicReaderListeners.CalcMacListener() {

			@Override
			public void onError(int code, String msg) {
				MeA.i("计算mac失败:" + code + "," + msg);
			}

			// 获得mac的key
			@Override
			public void onCalcMacSucc(byte[] mac) {
				try {
					// This runs on the reader's callback thread while the loop below polls the
					// field.
					oldMac = new String(mac, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
					// ignore
				}
				MeA.i("get mac:" + oldMac);
			}
		});

		// 等待直到拿到calcMacMck数据值
		int count = 0;
		// Polls every 200 ms for at most 101 rounds, about 20.2 s. It stops as soon as oldMac is
		// set and differs from the previous `mac`.
		while (count <= 100) {
			try {
				Thread.sleep(200);
				MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
				// oldMac is never reset, so a value left from an earlier call counts as "new" only
				// if it differs from `mac`. If the reader never answers, the method returns the
				// previous `mac`, or null on the first call.
				if (oldMac == null) {
					count++;
				} else if (oldMac.equals(mac)) {
					count++;
				} else {
					mac = oldMac;
					break;
				}
			} catch (InterruptedException e) {
				// An interrupt does not end the wait. The loop continues, but `sending` is
				// cleared, which unblocks the back key.
				sending = false;
			}

		}
		MeA.i("generate mac: " + mac);
		return mac;
	}

	@Override
	protected void onDestroy() {
		// Drops this activity's handler, so worker threads that finish later no longer refer to
		// it.
		handler = null;
		super.onDestroy();
	}

}
