/*
 * Runs one card purchase against the host through a Bluetooth card reader and shows its outcome on
 * this screen. startBusiness checks the network and the reader link, starts a 60-second countdown
 * and sends the purchase on a worker thread. Each result comes back as a message to handler, which
 * runs on the main thread and drives the UI. Host codes C1/C2 pause the sale and open a
 * cardholder-verification screen, whose result (request 144) resumes it through continueTrade and
 * sendVerifyData. On approval, IC cards first hand the host response back to the reader, whose
 * batch or reversal callback then starts signing; other cards go straight to LsyQPSign. The worker
 * thread, the reader callbacks and the handler share fields such as sending, mac, oldMac and
 * responseCode.
 */
package com.rennemex.merchantedition.kdbib.mobile.qpos;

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

import com.dspread.xpos.QPOSService;
import com.rennemex.kdbib.mobile.qpos.QPOSUtil;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessTransImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.business.LsyBusinessIshuaAPITransImpl;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
import com.rennemex.merchantedition.kdbib.mobile.client.frame.BusinessInterface;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvModel;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvTools;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.merchantedition.kdbib.mobile.ui.UILeShouYin;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.TransCardHolderVerify;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.DataContainer;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implements InteractWithPos, and this activity is passed to PosMessageEncoder and
 * PosMessageDecoder, so generateMacWithPos is available to them for MAC work on the reader.
 */
public class LsyQPTrading extends Activity implements View.OnClickListener,InteractWithPos {
	/** 交易超时错误 */
	private static final int TIME_OUT = -200;
	/** 交易成功返回码 */
	private static final int TRADE_SUCCESS = 100;
	/** 交易失败返回码 */
	private static final int TRADE_FAILED = -100;
	/** 交易失败后流程返回码 */
	private static final int TRADE_AFTER_FAILED = -101;
	/** 交易暂停返回码 */
	private static final int TRADE_PAUSE = 50;
	/** 交易继续返回码 */
	private static final int TRADE_CONTINUE = 60;
	/** 银联签名开始标示返回码 */
	private static final int START_SIGN = 300;

	private static final int MAC_ERROR_MSG8583 = -700;// MAC校验失败 8583
	private static final int MAC_ERROR_PHONE = -600;// MAC校验失败 手机数据

	private TextView tradeTitle;
	private ImageView transactionResult;
	private TextView countDownLabel;
	private TextView second;
	private TextView secondLabel;
	private Button swipeContinue;
	private TextView failLabel;
	private TextView failReason;

	private RelativeLayout contentRL;
	/**
	 * Set when a purchase fails, either to the raw host response code or to the hex-decoded errMsg
	 * text; tradeFailedStatus shows it when it is given no message.
	 */
	private String transErrCode;
	private String dateSettlement; // 结算日期
	/**
	 * Filled only by a successful sendVerifyData; beginSignProcess forwards it to the signing
	 * screen and uses it in uniqueSrc.
	 */
	private String retrievalReferenceNumber; // 系统检索号
	/**
	 * Host field 55 data from the latest decoded response; tradeSuccessProcess appends it to the
	 * online result sent to an IC reader.
	 */
	private String ICSystemRelated;
	private MyCountDown mc;
	/**
	 * Last host response code from the 8583 body; startInputData branches on it, so the send must
	 * set it before the TRADE_PAUSE message is handled.
	 */
	private String responseCode = "99"; // 响应码
	/**
	 * TLV source text parsed by makeSignIC55; set by the reader's batch and reversal callbacks.
	 */
	private String TCvalue;
	/**
	 * Field 55 rebuilt for signing; when it is empty, beginSignProcess uses AppContext.field55
	 * instead.
	 */
	private String field55ForSign;
	/**
	 * True while a request is in flight. It blocks the back key and stops the countdown's onFinish
	 * from reporting a timeout; every handler message sets it back to false.
	 */
	private boolean sending = true;
	/** MAC */
	private String mac = null;
	/** MAC临时存放 */
	private String oldMac = null;
	
	/**
	 * Holds verification state across pauses: remeberData and startInputData update it, it goes to
	 * TransCardHolderVerify as an extra, and onActivityResult fills in what the user typed.
	 */
	private DataContainer dataContainer = new DataContainer();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_transaction_layout);
		MeA.i("LsyQPTrading----------onCreate------------");
		// setupView must run before startBusiness, because startBusiness can call
		// tradeFailedStatus at once, and that method writes to these views.
		setupView();
		startBusiness();
		dataContainer = new DataContainer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MeA.i("LsyQPTrading----------onResume------------");
		// The listener is registered again on every resume, so reader callbacks such as MAC
		// results, amount requests and batch data update this screen's fields.
		AppContext.qpos.initListener(initlistener);
	}

	/** 设置界面元素 */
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

		// 设置监听器
		swipeContinue.setOnClickListener(this);
	}

	/** 点击事件 */
	public void onClick(View v) {
		// 继续刷卡
		if (v.getId() == R.id.swipe_continue) {
			// Continue-swipe goes back to the UILeShouYin screen and closes this one, so a new
			// sale starts from a fresh screen.
			startActivity(new Intent(this, UILeShouYin.class));
			finish();
		}
	}
	
	/** 按下键事件分发 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed by returning true, so they do nothing on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			// While a request is in flight, back only shows a toast. Once any result has reached
			// the handler, back returns to UILeShouYin.
			if(sending){
				MeTools.showToast(LsyQPTrading.this, getString(R.string.trading));
			} else {
				startActivity(new Intent(this, UILeShouYin.class));
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 144 is the request code startInputData uses for TransCardHolderVerify. Result 256
		// carries the entered data, 1280 cancels with a message, and 1024 asks for the verify code
		// again.
		if (144 == requestCode) {
			if (256 == resultCode) {				
				// On page 2 only the check code is taken; every other page supplies CVV2, expiry,
				// ID number and phone number.
				if (dataContainer.pageNo == 2) {
					dataContainer.setCheckCode(data.getStringExtra("checkCode"));
				} else {
					dataContainer.setCvv2(data.getStringExtra("cvv2"));
					dataContainer.setValidDate(data.getStringExtra("validDate"));					
					dataContainer.setIDCardNo(data.getStringExtra("IDCardNo"));
					dataContainer.setPhoneNo(data.getStringExtra("phoneNo"));
				}
				UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE);
			} else if(1280 == resultCode){
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.cv_input_t6));
			} else if(1024 == resultCode){
				// The handler's TRADE_CONTINUE case checks arg1 for 1024 and then calls
				// reReqVerifyCode instead of continueTrade.
				UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE, 1024);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/** 发送交易线程 */
	private void sendTradeData() {
		// Runs on the worker thread started by startBusiness. It never touches views and reports
		// every outcome by posting a message to handler.
		ExtendPayBean reqBean = new ExtendPayBean();
		UnionPayBean tradeBean = new UnionPayBean();
		reqBean.setTransType(TransType.PURCHASE);
		tradeBean.setProcessCode("000000");
		tradeBean.setAmount(AppContext.amount);
		tradeBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);

		/** 刷卡方式是  磁条卡 */
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			// Magnetic card: an all-F or empty PIN block means no PIN, giving entry mode 022 with
			// no PIN fields. Any other value sends the PIN with entry mode 021 and security
			// control info.
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)
					|| TextUtils.isEmpty(AppContext.pinBlock)) {
				tradeBean
						.setPosEntryModeCode("022");
			} else {
				tradeBean
						.setPosEntryModeCode("021");
				tradeBean.setPin(AppContext.pinBlock);
				tradeBean
						.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			// For IC cards only the all-F value counts as no PIN; an empty pinBlock takes the PIN
			// branch.
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock))
				tradeBean.setPosEntryModeCode("052");
			else {
				tradeBean.setPosEntryModeCode("051");
				tradeBean.setPosPinCaptureCode("12");
				tradeBean.setPin(AppContext.pinBlock);
				tradeBean.setSecurityControlInfo("2000000000000000");
			}
			// IC sales also carry card number, expiry, card sequence number and the reader's field
			// 55, all stored in AppContext by the earlier card read.
			tradeBean.setPan(AppContext.debitCardNoField2);
			tradeBean.setDateExpiration(AppContext.validity);
			tradeBean.setCardSequenceNumber(AppContext.panSerial);
			tradeBean.setICSystemRelated(AppContext.field55);
			tradeBean.setNetMngInfoCode("000");

			tradeBean.setTerminalAbility("5");
			tradeBean.setCardConditionCode("0");
		}
		tradeBean.setPosConditionCode("00");
		tradeBean.setTrack2(AppContext.track2Data);
		tradeBean.setCardAcceptorTerminalId(AppContext.getLsyTerminalCode());
		MeA.e("AppContext.getLsyStoreCode()-------->"+AppContext.getLsyTerminalCode());
		tradeBean.setCardAcceptorId(AppContext.getLsyStoreCode());
		tradeBean.setCurrencyCode("156");
		tradeBean.setMsgTypeCode("22");
		tradeBean.setBatchNo(AppContext.batchNo);
		tradeBean.setOperator("01 ");
		tradeBean.setCustomField632(AppContext.getLocateData());
		
		reqBean.setUnionPayBean(tradeBean);
		try {
			// Encoding can call back into this activity through InteractWithPos, and
			// generateMacWithPos can block for about 20 s, so this must stay off the main thread.
			byte[] packData = PosMessageEncoder.encoding(reqBean, this);
			RequestTransBean request = new RequestTransBean();
			request.field5 = AppContext.getDevUniqueID();
			request.loginKey = AppContext.getLoginKey();
			request.macKey = AppContext.getMacKey();
			request.operatorCode = AppContext.getOperatorCode();

			BusinessInterface<ResponseTransBean, RequestTransBean> bus = new LsyBusinessIshuaAPITransImpl();
			MeA.e("AppContext.extOrderNo------------->"+AppContext.extOrderNo);
			request.setData(packData ,AppContext.extOrderNo,"B02|LSY");
			// timeTrace first holds the start time and is then replaced by the elapsed time. For
			// example, a start of 1000 ms and an end of 1850 ms leave 850.
			AppContext.timeTrace = System.currentTimeMillis();
			printLog(request);
			ResponseTransBean responseTransBean = bus.send(request);
			AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
			MeA.i("=-=-responseTransBean.responseCode=-=="+responseTransBean.responseCode);
			// There are two layers of codes: responseCode on ResponseTransBean is the transport
			// result, and only "00" there leads to decoding the 8583 body, whose own responseCode
			// decides the sale.
			if ("00".equals(responseTransBean.responseCode)) {
				// 解包消息数据
				UnionPayBean resBean = PosMessageDecoder.decoding(
						responseTransBean.msg8583, this);
				responseCode = resBean.responseCode;
				this.ICSystemRelated = resBean.ICSystemRelated;
				if ("00".equals(responseCode)) {
					AppContext.TXisNeedrf = true;
					MeA.i("=-=-resBean.responseCode=-=="+resBean.responseCode);
					// -------交易成功--------
					AppContext.amount="";
					AppContext.amountForShow="";
					dateSettlement = resBean.getDateSettlement();
					dateSettlement = dateSettlement == null ? "1111"
							: dateSettlement;
					// The retrieval reference number goes to AppContext.externalId, with a fixed
					// fallback when the response has none.
					AppContext.externalId = resBean.getRetrievalReferenceNumber();
					AppContext.externalId = AppContext.externalId == null ? "203671381757"
							: AppContext.externalId;
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else if ("C1".equals(responseCode)
						|| "C2".equals(responseCode)) {
					// 需要持卡人补充验证信息
					UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
				} 
				else {
					// -------交易失败--------
					String errorMsg = "";
					// With no errMsg, the host response code itself becomes transErrCode and is
					// looked up in mEMsgCodeMap for display.
					if (TextUtils.isEmpty((resBean.errMsg))) {
						this.transErrCode = responseCode;
						MeA.i("resBean.errMsg---NULL--"+responseCode);
						errorMsg = AppContext.mEMsgCodeMap
								.getByCode(responseCode, CodeType.TRANS);
						MeA.i("errorMsg--"+errorMsg);
						// 发送失败消息
						UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
								errorMsg);
					} else {
						// errMsg holds hex text. Its decoded string is the key into
						// transErrMsgMap, and when that key is missing, the response-code message
						// from mEMsgCodeMap is used.
						this.transErrCode = MeTools
								.convertHexToString(resBean.errMsg);
						errorMsg = AppContext.transErrMsgMap
								.get(transErrCode);
						if (TextUtils.isEmpty(errorMsg)) {
							errorMsg = AppContext.mEMsgCodeMap
									.getByCode(responseCode, CodeType.TRANS);
						}
						MeA.e("transErrCode---"+transErrCode);
						// 发送失败消息
						UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
								errorMsg);
					}
				}
			} else if ("01"
					.equals(responseTransBean.responseCode)
					|| "02"
							.equals(responseTransBean.responseCode)) {
				MeA.e("Trading-0");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			}else{
				MeA.e("Trading-1");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			MeA.e("Trading-2", e);
			// 发送失败消息
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			MeA.e("Trading-3", e);
			if (1 == e.errorType) {// 手机数据MAC校验错误
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {// 8583数据MAC校验错误
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			MeA.e("Trading-4", e);
			// 发送失败消息
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));
		}
	}
	/**
	 * Hands over to the signing screen. It cancels the countdown so its onFinish cannot update
	 * this screen after it closes, then finishes this activity.
	 */
	private void beginSignProcess() {
		// 直接进入签名环节
		AppContext.updateOrders = true;
		Intent intent = new Intent(this, LsyQPSign.class);
		
		// IC cards pass the rebuilt field 55; when makeSignIC55 produced nothing, the reader's
		// original AppContext.field55 goes instead.
		if ("IC_CARD".equals(AppContext.cardType)) {
			if (TextUtils.isEmpty(field55ForSign)) {
				intent.putExtra("field55ForSign", AppContext.field55);
			} else {
				intent.putExtra("field55ForSign", this.field55ForSign);
			}
		}
		// uniqueSrc is plain concatenation: settlement date "1111" and reference "203671381757"
		// give "1111203671381757".
		intent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
		intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		if (mc != null) {
			mc.cancel();
		}
		this.startActivity(intent);
		this.finish();
	}
	/**
	 * 交易成功流程（IC卡需先把联机处理结果送回POS）
	 */
	private void tradeSuccessProcess() {
		// For IC cards, signing is not started here. The reader answers the online result with
		// onRequestBatchData or onReturnReversalData, and those post START_SIGN.
		if ("IC_CARD".equals(AppContext.cardType)) {
			// 将联机处理结果送回POS
			new Thread() {
				public void run() {
					try {
						AppContext.qpos
								.sendOnlineProcessResult("8A023030"
										+ ICSystemRelated);
					} catch (Exception e) {
						// If the reader call throws, TRADE_AFTER_FAILED shows a device error (E48)
						// in place of signing.
						UIHelper.sendMsgToHandler(
								handler,
								TRADE_AFTER_FAILED,
								getString(R.string.error_call_dev,
										":E48")
										+ getString(R.string.error_conform_order));
					}
				};
			}.start();
		} else {
			beginSignProcess();
		}
	}



	/**
	 * 交易失败流程
	 */
	private void tradeFailedProcess(String error) {
		// IC failures also reset the reader on a background thread; if that reset throws,
		// TRADE_AFTER_FAILED overwrites the shown error with an E51 device message.
		if ("IC_CARD".equals(AppContext.cardType)) {
			// 如果是IC卡，重置设备
			new Thread() {
				public void run() {
					try {
						AppContext.qpos.resetPosStatus();
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(
								handler,
								TRADE_AFTER_FAILED,
								getString(R.string.error_call_dev,
										":E51")
										+ getString(R.string.error_conform_order));
					}
				};
			}.start();
		}
		// The UI switches to the failure state at once, without waiting for the reader reset to
		// finish.
		sending = false;
		tradeFailedStatus(error);
		if (mc != null) {
			mc.cancel();
		}
	}
	/**
	 * 拼装签购获取结果的DE55域的TCValue 含有Tag+Len+value
	 * 
	 * @return 拼装后的55域数据
	 */
	private String makeSignIC55() {
		// Rebuilds field 55 for signing from TCvalue as six tags in fixed order: 9F26, 95, 5F34,
		// 9F36, 82, 9F37. Each gets a fixed length byte, or the tag plus "00" when it is absent.
		String temp = "";
		try {
			StringBuilder field55 = new StringBuilder();
			Map<String, TlvModel> map = TlvTools.builderTlvMap(this.TCvalue);
			// 应用密文（AC）
			TlvModel model = map.get("9F26");
			if (model != null) {
				field55.append("9F2608").append(model.getValue());
			} else {
				field55.append("9F2600");
			}
			// 终端验证结果
			model = map.get("95");
			if (model != null) {
				field55.append("9505").append(model.getValue());
			} else {
				field55.append("9500");
			}
			// 卡片序列号
			model = map.get("5F34");
			// The card sequence number is left-padded with zeros to four hex digits, so "1"
			// becomes "5F34020001".
			String tsi = model == null ? null : model.getValue();
			if (tsi != null) {
				field55.append("5F3402").append(
						ISO8583Utile.StringFillLeftZero(tsi, 4));
			} else {
				field55.append("5F3400");
			}
			// 应用交易计数器
			model = map.get("9F36");
			if (model != null) {
				field55.append("9F3602").append(model.getValue());
			} else {
				field55.append("9F3600");
			}
			// 应用交互特征
			model = map.get("82");
			if (model != null) {
				field55.append("8202").append(model.getValue());
			} else {
				field55.append("8200");
			}
			// 不可预知数
			model = map.get("9F37");
			if (model != null) {
				field55.append("9F3704").append(model.getValue());
			} else {
				field55.append("9F3700");
			}
			temp = field55.toString();
		} catch (Exception e) {
		}
		return temp;
	}

	/** 启动交易 */
	private void startBusiness() {
		MeA.i("LsyQPTrading----------startBusiness------------");
		MeA.e("checkBtLink---------startBusiness"+MeTools.checkBtLink(MeDevizeType.Qpos));
		// 判断网络状况
		if (!MeTools.isNetAvail(this)) {

			tradeFailedStatus(getString(R.string.network_not_connected));
		} else {
			// 判断蓝牙链接
			if (!MeTools.checkBtLink(MeDevizeType.Qpos)) {
				tradeFailedStatus(getString(R.string.device_out));
			} else {
				// A 60 s countdown starts before the send. When it finishes while the worker thread
				// is still waiting, it leaves the timeout to that thread.
				this.mc = new MyCountDown(60000L,
						1000L);
				this.mc.start();
				sending = true;
				// 开启线程发送交易
				new Thread() {
					public void run() {
						try {
							sendTradeData();
						} catch (Exception e) {
							// 发送失败消息
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
									":E45");
						}
					};
				}.start();
			}
		}
	}

	private boolean needSendBaseStationInfo() {
		String lastLocTime = AppContext.getLastLocateTime();
		if ("".equals(lastLocTime)) {
			AppContext.setLastLocateTime(this);
			return true;
		} else { // 一次或多次
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			Date curDate = new Date();
			String str = formatter.format(curDate);
			// 日期不一样
			if (!str.equals(lastLocTime.split(" ")[0])) {
				AppContext.setLastLocateTime(this);
				return true;
			} else {
				Date date12 = null;
				Date date6 = null;
				Date date18 = null;
				Date date = null;
				Date date2 = null;
				SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
				try {
					date12 = dateFormat.parse("12:00:00");
					date6 = dateFormat.parse("06:00:00");
					date18 = dateFormat.parse("18:00:00");
					date = dateFormat.parse(dateFormat
							.format(new Date()));
					date2 = dateFormat.parse(lastLocTime.split(" ")[1]);
				} catch (ParseException e) {
				}
				if(date18.compareTo(date2) == -1){
					return false;
				}
				if(date12.compareTo(date2) == -1){
					if (date18.compareTo(date) == -1) {
						AppContext.setLastLocateTime(this);
						return true;
					}
					return false;
				}
				if(date6.compareTo(date2) == -1){
					if (date12.compareTo(date) == -1) {
						AppContext.setLastLocateTime(this);
						return true;
					}
					return false;
				}
				return false;
			}
		}
	}
	
	/**
	 * Builds a MAC with the reader: the hex input goes through QPOSUtil.ecb and is sent to
	 * calcMacSingleAll, and the reader answers asynchronously through onRequestCalculateMac.
	 */
	@Override
	public String generateMacWithPos(String paramToMac) {
		// 数据转换为16进制
		byte[] calcBytes = QPOSUtil.ecb(MeTools
				.hexString2ByteArray(paramToMac));
		AppContext.qpos
				.calcMacSingleAll(QPOSUtil.byteArray2Hex(calcBytes), 5);
		int i = 0;
		// 等待POS通过回调返回新的MAC
		while (i <= 100) {
			try {
				Thread.sleep(200);
				if (null != oldMac && !oldMac.equals(mac)) {
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}
		return mac;
	}
	/**
	 * 交易失败，刷新Ui 并显示错误消息
	 * 
	 * @param errorMsg
	 *            错误消息
	 */
	private void tradeFailedStatus(String errorMsg) {
		// An empty message falls back to transErrCode, for example "交易失败 ：A1", or to the
		// server-error text when no code is known.
		if (TextUtils.isEmpty(errorMsg)) {
			if (TextUtils.isEmpty(this.transErrCode)) {
				errorMsg = "交易失败 ：" + "server err";
			} else {
				errorMsg = "交易失败 ：" + this.transErrCode;
			}
		}
		// Marks orders for refresh, allows leaving with back and stops the countdown, then
		// switches the views to the failure layout with the continue-swipe button.
		AppContext.updateOrders = true;
		sending = false;
		if (mc != null) {
			mc.cancel();
		}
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
		failReason.setText(errorMsg);
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

	/** 交易超时计时器 */
	class MyCountDown extends CountDownTimer {
		/**
		 * MyCountDown 构造器
		 * 
		 * @param millisInFuture
		 *            总计时时间(毫秒)
		 * @param countDownInterval
		 *            倒计时间隔时间（毫秒）
		 */
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// 显示剩余时间
			long ms = millisUntilFinished / 1000;
			second.setText("" + ms);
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
	/**
	 * Reader callbacks run on the reader's thread and reach the UI only through handler. Most
	 * callbacks are empty; the active ones answer the reader's requests for confirmation, time,
	 * app choice, amount, PIN and server status, and pass on MAC and batch results.
	 */
	private QPOSService.QPOSServiceListener initlistener = new QPOSService.QPOSServiceListener() {

		@Override
		public void onQposIdResult(Hashtable<String, String> posIdTable) {
		}

		@Override
		public void onQposInfoResult(Hashtable<String, String> posInfoData) {
		}

		@Override
		public void onDoTradeResult(QPOSService.DoTradeResult result,
				Hashtable<String, String> decodeData) {
		}

		@Override
		public void onRequestFinalConfirm() {
			// The final confirmation is always accepted without asking the user.
			AppContext.qpos.finalConfirm(true);
		}

		@Override
		public void onRequestOnlineProcess(String tlv) {
		}

		@Override
		public void onRequestTime() {
			// Sends the phone's current local time as a 14-digit yyyyMMddHHmmss string.
			String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss")
					.format(Calendar.getInstance().getTime());
			AppContext.qpos.sendTime(terminalTime);
		}

		@Override
		public void onRequestDisplay(QPOSService.Display displayMsg) {
		}

		@Override
		public void onReturnReversalData(final String tlv) {
			// 没有数据时直接进入签名
			if (QPOSUtil.HexStringToByteArray(tlv) == null) {
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			} else {
				// In the reversal path the rebuilt field 55 is made from AppContext.field55, not
				// from the tlv received here.
				TCvalue = AppContext.field55;
				field55ForSign = makeSignIC55();
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			}
		}

		@Override
		public void onRequestWaitingUser() {
		}

		@Override
		public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
		}

		@Override
		public void onRequestBatchData(final String tlv) {
			// 没有数据时直接进入签名
			if (QPOSUtil.HexStringToByteArray(tlv) == null) {
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			} else {
				// The reader's batch TLV becomes the source for makeSignIC55 before signing is
				// started.
				TCvalue = tlv;
				field55ForSign = makeSignIC55();
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			}
		}

		@Override
		public void onError(QPOSService.Error errorState) {
		}

		@Override
		public void onRequestTransactionLog(String tlv) {
		}

		@Override
		public void onRequestSelectEmvApp(ArrayList<String> appList) {
			// 系统选择应用
			AppContext.qpos.selectEmvApp(0);
		}

		@Override
		public void onRequestSetAmount() {
			// Leading zeros are stripped before the amount goes to the reader: "000000001000"
			// becomes "1000".
			String money = AppContext.amount
					.replaceAll("^(0+)", ""); // 金额
			AppContext.qpos.setAmount(money, "", "156",
					QPOSService.TransactionType.GOODS);
		}

		@Override
		public void onRequestSetPin() {
			// Answers the reader's PIN request with the fixed value "000000".
			AppContext.qpos.sendPin("000000");
		}

		@Override
		public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result) {
		}

		@Override
		public void onGetPosComm(int amount, String orderid, String uuid) {
		}

		@Override
		public void onPinKey_TDES_Result(String arg0) {

		}

		@Override
		public void onReturnCustomConfigResult(boolean isSuccess, String result) {

		}

		@Override
		public void onRequestCalculateMac(String calMac) {
			MeA.e("calMac: " + calMac + ", temp3: "
					+ QPOSUtil.byteArray2Hex(QPOSUtil.bcd2asc(QPOSUtil.HexStringToByteArray(calMac))));
			// Only the first 8 characters are kept; changing oldMac is the signal
			// generateMacWithPos waits for.
			oldMac = calMac.substring(0, 8);
		}

		@Override
		public void onRequestSignatureResult(byte[] arg0) {

		}

		@Override
		public void onReturnBatchSendAPDUResult(
				LinkedHashMap<Integer, String> arg0) {

		}

		@Override
		public void onBluetoothBonded() {

		}

		@Override
		public void onBluetoothBonding() {

		}

		@Override
		public void onBluetoothBondFailed() {

		}

		@Override
		public void onBluetoothBondTimeout() {

		}

		@Override
		public void onGetCardNoResult(String arg0) {

		}

		@Override
		public void onGetInputAmountResult(boolean arg0, String arg1) {

		}

		@Override
		public void onReturnDownloadRsaPublicKey(HashMap<String, String> arg0) {

		}

		@Override
		public void onReturnGetPinResult(Hashtable<String, String> arg0) {

		}

		@Override
		public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {

		}

		@Override
		public void onReturnPowerOffNFCResult(boolean arg0) {

		}

		@Override
		public void onReturnPowerOnNFCResult(boolean arg0, String arg1,
				String arg2, int arg3) {

		}

		@Override
		public void onReturnSetMasterKeyResult(boolean arg0) {

		}

		@Override
		public void onReturnSetSleepTimeResult(boolean arg0) {

		}

		@Override
		public void onReturnApduResult(boolean arg0, String arg1, int arg2) {

		}

		@Override
		public void onReturnPowerOffIccResult(boolean arg0) {

		}

		@Override
		public void onReturnPowerOnIccResult(boolean arg0, String arg1,
				String arg2, int arg3) {

		}

		@Override
		public void onWriteBusinessCardResult(boolean arg0) {

		}

		@Override
		public void onSetParamsResult(boolean arg0, Hashtable<String, Object> arg1) {

		}
		
		@Override
		public void onReadBusinessCardResult(boolean arg0, String arg1) {

		}

		@Override
		public void onLcdShowCustomDisplay(boolean arg0) {

		}

		@Override
		public void onUpdateMasterKeyResult(boolean arg0,
				Hashtable<String, String> arg1) {
		}

		@Override
		public void onEmvICCExceptionData(String arg0) {
			
		}

		@Override
		public void onConfirmAmountResult(boolean arg0) {
			
		}

		@Override
		public void onRequestIsServerConnected() {
			// Always tells the reader the server is connected.
			AppContext.qpos.isServerConnected(true);
		}

		@Override
		public void onRequestQposConnected() {
		}

		@Override
		public void onRequestQposDisconnected() {
		}

		@Override
		public void onCbcMacResult(String result) {

		}

		@Override
		public void onReturniccCashBack(Hashtable<String, String> arg0) {

			
		}

		@Override
		public void onRequestNoQposDetected() {
			
		}

		@Override
		public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult arg0) {

		}
	};
	/**
	 * Process code 170809 makes a 00 answer in sendVerifyData pause again for new input instead of
	 * completing the sale.
	 */
	private void reReqVerifyCode() {
		dataContainer.processCode = "170809";
		continueTrade();
	}
	/**
	 * Repeats startBusiness's network and reader-link checks and its fresh 60 s countdown, but
	 * sends the verification message; exceptions escaping sendVerifyData are reported as E68.
	 */
	private void continueTrade() {
		MeA.e("checkBtLink---------continueTrade"+MeTools.checkBtLink(MeDevizeType.Qpos));
		// 判断网络状况
		if (!MeTools.isNetAvail(LsyQPTrading.this)) {
			tradeFailedStatus(getString(R.string.network_not_connected));
		} else {
			// 判断蓝牙链接
			if (!MeTools.checkBtLink(MeDevizeType.Qpos)) {
				tradeFailedStatus(getString(R.string.device_out));
			} else {
				mc = new MyCountDown(60000L,
						1000L);
				mc.start();
				sending = true;
				new Thread() {
					public void run() {
						try {
							sendVerifyData();
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E68");
						}
					};
				}.start();
			}
		}
	}
	/**
	 * Sends a cardholder-verification message built from the values remeberData saved and the data
	 * the user entered. Its process code is 000909 by default, 000809 after C2, or 170809 when the
	 * code is requested again.
	 */
	private void sendVerifyData() {
		ExtendPayBean reqBean = new ExtendPayBean();
		UnionPayBean tradeBean = new UnionPayBean();
		reqBean.setTransType(TransType.ID_RECOGNIZE);

		tradeBean.setPan(AppContext.debitCardNoField2);
		tradeBean.setProcessCode(dataContainer.processCode);
		tradeBean.setAmount(dataContainer.amount);
		tradeBean.setSystemsTraceAuditNumber(dataContainer.systemsTraceAuditNumber);
		tradeBean.setDateExpiration(AppContext.validity);
		tradeBean.setPosConditionCode("00");
		tradeBean.setRetrievalReferenceNumber(dataContainer.retrievalReferenceNumber);
		tradeBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		tradeBean.setCardAcceptorId(AppContext.getStoreCode());
		// The verification data collected in dataContainer is sent as the cardholder ID-check
		// field.
		tradeBean.setCardholderIDCheck(dataContainer.getTLV51Array());
		tradeBean.setMsgTypeCode("22");
		tradeBean.setBatchNo(dataContainer.batchNo);
		tradeBean.setTerminalAbility("6");
		tradeBean.setCardConditionCode("0");
		tradeBean.setOperator("01 ");
		tradeBean.setCustomField632(AppContext.getLocateData());
		reqBean.setUnionPayBean(tradeBean);
		try {
			byte[] packData = PosMessageEncoder.encoding(reqBean, this);
			RequestTransBean request = new RequestTransBean();
			request.field5 = AppContext.getDevUniqueID();
			request.loginKey = AppContext.getLoginKey();
			request.macKey = AppContext.getMacKey();
			request.operatorCode = AppContext.getOperatorCode();
			request.setData(packData);
			BusinessTransImpl bus = new BusinessTransImpl();
			AppContext.timeTrace = System.currentTimeMillis();
			ResponseTransBean responseTransBean = bus.send(request);
			AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
			if ("00".equals(responseTransBean.responseCode)) {
				// 解包消息数据
				UnionPayBean resBean = PosMessageDecoder.decoding(
						responseTransBean.msg8583, this);
				responseCode = resBean.responseCode;
				this.ICSystemRelated = resBean.ICSystemRelated;
				if ("00".equals(responseCode)) {
					// Under 170809, a 00 only confirms the new code request, so the user is sent
					// back to input; any other process code treats 00 as approval and saves
					// settlement date and reference.
					if ("170809".equals(dataContainer.processCode)) {
						UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
					} else {
						dateSettlement = resBean.getDateSettlement();
						dateSettlement = dateSettlement == null ? "1111"
								: dateSettlement;
						retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
						retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757"
								: retrievalReferenceNumber;
						UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
					}
				} else if ("C2".equals(responseCode) || "C3".equals(responseCode)) {
					// 需要持卡人重新输入验证信息
					UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
				} else {
					String errorMsg = "";
					errorMsg = AppContext.mEMsgCodeMap
							.getByCode(responseCode, CodeType.TRANS);
					// 发送失败消息
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			} else if ("01"
					.equals(responseTransBean.responseCode)
					|| "02"
							.equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			// 发送失败消息
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			if (1 == e.errorType) {// 手机数据MAC校验错误
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {// 8583数据MAC校验错误
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			// 发送失败消息
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));
		}
	}

	/**
	 * Copies amount, batch, reference and trace number from the paused response so sendVerifyData
	 * can repeat them. It resets processCode to 000909, which startInputData may then override.
	 */
	private void remeberData(UnionPayBean resBean) {
		dataContainer.amount = resBean.amount;
		dataContainer.batchNo = resBean.batchNo;
		dataContainer.retrievalReferenceNumber = resBean.retrievalReferenceNumber;
		dataContainer.systemsTraceAuditNumber = resBean.systemsTraceAuditNumber;
		dataContainer.processCode = "000909";
		if (!TextUtils.isEmpty(AppContext.validity)) {
			dataContainer.setValidDate(AppContext.validity);
		}
	}
	private void startInputData(UnionPayBean data) {

		// C1 starts verification from scratch by clearing all field-51 data.
		if ("C1".equals(responseCode)) {
			dataContainer.reset51Data();
		}
		if ("C2".equals(responseCode)) {
			// C2 and C3 record the requested check key in dataContainer; if it is not accepted,
			// the sale fails with E67 and no input screen opens.
			String key = data.getCardholderIDCheck();
			if (!dataContainer.pushInResetKey(key)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
				return;
			}
			// After C2 the next send uses 000809 and the check code is cleared for new entry.
			dataContainer.processCode = "000809";
			dataContainer.setCheckCode("");
		} else if("C3".equals(responseCode)) {//证件类型失败后进入重试页面
			String key = data.getCardholderIDCheck();
			if (!dataContainer.pushInResetKey(key)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
				return;
			}
		} else if ("00".equals(responseCode)) {
			dataContainer.setCheckCode("");
		}
		// The result comes back through onActivityResult with request code 144.
		Intent it = new Intent(this, TransCardHolderVerify.class);
		it.putExtra("dataContainer", dataContainer);
		startActivityForResult(it,
				144);
	}
	/**
	 * Logs operator, device, batch, store, terminal, trace and amount before the purchase is sent.
	 */
	private void printLog(RequestTransBean requestTransBean) {
		StringBuffer buf = new StringBuffer();
		buf.append("requestTransBean.operatorCode:"+requestTransBean.operatorCode);
		buf.append(" requestTransBean.field5 "+requestTransBean.field5);
		buf.append(" .batchNo "+AppContext.batchNo);
		buf.append(" .getStoreCode "+AppContext.getLsyStoreCode());
		buf.append(" .getTerminalCode "+AppContext.getLsyTerminalCode());
		buf.append(" .systemTrackingNumber "+AppContext.systemTrackingNumber);
		buf.append(" .amount "+AppContext.amount);
		MeA.i(buf.toString());
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 置待机标志为false，使界面可以取消交易
			sending = false;
			// 不同的消息进入不同的处理
			switch (msg.what) {
			case TRADE_SUCCESS:
				// 交易成功,并进行交易后的处理
				tradeSuccessProcess();
				break;
			case TRADE_FAILED:
				// 交易失败
				tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
				break;
			case TRADE_AFTER_FAILED:
				// 交易失败后 流程完毕
				tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
				break;
			// The order matters: remeberData sets processCode to 000909 before startInputData can
			// change it to 000809 for C2. This case expects msg.obj to be the decoded
			// UnionPayBean.
			case TRADE_PAUSE:
				tradePause();
				UnionPayBean resBean = (UnionPayBean) msg.obj;
				remeberData(resBean);
				startInputData(resBean);
				break;
			case TRADE_CONTINUE:
				if (msg.arg1 == 1024)
					reReqVerifyCode();
				else
					continueTrade();
				break;
			case TIME_OUT:// 超时错误
				tradeFailedStatus(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				break;
			case MAC_ERROR_PHONE:// MAC手机校验错误
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:// MAC 8583校验错误
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			case START_SIGN:
				// 进入签名
				beginSignProcess();
				break;
			}
		}
	};
	/**
	 * Stops the countdown and shows 0 while the user fills in verification data; continueTrade
	 * starts a new 60 s timer on resume.
	 */
	private void tradePause() {
		AppContext.updateOrders = true;
		sending = false;
		second.setText("0");
		if (mc != null) {
			mc.cancel();
		}
	}
}
