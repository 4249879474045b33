/*
 * Runs one card purchase from start to finish. onCreate binds the countdown label and starts a
 * worker thread that builds an ISO 8583 purchase from the card data held in AppContext, sends it
 * through BusinessKcAccountImol and decodes the reply. The worker reports only by posting integer
 * codes to the Handler, which runs on the main thread. For IC cards, success first hands the
 * host's answer back to the card reader through AppContext.mfapi and then opens MFSign. Every
 * failure opens UIKcSuccessOrFail. The shared `sending` flag blocks the back key and stops the
 * 60-second countdown from closing the screen while a request is pending.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.mf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.merchantedition.kdbib.mobile.MeA;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.merchantedition.kdbib.mobile.client.business.BusinessKcAccountImol;
import com.rennemex.merchantedition.kdbib.mobile.client.core.TimeOutException;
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
import com.rennemex.merchantedition.kdbib.mobile.ui.UIKcSuccessOrFail;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.merchantedition.kdbib.mobile.ui.common.ConsumeScreenVip;
import com.rennemex.merchantedition.kdbib.mobile.utils.MeTools;
import com.rennemex.merchantedition.kdbib.mobile.utils.UIHelper;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.merchantedition.kdbib.mobile.utils.vo.MeDevizeType;
import com.rennemex.kdbib.mobile.widget.ContactDialog;
import com.dornenex.pos.listener.CalcMacListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.dornenex.pos.listener.PBOCStopListener;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * 交易处理控制
 */
public class MFKcTrading extends Activity implements View.OnClickListener,InteractWithPos {

	/**
	 * 交易成功
	 */
	private static final int TRADE_SUCCESS = 100;
	
	/**
	 * 交易失败
	 */
	private static final int TRADE_FAILED = -100;
	
	/**
	 * 交易表单状态为失败错误
	 */
	private static final int TRADE_AFTER_FAILED = -101;
	
	/**
	 * 交易超时
	 */
	private static final int TIME_OUT = -200;

	/**
	 * 手机串号不匹配
	 */
	private static final int MAC_ERROR_PHONE = -600;
	
	/**
	 * 返回报文8583mac验证
	 */
	private static final int MAC_ERROR_MSG8583 = -700;
	
	/**
	 * Posted once the reader's online processing ends, whether it worked or not; it leads to
	 * beginSignProcess.
	 */
	private static final int START_SIGN = 300;
	
	/**
	 * Host response code taken from the decoded reply. It starts as "99", which is not "00", so
	 * the IC failure path passes the reader a non-approval code even when no reply was decoded.
	 */
	private String responseCode = "99";
	/**
	 * IC data from the host reply, passed back to the card reader in tradeSuccessProcess.
	 */
	private String ICSystemRelated;
	private MyCountDown mc;
	private TextView second;
	/**
	 * True from the start of a request until the Handler receives any message. onKeyDown and
	 * MyCountDown.onFinish read it.
	 */
	private boolean sending = true;
	/**
	 * Combined with retrievalReferenceNumber into the "uniqueSrc" extra sent to MFSign.
	 */
	private String dateSettlement;
	private String retrievalReferenceNumber;
	/**
	 * Hex form of the IC data returned by the reader's online processing; makeSignIC55 parses it.
	 */
	private String TCvalue;
	/**
	 * Stays null or empty when the reader returned no data or makeSignIC55 failed;
	 * beginSignProcess then uses AppContext.field55 instead.
	 */
	private String field55ForSign;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_transaction_layout);
		// setupView must run first, because the timer started in startBusiness writes to `second`
		// on every tick.
		setupView();
		startBusiness();
	}

	/**
	 * 发送交易数据
	 */
	private void startBusiness() {
		// A missing network or device link goes straight to the failure screen, and the timer is
		// never started.
		if (MeTools.isNetAvail(this)) {
			//检测设备
			if (MeTools.checkBtLink(MeDevizeType.MF)) {
				//启动倒计时
				mc = new MyCountDown(60000, 1000);
				mc.start();
				sending = true;
				// The network call runs off the main thread. Its result comes back only through
				// Handler messages.
				new Thread() {
					@Override
					public void run() {
						try {
							sendTradeData();
						} catch (Exception e) {
							// sendTradeData catches Exception inside its own try block. This catch
							// therefore only sees errors raised while the request bean is being
							// filled in, before that block.
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED,":E45");
						}
					}
				}.start();
				
			} else {
				tradeFailedStatus(getString(R.string.device_out));
			}
		}else {
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	/**
	 * 发送交易数据
	 */
	private void sendTradeData(){
		//报文封装对象
		ExtendPayBean payBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();
		payBean.setTransType(TransType.PURCHASE);
		unionPayBean.setProcessCode("000000");
		unionPayBean.setAmount(AppContext.amount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		
		// acquire by conditions of IC
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("022");
			} else {
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
				
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("052");
			} else {
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
			// Only IC cards carry PAN, expiry, card sequence number and field 55. Every card type
			// carries track 2, which is set below.
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setDateExpiration(AppContext.validity);
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);
			unionPayBean.setICSystemRelated(AppContext.field55);
			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
		}

		unionPayBean.setPosConditionCode("00");
		unionPayBean.setTrack2(AppContext.track2Data);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setCurrencyCode("156");
		unionPayBean.setMsgTypeCode("22");
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setOperator("01 ");
		// 基站信息
		unionPayBean.setCustomField632(AppContext.getLocateData());
		payBean.setUnionPayBean(unionPayBean);
		try {
			// 报文封装
			byte[] singPackage = PosMessageEncoder.encoding(payBean,this);
			// 封装请求报文待发送对象
			RequestTransBean rtb = new RequestTransBean();
			rtb.field5 = AppContext.getDevUniqueID(); //设备唯一标识
			rtb.loginKey = AppContext.getLoginKey(); // 登录密钥
			rtb.macKey = AppContext.getMacKey(); // MAC密钥
			rtb.operatorCode = AppContext.getOperatorCode();//操作员编号
			//设置发到后台的信息
			rtb.setData(singPackage);//封装报文数据
			BusinessKcAccountImol bi = new BusinessKcAccountImol();
			//记录发送交易的开始时间
			AppContext.timeTrace = System.currentTimeMillis();
			//发送并获取服务器返回结果
			ResponseTransBean rsb = bi.send(rtb);
			// 交易耗时
			AppContext.timeTrace = System.currentTimeMillis()
					- AppContext.timeTrace;
			// The outer code is the platform's answer. Only "00" means a usable 8583 reply exists,
			// and retData.responseCode then holds the host's own result.
			String receiverCode = rsb.responseCode;
			if ("00".equals(receiverCode)) {
				UnionPayBean retData = PosMessageDecoder.decoding(rsb.msg8583,this);
				//获取卡操作状态
				responseCode = retData.responseCode;
				ICSystemRelated = retData.ICSystemRelated;
				if ("00".equals(responseCode)) {
					// 保存关账所需的返回参数信息
					dateSettlement = retData.getDateSettlement();
					// Null values are replaced with fixed defaults, so the "uniqueSrc"
					// concatenation never contains the text "null".
					dateSettlement = (dateSettlement == null ? "1111"
							: dateSettlement);
					retrievalReferenceNumber = retData
							.getRetrievalReferenceNumber();
					retrievalReferenceNumber = (retrievalReferenceNumber == null ? "203671381757"
							: retrievalReferenceNumber);
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					// Any host code other than "00" is turned into a message through mEMsgCodeMap
					// with CodeType.TRANS and sent as the TRADE_FAILED payload.
					String errorMsg = AppContext.mEMsgCodeMap.getByCode(
							responseCode, CodeType.TRANS);
					MeA.i("debug-98 errorMsg:"+errorMsg);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED,errorMsg);
				}
			} else if ("01".equals(receiverCode)
					|| "02".equals(receiverCode)) {
				MeA.e("Trading-0");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_phone_mac));
			} else {
				MeA.e("Trading-1");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
				MeA.e("Trading-2", e);
			// A timeout and a MAC check failure get their own codes, so the Handler can choose the
			// matching error text.
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
				MeA.e("Trading-3", e);
			// errorType 1 is reported as a phone MAC mismatch. Any other errorType is reported as
			// a failed MAC check on the 8583 reply.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			MeA.e("Trading-4", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_other_code));
		}
	}

	/**
	 * The Handler is created with the activity on the main thread, so handleMessage runs there. It
	 * clears `sending` before dispatching, so the back key and the countdown treat the request as
	 * finished.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			MFKcTrading.this.sending = false;
			switch (msg.what) {
			case TRADE_SUCCESS:
				tradeSuccessProcess();
				break;
			case TRADE_FAILED:
				// A null payload becomes an empty error message.
				tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
				break;
			case TRADE_AFTER_FAILED:
				tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
				break;
			case TIME_OUT:
				tradeFailedStatus(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
				break;
			case MAC_ERROR_PHONE:
				tradeFailedStatus(getString(R.string.error_trade,getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedStatus(getString(R.string.error_trade,getString(R.string.error_msg_8583_mac)));
				break;
			case START_SIGN:
				beginSignProcess();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 执行签购请求
	 */
	private void beginSignProcess() {

		// Flags the order list for refresh before moving to the signing screen.
		AppContext.updateOrders = true;
		Intent intent = new Intent(this, MFSign.class);//启动签购打印
		// IC卡情况下，若未合成签购用的55域，则用默认的
		if ("IC_CARD".equals(AppContext.cardType)) {
			// For IC cards, the field 55 built from the reader's result is preferred, with
			// AppContext.field55 as the fallback.
			if (TextUtils.isEmpty(field55ForSign)) {
				intent.putExtra("field55ForSign", AppContext.field55);
			} else {
				intent.putExtra("field55ForSign", field55ForSign);
			}
		}
		intent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
		intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		// The timer is cancelled before leaving, so onFinish cannot act on a finished activity.
		if (mc != null) {
			mc.cancel();
		}
		intent.putExtra("activity_flag", "kc");
		startActivity(intent);
		finish();
	}

	/**
	 * 交易成功
	 */
	private void tradeSuccessProcess() {
		// For IC cards, the host's response code and IC data must go back to the reader before
		// signing. This runs on a new thread, and any exception there posts TRADE_AFTER_FAILED.
		// Magnetic cards go straight to signing.
		if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread() {
				@Override
				public void run() {
					try {
						PBOCOnlineData data = new PBOCOnlineData();
						data.setAuthRespCode(responseCode);
						data.setOnlineData(ICSystemRelated);
						MeA.i("responseCode:"+responseCode+"ICSystemRelated:"+ICSystemRelated);
						// 处理返回报文，并获取签购用的55域
						onlineProcessSucc(data);
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
								getString(R.string.error_call_dev,":E48")
										+ getString(R.string.error_conform_order));
					}
				}
			}.start();

		}
		/**
		 * 调用签购 打印
		 */
		else {
			beginSignProcess();
		}
	}

	/**
	 * 执行处理联机失败
	 */
	private void tradeFailedProcess(String errMsg) {
		// For IC cards, the failed response code is passed to the reader on a background thread.
		// The success callback is empty, so only reader errors post TRADE_AFTER_FAILED.
		if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread() {
				@Override
				public void run() {
					try {
						PBOCOnlineData data = new PBOCOnlineData();
						MeA.e("-=-=-=-=-=-=error:"+responseCode);
						data.setAuthRespCode(responseCode);
						AppContext.mfapi.MfonlineDataProcess(data,
								new PBOCOnlineDataProcessListener() {
									public void onPBOCOnlineDataProcess(
											OnlineDataProcessResult result) {

									}

									public void onError(int errorCode, String errorMsg) {
										MeA.i("arg1++++++=="+errorMsg);
										UIHelper.sendMsgToHandler(handler,
												TRADE_AFTER_FAILED,
												getString(R.string.error_call_dev,":E50#") + errorCode
														+ getString(R.string.error_conform_order));

									}
								});
					} catch (Exception e) {
						MeA.e("onlineDataProcess error:",e);
						UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
								getString(R.string.error_call_dev,":E51")
								+ getString(R.string.error_conform_order));
					}
				}
			}.start();
		}
		// The failure screen opens at once and does not wait for the reader thread started above.
		sending = false;
		tradeFailedStatus(errMsg);
		if (mc != null) {
			mc.cancel();
		}
	}

	/**
	 * 处理联机返回数据，并获取签购需要的55域
	 * @param data 联机返回数据
	 */
	private void onlineProcessSucc(PBOCOnlineData data) {

		// Every outcome ends in START_SIGN: a reader error, empty IC data, or a reader stop that
		// succeeds or fails. When data is present, it is stored as hex and turned into
		// field55ForSign before the reader is stopped.
		AppContext.mfapi.MfonlineDataProcess(data,
				new PBOCOnlineDataProcessListener() {
					public void onPBOCOnlineDataProcess(
							OnlineDataProcessResult result) {
						byte[] icData = result.getICCardData();
						if (icData == null) {
							UIHelper.sendMsgToHandler(handler, START_SIGN);
						} else {
							TCvalue = ISO8583Utile.bytesToHexString(icData);
							field55ForSign = makeSignIC55();
							AppContext.mfapi
									.MfPBOCStop(new PBOCStopListener() {

										public void onPBOCStopSuccess() {
											UIHelper.sendMsgToHandler(handler,
													START_SIGN);
										}

										public void onError(int errorCode,
												String errorMsg) {
											UIHelper.sendMsgToHandler(handler,
													START_SIGN);
										}
									});
						}
					}

					public void onError(int errorCode, String errorMsg) {
						UIHelper.sendMsgToHandler(handler, START_SIGN);
					}
				});
	}

	/**
	 * 合成签购用的信息
	 */
	private String makeSignIC55() {
		// Builds a hex TLV string from selected tags of TCvalue in a fixed order: 9F26, 95, 4F,
		// 5F34, 9B, 9F36, 82, 9F37, 50. A missing tag throws inside the try block, and the method
		// then returns "", because the result is only assigned after every tag is appended.
		String field55ForSign = "";
		//处理TC域
		try {
			Map<String, TlvModel> tlvMap = null;
			StringBuilder stringBuilder = new StringBuilder();
			
			// Most tags below use a fixed length byte (08, 05, 02, 04). Only 4F and 50 compute
			// their lengths.
			tlvMap = TlvTools.builderTlvMap(TCvalue);
			TlvModel iccData;
			iccData = tlvMap.get("9F26");
			stringBuilder.append("9F2608").append(iccData.getValue());

			iccData = tlvMap.get("95");
			stringBuilder.append("9505").append(iccData.getValue());

			iccData = tlvMap.get("4F");
			// The string value's bytes are hex-encoded, and the length written is the hex count of
			// those characters. For example, a 16-character value gives 32 hex characters, and
			// Integer.toHexString(32) writes "20".
			String aidString = ISO8583Utile.bytesToHexString(iccData.getValue().getBytes());
			stringBuilder.append("4F")
            .append(ISO8583Utile.StringFillLeftZero(Integer.toHexString(aidString.length()).toUpperCase(), 2))
                        .append(aidString);

			/* 5F34 */
			iccData = tlvMap.get("5F34");
			String pan7bytes = iccData.getValue();
			// 5F34 is declared as 2 bytes, so its value goes through StringFillLeftZero with width
			// 4, which is four hex digits.
			stringBuilder.append("5F3402").append(
					ISO8583Utile.StringFillLeftZero(pan7bytes, 4));

			/* 9B */
			iccData = tlvMap.get("9B");
			stringBuilder.append("9B02").append(iccData.getValue());

			/* 9F36 */
			iccData = tlvMap.get("9F36");
			stringBuilder.append("9F3602").append(iccData.getValue());

			/* 82 */
			iccData = tlvMap.get("82");
			stringBuilder.append("8202").append(iccData.getValue());

			/* 9F37 */
			iccData = tlvMap.get("9F37");
			stringBuilder.append("9F3704").append(iccData.getValue());
			/* 50 */
			iccData = tlvMap.get("50");
			String data50value = iccData.getValue();
			int len50 = data50value.length();
            // Hex characters are converted to bytes, rounding an odd count up. For example, 16
            // characters give 8 and write "08"; 26 give 13, which is "D" padded to "0D"; 17 give
            // 9, written "09".
            int cardLableLen = (len50 % 2 == 0)?(len50 / 2):(len50 / 2 + 1);
			String cardLabelLengthStr = Integer.toHexString(cardLableLen).toUpperCase();
			cardLabelLengthStr = ISO8583Utile.StringFillLeftZero(cardLabelLengthStr, 2);
			stringBuilder.append("50")
                            .append(cardLabelLengthStr)
                            .append(data50value);
			
			field55ForSign = stringBuilder.toString();
		} catch (Exception e) {
			MeA.e("TC value error data:"+TCvalue);
		}
		MeA.i("field55 for sign:"+field55ForSign);
		return field55ForSign;
	}
		
	/**
	 * Decides whether location data is due. Two cases record the current time and return true: no
	 * stored time yet, or a stored time from a different day ("yyyy-MM-dd HH:mm:ss", split on the
	 * space).
	 */
	private boolean needSendBaseStationInfo() {
		String sendTime = AppContext.getLastLocateTime();
		MeA.i("field63 sendTime:"+sendTime);
		if("".equals(sendTime)){
			// 未记录，也就是第一次交易
			AppContext.setLastLocateTime(this);
			MeA.i("no send time saved! sending..");
			return true;
		}
		//记录不同天，也要发
		SimpleDateFormat sdfLastDay = new SimpleDateFormat("yyyy-MM-dd", Locale.US);;
		String currentDay = sdfLastDay.format(new Date());
		String lastDay = sendTime.split(" ")[0];
		if(!currentDay.equals(lastDay)){
			// 记录不是当天
			AppContext.setLastLocateTime(this);
			MeA.i("no current day! sending..");
			return true;
		}
		// 若是同一天的记录，分三种情况
		SimpleDateFormat sdfLastTime = new SimpleDateFormat("HH:mm:ss", Locale.US);
		Date lastTime = null;
		SimpleDateFormat sdfcurrentTime = new SimpleDateFormat("HH:mm:ss", Locale.US);
		Date currentTime = null;
		Date max = null;
		Date middle = null;
		Date min = null;
		try {
			lastTime = sdfLastTime.parse(sendTime.split(" ")[1]);  
			currentTime = sdfcurrentTime.parse(sdfcurrentTime.format(new Date())); 
			max = sdfcurrentTime.parse("18:00:00");
			middle = sdfcurrentTime.parse("12:00:00");  
			min = sdfcurrentTime.parse("06:00:00");
			
		} catch (ParseException e) {
			MeA.e("Trading-6", e);
		}
		// On the same day, the rule is as follows. A last send after 18:00 never sends again. A
		// send after 12:00 sends again once now is past 18:00, and a send after 06:00 sends again
		// once now is past 12:00. For example, last 13:00 and now 19:00 gives true, while last
		// 13:00 and now 17:00 gives false. A last send at exactly 18:00:00 falls into the
		// 12:00–18:00 case.
		if (max.compareTo(lastTime) == -1) {
			MeA.i("send time > 18:00!");
			return false;
		} else if (middle.compareTo(lastTime) == -1) {
			if (max.compareTo(currentTime) == -1) {
				AppContext.setLastLocateTime(this);
				MeA.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
				return true;
			}else{
				MeA.i("send time 12:00 - 18:00 and now time < 18:00");
				return false;
			}
		} else if (min.compareTo(lastTime) == -1) {
			if (middle.compareTo(currentTime) == -1) {
				AppContext.setLastLocateTime(this);
				MeA.i("send time 06:00 - 12:00 and now time > 12:00  sending..");
				return true;
			}else{
				MeA.i("send time 06:00 - 12:00 and now time < 12:00");
				return false;
			}
		} else{
			// 06:00 之前的记录不发
			return false;
		}
	}

	@Override
	public String generateMacWithPos(String terminalKey) {
		// The key hex is padded with sixteen "0" characters, converted to bytes and given to the
		// device. The callback stores its result in oldMac asynchronously.
		String data = terminalKey + "0000000000000000";
		AppContext.mfapi.MfcalculateMac(MeTools.hexString2ByteArray(data),new CalcMacListener() {
			
			public void onError(int errorCode, String errorMsg) {
			}
			
			public void onCalcMacSucc(byte[] mac) {
				try {
					oldMac = new String(mac, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
					// this won't happen
				}
			}
		});
		// 轮询等待设备返回新的MAC
		int i = 0;
		// Polls every 200 ms, up to 101 times (about 20 s), until oldMac differs from the
		// previously returned mac. An interrupt skips the i++, so it does not count against the
		// limit. Because onError does nothing, a failure or timeout returns the previous mac,
		// which is null on the first call.
		while(i <= 100){
			try {
				Thread.sleep(200);
				if(oldMac != null && !oldMac.equals(mac)){
					mac = oldMac;
					break;
				}
			} catch (InterruptedException e) {
				continue;
			}
			i++;
		}
		return mac;
	}
	
	private String mac = null;
	private String oldMac = null;

	/**
	 * 交易表单状态为失败，跳转到交易结果页
	 */
	private void tradeFailedStatus(String errMsg) {
		// The common exit for every failure: it flags an order refresh, stops the timer and opens
		// the result page with state "fail" and the message.
		AppContext.updateOrders = true;// 标记需要刷新订单

		sending = false;
		if (mc != null) {
			mc.cancel();
		}
		Intent toIssueResult = new Intent(this, UIKcSuccessOrFail.class);
		toIssueResult.putExtra("state", "fail");
		toIssueResult.putExtra("errMsg", errMsg);
		startActivity(toIssueResult);
		finish();

	}

	private TextView countDown;

	/**
	 * 设置控件
	 */
	private void setupView(){
		second = (TextView) findViewById(R.id.second);
	}

	@Override
	public void onClick(View v) {
	switch (v.getId()) {
		// A VIP flag of "S" or "Y" opens the VIP consume screen with its content extra; any other
		// value opens the normal one.
		case R.id.swipe_continue:// 继续刷卡
			//是否是VIP超市
			if ("S".equals(AppContext.getVipFlag()) || "Y".equals(AppContext.getVipFlag())) {
				Intent intent = new Intent(this, ConsumeScreenVip.class);
				intent.putExtra("content",AppContext.getVipContent());
				startActivity(intent);
			}else{
				Intent intent = new Intent(this, ConsumeScreen.class);
				startActivity(intent);
			}
			finish();
			break;
		case R.id.contact:// 联系客服
			ContactDialog cd = new ContactDialog(this, R.style.check_device_dialog);
			cd.show();
			break;
	}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Volume keys are swallowed.
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				return true;
			case KeyEvent.KEYCODE_VOLUME_UP:
				return true;
			case KeyEvent.KEYCODE_BACK:
				// While a request is pending, back only shows a toast. Otherwise it returns to the
				// same consume screen that swipe_continue opens.
				if (sending) {
					MeTools.showToast(MFKcTrading.this,getString(R.string.trading));
				}else {
					//是否是VIP超市
					if ("S".equals(AppContext.getVipFlag()) || "Y".equals(AppContext.getVipFlag())) {
						Intent intent = new Intent(this, ConsumeScreenVip.class);
						intent.putExtra("content",AppContext.getVipContent());
						startActivity(intent);
					}else{
						Intent intent = new Intent(MFKcTrading.this,
								ConsumeScreen.class);
						startActivity(intent);
					}
					finish();
				}
				return true;
			}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// The Handler field is cleared when the activity is destroyed.
		handler = null;
		super.onDestroy();
	}

	class MyCountDown extends CountDownTimer {
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished){
            // Integer division drops the fraction, so 59 500 ms shows "59".
            long seconds = millisUntilFinished /1000;
            second.setText(seconds+"");

        }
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
			// This is reached only when no result arrived. It reports the same timeout text as a
			// network TIME_OUT.
			tradeFailedStatus(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
        }
    }   
}
