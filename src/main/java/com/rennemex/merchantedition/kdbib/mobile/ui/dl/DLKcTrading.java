/*
 * Runs one card purchase against the host and then sends the user to a signature screen or a
 * failure screen. onCreate checks the network and the Bluetooth card-reader link, then starts a
 * 60-second on-screen countdown. sendTradeData runs on a background thread: it builds an ISO 8583
 * request from values held in AppContext, sends it, decodes the reply and posts a result code to
 * handler. handleMessage runs on the main thread; each message clears sending and stops the
 * countdown before choosing the next step. For IC cards, the host reply is passed back to the
 * reader through AppContext.dlController before signing, and the reader's reply is reshaped into
 * the field 55 string handed to the sign screen. generateMacWithPos implements InteractWithPos by
 * asking the same reader for a MAC and polling until one arrives.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui.dl;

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

import com.zaldalia.p27.lib.lefu.CalcMacListener;
import com.zaldalia.p27.lib.lefu.OnlineDataProcessResult;
import com.zaldalia.p27.lib.lefu.PBOCOnlineData;
import com.zaldalia.p27.lib.lefu.PBOCOnlineDataProcessListener;
import com.zaldalia.p27.lib.util.DCCharUtils;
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
import com.rennemex.merchantedition.kdbib.mobile.iso8583.utils.BerTlvEncoder;
import com.rennemex.merchantedition.kdbib.mobile.iso8583.utils.BerTlvObject;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class DLKcTrading extends Activity implements View.OnClickListener, InteractWithPos {
	/**
	 * Field 55 data decoded from the host reply; on success it is passed to the reader as the
	 * online data.
	 */
	private String ICSystemRelated;
	/**
	 * Message codes posted to handler; handleMessage maps each one to signing, the reader's online
	 * step or a failure screen.
	 */
	private static final int TIME_OUT = -200;
	private static final int MAC_ERROR_PHONE = -600;
	private static final int MAC_ERROR_MSG8583 = -700;
	private static final int TRADE_FAILED = -100;
	private static final int TRADE_SUCCESS = 100;
	private static final int TRADE_AFTER_FAILED = -101;
	private static final int START_SIGN = 300;
	private TextView second;
	/**
	 * Stays "99" until a host reply is decoded, so the failure path can hand the reader a response
	 * code even when no reply was parsed.
	 */
	private String responseCode = "99";
	/**
	 * True while the request is in flight; it blocks the back key and stops the countdown's
	 * onFinish from opening the failure screen.
	 */
	private boolean sending = true;
	private String retrievalReferenceNumber;
	/**
	 * Field 55 rebuilt from the reader's ICC data by makeSignIC55; empty or null means the sign
	 * screen gets AppContext.field55 instead.
	 */
	private String field55ForSign;
	private String dateSettlement;
	/**
	 * Hex TLV string returned by the reader after online processing; makeSignIC55 parses it.
	 */
	private String TCvalue;
	/**
	 * Last MAC value accepted by generateMacWithPos; a new reader result must differ from it to
	 * count as fresh.
	 */
	private String mac = null;
	/**
	 * Latest MAC written by the reader callback, which may run on another thread than the polling
	 * loop.
	 */
	private String oldMac = null;
	/**
	 * Volatile because the reader's error callback sets it while generateMacWithPos reads it in
	 * its sleep loop.
	 */
	private volatile boolean macFailed = false;

	private TextView countDown;
	private MyCountDown mc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_transaction_layout);
		setupView();
		startBusiness();
	}

	/**
	 * The countdown and the background thread start only when both the network and the reader link
	 * checks pass; otherwise the failure screen opens at once with the matching message.
	 */
	private void startBusiness(){
		if (MeTools.isNetAvail(this)){
			if (MeTools.checkBtLink(MeDevizeType.DL)) {
				mc = new MyCountDown(60*1000, 1000);
				mc.start();
				sending = true;
				
				// The request runs off the main thread because the send call and the MAC polling
				// in generateMacWithPos both block.
				new Thread() {
					public void run() {
						try {
							sendTradeData();
						} catch (Exception e) {
							// Catches anything thrown outside sendTradeData's own try, such as an
							// error while filling the request beans, and reports it with the
							// ":E45" code.
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
						}
					}
				}.start();
			} else {
				tradeFailedStatus(getString(R.string.device_out));
			}
		}else{
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}
	
	/**
	 * Fills an UnionPayBean from AppContext, encodes it, sends it and turns every outcome into
	 * exactly one handler message. Host approval needs both the transport response code and the
	 * decoded ISO response code to be "00".
	 */
	private void sendTradeData(){
			ExtendPayBean extendBean = new ExtendPayBean();
			
			UnionPayBean unionBean = new UnionPayBean();
			extendBean.setTransType(TransType.PURCHASE);
			unionBean.setProcessCode("000000");
			unionBean.setAmount(AppContext.amount);
			unionBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			String posEntryModeCode="000";
			
			// The entry mode depends on the card type and on whether the PIN block equals the
			// all-F string; in that case no PIN or security control info is set. Any other card
			// type keeps only the common fields set below.
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {//刷卡
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					posEntryModeCode="022";
					unionBean.setPosEntryModeCode(posEntryModeCode);
				}
				else {
					posEntryModeCode="021";
					unionBean.setPosEntryModeCode(posEntryModeCode);
					unionBean.setPin(AppContext.pinBlock);
					String posEquipmentCapacity = "2";
					String cardCaptureCapacity = "0";
					String pinCaptureCapacity = "0";
					// Concatenates to 16 characters: "2" + "000000" + "0" + "00" + "0" + "00000"
					// gives "2000000000000000".
					String securityControlInfo = posEquipmentCapacity + "000000" + cardCaptureCapacity + "00" + pinCaptureCapacity + "00000";
					unionBean.setSecurityControlInfo(securityControlInfo);
				}
			} else if ("IC_CARD".equals(AppContext.cardType)) {// ic卡
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					posEntryModeCode="052";
					unionBean.setPosEntryModeCode(posEntryModeCode);
				}
				else {
					posEntryModeCode="051";
					unionBean.setPosEntryModeCode(posEntryModeCode);
					unionBean.setPosPinCaptureCode("12");
					unionBean.setPin(AppContext.pinBlock);
					String posEquipmentCapacity = "2";
					String cardCaptureCapacity = "0";
					String pinCaptureCapacity = "0";
					String securityControlInfo = posEquipmentCapacity + "000000" + cardCaptureCapacity + "00" + pinCaptureCapacity + "00000";
					unionBean.setSecurityControlInfo(securityControlInfo);
				}
				// PAN, expiry, card sequence number and field 55 are set only for IC cards; a
				// magnetic card sends only the common fields, including track 2.
				unionBean.setPan(AppContext.debitCardNoField2);
				
				unionBean.setDateExpiration(AppContext.validity);
				String cardSequenceNumber = AppContext.panSerial;
				unionBean.setCardSequenceNumber(cardSequenceNumber);// 带芯的卡必须输入
				
				unionBean.setICSystemRelated(AppContext.field55);
				
				unionBean.setNetMngInfoCode("000");
				unionBean.setTerminalAbility("5");
				unionBean.setCardConditionCode("0");
				
			}
			unionBean.setPosConditionCode("00");
			
			String track = AppContext.track2Data;
			unionBean.setTrack2(track);
			
			String posID = AppContext.getTerminalCode();
			unionBean.setCardAcceptorTerminalId(posID);
			unionBean.setCardAcceptorId(AppContext.getStoreCode());

			//货币代码：156
			unionBean.setCurrencyCode("156");

			
			MeA.i("VIP标识----" + AppContext.getVipFlag());
			// Flag "S" or "Y" is sent as a single BER-TLV under tag DF42, whose value is that
			// one-letter string's bytes, hex-encoded into the cardholder ID check field; any other
			// flag leaves the field unset.
			if (TextUtils.equals("S", AppContext.getVipFlag())) {
				BerTlvObject s1 = new BerTlvObject("DF42", "S".getBytes());
				BerTlvObject[] tlvs = { s1 };
				BerTlvEncoder encoder = new BerTlvEncoder();
				unionBean.setCardholderIDCheck(ISO8583Utile.bytesToHexString(encoder.encode(tlvs)));
			} else if (TextUtils.equals("Y", AppContext.getVipFlag())) {
				BerTlvObject s1 = new BerTlvObject("DF42", "Y".getBytes());
				BerTlvObject[] tlvs = { s1 };
				BerTlvEncoder encoder = new BerTlvEncoder();
				unionBean.setCardholderIDCheck(ISO8583Utile.bytesToHexString(encoder.encode(tlvs)));
			}
			
			unionBean.setMsgTypeCode("22");
			unionBean.setBatchNo(AppContext.batchNo);

			// 操作员号
			unionBean.setOperator("01 ");

			String mfBase64 = AppContext.getLocateData();
			unionBean.setCustomField632(mfBase64);

			extendBean.setUnionPayBean(unionBean);

			try {
				// The activity is passed to the encoder as its InteractWithPos callback, which
				// generateMacWithPos implements.
				byte[] data = PosMessageEncoder.encoding(extendBean, this);
				RequestTransBean request = new RequestTransBean();
				String cid = AppContext.getDevUniqueID();
				request.field5 = cid;
				request.loginKey = AppContext.getLoginKey();
				request.macKey = AppContext.getMacKey();
				request.operatorCode = AppContext.getOperatorCode();
				request.setData(data);

				BusinessKcAccountImol business = new BusinessKcAccountImol();
				// timeTrace first holds the start time and is then replaced by the elapsed
				// milliseconds; a start of 1000 and an end of 1750 leave 750.
				AppContext.timeTrace = System.currentTimeMillis();
				ResponseTransBean response = business.send(request);
				AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;

				if ("00".equals(response.responseCode)) {
					UnionPayBean signData = PosMessageDecoder.decoding(response.msg8583, this);
					responseCode = signData.responseCode;
					ICSystemRelated = signData.ICSystemRelated;
					if ("00".equals(responseCode)) {
						dateSettlement = signData.getDateSettlement();
						// A fixed value replaces a missing settlement date so the uniqueSrc extra
						// built in beginSignProcess never contains the text "null".
						if (null == dateSettlement) {
							dateSettlement = "1111";
						}

						retrievalReferenceNumber = signData.getRetrievalReferenceNumber();
						if (null == retrievalReferenceNumber) {
							retrievalReferenceNumber = "203671381757";
						}
						UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
					} else {
						// A host decline is turned into a message through the code map, using the
						// decoded response code.
						String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
						MeA.i("debug-98 errorMsg:" + errorMsg);
						UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
					}
				} else if ("01".equals(response.responseCode) || "02".equals(response.responseCode)) {
					MeA.e("Trading-0");
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));// 手机请求返回mac错误
				} else {
					MeA.e("Trading-1");
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
				}
			} catch (TimeOutException e) {
				MeA.e("Trading-2", e);
				UIHelper.sendMsgToHandler(handler, TIME_OUT);
			} catch (MacCheckException e) {
				MeA.e("Trading-3", e);
				int type = e.errorType;
				if (1 == type) {
					UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
				} else {
					UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
				}
			} catch (Exception e) {
				MeA.e("Trading-4", e);
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every result ends the in-flight state and stops the countdown first, so a late timer
			// finish cannot override the chosen outcome.
			sending = false;
			if (null != mc) {
				mc.cancel();
			}
			switch (msg.what) {
			case START_SIGN:
				beginSignProcess();
				break;
			case TRADE_SUCCESS:// 交易成功
				tradeSuccessProcess();
				break;
			case TRADE_FAILED:// 交易失败
				// TRADE_FAILED still goes through the reader's online step for IC cards, while
				// TRADE_AFTER_FAILED goes straight to the failure screen.
				tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
				break;
			case TRADE_AFTER_FAILED:// 交易失败
				tradeFailedStatus(null == msg.obj ? "" : (String) msg.obj);
				break;
			case TIME_OUT:
				tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
				break;
			case MAC_ERROR_PHONE:
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * IC cards hand the host response code and field 55 to the reader before signing; magnetic
	 * cards go straight to the sign screen.
	 */
	private void tradeSuccessProcess(){
			if("IC_CARD".equals(AppContext.cardType)){
				try {
					PBOCOnlineData pbocOnlineData = new PBOCOnlineData();
					pbocOnlineData.authRespCode = responseCode;
					pbocOnlineData.onlineData = ICSystemRelated;
					onlineProcessSucc(pbocOnlineData);
				} catch (Exception e) {
					// If starting the reader step throws, signing still goes ahead, and the sign
					// screen then uses AppContext.field55.
					UIHelper.sendMsgToHandler(handler, START_SIGN);
				}
			}else{
				beginSignProcess();
			}
	}
	
	/**
	 * 联机数据处理
	 * @param pbocOnlineData
	 */
	private void onlineProcessSucc(PBOCOnlineData pbocOnlineData){
		// The reader answers through callbacks, so the result is posted back to handler rather
		// than handled inline.
		AppContext.dlController.onlineDataProcess(pbocOnlineData,new PBOCOnlineDataProcessListener() {
			@Override
			public void onPBOCOnlineDataProcess(OnlineDataProcessResult data) {
				String tlvs = data.getICCardData();
				// Without ICC data the trade is reported as failed after host approval, with the
				// ":E531" code and a prompt to check the order.
				if(null == tlvs){
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,getString(R.string.error_call_dev, ":E531") + getString(R.string.error_conform_order));
					return;
				} 
				TCvalue = tlvs;
				// The TC value must be stored before makeSignIC55 runs, because that method reads
				// the field rather than taking a parameter.
				field55ForSign = makeSignIC55();//签名要用到
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			}
			
			@Override
			public void onError(int errCode, String errMessage) {
				// A reader error does not block signing; the sign screen then falls back to
				// AppContext.field55.
				UIHelper.sendMsgToHandler(handler, START_SIGN);
			}

		});
	}
	
	private void beginSignProcess() {
		// Both this path and tradeFailedStatus set updateOrders after a trade attempt.
		AppContext.updateOrders = true;
		Intent intent = new Intent(this, DLSign.class);
		if ("IC_CARD".equals(AppContext.cardType)) {
			// fall back to the request's field55 when no sign data was built
			if (TextUtils.isEmpty(field55ForSign)) {
				intent.putExtra("field55ForSign", AppContext.field55);
			} else {
				intent.putExtra("field55ForSign", field55ForSign);
			}
		}
		// uniqueSrc joins the settlement date and the retrieval reference number; for example
		// "0412" and "123456789012" give "0412123456789012".
		intent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
		intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);

		// Stopping the timer here keeps its onFinish from opening the failure screen once the sign
		// screen is up.
		if (null != mc) {
			mc.cancel();
		}
		intent.putExtra("activity_flag", "kc");
		startActivity(intent);
		finish();
	}
	
	/**
	 * For IC cards the reader is told the decline code without any online data; the failure screen
	 * is opened right after, without waiting for the reader's callback.
	 */
	private void tradeFailedProcess(String errMsg){
		if("IC_CARD".equals(AppContext.cardType)){
			try {
				PBOCOnlineData pbocOnlineData = new PBOCOnlineData();
				MeA.e("-=-=-=-=-=-=error+++:"+responseCode);
				pbocOnlineData.authRespCode = responseCode;
				AppContext.dlController.onlineDataProcess(pbocOnlineData,new PBOCOnlineDataProcessListener() {

					@Override
					public void onPBOCOnlineDataProcess(OnlineDataProcessResult data) {}

					@Override
					public void onError(int errCode, String errMessage) {					
						// Only reader errors are reported; a normal completion callback does
						// nothing because the failure screen is already open.
						UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,getString(R.string.error_call_dev, ":E50#") + errCode + getString(R.string.error_conform_order));
					}

				});
			} catch (Exception e) {
				MeA.e("onlineDataProcess error:", e);
				UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,"" + getString(R.string.error_call_dev, ":E51") + getString(R.string.error_conform_order));
			}
		}
		sending = false;
		tradeFailedStatus(errMsg);
		if(null != mc){
			mc.cancel();
		}
	}
	
	/**
	 * IC卡签名时用的field55
	 */
	private String makeSignIC55() {
		String field = "";
		
		try {
			StringBuilder str = new StringBuilder();
			if (null == TCvalue) {
				return "";
			}

			// The map is keyed by tag hex text, for example "9F26", and values are read back as
			// hex strings.
			Map<String, TlvModel> map = TlvTools.builderTlvMap(TCvalue);

			TlvModel data = map.get("9F26");// 9F26是卡中生成的密文
			if (null != data) {
				// Lengths for most tags are fixed literals, not measured from the value, so "08"
				// is written before whatever 9F26 holds.
				str.append("9F2608");
				str.append(data.getValue());
			} else {
				str.append("9F2600");
			}

			TlvModel tvrModel = map.get("95");// TVR
			if (null != tvrModel) {
				str.append("9505");
				str.append(tvrModel.getValue());
			} else {
				str.append("9500");
			}

			TlvModel aidModel = map.get("4F");// 应用ID
			if (null != aidModel) {
				// The AID value string's characters are hex-encoded and the length is the hex of
				// that result's character count. For example, value "A0" becomes "4130", and its
				// length 4 is written as "04".
				String aid = ISO8583Utile.bytesToHexString(aidModel.getValue().getBytes());
				String aidLen = ISO8583Utile.StringFillLeftZero(Integer.toHexString(aid.length()).toUpperCase(), 2);
				str.append("4F");
				str.append(aidLen);
				str.append(aid);
			} else {
				str.append("4F00");
			}

			String cardSerialNum = map.get("5F34") == null ? null : map.get("5F34").getValue();
			if (null != cardSerialNum) {
				str.append("5F3402");
				// The card sequence number is left-padded to four characters, so "1" becomes
				// "0001".
				str.append(ISO8583Utile.StringFillLeftZero(cardSerialNum, 4));
			} else {
				str.append("5F3400");
			}

			String asam = map.get("9B") == null ? null : map.get("9B").getValue();
			if (null != asam) {
				str.append("9B02");
				str.append(asam);
			} else {
				str.append("9B00");
			}

			TlvModel atcModel = map.get("9F36");
			if (null != atcModel) {
				str.append("9F3602");
				str.append(atcModel.getValue());
			} else {
				str.append("9F3600");
			}

			TlvModel aipModel = map.get("82");
			if (null != aipModel) {
				str.append("8202");
				str.append(aipModel.getValue());
			} else {
				str.append("8200");
			}

			TlvModel unpredictableNumber = map.get("9F37");
			if (null != unpredictableNumber) {
				str.append("9F3704");
				str.append(unpredictableNumber.getValue());
			} else {
				str.append("9F3700");
			}

			TlvModel firstLastName = map.get("50");
			if (null != firstLastName) {
				String value = firstLastName.getValue();
				// The length byte is the hex value length divided by two, rounded up. For example,
				// 13 characters give 7, written "07", and 20 characters give 10, written "0A".
				int len = value.length();
				String lengthH = null;
				if (len % 2 == 0) {
					lengthH = Integer.toHexString(len / 2).toUpperCase();
				} else {
					lengthH = Integer.toHexString(len / 2 + 1).toUpperCase();
				}
				
				lengthH = ISO8583Utile.StringFillLeftZero(lengthH, 2);
				
				str.append("50");
				str.append(lengthH);
				str.append(value);
			} else {
				str.append("5000");
			}
			field = str.toString();
		} catch (Exception e) {
			MeA.e("TC value error data:"+ TCvalue);
		}
		MeA.i("field55 for sign:" + field);
		return field;
	}

	/**
	 * 判断是否需要发送基站信息到后台 主要避免一天内多次重复发送
	 * 
	 * @return true 需要发送 false 不需要发送
	 */
	private boolean needSendBaseStationInfo() {

		String sendTimeFast = AppContext.getLastLocateTime();
		MeA.i("field63 sendTime:" + sendTimeFast);

		if ("".equals(sendTimeFast)) {
			AppContext.setLastLocateTime(this);
			MeA.i("no send time saved! sending..");
			return true;
		}

		SimpleDateFormat simpleFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String fromDateString = simpleFormatter.format(new Date());
		String fromSendTime = sendTimeFast.split(" ")[0];

		if (!fromDateString.equals(fromSendTime)) {
			AppContext.setLastLocateTime(this);
			MeA.i("no current day! sending..");
			return true;
		}

		Date sendTime = null;
		Date nowTime = null;
		Date date6 = null;
		Date date12 = null;
		Date date18 = null;
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.US);
		try {
			sendTime = format.parse(sendTimeFast.split(" ")[1]);
			nowTime = format.parse(format.format(new Date()));
			date18 = format.parse("18:00:00");
			date12 = format.parse("12:00:00");
			date6 = format.parse("06:00:00");
		} catch (ParseException e) {
			MeA.e("Trading-6", e);
		}

		if (date18.compareTo(sendTime) == -1) {
			MeA.i("send time > 18:00!");
			return false;
		}

		if (date12.compareTo(sendTime) == -1) {
			if (date18.compareTo(nowTime) == -1) {
				AppContext.setLastLocateTime(this);
				MeA.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
				return true;
			}
			MeA.i("send time 12:00 - 18:00 and now time < 18:00");
			return false;
		}

		if (date6.compareTo(sendTime) == -1) {
			if (date12.compareTo(nowTime) == -1) {
				AppContext.setLastLocateTime(this);
				MeA.i("send time 06:00 - 12:00 and now time > 12:00  sending..");
				return true;
			}
			MeA.i("send time 06:00 - 12:00 and now time < 12:00");
			return false;
		}
		return false;
	}

	@Override
	public String generateMacWithPos(String macSource) {
		// Sixteen "0" hex digits are appended to the source before conversion; for example
		// "1234ABCD" becomes the 24-digit string "1234ABCD0000000000000000".
		byte[] macSrcBitmap = MeTools.hexString2ByteArray(macSource + "0000000000000000");
		// Reset before each request so an error from an earlier call does not end this one at
		// once.
		macFailed = false;
		AppContext.dlController.calculateMac(macSrcBitmap, new CalcMacListener() {
			@Override
			public void onError(int errCode, String errMessage) {
				MeA.i("计算mac失败:" + errCode + "," + errMessage);
				macFailed = true;
			}

			@Override
			public void onCalcMacSucc(byte[] macData16){
				oldMac = DCCharUtils.showResult16Str(macData16);
				MeA.i("get mac:" + oldMac);
			}
		});
		MeA.i("++++++++++++++++++ macXORSource MFTrading ------->  " + macSource + "  oldMac -----> " + oldMac);
		int i = 0;
		// poll until the device delivers a new mac
		while (i <= 100) {
			try {
				Thread.sleep(200);
				if (macFailed) {
					// A reader error ends the wait at once with null.
					return null;
				}
				// A result equal to the last accepted MAC is treated as not yet delivered, so each
				// call waits for a value that differs from the previous one.
				if (null != oldMac && !oldMac.equals(mac)) {
					mac = oldMac;
				} else {
					i++;
					continue;
				}
			} catch (InterruptedException e) {
				// An interrupt skips that pass without counting it toward the limit.
				continue;
			}
			break;
		}
		return mac;
	}

	/**
	 * Common end point for every failure: it marks orders for update, clears sending, opens the
	 * result screen in the "fail" state with the message, and closes this screen.
	 */
	private void tradeFailedStatus(String errMsg) {
		AppContext.updateOrders = true;
		sending = false;
		Intent intent = new Intent(this, UIKcSuccessOrFail.class);
		intent.putExtra("state", "fail");
		intent.putExtra("errMsg", errMsg);
		startActivity(intent);
		finish();
	}

	private void setupView() {
		second = (TextView) findViewById(R.id.second);
	}

	@Override
	public void onClick(View v) {
		// Both buttons leave this screen; the continue button returns to the VIP or normal entry
		// screen depending on the same flag used in the request.
		switch (v.getId()) {
		case R.id.contact:
			ContactDialog contact = new ContactDialog(this, R.style.check_device_dialog);
			contact.show();
			break;
		case R.id.swipe_continue:
			if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
				Intent intent = new Intent(this, ConsumeScreenVip.class);
				intent.putExtra("content", AppContext.getVipContent());
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, ConsumeScreen.class);
				startActivity(intent);
			}

			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed so they have no effect on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back is refused with a toast while a request is in flight; otherwise it returns to
			// the entry screen chosen by the VIP flag.
			if (sending) {
				MeTools.showToast(DLKcTrading.this, getString(R.string.trading));
			} else {
				if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
					Intent intent = new Intent(this, ConsumeScreenVip.class);
					intent.putExtra("content", AppContext.getVipContent());
					startActivity(intent);
				} else {
					Intent intent = new Intent(this, ConsumeScreen.class);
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
		handler = null;
		super.onDestroy();
	}

	/**
	 * Counts down 60 seconds in one-second steps, started in startBusiness.
	 */
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the fraction, so 45,900 ms remaining shows "45".
			long seconds = millisUntilFinished / 1000;
			second.setText("" + seconds);
		}

		@Override
		public void onFinish() {
			second.setText("0");
			if (null != mc) {
				mc.cancel();
			}
			// While the request is still in flight the screen stays open, so a late host answer
			// still reaches the handler and the network timeout reports any failure.
			if (sending) {
				return;
			}
			tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}
	}
}
