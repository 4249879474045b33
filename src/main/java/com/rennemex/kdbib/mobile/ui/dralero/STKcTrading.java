/*
 * Runs one card purchase from start to finish and shows its countdown. After the network and
 * reader-link checks pass, a 60-second timer starts and a worker thread builds an ISO 8583
 * purchase from card data held in AppContext, encodes it, sends it and decodes the reply. The
 * worker reports each outcome by posting a result code to handler, which runs on the main thread,
 * stops the timer, and opens either the signing screen or the failure screen. For IC cards an
 * approved trade first runs a second PBOC step on the reader, and a declined one ends the reader
 * session. The sending flag, shared by the worker, the timer and the back key, keeps the screen
 * open while a request may still be in flight.
 */
package com.rennemex.kdbib.mobile.ui.dralero;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dralero.xysmpos.MPOSControllerCallback;
import com.dralero.mpos.util.StringUtil;
import com.rennemex.kdbib.AppConfig2;
import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.base.BasicActivity;
import com.rennemex.kdbib.mobile.client.bean.request.RequestTransBean;
import com.rennemex.kdbib.mobile.client.bean.response.ResponseTransBean;
import com.rennemex.kdbib.mobile.client.business.BusinessKcAccountImol;
import com.rennemex.kdbib.mobile.client.core1.TimeOutException;
import com.rennemex.kdbib.mobile.iso8583.ExtendPayBean;
import com.rennemex.kdbib.mobile.iso8583.InteractWithPos;
import com.rennemex.kdbib.mobile.iso8583.PosMessageDecoder;
import com.rennemex.kdbib.mobile.iso8583.PosMessageEncoder;
import com.rennemex.kdbib.mobile.iso8583.UnionPayBean;
import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;
import com.rennemex.kdbib.mobile.iso8583.utils.MacCheckException;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvModel;
import com.rennemex.kdbib.mobile.iso8583.utils.TlvTools;
import com.rennemex.kdbib.mobile.iso8583.utils.TransType;
import com.rennemex.kdbib.mobile.ui.UIKcSuccessOrFail;
import com.rennemex.kdbib.mobile.ui.common.ConsumeScreen;
import com.rennemex.kdbib.mobile.utils.Tools;
import com.rennemex.kdbib.mobile.utils.UIHelper;
import com.rennemex.kdbib.mobile.utils.vo.CodeType;
import com.rennemex.kdbib.mobile.utils.vo.DevizeType;
import com.rennemex.kdbib.mobile.widget.ContactDialog;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * 
 * @ClassName: STKcTrading 
 * @Description: 刷卡交易 
 *
 */
public class STKcTrading extends BasicActivity implements View.OnClickListener, InteractWithPos {

	/**
	 * Starts at "99" until a decoded reply overwrites it. startSecondPBOC sends this value to the
	 * reader, so it must hold the host's code before the success path runs.
	 */
	private String responseCode = "99";
	private String dateSettlement; // 清算日期  
	private String retrievalReferenceNumber; // 系统检索参考号
	/**
	 * Cleared by every handler message and by tradeFailedStatus. The back key and the countdown's
	 * onFinish read it to decide whether the screen may be left.
	 */
	private boolean sending = true;
	/**
	 * Chip data returned by the host, kept as a hex string. startSecondPBOC turns it into bytes
	 * for the reader.
	 */
	private String ICSystemRelated; //55域
	/**
	 * Hex form of the reader's second-authorization result. makeSignIC55 parses it as TLV data.
	 */
	private String TCvalue;	//TC值
	private MyCountDown mc; // 倒计时类
	private TextView second; // 倒计时显示的文本框

	/**
	 * These are the Message.what codes posted to handler. The negative values are failures, and
	 * each value has its own branch in handleMessage.
	 */
	private static final int TRADE_FAILED = -100;
	private static final int TRADE_AFTER_FAILED = -101;
	private static final int TRADE_SUCCESS = 100;
	private static final int TIME_OUT = -200;
	private static final int START_SIGN = 300;
	private static final int MAC_ERROR_PHONE = -600;
	private static final int MAC_ERROR_MSG8583 = -700;
	/**
	 * oldMac is written by the reader callback, and mac keeps the last value returned.
	 * generateMacWithPos treats a MAC as new only when the two differ.
	 */
	private String mac = null;
	private String oldMac = null;
	/**
	 * Set only after a non-null second-authorization result. While it is null or empty, the
	 * signing screen receives AppContext.field55 instead.
	 */
	private String field55ForSign;

	/**
	 * The field initializer runs on the main thread, so this handler dispatches there. Every
	 * message first clears sending and cancels the countdown, so the timer cannot open the failure
	 * screen after a result has been handled.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			sending = false;
			if (mc != null) {
				mc.cancel();
			}
			switch (msg.what) {
			case TRADE_SUCCESS:
				tradeSuccessProcess();
				break;
			case TRADE_FAILED:
				// The order matters here. tradeFailedProcess starts ending the reader session for
				// IC cards on its own thread, and the failure screen then opens at once.
				// TRADE_AFTER_FAILED comes from that cleanup and only shows a failure.
				tradeFailedProcess();
				tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
				break;
			case TRADE_AFTER_FAILED:
				tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
				break;
			case TIME_OUT:
				tradeFailedStatus(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				break;
			case START_SIGN:
				// START_SIGN is posted from reader callbacks, which may not run on the main
				// thread. The screen change is therefore done here.
				beginSignProcess();
				break;
			case MAC_ERROR_PHONE:// mac校验错误
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		setupView();
		startBusiness();
	}

	/**
	 * The network is checked first, then the reader link. If either is missing, the failure screen
	 * opens at once, and neither the timer nor the worker is started.
	 */
	private void startBusiness() {
		if (Tools.isNetAvail(this)) {
			if (Tools.checkBtLink(DevizeType.C821)) {
				// 启动一个倒计时
				mc = new MyCountDown(60000, 1000);
				mc.start();

				sending = true;
				// Network I/O must stay off the main thread. Any exception that escapes
				// sendTradeData is reported as TRADE_FAILED with the ":E45" text.
				new Thread() {
					@Override
					public void run() {
						try {
							sendTradeData();
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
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
	 * 8583刷卡交易
	 */
	private void sendTradeData() {
		// Builds the request from AppContext values and sends it. It then reads two levels of
		// result: the transport code "00" means the reply carries an 8583 message, which is
		// decoded, and inside that message the response code "00" means approval. Every path ends
		// by posting exactly one result code to handler.
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();
		extendPayBean.setTransType(TransType.PURCHASE);
		unionPayBean.setProcessCode("000000");
		unionPayBean.setAmount(AppContext.amount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		
		//		00:未知
		//		01：手动输入磁卡卡号
		//		02：非接触式ic卡输入（包含增值业务）
		//		10：扫描输入
		//		20：磁条输入
		//		21：磁条输入带人工输入密码
		//		51：接触式ic卡输入，不包括pbos数据失败
		//		52：接触式ic卡输入，包括pboc数据失败
		//		70：芯片卡计算输入
		
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			// With no PIN, the entry mode ends in 2 and no PIN or security control field is set.
			// With a PIN, it ends in 1 and the PIN block is attached. For example, an IC card with
			// a PIN gives "051" plus PIN capture code "12".
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) { //空pin密码输入
				unionPayBean.setPosEntryModeCode("022");
			} else {
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) { //空pin密码输入
				unionPayBean.setPosEntryModeCode("052");
			} else {
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
			
			// Only IC cards set the card number, expiry date, sequence number and chip data here.
			// Both card types get track 2 below.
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
		unionPayBean.setCustomField632(AppContext.getLocateData());
		extendPayBean.setUnionPayBean(unionPayBean);
		try {
			// This activity is passed to the encoder as the InteractWithPos, which is the
			// interface that generateMacWithPos implements.
			byte[] b8583message = PosMessageEncoder.encoding(extendPayBean, this);
			RequestTransBean trans = new RequestTransBean();
			trans.field5 = AppContext.getDevUniqueID();
			trans.loginKey = AppContext.getLoginKey();
			trans.macKey = AppContext.getMacKey();
			trans.operatorCode = AppContext.getOperatorCode();
			trans.setData(b8583message);
			
			BusinessKcAccountImol imol = new BusinessKcAccountImol();
			// timeTrace first holds the start time and is then replaced by the round-trip time.
			// For example, a start at 1000 and an end at 1850 leaves 850 ms.
			AppContext.timeTrace = System.currentTimeMillis();
			ResponseTransBean response = imol.send(trans); // 向主控机发送该交易报文
			AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
			String code = response.responseCode;
			String errorMsg;
			if ("00".equals(code)) {
				UnionPayBean transBean = PosMessageDecoder.decoding(
						response.msg8583,this);
				// Both values are stored before approval is checked, so a declined reply still
				// overwrites them.
				responseCode = transBean.responseCode; // 对方返回应答码
				ICSystemRelated = transBean.ICSystemRelated;
				if ("00".equals(responseCode)) {
					//凭条－清算日期
					dateSettlement = transBean.getDateSettlement();
					if (dateSettlement == null) {
						dateSettlement = "1111";
					}
					//凭条－系统检索参考号
					retrievalReferenceNumber = transBean
							.getRetrievalReferenceNumber();
					if (retrievalReferenceNumber == null) {
						retrievalReferenceNumber = "203671381757";
					}
					
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					// 对方返回有误
					errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
					AppConfig2.logInfo("debug-98 errorMsg:" + errorMsg);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			} else if ("01".equals(code)
					|| "02".equals(code)) {
				// Transport codes "01" and "02" are both reported as the phone MAC error. Any
				// other non-"00" code gets the generic message.
				AppConfig2.logError("Trading-0");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				// 其他错误
				AppConfig2.logError("Trading-1");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_other_code));
			}
		} catch (TimeOutException t) {
			// 网络超时
			AppConfig2.logError("Trading-2", t);
			// The TimeOutException and MacCheckException handlers must stay above the generic
			// Exception handler, or they could never be reached. An errorType of 1 maps to the
			// phone MAC error, and any other value maps to the 8583 MAC error.
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			AppConfig2.logError("Trading-3", e);
			if (e.errorType == 1) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			AppConfig2.logError("Trading-4", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));
		}
	}

	/*
	 * 交易成功后的处理
	 */
	private void tradeSuccessProcess() {
		// IC cards must finish the second reader step before signing. Magnetic cards go straight
		// to the signing screen.
		if ("IC_CARD".equals(AppContext.cardType)) {
			startSecondPBOC();
		} else {
			beginSignProcess();
		}
	}

	private void startSecondPBOC() {
		// The host code and the host chip data are sent to the reader. Every callback path here
		// ends by posting START_SIGN, so an approved trade reaches signing even when the reader
		// reports an error. Only a non-null result builds field55ForSign and ends the PBOC session
		// first.
		AppContext.controller.secondPBOC(Tools.getBytes(responseCode),
				Tools.toByteArray(ICSystemRelated),
				new MPOSControllerCallback() {
					@Override
					public void onSecondPbocSuc(byte[] result) {
						if (result == null) {
							UIHelper.sendMsgToHandler(handler,START_SIGN);
						} else {
							TCvalue = ISO8583Utile.bytesToHexString(result);
							AppConfig2.logInfo("PBOC二次授权结果：" + TCvalue);
							field55ForSign = makeSignIC55();
							AppContext.controller.endPBOC(0, new MPOSControllerCallback() {
								@Override
								public void onEndPBOCSuc() {
									AppConfig2.logInfo("emv end..");
									Tools.c821Show(
											getString(R.string.pos_show_warning_03),
											getString(R.string.pos_show_warning_05), 3);
									UIHelper.sendMsgToHandler(handler,START_SIGN);
								}
	
								@Override
								public void onError(int errCode, String errInfo) {
									AppConfig2.logInfo("二次授权结束err：" + errCode + errInfo);
									Tools.c821Show(
											getString(R.string.pos_show_warning_03),
											getString(R.string.pos_show_warning_05), 3);
									UIHelper.sendMsgToHandler(handler,START_SIGN);
								}
							});
						}
					}
	
					@Override
					public void onError(int errCode, String errInfo) {
						UIHelper.sendMsgToHandler(handler,START_SIGN);
					}
				});
	}

	private void beginSignProcess() {
		// Finishing this activity after starting STSign removes this screen from the back stack.
		AppContext.updateOrders = true;
		Intent intent = new Intent(this, STSign.class);
		if ("IC_CARD".equals(AppContext.cardType)) {
			if (TextUtils.isEmpty(field55ForSign)) {
				intent.putExtra("field55ForSign", AppContext.field55);
			} else {
				intent.putExtra("field55ForSign", field55ForSign);
			}
		}
		// The two values are joined with no separator. For example, "0615" and "123456789012" give
		// "0615123456789012".
		intent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
		intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		
		if (mc != null) {
			mc.cancel();
		}
		
		intent.putExtra("activity_flag", "kc");
		startActivity(intent);
		finish();
	}

	/**
	 * 交易失败的处理
	 */
	private void tradeFailedProcess() {
		// Only IC cards do any work here. The reader session is ended off the main thread, and a
		// reader error posts TRADE_AFTER_FAILED with its code appended to the message.
		new Thread() {
			@Override
			public void run() {
				try {
					if ("IC_CARD".equals(AppContext.cardType)) {
						AppContext.controller.endPBOC(0, new MPOSControllerCallback() {
							@Override
							public void onError(int code, String msg) {
								UIHelper.sendMsgToHandler(
										handler,
										TRADE_AFTER_FAILED,
										getString(R.string.error_call_dev, ":F521")+ code);
							}
	
							@Override
							public void onEndPBOCSuc() {
								Tools.c821Show(
										getString(R.string.pos_show_warning_04),
										getString(R.string.pos_show_warning_05), 3);
							}
						});
					}
				} catch (Exception e) {
					// An exception thrown while calling the reader is reported with the ":F51"
					// text, not ":F521".
					AppConfig2.logError("onlineDataProcess error:", e);
					UIHelper.sendMsgToHandler(
							handler,
							TRADE_AFTER_FAILED,
							getString(R.string.error_call_dev, ":F51"));
				}
			}
		}.start();
	}

	// 生成签名字符串
	private String makeSignIC55() {
		// Writes a hex string of tag, length and value items in a fixed order: 9F26, 95, 4F, 5F34,
		// 9B, 9F36, 82, 9F37, 50, read from the TLV map of TCvalue. A missing tag is written as
		// the tag followed by "00". The result is returned empty when TCvalue is null or when any
		// step throws, because field_55 is only assigned at the end.
		String field_55 = "";
		try{
		StringBuilder buffer = new StringBuilder();
		if (this.TCvalue == null) {
			return field_55;
		}

		//当前tag拼接后的报文
		String content_tag = "";
		//tag报文原值
		String content_value = "";
		//报文长度
		String content_tag1 = ""; 
		//已处理后的报文值
		String content_tag2 = "";
		//十六进制长度或补0后的报文值
		String content_tag3 = "";
		
	    Map<String, TlvModel> map = TlvTools.builderTlvMap(this.TCvalue);
	    
	    TlvModel entity = map.get("9F26");//（tag=> 9F26 ）二次授权时，后台密文结果
	    
	    // The length of 9F26 is fixed at "08" whatever the value's length. The fixed lengths for
	    // 95, 5F34, 9B, 9F36, 82 and 9F37 work the same way.
	    content_tag= "9F26";
	    if(entity != null){
	    	content_tag2= entity.getValue();
	    	content_tag1= "08";
	    	content_tag= content_tag + content_tag1 + content_tag2;
	    }else{
	    	content_tag1= "00";
	    	content_tag= content_tag + content_tag1;
	    }
	    buffer.append(content_tag);
	    
	    entity = map.get("95");//（tag=> 95 ）二次交易时，TVR
	    content_tag= "95";//二次交易时，TVR 按照5个字节处理 
	    
		if(entity != null){
			content_tag2= entity.getValue();
	    	content_tag1= "05";
	    	content_tag= content_tag + content_tag1 + content_tag2;
	    }else{
	    	content_tag1= "00";
	    	content_tag= content_tag + content_tag1;
	    }
	    buffer.append(content_tag);
	    
	    entity = map.get("4F"); //（tag=> 4F ）二次交易时，AID
	    content_tag= "4F";
	    
	    if(entity != null){
	    	content_value= entity.getValue();
			// Each character of the value is taken as a byte and written as hex. The length is the
			// count of hex digits, padded to two. For example, value "A000" gives "41303030",
			// which is 8 digits, so the length is "08".
			content_tag2= ISO8583Utile.bytesToHexString(content_value.getBytes());
	    	content_tag3= Integer.toHexString(content_tag2.length()).toUpperCase();
	    	content_tag1= ISO8583Utile.StringFillLeftZero(content_tag3, 2);
	    	content_tag= content_tag + content_tag1 + content_tag2;
	    }else{
	    	content_tag1= "00";
	    	content_tag= content_tag + content_tag1;
	    }
	    buffer.append(content_tag);
	    
	    entity = map.get("5F34");
	    content_value = entity == null ? null : entity.getValue();//（tag=> 5F34 ）
	    content_tag= "5F34";//二次交易时 5F34 按照 2个字节处理 
	    
	    if(content_value != null){
	    	// The value is left-padded to four digits. For example, "1" becomes "0001".
	    	content_tag3= ISO8583Utile.StringFillLeftZero(content_value, 4);
	    	content_tag1= "02";
	    	content_tag= content_tag + content_tag1 + content_tag3;
	    }else{
	    	content_tag1= "00";
	    	content_tag= content_tag + content_tag1;
	    }
	    buffer.append(content_tag);
	    
	    entity= map.get("9B");
	    content_value= entity == null ? null : entity.getValue();//（tag=> 9B ）
	    content_tag= "9B";//二次交易时 9B 按照 2个字节处理 
	    
	    if(content_value != null){
	    	content_tag1= "02";
	    	// The 9B value is appended as received, without padding.
	    	content_tag= content_tag + content_tag1 + content_value;
	    }else{
	    	content_tag1= "00";
	    	content_tag= content_tag + content_tag1;
	    }
	    buffer.append(content_tag);
	    
	    entity = map.get("9F36");//（tag=> 9F36 ）
		content_tag= "9F36";//按照 2个字节处理 
		
		if(entity != null){
			content_tag1= "02";
			content_tag= content_tag + content_tag1 + entity.getValue();
		}else{
			content_tag1= "00";
			content_tag= content_tag + content_tag1;
	    }
		buffer.append(content_tag);
		
		entity = map.get("82");//（tag=> 82 ）
		content_tag= "82"; //按照 2个字节处理 
		
		if(entity != null){
			content_tag1= "02";
			content_tag= content_tag + content_tag1 + entity.getValue();
		}else{
			content_tag1= "00";
			content_tag= content_tag + content_tag1;
	    }
		buffer.append(content_tag);
		
		entity = map.get("9F37");//（tag=> 9F37 ）
		content_tag= "9F37"; //按照 4个字节处理 
		
		if(entity != null){
			content_tag1= "04";
			content_tag= content_tag + content_tag1 + entity.getValue();
		}else{
			content_tag1= "00";
			content_tag= content_tag + content_tag1;
		}
		buffer.append(content_tag);

		entity = map.get("50");//（tag=> 50 ）
		content_tag= "50";//处理按照ASC码对应
		
		if(entity != null){
			content_value= entity.getValue();
			int temp=0;
			// The byte count is the hex-digit count halved and rounded up. For example, 9
			// characters give 5, written "05", and 20 characters give 10, written "0A".
			if (content_value.length() % 2 == 0) {
				temp= content_value.length() / 2;
			}else{
				temp= content_value.length() / 2 + 1;
			}
			content_tag3= Integer.toHexString(temp).toUpperCase();
			content_tag1= ISO8583Utile.StringFillLeftZero(content_tag3, 2);
			content_tag= content_tag + content_tag1 + content_value;
		}else{
			content_tag1= "00";
			content_tag= content_tag + content_tag1;
		}
		buffer.append(content_tag);
		field_55= buffer.toString();
		}catch(Exception e){
			AppConfig2.logError("TC value error data:" + this.TCvalue);
		}
		AppConfig2.logInfo("field55 for sign:" + field_55);
		return field_55;
	}

	//是否需要上传基站退信息
	private boolean needSendBaseStationInfo(){
		boolean needSend = false;
		String sendTime = AppContext.getLastLocateTime();
		AppConfig2.logInfo("field63 sendTime:" + sendTime);
		if ("".equals(sendTime)) {
			AppContext.setLastLocateTime(this);
			AppConfig2.logInfo("no send time saved! sending..");
			return true;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String currentDay = sdf.format(new Date());
		String sendDay = sendTime.split(" ")[0];
		if (currentDay.equals(sendDay)) {
			SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss", Locale.US);
			Date send = null;
			Date current = null;
			Date clock18 = null;
			Date clock12 = null;
			Date clock6 = null;
			try {
				send = sdf2.parse(sendTime.split(" ")[1]);
				current = sdf2.parse(sdf2.format(new Date()));
				clock18 = sdf2.parse("18:00:00");
				clock12 = sdf2.parse("12:00:00");
				clock6 = sdf2.parse("06:00:00");
			} catch (ParseException e) {
				AppConfig2.logError("Trading-6",e);
			}
			if ( clock18.compareTo(send) == -1) {
				AppConfig2.logInfo("send time > 18:00!");
				return false;
			} else if ( clock12.compareTo(send) == -1){
				if (clock18.compareTo(current) == -1) {
					AppContext.setLastLocateTime(this);
					AppConfig2.logInfo("send time 12:00 - 18:00 and now time > 18:00 sending..");
					return true;
				} else {
					AppConfig2.logInfo("send time 12:00 - 18:00 and now time < 18:00");
					return false;
				}
			} else if ( clock6.compareTo(send) == -1){
				if (clock12.compareTo(current) == -1) {
					AppContext.setLastLocateTime(this);
					AppConfig2.logInfo("send time 06:00 - 12:00 and now time > 12:00  sending..");
					return true;
				} else {
					AppConfig2.logInfo("send time 06:00 - 12:00 and now time < 12:00");
					return false;
				}
			}
		} else {
			AppContext.setLastLocateTime(this);
			AppConfig2.logInfo("no current day! sending..");
			return true;
		}
		return needSend;
	}
	
	@Override
	public String generateMacWithPos(String encryData) {
		// Converts the hex input to bytes and asks the reader for a MAC asynchronously. It then
		// polls every 200 ms, up to 101 times (about 20 s), until oldMac is non-null and differs
		// from the last returned mac. If the wait runs out, it returns the previous mac, which is
		// null on the first call. Because it sleeps, it must not run on the main thread.
		byte[] encryTmp = StringUtil.hexStr2Bytes(encryData);
		AppContext.controller.calMac(0, encryTmp,
				new MPOSControllerCallback() {
					@Override
					public void onCalMACSuc(byte[] mac) {
						try {
							oldMac = new String(mac,"US-ASCII");
						} catch (UnsupportedEncodingException e) {
						}
						AppConfig2.logInfo("get mac:" + oldMac);
					}

					@Override
					public void onError(int errCode, String errInfo) {
						AppConfig2.logInfo("计算mac失败:" + errCode + "," + errInfo);
					}
				});

		// 轮询等待设备返回新的mac
		int i = 0;
		while (i <= 100) {
			try {
				Thread.sleep(200);
				AppConfig2.logInfo("sleep oldMac" + oldMac + ",mac:" + mac);
				if (oldMac != null && !oldMac.equals(mac)) {
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}
		AppConfig2.logInfo("generate mac: " + mac);
		return mac;
	}

	private void tradeFailedStatus(String errorMsg) {
		// Any path that reaches here hands the message to UIKcSuccessOrFail with state "fail" and
		// closes this screen.
		AppContext.updateOrders = true;
		sending = false;
		
		Intent intent = new Intent(this, UIKcSuccessOrFail.class);
		intent.putExtra("state", "fail");
		intent.putExtra("errMsg", errorMsg);

		startActivity(intent);
		finish();
	}

	private void setupView() {
		second = (TextView) findViewById(R.id.second);
	}

	class MyCountDown extends CountDownTimer {
		/**
		 * Each tick shows whole seconds, rounded down. For example, 59400 ms remaining shows "59".
		 */
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			long times = millisUntilFinished / 1000;
			second.setText(times + "");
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

	@Override
	public void onClick(View v) {
		// "contact" opens the contact dialog. "swipe_continue" opens ConsumeScreen and closes this
		// screen.
		switch (v.getId()) {
		case R.id.contact:
			new ContactDialog(this, R.style.check_device_dialog).show();
			break;

		case R.id.swipe_continue:
			Intent intent = new Intent(this, ConsumeScreen.class);
			startActivity(intent);
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both volume keys are consumed and do nothing. While sending is set, Back only shows a
		// toast. Otherwise it opens ConsumeScreen, as swipe_continue does.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (sending) {
				Tools.showToast(this, getString(R.string.trading));
			} else {
				Intent intent = new Intent(this, ConsumeScreen.class);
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
	
}
